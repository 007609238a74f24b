/*
 * Wraps a ThreadPoolExecutor whose TaskQueue makes it add threads up to maxThreads before it
 * queues work. start builds the executor from the setter values. runIt starts it when needed and
 * counts each task in submitted until the task finishes. The queue compares that count with the
 * pool size to decide whether a new thread is needed. Setters have no effect after start.
 */
package com.renletro.foundation.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 线程池
 * <p>
 * 先设置参数再调用 {@link #start()}，之后用 {@link #runIt(ThreadPoolRunnable)} 提交任务，
 * 任务在池中线程里执行 runIt(getInitData())。
 * <ul>
 * <li>minSpareThreads：常驻线程数</li>
 * <li>maxThreads：最多线程数，任务多于线程时排队等待</li>
 * <li>超过常驻数的线程空闲 60 秒后回收；maxSpareThreads 只作为参数保存</li>
 * </ul>
 */
public class ThreadPool {
	private static final Log log = LogFactory.getLog(ThreadPool.class);

	private static final AtomicInteger POOL_SEQ = new AtomicInteger(1);

	private int maxThreads = 200;

	private int minSpareThreads = 4;

	private int maxSpareThreads = 50;

	private boolean daemon = true;

	private final String name = "ThreadPool-" + POOL_SEQ.getAndIncrement();

	private ThreadPoolExecutor executor;

	/** 已提交但还没有执行完的任务数 */
	private final AtomicInteger submitted = new AtomicInteger();

	/**
	 * 按当前参数启动线程池；已启动时不做任何事
	 */
	public synchronized void start() {
		if (executor != null)
			return;
		// Clamps the settings. maxThreads below 1 becomes 1, and the core size lies in 0..max, so
		// minSpareThreads 10 with maxThreads 4 gives a core of 4.
		int max = Math.max(1, maxThreads);
		int core = Math.max(0, Math.min(minSpareThreads, max));
		final AtomicInteger seq = new AtomicInteger(1);
		final TaskQueue queue = new TaskQueue(submitted);
		// Threads above the core count end after 60 idle seconds. The factory names each thread
		// after the pool with a running number, and applies daemon as it stood when start ran.
		executor = new ThreadPoolExecutor(core, max, 60L, TimeUnit.SECONDS, queue, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name + "-" + seq.getAndIncrement());
				t.setDaemon(daemon);
				return t;
			}
		}, new RejectedExecutionHandler() {
			// Reached when offer declined and the pool is already at its maximum. force queues the
			// task anyway, so rejection happens only after shutdown or when the queue refuses the
			// task.
			public void rejectedExecution(Runnable r, ThreadPoolExecutor exe) {
				// 线程数已到上限（或刚好被别的任务占满）时排队等待
				if (exe.isShutdown() || !queue.force(r))
					throw new RejectedExecutionException("线程池已停止");
			}
		});
		// The queue needs its executor to read pool sizes; until this assignment, offer behaves
		// like a plain queue.
		queue.parent = executor;
		// Core threads start now rather than when the first task arrives.
		executor.prestartAllCoreThreads();
	}

	/**
	 * 提交任务，线程池没有启动时先启动
	 * 
	 * @param r 任务，在池中线程里执行 r.runIt(r.getInitData())
	 */
	public void runIt(final ThreadPoolRunnable r) {
		if (r == null)
			return;
		ThreadPoolExecutor exe;
		synchronized (this) {
			// Checked under the pool's lock, so concurrent first calls create only one executor.
			if (executor == null)
				start();
			exe = executor;
		}
		// Counted before execute so that offer sees the new task. With 4 threads and submitted now
		// 5, offer returns false and the executor adds a fifth thread.
		submitted.incrementAndGet();
		try {
			exe.execute(new Runnable() {
				public void run() {
					try {
						r.runIt(r.getInitData());
					} catch (Throwable t) {
						log.error("线程池任务执行失败", t);
					} finally {
						submitted.decrementAndGet();
					}
				}
			});
		} catch (RuntimeException ex) {
			// execute threw, so the task will never run and its count has to be taken back.
			submitted.decrementAndGet();
			throw ex;
		}
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public void setMinSpareThreads(int minSpareThreads) {
		this.minSpareThreads = minSpareThreads;
	}

	public void setMaxSpareThreads(int maxSpareThreads) {
		this.maxSpareThreads = maxSpareThreads;
	}

	public void setDaemon(boolean daemon) {
		this.daemon = daemon;
	}

	/**
	 * 任务队列：没有空闲线程且线程数未到上限时拒绝入队，让线程池先增加线程
	 */
	private static class TaskQueue extends LinkedBlockingQueue<Runnable> {
		private static final long serialVersionUID = 1L;

		volatile ThreadPoolExecutor parent;

		private final AtomicInteger submitted;

		TaskQueue(AtomicInteger submitted) {
			this.submitted = submitted;
		}

		@Override
		public boolean offer(Runnable r) {
			// Queues when the pool is at its maximum, or when submitted tasks do not outnumber
			// threads, which means one thread is idle. Otherwise it returns false so
			// ThreadPoolExecutor tries to add a thread.
			ThreadPoolExecutor p = parent;
			// 还有空闲线程，或者线程数已到上限时入队
			if (p == null || p.getPoolSize() >= p.getMaximumPoolSize() || submitted.get() <= p.getPoolSize())
				return super.offer(r);
			return false;
		}

		/**
		 * Skips the size check in offer; only the rejection handler calls it.
		 */
		boolean force(Runnable r) {
			return super.offer(r);
		}
	}
}
