/*
 * Finds global serial number records marked AT_NODE = N whose last change is on or before the
 * purge-until date, and turns each one into a small execution message that is purged later, one at
 * a time. getPurgeJobs reads Node, Enterprise, AgentCriteriaGroup and NumRecordsToBuffer from the
 * criteria and picks which nodes to scan. For each node, getSQL builds a where clause, and
 * getPLTQBSQLwithEcode may add an inventory-item subquery for the enterprise.
 * getGlobalSerialNumJobs runs that query and wraps each row's key in a Serial document. purge
 * later reads the key back, reloads the row and hands it to the inherited purge overload.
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
	private static YFCLogCategory cat = YFCLogCategory.instance(INVGlobalSerialNumPurgeAgent.class);

	/**
	 * This method does the following:
	 * 
	 * <li>Retrieves YFS_GLOBAL_SERIAL_NUM records based on the criteria passed to
	 * this agent. The criteria document is :</li> <list>
	 * <li>Enterprise=XXXX</li> <li>Node=XXXX</li> <li>AgentCriteriaGroup=XXXXX</li>
	 * </list> Node takes precedence over AgentCriteriaGroup; Enterprise further
	 * restricts the records. If none is specified the agent will work on all
	 * Records in the system.
	 *
	 */
	public List getPurgeJobs(YFSEnvironment oEnv, Document criteria, Document lastMessageCreated) {
		cat.beginTimer("getPurgeJobs");
		try {
			YFSContext ctx = (YFSContext) oEnv;
			List messageList = new ArrayList();
			YFCElement oCritElem = YFCDocument.getDocumentFor(criteria).getDocumentElement();
			// A criteria document without a root element yields an empty job list instead of a
			// failed attribute read.
			if (oCritElem == null) {
				return new ArrayList();
			}
			String sNode = oCritElem.getAttribute("Node");
			String eCode = oCritElem.getAttribute("Enterprise");
			cat.debug("Node Passed in criteris is " + sNode + " Enterprise passed is " + eCode);
			String sAgentCriteriaGroup = oCritElem.getAttribute("AgentCriteriaGroup");
			// Caps the rows read by each getGlobalSerialNumJobs call, not the total, so a criteria
			// group of 3 nodes can return up to 3 × 5000 = 15000 messages when the attribute is
			// absent.
			int numTasksToBuffer = oCritElem.getIntAttribute("NumRecordsToBuffer", 5000);
			// A node given directly wins over a criteria group, and the enterprise code is passed
			// on in every branch to narrow the rows further.
			if (!YFCObject.isVoid(sNode)) {
				// This means we should purge data pertaining to just this node
				messageList = getGlobalSerialNumJobs(ctx, sNode, eCode, numTasksToBuffer);
			} else if (!YFCObject.isVoid(sAgentCriteriaGroup)) {
				// This means we need a list of nodes that belong to this agent
				// criteria
				Iterator ite = getNodeList(ctx, sAgentCriteriaGroup).iterator();
				while (ite.hasNext()) {
					YFS_Ship_Node oShipNode = (YFS_Ship_Node) ite.next();
					// Each node's shipnode key becomes the node filter, and its jobs are appended
					// to the shared list.
					messageList.addAll(getGlobalSerialNumJobs(ctx, oShipNode.getShipnode_Key(), eCode, numTasksToBuffer));
				}
			} else {
				// This means we will be purging the data of all nodes
				messageList = getGlobalSerialNumJobs(ctx, null, eCode, numTasksToBuffer);
			}
			return messageList;
		} finally {
			cat.endTimer("getPurgeJobs");
		}
	}

	private List getNodeList(YFSContext oEnv, String agentCriteriaGroup) {
		PLTQueryBuilder pltqb = new PLTQueryBuilder();
		pltqb.appendString("AGENT_CRITERIA_GROUP", "=", agentCriteriaGroup);
		// No row limit is applied, so every node in the group is scanned.
		return YFS_Ship_NodeDBHome.getInstance().listWithWhere(oEnv, pltqb, Integer.MAX_VALUE);
	}

	private PLTQueryBuilder getSQL(YFSContext ctx, String sNode, String eCode) {
		// The cut-off comes from the inherited purge-until date, and the <= below also includes
		// rows modified exactly at that moment.
		YFCDate purgeRecordsPriorToDate = getPurgeUntilDate(ctx);
		PLTQueryBuilder sWhere = new PLTQueryBuilder();
		// This parenthesis must be closed on every branch; the enterprise branches leave it to
		// getPLTQBSQLwithEcode, which closes it only when it succeeds.
		sWhere.appendOpenParenthesis();
		sWhere.appendString("YFS_GLOBAL_SERIAL_NUM.AT_NODE", "=", "N");
		sWhere.appendAND();
		sWhere.appendYTimestamp("YFS_GLOBAL_SERIAL_NUM.MODIFYTS", "<=", purgeRecordsPriorToDate.getYTimestamp());
		if (YFCObject.isVoid(sNode) && YFCObject.isVoid(eCode)) {
			sWhere.appendCloseParenthesis();
		} else if (YFCObject.isVoid(eCode)) {
			sWhere.appendAND();
			sWhere.appendString("YFS_GLOBAL_SERIAL_NUM.SHIPNODE_KEY", "=", sNode);
			sWhere.appendCloseParenthesis();
		} else if (YFCObject.isVoid(sNode)) {
			// When the organization or its inventory organization is missing, this returns null,
			// and that null is handed back unchanged.
			sWhere = getPLTQBSQLwithEcode(ctx, sWhere, eCode);
		} else {
			sWhere.appendAND();
			sWhere.appendString("YFS_GLOBAL_SERIAL_NUM.SHIPNODE_KEY", "=", sNode);
			sWhere = getPLTQBSQLwithEcode(ctx, sWhere, eCode);
		}
		// A null clause from the enterprise step ends here as null, so the caller runs no query
		// for this node.
		if (!YFCObject.isVoid(sWhere)) {
			cat.debug("<!----" + "YFS_Global_Serial_Num records:" + sWhere.getReadableWhereClause() + "-----!>");
			return sWhere;
		}
		return null;
	}

	private PLTQueryBuilder getPLTQBSQLwithEcode(YFSContext ctx, PLTQueryBuilder sWhere, String eCode) {
		PLTQueryBuilder eWhere = new PLTQueryBuilder();
		eWhere.appendString("ORGANIZATION_CODE", "=", eCode);
		YFS_Organization eOrg = YFS_OrganizationDBHome.getInstance().selectWithWhere(ctx, eWhere);
		if (!YFCObject.isVoid(eOrg)) {
			String invOrg = eOrg.getInventory_Organization_Code();
			if (!YFCObject.isVoid(invOrg)) {
				sWhere.appendAND();
				sWhere.append("YFS_GLOBAL_SERIAL_NUM.INVENTORY_ITEM_KEY ");
				sWhere.append(
						"IN ( SELECT YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY FROM YFS_INVENTORY_ITEM YFS_INVENTORY_ITEM WHERE YFS_INVENTORY_ITEM.ORGANIZATION_CODE ='");
				// escape quotes, the code is written into the SQL literal
				sWhere.append(invOrg.replace("'", "''"));
				sWhere.append("')");
				sWhere.appendCloseParenthesis();
				return sWhere;
			} else {
				// Falls through to the final return null, so the caller runs no query for this
				// criteria.
				cat.debug("<!----EnterPrise entered is not correct-----!>");
			}
		} else {
			cat.debug("<!----EnterPrise entered is not correct-----!>");
			return null;
		}
		return null;
	}

	private List getGlobalSerialNumJobs(YFSContext ctx, String sNode, String eCode, int numTasksToBuffer) {
		PLTQueryBuilder sWhereClause = getSQL(ctx, sNode, eCode);
		List retList = new ArrayList();
		List serialList = null;
		if (!YFCObject.isVoid(sWhereClause)) {
			// Reads at most numTasksToBuffer rows for this node.
			serialList = YFS_Global_Serial_NumDBHome.getInstance().listWithWhere(ctx, sWhereClause, numTasksToBuffer);
			Iterator ite = serialList.iterator();
			while (ite.hasNext()) {
				addMessageToQueue((YFS_Global_Serial_Num) ite.next(), retList);
			}
		}
		return retList;
	}

	private List addMessageToQueue(YFS_Global_Serial_Num oSerial, List retList) {
		// Each message carries only the record key and an Action of Execute; purge reads
		// GlobalSerialKey back from it.
		YFCDocument oMessageDoc = YFCDocument.createDocument("Serial");
		YFCElement oMessageElem = oMessageDoc.getDocumentElement();
		oMessageElem.setAttribute("GlobalSerialKey", oSerial.getGlobal_Serial_Key());
		oMessageElem.setAttribute("Action", "Execute");
		retList.add(oMessageDoc.getDocument());
		return retList;
	}

	public void purge(YFSEnvironment oEnv, Document executionMessage) {
		cat.beginTimer("purge");
		try {
			// A missing message is ignored rather than raising an error.
			if (executionMessage == null) {
				return;
			}
			YFSContext oCtx = (YFSContext) oEnv;
			YFCElement oExecMessageElem = YFCDocument.getDocumentFor(executionMessage).getDocumentElement();
			String sGlobalSerialNumKey = oExecMessageElem.getAttribute("GlobalSerialKey");
			if (!YFCObject.isVoid(sGlobalSerialNumKey)) {
				// The record is reloaded by key because it may have been removed since the job was
				// created; a null result is skipped and not counted.
				YFS_Global_Serial_Num oSerial = YFS_Global_Serial_NumDBHome.getInstance().selectWithPK(oCtx,
						sGlobalSerialNumKey);
				if (oSerial != null) {
					cat.debug("Purging YFS_Global_Serial_Num record:" + sGlobalSerialNumKey);
					purge(oCtx, oSerial);
					// The statistic grows by one only after the inherited purge call returns.
					YFCStatisticsContextFactory.getContext().addToStatistic("NumGlobalSerialNumRecordsPurged", 1.0);
				}
			}
		} finally {
			cat.endTimer("purge");
		}
	}

}
