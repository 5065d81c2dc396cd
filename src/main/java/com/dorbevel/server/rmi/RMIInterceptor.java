package com.dorbevel.server.rmi;

import java.io.IOException;

/**
 * Takes part in requests: a context it returns on sending goes with the request or reply and is
 * handed to the interceptor of the same identifier on the other side.
 */
public interface RMIInterceptor
{
  /**
   * Whether the interceptor takes part in requests of the given command (see RMIConnection).
   */
  public boolean isInterested(int command);

  /**
   * The same on both sides, so a context reaches its own kind of interceptor.
   */
  public int getIdentifier();

  /**
   * Client side; the returned object is the context written with the request for the peer's
   * processReceiveRequest.
   */
  public Object processSendRequest() throws IOException;

  public void processReceiveRequest(Object context, RMIInterceptorContext metaContext) throws IOException;

  /**
   * Server side; its result goes with the reply to the client's processReceiveReply.
   */
  public Object processSendReply() throws IOException;

  public void processReceiveReply(Object context) throws IOException;

  public void receiveException(Throwable th) throws InterceptorNotificationException;

  public void sendException(Throwable th) throws InterceptorNotificationException;
}
