// Stand-in for the host platform: the availability manager interface.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import java.util.List;

public interface YFSAvailabilityManager {
    void getATP(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv);
    void setItemDetails(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv);
    void setItemDetails(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bForDemandUpdates);
    void checkAvailability(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv);
    void getSupplyDetails(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv);
    boolean inventoryIsTracked(YFSContext oEnv, String sItem, String sInvItemKey, String sOrganization, String sShipNode, String sDemandType, YFS_INVENTORY_MAIN_STRUCT oInv);
    void loadSupplyAndDemandAcrossMultipleItems(YFSContext oEnv, List listOfConsumingStructs, YFS_INVENTORY_MAIN_STRUCT oModelInv);
    void loadSupplyAndDemandAcrossMultipleItems(YFSContext oEnv, List colInv, boolean bReadOnlyMode);
    void loadSupplyAndDemandAcrossMultipleItems(YFSContext oEnv, List colInv, boolean bReadOnlyMode, boolean bLoadAcrossMultipleVendors);
    void loadSupplyAndDemandAcrossMultipleItems(YFSContext oEnv, List colInv, boolean bReadOnlyMode, boolean bLoadAcrossMultipleVendors, YFS_INVENTORY_MAIN_STRUCT oModelInv);
    void readSupplyForIdleAssets(YFSContext oEnv, List colInvItems, String sShipNode);
    List getPromisableSupplyList(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bReadOnlyMode);
    void lockInventoryItemForAvailabilityCheck(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv);
    void lockInventoryItemForSupplyDemandUpdate(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_INVENTORY_UPDATE_STRUCT stUpd);
    void checkAvailabilityForADemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oNewDemand);
    YFS_Organization getOrganization(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sOrganization);
    YFSSourcingStruct getSourcingStructForOrganization(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sOrganization, String sDistributionRuleId);
    void buildATPTable(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv);
    void triggerIBARunRequiredIfNeeded(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sNode);
    YFS_Inventory_Demand constructDemandFromInput(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sDemandType);
    YFS_Inventory_Item getInventoryItem(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv);
    boolean isAvailabilityExternallyMaintained(YFSContext oEnv, String EnterpriseCode);
    YFS_Inventory_Item readInventoryItem(YFSContext oEnv, String sOrganizationCode, String sItemId, String sUOM, String sProductClass);
    YFS_Inventory_Item getInventoryItem(YFSContext oEnv, String sInventoryItemKey);
    YFS_Inventory_Tag getInventoryTag(YFSContext oEnv, String sInventoryTagKey);
    void fillParentInv(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv, List colKitItem, boolean bLockChild);
    YFS_INVENTORY_MAIN_STRUCT getInvMainStruct(YFSContext oEnv, String sItemId, String sUOM, String sProductClass, String sSegment, String sSegmentType, String sShipNode, YDate tRequiredShipDate, String sItemOrganizationCode, YFS_Organization oItemOrganization, String sOrganizationCode, YFS_Organization oOrganization);
    YFS_INVENTORY_MAIN_STRUCT getInvMainStruct(YFSContext oEnv, String sItemId, String sUOM, String sProductClass, String sSegment, String sSegmentType, String sShipNode, YTimestamp tRequiredShipDate, String sItemOrganizationCode, YFS_Organization oItemOrganization, String sOrganizationCode, YFS_Organization oOrganization);
    List getCurrentInventory(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv);
    List getFutureAvailability(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv);
}
