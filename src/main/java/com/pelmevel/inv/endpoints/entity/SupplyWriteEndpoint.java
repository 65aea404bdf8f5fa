package com.pelmevel.inv.endpoints.entity;

import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ysc.util.endpoints.entity.EntityWriteEndpoint;

import java.util.Collection;

/**
 * An {@link EntityWriteEndpoint} for {@link YFS_Inventory_Supply} influences.
 */
public interface SupplyWriteEndpoint extends EntityWriteEndpoint<YFS_Inventory_Supply> {

  /**
   * Update a collection of {@link YFS_Inventory_Supply} influences.
   */
  void saveSupplyUpdates( YFSContext ctx, Collection<YFS_Inventory_Supply> updatedSupplies );

  /**
   * Save a new {@link YFS_Inventory_Supply} influence.
   */
  void saveNewSupply( YFSContext ctx, YFS_Inventory_Supply newSupply );

  /**
   * Delete specified {@link YFS_Inventory_Supply} influences.
   */
  void deleteSupplies( YFSContext ctx, Collection<YFS_Inventory_Supply> suppliesToDelete );

}
