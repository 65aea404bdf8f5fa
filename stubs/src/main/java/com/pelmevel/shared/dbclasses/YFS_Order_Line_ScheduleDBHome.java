// Stand-in for the host platform: home of table YFS_ORDER_LINE_SCHEDULE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Order_Line_Schedule;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Order_Line_ScheduleDBHome extends YFCEntityDBHome<YFS_Order_Line_Schedule, YFS_Order_Line_Schedule> {

    private static final YFS_Order_Line_ScheduleDBHome instance = new YFS_Order_Line_ScheduleDBHome();

    public static YFS_Order_Line_ScheduleDBHome getInstance() {
        return instance;
    }

    protected YFS_Order_Line_ScheduleDBHome() {
        super("YFS_ORDER_LINE_SCHEDULE", new String[] { "ORDER_LINE_SCHEDULE_KEY" }, YFS_Order_Line_Schedule.class);
    }
}
