// Stand-in for the host platform: home of table YFS_RES_POOL_ATTR.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Res_Pool_Attr;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Res_Pool_AttrDBHome extends YFCEntityDBHome<YFS_Res_Pool_Attr, YFS_Res_Pool_Attr> {

    private static final YFS_Res_Pool_AttrDBHome instance = new YFS_Res_Pool_AttrDBHome();

    public static YFS_Res_Pool_AttrDBHome getInstance() {
        return instance;
    }

    protected YFS_Res_Pool_AttrDBHome() {
        super("YFS_RES_POOL_ATTR", new String[] { "RES_POOL_ATTR_KEY" }, YFS_Res_Pool_Attr.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Res_Pool_AttrImpl"));
    }
}
