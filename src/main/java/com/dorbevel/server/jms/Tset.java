package com.dorbevel.server.jms;

/**
 * A boolean flag with an atomic test-and-set.
 **/
final class Tset
{
  Tset( boolean value )
  {
    m_value = value;
  }

  synchronized void set( boolean value )
  {
    m_value = value;
  }

  synchronized boolean test()
  {
    return( m_value );
  }

  /**
   * Sets the flag and returns the value it had before.
   **/
  synchronized boolean testAndSet( boolean value )
  {
    // The read and the write happen under one lock, so two callers can never both get the old
    // value.
    boolean old = m_value;
    m_value = value;
    return( old );
  }

  private boolean m_value;
}
