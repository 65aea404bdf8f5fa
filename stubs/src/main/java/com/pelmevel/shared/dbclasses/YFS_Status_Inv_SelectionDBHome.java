// Stand-in for the host platform: home of table YFS_STATUS_INV_SELECTION.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Status_Inv_Selection;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Status_Inv_SelectionDBHome extends YFCEntityDBHome<YFS_Status_Inv_Selection, YFS_Status_Inv_Selection> {

    private static final YFS_Status_Inv_SelectionDBHome instance = new YFS_Status_Inv_SelectionDBHome();

    public static YFS_Status_Inv_SelectionDBHome getInstance() {
        return instance;
    }

    protected YFS_Status_Inv_SelectionDBHome() {
        super("YFS_STATUS_INV_SELECTION", new String[] { "STATUS_INV_SELECTION_KEY" }, YFS_Status_Inv_Selection.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Status_Inv_SelectionImpl"));
    }
}
