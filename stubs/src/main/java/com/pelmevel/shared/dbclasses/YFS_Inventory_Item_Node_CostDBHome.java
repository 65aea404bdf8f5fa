// Stand-in for the host platform: home of table YFS_INVENTORY_ITEM_NOD_COST.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Item_Node_Cost;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_Item_Node_CostDBHome extends YFCEntityDBHome<YFS_Inventory_Item_Node_Cost, YFS_Inventory_Item_Node_Cost> {

    private static final YFS_Inventory_Item_Node_CostDBHome instance = new YFS_Inventory_Item_Node_CostDBHome();

    public static YFS_Inventory_Item_Node_CostDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_Item_Node_CostDBHome() {
        super("YFS_INVENTORY_ITEM_NOD_COST", new String[] { "INVENTORY_ITEM_NODE_COST_KEY" }, YFS_Inventory_Item_Node_Cost.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_Item_Node_CostImpl"));
    }
}
