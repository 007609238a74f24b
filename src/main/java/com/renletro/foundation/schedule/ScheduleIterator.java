package com.renletro.foundation.schedule;

import java.util.Date;

/*
 * Describes iterators used for scheduling.
 */

public interface ScheduleIterator {
    public Date next();
}
