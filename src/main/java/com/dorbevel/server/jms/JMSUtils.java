package com.dorbevel.server.jms;

import java.net.InetAddress;

import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

/**
 * Helpers of the JMS client.
 **/
final class JMSUtils
{
  private JMSUtils()
  {
  }

  /**
   * Returns the string, or "" for <CODE>null</CODE>.
   **/
  static String fold( String str )
  {
    return( str == null ? "" : str );
  }

  /**
   * True for <CODE>null</CODE> and "".
   **/
  static boolean isNull( String str )
  {
    return( str == null || str.length() == 0 );
  }

  /**
   * Asks for a garbage collection, so that abandoned connections let go of their sockets.
   **/
  static void gc()
  {
    System.gc();
  }

  /**
   * The domain's name: "Queue" (0), "Topic" (1), or "" for both (2).
   **/
  static String pp( int domain )
  {
    // Any value other than 0 or 1 reads as both domains.
    return( domain == 0 ? "Queue" : domain == 1 ? "Topic" : "" );
  }

  static String pp( boolean isXA, int domain )
  {
    // For example, pp( true, 1 ) gives "XATopic" and pp( false, 2 ) gives "".
    return( ( isXA ? "XA" : "" ) + pp( domain ) );
  }

  /**
   * The address as a host address string.
   **/
  static String normalize( InetAddress addr )
  {
    return( addr == null ? null : addr.getHostAddress() );
  }

  /**
   * Refuses a use of domain <CODE>needed</CODE> in an object of domain <CODE>domain</CODE>,
   * unless that object serves both.
   **/
  static void assertDomain( JMSDomain obj, int needed, int domain )
  throws JMSException
  {
    // For example, a queue-only object (0) asked for a topic (1) throws IllegalStateException
    // naming the Topic domain.
    if( domain != 2 && domain != needed )
      toIllegalStateException( JMSMessages.getMessage( "J2EE JMS-01003", obj, pp( needed ) ) );
  }

  static void checkNull( String method, String name, Object value )
  throws JMSException
  {
    if( value == null )
      toJMSException( JMSMessages.getMessage( "J2EE JMS-01002", method, name ) );
  }

  static void unsupported( Object obj, String method )
  throws JMSException
  {
    toJMSException( JMSMessages.getMessage( "J2EE JMS-01004", obj, method ) );
  }

  /**
   * This is declared void but always throws, so callers write it as a statement; the compiler does
   * not know it ends the method.
   */
  static void toJMSException( String msg )
  throws JMSException
  {
    throw new JMSException( msg );
  }

  /**
   * Throws a JMSException with the message, linked to the cause.
   **/
  static void toJMSException( String msg, Throwable cause )
  throws JMSException
  {
    JMSException ex = new JMSException( msg );
    link( ex, cause );
    throw ex;
  }

  static void toIllegalStateException( String msg )
  throws JMSException
  {
    // This is javax.jms.IllegalStateException, a JMSException, not the java.lang class of the same
    // name.
    throw new IllegalStateException( msg );
  }

  /**
   * Returns a JMSException telling of the failure of <CODE>what</CODE>, linked to the cause.
   **/
  static JMSException makeJMSException( String what, Throwable cause )
  {
    // The message includes the cause's toString, e.g. "ping: java.io.EOFException".
    JMSException ex = new JMSException( what + ": " + cause );
    link( ex, cause );
    return( ex );
  }

  /**
   * Sleeps; an interruption ends the sleep early.
   **/
  static void sleep( long millis )
  {
    try
    {
      Thread.sleep( millis );
    }
    catch( InterruptedException e )
    {
    }
  }

  static boolean isQ( Destination d )
  {
    return( d instanceof Queue );
  }

  static boolean isT( Destination d )
  {
    return( d instanceof Topic );
  }

  static String getName( Destination d )
  throws JMSException
  {
    // Anything that is not a Queue is cast to Topic, so a destination of neither kind throws
    // ClassCastException.
    return( isQ( d ) ? ( (Queue) d ).getQueueName() : ( (Topic) d ).getTopicName() );
  }

  private static void link( JMSException ex, Throwable cause )
  {
    // setLinkedException takes only an Exception, so an Error is attached only as the cause.
    if( cause instanceof Exception )
      ex.setLinkedException( (Exception) cause );
    // initCause throws if a cause is already set; every exception passed here is newly made, so
    // none is.
    ex.initCause( cause );
  }
}
