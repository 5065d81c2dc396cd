package com.dorbevel.server.rmi;

import com.dorbevel.util.RMIProperties;

/**
 * A naming context whose objects are reached over ORMI.
 */
public abstract class RMIContext
{
  /**
   * How many times a call that lost its connection is recovered with a fresh object: at least
   * rmi.min.recovery.retry.count.
   */
  public int getRecoveryRetryCount()
  {
    // This is the floor; a subclass may return more, as RMIClientContext does with its server
    // count.
    return RMIProperties.getRmiMinRecoveryRetryCount();
  }
}
