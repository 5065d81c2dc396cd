// Stand-in for the container's JMS server: named queues and topics, users, connection
// registration, durable subscriptions, ping and knobs/stats text, reachable in-process (registered
// with JMSObject.getProxy()), over TCP and over an HTTP tunnel, on loopback ports only.
package com.dorbevel.server.jms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Topic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class JMSServer implements JMSCommands
{
  /**
   * Starts the server's TCP and HTTP listeners on ephemeral loopback ports.
   *
   * @param users User names and their passwords.
   **/
  public JMSServer( String[] queues, String[] topics, Properties users )
  throws Exception
  {
    for( int i = 0; i < queues.length; i++ )
      m_dests.add( new DorbevelQueue( queues[i] ) );

    for( int i = 0; i < topics.length; i++ )
      m_dests.add( new DorbevelTopic( topics[i] ) );

    m_users = users;
    InetAddress lo = InetAddress.getByName( "127.0.0.1" );
    m_socket = new ServerSocket( 0, 50, lo );
    m_http = HttpServer.create( new InetSocketAddress( lo, 0 ), 0 );
    m_http.createContext( "/", new HttpHandler()
    {
      public void handle( HttpExchange ex ) throws java.io.IOException
      {
        try
        {
          Object[] req = (Object[]) new ObjectInputStream( ex.getRequestBody() ).readObject();
          ex.sendResponseHeaders( 200, 0 );
          ObjectOutputStream out = new ObjectOutputStream( ex.getResponseBody() );
          out.writeObject( answer( req, "http" ) );
          out.close();
        }
        catch( ClassNotFoundException e )
        {
          ex.sendResponseHeaders( 400, -1 );
        }
        ex.close();
      }
    } );
    m_http.start();

    Thread t = new Thread( "JMSServer-accept" )
    {
      public void run()
      {
        while( ! m_socket.isClosed() )
        {
          try
          {
            final Socket s = m_socket.accept();
            Thread c = new Thread( "JMSServer-tcp" ) { public void run() { serve( s ); } };
            c.setDaemon( true );
            c.start();
          }
          catch( Exception e )
          {
          }
        }
      }
    };
    t.setDaemon( true );
    t.start();
  }

  public int getPort()
  {
    return( m_socket.getLocalPort() );
  }

  public int getHttpPort()
  {
    return( m_http.getAddress().getPort() );
  }

  /**
   * Makes the server reachable in-process under its TCP port.
   **/
  public void registerInProcess()
  {
    JMSObject.getProxy().registerJMSServer( getPort(), this );
  }

  /**
   * Records a server failure that ping reports to each connection once.
   **/
  public synchronized void fail( String reason )
  {
    m_fault = new JMSException( reason );
  }

  public void close()
  throws Exception
  {
    JMSObject.getProxy().unregisterJMSServer( getPort() );
    m_socket.close();
    m_http.stop( 0 );
  }

  public void login( String user, String pass )
  throws JMSException
  {
    String pw = m_users.getProperty( String.valueOf( user ) );

    if( pw == null || ! pw.equals( pass ) )
      throw new JMSSecurityException( "Invalid user or password: " + user );
  }

  public synchronized void registerConnection( String clientID, String id, String user )
  throws JMSException
  {
    if( m_conns.containsKey( id ) )
      throw new JMSException( "Connection " + id + " is already registered" );

    if( clientID != null && m_conns.containsValue( clientID ) )
      throw new InvalidClientIDException( "Client ID in use: " + clientID );

    m_conns.put( id, clientID );

    if( Boolean.TRUE.equals( state()[2] ) )
      m_local++;
  }

  public synchronized void closeConnection()
  {
    String id = (String) state()[1];
    m_conns.remove( id );
    m_told.remove( id );
  }

  public synchronized JMSException ping()
  {
    String id = (String) state()[1];

    if( m_fault == null || m_told.get( id ) == m_fault )
      return( null );

    m_told.put( id, m_fault );
    return( m_fault );
  }

  public String getJMSProviderName()
  {
    return( "JMS server stand-in" );
  }

  /**
   * The stand-in keeps no internal destinations, so the API sees the same list as a listing.
   **/
  public synchronized List getDestinations( boolean forAPI )
  {
    return( new ArrayList( m_dests ) );
  }

  public synchronized List getDurables()
  {
    return( new ArrayList( m_durables.values() ) );
  }

  public synchronized void subscribe( String clientID, String user, String name, Topic topic, String selector )
  throws JMSException
  {
    m_durables.put( clientID + ':' + name,
                    "durable " + name + " client " + clientID + " user " + user + " topic " + topic.getTopicName()
                    + ( selector == null ? "" : " selector " + selector ) );
  }

  public String getKnobs()
  {
    return( "host=127.0.0.1\nport=" + getPort() + "\nhttp.port=" + getHttpPort() + '\n' );
  }

  public synchronized String getStats()
  {
    return( "connections=" + m_conns.size() + "\nconnections.local=" + m_local + "\nrequests.tcp=" + m_tcp
            + "\nrequests.http=" + m_httpRequests + "\ndurables=" + m_durables.size() + '\n' );
  }

  private Object[] state()
  {
    Object[] st = JMSObject.getProxy().getState();
    return( st == null ? new Object[3] : st );
  }

  private void serve( Socket s )
  {
    try
    {
      ObjectOutputStream out = new ObjectOutputStream( new BufferedOutputStream( s.getOutputStream() ) );
      out.flush();
      ObjectInputStream in = new ObjectInputStream( new BufferedInputStream( s.getInputStream() ) );

      while( true )
      {
        out.writeObject( answer( (Object[]) in.readObject(), "tcp" ) );
        out.reset();
        out.flush();
      }
    }
    catch( Exception e )
    {
      // the client went away
    }
    finally
    {
      try { s.close(); } catch( Exception e ) { }
    }
  }

  /**
   * Runs a request of JMSRemoteServer's format after checking its login.
   **/
  private Object[] answer( Object[] req, String transport )
  {
    synchronized( this )
    {
      if( transport.equals( "tcp" ) )
        m_tcp++;
      else
        m_httpRequests++;
    }

    try
    {
      login( (String) req[0], (String) req[1] );
      JMSObject.getProxy().setState( (String) req[2], (String) req[3], false );
      Object value = null;

      if( req[4] != null )
        value = find( (String) req[4] ).invoke( this, (Object[]) req[5] );

      return( new Object[] { Boolean.TRUE, value } );
    }
    catch( InvocationTargetException e )
    {
      return( new Object[] { Boolean.FALSE, e.getTargetException() } );
    }
    catch( Exception e )
    {
      return( new Object[] { Boolean.FALSE, e } );
    }
  }

  private static Method find( String name )
  throws NoSuchMethodException
  {
    Method[] ms = JMSCommands.class.getMethods();

    for( int i = 0; i < ms.length; i++ )
      if( ms[i].getName().equals( name ) )
        return( ms[i] );

    throw new NoSuchMethodException( name );
  }

  private final List         m_dests = new ArrayList();
  private final Map          m_durables = new HashMap();
  private final Map          m_conns = new HashMap();   // connection ID -> client ID
  private final Map          m_told = new HashMap();    // connection ID -> fault last reported
  private final Properties   m_users;
  private final ServerSocket m_socket;
  private final HttpServer   m_http;
  private       JMSException m_fault = null;
  private       int          m_local = 0;
  private       int          m_tcp = 0;
  private       int          m_httpRequests = 0;
}
