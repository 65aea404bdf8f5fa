// Stand-in for the host platform: entity of table YFS_INVENTORY_DEMAND.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.omp.OMPIBADemand;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YFS_Inventory_Demand extends YFCEntity<YFS_Inventory_Demand> implements Comparable {

    private YFS_Inventory_Item oInventory_Item;
    private YFS_Inventory_Tag oTag;

    public static String getTableCode() {
        return "YFS_INVENTORY_DEMAND";
    }

    public static YFS_Inventory_Demand newInstance(YFCDBContext ctx) {
        YFS_Inventory_Demand e = (YFS_Inventory_Demand) YFS_Inventory_DemandDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public YFCDate getDemand_Cancel_Date() {
        return getYFCDateValue("DEMAND_CANCEL_DATE");
    }

    public void setDemand_Cancel_Date(YDate value) {
        setValue("DEMAND_CANCEL_DATE", value);
    }

    public String getDemand_Reference() {
        return getStringValue("DEMAND_REFERENCE");
    }

    public void setDemand_Reference(String value) {
        setValue("DEMAND_REFERENCE", value);
    }

    public String getDemand_Reference_Type() {
        return getStringValue("DEMAND_REFERENCE_TYPE");
    }

    public void setDemand_Reference_Type(String value) {
        setValue("DEMAND_REFERENCE_TYPE", value);
    }

    public YFCDate getDemand_Ship_Date() {
        return getYFCDateValue("DEMAND_SHIP_DATE");
    }

    public void setDemand_Ship_Date(YDate value) {
        setValue("DEMAND_SHIP_DATE", value);
    }

    public String getDemand_Type() {
        return getStringValue("DEMAND_TYPE");
    }

    public void setDemand_Type(String value) {
        setValue("DEMAND_TYPE", value);
    }

    public String getInventory_Demand_Key() {
        return getStringValue("INVENTORY_DEMAND_KEY");
    }

    public void setInventory_Demand_Key(String value) {
        setValue("INVENTORY_DEMAND_KEY", value);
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

    public String getItem_Id() {
        return getStringValue("ITEM_ID");
    }

    public void setItem_Id(String value) {
        setValue("ITEM_ID", value);
    }

    public YDate getMin_Ship_By_Date() {
        return getDateValue("MIN_SHIP_BY_DATE");
    }

    public void setMin_Ship_By_Date(YDate value) {
        setValue("MIN_SHIP_BY_DATE", value);
    }

    public YTimestamp getModifyts() {
        return getTimestampValue("MODIFYTS");
    }

    public void setModifyts(YTimestamp value) {
        setValue("MODIFYTS", value);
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

    public String getShipnode_Key() {
        return getStringValue("SHIPNODE_KEY");
    }

    public void setShipnode_Key(String value) {
        setValue("SHIPNODE_KEY", value);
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

    public String getUom() {
        return getStringValue("UOM");
    }

    public void setUom(String value) {
        setValue("UOM", value);
    }

    // The rows that identify the same demand give the same code.
    public String getUniqueHashCode() {
        StringBuilder sb = new StringBuilder();
        sb.append(getInventory_Item_Key()).append('|').append(getDemand_Type()).append('|').append(getInventory_Tag_Key());
        sb.append('|').append(getShipnode_Key()).append('|').append(getSegment_Type()).append('|').append(getOwner_Key());
        sb.append('|').append(getSegment()).append('|').append(getDemand_Ship_Date()).append('|').append(getDemand_Cancel_Date());
        sb.append('|').append(getDemand_Reference_Type()).append('|').append(getDemand_Reference()).append('|').append(getMin_Ship_By_Date());
        return sb.toString();
    }

    public Map<String, Object> getSegmentMap() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides getSegmentMap");
    }

    // Implemented by the project's YFS_Inventory_DemandImpl, which the home creates for every row.
    public boolean Allocated(YFSContext oEnv) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides Allocated");
    }

    public boolean PromisedDemand(YFSContext oEnv) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides PromisedDemand");
    }

    public void addSegmentToMap(Map mToBeAddedMap) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides addSegmentToMap");
    }

    public void addShipNodeKeys(Collection colShipNodeKeys) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides addShipNodeKeys");
    }

    public void addTagFilterCriteria(List colTagFilterCriteria) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides addTagFilterCriteria");
    }

    public boolean canOnlyAllocateAgainstOnhandSupply() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides canOnlyAllocateAgainstOnhandSupply");
    }

    public int compareTo(Object o) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides compareTo");
    }

    public int compareTo(YFS_Inventory_Demand other, boolean bIgnoreDatesMatch, boolean bCompareOrderLineKey) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides compareTo");
    }

    public YDate getAdjustedDemandDate() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides getAdjustedDemandDate");
    }

    public double getAllocatedQty() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides getAllocatedQty");
    }

    public YDate getBackwardConsumptionDate() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides getBackwardConsumptionDate");
    }

    public List getColMatchedSupply() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides getColMatchedSupply");
    }

    public Set getDemandDtlsOrderLineKeySet() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides getDemandDtlsOrderLineKeySet");
    }

    public int getDemandPriority(YFSContext oEnv) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides getDemandPriority");
    }

    public double getDemandQtyAllocatedToCallerOrg(String sCallerOrg) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides getDemandQtyAllocatedToCallerOrg");
    }

    public String getDistributionRuleId() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides getDistributionRuleId");
    }

    public YDate getForwardConsumptionDate() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides getForwardConsumptionDate");
    }

    public OMPIBADemand getIBADemand() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides getIBADemand");
    }

    public YFS_Inventory_Item getInvItem() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides getInvItem");
    }

    public YDate getProductAvailabilityDate() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides getProductAvailabilityDate");
    }

    public double getRemainingQty() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides getRemainingQty");
    }

    public YFS_Ship_Node getShipNode() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides getShipNode");
    }

    public Set getShipNodeKeys() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides getShipNodeKeys");
    }

    public double getShortageQty() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides getShortageQty");
    }

    public List getTagFilterCriteria() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides getTagFilterCriteria");
    }

    public boolean hardDemand() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides hardDemand");
    }

    public boolean hasSegmentMap() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides hasSegmentMap");
    }

    public boolean hasShipNodeList() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides hasShipNodeList");
    }

    public boolean hasTagFilterCriteria() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides hasTagFilterCriteria");
    }

    public boolean isCommunicatedDemand(YFSContext oEnv) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides isCommunicatedDemand");
    }

    public boolean isConsiderAllSegments() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides isConsiderAllSegments");
    }

    public boolean isInvResPoolConsmptnRequired() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides isInvResPoolConsmptnRequired");
    }

    public boolean isTestRun() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides isTestRun");
    }

    public void resetAllocated() {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides resetAllocated");
    }

    public void setAdjustedDemandDate(YDate aValue) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides setAdjustedDemandDate");
    }

    public void setAllocatedQty(double allocatedQty) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides setAllocatedQty");
    }

    public void setBackwardConsumptionDate(YDate aValue) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides setBackwardConsumptionDate");
    }

    public void setCanOnlyAllocateAgainstOnhandSupply(boolean bCanOnlyAllocateAgainstOnhandSupply) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides setCanOnlyAllocateAgainstOnhandSupply");
    }

    public void setConsiderAllSegments(boolean bConsiderAllSegments) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides setConsiderAllSegments");
    }

    public void setDemandTypeDefn(YFS_Inventory_Demand_Type oNode) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides setDemandTypeDefn");
    }

    public void setDemandTypeDefn(List colDemandType) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides setDemandTypeDefn");
    }

    public void setDistributionRuleId(String sDistributionRuleId) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides setDistributionRuleId");
    }

    public void setForwardConsumptionDate(YDate aValue) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides setForwardConsumptionDate");
    }

    public void setInvItem(YFS_Inventory_Item oInvItem) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides setInvItem");
    }

    public void setInvResPoolConsmptnRequired(boolean bResPoolConsmptnRequired) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides setInvResPoolConsmptnRequired");
    }

    public void setShipNode(YFS_Ship_Node aValue) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides setShipNode");
    }

    public void setTestRun(boolean bTestRun) {
        throw new UnsupportedOperationException("YFS_Inventory_DemandImpl provides setTestRun");
    }
}
