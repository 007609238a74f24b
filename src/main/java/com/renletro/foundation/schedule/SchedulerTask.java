package com.renletro.foundation.schedule;

import java.util.TimerTask;

/**
 * 可调度的任务
 * <p>
 * 子类在 run() 中编写每次执行的动作，由 Scheduler 按 ScheduleIterator 给出的时间表反复执行。
 * 一个任务只能交给 Scheduler 调度一次，cancel() 之后不再执行。
 */
public abstract class SchedulerTask implements Runnable {

	static final int VIRGIN = 0;
	static final int SCHEDULED = 1;
	static final int CANCELLED = 2;

	final Object lock = new Object();

	int state = VIRGIN;

	/** 当前排定的下一次执行 */
	TimerTask timerTask;

	/** 执行本任务的定时器线程，由 Scheduler 设置 */
	java.util.Timer timer;

	protected SchedulerTask() {
	}

	/**
	 * 任务的名字，在启动和终止的时候给出
	 */
	protected abstract String getTaskName();

	/**
	 * 每次调度执行的动作
	 */
	public abstract void run();

	/**
	 * 终止任务，正在执行的这一次会执行完
	 * 
	 * @return 任务原来处于已调度状态时返回 true
	 */
	public boolean cancel() {
		java.util.Timer t = null;
		boolean result;
		synchronized (lock) {
			result = (state == SCHEDULED);
			if (timerTask != null) {
				timerTask.cancel();
			}
			state = CANCELLED;
			t = timer;
			timer = null;
		}
		if (t != null) {
			t.cancel();
			Scheduler.log.debug("任务 [" + getTaskName() + "] 已终止");
		}
		return result;
	}

	/**
	 * 最近一次执行（或正在执行）的排定时间，毫秒；还没有执行过时返回 0
	 */
	public long scheduledExecutionTime() {
		synchronized (lock) {
			return timerTask == null ? 0 : timerTask.scheduledExecutionTime();
		}
	}
}
