/*
 * Builds and runs purge jobs for inventory records of the agent's enterprise. getPurgeJobs fills a
 * batch of single-key "Inventory" documents from a fixed chain of stages: zero-quantity supply,
 * expired or empty reservations, empty demand, unused tags, node controls past their till date,
 * and finally one "IBATrigger" document. Each stage pages by ascending table key, and the last
 * document of the previous batch tells the next call which stages remain and where to resume.
 * purge(env, doc) reads the single key back, re-selects the record under a condition similar to
 * its stage's, and purges it. Purging a reservation also adjusts reserved demand and may raise a
 * reservation event. getPendingJobCount sums database counts for similar conditions.
 */
package com.pelmevel.inv.agent.yfspurge;

import com.pelmevel.inv.business.inventory.YFSAvailabilityManagerImpl;
import com.pelmevel.shared.dbclasses.YFS_IBA_TriggerDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ReservationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.agent.server.purge.YCPAbstractPurgeAgent;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.statistics.YFCStatisticsContext;
import com.pelmevel.yfc.statistics.YFCStatisticsContextFactory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.omg.CORBA.StringHolder;
import org.w3c.dom.Document;

/**
 * Inherits getEnterpriseCode, getLeadDays, getPurgeUntilDate and PrgCallUE from its base class;
 * their values feed every query built here, so each batch and each count is scoped by them.
 */
public class YFSInventoryPurgeAgent extends YCPAbstractPurgeAgent {


	/**
	 * Shared by every method for begin/end timers and for verbose and debug logging.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryPurgeAgent.class);

	/**
	 * Fetches at most iNumTasksToBuffer zero-quantity supply rows past the last emitted key, then
	 * adds to oList only those passing the ship-node filter. Fewer rows than the budget can
	 * therefore be added even when more qualifying rows exist further on.
	 */
	private void createInventorySupplyMessages(YFSContext oEnv,
		YFCElement oCritElem, YFCElement oLastMessageElem,
		int iNumTasksToBuffer, List oList) {
		
		cat.beginTimer("createInventorySupplyMessages");

		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
					+ YFCLogUtil.toString(oCritElem) + ":"
					+ YFCLogUtil.toString(oLastMessageElem) + ":"
					+ iNumTasksToBuffer + ":" + YFCLogUtil.toString(oList));
		}

		try {
			// A used-up budget skips the query; the finally block still closes the timer.
			if (iNumTasksToBuffer <= 0)
				return;

			// The where clause carries the resume key, so rows at or below the last emitted supply
			// key are never fetched again.
			PLTQueryBuilder qBldr = getInventorySupplyListWC(oLastMessageElem);
			
			List aInventorySupplyList = YFS_Inventory_SupplyDBHome.getInstance()
					.listWithWhere(oEnv, qBldr, iNumTasksToBuffer);
			applyFilterForShipNodeInventoryType(oEnv, aInventorySupplyList, oList);
		} finally {
			cat.endTimer("createInventorySupplyMessages");
		}
	}

	/**
	 * Selects supply rows with QUANTITY exactly 0 whose supply type is not INFO and whose item
	 * exists, optionally within the enterprise. Example: a last message with InventorySupplyKey
	 * "K5" limits the next batch to keys greater than "K5".
	 */
	PLTQueryBuilder getInventorySupplyListWC(YFCElement oLastMessageElem) {
		
		String sTableKey = null;
		if (oLastMessageElem != null)
			sTableKey = oLastMessageElem
					.getAttribute("InventorySupplyKey");

		PLTQueryBuilder qBldr = new PLTQueryBuilder();
		qBldr.append(" QUANTITY = 0 ");

		if (!YFCUtils.isVoid(sTableKey)) {
			// Only added when a previous message carried a supply key; on a first run every
			// qualifying row is eligible.
			qBldr.appendAND().appendString("INVENTORY_SUPPLY_KEY", ">", sTableKey);
		}

		qBldr.append(" AND YFS_INVENTORY_SUPPLY.SUPPLY_TYPE <> 'INFO' ");
		qBldr.append(" AND EXISTS (SELECT INVENTORY_ITEM_KEY FROM YFS_INVENTORY_ITEM B WHERE ");
		qBldr.append(" YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY = B.INVENTORY_ITEM_KEY");
		// Without an enterprise code the subquery only requires that the item row exists, so all
		// organizations qualify.
		if( !YFCObject.isVoid(getEnterpriseCode()) ){
			qBldr.appendAND().appendString("ORGANIZATION_CODE", "=", getEnterpriseCode());
		}
		// Closes the EXISTS subquery; it must follow the optional organization condition so that
		// condition lands inside the subquery.
		qBldr.append(") ");
	
		
		// Ascending key order is what makes the "greater than last key" resume point correct.
		qBldr.appendOrderBy("ORDER BY INVENTORY_SUPPLY_KEY");

		return qBldr;
	}

	/**
	 * Keeps a supply row only when it has a ship node key, the ship node can be loaded, and the
	 * node's inventory type equals the row's availability type. A null or empty input list adds
	 * nothing, and the output list is only appended to, never cleared.
	 */
	private void applyFilterForShipNodeInventoryType(YFSContext env,
			List inventorySupplyList, List list) {
		
		if(inventorySupplyList != null && inventorySupplyList.size()>0){
			Iterator iter = inventorySupplyList.iterator();
			while(iter.hasNext()){
				YFS_Inventory_Supply oInventorySupply = (YFS_Inventory_Supply) iter.next();
				if( !YFCObject.isVoid(oInventorySupply.getShipnode_Key()) ) {
					YFS_Ship_Node aShipNode = YCPFactory.getInstance().getShipNode(env, oInventorySupply.getShipnode_Key());
					if( aShipNode != null && YFCObject.equals(aShipNode.getInventorytype(), oInventorySupply.getAvailability_Type()) ){
						list.add(oInventorySupply);
					}
				}
			}
		}
	}

	/**
	 * Hands oList to the demand DB home, which receives up to iNumTasksToBuffer rows matching
	 * getInventoryDemandListWC.
	 */
	private void createInventoryDemandMessages(YFSContext oEnv,
			YFCElement oCritElem, YFCElement oLastMessageElem,
			int iNumTasksToBuffer, List oList) {
			
			
			cat.beginTimer("createInventoryDemandMessages");

			if (YFCLogManager.verboseEnabled) {
				cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
						+ YFCLogUtil.toString(oCritElem) + ":"
						+ YFCLogUtil.toString(oLastMessageElem) + ":"
						+ iNumTasksToBuffer + ":" + YFCLogUtil.toString(oList));
			}

			try {
				if (iNumTasksToBuffer <= 0)
					return;
				
				PLTQueryBuilder bldr = getInventoryDemandListWC(oLastMessageElem);

				YFS_Inventory_DemandDBHome
						.getInstance().listWithWhere(oEnv, bldr, oList,
								iNumTasksToBuffer);
			} finally {
				cat.endTimer("createInventoryDemandMessages");
			}
	}

	/**
	 * Selects demands with QUANTITY at or below 0, past the resume key, whose item belongs to the
	 * enterprise. A further condition excludes demands that still have detail rows while an
	 * additional-demand row matches them on every listed column.
	 */
	PLTQueryBuilder getInventoryDemandListWC(YFCElement oLastMessageElem) {
		
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_DemandDBHome.getInstance());
		
		String sTableKey = null;
		if (oLastMessageElem != null)
			sTableKey = oLastMessageElem
					.getAttribute("InventoryDemandKey");
		qBldr.append(" QUANTITY <= 0 ");
		if (!YFCUtils.isVoid(sTableKey)) {
			qBldr.appendAND().appendString("INVENTORY_DEMAND_KEY", ">", sTableKey);
		}
		qBldr.appendAND().append(" EXISTS (select inventory_item_key from yfs_inventory_item B ");
		// Switches the current table to the item table before the organization condition is added
		// through the sub-builder.
		qBldr.setCurrentTable(YFS_Inventory_Item.getTableCode());
		// A separate builder holds the organization condition and the correlation on
		// inventory_item_key; it also closes the EXISTS parenthesis opened above.
		PLTQueryBuilder qBldrSub = new PLTQueryBuilder();
		qBldrSub.appendString("organization_code", "=", getEnterpriseCode());
		qBldrSub.append(" and YFS_INVENTORY_DEMAND.inventory_item_key = B.inventory_item_key)");
		
		qBldr.appendQueryBuilder(qBldrSub);
		
		// Skip demands that still have details matching an additional demand record
		qBldr.append(" AND NOT EXISTS (SELECT INVENTORY_DEMAND_KEY FROM YFS_INVENTORY_DEMAND_DTLS DTLS");
        qBldr.append(" WHERE YFS_INVENTORY_DEMAND.INVENTORY_DEMAND_KEY = DTLS.INVENTORY_DEMAND_KEY");
        qBldr.append(" AND EXISTS (SELECT 1 FROM YFS_INVENTORY_DEMAND_ADDNL ADDNL");
        qBldr.append(" WHERE YFS_INVENTORY_DEMAND.INVENTORY_ITEM_KEY = ADDNL.INVENTORY_ITEM_KEY ");
        qBldr.append(" AND YFS_INVENTORY_DEMAND.INVENTORY_TAG_KEY = ADDNL.INVENTORY_TAG_KEY ");
        qBldr.append(" AND YFS_INVENTORY_DEMAND.DEMAND_TYPE = ADDNL.DEMAND_TYPE ");
        qBldr.append(" AND YFS_INVENTORY_DEMAND.DEMAND_SHIP_DATE = ADDNL.DEMAND_SHIP_DATE ");
        qBldr.append(" AND YFS_INVENTORY_DEMAND.DEMAND_CANCEL_DATE = ADDNL.DEMAND_CANCEL_DATE ");
        qBldr.append(" AND YFS_INVENTORY_DEMAND.DEMAND_REFERENCE = ADDNL.DEMAND_REFERENCE ");
        qBldr.append(" AND YFS_INVENTORY_DEMAND.DEMAND_REFERENCE_TYPE = ADDNL.DEMAND_REFERENCE_TYPE ");
        qBldr.append(" AND YFS_INVENTORY_DEMAND.SHIPNODE_KEY = ADDNL.SHIPNODE_KEY ");
        qBldr.append(" AND YFS_INVENTORY_DEMAND.SEGMENT = ADDNL.SEGMENT ");
        qBldr.append(" AND YFS_INVENTORY_DEMAND.OWNER_KEY = ADDNL.OWNER_KEY ");
        qBldr.append(" AND YFS_INVENTORY_DEMAND.SEGMENT_TYPE = ADDNL.SEGMENT_TYPE))");
        
		qBldr.appendOrderBy("INVENTORY_DEMAND_KEY");

		return qBldr;
	}

	/**
	 * Same pattern as the other stages: reads the last InventoryTagKey, builds the tag where
	 * clause, and lets the tag DB home append up to the remaining budget to oList.
	 */
	private void createInventoryTagMessages(YFSContext oEnv,
			YFCElement oCritElem, YFCElement oLastMessageElem,
			int iNumTasksToBuffer, List oList) {
				
		cat.beginTimer("createInventoryTagMessages");

		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
					+ YFCLogUtil.toString(oCritElem) + ":"
					+ YFCLogUtil.toString(oLastMessageElem) + ":"
					+ iNumTasksToBuffer + ":" + YFCLogUtil.toString(oList));
		}

		try {
			if (iNumTasksToBuffer <= 0)
				return;
			
			String sTableKey = null;
			if (oLastMessageElem != null)
				sTableKey = oLastMessageElem
				.getAttribute("InventoryTagKey");
			
			PLTQueryBuilder bldr = getInventoryTagListWC(sTableKey);

			YFS_Inventory_TagDBHome
					.getInstance()
					.listWithWhere(
							oEnv,
							bldr, 
							oList,
							iNumTasksToBuffer);
		} finally {
			cat.endTimer("createInventoryTagMessages");
		}
	}

	/**
	 * Selects tags whose item has no supply rows and no demand rows at all, correlating on item
	 * key rather than tag key. It also requires the item to belong to the enterprise, with results
	 * ordered by tag key for paging.
	 */
	PLTQueryBuilder getInventoryTagListWC(String sTableKey) {
		
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_TagDBHome.getInstance());
		// The trailing AND joins this NOT EXISTS to the next one; a change to either string must
		// keep exactly one connector between them.
		qBldr.append(" NOT EXISTS (SELECT INVENTORY_TAG_KEY FROM YFS_INVENTORY_SUPPLY  WHERE YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY = YFS_INVENTORY_TAG.INVENTORY_ITEM_KEY) AND");

		qBldr.append(" NOT EXISTS (SELECT INVENTORY_TAG_KEY FROM YFS_INVENTORY_DEMAND WHERE YFS_INVENTORY_DEMAND.INVENTORY_ITEM_KEY = YFS_INVENTORY_TAG.INVENTORY_ITEM_KEY ) ");

		if (!YFCUtils.isVoid(sTableKey)) 
			qBldr.appendAND().appendString("INVENTORY_TAG_KEY", ">", sTableKey);
		qBldr.append(" AND EXISTS (select inventory_item_key from yfs_inventory_item B where ");
		// The current table moves to the item table for the organization condition and back to the
		// tag table for the correlation that follows.
		qBldr.setCurrentTable(YFS_Inventory_Item.getTableCode());
		qBldr.appendString("organization_code", "=", getEnterpriseCode());
		qBldr.setCurrentTable(YFS_Inventory_Tag.getTableCode());
		qBldr.append(" and YFS_INVENTORY_TAG.inventory_item_key = B.inventory_item_key)");
		
		qBldr.appendOrderBy("INVENTORY_TAG_KEY");
		return qBldr;
	}

	/**
	 * Lists reservations that are empty or whose ship date is older than the lead date, resuming
	 * after the last InventoryReservationKey.
	 */
	private void createInventoryReservationMessages(YFSContext oEnv,
			YFCElement oCritElem, YFCElement oLastMessageElem,
			int iNumTasksToBuffer, List oList) {
				
		cat.beginTimer("createInventoryReservationMessages");

		try {
			if (YFCLogManager.verboseEnabled) {
				cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
						+ YFCLogUtil.toString(oCritElem) + ":"
						+ YFCLogUtil.toString(oLastMessageElem) + ":"
						+ iNumTasksToBuffer + ":" + YFCLogUtil.toString(oList));
			}

			if (iNumTasksToBuffer <= 0)
				return;

			String sTableKey = null;
			if (oLastMessageElem != null)
				sTableKey = oLastMessageElem
				.getAttribute("InventoryReservationKey");
			// The lead date is the database date moved back by getLeadDays days. Example: DB date
			// the 10th with 3 lead days gives the 7th, so a reservation shipping on the 6th
			// qualifies and one shipping on the 7th does not.
			YDate oLeadDate = YDate.newDate((oEnv.getDBDate()).getYDate(), -1 * getLeadDays());

			PLTQueryBuilder bldr  = getInventoryReservationListWC(sTableKey, oLeadDate);
				
			YFS_Inventory_ReservationDBHome
				.getInstance()
				.listWithWhere(
						oEnv,
						bldr, 
						oList,
						iNumTasksToBuffer);
		} finally {
			cat.endTimer("createInventoryReservationMessages");
		}
	}

	/**
	 * Matches reservations with QUANTITY = 0 or SHIP_DATE before the lead date, past the resume
	 * key, whose item belongs to the enterprise, ordered by reservation key.
	 */
	PLTQueryBuilder getInventoryReservationListWC(String sTableKey, YDate oLeadDate) {
		
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_ReservationDBHome.getInstance());
		
		// The parentheses keep the OR from swallowing the key and organization conditions. Without
		// them, a row with QUANTITY = 0 would match regardless of key or enterprise.
		qBldr.appendOpenParenthesis();
		qBldr.append(" QUANTITY = 0 ");
		qBldr.appendOR().appendYDate("YFS_INVENTORY_RESERVATION.SHIP_DATE", "<", oLeadDate);
		qBldr.appendCloseParenthesis();
		if (!YFCUtils.isVoid(sTableKey)) 
			qBldr.appendAND().appendString("INVENTORY_RESERVATION_KEY", ">", sTableKey);
		qBldr.append(" AND EXISTS (select inventory_item_key from yfs_inventory_item B where ");
		qBldr.setCurrentTable(YFS_Inventory_Item.getTableCode());
		qBldr.appendString("organization_code", "=", getEnterpriseCode());
		qBldr.setCurrentTable(YFS_Inventory_Reservation.getTableCode());
		qBldr.append(" and YFS_INVENTORY_RESERVATION.inventory_item_key = B.inventory_item_key)");
		qBldr.appendOrderBy("INVENTORY_RESERVATION_KEY");
		return qBldr;
	}

	/**
	 * Lists node-control rows past the last InventoryNodeControlKey whose till date has passed the
	 * purge-until date.
	 */
	private void createInventoryNodeControlMessages(YFSContext oEnv,
		YFCElement oCritElem, YFCElement oLastMessageElem,
		int iNumTasksToBuffer, List oList) {
		
		cat.beginTimer("createInventoryNodeControlMessages");

		try {
			if (YFCLogManager.verboseEnabled) {
				cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
						+ YFCLogUtil.toString(oCritElem) + ":"
						+ YFCLogUtil.toString(oLastMessageElem) + ":"
						+ iNumTasksToBuffer + ":" + YFCLogUtil.toString(oList));
			}

			if (iNumTasksToBuffer <= 0)
				return;

			String sTableKey = null;
			if (oLastMessageElem != null)
				sTableKey = oLastMessageElem
					.getAttribute("InventoryNodeControlKey");
			PLTQueryBuilder qBldr = getInventoryNodeControlListWC(oEnv, sTableKey);
			
			YFS_Inventory_Node_ControlDBHome.getInstance()
				.listWithWhere(oEnv, qBldr, oList, iNumTasksToBuffer);
		} finally {
			cat.endTimer("createInventoryNodeControlMessages");
		}
	}

	/**
	 * Shares its condition with getPendingJobCount through formNodeControlPurgeWhereClause; only
	 * this path adds ordering by key.
	 */
	PLTQueryBuilder getInventoryNodeControlListWC(YFSContext oEnv, String sTableKey) {
		return formNodeControlPurgeWhereClause( oEnv, sTableKey,
			"INVENTORY_NODE_CONTROL_KEY");
	}

	/**
	 * Requires INV_PIC_INCORRECT_TILL_DATE to be earlier than the purge-until timestamp and
	 * ORGANIZATION_CODE to equal the enterprise code. A void last key omits the key bound, and a
	 * void order-by omits ordering, which the count path relies on.
	 */
	private PLTQueryBuilder formNodeControlPurgeWhereClause(
			YFSContext oEnv, String sLastTableKey, String sOrderByClause) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_Node_ControlDBHome.getInstance());
		qBldr.appendYDate("INV_PIC_INCORRECT_TILL_DATE", "<", getPurgeUntilDate(oEnv).getYTimestamp());
		if (!YFCUtils.isVoid(sLastTableKey)) 
			qBldr.appendAND().appendString("INVENTORY_NODE_CONTROL_KEY", ">", sLastTableKey);
		qBldr.appendAND().appendString("ORGANIZATION_CODE","=", getEnterpriseCode());
		if (!YFCUtils.isVoid(sOrderByClause))
			qBldr.appendOrderBy(sOrderByClause);

		return qBldr;
	}

	/**
	 * batch version of purge method This one takes in the execution message
	 * document as the input parameter
	 */

	public void purge(YFSEnvironment env, Document executionMessage) {
		
		// The execution message carries exactly one key attribute, checked in the order supply,
		// reservation, demand, tag, node control. The first one present decides which table is
		// re-read.
		cat.beginTimer("purge");

		try {
			if (YFCLogManager.verboseEnabled) {
				cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":"
						+ YFCLogUtil.toString(executionMessage));
			}

			YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();
			YFCElement oExecMessageElem = YFCDocument.getDocumentFor(
					executionMessage).getDocumentElement();

			// Holds the re-selected record. A null result from any branch returns before anything
			// is purged, meaning the record no longer satisfies the re-check condition, for
			// example a supply whose quantity became nonzero after the job was created.
			Object o = null;
			String sTableKey =null;
			
			// One builder is reused by whichever branch runs; each where-clause method clears it
			// before appending.
			PLTQueryBuilder bldr = new PLTQueryBuilder();
            
			if (oExecMessageElem.hasAttribute("InventorySupplyKey")) {
				sTableKey = oExecMessageElem.getAttribute("InventorySupplyKey");
				// Re-checks only the key and QUANTITY = 0; the INFO and ship-node conditions of
				// the listing step are not repeated here. This branch records no purge statistic.
				getInventorySupplyWhereClause(oExecMessageElem, bldr);
				o = YFS_Inventory_SupplyDBHome.getInstance()
					.selectWithWhere((YFSContext) env, bldr, true, true);
				
                if (o == null)
					return;
                PrgCallUE((YFSContext)env, YFS_Inventory_Supply.getTableCode(), sTableKey);

			} else if (oExecMessageElem.hasAttribute("InventoryReservationKey")) {
				sTableKey = oExecMessageElem.getAttribute("InventoryReservationKey");
				getInventoryReservationWhereClause(env, oExecMessageElem,bldr);
				o = YFS_Inventory_ReservationDBHome.getInstance()
					.selectWithWhere((YFSContext) env, bldr, true, true);
				
                if (o == null)
					return;
                PrgCallUE((YFSContext)env, YFS_Inventory_Reservation.getTableCode(), sTableKey);
				if (oCtx != null)
					oCtx.addToStatistic("NumInventoryReservationsPurged", 1.0);

			} else if (oExecMessageElem.hasAttribute("InventoryDemandKey")) {
				sTableKey = oExecMessageElem.getAttribute("InventoryDemandKey");
				getInventoryDemandWhereClause(bldr, oExecMessageElem);

				o = YFS_Inventory_DemandDBHome.getInstance()
					.selectWithWhere((YFSContext) env, bldr, true, true);
	
                if (o == null)
					return;
                PrgCallUE((YFSContext)env, YFS_Inventory_Demand.getTableCode(), sTableKey);
				if (oCtx != null)
					oCtx.addToStatistic("NumInventoryDemandsPurged", 1.0);

			} else if (oExecMessageElem.hasAttribute("InventoryTagKey")) {
				sTableKey = oExecMessageElem.getAttribute("InventoryTagKey");
				getInventoryTagWhereClause(bldr, oExecMessageElem);
				o = YFS_Inventory_TagDBHome.getInstance().selectWithWhere(
						(YFSContext) env, bldr, true, true);
				
                if (o == null)
					return;
                PrgCallUE((YFSContext)env, YFS_Inventory_Tag.getTableCode(), sTableKey);
				if (oCtx != null)
					oCtx.addToStatistic("NumInventoryTagsPurged", 1.0);
			} 
			else if (oExecMessageElem
				.hasAttribute("InventoryNodeControlKey")) {
				sTableKey = oExecMessageElem
					.getAttribute("InventoryNodeControlKey");
				// Loaded by primary key alone, so the till-date condition used when listing is not
				// checked again here.
				o = YFS_Inventory_Node_ControlDBHome.getInstance()
					.selectWithPKForUpdWait((YFSContext) env, sTableKey);
	
				if (o == null)
					return;
				PrgCallUE((YFSContext)env, YFS_Inventory_Node_Control.getTableCode(), sTableKey);
				
                if (oCtx != null)
					oCtx.addToStatistic(
						"NumInventoryNodeControlsPurged",
						1.0);
			}

			// IBA trigger messages carry LastIBAProcessedTimestamp and none of the key attributes.
			// For them o stays null and triggers are deleted in bulk instead of purging one
			// entity.
			if (oExecMessageElem
					.hasAttribute("LastIBAProcessedTimestamp")) {

				// Purge processed IBA triggers up to the given timestamp
				purgeIBATrigger(
						(YFSContext) env,
						oExecMessageElem
								.getYTimestampAttribute("LastIBAProcessedTimestamp"));
			} else {
				purge((YFSContext) env, (YFCEntity) o);
				// updateReservedDemand must run before raiseReservationEvent, because the event
				// method zeroes the reservation's quantity, and the demand adjustment reads that
				// quantity.
				if (o instanceof YFS_Inventory_Reservation)
					updateReservedDemand((YFSContext) env,
							(YFS_Inventory_Reservation) o);

				// Reaching here with this attribute means the reservation branch ran and returned
				// a non-null record, so the cast holds.
				if (oExecMessageElem
						.hasAttribute("InventoryReservationKey"))
					raiseReservationEvent((YFSContext) env,
                            (YFS_Inventory_Reservation) o);

            }

		} finally {
			cat.endTimer("purge");
		}
    }

	/**
	 * Acts only when the purged reservation still held a positive quantity, such as one purged
	 * because its ship date passed the lead date. It builds the inventory structure for the
	 * reservation's item, node, segment, owner and ship date, then lowers the matching demand by
	 * that quantity. Example: a reservation of 5 leads to adjustDemand with -5. A missing item row
	 * ends the method with no adjustment.
	 */
	private void updateReservedDemand(YFSContext oEnv,
			YFS_Inventory_Reservation oInvRes) {
		
		if (YFCDoubleUtils.greaterThan(oInvRes.getQuantity(), 0)) {


			YFSAvailabilityManager oAvailMgr = INVFactory.getInstance()
					.getAvailabilityManager();

			YFSInventoryUpdate oUpd = INVFactory.getInstance()
					.getInventoryUpdate();

			YFS_Inventory_Item oInvItem = YFS_Inventory_ItemDBHome.getInstance()
					.selectWithPK(oEnv, oInvRes.getInventory_Item_Key());
			
			if (oInvItem == null)
				return;
			
			YFS_INVENTORY_MAIN_STRUCT oInv = oAvailMgr.getInvMainStruct(oEnv,
					oInvItem.getItem_Id(), oInvItem.getUom(),
					oInvItem.getProduct_Class(), oInvRes.getSegment(), null,
					oInvRes.getShipnode_Key(), oInvRes.getShip_Date(),
					oInvRes.getOwner_Key(), null, oInvRes.getOwner_Key(), null);

			oInv.sDemandType = oInvRes.getDemand_Type();

			// A reservation without a demand type is treated as demand type "RESERVED".
			if (YFCCommon.isVoid(oInv.sDemandType))
				oInv.sDemandType = "RESERVED";

			oInv.sInventoryItemKey = oInvRes.getInventory_Item_Key();
			oInv.sInventoryTagKey = oInvRes.getInventory_Tag_Key();

			oInv.tRequiredShipDate = oInvRes.getShip_Date();
			oInv.dRequiredQty = oInvRes.getQuantity();
			
			if (YFCDoubleUtils.greaterThan(oInv.dRequiredQty, 0)) {
				oInv.oNewDemand = oAvailMgr.constructDemandFromInput(oEnv,
                            oInv, oInv.sDemandType);
				oUpd.adjustDemand(oEnv, oInv, oInv.oNewDemand,
                            -1 * oInv.dRequiredQty);
			}

		}
	}

	/**
	 * Clears bldr and rebuilds the listing condition for one key: the key must match and either
	 * QUANTITY = 0 or SHIP_DATE precedes the lead date. The lead date is recomputed from the
	 * database date at purge time, so it can differ from the one used when the job was listed. The
	 * StringHolder text is built but not returned; only bldr is used by the caller.
	 */
	PLTQueryBuilder getInventoryReservationWhereClause(YFSEnvironment oEnv,
			YFCElement oExecMessageElem, PLTQueryBuilder bldr) {
		StringHolder sWhereClause = new StringHolder();
		sWhereClause.value = " WHERE INVENTORY_RESERVATION_KEY = '"
				+ oExecMessageElem
						.getAttribute("InventoryReservationKey")
				+ "'";


		YDate oLeadDate = YDate.newDate((((YFSContext)oEnv).getDBDate())
				.getYDate(), -1 * getLeadDays());

		sWhereClause.value += " AND (QUANTITY = 0 OR YFS_INVENTORY_RESERVATION.SHIP_DATE < "
		+ YFCCommon.formatTimestampForSQL(oLeadDate) + " )";
		
		
		// Clearing first matters because the caller passes a builder that may already hold
		// conditions.
		bldr.clear();
		bldr.appendString("INVENTORY_RESERVATION_KEY", 
				"=", oExecMessageElem.getAttribute("InventoryReservationKey"));
		bldr.appendAND().appendOpenParenthesis();
		bldr.appendInteger("QUANTITY", "=", 0);
		bldr.appendOR().append(" YFS_INVENTORY_RESERVATION.")
			.appendYDate("SHIP_DATE", "<", oLeadDate );
		bldr.appendCloseParenthesis();
		return bldr;
	}

	/**
	 * Rebuilds bldr as the given supply key AND QUANTITY = 0; the StringHolder text is not used by
	 * the caller.
	 */
	PLTQueryBuilder getInventorySupplyWhereClause(YFCElement oExecMessageElem, PLTQueryBuilder bldr) {
		
		StringHolder sWhereClause = new StringHolder();
		sWhereClause.value = " WHERE INVENTORY_SUPPLY_KEY = '"
				+ oExecMessageElem
						.getAttribute("InventorySupplyKey")
				+ "' AND QUANTITY = 0";
		bldr.clear();
		bldr.appendString("INVENTORY_SUPPLY_KEY", 
				"=", oExecMessageElem
				.getAttribute("InventorySupplyKey"));
		bldr.appendAND();
		bldr.appendInteger("QUANTITY", "=", 0);
		return bldr;
	}

	

	/**
	 * Rebuilds bldr as the given tag key, excluded when that tag key appears on any supply or
	 * demand row. This checks by tag key across all rows, whereas the listing step correlated by
	 * item key.
	 */
	PLTQueryBuilder getInventoryTagWhereClause(PLTQueryBuilder bldr,
			YFCElement oExecMessageElem) {
		
		StringHolder sWhereClause = new StringHolder();
		sWhereClause.value = " WHERE INVENTORY_TAG_KEY = '"
				+ oExecMessageElem
						.getAttribute("InventoryTagKey")
				+ "'";

		sWhereClause.value += " AND INVENTORY_TAG_KEY NOT IN( SELECT INVENTORY_TAG_KEY FROM YFS_INVENTORY_SUPPLY UNION ";
		sWhereClause.value += " SELECT INVENTORY_TAG_KEY FROM YFS_INVENTORY_DEMAND ) ";

		bldr.clear();
		bldr.appendString("INVENTORY_TAG_KEY", "=", oExecMessageElem
				.getAttribute("InventoryTagKey"));
		bldr.appendAND().append(" INVENTORY_TAG_KEY NOT IN( SELECT INVENTORY_TAG_KEY FROM YFS_INVENTORY_SUPPLY UNION ");
		bldr.append(" SELECT INVENTORY_TAG_KEY FROM YFS_INVENTORY_DEMAND ) ");
		return bldr;
	}

	


	/**
	 * Rebuilds bldr as the given demand key with QUANTITY exactly 0.
	 */
	PLTQueryBuilder getInventoryDemandWhereClause(PLTQueryBuilder bldr, YFCElement oExecMessageElem) {
		
		bldr.clear();
		bldr.appendString("INVENTORY_DEMAND_KEY", "=",  oExecMessageElem.getAttribute("InventoryDemandKey"));
		bldr.appendAND().appendInteger("QUANTITY", "=", 0);
		return bldr;
	}

	
	
	/**
	 * Deletes every trigger with IBA_REQUIRED and IBA_RUN_REQUIRED both 'N' and
	 * LAST_IBA_PROCESSED_TS at or before the given timestamp. The comparison is inclusive so that
	 * the trigger whose timestamp became the message's maximum is deleted too. The deleted row
	 * count is added to the purge statistics.
	 */
	private static void purgeIBATrigger(YFSContext oEnv,
			YTimestamp oLastIBAProcessedTS) {
				
		cat.beginTimer("purgeIBATrigger");
		if (YFCLogManager.verboseEnabled)
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv)
					+ ":" + oLastIBAProcessedTS.getString());

		
		PLTQueryBuilder pltQueryBuilder = new PLTQueryBuilder();

		pltQueryBuilder.appendString("IBA_REQUIRED", "=", "N");
		pltQueryBuilder.appendAND();
		pltQueryBuilder.appendString("IBA_RUN_REQUIRED", "=", "N");
		pltQueryBuilder.appendAND();
		pltQueryBuilder.appendYTimestamp("LAST_IBA_PROCESSED_TS", "<=", oLastIBAProcessedTS);

		if (cat.isDebugEnabled())
			cat.debug("Query fired :" + pltQueryBuilder.getReadableWhereClause());

		int iRetVal = YFS_IBA_TriggerDBHome.getInstance().deleteWithWhere(oEnv, pltQueryBuilder);
		cat.debug("Number of IBA Triggers deleted: "+iRetVal);
		
		YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();
		
		if( oCtx != null )
			oCtx.addToStatistic("NumItemBasedAllocationTriggersPurged", iRetVal);
		cat.endTimer("purgeIBATrigger");
	}

	/**
	 * Starts with the budget from NumRecordsToBuffer and runs the stages in the fixed order
	 * supply, reservation, demand, tag, node control, IBA trigger. Each stage receives only the
	 * budget left. A stage runs while budget remains and either this is a first run or the last
	 * message's key belongs to that stage or an earlier one. Example: a last message holding
	 * InventoryReservationKey "R9" skips supply, resumes reservations after "R9", and then starts
	 * demand, tag and node control from their lowest keys, since the message has no key of theirs.
	 */
	public List getPurgeJobs(YFSEnvironment env, Document criteria,
			Document lastMessageCreated) {
		
		cat.beginTimer("getPurgeJobs");

		try {
			if (YFCLogManager.verboseEnabled) {
				cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":"
						+ YFCLogUtil.toString(criteria) + ":"
						+ YFCLogUtil.toString(lastMessageCreated));
			}


			List colPurge = new ArrayList();
			YFCDocument oIBATriggerDoc = null;
			List oDocList = null;
			YFCElement oCritElem = YFCDocument.getDocumentFor(criteria)
					.getDocumentElement();
			// Defaults to 5000 jobs per batch when the criteria omit NumRecordsToBuffer.
			int iNumTasksToBuffer = oCritElem.getIntAttribute(
					"NumRecordsToBuffer",
                    5000);

			YFCElement oLastMessageElem = null;
			// Only the first batch checks that the enterprise is its own inventory organization;
			// otherwise the agent returns null and creates no jobs. Later batches skip the check
			// because a last message exists.
			if (lastMessageCreated == null && !isInventoryOrg((YFSContext)env, getEnterpriseCode())) {
				return null;
			}
			if (lastMessageCreated != null)
				oLastMessageElem = YFCDocument.getDocumentFor(lastMessageCreated).getDocumentElement();

			if (colPurge.size() < iNumTasksToBuffer
				&& (lastMessageCreated == null || oLastMessageElem
											.hasAttribute("InventorySupplyKey"))) 
				createInventorySupplyMessages(
						(YFSContext) env,
						oCritElem,
						oLastMessageElem,
						iNumTasksToBuffer
								- colPurge.size(),
                            colPurge);
			if (colPurge.size() < iNumTasksToBuffer
					&& (lastMessageCreated == null
							|| oLastMessageElem
									.hasAttribute("InventorySupplyKey")
							|| oLastMessageElem
									.hasAttribute("InventoryReservationKey"))) 
				createInventoryReservationMessages(
						(YFSContext) env,
						oCritElem,
						oLastMessageElem,
						iNumTasksToBuffer
								- colPurge.size(),
						colPurge);
			if (colPurge.size() < iNumTasksToBuffer
				&& (lastMessageCreated == null
						|| oLastMessageElem
												.hasAttribute("InventorySupplyKey")
							|| oLastMessageElem
									.hasAttribute("InventoryReservationKey")
						|| oLastMessageElem
						.hasAttribute("InventoryDemandKey"))) 
				createInventoryDemandMessages((YFSContext) env,
					oCritElem, oLastMessageElem,
					iNumTasksToBuffer - colPurge.size(),
						colPurge);

			if (colPurge.size() < iNumTasksToBuffer
					&& (lastMessageCreated == null
							|| oLastMessageElem
									.hasAttribute("InventorySupplyKey")
							|| oLastMessageElem
									.hasAttribute("InventoryReservationKey")
							|| oLastMessageElem
									.hasAttribute("InventoryDemandKey")
							|| oLastMessageElem
									.hasAttribute("InventoryTagKey")))

					createInventoryTagMessages(
						(YFSContext) env,
						oCritElem, oLastMessageElem,
						iNumTasksToBuffer
								- colPurge.size(),
						colPurge);
				
			if (colPurge.size() < iNumTasksToBuffer
					&& (lastMessageCreated == null
							|| oLastMessageElem
									.hasAttribute("InventorySupplyKey")
							|| oLastMessageElem
									.hasAttribute("InventoryReservationKey")
							|| oLastMessageElem
									.hasAttribute("InventoryDemandKey")
							|| oLastMessageElem
									.hasAttribute("InventoryTagKey")
							|| oLastMessageElem
										.hasAttribute("InventoryNodeControlKey")))
					
					createInventoryNodeControlMessages(
							(YFSContext) env,
							oCritElem, oLastMessageElem,
							iNumTasksToBuffer
									- colPurge.size(),
							colPurge);

			// The IBA stage runs whenever budget remains, even after every entity stage is
			// exhausted. It yields at most one document regardless of the budget passed in.
			if (colPurge.size() < iNumTasksToBuffer
					&& (lastMessageCreated == null
							|| oLastMessageElem
									.hasAttribute("InventorySupplyKey")
							|| oLastMessageElem
									.hasAttribute("InventoryReservationKey")
							|| oLastMessageElem
									.hasAttribute("InventoryDemandKey")
							|| oLastMessageElem
									.hasAttribute("InventoryTagKey")
							|| oLastMessageElem
										.hasAttribute("InventoryNodeControlKey")
					|| oLastMessageElem
							.hasAttribute("LastIBAProcessedTimestamp")))
					oIBATriggerDoc = createIBATriggerMessage((YFSContext)env,oLastMessageElem,iNumTasksToBuffer - colPurge.size());
			// Converts each listed entity into an "Inventory" document carrying only its own key
			// attribute. The list order is kept, so the final document holds the highest key of
			// the latest stage reached, and that document becomes the next call's resume point.
			if (colPurge.size() > 0) {
				oDocList = new ArrayList(colPurge.size());
				Iterator i = colPurge.iterator();
				while (i.hasNext()) {
					YFCDocument oDoc = YFCDocument
							.createDocument("Inventory");
					YFCElement root = oDoc.getDocumentElement();
					Object oObj = i.next();
					if (YFS_Inventory_Supply.class.isInstance(oObj))
						root.setAttribute("InventorySupplyKey",
							((YFS_Inventory_Supply) oObj)
								.getInventory_Supply_Key());
					else if (YFS_Inventory_Reservation.class
							.isInstance(oObj))
						root.setAttribute("InventoryReservationKey",
								((YFS_Inventory_Reservation) oObj)
										.getInventory_Reservation_Key());
					else if (YFS_Inventory_Demand.class.isInstance(oObj))
						root.setAttribute("InventoryDemandKey",
							((YFS_Inventory_Demand) oObj)
								.getInventory_Demand_Key());
					else if (YFS_Inventory_Tag.class.isInstance(oObj))
						root.setAttribute("InventoryTagKey",
							((YFS_Inventory_Tag) oObj)
								.getInventory_Tag_Key());
						else if (YFS_Inventory_Node_Control.class
								.isInstance(oObj))
						root.setAttribute("InventoryNodeControlKey",
							((YFS_Inventory_Node_Control) oObj)
								.getInventory_Node_Control_Key());

					oDocList.add(oDoc.getDocument());
				}
			}
			// The IBA document is always appended last. When present, the next call sees only
			// LastIBAProcessedTimestamp and runs just the IBA stage, with a timestamp lower bound.
			if( oIBATriggerDoc != null )
			{
				if( oDocList == null )
					oDocList = new ArrayList(1);
				oDocList.add(oIBATriggerDoc.getDocument());
			}
			// Null when no stage produced anything, including the non-inventory-organization case
			// above.
			return oDocList;
		} finally {
			cat.endTimer("getPurgeJobs");
		}
	}

	/**
	 * Runs raw SQL for the maximum LAST_IBA_PROCESSED_TS among processed triggers older than the
	 * purge-until timestamp. The query is optionally limited to the enterprise and to timestamps
	 * after the previous message's value. It returns one "IBATrigger" document with that maximum,
	 * or null.
	 */
	private YFCDocument createIBATriggerMessage(YFSContext oEnv,
			YFCElement oLastMessageElem, int iNumTasksToBuffer) {

		cat.beginTimer("createIBATriggerMessage");

		try {
			YFCDocument oDoc = null;

			if (YFCLogManager.verboseEnabled)
				cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
						+ iNumTasksToBuffer);

			YTimestamp oLastMsgLastIBAProcessedTS = null;

			if (oLastMessageElem != null)
				oLastMsgLastIBAProcessedTS = oLastMessageElem
						.getYTimestampAttribute("LastIBAProcessedTimestamp");

			PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_IBA_TriggerDBHome.getInstance(), false);

			// The whole SELECT is written into the builder, and its readable text is executed
			// directly on a JDBC statement rather than through a DB-home list method.
			qBldr.append("SELECT MAX(LAST_IBA_PROCESSED_TS) AS MAX_LAST_PROCESSED_TS");
			qBldr.append(" FROM YFS_IBA_TRIGGER");
			qBldr.append(" WHERE IBA_REQUIRED = 'N' AND YFS_IBA_TRIGGER.IBA_RUN_REQUIRED = 'N' ");
			qBldr.appendAND().appendYTimestamp(
                    "YFS_IBA_TRIGGER.LAST_IBA_PROCESSED_TS", "<",
                    getPurgeUntilDate(oEnv).getYTimestamp());
			if (!YFCCommon.isVoid(getEnterpriseCode())) {
				qBldr.appendAND().appendString("ORGANIZATION_CODE", "=", getEnterpriseCode());
			}
			// Without this lower bound a repeated run could emit the same maximum again after its
			// triggers were already deleted.
			if( !YFCCommon.isVoid(oLastMsgLastIBAProcessedTS) ) {
				qBldr.appendAND().appendYTimestamp("LAST_IBA_PROCESSED_TS", ">", oLastMsgLastIBAProcessedTS);
			}
			Statement stmt = null;
			try {

				stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, 
							YFS_IBA_TriggerDBHome.getInstance())
					.createStatement();
				cat.sqldebug("Executing: " + qBldr.getReadableWhereClause());

				ResultSet rs = stmt.executeQuery(qBldr.getReadableWhereClause(true));
					
				// SQL MAX with no GROUP BY returns a single row, so at most one document is built;
				// the oTS null check decides whether it is.
				while (rs.next()) {
					
					if (iNumTasksToBuffer >= 1) {
						
						YTimestamp oTS = YTimestamp.newTimestamp(rs.getTimestamp("MAX_LAST_PROCESSED_TS"));
						if( oTS != null ) {
							oDoc = YFCDocument.createDocument("IBATrigger");
							YFCElement root = oDoc.getDocumentElement();
							root.setAttribute("LastIBAProcessedTimestamp", oTS.getString());
						}
					}
				}
				rs.close();
			
			} catch (Exception ex) {
				// Any SQL or conversion failure is rethrown as a YFCException. The finally block
				// closes the statement in both outcomes.
				throw new YFCException(ex);
			} finally {
				YFSDBHome.closeStatement(stmt);
			}
			return oDoc;
		} finally {
			cat.endTimer("createIBATriggerMessage");
		}
	}

	
	/**
	 * Loads the organization by code and returns true only when its inventory organization code
	 * equals that same code. Example: enterprise E1 whose inventory organization is E1 gives true;
	 * if it is HUB, the result is false.
	 */
	private static boolean isInventoryOrg(YFSContext oEnv,
			String sOrgCode) {
		cat.beginTimer("isInventoryOrg");
		if (YFCLogManager.verboseEnabled)
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv)
					+ ":" + sOrgCode);
		try {
			
			YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, sOrgCode);
			if (!YFCUtils.equals(sOrgCode, oOrg
					.getInventory_Organization_Code())) {
				return false;
			}
			return true;
		} finally {
			cat.endTimer("isInventoryOrg");
		}
	}

	/*
	 * Get a count for - Inventory Supply "Zero" records Inventory Demand "Zero"
	 * records Inventory Tag records Inventory Reservation records Inventory
	 * Node control records Item Based Allocator triggers
	 */
	public long getPendingJobCount(YFSContext ctx, YFCElement elemCriteria) {
		cat.beginTimer("getPendingJobCount");
		long lRetVal = 0;
		PLTQueryBuilder qBldr = getInventorySupplyWC();
		List aInventorySupplyList  = YFS_Inventory_SupplyDBHome.getInstance().listWithWhere(ctx, qBldr, 
				Integer.MAX_VALUE);
		List aList = new ArrayList();
		applyFilterForShipNodeInventoryType(ctx, aInventorySupplyList, aList);
			
		lRetVal = lRetVal + aList.size();
		
		qBldr.clear();
		qBldr = getInventoryDemandCountWC();
		lRetVal += YFS_Inventory_DemandDBHome.getInstance().countWithWhere(ctx, qBldr);
		qBldr.clear();
		qBldr = getInventoryTagCountWC();
		lRetVal += YFS_Inventory_TagDBHome.getInstance().countWithWhere(ctx, qBldr);
		
		
		// One lead date, the database date moved back by getLeadDays days, serves both the
		// reservation and the IBA trigger counts.
		YDate oLeadDate = YDate.newDate((ctx.getDBDate())
				.getYDate(), -1 * getLeadDays());
		qBldr.clear();
		qBldr = getInventoryReservationCountWC(oLeadDate);
		lRetVal += YFS_Inventory_ReservationDBHome.getInstance().countWithWhere(ctx, qBldr);
		qBldr.clear();
		// Null key and null order-by give the node-control purge condition with no resume bound
		// and no ORDER BY, as a count requires.
		qBldr = formNodeControlPurgeWhereClause(
				ctx, null, null);
		lRetVal += YFS_Inventory_Node_ControlDBHome.getInstance().countWithWhere(ctx, qBldr);
		qBldr.clear();
		qBldr = getIBATriggerCountWC(oLeadDate);
		lRetVal += YFS_IBA_TriggerDBHome.getInstance().countWithWhere(ctx, qBldr);

		cat.endTimer("getPendingJobCount");
		return lRetVal;
	}

	/**
	 * Counts processed triggers with IBA_REQUIRED and IBA_RUN_REQUIRED both 'N' whose timestamp
	 * precedes the lead date passed in.
	 */
	PLTQueryBuilder getIBATriggerCountWC(YDate oLeadDate) {
		
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_IBA_TriggerDBHome.getInstance());
		qBldr.append(" YFS_IBA_TRIGGER.IBA_REQUIRED = 'N' AND YFS_IBA_TRIGGER.IBA_RUN_REQUIRED = 'N' ");
		qBldr.appendAND().appendYDate("YFS_IBA_TRIGGER.LAST_IBA_PROCESSED_TS", "<", 
				oLeadDate);
		
		
		
		return qBldr;
	}

	/**
	 * Counts reservations by quantity, ship date and item existence, using the lead date supplied
	 * by getPendingJobCount.
	 */
	PLTQueryBuilder getInventoryReservationCountWC(YDate oLeadDate) {
		
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_ReservationDBHome.getInstance());
		qBldr.append(" QUANTITY = 0 ");
		
		qBldr.appendOR().appendYDate("YFS_INVENTORY_RESERVATION.SHIP_DATE", "<", oLeadDate);
		qBldr.append(" AND EXISTS (select inventory_item_key from yfs_inventory_item B where ");
		qBldr.append(" YFS_INVENTORY_RESERVATION.inventory_item_key = B.inventory_item_key)");
		return qBldr;
	}

	/**
	 * Counts tags whose item has no supply and no demand rows and whose item row exists; the
	 * trailing AND joins the two NOT EXISTS conditions.
	 */
	PLTQueryBuilder getInventoryTagCountWC() {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_TagDBHome.getInstance());
		qBldr.append(" NOT EXISTS (SELECT INVENTORY_TAG_KEY FROM YFS_INVENTORY_SUPPLY  WHERE YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY = YFS_INVENTORY_TAG.INVENTORY_ITEM_KEY) AND ");

		qBldr.append(" NOT EXISTS (SELECT INVENTORY_TAG_KEY FROM YFS_INVENTORY_DEMAND WHERE YFS_INVENTORY_DEMAND.INVENTORY_ITEM_KEY = YFS_INVENTORY_TAG.INVENTORY_ITEM_KEY ) ");

		qBldr.append(" AND EXISTS (select inventory_item_key from yfs_inventory_item B where ");
		qBldr.append(" YFS_INVENTORY_TAG.inventory_item_key = B.inventory_item_key)");



		return qBldr;
	}

	/**
	 * Counts demands with QUANTITY exactly 0 whose item row exists.
	 */
	PLTQueryBuilder getInventoryDemandCountWC() {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_DemandDBHome.getInstance());
		qBldr.append(" QUANTITY = 0 ");
		qBldr.append(" AND EXISTS (select inventory_item_key from yfs_inventory_item B where");

		qBldr.append(" YFS_INVENTORY_DEMAND.inventory_item_key = B.inventory_item_key)");
		return qBldr;
	}

	/**
	 * Produces the supply condition that getPendingJobCount lists and then filters in memory: zero
	 * quantity, existing item, supply type not INFO.
	 */
	PLTQueryBuilder getInventorySupplyWC() {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_SupplyDBHome.getInstance());
		qBldr.append(" QUANTITY = 0 ");
		qBldr.append(" AND EXISTS (select inventory_item_key from yfs_inventory_item B where");
		qBldr.append(" YFS_INVENTORY_SUPPLY.inventory_item_key = B.inventory_item_key)");
		qBldr.append(" AND SUPPLY_TYPE <> 'INFO' ");
		
		return qBldr;
		
	}

	/**
	 * Does nothing unless the event manager reports that the INVENTORY_CHANGE event with
	 * RESERVATION_CHANGE is required. Otherwise it builds the inventory structure for the
	 * reservation, loading its tag when one is set. It then passes the negated reservation
	 * quantity to putRsrvDataToMapOrRaiseEvent. Example: a reservation of 4 is reported as -4.
	 */
	private void raiseReservationEvent(YFSContext oEnv,
			YFS_Inventory_Reservation oInvRes) {

		YFSEventManager oEventManager = new YFSEventManager();
		if (oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_CHANGE", "RESERVATION_CHANGE")) {
		
		

		
			YFSAvailabilityManager oAvailMgr = INVFactory.getInstance()
					.getAvailabilityManager();

		YFS_Inventory_Item oInvItem = YFS_Inventory_ItemDBHome.getInstance().selectWithPK(oEnv, oInvRes.getInventory_Item_Key());
		// A missing item row ends the method without an event.
		if (oInvItem == null)
			return;
		
		YFS_INVENTORY_MAIN_STRUCT oInv = oAvailMgr.getInvMainStruct(oEnv,
					oInvItem.getItem_Id(), oInvItem.getUom(),
					oInvItem.getProduct_Class(), oInvRes.getSegment(), null,
					oInvRes.getShipnode_Key(), oInvRes.getShip_Date(),
					oInvRes.getOwner_Key(), null, oInvRes.getOwner_Key(), null);

		oInv.sDemandType = oInvRes.getDemand_Type();

		// Same default as updateReservedDemand: a void demand type becomes "RESERVED".
		if (YFCCommon.isVoid(oInv.sDemandType))
			oInv.sDemandType = "RESERVED";

		oInv.sInventoryItemKey = oInvRes.getInventory_Item_Key();
			oInv.sInventoryTagKey = oInvRes.getInventory_Tag_Key();
			if( !YFCCommon.isVoid(oInvRes.getInventory_Tag_Key())) {
				oInv.oTag = YFS_Inventory_TagDBHome.getInstance().selectWithPK(oEnv, 
							oInvRes.getInventory_Tag_Key());
		}
		oInv.tRequiredShipDate = oInvRes.getShip_Date();
		oInv.dRequiredQty = oInvRes.getQuantity();
			// The quantity is captured in dRequiredQty first, so the event call still gets -4 in
			// the example while the reservation it receives reads as zero.
			oInvRes.setQuantity(0);
			oInv.oOrganization = oAvailMgr.getOrganization(oEnv, oInv, oInvRes.getOwner_Key());
			YFSAvailabilityManagerImpl.getInstance().putRsrvDataToMapOrRaiseEvent(oEnv, oInv, oInvRes, (-1 * oInv.dRequiredQty), null);
	
		}
	}


}
