package com.dorbevel.server.rmi;

import oracle.oc4j.rmi.OracleRemoteException;

/**
 * A connection to the server failed or is gone. The stage counts the attempts: a first failure
 * is stage 1, and a failure met while recovering from an earlier one comes one stage after it.
 */
public class RMIConnectionException
  extends OracleRemoteException
{
  private int m_stage;
  private RMIConnectionException m_previous;

  public RMIConnectionException(String message, int stage)
  {
    super(message);
    // This stage holds until setPreviousException replaces it.
    m_stage = stage;
  }

  public RMIConnectionException(String message, Throwable cause, int stage)
  {
    super(message, cause);
    m_stage = stage;
  }

  public int getStage()
  {
    return m_stage;
  }

  public RMIConnectionException getPreviousException()
  {
    return m_previous;
  }

  /**
   * Chains the failure that led to this one.
   */
  public void setPreviousException(RMIConnectionException previous)
  {
    m_previous = previous;
    // One past the chained failure: a previous stage of 2 makes this 3, whatever the constructor
    // set.
    m_stage = previous.getStage() + 1;
  }
}
