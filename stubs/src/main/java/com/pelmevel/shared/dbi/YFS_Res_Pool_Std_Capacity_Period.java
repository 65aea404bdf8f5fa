// Stand-in for the host platform: entity of table YFS_RES_POOL_STD_CAPACITY_PERIOD.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Dow_CapctyDBHome;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.List;

public class YFS_Res_Pool_Std_Capacity_Period extends YFCEntity<YFS_Res_Pool_Std_Capacity_Period> {

    private YFS_Res_Pool oResourcePool;
    private List<YFS_Res_Pool_Dow_Capcty> lCapacityPerSlotList;

    public static String getTableCode() {
        return "YFS_RES_POOL_STD_CAPACITY_PERIOD";
    }

    public YDate getEffective_End_Date() {
        return getDateValue("EFFECTIVE_TO_DATE");
    }

    public void setEffective_End_Date(YDate value) {
        setValue("EFFECTIVE_TO_DATE", value);
    }

    public YDate getEffective_Start_Date() {
        return getDateValue("EFFECTIVE_START_DATE");
    }

    public void setEffective_Start_Date(YDate value) {
        setValue("EFFECTIVE_START_DATE", value);
    }

    public String getRes_Pool_Std_Capacity_Period_Key() {
        return getStringValue("RES_POOL_STD_CAPCTY_PERD_KEY");
    }

    public void setRes_Pool_Std_Capacity_Period_Key(String value) {
        setValue("RES_POOL_STD_CAPCTY_PERD_KEY", value);
    }

    public String getResource_Pool_Key() {
        return getStringValue("RESOURCE_POOL_KEY");
    }

    public void setResource_Pool_Key(String value) {
        setValue("RESOURCE_POOL_KEY", value);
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

    public List<YFS_Res_Pool_Dow_Capcty> getCapacityPerSlotList() {
        if (lCapacityPerSlotList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("RES_POOL_STD_CAPCTY_PERD_KEY", "=", getStringValue("RES_POOL_STD_CAPCTY_PERD_KEY"));
            lCapacityPerSlotList = YFS_Res_Pool_Dow_CapctyDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lCapacityPerSlotList;
    }

    public void setCapacityPerSlotList(List<YFS_Res_Pool_Dow_Capcty> value) {
        lCapacityPerSlotList = value;
    }

    public boolean isCapacityPerSlotListLoaded() {
        return lCapacityPerSlotList != null;
    }
}
