// Stand-in for the host platform: entity of table YFS_INVENTORY_TAG.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class YFS_Inventory_Tag extends YFCEntity<YFS_Inventory_Tag> {

    private YFS_Inventory_Item oInventory_Item;

    private static final Map<String, Class> ATTRIBUTE_TYPES = new LinkedHashMap<String, Class>();

    static {
        ATTRIBUTE_TYPES.put("BatchNo", String.class);
        ATTRIBUTE_TYPES.put("InventoryItemKey", String.class);
        ATTRIBUTE_TYPES.put("InventoryTagKey", String.class);
        ATTRIBUTE_TYPES.put("LotAttribute1", String.class);
        ATTRIBUTE_TYPES.put("LotAttribute2", String.class);
        ATTRIBUTE_TYPES.put("LotAttribute3", String.class);
        ATTRIBUTE_TYPES.put("LotKeyReference", String.class);
        ATTRIBUTE_TYPES.put("LotManufactureDate", YDate.class);
        ATTRIBUTE_TYPES.put("LotNumber", String.class);
        ATTRIBUTE_TYPES.put("RevisionNo", String.class);
        ATTRIBUTE_TYPES.put("TagNumber", String.class);
        ATTRIBUTE_TYPES.put("TotalDemand", Double.class);
        ATTRIBUTE_TYPES.put("TotalOnhandSupply", Double.class);
        ATTRIBUTE_TYPES.put("TotalOtherSupply", Double.class);
    }

    public static String getTableCode() {
        return "YFS_INVENTORY_TAG";
    }

    public static Set<String> getXMLAttributeNames() {
        return Collections.unmodifiableSet(ATTRIBUTE_TYPES.keySet());
    }

    public static Class getAttributeType(String xmlName) {
        return ATTRIBUTE_TYPES.get(xmlName);
    }

    // Attributes of a child element of the entity XML: the stand-in entity has none.
    public static Set<String> getXMLAttributeNames(String xmlGroup) {
        return Collections.emptySet();
    }

    public static YFS_Inventory_Tag newInstance(YFCDBContext ctx) {
        YFS_Inventory_Tag e = (YFS_Inventory_Tag) YFS_Inventory_TagDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getBatch_No() {
        return getStringValue("BATCH_NO");
    }

    public void setBatch_No(String value) {
        setValue("BATCH_NO", value);
    }

    public YFS_Inventory_Item getInventory_Item() {
        if (oInventory_Item == null && getStringValue("INVENTORY_ITEM_KEY") != null) {
            oInventory_Item = YFS_Inventory_ItemDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("INVENTORY_ITEM_KEY"));
        }
        return oInventory_Item;
    }

    public void setInventory_Item(YFS_Inventory_Item value) {
        oInventory_Item = value;
    }

    public boolean isInventory_ItemLoaded() {
        return oInventory_Item != null;
    }

    public String getInventory_Item_Key() {
        return getStringValue("INVENTORY_ITEM_KEY");
    }

    public void setInventory_Item_Key(String value) {
        setValue("INVENTORY_ITEM_KEY", value);
    }

    public String getInventory_Tag_Key() {
        return getStringValue("INVENTORY_TAG_KEY");
    }

    public void setInventory_Tag_Key(String value) {
        setValue("INVENTORY_TAG_KEY", value);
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

    public YDate getLot_Manufacture_Date() {
        return getDateValue("LOT_MANUFACTURE_DATE");
    }

    public void setLot_Manufacture_Date(YDate value) {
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

    public String getTag_Number() {
        return getStringValue("TAG_NUMBER");
    }

    public void setTag_Number(String value) {
        setValue("TAG_NUMBER", value);
    }

    public double getTotal_Demand() {
        return getDoubleValue("TOTAL_DEMAND");
    }

    public void setTotal_Demand(double value) {
        setValue("TOTAL_DEMAND", value);
    }

    public double getTotal_Onhand_Supply() {
        return getDoubleValue("TOTAL_ONHAND_SUPPLY");
    }

    public void setTotal_Onhand_Supply(double value) {
        setValue("TOTAL_ONHAND_SUPPLY", value);
    }

    public double getTotal_Other_Supply() {
        return getDoubleValue("TOTAL_OTHER_SUPPLY");
    }

    public void setTotal_Other_Supply(double value) {
        setValue("TOTAL_OTHER_SUPPLY", value);
    }

    // Implemented by the project's YFS_Inventory_TagImpl, which the home creates for every row.
    public boolean areAllAttributesEmpty() {
        throw new UnsupportedOperationException("YFS_Inventory_TagImpl provides areAllAttributesEmpty");
    }

    public boolean matchesFilterCriteria(YFS_Inventory_Tag oMatchToTag) {
        throw new UnsupportedOperationException("YFS_Inventory_TagImpl provides matchesFilterCriteria");
    }

    public boolean matchesPartialFilterCriteria(YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Tag oMatchToTag) {
        throw new UnsupportedOperationException("YFS_Inventory_TagImpl provides matchesPartialFilterCriteria");
    }
}
