/*
 * Keeps the write endpoints for inventory supply and demand entities in two loading holders, and
 * reloads both when the endpoint configuration changes. The getters return whatever each holder
 * returns from get, and each change notification calls update with the given context on the supply
 * holder and then on the demand holder.
 */
package com.pelmevel.inv.endpoints.entity;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ysc.util.endpoints.entity.EntityEndpointChangeHandler;
import com.pelmevel.ysc.util.endpoints.entity.LoadingEntityWriteEndpointsHolder;

import java.util.Collection;

class INVEntityEndpointManager extends EntityEndpointChangeHandler {

  private final LoadingEntityWriteEndpointsHolder<SupplyWriteEndpoint, YFS_Inventory_Supply> supplyWriteEndpoints;
  private final LoadingEntityWriteEndpointsHolder<DemandWriteEndpoint, YFS_Inventory_Demand> demandWriteEndpoints;

  INVEntityEndpointManager(
      LoadingEntityWriteEndpointsHolder<SupplyWriteEndpoint, YFS_Inventory_Supply> supplyWriteEndpoints,
      LoadingEntityWriteEndpointsHolder<DemandWriteEndpoint, YFS_Inventory_Demand> demandWriteEndpoints) {
    this.supplyWriteEndpoints = supplyWriteEndpoints;
    this.demandWriteEndpoints = demandWriteEndpoints;

  }

  Collection<SupplyWriteEndpoint> supplyWriteEndpoints() {
    return supplyWriteEndpoints.get();
  }

  Collection<DemandWriteEndpoint> demandWriteEndpoints() {
    return demandWriteEndpoints.get();
  }

  @Override
  protected void handleChange(YFSContext ctx) {
    supplyWriteEndpoints.update(ctx);
    demandWriteEndpoints.update(ctx);
  }

  /**
   * The table name, endpoint key and purpose are ignored, so any specific change reloads both
   * holders, not just the one for the affected table.
   */
  @Override
  public void handleSpecificChange(YFSContext ctx, String tableName, String componentEndpointKey, String purpose) {
    handleChange(ctx);
  }

}
