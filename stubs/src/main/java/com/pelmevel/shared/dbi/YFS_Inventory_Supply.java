// Stand-in for the host platform: entity of table YFS_INVENTORY_SUPPLY.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.inv.YFSInventoryMatchStruct;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCDataBuf;
import java.util.List;
import java.util.Map;

public class YFS_Inventory_Supply extends YFCEntity<YFS_Inventory_Supply> implements Comparable {

    private YFS_Inventory_Item oInventory_Item;
    private YFS_Inventory_Tag oTag;
    private boolean bTracked;

    public static String getTableCode() {
        return "YFS_INVENTORY_SUPPLY";
    }

    public static YFS_Inventory_Supply newInstance(YFCDBContext ctx) {
        YFS_Inventory_Supply e = (YFS_Inventory_Supply) YFS_Inventory_SupplyDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getAvailability_Type() {
        return getStringValue("AVAILABILITY_TYPE");
    }

    public void setAvailability_Type(String value) {
        setValue("AVAILABILITY_TYPE", value);
    }

    public YFCDate getEta() {
        return getYFCDateValue("ETA");
    }

    public void setEta(YDate value) {
        setValue("ETA", value);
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

    public String getInventory_Supply_Key() {
        return getStringValue("INVENTORY_SUPPLY_KEY");
    }

    public void setInventory_Supply_Key(String value) {
        setValue("INVENTORY_SUPPLY_KEY", value);
    }

    public String getInventory_Tag_Key() {
        return getStringValue("INVENTORY_TAG_KEY");
    }

    public void setInventory_Tag_Key(String value) {
        setValue("INVENTORY_TAG_KEY", value);
    }

    public String getItem_Id() {
        return getStringValue("ITEM_ID");
    }

    public void setItem_Id(String value) {
        setValue("ITEM_ID", value);
    }

    public String getModifyprogid() {
        return getStringValue("MODIFYPROGID");
    }

    public void setModifyprogid(String value) {
        setValue("MODIFYPROGID", value);
    }

    public YTimestamp getModifyts() {
        return getTimestampValue("MODIFYTS");
    }

    public void setModifyts(YTimestamp value) {
        setValue("MODIFYTS", value);
    }

    public String getModifyuserid() {
        return getStringValue("MODIFYUSERID");
    }

    public void setModifyuserid(String value) {
        setValue("MODIFYUSERID", value);
    }

    public String getOrganization_Code() {
        return getStringValue("ORGANIZATION_CODE");
    }

    public void setOrganization_Code(String value) {
        setValue("ORGANIZATION_CODE", value);
    }

    public String getOwner_Key() {
        return getStringValue("OWNER_KEY");
    }

    public void setOwner_Key(String value) {
        setValue("OWNER_KEY", value);
    }

    public double getPriority() {
        return getDoubleValue("PRIORITY");
    }

    public void setPriority(double value) {
        setValue("PRIORITY", value);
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

    public YFCDate getShip_By_Date() {
        return getYFCDateValue("SHIP_BY_DATE");
    }

    public void setShip_By_Date(YDate value) {
        setValue("SHIP_BY_DATE", value);
    }

    public String getShipnode_Key() {
        return getStringValue("SHIPNODE_KEY");
    }

    public void setShipnode_Key(String value) {
        setValue("SHIPNODE_KEY", value);
    }

    public String getSupply_Line_Reference() {
        return getStringValue("SUPPLY_LINE_REFERENCE");
    }

    public void setSupply_Line_Reference(String value) {
        setValue("SUPPLY_LINE_REFERENCE", value);
    }

    public String getSupply_Reference() {
        return getStringValue("SUPPLY_REFERENCE");
    }

    public void setSupply_Reference(String value) {
        setValue("SUPPLY_REFERENCE", value);
    }

    public String getSupply_Reference_Type() {
        return getStringValue("SUPPLY_REFERENCE_TYPE");
    }

    public void setSupply_Reference_Type(String value) {
        setValue("SUPPLY_REFERENCE_TYPE", value);
    }

    public String getSupply_Type() {
        return getStringValue("SUPPLY_TYPE");
    }

    public void setSupply_Type(String value) {
        setValue("SUPPLY_TYPE", value);
    }

    public YFS_Inventory_Tag getTag() {
        if (oTag == null && getStringValue("INVENTORY_TAG_KEY") != null) {
            oTag = YFS_Inventory_TagDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("INVENTORY_TAG_KEY"));
        }
        return oTag;
    }

    public void setTag(YFS_Inventory_Tag value) {
        oTag = value;
    }

    public boolean isTagLoaded() {
        return oTag != null;
    }

    public String getTag_Number() {
        return getStringValue("TAG_NUMBER");
    }

    public void setTag_Number(String value) {
        setValue("TAG_NUMBER", value);
    }

    public boolean isTracked() {
        return bTracked;
    }

    public void setTracked(boolean value) {
        bTracked = value;
    }

    public String getUom() {
        return getStringValue("UOM");
    }

    public void setUom(String value) {
        setValue("UOM", value);
    }

    // The rows that identify the same supply give the same code.
    public String getUniqueHashCode() {
        StringBuilder sb = new StringBuilder();
        sb.append(getInventory_Item_Key()).append('|').append(getSupply_Type()).append('|').append(getInventory_Tag_Key());
        sb.append('|').append(getSegment_Type()).append('|').append(getOwner_Key()).append('|').append(getShipnode_Key());
        sb.append('|').append(getSegment()).append('|').append(getEta()).append('|').append(getShip_By_Date());
        sb.append('|').append(getSupply_Reference_Type()).append('|').append(getSupply_Reference()).append('|').append(getSupply_Line_Reference());
        sb.append('|').append(getAvailability_Type()).append('|');
        return sb.toString();
    }

    public YFS_Ship_Node getShipNode() {
        return getShipNode((YFSContext) getDBContext(), false);
    }

    // Reads the supply's tag again.
    protected void loadtag() {
        setTag(null);
        getTag();
    }

    // Adds the supply's tag as a Tag child of the element.
    protected void getTagXML(YFCElement parent, YFCElement template) {
        YFS_Inventory_Tag oTag = getTag();
        if (oTag != null) {
            parent.appendChild(oTag.getXML(parent.getOwnerDocument(), template, "Tag"));
        }
    }

    // Implemented by the project's YFS_Inventory_SupplyImpl, which the home creates for every row.
    public double addDemand(YFSContext oEnv, YFS_Inventory_Demand oDemand) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides addDemand");
    }

    public int compareTo(Object o) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides compareTo");
    }

    public boolean exactMatch(YFS_Inventory_Demand oDemand) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides exactMatch");
    }

    public double getActualQty() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getActualQty");
    }

    public YDate getAdjustedETADate() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getAdjustedETADate");
    }

    public double getAdjustedQty() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getAdjustedQty");
    }

    public double getAllocatableQty() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getAllocatableQty");
    }

    public YFCDataBuf getAttributeList(YFSContext oEnv) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getAttributeList");
    }

    public YFCDataBuf getAttributeListForTemplate(YFSContext oEnv, YFCElement eTempSupply) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getAttributeListForTemplate");
    }

    public double getAvailableQty() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getAvailableQty");
    }

    public double getAvailableQtyBasedOnEndDate(YDate endDate) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getAvailableQtyBasedOnEndDate");
    }

    public List getColMatchedDemand() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getColMatchedDemand");
    }

    public String getCompareToKey() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getCompareToKey");
    }

    public double getDiffQty() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getDiffQty");
    }

    public double getExpectedQty() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getExpectedQty");
    }

    public String getFEFOCompareToKey() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getFEFOCompareToKey");
    }

    public YDate getFirstShipDate() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getFirstShipDate");
    }

    public YFS_Inventory_Item getInvItem() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getInvItem");
    }

    public YDate getLastAccumulateDate() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getLastAccumulateDate");
    }

    public Map<String, Object> getOriginalValueMap() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getOriginalValueMap");
    }

    public double getSafetyQty() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getSafetyQty");
    }

    public YFS_Ship_Node getShipNode(YFSContext oEnv, boolean bRefresh) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getShipNode");
    }

    public double getSoftAssignedQty() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getSoftAssignedQty");
    }

    public double getSupplyQtyAllocatedToCallerOrg(String sCallerOrg) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getSupplyQtyAllocatedToCallerOrg");
    }

    public YFS_Inventory_Supply_Type getSupplyTypeDefn(YFSContext oEnv, boolean bRefresh) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getSupplyTypeDefn");
    }

    public double getTotalQty() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides getTotalQty");
    }

    public boolean isAcrossAllSegments() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides isAcrossAllSegments");
    }

    public boolean isAcrossAllTag() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides isAcrossAllTag");
    }

    public boolean isTrackedAgainstVelocity() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides isTrackedAgainstVelocity");
    }

    public void reloadTag() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides reloadTag");
    }

    public double removeDemandQty(YFSContext oEnv, YFSInventoryMatchStruct oMatchRecord, double dQuantity) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides removeDemandQty");
    }

    public void resetTestQty() {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides resetTestQty");
    }

    public void setActualQty(double dActualQty) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides setActualQty");
    }

    public void setAdjustedETADate(YDate tAdjustedETADate) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides setAdjustedETADate");
    }

    public void setAdjustedQty(double dAdjustedQty) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides setAdjustedQty");
    }

    public void setDiffQty(double dDiffQty) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides setDiffQty");
    }

    public void setExpectedQty(double dExpectedQty) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides setExpectedQty");
    }

    public void setFirstShipDate(YDate tFirstShipDate) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides setFirstShipDate");
    }

    public void setHardAllocatedQty(double dVal) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides setHardAllocatedQty");
    }

    public void setHardReservedQty(double dVal) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides setHardReservedQty");
    }

    public void setInvItem(YFS_Inventory_Item oInvItem) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides setInvItem");
    }

    public void setIsTrackedAgainstVelocity(boolean b) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides setIsTrackedAgainstVelocity");
    }

    public void setLastAccumulateDate(YDate tLastAccumulateDate) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides setLastAccumulateDate");
    }

    public void setNoOfRelationShips(int noOfRelationShip) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides setNoOfRelationShips");
    }

    public void setSafetyQty(double safetyQty) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides setSafetyQty");
    }

    public void setShipNode(YFS_Ship_Node oNode) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides setShipNode");
    }

    public void setTotalQty(double dTotalQty) {
        throw new UnsupportedOperationException("YFS_Inventory_SupplyImpl provides setTotalQty");
    }
}
