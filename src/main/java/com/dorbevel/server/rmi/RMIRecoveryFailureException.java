/*
 * Remote exception signalling that RMI connection recovery gave up, carrying its cause.
 */
package com.dorbevel.server.rmi;

import java.rmi.RemoteException;

public class RMIRecoveryFailureException extends RemoteException
{
  public RMIRecoveryFailureException(String message, Throwable t)
  {
    super(message, t);
  }
}
