package oracle.oc4j.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import oracle.j2ee.util.TraceLoggerJrf;

/**
 * Used to instantiate SSL sockets.
 *
 * Socket factories are built from the configuration values of a category
 * and cached per category name. As a HostnameVerifier this class applies
 * the platform's default host name verification.
 */

public class OC4JSSLSocketFactory implements HostnameVerifier
{
  /**
   * Protocol passed to SSLContext.getInstance when none is given, both here and in the static
   * getSSLContext.
   */
  public static final String DEFAULT_PROTOCOL           = "TLS";
  /**
   * Substituted for every null password, so KeyStore.load and KeyManagerFactory.init never receive
   * null from this class.
   */
  public static final char[] DEFAULT_PASSWORD              = "".toCharArray();
  /**
   * Class name instantiated by createSecurityProvider when a wallet file is configured without an
   * explicit provider.
   */
  public static final String ORACLE_SECURITY_PROVIDER = "oracle.security.pki.OraclePKIProvider";
  /**
   * Key and trust manager algorithm chosen for PKCS12 stores when no algorithm is given; other
   * store types get the platform default.
   */
  public static final String DEFAULT_ORACLE_KEY_ALGORITHM = "OracleX509";
  public static final String PKCS12 = "PKCS12";
  public static final String WALLET_FILE_EXT = ".p12";

  /**
   * Applied to sockets only if isAnonymousPermitted() is true, which this class never returns.
   */
  public static final String[] s_anonCipherSuites = {"SSL_DH_anon_WITH_RC4_128_MD5"};
    
  /// Tracer for socket factory
  private static Logger s_logger = TraceLoggerJrf.getLogger(OC4JSSLSocketFactory.class);


  /**
   * Initialize the OC4JSSLSocketFactory
   */
  public OC4JSSLSocketFactory( String categoryName, SSLUtilValues sslvalues )
  {
    m_categoryName = categoryName;
    m_sslConfigValues = new SSLUtils.Values(sslvalues);
  }

  /**
   * A cached factory is returned only if one was registered through registerSSLUtilValues;
   * otherwise a factory is built from the category's default values.
   */
  public static OC4JSSLSocketFactory getDefault(String categoryName)
    throws IOException
  {
    OC4JSSLSocketFactory result = null;
    synchronized(m_instancesByCategory)
    {
      result = (OC4JSSLSocketFactory)m_instancesByCategory.get(categoryName);
      if (null != result)
        return result;
    }
    result =
      new OC4JSSLSocketFactory(categoryName,SSLUtils.getDefaultValues(categoryName));
    return result;
  }

  /**
   * register a new OC4JSSLSocketFactory specific to the named category, or null
   * to deregister/reset all cached information for the category.
   * @returns the registered OC4JSSLSocketFactory, or null if values is null.
   */
  public static OC4JSSLSocketFactory registerSSLUtilValues(String categoryName,
                                                           SSLUtils.Values values)
  {
    // A null values argument always returns null and removes any entry for the category; a
    // non-null one replaces the existing entry.
    synchronized(m_instancesByCategory)
    {
      if (m_instancesByCategory.containsKey(categoryName) &&
          null == values)
      {
        m_instancesByCategory.remove(categoryName);
        return null;
      }
      if (null == values)
        return null;
      OC4JSSLSocketFactory result = new OC4JSSLSocketFactory(categoryName,values);
      m_instancesByCategory.put(categoryName,result);
      return result;
    }
  }

  public static void resetAll()
  {
    synchronized(m_instancesByCategory)
    {
      m_instancesByCategory.clear();
    }
  }

  public static void reset (String categoryName)
  {
    synchronized(m_instancesByCategory)
    {
      m_instancesByCategory.remove(categoryName);
    }
  }

  public SSLUtils.Values getConfigValues()
  {
    return m_sslConfigValues;
  }

  /**
   * Create and initialize a socket.
   *
   * @param host
   * remote address associated with the socket
   * @param port
   * remote port used by the socket
   */
  public Socket createSocket (InetAddress host, int port)
    throws IOException
  {
    try {
      // getSocketFactory runs first and loads the trust store as a side effect, so needPeerAuth in
      // configureSocket sees the loaded store.
      return configureSocket((SSLSocket)getSocketFactory().createSocket(host, port));
    }
    catch (Exception ex) {
      s_logger.throwing(getClass().toString(),"createSocket",ex);
      // flush config
      reset(m_categoryName);
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * configure the socket: if the trust store is used, peer
   * authentication is required; anonymous ciphers are never enabled.
   */
  Socket configureSocket(SSLSocket sock)
    throws IOException
  {
    // Client authentication is required only when a trust store was loaded; otherwise it is only
    // requested.
    if (needPeerAuth())
      sock.setNeedClientAuth(true);
    else if (wantPeerAuth())
      sock.setWantClientAuth(true);
    if (isAnonymousPermitted())
      sock.setEnabledCipherSuites(s_anonCipherSuites);
    return sock;
  }
  /// control attribute
  boolean wantPeerAuth() { return true; }

  /// control attribute
  boolean needPeerAuth() { return false == (null == m_trustStore); }

  /// control attribute
  boolean isAnonymousPermitted()  { return false; }

  public SocketFactory getSocketFactory()
    throws GeneralSecurityException, IOException
  {
    // use the default plain socket factory if no SSL context is available
    SSLContext sslContext = getSSLContext();
    // getSSLContext in this class never returns null, so this branch runs only if a subclass
    // returns null.
    if (null == sslContext) {
      return SocketFactory.getDefault();
    } else {
      return sslContext.getSocketFactory();
    }
  }
  
  public static SocketFactory 
    createSSLSocketFactory(SSLUtilValues sslConfigValues) 
    throws GeneralSecurityException, IOException
  {
    // The null category means a failure in createSocket on this instance would reset the
    // null-keyed entry.
    return new OC4JSSLSocketFactory(null,sslConfigValues).getSocketFactory();
  }


  // non-API section

  /**
   * Obtains the KeyStore containing server's certificate/private key.  If not
   * already loaded, it is read from the configured key store location.
   *
   */
  protected synchronized KeyStore getKeyStore ()
    throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException
  {
    // A loaded store is cached; with no location configured, null is returned and the check
    // repeats on each call.
    if (null != m_keyStore)
      return m_keyStore;
    if (null == getConfigValues().getKeyStoreLocation())
      return null;
    m_keyStore =
      getStore(getConfigValues().getStoreType(),
               getConfigValues().getProvider(),
               getStoreIn(getConfigValues().getKeyStoreLocation()),
               getPassword(getConfigValues().getKeyStorePassword()));
    return m_keyStore;
  }

  /**
   * Obtains the TrustStore containing all certificates recognized as trusted
   * by this server.
   *
   */

  protected synchronized KeyStore getTrustStore ()
    throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException
  {
    if (null != m_trustStore)
      return m_trustStore;

    if (null == getConfigValues().getTrustStoreLocation())
      return null;
    m_trustStore =
      getStore(getConfigValues().getStoreType(),
               getConfigValues().getProvider(),
               getStoreIn(getConfigValues().getTrustStoreLocation()),
               getPassword(getConfigValues().getTrustStorePassword()));
    return m_trustStore;
  }

  public static char[] getPassword(String password)
  {
    return ((null == password) ? DEFAULT_PASSWORD : password.toCharArray());    
  }

  public static char[] getPassword(char[] password)
  {
    return ((null == password) ? DEFAULT_PASSWORD : password);
  }

  /**
   *  open the KeyStore
   */
  public static KeyStore getStore
    (String storeType, // null means KeyStore.getDefaultType
     String provider,  // null means use default security provider
     InputStream storeIn, // null return null
     char[] password) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, IOException, CertificateException
  {
    KeyStore result = null;
    if (null == storeIn)
      return null;
    if (null == storeType)
      storeType = KeyStore.getDefaultType();
    if (null == provider)
      result = KeyStore.getInstance(storeType);
    else
      result = KeyStore.getInstance(storeType,provider);
    // getPassword maps a null password to DEFAULT_PASSWORD before loading.
    result.load(storeIn,getPassword(password));
    return result;
  }

  /**
   * forms a stream from either a file or URL
   */
  public static InputStream getStoreIn(String storeName) throws IOException
  {
    if (null == storeName)
      return null;
    if (isURL(storeName))
    {
      URL storeURL = new URL(storeName);
      return new FileInputStream(storeURL.getFile());
    }
    // a relative path that does not exist is resolved against the J2EE config directory
    java.io.File storeFile = new java.io.File(storeName);
    // An existing relative path is opened as given; only a missing relative name such as
    // "keystore.jks" is appended to the config directory.
    if (false == storeFile.exists() && false == storeFile.isAbsolute())
    {
      storeName =
        SSLUtils.getJ2eeConfigDir().append(storeName).toString();
    }
    return new FileInputStream(storeName);
  }

  static boolean isURL(String storeName)
  {
    // Any name containing "://" is treated as a URL, wherever it occurs.
    return storeName.indexOf("://") >= 0;
  }
  /**
   * Obtains the KeyManager used by the SSLContext
   *
   * @see getSSLContext
   */
  protected synchronized KeyManager[] getKeyManager ()
    throws NoSuchProviderException, NoSuchAlgorithmException, IOException, CertificateException, KeyStoreException, UnrecoverableKeyException
  {
    if (null != m_keyManager)
      return m_keyManager;
    // The store type is passed to pick the key algorithm, so a PKCS12 store gets the OracleX509
    // key manager.
    m_keyManager = getKeyManagers(getKeyStore(),
                                  getPassword(getConfigValues().getKeyStorePassword()),
                                  getConfigValues().getStoreType(),
                                  getConfigValues().getProvider(),
                                  null);
    return m_keyManager;
  }

  /**
   * produces the key managers from a KeyStore.
   */
  public static KeyManager[] getKeyManagers
    (KeyStore keyStore,
     char[] password,
     String store,
     String provider,
     String keyAlgorithmType
     ) throws NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, KeyStoreException
  {
    // null is permitted
    keyAlgorithmType = getAlgorithm(keyAlgorithmType,store);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyAlgorithmType);
    kmf.init(keyStore,getPassword(password));
    return kmf.getKeyManagers();
  }

  /**
   * Obtains the TrustManager used by the SSLContext.
   */
  protected synchronized TrustManager[] getTrustManager ()
    throws NoSuchAlgorithmException, NoSuchProviderException, IOException, CertificateException, KeyStoreException
  {
    if (null != m_trustManager)
      return m_trustManager;
    SSLUtils.Values sslVals = getConfigValues();    
    // With no trust store, a "true" needsClientAuth value (any case, per Boolean.valueOf) makes
    // the key store the source of trusted certificates.
    if (null == getTrustStore())
    {
      if ((null != sslVals.getNeedsClientAuth())
          && Boolean.valueOf(sslVals.getNeedsClientAuth()))
        m_trustManager =
          getTrustManagers(getKeyStore(),
                           getPassword(sslVals.getKeyStorePassword()),
                           sslVals.getStoreType(),
                           sslVals.getProvider(),
                           null);
      else
      {
        TrustManagerFactory tmf =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null store makes the factory use the platform's default trusted certificates.
        tmf.init((KeyStore) null);
        m_trustManager = tmf.getTrustManagers();
      }
    }
    else
      m_trustManager =
        getTrustManagers(getTrustStore(),
                         getPassword(getConfigValues().getTrustStorePassword()),
                         sslVals.getStoreType(),
                         sslVals.getProvider(),
                         null);
    return m_trustManager;
  }

  /**
   * builds TrustManagers from a KeyStore which has a list of trusted CAs.
   * @param trustStore the store of trusted certificates; null yields null
   */
  public static TrustManager[] getTrustManagers
    (KeyStore trustStore, char[] password, String store, String provider, String trustAlgorithmType)
    throws NoSuchAlgorithmException, NoSuchProviderException, KeyStoreException
  {
    // A null result given to SSLContext.init makes JSSE use its default trust managers.
    if (null == trustStore)
      return null;
    trustAlgorithmType =
      getAlgorithm(trustAlgorithmType,store);
    TrustManagerFactory tmf = 
      TrustManagerFactory.getInstance(trustAlgorithmType);
    tmf.init(trustStore);
    return tmf.getTrustManagers();
  }

  /**
   * picks a default algorithm for the store type when none is given
   */
  static String getAlgorithm(String algorithm, String store)
  {
    if (null == algorithm)
    {
      // The store type is compared ignoring case, and the result is also used for
      // TrustManagerFactory, so PKCS12 trust stores use OracleX509 too.
      if (null != store && store.equalsIgnoreCase(PKCS12))
        algorithm = DEFAULT_ORACLE_KEY_ALGORITHM;
      else
        algorithm = KeyManagerFactory.getDefaultAlgorithm();
    }
    return algorithm;
  }
    
      
  /**
   * Obtains the SSLContext containing the keys necessary to open the socket
   */
  protected synchronized SSLContext getSSLContext()
    throws NoSuchProviderException, NoSuchAlgorithmException, IOException,
           CertificateException, UnrecoverableKeyException, KeyStoreException, KeyManagementException
  {
  	if (null != m_sslContext)
      return m_sslContext;
    // Must run before getKeyManager and getTrustManager: it may set the store type and provider
    // that getStore reads.
    initSecurityProvider();
    m_sslContext = getSSLContext(DEFAULT_PROTOCOL, getConfigValues().getProvider(),
                                 getKeyManager(),
                                 getTrustManager());
    return m_sslContext;
  }

  /**
   * creates and initializes an SSLContext for the protocol (TLS if null)
   */
  public static SSLContext getSSLContext(String protocol, String provider,
					 KeyManager[] keyManagers,
					 TrustManager[] trustManagers
					 )
    throws KeyManagementException, NoSuchAlgorithmException
  {
    if (null == protocol)
      protocol = DEFAULT_PROTOCOL;
    // The provider argument is not used; the context comes from the default provider lookup.
    SSLContext result = SSLContext.getInstance(protocol);
    result.init(keyManagers,
		trustManagers,
		null);
    return result;
  }


  /**
   * initialize the security provider and the store type settings
   */
  void initSecurityProvider()
    throws IOException
  {
    // An explicitly configured store type suppresses the wallet defaults, including the default
    // provider.
    if (null == getConfigValues().getStoreType() &&
        isWalletFileType())
    {
      // use the Oracle PKI provider for wallet files if "ssl.storeType" is not set
      getConfigValues().setProperty("ssl.storeType", PKCS12);
      if (null == getConfigValues().getProvider())
      {
        getConfigValues().setProperty("ssl.provider", ORACLE_SECURITY_PROVIDER);
      }
    }
    // After registration the property holds Provider.getName(), so later calls pass getInstance a
    // registered provider name rather than a class name.
    if (isInitializationNeeded())
      getConfigValues().setProperty("ssl.provider",
                                    createSecurityProvider(getConfigValues().getProvider()).getName());
  }

  /**
   * decides whether the security initialization is needed
   *
   */

  boolean isInitializationNeeded()
  {
    // A provider value with a dot after its first character is treated as a class name to
    // instantiate; "oracle.security.pki.OraclePKIProvider" qualifies.
    return
      null != getConfigValues().getProvider() &&
      getConfigValues().getProvider().indexOf('.') > 0;
  }

  /**
   * decides whether the keystore is file store (or not)
   */
  boolean isWalletFileType()
  {
    return isWalletFileType(getConfigValues().getKeyStoreLocation(),
                            getConfigValues().getTrustStoreLocation());
  }
  public static boolean isWalletFileType(String keystore, String truststore)
  {
    // The ".p12" suffix check is case-sensitive; one matching location is enough.
    return ((null != keystore && keystore.endsWith(WALLET_FILE_EXT)) ||
            (null != truststore && truststore.endsWith(WALLET_FILE_EXT)));
  }
  /**
   * initializes a security provider instance by reflection and registers
   * it with Security.addProvider() if not already registered.
   * @returns an instance of the security provider.
   * @throws IOException if the provider class cannot be instantiated.
   */
  public static Provider createSecurityProvider
    (String providerName) throws IOException
  {
    if (null == providerName)
      return null;
    Provider result = null;
    try
    {
      Class providerClass = Class.forName(providerName);
      result = (Provider)providerClass.newInstance();
    }
    catch(Exception e)
    {
      throw new IOException("unable to initialize security provider class: " + providerName);
    }
    // Only the first instance with a given name is registered; the returned instance may be a new
    // object that was not added.
    if (null == java.security.Security.getProvider(result.getName()))
    {
      s_logger.log(Level.FINE,"initializing security provider: {0}",result);
      java.security.Security.addProvider(result);
    }
    return result;
  }
  /**
   * for javax.net.ssl.HostnameVerifier interface.
   * @returns the result of the platform's default host name verifier.
   */
  public boolean verify(String name, SSLSession session)
  {
    return HttpsURLConnection.getDefaultHostnameVerifier().verify(name, session);
  }

  /**
   * name of the configuration category
   */
  private String m_categoryName;
  /**
   * configuration values
   */
  private SSLUtils.Values  m_sslConfigValues;
  /**
   * lazily initialized
   */
  private KeyStore       m_keyStore;
  /**
   * lazily initialized
   */
  private KeyStore       m_trustStore;
  /**
   * lazily initialized
   */
  private KeyManager[]              m_keyManager;
  /**
   * lazily initialized
   */
  private TrustManager[]              m_trustManager;
  /**
   * lazily initialized
   */
  private SSLContext                 m_sslContext;


  /**
   * holds the registered factories by category name
   */

  private static HashMap m_instancesByCategory = new HashMap();

}
