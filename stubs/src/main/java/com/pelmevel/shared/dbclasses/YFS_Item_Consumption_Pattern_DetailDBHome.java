// Stand-in for the host platform: home of table YFS_ITEM_CNSPTN_PTTN_DTL.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Item_Consumption_Pattern_Detail;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Item_Consumption_Pattern_DetailDBHome extends YFCEntityDBHome<YFS_Item_Consumption_Pattern_Detail, YFS_Item_Consumption_Pattern_Detail> {

    private static final YFS_Item_Consumption_Pattern_DetailDBHome instance = new YFS_Item_Consumption_Pattern_DetailDBHome();

    public static YFS_Item_Consumption_Pattern_DetailDBHome getInstance() {
        return instance;
    }

    protected YFS_Item_Consumption_Pattern_DetailDBHome() {
        super("YFS_ITEM_CNSPTN_PTTN_DTL", new String[] { "ITEM_CONSUMPTION_PATTERN_DETAIL_KEY" }, YFS_Item_Consumption_Pattern_Detail.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Item_Consumption_Pattern_DetailImpl"));
    }
}
