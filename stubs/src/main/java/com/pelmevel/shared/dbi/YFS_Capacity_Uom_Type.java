// Stand-in for the host platform: entity of table YFS_CAPACITY_UOM_TYPE.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class YFS_Capacity_Uom_Type extends YFCEntity<YFS_Capacity_Uom_Type> {

    private static final Map<String, Class> ATTRIBUTE_TYPES = new LinkedHashMap<String, Class>();

    static {
        ATTRIBUTE_TYPES.put("AdditionalStandardCapacity1UOMType", String.class);
        ATTRIBUTE_TYPES.put("AdditionalStandardCapacity2UOMType", String.class);
        ATTRIBUTE_TYPES.put("AdditionalSupplementCapacity1UOMType", String.class);
        ATTRIBUTE_TYPES.put("AdditionalSupplementCapacity2UOMType", String.class);
        ATTRIBUTE_TYPES.put("TotalStandardCapacityUOMType", String.class);
        ATTRIBUTE_TYPES.put("TotalSupplementCapacityUOMType", String.class);
    }

    public static String getTableCode() {
        return "YFS_CAPACITY_UOM_TYPE";
    }

    public static Set<String> getXMLAttributeNames() {
        return Collections.unmodifiableSet(ATTRIBUTE_TYPES.keySet());
    }

    public static Class getAttributeType(String xmlName) {
        return ATTRIBUTE_TYPES.get(xmlName);
    }

    public String getAdditional_Standard_Capacity1_Uom_Type() {
        return getStringValue("ADDITIONAL_STANDARD_CAPACITY1_UOM_TYPE");
    }

    public void setAdditional_Standard_Capacity1_Uom_Type(String value) {
        setValue("ADDITIONAL_STANDARD_CAPACITY1_UOM_TYPE", value);
    }

    public String getAdditional_Standard_Capacity2_Uom_Type() {
        return getStringValue("ADDITIONAL_STANDARD_CAPACITY2_UOM_TYPE");
    }

    public void setAdditional_Standard_Capacity2_Uom_Type(String value) {
        setValue("ADDITIONAL_STANDARD_CAPACITY2_UOM_TYPE", value);
    }

    public String getAdditional_Supplement_Capacity1_Uom_Type() {
        return getStringValue("ADDITIONAL_SUPPLEMENT_CAPACITY1_UOM_TYPE");
    }

    public void setAdditional_Supplement_Capacity1_Uom_Type(String value) {
        setValue("ADDITIONAL_SUPPLEMENT_CAPACITY1_UOM_TYPE", value);
    }

    public String getAdditional_Supplement_Capacity2_Uom_Type() {
        return getStringValue("ADDITIONAL_SUPPLEMENT_CAPACITY2_UOM_TYPE");
    }

    public void setAdditional_Supplement_Capacity2_Uom_Type(String value) {
        setValue("ADDITIONAL_SUPPLEMENT_CAPACITY2_UOM_TYPE", value);
    }

    public String getTotal_Standard_Capacity_Uom_Type() {
        return getStringValue("TOTAL_STANDARD_CAPACITY_UOM_TYPE");
    }

    public void setTotal_Standard_Capacity_Uom_Type(String value) {
        setValue("TOTAL_STANDARD_CAPACITY_UOM_TYPE", value);
    }

    public String getTotal_Supplement_Capacity_Uom_Type() {
        return getStringValue("TOTAL_SUPPLEMENT_CAPACITY_UOM_TYPE");
    }

    public void setTotal_Supplement_Capacity_Uom_Type(String value) {
        setValue("TOTAL_SUPPLEMENT_CAPACITY_UOM_TYPE", value);
    }

    // Implemented by the project's YFS_Capacity_Uom_TypeImpl, which the home creates for every row.
    public String getResPoolConsmptnDtlXMLName(String sCapacityUomType) {
        throw new UnsupportedOperationException("YFS_Capacity_Uom_TypeImpl provides getResPoolConsmptnDtlXMLName");
    }
}
