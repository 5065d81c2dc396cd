package com.dorbevel.server.rmi;

import oracle.oc4j.rmi.RmiTransport;

/**
 * An ORMI connection, and the numbers of the commands sent on it. Command 25 opens the session
 * with the initial domain and has neither call id nor reply; command 8 (release) has no reply
 * and, before version 1.2, no call id.
 */
public abstract class RMIConnection
{
  /**
   * Looks a name up: the name as a String value; the reply carries the object id, the checksum
   * (a long) and the remote interfaces (a Class[]).
   */
  public static final int LOOKUP = 2;
  /**
   * Binds a name. No client sends it yet.
   */
  public static final int BIND = 3;
  /**
   * Invokes a method: the object id and checksum as longs, the method (ClientRmiMethodCache) and
   * the arguments by declared type; the reply carries the result by declared type.
   */
  public static final int INVOKE_METHOD = 7;
  /**
   * Releases an object: its id as a long.
   */
  public static final int RELEASE_OBJECT = 8;
  public static final int INITIAL_DOMAIN = 25;

  /**
   * The reply statuses. From version 1.2 on, a lookup reply's status is the top byte of the
   * object id, which ids below 2^56 keep at STATUS_NORMAL.
   */
  public static final int STATUS_NORMAL = 0;
  /**
   * From 1.2 on, a lookup id of 2^56 or more puts a non-zero top byte in the status; 2^56 itself
   * reads as STATUS_EXCEPTION.
   */
  public static final int STATUS_EXCEPTION = 1;

  /**
   * Counts the logins of this connection; objects got under an earlier one are no longer valid.
   */
  int currentConnectionID;

  /**
   * Only INVOKE_METHOD counts; a lookup does not.
   */
  public static boolean isMethodInvocationCommand(int command)
  {
    return command == INVOKE_METHOD;
  }

  /**
   * BIND counts here even though no client sends it.
   */
  public static boolean isMethodLookupBindOrInvocationCommand(int command)
  {
    return command == LOOKUP || command == BIND || command == INVOKE_METHOD;
  }

  public abstract RmiTransport getTransport();
}
