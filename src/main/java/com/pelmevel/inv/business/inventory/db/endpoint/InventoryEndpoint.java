package com.pelmevel.inv.business.inventory.db.endpoint;

import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Item_Node_Velocity;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.ysc.util.Endpoint;

import java.util.Collection;
import java.util.List;

/**
 * Storage-specific operations for velocity, partition and supply data. InventoryEndpoints picks
 * the implementation to call for each request.
 */
public abstract class InventoryEndpoint extends Endpoint {
    InventoryEndpoint() {
    }

    /**
     * Selects a single peak from YFS_Item_Node_Velocity matching the input criteria.
     * 
     * @param ctx
     * @param inventoryItemKey
     * @param itemId
     * @param uom
     * @param prodClass
     * @param orgCode
     * @param node
     * @param vDate
     * @return
     */
    protected abstract YFS_Item_Node_Velocity selectCurrentPeak(YFSContext ctx, String inventoryItemKey, String itemId, String uom,
            String prodClass, String orgCode, String node, YDate vDate);

    /**
     * Gets the velocity records to find the peak in a given number of windows.
     * 
     * @param ctx
     * @param itemXMLKey
     * @param itemId
     * @param uom
     * @param prodClass
     * @param orgCode
     * @param node
     * @param winDays
     * @return
     */
    protected abstract List<YFS_Item_Node_Velocity> getVelocitiesToFindPeaksInWindowFromDB(YFSContext ctx, String itemXMLKey, String itemId,
            String uom, String prodClass, String orgCode, String node, int winDays);

    /**
     * Retrieves a list of velocity records
     * @param ctx
     * @param inXML
     * @return
     */
    protected abstract Iterable<YFS_Item_Node_Velocity> getItemNodeVelocityList(YFSContext ctx, YFCElement inXML);

    /**
     * Persists a new peak with no tran.
     * @param ctx
     * @param velocity
     */
    protected abstract void saveNewPeakNoTran(YFSContext ctx, YFS_Item_Node_Velocity velocity);
    
    /**
     * Saves the velocity record with no tran.
     * @param ctx
     * @param velocity
     */
    protected abstract void manageVelocityNoTran(YFSContext ctx, YFS_Item_Node_Velocity velocity);

    /**
     * Deletes the input velocity records in the collection
     * @param ctx
     * @param velocitiesToDelete
     */
    protected abstract void deleteVelocitiesNoTran(YFSContext ctx, Collection<YFS_Item_Node_Velocity> velocitiesToDelete);
    
    /**
     * Updates quantity of the entity to add to partition quantity in DB by the diff from old quantity.
     * @param ctx
     * @param partitions
     */
    protected abstract void savePartitionQuantityDeltas(YFSContext ctx, Collection<? extends YFCEntity<?>> partitions);

    /**
     * Saves an inventory supply to data store.
     * @param ctx
     * @param supply
     */
    protected abstract void saveNewSupplyNoTran(YFSContext ctx, YFS_Inventory_Supply supply);

    /**
     * Deletes the list of provided supply records.
     * @param ctx
     * @param supplies
     */
    protected abstract void deleteSupplies(YFSContext ctx, Collection<YFS_Inventory_Supply> supplies);
}
