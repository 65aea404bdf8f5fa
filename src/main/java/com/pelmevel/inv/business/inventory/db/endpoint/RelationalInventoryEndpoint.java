/*
 * Reads and writes inventory velocity, partition and supply rows in relational tables through the
 * platform's query builders and entity DB homes. Velocity reads filter on item key, ship node and
 * date, or on whatever conditions the home derives from an input element. Velocity and supply
 * writes either run at once or are only queued into the home's batches. Partition quantity changes
 * are applied as relative "QUANTITY = QUANTITY + ?" updates: statements are grouped by
 * changed-attribute set, filled in one pass and run together at the end.
 */
package com.pelmevel.inv.business.inventory.db.endpoint;

import com.pelmevel.inv.business.inventory.INVUpdateInventoryWithoutLockDriver;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Item_Node_VelocityDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Item_Node_Velocity;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEntityDBHome;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides a relational database implementation for the InventoryEndpoint service provider
 *
 */
public class RelationalInventoryEndpoint extends InventoryEndpoint {
    
	/**
	 * Shared logger; the level checks before each call avoid building debug strings and readable
	 * SQL when those levels are off.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(RelationalInventoryEndpoint.class);
	
	/* (non-Javadoc)
	 * @see com.pelmevel.inv.business.inventory.db.endpoint.InventoryEndpoint#selectCurrentPeak(com.pelmevel.shared.ycp.YFSContext, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, com.pelmevel.yfc.date.YDate)
	 */
	@Override
    public YFS_Item_Node_Velocity selectCurrentPeak(YFSContext ctx, String inventoryItemKey, String sItemID, String sUOM, String sProductClass,
			String sOrgCode, String shipNode, YDate date) {
		
		// The row is matched only by inventory item key, ship node and exact velocity date; the
		// item, UOM, product class and organization arguments do not take part in the filter.
		PLTQueryBuilder peakWhereClause = new PLTQueryBuilder(YFS_Item_Node_VelocityDBHome.getInstance(), true);
		peakWhereClause.appendString("INVENTORY_ITEM_KEY", "=", inventoryItemKey)
			.appendAND().appendString("SHIP_NODE", "=", shipNode)
			.appendAND().appendYDate("VELOCITY_DATE", "=", date);
		
		// selectWithWhere yields a single entity, which is cast to the velocity type.
		return (YFS_Item_Node_Velocity) YFS_Item_Node_VelocityDBHome.getInstance().selectWithWhere(ctx, peakWhereClause);		
	}
	
	/* (non-Javadoc)
	 * @see com.pelmevel.inv.business.inventory.db.endpoint.InventoryEndpoint#getVelocitiesToFindPeaksInWindowFromDB(com.pelmevel.shared.ycp.YFSContext, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, int)
	 */
	@Override
	protected List<YFS_Item_Node_Velocity> getVelocitiesToFindPeaksInWindowFromDB(YFSContext ctx, String inventoryItemKey, String sItemID, String sUOM, String sProductClass, String sOrgCode,
			String nodeKey, int winDays) {
		// query velocities from the database that are in the window defined by the peak age window.
		PLTQueryBuilder relVelQuery = new PLTQueryBuilder(YFS_Item_Node_VelocityDBHome.getInstance(), true);
		// The whole filter is wrapped in parentheses so the OR added below stays grouped with the
		// date test.
		relVelQuery.appendOpenParenthesis().appendString("INVENTORY_ITEM_KEY", "=", inventoryItemKey);
		relVelQuery.appendAND();
		// A blank node key matches rows whose SHIP_NODE is void instead of matching every node.
		if (YFCCommon.isVoid(nodeKey)) {
			relVelQuery.appendVoid("SHIP_NODE");
		} else {
			relVelQuery.appendString("SHIP_NODE", "=", nodeKey);
		}
		relVelQuery.appendAND();
		// With a positive window the date test becomes "(VELOCITY_DATE void OR VELOCITY_DATE >=
		// now - window)"; with zero or a negative window only undated rows match.
		if (winDays > 0)
			relVelQuery.appendOpenParenthesis();
		relVelQuery.appendVoid("VELOCITY_DATE");
		if (winDays > 0) {
			// The offset is in seconds and computed in int, e.g. winDays = 7 gives -604800; values
			// up to 24855 days stay within int range.
			YTimestamp ts = YTimestamp.newTimestamp(ctx.getDBDate(), 
								-(winDays * 24 * 60 * 60));
			relVelQuery.appendOR().appendYDate("VELOCITY_DATE", ">=", ts);
			relVelQuery.appendCloseParenthesis();
		}
		relVelQuery.appendCloseParenthesis();
		
		// Integer.MAX_VALUE places no limit on the number of rows returned.
		return YFS_Item_Node_VelocityDBHome.getInstance().listWithWhere(ctx, relVelQuery, Integer.MAX_VALUE);
	}
	
	/* (non-Javadoc)
	 * @see com.pelmevel.inv.business.inventory.db.endpoint.InventoryEndpoint#getItemNodeVelocityList(com.pelmevel.shared.ycp.YFSContext, com.pelmevel.yfc.dom.YFCElement)
	 */
	@Override
	protected List<YFS_Item_Node_Velocity> getItemNodeVelocityList(YFSContext ctx, YFCElement velocityXML) {
		// The key is resolved from the nested InventoryItem only when the attribute is absent; an
		// attribute present but empty is left as it is.
		String sInvItemKey = velocityXML.getAttribute("InventoryItemKey");
		if (sInvItemKey == null) {
			YFCElement eInvItem = velocityXML.getChildElement("InventoryItem");
			if (eInvItem != null) {
				
				// Both ItemID and InventoryOrganizationCode are required to look up the item; the
				// error carries both values so the caller can see which one is missing.
				if (YFCCommon.isVoid(eInvItem.getAttribute("ItemID")) || 
						YFCCommon.isVoid(eInvItem.getAttribute("InventoryOrganizationCode"))) {
					YFCException oEx = new YFCException("YFS10364");
					oEx.setAttribute("ItemID", eInvItem.getAttribute("ItemID"));
					oEx.setAttribute("InventoryOrganizationCode", eInvItem.getAttribute("InventoryOrganizationCode"));
					throw oEx;
				}
				
				// The lookup goes through the INVFactory cache, keyed by item ID, unit of measure,
				// product class and organization.
				YFS_Inventory_Item oInvItem = INVFactory.getCache(ctx).getInventoryItem(ctx,
										eInvItem.getAttribute("ItemID"),
										eInvItem.getAttribute("UnitOfMeasure"),
										eInvItem.getAttribute("ProductClass"),
										eInvItem.getAttribute("InventoryOrganizationCode"));
				// When no item is found a literal non-key value is written, so a key filter is
				// still present in the input rather than absent. The caller's element is changed
				// in place in both branches.
				if (oInvItem == null) {
					velocityXML.setAttribute("InventoryItemKey", "InvalidKeyValue");
				} else {
					velocityXML.setAttribute("InventoryItemKey", oInvItem.getInventory_Item_Key());
				}
			}
		}
		
		PLTQueryBuilder queryWhere = new PLTQueryBuilder(false);
		// The builder created on the previous line is replaced by the one the home derives from
		// the input element's attributes.
		queryWhere = YFS_Item_Node_VelocityDBHome.getInstance().getWhereClausePS(velocityXML);

		PLTQueryBuilder query = new PLTQueryBuilder(YFS_Item_Node_VelocityDBHome.getInstance(), false);
		// WHERE is appended only when the element produced conditions; otherwise all velocity rows
		// are listed, up to the limit of 1000.
		if (queryWhere.hasQueryAdded())
			query.appendWHERE().appendQueryBuilder(queryWhere);
		if (cat.isSqldebugEnabled())
			cat.sqldebug(query.getReadableWhereClause());
		return YFS_Item_Node_VelocityDBHome.getInstance().listWithWhere(ctx, query, 1000);
	}
	
	/* (non-Javadoc)
	 * @see com.pelmevel.inv.business.inventory.db.endpoint.InventoryEndpoint#saveNewPeakNoTran(com.pelmevel.shared.ycp.YFSContext, com.pelmevel.shared.dbi.YFS_Item_Node_Velocity)
	 */
	@Override
    protected void saveNewPeakNoTran(YFSContext ctx, YFS_Item_Node_Velocity velocity) {
		// Unlike manageVelocityNoTran, this runs the insert or update at once instead of queuing
		// it.
		if (velocity.isNewRecord())
            velocity.getDBHomeInstance().insert(ctx, velocity);
		else 
			velocity.getDBHomeInstance().update(ctx, velocity);
	}

	/* (non-Javadoc)
	 * @see com.pelmevel.inv.business.inventory.db.endpoint.InventoryEndpoint#manageVelocityNoTran(com.pelmevel.shared.ycp.YFSContext, com.pelmevel.shared.dbi.YFS_Item_Node_Velocity)
	 */
	@Override
	protected void manageVelocityNoTran(YFSContext ctx, YFS_Item_Node_Velocity velocity) {
		if (velocity.isNewRecord()) {
			if (cat.isDebugEnabled())
				cat.debug("New record: "+velocity.getInventory_Item_Key()+"/"+velocity.getShip_Node());
			// New records go to the insert batch and existing ones to the update batch; neither
			// runs here.
			YFS_Item_Node_VelocityDBHome.getInstance().addToBatchForInsert(ctx, velocity);
		} 
		else {
			if (cat.isDebugEnabled())
				cat.debug("Existing record: "+velocity.getInventory_Item_Key()+"/"+velocity.getShip_Node());
			YFS_Item_Node_VelocityDBHome.getInstance().addToBatch(ctx, velocity);
		}
	}

	/* (non-Javadoc)
	 * @see com.pelmevel.inv.business.inventory.db.endpoint.InventoryEndpoint#deleteVelocitiesNoTran(com.pelmevel.shared.ycp.YFSContext, java.util.Collection)
	 */
	@Override
	protected void deleteVelocitiesNoTran(YFSContext ctx, Collection<YFS_Item_Node_Velocity> velocitiesToDelete) {
		//delete velocity records
		PLTQueryBuilder deleteVelocityQuery = new PLTQueryBuilder(YFS_Item_Node_VelocityDBHome.getInstance());
		// Keys are copied into an array for one IN clause. The iterator advances once per index,
		// so the collection must not change size during the copy.
		String[] velocityKeys = new String[velocitiesToDelete.size()];
		Iterator<YFS_Item_Node_Velocity> velIt = velocitiesToDelete.iterator();
		for (int i = 0; i < velocitiesToDelete.size(); i++) {
			velocityKeys[i] = velIt.next().getItem_Node_Velocity_Key();
		}
		deleteVelocityQuery.appendStringForIN("ITEM_NODE_VELOCITY_KEY", velocityKeys);
		YFS_Item_Node_VelocityDBHome.getInstance().deleteWithWhere(ctx, deleteVelocityQuery);
	}
	
	/* (non-Javadoc)
	 * @see com.pelmevel.inv.business.inventory.db.endpoint.InventoryEndpoint#savePartitionQuantityDeltas(com.pelmevel.shared.ycp.YFSContext, java.util.Collection)
	 */
	@Override
    protected void savePartitionQuantityDeltas(YFSContext ctx, Collection<? extends YFCEntity<?>> partitions) {
		
		// Both are kept outside the loop so the catch block can report the SQL text and table
		// code.
		String sUpdateSQL = null;
		YFCEntityDBHome<?, ?> dbhome = null;
		// With no partitions no map is created, the loop does nothing, and the execute and close
		// steps are skipped.
		Map<Set<String>, PreparedStatement> uniquePreparedStatements = partitions.isEmpty() ? null : new HashMap<Set<String>, PreparedStatement>();
		
		try {
			for (YFCEntity<?> oEntity : partitions) {
				// Entities with no "CheckpointInsert" old quantity are skipped entirely.
				Double dOldQuantity =
					(Double) oEntity.getOldValue("CheckpointInsert", "Quantity");
				
				if ( dOldQuantity == null ) 
					continue;
				
				// The delta is rounded to 4 places, e.g. new 10.5 and old 7.25 give 3.25.
				double dChangeInQuantity = YFCDoubleUtils.roundOff((((Double)oEntity.getAttrForXMLName("Quantity")).doubleValue() - dOldQuantity.doubleValue()), 4);
				
				// A zero delta skips the row, including any other attributes that changed.
				if ( YFCDoubleUtils.equal(dChangeInQuantity, 0.0) ) 
					continue;
				
				Set<String> changedAttrs = oEntity.getChangedAttributes("CheckpointInsert");
				dbhome = oEntity.getDBHomeInstance();
				
				// one prepared statement per distinct set of changed attributes
				PreparedStatement oPreparedStatement = uniquePreparedStatements.get(changedAttrs);
				if (oPreparedStatement == null) {
					// Statements are cached by the set of changed attribute names, so entities
					// with the same set share one SQL shape and one batch; the SQL is built from
					// the first such entity, and it skips attributes that were null on that entity
					// while the binding loop skips those null on the current entity, so a later
					// entity whose null attributes differ from the first would bind wrong positions.
					sUpdateSQL = getPartitionPreparedSQLUpdate(ctx, oEntity, dbhome.getColumnName(dbhome.getPrimaryKeyAttrNames()[0]), changedAttrs);
					oPreparedStatement = YSCExecuteSqlUtil.getConnectionForEntity(ctx, dbhome).prepareStatement(sUpdateSQL);
					uniquePreparedStatements.put(changedAttrs, oPreparedStatement);
				}
				
				// Parameters must be bound in the same order the SQL builder emits them: delta,
				// changed non-null attributes in set order, MODIFYTS, user ID if set, program ID
				// if set, and the primary key last.
				int pos = 1;
				oPreparedStatement.setDouble(pos++, YFCDoubleUtils.roundOff(dChangeInQuantity, 4));
				INVUpdateInventoryWithoutLockDriver.sqlDebug(ctx, sUpdateSQL, oEntity, dChangeInQuantity, changedAttrs);
				
				for (String sAttr : changedAttrs) {
					if (!YFCCommon.equals(sAttr, "Quantity")
						&& !oEntity.isHouseKeepingField(sAttr)) {
						
						Object value = oEntity.getAttrForXMLName(sAttr);
						if (value == null)
							continue;
						
						if (value instanceof String) {
							// The per-home set in mapEntityAttributeIsChar decides whether the
							// string is bound as a CHAR column.
							boolean bIsChar =
								INVUpdateInventoryWithoutLockDriver.mapEntityAttributeIsChar.get(oEntity.getDBHomeInstance()).contains(sAttr);
							dbhome.setStringIntoPS(ctx, oEntity.getResolvedPool(), oPreparedStatement, pos, String.valueOf(value), false, bIsChar);
						}
						else if (value instanceof Double) {
							oPreparedStatement.setDouble(pos, YFCDoubleUtils.roundOff(((Double) value).doubleValue(), 4));
						}
						else if (value instanceof YDate || value instanceof YTimestamp) {
							oPreparedStatement.setTimestamp(pos, (Timestamp) value);
						}
						else {
							// Attribute types other than string, double or date/timestamp stop the
							// whole call before any batch is executed.
							throw new UnsupportedOperationException("Attribute (" + sAttr + ") of type " + value.getClass().getName() + " is Unsupported for updates.");
						}
						
						pos++;
					}
				}
				// MODIFYTS comes from the database date held by the context, not the JVM clock.
				oPreparedStatement.setTimestamp(pos++, YTimestamp.newTimestamp(ctx.getDBDate().getTime()));
				
				if (!YFCCommon.isVoid(ctx.getUserID()))
					dbhome.setStringIntoPS(ctx, oEntity.getResolvedPool(), oPreparedStatement, pos++, ctx.getUserID(), false, false);
				
				if (!YFCCommon.isVoid(ctx.getProgID()))
					dbhome.setStringIntoPS(ctx, oEntity.getResolvedPool(), oPreparedStatement, pos++, ctx.getProgID(), false, false);
				
				// The primary key fills the final WHERE placeholder and is bound as a CHAR value.
				dbhome.setStringIntoPS(ctx, oEntity.getResolvedPool(), oPreparedStatement, pos++, oEntity.getPrimaryKey(), false, true);
				// Each entity adds one row to its statement's batch; nothing is sent until the
				// loop ends.
				oPreparedStatement.addBatch();
			}
			
			/* now for executing */
			if ( uniquePreparedStatements != null ) {
				// Each distinct statement runs its batch once, after all entities are bound.
				for (PreparedStatement stmt : uniquePreparedStatements.values() ) {
					stmt.executeBatch();
					stmt.clearBatch();
				}
			}
		}
		catch (SQLException ex) {
			// A SQL failure is wrapped with the table code of the last home seen and the last SQL
			// text built.
			YFCDBException dbex = YFCEntityDBHome.getYFCException(ctx, ex, ctx.getDBType(dbhome), dbhome.getTableCode());
			if (sUpdateSQL != null) dbex.setSqlStatement(sUpdateSQL);
			throw dbex;
		}
		finally {
			if ( uniquePreparedStatements != null ){
				// Statements are closed whether execution succeeded or failed.
				for (PreparedStatement stmt : uniquePreparedStatements.values() ) {
					YFCEntityDBHome.closeStatement(stmt);
				}
			}
		}
	}
	
	/**
	 * Builds the prepared update statement that adds a quantity delta to a partition row
	 * and sets its other changed, non-null attributes.
	 */
	private String getPartitionPreparedSQLUpdate(YFSContext ctx, YFCEntity<?> oEntity, String sPrimaryKeyColumnName, Collection<String> changedAttrs) {
		
		// Example: changed {Quantity, X} with X non-null and a user ID set gives "update <id>
		// <table> set QUANTITY = QUANTITY + ? ,<X column> = ? ,MODIFYTS = ? ,MODIFYUSERID = ?
		// ,LOCKID = LOCKID + 1  WHERE <pk> = ?".
		StringBuilder stmt = new StringBuilder("update ");
		stmt.append(YFSEntityDBHome.YANTRA_IDENTIFIER).append(" ").append(oEntity.getTableName()).append(" set QUANTITY = QUANTITY + ? ");
		
		for (String sAttr : changedAttrs) {
			if (!YFCCommon.equals(sAttr, "Quantity")
				&& !oEntity.isHouseKeepingField(sAttr)) {
				Object oValue = oEntity.getAttrForXMLName(sAttr);
				// Null attributes get no placeholder, matching the binding loop, which also skips
				// nulls.
				if (oValue != null) {
					stmt.append(",").append(oEntity.getDBHomeInstance().getColumnName(sAttr)).append(" = ? ");
				}
			}
		}
		
		stmt.append(",MODIFYTS = ? ");
		
		if (!YFCCommon.isVoid(ctx.getUserID()))
			stmt.append(",MODIFYUSERID = ? ");
		
		if (!YFCCommon.isVoid(ctx.getProgID()))
			stmt.append(",MODIFYPROGID = ? ");
		
		// LOCKID is incremented by the database itself and needs no bound value.
		stmt.append(",LOCKID = LOCKID + 1 ")
			.append(" WHERE ").append(sPrimaryKeyColumnName).append(" = ?");
		
		return stmt.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.pelmevel.inv.business.inventory.db.endpoint.InventoryEndpoint#saveNewSupplyNoTran(com.pelmevel.shared.ycp.YFSContext, com.pelmevel.shared.dbi.YFS_Inventory_Supply)
	 */
	@Override
	protected void saveNewSupplyNoTran(YFSContext ctx, YFS_Inventory_Supply supply) {
		 // Only queued on the supply home's insert batch; the row is written when that batch runs.
		 YFS_Inventory_SupplyDBHome.getInstance().addToBatchForInsert(ctx, supply);
	}
	
	/* (non-Javadoc)
	 * @see com.pelmevel.inv.business.inventory.db.endpoint.InventoryEndpoint#deleteSupplies(com.pelmevel.shared.ycp.YFSContext, java.util.Collection)
	 */
	@Override
	protected void deleteSupplies(YFSContext ctx, Collection<YFS_Inventory_Supply> supplies) {
		// Null or empty input returns early, so no DELETE without key conditions is ever issued.
		if(supplies == null || supplies.isEmpty())
			return;
		
		PLTQueryBuilder deleteQuery = new PLTQueryBuilder(YFS_Inventory_SupplyDBHome.getInstance());
		Iterator<YFS_Inventory_Supply> supplyIt = supplies.iterator();
		// The first key starts the filter and each further key adds an OR, e.g. three supplies
		// give K1 OR K2 OR K3.
		deleteQuery.appendString("INVENTORY_SUPPLY_KEY", "=", supplyIt.next().getInventory_Supply_Key());
		while (supplyIt.hasNext()) {
			deleteQuery.appendOR();
			deleteQuery.appendString("INVENTORY_SUPPLY_KEY", "=", supplyIt.next().getInventory_Supply_Key());
		}
		YFS_Inventory_SupplyDBHome.getInstance().deleteWithWhere(ctx, deleteQuery);
	}
}
