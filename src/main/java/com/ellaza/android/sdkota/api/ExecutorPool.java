/*
 * Hands out one thread pool per task name, creating it on first request and never removing it;
 * BackgroundTask.execute submits its FutureTask to the pool for its name.
 */
package com.ellaza.android.sdkota.api;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 实现线程池 每一个BackgroundTask任务的name保证拥有自己的线程池
 */
public class ExecutorPool {

    public static class NamedPool {
        public ThreadPoolExecutor executor;
        private LinkedBlockingQueue<Runnable> queue;
        private ThreadFactory factory;
        public NamedPool(final String name) {
            queue = new LinkedBlockingQueue<Runnable>();
            factory = new ThreadFactory() {
                // Numbering starts at 1 for each pool, so threads are named "name #1" and "name
                // #2".
                private final AtomicInteger counter = new AtomicInteger(1);
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, name + " #" + counter.getAndIncrement());
                }
            };
            // we create a pool with 2 core threads
            // which are always kept alive, and 2 max threads.
            executor = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS,
                    queue, factory);
        }
    }
    // 线程池集合
    private static final HashMap<String, NamedPool> sPools = new HashMap<String, NamedPool>();
    /**
     * Synchronized because the map is a plain HashMap shared by all callers; with two fixed
     * threads and an unbounded queue, extra tasks for one name wait in the queue instead of
     * getting more threads.
     */
    public static synchronized ThreadPoolExecutor getExecutor(String name) {
        NamedPool holder = sPools.get(name);
        if (holder == null || holder.executor == null) {
            holder = new NamedPool(name);
            sPools.put(name, holder);
        }
        return holder.executor;
    }
}
