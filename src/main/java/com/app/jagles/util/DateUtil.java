package com.app.jagles.util;

import java.util.Calendar;
import java.util.TimeZone;

public class DateUtil {
    /** Whether two times in milliseconds fall on the same day in the time zone named. */
    public static boolean isTheSameDay(long time1, long time2, String timeZone) {
        Calendar a = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        Calendar b = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        a.setTimeInMillis(time1);
        b.setTimeInMillis(time2);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
