// Stand-in for the host platform: entity of table YFS_INV_OWN_TRANSFER_RCD.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Ownership_Transfer_RecordDBHome;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.Collections;
import java.util.Set;

public class YFS_Inventory_Ownership_Transfer_Record extends YFCEntity<YFS_Inventory_Ownership_Transfer_Record> {

    public static String getTableCode() {
        return "YFS_INV_OWN_TRANSFER_RCD";
    }

    // Extended (Extn) attributes: the stand-in table has no extension columns.
    public static Set<String> getXMLExtendedAttributeNames() {
        return Collections.emptySet();
    }

    public static YFS_Inventory_Ownership_Transfer_Record newInstance(YFCDBContext ctx) {
        YFS_Inventory_Ownership_Transfer_Record e = (YFS_Inventory_Ownership_Transfer_Record) YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getBatch_No() {
        return getStringValue("BATCH_NO");
    }

    public void setBatch_No(String value) {
        setValue("BATCH_NO", value);
    }

    public String getFrom_Item_ID() {
        return getStringValue("FROM_ITEM_ID");
    }

    public void setFrom_Item_ID(String value) {
        setValue("FROM_ITEM_ID", value);
    }

    public String getFrom_Organization_Code() {
        return getStringValue("FROM_ORGANIZATION_CODE");
    }

    public void setFrom_Organization_Code(String value) {
        setValue("FROM_ORGANIZATION_CODE", value);
    }

    public String getFrom_Uom() {
        return getStringValue("FROM_UOM");
    }

    public void setFrom_Uom(String value) {
        setValue("FROM_UOM", value);
    }

    public String getInventory_Owner_Transfer_Record_Key() {
        return getStringValue("INV_OWN_TRANSFER_RCD_KEY");
    }

    public void setInventory_Owner_Transfer_Record_Key(String value) {
        setValue("INV_OWN_TRANSFER_RCD_KEY", value);
    }

    public String getIs_Statistics_Updated() {
        return getStringValue("IS_STATISTICS_UPDATED");
    }

    public void setIs_Statistics_Updated(String value) {
        setValue("IS_STATISTICS_UPDATED", value);
    }

    public String getLot_Number() {
        return getStringValue("LOT_NUMBER");
    }

    public void setLot_Number(String value) {
        setValue("LOT_NUMBER", value);
    }

    public String getNode_Key() {
        return getStringValue("NODE_KEY");
    }

    public void setNode_Key(String value) {
        setValue("NODE_KEY", value);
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

    public String getTo_Item_ID() {
        return getStringValue("TO_ITEM_ID");
    }

    public void setTo_Item_ID(String value) {
        setValue("TO_ITEM_ID", value);
    }

    public String getTo_Organization_Code() {
        return getStringValue("TO_ORGANIZATION_CODE");
    }

    public void setTo_Organization_Code(String value) {
        setValue("TO_ORGANIZATION_CODE", value);
    }

    public String getTo_Uom() {
        return getStringValue("TO_UOM");
    }

    public void setTo_Uom(String value) {
        setValue("TO_UOM", value);
    }

    public String getTransfer_Type() {
        return getStringValue("TRANSFER_TYPE");
    }

    public void setTransfer_Type(String value) {
        setValue("TRANSFER_TYPE", value);
    }
}
