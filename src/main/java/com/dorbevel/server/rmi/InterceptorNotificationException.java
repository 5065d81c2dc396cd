package com.dorbevel.server.rmi;

/**
 * An interceptor could not handle the notice of an exception.
 */
public class InterceptorNotificationException
  extends Exception
{
}
