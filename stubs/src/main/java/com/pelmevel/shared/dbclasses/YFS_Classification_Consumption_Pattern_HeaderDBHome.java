// Stand-in for the host platform: home of table YFS_CLSSFTN_CNSPTN_PTTN_HDR.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Classification_Consumption_Pattern_Header;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Classification_Consumption_Pattern_HeaderDBHome extends YFCEntityDBHome<YFS_Classification_Consumption_Pattern_Header, YFS_Classification_Consumption_Pattern_Header> {

    private static final YFS_Classification_Consumption_Pattern_HeaderDBHome instance = new YFS_Classification_Consumption_Pattern_HeaderDBHome();

    public static YFS_Classification_Consumption_Pattern_HeaderDBHome getInstance() {
        return instance;
    }

    protected YFS_Classification_Consumption_Pattern_HeaderDBHome() {
        super("YFS_CLSSFTN_CNSPTN_PTTN_HDR", new String[] { "CLSSFTN_CNSPTN_PTTN_HDR_KEY" }, YFS_Classification_Consumption_Pattern_Header.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Classification_Consumption_Pattern_HeaderImpl"));
    }
}
