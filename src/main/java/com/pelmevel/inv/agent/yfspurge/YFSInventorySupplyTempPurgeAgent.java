/*
 * Purges rows of the inventory supply temp table in batches keyed by message group id.
 * getPurgeJobs builds one XML job per message group whose newest MODIFYTS is earlier than the
 * purge-until date, limited to the enterprise's items and paged by the last group id already
 * handed out. purge then reads the group id back from each job and removes that group's rows. A
 * job carrying IgnoreLeadDays with a group id skips the date check: it is emitted once, and purge
 * deletes the whole group in one statement. getPendingJobCount reuses the same grouping query
 * without the enterprise filter or a size limit.
 */
package com.pelmevel.inv.agent.yfspurge;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TempDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Temp;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.agent.server.purge.YCPAbstractPurgeAgent;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.statistics.YFCStatisticsContext;
import com.pelmevel.yfc.statistics.YFCStatisticsContextFactory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

public class YFSInventorySupplyTempPurgeAgent extends YCPAbstractPurgeAgent {

	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSInventorySupplyTempPurgeAgent.class);

	public YFSInventorySupplyTempPurgeAgent() {

	}

	/**
	 * Delegates to the three-argument getJobs, ignores what it returns and answers null, so
	 * callers of this overload get no job list.
	 */
	@Override
	public List getJobs(YFSEnvironment oEnv, Document docCriteria)
			throws Exception {

		getJobs(oEnv, docCriteria, null);
		return null;
	}

	@Override
	public List getPurgeJobs(YFSEnvironment env, Document criteria,
			Document lastMessageCreated) {
		cat.beginTimer("getPurgeJobs");

		if (cat.isVerboseEnabled()) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(env)
					+ ":" + YFCLogUtil.toString(criteria) + ":"
					+ YFCLogUtil.toString(lastMessageCreated));
		}
		try {
			List oDocList = null;
			YFCElement oCritElem = YFCDocument.getDocumentFor(criteria)
					.getDocumentElement();
			// Defaults to 5000 when the criteria omit NumRecordsToBuffer; it caps how many group
			// jobs one query returns.
			int iNumTasksToBuffer = oCritElem.getIntAttribute(
					"NumRecordsToBuffer", 5000);
			String sMsgGrpID = oCritElem
					.getAttribute("YantraMessageGroupID");
			boolean ignoreLeadDays = oCritElem
					.getBooleanAttribute("IgnoreLeadDays", false);
			String sLastMsgGrpID = null;
			// Checked only on the first call of a cycle, when there is no previous message: if the
			// enterprise is not its own inventory organization, null is returned and no jobs are
			// made.
			if (lastMessageCreated == null
					&& !isInventoryOrg((YFSContext) env,
							getEnterpriseCode())) {
				return null;
			}
			// With IgnoreLeadDays and a configured group id, the date query is skipped. The first
			// call returns one job for that group, and every later call returns an empty list,
			// which ends the cycle after a single job.
			if (ignoreLeadDays
					&& !YFCCommon.isVoid(sMsgGrpID)) {
				List colRetList = new ArrayList();
				if (lastMessageCreated == null) {

					YFCDocument oDoc = YFCDocument
							.createDocument("InventorySupplyTemp");
					YFCElement root = oDoc.getDocumentElement();
					root.setAttribute("YantraMessageGroupID",
							sMsgGrpID);
					root.setAttribute("IgnoreLeadDays", ignoreLeadDays);
					colRetList.add(oDoc.getDocument());
				}
				return colRetList;
			}
			// Later calls resume after the group id of the last job sent, which feeds the ">"
			// filter in the query.
			if (lastMessageCreated != null) {
				YFCElement oLastMessageElem = YFCDocument
						.getDocumentFor(lastMessageCreated)
						.getDocumentElement();
				if (oLastMessageElem != null) {
					sLastMsgGrpID = oLastMessageElem
							.getAttribute("YantraMessageGroupID");
				}
			}

			// Passing true restricts the search to items of the enterprise code.
			return getYantraMsgGrpIDsToBePurged((YFSContext) env,
					iNumTasksToBuffer, sLastMsgGrpID, true);

		} finally {
			cat.endTimer("getPurgeJobs");
		}
	}

	/**
	 * True when the organization's inventory organization code equals its own code, e.g. org "A"
	 * whose inventory org is "A"; an org pointing at another inventory org gives false.
	 */
	private static boolean isInventoryOrg(YFSContext oEnv, String sOrgCode) {
		if (cat.isVerboseEnabled()) {
			cat.verbose("Parameters:"
					+ YFCLogUtil.toString(oEnv) + ":" + sOrgCode);
		}
		YFS_Organization oOrg = YCPFactory.getInstance().getOrganization(
				oEnv, sOrgCode);
		if (YFCUtils.equals(sOrgCode, oOrg
				.getInventory_Organization_Code())) {
			return true;
		}
		return false;
	}

	private List getYantraMsgGrpIDsToBePurged(YFSContext oEnv,
			int iNumTasksToBuffer, String sLastMsgGrpID, boolean bUseEnterpriseCode) {
		cat.beginTimer("getYantraMsgGrpIDsToBePurged");
		try {
			if (cat.isVerboseEnabled()) {
				cat.verbose("Parameters:"
						+ YFCLogUtil.toString(oEnv) + ":"
						+ iNumTasksToBuffer);
			}
			PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
			qBldr
					.append("SELECT YANTRA_MESSAGE_GROUP_ID, MAX(MODIFYTS) AS MAXTS");
			qBldr.append(" FROM YFS_INVENTORY_SUPPLY_TEMP");
			// The EXISTS subquery ties each temp row to an inventory item; with bUseEnterpriseCode
			// set, that item's ORGANIZATION_CODE must equal the enterprise code, otherwise any
			// matching item qualifies.
			qBldr
					.append(" WHERE EXISTS (SELECT INVENTORY_ITEM_KEY FROM YFS_INVENTORY_ITEM B WHERE ");

			if (bUseEnterpriseCode) {
				qBldr.setCurrentTable(YFS_Inventory_Item
						.getTableCode());
				qBldr.appendString("ORGANIZATION_CODE", "=",
						getEnterpriseCode()).appendAND();
			}
			qBldr.setCurrentTable(YFS_Inventory_Supply_Temp
					.getTableCode());
			qBldr.append(" YFS_INVENTORY_SUPPLY_TEMP.INVENTORY_ITEM_KEY = B.INVENTORY_ITEM_KEY)");

			// Pages by string order: groups at or before the last handed-out id are excluded,
			// matching the ORDER BY below, so the next call picks up where this one stopped.
			if (!YFCCommon.isVoid(sLastMsgGrpID)) {
				qBldr.appendAND().appendString(
						"YANTRA_MESSAGE_GROUP_ID", ">", sLastMsgGrpID);
			}
			qBldr.appendGroupBy("GROUP BY YANTRA_MESSAGE_GROUP_ID");
			qBldr.appendOrderBy(" ORDER BY YANTRA_MESSAGE_GROUP_ID");
			// Computed once before reading rows, so every group is compared to the same cutoff.
			YTimestamp oLeadDate = getPurgeUntilDate(oEnv)
					.getYTimestamp();

			Statement stmt = null;
			List colRetList = new ArrayList();
			try {
				stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,
						YFS_Inventory_Supply_TempDBHome.getInstance())
						.createStatement();
				cat.debug("Executing: " + qBldr.getReadableWhereClause());
				ResultSet rs = stmt.executeQuery(qBldr
						.getReadableWhereClause(true));
				while (rs.next()) {
					YTimestamp oTS = YTimestamp.newTimestamp(
							rs.getTimestamp("MAXTS"));
					// A group qualifies only if its newest MODIFYTS is strictly earlier than the
					// cutoff, so a single recent row holds back the whole group.
					if (oTS.lt(oLeadDate.getYTimestamp())) {
						// Rows are added while the list holds at most iNumTasksToBuffer entries,
						// so with 5000 the list can reach 5001 jobs; further qualifying rows are
						// still read but dropped.
						if (colRetList.size() <= iNumTasksToBuffer) {
							YFCDocument oDoc = YFCDocument
									.createDocument("InventorySupplyTemp");
							YFCElement root = oDoc.getDocumentElement();
							// Surrounding whitespace in the column value is removed before the id
							// goes into the job.
							root
									.setAttribute(
											"YantraMessageGroupID",
											rs
													.getString("YANTRA_MESSAGE_GROUP_ID").trim());
							colRetList.add(oDoc.getDocument());
						}
					}
				}
				rs.close();
			} catch (Exception ex) {
				throw new YFCException(ex);
			} finally {
				YFSDBHome.closeStatement(stmt);
			}

			return colRetList;
		} finally {
			cat.endTimer("getYantraMsgGrpIDsToBePurged");
		}

	}

	@Override
	public void purge(YFSEnvironment env, Document executionMessage) {
		cat.beginTimer("purge");
		if (cat.isVerboseEnabled()) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(env)
					+ ":" + YFCLogUtil.toString(executionMessage));
		}
		YFCElement oExecMessageElem = YFCDocument
				.getDocumentFor(executionMessage).getDocumentElement();
		String sYantraMsgGrpID = oExecMessageElem
				.getAttribute("YantraMessageGroupID");
		boolean ignoreLeadDays = oExecMessageElem
				.getBooleanAttribute("IgnoreLeadDays", false);

		// Jobs built with IgnoreLeadDays delete the whole group with one statement; other jobs
		// load the group's rows and purge them one at a time.
		if (ignoreLeadDays
				&& !YFCCommon.isVoid(sYantraMsgGrpID)) {
			deleteSupplyTemp((YFSContext) env, sYantraMsgGrpID);
		} else {
			List colPurge = getSupplyTemp((YFSContext) env,
					sYantraMsgGrpID.trim());
			YFCStatisticsContext oCtx = YFCStatisticsContextFactory
					.getContext();
			if (colPurge.size() > 0) {
				Iterator i = colPurge.iterator();
				while (i.hasNext()) {
					YFS_Inventory_Supply_Temp oObj = (YFS_Inventory_Supply_Temp) i
							.next();

					String sTableKey = oObj
							.getInventory_Supply_Temp_Key();
					// Each row is reloaded by primary key with a wait-for-lock read, so a row
					// deleted since the list was read comes back null and is skipped without being
					// counted.
					YFS_Inventory_Supply_Temp oDbBase = (YFS_Inventory_Supply_Temp) YFS_Inventory_Supply_TempDBHome
							.getInstance().selectWithPKForUpdWait(
									(YFSContext) env, sTableKey);
					if (oDbBase == null) // Entity does not exist
					{
						continue;
					}
					if (oCtx != null) {
						oCtx.addToStatistic(
								"NumInventorySupplyTempsPurged", 1.0);
					}
					// Hands the locked entity to the inherited purge for removal; the statistic
					// was already incremented by one for it.
					purge((YFSContext) env, (YFCEntity) oDbBase);
				}
			}
		}
		cat.endTimer("purge");
	}

	private static void deleteSupplyTemp(YFSContext oEnv,
			String sYantraMsgGrpID) {
		cat.beginTimer("deleteSupplyTemp");
		if (cat.isVerboseEnabled()) {
			cat.verbose("Parameters:"
					+ YFCLogUtil.toString(oEnv) + ":"
					+ sYantraMsgGrpID);
		}
		PLTQueryBuilder pltQueryBuilder = new PLTQueryBuilder();
		pltQueryBuilder.appendString("YANTRA_MESSAGE_GROUP_ID", "=",
				sYantraMsgGrpID);
		// The number of deleted rows returned by deleteWithWhere is added to the same statistic
		// the row-by-row path uses.
		int iRetVal = YFS_Inventory_Supply_TempDBHome.getInstance()
				.deleteWithWhere(oEnv, pltQueryBuilder);
		YFCStatisticsContext oCtx = YFCStatisticsContextFactory
				.getContext();
		if (oCtx != null) {
			oCtx.addToStatistic("NumInventorySupplyTempsPurged",
					iRetVal);
		}
		cat.endTimer("deleteSupplyTemp");
	}

	private static List getSupplyTemp(YFSContext oEnv,
			String sYantraMsgGrpID) {
		cat.beginTimer("getSupplyTemp");
		if (cat.isVerboseEnabled()) {
			cat.verbose("Parameters:"
					+ YFCLogUtil.toString(oEnv) + ":"
					+ sYantraMsgGrpID);
		}
		PLTQueryBuilder pltQueryBuilder = new PLTQueryBuilder();
		pltQueryBuilder.appendString("YANTRA_MESSAGE_GROUP_ID", "=",
				sYantraMsgGrpID);
		// The timer ends before the list query runs, so the query's time is not included in this
		// timer.
		cat.endTimer("getSupplyTemp");
		// Integer.MAX_VALUE removes the row limit, loading every row of the group.
		return YFS_Inventory_Supply_TempDBHome.getInstance()
				.listWithWhere(oEnv, pltQueryBuilder,
						Integer.MAX_VALUE);
	}

	/**
	 * Counts qualifying groups with no enterprise filter, no paging and no buffer cap, so every
	 * group older than the cutoff is counted, whatever organization owns its items.
	 */
	public long getPendingJobCount(YFSContext ctx, YFCElement elemCriteria) {
		return getYantraMsgGrpIDsToBePurged(ctx, Integer.MAX_VALUE,
				null, false).size();
	}

}
