package com.dorbevel.util;

/**
 * A worker thread of a ThreadPool, created in the pool's thread group with its stack size.
 */
public class ThreadPoolThread extends Thread {
    private long internalId;

    public ThreadPoolThread(ThreadPool pool, Runnable command, String name, boolean daemon,
                            long stackSize) {
        // The stack size goes to the Thread constructor; zero leaves it to the VM.
        super(pool.getThreadGroup(), command, name, stackSize);
        // Must run before start, since Thread rejects setDaemon on a live thread.
        setDaemon(daemon);
    }

    public void setInternalId(long internalId) {
        this.internalId = internalId;
    }
}
