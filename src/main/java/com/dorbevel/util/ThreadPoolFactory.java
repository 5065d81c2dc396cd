package com.dorbevel.util;

import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;

public class ThreadPoolFactory implements ThreadFactory {
  private boolean m_threadRunAsDaemon;
  private ThreadPool m_pool;
  private long m_counter = 1;

  /**
   * Create a new pool thread for the given Runnable object, inside a privileged block.
   *
   * @param command Runnable object
   * @return Thread
   */
  public Thread newThread(final Runnable command) {
    // Runs with a null access control context, so the new thread does not capture the permissions
    // or Subject of whichever caller triggered its creation.
    return (ThreadPoolThread)Subject.doAsPrivileged(null, new PrivilegedAction() {
      public Object run() {
        ThreadPoolThread t =
          createThreadPoolThread(command, m_pool, m_counter, m_threadRunAsDaemon);
        // The name and the id share one counter value. The first thread is
        // "ThreadPoolWorkerThread-1" with id 1, and the counter then moves to 2.
        t.setInternalId(m_counter++);

        return t;
      }
    }, null);
  }

  /**
   * Create a new thread by instantiating the specified <code>ThreadPoolThread</code> implementation
   * for this application.
   *
   * @param command Runnable object
   * @param pool the <code>ThreadPool</code> used for this application.
   * @param counter the counter used to be associated with this thread number.
   * @param threadRunAsDaemon true if the thread is to be run as a daemon
   * @return A new <code>ThreadPoolThread</code>
   */
  protected ThreadPoolThread createThreadPoolThread(Runnable command, ThreadPool pool,
                                                    long counter, boolean threadRunAsDaemon) {
    ThreadPoolThread t =
      new ThreadPoolThread(pool, command, "ThreadPoolWorkerThread-" + counter, threadRunAsDaemon,
                           pool.getThreadStackSize());
    // Taken from the pool at creation time, so a later setClassLoader affects only threads made
    // afterwards.
    t.setContextClassLoader(pool.getClassLoader());

    return t;
  }


  /**
   * Create a new <code>ThreadPoolFactory</code>
   *
   * @param pool The threadPool object associated with the created threads.
   * @param daemon A boolean indicating if the created threads run as daemons.
   */
  public ThreadPoolFactory(ThreadPool pool, boolean daemon) {
    m_threadRunAsDaemon = daemon;
    m_pool = pool;
  }
}
