/*
 * Finds global serial number records that are no longer at a node and were last modified on or
 * before the purge-until date, then purges them one record per message. getPurgeJobs picks the
 * nodes from the criteria: one given node, every ship node of an agent criteria group, or no node
 * filter. getSQL and getPLTQBSQLwithEcode build the filter, and getGlobalSerialNumJobs turns each
 * matching record into a Serial message that holds only its key. purge takes one such message,
 * reloads the record by key and purges it. getPendingJobCount runs the same selection with an
 * unbounded buffer and returns how many messages it would make.
 */
package com.pelmevel.inv.agent.yfspurge;

import com.pelmevel.shared.dbclasses.YFS_Global_Serial_NumDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Global_Serial_Num;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.agent.server.purge.YCPAbstractPurgeAgent;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.statistics.YFCStatisticsContextFactory;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

public class INVGlobalSerialNumPurgeAgent extends YCPAbstractPurgeAgent {
	private static YFCLogCategory cat = YFCLogCategory
			.instance(INVGlobalSerialNumPurgeAgent.class);

	public List getPurgeJobs(YFSEnvironment oEnv, Document criteria,
			Document lastMessageCreated) {
		cat.beginTimer("getPurgeJobs");
		try {
			YFSContext ctx = (YFSContext) oEnv;
			List messageList = new ArrayList();
			YFCElement oCritElem = YFCDocument.getDocumentFor(criteria)
					.getDocumentElement();
			// A criteria document without a root element yields an empty job list.
			if (oCritElem == null)
				return new ArrayList();

			String sNode = oCritElem.getAttribute("Node");
			String eCode = oCritElem.getAttribute("Enterprise");
			cat.debug("Node Passed in criteris is " + sNode
					+ " Enterprise passed is " + eCode);
			String sAgentCriteriaGroup = oCritElem
					.getAttribute("AgentCriteriaGroup");
			// Caps how many records each getGlobalSerialNumJobs call lists, not the total;
			// defaults to 5000.
			int numTasksToBuffer = oCritElem.getIntAttribute(
					"NumRecordsToBuffer", 5000);
			if (!YFCObject.isVoid(sNode)) {
				messageList = getGlobalSerialNumJobs(ctx, sNode, eCode,
						numTasksToBuffer);
			} else if (!YFCObject.isVoid(sAgentCriteriaGroup)) {
				// Each ship node in the group is queried separately with the full buffer, so the
				// total can exceed it: three nodes with a buffer of 5000 can yield up to 15000
				// messages.
				Iterator ite = getNodeList(ctx, sAgentCriteriaGroup).iterator();
				while (ite.hasNext()) {
					YFS_Ship_Node oShipNode = (YFS_Ship_Node) ite.next();
					messageList.addAll(getGlobalSerialNumJobs(ctx, oShipNode
							.getShipnode_Key(), eCode, numTasksToBuffer));
				}
			} else {
				// A null node leaves the node out of the filter, so records of every node qualify,
				// still limited to the enterprise's items when an enterprise is given.
				messageList = getGlobalSerialNumJobs(ctx, null, eCode,
						numTasksToBuffer);
			}
			return messageList;
		} finally {
			cat.endTimer("getPurgeJobs");
		}
	}

	private List getNodeList(YFSContext oEnv, String agentCriteriaGroup) {
		PLTQueryBuilder pltqb = new PLTQueryBuilder();
		pltqb.appendString("AGENT_CRITERIA_GROUP", "=", agentCriteriaGroup);
		return YFS_Ship_NodeDBHome.getInstance().listWithWhere(oEnv, pltqb,
				Integer.MAX_VALUE);
	}

	/**
	 * Returns null when an enterprise code is given but has no organization or no inventory
	 * organization, and getGlobalSerialNumJobs then makes no jobs.
	 */
	private PLTQueryBuilder getSQL(YFSContext ctx, String sNode, String eCode) {
		YFCDate purgeRecordsPriorToDate = getPurgeUntilDate(ctx);
		PLTQueryBuilder sWhere = new PLTQueryBuilder();
		// The parenthesis opened here is closed in every branch below; in the enterprise branches
		// getPLTQBSQLwithEcode closes it, and only when it returns a builder.
		sWhere.appendOpenParenthesis();
		sWhere.appendString("YFS_GLOBAL_SERIAL_NUM.AT_NODE", "=", "N");
		sWhere.appendAND();
		sWhere.appendYTimestamp("YFS_GLOBAL_SERIAL_NUM.MODIFYTS", "<=",
				purgeRecordsPriorToDate.getYTimestamp());
		if (YFCObject.isVoid(sNode) && YFCObject.isVoid(eCode)) {
			sWhere.appendCloseParenthesis();
		} else {
			if (YFCObject.isVoid(eCode)) {
				sWhere.appendAND();
				sWhere.appendString("YFS_GLOBAL_SERIAL_NUM.SHIPNODE_KEY", "=",
						sNode);
				sWhere.appendCloseParenthesis();
			} else {
				if (!YFCObject.isVoid(sNode)) {
					sWhere.appendAND();
					sWhere.appendString("YFS_GLOBAL_SERIAL_NUM.SHIPNODE_KEY",
							"=", sNode);
					sWhere = getPLTQBSQLwithEcode(ctx, sWhere, eCode);
				} else
					sWhere = getPLTQBSQLwithEcode(ctx, sWhere, eCode);
			}
		}
		if (!YFCObject.isVoid(sWhere)) {
			cat
					.debug("<!----YFS_Global_Serial_Num records:"
							+ sWhere.getReadableWhereClause() + "-----!>");
			return sWhere;
		} else
			return null;
	}

	/**
	 * Returns the Extended WhereQueryBuilder object with the EnterpriseCode,
	 * or null if the enterprise has no inventory organization.
	 */
	private PLTQueryBuilder getPLTQBSQLwithEcode(YFSContext ctx,PLTQueryBuilder sWhere, String eCode) {

		// Looks up the organization whose code equals the enterprise code; its inventory
		// organization owns the items whose serials may be purged.
		PLTQueryBuilder eWhere = new PLTQueryBuilder();
		eWhere.appendString("ORGANIZATION_CODE", "=", eCode);
		YFS_Organization eOrg = YFS_OrganizationDBHome.getInstance().selectWithWhere(ctx, eWhere);
		if (!YFCObject.isVoid(eOrg)) {
			String invOrg = eOrg.getInventory_Organization_Code();
			if(!YFCObject.isVoid(invOrg)){
				sWhere.appendAND();
				sWhere.append("YFS_GLOBAL_SERIAL_NUM.INVENTORY_ITEM_KEY ");
				// Single quotes are doubled so the code stays one SQL string literal, e.g. A'B is
				// written as 'A''B'.
				sWhere.append("IN ( SELECT YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY FROM " +
					"YFS_INVENTORY_ITEM YFS_INVENTORY_ITEM WHERE " +
					"YFS_INVENTORY_ITEM.ORGANIZATION_CODE ='" + invOrg.replace("'", "''") + "')");
				sWhere.appendCloseParenthesis();
				return sWhere;
			}else{
			cat.debug("<!----EnterPrise entered is not correct-----!>");
			// Returning null discards the whole clause built so far, so this enterprise gets no
			// jobs.
			return null;
			}

		}
		else{
			cat.debug("<!----EnterPrise entered is not correct-----!>");
			return null;
		}	
	}

	private List getGlobalSerialNumJobs(YFSContext ctx, String sNode, String eCode,
			int numTasksToBuffer) {
		// A null clause skips the query, and the method returns an empty list.
		PLTQueryBuilder sWhereClause = getSQL(ctx, sNode, eCode);
		List retList = new ArrayList();
		List serialList = null;
		if (!YFCObject.isVoid(sWhereClause)) {
			// At most numTasksToBuffer records are listed and turned into messages.
			serialList = YFS_Global_Serial_NumDBHome.getInstance()
					.listWithWhere(ctx, sWhereClause, numTasksToBuffer);
			Iterator ite = serialList.iterator();
			while (ite.hasNext()) {
				addMessageToQueue((YFS_Global_Serial_Num) ite.next(), retList);
			}
		}
		return retList;
	}

	/**
	 * Appends to and returns the same list; the message carries only the key, so purge must reload
	 * the record.
	 */
	private List addMessageToQueue(YFS_Global_Serial_Num oSerial, List retList) {
		YFCDocument oMessageDoc = YFCDocument.createDocument("Serial");
		YFCElement oMessageElem = oMessageDoc.getDocumentElement();
		oMessageElem.setAttribute("GlobalSerialKey", oSerial
				.getGlobal_Serial_Key());
		oMessageElem.setAttribute("Action", "Execute");
		retList.add(oMessageDoc.getDocument());
		return retList;
	}

	public void purge(YFSEnvironment oEnv, Document executionMessage) {
		cat.beginTimer("purge");
		try {
			if (executionMessage == null) {
				return;
			}
			YFSContext oCtx = (YFSContext) oEnv;
			YFCElement oExecMessageElem = YFCDocument.getDocumentFor(
					executionMessage).getDocumentElement();
			String sGlobalSerialNumKey = oExecMessageElem
					.getAttribute("GlobalSerialKey");
			// Messages without a key are ignored.
			if (!YFCObject.isVoid(sGlobalSerialNumKey)) {
				YFS_Global_Serial_Num oSerial = YFS_Global_Serial_NumDBHome
						.getInstance().selectWithPK(oCtx, sGlobalSerialNumKey);
				// A record that is already gone, for instance purged by an earlier message, is
				// skipped and not counted.
				if (oSerial != null) {
					cat.debug("Purging YFS_Global_Serial_Num record:"
							+ sGlobalSerialNumKey);
					purge(oCtx, (YFCEntity) oSerial);
					YFCStatisticsContextFactory.getContext().addToStatistic(
							"NumGlobalSerialNumRecordsPurged", 1.0);
				}
			}
		} finally {
			cat.endTimer("purge");
		}
	}

	public long getPendingJobCount(YFSContext oCtx, YFCElement elemCriteria) {
		cat.beginTimer("getPendingJobCount");
		long lRetVal = 0;
		List<YFCElement> purgeList = new ArrayList<YFCElement>();
		// Overwrites the caller's criteria so the read below returns Integer.MAX_VALUE and no
		// record is left out of the count; the 5000 default is never used here.
		elemCriteria.setAttribute("NumRecordsToBuffer", (long) Integer.MAX_VALUE);
		String sNode = elemCriteria.getAttribute("Node");
		String eCode = elemCriteria.getAttribute("Enterprise");
		String sAgentCriteriaGroup = elemCriteria
				.getAttribute("AgentCriteriaGroup");
		cat.debug("Node Passed in criteria is " + sNode
				+ " Enterprise passed is " + eCode
				+ " and agent criteria group is " + sAgentCriteriaGroup);
		int numTasksToBuffer = elemCriteria.getIntAttribute(
				"NumRecordsToBuffer", 5000);
		if (!YFCObject.isVoid(sNode)) {
			purgeList = getGlobalSerialNumJobs(oCtx, sNode, eCode,
					numTasksToBuffer);
		} else if (!YFCObject.isVoid(sAgentCriteriaGroup)) {
			// As in getPurgeJobs, each node of the group adds its own records to the count.
			Iterator ite = getNodeList(oCtx, sAgentCriteriaGroup).iterator();
			while (ite.hasNext()) {
				YFS_Ship_Node oShipNode = (YFS_Ship_Node) ite.next();
				purgeList.addAll(getGlobalSerialNumJobs(oCtx, oShipNode
						.getShipnode_Key(), eCode, numTasksToBuffer));
			}
		} else {
			purgeList = getGlobalSerialNumJobs(oCtx, null, eCode,
					numTasksToBuffer);
		}

		if (purgeList != null) {
			lRetVal = purgeList.size();
		}
		cat.endTimer("getPendingJobCount");
		return lRetVal;
	}

}
