/*
 * Drives ThreadPool through init, launch, resizing and destroy. Tasks report the thread they ran
 * on and that thread's context class loader. A CountDownLatch gives the test a bounded wait for
 * all of them. Each test creates its own thread group and pool and destroys the pool at the end.
 */
package com.dorbevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest {
    @Test
    public void launchedTasksRunOnNamedWorkersWithThePoolsLoader() throws Exception {
        ThreadPool pool = new ThreadPool(new ThreadGroup("pool"), true);
        ClassLoader loader = new URLClassLoader(new URL[0]);
        // Set before init, so workers created by init or by later launches get this loader as
        // their context loader.
        pool.setClassLoader(loader);
        pool.init();

        final Set names = ConcurrentHashMap.newKeySet();
        final Set loaders = ConcurrentHashMap.newKeySet();
        // The latch starts at the task count, 5, and each task counts down once, so await returns
        // true only after all five have run.
        final CountDownLatch done = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            pool.launch(new Runnable() {
                public void run() {
                    names.add(Thread.currentThread().getName());
                    loaders.add(Thread.currentThread().getContextClassLoader());
                    done.countDown();
                }
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(names.contains("ThreadPoolWorkerThread-1"));
        for (Object name : names) {
            assertTrue((String) name, ((String) name).startsWith("ThreadPoolWorkerThread-"));
        }
        // One distinct loader across all five tasks, and it is the pool's own, means every worker
        // used it.
        assertEquals(1, loaders.size());
        assertSame(loader, loaders.iterator().next());
        assertTrue(pool.getPoolSize() >= 1);
        pool.print();
        pool.destroy();
    }

    @Test
    public void launchByAnInterruptedCallerIsRefusedAndKeepsTheInterrupt() throws Exception {
        ThreadPool pool = new ThreadPool(new ThreadGroup("interrupted"), true);
        pool.init();
        Runnable task = new Runnable() {
            public void run() {
            }
        };
        pool.launch(task);
        // The interrupt comes after one launch has already succeeded, so the refusal is caused by
        // the interrupt and not by the pool's state.
        Thread.currentThread().interrupt();
        try {
            pool.launch(task);
            fail();
        } catch (RejectedExecutionException expected) {
        } finally {
            pool.destroy();
        }
        // Thread.interrupted both checks and clears the flag, so the interrupt does not leak into
        // later tests on this thread.
        assertTrue(Thread.interrupted());
    }

    @Test
    public void sizeChangesKeepMinimumBelowMaximum() {
        ThreadPool pool = new ThreadPool(new ThreadGroup("sizes"), true);
        pool.init();
        pool.setPoolSize(20, 40);
        // A minimum of 50 exceeds the maximum of 40, so the maximum is raised to 50.
        pool.setMinPoolSize(50);
        assertEquals(50, pool.getMaxPoolSize());
        pool.setMaxPoolSize(10);
        // A maximum of 10 is below the minimum of 50, so the minimum is lowered to 10.
        assertEquals(10, pool.getMinPoolSize());
        pool.setKeepAliveTime(1000);
        assertEquals(1000, pool.getKeepAliveTime());
        pool.destroy();
    }
}
