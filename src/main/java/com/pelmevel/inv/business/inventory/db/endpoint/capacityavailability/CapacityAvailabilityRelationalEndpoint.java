/*
 * Stores capacity availability rows in a relational database through the table's DB home, finding
 * rows by resource pool key rather than by node, organization and pool id. Reads build
 * PLTQueryBuilder filters. Locking uses a primary-key select for update that waits. Upserts are
 * only queued in the home's batch. Purging runs a hand-built DELETE on a plain JDBC statement and
 * returns the number of rows it removed.
 */
package com.pelmevel.inv.business.inventory.db.endpoint.capacityavailability;

import com.pelmevel.shared.dbclasses.YFS_Capacity_AvailabilityDBHome;
import com.pelmevel.shared.dbi.YFS_Capacity_Availability;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.SCIndexedEntityList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.ysc.util.AbstractWhereClause;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

public class CapacityAvailabilityRelationalEndpoint extends CapacityAvailabilityEndpoint {
  private static YFCLogCategory cat = YFCLogCategory.instance(CapacityAvailabilityRelationalEndpoint.class);

  @Override
  protected YFS_Capacity_Availability getCapacityAvailability(YFSContext ctx, YFS_Capacity_Availability oCapAvail) {
    PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Capacity_AvailabilityDBHome.getInstance());
    // Unlike the Cassandra store, this lookup needs the resource pool key set on the input.
    bldr.appendString("RESOURCE_POOL_KEY", "=", oCapAvail.getResource_Pool_Key());
    bldr.appendAND().appendYDate("AVAILABLE_DATE", "=", oCapAvail.getAvailable_Date());
    // Start and end times are rebuilt as YTimestamp values from their epoch milliseconds so they
    // can be compared for equality with the timestamp columns.
    YTimestamp startTime = YTimestamp.newTimestamp(oCapAvail.getStart_Time().getTime());
    bldr.appendAND().appendYTimestamp("START_TIME", "=", startTime);
    YTimestamp endTime = YTimestamp.newTimestamp(oCapAvail.getEnd_Time().getTime());
    bldr.appendAND().appendYTimestamp("END_TIME", "=", endTime);
    YFS_Capacity_Availability tempCapAvail = YFS_Capacity_AvailabilityDBHome.getInstance().selectWithWhere(ctx, bldr);
    return tempCapAvail;
  }

  @Override
  protected SCIndexedEntityList<YFS_Capacity_Availability> getCapacityAvailability(YFSContext ctx, AbstractWhereClause<YFS_Capacity_Availability> where,
      Set<String> columnsToIndex) {
    // The readable where clause is built only when debug logging is on.
    if (cat.isDebugEnabled()) {
      cat.debug("######## WHERE Clause to get Capacity Availability List: " + where.getRelationalWhereClause().getQuery().getReadableWhereClause());
    }
    // A null index set becomes an empty one before it reaches indexedListWithWhere.
    if (columnsToIndex == null) {
      columnsToIndex = new HashSet<String>();
    }
    return YFS_Capacity_AvailabilityDBHome.getInstance().indexedListWithWhere(ctx,
        where.getRelationalWhereClause().getQuery(), Integer.MAX_VALUE, null, columnsToIndex);
  }

  @Override
  protected YFS_Capacity_Availability lockCapacityAvailabilityForUpdate(YFSContext ctx, YFS_Capacity_Availability oCapAvail) {
    String sKey = oCapAvail.getCapacity_Availability_Key();
    // Only the primary key is read from the input, and the call waits for the row lock.
    return YFS_Capacity_AvailabilityDBHome.getInstance().selectWithPKForUpdWait(ctx, sKey);
  }

  @Override
  protected void upsertBatchCapacityAvailability(YFSContext ctx, YFS_Capacity_Availability oCapAvail, boolean isNewRecord) {
    // New rows go to the insert batch and all others to the update batch; this method executes
    // neither.
    if (isNewRecord)
      YFS_Capacity_AvailabilityDBHome.getInstance().addToBatchForInsert(ctx, oCapAvail);
    else
      YFS_Capacity_AvailabilityDBHome.getInstance().addToBatch(ctx, oCapAvail);
  }

  @Override
  protected int deleteCapacityAvailability(YFSContext ctx, YFS_Res_Pool oResPool, YDate oPastDate) {
    PLTQueryBuilder bldr = new PLTQueryBuilder(false);
    // Rows dated strictly before oPastDate are deleted, and the whole statement text, read back
    // through getReadableWhereClause, is both logged and executed.
    bldr.append("DELETE FROM YFS_CAPACITY_AVAILABILITY WHERE ").appendString("RESOURCE_POOL_KEY", "=", oResPool.getResource_Pool_Key()).appendAND()
        .appendYDate("AVAILABLE_DATE", "<", oPastDate);

    int iNumRecPurged = 0;
    Statement stmt = null;
    try {
      cat.sqldebug("Executing SQL: " + bldr.getReadableWhereClause());
      stmt = YSCExecuteSqlUtil.getConnectionForEntity(ctx, YFS_Capacity_AvailabilityDBHome.getInstance()).createStatement();
      // executeUpdate gives the number of rows deleted, which becomes the purge count.
      iNumRecPurged = stmt.executeUpdate(bldr.getReadableWhereClause());
    } catch (SQLException ex) {
      // SQL failures are rethrown wrapped in YFCException.
      throw new YFCException(ex);
    } finally {
      // The statement is closed whether the delete succeeds or fails.
      YFSDBHome.closeStatement(stmt);
    }

    return iNumRecPurged;

  }
}
