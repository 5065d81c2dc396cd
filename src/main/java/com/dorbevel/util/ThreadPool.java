/*
 * Wraps a PooledExecutor from the util.concurrent library as a TaskLauncher: launch hands each
 * Runnable to the executor, which does not exist until init(). init() builds a default executor
 * and copies its sizes and keep-alive back into the fields; initPooled instead builds one from the
 * fields, with a BoundedBuffer when the queue size is positive. Both install a ThreadPoolFactory
 * tied to this pool, which reads its class loader and stack size for every new thread.
 */
package com.dorbevel.util;

import EDU.oswego.cs.dl.util.concurrent.BoundedBuffer;
import EDU.oswego.cs.dl.util.concurrent.BoundedChannel;
import EDU.oswego.cs.dl.util.concurrent.Channel;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import oracle.oc4j.util.TaskLauncher;

public class ThreadPool implements TaskLauncher {
  int nrOfFreeThreads;
  protected boolean alive = false;

  int threadID;

  private PooledExecutor _pool = null;
  private BoundedChannel _queue = null;
  private ThreadPoolFactory _threadPoolFactory = null;
  private int _minPoolSize = 20;
  private int _maxPoolSize = 40;
  private int _maxQueueSize = 80;
  /**
   * 1000 * 60 * 10 = 600,000, ten minutes as PooledExecutor counts keep-alive in milliseconds;
   * only initPooled uses it, since init() overwrites it.
   */
  private long _keepAliveTime = 1000 * 60 * 10;
  private ThreadGroup _threadGroup = null;

  ClassLoader _classLoader;

  protected boolean _daemon = true;
  protected boolean _debug = false;

  private long _threadStackSize = 0;

  /**
   * Captures the creating thread's context class loader, which the factory sets on each worker, so
   * build the pool on a thread with the right loader or call setClassLoader.
   */
  public ThreadPool(ThreadGroup tg, boolean daemon) {
    _threadGroup = tg;
    _daemon = daemon;
    _classLoader = Thread.currentThread().getContextClassLoader();
  }

  public void init() {
    initThreaded();
  }

  protected void initPooled() {
    PooledExecutor pool = null;

    // With a positive queue size, jobs wait in a BoundedBuffer kept in _queue; otherwise no queue
    // is kept and getQueueSize and getQueueCapacity report 0.
    if (_maxQueueSize > 0) {
      _queue = new BoundedBuffer(_maxQueueSize);

      pool = newPooledExecutor(_queue, _maxPoolSize);
    } else {
      pool = newPooledExecutor(_maxPoolSize);
    }

    pool.setMinimumPoolSize(_minPoolSize);
    pool.setKeepAliveTime(_keepAliveTime);

    // Do not abort when load are too big
    pool.waitWhenBlocked();

    // Use the new thread factory
    if (_threadPoolFactory == null) {
      // A factory given through setThreadPoolFactory before init is kept; one set afterwards is
      // never installed on the executor.
      _threadPoolFactory = new ThreadPoolFactory(this, _daemon);
    }

    pool.setThreadFactory(_threadPoolFactory);

    // Create the specified minimum amount of threads
    pool.createThreads(_minPoolSize);

    _pool = pool;

    alive = true;
  }

  protected PooledExecutor newPooledExecutor(Channel queue, int maxPoolSize) {
    return new PooledExecutor(queue, maxPoolSize);
  }

  protected PooledExecutor newPooledExecutor(int maxPoolSize) {
    return new PooledExecutor(maxPoolSize);
  }

  protected PooledExecutor newPooledExecutor() {
    return new PooledExecutor();
  }

  protected void initThreaded() {
    PooledExecutor pool = newPooledExecutor();

    // Use the new thread factory
    if (_threadPoolFactory == null) {
      _threadPoolFactory = new ThreadPoolFactory(this, _daemon);
    }

    pool.setThreadFactory(_threadPoolFactory);

    _pool = pool;
    // Values set before init() are replaced here by the default executor's settings, so size the
    // pool after init().
    _maxPoolSize = _pool.getMaximumPoolSize();
    _minPoolSize = _pool.getMinimumPoolSize();
    _keepAliveTime = _pool.getKeepAliveTime();
    _maxQueueSize = 0; // no bounded queue in this mode

    alive = true;
  }

  public ThreadGroup getThreadGroup() {
    return _threadGroup;
  }

  public ThreadPoolFactory getThreadPoolFactory() {
    return _threadPoolFactory;
  }

  public int getMinPoolSize() {
    return _minPoolSize;
  }

  public int getMaxPoolSize() {
    return _maxPoolSize;
  }

  public long getKeepAliveTime() {
    return _keepAliveTime;
  }

  public long getThreadStackSize() {
    return _threadStackSize;
  }

  public boolean isDebug() {
    return _debug;
  }

  public int getPoolSize() {
    // Needs init() first, since _pool is null until then.
    return _pool.getPoolSize();
  }

  public int getQueueSize() {
    int size = 0;

    if ((_queue != null) && (_queue instanceof BoundedBuffer)) {
      size = ((BoundedBuffer)_queue).size();
    }

    return size;
  }

  public int getQueueCapacity() {
    if (_queue != null) {
      return _maxQueueSize;
    } else {
      return 0;
    }
  }

  public ClassLoader getClassLoader() {
    return _classLoader;
  }

  /**
   * If the caller is interrupted while blocked, the message is printed, the runnable is not run,
   * the caller's interrupt status is restored and RejectedExecutionException is thrown.
   */
  public void launch(java.lang.Runnable runnable) {
    try {
      // Under initPooled, waitWhenBlocked makes this call block while all threads are busy and the
      // queue is full.
      _pool.execute(runnable);
    } catch (java.lang.InterruptedException e) {
      System.err.println("launch InterruptedException " + e);
      Thread.currentThread().interrupt();
      throw new java.util.concurrent.RejectedExecutionException(e);
    }
  }

  public void setThreadGroup(ThreadGroup tg) {
    _threadGroup = tg;
  }

  public void setThreadPoolFactory(ThreadPoolFactory tpf) {
    _threadPoolFactory = tpf;
  }

  public synchronized void destroy() {
    alive = false;

    if (_pool != null) {
      _pool.shutdownNow();
    }
  }

  public void setDebug(boolean v) {
    _debug = v;
    setDebugConfig(v);
  }

  /**
   * Empty hook run by setDebug after the field changes; the other Config hooks likewise run after
   * the field and executor are updated, so an override sees the new value.
   */
  public void setDebugConfig(boolean flag) {
  }

  /**
   * Unlike the single setters, this neither keeps min below max nor calls the Config hooks.
   */
  public void setPoolSize(int min, int max) {
    this._minPoolSize = min;
    this._maxPoolSize = max;

    if (_pool != null) {
      _pool.setMinimumPoolSize(_minPoolSize);
      _pool.setMaximumPoolSize(_maxPoolSize);
    }
  }

  public void setMinPoolSize(int value) {
    // Keeps min no greater than max: with max 40, setMinPoolSize(50) first calls
    // setMaxPoolSize(50), whose own check (20 > 50) is false, so the recursion stops there.
    if (_maxPoolSize < value) {
      setMaxPoolSize(value);
    }

    _minPoolSize = value;

    if (_pool != null) {
      _pool.setMinimumPoolSize(_minPoolSize);
    }

    setMinPoolSizeConfig(value);
  }

  public void setMinPoolSizeConfig(int value) {
  }

  public void setMaxPoolSize(int value) {
    // Mirror rule: with min 20, setMaxPoolSize(10) first lowers min to 10, then sets max to 10.
    if (_minPoolSize > value) {
      setMinPoolSize(value);
    }

    _maxPoolSize = value;

    if (_pool != null) {
      _pool.setMaximumPoolSize(_maxPoolSize);
    }

    setMaxPoolSizeConfig(value);
  }

  public void setMaxPoolSizeConfig(int value) {
  }

  public void setKeepAliveTime(long v) {
    _keepAliveTime = v;

    if (_pool != null) {
      _pool.setKeepAliveTime(_keepAliveTime);
    }

    setKeepAliveTimeConfig(v);
  }

  public void setKeepAliveTimeConfig(long value) {
  }

  /**
   * Only the field changes; it sizes the BoundedBuffer only if set before initPooled.
   */
  public void setQueueSize(int value) {
    _maxQueueSize = value;
  }

  public void setClassLoader(java.lang.ClassLoader cl) {
    _classLoader = cl;
  }

  protected PooledExecutor getPool() {
    return _pool;
  }

  public void print() {
    if (_debug) {
      System.out.println("Application Min Pool Size          : " + _minPoolSize);
      System.out.println("Application Max Pool Size          : " + _maxPoolSize);
      System.out.println("Application Queue Size             : " + _maxQueueSize);
      System.out.println("Application Thread Keep Alive Time : " + _keepAliveTime);
    }

    System.out.println("Pool Size                          : " + getPoolSize());
    System.out.println("Queue Size                         : " + getQueueSize());
  }

  public void printShort() {
    System.out.println(System.currentTimeMillis() + ": TPool - P[" + getPoolSize() + "] - Q[" +
                        getQueueSize() + "]");
  }

  /**
   * The factory reads this when it creates a thread, so it applies only to threads created
   * afterwards.
   */
  public void setStackSize(long ss) {
    _threadStackSize = ss;
  }
}
