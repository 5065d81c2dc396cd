package com.dorbevel.server.jms;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jms.JMSException;

/**
 * Base of the JMS client's objects: an ID, a kind and a parent whose children are started,
 * stopped and closed with it; first-use ("dirty") tracking; and recorded state.
 **/
abstract class JMSObject
{
  JMSObject( String kind, JMSObject parent )
  {
    // A random UUID is unique without any coordination. It also appears in the stats name, e.g.
    // Session[3f2a...].
    m_id = UUID.randomUUID().toString();
    m_parent = parent;
    m_stats = new Stats( kind + '[' + m_id + ']' );

    // Registering with the parent here lets the parent's startAll, stopWait and close reach this
    // object.
    if( m_parent != null )
      m_parent.addChild( this );
  }

  /**
   * The client's view of the container.
   **/
  static JMSProxy getProxy()
  {
    return( s_proxy );
  }

  final String getID()
  {
    return( m_id );
  }

  final Stats getJMSStats()
  {
    return( m_stats );
  }

  final long getStartTime()
  {
    return( m_startTime );
  }

  final synchronized boolean isOpen()
  {
    return( m_open );
  }

  final synchronized boolean isStarted()
  {
    return( m_started );
  }

  final synchronized boolean isDirty()
  {
    return( m_dirty );
  }

  /**
   * Enters an operation; a use marks the object dirty.
   *
   * @exception javax.jms.IllegalStateException The object is closed.
   **/
  final void lock( String op )
  throws JMSException
  {
    lock( op, true );
  }

  /**
   * Enters an operation.
   *
   * @param op The operation's name.
   * @param use Whether the operation counts as a use of the object.
   * @exception javax.jms.IllegalStateException The object is closed.
   **/
  final synchronized void lock( String op, boolean use )
  throws JMSException
  {
    // Every operation on a closed object throws IllegalStateException before it is recorded or
    // counted as a use.
    if( ! m_open )
      JMSUtils.toIllegalStateException( JMSMessages.getMessage( "J2EE JMS-01001", this ) );

    m_op = op;
    s_traceLogger.fine( this + ": " + op );

    // With use false the dirty flag is left as it was.
    if( use )
      touch();
  }

  /**
   * Leaves the operation entered by lock.
   **/
  final synchronized void unlock()
  {
    s_traceLogger.fine( this + ": " + m_op + " done" );
    m_op = null;
  }

  /**
   * Marks the object used; the first time, dirtyFunc runs.
   **/
  final synchronized void touch()
  throws JMSException
  {
    // The flag is set before dirtyFunc runs, so dirtyFunc runs at most once even if it throws. It
    // runs while holding this object's lock.
    if( ! m_dirty )
    {
      m_dirty = true;
      dirtyFunc();
    }
  }

  /**
   * Runs on the first use of the object.
   **/
  protected void dirtyFunc()
  throws JMSException
  {
  }

  final void state( String name, Object value )
  {
    state( name, value, false );
  }

  /**
   * Records a state value in the object's statistics; a traced one also goes to the trace log.
   **/
  final void state( String name, Object value, boolean trace )
  {
    m_stats.put( name, value );

    if( trace )
      s_traceLogger.fine( this + ": " + name + " = " + value );
  }

  /**
   * Starts the object and its children.
   **/
  final synchronized void startAll()
  {
    m_started = true;

    // The loop runs over a copy, so children added or removed meanwhile do not disturb it.
    for( Iterator it = children().iterator(); it.hasNext(); )
      ( (JMSObject) it.next() ).startAll();
  }

  /**
   * Stops the object and its children, returning when they have stopped.
   **/
  final synchronized void stopWait()
  {
    // Locks are always taken parent first, then child: each call holds this object's lock while it
    // stops the children.
    m_started = false;

    for( Iterator it = children().iterator(); it.hasNext(); )
      ( (JMSObject) it.next() ).stopWait();
  }

  /**
   * Stops and closes the object, its children first; closing a closed object does nothing.
   **/
  public synchronized void close()
  throws JMSException
  {
    if( ! m_open )
      return;

    try
    {
      // The whole subtree is stopped before anything in it is closed.
      stopWait();

      // Each child removes itself from this list as it closes, which iterating over a copy allows.
      for( Iterator it = children().iterator(); it.hasNext(); )
        ( (JMSObject) it.next() ).close();

      localClose();
    }
    finally
    {
      // The object is marked closed and detached even when a child or localClose throws. A later
      // close then does nothing, and the exception still propagates.
      m_open = false;

      if( m_parent != null )
        m_parent.removeChild( this );
    }
  }

  /**
   * Releases what the object itself holds.
   **/
  protected void localClose()
  throws JMSException
  {
  }

  // The child list has its own lock, so a child closing by itself does not wait for its parent.
  private void addChild( JMSObject child )
  {
    synchronized( m_children )
    {
      m_children.add( child );
    }
  }

  private void removeChild( JMSObject child )
  {
    synchronized( m_children )
    {
      m_children.remove( child );
    }
  }

  private List children()
  {
    synchronized( m_children )
    {
      // A copy is returned, so callers iterate without holding the list's lock.
      return( new ArrayList( m_children ) );
    }
  }

  /**
   * An object's name and its recorded state.
   **/
  static final class Stats
  {
    Stats( String name )
    {
      m_name = name;
    }

    String getName()
    {
      return( m_name );
    }

    synchronized void put( String name, Object value )
    {
      m_values.put( name, value );
    }

    public synchronized String toString()
    {
      // Values appear in the order first recorded; recording a name again updates it in place,
      // e.g. Connection[id]{clientID=a, started=true}.
      return( m_name + m_values );
    }

    private final String m_name;
    private final Map    m_values = new LinkedHashMap();
  }

  private final String    m_id;
  private final JMSObject m_parent;
  private final Stats     m_stats;
  private final long      m_startTime = System.currentTimeMillis();
  private final List      m_children = new ArrayList();
  private       boolean   m_open = true;
  private       boolean   m_started = false;
  private       boolean   m_dirty = false;
  private       String    m_op = null;

  /**
   * This is shared by every object in the process, so a server registered through it is visible to
   * all connections.
   */
  private static final JMSProxy       s_proxy = new JMSProxy();
  private static final JMSTraceLogger s_traceLogger = new JMSTraceLogger( JMSObject.class );
}
