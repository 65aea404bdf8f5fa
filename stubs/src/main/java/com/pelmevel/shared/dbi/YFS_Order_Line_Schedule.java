// Stand-in for the host platform: entity of table YFS_ORDER_LINE_SCHEDULE.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Order_Line_ScheduleDBHome;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Order_Line_Schedule extends YFCEntity<YFS_Order_Line_Schedule> {

    public static String getTableCode() {
        return "YFS_ORDER_LINE_SCHEDULE";
    }

    public static YFS_Order_Line_Schedule newInstance(YFCDBContext ctx) {
        YFS_Order_Line_Schedule e = (YFS_Order_Line_Schedule) YFS_Order_Line_ScheduleDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    // A schedule of a chained order points to the order it was chained from.
    public boolean isOfChainedOrder() {
        String s = getStringValue("CHAINED_FROM_ORDER_HEADER_KEY");
        return s != null && s.trim().length() > 0;
    }
}
