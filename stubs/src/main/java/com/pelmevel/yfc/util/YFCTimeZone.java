// Stand-in for the host platform: time zone conversions between a named zone and the install (JVM) zone.
package com.pelmevel.yfc.util;

import java.util.TimeZone;

import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;

public class YFCTimeZone {

    private static TimeZone zone(String tz) {
        return (tz == null || tz.trim().length() == 0) ? TimeZone.getDefault() : TimeZone.getTimeZone(tz.trim());
    }

    private static long offsetDiff(YDate ts, String tz) {
        long t = ts.getTime();
        return zone(tz).getOffset(t) - TimeZone.getDefault().getOffset(t);
    }

    /** A wall-clock time given in zone tz, expressed as the same instant in the install zone. */
    public static YTimestamp getInstallTimestamp(YDate ts, String tz) {
        if (ts == null) {
            return null;
        }
        return YTimestamp.newTimestamp(ts.getTime() - offsetDiff(ts, tz));
    }

    /** An install-zone wall-clock time, expressed as wall-clock time in zone tz. */
    public static YTimestamp getTimeZoneTimestamp(YDate ts, String tz) {
        if (ts == null) {
            return null;
        }
        return YTimestamp.newTimestamp(ts.getTime() + offsetDiff(ts, tz));
    }
}
