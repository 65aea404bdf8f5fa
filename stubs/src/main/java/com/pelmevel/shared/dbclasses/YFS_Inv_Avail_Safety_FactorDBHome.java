// Stand-in for the host platform: home of table YFS_INV_AVAIL_SAFETY_FACTOR.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inv_Avail_Safety_Factor;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inv_Avail_Safety_FactorDBHome extends YFCEntityDBHome<YFS_Inv_Avail_Safety_Factor, YFS_Inv_Avail_Safety_Factor> {

    private static final YFS_Inv_Avail_Safety_FactorDBHome instance = new YFS_Inv_Avail_Safety_FactorDBHome();

    public static YFS_Inv_Avail_Safety_FactorDBHome getInstance() {
        return instance;
    }

    protected YFS_Inv_Avail_Safety_FactorDBHome() {
        super("YFS_INV_AVAIL_SAFETY_FACTOR", new String[] { "INV_AVAIL_SAFETY_FACTOR_KEY" }, YFS_Inv_Avail_Safety_Factor.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inv_Avail_Safety_FactorImpl"));
    }
}
