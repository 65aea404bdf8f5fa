// Stand-in for the host platform: entity of table YFS_CALENDAR.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class YFS_Calendar extends YFCEntity<YFS_Calendar> {

    public static String getTableCode() {
        return "YFS_CALENDAR";
    }

    public String getCalendar_Key() {
        return getStringValue("CALENDAR_KEY");
    }

    public void setCalendar_Key(String value) {
        setValue("CALENDAR_KEY", value);
    }

    public String getException_Dates() {
        return getStringValue("EXCEPTION_DATES");
    }

    public void setException_Dates(String value) {
        setValue("EXCEPTION_DATES", value);
    }

    public String getOrganization_Code() {
        return getStringValue("ORGANIZATION_CODE");
    }

    public void setOrganization_Code(String value) {
        setValue("ORGANIZATION_CODE", value);
    }

    public YTime getShift_End_Time() {
        String s = getStringValue("SHIFT_END_TIME");
        return s == null ? null : YTime.getYTime(s);
    }

    public void setShift_End_Time(YTime value) {
        setValue("SHIFT_END_TIME", value == null ? null : value.getString());
    }

    public YTime getShift_Start_Time() {
        String s = getStringValue("SHIFT_START_TIME");
        return s == null ? null : YTime.getYTime(s);
    }

    public void setShift_Start_Time(YTime value) {
        setValue("SHIFT_START_TIME", value == null ? null : value.getString());
    }

    public String getWorking_Days() {
        return getStringValue("WORKING_DAYS");
    }

    public void setWorking_Days(String value) {
        setValue("WORKING_DAYS", value);
    }

    // The stand-in calendar: WORKING_DAYS holds seven Y/N flags from Monday to Sunday (void: every day
    // works), EXCEPTION_DATES the non-working dates (yyyy-MM-dd, comma separated), and one shift from
    // SHIFT_START_TIME to SHIFT_END_TIME (void: the whole day).
    private static final String[] DAY_NAMES = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };

    private static int dayIndex(YDate oDate) {
        // getDayOfWeek runs from Sunday (1) to Saturday (7).
        return (oDate.getDayOfWeek() + 5) % 7;
    }

    private boolean isWeekDayWorking(int iDay) {
        String s = getWorking_Days();
        return s == null || s.length() <= iDay || s.charAt(iDay) != 'N';
    }

    public boolean hasCalendarDayException(YDate oDate) {
        String s = getException_Dates();
        return s != null && oDate != null && ("," + s.replace(" ", "") + ",").contains("," + oDate.getString("yyyy-MM-dd") + ",");
    }

    public boolean isDayWorking(YDate oDate) {
        return isWeekDayWorking(dayIndex(oDate)) && !hasCalendarDayException(oDate);
    }

    public YTime getFirstWorkingTime(YDate oDate) {
        return getShift_Start_Time() != null ? getShift_Start_Time() : YTime.newTime(0, 0, 0);
    }

    public YTime getLastWorkingTime(YDate oDate) {
        return getShift_End_Time() != null ? getShift_End_Time() : YTime.newTime(23, 59, 59);
    }

    public boolean isDateTimeWorking(YTimestamp oTs) {
        if (!isDayWorking(oTs)) return false;
        YTime t = oTs.getYTime();
        return !t.before(getFirstWorkingTime(oTs)) && !t.after(getLastWorkingTime(oTs));
    }

    // The first working moment at or after the timestamp (after it when bExclusive).
    public YTimestamp getNextWorkingTS(YTimestamp oTs, boolean bExclusive) {
        YTimestamp ts = bExclusive ? YTimestamp.newTimestamp(oTs, 1) : YTimestamp.newTimestamp(oTs);
        for (int i = 0; i < 3660; i++) {
            if (isDayWorking(ts)) {
                YTime t = ts.getYTime();
                if (t.before(getFirstWorkingTime(ts))) return YTimestamp.newTimestamp(ts, getFirstWorkingTime(ts));
                if (!t.after(getLastWorkingTime(ts))) return ts;
            }
            YDate next = ts.getNewDate(1);
            ts = YTimestamp.newTimestamp(next, YTime.newTime(0, 0, 0));
        }
        return null;
    }

    // Adds the shift's start and end times; an end time on the next day goes to the cross-over set.
    public void getUniqueShiftTimes(Set colShiftTimes, Set colCrossOverShiftEndTimes) {
        YTime start = getFirstWorkingTime(null);
        YTime end = getLastWorkingTime(null);
        colShiftTimes.add(start);
        if (end.before(start)) colCrossOverShiftEndTimes.add(end);
        else colShiftTimes.add(end);
    }

    // Day name -> Y/N, whether the calendar works on that week day.
    public Map getDayValidity(YDate oFromDate, YDate oToDate) {
        Map m = new HashMap();
        for (int i = 0; i < DAY_NAMES.length; i++) m.put(DAY_NAMES[i], isWeekDayWorking(i) ? "Y" : "N");
        return m;
    }
}
