/*
 * Pages through inventory match rows whose status is "01", ordered by key, and turns each into an
 * InventoryPost message that carries only its InventoryMatchKey. getJobs resumes after the key of
 * the last message it made, so repeated calls return successive pages of at most
 * NumRecordsToBuffer rows until none remain. executeJob reloads the row, raises the
 * POST_INVENTORY_MATCH event with the row's attributes and moves it to status "02". That moves it
 * out of the status filter that getJobs and getPendingJobCount both use.
 */
package com.pelmevel.inv.agent;

import com.pelmevel.shared.dbclasses.YFS_Inventory_MatchDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Match;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.agent.server.YCPAbstractAgent;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.statistics.YFCStatisticsContext;
import com.pelmevel.yfc.statistics.YFCStatisticsContextFactory;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

/**
 * An agent to post in inventory Match
 * 
 */

public class YFSInventoryPostAgent extends YCPAbstractAgent {
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryPostAgent.class);

	/*
	 * Returns one message per open inventory match, starting after the key
	 * of the last created message.
	 */
	public List getJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated) {

		cat.beginTimer("getJobs");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(criteria) + ":"
					+ YFCLogUtil.toString(lastMessageCreated));
		}

		List oDocList = null;
		YFCElement oCritElem = YFCDocument.getDocumentFor(criteria)
				.getDocumentElement();
		// Page size for one batch of messages; 5000 is used when the criteria do not set it.
		int iNumTasksToBuffer = oCritElem
				.getIntAttribute("NumRecordsToBuffer", 5000);

		YFCElement oLastMessageElem = null;
		// An empty key marks the first batch: getInventoryMatchWC then adds no key bound and
		// starts from the lowest open key.
		String sLastTableKey = "";
		if (lastMessageCreated != null) {
			oLastMessageElem = YFCDocument.getDocumentFor(lastMessageCreated)
					.getDocumentElement();
			// The next query asks for keys strictly greater than this one, in key order, so no row
			// is listed twice. For example, if the last batch ended at key "K05", the next starts
			// at the first open key after "K05".
			sLastTableKey = oLastMessageElem.getAttribute("InventoryMatchKey");
		}
		List colMatch = getListOfOpenInventoryMatch((YFSContext) env,
				sLastTableKey, iNumTasksToBuffer);
		// With no open matches left, oDocList stays null and null is returned instead of an empty
		// list.
		if (colMatch.size() > 0) {
			oDocList = new ArrayList(colMatch.size());

			Iterator i = colMatch.iterator();
			while (i.hasNext()) {
				YFS_Inventory_Match oMatch = (YFS_Inventory_Match) i.next();
				YFCDocument oDoc = YFCDocument.createDocument("InventoryPost");
				YFCElement root = oDoc.getDocumentElement();
				root.setAttribute("InventoryMatchKey", oMatch
						.getInventory_Match_Key());
				oDocList.add(oDoc.getDocument());
			}
		}
		cat.endTimer("getJobs");
		return oDocList;
	}

	/**
	 * Raises the POST_INVENTORY_MATCH event for the inventory match in the message
	 * and marks it as posted.
	 */
	public void executeJob(YFSEnvironment env, Document executionMessage) {
		cat.beginTimer("executeJob");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":"
					+ YFCLogUtil.toString(executionMessage));
		}

		YFCElement oExecMessageElem = YFCDocument.getDocumentFor(
				executionMessage).getDocumentElement();
		String sTableKey = oExecMessageElem.getAttribute("InventoryMatchKey");
		YFSEventManager oEventMgr = new YFSEventManager();
		// The row is re-read rather than taken from the message; the check below skips it when it
		// is gone or no longer "01", for example after an earlier run of the same message already
		// posted it.
		YFS_Inventory_Match oMatch = YFS_Inventory_MatchDBHome.getInstance()
				.selectWithPKForUpd((YFSContext) env, sTableKey);

		if (oMatch != null && "01".equals(oMatch.getStatus())) {
			YFCDocument oDoc = YFCDocument.createDocument("InventoryMatch");
			YFCElement eMatch = oDoc.createElement("Match");
			YFCElement root = oDoc.getDocumentElement();
			root.appendChild(eMatch);
			// The full match record is copied into the Match child, so the event document carries
			// the row's attributes, not just its key.
			oMatch.setAttributes((YFSContext) env, eMatch);
			YFCDataBuf keyBuf = oMatch.getKeyBuf((YFSContext) env);
			String sShipNode = oMatch.getShipNode((YFSContext) env);
			oEventMgr.raiseEvent((YFSContext) env, keyBuf, oDoc,
					"POST_INVENTORY_MATCH", "POST_INVENTORY_MATCH", sShipNode);

			// Setting "02" after the event takes the row out of the STATUS = '01' filter, so later
			// getJobs pages and pending counts no longer include it.
			oMatch.setStatus("02");
			oMatch.update();

			YFCStatisticsContext oCtx = YFCStatisticsContextFactory
					.getContext();
			// The statistic is only counted when a statistics context is present.
			if (oCtx != null) {
				oCtx.addToStatistic("NumInventoryMatchsPosted", 1.0);
			}
		}
		cat.endTimer("executeJob");
	}

	private static List getListOfOpenInventoryMatch(YFSContext oEnv,
			String sLastKey, int iNumTasksToBuffer) {
		cat.beginTimer("getListOfOpenInventoryMatch");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
					+ sLastKey
					+ ":" + iNumTasksToBuffer);
		}
		PLTQueryBuilder bldr = getInventoryMatchWC(sLastKey);
		List colInventoryMatch = YFS_Inventory_MatchDBHome.getInstance().listWithWhere(
				oEnv, bldr, iNumTasksToBuffer);
		cat.endTimer("getListOfOpenInventoryMatch");
		return colInventoryMatch;
	}

	static PLTQueryBuilder getInventoryMatchWC(
			String sLastKey) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_MatchDBHome.getInstance());
		qBldr.append(" STATUS = '01' ");
		if (!YFCUtils.isVoid(sLastKey)) {
			// The strict ">" works together with the order by key below to form the resume point
			// for paging.
			qBldr.appendAND().appendString("INVENTORY_MATCH_KEY", ">", sLastKey); 
		}
		qBldr.appendOrderBy("INVENTORY_MATCH_KEY");
		return qBldr;
	}
	/** 
	 * Returns the number of inventory matches with status 01 that are still to be posted.
	 * The criteria are not used.
	 */
	public long getPendingJobCount(YFSContext ctx, YFCElement elemCriteria) {
		cat.beginTimer("getPendingJobCount");

		long 						lRetVal = 0;
		// Same status filter as getInventoryMatchWC but with no key bound, so the count covers
		// every open match.
		PLTQueryBuilder			sWhere = getWhereClause();
		
		lRetVal = YFS_Inventory_MatchDBHome.getInstance().countWithWhere(ctx, sWhere);

		cat.endTimer("getPendingJobCount");

		return lRetVal;
	}

	private PLTQueryBuilder getWhereClause() {
		return new PLTQueryBuilder().appendString("STATUS", "=", "01");
	}
}
