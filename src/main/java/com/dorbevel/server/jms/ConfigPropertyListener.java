package com.dorbevel.server.jms;

/**
 * Hears changes of a configuration property it listens to.
 *
 * @see JMSProxy.PropertiesController#listenToConfigProperty
 **/
public interface ConfigPropertyListener
{
  /**
   * The event carries only the new value, not the old one.
   */
  void onConfigPropertyChange( ConfigPropertyEvent event );
}
