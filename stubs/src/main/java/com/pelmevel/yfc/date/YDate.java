// Stand-in for the host platform: date value (a java.sql.Timestamp; day precision unless built with a time).
package com.pelmevel.yfc.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.pelmevel.yfc.util.YFCDate;

public class YDate extends java.sql.Timestamp {
    public static final String XML_DATE_FORMAT = "yyyy-MM-dd";
    public static final String XML_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String APP_FORMAT = "yyyyMMddHHmmss";

    public static final YDate LOW_DATE = newDate(1900, 1, 1);
    public static final YDate HIGH_DATE = newDate(2500, 1, 1);

    protected YDate(long millis) {
        super(millis);
    }

    // ---- factories ----
    private static YFCDate newDate(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d);
        return new YFCDate(c.getTimeInMillis());
    }

    public static YFCDate newDate() {
        return new YFCDate(startOfDay(System.currentTimeMillis()));
    }

    public static YFCDate newDate(long millis) {
        return new YFCDate(startOfDay(millis));
    }

    public static YFCDate newDate(String s) {
        YDate d = fromString(s);
        return d == null ? null : new YFCDate(startOfDay(d.getTime()));
    }

    public static YFCDate newDate(YDate d, int days) {
        YDate base = d == null ? newDate() : d;
        return new YFCDate(addField(startOfDay(base.getTime()), Calendar.DAY_OF_MONTH, days));
    }

    public static YFCDate newMutableDate(long millis) {
        return newDate(millis);
    }

    public static YFCDate getLowDate() {
        return new YFCDate(LOW_DATE.getTime());
    }

    public static YFCDate getAlternateLowDate() {
        return getLowDate();
    }

    public static YFCDate getHighDate() {
        return new YFCDate(HIGH_DATE.getTime());
    }

    /** Parses the XML date/time forms (yyyy-MM-dd, yyyy-MM-dd'T'HH:mm:ss[Z]) and yyyyMMdd[HHmmss]. */
    public static YDate fromString(String s) {
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        s = s.trim();
        String[] formats = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssZ", XML_TIMESTAMP_FORMAT,
                "yyyy-MM-dd HH:mm:ss", XML_DATE_FORMAT, "yyyyMMddHHmmssSSS", APP_FORMAT, "yyyyMMdd"};
        for (String f : formats) {
            SimpleDateFormat sdf = new SimpleDateFormat(f);
            sdf.setLenient(false);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            Date d = sdf.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) {
                return new YFCDate(d.getTime());
            }
        }
        throw new IllegalArgumentException("Invalid date: " + s);
    }

    public static YDate fromString(String s, String format) throws ParseException {
        return new YFCDate(new SimpleDateFormat(format).parse(s).getTime());
    }

    // ---- helpers ----
    protected static long startOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    protected static long addField(long millis, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.add(field, amount);
        return c.getTimeInMillis();
    }

    protected Calendar cal() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getTime());
        return c;
    }

    protected void setField(int field, int value) {
        Calendar c = cal();
        c.set(field, value);
        setTime(c.getTimeInMillis());
    }

    // ---- accessors ----
    public Date toDate() {
        return new Date(getTime());
    }

    public java.sql.Timestamp getSqlTimestamp() {
        return new java.sql.Timestamp(getTime());
    }

    public java.sql.Date getSqlDate() {
        return new java.sql.Date(startOfDay(getTime()));
    }

    public Calendar getCalendar() {
        return cal();
    }

    public int getDayOfMonth() {
        return cal().get(Calendar.DAY_OF_MONTH);
    }

    /** 1 = Sunday ... 7 = Saturday. */
    public int getDayOfWeek() {
        return cal().get(Calendar.DAY_OF_WEEK);
    }

    // ---- conversions ----
    public YDate getYDate() {
        return new YFCDate(startOfDay(getTime()));
    }

    public YTimestamp getYTimestamp() {
        return new YTimestamp(getTime());
    }

    public YTime getYTime() {
        return YTime.newTime(getTime());
    }

    public YDate getNewDate(int days) {
        YDate d = (YDate) clone();
        d.setTime(addField(getTime(), Calendar.DAY_OF_MONTH, days));
        return d;
    }

    // ---- mutation ----
    public void changeDate(int days) {
        setTime(addField(getTime(), Calendar.DAY_OF_MONTH, days));
    }

    public void addDays(int days) {
        changeDate(days);
    }

    public void addHours(int hours) {
        setTime(addField(getTime(), Calendar.HOUR_OF_DAY, hours));
    }

    public void addMinutes(int minutes) {
        setTime(addField(getTime(), Calendar.MINUTE, minutes));
    }

    public void addSeconds(long seconds) {
        setTime(getTime() + seconds * 1000L);
    }

    public void setBeginOfDay() {
        setTime(startOfDay(getTime()));
    }

    public void setEndOfDay() {
        setTime(startOfDay(getTime()));
        Calendar c = cal();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        setTime(c.getTimeInMillis());
    }

    // ---- comparison ----
    private static long key(YDate d, boolean withTime) {
        return withTime ? d.getTime() : startOfDay(d.getTime());
    }

    private int cmp(YDate o) {
        return Long.compare(getTime(), o.getTime());
    }

    /** Compares with or without the time of day. */
    public int compare(YDate o, boolean withTime) {
        return Long.compare(key(this, withTime), key(o, withTime));
    }

    /**
     * These overloads compare getTime() milliseconds only. java.sql.Timestamp.before and after
     * take nanoseconds into account too.
     */
    public boolean before(YDate o) {
        return cmp(o) < 0;
    }

    public boolean after(YDate o) {
        return cmp(o) > 0;
    }

    public boolean lt(YDate o) {
        return cmp(o) < 0;
    }

    public boolean lte(YDate o) {
        return cmp(o) <= 0;
    }

    public boolean gt(YDate o) {
        return cmp(o) > 0;
    }

    public boolean gte(YDate o) {
        return cmp(o) >= 0;
    }

    public boolean lt(YDate o, boolean withTime) {
        return compare(o, withTime) < 0;
    }

    public boolean lte(YDate o, boolean withTime) {
        return compare(o, withTime) <= 0;
    }

    public boolean gt(YDate o, boolean withTime) {
        return compare(o, withTime) > 0;
    }

    public boolean gte(YDate o, boolean withTime) {
        return compare(o, withTime) >= 0;
    }

    public boolean equals(YDate o, boolean withTime) {
        return o != null && compare(o, withTime) == 0;
    }

    /** Whole days from this date to the given date (positive when the given date is later). */
    public int diffDays(YDate o) {
        long a = startOfDay(getTime());
        long b = startOfDay(o.getTime());
        return (int) Math.round((b - a) / 86400000.0);
    }

    public long diffSeconds(YDate o) {
        return (o.getTime() - getTime()) / 1000L;
    }

    public boolean isLowDate() {
        return startOfDay(getTime()) == LOW_DATE.getTime();
    }

    public boolean isHighDate() {
        return startOfDay(getTime()) >= HIGH_DATE.getTime();
    }

    // ---- text ----
    public String getString() {
        return getString(XML_DATE_FORMAT);
    }

    public String getString(String format) {
        return new SimpleDateFormat(format).format(new Date(getTime()));
    }

    /**
     * Gives only the yyyy-MM-dd date. java.sql.Timestamp's own toString writes the date, the time
     * of day and fractional seconds.
     */
    @Override
    public String toString() {
        return getString();
    }

    /**
     * Only another YDate with the same getTime() millisecond counts as equal, so any nanoseconds
     * below the millisecond are ignored. java.sql.Timestamp.equals(Object) instead accepts any
     * Timestamp and also compares nanoseconds.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof YDate && ((YDate) o).getTime() == getTime();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getTime());
    }

    @Override
    public Object clone() {
        return super.clone();
    }
}
