/*
 * Produces one run time per week, on a given Calendar weekday at a set time of day. The
 * constructor moves the shared calendar to that slot in afterDate's week, then goes back a week if
 * needed, so that the first next() returns the first slot after afterDate. Each later call adds
 * one week.
 */
package com.renletro.foundation.schedule.iterators;

import com.renletro.foundation.schedule.ScheduleIterator;

import java.util.Calendar;
import java.util.Date;

/*
 * Weekly iterator used for getting time for next scheduling of a 
 * task. Goes forward in time.
 */

public class WeeklyIterator
        implements ScheduleIterator {

    private final int weekDay;
    private final int hour;
    private final int minute;
    private final int second;

    private Calendar calendar = Calendar.getInstance();

    public WeeklyIterator(int weekDay, int hour, int minute, int second) {
        this(weekDay, hour, minute, second, new Date());
    }

    public WeeklyIterator(
            int weekDay, int hour, int minute, int second, Date afterDate) {
        this.weekDay = weekDay;
        this.hour = hour;
        this.minute = minute;
        this.second = second;

        calendar.setTime(afterDate);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // weekDay uses Calendar constants, from SUNDAY = 1 to SATURDAY = 7. Setting it moves the
        // date within the calendar's current week.
        calendar.set(Calendar.DAY_OF_WEEK, weekDay);

        // Example: afterDate on a Wednesday at 10:00. A Monday slot is already past, so next()
        // gives the next Monday. A Friday slot is not yet past, so the calendar steps back and
        // next() gives this Friday.
        if (!calendar.getTime().before(afterDate)) {
            // 本周的时间点还没到，先退回一周，next() 会再加回来
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
        }
    }

    public Date next() {
        calendar.add(Calendar.WEEK_OF_YEAR, 1);

        return calendar.getTime();
    }
}
