// Stand-in for the host platform: entity of table YFS_INVENTORY_CONSIDERATIONS.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Considerations;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Inventory_ConsiderationsBase extends YFCEntity<YFS_Inventory_Considerations> {

    public static String getTableCode() {
        return "YFS_INVENTORY_CONSIDERATIONS";
    }

    public String getDemand_Type() {
        return getStringValue("DEMAND_TYPE");
    }

    public void setDemand_Type(String value) {
        setValue("DEMAND_TYPE", value);
    }

    public String getSupply_Type() {
        return getStringValue("SUPPLY_TYPE");
    }

    public void setSupply_Type(String value) {
        setValue("SUPPLY_TYPE", value);
    }
}
