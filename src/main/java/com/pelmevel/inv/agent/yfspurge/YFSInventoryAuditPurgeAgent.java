/*
 * Purges one organization's inventory audit rows last modified before the purge-until date, in
 * bulk rather than row by row. getPurgeJobs checks whether any such row exists and, if so, emits a
 * single Inventory message with the organization code, cut-off timestamp and buffer size. purge
 * reads those values back and, in live mode, deletes matching rows with one SQL DELETE, or in test
 * mode lists and logs them. A first call goes ahead only when the enterprise is its own inventory
 * organization, and later calls build a new message only in live mode, so live runs keep yielding
 * messages while rows remain. getPendingJobCount counts old rows without an organization filter.
 */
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
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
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

public class YFSInventoryAuditPurgeAgent extends YCPAbstractPurgeAgent {
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryAuditPurgeAgent.class);

	public void purge(YFSEnvironment env, Document executionMessage) {
		cat.beginTimer("purge");
		if (cat.isVerboseEnabled())
			cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(executionMessage));

		YFCElement oExecMessageElem = YFCDocument.getDocumentFor(executionMessage).getDocumentElement();

		// A message without PurgeUntilDate makes purge do nothing.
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
		cat.endTimer("purge");
	}

	/**
	 * Same filter as the one-argument overload, but the organization comes from the message
	 * instead of the agent's enterprise; the cut-off is strict, so a row modified exactly at it
	 * stays.
	 */
	PLTQueryBuilder getInventoryAuditWC(YTimestamp tsPurgeTillDate, String sOrgCode) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_AuditDBHome.getInstance());
		qBldr.appendString("ORGANIZATION_CODE", "=", sOrgCode);
		qBldr.appendAND().appendYTimestamp("MODIFYTS", "<", tsPurgeTillDate);
		return qBldr;
	}

	private void performDelete(YFSContext oEnv, PLTQueryBuilder bldr, YFCStatisticsContext oCtx, int iNumTasksToBuffer) {
		cat.beginTimer("performDelete");

		StringBuffer sqlStmnt = new StringBuffer();
		sqlStmnt.append("DELETE FROM YFS_INVENTORY_AUDIT ");
		// Only DB types 1 and 3 get a row cap; for other types, or a buffer of zero or less, the
		// DELETE removes every matching row at once.
		if ((iNumTasksToBuffer > 0) && (oEnv.getDBType((YFCEntityDBHome) YFS_Inventory_AuditDBHome.getInstance()) == 1)) {
			// With a buffer of 5000 the filter gains AND ROWNUM <= 5000.
			bldr.appendAND().appendInteger("ROWNUM", "<=", iNumTasksToBuffer);
			sqlStmnt.append(bldr.getReadableWhereClause(true));
		} else if ((iNumTasksToBuffer > 0)
				&& (oEnv.getDBType((YFCEntityDBHome) YFS_Inventory_AuditDBHome.getInstance()) == 3)) {
			// Here the cap sits inside a key subquery: DELETE ... WHERE INVENTORY_AUDIT_KEY IN
			// (SELECT INVENTORY_AUDIT_KEY FROM YFS_INVENTORY_AUDIT <filter> FETCH FIRST 5000 ROWS
			// ONLY).
			bldr.append(" FETCH FIRST " + iNumTasksToBuffer + " ROWS ONLY ");
			sqlStmnt.append(" WHERE INVENTORY_AUDIT_KEY IN ( SELECT INVENTORY_AUDIT_KEY FROM YFS_INVENTORY_AUDIT ");
			sqlStmnt.append(bldr.getReadableWhereClause(true));
			sqlStmnt.append(" ) ");
		} else
			sqlStmnt.append(bldr.getReadableWhereClause(true));
		int iNumRecPurged = 0;
		Statement stmt = null;
		try {
			cat.sqldebug("Executing SQL: " + sqlStmnt.toString());
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, (YFCEntityDBHome) YFS_Inventory_AuditDBHome.getInstance())
					.createStatement();
			// executeUpdate returns the number of deleted rows, which feeds the live statistic.
			iNumRecPurged = stmt.executeUpdate(sqlStmnt.toString());
		} catch (SQLException ex) {
			// SQL errors surface as YFCException; the statement is closed and the timer stopped
			// either way, but no statistic is added.
			throw new YFCException(ex);
		} finally {
			YFSDBHome.closeStatement(stmt);
			cat.endTimer("performDelete");
		}
		if (oCtx != null)
			oCtx.addToStatistic("NumInventoryAuditsPurged_Live", iNumRecPurged);
	}

	private void performTestMode(YFSContext oEnv, PLTQueryBuilder bldr, YFCStatisticsContext oCtx, int iNumTasksToBuffer) {
		cat.beginTimer("performTestMode");
		@SuppressWarnings("unchecked")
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
		@SuppressWarnings("unchecked")
		Iterator auditIterator = colAuditList.iterator();

		while (auditIterator.hasNext()) {
			YFS_Inventory_Audit oIA = (YFS_Inventory_Audit) auditIterator.next();
			// Each row becomes a Purge element tagged with the table code, and all of them go
			// under one Purges root.
			YFCElement oXML = oIA.getXML(oDoc, null, "Purge");
			oXML.setAttribute("TableName", YFS_Inventory_Audit.getTableCode());
			eRoot.appendChild(oXML);
		}
		return eRoot;
	}

	public List getPurgeJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated) {
		cat.beginTimer("getPurgeJobs");
		try {
			if (cat.isVerboseEnabled())
				cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(criteria) + ":"
						+ YFCLogUtil.toString(lastMessageCreated));

			@SuppressWarnings("unchecked")
			List oDocList = null;

			YFCElement oCritElem = YFCDocument.getDocumentFor(criteria).getDocumentElement();
			int iNumTasksToBuffer = oCritElem.getIntAttribute("NumRecordsToBuffer", 5000);

			YFCElement oLastMessageElem = null;

			// On the first call, an enterprise whose inventory organization is a different
			// organization gets no jobs; null is returned, not an empty list.
			if ((lastMessageCreated == null) && (!isInventoryOrg((YFSContext) env, getEnterpriseCode())))
				return null;
			if (lastMessageCreated != null) {
				oLastMessageElem = YFCDocument.getDocumentFor(lastMessageCreated).getDocumentElement();
			}
			// A message is built on the first call, or after a message that carried PurgeUntilDate
			// while in live mode; otherwise oDocList stays null. The cut-off is recomputed each
			// time.
			if ((lastMessageCreated == null)
					|| ((oLastMessageElem.hasAttribute("PurgeUntilDate")) && (isLiveMode()))) {
				YTimestamp tsPurgeTillDate = getPurgeUntilDate((YFSContext) env).getYTimestamp();

				PLTQueryBuilder qBldr = getInventoryAuditWC(tsPurgeTillDate);
				@SuppressWarnings("unchecked")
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
	 * Filters by the agent's enterprise code; used to build jobs before any message exists.
	 */
	PLTQueryBuilder getInventoryAuditWC(YTimestamp tsPurgeTillDate) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_AuditDBHome.getInstance());
		qBldr.appendString("ORGANIZATION_CODE", "=", getEnterpriseCode());
		qBldr.appendAND().appendYTimestamp("MODIFYTS", "<", tsPurgeTillDate);
		return qBldr;
	}

	private static boolean isInventoryOrg(YFSContext oEnv, String sOrgCode) {
		cat.beginTimer("isInventoryOrg");
		if (cat.isVerboseEnabled())
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sOrgCode);
		try {
			YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, sOrgCode);
			// True only when the organization names itself as its own inventory organization.
			if (!YFCUtils.equals(sOrgCode, oOrg.getInventory_Organization_Code()))
				return false;
			return true;
		} finally {
			cat.endTimer("isInventoryOrg");
		}
	}

	public long getPendingJobCount(YFSContext ctx, YFCElement elemCriteria) {
		cat.beginTimer("getPendingJobCount");
		long lRetVal = 0;
		YFCDate purgetillDate = getPurgeUntilDate(ctx);

		PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_AuditDBHome.getInstance());
		// No organization filter: the count covers every organization's rows older than the
		// cut-off, so it can exceed what this agent's messages purge.
		qBldr.appendYTimestamp("MODIFYTS", "<", purgetillDate.getYTimestamp());

		cat.debug("Where Clause:" + qBldr.getReadableWhereClause());

		lRetVal = YFS_Inventory_AuditDBHome.getInstance().countWithWhere(ctx, qBldr);
		cat.endTimer("getPendingJobCount");

		return lRetVal;
	}
}
