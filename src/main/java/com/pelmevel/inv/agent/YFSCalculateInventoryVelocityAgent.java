/*
 * Computes item and ship-node sales velocity peaks from the item node velocity dump table, as a
 * scheduled agent with two modes. In normal mode ("01"), getNormalJobs groups dump rows by
 * inventory item into job messages. executeJob then runs executeJobNormal for the last two
 * completed hours: it sums each node's dumps into a whole-window total ("MAX") and a largest
 * sub-window total ("MIN"), upserts them through setNewPeaks, and deletes older dumps. In hot
 * mode, getHotJobs finds item/node pairs whose current-hour sub-window sum exceeds their recorded
 * peak, and executeJobHot projects the hour's total to pull the pending inventory activity's next
 * processing time forward. Both paths share setNewPeaks, getExistingInvActivity and the alert
 * cache used to compute processing times.
 */
package com.pelmevel.inv.agent;

import com.pelmevel.inv.business.inventory.db.endpoint.InventoryEndpoints;
import com.pelmevel.inv.core.INVItemNodeVelocityCacheImpl;
import com.pelmevel.inv.core.INVItemNodeVelocityDumpCacheImpl;
import com.pelmevel.shared.dbclasses.YFS_Distribution_RuleDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ActivityDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_AlertsDBHome;
import com.pelmevel.shared.dbclasses.YFS_Item_Node_VelocityDBHome;
import com.pelmevel.shared.dbclasses.YFS_Item_Node_Velocity_DumpDBHome;
import com.pelmevel.shared.dbi.YFS_Common_Code;
import com.pelmevel.shared.dbi.YFS_Distribution_Rule;
import com.pelmevel.shared.dbi.YFS_Inventory_Activity;
import com.pelmevel.shared.dbi.YFS_Inventory_Alerts;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Item_Node_Velocity;
import com.pelmevel.shared.dbi.YFS_Item_Node_Velocity_Dump;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Sourcing_Config;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.agent.server.YCPAbstractAgent;
import com.pelmevel.ycp.common.YCPConfigurationManager;
import com.pelmevel.ycp.common.YCPOrgConfiguration;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.SCIndexedEntityList;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.statistics.YFCStatisticsContextFactory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

public class YFSCalculateInventoryVelocityAgent extends YCPAbstractAgent {
	/**
	 * Entry point for one job message; the root "Mode" attribute picks the path, and any other
	 * value than NORMAL is handled as a hot job.
	 */
	public void executeJob(YFSEnvironment oEnv, Document executionMessage)
			throws Exception {
		int iHourCount = 0;
		cat.beginTimer("executeJob");
		YFCElement message = YFCDocument.getDocumentFor(executionMessage)
				.getDocumentElement();
		final String sMode = message.getAttribute("Mode");
		final YFSContext oCtx = (YFSContext) oEnv;
		// The do/while runs executeJobNormal with iHour 1 and then 2, so the most recent completed
		// hour and the one before it are both processed; only the second call deletes dumps.
		if (sMode.equals(NORMAL)) {
			do {
				executeJobNormal(oCtx, message, ++iHourCount);
			} while (iHourCount < 2);
		} else {
			executeJobHot(oCtx, message);
		}
		cat.endTimer("executeJob");
	}

	@SuppressWarnings("unchecked")
	PLTQueryBuilder getNormalJobQuery(String sInvItemKey, YTimestamp tWindowStart, YTimestamp tWindowEnd)
	{
		final PLTQueryBuilder query = new PLTQueryBuilder(
						(YFCEntityDBHome) YFS_Item_Node_Velocity_DumpDBHome
								.getInstance(), true);
		query.appendString(
				"INVENTORY_ITEM_KEY",
				"=", sInvItemKey);
		query.appendAND().appendYTimestamp(
				"WINDOW_START", ">=",
				tWindowStart);
		query.appendAND().appendYTimestamp(
				"WINDOW_END", "<=",
				tWindowEnd);
		query.appendAND().appendNotVoid(
				"SHIP_NODE");
		query.appendOrderBy("SHIP_NODE, WINDOW_START");
		
		if (cat.isDebugEnabled()) {
			cat.debug(query.getReadableWhereClause());
		}
		
		return query;
	}

	/**
	 * Processes one past hour for every item element under the job message, after the null-node
	 * pass has handled distribution-group peaks. For each item it groups dumps by node, computes
	 * peaks and hands them to setNewPeaks. When iHour is above 1 it then deletes the item's dumps
	 * up to the window end.
	 */
	public void executeJobNormal(YFSContext oCtx, YFCElement message,
			int iHour) throws Exception {
		cat.beginTimer("executeJobNormal");

		// The window end is the DB time moved back iHour-1 hours and truncated to the hour, and
		// the start is one hour before it. At 14:37, iHour 1 gives 13:00–14:00 and iHour 2 gives
		// 12:00–13:00.
		final Double dSecondsEnd = -((iHour - 1) * 60d * 60d);
		YTimestamp tWindowEnd = YTimestamp.newTimestamp(oCtx.getDBDate(),
				dSecondsEnd.longValue());
		tWindowEnd.setMinutes(0);
		tWindowEnd.setSeconds(0);
		final Double dSecondsStart = -(60 * 60d);
		YTimestamp tWindowStart = YTimestamp.newTimestamp(tWindowEnd,
				dSecondsStart.longValue());

		if (cat.isDebugEnabled()) {
			cat.debug("hour being processed: " + iHour + " Window start: "
					+ tWindowStart + " Window end: " + tWindowEnd);
		}
		
		long lCountOfDumpsDeleted = 0;
		long lCountOfItemsProcessed = 0;
		// The null-node pass runs before the per-node loop, and its dump count seeds the
		// processed-dump statistic.
		long lCountOfDumpsProcessed = executeNormalJobNullNode(oCtx, message, tWindowStart, tWindowEnd);
		// Children are the ItemNodeVelocityDump elements that getNormalJobs imports, one per
		// distinct inventory item, carrying the template attributes read below.
		for (YFCElement aMsg : message.getChildren()) {
			lCountOfItemsProcessed++;
			final String sInvItemKey = aMsg
					.getAttribute("InventoryItemKey");
			final String sItemID = aMsg
					.getAttribute("ItemID");
			final String sUOM = aMsg
					.getAttribute("UnitOfMeasure");
			final String sProductClass = aMsg
					.getAttribute("ProductClass");
			final String sOrgCode = aMsg
					.getAttribute("InventoryOrganizationCode");
			
			final PLTQueryBuilder query = getNormalJobQuery(sInvItemKey, tWindowStart, tWindowEnd);

			if (cat.isSqldebugEnabled()) {
				cat.sqldebug(query.getReadableWhereClause());
			}

			@SuppressWarnings("unchecked")
			final List<YFS_Item_Node_Velocity_Dump> dumps = YFS_Item_Node_Velocity_DumpDBHome
					.getInstance().listWithWhere(oCtx, query, Integer.MAX_VALUE);
			
			lCountOfDumpsProcessed += dumps.size();

			if (dumps.size() > 0) {
				// Looked up once per item, because the setting depends only on the item's
				// organization's sourcing configuration.
				final boolean bHrsOfSupplyCostEnabled = isHoursOfSupplyCostEnabledForRTAM(oCtx, sInvItemKey);	
				// The velocity date for every node of this item comes from the earliest-ordered
				// dump, not from each node's own rows.
				YTimestamp oDate = dumps.get(0).getWindow_Start();
				if (cat.isDebugEnabled()) {
					cat.debug("window start from dump: " + oDate);
					cat.debug("List of Matched Dump Reocords");
					for (YFS_Item_Node_Velocity_Dump oDump : dumps) {
						cat.debug(oDump);
					}
				}

				final HashSet<String> oShipNodes = new HashSet<String>();
				String sShipNode = null;
				List<YFS_Item_Node_Velocity_Dump> oNodeDumps = null;

				Map<String, Double> oPeaks = initializePeaksObject();

				// The alert cache is loaded once per item for all nodes seen in the window and
				// shared by every setNewPeaks call below.
				Set<String> lstShipNodeKey = new HashSet<String>();
				for (YFS_Item_Node_Velocity_Dump oDump : dumps)
				  lstShipNodeKey.add(oDump.getShip_Node());
				List<String> lstInvItemKey = new ArrayList<String>();
			    lstInvItemKey.add(sInvItemKey);
			    SCIndexedEntityList<YFS_Inventory_Alerts> cacheAlerts = getInventoryAlertCache(oCtx, lstInvItemKey, lstShipNodeKey);
				
				// Walks the node-sorted dumps and collects a run of rows per node. When a node not
				// seen before appears, the previous run is turned into peaks and saved, and a new
				// run starts. For rows A,A,B, the A run is saved when B arrives, and the B run is
				// saved after the loop.
				Iterator<YFS_Item_Node_Velocity_Dump> iter = dumps.iterator();
				while (iter.hasNext()) {
					final YFS_Item_Node_Velocity_Dump aDump = iter.next();

					// we're still within the same nodedumps peak period
					if (oShipNodes.contains(aDump.getShip_Node())) {
						sShipNode = aDump.getShip_Node();
						oNodeDumps.add(aDump);
					} else
					// we've hit a new node
					{

						// recalculate peaks, insert/update if necessary
						if (oNodeDumps != null) {
							// A fresh peaks map is needed for each node because getCurrentPeaks
							// adds onto the existing MAX value.
							oPeaks = initializePeaksObject();
							getCurrentPeaks(oNodeDumps, oPeaks);

							if (cat.isDebugEnabled()) {
								cat.debug("current time period peaks: " + sInvItemKey.trim() + "/"
										+ sShipNode.trim() + " " + oPeaks.get("MIN") + " "
										+ oPeaks.get("MAX"));
							}

							setNewPeaks(oCtx, oPeaks, sInvItemKey, sItemID, sUOM, sProductClass, sOrgCode, sShipNode, oDate, bHrsOfSupplyCostEnabled, cacheAlerts);
						}
						oNodeDumps = new ArrayList<YFS_Item_Node_Velocity_Dump>();
						// add the current dump/node and reset the list
						oNodeDumps.add(aDump);
						sShipNode = aDump.getShip_Node();
						oShipNodes.add(sShipNode);
					}

				}
				// oNodeDumps is non-null here because this block only runs when at least one dump
				// exists, so the first row always starts a run.
				if (!oNodeDumps.isEmpty()) {
					// Process the last shipNode
					oPeaks = initializePeaksObject();
					getCurrentPeaks(oNodeDumps, oPeaks);

					if (cat.isDebugEnabled()) {
						cat
								.debug("current time period peaks: "
										+ sInvItemKey.trim() + "/"
										+ sShipNode.trim() + " "
										+ oPeaks.get("MIN") + " "
										+ oPeaks.get("MAX"));
					}

					setNewPeaks(oCtx, oPeaks, sInvItemKey, sItemID, sUOM, sProductClass, sOrgCode, sShipNode, oDate, bHrsOfSupplyCostEnabled, cacheAlerts);
				}
			}

			if (iHour > 1) {
				// Deleting only on the second pass keeps the first hour's dumps, so the next
				// scheduled run can still read them as its second hour.
				lCountOfDumpsDeleted += cleanTable(oCtx, sInvItemKey, tWindowEnd);
			}
		}
		
		// Flush/Save if needed
		YFS_Inventory_ActivityDBHome.getInstance().executeBatch(oCtx, (YFCEntity)YFS_Inventory_Activity.newInstance(oCtx));
		
		YFCStatisticsContextFactory.getContext().addToStatistic("NumInventoryItemsProcessed", lCountOfItemsProcessed);
		YFCStatisticsContextFactory.getContext().addToStatistic("NumItemNodeVelocityDumpProcessed", lCountOfDumpsProcessed);
		YFCStatisticsContextFactory.getContext().addToStatistic("NumItemNodeVelocityDumpDeleted", lCountOfDumpsDeleted);
		
		cat.endTimer("executeJobNormal");
	}

	/**
	 * Starts MAX at 0 and leaves MIN absent, so getCurrentPeaks can detect that no sub-window has
	 * been seen yet. Callers must handle a null MIN when no dumps were summed.
	 */
	private Map<String, Double> initializePeaksObject() {
		final Map<String, Double> ret = new HashMap<String, Double>();
		ret.put("MAX", 0d);
		return ret;
	}

	/**
	 * Computes the item-level (null ship node) peak for each item in the message. For each
	 * distribution group listed under the "DIST_GRP_LVL_MTR" common code, it sums the null-node
	 * dumps plus the dumps of nodes in that group's sourcing chain. The group with the highest
	 * total is saved as the item's null-node peak. Returns the number of dumps read, including
	 * node rows that were not selected.
	 */
	public long executeNormalJobNullNode(YFSContext oCtx, YFCElement message, YTimestamp tWinStart, YTimestamp tWinEnd) {
		cat.beginTimer("executeNormalJobNullNode");
		
		long lDumpsProcessed = 0;
		
		List<String> lstInvItemKey = new ArrayList<String>();
		for (YFCElement aMsg : message.getChildren()) {
			lstInvItemKey.add(aMsg.getAttribute("InventoryItemKey"));
		}
		// A null node collection makes getInventoryAlertCache restrict alerts to rows with a void
		// SHIP_NODE, matching the null-node peaks saved here.
		SCIndexedEntityList<YFS_Inventory_Alerts> cacheAlerts = getInventoryAlertCache(oCtx, lstInvItemKey, null);
		
		for (final String sInvItemKey : lstInvItemKey)
		{
			final YFS_Inventory_Item oInvItem = INVFactory.getCache(oCtx).getInventoryItem(oCtx, sInvItemKey);
			//Get all the Dump records for this inventory item in the window
			
			final PLTQueryBuilder dumpQuery = new PLTQueryBuilder((YFCEntityDBHome) 
					YFS_Item_Node_Velocity_DumpDBHome.getInstance(), true);
			dumpQuery.appendString("INVENTORY_ITEM_KEY", "=", sInvItemKey);
			dumpQuery.appendAND().appendYTimestamp("WINDOW_START", ">=", tWinStart);
			dumpQuery.appendAND().appendYTimestamp("WINDOW_END", "<=", tWinEnd);
			
			//As only peak values are required, order by shipnode desc will guarantee null in first position
			dumpQuery.appendOrderBy("SHIP_NODE DESC, WINDOW_START");
			final List<YFS_Item_Node_Velocity_Dump> colDumps = YFS_Item_Node_Velocity_DumpDBHome
					.getInstance().listWithWhere(oCtx, dumpQuery, Integer.MAX_VALUE);
			
			//Only process when there are dumps and the first one has a null node
			if (!colDumps.isEmpty() && YFCCommon.isVoid(colDumps.get(0).getShip_Node()))
			{
				lDumpsProcessed += colDumps.size();
				//Fetch the distgroups for this item
				List<YFS_Common_Code> colDistGrp = YFSRuleManager.getCommonCodeList(oCtx, "DIST_GRP_LVL_MTR", oInvItem.getOrganization_Code());
				
				// With no distribution groups configured there is nothing to compare, so no
				// null-node peak is written for this item.
				if (colDistGrp.isEmpty())
				   continue;
				
				Map<String, Double> dgPeaks = initializePeaksObject();
				// Iterate over each
				for (Iterator<YFS_Common_Code> dgIter = colDistGrp.iterator(); dgIter.hasNext();) {
			        final com.pelmevel.shared.dbi.YFS_Common_Code oCommonCodeDG = (com.pelmevel.shared.dbi.YFS_Common_Code) dgIter.next();
					// The common code's value is used as the distribution rule primary key; codes
					// without a matching rule are skipped.
					final YFS_Distribution_Rule oDG =  YFS_Distribution_RuleDBHome.getInstance().selectWithPK(oCtx, oCommonCodeDG.getCode_Value());
					
					if (oDG !=  null)
					{
						//fetch the sourcing information for this Dist Grp for the given item/uom/productclass
						final YFSSourcingStruct oSourcingStruct = INVFactory.getInstance().getSourcingStructCache().getSourcingStructForDistributionRuleForMonitoring(oCtx, oDG.getOwner_Key(),
								oDG.getDistribution_Rule_Id(), oInvItem.getItem_Id(), oInvItem.getUom(), oInvItem.getProduct_Class(), null);
						final Set<String> colShipNodes = new HashSet<String>();
						colShipNodes.addAll(oSourcingStruct.getInternalSourcedShipNodeKeys());
						colShipNodes.addAll(oSourcingStruct.getExternalSourcedShipNodeKeys());
						
						final List<YFS_Item_Node_Velocity_Dump> oNodeDumps = new ArrayList<YFS_Item_Node_Velocity_Dump>();
						Iterator<YFS_Item_Node_Velocity_Dump> dumpsIter = colDumps.iterator();
						while (dumpsIter.hasNext()) {
							final YFS_Item_Node_Velocity_Dump aDump = (YFS_Item_Node_Velocity_Dump) dumpsIter.next();

							//Select only the dumps having shipnode matching a ship node in sourcing chain
							//ShipNode=null is always considered
							if (YFCCommon.isVoid(aDump.getShip_Node()) || colShipNodes.contains(aDump.getShip_Node()))
								oNodeDumps.add(aDump);
						}
						//Now recalculate min max for this Dist Grp
						Map<String, Double> oPeaks = initializePeaksObject();
						getCurrentPeaks(oNodeDumps, oPeaks);
						// Keeps the group whose window total is strictly highest, and takes that
						// group's MIN with it. If no group exceeds 0, the saved peaks stay at MAX
						// 0 with no MIN.
						if (YFCDoubleUtils.greaterThan(oPeaks.get("MAX").doubleValue(), dgPeaks.get("MAX").doubleValue()))
						{
							dgPeaks.put("MAX",oPeaks.get("MAX"));
							dgPeaks.put("MIN",oPeaks.get("MIN"));
						}
					}
				} //END - Iterate over all dist Groups
				
				//Upsert the peak value record
				setNewPeaks(oCtx, dgPeaks, sInvItemKey, oInvItem.getItem_Id(), oInvItem.getUom(), oInvItem.getProduct_Class(), oInvItem.getOrganization_Code(), null, tWinStart, false, cacheAlerts);
			}
		} //END - Iterate Over all InvItem Keys
		cat.endTimer("executeNormalJobNullNode");
		
		return lDumpsProcessed;
	}
	
	/**
	 * Handles one suddenly-hot item/node pair. Nothing is done when there is no unprocessed
	 * activity and hours-of-supply costing is off, or when the activity's next processing time is
	 * already null. Otherwise it measures the current hour's dumps and may reschedule or create an
	 * activity.
	 */
	public void executeJobHot(YFSContext oCtx, YFCElement message)
			throws Exception {
		cat.beginTimer("executeJobHot");
		try {
			final String sInvItemKey = message.getAttribute("InventoryItemKey");
			final String sShipNode = message.getAttribute("ShipNode");
			final boolean bHrsOfSupplyCostEnabled = isHoursOfSupplyCostEnabledForRTAM(oCtx, sInvItemKey);			
			final String sOrgCode = message.getAttribute("InventoryOrganizationCode");
			
			final YFS_Inventory_Activity oInvAct = getExistingInvActivity(oCtx, sInvItemKey, sShipNode);
			if (YFCCommon.isVoid(oInvAct) && !bHrsOfSupplyCostEnabled) {
				if (cat.isDebugEnabled()) {
					cat.debug("No activities to update - skipping processing");
				}
			}
			else // activities exist
			{
				if( !YFCCommon.isVoid(oInvAct) && YFCCommon.isVoid(oInvAct.getNext_Processing_Ts()) )
				{
					if (cat.isDebugEnabled()) {
						cat.debug("Activity already have null processTs which will be process immediately by RTAM. No action is needed - skipping hot processing");
					}
				} else {					
					final Map<String, Object> hotItem = calculateSuddenlyHotData(
							oCtx, sInvItemKey, sShipNode);
	
					// MAX_WINDOW is null when no dump was read for the current hour, and in that
					// case no projection is made.
					if (hotItem.get(MAX_WINDOW) != null)
						processHotItem(oCtx,sOrgCode, sInvItemKey, sShipNode, (YTimestamp) hotItem
							.get(MAX_WINDOW), (Double) hotItem.get(NEW_PEAK_QTY), (Double) hotItem
							.get(EXISTING_QTY), oInvAct, bHrsOfSupplyCostEnabled);
				}
			}
		} finally {
			cat.endTimer("executeJobHot");
		}
	}

	/**
	 * Calculate Item Node MaxWindow, Minimum Peak for current windows and Existing qty
	 */
	private Map<String, Object> calculateSuddenlyHotData(YFSContext oCtx,
			String sInvItemKey, String sShipNode) {
		cat.beginTimer("calculateSuddenlyHotData");
		YTimestamp tsWindowHour = YTimestamp.newTimestamp(oCtx.getDBDate(), 0);
		tsWindowHour.setMinutes(0);
		tsWindowHour.setSeconds(0);
		final PLTQueryBuilder query = new PLTQueryBuilder(
				(YFCEntityDBHome) YFS_Item_Node_Velocity_DumpDBHome
				.getInstance());
		query.appendString("SHIP_NODE",
				"=", sShipNode);
		query.appendAND().appendString(
				"INVENTORY_ITEM_KEY", "=",
				sInvItemKey);
		query.appendAND().appendYTimestamp(
				"WINDOW_START", ">=",
				tsWindowHour);
		query.appendOrderBy("WINDOW_START");
		if (cat.isSqldebugEnabled()) {
			cat.sqldebug(query.getReadableWhereClause());
		}
		@SuppressWarnings("unchecked")
		final List<YFS_Item_Node_Velocity_Dump> colDumps = YFS_Item_Node_Velocity_DumpDBHome
				.getInstance().listWithWhere(oCtx, query, Integer.MAX_VALUE);

		double dNewMinPeak = 0d;
		double dExistingQty = 0d;
		YTimestamp tsMaxRecordedWindow = null;
		final Map<String, Object> colReturn = new HashMap<String, Object>();
		colReturn.put(NEW_PEAK_QTY, 0d);
		for (YFS_Item_Node_Velocity_Dump oDump : colDumps) {
			dExistingQty += oDump.getQuantity_Change();
			// still within the latest recorded window
			if (!YFCDateUtils.GT(oDump.getWindow_Start(), tsMaxRecordedWindow, true)) {
				dNewMinPeak += oDump.getQuantity_Change();
			} else {
				// new min window. 
				if (YFCDoubleUtils.greaterThan(dNewMinPeak, (Double) colReturn
						.get(NEW_PEAK_QTY))) {
					colReturn.put(NEW_PEAK_QTY, dNewMinPeak);
				}
				tsMaxRecordedWindow = oDump.getWindow_Start();
				dNewMinPeak = oDump.getQuantity_Change();
			}
		}
		colReturn.put(MAX_WINDOW, tsMaxRecordedWindow);
		// The last window is never closed inside the loop, so its sum has to be compared here.
		if (YFCDoubleUtils.greaterThan(dNewMinPeak, (Double) colReturn
				.get(NEW_PEAK_QTY))) {
			colReturn.put(NEW_PEAK_QTY, dNewMinPeak);
		}
		colReturn.put(EXISTING_QTY, dExistingQty);
		
		if (cat.isDebugEnabled()) {
			cat.debug("new peak: " + colReturn);
		}
		
		cat.endTimer("calculateSuddenlyHotData");
		
		return colReturn;
	}

	/**
	 * Projects the hour's total demand and, when it beats the cached max-window peak, reschedules
	 * the existing unprocessed activity or creates one when hours-of-supply costing is on.
	 */
	private void processHotItem(YFSContext oCtx,String sOrgCode, String sInvItemKey,
			String sShipNode, YTimestamp tsWinStart, Double dMinPeak,
			Double dExistingQuantity, YFS_Inventory_Activity oInvAct, boolean bHrsOfSupplyCostEnabled) {
		cat.beginTimer("processHotItem");
		// more complicated to see if this is still hot. what we deal with is the min window for the remaining time for this hour
		int iMin = tsWinStart.getMinutes();

		if (cat.isDebugEnabled()) {
			cat.debug("Minutes: " + iMin);
			cat.debug("Minutes modulous size = " + iMin + "%" + MINWINSIZE
					+ " = " + (iMin % MINWINSIZE));
		}
		// Rounds the latest window's minute down to a multiple of MINWINSIZE. The remaining count
		// is the number of such windows left in the 60-minute hour after the current one.
		iMin -= (iMin) % MINWINSIZE;
		int iRemainingWindows = ( ( MAXWINSIZE - iMin ) / MINWINSIZE ) - 1;
		// The projection assumes every remaining window repeats the largest window seen. Existing
		// 7, peak 4 and 2 remaining windows give 7 + 4 × 2 = 15.
		Double dNewPeak = dExistingQuantity + dMinPeak
		* iRemainingWindows;

		if (cat.isDebugEnabled()) {
			cat.debug("Minutes=" + iMin);
			cat.debug("RemainingWindows = (" + MAXWINSIZE + "-" + iMin + ")/"
					+ MINWINSIZE + "-1=" + iRemainingWindows);
			cat.debug("NewPeak = Existing(" + dExistingQuantity + ") + MinPeak("
					+ dMinPeak + ")*RemainingWindows = " + dNewPeak);
		}
		
		final Double dCurrentPeak = INVItemNodeVelocityCacheImpl.getInstance().getPeakInMaxWindow(oCtx, sInvItemKey, sShipNode);

		// No cached peak means there is nothing to compare against, so nothing is changed.
		if (dCurrentPeak != null
				&& YFCDoubleUtils.greaterThan(dNewPeak, dCurrentPeak)) {
			if (oInvAct != null) {
				// if hours of supply/cost is enabled and we have an existing activity entry with null processing time, skip processing  
				if (bHrsOfSupplyCostEnabled && oInvAct.getNext_Processing_Ts() == null) {					
					cat.endTimer("processHotItem");
					return;
				}
								
				//Gather data for calculating next processing time
				final List<String> lstInvItemKey = new ArrayList<String>();
				List<String> lstShipNodeKey = null;				
			    lstInvItemKey.add(sInvItemKey);
			    
			    if (!YFCCommon.isVoid(sShipNode))
			    {
			    	lstShipNodeKey = new ArrayList<String>();
			    	lstShipNodeKey.add(sShipNode);
			    }
			    
				SCIndexedEntityList<YFS_Inventory_Alerts> cacheAlerts = getInventoryAlertCache(oCtx, lstInvItemKey, lstShipNodeKey);
				// With hours-of-supply costing on, the next processing time is set to null;
				// otherwise it is recomputed from the projected peak, the activity's creation time
				// and the item's alerts.
				YTimestamp tsNextProcessing = bHrsOfSupplyCostEnabled ? null
						: INVFactory.getInstance().getInventoryUpdate(oCtx, sOrgCode)
								.calculateNextProcessingTimeForActivity(oCtx, sInvItemKey, sShipNode,
										dNewPeak, oInvAct.getCreatets(),cacheAlerts);
				
				oInvAct.setNext_Processing_Ts(tsNextProcessing);
				oInvAct.update();
				YFCStatisticsContextFactory.getContext().addToStatistic("NumHotItemNodeVelocity", 1d);				
				
				if (cat.isDebugEnabled()) {
					cat.debug("Based on activity's Createts("
							+ oInvAct.getCreatets().getString() + "), next processing time is "
							+ oInvAct.getNext_Processing_Ts());
				}
			} else
			//Create the inventory activity for HOS data enabled
			{
				if (bHrsOfSupplyCostEnabled)
				{
	            	// This insert runs immediately, not through the batch that executeJobNormal
	            	// flushes.
	            	oInvAct = YFS_Inventory_Activity.newInstance(oCtx);
	            	oInvAct.setInventory_Item_Key(sInvItemKey);
	            	oInvAct.setNode_Key(sShipNode);
	            	oInvAct.insert();
				}
			}
		}
		cat.endTimer("processHotItem");
	}

	/**
	 * Upserts the item/node velocity record for the date and keeps its inventory activity in step
	 * with the new peak. dCurrentPeak is read from the velocity cache before the save, so all
	 * later comparisons use the peak as it stood before this call.
	 */
	private void setNewPeaks(YFSContext oCtx, Map<String, Double> oPeaks, String sInvItemKey, String sItemID, String sUOM, String sProductClass, String sOrgCode,
			String sShipNode, YTimestamp oDate, boolean bHrsOfSupplyCostEnabled, SCIndexedEntityList<YFS_Inventory_Alerts> cacheAlerts) {
		cat.beginTimer("setNewPeaks");
		YFS_Item_Node_Velocity oItemNodeVel = null;
		Double dCurrentPeak = INVItemNodeVelocityCacheImpl.getInstance().getPeakInMaxWindow(oCtx, sInvItemKey, sShipNode);
		oItemNodeVel = InventoryEndpoints.selectCurrentPeak(oCtx, sInvItemKey,
				sItemID, sUOM, sProductClass, sOrgCode, sShipNode, oDate
						.getYDate());
		// A new record takes both peaks as computed. MIN may be null for the null-node case when
		// no group had a positive total.
		if (YFCCommon.isVoid(oItemNodeVel)) {
			cat.debug("no current peak found, inserting");
			oItemNodeVel = (YFS_Item_Node_Velocity) YFS_Item_Node_VelocityDBHome
					.getInstance().newEntityInstance(oCtx);
			oItemNodeVel.setInventory_Item_Key(sInvItemKey);
			oItemNodeVel.setShip_Node(sShipNode);
			oItemNodeVel.setQuantity_In_Max_Window(oPeaks.get("MAX"));
			oItemNodeVel.setQuantity_In_Min_Window(oPeaks.get("MIN"));
			oItemNodeVel.setVelocity_Date(oDate);
			YFCStatisticsContextFactory.getContext().addToStatistic("NumItemNodeVelocityUpdated", 1d);			
			InventoryEndpoints.saveNewPeakNoTran(oCtx, oItemNodeVel);
		} else {
			// check to see if the new one is higher. If it is then override with the new peak in max window
		    if(YFCDoubleUtils.lessThan(oItemNodeVel.getQuantity_In_Max_Window(), oPeaks.get("MAX"))) {
		      oItemNodeVel.setQuantity_In_Max_Window(oPeaks.get("MAX"));
		      // likewise, if the min window peak is higher
		      if( ( oPeaks.get("MIN") != null ) && YFCDoubleUtils.lessThan(oItemNodeVel.getQuantity_In_Min_Window(), oPeaks.get("MIN")))
		        oItemNodeVel.setQuantity_In_Min_Window(oPeaks.get("MIN"));
		    }
			//save only if the peaks were changed
			if (oItemNodeVel.hasChanged()) {
				cat.debug("new peak found, updating");
				YFCStatisticsContextFactory.getContext().addToStatistic("NumItemNodeVelocityUpdated", 1d);
				InventoryEndpoints.saveNewPeakNoTran(oCtx, oItemNodeVel);
			}
		}
		
		final YFS_Inventory_Activity oInvAct = getExistingInvActivity(oCtx, sInvItemKey, sShipNode);
		
		// With hours-of-supply costing on, a missing activity is queued for insert when there was
		// no cached peak or the new MAX exceeds it. The queue is flushed by executeBatch in
		// executeJobNormal.
		if (YFCCommon.isVoid(oInvAct) && bHrsOfSupplyCostEnabled)
		{
			if (YFCCommon.isVoid(dCurrentPeak) || YFCDoubleUtils.greaterThan(oPeaks.get("MAX"), dCurrentPeak))
			{
            	YFS_Inventory_Activity oActivity = YFS_Inventory_Activity.newInstance(oCtx);
            	oActivity.setInventory_Item_Key(sInvItemKey);
            	oActivity.setNode_Key(sShipNode);
            	YFS_Inventory_ActivityDBHome.getInstance().addToBatchForInsert(oCtx, oActivity);
			}
		}
		else //activity exits
		{
			// Only activities flagged "N" or "F" are rescheduled, and only when a cached peak
			// exists to compare with.
			if( !YFCCommon.isVoid(oInvAct) && (oInvAct.getProcessed_Flag().equals("N") || oInvAct.getProcessed_Flag().equals("F")))
			{				 
	              YTimestamp tsNextProcessing = null;
	              boolean bUpdateActivityForHrsOfSupplyCost = false;
	              if( !YFCObject.isVoid( dCurrentPeak ) )
	              {
	                // if the new peak is greater than the current one, we need to modify the next processing time
	                if( YFCDoubleUtils.lessThan( dCurrentPeak,  oPeaks.get("MAX") ) )
	                {
	                  // the current activity is obviously outdated. Rewind the timestamp
	                  cat.debug("new peak is greater than the current peak - update the associated activity");
					  // Under hours-of-supply costing, a higher peak clears a non-null next
					  // processing time so the activity is picked up at once. An already-null time
					  // is left as is.
					  if (bHrsOfSupplyCostEnabled) {
						  // if Hours Of Supply Cost is enabled and processing time is not null, set next processing time to null to immediately triggering RTAM
						  if (oInvAct.getNext_Processing_Ts() != null) {
							  bUpdateActivityForHrsOfSupplyCost = true;
						  }
					  } else {
						  tsNextProcessing = INVFactory.getInstance().getInventoryUpdate(oCtx,
						  sOrgCode).calculateNextProcessingTimeForActivity(
							 oCtx, sInvItemKey, sShipNode, oPeaks.get("MAX"),
							 oInvAct.getCreatets(),cacheAlerts);						  
					  }
	                }
	                else
	                {
	                  // the original peak is greater than the new peak
	                  // in this case, we will need to revert the changes on the activity
	                  cat.debug("original peak is greater than the new peak - revert the timestamp on the associated activity");
	                  // When the new MAX is not above the cached peak, the processing time is
	                  // recomputed from the cached peak instead.
	                  tsNextProcessing = INVFactory.getInstance().getInventoryUpdate(oCtx, sOrgCode).calculateNextProcessingTimeForActivity(oCtx, sInvItemKey, sShipNode, dCurrentPeak, oInvAct.getCreatets(),cacheAlerts);
	                }
	              }
	              
	              // The flag is needed because in the hours-of-supply case the new time is null
	              // yet the activity must still be saved.
	              if( tsNextProcessing != null || bUpdateActivityForHrsOfSupplyCost)
	              {
            	    oInvAct.setNext_Processing_Ts(tsNextProcessing);
	                oInvAct.update();
	                if (cat.isDebugEnabled()) {
	                	cat.debug("Based on activity's Createts("
								+ oInvAct.getCreatets().getString() + "), next processing time is "
								+ oInvAct.getNext_Processing_Ts());
	                }
	              }
	        }
		}
		cat.endTimer("setNewPeaks");
	}
	
	/**
	 * Returns the unprocessed (PROCESSED_FLAG "N") activity for the item and node. A void node key
	 * matches rows whose NODE_KEY is void, so item-level activities are found for null-node peaks.
	 */
	public YFS_Inventory_Activity getExistingInvActivity(YFSContext oCtx, String sInvItemKey, String sNodeKey)
	{
		final PLTQueryBuilder qry = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_ActivityDBHome.getInstance(), true);
		qry.appendString("INVENTORY_ITEM_KEY", "=", sInvItemKey)
		.appendAND().appendString("PROCESSED_FLAG", "=", "N")
		.appendAND();
		if (YFCCommon.isVoid(sNodeKey))
		{
			qry.appendVoid("NODE_KEY");
		}
		else
		{
			qry.appendString("NODE_KEY", "=", sNodeKey);
		}
		return YFS_Inventory_ActivityDBHome.getInstance().selectWithWhere(oCtx, qry);
	}

	/**
	 * Adds every dump's quantity change onto MAX and keeps a running sum per window start. MIN is
	 * raised whenever a window's running sum goes above it. For dumps 13:00/3, 13:00/2 and 13:15/4
	 * starting from MAX 0, MAX ends at 9 and MIN goes 3, 5, 5.
	 */
	private void getCurrentPeaks(List<YFS_Item_Node_Velocity_Dump> dumps,
			Map<String, Double> oPeaks) {
		Iterator<YFS_Item_Node_Velocity_Dump> oIter = dumps.iterator();
		// this is for keeping track of the total quantity change in a given
		// window. starts at window start, and sums for the quantity
		HashMap<YTimestamp, Double> aMap = new HashMap<YTimestamp, Double>();
		while (oIter.hasNext()) {
			final YFS_Item_Node_Velocity_Dump aDump = oIter.next();
			oPeaks.put("MAX", (oPeaks.get("MAX")) + aDump.getQuantity_Change());

			YTimestamp oWinStart = aDump.getWindow_Start();
			if (!aMap.containsKey(oWinStart)) {
				aMap.put(oWinStart, aDump.getQuantity_Change());
			} else {// already have items in that window
				aMap.put(oWinStart, aMap.get(oWinStart)
						+ aDump.getQuantity_Change());
			}
			// if not set, or this window's total is higher, keep it as the min window peak
			if (oPeaks.get("MIN") == null || 
					YFCDoubleUtils.greaterThan(aMap.get(oWinStart), oPeaks.get("MIN"))) {
				oPeaks.put("MIN", aMap.get(oWinStart));
			}
		}
	}

	
	/**
	 * Builds job messages for the agent framework; criteria Mode "01" selects normal jobs and any
	 * other value selects hot jobs. lastMessageCreated, when present, supplies the key to resume
	 * after.
	 */
	public List getJobs(YFSEnvironment oEnv, Document criteria,
			Document lastMessageCreated) throws Exception {
		List jobs = null;
		cat.beginTimer("getJobs");
		try {    
			final YFSContext oCtx = (YFSContext) oEnv;
			final YFCElement rootCriteria = YFCDocument.getDocumentFor(
					criteria).getDocumentElement();
			final String sMode = rootCriteria.getAttribute("Mode");
			YFCElement lastMessage = null;
			if (lastMessageCreated != null) {
				lastMessage = YFCDocument.getDocumentFor(lastMessageCreated)
						.getDocumentElement();
			}  
			int iNumTasksToBuffer = rootCriteria
					.getIntAttribute("NumRecordsToBuffer");
			iNumTasksToBuffer = iNumTasksToBuffer == 0 ? 5000
					: iNumTasksToBuffer;
			if (sMode.equals(NORMAL))
				return getNormalJobs(oCtx, lastMessage, rootCriteria);
			else
				return getHotJobs(oCtx, lastMessage, rootCriteria);
		} finally {
			cat.endTimer("getJobs");
		}
	}

	/**
	 * Packs distinct inventory items into CalculateInventoryVelocityJob messages of
	 * NumberOfItemsToProcess items each (default 1). It pages through dumps ordered by item key,
	 * and returns null when no job is produced.
	 */
	private List getNormalJobs(YFSContext oCtx, YFCElement lastMessage,
			YFCElement criteria) {
		cat.beginTimer("getNormalJobs");
		final List jobs = new ArrayList();
		int iNumTasksToBuffer = criteria.getIntAttribute("NumRecordsToBuffer");
		iNumTasksToBuffer = iNumTasksToBuffer == 0 ? 5000 : iNumTasksToBuffer;
		final String sMode = criteria.getAttribute("Mode");

		// Each message holds one child element per distinct item, and the root attributes are
		// copied from the last item added. With 2 items per message and rows A,A,B,C, the first
		// message holds A and B, and C goes into the trailing message after the loop.
		int iNumItems = criteria.getIntAttribute("NumberOfItemsToProcess", 1);
		HashSet<String> oItemSet = new HashSet<String>(); // Use this to count
		// the number of
		// unique items
		// processed for a
		// jobs entry
		int iProcessedItems = 0;
		int iTaskCount = 0;

		PLTQueryBuilder query = getNormalJobsQry(oCtx, lastMessage == null ? null
				: lastMessage.getAttribute("InventoryItemKey"));
		if (cat.isSqldebugEnabled()) {
			cat.sqldebug(query.getReadableWhereClause());
		}

		List<YFS_Item_Node_Velocity_Dump> dumps = null;
		java.lang.String sLastKey = null;
		java.lang.String sLastItemID = null;
		java.lang.String sLastUOM = null;
		java.lang.String sLastProductClass = null;
		java.lang.String sLastOrgCode = null;

		YFCDocument aJobMsg = YFCDocument
				.createDocument("CalculateInventoryVelocityJob");
		// Mode "01" routes these messages to executeJobNormal through executeJob.
		aJobMsg.getDocumentElement().setAttribute("Mode", "01");
		YFCElement eTemplate = getJobsTemplate();
		// max dump records per job
		dumps = YFS_Item_Node_Velocity_DumpDBHome.getInstance().listWithWhere(
				oCtx, query, iNumItems * iNumTasksToBuffer);
		while (iTaskCount < iNumItems * iNumTasksToBuffer && dumps != null
				&& !dumps.isEmpty()) {
			Iterator<YFS_Item_Node_Velocity_Dump> oDumpIter = dumps.iterator();
			
			while (oDumpIter.hasNext()) {
				YFS_Item_Node_Velocity_Dump aDump = oDumpIter
						.next();
				sLastKey = aDump.getInventory_Item_Key();
				sLastItemID = aDump.getInventoryItem().getItem_Id();
				sLastUOM = aDump.getInventoryItem().getUom();
				sLastProductClass = aDump.getInventoryItem().getProduct_Class();
				sLastOrgCode = aDump.getInventoryItem().getOrganization_Code();
				// oItemSet spans all pages, so an item whose rows straddle a page boundary is
				// added only once.
				if (!oItemSet.contains(sLastKey)) {
					oItemSet.add(aDump.getInventory_Item_Key());
					YFCDocument aDumpDoc = YFCDocument.createDocument();
					YFCElement elemMessage = aDump.getXML(aDumpDoc, eTemplate);
					aJobMsg.getDocumentElement().importNode(elemMessage);
					++iProcessedItems;
					if (iProcessedItems >= iNumItems) {
						++iTaskCount;
						aJobMsg.getDocumentElement().setAttribute(
								"InventoryItemKey", sLastKey);
						aJobMsg.getDocumentElement().setAttribute("ItemID",
								sLastItemID);
						aJobMsg.getDocumentElement().setAttribute("UnitOfMeasure",
								sLastUOM);
						aJobMsg.getDocumentElement().setAttribute("ProductClass",
								sLastProductClass);
						aJobMsg.getDocumentElement().setAttribute("InventoryOrganizationCode",
								sLastOrgCode);
						jobs.add(aJobMsg.getDocument());
						if (cat.isDebugEnabled()) {
							cat.debug(aJobMsg.getDocumentElement());
						}
						aJobMsg = YFCDocument
								.createDocument("CalculateInventoryVelocityJob");
						aJobMsg.getDocumentElement()
								.setAttribute("Mode", "01");
						iProcessedItems = 0;
					}
				}
			}			
			// The next page starts strictly after the last item key read. Rows of that item cut
			// off by the row limit are not needed, because one element per item is enough.
			if (iTaskCount < iNumTasksToBuffer) {
				query = getNormalJobsQry(oCtx, sLastKey);
				if (cat.isSqldebugEnabled()) {
					cat.sqldebug(query.getReadableWhereClause());
				}
				dumps = YFS_Item_Node_Velocity_DumpDBHome.getInstance()
						.listWithWhere(oCtx, query, iNumTasksToBuffer);
			} else {
				dumps = null;
			}
		}
		// Emits the last partly filled message; sLastKey is the highest key read, which is the
		// last item added.
		if (aJobMsg.getDocumentElement().hasChildNodes()) {
			aJobMsg.getDocumentElement().setAttribute("InventoryItemKey",
					sLastKey);
			aJobMsg.getDocumentElement().setAttribute("ItemID",
					sLastItemID);
			aJobMsg.getDocumentElement().setAttribute("UnitOfMeasure",
					sLastUOM);
			aJobMsg.getDocumentElement().setAttribute("ProductClass",
					sLastProductClass);
			aJobMsg.getDocumentElement().setAttribute("InventoryOrganizationCode",
					sLastOrgCode);
			jobs.add(aJobMsg.getDocument());
		}
		cat.endTimer("getNormalJobs");		
		if (jobs.isEmpty()) {
			return null;
		}
		return jobs;
	} 

	/**
	 * Builds one SuddenlyHotJob message per item/node pair found hot in the current hour. When the
	 * query returns several dump keys for a pair, the highest key is kept. Returns null when
	 * nothing is hot.
	 */
	private List getHotJobs(YFSContext oCtx, YFCElement lastMessage,
			YFCElement criteria) {
		cat.beginTimer("getHotJobs");
		List jobs = null;
		int iNumTasksToBuffer = criteria.getIntAttribute("NumRecordsToBuffer");
		iNumTasksToBuffer = iNumTasksToBuffer == 0 ? 5000 : iNumTasksToBuffer;
		final String sMode = criteria.getAttribute("Mode");

		PLTQueryBuilder query = getHotJobsQry(oCtx, lastMessage == null ? null
				: lastMessage.getAttribute("ItemNodeVelocityDumpKey"));

		// max dump records per job
		final List<YFS_Item_Node_Velocity_Dump> dumps = getJobsDumpValues(oCtx, 
				query.getReadableWhereClause(), iNumTasksToBuffer);


		if (!dumps.isEmpty()) {
			//Create a map of latest existing hot record per inv item/node
			//We are doing this to consolidate backlog of old hot records
			final HashMap<String, YFS_Item_Node_Velocity_Dump> dumpMap = new HashMap<String, YFS_Item_Node_Velocity_Dump>();
			for(YFS_Item_Node_Velocity_Dump aDump : dumps)
			{
				String key = aDump.getInventory_Item_Key() + ":" + aDump.getShip_Node();
				if (dumpMap.containsKey(key))
				{
				   // Keys are compared as strings, so "highest" follows the key's lexical order.
				   if (dumpMap.get(key).getItem_Node_Velocity_Dump_Key().compareTo(aDump.getItem_Node_Velocity_Dump_Key()) < 0)
					  dumpMap.put(key, aDump);
				}
				else
				{
					dumpMap.put(key,aDump);
				}
			}
			
			jobs = new ArrayList(dumps.size());
			YFCDocument docMessage = null;

			Iterator<String> mapIter = dumpMap.keySet().iterator();
			while(mapIter.hasNext()){
				YFS_Item_Node_Velocity_Dump aDump = dumpMap
						.get(mapIter.next());
				docMessage = YFCDocument.createDocument("SuddenlyHotJob");
				YFCElement docElement = docMessage.getDocumentElement();
				docElement.setAttribute("ItemNodeVelocityDumpKey", aDump
						.getItem_Node_Velocity_Dump_Key());
				// The criteria's own Mode is copied, so executeJob routes these messages to
				// executeJobHot.
				docElement.setAttribute("Mode", sMode);
				docElement.setAttribute("InventoryItemKey", aDump
						.getInventory_Item_Key());
				docElement.setAttribute("ItemID", aDump.getInventoryItem()
						.getItem_Id());
				docElement.setAttribute("UnitOfMeasure", aDump.getInventoryItem()
						.getUom());
				docElement.setAttribute("ProductClass", aDump
						.getInventoryItem().getProduct_Class());
				docElement.setAttribute("InventoryOrganizationCode", aDump
						.getInventoryItem().getOrganization_Code());
				docElement.setAttribute("ShipNode", aDump.getShip_Node());
				jobs.add(docMessage.getDocument());
			}
		}
		cat.endTimer("getHotJobs");
		return jobs;
	}

	/**
	 * Selects the attributes copied into each item element of a normal job; executeJobNormal reads
	 * the item identity attributes from them.
	 */
	private YFCElement getJobsTemplate() {
		YFCDocument docTemplate = YFCDocument.createDocument("ItemNodeVelocityDump");
		YFCElement elemTemplate = docTemplate.getDocumentElement();
			elemTemplate.setAttribute("ItemNodeVelocityDumpKey", "");
			elemTemplate.setAttribute("InventoryItemKey", "");
			elemTemplate.setAttribute("ItemID", "");
			elemTemplate.setAttribute("UnitOfMeasure", "");
			elemTemplate.setAttribute("ProductClass", "");
			elemTemplate.setAttribute("InventoryOrganizationCode", "");
			elemTemplate.setAttribute("ShipNode", "");
			elemTemplate.setAttribute("WindowStart", "");
			elemTemplate.setAttribute("QuantityChange", "");
		return elemTemplate;
	}

	/**
	 * Pages dumps by item key. With no last key, the query has no WHERE clause and starts from the
	 * lowest key.
	 */
	private PLTQueryBuilder getNormalJobsQry(YFSContext oCtx, String sLastItemKey) {		
		final PLTQueryBuilder query = new PLTQueryBuilder((YFCEntityDBHome)YFS_Item_Node_Velocity_DumpDBHome.getInstance(), false);

		if (!YFCCommon.isVoid(sLastItemKey)) {
			query.appendWHERE().appendString(
					"INVENTORY_ITEM_KEY",
					">", sLastItemKey);
		}
		query.appendOrderBy("INVENTORY_ITEM_KEY");
		return query;
	}
	
	/**
	 * Selects the highest dump key per item, node, window start and recorded minimum window peak,
	 * for dumps starting this hour whose summed quantity change exceeds that peak. The three
	 * selected columns are read by position in getJobsDumpValues.
	 */
	private PLTQueryBuilder getHotJobsQry(YFSContext oCtx, String sLastDumpKey) {
    final PLTQueryBuilder qBldr = new PLTQueryBuilder(false);

    qBldr.append("SELECT MAX(ITEM_NODE_VELOCITY_DUMP_KEY) INVDKEY, " 
    		+ "INVENTORY_ITEM_KEY, " 
    		+ "SHIP_NODE" 
    		+ " from YFS_ITEM_NODE_VELOCITY_DUMP YFS_ITEM_NODE_INVENTORY_DUMP");
    qBldr.appendWHERE();
		// The trailing AND is needed because the window condition is always appended next.
		if (!YFCCommon.isVoid(sLastDumpKey)) {
			qBldr.appendString(
					"ITEM_NODE_VELOCITY_DUMP_KEY", ">", sLastDumpKey).appendAND();
		}
		// SUM(QUANTITY_CHANGE) WHERE WINDOW_START >= CURRENT HOUR > MIN_WINDOW_PEAK
    YTimestamp tsWindowHour = YTimestamp.newTimestamp(oCtx.getDBDate(), 0);
    tsWindowHour.setMinutes(0);
    tsWindowHour.setSeconds(0);
    qBldr.appendYTimestamp("WINDOW_START", ">=", tsWindowHour);
		qBldr.append(" GROUP BY " 
				+ "INVENTORY_ITEM_KEY, " 
				+ "SHIP_NODE, " 
				+ "WINDOW_START, "
				+ "MIN_WINDOW_PEAK");
    qBldr.append(" HAVING SUM(" 
			+ "QUANTITY_CHANGE) > MIN_WINDOW_PEAK ");
    
    qBldr.appendOrderBy("INVDKEY");
		
		if (cat.isSqldebugEnabled()) {
			cat.sqldebug(qBldr.getReadableWhereClause());
		}
		return qBldr;
	}

	/**
	 * Appends item and node equality conditions to an existing builder. The builder must be empty
	 * or end with an AND, because no connector is added before the first condition.
	 */
	private PLTQueryBuilder queryWithItemNode(PLTQueryBuilder query,
			String sInvItemKey, String sShipNode) {
		query.appendString("INVENTORY_ITEM_KEY", "=",
				sInvItemKey);
		query.appendAND().appendString("SHIP_NODE",
				"=", sShipNode);

		return query;
	}

	/**
	 * Deletes every dump of the item whose window ends at or before tWindowEnd, for all nodes
	 * including the null node, and returns the number of rows removed.
	 */
	private long cleanTable(YFSContext oCtx, String sInvItemKey,
			YTimestamp tWindowEnd) {
		final PLTQueryBuilder qBldr = new PLTQueryBuilder(
				(YFCEntityDBHome) YFS_Item_Node_Velocity_DumpDBHome
						.getInstance());
		qBldr.appendString(
				"INVENTORY_ITEM_KEY", "=",
				sInvItemKey);
		qBldr.appendAND().appendYTimestamp(
				"WINDOW_END", "<=", tWindowEnd);
		if (cat.isSqldebugEnabled()) {
			cat.sqldebug("cleanTable: " + qBldr.getReadableWhereClause());
		}

	return YFS_Item_Node_Velocity_DumpDBHome.getInstance().deleteWithWhere(
				oCtx, qBldr);
	}
	
	/**
	 * Runs the given SQL and turns each row into a dump entity. The first three columns fill the
	 * key, item key and ship node, and the remaining fields are filled from the same row by
	 * getObjectFromRS. Any failure is rethrown as a YFCException, and the statement is closed
	 * either way.
	 */
	private static List<YFS_Item_Node_Velocity_Dump> getJobsDumpValues(YFSContext oCtx, String sSQL, int maxRows ) { 
		
		cat.beginTimer("getDumpValues");
	    List<YFS_Item_Node_Velocity_Dump> dumpList = new ArrayList<YFS_Item_Node_Velocity_Dump>();
	    Statement stmt = null;
	    ResultSet rs = null;
	    try {    	
	      //do select
	    	stmt = YFS_Item_Node_Velocity_DumpDBHome.getInstance().createStatementForList(oCtx, maxRows);
	      rs = executeSQLSelect(stmt, sSQL, maxRows);
	      	      
	      while(rs.next()) {
	    	  YFS_Item_Node_Velocity_Dump dump = YFS_Item_Node_Velocity_Dump.newInstance(oCtx);
	    	  dump.setItem_Node_Velocity_Dump_Key(rs.getString(1));
	    	  dump.setInventory_Item_Key(rs.getString(2));
	    	  dump.setShip_Node(rs.getString(3));
	    	  YFS_Item_Node_Velocity_DumpDBHome.getInstance().getObjectFromRS(oCtx, rs, dump);
	    	  dumpList.add(dump);
	      }      	      
	      rs.close();
	      
	    } catch (Exception e) {
	      YFCException ex = new YFCException(e, "Failed retrieving key list");
	      throw ex;
	    } finally {
	    	YFSDBHome.closeStatement(stmt);
	    	cat.endTimer("getDumpValues");
	    }
		
	    return dumpList;
	}
	
	/**
	 * Applies the row limit only when it is positive, then executes the query. Failures are
	 * wrapped with the SQL text attached.
	 */
	private static ResultSet executeSQLSelect(Statement stmt,String sSQL, int maxRows) {
		cat.beginTimer("executeSQLSelect");
	    ResultSet rs = null;
	    try {
	      if(maxRows > 0) {
	        stmt.setMaxRows(maxRows);
	      }
	      if(cat.isSqldebugEnabled()) {
	          cat.sqldebug(sSQL);
	        }
	      rs = stmt.executeQuery(sSQL);
	      
	    } catch (Exception e) {
	      YFCException ex = new YFCException(e, "Failed Executing SQL");
	      ex.setAttribute("SQLStatement", sSQL);
	      throw ex;
	    }
	    finally
	    {
	    	cat.endTimer("executeSQLSelect");
	    }
	    return rs;
	  }

	  /**
	   * True only when the sourcing configuration of the item's configuration organization allows
	   * smart sourcing, uses landed cost, and has an hours-of-supply cost factor above zero.
	   */
	  public boolean isHoursOfSupplyCostEnabledForRTAM(final YFSContext oCtx,
			  final String sInvItemKey)  
	  {
		  final YFS_Inventory_Item oInvItem = INVFactory.getCache(oCtx).getInventoryItem(oCtx, sInvItemKey);
		  final YFS_Organization configOrg = 
			  getConfigOrgForSourcingConfig(oCtx, YCPFactory.getCache(oCtx).getOrganization(oCtx, oInvItem.getOrganization_Code()));
		  final YFS_Sourcing_Config oSourcingConfig = configOrg.getSourcing_Config();
		  if (oSourcingConfig != null && YFCCommon.equals(oSourcingConfig.getIs_Smart_Sourcing_Allowed(),"Y") && YFCCommon.equals(oSourcingConfig.getUse_Landed_Cost(),"Y")
				  && oSourcingConfig.getHours_Of_Supply_Cost_Factor() != null) {
			   return YFCDoubleUtils.greaterThan(oSourcingConfig.getHours_Of_Supply_Cost_Factor(), 0.0);	
		  }			
		  return false;
	  }
	  
		/**
		 * Returns all the inventory alerts for the corresponding item and ship
		 * node
		 */
		private static SCIndexedEntityList<YFS_Inventory_Alerts> getInventoryAlertCache(YFSContext oCtx, Collection<String> lstInvItemKey, Collection<String> lstShipNodeKey)
		{
			//as we get all matching alerts with ship node key, we need to fetch and create cache only based on Inv Item key
			Set<String> setAlertColumnsToIndex = new HashSet<String>();
			setAlertColumnsToIndex.add("InventoryItemKey");
		     
			final PLTQueryBuilder queryAlerts = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_AlertsDBHome.getInstance());
		    // Item keys go into an IN list. A non-empty node collection adds a node IN list; a
		    // null or empty one restricts the alerts to void ship nodes.
		    queryAlerts.appendStringForIN("INVENTORY_ITEM_KEY", lstInvItemKey.toArray(new String[lstInvItemKey.size()]));
		    if (lstShipNodeKey != null && !lstShipNodeKey.isEmpty())
		    	queryAlerts.appendAND().appendStringForIN("SHIP_NODE", lstShipNodeKey.toArray(new String[lstShipNodeKey.size()]));
		    else
		        queryAlerts.appendAND().appendVoid("SHIP_NODE");
		    
			final SCIndexedEntityList<YFS_Inventory_Alerts> cacheAlerts = YFS_Inventory_AlertsDBHome
					.getInstance().indexedListWithWhere(oCtx, queryAlerts, Integer.MAX_VALUE, null,setAlertColumnsToIndex);
			
		    return cacheAlerts;
		}	  
		
	  /**
	   * Uses the first organization listed by the configuration manager for the
	   * YFS_SOURCING_CONFIG entity, and falls back to the given organization when the list is
	   * empty.
	   */
	  protected static YFS_Organization getConfigOrgForSourcingConfig(
				YFSContext oCtx, final YFS_Organization oOrganization) {
			final YCPOrgConfiguration orgConfig = YCPConfigurationManager
					.getInstance().getOrganizationListWithEntity(oCtx,
							oOrganization.getOrganization_Code(), "", "", "",
							"YFS_SOURCING_CONFIG", "", "");

			YFS_Organization configOrg = oOrganization;
			if (orgConfig.getOrgList().size() > 0) {
				configOrg = (YFS_Organization) orgConfig.getOrgList()
						.get(0);
			}
			return configOrg;
		}

	/**
	 * Mode value that selects the normal path in executeJob and getJobs, and the Mode written into
	 * normal job messages.
	 */
	private final String NORMAL = "01";
	private static final int MINWINSIZE = INVItemNodeVelocityDumpCacheImpl.MIN_WINDOW_INTERNVAL_MINUTES;
	/**
	 * Minutes in the hour used by processHotItem to count the windows still left.
	 */
	private final int MAXWINSIZE = 60;
	/**
	 * Keys of the result map built by calculateSuddenlyHotData and read by executeJobHot.
	 */
	private static final String MAX_WINDOW = "MaxWindow";
	private static final String NEW_PEAK_QTY = "NewPeakQty";
	private static final String EXISTING_QTY = "ExistingQty";	
	
	/**
	 * One static logger shared by all instances and by the static helpers, used for timers, debug
	 * and SQL tracing.
	 */
	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSCalculateInventoryVelocityAgent.class.getName());
}
