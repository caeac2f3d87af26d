package com.valnera.gxp.mobile.coreui.controller.task;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This is the implementation of the ThreadPoolExecutor.
 */

public class CoreUiThreadPoolExecutor extends ThreadPoolExecutor {
    /**
     * Default value of core pool size kept in thread pool.
     */
    private static final int DEFAULT_CORE_POOL_SIZE = 10;
    /**
     * Default value of maximum size of thread pool.
     */
    private static final int DEFAULT_MAX_POOL_SIZE  = 20;
    /**
     * Default value of keep alive time for idle threads in thread pool.
     */
    private static final int DEFAULT_KEEP_ALIVE_TIME = 15;
    /**
     * Default value for the blocking queue limit.
     */
    private static final int ARRAY_BLOCKING_QUEUE_CAPACITY = 100;
    /**
     * Default value of unit of time measurement.
     */
    private static final TimeUnit DEFAULT_TIME_UNIT =
            TimeUnit.MINUTES;
    /**
     * Default queue used for holding tasks before they are executed.
     */
    private static final BlockingQueue<Runnable> DEFAULT_WORK_QUEUE =
            new ArrayBlockingQueue<>(ARRAY_BLOCKING_QUEUE_CAPACITY);
    /**
     * The reference to the Thread Pool Executor to be used - this object is
     * implemented as a singleton to enable a single instance of the pool to be
     * shared and reused.
     */
    private static CoreUiThreadPoolExecutor mInstance = null;
    /**
     * Initializes a new instance of the ThreadPoolExecutor
     */
    private CoreUiThreadPoolExecutor() {
            // The queue holds up to 100 tasks before more than the 10 core threads start, and the
            // pool grows to at most 20 threads. When all 20 threads are busy and the queue is
            // full, the default handler rejects the task with RejectedExecutionException. Threads
            // above the core count exit after 15 idle minutes.
            super(DEFAULT_CORE_POOL_SIZE, DEFAULT_MAX_POOL_SIZE,
                    DEFAULT_KEEP_ALIVE_TIME, DEFAULT_TIME_UNIT, DEFAULT_WORK_QUEUE);
    }
    /**
     * Gets the instance of the ThreadPool manager.
     * @return CoreUiThreadPoolExecutorInstance
     */
    public static synchronized Executor getInstance() {
        // Synchronized, so two callers can't both see null and build two pools. The work queue is
        // a static field, so only one executor should ever own it.
        if (mInstance == null) {
            mInstance = new CoreUiThreadPoolExecutor();
        }
        return mInstance;
    }
}
