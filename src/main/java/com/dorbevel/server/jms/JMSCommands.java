package com.dorbevel.server.jms;

import java.util.List;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * The calls the JMS client makes on its server. An in-process server takes them directly and
 * learns the calling connection from JMSProxy.setState; TCPJMSRemoteServer and
 * HTTPJMSRemoteServer carry them to a remote one.
 **/
interface JMSCommands
{
  /**
   * Checks the user's password.
   *
   * @exception javax.jms.JMSSecurityException The user is unknown or the password wrong.
   **/
  void login( String user, String pass )
  throws JMSException;

  /**
   * Registers the connection, under its client ID if it has one.
   *
   * @exception javax.jms.InvalidClientIDException The client ID is in use.
   **/
  void registerConnection( String clientID, String id, String user )
  throws JMSException;

  /**
   * Ends the calling connection, freeing its client ID.
   **/
  void closeConnection()
  throws JMSException;

  /**
   * Returns the server's exception that the calling connection has not yet been told of, or
   * <CODE>null</CODE>.
   **/
  JMSException ping()
  throws JMSException;

  /**
   * A remote implementation reports a transport failure as a JMSException whose message starts
   * with the command name, e.g. "getStats: java.net.ConnectException ...".
   */
  String getJMSProviderName()
  throws JMSException;

  /**
   * The server's queues and topics (Destination objects).
   *
   * @param forAPI Whether the list serves an API call rather than a listing.
   **/
  List getDestinations( boolean forAPI )
  throws JMSException;

  /**
   * Descriptions of the durable subscriptions.
   **/
  List getDurables()
  throws JMSException;

  /**
   * Creates the durable subscription <CODE>name</CODE> of the client ID to the topic.
   **/
  void subscribe( String clientID, String user, String name, Topic topic, String selector )
  throws JMSException;

  String getKnobs()
  throws JMSException;

  /**
   * The server's statistics as a single string, as the server formats them.
   */
  String getStats()
  throws JMSException;
}
