/*
 * Stores capacity availability rows in Cassandra for the inventory layer, building each query from
 * node key, capacity organization code, resource pool id and available date. Every read, write and
 * delete uses consistency level ONE. Writes and deletes are tied to the surrounding transaction,
 * running before or after the commit depending on whether the table is confirmed for the context.
 * No row locks are taken here.
 */
package com.pelmevel.inv.business.inventory.db.endpoint.capacityavailability;

import com.datastax.driver.core.ConsistencyLevel;
import com.ibm.sterling.afc.cassandra.CassandraStore;
import com.ibm.sterling.afc.cassandra.options.Options;
import com.ibm.sterling.afc.cassandra.options.delete.DeleteOptionsForUnbatched;
import com.ibm.sterling.afc.cassandra.options.upsert.UpsertOp;
import com.ibm.sterling.afc.cassandra.options.upsert.UpsertOptionsForUnbatched;
import com.pelmevel.shared.dbclasses.YFS_Capacity_AvailabilityDBHome;
import com.pelmevel.shared.dbi.YFS_Capacity_Availability;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.SCIndexedEntityList;
import com.pelmevel.yfc.dblayer.SCIndexedEntityListImpl;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ysc.util.AbstractWhereClause;
import com.pelmevel.ysc.util.CassandraStatements;
import com.pelmevel.ysc.util.CassandraWhereClause;
import com.pelmevel.ysc.util.DataStoreDeterminer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

public class CapacityAvailabilityCassandraEndpoint extends CapacityAvailabilityEndpoint {
  private static YFCLogCategory cat = YFCLogCategory.instance(CapacityAvailabilityCassandraEndpoint.class);

  @Override
  protected YFS_Capacity_Availability getCapacityAvailability(YFSContext ctx, YFS_Capacity_Availability oCapAvail) {
    // The query matches on the four key columns only; start and end times are compared in memory
    // below.
    CassandraWhereClause<YFS_Capacity_Availability> query = CassandraStatements.on(YFS_Capacity_Availability.class);
    query.whereEquals("NODE_KEY", oCapAvail.getNode_Key());
    query.andEquals("CAPACITY_ORGANIZATION_CODE", oCapAvail.getCapacity_Organization_Code());
    query.andEquals("RESOURCE_POOL_ID", oCapAvail.getResource_Pool_Id());
    query.andEquals("AVAILABLE_DATE", oCapAvail.getAvailable_Date());
    Iterable<YFS_Capacity_Availability> capacities = query.getTableAccessor().selectWithWhere(ctx, query.getWhereClause(),
        Options.forSelect().withConsistency(ConsistencyLevel.ONE));
    YFS_Capacity_Availability capToReturn = null;
    // The first row whose start and end times both equal the input's is returned; if none matches,
    // the result stays null.
    for (YFS_Capacity_Availability cap : capacities) {
      if (cap.getStart_Time().equals(oCapAvail.getStart_Time()) && cap.getEnd_Time().equals(oCapAvail.getEnd_Time())) {
        capToReturn = cap;
        break;
      }
    }
    return capToReturn;
  }

  @Override
  protected SCIndexedEntityList<YFS_Capacity_Availability> getCapacityAvailability(YFSContext ctx, AbstractWhereClause<YFS_Capacity_Availability> where,
      Set<String> columnsToIndex) {
    CassandraWhereClause<YFS_Capacity_Availability> cassWhere = where.getCassandraWhereClause();
    SCIndexedEntityListImpl<YFS_Capacity_Availability> colResults = new SCIndexedEntityListImpl<YFS_Capacity_Availability>();
    // Integer.MAX_VALUE leaves the row count unlimited, and columnsToIndex is not used on this
    // path.
    colResults
        .addAll(cassWhere.getTableAccessor()
            .selectWithWhere(ctx, cassWhere.getWhereClause(), Integer.MAX_VALUE, Options.forSelect().withConsistency(ConsistencyLevel.ONE)));
    return colResults;
  }

  @Override
  protected YFS_Capacity_Availability lockCapacityAvailabilityForUpdate(YFSContext ctx, YFS_Capacity_Availability oCapAvail) {
    // Takes no lock and reads nothing; the given object is handed back as is.
    return oCapAvail;
  }

  @Override
  protected void upsertBatchCapacityAvailability(YFSContext ctx, YFS_Capacity_Availability oCapAvail, boolean isNewRecord) {
    // A missing key is generated as a 17 digit timestamp down to milliseconds plus a 9 digit zero
    // padded random number, so 42 becomes 000000042, giving 26 characters in all.
    if (YFCCommon.isVoid(oCapAvail.getCapacity_Availability_Key())) {
      oCapAvail.setCapacity_Availability_Key(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
          + String.format("%09d", (long) (Math.random() * 1000000000)));
    }
    // isNewRecord selects new-row or updated-row save options before the consistency level is
    // applied.
    UpsertOptionsForUnbatched<? extends UpsertOp> opts = (isNewRecord ? Options.forSaveNew() : Options.forSaveUpdated())
        .withConsistency(ConsistencyLevel.ONE);
    // When the table is confirmed for this context, the write is scheduled before the commit;
    // otherwise it runs after it.
    opts = DataStoreDeterminer.isConfirmed(ctx, YFS_Capacity_AvailabilityDBHome.getInstance().getTableName()) ? opts.doBeforeCommit()
        : opts.doAfterCommit();
    CassandraStore.access(YFS_Capacity_Availability.class).saveNoTran(ctx, oCapAvail, opts);
  }

  @Override
  protected int deleteCapacityAvailability(YFSContext ctx, YFS_Res_Pool oResPool, YDate oPastDate) {
    CassandraWhereClause<YFS_Capacity_Availability> query = CassandraStatements.on(YFS_Capacity_Availability.class);
    query.whereEquals("NODE_KEY", oResPool.getNode_Key());
    query.andEquals("CAPACITY_ORGANIZATION_CODE", oResPool.getCapacity_Organization_Code());
    query.andEquals("RESOURCE_POOL_ID", oResPool.getResource_Pool_Id());
    // Only dates strictly earlier than oPastDate are removed, so rows on that date stay.
    query.andLessThan("AVAILABLE_DATE", oPastDate);
    DeleteOptionsForUnbatched opts = Options.forDelete().withConsistency(ConsistencyLevel.ONE);
    // Uses the same before-commit or after-commit choice as the upsert.
    opts = DataStoreDeterminer.isConfirmed(ctx, YFS_Capacity_AvailabilityDBHome.getInstance().getTableName()) ? opts.doBeforeCommit()
        : opts.doAfterCommit();
    query.getTableAccessor().deleteNoTran(ctx, query.getWhereClause(), opts);
    // Always returns 0, whatever was deleted, so callers get no purge count from this store.
    return 0;
  }
}
