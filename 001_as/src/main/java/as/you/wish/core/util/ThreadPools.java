package as.you.wish.core.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A class holding utility methods for obtaining ExecutorService objects.
 * 
 */
public class ThreadPools {

	public static final int DEFAULT_THREADS = 16;

	public static ThreadPoolExecutor newThreadPool(final int maxThreads) {
		return newThreadPool(maxThreads, DEFAULT_THREADS);
	}

	/**
	 * Returns a new ExecutorService, configured like Executors
	 * .newCachedThreadPool, with a RejectedExecutionDiscardPolicy.
	 * The maximumQueueSize is ignored.
	 * 
	 * @return The configured ExecutorService.
	 */
	public static ThreadPoolExecutor newThreadPool(final int maxThreads,
			final int maximumQueueSize) {
		// DiscardPolicy drops a rejected task without throwing, so the caller gets no sign that it
		// was lost.
		final RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardPolicy();
		return newThreadPool(maxThreads, maximumQueueSize, handler);
	}

	/**
	 * Returns a new ExecutorService that is configured like
	 * Executors.newCachedThreadPool and the provided rejhandler RejectedExecutionHandler
	 * and uses maxThreads as its core pool size.
	 * 
	 * @return The configured ExecutorService.
	 */
	public static ThreadPoolExecutor newThreadPool(
			final int maxThreads,
			final int maximumQueueSize,
			final RejectedExecutionHandler rejhandler) {

		// The check runs before any pool is created.
		if (maxThreads < 1) {
			throw new IllegalArgumentException("maxThreads must be at least one.");
		}
		final ExecutorService service = Executors
				.newCachedThreadPool(new ThreadFactory() {
					public Thread newThread(final Runnable r) {
						final Thread thread = new Thread(r);
						// Every worker thread of the pool runs at Thread.MAX_PRIORITY.
						thread.setPriority(Thread.MAX_PRIORITY);
						return thread;
					}
				});

		// The cast relies on Executors.newCachedThreadPool returning a ThreadPoolExecutor. Only
		// the core size is changed after that; the maximum size and keep-alive stay as the cached
		// pool sets them.
		final ThreadPoolExecutor excutor = (ThreadPoolExecutor) service;
		excutor.setRejectedExecutionHandler(rejhandler);
		excutor.setCorePoolSize(maxThreads);
		return excutor;
	}

}
