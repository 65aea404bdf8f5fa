/*
 * Reads inventory demand rows merged with summed additional-demand rows, derives a demand's
 * consumption dates from the ATP rule, and builds a table of ATP periods across which supply and
 * demand are spread. buildATPTable sorts supply when FEFO matching is on, lets setPeriods cut the
 * timeline into weekly, monthly or variable periods, then has populateATP fill each period from
 * supply first and demand second. All of this shares state through the YFS_INVENTORY_MAIN_STRUCT:
 * colSupply, colDemand, tToday, tDemandEndDate, colATP and the per-period probe demand oNewDemand.
 * setPeriods must fill colATP before populateATP reads it, and both fill loops stop at the first
 * entry past a period's end, so they rely on supply and demand lists being in date order.
 */
package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Addnl;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSInventoryMatchStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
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

public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn {
	
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);

	/**
	 * Returns at most maxRecords result rows, merged into one entry per unique hash code, with the
	 * optional quantity condition applied after merging rather than in SQL. Any failure is wrapped
	 * in a YFCException. The statement is closed and the isolation level reset in every case.
	 */
	private static List readDemandUnionSummarizedDemandAddnl(YFSContext oEnv, String sDemandWhereClause,
			String sDemandAddnlWhereClauseInput, String sOrderByClause, String sQtyConditionInDemandWhereClause,
			long maxRecords) {
		
		cat.beginTimer("readDemandUnionSummarizedDemandAddnl");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sDemandWhereClause
					+ ":" + sDemandAddnlWhereClauseInput + ":" + sOrderByClause 
					+ ":" + sQtyConditionInDemandWhereClause);
		}
		
		// The caller's clause names the demand table code, so it is rewritten to the
		// additional-demand table code so the same filter applies to both halves of the union.
		String sDemandAddnlWhereClause = YFCUtils.replace(sDemandAddnlWhereClauseInput, YFS_Inventory_Demand.getTableCode(),
				YFS_Inventory_Demand_Addnl.getTableCode());
		
		List colTotalDemandList = new ArrayList();
		
		StringBuffer select = new StringBuffer();
		// The literal ENTITY column keeps rows from the two tables apart even when every other
		// column matches, since UNION drops fully identical rows. The additional-demand half
		// always carries the placeholder key 'DEMAND_ADDNL_KEY'.
		select.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " 'DEMAND' AS ENTITY,"
			+ " INVENTORY_DEMAND_KEY AS INVENTORY_DEMAND_KEY, QUANTITY,"
			+ " INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
		select.append(" FROM YFS_INVENTORY_DEMAND");
		select.append(" " + sDemandWhereClause); 
		select.append(" UNION");
		select.append(" SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " 'DEMAND_ADDNL' AS ENTITY, 'DEMAND_ADDNL_KEY' AS INVENTORY_DEMAND_KEY, SUM(QUANTITY) QUANTITY,"
			+ " INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
		select.append(" FROM YFS_INVENTORY_DEMAND_ADDNL");
		select.append(" " + sDemandAddnlWhereClause);
		// The order-by clause is placed after both selects, so it sorts the whole union result.
		if (!YFCCommon.isVoid(sOrderByClause)) {
			select.append(" " + sOrderByClause);
		}

		Statement stmt = null;

		try {
			// Uncommitted reads are switched on before the connection is used and undone by
			// resetIsolationLevel in the finally block.
			YFS_Inventory_DemandDBHome.getInstance().setIsolationLevelUncommited(oEnv);
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, YFS_Inventory_DemandDBHome.getInstance()).createStatement();
			cat.beginTimer("readDemandUnionSummarizedDemandAddnl Query");
			cat.sqldebug("Executing: " + select.toString());
			
			ResultSet rs = stmt.executeQuery(select.toString());

			cat.endTimer("readDemandUnionSummarizedDemandAddnl Query");

			Map oHashCodeDemandMap = new HashMap();
			long selectedRecs = 0;
			cat.beginTimer("load demand object");
			// The cap counts raw rows, not merged entries. With maxRecords 3 and rows A (demand,
			// qty 5), A (additional, qty 2) and B, the result is two entries: A with 7 and B. A
			// cap of 0 returns an empty list.
			while (rs.next() && selectedRecs < maxRecords) {
				YFS_Inventory_Demand oNewDemand = YFS_Inventory_Demand.newInstance(oEnv);

				YFS_Inventory_DemandDBHome.getInstance().getObjectFromRS(oEnv, rs, oNewDemand);
					
				// Rows with the same unique hash code collapse into the first entry seen, which
				// stays in the list and is updated in place.
				YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand)oHashCodeDemandMap.get(oNewDemand.getUniqueHashCode());
				if(oDemand == null ) {
					oHashCodeDemandMap.put(oNewDemand.getUniqueHashCode() , oNewDemand);
					colTotalDemandList.add( oNewDemand );
				}else {
					// prefer a real demand key over the summarized placeholder key
					if(YFCCommon.equals(oDemand.getInventory_Demand_Key(), "DEMAND_ADDNL_KEY") && 
							!YFCCommon.equals(oNewDemand.getInventory_Demand_Key(), "DEMAND_ADDNL_KEY") ){
						oDemand.setInventory_Demand_Key( oNewDemand.getInventory_Demand_Key() );
					}
	
					// Example: an additional-demand row of 2 arrives first, then a real demand row
					// with key K and 5 for the same hash. The entry ends with key K and quantity
					// 7.
					oDemand.setQuantity( oDemand.getQuantity() + oNewDemand.getQuantity() );
				}	
				selectedRecs++;
				
			}
			cat.endTimer("load demand object");
			cat.debug("size of colTotalDemandList before removeDemandFromListWithQtyCondition  : "+colTotalDemandList.size());

			// The quantity condition is applied after merging, so it tests summed totals, not
			// single rows.
			if (!YFCCommon.isVoid(sQtyConditionInDemandWhereClause)) {
						
				// Filter the qty from the list
				cat.debug("Quantity Condition: " + sQtyConditionInDemandWhereClause);
				removeDemandFromListWithQtyCondition( colTotalDemandList, sQtyConditionInDemandWhereClause );
			}
			cat.debug("size of colTotalDemandList after removeDemandFromListWithQtyCondition  : "+colTotalDemandList.size());

			rs.close();
			
		} catch (Exception ex) {
			// Handle errors for JDBC
			throw new YFCException(ex);
		} finally {
			// finally block used to close resources
			cat.endTimer("readDemandUnionSummarizedDemandAddnl");
			YFSDBHome.closeStatement(stmt);
			YFCEntityDBHome.resetIsolationLevel(oEnv);
		}

		return colTotalDemandList;
	}
		
	/**
	 * Keeps a demand only when the condition string exactly equals one of the four forms below and
	 * its quantity passes that comparison. Any other string, such as "QUANTITY>0" without spaces,
	 * removes every entry. Example: "QUANTITY > 0" over quantities 3, 0 and -1 keeps only 3.
	 */
	private static void removeDemandFromListWithQtyCondition ( List colDemandList, String sQtyCondition ) {
		Iterator i = colDemandList.iterator();
		
		while( i.hasNext() ) {
			YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand)i.next();

			if ( ( YFCCommon.equals(sQtyCondition, "QUANTITY >= 0") && YFCDoubleUtils.greaterThanEqualTo(oDemand.getQuantity(), 0.0) ) ||
				 ( YFCCommon.equals(sQtyCondition, "QUANTITY > 0") && YFCDoubleUtils.greaterThan(oDemand.getQuantity(), 0.0) ) ||	
			     ( YFCCommon.equals(sQtyCondition, "QUANTITY <= 0") && YFCDoubleUtils.lessThanEqualTo(oDemand.getQuantity(), 0.0) ) ||
			     ( YFCCommon.equals(sQtyCondition, "QUANTITY < 0") && YFCDoubleUtils.lessThan(oDemand.getQuantity(), 0.0) )) {
				continue;
			}

			// Removing through the iterator lets the list shrink while it is being walked.
			i.remove();
		}
	}

	/**
	 * Sets the three consumption dates for a demand from the ATP rule, clamped so none falls
	 * before today. Example: today is day 10 and the demand ships on day 12. With backward days 5,
	 * day 7 is raised to day 10; with forward days 3, day 15 becomes day 13 if the cancel date is
	 * day 13.
	 */
	public static void fillDemandData(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand) {
		//--Demand Type Rule Implementation
		List colDemandType = getDemandTypeList(oEnv, oInv, ""); // Empty DemandType
		oDemand.setDemandTypeDefn(colDemandType);
		// Demand accumulation
		if (oDemand.isTestRun()) {
			// A test run uses the accumulation days instead of the backward consumption days to
			// reach back from the ship date.
			oDemand.setBackwardConsumptionDate(YDate.newDate(oDemand.getDemand_Ship_Date(), (int) (-1 * oInv.oAtpRule.getAccumulation_Days())));
		} else {
			oDemand.setBackwardConsumptionDate(YDate.newDate(oDemand.getDemand_Ship_Date(), (int) (-1 * oInv.oAtpRule.getBackward_Consumption_Days())));
		}
		
		if (oDemand.getBackwardConsumptionDate().before(oInv.tToday)) {
			oDemand.setBackwardConsumptionDate(oInv.tToday);
		}
		
		if (oDemand.getDemand_Ship_Date().before(oInv.tToday)) {
				oDemand.setAdjustedDemandDate(oInv.tToday);
		} else {
			oDemand.setAdjustedDemandDate(oDemand.getDemand_Ship_Date());
		}
		
		if (oDemand.isTestRun()) {
			// A test run does not extend forward, so its forward date equals the adjusted demand
			// date.
			oDemand.setForwardConsumptionDate(oDemand.getAdjustedDemandDate());
		} else {
			oDemand.setForwardConsumptionDate(YDate.newDate(oDemand.getAdjustedDemandDate(),
					(int) oInv.oAtpRule.getForward_Consumption_Days()));
		}

		// The cancel-date cap runs before the today floor, so a cancel date already past still
		// gives today, not a date in the past.
		if (oDemand.getDemand_Cancel_Date().before(oDemand.getForwardConsumptionDate())) {
			oDemand.setForwardConsumptionDate(oDemand.getDemand_Cancel_Date());
		}
			
		if (oDemand.getForwardConsumptionDate().before(oInv.tToday)) {
			oDemand.setForwardConsumptionDate(oInv.tToday);
		}
			
	}

	
	/**
	 * Each call replaces colATP with a fresh list. Supply is sorted only for FEFO matching;
	 * populateFromSupply stops at the first supply with an ETA past a period, so order matters
	 * there.
	 */
	private static void buildATPTable(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv)
	{
		//--Create the ATP periods, then populate them

		if (YFCCommon.equals(oInv.sConsiderFEFOMatching, "Y")) {
			Collections.sort(oInv.colSupply);
		}

		oInv.colATP = new ArrayList();

		setPeriods(oEnv, oInv.iPeriodicalLength, oInv.colATP, oInv);

		populateATP(oEnv, oInv);
	
	}
	
	/**
	 * Length 1 cuts at week ends, length 2 at month ends, and any other value at dates taken from
	 * supply and demand. The first period always starts at the low date, so it covers everything
	 * up to its end, and the last period always ends at tDemandEndDate. If today is not before
	 * that end date, one period from the low date to the end date results.
	 */
	private static void setPeriods(YFSContext oEnv, int iPeriodicalLength, List colATP, YFS_INVENTORY_MAIN_STRUCT oInv)
	{
		// weekly -> periodical length 1
		if (1 == iPeriodicalLength)
		{
			YFS_ATP oATP = new YFS_ATP();
			oATP.tStartDate = YDate.getLowDate();
			oATP.sStartDate = oATP.tStartDate.getString(YFCUtils.APP_FORMAT);
			YDate tLastDate = oInv.tToday;

			while (tLastDate.before(oInv.tDemandEndDate))
			{
				oATP.tEndDate = YFCDateUtils.getEndOfWeekDate(tLastDate).getYDate();
 				// A week end on or after the demand end date does not get its own period; the open
 				// period is closed with the demand end date after the loop.
 				if (oATP.tEndDate.gte(oInv.tDemandEndDate))
				{
					break;
				}
				oATP.sEndDate = oATP.tEndDate.getString(YFCUtils.APP_FORMAT);

				// add this ATP record to the list and start a new one
				tLastDate = oATP.tEndDate;
				colATP.add(oATP);
				oATP = new YFS_ATP();
				oATP.tStartDate = YDate.newDate(tLastDate, 1);
				oATP.sStartDate = oATP.tStartDate.getString(YFCUtils.APP_FORMAT);
				tLastDate = oATP.tStartDate;
			}

			// we will move out of the while loop without executing the add
			// to the ATP list for the last row,
			// so add the last row to the list
			oATP.tEndDate = oInv.tDemandEndDate;
			oATP.sEndDate = oATP.tEndDate.getString(YFCUtils.APP_FORMAT);
			colATP.add(oATP);
		}
		// monthly -> periodical length 2
		else if ( 2 == iPeriodicalLength)
		{
			YFS_ATP oATP = new YFS_ATP();
			oATP.tStartDate = YDate.getLowDate();
			oATP.sStartDate = oATP.tStartDate.getString(YFCUtils.APP_FORMAT);
			YDate tLastDate = oInv.tToday;

			while (tLastDate.before(oInv.tDemandEndDate))
			{
				oATP.tEndDate = YFCDateUtils.getEndOfMonthDate(tLastDate).getYDate();
 				// Same rule as the weekly branch, using month ends.
 				if (oATP.tEndDate.gte(oInv.tDemandEndDate))
				{
					break;
				}
				oATP.sEndDate = oATP.tEndDate.getString(YFCUtils.APP_FORMAT);

				// add this ATP record to the list and start a new one
				tLastDate = oATP.tEndDate;
				colATP.add(oATP);
				oATP = new YFS_ATP();
				oATP.tStartDate = YDate.newDate(tLastDate, 1);
				oATP.sStartDate = oATP.tStartDate.getString(YFCUtils.APP_FORMAT);
				tLastDate = oATP.tStartDate;
			}

			// we will move out of the while loop without executing the add
			// to the ATP list for the last row,
			// so add the last row to the list
			oATP.tEndDate = oInv.tDemandEndDate;
			oATP.sEndDate = oATP.tEndDate.getString(YFCUtils.APP_FORMAT);
			colATP.add(oATP);
		}
		// variable periods for any other periodical length
		else
		{
			//--Create collection of dates to establish periods from
			List colATPDates = new ArrayList();
			makeATPDateCollection(oEnv, oInv, colATPDates);

			YFS_ATP oATP = new YFS_ATP();
			oATP.tStartDate = YDate.getLowDate();
			oATP.sStartDate = oATP.tStartDate.getString(YFCUtils.APP_FORMAT);
			YDate tNewDate = oInv.tToday;
			YDate tLastDate = tNewDate;

			// Each sorted date later than the last boundary closes the open period the day before
			// and opens a new one on that date. Example: today 10, dates low, 8, 12, 12, 15 and
			// end date 20 give periods low to 11, 12 to 14, and 15 to 20.
			for(int i = 0; i < colATPDates.size(); i++) {
				tNewDate = (YDate) colATPDates.get(i);
				// Dates on or before today, or repeats of the last boundary, are skipped, so
				// duplicates in the collection cause no empty periods.
				if ( tNewDate.lte(tLastDate) ) {
					continue;
				} else {
					oATP.tEndDate = YDate.newDate(tNewDate, -1);
					oATP.sEndDate = oATP.tEndDate.getString(YFCUtils.APP_FORMAT);

					// add this ATP record to the list and start a new one
					colATP.add(oATP);
					oATP = new YFS_ATP();
					oATP.tStartDate = tNewDate;
					oATP.sStartDate = oATP.tStartDate.getString(YFCUtils.APP_FORMAT);

					tLastDate = tNewDate;
				}
			}
			
			// we will move out of the for loop without executing the add
			// to the ATP list for the last row,
			// so add the last row to the list
			oATP.tEndDate = oInv.tDemandEndDate;
			oATP.sEndDate = oATP.tEndDate.getString(YFCUtils.APP_FORMAT);
			colATP.add(oATP);
		}
	}

	
	/**
	 * Gathers candidate period boundaries and sorts them: the low date, future supply ETAs, first
	 * ship dates and the days after the last accumulate and ship-by dates that fall within the
	 * demand end date, plus demand ship dates when projected on-hand is requested. Duplicates are
	 * left in for setPeriods to skip.
	 */
	private static void makeATPDateCollection(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colATPDates) {

		YDate t = YDate.getLowDate();
		colATPDates.add(t);

		YDate tTempDate;
		YFS_Inventory_Supply oSupply;

		if (oInv.colSupply != null) {
			for (int i = 0; i < oInv.colSupply.size(); i++) {
				oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);
					
				if ( oSupply.getEta().after(oInv.tToday) ) {
					colATPDates.add(oSupply.getEta());
				}
				
				if (oSupply.getFirstShipDate().lte(oInv.tDemandEndDate)) {
					colATPDates.add(oSupply.getFirstShipDate());
				}
				
				// Supply accumulation.
				tTempDate = YDate.newDate(oSupply.getLastAccumulateDate(), 1);
				if (tTempDate.lte(oInv.tDemandEndDate)) {
					colATPDates.add(tTempDate);
				}
	
				tTempDate = YDate.newDate(oSupply.getShip_By_Date(), 1);
				if (tTempDate.lte(oInv.tDemandEndDate)) {
					colATPDates.add(tTempDate);
				}
			}
		}
		
		if ( YFCCommon.equals(oInv.sCalculateProjectedOnhandQty, "Y") && oInv.colDemand != null) {
			YFS_Inventory_Demand oDemand;
			Iterator iter = oInv.colDemand.iterator();
			while ( iter.hasNext() ) {
				oDemand= (YFS_Inventory_Demand)iter.next();
				
				if ( oDemand.getDemand_Ship_Date() != null ) {
					colATPDates.add( oDemand.getDemand_Ship_Date() );
				}	
			}
		}
				
		Collections.sort(colATPDates);
	}


	/**
	 * Works through the periods in order, keeping a running total of shortage. Example: shortages
	 * 2, 0 and 3 give accumulated shortages 2, 2 and 5, stored only when projected on-hand is
	 * requested.
	 */
	private static void populateATP(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		double dShortageForProjectedOnhandQty = 0;
		for (int i= 0; i < oInv.colATP.size(); i++) {
			YFS_ATP oATP = (YFS_ATP) oInv.colATP.get(i);
			//1.Supply
			populateFromSupply(oEnv, oInv, oATP); 
			//2.Demand
			populateFromDemand(oEnv, oInv, oATP, i);
			//3. Projected OnHand Qty
			dShortageForProjectedOnhandQty += oATP.dShortage;
			if ( YFCCommon.equals(oInv.sCalculateProjectedOnhandQty, "Y") ) {
				oATP.dAccumulatedShortage = dShortageForProjectedOnhandQty;
			}
		}
	}
	
	/**
	 * Builds a probe demand shipping on the period end and gives it consumption dates, then tests
	 * each supply against it. This overwrites oInv.oNewDemand and, when blank, sets
	 * oInv.sDemandType for every later call.
	 */
	private static void populateFromSupply(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_ATP oATP) {
		
		if ( YFCUtils.isVoid(oInv.sDemandType) ) {
			oInv.sDemandType = "OPEN_ORDER";
		}
		
		oInv.oNewDemand = YFSAvailabilityManagerImpl.getInstance().constructDemandFromInput(oEnv, oInv, oInv.sDemandType);
		oInv.oNewDemand.setDemand_Ship_Date(oATP.tEndDate);
	
		YFSAvailabilityManagerImpl.fillDemandData(oEnv, oInv, oInv.oNewDemand);
		
		for (int iSupply = 0; iSupply < oInv.colSupply.size(); iSupply++) {
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(iSupply);
		
			// Supplies after this one are not checked once an adjusted ETA passes the period end,
			// which relies on supply being in ETA order.
			if ( oSupply.getAdjustedETADate().after(oATP.tEndDate)) {
				return;
			}
			// A supply counts as period supply only if its adjusted ETA lies inside this period
			// and the owner, attribute and ship-by checks pass.
			if ( validOwnerMatch( oEnv, oInv, oSupply, oInv.oNewDemand) &&
					oSupply.getAdjustedETADate().gte(oATP.tStartDate) && 
					oSupply.getAdjustedETADate().lte(oATP.tEndDate) &&
					validAttributeMatch(oEnv, oInv, oSupply, oInv.oNewDemand)  &&
					validShipByDateBasedOnMinShipByDate(oEnv, oSupply, oInv.oNewDemand) ) {
				oATP.addSupply(oEnv, oSupply, oInv.oInventoryItem.getOrganization_Code());
			}
			// Availability does not test the ETA window, so each period also counts matching
			// supply that arrived in earlier periods.
			if (validSupplyDemandMatch(oEnv, oInv, oSupply, oInv.oNewDemand) ) {
				oATP.addAvailable(oEnv, oSupply, oInv.relationMappingListOfStructs.isEmpty());
				if ( YFCCommon.equals(oInv.sCalculateProjectedOnhandQty, "Y")) {
					oATP.addProjectedOnhandQty(oEnv, oSupply.getAvailableQtyBasedOnEndDate(oATP.tEndDate));
				}
			}
		}
	}
	
	/**
	 * Adds shortage and demand for each demand shipping inside the period at the requested node,
	 * where a blank node means every node.
	 */
	private static void populateFromDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_ATP oATP, int i){
		for(int iDemand = 0; iDemand < oInv.colDemand.size(); iDemand++) {
			YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) oInv.colDemand.get(iDemand); 
			// Because && binds tighter than ||, a ship date before the period start always skips.
			// An owner that differs from the organization skips only when b45VersionATPCalc is
			// set.
			if ( oDemand.getDemand_Ship_Date().before(oATP.tStartDate) || 
					(YFCUtils.equals(oInv.sOrganizationCode, oDemand.getOwner_Key()) == false) && oInv.b45VersionATPCalc ) {
				continue;
			}
			if ( oDemand.getDemand_Ship_Date().after(oATP.tEndDate) ) {
				// Stops at the first demand shipping after the period end, so later list entries
				// are not looked at for this period.
				break;
			}
			if ( YFCUtils.isVoid(oInv.sShipNode) || YFCUtils.equals(oDemand.getShipnode_Key(), oInv.sShipNode) ) {
				oATP.addShortage(oEnv, oDemand, oInv.oInventoryItem.getOrganization_Code(), oInv.relationMappingListOfStructs.isEmpty());
				
				oATP.addDemand(oEnv, oDemand, oInv.oInventoryItem.getOrganization_Code());
				
				if (  YFCCommon.equals(oInv.sCalculateProjectedOnhandQty, "Y") ) {
					processFutureSupplyQtyForDemand(oEnv, oDemand, oInv, i);
				}
			}
		}	
	}
	
	/**
	 * Counts matched supply that first ships after period i as future supply in period i and any
	 * later period ending before that ship date. Example: periods end on days 14, 21 and 28, i is
	 * 0, and a match of 4 first ships on day 25. The periods ending on days 14 and 21 each gain 4.
	 */
	private static void processFutureSupplyQtyForDemand(YFSContext oEnv, YFS_Inventory_Demand oDemand, YFS_INVENTORY_MAIN_STRUCT oInv, int i) {
		YFSInventoryMatchStruct oMatch;
		YFS_ATP oATPTemp;
		YFS_ATP oATP;
		
		Iterator itr = oDemand.getColMatchedSupply().iterator();
		while(itr.hasNext()) {
			oMatch = (YFSInventoryMatchStruct)itr.next();

			oATP = (YFS_ATP) oInv.colATP.get(i);
			if ( oMatch.oMatchedSupply.getFirstShipDate().after( oATP.tEndDate ) ) {
				// periods ending before the matched supply's first ship date count it as future supply
				for(int m = i; m < oInv.colATP.size(); m++) {
					oATPTemp = (YFS_ATP) oInv.colATP.get(m);
					if ( oATPTemp.tEndDate.before( oMatch.oMatchedSupply.getFirstShipDate() ) ) {
						oATPTemp.dFutureSupplyQty += oMatch.dQuantity;
					}
				}
			}
		}
	}

}
