package com.dorbevel.server.jms;

/**
 * A configuration property's new value, typed like its default.
 **/
public class ConfigPropertyEvent
{
  /**
   * Only this package creates events.
   */
  ConfigPropertyEvent( Object value )
  {
    m_value = value;
  }

  public Object getPropertyValue()
  {
    return( m_value );
  }

  private final Object m_value;
}
