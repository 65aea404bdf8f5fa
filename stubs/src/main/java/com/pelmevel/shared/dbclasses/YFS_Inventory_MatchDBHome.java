// Stand-in for the host platform: home of table YFS_INVENTORY_MATCH.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Match;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_MatchDBHome extends YFCEntityDBHome<YFS_Inventory_Match, YFS_Inventory_Match> {

    private static final YFS_Inventory_MatchDBHome instance = new YFS_Inventory_MatchDBHome();

    public static YFS_Inventory_MatchDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_MatchDBHome() {
        super("YFS_INVENTORY_MATCH", new String[] { "INVENTORY_MATCH_KEY" }, YFS_Inventory_Match.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_MatchImpl"));
    }
}
