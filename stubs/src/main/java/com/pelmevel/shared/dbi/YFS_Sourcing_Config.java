// Stand-in for the host platform: entity of table YFS_SOURCING_CONFIG.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Sourcing_Config extends YFCEntity<YFS_Sourcing_Config> {

    public static String getTableCode() {
        return "YFS_SOURCING_CONFIG";
    }

    public Double getHours_Of_Supply_Cost_Factor() {
        return getValue("HOURS_OF_SUPPLY_COST_FACTOR") == null ? null : getDoubleValue("HOURS_OF_SUPPLY_COST_FACTOR");
    }

    public void setHours_Of_Supply_Cost_Factor(Double value) {
        setValue("HOURS_OF_SUPPLY_COST_FACTOR", value);
    }

    public String getIs_Smart_Sourcing_Allowed() {
        return getStringValue("IS_SMART_SOURCING_ALLOWED");
    }

    public void setIs_Smart_Sourcing_Allowed(String value) {
        setValue("IS_SMART_SOURCING_ALLOWED", value);
    }

    public String getUse_Landed_Cost() {
        return getStringValue("USE_LANDED_COST");
    }

    public void setUse_Landed_Cost(String value) {
        setValue("USE_LANDED_COST", value);
    }
}
