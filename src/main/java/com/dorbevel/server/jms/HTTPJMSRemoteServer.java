package com.dorbevel.server.jms;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

/**
 * A JMS server reached through an HTTP tunnel: each request is POSTed to the tunnel URL as a
 * serialized object and the reply comes back the same way. The tunnel is a URL, or a path on the
 * server's address and port. An https tunnel uses the JVM's SSL settings; the key store, trust
 * store and provider arguments are not used.
 **/
class HTTPJMSRemoteServer extends JMSRemoteServer
{
  HTTPJMSRemoteServer(
    InetAddress addr,
    int         port,
    String      tunnel,
    String      keystore,
    String      keystorePassword,
    String      truststore,
    String      truststorePassword,
    String      provider,
    String      user,
    String      pass
  )
  throws Exception
  {
    super( user, pass );
    m_url = new URL( new URL( "http", addr.getHostAddress(), port, "/" ), tunnel );
    // A login-only request is sent here, so bad credentials or an unreachable tunnel make the
    // constructor fail.
    connect();
  }

  Object[] send( Object[] request )
  throws Exception
  {
    // Each request opens its own connection; nothing is kept between calls.
    HttpURLConnection con = (HttpURLConnection) m_url.openConnection();
    con.setRequestMethod( "POST" );
    con.setDoOutput( true );
    con.setRequestProperty( "Content-Type", "application/x-java-serialized-object" );

    ObjectOutputStream out = new ObjectOutputStream( con.getOutputStream() );
    out.writeObject( request );
    // The request body must be complete before getInputStream sends it and waits for the reply.
    out.close();

    ObjectInputStream in = new ObjectInputStream( con.getInputStream() );

    try
    {
      return( (Object[]) in.readObject() );
    }
    finally
    {
      in.close();
    }
  }

  public String toString()
  {
    return( "HTTPJMSRemoteServer[" + m_url + ']' );
  }

  private final URL m_url;
}
