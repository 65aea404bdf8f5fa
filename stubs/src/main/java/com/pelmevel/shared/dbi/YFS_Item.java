// Stand-in for the host platform: entity of table YFS_ITEM.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Item_Node_DefnDBHome;
import com.pelmevel.shared.dbclasses.YFS_Item_TagDBHome;
import com.pelmevel.shared.dbclasses.YFS_Kit_ItemDBHome;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YFS_Item extends YFCEntity<YFS_Item> {

    private List<YFS_Kit_Item> lKit_ItemList;

    public static String getTableCode() {
        return "YFS_ITEM";
    }

    public static YFS_Item newInstance(YFCDBContext ctx) {
        YFS_Item e = (YFS_Item) YFS_ItemDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public Double getAdvance_Notification_Time() {
        return getValue("ADVANCE_NOTIFICATION_TIME") == null ? null : getDoubleValue("ADVANCE_NOTIFICATION_TIME");
    }

    public void setAdvance_Notification_Time(Double value) {
        setValue("ADVANCE_NOTIFICATION_TIME", value);
    }

    public String getAssume_Infinite_Inventory() {
        return getStringValue("ASSUME_INFINITE_INVENTORY");
    }

    public void setAssume_Infinite_Inventory(String value) {
        setValue("ASSUME_INFINITE_INVENTORY", value);
    }

    public String getAtp_Rule() {
        return getStringValue("ATP_RULE");
    }

    public void setAtp_Rule(String value) {
        setValue("ATP_RULE", value);
    }

    public int getDefault_Expiration_Days() {
        return getIntValue("DEFAULT_EXPIRATION_DAYS");
    }

    public void setDefault_Expiration_Days(int value) {
        setValue("DEFAULT_EXPIRATION_DAYS", value);
    }

    public String getDefault_Product_Class() {
        return getStringValue("DEFAULT_PRODUCT_CLASS");
    }

    public void setDefault_Product_Class(String value) {
        setValue("DEFAULT_PRODUCT_CLASS", value);
    }

    public String getDescription() {
        return getStringValue("DESCRIPTION");
    }

    public void setDescription(String value) {
        setValue("DESCRIPTION", value);
    }

    public String getExtended_Description() {
        return getStringValue("EXTENDED_DESCRIPTION");
    }

    public void setExtended_Description(String value) {
        setValue("EXTENDED_DESCRIPTION", value);
    }

    public Double getFuture_Safety_Factor_Pct() {
        return getValue("FUTURE_SAFETY_FACTOR_PCT") == null ? null : getDoubleValue("FUTURE_SAFETY_FACTOR_PCT");
    }

    public void setFuture_Safety_Factor_Pct(Double value) {
        setValue("FUTURE_SAFETY_FACTOR_PCT", value);
    }

    public String getGlobal_Item_Id() {
        return getStringValue("GLOBAL_ITEM_ID");
    }

    public void setGlobal_Item_Id(String value) {
        setValue("GLOBAL_ITEM_ID", value);
    }

    public String getInherit_Attrs_From_Classification() {
        return getStringValue("INHERIT_ATTRS_FROM_CLASSIFICATION");
    }

    public void setInherit_Attrs_From_Classification(String value) {
        setValue("INHERIT_ATTRS_FROM_CLASSIFICATION", value);
    }

    public String getInventory_Monitor_Rule() {
        return getStringValue("INVENTORY_MONITOR_RULE");
    }

    public void setInventory_Monitor_Rule(String value) {
        setValue("INVENTORY_MONITOR_RULE", value);
    }

    public String getIs_IBA_Allowed() {
        return getStringValue("IS_IBA_ALLOWED");
    }

    public void setIs_IBA_Allowed(String value) {
        setValue("IS_IBA_ALLOWED", value);
    }

    public String getIs_Model_Item() {
        return getStringValue("IS_MODEL_ITEM");
    }

    public void setIs_Model_Item(String value) {
        setValue("IS_MODEL_ITEM", value);
    }

    public String getItem_Group_Code() {
        return getStringValue("ITEM_GROUP_CODE");
    }

    public void setItem_Group_Code(String value) {
        setValue("ITEM_GROUP_CODE", value);
    }

    public String getItem_Id() {
        return getStringValue("ITEM_ID");
    }

    public void setItem_Id(String value) {
        setValue("ITEM_ID", value);
    }

    public String getItem_Key() {
        return getStringValue("ITEM_KEY");
    }

    public void setItem_Key(String value) {
        setValue("ITEM_KEY", value);
    }

    public String getKit_Code() {
        return getStringValue("KIT_CODE");
    }

    public void setKit_Code(String value) {
        setValue("KIT_CODE", value);
    }

    public Integer getLead_Time() {
        return getValue("LEAD_TIME") == null ? null : getIntValue("LEAD_TIME");
    }

    public void setLead_Time(Integer value) {
        setValue("LEAD_TIME", value);
    }

    public String getNode_Level_Inv_Monitor_Rule() {
        return getStringValue("NODE_LEVEL_INV_MONITOR_RULE");
    }

    public void setNode_Level_Inv_Monitor_Rule(String value) {
        setValue("NODE_LEVEL_INV_MONITOR_RULE", value);
    }

    public int getNum_Secondary_Serials() {
        return getIntValue("NUM_SECONDARY_SERIALS");
    }

    public void setNum_Secondary_Serials(int value) {
        setValue("NUM_SECONDARY_SERIALS", value);
    }

    public Double getOnhand_Safety_Factor_Pct() {
        return getValue("ONHAND_SAFETY_FACTOR_PCT") == null ? null : getDoubleValue("ONHAND_SAFETY_FACTOR_PCT");
    }

    public void setOnhand_Safety_Factor_Pct(Double value) {
        setValue("ONHAND_SAFETY_FACTOR_PCT", value);
    }

    public Double getOnhand_Safety_Factor_Qty() {
        return getValue("ONHAND_SAFETY_FACTOR_QTY") == null ? null : getDoubleValue("ONHAND_SAFETY_FACTOR_QTY");
    }

    public void setOnhand_Safety_Factor_Qty(Double value) {
        setValue("ONHAND_SAFETY_FACTOR_QTY", value);
    }

    public String getOrganization_Code() {
        return getStringValue("ORGANIZATION_CODE");
    }

    public void setOrganization_Code(String value) {
        setValue("ORGANIZATION_CODE", value);
    }

    public String getPosting_Classification() {
        return getStringValue("POSTING_CLASSIFICATION");
    }

    public void setPosting_Classification(String value) {
        setValue("POSTING_CLASSIFICATION", value);
    }

    public String getPrimary_Enterprise_Code() {
        return getStringValue("PRIMARY_ENTERPRISE_CODE");
    }

    public void setPrimary_Enterprise_Code(String value) {
        setValue("PRIMARY_ENTERPRISE_CODE", value);
    }

    public String getPrimary_Supplier() {
        return getStringValue("PRIMARY_SUPPLIER");
    }

    public void setPrimary_Supplier(String value) {
        setValue("PRIMARY_SUPPLIER", value);
    }

    public String getShort_Description() {
        return getStringValue("SHORT_DESCRIPTION");
    }

    public void setShort_Description(String value) {
        setValue("SHORT_DESCRIPTION", value);
    }

    public String getTag_Control_Flag() {
        return getStringValue("TAG_CONTROL_FLAG");
    }

    public void setTag_Control_Flag(String value) {
        setValue("TAG_CONTROL_FLAG", value);
    }

    public String getTime_Sensitive() {
        return getStringValue("TIME_SENSITIVE");
    }

    public void setTime_Sensitive(String value) {
        setValue("TIME_SENSITIVE", value);
    }

    public double getUnit_Cost() {
        return getDoubleValue("UNIT_COST");
    }

    public void setUnit_Cost(double value) {
        setValue("UNIT_COST", value);
    }

    public double getUnit_Volume() {
        return getDoubleValue("UNIT_VOLUME");
    }

    public void setUnit_Volume(double value) {
        setValue("UNIT_VOLUME", value);
    }

    public String getUnit_Volume_Uom() {
        return getStringValue("UNIT_VOLUME_UOM");
    }

    public void setUnit_Volume_Uom(String value) {
        setValue("UNIT_VOLUME_UOM", value);
    }

    public double getUnit_Weight() {
        return getDoubleValue("UNIT_WEIGHT");
    }

    public void setUnit_Weight(double value) {
        setValue("UNIT_WEIGHT", value);
    }

    public String getUnit_Weight_Uom() {
        return getStringValue("UNIT_WEIGHT_UOM");
    }

    public void setUnit_Weight_Uom(String value) {
        setValue("UNIT_WEIGHT_UOM", value);
    }

    public String getUom() {
        return getStringValue("UOM");
    }

    public void setUom(String value) {
        setValue("UOM", value);
    }

    public List<YFS_Kit_Item> getKit_ItemList() {
        if (lKit_ItemList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("ITEM_KEY", "=", getStringValue("ITEM_KEY"));
            lKit_ItemList = YFS_Kit_ItemDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lKit_ItemList;
    }

    public void setKit_ItemList(List<YFS_Kit_Item> value) {
        lKit_ItemList = value;
    }

    public boolean isKit_ItemListLoaded() {
        return lKit_ItemList != null;
    }

    private Map<String, YFS_Item_Node_Defn> mItemNodeDefns = new HashMap<String, YFS_Item_Node_Defn>();
    private YFS_Item_Tag oItemTag;

    // TAG_CONTROL_FLAG: Y = always tag controlled, S = sometimes.
    public boolean isItemAlwaysTagControlled() {
        return "Y".equals(getTag_Control_Flag());
    }

    public boolean isItemSometimesTagControlled() {
        return "S".equals(getTag_Control_Flag());
    }

    // An always tag controlled item needs its tag for every transaction; a sometimes controlled one
    // only when one of its tag attributes is marked as required (01).
    public boolean isTagCaptureRequired(int iTransactionType, String sShipNode, String sDocumentType) {
        if (isItemAlwaysTagControlled()) return true;
        if (!isItemSometimesTagControlled()) return false;
        YFS_Item_Tag tag = getInventoryTagAttributes();
        if (tag == null) return false;
        for (String sName : YFS_Item_Tag.getXMLAttributeNames()) {
            if ("01".equals(tag.getAttrForXMLName(sName))) return true;
        }
        return false;
    }

    public boolean isTagCaptureRequired(int iTransactionType, YFS_Ship_Node oShipNode, String sDocumentType) {
        return isTagCaptureRequired(iTransactionType, oShipNode == null ? null : oShipNode.getShipnode_Key(), sDocumentType);
    }

    public YFS_Item_Tag getInventoryTagAttributes() {
        if (oItemTag == null && getItem_Key() != null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("ITEM_KEY", "=", getItem_Key());
            oItemTag = YFS_Item_TagDBHome.getInstance().selectWithWhere(getDBContext(), qry);
        }
        return oItemTag;
    }

    public YFS_Item_Node_Defn getItem_Node_Defn(String sNodeKey) {
        if (!mItemNodeDefns.containsKey(sNodeKey)) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("ITEM_KEY", "=", getItem_Key());
            qry.appendAND().appendString("NODE", "=", sNodeKey);
            mItemNodeDefns.put(sNodeKey, YFS_Item_Node_DefnDBHome.getInstance().selectWithWhere(getDBContext(), qry));
        }
        return mItemNodeDefns.get(sNodeKey);
    }

    public void preloadSafetFactorForItemNodeDef(Collection colNodeKeys) {
        for (Iterator i = colNodeKeys.iterator(); i.hasNext();) {
            getItem_Node_Defn((String) i.next());
        }
    }

    // The item's safety factors; the delivery method filter is not kept per item here.
    public Double getOnhand_Safety_Factor_Qty(String sAttribute, List colValues) {
        return getOnhand_Safety_Factor_Qty();
    }

    public Double getOnhand_Safety_Factor_Pct(String sAttribute, List colValues) {
        return getOnhand_Safety_Factor_Pct();
    }

    public Double getFuture_Safety_Factor_Pct(String sAttribute, List colValues) {
        return getFuture_Safety_Factor_Pct();
    }

    // Element of the item XML that holds an attribute: the model attributes sit in PrimaryInformation.
    public String getXMLGroup(String sAttribute) {
        if ("Model".equals(sAttribute) || "ModelItemUnitOfMeasure".equals(sAttribute) || "Description".equals(sAttribute)
                || "ShortDescription".equals(sAttribute) || "ExtendedDescription".equals(sAttribute)) {
            return "PrimaryInformation";
        }
        return "Item";
    }

    // Classification attributes are not kept in the stand-in database, so there is nothing to inherit.
    public void loadDataFromClassification() {
    }
}
