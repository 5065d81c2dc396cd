/*
 * Turns each JMSCommands call into a single request and reply through the subclass's send, so a
 * subclass only moves object arrays. Every command goes through call, which puts the stored user
 * and password and the connection's client ID and ID in front of the command name and arguments.
 * HTTPJMSRemoteServer calls connect from its constructor; that login-only request goes out before
 * registerConnection, so it carries null IDs.
 */
package com.dorbevel.server.jms;

import java.util.List;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * JMSCommands sent to a remote server. A request is the object array { user, password, client ID,
 * connection ID, command name or <CODE>null</CODE> for a login only, arguments }; the reply is
 * { Boolean.TRUE, result } or { Boolean.FALSE, the thrown exception }.
 **/
abstract class JMSRemoteServer implements JMSCommands
{
  JMSRemoteServer( String user, String pass )
  {
    m_user = user;
    m_pass = pass;
  }

  /**
   * Sends a request and returns the reply.
   **/
  abstract Object[] send( Object[] request )
  throws Exception;

  /**
   * Sends a login-only request.
   **/
  final void connect()
  throws JMSException
  {
    call( null, null );
  }

  public void login( String user, String pass )
  throws JMSException
  {
    call( "login", new Object[] { user, pass } );
  }

  public void registerConnection( String clientID, String id, String user )
  throws JMSException
  {
    // Stored before the call so this request and every later one carry the connection's client ID
    // and ID.
    m_clientID = clientID;
    m_id = id;
    call( "registerConnection", new Object[] { clientID, id, user } );
  }

  public void closeConnection()
  throws JMSException
  {
    call( "closeConnection", null );
  }

  public JMSException ping()
  throws JMSException
  {
    return( (JMSException) call( "ping", null ) );
  }

  public String getJMSProviderName()
  throws JMSException
  {
    return( (String) call( "getJMSProviderName", null ) );
  }

  public List getDestinations( boolean forAPI )
  throws JMSException
  {
    return( (List) call( "getDestinations", new Object[] { Boolean.valueOf( forAPI ) } ) );
  }

  public List getDurables()
  throws JMSException
  {
    return( (List) call( "getDurables", null ) );
  }

  public void subscribe( String clientID, String user, String name, Topic topic, String selector )
  throws JMSException
  {
    call( "subscribe", new Object[] { clientID, user, name, topic, selector } );
  }

  public String getKnobs()
  throws JMSException
  {
    return( (String) call( "getKnobs", null ) );
  }

  public String getStats()
  throws JMSException
  {
    return( (String) call( "getStats", null ) );
  }

  private Object call( String command, Object[] args )
  throws JMSException
  {
    Object[] reply;

    try
    {
      reply = send( new Object[] { m_user, m_pass, m_clientID, m_id, command, args } );
    }
    catch( Exception e )
    {
      // A transport failure becomes a JMSException named after the command; for connect's null
      // command the text starts "null: ".
      throw JMSUtils.makeJMSException( String.valueOf( command ), e );
    }

    if( Boolean.TRUE.equals( reply[0] ) )
      return( reply[1] );

    // A failure the server reported as a JMSException is rethrown as is, keeping its type, such as
    // JMSSecurityException; any other thrown object is wrapped below.
    if( reply[1] instanceof JMSException )
      throw (JMSException) reply[1];

    throw JMSUtils.makeJMSException( String.valueOf( command ), (Throwable) reply[1] );
  }

  private final String m_user;
  private final String m_pass;
  private       String m_clientID = null;
  private       String m_id = null;
}
