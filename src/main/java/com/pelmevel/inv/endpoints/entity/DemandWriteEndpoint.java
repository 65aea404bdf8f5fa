package com.pelmevel.inv.endpoints.entity;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ysc.util.endpoints.entity.EntityWriteEndpoint;

import java.util.Collection;

/**
 * An {@link EntityWriteEndpoint} for {@link YFS_Inventory_Demand} influences.
 */
public interface DemandWriteEndpoint extends EntityWriteEndpoint<YFS_Inventory_Demand> {

  /**
   * Update a collection of {@link YFS_Inventory_Demand} influences.
   */
  void saveDemandUpdates( YFSContext ctx, Collection<YFS_Inventory_Demand> updatedDemands );

  /**
   * Save a new {@link YFS_Inventory_Demand} influence.
   */
  void saveNewDemand( YFSContext ctx, YFS_Inventory_Demand newDemand );

  /**
   * Delete specified {@link YFS_Inventory_Demand} influences.
   */
  void deleteDemands( YFSContext ctx, Collection<YFS_Inventory_Demand> demandsToDelete );

}
