// Stand-in for the host platform: the inventory update interface.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.dbi.YFS_Inventory_Activity;
import com.pelmevel.shared.dbi.YFS_Inventory_Alerts;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.SCIndexedEntityList;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.List;

public interface YFSInventoryUpdate {
    /** Fills the adjustment from an Item element of an adjustInventory input. */
    void fillUpdateStructFromElement(YFSContext oEnv, YFCElement tmpElement, YFS_INVENTORY_UPDATE_STRUCT stUpd);

    void adjustInventory(YFSContext oEnv, YFCDocument inDoc);

    void adjustInventory(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd);
    void updateFutureInventory(YFSContext oEnv, YFCDocument inDoc);
    void transferInventoryOwnership(YFSContext oEnv, YFCDocument inDoc);
    YFS_Inventory_Tag getAndUpdateTagDetails(YFSContext oEnv, YFS_Inventory_Tag oInTag, YFS_Item oItem, boolean bLock);
    String getTagNoFromCriteria(YFSContext oEnv,YFCEntity oTagCriteria,YFS_Item oItem);
    YFS_Inventory_Tag getTagRecordFromCriteria(YFSContext oEnv, YFS_Inventory_Tag oTagCriteria, YFS_Item oItem, String sInventoryItemKey);
    YFS_Inventory_Tag getTagRecordFromTagNo(YFSContext oEnv,String sTagNumber, String sInventoryItemKey);
    YFS_INVENTORY_MAIN_STRUCT getInvStruct(YFSContext oEnv, String sShipNode, String sItemOrganization, YFCElement eElement);
    void setDefaultsForSupplyRecord(YFSContext oEnv,YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_Inventory_Supply oSupply, YFS_Inventory_Tag oTag,YFS_Item oItem);
    YDate getShelfLifeDate(YFSContext oEnv,YFS_INVENTORY_UPDATE_STRUCT stUpd, YDate tDate);
    boolean FEFOUpdatesAllowed(YFSContext oEnv,YFS_INVENTORY_UPDATE_STRUCT stUpd);
    YFS_Inventory_Supply updateSupply(YFSContext oEnv, YFS_Inventory_Supply oAdjustSupply, double dChangeQty, String sShipNodeAvailType, boolean bLock, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bCanGoNegative);
    YFS_Inventory_Item insertInventoryItem(YFSContext oEnv, String sOrganizationCode, String sItemId, String sUOM, String sProductClass);
    void adjustDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sDemandType, double dChangeQty);
    void adjustDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oAdjustDemand, double dChangeQty);
    void updateDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oAdjustDemand, double dChangeQty);
    YFS_Inventory_Demand checkExistingDemand(YFSContext oEnv, YFS_Inventory_Demand oDemand);
    void insertInventoryActivity(YFSContext oEnv, String sInvItemkey, String sNodeKey, SCIndexedEntityList<YFS_Inventory_Activity> cacheActivities, SCIndexedEntityList<YFS_Inventory_Alerts> cacheAlerts);
    YTimestamp calculateNextProcessingTimeForActivity(YFSContext oEnv, String sInvItemkey, String sNodeKey,Double dPeakRate, YTimestamp tsStartingDate, SCIndexedEntityList<YFS_Inventory_Alerts> cacheAlerts);
    YFS_Inventory_Activity getExistingActivity(YFSContext oEnv, String sInvItemkey, String sNodeKey);
    boolean hasTagDescriptorsChanged(YFSContext oEnv, YFS_Inventory_Tag oInTag, YFS_Item oItem);
}
