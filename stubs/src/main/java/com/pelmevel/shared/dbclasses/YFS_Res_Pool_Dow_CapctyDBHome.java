// Stand-in for the host platform: home of table YFS_RES_POOL_DOW_CAPCTY.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Res_Pool_Dow_Capcty;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Res_Pool_Dow_CapctyDBHome extends YFCEntityDBHome<YFS_Res_Pool_Dow_Capcty, YFS_Res_Pool_Dow_Capcty> {

    private static final YFS_Res_Pool_Dow_CapctyDBHome instance = new YFS_Res_Pool_Dow_CapctyDBHome();

    public static YFS_Res_Pool_Dow_CapctyDBHome getInstance() {
        return instance;
    }

    protected YFS_Res_Pool_Dow_CapctyDBHome() {
        super("YFS_RES_POOL_DOW_CAPCTY", new String[] { "RES_POOL_DOW_CAPCTY_KEY" }, YFS_Res_Pool_Dow_Capcty.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Res_Pool_Dow_CapctyImpl"));
        setXMLName("RES_POOL_STD_CAPCTY_PERD_KEY", "ResPoolStdCapacityPeriodKey");
        setXMLName("UOM", "CapacityUnitOfMeasure");
        for (String day : new String[] { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" }) {
            setXMLName(day.toUpperCase() + "_SUPPL_CAPACITY", day + "SupplementalCapacity");
        }
    }
}
