package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Addnl;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSEntityDBHome;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YFSAvailabilityManagerImpl 
														implements 	YFSAvailabilityManager, 
																			YFSDatabaseTypes, 
																			YFSConsts, 
																			YFSAPILiterals, 
																			YFSErrors, 
																			YFSTransactionEvents, 
																			YFSRulesDefn, 
																			INVRuleDefn{

	private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);

	private List readDemandUnionSummarizedDemandAddnl(	YFSContext 			oEnv,
																											Object 				sDemandWhereClause,
																											Object 				sDemandAddnlWhereClauseInput,
																											String 				sOrderByClause,
																											String 				sQtyConditionInDemandWhereClause,
																											long maxRecords) {

		cat.beginTimer("readDemandUnionSummarizedDemandAddnl");

		if (cat.isVerboseEnabled())
			if (sDemandWhereClause instanceof String)
				cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sDemandWhereClause + ":"
						+ sDemandAddnlWhereClauseInput + ":" + sOrderByClause + ":"
						+ sQtyConditionInDemandWhereClause);
			else
				cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
						+ ((PLTQueryBuilder) sDemandWhereClause).getReadableWhereClause() + ":"
						+ ((PLTQueryBuilder) sDemandAddnlWhereClauseInput).getReadableWhereClause() + ":"
						+ sOrderByClause + ":" + sQtyConditionInDemandWhereClause);

		String sDemandAddnlWhereClause = "";

		if (sDemandAddnlWhereClauseInput instanceof String) {
			// The addnl where clause is written against the demand table code, so the code is
			// swapped here. A PLTQueryBuilder input is appended as given, with no swap.
			sDemandAddnlWhereClause = YFCUtils.replace((String) sDemandAddnlWhereClauseInput, YFS_Inventory_Demand
					.getTableCode(), YFS_Inventory_Demand_Addnl.getTableCode());
		}

		List colTotalDemandList = new ArrayList();

		PLTQueryBuilder selectDemand = new PLTQueryBuilder(false);
		StringBuffer select = new StringBuffer();
		if (sDemandWhereClause instanceof String) {
			select.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER
					+ " 'DEMAND' AS ENTITY, "
					+ "INVENTORY_DEMAND_KEY AS INVENTORY_DEMAND_KEY, "
					+ "QUANTITY, INVENTORY_ITEM_KEY, "
					+ "INVENTORY_TAG_KEY, DEMAND_TYPE, "
					+ "OWNER_KEY, SHIPNODE_KEY, "
					+ "SEGMENT, SEGMENT_TYPE, "
					+ "DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, "
					+ "DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
			select.append(" FROM YFS_INVENTORY_DEMAND");
			select.append(" " + sDemandWhereClause);
			select.append(" UNION");
			// SUM(QUANTITY) sits beside plain columns, so the addnl where clause has to supply a
			// GROUP BY over them for the SQL to be valid. This applies to both branches.
			select.append(" SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER
					+ " 'DEMAND_ADDNL' AS ENTITY, "
					+ "'DEMAND_ADDNL_KEY' AS INVENTORY_DEMAND_KEY, SUM(QUANTITY) QUANTITY,"
					+ " INVENTORY_ITEM_KEY, "
					+ "INVENTORY_TAG_KEY, DEMAND_TYPE, "
					+ "OWNER_KEY, SHIPNODE_KEY, "
					+ "SEGMENT, SEGMENT_TYPE, "
					+ "DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, "
					+ "DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
			select.append(" FROM YFS_INVENTORY_DEMAND_ADDNL");
			select.append(" " + sDemandAddnlWhereClause);
			if (!YFCCommon.isVoid(sOrderByClause)) {
				// An ORDER BY placed after the second SELECT sorts the whole UNION result.
				select.append(" "+sOrderByClause);
			}
		} else if (sDemandWhereClause instanceof PLTQueryBuilder) {
			selectDemand.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER
					+ " 'DEMAND' AS ENTITY, "
					+ "INVENTORY_DEMAND_KEY AS INVENTORY_DEMAND_KEY, "
					+ "QUANTITY, INVENTORY_ITEM_KEY, "
					+ "INVENTORY_TAG_KEY, DEMAND_TYPE, "
					+ "OWNER_KEY, SHIPNODE_KEY, "
					+ "SEGMENT, SEGMENT_TYPE, "
					+ "DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, "
					+ "DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
			selectDemand.append(" FROM YFS_INVENTORY_DEMAND");
			selectDemand.appendQueryBuilder((PLTQueryBuilder) sDemandWhereClause);
			selectDemand.append(" UNION");
			selectDemand.append(" SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER
					+ " 'DEMAND_ADDNL' AS ENTITY, "
					+ "'DEMAND_ADDNL_KEY' AS INVENTORY_DEMAND_KEY, SUM(QUANTITY) QUANTITY,"
					+ " INVENTORY_ITEM_KEY, "
					+ "INVENTORY_TAG_KEY, DEMAND_TYPE, "
					+ "OWNER_KEY, SHIPNODE_KEY, "
					+ "SEGMENT, SEGMENT_TYPE, "
					+ "DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, "
					+ "DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
			selectDemand.append(" FROM YFS_INVENTORY_DEMAND_ADDNL");
			selectDemand.appendQueryBuilder((PLTQueryBuilder) sDemandAddnlWhereClauseInput);
			if (!YFCCommon.isVoid(sOrderByClause)) {
				selectDemand.appendOrderBy(sOrderByClause);
			}
		}

		Statement stmt = null;

		// Save the current state of isolation level
		Object level = oEnv.getIsolationLevelState();

		try 
		{

			// Set the Isolation Level to Uncommited
			YFS_Inventory_DemandDBHome.getInstance();
			// Uncommitted reads are set here. The saved level is restored in finally even when the
			// query fails.
			YFS_Inventory_DemandDBHome.setIsolationLevelUncommited(oEnv);
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, (YFCEntityDBHome) YFS_Inventory_DemandDBHome.getInstance())
					.createStatement();
			
			cat.beginTimer("readDemandUnionSummarizedDemandAddnl Query");
			String sQuery = "";
			// For the builder branch, its readable text is the SQL that gets executed through a
			// plain Statement.
			if (sDemandWhereClause instanceof String)
				sQuery = select.toString();
			else
				sQuery = selectDemand.getReadableWhereClause();

			cat.sqldebug("Executing: " + sQuery);

			ResultSet rs = stmt.executeQuery(sQuery);
			cat.endTimer("readDemandUnionSummarizedDemandAddnl Query");

			Map oHashCodeDemandMap = new HashMap();
			long selectedRecs = 0;
			cat.beginTimer("load demand object");
			// rs.next() runs before the limit check, and maxRecords counts raw rows before
			// merging. Demand and addnl rows that merge into one entry still count separately, so
			// the returned list can hold fewer than maxRecords entries.
			while (rs.next() && selectedRecs < maxRecords) {
				YFS_Inventory_Demand oNewDemand = YFS_Inventory_Demand.newInstance(oEnv);
				YFS_Inventory_DemandDBHome.getInstance().getObjectFromRS(oEnv, rs, oNewDemand);
				selectedRecs++;
			
				
				// Rows with the same unique hash code are merged into the first one seen and their
				// quantities added. Only the first object of each group is put in the returned
				// list.
				YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) oHashCodeDemandMap.get(oNewDemand
						.getUniqueHashCode()); 
					
				if (oDemand == null) {
					oHashCodeDemandMap.put(oNewDemand.getUniqueHashCode(), oNewDemand);
					colTotalDemandList.add(oNewDemand);
				} else { // While adding choose Demand's key if exists OverWise
									// choose Demand_Addnl Key.
					if (YFCCommon.equals(oDemand.getInventory_Demand_Key(), "DEMAND_ADDNL_KEY")
							&& !YFCCommon.equals(oNewDemand.getInventory_Demand_Key(), "DEMAND_ADDNL_KEY"))
						oDemand.setInventory_Demand_Key(oNewDemand.getInventory_Demand_Key());

					oDemand.setQuantity(oDemand.getQuantity() + oNewDemand.getQuantity());
				}
				
			}
			cat.endTimer("load demand object");
			cat.debug("size of colTotalDemandList before removeDemandFromListWithQtyCondition  : " +colTotalDemandList.size());

			// The quantity condition is applied in memory, after merging, because only then is the
			// summed quantity known.
			if (!YFCCommon.isVoid(sQtyConditionInDemandWhereClause)) {
				cat.debug("Quantity Condition: " + sQtyConditionInDemandWhereClause);
				removeDemandFromListWithQtyCondition(colTotalDemandList, sQtyConditionInDemandWhereClause);
			}
			
			cat.debug("size of colTotalDemandList after removeDemandFromListWithQtyCondition  : " +colTotalDemandList.size());
			rs.close();
		}

		catch (Exception ex) {
			throw new YFCException(ex);
		}

		finally {
			cat.endTimer("readDemandUnionSummarizedDemandAddnl");
			// Close all the references to this object
			YFSDBHome.closeStatement(stmt);
			// Reset to the earlier saved state of isolation level
			oEnv.resetIsolationLevelState(level);
		}

		return colTotalDemandList;
	}

	private void removeDemandFromListWithQtyCondition(List colDemandList, String sQtyCondition) {
		
		Iterator i = colDemandList.iterator();
		while (i.hasNext()) {
			YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) i.next();
			// The condition must equal one of these four strings exactly, spacing included. Any
			// other non-empty value removes every demand.
			if ((YFCCommon.equals(sQtyCondition, "QUANTITY >= 0") && YFCDoubleUtils.greaterThanEqualTo(oDemand
					.getQuantity(), 0.0))
					|| (YFCCommon.equals(sQtyCondition, "QUANTITY > 0") && YFCDoubleUtils.greaterThan(oDemand.getQuantity(), 0.0))
					|| (YFCCommon.equals(sQtyCondition, "QUANTITY <= 0") && YFCDoubleUtils.lessThanEqualTo(oDemand
							.getQuantity(), 0.0))
					|| (YFCCommon.equals(sQtyCondition, "QUANTITY < 0") && YFCDoubleUtils
							.lessThan(oDemand.getQuantity(), 0.0))) {
				// demand meets the quantity condition, keep it
			} else {
				i.remove();
			}
		}

	}

	public void fillDemandData(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand) {

		cat.debug("fillDemandData");
		List colDemandType = getDemandTypeList(oEnv, oInv);

		oDemand.setDemandTypeDefn(colDemandType);
	
		// each demand has two dates backward date and forward date
		if(oDemand.isTestRun()){
			// A test run steps back by accumulation days instead of backward consumption days.
			// Example: ship date on the 10th with 3 days gives the 7th, which is raised to today
			// if today is the 8th.
			oDemand.setBackwardConsumptionDate(YDate.newDate(oDemand.getDemand_Ship_Date(), (int) (-1L * oInv.oAtpRule.getAccumulation_Days())));
		}
		else{
			oDemand.setBackwardConsumptionDate(YDate.newDate(oDemand.getDemand_Ship_Date(), (int) (-1L * oInv.oAtpRule.getBackward_Consumption_Days())));
		}
		
		if (oDemand.getBackwardConsumptionDate().before(oInv.tToday)) {
			oDemand.setBackwardConsumptionDate(oInv.tToday);
		}

		// Adjusted consumption date is applicable only for demands whose ship
		// date is in past
		if (oDemand.getDemand_Ship_Date().before(oInv.tToday)) {
			oDemand.setAdjustedDemandDate(oInv.tToday);
		} else {
			oDemand.setAdjustedDemandDate(oDemand.getDemand_Ship_Date());
		}
		
	if(oDemand.isTestRun()){
		oDemand.setForwardConsumptionDate(oDemand.getAdjustedDemandDate());		
	}
	else{
		oDemand.setForwardConsumptionDate(YDate.newDate(oDemand.getAdjustedDemandDate(), (int) oInv.oAtpRule.getForward_Consumption_Days()));
	}		
			
		// The cancel date cap comes before the today floor, so the forward date is never before
		// today even when the cancel date has passed. Example: today is the 5th, ship date the
		// 3rd, 2 forward days gives the 7th. A cancel date of the 6th gives the 6th; a cancel date
		// of the 1st gives the 1st, which is then raised to the 5th.
		if (oDemand.getDemand_Cancel_Date().before(oDemand.getForwardConsumptionDate())) {
			oDemand.setForwardConsumptionDate(oDemand.getDemand_Cancel_Date());
		}

		if (oDemand.getForwardConsumptionDate().before(oInv.tToday)) {
			oDemand.setForwardConsumptionDate(oInv.tToday);
		}

	}

	@Override
	public void buildATPTable(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {


		// The supply is sorted before the periods are built, because bucket boundaries and supply
		// fills both walk colSupply in order.
		if (YFCCommon.equals(oInv.sConsiderFEFOMatching, "Y")) {
			Collections.sort(oInv.colSupply);
		}

		// colATP is replaced on every call, so earlier results are discarded.
		oInv.colATP = new ArrayList();

		// set the periods for the atp table
		setPeriods(oEnv, oInv.iPeriodicalLength, oInv.colATP, oInv);
		populateATP(oEnv, oInv);

		// oAtp table created at the end of this.
	}
	/**
	 * This method setups the period for ATP tables
	 */

	private void setPeriods(YFSContext oEnv, int iPeriodicalLength, List colATP, YFS_INVENTORY_MAIN_STRUCT oInv) {
		// Value 1 gives weekly buckets, 2 gives monthly buckets, and anything else splits buckets
		// at supply and demand dates.
		if (1 == iPeriodicalLength) {
			YFS_ATP oATP = new YFS_ATP();

			// The first bucket always starts at the low date, so everything before today falls in
			// it.
			oATP.tStartDate = YDate.getLowDate();
			oATP.sStartDate = oATP.tStartDate.getString(YFCUtils.APP_FORMAT);

			YDate tLastDate = oInv.tToday;

			while (tLastDate.before(oInv.tDemandEndDate)) {
				oATP.tEndDate = YFCDateUtils.getEndOfWeekDate(tLastDate).getYDate();   				
				// Once a week end reaches the demand end date, the loop stops and the last bucket
				// is cut off at the demand end. If today is not before the demand end, there is a
				// single bucket from the low date to the demand end.
				if (oATP.tEndDate.gte(oInv.tDemandEndDate)) {
					break;
				}
				oATP.sEndDate = oATP.tEndDate.getString(YFCUtils.APP_FORMAT);

				tLastDate = oATP.tEndDate;
				colATP.add(oATP);
				oATP = new YFS_ATP();

				oATP.tStartDate =YDate.newDate(tLastDate, 1);
				oATP.sStartDate = oATP.tStartDate.getString(YFCUtils.APP_FORMAT);
				tLastDate = oATP.tStartDate;
			}
			oATP.tEndDate = oInv.tDemandEndDate;
			oATP.sEndDate = oATP.tEndDate.getString(YFCUtils.APP_FORMAT);
			colATP.add(oATP);

			return;
		} else if (2 == iPeriodicalLength) {
			YFS_ATP oATP = new YFS_ATP();

			oATP.tStartDate = YDate.getLowDate();
			oATP.sStartDate = oATP.tStartDate.getString(YFCUtils.APP_FORMAT);

			YDate tLastDate = oInv.tToday;

			while (tLastDate.before(oInv.tDemandEndDate)) {
				oATP.tEndDate = YFCDateUtils.getEndOfMonthDate(tLastDate).getYDate();
				if (oATP.tEndDate.gte(oInv.tDemandEndDate)) {
					break;
				}
				oATP.sEndDate = oATP.tEndDate.getString(YFCUtils.APP_FORMAT);

				tLastDate = oATP.tEndDate;
				colATP.add(oATP);
				oATP = new YFS_ATP();

				oATP.tStartDate = YDate.newDate(tLastDate, 1);
				oATP.sStartDate = oATP.tStartDate.getString(YFCUtils.APP_FORMAT);
				tLastDate = oATP.tStartDate;
			}
			oATP.tEndDate = oInv.tDemandEndDate;
			oATP.sEndDate = oATP.tEndDate.getString(YFCUtils.APP_FORMAT);
			colATP.add(oATP);

			return;
		} else {
			List colATPDates = new ArrayList();


			makeATPDateCollection(oEnv, oInv,colATPDates);
			// creata a temp atp
			YFS_ATP oATP = new YFS_ATP();
			oATP.tStartDate = YDate.getLowDate();
			oATP.sStartDate = oATP.tStartDate.getString(YFCUtils.APP_FORMAT);

			YDate tNewDate = oInv.tToday;
			YDate tLastDate = tNewDate;
			for (int i = 0; i < colATPDates.size(); i++) {
				tNewDate = (YDate) colATPDates.get(i); 

				// This skips repeated dates and any date on or before today, since tLastDate
				// starts at today.
				if (tNewDate.lte(tLastDate)) {
					continue;
				}

				// Each new boundary date D closes the open bucket at D-1 and opens the next one at
				// D. Example: today is the 1st and the sorted dates are [low, 4th, 4th, 9th]. The
				// buckets are low..3rd, 4th..8th and 9th..demand end.
				oATP.tEndDate = YDate.newDate(tNewDate, -1);
				oATP.sEndDate = oATP.tEndDate.getString(YFCUtils.APP_FORMAT);

				colATP.add(oATP);

				oATP = new YFS_ATP();
				oATP.tStartDate = tNewDate;
				oATP.sStartDate = oATP.tStartDate.getString(YFCUtils.APP_FORMAT);

				tLastDate = tNewDate;
			}

			oATP.tEndDate = oInv.tDemandEndDate;
			oATP.sEndDate = oATP.tEndDate.getString(YFCUtils.APP_FORMAT);
			colATP.add(oATP);
		}
	}

	private void makeATPDateCollection(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colATPDates) {
		YDate t = YDate.getLowDate();
		colATPDates.add(t);

		if (oInv.colSupply != null) {

			for (int i = 0; i < oInv.colSupply.size(); i++) {
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);

				// ETA is > today
				if (oSupply.getEta().after(oInv.tToday)) {
					colATPDates.add(oSupply.getEta());
				}
				// first ship date is <= than demand end date
				if (oSupply.getFirstShipDate().lte(oInv.tDemandEndDate)) {
					colATPDates.add(oSupply.getFirstShipDate());
				}

				// to include date when the last supply stops accumulating add +1 day to this date
				YDate tTempDate = YDate.newDate( oSupply.getLastAccumulateDate(), 1);
				// last accumulation <= demand end date
				if (tTempDate.lte(oInv.tDemandEndDate)) {
					colATPDates.add(tTempDate);
				}
				// to include date when the last supply ship by date expires add
				// +1 day to this date
				tTempDate = YDate.newDate(oSupply.getShip_By_Date(), 1);

				// day after ship by <= demand end date
				if (tTempDate.lte(oInv.tDemandEndDate)) {
					colATPDates.add(tTempDate);
				}
			}
		}

		if(YFCCommon.equals(oInv.sCalculateProjectedOnhandQty, "Y"))
		{

			if(oInv.colDemand !=null)
			{					
				Iterator iter = oInv.colDemand.iterator();
				while(iter.hasNext())
				{
					YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) iter.next();

					if(oDemand.getDemand_Ship_Date()!=null){
						colATPDates.add(oDemand.getDemand_Ship_Date());
					}
				}
			}

		}		
		// sort the dates
		Collections.sort(colATPDates);
	}

	private void populateATP(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		double dShortageForProjectedOnhandQty=0.0;
		for (int i = 0; i < oInv.colATP.size(); i++) {
			YFS_ATP oATP = (YFS_ATP) oInv.colATP.get(i);

			// fill up supply data
			populateFromSupply(oEnv, oInv, oATP);
						
			// fill up demand data
			populateFromDemand(oEnv, oInv, oATP,i);		
								
			// The running shortage covers this bucket and all earlier ones. It is stored only when
			// projected on-hand is requested.
			dShortageForProjectedOnhandQty=dShortageForProjectedOnhandQty+oATP.dShortage;
			
			if(YFCCommon.equals(oInv.sCalculateProjectedOnhandQty, "Y"))
			{
				oATP.dAccumulatedShortage = dShortageForProjectedOnhandQty;
			}
		}
	}

	
}
