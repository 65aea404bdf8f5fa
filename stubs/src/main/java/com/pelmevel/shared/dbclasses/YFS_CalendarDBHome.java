// Stand-in for the host platform: home of table YFS_CALENDAR.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Calendar;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_CalendarDBHome extends YFCEntityDBHome<YFS_Calendar, YFS_Calendar> {

    private static final YFS_CalendarDBHome instance = new YFS_CalendarDBHome();

    public static YFS_CalendarDBHome getInstance() {
        return instance;
    }

    protected YFS_CalendarDBHome() {
        super("YFS_CALENDAR", new String[] { "CALENDAR_KEY" }, YFS_Calendar.class);
    }
}
