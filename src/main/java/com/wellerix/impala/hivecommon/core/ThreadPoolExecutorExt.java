/*
 * Builds a standard thread pool whose thread factory marks every thread it creates as a daemon, so
 * these threads alone never keep the JVM from exiting. Pool sizes, keep-alive time and queue pass
 * through unchanged.
 */
package com.wellerix.impala.hivecommon.core;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor whose threads are daemon threads, so pending fetch handlers never keep
 * the application alive.
 */
public class ThreadPoolExecutorExt extends ThreadPoolExecutor
{
    public ThreadPoolExecutorExt(
        int corePoolSize,
        int maximumPoolSize,
        long keepAliveTime,
        TimeUnit unit,
        BlockingQueue<Runnable> workQueue)
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, new ThreadFactory()
        {
            public Thread newThread(Runnable r)
            {
                Thread thread = new Thread(r);
                // The flag has to be set before the thread starts, which the pool does after the
                // factory returns it.
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
