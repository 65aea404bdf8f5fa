// Stand-in for the host platform: home of table YFS_RES_POOL_STD_CAPACITY_PERIOD.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Res_Pool_Std_Capacity_Period;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Res_Pool_Std_Capacity_PeriodDBHome extends YFCEntityDBHome<YFS_Res_Pool_Std_Capacity_Period, YFS_Res_Pool_Std_Capacity_Period> {

    private static final YFS_Res_Pool_Std_Capacity_PeriodDBHome instance = new YFS_Res_Pool_Std_Capacity_PeriodDBHome();

    public static YFS_Res_Pool_Std_Capacity_PeriodDBHome getInstance() {
        return instance;
    }

    protected YFS_Res_Pool_Std_Capacity_PeriodDBHome() {
        super("YFS_RES_POOL_STD_CAPACITY_PERIOD", new String[] { "RES_POOL_STD_CAPCTY_PERD_KEY" }, YFS_Res_Pool_Std_Capacity_Period.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Res_Pool_Std_Capacity_PeriodImpl"));
        setXMLName("RES_POOL_STD_CAPCTY_PERD_KEY", "ResPoolStdCapacityPeriodKey");
        setXMLName("EFFECTIVE_TO_DATE", "EffectiveEndDate");
    }
}
