package com.pelmevel.inv.business.inventory.db.endpoint.capacityavailability;

import com.pelmevel.shared.dbi.YFS_Capacity_Availability;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.SCIndexedEntityList;
import com.pelmevel.ysc.util.AbstractWhereClause;
import com.pelmevel.ysc.util.Endpoints;
import com.pelmevel.ysc.util.UnifiedStatements;

import java.util.Set;

/**
 * Static facade that picks an endpoint per call from the data store type resolved for the context
 * and this table.
 */
public class CapacityAvailabilityEndpoints extends Endpoints<CapacityAvailabilityEndpoint> {

  /**
   * A single shared instance holds one stateless endpoint per store type.
   */
  protected static final CapacityAvailabilityEndpoints INSTANCE = new CapacityAvailabilityEndpoints(new CapacityAvailabilityCassandraEndpoint(),
      new CapacityAvailabilityRelationalEndpoint());

  private CapacityAvailabilityEndpoints(CapacityAvailabilityCassandraEndpoint cassandraEndpoint, CapacityAvailabilityRelationalEndpoint relationalEndpoint) {
    // The relational endpoint is passed twice, so the two relational store types share one
    // implementation.
    super(cassandraEndpoint, relationalEndpoint, relationalEndpoint);
  }

  /**
   * Access CAPACITY_AVAILABILITY table to fetch record for a {@code <NODE, CAPACITY_ORGANIZATION_CODE, RESOURCE_POOL_ID, AVAILABLE_DATE, START_TIME And END_TIME>}
   * combination.
   *
   * @param ctx
   *          The input context
   * @param oCapAvail
   *          The CAPACITY_AVAILABILITY dbi
   * @return The CAPACITY_AVAILABILITY dbi from database, or null.
   */
  public static YFS_Capacity_Availability getCapacityAvailability(YFSContext ctx, YFS_Capacity_Availability oCapAvail) {
    // Reads resolve their store through dbTypeForRead with the flag set to true; writes and locks
    // go through dbTypeForWrite.
    AbstractWhereClause.DBType dbType = UnifiedStatements.dbTypeForRead(ctx, YFS_Capacity_Availability.class, true);
    // Returns null when no row matches the node, organization, pool, date, start and end time.
    return INSTANCE.getEndpoint(dbType).getCapacityAvailability(ctx, oCapAvail);
  }

  /**
   * Access CAPACITY_AVAILABILITY table and return the rows from the table, with optional criteria.
   *
   * @param ctx
   *          - context object
   * @param where
   *          - optional where clause to filter the rows from the CAPACITY_AVAILABILITY.
   * @return the List of CAPACITY_AVAILABILITY dbis
   */
  public static SCIndexedEntityList<YFS_Capacity_Availability> listCapacityAvailability(YFSContext ctx, AbstractWhereClause<YFS_Capacity_Availability> where,
      Set<String> columnsToIndex) {
    AbstractWhereClause.DBType dbType = UnifiedStatements.dbTypeForRead(ctx, YFS_Capacity_Availability.class, true);
    // Neither endpoint limits the row count, so a broad where clause loads every matching row.
    return INSTANCE.getEndpoint(dbType).getCapacityAvailability(ctx, where, columnsToIndex);
  }

  /**
   * Access CAPACITY_AVAILABILITY table to fetch a row with the a {@code CAPACITY_AVAILABILITY_KEY} of the CAPACITY_AVAILABILITY and lock it using {@code for update
   * WAIT} access.
   *
   * @param ctx
   *          The input context
   * @param oCapAvail
   *          The CAPACITY_AVAILABILITY dbi
   * @return The LOCKED YFS_Capacity_Availability dbi from database
   */
  public static YFS_Capacity_Availability lockCapacityAvailabilityForUpdate(YFSContext ctx, YFS_Capacity_Availability oCapAvail) {
    // Resolved for write so that the lock is taken on the store that will receive the update; the
    // Cassandra endpoint returns the input unlocked.
    AbstractWhereClause.DBType dbType = UnifiedStatements.dbTypeForWrite(ctx, YFS_Capacity_Availability.class);
    return INSTANCE.getEndpoint(dbType).lockCapacityAvailabilityForUpdate(ctx, oCapAvail);
  }

  /**
   * Commands database UPSERT for a given YFS_Capacity_Availability DBI
   *
   * @param ctx
   *          The input context
   * @param oCapAvail
   *          The CAPACITY_AVAILABILITY dbi
   * @param isNewRecord
   *          If creating a new record or not.
   */
  public static void upsertBatchCapacityAvailability(YFSContext ctx, YFS_Capacity_Availability oCapAvail, boolean isNewRecord) {
    AbstractWhereClause.DBType dbType = UnifiedStatements.dbTypeForWrite(ctx, YFS_Capacity_Availability.class);
    // The relational endpoint queues the row in a batch, while Cassandra saves it immediately,
    // timed against the commit.
    INSTANCE.getEndpoint(dbType).upsertBatchCapacityAvailability(ctx, oCapAvail, isNewRecord);
  }

  /**
   * Delete CAPACITY_AVAILABILITY records for the given resource pool, for the given backward date
   *
   * @param ctx
   *          The input context
   * @param oResPool
   *          The RES_POOL
   * @param oPastDate
   *          The Past date
   */
  public static int deleteCapacityAvailability(YFSContext ctx, YFS_Res_Pool oResPool, YDate oPastDate) {
    AbstractWhereClause.DBType dbType = UnifiedStatements.dbTypeForWrite(ctx, YFS_Capacity_Availability.class);
    // The returned count is always 0 on Cassandra, so it can be relied on only for the relational
    // store.
    return INSTANCE.getEndpoint(dbType).deleteCapacityAvailability(ctx, oResPool, oPastDate);
  }
}
