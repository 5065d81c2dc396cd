/*
 * Exchanges serialized Object[] requests and replies with a JMS server over one TCP socket, one
 * pair at a time under the object's lock. The constructor opens the streams and calls connect(),
 * closing the socket if any step throws; closeConnection closes it even when the superclass close
 * fails.
 */
package com.dorbevel.server.jms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.jms.JMSException;

/**
 * A JMS server reached over a socket: one object stream each way, a request and its reply at a
 * time.
 **/
class TCPJMSRemoteServer extends JMSRemoteServer
{
  TCPJMSRemoteServer( InetAddress addr, int port, String user, String pass )
  throws Exception
  {
    super( user, pass );
    m_socket = new Socket( addr, port );

    try
    {
      m_out = new ObjectOutputStream( new BufferedOutputStream( m_socket.getOutputStream() ) );
      // Sends the stream header now, so the server's ObjectInputStream constructor can return
      // instead of both ends blocking.
      m_out.flush();
      m_in = new ObjectInputStream( new BufferedInputStream( m_socket.getInputStream() ) );
      connect();
    }
    catch( Exception e )
    {
      m_socket.close();
      throw e;
    }
  }

  synchronized Object[] send( Object[] request )
  throws Exception
  {
    m_out.writeObject( request );
    // Drops the stream's back-references, so objects written again are sent afresh rather than as
    // handles to earlier copies.
    m_out.reset();
    m_out.flush();
    return( (Object[]) m_in.readObject() );
  }

  public void closeConnection()
  throws JMSException
  {
    try
    {
      super.closeConnection();
    }
    finally
    {
      try { m_socket.close(); } catch( Exception e ) { }
    }
  }

  public String toString()
  {
    return( "TCPJMSRemoteServer[" + m_socket.getRemoteSocketAddress() + ']' );
  }

  private final Socket             m_socket;
  private final ObjectOutputStream m_out;
  private final ObjectInputStream  m_in;
}
