// Stand-in for the host platform: home of table YFS_INV_NODE_TYPE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inv_Node_Type;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inv_Node_TypeDBHome extends YFCEntityDBHome<YFS_Inv_Node_Type, YFS_Inv_Node_Type> {

    private static final YFS_Inv_Node_TypeDBHome instance = new YFS_Inv_Node_TypeDBHome();

    public static YFS_Inv_Node_TypeDBHome getInstance() {
        return instance;
    }

    protected YFS_Inv_Node_TypeDBHome() {
        super("YFS_INV_NODE_TYPE", new String[] { "INV_NODE_TYPE_KEY" }, YFS_Inv_Node_Type.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inv_Node_TypeImpl"));
    }
}
