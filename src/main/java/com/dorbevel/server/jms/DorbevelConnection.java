package com.dorbevel.server.jms;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.management.j2ee.statistics.JMSConnectionStats;
import javax.management.j2ee.statistics.JMSSessionStats;

/**
 * JMS Connection implementation.
 * Connects either to a local server, over TCP, or through an HTTP tunnel.
 *
 **/
public class DorbevelConnection extends JMSObject implements Connection, JMSDomain
{
  /**
   * Constructor.
   *
   * @param addr The address of the JMS server.
   * @param port The server port.
   * @param tunnel The tunnel URL.
   * @param user The user name.
   * @param pass The password.
   * @exception JMSException
   **/
  DorbevelConnection(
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
  throws JMSException
  {
    // Defaults to no client ID, a non-XA connection and domain 2.
    this( addr, port, tunnel, keystore, keystorePassword, truststore, truststorePassword, provider, user, pass, null, false, 2 );
  }

  /**
   * Constructor.
   *
   * @param addr The address of the JMS server.
   * @param port The server port.
   * @param tunnel The tunnel URL.
   * @param user The user name.
   * @param pass The password.
   * @param clientID The client identifier.
   * @param isXA <CODE>true</CODE> if this is an XA connection.
   * @param domain The JMS connection domain.
   * @exception JMSException
   **/
  DorbevelConnection(
    InetAddress addr,
    int         port,
    String      tunnel,
    String      keystore,
    String      keystorePassword,
    String      truststore,
    String      truststorePassword,
    String      provider,
    String      user,
    String      pass,
    String      clientID,
    boolean     isXA,
    int         domain
  )
  throws JMSException
  {
    super( "Connection", null );

    m_user = user;
    m_tunnel = JMSUtils.fold( tunnel );
    m_keystore = keystore;
    m_keystorePassword = keystorePassword;
    m_truststore = truststore;
    m_truststorePassword = truststorePassword;
    m_provider = provider;
    m_isXA = isXA;
    m_domain = domain;
    m_clientID = clientID;
    // A client ID given at construction is fixed for the connection's lifetime; setClientID then
    // always fails.
    m_preset = !JMSUtils.isNull( m_clientID );

    try
    {
      JMSUtils.gc();

      // An in-process server is tried first unless sockets are forced by configuration; a null
      // result falls through to a remote connection.
      if( ! USE_SOCKETS )
      {
        m_svr = getProxy().getJMSServer(addr, port, user, pass);
      }

      if( m_svr == null )
      {
        // The tunnel was folded above, so an empty result selects plain TCP and anything else
        // selects the HTTP tunnel.
        if(m_tunnel.equals(""))
        {
          m_svr = new TCPJMSRemoteServer(addr, port, user, pass );
        }
        else
        {
          m_svr = new HTTPJMSRemoteServer(addr, port, tunnel, keystore, keystorePassword, truststore, truststorePassword, provider, user, pass);
        }
      }
      else
      {
        // Only a server obtained from the proxy marks the connection local, which changes
        // getServer and the recorded state.
        m_isLocal.set( true );
      }
    }
    catch(Throwable e)
    {
      // Every failure, including errors, is rethrown as a JMSException carrying address, port and
      // user.
      JMSUtils.toJMSException( JMSMessages.getMessage( "J2EE JMS-01200", addr, new Integer( port ), user), e );
    }

    // With a preset client ID the connection is marked dirty straight away, which registers it
    // with the server.
    if( m_preset )
      touch();

    state( "user", JMSUtils.fold( m_user ), true );
    state( "domain", JMSUtils.pp( m_domain ), true );
    state( "isLocal", new Boolean( m_isLocal.test() ), true );
    state( "isXA", new Boolean( m_isXA ), true );

    // Address details are recorded only for remote connections.
    if( ! m_isLocal.test() )
    {
      state( "address", addr, true );
      state( "host", JMSUtils.normalize( addr ), true );
      state( "port", new Integer( port ), true );
    }
    getProxy().setJMSConnectionMBean(getJMSStats(), this, getStartTime(), m_isLocal.test(), addr, port);
    m_stats = getProxy().getJMSConnectionStats(getJMSStats().getName());
    state( "stats", m_stats, true );
    getProxy().addConnection(m_stats);
  }

  /**
   * Returns a description including the ID of this object.
   **/
  public String toString()
  {
    return( JMSUtils.pp( m_isXA, m_domain ) + "Connection[" + getID() + ']' );
  }

  /**
   * Creates a connection consumer for this connection.
   *
   * @param dest The destination.
   * @param selector The message selector or <CODE>null</CODE>.
   * @param sp The server session pool used by the consumer.
   * @param maxMessages The max number of messages a server session will be given at a time.
   * @exception JMSException
   **/
  public final synchronized ConnectionConsumer
  createConnectionConsumer( Destination dest, String selector, ServerSessionPool sp, int maxMessages )
  throws JMSException
  {
    lock( "createConnectionConsumer" );

    try
    {
      checkMaxMessages( maxMessages );
      return( new DorbevelConnectionConsumer( this, dest, null, selector, sp, maxMessages ) );
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Creates a durable subscriber for this connection.
   *
   * @param topic The topic to subscribe to.
   * @param durable The durable subscription name.
   * @param selector The message selector or <CODE>null</CODE>.
   * @param sp The server session pool used by the consumer.
   * @param maxMessages The max number of messages a server session will be given at a time.
   * @exception JMSException
   **/
  public final synchronized ConnectionConsumer
  createDurableConnectionConsumer(
    Topic topic, String durable, String selector, ServerSessionPool sp, int maxMessages
  )
  throws JMSException
  {
    lock( "createDurableConnectionConsumer" );

    try
    {
      checkMaxMessages( maxMessages );
      JMSUtils.assertDomain( this, 1, m_domain );

      if( JMSUtils.isNull( durable ) )
        JMSUtils.toJMSException( JMSMessages.getMessage( "J2EE JMS-01201", this ) );

      return( new DorbevelConnectionConsumer( this, topic, durable, selector, sp, maxMessages ) );
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Creates a session for this connection.
   *
   * @param transacted Whether the session will be transacted or not.
   * @param ackMode The acknowledgement mode if <CODE>transacted == false</CODE>.
   * @return Returns a new session.
   * @exception JMSException
   **/
  public final synchronized Session createSession( boolean transacted, int ackMode )
  throws JMSException
  {
    lock( "createSession" );

    try
    {
      // An XA connection ignores the transacted and ackMode arguments.
      return( isXA() ? new DorbevelXASession( this, 2 ) : new DorbevelSession( this, transacted, ackMode, false, 2 ) );
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Retrieves the client ID or <CODE>null</CODE>.
   *
   * @return The client ID or <CODE>null</CODE>.
   **/
  public final synchronized String getClientID()
  throws JMSException
  {
    lock( "getClientID", false );

    try
    {
      return( m_clientID );
    }
    finally
    {
      unlock();
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see #setExceptionListener
   * @see #getException
   **/
  public final synchronized ExceptionListener getExceptionListener()
  throws JMSException
  {
    lock( "getExceptionListener" );

    try
    {
      return( m_exListener );
    }
    finally
    {
      unlock();
    }
  }

  /**
   * {@inheritDoc}
   **/
  public final synchronized ConnectionMetaData getMetaData()
  throws JMSException
  {
    lock( "getMetaData" );

    try
    {
      return( new DorbevelConnectionMetaData( m_svr.getJMSProviderName() ) );
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Sets the client identifier.
   *
   * @param id The client identifier.
   * @exception javax.jms.IllegalStateException
   * @exception JMSException
   **/
  public final synchronized void setClientID( String id )
  throws JMSException
  {
    lock( "setClientID", false );

    try
    {
      // The checks run in this order so a preset ID is reported before a connection already in
      // use.
      if( m_preset )
        JMSUtils.toIllegalStateException( JMSMessages.getMessage( "J2EE JMS-01203", this, id, m_clientID ) );

      if( isDirty() )
        JMSUtils.toIllegalStateException( JMSMessages.getMessage( "J2EE JMS-01202", this, id ) );

      JMSUtils.checkNull( "setClientID", "clientID", id );
      m_clientID = id;
      touch();
      state( "clientID", JMSUtils.fold( m_clientID ), true );
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Sets the exception listener.  A non-null listener starts a thread that periodically pings
   * the server and reports new exceptions to the listener.
   *
   * @param listener The exception listener.
   * @exception JMSException
   * @see #getException
   **/
  public final synchronized void setExceptionListener( ExceptionListener listener )
  throws JMSException
  {
    lock( "setExceptionListener" );

    try
    {
      doListener( listener );
      state( "exceptionListener", listener );
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Starts message delivery on the connection.
   *
   * @exception JMSException
   * @see #stop stop()
   **/
  public final synchronized void start()
  throws JMSException
  {
    lock( "start" );

    try
    {
      startAll();
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Stops message delivery on the connection.
   *
   * @exception JMSException
   * @see #start start()
   **/
  public final synchronized void stop()
  throws JMSException
  {
    lock( "stop" );

    try
    {
      stopWait();
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Returns all the defined queue names.
   *
   * @return The names.
   **/
  public final synchronized List getDefinedQueueNames()
  {
    try { getDestinations( false ); } catch( Throwable e ) { s_traceLogger.fine("getDefinedQueueNames", e); }
    // Lookup failures are only logged, so the list may be empty or reflect whatever remained after
    // the maps were cleared.
    return new ArrayList( m_qs.keySet() );
  }

  /**
   * Returns all the defined topic names.
   *
   * @return The names.
   **/
  public final synchronized List getDefinedTopicNames()
  {
    try { getDestinations( false ); } catch( Throwable e ) { s_traceLogger.fine("getDefinedTopicNames", e); }
    return( new ArrayList( m_ts.keySet() ) );
  }

  /**
   * Returns the server's knobs.
   *
   * @return The knobs.
   * @exception JMSException
   **/
  public final synchronized String getKnobs()
  throws JMSException
  {
    lock( "getKnobs" );

    try
    {
      return( getServer().getKnobs() );
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Returns the server's statistics.
   *
   * @return The statistics.
   * @exception JMSException
   **/
  public final synchronized String getStats()
  throws JMSException
  {
    lock( "getStats" );

    try
    {
      return( getServer().getStats() );
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Returns information about the server's destinations.
   *
   * @return The destinations.
   * @exception JMSException
   **/
  public final synchronized List listDestinations()
  throws JMSException
  {
    lock( "listDestinations" );

    try
    {
      return( getServer().getDestinations( false ) );
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Returns information about all durable subscriptions.
   *
   * @return The durable subscriptions.
   * @exception JMSException
   **/
  public final synchronized List listDurables()
  throws JMSException
  {
    lock( "listDurables" );

    try
    {
      return( getServer().getDurables() );
    }
    finally
    {
      unlock();
    }
  }

  public JMSConnectionStats getJMSConnectionStats()
  {
    return m_stats;
  }
  
  public final boolean isXA()
  {
    return( m_isXA );
  }

  public final int getDomain()
  {
    return( m_domain );
  }

  protected void localClose()
  throws JMSException
  {
    // Stops the exception-listener thread before the server connection is closed, so it stops
    // pinging a closed server.
    doListener( null );
    clearTemporaries();
    if(getServer()!=null)
      getServer().closeConnection();
    getProxy().removeConnection( m_stats );
  }

  protected final void dirtyFunc()
  throws JMSException
  {
    registerConnection();
  }

  void add(JMSSessionStats s, boolean transacted)
  {
    getProxy().addSession( m_stats, s, transacted );
  }
  
  void remove(JMSSessionStats s)
  {
    getProxy().removeSession(m_stats,s);
  }
  
  /**
   * For a local server, each access first refreshes the proxy state and checks the server is still
   * valid.
   */
  JMSCommands getServer()
  throws JMSException
  {
    if( m_isLocal.test() )
    {
      getProxy().setState( m_clientID, getID(), true );
      getProxy().verifyJMSServer( m_svr );
    }

    return( m_svr );
  }

  final String clientID()
  {
    return( m_clientID );
  }

  final String getUser()
  {
    return m_user;
  }

  final synchronized Queue createQueue( String qName )
  throws JMSException
  {
    getDestinations( true );
    // Returns null when the server has no queue of that name.
    return( (Queue) m_qs.get( qName ) );
  }

  synchronized Topic createTopic( String tName )
  throws JMSException
  {
    getDestinations( true );
    return( (Topic) m_ts.get( tName ) );
  }

  private void registerConnection()
  throws JMSException
  {
    // Registration may happen only once per connection; a second attempt throws.
    if( m_regDone.testAndSet( true ) )
      JMSUtils.toJMSException( JMSMessages.getMessage( "J2EE JMS-01206", this ) );

    getServer().registerConnection( m_clientID, getID(), m_user );
  }

  private void checkMaxMessages( int maxMessages )
  throws JMSException
  {
    // Zero and negative counts are rejected.
    if( maxMessages <= 0 )
      JMSUtils.toJMSException( JMSMessages.getMessage( "J2EE JMS-01207", this, new Integer( maxMessages ) ) );
  }

  /**
   * Returns the ping result, or wraps any thrown failure, so the caller always receives an
   * exception object or null.
   */
  private JMSException getException()
  throws JMSException
  {
    lock( "onException" );

    JMSException ret = null;

    try
    {
      ret = getServer().ping();
    }
    catch( Throwable e )
    {
      ret = JMSUtils.makeJMSException( "ping", e );
    }
    finally
    {
      unlock();
    }

    return( ret );
  }

  private void doListener( ExceptionListener listener )
  throws JMSException
  {
    // Clearing the thread field makes any running listener thread exit on its next check, since it
    // compares itself with this field.
    m_exListener = listener;
    m_thr = null;
    m_previousException = null;

    if( m_exListener != null )
      startExceptionListener();
  }

  private void startExceptionListener()
  {
    // The thread holds the connection monitor while polling, so checks and callbacks are
    // serialised with the synchronized public methods.
    final DorbevelConnection me = this;
    m_thr =
      new Thread
      (
        new Runnable()
        {
          public void run()
          {
            while( true )
            {
              // Sleeps before the first poll; the interval is read each pass, so configuration
              // changes take effect without restarting the thread.
              JMSUtils.sleep( getPollInterval() );

              synchronized( me )
              {
                // stop once the connection closes or this thread is replaced
                if( ! isOpen()                         ||
                    m_exListener == null                ||
                    m_thr != Thread.currentThread()  )
                  break;

                try
                {
                  doExceptionListener();
                }
                catch( Throwable thr )
                {
                  s_traceLogger.fine("onException", thr);
                }
              }
            }
          }
        }
      );

    m_thr.setName( "ExceptionListener[" + getID() + ']' );
    m_thr.start();
  }

  private void doExceptionListener()
  throws JMSException
  {
    JMSException ex = getException();

    // The same exception object is reported only once; a new object with identical content is
    // reported again.
    if( ex != null && ex != m_previousException )
    {
      try
      {
        m_exListener.onException( ex );
      }
      catch( Throwable e )
      {
        s_traceLogger.fine("onException", e);
      }
      finally
      {
        // Recorded even when the listener throws, so a failing listener is not called repeatedly
        // for one exception.
        m_previousException = ex;
      }
    }
  }

  private void getDestinations( boolean forAPI )
  throws JMSException
  {
    lock( "getDestinations" );

    try
    {
      // The maps are cleared before the fetch, so a failed fetch leaves them empty.
      m_qs.clear();
      m_ts.clear();

      Iterator iter = getServer().getDestinations( forAPI ).iterator();

      while( iter.hasNext() )
      {
        Destination d = (Destination) iter.next();

        if( JMSUtils.isQ( d ) )
          m_qs.put( JMSUtils.getName( d ), d );
        else if( JMSUtils.isT( d ) )
          m_ts.put( JMSUtils.getName( d ), d );
      }
    }
    finally
    {
      unlock();
    }
  }

  private void clearTemporaries()
  {
    DorbevelTemporaryDestination.purgeConnection( getID() );
  }

  private static void setPollInterval( long millis )
  {
    s_pollInterval = millis;
  }

  private static long getPollInterval()
  {
    return( s_pollInterval );
  }

  private final Tset m_regDone = new Tset( false );
  private       ExceptionListener m_exListener = null;
  private       Thread            m_thr = null;
  private       JMSException      m_previousException = null;
  private final String            m_user;
  private final String            m_tunnel;
  private final String            m_keystore;
  private final String            m_keystorePassword;
  private final String            m_truststore;
  private final String            m_truststorePassword;
  private final String            m_provider;
  private final boolean           m_isXA;
  private final int               m_domain;
  private       String            m_clientID = null;
  private final boolean           m_preset;
  private final Map               m_qs = new HashMap();
  private final Map               m_ts = new HashMap();
  private       JMSCommands          m_svr = null;
  private final Tset              m_isLocal = new Tset( false );
  private final JMSConnectionStats   m_stats;

  private static final JMSTraceLogger s_traceLogger = new JMSTraceLogger( DorbevelConnection.class );
  
  /**
   * Read once at class load; changing the property later has no effect.
   */
  private static final boolean USE_SOCKETS =
    ((Boolean) getProxy().getPropertiesController().getConfigProperty( "oc4j.jms.useSockets" )).booleanValue();

  /**
   * The listener updates the interval on configuration change, affecting all connections.
   */
  private static long s_pollInterval =
    ((Long) getProxy().getPropertiesController().listenToConfigProperty
    (
      "oc4j.jms.serverPoll",
      new ConfigPropertyListener()
      {
        public void onConfigPropertyChange( ConfigPropertyEvent event )
        {
          setPollInterval( ((Long) event.getPropertyValue()).longValue() );
        }
      }
    )).longValue();
}
