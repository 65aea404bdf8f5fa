// Stand-in for the host platform: home of table YFS_ITEM_CNSPTN_PTTN_HDR.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Item_Consumption_Pattern_Header;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Item_Consumption_Pattern_HeaderDBHome extends YFCEntityDBHome<YFS_Item_Consumption_Pattern_Header, YFS_Item_Consumption_Pattern_Header> {

    private static final YFS_Item_Consumption_Pattern_HeaderDBHome instance = new YFS_Item_Consumption_Pattern_HeaderDBHome();

    public static YFS_Item_Consumption_Pattern_HeaderDBHome getInstance() {
        return instance;
    }

    protected YFS_Item_Consumption_Pattern_HeaderDBHome() {
        super("YFS_ITEM_CNSPTN_PTTN_HDR", new String[] { "ITEM_CNSPTN_PTTN_HDR_KEY" }, YFS_Item_Consumption_Pattern_Header.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Item_Consumption_Pattern_HeaderImpl"));
    }
}
