// Stand-in for the host platform: entity of table YFS_RES_POOL_SECONDARY_UOM.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Res_Pool_Secondary_Uom extends YFCEntity<YFS_Res_Pool_Secondary_Uom> {

    private YFS_Res_Pool oResourcePool;

    public static String getTableCode() {
        return "YFS_RES_POOL_SECONDARY_UOM";
    }

    public String getUom() {
        return getStringValue("UOM");
    }

    public void setUom(String value) {
        setValue("UOM", value);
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

    // Implemented by the project's YFS_Res_Pool_Secondary_UomImpl, which the home creates for every row.
    public String getConsmptnXMLNameForUOM() {
        throw new UnsupportedOperationException("YFS_Res_Pool_Secondary_UomImpl provides getConsmptnXMLNameForUOM");
    }
}
