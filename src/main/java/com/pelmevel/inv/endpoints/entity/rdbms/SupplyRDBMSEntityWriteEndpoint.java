package com.pelmevel.inv.endpoints.entity.rdbms;

import com.pelmevel.inv.endpoints.entity.SupplyWriteEndpoint;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.ysc.util.endpoints.entity.rdbms.BatchedRDBMSEntityWriteEndpoint;

import java.util.Collection;
import java.util.Iterator;

/**
 * An {@link SupplyWriteEndpoint} that stores influences directly to an RDBMS.  Changes to Supply and
 * Demand influences are done through {@link SupplyDemandRDBMSEntityWriteEndpoint}
 */
public class SupplyRDBMSEntityWriteEndpoint
    extends BatchedRDBMSEntityWriteEndpoint<YFS_Inventory_Supply>
    implements SupplyWriteEndpoint {

  private SupplyDemandRDBMSEntityWriteEndpoint supplyDemandUpdater = new SupplyDemandRDBMSEntityWriteEndpoint();

  /**
   * Class constructor
   */
  public SupplyRDBMSEntityWriteEndpoint() {
    super(YFS_Inventory_Supply.class);
  }

  @Override
  public void saveSupplyUpdates( YFSContext ctx, Collection<YFS_Inventory_Supply> supplies ) {
    supplyDemandUpdater.saveUpdates(ctx, supplies);
  }

  @Override
  public void  saveNewSupply( YFSContext ctx, YFS_Inventory_Supply newSupply ) {
    insert(ctx, newSupply);
  }

  @Override
  public void deleteSupplies( YFSContext ctx, Collection<YFS_Inventory_Supply> supplies ) {
    // handle blank supplies
    if ( supplies == null || supplies.isEmpty() ) {
      return;
    }

    // compile a list of keys of the influences to delete
    PLTQueryBuilder deleteQuery = new PLTQueryBuilder(YFS_Inventory_SupplyDBHome.getInstance());
    Iterator<YFS_Inventory_Supply> supplyIt = supplies.iterator();
    // The collection is non-empty here, so the first key is taken before the loop to avoid a
    // leading OR.
    deleteQuery.appendString("INVENTORY_SUPPLY_KEY", "=", supplyIt.next().getInventory_Supply_Key());
    // Three supplies give KEY = a OR KEY = b OR KEY = c, deleted in one statement.
    while (supplyIt.hasNext()) {
      deleteQuery.appendOR();
      deleteQuery.appendString("INVENTORY_SUPPLY_KEY", "=", supplyIt.next().getInventory_Supply_Key());
    }

    // delete in RDBMS
    YFS_Inventory_SupplyDBHome.getInstance().deleteWithWhere(ctx, deleteQuery);
  }
}
