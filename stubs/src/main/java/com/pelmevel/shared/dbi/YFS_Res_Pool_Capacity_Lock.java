// Stand-in for the host platform: entity of table YFS_RES_POOL_CAPACITY_LOCK.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Capacity_LockDBHome;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Res_Pool_Capacity_Lock extends YFCEntity<YFS_Res_Pool_Capacity_Lock> {

    public static String getTableCode() {
        return "YFS_RES_POOL_CAPACITY_LOCK";
    }

    public static YFS_Res_Pool_Capacity_Lock newInstance(YFCDBContext ctx) {
        YFS_Res_Pool_Capacity_Lock e = (YFS_Res_Pool_Capacity_Lock) YFS_Res_Pool_Capacity_LockDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public YDate getAvailable_Date() {
        return getDateValue("AVAILABLE_DATE");
    }

    public void setAvailable_Date(YDate value) {
        setValue("AVAILABLE_DATE", value);
    }

    public String getRes_Pool_Capacity_Lock_Key() {
        return getStringValue("RES_POOL_CAPACITY_LOCK_KEY");
    }

    public void setRes_Pool_Capacity_Lock_Key(String value) {
        setValue("RES_POOL_CAPACITY_LOCK_KEY", value);
    }

    public String getResource_Pool_Key() {
        return getStringValue("RESOURCE_POOL_KEY");
    }

    public void setResource_Pool_Key(String value) {
        setValue("RESOURCE_POOL_KEY", value);
    }

    public YTime getStart_Time() {
        String s = getStringValue("START_TIME");
        return s == null ? null : YTime.getYTime(s);
    }

    public void setStart_Time(YTime value) {
        setValue("START_TIME", value == null ? null : value.getString());
    }
}
