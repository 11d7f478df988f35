/*
 * Builds ThreadPoolExecutors whose threads all run at maximum priority, with overloads that
 * default the rejection policy to silently discarding tasks.
 */
package as.you.wish.common.util;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPools {

    public static final int DEFAULT_THREADS = 16;

    /**
     * Passes DEFAULT_THREADS as the queueSize argument.
     */
    public static ThreadPoolExecutor newThreadPool(final int maxThreads) {
        return newThreadPool(maxThreads, DEFAULT_THREADS);
    }

    public static ThreadPoolExecutor newThreadPool(final int maxThreads, final int queueSize) {
        final RejectedExecutionHandler policy = new ThreadPoolExecutor.DiscardPolicy();
        return newThreadPool(maxThreads, queueSize, policy);
    }

    public static  ThreadPoolExecutor newThreadPool(final int maxThreads,
        final int queueSize,
        final RejectedExecutionHandler policy) {
        if (maxThreads < 1) {
            throw new IllegalArgumentException("maxThreads must be at least one.");
        }

        ThreadFactory threadFactory = new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(Thread.MAX_PRIORITY);
                return t;
            }
        };
        // newCachedThreadPool supplies a SynchronousQueue and an unbounded maximum pool size.
        // Raising the core size to maxThreads keeps that many idle threads from timing out after
        // 60 seconds.
        ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool(threadFactory);
        threadPool.setRejectedExecutionHandler(policy);
        threadPool.setCorePoolSize(maxThreads);

        return threadPool;
    }
}
