package com.dorbevel.server.rmi;

import com.dorbevel.util.LongHashMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Runs the interceptors of a connection at each step of a request. The maps hold, by call id,
 * the interceptors taking part in each call.
 */
public interface RMIInterceptorManager
{
  /**
   * Client: writes the contexts of the interested interceptors after the request's call id.
   */
  public void fireSendRequestInterceptor(LongHashMap cic, ObjectOutputStream out, int command, int id) throws IOException;

  /**
   * Client: reads the reply's contexts; true when the reply carries an exception.
   */
  public boolean fireReadReplyInterceptor(LongHashMap cic, ObjectInputStream in, int id) throws IOException;

  /**
   * Client: runs after the call's result is in hand, and not when the call failed.
   */
  public void fireReceiveReplyInterceptor(LongHashMap cic, int id) throws IOException;

  /**
   * Client: runs instead when the call ends in an exception, including a lost connection.
   */
  public void fireReceiveExceptionInterceptor(LongHashMap cic, int id, Throwable e) throws IOException;

  /**
   * Server: reads the request's contexts for the interceptors interested in its command.
   */
  public void fireReadRequestContextInterceptor(LongHashMap sic, ObjectInputStream in, int command, int id) throws IOException;

  /**
   * Server: hands each context read for the call to its interceptor, with the sender's trust
   * checks.
   */
  public void fireReceiveRequestInterceptor(LongHashMap sic, int id, RMIInterceptorContext staticContext) throws IOException;

  /**
   * Server: marks the reply as an exception.
   */
  public void fireSendExceptionInterceptor(LongHashMap sic, ObjectOutputStream out, int id, Throwable e) throws IOException;

  /**
   * Server: marks the reply as normal and writes the interceptors' reply contexts.
   */
  public void fireSendReplyInterceptor(LongHashMap sic, RMIOutputStream out, int id) throws IOException;
}
