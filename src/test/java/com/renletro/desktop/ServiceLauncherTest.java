/*
 * Checks the scheduling service in two ways. ServiceLauncher reads properties files and starts
 * SchedulerTask classes whose runs the tests observe through static latches. DailyIterator and
 * MonthlyIterator are also called directly with fixed dates and their next() sequences compared as
 * text.
 */
package com.renletro.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.renletro.foundation.schedule.SchedulerTask;
import com.renletro.foundation.schedule.iterators.DailyIterator;
import com.renletro.foundation.schedule.iterators.MonthlyIterator;
import com.renletro.foundation.service.ServiceLauncher;
import com.renletro.foundation.utils.ResourceConfig;

/**
 * ServiceLauncher reads service.task, creates each configured SchedulerTask and the Scheduler runs
 * it by its run mode.
 */
public class ServiceLauncherTest {

	/** fails on its first run; the schedule goes on */
	public static class EverySecond extends SchedulerTask {
		/**
		 * Three runs are needed; the scheduler thread counts down and the test waits on the latch.
		 */
		static final CountDownLatch runs = new CountDownLatch(3);

		protected String getTaskName() {
			return "every second";
		}

		public void run() {
			runs.countDown();
			// After the first countDown the count is 2, so only the first run throws.
			if (runs.getCount() == 2) {
				throw new IllegalStateException("first run fails");
			}
		}
	}

	public static class Daily extends SchedulerTask {
		static final CountDownLatch ran = new CountDownLatch(1);
		/**
		 * Volatile because the scheduler thread writes it and the test thread reads it.
		 */
		static volatile long at;

		protected String getTaskName() {
			return "daily";
		}

		public void run() {
			at = System.currentTimeMillis();
			ran.countDown();
		}
	}

	@Test
	public void intervalServiceFromServiceTaskRunsAgainAfterAFailure() throws Exception {
		new ServiceLauncher().launchServices(ResourceConfig.getConfig("com/renletro/desktop/services.properties"));
		assertTrue("three runs a second apart", EverySecond.runs.await(6, TimeUnit.SECONDS));
	}

	@Test
	public void dailyServiceRunsAtItsTime() throws Exception {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.SECOND, 2);
		at.set(Calendar.MILLISECOND, 0);
		// The target is now plus 2 s, cut to whole seconds. It is skipped when that lands in the
		// first 2 seconds after midnight, where it would fall on the next day.
		assumeTrue("not across midnight", at.get(Calendar.HOUR_OF_DAY) > 0 || at.get(Calendar.MINUTE) > 0 || at.get(Calendar.SECOND) > 2);
		File conf = File.createTempFile("daily", ".properties");
		conf.deleteOnExit();
		// run.mode 3 with run.time as HH:mm:ss; ISO-8859-1 matches the encoding Properties reads
		// by default.
		Files.write(conf.toPath(), ("service.class=" + Daily.class.getName() + "\nrun.mode=3\nrun.time="
				+ new SimpleDateFormat("HH:mm:ss").format(at.getTime()) + "\n").getBytes(StandardCharsets.ISO_8859_1));

		new ServiceLauncher().launchService(conf);
		assertTrue(Daily.ran.await(5, TimeUnit.SECONDS));
		long late = Daily.at - at.getTimeInMillis();
		// The run must not start before its second and at most 1 s after it.
		assertTrue("ran " + late + " ms after its time", late >= 0 && late < 1000);
	}

	@Test
	public void dailyIteratorStartsTodayOrTomorrowThenGoesDayByDay() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 07:00 is before 08:30, so the first run is the same day; 2024 is a leap year, so 29
		// February follows.
		DailyIterator before = new DailyIterator(8, 30, 0, f.parse("2024-02-28 07:00:00"));
		assertEquals("2024-02-28 08:30:00", f.format(before.next()));
		assertEquals("2024-02-29 08:30:00", f.format(before.next()));
		assertEquals("2024-03-01 08:30:00", f.format(before.next()));
		Date passed = f.parse("2024-02-28 09:00:00");
		assertEquals("2024-02-29 08:30:00", f.format(new DailyIterator(8, 30, 0, passed).next()));
	}

	@Test
	public void monthlyIteratorOnThe30thRunsOnFebruarysLastDayAndStillInMarch() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// February 2023 has 28 days, so the 30th becomes the 28th, and March returns to the 30th.
		MonthlyIterator monthly = new MonthlyIterator(30, 8, 30, 0, f.parse("2023-01-15 07:00:00"));
		assertEquals("2023-01-30 08:30:00", f.format(monthly.next()));
		assertEquals("2023-02-28 08:30:00", f.format(monthly.next()));
		assertEquals("2023-03-30 08:30:00", f.format(monthly.next()));
	}
}
