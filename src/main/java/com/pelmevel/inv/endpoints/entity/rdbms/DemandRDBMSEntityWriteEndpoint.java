package com.pelmevel.inv.endpoints.entity.rdbms;

import com.pelmevel.inv.endpoints.entity.DemandWriteEndpoint;
import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.ysc.util.endpoints.entity.rdbms.BatchedRDBMSEntityWriteEndpoint;

import java.util.Collection;
import java.util.Iterator;

/**
 * An {@link DemandWriteEndpoint} that stores influences directly to an RDBMS.  Changes to Supply and
 * Demand influences are done through {@link SupplyDemandRDBMSEntityWriteEndpoint}
 */
public class DemandRDBMSEntityWriteEndpoint
    extends BatchedRDBMSEntityWriteEndpoint<YFS_Inventory_Demand>
    implements DemandWriteEndpoint {

  /**
   * Updates go through this shared updater, while inserts and deletes use the batched base class
   * and DB home.
   */
  private SupplyDemandRDBMSEntityWriteEndpoint supplyDemandUpdater = new SupplyDemandRDBMSEntityWriteEndpoint();

  /**
   * Class constructor
   */
  public DemandRDBMSEntityWriteEndpoint() {
    super(YFS_Inventory_Demand.class);
  }

  @Override
  public void saveDemandUpdates( YFSContext ctx, Collection<YFS_Inventory_Demand> demands ) {
    // Each demand must carry an old checkpoint Quantity, since the updater applies only the
    // difference.
    supplyDemandUpdater.saveUpdates(ctx, demands);
  }

  @Override
  public void saveNewDemand( YFSContext ctx, YFS_Inventory_Demand newDemand ) {
    insert(ctx, newDemand);
  }

  @Override
  public void deleteDemands( YFSContext ctx, Collection<YFS_Inventory_Demand> demands ) {
    // handle blank demands
    if ( demands == null || demands.isEmpty() ) {
      return;
    }

    // compile a list of keys of the influences to delete
    PLTQueryBuilder deleteQuery = new PLTQueryBuilder(YFS_Inventory_DemandDBHome.getInstance());
    // The collection is known to be non-empty here, so the first next() cannot fail; this also
    // avoids a leading OR.
    Iterator<YFS_Inventory_Demand> demandIt = demands.iterator();
    deleteQuery.appendString("INVENTORY_DEMAND_KEY", "=", demandIt.next().getInventory_Demand_Key());
    // Builds one WHERE clause, e.g. three demands give KEY = a OR KEY = b OR KEY = c, so all rows
    // go in a single delete.
    while (demandIt.hasNext()) {
      deleteQuery.appendOR();
      deleteQuery.appendString("INVENTORY_DEMAND_KEY", "=", demandIt.next().getInventory_Demand_Key());
    }

    // delete in RDBMS
    YFS_Inventory_DemandDBHome.getInstance().deleteWithWhere(ctx, deleteQuery);
  }
}
