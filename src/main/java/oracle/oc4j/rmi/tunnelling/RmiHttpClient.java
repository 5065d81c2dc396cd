/*
 * Sends RMI request bytes to a server as HTTP or HTTPS POSTs and returns the response stream. Each
 * client keeps its URL, credentials, cookies and authorization header across calls. Cookies from
 * Set-Cookie responses are replayed on later requests. A WWW-Authenticate challenge makes post
 * build an Authorization header, Basic or KeyExchange with an encrypted password, and retry. SSL
 * settings are resolved in the constructor and applied to each HTTPS connection. A server failover
 * header surfaces as a reset exception, while other I/O failures clear the cookies and are wrapped
 * as connection exceptions.
 */
package oracle.oc4j.rmi.tunnelling;

import com.dorbevel.net.http.Cookie;
import com.dorbevel.server.rmi.RMIConnectionException;
import com.dorbevel.util.Base64Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import oracle.j2ee.rmi.RmiTransportMessages;
import oracle.j2ee.util.TraceLoggerJrf;
import oracle.oc4j.rmi.RmiServerResetException;
import oracle.oc4j.security.CryptoException;
import oracle.oc4j.security.ExchangingEncryptor;
import oracle.oc4j.security.OC4JSSLSocketFactory;
import oracle.oc4j.security.OC4JSecurity;
import oracle.oc4j.security.SSLUtils;
import oracle.oc4j.util.NamedParameterList;

public class RmiHttpClient
{

   final static String SSL_RMI_TAG = "rmi";

   //
   // private members
   //

   private URL         m_url;
   private String      m_userName;
   private String      m_password;
   /**
    * Cookies keyed by name; a later cookie with the same name replaces the earlier one. Cleared
    * when a post fails with a plain I/O error.
    */
   private HashMap     m_cookies = new HashMap();
   /**
    * Set after the first authentication challenge and then sent on every later request from this
    * client.
    */
   private String      m_authorizationHeader;
   private SSLUtils.Values m_sslConfig;

   private static Logger m_logger  = TraceLoggerJrf.getLogger(RmiHttpClient.class);

   //
   // constructors
   //

   public RmiHttpClient(URL url,String userName,String password)
   {
         m_url = url;
         m_userName = userName;
         m_password = password;
          // A failure here is only logged and leaves the SSL config null; plain HTTP still works,
          // but any HTTPS post then fails in establishSSLConfig.
          try{m_sslConfig = getSSLConfig();}
          catch(IOException e){
              m_logger.severe("exception getting ssl config values in constructor: " + e.getMessage());
          }

   }

   //
   // public methods
   //

   public InputStream post(byte[] bytes)
      throws IOException
   {
      try
      {
         return getPostResponse(bytes);
      }
      catch ( ClassCastException cce )
      {
          throw new IOException("Not an http or https URL");
      }
      catch ( AuthenticationRequiredException authex )
      {
         // The challenge text travels as the exception message; the header is stored so this retry
         // and all later posts send it.
         m_authorizationHeader = createAuthorizationHeader(authex.getMessage());
         RmiTransportMessages.fineTunneledAuthorizationHeader(m_authorizationHeader);
         // Retried once only; a second challenge or failure from this call is not caught here and
         // reaches the caller unwrapped.
         return getPostResponse(bytes);
      }
      catch ( RmiServerResetException resetex )
      {
         // Rethrown as is, so the cookies are kept and the caller sees the failover report itself.
         throw resetex;
      }
      catch (IOException ex)
      {
         // Dropping the cookies makes the next post start without any server session state.
         m_cookies.clear();
         throw new RMIConnectionException("Post to "+m_url+" failed",ex,1);
      }
   }

   private InputStream getPostResponse(byte[] bytes)
      throws IOException
   {
      RmiTransportMessages.fineTunneledRequest(m_url,bytes);
      HttpURLConnection connection = (HttpURLConnection) m_url.openConnection();
      addRequestCookies(connection);
      connection.setRequestProperty("transfer-coding", "chunked");
      if ( m_authorizationHeader != null )
      {
         connection.setRequestProperty("Authorization",m_authorizationHeader);
      }
      setRequestMethod(connection);
      connection.setDoInput(true);
      connection.setDoOutput(true);
      // SSL settings are applied before the request body is written, since the connection must not
      // be open yet when its socket factory is set.
      if (connection instanceof HttpsURLConnection)
      {
          establishSSLConfig( (HttpsURLConnection) connection);
      }
      OC4JSecurity.getOutputStream(connection).write(bytes);
      // Headers are read before the body is returned, so cookies are stored and a failover or
      // challenge is raised before the caller reads any data.
      readResponseHeaders(connection);
      return RmiTransportMessages.fineTunneledResponse(connection);

   }

    private void establishSSLConfig(HttpsURLConnection connection) throws IOException
    {
       if ( m_sslConfig == null )
           throw new IOException("SSL Configuration was not initialized." );

       String tag = SSL_RMI_TAG;
       OC4JSSLSocketFactory socketFactory = m_sslConfig.isSpecified() ? OC4JSSLSocketFactory.registerSSLUtilValues(tag, m_sslConfig) : OC4JSSLSocketFactory.getDefault(tag);

       try{
          // The same factory object serves as hostname verifier and as the source of the socket
          // factory.
          connection.setHostnameVerifier(socketFactory);
          connection.setSSLSocketFactory( (SSLSocketFactory)socketFactory.getSocketFactory());
       }
       catch(GeneralSecurityException gse)
       {
           RmiTransportMessages.warnTunnelSSlConfigFailure(gse);
           throw new IOException(gse.getMessage());
       }
    }

    /**
     * Resolves the SSL configuration values for the rmi tag, falling back
     * to the registered defaults when nothing is specified.
     * @throws IOException
     */
    private SSLUtils.Values getSSLConfig() throws IOException
    {
         SSLUtils.Values configValues = null;
         try{configValues = SSLUtils.getDefaultValues( RmiHttpClient.SSL_RMI_TAG, false);}
         catch(IOException e)
         {
            m_logger.severe( "exception getting ssl config values: " + e.getMessage());
         }
        
         configValues = SSLUtils.getValues(null, null, null, RmiHttpClient.SSL_RMI_TAG, configValues);

       // if any of them are not defaulted, then go with what we got
       if ( configValues.isSpecified() ) return configValues;

       // try again with the alternate default values
          configValues = SSLUtils.getDefaultValues( RmiHttpClient.SSL_RMI_TAG, true);
          // Second attempt uses the alternate defaults; if still nothing is specified, the plain
          // defaults are registered for the tag and returned.
          configValues = SSLUtils.getValues(null, null, null,
               RmiHttpClient.SSL_RMI_TAG, configValues);
        if ( configValues.isSpecified() ) return configValues;

        // fall back to the defaults
        OC4JSSLSocketFactory.registerSSLUtilValues(RmiHttpClient.SSL_RMI_TAG,
                     SSLUtils.getDefaultValues( RmiHttpClient.SSL_RMI_TAG));
         configValues = SSLUtils.getDefaultValues( RmiHttpClient.SSL_RMI_TAG);
         return configValues;


      }
    
   void setRequestMethod(HttpURLConnection connection)
      throws IOException
   {
      connection.setRequestMethod("POST");
   }

   void readResponseHeaders(HttpURLConnection connection)
      throws IOException
   {
      Map headerFields = connection.getHeaderFields();
     if (m_logger.isLoggable(Level.FINER)) dumpHeader(headerFields);
      // Only the presence of x-failover is checked; any value, even an empty one, triggers the
      // reset.
      String failoverHeader = connection.getHeaderField("x-failover");
     if (failoverHeader != null )
      {
         throw new RmiServerResetException("Failover reported by server");
      }

      // Header names are matched ignoring case, as HTTP defines them.
      Collection cookieColl = null;
      for (Iterator names = headerFields.keySet().iterator(); names.hasNext(); )
      {
         String name = (String) names.next();
         if ("Set-Cookie".equalsIgnoreCase(name)) cookieColl = (Collection) headerFields.get(name);
      }
      if ( cookieColl != null )
      {
         Cookie[] newCookies = new Cookie[0];
         Iterator iterator = cookieColl.iterator();
         while (iterator.hasNext())
         {
            // Each call receives the cookies parsed so far and returns the array that replaces
            // them, so several Set-Cookie lines accumulate.
            newCookies = Cookie.parse(newCookies,(String)iterator.next());
         }
         for ( int i = 0; i<newCookies.length; i++ )
         {
            m_cookies.put(newCookies[i].getName(),newCookies[i]);
         }
      }

      // The challenge is checked last, after cookies are stored, so a cookie set along with the
      // challenge is sent on the retry.
      String authenticationHeader = connection.getHeaderField("WWW-Authenticate");
      if ( authenticationHeader != null )
         throw new AuthenticationRequiredException(authenticationHeader);
   }
  
  public static void dumpHeader ( Map fields )
  {
    m_logger.finer("header fields:");
    if ( null == fields || 0 == fields.size() )
    {
      m_logger.finer("\tno headers");
      return;
    }
    Iterator iter = fields.entrySet().iterator();
    while ( iter.hasNext() )
    {
      Map.Entry entry = (Map.Entry)iter.next();
      m_logger.finer("\t"+entry.toString());
    }
  }

   private void addRequestCookies(HttpURLConnection connection)
   {
      if (m_cookies.isEmpty() ) return;
      StringBuffer cookieHeader = new StringBuffer();
      Iterator iterator = m_cookies.values().iterator();
      while(iterator.hasNext())
      {
         Cookie cookie = (Cookie) iterator.next();
         // Cookies are joined with semicolon-space; two cookies a and b give "a; b" in their
         // external forms.
         cookieHeader.append(cookie.toExternalForm());
         if ( iterator.hasNext() )
            cookieHeader.append("; ");
      }
      connection.setRequestProperty("Cookie",cookieHeader.toString());
   }

   String createAuthorizationHeader(String challengeHeader)
      throws IOException
   {
      StringTokenizer st = new StringTokenizer(challengeHeader);
      // Only the first whitespace-separated token picks the scheme; an empty challenge makes
      // nextToken throw NoSuchElementException.
      String scheme = st.nextToken();
      if ( scheme.equalsIgnoreCase("basic") )
      {
         // Basic credentials are user:password as UTF-8 bytes, Base64-encoded; user u with
         // password p encodes the text "u:p".
         return "Basic "+new String(Base64Utils.encode((m_userName+':'+m_password).getBytes("utf-8"), -1));
      }
      else if ( scheme.equalsIgnoreCase("keyexchange") )
      {
         return createKeyExchangeAuthorizationHeader(challengeHeader, m_userName, m_password);
      }
      else
      {
         throw new IOException("unsupported authentication scheme: "+scheme);
      }
   }

   static String createKeyExchangeAuthorizationHeader(String challengeHeader,String userName,String password)
      throws CryptoException
   {
      ExchangingEncryptor encryptor = ExchangingEncryptor.create();
      NamedParameterList challenge = NamedParameterList.parse(challengeHeader);
      // The server's public key is read from the challenge's key parameter and must be set before
      // the password is encrypted; this side's public key is sent back under key.
      encryptor.setRemotePublicKey(challenge.getBase64Decoded("key"));
      NamedParameterList headerParams = NamedParameterList.create();
      headerParams.put("username",userName);
      headerParams.put("password",encryptor.getEncryptedValue(password));
      headerParams.put("key",encryptor.getLocalPublicKey());
      return "KeyExchange "+headerParams;
   }

}
