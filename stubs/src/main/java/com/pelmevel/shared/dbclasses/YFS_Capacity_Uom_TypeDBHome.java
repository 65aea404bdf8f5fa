// Stand-in for the host platform: home of table YFS_CAPACITY_UOM_TYPE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Capacity_Uom_Type;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Capacity_Uom_TypeDBHome extends YFCEntityDBHome<YFS_Capacity_Uom_Type, YFS_Capacity_Uom_Type> {

    private static final YFS_Capacity_Uom_TypeDBHome instance = new YFS_Capacity_Uom_TypeDBHome();

    public static YFS_Capacity_Uom_TypeDBHome getInstance() {
        return instance;
    }

    protected YFS_Capacity_Uom_TypeDBHome() {
        super("YFS_CAPACITY_UOM_TYPE", new String[] { "CAPACITY_UOM_TYPE_KEY" }, YFS_Capacity_Uom_Type.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Capacity_Uom_TypeImpl"));
    }
}
