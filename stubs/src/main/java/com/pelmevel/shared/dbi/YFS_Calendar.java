// Stand-in for the host platform: entity of table YFS_CALENDAR.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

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

    public String getOrganization_Code() {
        return getStringValue("ORGANIZATION_CODE");
    }

    public void setOrganization_Code(String value) {
        setValue("ORGANIZATION_CODE", value);
    }
}
