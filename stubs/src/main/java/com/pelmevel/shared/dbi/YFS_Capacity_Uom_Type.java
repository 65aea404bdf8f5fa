// Stand-in for the host platform: entity of table YFS_CAPACITY_UOM_TYPE.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Capacity_Uom_Type extends YFCEntity<YFS_Capacity_Uom_Type> {

    public static String getTableCode() {
        return "YFS_CAPACITY_UOM_TYPE";
    }

    public String getResPoolConsmptnDtlXMLName(String sCapacityUomType) {
        throw new UnsupportedOperationException("YFS_Capacity_Uom_TypeImpl provides getResPoolConsmptnDtlXMLName");
    }
}
