// Stand-in for the host platform: entity of table YFS_ITEM_TAG.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class YFS_Item_Tag extends YFCEntity<YFS_Item_Tag> {

    private static final Map<String, Class> ATTRIBUTE_TYPES = new LinkedHashMap<String, Class>();

    static {
        ATTRIBUTE_TYPES.put("BatchNo", String.class);
        ATTRIBUTE_TYPES.put("ItemKey", String.class);
        ATTRIBUTE_TYPES.put("LotAttribute1", String.class);
        ATTRIBUTE_TYPES.put("LotAttribute2", String.class);
        ATTRIBUTE_TYPES.put("LotAttribute3", String.class);
        ATTRIBUTE_TYPES.put("LotKeyReference", String.class);
        ATTRIBUTE_TYPES.put("LotManufactureDate", String.class);
        ATTRIBUTE_TYPES.put("LotNumber", String.class);
        ATTRIBUTE_TYPES.put("RevisionNo", String.class);
    }

    public static String getTableCode() {
        return "YFS_ITEM_TAG";
    }

    public static Set<String> getXMLAttributeNames() {
        return Collections.unmodifiableSet(ATTRIBUTE_TYPES.keySet());
    }

    public static Class getAttributeType(String xmlName) {
        return ATTRIBUTE_TYPES.get(xmlName);
    }

    // Extended (Extn) attributes: the stand-in table has no extension columns.
    public static Set<String> getXMLExtendedAttributeNames() {
        return Collections.emptySet();
    }

    public String getBatch_No() {
        return getStringValue("BATCH_NO");
    }

    public void setBatch_No(String value) {
        setValue("BATCH_NO", value);
    }

    public String getItem_Key() {
        return getStringValue("ITEM_KEY");
    }

    public void setItem_Key(String value) {
        setValue("ITEM_KEY", value);
    }

    public String getLot_Attribute1() {
        return getStringValue("LOT_ATTRIBUTE1");
    }

    public void setLot_Attribute1(String value) {
        setValue("LOT_ATTRIBUTE1", value);
    }

    public String getLot_Attribute2() {
        return getStringValue("LOT_ATTRIBUTE2");
    }

    public void setLot_Attribute2(String value) {
        setValue("LOT_ATTRIBUTE2", value);
    }

    public String getLot_Attribute3() {
        return getStringValue("LOT_ATTRIBUTE3");
    }

    public void setLot_Attribute3(String value) {
        setValue("LOT_ATTRIBUTE3", value);
    }

    public String getLot_Key_Reference() {
        return getStringValue("LOT_KEY_REFERENCE");
    }

    public void setLot_Key_Reference(String value) {
        setValue("LOT_KEY_REFERENCE", value);
    }

    public String getLot_Manufacture_Date() {
        return getStringValue("LOT_MANUFACTURE_DATE");
    }

    public void setLot_Manufacture_Date(String value) {
        setValue("LOT_MANUFACTURE_DATE", value);
    }

    public String getLot_Number() {
        return getStringValue("LOT_NUMBER");
    }

    public void setLot_Number(String value) {
        setValue("LOT_NUMBER", value);
    }

    public String getRevision_No() {
        return getStringValue("REVISION_NO");
    }

    public void setRevision_No(String value) {
        setValue("REVISION_NO", value);
    }
}
