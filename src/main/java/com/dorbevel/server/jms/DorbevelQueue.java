/*
 * A named queue of the JMS server; the queue named orders prints as Queue[orders].
 */
package com.dorbevel.server.jms;

import java.io.Serializable;

import javax.jms.Queue;

/**
 * A queue of the JMS server.
 **/
class DorbevelQueue implements Queue, Serializable
{
  DorbevelQueue( String name )
  {
    m_name = name;
  }

  public String getQueueName()
  {
    return( m_name );
  }

  public String toString()
  {
    return( "Queue[" + m_name + ']' );
  }

  private final String m_name;
}
