/*
 * Purges expired resource pool capacity data in two phases. getPurgeJobs queries standard capacity
 * periods, capacity overrides and consumption details past their cutoff dates and turns each row
 * into a one-key "Capacity" message. purge then handles one such message: it re-reads the record,
 * calls PrgCallUE, removes dependent rows or adjusts the parent consumption, counts live or test
 * statistics and deletes the record. Cutoffs come from the database date minus getLeadDays(), with
 * a separate lead-day value for manually created reservations, and getPendingJobCount reuses the
 * same cutoffs.
 */
package com.pelmevel.inv.agent.yfspurge;

import com.pelmevel.inv.business.resourcepool.INVManageCapacityReservation;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Capcty_OverrideDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Consmptn_DtlsDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Dow_CapctyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Std_Capacity_PeriodDBHome;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Consmptn;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Override;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Consmptn_Dtls;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Std_Capacity_Period;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.agent.server.purge.YCPAbstractPurgeAgent;
import com.pelmevel.yfc.date.YDate;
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
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Every phase is wrapped in begin/end timers on the shared static log category.
 */
public class INVCapacityPurgeAgent extends YCPAbstractPurgeAgent {
	private static String className = INVCapacityPurgeAgent.class.getName();
	private static YFCLogCategory cat = YFCLogCategory.instance(className);
	
	/**
	 * Returns true unconditionally, without looking at the environment or the criteria.
	 */
	public boolean isPurgeForNetMarket() {
		return true;
	}

	/**
	 * Only one key attribute is handled per message, checked in a fixed order: standard period,
	 * then override, then consumption detail.
	 */
	public void purge(YFSEnvironment env, Document executionMessage) {
		cat.beginTimer("purge:" + getApiName());
		try {
			YFCElement oExecMessageElem = YFCDocument.getDocumentFor(executionMessage).getDocumentElement();
			YFCEntity o = null;
			String sTableKey = null;

			// The statistics context may be null, so each counter update is guarded.
			YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();

			if (oExecMessageElem.hasAttribute("ResPoolStdCapacityPeriodKey")) {
				sTableKey = oExecMessageElem.getAttribute("ResPoolStdCapacityPeriodKey");
				// read the Std_Capacity_Period record to know if it is
				// purged already
				o = YFS_Res_Pool_Std_Capacity_PeriodDBHome.getInstance().selectWithPK((YFSContext) env, sTableKey);
				// A missing row means an earlier run already deleted it, so a duplicate message
				// ends here; the finally block still closes the timer.
				if (o == null)
					return; // Already purged
				// PrgCallUE gets the table code and key before any child row or the record itself
				// is deleted.
				PrgCallUE((YFSContext) env, YFS_Res_Pool_Std_Capacity_Period.getTableCode(), sTableKey);
				// purge dow capacities
				purgeDowCapacities((YFSContext) env, "RES_POOL_STD_CAPCTY_PERD_KEY", sTableKey);

				// Stats
				if (oCtx != null) {
					// Each purged record adds 1 to either the live or the test counter, chosen by
					// isLiveMode().
					if (isLiveMode())
						oCtx.addToStatistic("NumStdCapacityPeriodsPurged_Live", 1);
					else
						oCtx.addToStatistic("NumStdCapacityPeriodsPurged_Test", 1);
				}
			} else if (oExecMessageElem.hasAttribute("ResPoolCapctyOverrideKey")) {
				// Overrides have no child rows to clear here; after PrgCallUE the record falls
				// through to the final delete.
				sTableKey = oExecMessageElem.getAttribute("ResPoolCapctyOverrideKey");
				// read the Capacity_Override record to know if it is purged
				// already
				o = YFS_Res_Pool_Capcty_OverrideDBHome.getInstance().selectWithPK((YFSContext) env, sTableKey);
				if (o == null)
					return; // Already purged
				PrgCallUE((YFSContext) env, YFS_Res_Pool_Capcty_Override.getTableCode(), sTableKey);

				// Stats
				if (oCtx != null) {
					if (isLiveMode())
						oCtx.addToStatistic("NumCapacityOverridesPurged_Live", 1);
					else
						oCtx.addToStatistic("NumCapacityOverridesPurged_Test", 1);
				}
			} else if (oExecMessageElem.hasAttribute("ResPoolConsmptnDtlsKey")) {
				sTableKey = oExecMessageElem.getAttribute("ResPoolConsmptnDtlsKey");
				// lock the Consmptn_Dtls record so that we know if it is
				// purged already and no user updates happen on this one
				o = YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().selectWithPKForUpd((YFSContext) env, sTableKey);
				if (o == null)
					return; // Already purged
				// The detail was read with selectWithPKForUpd, so it stays locked while the hook
				// runs and the consumption is adjusted.
				PrgCallUE((YFSContext) env, YFS_Res_Pool_Consmptn_Dtls.getTableCode(), sTableKey);
				// Stats
				if (oCtx != null) {
					if (isLiveMode())
						oCtx.addToStatistic("NumConsumptionDetailsPurged_Live", 1);
					else
						oCtx.addToStatistic("NumConsumptionDetailsPurged_Test", 1);
				}

				// adjust Consumption
				YFS_Res_Pool_Capcty_Consmptn oConsumption = ((YFS_Res_Pool_Consmptn_Dtls) o).getResPoolCapctyConsmptn();
				// The consumption is reduced by the detail's negated capacities; for example, a
				// detail holding 4.0 passes -4.0 for the mapped consumption attribute.
				oConsumption = INVManageCapacityReservation.adjustResPoolCapConsumption((YFSContext) env, oConsumption,
						getCapacityConsumptionMap((YFS_Res_Pool_Consmptn_Dtls) o));

				// Adjust Capacity Consumption
				if (oConsumption == null) { // associated capacity consumption
											// for the consmptn dtl purged as
											// well
					if (oCtx != null) {
						if (isLiveMode())
							oCtx.addToStatistic("NumCapacityConsumptionsPurged_Live", 1);
						else
							oCtx.addToStatistic("NumCapacityConsumptionsPurged_Test", 1);
					}
					// A null adjusted consumption ends the method here, so the final purge(env, o)
					// is skipped for this detail.
					return;
				}
			}

			// Now, delete the record from the DB.
			purge(env, o);
		} finally {
			// Runs on every path, including the early returns for already purged rows.
			cat.endTimer("purge:" + getApiName());
		}
	}

	/**
	 * For each capacity attribute the resource pool lists for consumption details, reads the
	 * detail's value and stores its negation under the matching consumption attribute name.
	 */
	private Map getCapacityConsumptionMap(YFS_Res_Pool_Consmptn_Dtls oConsDtls) {
		Map mConsmptnMap = new HashMap();
		YFS_Res_Pool oResPool = oConsDtls.getResPoolCapctyConsmptn().getResourcePool();
		Iterator iter = oResPool.getConsmptnDtlCapacityXMLNames().iterator();
		while (iter.hasNext()) {
			String sConsDtlXMLName = (String) iter.next();
			// The attribute value is cast to Double; a null value is skipped, so the map can be
			// empty.
			Double dCapacity = (Double) oConsDtls.getAttrForXMLName(sConsDtlXMLName);
			if (dCapacity != null)
				mConsmptnMap.put(oResPool.getCapConsXMLNameForConsDtlXMLName(sConsDtlXMLName), new Double(-1
						* dCapacity.doubleValue())); // negated capacity of the
														// consumption detail
		}
		return mConsmptnMap;
	}

	/**
	 * Collects up to NumRecordsToBuffer rows (default 5000) across the three tables and converts
	 * them into purge messages.
	 */
	@SuppressWarnings("unchecked")
	public List getPurgeJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated) {
		cat.beginTimer("getPurgeJobs");
		try {
			if (YFCLogManager.verboseEnabled)
				cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(criteria) + ":"
						+ YFCLogUtil.toString(lastMessageCreated));

			List colPurge = new ArrayList();

			YFCElement oCritElem = YFCDocument.getDocumentFor(criteria).getDocumentElement();
			int iNumTasksToBuffer = oCritElem.getIntAttribute("NumRecordsToBuffer", 5000);
			YFCElement oLastMessageElem = null;

			// A first call, with no previous message, produces jobs only for the "DEFAULT"
			// enterprise; any other enterprise gets null.
			if ((lastMessageCreated == null) && !YFCCommon.equals("DEFAULT", getEnterpriseCode()))
				return null; // nothing to insert for netted ent key
			if (lastMessageCreated != null)
				oLastMessageElem = YFCDocument.getDocumentFor(lastMessageCreated).getDocumentElement();

			// The previous message's key decides which stages run: a period key runs all three, an
			// override key runs the last two, and a detail key runs only the last. A message with
			// none of these keys runs no stage.
			if ((lastMessageCreated == null) || oLastMessageElem.hasAttribute("ResPoolStdCapacityPeriodKey"))
				createStdCapacityPeriodMessages((YFSContext) env, oCritElem, oLastMessageElem, iNumTasksToBuffer
						- colPurge.size(), colPurge);

			// Each stage gets the remaining buffer; for example, if periods fill 4200 of 5000
			// slots, overrides may add at most 800.
			if ((lastMessageCreated == null) || oLastMessageElem.hasAttribute("ResPoolStdCapacityPeriodKey")
					|| oLastMessageElem.hasAttribute("ResPoolCapctyOverrideKey"))
				createCapacityOverrideMessages((YFSContext) env, oCritElem, oLastMessageElem, iNumTasksToBuffer
						- colPurge.size(), colPurge);

			if ((lastMessageCreated == null) || oLastMessageElem.hasAttribute("ResPoolStdCapacityPeriodKey")
					|| oLastMessageElem.hasAttribute("ResPoolCapctyOverrideKey")
					|| oLastMessageElem.hasAttribute("ResPoolConsmptnDtlsKey"))
				createConsumptionDtlsMessages((YFSContext) env, oCritElem, oLastMessageElem, iNumTasksToBuffer
						- colPurge.size(), colPurge);

			List oDocList = null;
			// An empty result returns null rather than an empty list.
			if (colPurge.size() > 0) {
				oDocList = new ArrayList(colPurge.size());
				for (Iterator i = colPurge.iterator(); i.hasNext();) {
					// Create message from ids
					YFCDocument oDoc = YFCDocument.createDocument("Capacity");
					YFCElement root = oDoc.getDocumentElement();
					Object oObj = i.next();
					// The type checks decide the single key attribute, matching the attribute
					// checks in purge; an object of any other type yields a document with no key.
					if (YFS_Res_Pool_Std_Capacity_Period.class.isInstance(oObj))
						root.setAttribute("ResPoolStdCapacityPeriodKey", ((YFS_Res_Pool_Std_Capacity_Period) oObj)
								.getRes_Pool_Std_Capacity_Period_Key());
					else if (YFS_Res_Pool_Capcty_Override.class.isInstance(oObj))
						root.setAttribute("ResPoolCapctyOverrideKey", ((YFS_Res_Pool_Capcty_Override) oObj)
								.getRes_Pool_Capcty_Override_Key());
					else if (YFS_Res_Pool_Consmptn_Dtls.class.isInstance(oObj))
						root.setAttribute("ResPoolConsmptnDtlsKey", ((YFS_Res_Pool_Consmptn_Dtls) oObj)
								.getRes_Pool_Consmptn_Dtls_Key());
					oDocList.add(oDoc.getDocument());
				}
			}
			return oDocList;
		} finally {
			cat.endTimer("getPurgeJobs");
		}
	}

	/**
	 * The cutoff is the database date minus getLeadDays(); for example, 30 lead days selects
	 * periods that ended 30 or more days before that date.
	 */
	private void createStdCapacityPeriodMessages(YFSContext oEnv, YFCElement oCritElem, YFCElement oLastMessageElem,
			int iNumTasksToBuffer, List oList) {
		cat.beginTimer("createStdCapacityPeriodMessages");
		try {

			YDate oLeadDate = YDate.newDate(oEnv.getDBDate().getYDate(), -1 * getLeadDays());
			PLTQueryBuilder bldr = getResPoolStdCapctyPeriodWC(oLeadDate);

			YFS_Res_Pool_Std_Capacity_PeriodDBHome.getInstance().listWithWhere(oEnv, bldr, oList, iNumTasksToBuffer);
		} finally {
			cat.endTimer("createStdCapacityPeriodMessages");
		}
	}

	/**
	 * Ordering by primary key keeps successive batches in a stable order.
	 */
	PLTQueryBuilder getResPoolStdCapctyPeriodWC(YDate oLeadDate) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Res_Pool_Std_Capacity_PeriodDBHome.getInstance());
		bldr.appendYDate("EFFECTIVE_TO_DATE", "<=", oLeadDate);
		bldr.appendOrderBy("RES_POOL_STD_CAPCTY_PERD_KEY");
		return bldr;
	}

	private void createCapacityOverrideMessages(YFSContext oEnv, YFCElement oCritElem, YFCElement oLastMessageElem,
			int iNumTasksToBuffer, List oList) {
		cat.beginTimer("createCapacityOverrideMessages");
		try {
			YDate oLeadDate = YDate.newDate(oEnv.getDBDate().getYDate(), -1 * getLeadDays());
			PLTQueryBuilder bldr = getResPoolCapctyOverrideWC(oLeadDate);

			YFS_Res_Pool_Capcty_OverrideDBHome.getInstance().listWithWhere(oEnv, bldr, oList, iNumTasksToBuffer);
		} finally {
			cat.endTimer("createCapacityOverrideMessages");
		}
	}

	/**
	 * Overrides are selected by their CAPACITY_DATE against the same cutoff as periods.
	 */
	PLTQueryBuilder getResPoolCapctyOverrideWC(YDate oLeadDate) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Res_Pool_Capcty_OverrideDBHome.getInstance());
		bldr.appendYDate("CAPACITY_DATE", "<=", oLeadDate);
		bldr.appendOrderBy("RES_POOL_CAPCTY_OVERRIDE_KEY");
		return bldr;
	}

	private void createConsumptionDtlsMessages(YFSContext oEnv, YFCElement oCritElem, YFCElement oLastMessageElem,
			int iNumTasksToBuffer, List oList) {
		cat.beginTimer("createConsumptionDtlsMessages");
		try {
			// Rows are appended to oList, capped at the remaining buffer size passed in.
			PLTQueryBuilder qBldr = getConsumptionDtlsWhereClause(oEnv, oCritElem);

			YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().listWithWhere(oEnv, qBldr, oList, iNumTasksToBuffer);
		} finally {
			cat.endTimer("createConsumptionDtlsMessages");
		}
	}

	private PLTQueryBuilder getConsumptionDtlsWhereClause(YFSContext oEnv, YFCElement oCritElem) {
		// Manual reservations use their own lead days from the criteria, read without a default
		// value.
		int iManualResPurgeLeadDay = oCritElem.getIntAttribute("ManualReservationPurgeLeadDays");
		YDate oLeadDate = YDate.newDate(oEnv.getDBDate().getYDate(), -1 * getLeadDays());
		YDate oManualResLeadDate = YDate.newDate(oEnv.getDBDate().getYDate(), -1 * iManualResPurgeLeadDay);

		PLTQueryBuilder qBldr = getResPoolConsmptnDtlWC(oEnv, oLeadDate, oManualResLeadDate);
		return qBldr;
	}

	/**
	 * Builds three OR'd groups: non-manual details whose consumption date is on or before the lead
	 * cutoff, manual details whose consumption date is on or before the manual cutoff, and details
	 * with a reservation id whose reservation expiration is on or before the current database
	 * date.
	 */
	PLTQueryBuilder getResPoolConsmptnDtlWC(YFSContext oEnv, YDate oLeadDate, YDate oManualResLeadDate) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance());
		qBldr.appendOpenParenthesis();

		qBldr.append("MANUALLY_CREATED_RESERVATION = 'N'");
		qBldr.append(" AND EXISTS ( SELECT 'CONST' FROM YFS_RES_POOL_CAPCTY_CONSMPTN");
		qBldr.append(" WHERE ");
		// Switches date-column resolution to the consumption table for the EXISTS subqueries; the
		// setting still holds for the second subquery.
		qBldr.setCurrentTable(YFS_Res_Pool_Capcty_Consmptn.getTableCode());
		qBldr.appendYDate("CONSUMPTION_DATE", "<=", oLeadDate);
		qBldr
				.append(" AND YFS_RES_POOL_CONSMPTN_DTLS.RES_POOL_CAPCTY_CONSMPTN_KEY = YFS_RES_POOL_CAPCTY_CONSMPTN.RES_POOL_CAPCTY_CONSMPTN_KEY)");
		// Each ") OR (" closes one group and opens the next, so the outer open and close
		// parentheses enclose all three.
		qBldr.append(" ) OR (");
		qBldr.append(" MANUALLY_CREATED_RESERVATION = 'Y'");
		qBldr.append(" AND EXISTS ( SELECT 'CONST' FROM YFS_RES_POOL_CAPCTY_CONSMPTN");
		qBldr.append(" WHERE ");
		qBldr.appendYDate("CONSUMPTION_DATE", "<=", oManualResLeadDate);
		qBldr
				.append(" AND YFS_RES_POOL_CONSMPTN_DTLS.RES_POOL_CAPCTY_CONSMPTN_KEY = YFS_RES_POOL_CAPCTY_CONSMPTN.RES_POOL_CAPCTY_CONSMPTN_KEY)");
		qBldr.append(" ) OR (");
		// Rows whose RESERVATION_ID is a single space are left out of the third group.
		qBldr.append(" RESERVATION_ID <> ' ' ");
		qBldr.appendAND();
		// Switches back so RESERVATION_EXPIRATION_DATE is qualified against the details table.
		qBldr.setCurrentTable(YFS_Res_Pool_Consmptn_Dtls.getTableCode());
		qBldr.appendYDate("RESERVATION_EXPIRATION_DATE", "<=", oEnv.getDBDate());
		qBldr.appendCloseParenthesis();
		return qBldr;
	}

	/**
	 * Loads every day-of-week capacity row whose given column matches the master key, with no row
	 * limit, and purges them as one list.
	 */
	@SuppressWarnings("unchecked")
	private void purgeDowCapacities(YFSContext oEnv, String sColName, String sMasterKey) {
		cat.beginTimer("purgeDowCapacities");
		if (YFCLogManager.verboseEnabled)
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sColName + ":" + sMasterKey);
		// Retrieve ALL child records
		List colobjChildPurg = YFS_Res_Pool_Dow_CapctyDBHome.getInstance().listWithWhere(oEnv,
				getMasterClausePS(sColName, sMasterKey), Integer.MAX_VALUE);
		purge(oEnv, colobjChildPurg);
		cat.endTimer("purgeDowCapacities");
	}

	/**
	 * Sums the row counts of all three tables with no buffer limit, using the same cutoffs as
	 * getPurgeJobs.
	 */
	public long getPendingJobCount(YFSContext ctx, YFCElement elemCriteria) {
		cat.beginTimer("getPendingJobCount");
		long lRetVal = 0;
		YDate oLeadDate = YDate.newDate(ctx.getDBDate().getYDate(), -1 * getLeadDays());

		lRetVal += YFS_Res_Pool_Std_Capacity_PeriodDBHome.getInstance().countWithWhere(ctx,
				getWhereClauseEffectiveToDate(oLeadDate));
		lRetVal += YFS_Res_Pool_Capcty_OverrideDBHome.getInstance().countWithWhere(ctx,
				getWhereClauseCapacityDate(oLeadDate));
		// Reuses the job query's where clause, so the count matches the rows getPurgeJobs would
		// select.
		lRetVal += YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().countWithWhere(ctx,
				getConsumptionDtlsWhereClause(ctx, elemCriteria));

		cat.endTimer("getPendingJobCount");
		return lRetVal;
	}

	/**
	 * The column name is looked up from the "EffectiveEndDate" attribute instead of being written
	 * literally.
	 */
	private PLTQueryBuilder getWhereClauseEffectiveToDate(YDate oLeadDate) {
		return new PLTQueryBuilder(YFS_Res_Pool_Std_Capacity_PeriodDBHome.getInstance()).appendYDate(
				YFS_Res_Pool_Std_Capacity_PeriodDBHome.getInstance()
						.getAttribute("EffectiveEndDate").getColumnName(), "<=", oLeadDate);
	}

	/**
	 * The column name comes from the override table's "Date" attribute.
	 */
	private PLTQueryBuilder getWhereClauseCapacityDate(YDate oLeadDate) {
		return new PLTQueryBuilder(YFS_Res_Pool_Capcty_OverrideDBHome.getInstance()).appendYDate(
				YFS_Res_Pool_Capcty_OverrideDBHome.getInstance().getAttribute(
						"Date").getColumnName(), "<=", oLeadDate);
	}
}
