// Stand-in for the host platform: entity of table YFS_RES_POOL_ITEM.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Res_Pool_Item extends YFCEntity<YFS_Res_Pool_Item> {

    private YFS_Res_Pool oResourcePool;

    public static String getTableCode() {
        return "YFS_RES_POOL_ITEM";
    }

    public String getDescription() {
        return getStringValue("DESCRIPTION");
    }

    public void setDescription(String value) {
        setValue("DESCRIPTION", value);
    }

    public String getItem_Id() {
        return getStringValue("ITEM_ID");
    }

    public void setItem_Id(String value) {
        setValue("ITEM_ID", value);
    }

    public String getResource_Pool_Key() {
        return getStringValue("RESOURCE_POOL_KEY");
    }

    public void setResource_Pool_Key(String value) {
        setValue("RESOURCE_POOL_KEY", value);
    }

    public String getShort_Description() {
        return getStringValue("SHORT_DESCRIPTION");
    }

    public void setShort_Description(String value) {
        setValue("SHORT_DESCRIPTION", value);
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
