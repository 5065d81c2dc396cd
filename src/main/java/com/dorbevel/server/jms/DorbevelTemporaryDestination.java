/*
 * Gives each temporary queue or topic a name unique within the process and keeps a per-connection
 * registry of the live ones, shared by all instances under one lock. The constructor files the new
 * destination under its connection ID, and delete takes one out and marks it. purgeConnection
 * drops a connection's whole list at once and marks each entry deleted, so a later delete on any
 * of them throws.
 */
package com.dorbevel.server.jms;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;

/**
 * A temporary destination, living until it is deleted or its connection closes.
 **/
abstract class DorbevelTemporaryDestination implements Serializable
{
  DorbevelTemporaryDestination( String connID, String kind )
  {
    m_connID = connID;

    synchronized( s_byConnection )
    {
      // The counter is shared across connections and bumped under the lock, so two destinations
      // made at once get different numbers: connection "c1" with the counter at 2 gives
      // "TemporaryQueue[c1.3]".
      m_name = kind + '[' + connID + '.' + ( ++s_count ) + ']';
      List l = (List) s_byConnection.get( connID );

      if( l == null )
        s_byConnection.put( connID, l = new ArrayList() );

      l.add( this );
    }
  }

  /**
   * Deletes the destination.
   *
   * @exception javax.jms.IllegalStateException It was deleted before.
   **/
  public void delete()
  throws JMSException
  {
    synchronized( s_byConnection )
    {
      // toIllegalStateException always throws, so a second delete, or one after purgeConnection,
      // stops here and leaves the registry untouched.
      if( m_deleted )
        JMSUtils.toIllegalStateException( JMSMessages.getMessage( "J2EE JMS-01006", this ) );

      m_deleted = true;
      List l = (List) s_byConnection.get( m_connID );

      if( l != null )
        l.remove( this );
    }
  }

  public String toString()
  {
    return( m_name );
  }

  /**
   * Deletes the temporary destinations of the connection.
   **/
  static void purgeConnection( String connID )
  {
    synchronized( s_byConnection )
    {
      List l = (List) s_byConnection.remove( connID );

      for( int i = 0; l != null && i < l.size(); i++ )
        ( (DorbevelTemporaryDestination) l.get( i ) ).m_deleted = true;
    }
  }

  static final class TempQueue extends DorbevelTemporaryDestination implements TemporaryQueue
  {
    TempQueue( String connID )
    {
      super( connID, "TemporaryQueue" );
    }

    public String getQueueName()
    {
      return( toString() );
    }
  }

  static final class TempTopic extends DorbevelTemporaryDestination implements TemporaryTopic
  {
    TempTopic( String connID )
    {
      super( connID, "TemporaryTopic" );
    }

    public String getTopicName()
    {
      return( toString() );
    }
  }

  private final String  m_connID;
  private final String  m_name;
  private       boolean m_deleted = false;

  private static final Map s_byConnection = new HashMap();
  private static       int s_count = 0;
}
