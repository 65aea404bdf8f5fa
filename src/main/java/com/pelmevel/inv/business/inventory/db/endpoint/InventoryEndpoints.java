package com.pelmevel.inv.business.inventory.db.endpoint;

import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Item_Node_Velocity;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.ysc.util.AbstractWhereClause;
import com.pelmevel.ysc.util.Endpoints;
import com.pelmevel.ysc.util.UnifiedStatements;

import java.util.Collection;
import java.util.List;

/**
 * Static entry points that choose the Cassandra, relational or combined endpoint for each call,
 * based on the entity class and whether it is a read or a write.
 */
public class InventoryEndpoints extends Endpoints<InventoryEndpoint> {

    /**
     * A single set of endpoints is shared, and the combined endpoint wraps these same two
     * instances.
     */
    protected static final InventoryEndpoints INSTANCE = new InventoryEndpoints(new CassandraInventoryEndpoint(),
            new RelationalInventoryEndpoint());

    private InventoryEndpoints(CassandraInventoryEndpoint cassandraEndpoint, RelationalInventoryEndpoint relationalEndpoint) {
        super(cassandraEndpoint, relationalEndpoint, new CassandraAndRelationalInventoryEndpoint(cassandraEndpoint, relationalEndpoint));
    }
    
    /**
     * Gets the peak from YFS_Item_Node_Velocity
     * 
     * @param ctx
     * @param inventoryItemKey
     * @param itemId
     * @param uom
     * @param prodClass
     * @param orgCode
     * @param node
     * @param date
     * @return
     */
    public static YFS_Item_Node_Velocity selectCurrentPeak(YFSContext ctx, String inventoryItemKey, String itemId, String uom, 
            String prodClass, String orgCode, String node, YDate date) {
        // Passes true here, while getItemNodeVelocityList passes false to dbTypeForRead.
        AbstractWhereClause.DBType dbType = UnifiedStatements.dbTypeForRead(ctx, YFS_Item_Node_Velocity.class, true);
        return INSTANCE.getEndpoint(dbType).selectCurrentPeak(ctx, inventoryItemKey, itemId, uom, prodClass, orgCode, node, date);
    }
    
    /**
     * Gets the velocity records to find the peak in a given number of windows.
     * 
     * @param ctx
     * @param inventoryItemKey
     * @param itemId
     * @param uom
     * @param prodClass
     * @param orgCode
     * @param node
     * @param winDays
     * @return
     */
    public static List<YFS_Item_Node_Velocity> getVelocitiesToFindPeaksInWindowFromDB(YFSContext ctx, String inventoryItemKey,
            String itemId, String uom, String prodClass, String orgCode, String node, int winDays) {
        AbstractWhereClause.DBType dbType = UnifiedStatements.dbTypeForRead(ctx, YFS_Item_Node_Velocity.class, true);
        return INSTANCE.getEndpoint(dbType).getVelocitiesToFindPeaksInWindowFromDB(ctx, inventoryItemKey, itemId, uom, prodClass, orgCode, node,
                winDays);
    }
    
    /**
     * Retrieves a list of velocity records
     * @param ctx
     * @param inXML
     * @return
     */
    public static Iterable<YFS_Item_Node_Velocity> getItemNodeVelocityList(YFSContext ctx, YFCElement inXML) {
        AbstractWhereClause.DBType dbType = UnifiedStatements.dbTypeForRead(ctx, YFS_Item_Node_Velocity.class, false);
        return INSTANCE.getEndpoint(dbType).getItemNodeVelocityList(ctx, inXML);
    }

    /**
     * Persists a new peak with no tran
     * @param ctx
     * @param velocity
     */
    public static void saveNewPeakNoTran(YFSContext ctx, YFS_Item_Node_Velocity velocity) {
        AbstractWhereClause.DBType dbType = UnifiedStatements.dbTypeForWrite(ctx, YFS_Item_Node_Velocity.class);
        // Runs the entity's pre-insert/update routine before any endpoint sees it, so each store
        // receives the same prepared values.
        velocity.performPreInsertOrUpdateRoutine();
        INSTANCE.getEndpoint(dbType).saveNewPeakNoTran(ctx, velocity);
    }
    
    /**
     * Saves the velocity record with no tran.
     * @param ctx
     * @param velocity
     */
    public static void manageVelocityNoTran(YFSContext ctx, YFS_Item_Node_Velocity velocity) {
        AbstractWhereClause.DBType dbType = UnifiedStatements.dbTypeForWrite(ctx, YFS_Item_Node_Velocity.class);
        velocity.performPreInsertOrUpdateRoutine();
        INSTANCE.getEndpoint(dbType).manageVelocityNoTran(ctx, velocity);
    }
    
    /**
     * Deletes the input velocity records in the collection.
     * @param ctx
     * @param velocitiesToDelete
     */
    public static void deleteVelocitiesNoTran(YFSContext ctx, Collection<YFS_Item_Node_Velocity> velocitiesToDelete) {
        AbstractWhereClause.DBType dbType = UnifiedStatements.dbTypeForWrite(ctx, YFS_Item_Node_Velocity.class);
        INSTANCE.getEndpoint(dbType).deleteVelocitiesNoTran(ctx, velocitiesToDelete);
    }

    /**
     * Adds the positive/negative delta from entity's old quantity to partition quantity in DB.
     * 
     * Also clears all partitions in supplied collection after processing.
     * 
     * @param ctx
     * @param partitions
     */
    @SuppressWarnings("unchecked")
    public static void savePartitionQuantityDeltas(YFSContext ctx, Collection<? extends YFCEntity<?>> partitions) {
        try {
            // Routing uses the supply entity class, not the partition class.
            AbstractWhereClause.DBType dbType = UnifiedStatements.dbTypeForWrite(ctx, YFS_Inventory_Supply.class);
            INSTANCE.getEndpoint(dbType).savePartitionQuantityDeltas(ctx, partitions);
        } finally {
            for (YFCEntity<?> entity : partitions) {
                entity.reset();
            }
            partitions.clear();
        }
    }

    /**
     * Saves an inventory supply to data store.
     * @param ctx
     * @param supply
     */
    public static void saveNewSupplyNoTran(YFSContext ctx, YFS_Inventory_Supply supply) {
        AbstractWhereClause.DBType dbType = UnifiedStatements.dbTypeForWrite(ctx, YFS_Inventory_Supply.class);
        INSTANCE.getEndpoint(dbType).saveNewSupplyNoTran(ctx, supply);
    }

    /**
     * Deletes the list of provided supply records and clears the collection.
     * @param ctx
     * @param supplies
     */
    public static void deleteSupplies(YFSContext ctx, Collection<YFS_Inventory_Supply> supplies) {
        AbstractWhereClause.DBType dbType = UnifiedStatements.dbTypeForWrite(ctx, YFS_Inventory_Supply.class);
        INSTANCE.getEndpoint(dbType).deleteSupplies(ctx, supplies);
        // The collection is cleared only after the endpoint returns. If the delete throws, the
        // supplies remain in the collection.
        supplies.clear();
    }
}
