/*
 * A JMS session that only names destinations. The constructor registers the session's statistics
 * object with its connection and localClose removes it again. createQueue and createTopic take the
 * lock, check the session's domain, ask the connection for the destination, and release the lock
 * in a finally block. Temporary destinations are built from the connection's ID with no domain
 * check. Every message, producer, consumer, listener and transaction method goes to unsupported.
 */
package com.dorbevel.server.jms;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.JMSConsumerStats;
import javax.management.j2ee.statistics.JMSProducerStats;
import javax.management.j2ee.statistics.JMSSessionStats;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.TimeStatistic;

/**
 * A session of a DorbevelConnection, counted in the connection's statistics and started, stopped
 * and closed with it. It names the server's destinations and makes temporary ones; messages,
 * producers, consumers and transactions are not supported.
 **/
class DorbevelSession extends JMSObject implements Session, JMSDomain
{
  DorbevelSession( DorbevelConnection conn, boolean transacted, int ackMode, boolean isXA, int domain )
  {
    // The name given to the superclass uses the same pp prefix that toString prints.
    super( JMSUtils.pp( isXA, domain ) + "Session", conn );
    m_conn = conn;
    m_transacted = transacted;
    // Transacted mode overrides the requested mode: transacted true with AUTO_ACKNOWLEDGE (1)
    // stores SESSION_TRANSACTED (0), and getAcknowledgeMode returns that.
    m_ackMode = transacted ? SESSION_TRANSACTED : ackMode;
    m_isXA = isXA;
    m_domain = domain;
    // m_stats is already set here, because field initializers run after super() and before the
    // rest of the constructor body; localClose undoes this add.
    m_conn.add( m_stats, m_transacted );
  }

  public String toString()
  {
    return( JMSUtils.pp( m_isXA, m_domain ) + "Session[" + getID() + ']' );
  }

  public final boolean isXA()
  {
    // The XA flag and the domain are final, fixed for the session's life.
    return( m_isXA );
  }

  public final int getDomain()
  {
    return( m_domain );
  }

  public boolean getTransacted()
  throws JMSException
  {
    // The lock is taken and released before the final field is read.
    lock( "getTransacted" );
    unlock();
    return( m_transacted );
  }

  public int getAcknowledgeMode()
  throws JMSException
  {
    lock( "getAcknowledgeMode" );
    unlock();
    return( m_ackMode );
  }

  /**
   * The connection's queue of that name, or <CODE>null</CODE>.
   **/
  public Queue createQueue( String name )
  throws JMSException
  {
    lock( "createQueue" );

    try
    {
      // Code 0 is the queue domain in the factory's numbering (0 queues, 1 topics, 2 both); the
      // check runs before the connection is asked.
      JMSUtils.assertDomain( this, 0, m_domain );
      return( m_conn.createQueue( name ) );
    }
    finally
    {
      // Releasing in finally frees the lock even when the domain check or the lookup throws.
      unlock();
    }
  }

  /**
   * The connection's topic of that name, or <CODE>null</CODE>.
   **/
  public Topic createTopic( String name )
  throws JMSException
  {
    lock( "createTopic" );

    try
    {
      // Code 1 is the topic domain.
      JMSUtils.assertDomain( this, 1, m_domain );
      return( m_conn.createTopic( name ) );
    }
    finally
    {
      unlock();
    }
  }

  /**
   * A temporary queue that lives until it is deleted or the connection closes.
   **/
  public TemporaryQueue createTemporaryQueue()
  throws JMSException
  {
    lock( "createTemporaryQueue" );
    unlock();
    // The queue takes the connection's ID, tying it to that connection.
    return( new DorbevelTemporaryDestination.TempQueue( m_conn.getID() ) );
  }

  public TemporaryTopic createTemporaryTopic()
  throws JMSException
  {
    lock( "createTemporaryTopic" );
    unlock();
    return( new DorbevelTemporaryDestination.TempTopic( m_conn.getID() ) );
  }

  protected void localClose()
  {
    // Removes the statistics object the constructor added, so the connection stops counting a
    // closed session.
    m_conn.remove( m_stats );
  }

  /**
   * Each of these goes to unsupported; the return(null) is reached only if that call returns
   * without throwing.
   */
  public BytesMessage createBytesMessage() throws JMSException { unsupported( "createBytesMessage" ); return( null ); }
  public MapMessage createMapMessage() throws JMSException { unsupported( "createMapMessage" ); return( null ); }
  public Message createMessage() throws JMSException { unsupported( "createMessage" ); return( null ); }
  public ObjectMessage createObjectMessage() throws JMSException { unsupported( "createObjectMessage" ); return( null ); }
  public ObjectMessage createObjectMessage( Serializable obj ) throws JMSException { unsupported( "createObjectMessage" ); return( null ); }
  public StreamMessage createStreamMessage() throws JMSException { unsupported( "createStreamMessage" ); return( null ); }
  public TextMessage createTextMessage() throws JMSException { unsupported( "createTextMessage" ); return( null ); }
  public TextMessage createTextMessage( String text ) throws JMSException { unsupported( "createTextMessage" ); return( null ); }
  public void commit() throws JMSException { unsupported( "commit" ); }
  public void rollback() throws JMSException { unsupported( "rollback" ); }
  public void recover() throws JMSException { unsupported( "recover" ); }
  public MessageListener getMessageListener() throws JMSException { unsupported( "getMessageListener" ); return( null ); }
  public void setMessageListener( MessageListener l ) throws JMSException { unsupported( "setMessageListener" ); }
  /**
   * run comes from Runnable and cannot declare JMSException, so it throws an unchecked exception
   * directly.
   */
  public void run() { throw new UnsupportedOperationException( "run" ); }
  public MessageProducer createProducer( Destination d ) throws JMSException { unsupported( "createProducer" ); return( null ); }
  public MessageConsumer createConsumer( Destination d ) throws JMSException { unsupported( "createConsumer" ); return( null ); }
  public MessageConsumer createConsumer( Destination d, String sel ) throws JMSException { unsupported( "createConsumer" ); return( null ); }
  public MessageConsumer createConsumer( Destination d, String sel, boolean noLocal ) throws JMSException { unsupported( "createConsumer" ); return( null ); }
  public TopicSubscriber createDurableSubscriber( Topic t, String name ) throws JMSException { unsupported( "createDurableSubscriber" ); return( null ); }
  public TopicSubscriber createDurableSubscriber( Topic t, String name, String sel, boolean noLocal ) throws JMSException { unsupported( "createDurableSubscriber" ); return( null ); }
  public QueueBrowser createBrowser( Queue q ) throws JMSException { unsupported( "createBrowser" ); return( null ); }
  public QueueBrowser createBrowser( Queue q, String sel ) throws JMSException { unsupported( "createBrowser" ); return( null ); }
  public void unsubscribe( String name ) throws JMSException { unsupported( "unsubscribe" ); }

  final void unsupported( String method )
  throws JMSException
  {
    // Passing this gives JMSUtils the session along with the method name.
    JMSUtils.unsupported( this, method );
  }

  /**
   * The session's statistics: it has no producers or consumers and keeps no message counts.
   **/
  private static final class SessionStats implements JMSSessionStats
  {
    /**
     * Empty arrays rather than null let callers iterate without a check; every count and statistic
     * lookup returns null.
     */
    public JMSProducerStats[] getProducers() { return( new JMSProducerStats[0] ); }
    public JMSConsumerStats[] getConsumers() { return( new JMSConsumerStats[0] ); }
    public CountStatistic getMessageCount() { return( null ); }
    public CountStatistic getPendingMessageCount() { return( null ); }
    public CountStatistic getExpiredMessageCount() { return( null ); }
    public TimeStatistic getMessageWaitTime() { return( null ); }
    public CountStatistic getDurableSubscriptionCount() { return( null ); }
    public Statistic getStatistic( String name ) { return( null ); }
    public String[] getStatisticNames() { return( new String[0] ); }
    public Statistic[] getStatistics() { return( new Statistic[0] ); }
  }

  private final DorbevelConnection m_conn;
  private final boolean            m_transacted;
  private final int                m_ackMode;
  private final boolean            m_isXA;
  private final int                m_domain;
  /**
   * One per session, created with the field so that the constructor can register it and localClose
   * can remove it.
   */
  private final JMSSessionStats    m_stats = new SessionStats();
}
