// Stand-in for the host platform: entity of table YFS_RES_POOL_ATTR.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Res_Pool_Attr extends YFCEntity<YFS_Res_Pool_Attr> {

    private YFS_Res_Pool oResourcePool;

    public static String getTableCode() {
        return "YFS_RES_POOL_ATTR";
    }

    public String getAttribute_Name() {
        return getStringValue("ATTRIBUTE_NAME");
    }

    public void setAttribute_Name(String value) {
        setValue("ATTRIBUTE_NAME", value);
    }

    public String getAttribute_Value() {
        return getStringValue("ATTRIBUTE_VALUE");
    }

    public void setAttribute_Value(String value) {
        setValue("ATTRIBUTE_VALUE", value);
    }

    public YFS_Res_Pool getResourcePool() {
        if (oResourcePool == null && getStringValue("RESOURCE_POOL_KEY") != null) {
            oResourcePool = YFS_Res_PoolDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("RESOURCE_POOL_KEY"));
        }
        return oResourcePool;
    }

    public void setResourcePool(YFS_Res_Pool value) {
        oResourcePool = value;
    }

    public boolean isResourcePoolLoaded() {
        return oResourcePool != null;
    }
}
