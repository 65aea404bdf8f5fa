// Stand-in for the host platform: the inventory event data manager interface.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import java.util.Map;

public interface INVInventoryEventDataManager {
    Map getDemandChangeKeyData(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand, double dChangeQty);
    YFCElement getDemandChangePublishedData(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand, double dChangeQty, String sTranID, String sEventID);
    Map getSupplyChangeKeyData(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_Inventory_Supply oSupply, double dChangeQty);
    YFCElement getSupplyChangePublishedData(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_Inventory_Supply oSupply, double dChangeQty, String sTranID, String sEventID);
    Map getInventoryChangeKeyData(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_Inventory_Supply oSupply, double dChangeQty);
    Map getInvOwnershipChangeKeyData(YFSContext oEnv, YFS_INVENTORY_TRANSFER_STRUCT transferStruct);
    YFCDocument getInvOwnershipChangePublishedData(YFSContext oEnv, YFS_INVENTORY_TRANSFER_STRUCT transferStruct, String sTranID, String sEventID);
}
