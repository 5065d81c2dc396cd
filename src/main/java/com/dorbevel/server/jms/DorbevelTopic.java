/*
 * Names a server topic by a plain string; toString wraps it, so topic "orders" prints as
 * "Topic[orders]" while getTopicName returns "orders".
 */
package com.dorbevel.server.jms;

import java.io.Serializable;

import javax.jms.Topic;

/**
 * A topic of the JMS server.
 **/
class DorbevelTopic implements Topic, Serializable
{
  DorbevelTopic( String name )
  {
    m_name = name;
  }

  public String getTopicName()
  {
    return( m_name );
  }

  public String toString()
  {
    return( "Topic[" + m_name + ']' );
  }

  private final String m_name;
}
