package com.pelmevel.inv.business.inventory.db.endpoint.capacityavailability;

import com.pelmevel.shared.dbi.YFS_Capacity_Availability;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.SCIndexedEntityList;
import com.pelmevel.ysc.util.AbstractWhereClause;
import com.pelmevel.ysc.util.Endpoint;

import java.util.Set;

/**
 * Contract shared by the store-specific implementations that the dispatcher chooses between.
 */
public abstract class CapacityAvailabilityEndpoint extends Endpoint {

  /**
   * Package-private so that only implementations in this package can extend it.
   */
  CapacityAvailabilityEndpoint() {
  }

  /**
   * Select a row from CAPACITY_AVAILABILITY, given a filter that includes node, organization, resource pool id, availability date, start time and end time
   *
   * @param ctx
   *          the context
   * @param oCapAvail
   *          the incoming dbi object instance
   * @return a CAPACITY_AVAILABILITY dbi object, or null
   */
  protected abstract YFS_Capacity_Availability getCapacityAvailability(YFSContext ctx, YFS_Capacity_Availability oCapAvail);

  /**
   * Return a filtered list of CAPACITY_AVAILABILITY records.
   *
   * @param ctx
   *          the context
   * @param where
   *          the where clause
   * @return a filtered list of CAPACITY_AVAILABILITY records.
   */
  protected abstract SCIndexedEntityList<YFS_Capacity_Availability> getCapacityAvailability(YFSContext ctx,
      AbstractWhereClause<YFS_Capacity_Availability> where, Set<String> columnsToIndex);

  /**
   * Select a row from CAPACITY_AVAILABILITY where {@code CAPACITY_AVAILABILITY_KEY} = {@code CAPACITY_AVAILABILITY_KEY} of the input template, using
   * {@code for update WAIT}.
   *
   * @param ctx
   *          the context
   * @param oCapAvail
   *          the incoming dbi object instance, with the {@code CAPACITY_AVAILABILITY_KEY} set
   * @return a locked CAPACITY_AVAILABILITY dbi object.
   */
  protected abstract YFS_Capacity_Availability lockCapacityAvailabilityForUpdate(YFSContext ctx, YFS_Capacity_Availability oCapAvail);

  /**
   * Add an entry to the batch queue to process an {@code INSERT} or {@code UPDATE} for the given CAPACITY_AVAILABILITY dbi
   *
   * @param ctx
   *          the context
   * @param oCapAvail
   *          the incoming dbi object instance
   * @param isNewRecord
   *          an indication for whether to process an {@code INSERT} or {@code UPDATE}.
   */
  protected abstract void upsertBatchCapacityAvailability(YFSContext ctx, YFS_Capacity_Availability oCapAvail, boolean isNewRecord);

  /**
   * Delete all the CAPACITY_AVAILABILITY records for the input resource pool, before a given date
   *
   * @param ctx
   *          the context
   * @param oResPool
   *          the RES_POOL
   * @param oPastDate
   *          the Past date
   * @return a count of all the purged CAPACITY_AVAILABILITY records.
   */
  protected abstract int deleteCapacityAvailability(YFSContext ctx, YFS_Res_Pool oResPool, YDate oPastDate);
}
