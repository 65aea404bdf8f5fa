package com.pelmevel.inv.endpoints.entity;

import com.google.common.base.Optional;
import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ysc.util.endpoints.entity.EntityEndpointChangeUtils;
import com.pelmevel.ysc.util.endpoints.entity.LoadingEntityWriteEndpointsHolder;

import java.util.Collection;

/**
 * Determine the current endpoints that applications should use for writing YFS_Inventory_Supply
 * and YFS_Inventory_Demand entities.
 *
 * To get the latest endpoints from database, call {@link #refreshEndpointsFromDBSync()}.
 */
public enum INVEntityEndpointUtil {
  /**
   * Single instance; its constructor runs once, on first use of the enum.
   */
  INSTANCE;

  private final INVEntityEndpointManager endpointManager;

  /**
   * Registration must follow creation of the manager so the handler registered is the one whose
   * endpoints are returned below.
   */
  private INVEntityEndpointUtil() {
    this.endpointManager = createEndpointManager();
    //automatically refresh endpoint configuration on entity endpoint changes
    EntityEndpointChangeUtils.INSTANCE.addEntityEndpointChangeHandler(endpointManager);
  }

  /**
   * Load the latest endpoints for writing {@link YFS_Inventory_Supply} and {@link YFS_Inventory_Demand} influences
   * from the database. Blocks until finished.
   */
  public void refreshEndpointsFromDBSync() {
    refreshEndpointsFromDBSync(null);
  }

  /**
   * Load the latest endpoints for writing {@link YFS_Inventory_Supply} and {@link YFS_Inventory_Demand} influences
   * for a particular transaction context {@link YFSContext} using the latest endpoint configuration in the database.
   * Blocks until finished.
   */
  public void refreshEndpointsFromDBSync(YFSContext ctx) {
    // A null context is passed on as an absent Optional, so the no-argument form reloads without a
    // transaction context.
    endpointManager.handleChange(Optional.fromNullable(ctx));
  }

  /**
   * Returns whatever the holder currently has loaded; this does not reload from the database.
   */
  public Collection<SupplyWriteEndpoint> supplyWriteEndpoints() {
    return endpointManager.supplyWriteEndpoints();
  }

  public Collection<DemandWriteEndpoint> demandWriteEndpoints() {
    return endpointManager.demandWriteEndpoints();
  }

  /**
   * Each holder is bound to its table's DB home, so supply and demand endpoints are loaded
   * independently.
   */
  private INVEntityEndpointManager createEndpointManager() {

    LoadingEntityWriteEndpointsHolder<SupplyWriteEndpoint, YFS_Inventory_Supply> supplyWriteEndpoints =
        new LoadingEntityWriteEndpointsHolder<SupplyWriteEndpoint, YFS_Inventory_Supply>(
            YFS_Inventory_SupplyDBHome.getInstance());

    LoadingEntityWriteEndpointsHolder<DemandWriteEndpoint, YFS_Inventory_Demand> demandWriteEndpoints =
        new LoadingEntityWriteEndpointsHolder<DemandWriteEndpoint, YFS_Inventory_Demand>(
            YFS_Inventory_DemandDBHome.getInstance());

    return new INVEntityEndpointManager(supplyWriteEndpoints, demandWriteEndpoints);
  }

}
