/*
 * Produces one run time per month, on a set day at a set hour, minute and second. The constructor
 * places the shared calendar one month before the first run after afterDate, and each next() call
 * moves it forward one month and fixes the day. The calendar's value carries over between calls,
 * so every call to next() consumes one month.
 */
package com.renletro.foundation.schedule.iterators;

import com.renletro.foundation.schedule.ScheduleIterator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MonthlyIterator
        implements ScheduleIterator {

    private final int day;
    private final int hourOfDay;
    private final int minute;
    private final int second;
    /**
     * This holds the last position. Each next() changes it and returns a Date taken from it.
     */
    private final Calendar calendar = Calendar.getInstance();

    public MonthlyIterator(int day, int hourOfDay, int minute, int second) {
        this(day, hourOfDay, minute, second, new Date());
    }

    public MonthlyIterator(int day, int hour, int minute, int second, Date afterDate) {
        this.day = day;
        this.hourOfDay = hour;
        this.minute = minute;
        this.second = second;
        calendar.setTime(afterDate);

        // 本月的执行时间还没到时先退回一个月，next() 会再加回来
        if (day > calendar.get(Calendar.DAY_OF_MONTH)) {
            // Example: afterDate on the 5th and day 9. Since 9 > 5, the calendar goes back one
            // month, and the first next() lands on the 9th of afterDate's month.
            calendar.add(Calendar.MONTH, -1);
        } else if (day == calendar.get(Calendar.DAY_OF_MONTH)) {
            if (hour > calendar.get(Calendar.HOUR_OF_DAY)) {
                calendar.add(Calendar.MONTH, -1);
            } else if (hour == calendar.get(Calendar.HOUR_OF_DAY)) {
                if (minute > calendar.get(Calendar.MINUTE)) {
                    calendar.add(Calendar.MONTH, -1);
                } else if (minute == calendar.get(Calendar.MINUTE)) {
                    if (second > calendar.get(Calendar.SECOND)) {
                        calendar.add(Calendar.MONTH, -1);
                    }
                }
            }
        }

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0); // reset milliseconds

        // This makes the stored time strictly earlier than afterDate, so next() never starts from
        // a point at or after it.
        if(!calendar.getTime().before(afterDate)){ // 如果计算出来的时间不早于 afterDate，就向前推一天
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
    }

    public Date next() {
        int actDay = day;

        // 移动到下一个月
        calendar.add(Calendar.MONTH, 1);

        // Day values of 1 or less mean the first day of the month.
        if (actDay <= 1) {
            // use the first day of each month
            // 时间表上设小于等于1，都是指第一天
            calendar.set(Calendar.DATE, 1);
        } else if (actDay >= 31) {
            // use the last day of each month
            // 大于等于31天的，都指本月的最后一天
            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else {
            // For days 2 to 30 the value is capped at the month length, so day 30 in a 28-day
            // month gives the 28th.
            calendar.set(Calendar.DATE, Math.min(actDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }

        return calendar.getTime();
    }

    /**
     * 测试每月第九天16点04分30秒时间表
     *
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // Prints the next five runs on the 9th at 16:04:30.
        MonthlyIterator mi = new MonthlyIterator(9, 16, 4, 30);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

        for (int i = 0; i < 5; i++) {
            System.out.println(fmt.format(mi.next()));
        }
    }
}
