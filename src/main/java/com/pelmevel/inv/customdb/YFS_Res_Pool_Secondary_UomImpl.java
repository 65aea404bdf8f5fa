package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Capacity_Uom_Type;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Secondary_Uom;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.uom.UOMHelper;

/**
 * Secondary UOM of a resource pool, mapped to the consumption detail XML name for its UOM type.
 */
public class YFS_Res_Pool_Secondary_UomImpl extends YFS_Res_Pool_Secondary_Uom {
    @Override
    public String getConsmptnXMLNameForUOM() {
        // Call the UOMHelper's getUOMTypeForUOM API.
        UOMHelper oUomHelper = new UOMHelper();

        // Pass the context as this would go and hit the DB to get the UOM type for the given UOM.
        YFS_Capacity_Uom_Type oCapUomType = getResourcePool().getCapacityAndUOMTypeMappingRecord();

        // The UOM type is resolved through the database and then mapped using the pool's capacity
        // and UOM type record.
        return oCapUomType.getResPoolConsmptnDtlXMLName(oUomHelper.getUOMTypeForUOM((YFSContext) getDBContext(),
                getUom()));
    }
}
