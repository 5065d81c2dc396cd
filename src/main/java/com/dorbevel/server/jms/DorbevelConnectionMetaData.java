/*
 * Answers connection meta data with fixed values, JMS 1.1 and provider 1.0, except for the
 * provider name passed in at construction.
 */
package com.dorbevel.server.jms;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;

/**
 * Meta data of a DorbevelConnection: JMS 1.1 and the server's provider name.
 **/
class DorbevelConnectionMetaData implements ConnectionMetaData
{
  DorbevelConnectionMetaData( String providerName )
  {
    m_providerName = providerName;
  }

  public String getJMSVersion()
  {
    return( "1.1" );
  }

  public int getJMSMajorVersion()
  {
    return( 1 );
  }

  public int getJMSMinorVersion()
  {
    return( 1 );
  }

  public String getJMSProviderName()
  {
    return( m_providerName );
  }

  public String getProviderVersion()
  {
    // Matches the major 1 and minor 0 returned below.
    return( "1.0" );
  }

  public int getProviderMajorVersion()
  {
    return( 1 );
  }

  public int getProviderMinorVersion()
  {
    return( 0 );
  }

  /**
   * The JMSX properties every provider supports.
   **/
  public Enumeration getJMSXPropertyNames()
  {
    // A new Vector is built on each call, so every caller gets its own enumeration of the two
    // names.
    Vector v = new Vector();
    v.add( "JMSXGroupID" );
    v.add( "JMSXGroupSeq" );
    return( v.elements() );
  }

  private final String m_providerName;
}
