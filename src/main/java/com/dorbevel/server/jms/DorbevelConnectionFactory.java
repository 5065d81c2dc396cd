package com.dorbevel.server.jms;

import java.net.InetAddress;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

/**
 * Creates DorbevelConnections to the JMS server at a host and port, through an HTTP tunnel when
 * a tunnel URL is given.
 **/
public class DorbevelConnectionFactory implements ConnectionFactory
{
  /**
   * @param host The JMS server's host.
   * @param port The JMS server's port.
   * @param tunnel The HTTP tunnel URL, or <CODE>null</CODE> for TCP.
   **/
  public DorbevelConnectionFactory( String host, int port, String tunnel )
  {
    // No client ID, not XA, and domain 2, so the connections serve both queues and topics.
    this( host, port, tunnel, null, false, 2 );
  }

  /**
   * @param clientID The connections' preset client ID, or <CODE>null</CODE>.
   * @param isXA Whether the connections are XA connections.
   * @param domain 0 for queues, 1 for topics, 2 for both.
   **/
  public DorbevelConnectionFactory( String host, int port, String tunnel, String clientID, boolean isXA, int domain )
  {
    // All settings are final, so one factory may be shared and always makes alike connections.
    m_host = host;
    m_port = port;
    m_tunnel = tunnel;
    m_clientID = clientID;
    m_isXA = isXA;
    m_domain = domain;
  }

  public Connection createConnection()
  throws JMSException
  {
    return( createConnection( null, null ) );
  }

  public Connection createConnection( String user, String pass )
  throws JMSException
  {
    InetAddress addr = null;

    try
    {
      // Resolved on every createConnection, so a new address for the host reaches later
      // connections.
      addr = InetAddress.getByName( m_host );
    }
    catch( Exception e )
    {
      JMSUtils.toJMSException( JMSMessages.getMessage( "J2EE JMS-01200", m_host, new Integer( m_port ), user ), e );
    }

    return( new DorbevelConnection( addr, m_port, m_tunnel, null, null, null, null, null, user, pass, m_clientID, m_isXA, m_domain ) );
  }

  private final String  m_host;
  private final int     m_port;
  private final String  m_tunnel;
  private final String  m_clientID;
  private final boolean m_isXA;
  private final int     m_domain;
}
