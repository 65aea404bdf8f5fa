/*
 * Moves rows from the additional supply and demand tables into the main inventory supply and
 * demand records, one inventory item per job. getJobs lists distinct item keys found in either
 * additional table, in ascending key order and after the last key of the previous batch when
 * enabled, and emits one message per key carrying the buffer size and lead time. executeJob locks
 * the item row and takes a cutoff of database time minus the lead time, so only rows modified at
 * or before it are touched. For that item it sums additional supply into supplies and deletes
 * those rows, then sums additional demand into demands and zeroes those rows. It then moves demand
 * details that point at additional demand rows onto matching existing demands, and deletes the
 * additional demand rows left without details; this order is required.
 */
package com.pelmevel.inv.agent;

import com.pelmevel.inv.business.inventory.YFSAdditionalSupplyDemandManager;
import com.pelmevel.inv.business.inventory.YFSInvInventoryItemComparator;
import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_AddnlDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_DtlsDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Addnl;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Dtls;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.ycp.agent.server.YCPAbstractAgent;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.statistics.YFCStatisticsContext;
import com.pelmevel.yfc.statistics.YFCStatisticsContextFactory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEntityDBHome;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * Holds no per-job instance state: every helper is static and per-item state travels in the
 * YFS_INVENTORY_MAIN_STRUCT passed between them.
 */
public class YFSConsolidateAdditionalInventoryAgent extends YCPAbstractAgent 
{
	/**
	 * Shared by all static helpers for timers, verbose parameter dumps and SQL debug output.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSConsolidateAdditionalInventoryAgent.class);
	private static Boolean bUseLastMessage = null; 
	
	/**
	 * Reads the property on the first call only and caches the result, defaulting to true when the
	 * property is absent; later calls return the cached value without reading the configuration
	 * again.
	 */
	private static Boolean useLastMessage(){
		if( bUseLastMessage == null)
			bUseLastMessage = YFCConfigurator.getInstance().getBooleanProperty("yfs.consolidateAdditionalInventory.useLastMessage", true);			
		return bUseLastMessage;
	}
	
	/**
	 * @see com.pelmevel.ycp.agent.server.YCPAbstractAgent#getJobs(com.pelmevel.yfs.japi.YFSEnvironment, org.w3c.dom.Document, org.w3c.dom.Document)
	 */
	public List getJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated) 
	{
		cat.beginTimer("getJobs");
		if (cat.isVerboseEnabled())
			cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(criteria) + ":"+ YFCLogUtil.toString(lastMessageCreated));

		List oDocList = null;
		YFCElement oCritElem =  YFCDocument.getDocumentFor(criteria).getDocumentElement();
		// Defaults apply when the criteria omit the attributes: 5000 keys per batch and a 5 minute
		// lead time.
		int iNumTasksToBuffer = oCritElem.getIntAttribute("NumRecordsToBuffer", 5000); 
		int iLeadTimeInMin = oCritElem.getIntAttribute("ConsolidateLeadTimeInMin", 5);
		
		String sLastKey = null;
		// With a previous message and the flag on, only keys greater than the last key sent are
		// fetched, so successive calls page forward through the ascending key order instead of
		// returning the same first batch.
		if( lastMessageCreated != null &&  useLastMessage()){		
			YFCElement elem = YFCDocument.getDocumentFor(lastMessageCreated).getDocumentElement();
			sLastKey = elem.getAttribute("InventoryItemKey");
		}
		
		// A null node key makes the query cover both the supply and demand additional tables.
		List colInvItemKeys = getListOfDistinctItemKey((YFSContext)env, iNumTasksToBuffer, null, sLastKey);
		// When no key is found, oDocList stays null and null is returned rather than an empty
		// list.
		if (colInvItemKeys.size() > 0){
			oDocList = new ArrayList(colInvItemKeys.size());
			Iterator i = colInvItemKeys.iterator();
			while(i.hasNext())
			{
				String sInvItemKey = (String) i.next();
				YFCDocument oDoc = YFCDocument.createDocument("InventoryItem");
				YFCElement root = oDoc.getDocumentElement();
				root.setAttribute("InventoryItemKey", sInvItemKey);
				// The buffer size and lead time are copied into each message because executeJob
				// reads them from the message, not from the criteria.
				root.setAttribute("NumRecordsToBuffer", iNumTasksToBuffer);
				root.setAttribute("ConsolidateLeadTimeInMin", iLeadTimeInMin);
				oDocList.add(oDoc.getDocument());
			}
		}
		cat.endTimer("getJobs");
		return oDocList;
	}

	/**
	 * @see com.pelmevel.ycp.agent.server.YCPAbstractAgent#executeJob(com.pelmevel.yfs.japi.YFSEnvironment, org.w3c.dom.Document)
	 */
	public void executeJob(YFSEnvironment env, Document executionMessage) 
	{
		cat.beginTimer("executeJob");
		if (cat.isVerboseEnabled())
			cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(executionMessage));

		YFCElement oExecMessageElem = YFCDocument.getDocumentFor(executionMessage).getDocumentElement();
		String sItemKey = oExecMessageElem.getAttribute("InventoryItemKey");
		// No defaults here: these attributes are expected to have been written by getJobs.
		int iNumTasksToBuffer = oExecMessageElem.getIntAttribute("NumRecordsToBuffer");
		int iLeadTimeInMin = oExecMessageElem.getIntAttribute("ConsolidateLeadTimeInMin");

		YFSContext oEnv = (YFSContext) env;
		// The offset is the lead time in minutes times 60, negated; with the default 5 it is -300,
		// so rows modified in the last five minutes are left for a later run.
		YTimestamp deleteAllBeforeThisDateTime = YTimestamp.newTimestamp(oEnv.getDBDate().getYTimestamp(),-1* iLeadTimeInMin * 60);
		// The item row is read with the ForUpdWait select before any addnl row is read, and bLock
		// is set false in the struct that the later updates receive.
		YFS_INVENTORY_MAIN_STRUCT oInv = createInventoryStructAndLockForConsolidation(oEnv, sItemKey);
		// A null node key consolidates supply for every node of the item.
		processConsolidateSupplyAddnl(oEnv, oInv, deleteAllBeforeThisDateTime, null);
		
		// Demand rows must be summed before setDemandAddnlQtyToZero runs, since after it their
		// quantities are zero and would add nothing to the demands.
		List colDemandList = getListOfDemandAddnl(oEnv, oInv, deleteAllBeforeThisDateTime);
		updateDemands(oEnv, oInv, colDemandList);
		setDemandAddnlQtyToZero(oEnv, oInv.sInventoryItemKey, deleteAllBeforeThisDateTime);
		List colDemandAddnlList = getListOfUpdatedDemandAddnl(oEnv, oInv.sInventoryItemKey, deleteAllBeforeThisDateTime, iNumTasksToBuffer);
		// Runs before deleteDemandAddnl because that delete skips every addnl row that still has a
		// details row; details moved here are deleted, which frees their addnl rows for deletion.
		updateDemandsDtls(oEnv, oInv.getInvItemOrg(), colDemandAddnlList);
		deleteDemandAddnl(oEnv, sItemKey, deleteAllBeforeThisDateTime);
		
		cat.endTimer("executeJob");
		return;
	}
	
	/**
	 * Builds the per-item struct used by all later steps, marks it as coming from consolidation
	 * and loads item details by organization, item id, product class and unit of measure taken
	 * from the locked inventory item row.
	 */
	public static YFS_INVENTORY_MAIN_STRUCT createInventoryStructAndLockForConsolidation(YFSContext oEnv, String sItemKey){
		YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
		oInv.bFromConsolidateAddnlInv = true;
		oInv.bLock = false;
		oInv.oInventoryItem = YFS_Inventory_ItemDBHome.getInstance().selectWithPKForUpdWait(oEnv, sItemKey);
		oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();
		oInv.sOrganizationCode = oInv.oInventoryItem.getOrganization_Code();
		
		//populate item details
		oInv.oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, oInv.oInventoryItem.getOrganization_Code(), oInv.oInventoryItem.getItem_Id(),
				oInv.oInventoryItem.getProduct_Class(), oInv.oInventoryItem.getUom());
		return oInv;
	}
	
	/**
	 * Sums, applies and deletes supply addnl rows for one item, optionally limited to one node.
	 * When oInv.tSnapshotDateTime is set, the delete bound is that snapshot time instead of the
	 * cutoff. The finally block ends the timer even when a step throws.
	 */
	public static void processConsolidateSupplyAddnl(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YTimestamp deleteAllBeforeThisDateTime, String sNodeKey){
		cat.beginTimer("processConsolidateSupplyAddnl");
		try{
			List colSupplyList = getListOfSupplyAddnl(oEnv, oInv, deleteAllBeforeThisDateTime, sNodeKey);
			updateSupplies(oEnv, oInv, colSupplyList);
			deleteSupplyAddnl(oEnv, oInv.sInventoryItemKey, oInv.tSnapshotDateTime!=null?oInv.tSnapshotDateTime:deleteAllBeforeThisDateTime, true, sNodeKey);
		}finally{
			cat.endTimer("processConsolidateSupplyAddnl");
		}			
	}
	
	/**
	 * Returns up to iNumTasksToBuffer distinct item keys in ascending order. Both setMaxRows and
	 * the loop counter cap the count, so with a buffer of 5000 at most 5000 keys are read. Keys
	 * are trimmed of surrounding whitespace. Any failure is rethrown as YFCException and the
	 * statement is closed in finally.
	 */
	public static List getListOfDistinctItemKey(YFSContext oEnv, int iNumTasksToBuffer, String sNodeKey, String lastKey){
		cat.beginTimer("getListOfDistinctItemKey");
		if (cat.isVerboseEnabled())
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + iNumTasksToBuffer);
		List colRetList = new ArrayList();
		PLTQueryBuilder qBldr = getExecuteQuery(sNodeKey, lastKey);
		String select = qBldr.getReadableWhereClause(true);
		Statement stmt = null;					
		try
		{
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, YFS_Inventory_Supply_AddnlDBHome.getInstance()).createStatement();			
			stmt.setMaxRows(iNumTasksToBuffer);
			cat.sqldebug("Executing SQL: " + select.toString());
			ResultSet rs = stmt.executeQuery(select.toString());
			for(int rnum=0; rnum < iNumTasksToBuffer && rs.next(); rnum++) {
				colRetList.add(rs.getString("INVENTORY_ITEM_KEY").trim());
			}						
			rs.close();
		}
		catch (Exception ex)
		{
			throw new YFCException(ex);
		}
		finally
		{
			cat.endTimer("getListOfDistinctItemKey");
			YFSDBHome.closeStatement(stmt);
		}
		
		return colRetList;
	}
	
	/**
	 * Loads only four columns of the inventory items whose keys are in colInvList, fetching at
	 * most as many rows as keys given, sorts them with YFSInvInventoryItemComparator and returns
	 * their keys in that sorted order.
	 */
	public static List getListOfItemKeyFromInventoryItemSortedInItemProdUOM( YFSContext oEnv, List colInvList) {
		cat.beginTimer("getListOfItemKeyFromInventoryItemSortedInItemProdUOM");
		if (cat.isVerboseEnabled())
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + colInvList);

		PLTQueryBuilder bldr = getInventoryItemWhereClause(colInvList);
		List<YFS_Inventory_Item> oInvItem = null;
		
		Statement stmt = null;
		Set colSet = new HashSet();
		colSet.add("InventoryItemKey");
		colSet.add("ItemID");
		colSet.add("UnitOfMeasure");
		colSet.add("ProductClass");
		oInvItem = YFS_Inventory_ItemDBHome.getInstance().listWithWhere(oEnv, bldr, colInvList.size(), colSet);
		cat.endTimer("getListOfItemKeyFromInventoryItemSortedInItemProdUOM");
		// Sort list
		Collections.sort(oInvItem, new YFSInvInventoryItemComparator());
		List<String> invItemsList = new ArrayList<String>();
		for (YFS_Inventory_Item invItem : oInvItem) {
			invItemsList.add(invItem.getInventory_Item_Key());
		}
		return invItemsList;
	}

	/**
	 * Turns the key list into an IN condition on INVENTORY_ITEM_KEY for the inventory item table.
	 */
	private static PLTQueryBuilder getInventoryItemWhereClause(
			List<String> colInvList) {
		String[] invList = colInvList.toArray(new String[0]);
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_ItemDBHome.getInstance());
		bldr.appendStringForIN( "INVENTORY_ITEM_KEY", invList);
		return bldr;
	}

	/**
	 * With a node key, only supply addnl rows of that node are scanned. Without one, keys from the
	 * supply and demand addnl tables are combined with UNION, which drops keys present in both so
	 * each item yields one job. The last-key filter is added to each branch.
	 */
	private static PLTQueryBuilder getExecuteQuery(String sNodeKey, String sLastKey)
	{
		PLTQueryBuilder selectBldr = new PLTQueryBuilder(YFS_Inventory_Supply_AddnlDBHome.getInstance(), false); 
		selectBldr.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " DISTINCT(INVENTORY_ITEM_KEY) FROM YFS_INVENTORY_SUPPLY_ADDNL ");
		if (!YFCCommon.isVoid(sNodeKey)){
			selectBldr.appendWHERE().appendString("SHIPNODE_KEY", "=", sNodeKey);
			if (!YFCCommon.isVoid(sLastKey))
				selectBldr.appendAND().appendString("INVENTORY_ITEM_KEY", ">", sLastKey);			
		}
		else{
			if (!YFCCommon.isVoid(sLastKey))
				selectBldr.appendWHERE().appendString("INVENTORY_ITEM_KEY", ">", sLastKey);			
			selectBldr.append(" UNION");
			selectBldr.append(" SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " DISTINCT(INVENTORY_ITEM_KEY) FROM YFS_INVENTORY_DEMAND_ADDNL ");
			if (!YFCCommon.isVoid(sLastKey))
				selectBldr.appendWHERE().appendString("INVENTORY_ITEM_KEY", ">", sLastKey);
		}
		// The ORDER BY applies to the combined result; the ascending order is what lets the
		// last-key filter in getJobs page forward.
		selectBldr.appendOrderBy( " ORDER BY INVENTORY_ITEM_KEY");
		return selectBldr;
	}
	
	/**
	 * Groups supply addnl rows of one item at or before the cutoff by every descriptive column and
	 * sums QUANTITY, so several rows for the same tag, owner, node, type, segment and dates become
	 * one supply; rows of +10 and -3 with equal columns give one supply of 7.
	 */
	private static List getListOfSupplyAddnl(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YTimestamp deleteAllBeforeThisDateTime, String sNodeKey)
	{
		cat.beginTimer("getListOfSupplyAddnl");
		if (cat.isVerboseEnabled())
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + oInv.sInventoryItemKey + ":" + sNodeKey);

		List colRetList = new ArrayList();
		PLTQueryBuilder selectBldr = new PLTQueryBuilder(false);
		String caseStmt = "";
		selectBldr.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " SUM(QUANTITY) QUANTITY, " + "INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, " +
								"OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, " +
								"SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
		// With a snapshot time, a CASE column labels each row as modified at or before it
		// (SNAP_LTE) or after it (SNAP_GT); the same expression is added to GROUP BY because it is
		// a non-aggregated select column.
		if (oInv.tSnapshotDateTime != null){
			caseStmt = " , (CASE WHEN MODIFYTS <='" + oInv.tSnapshotDateTime +"'" + " THEN 'SNAP_LTE' ELSE 'SNAP_GT' END) ";
			selectBldr.append(caseStmt + " AS GRP_SNAPSHOT ");
		}
		selectBldr.append(" FROM YFS_INVENTORY_SUPPLY_ADDNL");
		selectBldr.appendWHERE().appendString("INVENTORY_ITEM_KEY", "=", oInv.sInventoryItemKey);
		selectBldr.appendAND().appendYTimestamp("MODIFYTS", "<=", deleteAllBeforeThisDateTime);
		if (!YFCCommon.isVoid(sNodeKey)){
			selectBldr.appendAND().appendString("SHIPNODE_KEY", "=", sNodeKey);
		}
		if (!YFCCommon.isVoid(caseStmt)){
			selectBldr.appendGroupBy("GROUP BY INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, " +
						"OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, " +
						"SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE" + caseStmt);
		}else{
			selectBldr.appendGroupBy("GROUP BY INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, " +
						"OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, " +
						"SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
		}
		
		Statement stmt = null;
		try
		{
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,YFS_Inventory_Supply_AddnlDBHome.getInstance()).createStatement();
			cat.sqldebug("Executing SQL: " + selectBldr.getReadableWhereClause());
			ResultSet rs = stmt.executeQuery(selectBldr.getReadableWhereClause(true));
			while (rs.next()) {
				YFS_Inventory_Supply oNewSuppply = YFS_Inventory_Supply.newInstance(oEnv);
				YFS_Inventory_SupplyDBHome.getInstance().getObjectFromRS(oEnv, rs, oNewSuppply);
				// The resolved pool is cleared on each new supply object before it is returned or
				// stored.
				oNewSuppply.setResolvedPool(null);
				// Sums from rows modified after the snapshot are not returned for consolidation;
				// they go to oInv.colUnprocessedSupply with their actual quantity set to the
				// summed quantity.
				if (oInv.tSnapshotDateTime != null && rs.getString("GRP_SNAPSHOT").equalsIgnoreCase("SNAP_GT")){
					if (oInv.colUnprocessedSupply == null)
						oInv.colUnprocessedSupply = new ArrayList();
					oNewSuppply.setActualQty(oNewSuppply.getQuantity());
					oInv.colUnprocessedSupply.add(oNewSuppply);
				}else{				
					colRetList.add(oNewSuppply);
				}
			}				
			rs.close();
		}
		catch (Exception ex)
		{
			throw new YFCException(ex);
		}
		finally
		{
			cat.endTimer("getListOfSupplyAddnl");
			YFSDBHome.closeStatement(stmt);
		}
		
		return colRetList;
	}
	
	/**
	 * Applies each summed supply through the organization's inventory update with the summed
	 * quantity, passing oInv.bLock and true as the last argument.
	 */
	private static void updateSupplies(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colSupplyList){
		cat.beginTimer("updateSupplies");
		Iterator i = colSupplyList.iterator();
		while (i.hasNext()) 
		{
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) i.next();
			YFS_Ship_Node oNode = oSupply.getShipNode(oEnv, false);
			String sNodeInvType = null;
			if (oNode != null){
				sNodeInvType = oNode.getInventorytype();
			}else{
			    // A supply whose ship node is not found is treated with inventory type TRACK.
			    sNodeInvType = "TRACK";
			}
			INVFactory.getInstance().getInventoryUpdate(oEnv, oInv.getInvItemOrg()).updateSupply(oEnv, oSupply, oSupply.getQuantity(), sNodeInvType, oInv.bLock, oInv, true);			
		}
		cat.endTimer("updateSupplies");
	}
	
	/**
	 * Same summing as for supply, over demand addnl rows of the item at or before the cutoff; the
	 * ORDER BY makes demands be applied in a fixed column order on every run.
	 */
	private static List getListOfDemandAddnl(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YTimestamp deleteAllBeforeThisDateTime)
	{
		cat.beginTimer("getListOfDemandAddnl");
		if (cat.isVerboseEnabled())
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + oInv.sInventoryItemKey);

		List colRetList = new ArrayList();
		PLTQueryBuilder selectBldr = new PLTQueryBuilder(false);
		selectBldr.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " SUM(QUANTITY) QUANTITY, " + "INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, " +
								"DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, " +
								"DEMAND_CANCEL_DATE, DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
		selectBldr.append(" FROM YFS_INVENTORY_DEMAND_ADDNL");
		selectBldr.appendWHERE().appendString("INVENTORY_ITEM_KEY", "=", oInv.sInventoryItemKey);
		selectBldr.appendAND().appendYTimestamp("MODIFYTS", "<=", deleteAllBeforeThisDateTime);
		selectBldr.appendGroupBy("GROUP BY INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, " +
							"DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, " +
							"DEMAND_CANCEL_DATE, DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
		selectBldr.appendOrderBy("ORDER BY INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, " +
							"DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, " +
							"DEMAND_CANCEL_DATE, DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
		
		Statement stmt = null;
		try
		{
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,YFS_Inventory_Demand_AddnlDBHome.getInstance()).createStatement();
			cat.sqldebug("Executing SQL: " + selectBldr.getReadableWhereClause());
			ResultSet rs = stmt.executeQuery(selectBldr.getReadableWhereClause(true));
			while (rs.next()) {
				YFS_Inventory_Demand oNewDemand = YFS_Inventory_Demand.newInstance(oEnv);
				YFS_Inventory_DemandDBHome.getInstance().getObjectFromRS(oEnv, rs, oNewDemand);
				oNewDemand.setResolvedPool(null);
				colRetList.add(oNewDemand);
			}				
			rs.close();
		}
		catch (Exception ex)
		{
			throw new YFCException(ex);
		}
		finally
		{
			cat.endTimer("getListOfDemandAddnl");
			YFSDBHome.closeStatement(stmt);
		}
		
		return colRetList;
	}
	
	/**
	 * Applies each summed demand through the organization's inventory update. On a failure it logs
	 * the demand's identifiers and the pool data of the demand, the item and the context, then
	 * rethrows the original exception, so the remaining demands are not processed.
	 */
	private static void updateDemands(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colDemandList){
		cat.beginTimer("updateDemands");
		Iterator i = colDemandList.iterator();
		while (i.hasNext()) 
		{
			YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) i.next();
			try {
			INVFactory.getInstance().getInventoryUpdate(oEnv, oInv.getInvItemOrg()).updateDemand(oEnv, oInv, oDemand, oDemand.getQuantity());
			} catch(Exception e) {
				cat.error("Demand.InventoryItemKey="+oDemand.getInventory_Item_Key());
				cat.error("Demand.DemandType="+oDemand.getDemand_Type());
				cat.error("Demand.ShipNode="+oDemand.getShipnode_Key());
				cat.error("Demand.ResolvedPool="+oDemand.getResolvedPool());
				if( oDemand.getResolvedPool() != null ){
					cat.error("Demand.ResolvedPool.PoolId="+oDemand.getResolvedPool().getPoolId());
					cat.error("Demand.ResolvedPool.TableType="+oDemand.getResolvedPool().getTableType());
					cat.error("Demand.ResolvedPool.Colony="+oDemand.getResolvedPool().getColony());
				}
				if( oInv.oInventoryItem != null ){
					cat.error("InventoryItem.ResolvedPool="+oInv.oInventoryItem.getResolvedPool());
					if( oInv.oInventoryItem.getResolvedPool() != null ){
						cat.error("InventoryItem.ResolvedPool.PoolId="+oInv.oInventoryItem.getResolvedPool().getPoolId());
						cat.error("InventoryItem.ResolvedPool.TableType="+oInv.oInventoryItem.getResolvedPool().getTableType());
						cat.error("InventoryItem.ResolvedPool.Colony="+oInv.oInventoryItem.getResolvedPool().getColony());
					}
				}
				// SQLExceptions from reading the context pool are only logged, so the original
				// exception is still the one rethrown.
				try{
					cat.error("Context.LastColonyPool="+oEnv.getLastColonyPool());
					if( oEnv.getLastColonyPool() != null ){
						cat.error("Context.LastColonyPool.PoolId="+oEnv.getLastColonyPool().getPoolId());
						cat.error("Context.LastColonyPool.TableType="+oEnv.getLastColonyPool().getTableType());
						cat.error("Context.LastColonyPool.Colony="+oEnv.getLastColonyPool().getColony());
					}
				}catch( SQLException ex ){
					cat.error("SQLException while getting context pool");
				}
								
				try{
					cat.error("Context.PoolResolver="+oEnv.getPoolResolver());
					if( oEnv.getPoolResolver() != null ){
						cat.error("Context.PoolResolver.PoolId="+oEnv.getPoolResolver().getPoolId());
						cat.error("Context.PoolResolver.TableType="+oEnv.getPoolResolver().getTableType());
					}
				}catch( SQLException ex ){
					cat.error("SQLException while getting context pool resolver");
				}
				
				throw e;
			}			
		}
		cat.endTimer("updateDemands");
	}
	
	/**
	 * Zeroes rather than deletes: rows that still have details survive deleteDemandAddnl, and with
	 * quantity zero they add nothing when a later run sums them again. The number of rows updated
	 * is added to the NumInventoryDemandAddnlsProcessed statistic when a statistics context
	 * exists.
	 */
	private static void setDemandAddnlQtyToZero(YFSContext oEnv, String sItemKey, YTimestamp deleteAllBeforeThisDateTime){
		cat.beginTimer("setDemandAddnlQtyToZero");
		if (cat.isVerboseEnabled())
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sItemKey);

		PLTQueryBuilder updclauseBldr = new PLTQueryBuilder(false);
		updclauseBldr.append("UPDATE " + YFSEntityDBHome.YANTRA_IDENTIFIER +" YFS_INVENTORY_DEMAND_ADDNL");
		updclauseBldr.append(" SET QUANTITY = 0");
		updclauseBldr.appendWHERE().appendString("INVENTORY_ITEM_KEY", "=", sItemKey);
		updclauseBldr.appendAND().appendYTimestamp("MODIFYTS", "<=", deleteAllBeforeThisDateTime);
		
		Statement stmt = null;					
		try
		{
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,YFS_Inventory_Demand_AddnlDBHome.getInstance()).createStatement();	
			cat.debug("Executing update sql: " + updclauseBldr.getReadableWhereClause());
			
			int iRetVal = stmt.executeUpdate(updclauseBldr.getReadableWhereClause(true));
			YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();
			if (oCtx != null) {
				oCtx.addToStatistic("NumInventoryDemandAddnlsProcessed", iRetVal);				
			}
		}
		catch (Exception ex)
		{
			throw new YFCException(ex);
		}
		finally
		{
			cat.endTimer("setDemandAddnlQtyToZero");
			YFSDBHome.closeStatement(stmt);
		}
	}
	
	/**
	 * Reads up to iNumTasksToBuffer demand addnl rows of the item, at or before the cutoff, that
	 * still have details rows; by now their quantities are zero.
	 */
	private static List getListOfUpdatedDemandAddnl(YFSContext oEnv, String sItemKey, YTimestamp deleteAllBeforeThisDateTime, int iNumTasksToBuffer){
		cat.beginTimer("getListOfUpdatedDemandAddnl");
		if (cat.isVerboseEnabled())
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sItemKey + ":" + iNumTasksToBuffer);
		
		PLTQueryBuilder bldr = getInventoryDemandAddnlWC(oEnv, sItemKey, deleteAllBeforeThisDateTime);
		List colRetList = YFS_Inventory_Demand_AddnlDBHome.getInstance().listWithWhere(oEnv, bldr, iNumTasksToBuffer);
		cat.endTimer("getListOfUpdatedDemandAddnl");
		return colRetList;
	}
	
	/**
	 * The EXISTS subquery joins details to addnl rows where the details INVENTORY_DEMAND_KEY
	 * equals the addnl row key, so only addnl rows with details are listed, in the same column
	 * order used for summing.
	 */
	static PLTQueryBuilder getInventoryDemandAddnlWC(YFSContext oEnv, String sItemKey, YTimestamp deleteAllBeforeThisDateTime){
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_Demand_AddnlDBHome.getInstance());		
		qBldr.appendString("INVENTORY_ITEM_KEY", "=", sItemKey);
		qBldr.appendAND().appendYTimestamp("MODIFYTS", "<=", deleteAllBeforeThisDateTime);
		qBldr.append(" AND EXISTS ( SELECT 'CONST' FROM YFS_INVENTORY_DEMAND_DTLS");
		qBldr.append(" WHERE YFS_INVENTORY_DEMAND_DTLS.INVENTORY_DEMAND_KEY = YFS_INVENTORY_DEMAND_ADDNL.INVENTORY_DEMAND_ADDNL_KEY )");
		
		qBldr.appendOrderBy("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, " +
							"DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, " +
							"DEMAND_CANCEL_DATE, DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
		return qBldr;
	}
	
	/**
	 * For each addnl row, builds the matching demand and looks up an existing demand for it. When
	 * none exists, nothing is done, so the row's details and the row itself remain for a later
	 * run.
	 */
	private static void updateDemandsDtls(YFSContext oEnv, String sOrgCode, List colDemandAddnlList)
	{
		cat.beginTimer("updateDemandsDtls");
		YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();
		Iterator i = colDemandAddnlList.iterator();
		while(i.hasNext()){
			YFS_Inventory_Demand_Addnl oDemandAddnl = (YFS_Inventory_Demand_Addnl) i.next();			
			YFS_Inventory_Demand oDemand = YFSAdditionalSupplyDemandManager.createDemand(oDemandAddnl);
			YFS_Inventory_Demand oExistingDemand = INVFactory.getInstance().getInventoryUpdate(oEnv, sOrgCode).checkExistingDemand(oEnv, oDemand);
			if (oExistingDemand != null){
				// The existing demand is re-read by key with the ForUpdWait select before its
				// details are changed.
				oExistingDemand = YFS_Inventory_DemandDBHome.getInstance().selectWithPKForUpdWait(oEnv, oExistingDemand.getInventory_Demand_Key());
				updateDemandDetailsForDemandAddnl(oEnv, oExistingDemand.getInventory_Demand_Key(), oDemandAddnl, oCtx);
			}
		}		
		cat.endTimer("updateDemandsDtls");
	}
	
	/**
	 * Moves the details row of one addnl row onto the existing demand for the same order line and
	 * then deletes the original details row. If the move throws YFCDBException, the exception is
	 * swallowed and the original row is kept, which also keeps its addnl row from being deleted.
	 */
	private static void updateDemandDetailsForDemandAddnl(YFSContext oEnv, String sExistingDemandKey,YFS_Inventory_Demand_Addnl oDemandAddnl, YFCStatisticsContext oCtx){
		cat.beginTimer("updateDemandDetailsForDemandAddnl");
		PLTQueryBuilder bldr = getInventoryDemandDtlClause(oDemandAddnl);
		YFS_Inventory_Demand_Dtls oDemandDtls = YFS_Inventory_Demand_DtlsDBHome.getInstance().selectWithWhere(oEnv, bldr);
		if(oDemandDtls != null ){
			boolean bDelete = true;
			try{
				updateDemandDetails(oEnv, oDemandDtls.getOrder_Line_Key(),sExistingDemandKey,oDemandDtls.getQuantity());
			}catch( YFCDBException e){
				bDelete = false;
			}
			if(bDelete){
				oDemandDtls.delete();
				if( oCtx != null )
					oCtx.addToStatistic("NumInventoryDemandDtlsProcessed", 1.0);
			}
		}
		cat.endTimer("updateDemandDetailsForDemandAddnl");
	}
	
	/**
	 * Matches details rows whose INVENTORY_DEMAND_KEY equals the addnl row key, the same link used
	 * by the EXISTS and NOT EXISTS subqueries.
	 */
	static PLTQueryBuilder getInventoryDemandDtlClause(YFS_Inventory_Demand_Addnl oDemandAddnl){
		String sSqlStmt = " WHERE INVENTORY_DEMAND_KEY = '" + oDemandAddnl.getInventory_Demand_Addnl_Key() + "'";
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_Demand_DtlsDBHome.getInstance());
		bldr.appendString("INVENTORY_DEMAND_KEY", "=", oDemandAddnl.getInventory_Demand_Addnl_Key());		
		return bldr;
	}
	
	/**
	 * Adds dQty to the details row for this demand and order line. If the sum equals zero by
	 * YFCDoubleUtils.equals, the row is deleted; otherwise it is updated. Existing 5 plus moved -5
	 * deletes the row, existing 5 plus 3 stores 8. With no row, a new one holding dQty is
	 * inserted.
	 */
	private static void updateDemandDetails(YFSContext oEnv, String sOrderLineKey, String sDemandKey, double dQty){
		PLTQueryBuilder bldr = getDemandDtlWhereClause(sOrderLineKey, sDemandKey);
		YFS_Inventory_Demand_Dtls oNewDemandDetails = YFS_Inventory_Demand_DtlsDBHome.getInstance().selectWithWhere(oEnv, bldr, true, true);
		if (oNewDemandDetails != null){
			oNewDemandDetails.setQuantity(oNewDemandDetails.getQuantity() + dQty);
			if (YFCDoubleUtils.equals(oNewDemandDetails.getQuantity(), 0.0))
				YFS_Inventory_Demand_DtlsDBHome.getInstance().delete(oEnv, oNewDemandDetails);	
			else
				YFS_Inventory_Demand_DtlsDBHome.getInstance().update(oEnv, oNewDemandDetails);	
		}
		else{
			oNewDemandDetails = YFS_Inventory_Demand_Dtls.newInstance(oEnv);
			oNewDemandDetails.setInventory_Demand_Key(sDemandKey);
			oNewDemandDetails.setOrder_Line_Key(sOrderLineKey);
			oNewDemandDetails.setQuantity(dQty);
			YFS_Inventory_Demand_DtlsDBHome.getInstance().insert(oEnv, oNewDemandDetails);
		}
	}
	
	/**
	 * Builds the WHERE clause matching both the demand key and the order line key.
	 */
	static PLTQueryBuilder getDemandDtlWhereClause(String sOrderLineKey, String sDemandKey){
		String sSqlStmt = " WHERE INVENTORY_DEMAND_KEY = '" + sDemandKey + "' AND ";
		sSqlStmt += " ORDER_LINE_KEY = '" + sOrderLineKey + "' ";
		PLTQueryBuilder bldr = new PLTQueryBuilder();
		bldr.appendWHERE().appendString("INVENTORY_DEMAND_KEY", "=", sDemandKey);
		bldr.appendAND();
		bldr.appendString("ORDER_LINE_KEY", "=", sOrderLineKey);
		return bldr;
	}
	
	/**
	 * Deletes supply addnl rows of the item modified at or before the given bound, optionally only
	 * for one node. When bLogStat is true, the deleted row count goes to
	 * NumInventorySupplyAddnlsProcessed. Only SQLException is wrapped here; other exceptions pass
	 * through unchanged.
	 */
	private static void deleteSupplyAddnl(YFSContext oEnv, String sItemKey, YTimestamp deleteAllBeforeThisDateTime, boolean bLogStat, String sNodeKey){
		cat.beginTimer("deleteSupplyAddnl");
		if (cat.isVerboseEnabled())
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sItemKey);

		PLTQueryBuilder sqlStmntBldr = new PLTQueryBuilder(false);
		sqlStmntBldr.append("DELETE FROM YFS_INVENTORY_SUPPLY_ADDNL");
		sqlStmntBldr.appendWHERE().appendString("INVENTORY_ITEM_KEY", "=", sItemKey);
		sqlStmntBldr.appendAND().appendYTimestamp("MODIFYTS", "<=", deleteAllBeforeThisDateTime);
		if (!YFCCommon.isVoid(sNodeKey))
			sqlStmntBldr.appendAND().appendString("SHIPNODE_KEY", "=", sNodeKey);
		
		Statement stmt = null;					
		try
		{
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,YFS_Inventory_Supply_AddnlDBHome.getInstance()).createStatement();			
			cat.sqldebug("Executing SQL: " + sqlStmntBldr.getReadableWhereClause());
			
			int iRetVal = stmt.executeUpdate(sqlStmntBldr.getReadableWhereClause(true));
			if (bLogStat) {
				YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();
				if (oCtx != null) {
					oCtx.addToStatistic("NumInventorySupplyAddnlsProcessed", iRetVal);				
				}
			}
		}
		catch (SQLException ex)
		{
			throw new YFCException(ex);
		}
		finally
		{
			YFSDBHome.closeStatement(stmt);
			cat.endTimer("deleteSupplyAddnl");
		}		
	}
	
	/**
	 * Deletes demand addnl rows of the item at or before the cutoff. NOT EXISTS keeps rows whose
	 * details were not moved, either because no existing demand matched or because the move
	 * failed; those rows were already zeroed. No statistic is recorded.
	 */
	private static void deleteDemandAddnl(YFSContext oEnv, String sItemKey, YTimestamp deleteAllBeforeThisDateTime){
		cat.beginTimer("deleteDemandAddnl");
		if (cat.isVerboseEnabled())
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sItemKey);

		PLTQueryBuilder sqlStmnt = new PLTQueryBuilder(false);
		sqlStmnt.append("DELETE FROM YFS_INVENTORY_DEMAND_ADDNL");
		sqlStmnt.appendWHERE().appendString("INVENTORY_ITEM_KEY", "=", sItemKey);
		sqlStmnt.appendAND().appendYTimestamp("MODIFYTS", "<=", deleteAllBeforeThisDateTime);
		sqlStmnt.append(" AND NOT EXISTS ( SELECT 'CONST' FROM YFS_INVENTORY_DEMAND_DTLS");
		sqlStmnt.append(" WHERE YFS_INVENTORY_DEMAND_DTLS.INVENTORY_DEMAND_KEY = YFS_INVENTORY_DEMAND_ADDNL.INVENTORY_DEMAND_ADDNL_KEY )");
		
		Statement stmt = null;					
		try
		{
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,YFS_Inventory_Demand_AddnlDBHome.getInstance()).createStatement();			
			cat.sqldebug("Executing SQL: " + sqlStmnt.getReadableWhereClause());
			stmt.executeUpdate(sqlStmnt.getReadableWhereClause(true));
		}
		catch (SQLException ex)
		{
			throw new YFCException(ex);
		}
		finally
		{
			YFSDBHome.closeStatement(stmt);
			cat.endTimer("deleteDemandAddnl");
		}				
	}
	
	/**
	 * @see com.pelmevel.ycp.agent.server.YCPAbstractAgent#getPendingJobCount(com.pelmevel.shared.ycp.YFSContext, com.pelmevel.yfc.dom.YFCElement)
	 */
	public long getPendingJobCount(YFSContext oCtx, YFCElement oCritElem) 
	{
		cat.beginTimer("getPendingJobCount");
		long lRetVal = 0;
		try
		{
			// Counts every distinct key with no buffer limit and no last-key filter, then doubles
			// the count; 120 keys report 240.
			List colInvItemKeys = getListOfDistinctItemKey(oCtx, Integer.MAX_VALUE, null, null);
			lRetVal = colInvItemKeys.size();
			lRetVal *= 2;
			return lRetVal;
		}
		finally
		{
			cat.endTimer("getPendingJobCount");
		}
	}
}
