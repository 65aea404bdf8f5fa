// Stand-in for the host platform: timestamp value (date and time of day).
package com.pelmevel.yfc.date;

import java.util.Calendar;

public class YTimestamp extends YDate {

    protected YTimestamp(long millis) {
        super(millis);
    }

    public static YTimestamp newTimestamp() {
        return new YTimestamp(System.currentTimeMillis());
    }

    public static YTimestamp newTimestamp(long millis) {
        return new YTimestamp(millis);
    }

    public static YTimestamp newTimestamp(java.util.Date d) {
        return d == null ? null : new YTimestamp(d.getTime());
    }

    public static YTimestamp newTimestamp(YDate d) {
        return d == null ? null : new YTimestamp(d.getTime());
    }

    /** The given timestamp (now when null) moved by the given number of seconds. */
    public static YTimestamp newTimestamp(YDate d, int seconds) {
        return newTimestamp(d, (long) seconds);
    }

    public static YTimestamp newTimestamp(YDate d, long seconds) {
        long base = d == null ? System.currentTimeMillis() : d.getTime();
        return new YTimestamp(base + seconds * 1000L);
    }

    /** The day of the date with the time of day of the time. */
    public static YTimestamp newTimestamp(YDate d, YTime t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(d == null ? System.currentTimeMillis() : d.getTime()));
        if (t != null) {
            c.add(Calendar.MILLISECOND, (int) t.getMillisPastMidNight());
        }
        return new YTimestamp(c.getTimeInMillis());
    }

    public static YTimestamp newTimestamp(String s) {
        YDate d = fromString(s);
        return d == null ? null : new YTimestamp(d.getTime());
    }

    public static YTimestamp newMutableTimestamp() {
        return newTimestamp();
    }

    public static YTimestamp newMutableTimestamp(YDate d) {
        return newTimestamp(d);
    }

    public static YTimestamp newMutableTimestamp(YDate d, int seconds) {
        return newTimestamp(d, seconds);
    }

    public static YTimestamp newMutableTimestamp(YDate d, long seconds) {
        return newTimestamp(d, seconds);
    }

    public static YTimestamp newMutableTimestamp(YDate d, YTime t) {
        return newTimestamp(d, t);
    }

    public static YTimestamp getLowTimestamp() {
        return new YTimestamp(LOW_DATE.getTime());
    }

    public static YTimestamp getHighTimestamp() {
        return new YTimestamp(HIGH_DATE.getTime());
    }

    /** The timestamp that stands for "no value": the low date at midnight. */
    public static YTimestamp getNullTimestamp() {
        return getLowTimestamp();
    }

    @Override
    public YTimestamp getYTimestamp() {
        return new YTimestamp(getTime());
    }

    @Override
    public YTimestamp getNewDate(int days) {
        return new YTimestamp(addField(getTime(), Calendar.DAY_OF_MONTH, days));
    }

    public YTimestamp getNewTimestamp(long seconds) {
        return new YTimestamp(getTime() + seconds * 1000L);
    }

    /** The XML date-time text, in the time zone of the locale when it names one. */
    public String getTimestampString(com.pelmevel.yfc.util.YFCLocale locale) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(XML_TIMESTAMP_FORMAT);
        if (locale != null && locale.getTimezone() != null) {
            f.setTimeZone(java.util.TimeZone.getTimeZone(locale.getTimezone()));
        }
        return f.format(new java.util.Date(getTime()));
    }

    @Override
    public String getString() {
        return getString(XML_TIMESTAMP_FORMAT);
    }
}
