// Stand-in for the host platform: home of table YFS_INVENTORY_NODE_CONTROL.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_Node_ControlDBHome extends YFCEntityDBHome<YFS_Inventory_Node_Control, YFS_Inventory_Node_Control> {

    private static final YFS_Inventory_Node_ControlDBHome instance = new YFS_Inventory_Node_ControlDBHome();

    public static YFS_Inventory_Node_ControlDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_Node_ControlDBHome() {
        super("YFS_INVENTORY_NODE_CONTROL", new String[] { "INVENTORY_NODE_CONTROL_KEY" }, YFS_Inventory_Node_Control.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_Node_ControlImpl"));
        setXMLName("INV_PIC_INCORRECT_TILL_DATE", "InvPictureIncorrectTillDate");
        setXMLName("NODE_KEY", "Node");
        setUniqueKeyColumns("ORGANIZATION_CODE", "NODE_KEY", "ITEM_ID", "UOM", "PRODUCT_CLASS", "NODE_CONTROL_TYPE");
    }
}
