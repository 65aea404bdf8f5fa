package com.pelmevel.inv.endpoints.entity.rdbms;

import com.pelmevel.inv.business.inventory.INVUpdateInventoryWithoutLockDriver;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfs.core.YFSEntityDBHome;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Update a Collection of {@link YFS_Inventory_Supply} or {@link YFS_Inventory_Demand} influences.
 */
class SupplyDemandRDBMSEntityWriteEndpoint {

  /**
   * Both values are read once per instance from configuration; defaults are off and 1400
   * statements.
   */
  private boolean closeStatementsProactively;
  private int maximumStatementsBeforeClose;
  private YFCLogCategory cat = YFCLogCategory.instance(SupplyDemandRDBMSEntityWriteEndpoint.class);

  /**
   * Creates a new instance of the class.
   */
  public SupplyDemandRDBMSEntityWriteEndpoint() {
    super();
    closeStatementsProactively =  YFCConfigurator.getInstance().getBooleanProperty("yfs.hotsku.closeStatementsProactively", false);
    maximumStatementsBeforeClose =  YFCConfigurator.getInstance().getIntProperty("yfs.hotsku.maximumStatementsBeforeClose", 1400);
  }

  /**
   * Updates a collection of {@link YFS_Inventory_Supply} or {@link YFS_Inventory_Demand} influences.
   * @throws YFCDBException
   */
  public void saveUpdates(YFSContext ctx, Collection<? extends YFCEntity<?>> updates) {

    cat.beginTimer("saveUpdates");

    String sUpdateSQL = null;
    YFCEntityDBHome<?, ?> dbhome = null;

    // Updates sharing the same set of changed attributes share one prepared statement,
    //   kept in uniquePreparedStatements.  All batches are executed at the end of the updates.
    // If enabled, the prepared statements in the map are executed and closed once the
    //   map reaches a configured size.
    //
    Map<Set<String>, PreparedStatement> uniquePreparedStatements = updates.isEmpty() ? null : new HashMap<Set<String>, PreparedStatement>();
    try {

      for (YFCEntity<?> oEntity : updates) {

        // A null old Quantity under CheckpointInsert would throw here; every update needs that
        // checkpoint.
        Double dOldQuantity = (Double) oEntity.getOldValue("CheckpointInsert", "Quantity");
        // Only the delta is sent, e.g. old 10.0 and new 12.5 give +2.5, applied as QUANTITY =
        // QUANTITY + 2.5 in the database.
        double dChangeInQuantity = YFCDoubleUtils.roundOff(((Double)oEntity.getAttrForXMLName("Quantity")).doubleValue() - dOldQuantity.doubleValue(), 4);

        // Find the attrs that have changed in the last update command and determine subset to use in the set clause
        // For the current logic, filter out the quantity field - a separate modifier is used in the PreparedStatements to wire.
        Set<String> changedAttrs = oEntity.getRelevantChangedAttributes("CheckpointInsert", new SupplyDemandRelevantFilter());

        // The DB home of the last entity is kept for building the exception if a later SQL call
        // fails.
        dbhome = oEntity.getDBHomeInstance();

        // Try for a previous prepared statement, or create it if it does not exist
        PreparedStatement oPreparedStatement = uniquePreparedStatements.get(changedAttrs);

        if (oPreparedStatement == null) {

          // check if we need to close some prepared statements before continuing
          if(closeStatementsProactively &&  uniquePreparedStatements.size() >= maximumStatementsBeforeClose) {
            cat.debug("Maximum size of uniquePreparedstatements map reached, executing batches and closing statements.");
            for (PreparedStatement stmt : uniquePreparedStatements.values()) {
              stmt.executeBatch();
              stmt.clearBatch();
              YFCEntityDBHome.closeStatement(stmt);
            }
            //clear our map of prepared statements
            uniquePreparedStatements.clear();
          }

          cat.debug("Adding a PreparedStatement to the uniquePreparedStatements Map.");

          // create the new prepared statement
          sUpdateSQL = getSupplyDemandPreparedSQLUpdate(ctx, oEntity,
              dbhome.getColumnName(dbhome.getPrimaryKeyAttrNames()[0]), changedAttrs);
          oPreparedStatement =
              YSCExecuteSqlUtil
              .getConnectionForEntity(ctx, dbhome)
              .prepareStatement(sUpdateSQL);

          // add it to the list of unique prepared statements
          uniquePreparedStatements.put(changedAttrs, oPreparedStatement);

          cat.debug("There are now " + uniquePreparedStatements.size() + " PreparedStatement objects in the uniquePreparedStatements map.");
        }

        // Parameter order must match the SQL from getSupplyDemandPreparedSQLUpdate: quantity
        // delta, changed columns, MODIFYTS, optional user, optional program, then key.
        int pos = 1;
        // Set quantity update parameter first
        oPreparedStatement.setDouble(pos++, YFCDoubleUtils.roundOff(dChangeInQuantity, 4));

        INVUpdateInventoryWithoutLockDriver.sqlDebug(ctx, sUpdateSQL, oEntity, dChangeInQuantity, changedAttrs);

        // Loop over each changed attribute and only set the values for attributes that have
        // changed (that are included in the changedAttrs parameter
        for (String sAttr : changedAttrs) {

          // quantity and housekeeping fields are set separately
          if (YFCCommon.equals(sAttr, "Quantity") || oEntity.isHouseKeepingField(sAttr)) {
            continue;
          }

          Object value = oEntity.getAttrForXMLName(sAttr);

          // A null value is skipped without a parameter, matching the SQL builder, which
          // leaves out a column whose value is null.
          if (value == null) {
            continue;
          }
          if (value instanceof String) {
            boolean bIsChar =
                INVUpdateInventoryWithoutLockDriver.mapEntityAttributeIsChar.get(
                    oEntity.getDBHomeInstance()).contains(sAttr);
            dbhome.setStringIntoPS(ctx, oEntity.getResolvedPool(), oPreparedStatement, pos, String
                .valueOf(value), false, bIsChar);
          } else if (value instanceof Double) {
            oPreparedStatement.setDouble(pos, YFCDoubleUtils.roundOff(((Double) value).doubleValue(), 4));
          } else if (value instanceof YDate || value instanceof YTimestamp){
            // YDate and YTimestamp values are cast directly to java.sql.Timestamp.
            oPreparedStatement.setTimestamp(pos, (Timestamp) value);
          } else{
            throw new UnsupportedOperationException("Attribute ("
                + sAttr
                + ") of type "
                + value.getClass().getName()
                + " is Unsupported for updates.");
          }
          pos++;
        }

        oPreparedStatement.setTimestamp(pos++, YTimestamp.newTimestamp(ctx
            .getDBDate().getTime()));

        // The same user and program checks are used when building the SQL, so the optional
        // placeholders line up.
        if ( !YFCCommon.isVoid(ctx.getUserID()) ) {
          dbhome.setStringIntoPS(ctx, oEntity.getResolvedPool(),
              oPreparedStatement, pos++, ctx.getUserID(), false, false);
        }

        if ( !YFCCommon.isVoid(ctx.getProgID()) ) {
          dbhome.setStringIntoPS(ctx, oEntity.getResolvedPool(),
              oPreparedStatement, pos++, ctx.getProgID(), false, false);
        }

        dbhome.setStringIntoPS(ctx, oEntity.getResolvedPool(),
            oPreparedStatement, pos++, oEntity.getPrimaryKey(), false, true);

        // Execution is deferred: all batches run together after the loop or when the map is
        // flushed.
        oPreparedStatement.addBatch();
      }

      // The map is null only for empty input, in which case nothing was prepared.
      if(uniquePreparedStatements != null) {
        // Execute all the Batches
        for (PreparedStatement stmt : uniquePreparedStatements.values()) {
          stmt.executeBatch();
          stmt.clearBatch();
        }
      }
    }
    catch (SQLException ex) {
      // On an SQL failure the last built SQL, which may not be the failing statement, is attached
      // to the thrown exception.
      YFCDBException dbex = YFCEntityDBHome.getYFCException(ctx, ex, ctx.getDBType(dbhome), dbhome.getTableCode());
      if (sUpdateSQL != null) {
        dbex.setSqlStatement(sUpdateSQL);
      }
      throw dbex;
    }
    finally {
      // Statements are closed even on failure; flushed statements were already removed from the
      // map.
      if(uniquePreparedStatements != null) {
        for (PreparedStatement stmt : uniquePreparedStatements.values()) {
          YFCEntityDBHome.closeStatement(stmt);
        }
      }
      cat.endTimer("saveUpdates");
    }
  }



  /**
   * Builds for example "update ... set QUANTITY = QUANTITY + ? ,COL = ? ,MODIFYTS = ? ... ,LOCKID
   * = LOCKID + 1 WHERE KEY = ?", incrementing LOCKID on each update.
   */
  private String getSupplyDemandPreparedSQLUpdate( YFSContext ctx,
      YFCEntity<?> oEntity, String sPrimaryKeyColumnName,
      Collection<String> changedAttrs) {

    StringBuilder stmt = new StringBuilder("update ");

    stmt.append(YFSEntityDBHome.YANTRA_IDENTIFIER)
    .append(" ")
    .append(oEntity.getTableName()).append(" set QUANTITY = QUANTITY + ? ");

    Object oValue;

    // Loop over each changed attribute and only set the modifiers for attributes that have
    // changed (that are included in the changedAttrs parameter
    for (String sAttr : changedAttrs) {
      if (YFCCommon.equals(sAttr, "Quantity")
          || oEntity.isHouseKeepingField(sAttr)
          ) {
        continue;
      }
      oValue = oEntity.getAttrForXMLName(sAttr);

      // Columns whose current value is null get no placeholder, so the statement shape depends on
      // the values of the first entity that created it.
      if (oValue != null) {
        stmt.append(",")
        .append(oEntity.getDBHomeInstance().getColumnName(sAttr))
        .append(" = ? ");
      }
    }

    stmt.append(",MODIFYTS = ? ");
    if(!YFCCommon.isVoid(ctx.getUserID())) {
      stmt.append(",MODIFYUSERID = ? ");
    }
    if(!YFCCommon.isVoid(ctx.getProgID())) {
      stmt.append(",MODIFYPROGID = ? ");
    }
    stmt.append(",LOCKID = LOCKID + 1 ")
    .append(" WHERE ").append(sPrimaryKeyColumnName).append(" = ?");

    return stmt.toString();
  }
}
