package com.dorbevel.server.rmi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The calls of one connection that await their replies, by call id. Once the connection is lost
 * every waiting call, and any added later, fails with an RMIConnectionException.
 */
class RmiCallQueue
{
  private Map m_calls = new HashMap();
  private String m_failure;
  private Throwable m_cause;

  synchronized void add(RMICall call)
  {
    // After failAll, a call added late fails at once with the stored message and cause rather than
    // waiting for a reply that cannot come.
    if (m_failure != null)
      call.done(null, new RMIConnectionException(m_failure, m_cause, 1));
    else
      m_calls.put(new Integer(call.id), call);
  }

  /**
   * Removes and returns the call with the id, or null.
   */
  synchronized RMICall removeQueuedCall(int id)
  {
    return (RMICall) m_calls.remove(new Integer(id));
  }

  synchronized void failAll(String message, Throwable cause)
  {
    // Kept so that calls added after the failure fail the same way.
    m_failure = message;
    m_cause = cause;
    for (Iterator each = m_calls.values().iterator(); each.hasNext(); )
      ((RMICall) each.next()).done(null, new RMIConnectionException(message, cause, 1));
    m_calls.clear();
  }
}
