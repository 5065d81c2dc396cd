package com.dorbevel.server.rmi;

import oracle.oc4j.rmi.OracleRemoteException;

/**
 * The peer did not take part in an ORMI login.
 */
public class RMILoginFailedException
  extends OracleRemoteException
{
  public RMILoginFailedException(String message)
  {
    // The message is the whole text; no cause is attached here.
    super(message);
  }
}
