package com.dorbevel.server.jms;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.management.j2ee.statistics.JMSConnectionStats;
import javax.management.j2ee.statistics.JMSSessionStats;
import javax.management.j2ee.statistics.Statistic;

/**
 * The JMS client's view of the container: the JMS server registered in this process, the
 * connections' statistics, the calling connection's state and the configuration properties.
 **/
final class JMSProxy
{
  JMSProxy()
  {
  }

  /**
   * Registers an in-process JMS server under the port its clients name.
   **/
  synchronized void registerJMSServer( int port, JMSCommands svr )
  {
    // There is one server per port; registering again on the same port replaces the earlier
    // server.
    m_servers.put( new Integer( port ), svr );
  }

  synchronized void unregisterJMSServer( int port )
  {
    m_servers.remove( new Integer( port ) );
  }

  /**
   * Returns the in-process server for a local address and the port, after checking the user, or
   * <CODE>null</CODE> when none is registered there.
   **/
  JMSCommands getJMSServer( InetAddress addr, int port, String user, String pass )
  throws JMSException
  {
    JMSCommands svr;

    synchronized( this )
    {
      // Only the lookup is locked; login runs outside the lock, so a slow check does not block
      // registration.
      svr = (JMSCommands) m_servers.get( new Integer( port ) );
    }

    // A port registered here but reached through a non-local address belongs to another host, so
    // no in-process server is returned.
    if( svr == null || ! isLocal( addr ) )
      return( null );

    // This throws JMSSecurityException for an unknown user or a wrong password.
    svr.login( user, pass );
    return( svr );
  }

  /**
   * Throws when the in-process server is no longer registered.
   **/
  synchronized void verifyJMSServer( JMSCommands svr )
  throws JMSException
  {
    // Once the server's port is unregistered, later calls throw a JMSException naming the server.
    if( ! m_servers.containsValue( svr ) )
      JMSUtils.toJMSException( JMSMessages.getMessage( "J2EE JMS-01005", svr ) );
  }

  /**
   * Sets the calling thread's connection: client ID, connection ID and whether it is in-process.
   **/
  void setState( String clientID, String id, boolean local )
  {
    // The state is thread-local, so each calling thread carries its own connection and the
    // in-process server learns the caller without an extra argument.
    m_state.set( new Object[] { clientID, id, Boolean.valueOf( local ) } );
  }

  /**
   * The calling thread's connection as set by setState, or <CODE>null</CODE>.
   **/
  Object[] getState()
  {
    // This is null until setState has run on this thread.
    return( (Object[]) m_state.get() );
  }

  /**
   * Records the connection's management view, whose statistics getJMSConnectionStats returns.
   **/
  synchronized void setJMSConnectionMBean(
    JMSObject.Stats stats, DorbevelConnection conn, long startTime, boolean local, InetAddress addr, int port
  )
  {
    // Entries are keyed by the stats name, e.g. Connection[uuid]; a second record under the same
    // name replaces the first.
    m_mbeans.put( stats.getName(), new ConnectionStats( conn, startTime, local, addr, port ) );
  }

  synchronized JMSConnectionStats getJMSConnectionStats( String name )
  {
    return( (JMSConnectionStats) m_mbeans.get( name ) );
  }

  synchronized void addConnection( JMSConnectionStats stats )
  {
    m_connections.add( stats );
  }

  synchronized void removeConnection( JMSConnectionStats stats )
  {
    m_connections.remove( stats );
    // This also removes the entry holding these stats from the name map, found by value.
    m_mbeans.values().remove( stats );
  }

  /**
   * The statistics of the open connections.
   **/
  synchronized JMSConnectionStats[] getConnections()
  {
    // The array is a snapshot and does not change as connections come and go.
    return( (JMSConnectionStats[]) m_connections.toArray( new JMSConnectionStats[0] ) );
  }

  /**
   * The stats must come from setJMSConnectionMBean; any other JMSConnectionStats fails the cast
   * with ClassCastException.
   */
  void addSession( JMSConnectionStats conn, JMSSessionStats session, boolean transacted )
  {
    ( (ConnectionStats) conn ).add( session, transacted );
  }

  void removeSession( JMSConnectionStats conn, JMSSessionStats session )
  {
    ( (ConnectionStats) conn ).remove( session );
  }

  PropertiesController getPropertiesController()
  {
    return( m_props );
  }

  private static boolean isLocal( InetAddress addr )
  {
    try
    {
      // An address is local if it is loopback, the wildcard address, or belongs to one of this
      // host's interfaces. A lookup failure counts as not local.
      return( addr.isLoopbackAddress() || addr.isAnyLocalAddress() || NetworkInterface.getByInetAddress( addr ) != null );
    }
    catch( Exception e )
    {
      return( false );
    }
  }

  /**
   * The configuration properties of the JMS client. A value is the system property of that name,
   * else the default, typed like the default.
   **/
  static final class PropertiesController
  {
    /**
     * Each row is { name, default }, and the default's type decides how a set value is parsed. The
     * poll default of 15000 ms is 15 seconds.
     */
    private static final Object[][] DEFAULTS =
    {
      { "oc4j.jms.useSockets", Boolean.FALSE },
      { "oc4j.jms.serverPoll", new Long( 15000 ) },  // milliseconds
    };

    Object getConfigProperty( String name )
    {
      for( int i = 0; i < DEFAULTS.length; i++ )
      {
        if( DEFAULTS[i][0].equals( name ) )
        {
          String value = System.getProperty( name );

          if( value == null )
            return( DEFAULTS[i][1] );

          // Boolean.valueOf gives false for anything but "true" in any case. Long.valueOf throws
          // NumberFormatException for text such as "15s".
          return( DEFAULTS[i][1] instanceof Boolean ? Boolean.valueOf( value ) : Long.valueOf( value ) );
        }
      }

      // A name not in DEFAULTS gives null, even when a system property of that name is set.
      return( null );
    }

    /**
     * Returns the property's value; the listener hears each later change made by
     * setConfigProperty.
     **/
    synchronized Object listenToConfigProperty( String name, ConfigPropertyListener listener )
    {
      List l = (List) m_listeners.get( name );

      if( l == null )
        m_listeners.put( name, l = new ArrayList() );

      l.add( listener );
      // A listener added twice hears each change twice.
      return( getConfigProperty( name ) );
    }

    /**
     * Sets the property and tells its listeners.
     **/
    void setConfigProperty( String name, String value )
    {
      List l;

      synchronized( this )
      {
        // This sets the JVM-wide system property, so every later getConfigProperty sees the new
        // value.
        System.setProperty( name, value );
        l = (List) m_listeners.get( name );
        // Listeners are called on a copy, outside the lock, so a listener added during this round
        // is not told of this change.
        l = l == null ? new ArrayList() : new ArrayList( l );
      }

      // The event carries the value typed like the default, e.g. Long 5000 for "5000".
      ConfigPropertyEvent event = new ConfigPropertyEvent( getConfigProperty( name ) );

      for( int i = 0; i < l.size(); i++ )
        ( (ConfigPropertyListener) l.get( i ) ).onConfigPropertyChange( event );
    }

    private final Map m_listeners = new HashMap();
  }

  /**
   * A connection's statistics: its sessions, transactional once one of them is.
   **/
  private static final class ConnectionStats implements JMSConnectionStats
  {
    ConnectionStats( DorbevelConnection conn, long startTime, boolean local, InetAddress addr, int port )
    {
      m_conn = conn;
      m_startTime = startTime;
      m_local = local;
      m_addr = addr;
      m_port = port;
    }

    synchronized void add( JMSSessionStats session, boolean transacted )
    {
      m_sessions.add( session );
      // Once set, the flag stays true even after the transacted session is removed.
      m_transactional |= transacted;
    }

    synchronized void remove( JMSSessionStats session )
    {
      m_sessions.remove( session );
    }

    public synchronized JMSSessionStats[] getSessions()
    {
      return( (JMSSessionStats[]) m_sessions.toArray( new JMSSessionStats[0] ) );
    }

    public synchronized boolean isTransactional()
    {
      return( m_transactional );
    }

    public Statistic getStatistic( String name )
    {
      // No individual statistics are kept; these stats hold only the sessions and the
      // transactional flag.
      return( null );
    }

    public String[] getStatisticNames()
    {
      return( new String[0] );
    }

    public Statistic[] getStatistics()
    {
      return( new Statistic[0] );
    }

    public String toString()
    {
      return( m_conn + " started " + new java.util.Date( m_startTime ) + ( m_local ? " in-process" : " at " + m_addr + ':' + m_port ) );
    }

    private final DorbevelConnection m_conn;
    private final long               m_startTime;
    private final boolean            m_local;
    private final InetAddress        m_addr;
    private final int                m_port;
    private final List               m_sessions = new ArrayList();
    private       boolean            m_transactional = false;
  }

  private final Map                  m_servers = new HashMap();
  private final Map                  m_mbeans = new HashMap();
  private final List                 m_connections = new ArrayList();
  private final ThreadLocal          m_state = new ThreadLocal();
  private final PropertiesController m_props = new PropertiesController();
}
