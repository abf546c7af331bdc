/*
 * A ThreadPoolExecutor subclass that passes its arguments straight to the superclass and adds no
 * behavior.
 */
package org.norrenia.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The executor behind each AdThreadPool pool.
 */
public class AdThreadPoolExecutor extends ThreadPoolExecutor {

    public AdThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        // Standard rules apply: threads beyond corePoolSize start only once workQueue refuses a
        // task.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }
}
