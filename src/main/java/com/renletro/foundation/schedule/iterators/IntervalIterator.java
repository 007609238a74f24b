package com.renletro.foundation.schedule.iterators;

import com.renletro.foundation.schedule.ScheduleIterator;

import java.util.Calendar;
import java.util.Date;

/*
 Temporal value iterator returning periodic intervals of time (years, months, days, hours...).
 */

public class IntervalIterator
        implements ScheduleIterator {

    // the different types
    public static final int YEAR = 0;
    public static final int MONTH = 1;
    public static final int DAY = 2;
    public static final int HOUR = 3;
    public static final int MINUTE = 4;
    public static final int SECOND = 5;
    public static final int WEEK = 6;
    public static final int MILLISECOND = 7;

    private final int type;
    private final int interval;

    // the Calendar object used for storing dates
    private Calendar calendar;

    public IntervalIterator(int type, int interval) {
        this.calendar = Calendar.getInstance();
        this.type = type;
        this.interval = interval;
        this.reset(-interval);
    }

    public Date next() {
        if (!reset(interval)) {
            return null;
        }

        return calendar.getTime();
    }

    // moves the calendar by the given amount in the unit of this iterator's type;
    // returns false for an unknown type
    private boolean reset(int interval) {
        switch (type) {
            case YEAR:
                calendar.add(Calendar.YEAR, interval);
                break;
            case MONTH:
                calendar.add(Calendar.MONTH, interval);
                break;
            case DAY:
                calendar.add(Calendar.DAY_OF_MONTH, interval);
                break;
            case HOUR:
                calendar.add(Calendar.HOUR_OF_DAY, interval);
                break;
            case MINUTE:
                calendar.add(Calendar.MINUTE, interval);
                break;
            case SECOND:
                calendar.add(Calendar.SECOND, interval);
                break;
            case WEEK:
                calendar.add(Calendar.WEEK_OF_YEAR, interval);
                break;
            case MILLISECOND:
                calendar.add(Calendar.MILLISECOND, interval);
                break;
            default:
                return false;
        }

        return true;
    }
}
