// Stand-in for the host platform: entity of table YFS_INVENTORY_AUDIT.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_AuditDBHome;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.Collections;
import java.util.Set;

public class YFS_Inventory_Audit extends YFCEntity<YFS_Inventory_Audit> {

    public static String getTableCode() {
        return "YFS_INVENTORY_AUDIT";
    }

    // Extended (Extn) attributes: the stand-in table has no extension columns.
    public static Set<String> getXMLExtendedAttributeNames() {
        return Collections.emptySet();
    }

    public static YFS_Inventory_Audit newInstance(YFCDBContext ctx) {
        YFS_Inventory_Audit e = (YFS_Inventory_Audit) YFS_Inventory_AuditDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getAccount_No() {
        return getStringValue("ACCOUNT_NO");
    }

    public void setAccount_No(String value) {
        setValue("ACCOUNT_NO", value);
    }

    public String getBatch_No() {
        return getStringValue("BATCH_NO");
    }

    public void setBatch_No(String value) {
        setValue("BATCH_NO", value);
    }

    public String getCost_Currency() {
        return getStringValue("COST_CURRENCY");
    }

    public void setCost_Currency(String value) {
        setValue("COST_CURRENCY", value);
    }

    public String getInventory_Audit_Key() {
        return getStringValue("INVENTORY_AUDIT_KEY");
    }

    public void setInventory_Audit_Key(String value) {
        setValue("INVENTORY_AUDIT_KEY", value);
    }

    public String getInventory_Item_Key() {
        return getStringValue("INVENTORY_ITEM_KEY");
    }

    public void setInventory_Item_Key(String value) {
        setValue("INVENTORY_ITEM_KEY", value);
    }

    public String getItem() {
        return getStringValue("ITEM");
    }

    public void setItem(String value) {
        setValue("ITEM", value);
    }

    public String getLot_Number() {
        return getStringValue("LOT_NUMBER");
    }

    public void setLot_Number(String value) {
        setValue("LOT_NUMBER", value);
    }

    public YTimestamp getModifyts() {
        return getTimestampValue("MODIFYTS");
    }

    public void setModifyts(YTimestamp value) {
        setValue("MODIFYTS", value);
    }

    public double getOn_Hand_Qty() {
        return getDoubleValue("ON_HAND_QTY");
    }

    public void setOn_Hand_Qty(double value) {
        setValue("ON_HAND_QTY", value);
    }

    public String getOrganization_Code() {
        return getStringValue("ORGANIZATION_CODE");
    }

    public void setOrganization_Code(String value) {
        setValue("ORGANIZATION_CODE", value);
    }

    public String getProduct_Class() {
        return getStringValue("PRODUCT_CLASS");
    }

    public void setProduct_Class(String value) {
        setValue("PRODUCT_CLASS", value);
    }

    public double getQuantity() {
        return getDoubleValue("QUANTITY");
    }

    public void setQuantity(double value) {
        setValue("QUANTITY", value);
    }

    public String getReason_Code() {
        return getStringValue("REASON_CODE");
    }

    public void setReason_Code(String value) {
        setValue("REASON_CODE", value);
    }

    public String getReason_Text() {
        return getStringValue("REASON_TEXT");
    }

    public void setReason_Text(String value) {
        setValue("REASON_TEXT", value);
    }

    public String getReference_1() {
        return getStringValue("REFERENCE_1");
    }

    public void setReference_1(String value) {
        setValue("REFERENCE_1", value);
    }

    public String getReference_2() {
        return getStringValue("REFERENCE_2");
    }

    public void setReference_2(String value) {
        setValue("REFERENCE_2", value);
    }

    public String getReference_3() {
        return getStringValue("REFERENCE_3");
    }

    public void setReference_3(String value) {
        setValue("REFERENCE_3", value);
    }

    public String getReference_4() {
        return getStringValue("REFERENCE_4");
    }

    public void setReference_4(String value) {
        setValue("REFERENCE_4", value);
    }

    public String getReference_5() {
        return getStringValue("REFERENCE_5");
    }

    public void setReference_5(String value) {
        setValue("REFERENCE_5", value);
    }

    public String getRevision_No() {
        return getStringValue("REVISION_NO");
    }

    public void setRevision_No(String value) {
        setValue("REVISION_NO", value);
    }

    public String getSegment() {
        return getStringValue("SEGMENT");
    }

    public void setSegment(String value) {
        setValue("SEGMENT", value);
    }

    public String getSegment_Type() {
        return getStringValue("SEGMENT_TYPE");
    }

    public void setSegment_Type(String value) {
        setValue("SEGMENT_TYPE", value);
    }

    public long getSequence_No() {
        return getLongValue("SEQUENCE_NO");
    }

    public void setSequence_No(long value) {
        setValue("SEQUENCE_NO", value);
    }

    public YDate getShip_By_Date() {
        return getDateValue("SHIP_BY_DATE");
    }

    public void setShip_By_Date(YDate value) {
        setValue("SHIP_BY_DATE", value);
    }

    public String getShip_Node() {
        return getStringValue("SHIP_NODE");
    }

    public void setShip_Node(String value) {
        setValue("SHIP_NODE", value);
    }

    public String getSupply_Type() {
        return getStringValue("SUPPLY_TYPE");
    }

    public void setSupply_Type(String value) {
        setValue("SUPPLY_TYPE", value);
    }

    public String getTag_Number() {
        return getStringValue("TAG_NUMBER");
    }

    public void setTag_Number(String value) {
        setValue("TAG_NUMBER", value);
    }

    public String getTransaction_Type() {
        return getStringValue("TRANSACTION_TYPE");
    }

    public void setTransaction_Type(String value) {
        setValue("TRANSACTION_TYPE", value);
    }

    public double getUnit_Cost() {
        return getDoubleValue("UNIT_COST");
    }

    public void setUnit_Cost(double value) {
        setValue("UNIT_COST", value);
    }

    public String getUom() {
        return getStringValue("UOM");
    }

    public void setUom(String value) {
        setValue("UOM", value);
    }
}
