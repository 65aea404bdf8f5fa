// Stand-in for the host platform: entity of table YFS_RES_POOL_REGION.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_RegionDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Res_Pool_Region extends YFCEntity<YFS_Res_Pool_Region> {

    private YFS_Region oRegion;
    private YFS_Res_Pool oResourcePool;

    public static String getTableCode() {
        return "YFS_RES_POOL_REGION";
    }

    public YTime getEnd_Time() {
        String s = getStringValue("END_TIME");
        return s == null ? null : YTime.getYTime(s);
    }

    public void setEnd_Time(YTime value) {
        setValue("END_TIME", value == null ? null : value.getString());
    }

    public String getFriday_Valid() {
        return getStringValue("FRIDAY_VALID");
    }

    public void setFriday_Valid(String value) {
        setValue("FRIDAY_VALID", value);
    }

    public String getMonday_Valid() {
        return getStringValue("MONDAY_VALID");
    }

    public void setMonday_Valid(String value) {
        setValue("MONDAY_VALID", value);
    }

    public long getPriority() {
        return getLongValue("PRIORITY");
    }

    public void setPriority(long value) {
        setValue("PRIORITY", value);
    }

    public YFS_Region getRegion() {
        if (oRegion == null && getStringValue("REGION_KEY") != null) {
            oRegion = YFS_RegionDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("REGION_KEY"));
        }
        return oRegion;
    }

    public void setRegion(YFS_Region value) {
        oRegion = value;
    }

    public boolean isRegionLoaded() {
        return oRegion != null;
    }

    public String getRegion_Key() {
        return getStringValue("REGION_KEY");
    }

    public void setRegion_Key(String value) {
        setValue("REGION_KEY", value);
    }

    public String getSaturday_Valid() {
        return getStringValue("SATURDAY_VALID");
    }

    public void setSaturday_Valid(String value) {
        setValue("SATURDAY_VALID", value);
    }

    public YTime getStart_Time() {
        String s = getStringValue("START_TIME");
        return s == null ? null : YTime.getYTime(s);
    }

    public void setStart_Time(YTime value) {
        setValue("START_TIME", value == null ? null : value.getString());
    }

    public String getSunday_Valid() {
        return getStringValue("SUNDAY_VALID");
    }

    public void setSunday_Valid(String value) {
        setValue("SUNDAY_VALID", value);
    }

    public String getThursday_Valid() {
        return getStringValue("THURSDAY_VALID");
    }

    public void setThursday_Valid(String value) {
        setValue("THURSDAY_VALID", value);
    }

    public String getTuesday_Valid() {
        return getStringValue("TUESDAY_VALID");
    }

    public void setTuesday_Valid(String value) {
        setValue("TUESDAY_VALID", value);
    }

    public String getWednesday_Valid() {
        return getStringValue("WEDNESDAY_VALID");
    }

    public void setWednesday_Valid(String value) {
        setValue("WEDNESDAY_VALID", value);
    }

    public YFS_Res_Pool getResourcePool() {
        if (oResourcePool == null && getStringValue("RESOURCE_POOL_KEY") != null) {
            oResourcePool = YFS_Res_PoolDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("RESOURCE_POOL_KEY"));
        }
        return oResourcePool;
    }

    public void setResourcePool(YFS_Res_Pool value) {
        oResourcePool = value;
    }

    public boolean isResourcePoolLoaded() {
        return oResourcePool != null;
    }
}
