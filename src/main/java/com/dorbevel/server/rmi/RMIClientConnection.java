package com.dorbevel.server.rmi;

import com.dorbevel.util.RMIProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.naming.NamingException;

import oracle.oc4j.rmi.ClientRmiTransport;
import oracle.oc4j.rmi.RmiTransport;
import oracle.oc4j.security.OC4JSSLSocketFactory;

/**
 * A client's ORMI connection to one server, logged in as one user to one initial domain. It
 * logs in again, with the same credentials, when it is connected after a loss.
 */
public class RMIClientConnection
  extends RMIConnection
{
  /**
   * The SSL settings category of ormis connections.
   */
  private static final String SSL_CATEGORY = "rmi";

  private ClientRmiTransport m_transport;
  private String m_username;
  private String m_password;
  private String m_domain;
  /**
   * The protocol of the current login.
   */
  RMIProtocol protocol;

  RMIClientConnection(ClientRmiTransport transport, String username, String password, String domain)
  {
    m_transport = transport;
    m_username = username;
    m_password = password;
    m_domain = domain;
    transport.setTimeout(RMIProperties.getRmiClientConnectionTimeout());
  }

  /**
   * A socket to the server: plain, or for ormis an SSL socket with the "rmi" SSL settings.
   */
  public static Socket createSocket(InetAddress address, int port, boolean secure) throws IOException
  {
    return secure ? OC4JSSLSocketFactory.getDefault(SSL_CATEGORY).createSocket(address, port) : new Socket(address, port);
  }

  public ClientRmiTransport getRmiTransport()
  {
    return m_transport;
  }

  public RmiTransport getTransport()
  {
    return m_transport;
  }

  /**
   * Opens the transport and logs in; the interceptors registered with the RMIClient take part
   * in the requests of the new login.
   */
  synchronized void connect() throws IOException, NamingException
  {
    RMIProtocol newProtocol = new RMIProtocol(RMIClient.getInstance().interceptorManager);
    boolean loggedIn = false;
    try
    {
      m_transport.connectToServer(this, newProtocol, m_username, m_password, m_domain);
      loggedIn = true;
    }
    finally
    {
      if (!loggedIn)
        m_transport.disconnect("Login to " + m_transport.getLocation() + " failed");
    }
    protocol = newProtocol;
    currentConnectionID++;
  }
}
