package com.dorbevel.server.jms;

/**
 * The messaging domain of a JMS object: 0 queues only, 1 topics only, 2 both; XA or not.
 **/
interface JMSDomain
{
  boolean isXA();

  /**
   * 0 means queues only, 1 topics only, 2 both; JMSUtils.assertDomain and pp read these values.
   */
  int getDomain();
}
