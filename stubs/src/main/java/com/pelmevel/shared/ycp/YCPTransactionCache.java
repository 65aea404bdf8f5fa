// Stand-in for the host platform: the platform's per-transaction cache of organizations, ship nodes and calendars.
package com.pelmevel.shared.ycp;

import com.pelmevel.shared.dbclasses.YFS_CalendarDBHome;
import com.pelmevel.shared.dbi.YFS_Calendar;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;

import java.util.HashMap;
import java.util.Map;

public class YCPTransactionCache {
    private final Map<String, YFS_Calendar> calendars = new HashMap<String, YFS_Calendar>();

    public YFS_Organization getOrganization(YFSContext ctx, String orgCode) {
        return YCPFactory.getInstance().getOrganization(ctx, orgCode);
    }

    public YFS_Organization getOrganization(YFSContext ctx, String orgCode, boolean bThrowIfNotFound) {
        return YCPFactory.getInstance().getOrganization(ctx, orgCode, bThrowIfNotFound);
    }

    public YFS_Ship_Node getShipNode(YFSContext ctx, String shipNode) {
        return YCPFactory.getInstance().getShipNode(ctx, shipNode);
    }

    /** The calendar with the key; null when there is none. */
    public YFS_Calendar getCalendar(YFSContext ctx, String calendarKey) {
        if (calendarKey == null || calendarKey.trim().length() == 0) {
            return null;
        }
        YFS_Calendar c = calendars.get(calendarKey);
        if (c == null) {
            c = (YFS_Calendar) YCPLookup.first(ctx, YFS_CalendarDBHome.getInstance(), "CALENDAR_KEY", calendarKey.trim());
            if (c != null) {
                calendars.put(calendarKey, c);
            }
        }
        return c;
    }
}
