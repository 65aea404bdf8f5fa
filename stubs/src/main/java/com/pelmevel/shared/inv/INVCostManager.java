// Stand-in for the host platform: the inventory cost manager interface.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.dbi.YFS_Inventory_Item_Node_Cost;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YTimestamp;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface INVCostManager {
    double applyCostFactorsOnPrice(YFSContext oEnv, YFS_Item oItem, String sEnterpriseCode, double dComputedUnitCost, String sPurpose, String sSupplier, double dQty);
    YFS_Inventory_Item_Node_Cost getInvItemNode(YFSContext oEnv, String sItemId, String sProductClass, String sUom, String sShipNode, String sOrganizationCode);
    void loadItemNodeCosts(YFSContext oEnv, Collection colItemNodes, String sEnterpriseCode);
    void loadItemNodeCosts(YFSContext oEnv, Set colInvItemKeys, Set colNodeKeys, Map colItemCosts, boolean bBaseCostAverage, String sEnterpriseCode);
    void loadNodeCosts(YFSContext oEnv, String sEnterpriseCode, YTimestamp startTimeStamp);
    YFS_NODE_COST_STRUCT getNodeCostStruct(YFSContext oEnv, String sEnterpriseKey, String sNodeKey, YTimestamp shipTimeStamp);
}
