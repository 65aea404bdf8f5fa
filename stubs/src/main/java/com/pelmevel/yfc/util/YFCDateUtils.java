// Stand-in for the host platform: date comparison and arithmetic helpers.
package com.pelmevel.yfc.util;

import java.util.Calendar;

import com.pelmevel.yfc.date.YDate;

public class YFCDateUtils {

    /** A null date is earlier than any date. */
    private static int cmp(YDate a, YDate b, boolean withTime) {
        if (a == null || b == null) {
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        }
        return a.compare(b, withTime);
    }

    public static boolean EQ(YDate a, YDate b, boolean withTime) {
        return cmp(a, b, withTime) == 0;
    }

    public static boolean GT(YDate a, YDate b, boolean withTime) {
        return cmp(a, b, withTime) > 0;
    }

    public static boolean GTE(YDate a, YDate b, boolean withTime) {
        return cmp(a, b, withTime) >= 0;
    }

    public static boolean LT(YDate a, YDate b, boolean withTime) {
        return cmp(a, b, withTime) < 0;
    }

    public static boolean LTE(YDate a, YDate b, boolean withTime) {
        return cmp(a, b, withTime) <= 0;
    }

    /** Whole days from a to b. */
    public static int diffDays(YDate a, YDate b) {
        return a.diffDays(b);
    }

    /** Minutes from a to b. */
    public static long diffInMinutes(YDate a, YDate b) {
        return (b.getTime() - a.getTime()) / 60000L;
    }

    public static YFCDate getCurrentDate(boolean withTime) {
        return new YFCDate(withTime);
    }

    /** Moves the given date by the given number of minutes. */
    public static YDate addMinutes(YDate d, int minutes) {
        d.addMinutes(minutes);
        return d;
    }

    public static YDate addDays(YDate d, int days) {
        d.changeDate(days);
        return d;
    }

    /** The Saturday ending the week (Sunday to Saturday) of the given date. */
    public static YDate getEndOfWeekDate(YDate d) {
        Calendar c = d.getCalendar();
        c.add(Calendar.DAY_OF_MONTH, Calendar.SATURDAY - c.get(Calendar.DAY_OF_WEEK));
        return YDate.newDate(c.getTimeInMillis());
    }

    /** The last day of the month of the given date. */
    public static YDate getEndOfMonthDate(YDate d) {
        Calendar c = d.getCalendar();
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return YDate.newDate(c.getTimeInMillis());
    }
}
