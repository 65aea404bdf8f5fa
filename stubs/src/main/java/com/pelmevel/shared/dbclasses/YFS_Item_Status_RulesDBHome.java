// Stand-in for the host platform: home of table YFS_ITEM_STATUS_RULES.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Item_Status_Rules;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Item_Status_RulesDBHome extends YFCEntityDBHome<YFS_Item_Status_Rules, YFS_Item_Status_Rules> {

    private static final YFS_Item_Status_RulesDBHome instance = new YFS_Item_Status_RulesDBHome();

    public static YFS_Item_Status_RulesDBHome getInstance() {
        return instance;
    }

    protected YFS_Item_Status_RulesDBHome() {
        super("YFS_ITEM_STATUS_RULES", new String[] { "RULE_KEY" }, YFS_Item_Status_Rules.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Item_Status_RulesImpl"));
        setXMLName("ITEM_ID", "ItemId");
        setUniqueKeyColumns("OWNER_KEY", "SHIPNODE_KEY", "ITEM_ID");
    }
}
