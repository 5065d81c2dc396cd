package com.dorbevel.server.rmi;

/**
 * A request sent on a client connection; the caller waits on it until the connection's reader
 * hands it the reply (or the connection fails).
 */
class RMICall
{
  /**
   * Whether a reply is awaited; a call that has none is never queued.
   */
  final boolean waiting;
  final int id;
  final int command;
  /**
   * The declared type of an invoked method's result.
   */
  Class returnType;
  private boolean m_done;
  private Object m_result;
  private Throwable m_exception;

  RMICall(boolean waiting, int id, int command)
  {
    this.waiting = waiting;
    this.id = id;
    this.command = command;
  }

  synchronized void done(Object result, Throwable exception)
  {
    m_result = result;
    m_exception = exception;
    m_done = true;
    notifyAll();
  }

  /**
   * Returns the result, or throws the exception the reply carried.
   */
  synchronized Object waitForResult() throws Throwable
  {
    // This is a loop, not a single wait, so a spurious wakeup cannot return before done. If done
    // ran first, no wait happens at all.
    while (!m_done)
      wait();
    // An exception wins over any result stored with it.
    if (m_exception != null)
      throw m_exception;
    return m_result;
  }
}
