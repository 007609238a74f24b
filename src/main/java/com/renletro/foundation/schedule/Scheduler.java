/*
 * Runs a SchedulerTask again and again at the times a ScheduleIterator supplies. schedule takes
 * the first time, moves the task from VIRGIN to SCHEDULED under its lock and gives it its own
 * Timer. After each run, reschedule asks the iterator for the next time and queues a fresh
 * one-shot TimerTask on the same timer. A null time from the iterator cancels the task.
 */
package com.renletro.foundation.schedule;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 任务调度器
 * <p>
 * 按 ScheduleIterator 给出的时间逐次执行 SchedulerTask：每次执行完后再取下一个时间，
 * 时间表给出 null 时任务结束。每个任务使用自己的定时器线程（线程名为任务名），
 * 一个任务执行得慢不会耽误其他任务。任务抛出的异常只记日志，不影响下一次执行。
 */
public class Scheduler {

	static Log log = LogFactory.getLog(Scheduler.class);

	private Scheduler() {
	}

	/**
	 * One-shot wrapper: a java.util.TimerTask cannot be scheduled a second time, so every
	 * execution gets a new instance.
	 */
	private static class SchedulerTimerTask extends TimerTask {
		private final SchedulerTask schedulerTask;
		private final ScheduleIterator iterator;

		SchedulerTimerTask(SchedulerTask schedulerTask, ScheduleIterator iterator) {
			this.schedulerTask = schedulerTask;
			this.iterator = iterator;
		}

		public void run() {
			try {
				schedulerTask.run();
			} catch (Throwable t) {
				log.error("任务 [" + schedulerTask.getTaskName() + "] 执行出错", t);
			}
			// The next time is fetched only after the run ends, so runs never overlap, and a time
			// already in the past fires at once.
			reschedule(schedulerTask, iterator);
		}
	}

	/**
	 * 调度一个任务
	 * 
	 * @param schedulerTask 要执行的任务，只能调度一次
	 * @param iterator 执行的时间表
	 * @param isDaemon 定时器线程是否为守护线程（守护线程不阻止 JVM 退出）
	 */
	public static void schedule(SchedulerTask schedulerTask, ScheduleIterator iterator, boolean isDaemon) {
		// The iterator is asked before the lock is taken. An empty schedule cancels the task,
		// which leaves it CANCELLED so it can never be scheduled later.
		Date time = iterator.next();
		if (time == null) {
			log.debug("任务 [" + schedulerTask.getTaskName() + "] 的时间表为空，不执行");
			schedulerTask.cancel();
			return;
		}
		synchronized (schedulerTask.lock) {
			// Rejects a second schedule call, and rejects a task that has already been cancelled.
			if (schedulerTask.state != SchedulerTask.VIRGIN) {
				throw new IllegalStateException("任务 [" + schedulerTask.getTaskName() + "] 已经调度过或者已经终止");
			}
			schedulerTask.state = SchedulerTask.SCHEDULED;
			schedulerTask.timer = new Timer(schedulerTask.getTaskName(), isDaemon);
			schedulerTask.timerTask = new SchedulerTimerTask(schedulerTask, iterator);
			schedulerTask.timer.schedule(schedulerTask.timerTask, time);
		}
		log.debug("任务 [" + schedulerTask.getTaskName() + "] 已启动，首次执行时间 " + time);
	}

	private static void reschedule(SchedulerTask schedulerTask, ScheduleIterator iterator) {
		Date time = iterator.next();
		if (time == null) {
			schedulerTask.cancel();
			return;
		}
		synchronized (schedulerTask.lock) {
			// Skips rescheduling if cancel() ran in the meantime. cancel sets CANCELLED and clears
			// timer under the same lock, so a cancelled task is not queued again.
			if (schedulerTask.state != SchedulerTask.CANCELLED && schedulerTask.timer != null) {
				schedulerTask.timerTask = new SchedulerTimerTask(schedulerTask, iterator);
				schedulerTask.timer.schedule(schedulerTask.timerTask, time);
			}
		}
	}
}
