/*
 * A JMS connection consumer that keeps its server session pool and records its settings through
 * state calls. For a durable name it first subscribes on the connection's server, so a failed
 * subscription stops construction before any state is recorded.
 */
package com.dorbevel.server.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

/**
 * A connection consumer of a DorbevelConnection, started, stopped and closed with it. A durable
 * one creates its subscription on the server.
 **/
class DorbevelConnectionConsumer extends JMSObject implements ConnectionConsumer
{
  DorbevelConnectionConsumer(
    DorbevelConnection conn, Destination dest, String durable, String selector, ServerSessionPool sp, int maxMessages
  )
  throws JMSException
  {
    super( "ConnectionConsumer", conn );
    m_sp = sp;

    // The cast means a durable consumer's destination must be a Topic, or construction fails with
    // ClassCastException.
    if( durable != null )
      conn.getServer().subscribe( conn.clientID(), conn.getUser(), durable, (Topic) dest, selector );

    state( "destination", dest, true );
    state( "durable", durable, true );
    state( "selector", selector, true );
    state( "maxMessages", new Integer( maxMessages ), true );
  }

  public ServerSessionPool getServerSessionPool()
  throws JMSException
  {
    // The lock is released before returning; the final field needs no guarding.
    lock( "getServerSessionPool" );
    unlock();
    return( m_sp );
  }

  private final ServerSessionPool m_sp;
}
