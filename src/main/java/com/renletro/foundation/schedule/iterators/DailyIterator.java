/*
 * Yields the same clock time on consecutive days from a Calendar that each next() moves forward by
 * one day.
 */
package com.renletro.foundation.schedule.iterators;

import com.renletro.foundation.schedule.ScheduleIterator;

import java.util.Calendar;
import java.util.Date;

/*
 * Daily iterator: returns the given time of day on each following day.
 * Goes forward in time.
 */

public class DailyIterator
        implements ScheduleIterator {

    private final int hourOfDay;
    private final int minute;
    private final int second;

    private final Calendar calendar = Calendar.getInstance();

    public DailyIterator(int hourOfDay, int minute, int second) {
        this(hourOfDay, minute, second, new Date());
    }

    public DailyIterator(int hourOfDay, int minute, int second, Date afterDate) {
        this.hourOfDay = hourOfDay;
        this.minute = minute;
        this.second = second;

        calendar.setTime(afterDate);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);

        // Leaves the calendar one day before the first answer. With afterDate at 10:00 and a
        // target of 09:00, today's 09:00 is before afterDate, so the first next() gives tomorrow.
        // With 11:00, or a time equal to afterDate, it steps back and next() returns today.
        if (!calendar.getTime().before(afterDate)) {
            // 今天的时间点还没到，先退回一天，next() 会再加回来
            calendar.add(Calendar.DATE, -1);
        }
    }

    public Date next() {
        // Adding one DATE keeps the hour, minute and second fields instead of adding a fixed 24
        // hours.
        calendar.add(Calendar.DATE, 1);

        return calendar.getTime();
    }
}
