package com.pelmevel.inv.agent.yfspurge;

import com.pelmevel.shared.dbclasses.YFS_Inventory_AuditDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Audit;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.agent.server.purge.YCPAbstractPurgeAgent;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.statistics.YFCStatisticsContext;
import com.pelmevel.yfc.statistics.YFCStatisticsContextFactory;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Purge agent for YFS_INVENTORY_AUDIT. The whole job runs as a single message per enterprise: in
 * live mode it is a set-based DELETE, and in test mode the rows are only logged.
 */
public class YFSInventoryAuditPurgeAgent extends YCPAbstractPurgeAgent {
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryAuditPurgeAgent.class);

	/**
	 * This method purges the records described by the execution message. In live
	 * mode the records are deleted from the system. When running in test mode the
	 * agents do not delete records but log the data that would have been otherwise
	 * deleted from the system.
	 * 
	 */
	public void purge(YFSEnvironment env, Document executionMessage) {
		cat.beginTimer("purge");
		if (YFCLogManager.verboseEnabled)
			cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(executionMessage));

		YFCElement oExecMessageElem = YFCDocument.getDocumentFor(executionMessage).getDocumentElement();

		// Messages without PurgeUntilDate are ignored. The filter in getInventoryAuditWC needs
		// this date.
		if (oExecMessageElem.hasAttribute("PurgeUntilDate")) {
			YTimestamp tsPurgeTillDate = oExecMessageElem.getYTimestampAttribute("PurgeUntilDate");
			int iNumTasksToBuffer = oExecMessageElem.getIntAttribute("NumRecordsToBuffer");
			String sOrgCode = oExecMessageElem.getAttribute("OrganizationCode");

			PLTQueryBuilder bldr = getInventoryAuditWC(tsPurgeTillDate, sOrgCode);

			YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();

			if (isLiveMode())
				performDelete((YFSContext) env, bldr, oCtx, iNumTasksToBuffer);
			else
				performTestMode((YFSContext) env, bldr, oCtx, iNumTasksToBuffer);
		}

		// This timer is not in a finally block, so an exception from the delete leaves it running.
		cat.endTimer("purge");
	}

	/**
	 * The where clause is built from the message values rather than from the agent's enterprise,
	 * so purge uses the cutoff that was fixed when the job was created.
	 */
	PLTQueryBuilder getInventoryAuditWC(YTimestamp tsPurgeTillDate, String sOrgCode) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_AuditDBHome.getInstance());
		qBldr.appendString("ORGANIZATION_CODE", "=", sOrgCode);
		qBldr.appendAND().appendYTimestamp("MODIFYTS", "<", tsPurgeTillDate);
		return qBldr;
	}

	private void performDelete(YFSContext oEnv, PLTQueryBuilder bldr, YFCStatisticsContext oCtx,
			int iNumTasksToBuffer) {
		cat.beginTimer("performDelete");

		StringBuffer sqlStmnt = new StringBuffer();
		sqlStmnt.append("DELETE FROM YFS_INVENTORY_AUDIT ");

		// batch size is limited through ROWNUM for DB type 1 only
		if ((iNumTasksToBuffer > 0) && (oEnv.getDBType() == 1))
			bldr.appendAND().appendInteger("ROWNUM", "<=", iNumTasksToBuffer);

		// The true argument is passed so the clause text can be used as executable SQL after
		// DELETE FROM.
		sqlStmnt.append(bldr.getReadableWhereClause(true));

		int iNumRecPurged = 0;
		Statement stmt = null;
		try {
			cat.sqldebug("Executing SQL: " + sqlStmnt.toString());
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, YFS_Inventory_AuditDBHome.getInstance())
					.createStatement();
			iNumRecPurged = stmt.executeUpdate(sqlStmnt.toString());
		} catch (SQLException ex) {
			throw new YFCException(ex);
		} finally {
			YFSDBHome.closeStatement(stmt);
			cat.endTimer("performDelete");
		}

		if (oCtx != null)
			oCtx.addToStatistic("NumInventoryAuditsPurged_Live", iNumRecPurged);
	}

	/**
	 * This method does not delete but logs the data that is going to be purged from
	 * the system upon the execution message being delivered.
	 */
	private void performTestMode(YFSContext oEnv, PLTQueryBuilder bldr, YFCStatisticsContext oCtx,
			int iNumTasksToBuffer) {
		cat.beginTimer("performTestMode");

		// In test mode there is no NumRecordsToBuffer limit, so every matching row is loaded and
		// logged in a single message.
		List colAuditList = YFS_Inventory_AuditDBHome.getInstance().listWithWhere(oEnv, bldr, Integer.MAX_VALUE);

		if (colAuditList.size() > 0) {
			YFCElement oMsgToLog = getMessageToLog(colAuditList);
			logPurgeData(oMsgToLog);

			if (oCtx != null)
				oCtx.addToStatistic("NumInventoryAuditsPurged_Test", colAuditList.size());
		}

		cat.endTimer("performTestMode");
	}

	private YFCElement getMessageToLog(List colAuditList) {
		YFCDocument oDoc = YFCDocument.createDocument("Purges");
		YFCElement eRoot = oDoc.getDocumentElement();

		Iterator i = colAuditList.iterator();
		while (i.hasNext()) {
			YFS_Inventory_Audit oIA = (YFS_Inventory_Audit) i.next();
			YFCElement oXML = oIA.getXML(oDoc, null, "Purge");
			oXML.setAttribute("TableName", YFS_Inventory_Audit.getTableCode());
			eRoot.appendChild(oXML);
		}
		return eRoot;
	}

	/**
	 * This method does the following:
	 * 
	 * <li>On the first run, when the enterprise is an inventory organization and
	 * has YFS_Inventory_Audit records prior to the purge until date, creates one
	 * execution message carrying the organization, the purge until date and the
	 * number of records to buffer.</li>
	 * <li>In live mode a further message is created as long as the last message
	 * carried a purge until date and such records still exist.</li>
	 */
	public List getPurgeJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated) {
		cat.beginTimer("getPurgeJobs");
		try {
			if (YFCLogManager.verboseEnabled)
				cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(criteria) + ":"
						+ YFCLogUtil.toString(lastMessageCreated));

			List oDocList = null;

			YFCElement oCritElem = YFCDocument.getDocumentFor(criteria).getDocumentElement();

			int iNumTasksToBuffer = oCritElem.getIntAttribute("NumRecordsToBuffer", 5000);

			YFCElement oLastMessageElem = null;

			// On the first call, a null result means no jobs when the enterprise is not its own
			// inventory organization. Audit rows are keyed by the inventory organization code.
			if ((lastMessageCreated == null) && !isInventoryOrg((YFSContext) env, getEnterpriseCode()))
				return null;

			if (lastMessageCreated != null)
				oLastMessageElem = YFCDocument.getDocumentFor(lastMessageCreated).getDocumentElement();

			// In live mode the agent keeps issuing messages until no row older than the cutoff is
			// left. Each message deletes up to NumRecordsToBuffer rows on DB type 1. In test mode
			// only the first message is created.
			if ((lastMessageCreated == null)
					|| (oLastMessageElem.hasAttribute("PurgeUntilDate") && isLiveMode())) {
				YTimestamp tsPurgeTillDate = getPurgeUntilDate((YFSContext) env).getYTimestamp();
				PLTQueryBuilder qBldr = getInventoryAuditWC(tsPurgeTillDate);
				// Reading one row is enough to decide whether any work remains.
				List colAuditList = YFS_Inventory_AuditDBHome.getInstance().listWithWhere((YFSContext) env, qBldr, 1);

				if (colAuditList.size() > 0) {
					oDocList = new ArrayList(1);

					YFCDocument oDoc = YFCDocument.createDocument("Inventory");
					YFCElement root = oDoc.getDocumentElement();

					root.setAttribute("OrganizationCode", getEnterpriseCode());
					root.setAttribute("PurgeUntilDate", tsPurgeTillDate);
					root.setAttribute("NumRecordsToBuffer", iNumTasksToBuffer);
					oDocList.add(oDoc.getDocument());
				}
			}
			return oDocList;
		} finally {
			cat.endTimer("getPurgeJobs");
		}
	}

	/**
	 * This overload filters on the agent's enterprise code instead of a code taken from a message.
	 */
	PLTQueryBuilder getInventoryAuditWC(YTimestamp tsPurgeTillDate) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_AuditDBHome.getInstance());
		qBldr.appendString("ORGANIZATION_CODE", "=", getEnterpriseCode());
		qBldr.appendAND().appendYTimestamp("MODIFYTS", "<", tsPurgeTillDate);
		return qBldr;
	}

	/**
	 * Signify whether the passed in organization is an Inventory Organization.
	 * 
	 */
	private static boolean isInventoryOrg(YFSContext oEnv, String sOrgCode) {
		cat.beginTimer("isInventoryOrg");

		if (YFCLogManager.verboseEnabled)
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sOrgCode);

		try {
			YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, sOrgCode);
			// The organization counts as an inventory organization only when its inventory
			// organization code equals its own code. If no row exists for sOrgCode, oOrg is null
			// and this line throws.
			if (!YFCUtils.equals(sOrgCode, oOrg.getInventory_Organization_Code()))
				return false;

			return true;
		} finally {
			cat.endTimer("isInventoryOrg");
		}
	}

	/**
	 * This method returns the number of job entries that currently needs to be
	 * executed based on the specified criteria.
	 * 
	 */
	public long getPendingJobCount(YFSContext ctx, YFCElement elemCriteria) {
		cat.beginTimer("getPendingJobCount");

		long lRetVal = 0;

		YFCDate purgetillDate = getPurgeUntilDate(ctx);
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_AuditDBHome.getInstance());
		// The count does not filter on organization, so it covers all organizations and ignores
		// elemCriteria.
		qBldr.appendYTimestamp("MODIFYTS", "<", purgetillDate.getYTimestamp());
		cat.debug("Where Clause:" + qBldr.getReadableWhereClause());
		lRetVal = YFS_Inventory_AuditDBHome.getInstance().countWithWhere(ctx, qBldr);

		cat.endTimer("getPendingJobCount");

		return lRetVal;
	}

}
