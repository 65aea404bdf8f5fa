/*
 * Reads, lists, saves and deletes inventory node control records through the
 * YFS_Inventory_Node_Control DB home, as a subclass of NodeControlEndpoint. Callers pass
 * AbstractWhereClause objects, which are turned into PLTQueryBuilder queries through
 * getRelationalWhereClause before they reach the DB home. getInventoryNodeControlNodes builds its
 * own filter with getInventoryNodeControlListWC, then trims the rows in memory by time of day and
 * returns distinct node keys. The delete method that takes a root element builds an IN subquery
 * with getInventoryNodeControlQrybuilder, picking its shape by sync mode, can select the matching
 * rows first, and then deletes with the same query.
 */
package com.pelmevel.inv.business.inventory.db.endpoint.nodecontrol;

import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfs.core.YFSEntityDBHome;
import com.pelmevel.ysc.util.AbstractWhereClause;
import com.pelmevel.ysc.util.RelationalWhereClause;

import java.util.List;

public class NodeControlRelationalEndpoint extends NodeControlEndpoint {

/**
 * Used only by the element-driven deleteInventoryNodeControl, for SQL debug output and
 * select/delete timers.
 */
private static YFCLogCategory cat = YFCLogCategory.instance(NodeControlRelationalEndpoint.class);

/**
 * Looks up a single record by passing the element straight to selectWithKey.
 */
protected YFS_Inventory_Node_Control getInventoryNodeControl(YFSContext ctx, YFCElement elem) {
	return com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome.getInstance().selectWithKey(ctx, elem);
}

/**
 * Converts the where clause to its relational query and returns the one record selectWithWhere
 * yields for it.
 */
protected YFS_Inventory_Node_Control getInventoryNodeControl(YFSContext ctx, AbstractWhereClause<YFS_Inventory_Node_Control> where) {
	return com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome.getInstance().selectWithWhere(ctx, 
			where.getRelationalWhereClause().getQuery());
}

/**
 * Goes through the entity API rather than the DB home, so the result is an XML document shaped by
 * the template registered just before the invoke call.
 */
protected org.w3c.dom.Document getInventoryNodeControlList(YFSContext ctx, YFCDocument inDoc){
	// Register the output template for the list entity API
	com.pelmevel.ycp.core.YCPTemplateManager.getInstance().setEntityTemplate(ctx, "getInventoryNodeControlList", inDoc, "listInventoryNodeControl");
	com.pelmevel.yfc.dom.YFCDocument outDoc = com.pelmevel.ycp.core.YCPEntityApi.getInstance()
			.invoke(ctx, "listInventoryNodeControl", inDoc );
	return outDoc.getDocument();
}


/**
 * Returns each node key once, in the order first seen, for records whose hold window covers the
 * current DB date and time. The SQL filter compares dates only, so rows whose start or till date
 * falls on today are checked against the time here.
 */
protected java.util.List<String> getInventoryNodeControlNodes(YFSContext ctx, String sOrganizationCode, String sItemID, 
		String sUOM, String sProductClass, String sNodeControlType) {
	com.pelmevel.yfc.dblayer.PLTQueryBuilder sbWhereClause = getInventoryNodeControlListWC(ctx, sOrganizationCode, sItemID, sUOM, sProductClass, sNodeControlType);
	// Integer.MAX_VALUE as the row cap means every matching record is loaded.
	java.util.List<YFS_Inventory_Node_Control> colInvNodeControl = com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome.getInstance().listWithWhere(ctx, 
			sbWhereClause, Integer.MAX_VALUE);
	java.util.List<String> colNodes = new java.util.ArrayList<>();
	if (colInvNodeControl != null && colInvNodeControl.size() > 0) {
		for (YFS_Inventory_Node_Control oTemp : colInvNodeControl) {
			boolean beforeEndDate = false;
			boolean afterStartDate = false;
			// A till date on today counts only if its time is at or after now; a till date on any
			// other day passes, because the SQL already required it to be today or later.
			if (oTemp.getInv_Picture_Incorrect_Till_Date().getYDate().equals(ctx.getDBDate().getYDate())) {
				if (oTemp.getInv_Picture_Incorrect_Till_Date().getYTime().gte(ctx.getDBDate().getYTimestamp().getYTime())) {
					beforeEndDate = true;
				}
			} else {
				beforeEndDate = true;
			}
			// Mirror of the end check: with now at 14:00, a start today at 15:00 is rejected,
			// while a start on any earlier day passes, since the SQL keeps only start dates before
			// the next day.
			if (oTemp.getStart_Date().getYDate().equals(ctx.getDBDate().getYDate())) {
				if (oTemp.getStart_Date().getYTime().lte(ctx.getDBDate().getYTimestamp().getYTime())) {
					afterStartDate = true;
				}
			} else {
				afterStartDate = true;
			}
			if (beforeEndDate && afterStartDate) {
				// Several records can share one node, so the list is checked before adding; this
				// is a linear scan per record.
				if (!colNodes.contains(oTemp.getNode_Key())) {
					colNodes.add(oTemp.getNode_Key());
				}
			}
		}
	}
	return colNodes;
}

/**
 * Matches organization and control type, then either the exact item, UOM and product class or, for
 * ON_HOLD only, a row whose three fields are all blank, and finally the date window. A void UOM or
 * product class is matched against a single space, the stored blank value.
 */
private com.pelmevel.yfc.dblayer.PLTQueryBuilder getInventoryNodeControlListWC(YFSContext oEnv, String sOrganizationCode, 
		String sItemID, 
		String sUOM, String sProductClass, String sNodeControlType) {

 com.pelmevel.yfc.dblayer.PLTQueryBuilder qBldr = new com.pelmevel.yfc.dblayer.PLTQueryBuilder((YFCEntityDBHome)com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome.getInstance());

     qBldr.appendString("ORGANIZATION_CODE", "=", sOrganizationCode);
     qBldr.appendAND().appendString("NODE_CONTROL_TYPE", "=", sNodeControlType);
     // The parentheses opened here and closed after the ON_HOLD branch keep the OR alternative
     // from escaping the organization, type and date conditions.
     qBldr.appendAND().appendOpenParenthesis();
     qBldr.appendString("ITEM_ID", "=", sItemID);
     qBldr.appendAND();
     if (com.pelmevel.yfc.util.YFCCommon.isVoid(sUOM)) {
    	 qBldr.append(" UOM = ' '");
     } else {
    	 qBldr.appendString("UOM", "=", sUOM);
     }
     qBldr.appendAND();
     if (com.pelmevel.yfc.util.YFCCommon.isVoid(sProductClass)) {
    	 qBldr.append(" PRODUCT_CLASS = ' '");
     } else {
    	 qBldr.appendString("PRODUCT_CLASS", "=", sProductClass);
     }
     // For ON_HOLD, a row with blank item, UOM and product class also matches any item requested.
     if (com.pelmevel.yfc.util.YFCCommon.equals(sNodeControlType, "ON_HOLD")) {
    	 qBldr.appendOR();
         qBldr.append(" ITEM_ID = ' ' AND UOM = ' ' AND PRODUCT_CLASS = ' '");
     }

     qBldr.appendCloseParenthesis();

     // Date-only compare: the till date must be today or later; the time part is checked in
     // getInventoryNodeControlNodes.
     qBldr.appendAND().appendYDate("INV_PIC_INCORRECT_TILL_DATE", ">=", oEnv.getDBDate().getYDate());
     // The bound is the date of the DB timestamp moved 86400 ahead, so a start date on the current
     // day passes here and its time is checked in memory.
     qBldr.appendAND().appendYDate("START_DATE", "<", com.pelmevel.yfc.date.YTimestamp.newTimestamp(oEnv.getDBDate(), 86400).getYDate());

     return qBldr;
}


/**
 * The caller decides insert versus update; no lookup is done here to confirm whether the record
 * exists.
 */
protected void saveInventoryNodeControl(YFSContext ctx, YFS_Inventory_Node_Control entity, boolean isNewRecord) {
	if (isNewRecord) {
		entity.insert();
	} else {
		entity.update();
	}	
}

/**
 * Deletes through the entity's own DB home instance rather than the shared singleton.
 */
protected void deleteInventoryNodeControl(YFSContext ctx, YFS_Inventory_Node_Control entity) {
	entity.getDBHomeInstance().delete(ctx, entity);
}

/**
 * Returns the row count reported by deleteWithWhere.
 */
protected int deleteInventoryNodeControlWithWhere(YFSContext ctx, AbstractWhereClause<YFS_Inventory_Node_Control> where) {
	RelationalWhereClause<YFS_Inventory_Node_Control> relWhere = where.getRelationalWhereClause();
	return com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome.getInstance().deleteWithWhere(ctx, relWhere.getQuery());
}

/**
 * When getDeletedRecs is true and nodes is not null, the matching rows are appended to nodes
 * before the same query deletes them; otherwise only the delete runs.
 */
protected int deleteInventoryNodeControlWithWhere(YFSContext ctx, AbstractWhereClause<YFS_Inventory_Node_Control> where, boolean getDeletedRecs, List<YFS_Inventory_Node_Control> nodes) {
	PLTQueryBuilder query = where.getRelationalWhereClause().getQuery();
	// Load the records matching the query into the given list before deleting them.
	if (getDeletedRecs && nodes != null) {
		com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome.getInstance().listWithWhere(ctx, query, nodes, Integer.MAX_VALUE);
	}
	int rc = com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome.getInstance().deleteWithWhere(ctx, query);
	return rc;
}

/**
 * Merges every clause into one statement, each wrapped in parentheses and joined by OR, so all are
 * removed in a single delete.
 */
protected void deleteInventoryNodeControlsWithWhere(YFSContext ctx, List<AbstractWhereClause<YFS_Inventory_Node_Control>> wheres) {
	PLTQueryBuilder deleteNodeInventoryQuery = new PLTQueryBuilder((YFCEntityDBHome)com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome.getInstance(), true);
	boolean first = true;
	for (AbstractWhereClause<YFS_Inventory_Node_Control> where : wheres) {
		// The first flag keeps OR strictly between clauses, never before the first one.
		if (!first) {
			deleteNodeInventoryQuery.appendOR();
		}
		deleteNodeInventoryQuery.appendOpenParenthesis();
		deleteNodeInventoryQuery.appendQueryBuilder(where.getRelationalWhereClause().getQuery());
		deleteNodeInventoryQuery.appendCloseParenthesis();
		first = false;
	}
	com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome.getInstance().deleteWithWhere(ctx, deleteNodeInventoryQuery);
}

/**
 * Returns the rows selected before deletion when getDeletedRecs is true, else null. Any exception
 * from building or running the query is rethrown wrapped in YFCException.
 */
protected java.util.List<YFS_Inventory_Node_Control> deleteInventoryNodeControl(YFSContext ctx, YFCElement eRootElem, boolean bCompleteSyncWithSupplyTypesPassed, List<String> supplyTypesList, boolean getDeletedRecs, List<YFS_Inventory_Node_Control> nodes) {
	com.pelmevel.yfc.dblayer.PLTQueryBuilder sbWhereClause = null; 
	List<YFS_Inventory_Node_Control> deletedNodes = null;
	try {
		sbWhereClause = getInventoryNodeControlQrybuilder(eRootElem, bCompleteSyncWithSupplyTypesPassed, supplyTypesList);
		cat.sqldebug("Executing: " + sbWhereClause.getReadableWhereClause());		
		
		// The select must run before the delete, or the rows would already be gone.
		if (getDeletedRecs) {
			cat.beginTimer("executeQuery - select");
			deletedNodes = com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome.getInstance().listWithWhere(ctx, sbWhereClause, Integer.MAX_VALUE);
			cat.endTimer("executeQuery - select");
		}
		cat.beginTimer("executeQuery");
		com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome.getInstance().deleteWithWhere(ctx, sbWhereClause);
		cat.endTimer("executeQuery");
		return deletedNodes;
	} catch (Exception ex) {
		throw new com.pelmevel.yfc.util.YFCException(ex);
	} 
}

/**
 * Produces INVENTORY_NODE_CONTROL_KEY IN (subquery), always restricted to ON_HOLD records and,
 * when ShipNode is given, to that node. Three subquery shapes follow: supply-type complete sync,
 * plain full sync, and a join with the supply temp table.
 */
private com.pelmevel.yfc.dblayer.PLTQueryBuilder getInventoryNodeControlQrybuilder(YFCElement eRootElem, boolean bCompleteSyncWithSupplyTypesPassed, List<String> supplyTypesList) {
	com.pelmevel.yfc.dblayer.PLTQueryBuilder sbSQL = new com.pelmevel.yfc.dblayer.PLTQueryBuilder(true);
	sbSQL.append("INVENTORY_NODE_CONTROL_KEY IN").appendOpenParenthesis();

	String sYantraMsgGrpID = eRootElem.getAttribute("YantraMessageGroupID");
	String sShipNode = null;
	boolean bIsFullSyncMode = false;
	boolean bSynchNonOnHandInventory = false;
	// Without the attribute the mode stays partial.
	if(eRootElem.hasAttribute("CompleteInventoryFlag"))
	{
		bIsFullSyncMode = eRootElem.getBooleanAttribute("CompleteInventoryFlag");
	}
	// If we have supply types, we need to do similar to partial sync
	bIsFullSyncMode = bIsFullSyncMode && supplyTypesList.isEmpty();
	
	if(eRootElem.hasAttribute("SynchNonOnHandInventory"))
	{
		bSynchNonOnHandInventory = eRootElem.getBooleanAttribute("SynchNonOnHandInventory");
	}
	// When ShipNode is absent it stays null and the node filter is left out of every branch.
	if(eRootElem.hasAttribute("ShipNode"))
	{
		sShipNode = eRootElem.getAttribute("ShipNode");
	}

	com.pelmevel.yfc.dblayer.PLTQueryBuilder sbSubSQL = new com.pelmevel.yfc.dblayer.PLTQueryBuilder(false);
	// This flag wins over full sync. Example: CompleteInventoryFlag true with supply types [A] and
	// this flag false gives bIsFullSyncMode false, so the temp-table join branch is used.
	if (bCompleteSyncWithSupplyTypesPassed) {
		// Join node control with inventory item and inventory supply on item ID, UOM and product class,
		// keeping the records that have no matching row in the supply temp table.
		sbSubSQL.append(
				"SELECT  "
						+ YFSEntityDBHome.YANTRA_IDENTIFIER
						+ " YFS_INVENTORY_NODE_CONTROL.INVENTORY_NODE_CONTROL_KEY");

		sbSubSQL.append(" FROM YFS_INVENTORY_NODE_CONTROL,YFS_INVENTORY_SUPPLY,YFS_INVENTORY_ITEM ");

		sbSubSQL.appendWHERE();
		// AND follows the node condition only when it is written, so the ON_HOLD condition never
		// has a dangling AND.
		if ( !YFCObject.isVoid(sShipNode)) {
			sbSubSQL.append("YFS_INVENTORY_NODE_CONTROL.")
							.appendString("NODE_KEY", "=", sShipNode);
			sbSubSQL.appendAND();
		}
		sbSubSQL.append(" YFS_INVENTORY_NODE_CONTROL.NODE_CONTROL_TYPE='ON_HOLD'");

		sbSubSQL.appendAND().append(
						" YFS_INVENTORY_NODE_CONTROL.NODE_KEY=YFS_INVENTORY_SUPPLY.SHIPNODE_KEY");
		sbSubSQL.appendAND()
				.append(" YFS_INVENTORY_NODE_CONTROL.ORGANIZATION_CODE=YFS_INVENTORY_ITEM.ORGANIZATION_CODE");
		sbSubSQL.appendAND().append(" YFS_INVENTORY_NODE_CONTROL.ITEM_ID=YFS_INVENTORY_ITEM.ITEM_ID");
		sbSubSQL.appendAND().append(" YFS_INVENTORY_NODE_CONTROL.UOM=YFS_INVENTORY_ITEM.UOM");
		sbSubSQL.appendAND().append(
						" YFS_INVENTORY_NODE_CONTROL.PRODUCT_CLASS=YFS_INVENTORY_ITEM.PRODUCT_CLASS");
		sbSubSQL.appendAND().append(
						" YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY=YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY");
		
		// Unless non-on-hand inventory is synced, only supply rows whose ETA equals the low date
		// are considered.
		if(!bSynchNonOnHandInventory){
			sbSubSQL.appendAND()
					.append("YFS_INVENTORY_SUPPLY.")
					.appendYDate("ETA", "=", com.pelmevel.yfc.date.YDate.getLowDate());
		}
		
		// An empty supply type list adds no filter.
		if (!supplyTypesList.isEmpty()) {
			sbSubSQL.appendAND().appendStringForIN("YFS_INVENTORY_SUPPLY.SUPPLY_TYPE", supplyTypesList.toArray(new String[supplyTypesList.size()]));
		}
		
		// Exclude records that have a matching row in the supply temp table for this node and message group.
		sbSubSQL.appendAND().append("NOT EXISTS");
		sbSubSQL.appendOpenParenthesis().append(
						" SELECT 1 FROM YFS_INVENTORY_SUPPLY_TEMP YFS_INVENTORY_SUPPLY_TEMP");
		// Appends the join between the temp table and the outer query's rows that
		// INVManageInventoryMismatch shares.
		sbSubSQL.appendQueryBuilder(com.pelmevel.inv.business.inventory.INVManageInventoryMismatch.InventoryMismatchWhereJoin);
		sbSubSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.")
				.appendString("SHIPNODE_KEY", "=", sShipNode);
		sbSubSQL.appendAND()
				.append("YFS_INVENTORY_SUPPLY_TEMP.")
				.appendString("YANTRA_MESSAGE_GROUP_ID", 
						"=", sYantraMsgGrpID).appendCloseParenthesis();
		

	}
	else if(bIsFullSyncMode)
	{
		// Full sync selects every ON_HOLD record for the node, whatever supply exists.
		sbSubSQL.append("SELECT YFS_INVENTORY_NODE_CONTROL.INVENTORY_NODE_CONTROL_KEY");		
		sbSubSQL.append(" FROM YFS_INVENTORY_NODE_CONTROL ");

		sbSubSQL.appendWHERE();
		if ( !YFCObject.isVoid(sShipNode)) {
			sbSubSQL.append("YFS_INVENTORY_NODE_CONTROL.").appendString("NODE_KEY", "=", sShipNode);
			sbSubSQL.appendAND();
		}
		sbSubSQL.append(" YFS_INVENTORY_NODE_CONTROL.NODE_CONTROL_TYPE='ON_HOLD'");
	}
	else 	// Only records that have a matching row in the supply temp table
	{
		// Partial sync selects only holds whose organization, item, UOM, product class and node
		// match a temp row of this message group.
		sbSubSQL.append("SELECT  "
				+ YFSEntityDBHome.YANTRA_IDENTIFIER
				+ " YFS_INVENTORY_NODE_CONTROL.INVENTORY_NODE_CONTROL_KEY");

		sbSubSQL.append(" FROM YFS_INVENTORY_NODE_CONTROL , YFS_INVENTORY_SUPPLY_TEMP ");

		sbSubSQL.appendWHERE();
		if ( !YFCObject.isVoid(sShipNode)) {
			sbSubSQL.append("YFS_INVENTORY_NODE_CONTROL.").appendString("NODE_KEY", "=", sShipNode);
			sbSubSQL.appendAND();
		}

		sbSubSQL.append(" YFS_INVENTORY_NODE_CONTROL.NODE_CONTROL_TYPE='ON_HOLD'");
	
		sbSubSQL.appendAND().append(
				" YFS_INVENTORY_NODE_CONTROL.NODE_KEY=YFS_INVENTORY_SUPPLY_TEMP.SHIPNODE_KEY");
		sbSubSQL.appendAND()
				.append(" YFS_INVENTORY_NODE_CONTROL.ORGANIZATION_CODE=YFS_INVENTORY_SUPPLY_TEMP.ORGANIZATION_CODE");
		sbSubSQL.appendAND().append(
				" YFS_INVENTORY_NODE_CONTROL.ITEM_ID=YFS_INVENTORY_SUPPLY_TEMP.ITEM_ID");
		sbSubSQL.appendAND().append(
				" YFS_INVENTORY_NODE_CONTROL.UOM=YFS_INVENTORY_SUPPLY_TEMP.UOM");
		sbSubSQL.appendAND()
				.append(" YFS_INVENTORY_NODE_CONTROL.PRODUCT_CLASS=YFS_INVENTORY_SUPPLY_TEMP.PRODUCT_CLASS");
		sbSubSQL.appendAND().appendString(
				"YFS_INVENTORY_SUPPLY_TEMP.YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID);

		// Same ETA restriction as the complete-sync branch, applied to the temp rows.
		if(!bSynchNonOnHandInventory){
			sbSubSQL.appendAND()
					.append("YFS_INVENTORY_SUPPLY_TEMP.")
					.appendYDate("ETA", "=", com.pelmevel.yfc.date.YDate.getLowDate());
		}
		if (!supplyTypesList.isEmpty()) {
			sbSubSQL.appendAND().appendStringForIN("YFS_INVENTORY_SUPPLY_TEMP.SUPPLY_TYPE", supplyTypesList.toArray(new String[supplyTypesList.size()]));
		}

	}
	// The subquery fills the parenthesis opened after IN, closed just below.
	sbSQL.appendQueryBuilder(sbSubSQL);

	sbSQL.appendCloseParenthesis();

	return sbSQL;
}

/**
 * Returns every record matching the where clause, with no row cap and none of the time-of-day
 * filtering done in getInventoryNodeControlNodes.
 */
protected java.util.List<YFS_Inventory_Node_Control> getEffectiveNodeLevelInventoryControlList(YFSContext ctx, AbstractWhereClause<YFS_Inventory_Node_Control> where) {
	return com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome.getInstance().listWithWhere(ctx, 
			where.getRelationalWhereClause().getQuery(), Integer.MAX_VALUE);
}


}
