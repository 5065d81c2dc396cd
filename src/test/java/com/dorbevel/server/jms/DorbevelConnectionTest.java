/*
 * Tests DorbevelConnection against a JMSServer built for each test with queues q1 and q2, topic t1
 * and the single user alice. Connections are made through DorbevelConnectionFactory in process,
 * over TCP or through the HTTP tunnel. The stats strings of connection and server show which path
 * was taken. Other tests cover failure messages, client ID rules, XA and plain sessions, durable
 * connection consumers, destination listings, exception listener polling, and what start, stop and
 * close reach.
 */
package com.dorbevel.server.jms;

import static org.junit.Assert.*;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateException;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.Topic;
import javax.jms.XASession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DorbevelConnectionTest
{
  private JMSServer server;
  /**
   * Every connection opened through open is kept here so tearDown closes it even when a test
   * fails.
   */
  private final List conns = new ArrayList();

  @Before
  public void setUp() throws Exception
  {
    Properties users = new Properties();
    users.setProperty( "alice", "secret" );
    server = new JMSServer( new String[] { "q1", "q2" }, new String[] { "t1" }, users );
  }

  @After
  public void tearDown() throws Exception
  {
    for( int i = 0; i < conns.size(); i++ )
      ( (Connection) conns.get( i ) ).close();
    // The server is closed only after its connections.
    server.close();
  }

  /**
   * Passes the client ID, XA flag and domain value to the factory. Tests below use 2 for ordinary
   * connections and 0 where a durable consumer should be refused.
   */
  private DorbevelConnection connect( String clientID, boolean xa, int domain ) throws JMSException
  {
    return( open( new DorbevelConnectionFactory( "127.0.0.1", server.getPort(), null, clientID, xa, domain ) ) );
  }

  private DorbevelConnection open( ConnectionFactory f ) throws JMSException
  {
    // Connects as alice with her password and records the connection for tearDown.
    DorbevelConnection c = (DorbevelConnection) f.createConnection( "alice", "secret" );
    conns.add( c );
    return( c );
  }

  @Test
  public void connectsInProcessWhenTheServerIsRegistered() throws Exception
  {
    // With the server registered in this JVM, the connection is expected to count as local and
    // send no TCP requests.
    server.registerInProcess();
    DorbevelConnection c = connect( null, false, 2 );
    assertEquals( "JMS server stand-in", c.getMetaData().getJMSProviderName() );
    String stats = c.getStats();
    assertTrue( stats, stats.contains( "connections.local=1" ) && stats.contains( "requests.tcp=0" ) );
  }

  @Test
  public void connectsOverTcpWhenNoServerIsRegistered() throws Exception
  {
    DorbevelConnection c = connect( null, false, 2 );
    assertEquals( "JMS server stand-in", c.getMetaData().getJMSProviderName() );
    String stats = c.getStats();
    // Without registration the same factory goes over TCP, so the TCP request count is nonzero.
    assertTrue( stats, stats.contains( "connections.local=0" ) && ! stats.contains( "requests.tcp=0" ) );
  }

  @Test
  public void connectsThroughTheHttpTunnel() throws Exception
  {
    // The HTTP port with the "/jms" path goes through the tunnel: TCP requests stay at zero while
    // HTTP requests are counted.
    DorbevelConnection c = open( new DorbevelConnectionFactory( "127.0.0.1", server.getHttpPort(), "/jms" ) );
    String stats = c.getStats();
    assertTrue( stats, stats.contains( "requests.tcp=0" ) && ! stats.contains( "requests.http=0" ) );
  }

  /** oc4j.jms.useSockets is read when the class loads, so a fresh class loader sees it. */
  @Test
  public void useSocketsForcesTcpToARegisteredServer() throws Exception
  {
    // The new loader reads from the same location the package's classes came from.
    URL classes = DorbevelConnection.class.getProtectionDomain().getCodeSource().getLocation();
    ClassLoader cl = new URLClassLoader( new URL[] { classes }, getClass().getClassLoader() )
    {
      // Classes in com.dorbevel.server.jms are defined again by this loader rather than by the
      // parent, so their static initialisers run anew and see the property set below. Other
      // classes come from the parent. The lock and the findLoadedClass check keep the same class
      // from being defined twice.
      protected Class loadClass( String name, boolean resolve ) throws ClassNotFoundException
      {
        if( ! name.startsWith( "com.dorbevel.server.jms." ) )
          return( super.loadClass( name, resolve ) );
        synchronized( getClassLoadingLock( name ) )
        {
          Class c = findLoadedClass( name );
          return( c != null ? c : findClass( name ) );
        }
      }
    };
    // Set before any class of the package is loaded through cl.
    System.setProperty( "oc4j.jms.useSockets", "true" );
    Class sc = cl.loadClass( JMSServer.class.getName() );
    Properties users = new Properties();
    users.setProperty( "alice", "secret" );
    // Classes from cl differ from the ones this test was compiled against, so they are reached by
    // reflection. Only ConnectionFactory, which comes from the parent, can be cast.
    Object s = sc.getConstructor( String[].class, String[].class, Properties.class )
      .newInstance( new String[0], new String[0], users );
    try
    {
      sc.getMethod( "registerInProcess" ).invoke( s );
      int port = ( (Integer) sc.getMethod( "getPort" ).invoke( s ) ).intValue();
      Object f = cl.loadClass( DorbevelConnectionFactory.class.getName() )
        .getConstructor( String.class, int.class, String.class ).newInstance( "127.0.0.1", new Integer( port ), null );
      ( (ConnectionFactory) f ).createConnection( "alice", "secret" ).close();
      String stats = (String) sc.getMethod( "getStats" ).invoke( s );
      // Although the server is registered in process, forcing sockets must have produced TCP
      // requests.
      assertFalse( stats, stats.contains( "requests.tcp=0" ) );
    }
    finally
    {
      // Clearing the property and closing the server in finally keeps other tests on the default
      // path.
      System.clearProperty( "oc4j.jms.useSockets" );
      sc.getMethod( "close" ).invoke( s );
    }
  }

  @Test
  public void aFailedConnectionNamesAddressPortAndUser() throws Exception
  {
    try
    {
      DorbevelConnection c = (DorbevelConnection) new DorbevelConnectionFactory( "127.0.0.1", server.getPort(), null )
        .createConnection( "alice", "wrong" );
      conns.add( c );
      fail( "bad password accepted" );
    }
    catch( JMSException e )
    {
      // With a wrong password, the message names address, port and user, and the cause is linked
      // as a JMSSecurityException.
      assertEquals( "J2EE JMS-01200: Unable to connect to the JMS server at /127.0.0.1 port " + server.getPort()
                    + " as user alice.", e.getMessage() );
      assertTrue( e.getLinkedException() instanceof JMSSecurityException );
    }

    // Binding port 0 and closing the socket yields a port that was free a moment ago, so
    // connecting is expected to fail with a linked ConnectException.
    ServerSocket ss = new ServerSocket( 0 );
    int port = ss.getLocalPort();
    ss.close();
    try
    {
      new DorbevelConnectionFactory( "127.0.0.1", port, null ).createConnection( "carol", "x" );
      fail( "nothing listens" );
    }
    catch( JMSException e )
    {
      assertTrue( e.getMessage(), e.getMessage().contains( "port " + port + " as user carol" ) );
      assertTrue( e.getLinkedException() instanceof ConnectException );
    }
  }

  @Test
  public void clientIdIsSetOnceBeforeFirstUseAndRegisteredOnce() throws Exception
  {
    DorbevelConnection c = connect( null, false, 2 );
    try
    {
      // A null ID is rejected, but not with IllegalStateException.
      c.setClientID( null );
      fail( "null client ID accepted" );
    }
    catch( JMSException e )
    {
      assertFalse( e instanceof IllegalStateException );
    }
    c.setClientID( "app" );
    assertEquals( "app", c.getClientID() );
    // Once the ID is set, another setClientID fails with JMS-01202.
    assertIllegalState( c, "other", "J2EE JMS-01202" );

    // registered once: further use does not register again, and the ID is taken at the server
    c.createSession( false, Session.AUTO_ACKNOWLEDGE );
    c.getKnobs();
    try
    {
      // A second connection asking for "app" is refused with InvalidClientIDException because the
      // first one holds that ID at the server.
      connect( "app", false, 2 );
      fail( "client ID registered twice" );
    }
    catch( InvalidClientIDException e )
    {
    }

    // A call such as getMetaData counts as first use, after which setting an ID gives JMS-01202; a
    // connection created with a preset ID gives JMS-01203 instead.
    DorbevelConnection used = connect( null, false, 2 );
    used.getMetaData();
    assertIllegalState( used, "x", "J2EE JMS-01202" );
    assertIllegalState( connect( "preset", false, 2 ), "x", "J2EE JMS-01203" );
  }

  /**
   * Expects setClientID to throw IllegalStateException with a message starting with msgID.
   */
  private static void assertIllegalState( Connection c, String id, String msgID ) throws JMSException
  {
    try
    {
      c.setClientID( id );
      fail( "client ID changed" );
    }
    catch( IllegalStateException e )
    {
      assertTrue( e.getMessage(), e.getMessage().startsWith( msgID ) );
    }
  }

  @Test
  public void sessionsOfPlainAndXAConnectionsAreCounted() throws Exception
  {
    DorbevelConnection c = connect( null, false, 2 );
    Session s = c.createSession( false, Session.CLIENT_ACKNOWLEDGE );
    // A plain connection hands out non-XA sessions that keep the requested acknowledge mode.
    assertFalse( s instanceof XASession );
    assertEquals( Session.CLIENT_ACKNOWLEDGE, s.getAcknowledgeMode() );

    DorbevelConnection xc = connect( null, true, 2 );
    Session xs = xc.createSession( false, Session.AUTO_ACKNOWLEDGE );
    // From an XA connection the session is an XASession and reports itself transacted, although
    // false was requested.
    assertTrue( xs instanceof XASession );
    assertTrue( xs.getTransacted() );
    assertEquals( 1, xc.getJMSConnectionStats().getSessions().length );
    assertTrue( xc.getJMSConnectionStats().isTransactional() );
    xs.close();
    // Closing the session removes it from the connection's stats.
    assertEquals( 0, xc.getJMSConnectionStats().getSessions().length );
  }

  @Test
  public void connectionConsumersCheckTheirArguments() throws Exception
  {
    DorbevelConnection c = connect( "subscriber", false, 2 );
    Topic t = c.createSession( false, Session.AUTO_ACKNOWLEDGE ).createTopic( "t1" );
    // For durable connection consumers, a max of 0 gives JMS-01207 and a null subscription name
    // gives JMS-01201. A connection built with domain 0 gives JMS-01003, while a non-durable
    // consumer with max 1 is accepted.
    assertConsumerRefused( c, t, "d", 0, "J2EE JMS-01207" );
    assertConsumerRefused( c, t, null, 1, "J2EE JMS-01201" );
    assertConsumerRefused( connect( null, false, 0 ), t, "d", 1, "J2EE JMS-01003" );
    assertNotNull( c.createConnectionConsumer( t, null, null, 1 ) );

    c.createDurableConnectionConsumer( t, "audit", "x > 1", null, 5 );
    // The listing line joins the subscription name, client ID, user, topic and selector.
    assertEquals( Arrays.asList( new String[] { "durable audit client subscriber user alice topic t1 selector x > 1" } ),
                  c.listDurables() );
  }

  /**
   * Expects createDurableConnectionConsumer to fail with a JMSException starting with msgID.
   */
  private static void assertConsumerRefused( Connection c, Topic t, String durable, int max, String msgID )
  {
    try
    {
      c.createDurableConnectionConsumer( t, durable, null, null, max );
      fail( "consumer created" );
    }
    catch( JMSException e )
    {
      assertTrue( e.getMessage(), e.getMessage().startsWith( msgID ) );
    }
  }

  @Test
  public void listsTheServersDestinationsKnobsAndStats() throws Exception
  {
    DorbevelConnection c = connect( null, false, 2 );
    // Queue names are sorted before comparing, so their order does not matter.
    assertEquals( Arrays.asList( new String[] { "q1", "q2" } ), sorted( c.getDefinedQueueNames() ) );
    assertEquals( Arrays.asList( new String[] { "t1" } ), c.getDefinedTopicNames() );
    // Three destinations in total: q1, q2 and t1.
    assertEquals( 3, c.listDestinations().size() );
    Session s = c.createSession( false, Session.AUTO_ACKNOWLEDGE );
    assertEquals( "q2", s.createQueue( "q2" ).getQueueName() );
    // A topic name requested as a queue gives null.
    assertNull( s.createQueue( "t1" ) );
    assertTrue( c.getKnobs().contains( "port=" + server.getPort() ) );
    assertTrue( c.getStats().contains( "connections=1" ) );
  }

  private static List sorted( List l )
  {
    // Sorts in place and returns the same list so it can be compared directly.
    java.util.Collections.sort( l );
    return( l );
  }

  @Test
  public void exceptionListenerHearsEachNewServerExceptionOnce() throws Exception
  {
    // A short server poll value lets the connection notice each failure within the 300 ms sleeps.
    JMSObject.getProxy().getPropertiesController().setConfigProperty( "oc4j.jms.serverPoll", "20" );
    DorbevelConnection c = connect( null, false, 2 );
    final List heard = new ArrayList();
    c.setExceptionListener( new ExceptionListener()
    {
      public void onException( JMSException e )
      {
        // onException may run on another thread, so the list is guarded by its own lock here and
        // where it is read.
        synchronized( heard ) { heard.add( e.getMessage() ); }
      }
    } );
    server.fail( "disk full" );
    Thread.sleep( 300 );
    // Raising the same message twice is heard twice, and after the listener is removed "unheard"
    // reaches no one.
    server.fail( "disk full" );
    Thread.sleep( 300 );
    c.setExceptionListener( null );
    server.fail( "unheard" );
    Thread.sleep( 300 );
    synchronized( heard )
    {
      assertEquals( Arrays.asList( new String[] { "disk full", "disk full" } ), heard );
    }
  }

  @Test
  public void startStopAndCloseReachTheSessionsAndTheServer() throws Exception
  {
    DorbevelConnection c = connect( "closer", false, 2 );
    DorbevelSession s = (DorbevelSession) c.createSession( false, Session.AUTO_ACKNOWLEDGE );
    TemporaryQueue tq = s.createTemporaryQueue();
    c.start();
    assertTrue( s.isStarted() );
    c.stop();
    assertFalse( s.isStarted() );

    c.close();
    // Closing twice must not fail. After close the server reports no connections, the shared proxy
    // no longer lists the connection, and both the session and its temporary queue throw
    // IllegalStateException.
    c.close();
    assertTrue( server.getStats().contains( "connections=0" ) );
    assertFalse( Arrays.asList( JMSObject.getProxy().getConnections() ).contains( c.getJMSConnectionStats() ) );
    try
    {
      s.getTransacted();
      fail( "session still open" );
    }
    catch( IllegalStateException e )
    {
    }
    try
    {
      tq.delete();
      fail( "temporary queue outlived its connection" );
    }
    catch( IllegalStateException e )
    {
    }
    connect( "closer", false, 2 ).getMetaData();   // the client ID is free again
  }
}
