// Stand-in for the host platform: time of day value.
package com.pelmevel.yfc.date;

import java.util.Calendar;

public class YTime implements Comparable<YTime>, Cloneable, java.io.Serializable {
    private static final long DAY = 86400000L;
    public static final String XML_TIME_FORMAT = "HH:mm:ss";

    protected long millisOfDay;

    protected YTime(long millisOfDay) {
        this.millisOfDay = ((millisOfDay % DAY) + DAY) % DAY;
    }

    /** The time of day of the given instant. */
    public static YTime newTime(long instantMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(instantMillis);
        long ms = ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60L + c.get(Calendar.SECOND)) * 1000L
                + c.get(Calendar.MILLISECOND);
        return new YTime(ms);
    }

    public static YTime newTime() {
        return newTime(System.currentTimeMillis());
    }

    public static YTime newTime(YTime t) {
        return t == null ? null : new YTime(t.millisOfDay);
    }

    /** The given time moved by the given number of seconds (wrapping around midnight). */
    public static YTime newTime(YTime t, int seconds) {
        return new YTime((t == null ? 0 : t.millisOfDay) + seconds * 1000L);
    }

    public static YTime newTime(int hours, int minutes, int seconds) {
        return new YTime(((hours * 60L + minutes) * 60L + seconds) * 1000L);
    }

    /** Parses HH:mm[:ss] (also accepts a full date-time, keeping its time of day). */
    public static YTime getYTime(String s) {
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        s = s.trim();
        if (s.matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
            String[] p = s.split(":");
            return newTime(Integer.parseInt(p[0]), Integer.parseInt(p[1]), p.length > 2 ? Integer.parseInt(p[2]) : 0);
        }
        if (s.matches("\\d{6}")) {
            return newTime(Integer.parseInt(s.substring(0, 2)), Integer.parseInt(s.substring(2, 4)),
                    Integer.parseInt(s.substring(4, 6)));
        }
        return newTime(YDate.fromString(s).getTime());
    }

    public long getMillisPastMidNight() {
        return millisOfDay;
    }

    public int getSecondsPastMidNight() {
        return (int) (millisOfDay / 1000L);
    }

    public int getHours() {
        return (int) (millisOfDay / 3600000L);
    }

    public int getMinutes() {
        return (int) (millisOfDay / 60000L % 60);
    }

    public int getSeconds() {
        return (int) (millisOfDay / 1000L % 60);
    }

    /** Epoch milliseconds of this time of day on 1970-01-01 (local time). */
    public long getTime() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(1970, Calendar.JANUARY, 1);
        c.add(Calendar.MILLISECOND, (int) millisOfDay);
        return c.getTimeInMillis();
    }

    /** This time of day on 1970-01-01. */
    public YTimestamp getYTimestamp() {
        return YTimestamp.newTimestamp(getTime());
    }

    public int compareTo(YTime o) {
        return Long.compare(millisOfDay, o.millisOfDay);
    }

    public boolean lt(YTime o) {
        return compareTo(o) < 0;
    }

    public boolean lte(YTime o) {
        return compareTo(o) <= 0;
    }

    public boolean gt(YTime o) {
        return compareTo(o) > 0;
    }

    public boolean gte(YTime o) {
        return compareTo(o) >= 0;
    }

    public boolean before(YTime o) {
        return lt(o);
    }

    public boolean after(YTime o) {
        return gt(o);
    }

    public String getString() {
        return String.format("%02d:%02d:%02d", getHours(), getMinutes(), getSeconds());
    }

    public String getString(String format) {
        return getYTimestamp().getString(format);
    }

    @Override
    public String toString() {
        return getString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof YTime && ((YTime) o).millisOfDay == millisOfDay;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millisOfDay);
    }

    @Override
    public Object clone() {
        return new YTime(millisOfDay);
    }
}
