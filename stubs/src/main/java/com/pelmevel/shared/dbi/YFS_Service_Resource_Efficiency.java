// Stand-in for the host platform: entity of table YFS_SERVICE_RESOURCE_EFFICIENCY.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Service_Resource_Efficiency extends YFCEntity<YFS_Service_Resource_Efficiency> {

    public static String getTableCode() {
        return "YFS_SERVICE_RESOURCE_EFFICIENCY";
    }

    public Double getEfficiency_Percentage() {
        return getValue("EFFICIENCY_PERCENTAGE") == null ? null : getDoubleValue("EFFICIENCY_PERCENTAGE");
    }

    public void setEfficiency_Percentage(Double value) {
        setValue("EFFICIENCY_PERCENTAGE", value);
    }

    public String getResource_Pool_Key() {
        return getStringValue("RESOURCE_POOL_KEY");
    }

    public void setResource_Pool_Key(String value) {
        setValue("RESOURCE_POOL_KEY", value);
    }
}
