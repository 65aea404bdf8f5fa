package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Inventory_AlertsDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Alerts;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Monitor_Rules;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.util.List;

import org.omg.CORBA.StringHolder;

/**
 * - Class is used for both the types of monitoring.
 * Current inventory can have only one item level alerts.
 * At a time will have only one alert raised on a item per existing inventory.
 * Future inventory will many item level alert types with different levels.
 */

@SuppressWarnings("unchecked")
public class YFSAvailabilityMonitor implements 
				YFSDatabaseTypes,
				YFSRulesDefn,
				YFSAPILiterals,
				YFSErrors,	
				YFSTransactionEvents,
				YFSConsts
		{

    private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityMonitor.class);
	public static final String STATUS_AUDIT_INVENTORY_TRAN_TYPE = "CURRENT_INV_MONITOR";
	
	private static final String YFS_ALERT_LEVEL_0 = "0";
	private static final String YFS_ALERT_LEVEL_1 = "1";
	private static final String YFS_ALERT_LEVEL_2 = "2";
	private static final String YFS_ALERT_LEVEL_3 = "3";
	private static final String YFS_ALERT_TYPE_CURRENT = "CURRENT";
	private static final String YFS_ALERT_TYPE_FUTURE = "FUTURE";
	private static final String YFS_ALERT_TYPE_ONHAND = "ONHAND";
	private static final String YFS_INVENTORY_LEVEL_0 = YFS_ALERT_LEVEL_0; 

	// monitor available to promise for an item for given the monitoring rule
	public static void monitorATP( YFSContext oEnv, 
								   YFS_Inventory_Item oInvItem, 
								   YFS_Inventory_Monitor_Rules oInvMonitorRule, 
								   YFS_Item oItem,
								   String sMonitorOption,
								   boolean bConsUnassDemand)
	{
		// Without a rule there is nothing to monitor.
		if ( oInvMonitorRule == null )
			return;

		//build the ATP for monitoring
		YFS_INVENTORY_MAIN_STRUCT oInv    = new YFS_INVENTORY_MAIN_STRUCT();

		oInv.sItemId                      = oInvItem.getItem_Id();
		oInv.sProductClass                = oInvItem.getProduct_Class();
		oInv.sUOM                         = oInvItem.getUom();
		oInv.sOrganizationCode		      = oInvItem.getOrganization_Code();
		oInv.sItemOrganizationCode        = oInvItem.getOrganization_Code();		
		oInv.bAcrossAllDistributionRule   = true;
		oInv.b45VersionATPCalc            = bConsUnassDemand;
		
		// option "1" monitors the current inventory, anything else the ATP horizons
		if ( sMonitorOption.trim().equals(YFS_ALERT_LEVEL_1) )
			monitorCurrentInventory(oEnv,oInvItem,oInvMonitorRule, oInv);
		else
		{
			monitorWithinATPHorizon(oEnv,oInvItem, oInvMonitorRule, oInv);
			monitorOutsideATPHorizon(oEnv,oInvItem, oInvMonitorRule, oInv);
		}
	}

	/**
	 * 
	 * monitorCurrentInventory  
	 * @param oEnv
	 * @param oInvItem
	 * @param oInvMonitorRule
	 * @param oInv
	 * @return void
	 */
	public static void monitorCurrentInventory (YFSContext oEnv,
							YFS_Inventory_Item oInvItem,
							YFS_Inventory_Monitor_Rules oInvMonitorRule, 
							YFS_INVENTORY_MAIN_STRUCT oInv)
	{
		cat.beginTimer("monitorCurrentInventory");
		try
		{
			if ( YFCLogManager.verboseEnabled ) 
				cat.verbose(" : " + oInvMonitorRule);
			
			// When the rule has no actions at all, the ATP computation is skipped.
			if ( YFCUtils.isVoid(oInvMonitorRule.getLead_Time_Level1_Action()) && 
					YFCUtils.isVoid(oInvMonitorRule.getLead_Time_Level2_Action()) &&
					 YFCUtils.isVoid(oInvMonitorRule.getLead_Time_Level3_Action()) )
			{	return; }
	
			YFSAvailabilityManagerImpl.getInstance().getATP(oEnv, oInv );
	
			//call routine to to raise alert if required
			raiseCurrentInvAlertIfRequired(oEnv, oInvItem,  oInvMonitorRule, oInv);
		}
		finally
		{
			cat.endTimer("monitorCurrentInventory");
		}

	}

	/**
	 * 
	 * raiseCurrentInvAlertIfRequired  
	 * @param oEnv
	 * @param oInvItem
	 * @param oInvMonitorRule
	 * @param oInv
	 * @return void
	 */
	public static void raiseCurrentInvAlertIfRequired (YFSContext oEnv,
				 YFS_Inventory_Item oInvItem,
				 YFS_Inventory_Monitor_Rules oInvMonitorRule, 
				 YFS_INVENTORY_MAIN_STRUCT oInv)
	{
		//Identify the present level of inventory in the range of levels 1,2 or 3.
		//If the present level of inventory is greater than the level-1 quantity on the monitoring rule, 
		// an alert need not be raised and this will be the case when no alerts were raised previously also.
		String sPresentLevel = getPresentInventoryLevel(oEnv,oInv,oInvMonitorRule);

		if ( oInvItem == null )
			return;
		
		//If present level of inventory is 0, then no need to raise alarm.
		if ( YFCUtils.equals(sPresentLevel, YFS_INVENTORY_LEVEL_0) )
			return;
		
		//Get the level on which the previous alert was logged.
		YFS_Inventory_Alerts oInvAlert = getLoggedLevelForCurrentInventory( oEnv, oInv.sInventoryItemKey );
		String sLoggedLevel = "";
		//If there already exists an alert, then obtain the logged level 
		//Else create a new alert to be logged
		if ( oInvAlert != null )
			sLoggedLevel = oInvAlert.getAlert_Level();
		else
			oInvAlert = createAlertStruct(oEnv,oInvItem.getInventory_Item_Key(),YFS_ALERT_TYPE_ONHAND,YDate.getLowDate(),YDate.getLowDate());						
		
		// Based on the relog rule of the organization, obtain the next date for re logging the alerts
		YTimestamp tRelogDate = getNextRelogDate(oEnv,oInvItem.getOrganization_Code());
		YDate tNextLevelDate = getNextLevelDate(oEnv, oInv, sPresentLevel, oInvMonitorRule);
		//In order to decide if we need to raise a new alert or not, the following conditions are tested 
		//1. If present level is not equal to the logged level , then log a new alert.
		//2. If the alert has been raised on a date earlier than the next valid re logging date.
		//Then we need to raise an alert.
		if ( !YFCUtils.equals(sPresentLevel,sLoggedLevel)||
				oInvAlert.getAlert_Raised_On().before( tRelogDate ))
		{
			//-- in case of a new alert, adjust the event levels and quantity and then raise the alert
			populateAlertStruct(oEnv,oInvMonitorRule,oInvAlert,oInv,sPresentLevel);

			// Update the alert
			updateAlertWithLevelChange( oEnv, oInvAlert );
			//raise the alert
			raiseAlert(oEnv, oInvAlert, oInvItem, oInv.oInventoryOrganization.getOrganization_Code(), oInv.dTotalOnHandAvailable, tNextLevelDate);
		}
		
	}

	/**
	 * 
	 * createAlertStruct  
	 * @param oEnv
	 * @param sInventoryItemKey
	 * @param sAlertType
	 * @param tStartDate
	 * @param tEndDate
	 * @return YFS_Inventory_Alerts
	 */
	public static YFS_Inventory_Alerts createAlertStruct (YFSContext oEnv,
							String sInventoryItemKey,
							String sAlertType,
							YDate tStartDate,
							YDate tEndDate)
	{
		YFS_Inventory_Alerts oAlert = YFS_Inventory_Alerts.newInstance(oEnv);
		oAlert.setInventory_Item_Key(sInventoryItemKey);
		oAlert.setAlert_Type(sAlertType);
		oAlert.setAlert_Period_Start(tStartDate);
		oAlert.setAlert_Period_End(tEndDate);
		// The alert raised on attribute is initialized with the end date
		oAlert.setAlert_Raised_On(YTimestamp.newTimestamp(tEndDate.getTime()));

		return oAlert;
	}
	
	/**
	 * 
	 * getPresentInventoryLevel  
	 * @param oEnv
	 * @param oInv
	 * @param oInvMonitorRule
	 * @return String
	 */
	public static String getPresentInventoryLevel(YFSContext oEnv,
									YFS_INVENTORY_MAIN_STRUCT oInv, 
									YFS_Inventory_Monitor_Rules oInvMonitorRule)
	{
		double dQty = 0.0;
		YDate tDate = YDate.newDate(oEnv.getDBDate().getTime());

		if ( oInv.colSupply != null )
		{
			for ( int iSupply = 0; iSupply < oInv.colSupply.size(); iSupply++ )
			{
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(iSupply);
				// only supply that is shippable today is counted
				if ( oSupply.getFirstShipDate().lte( tDate, true ) && oSupply.getShip_By_Date().gte( tDate, true ) )
					dQty += oSupply.getAvailableQty();
			}
		}

		String sLevel = YFS_ALERT_LEVEL_0;
		
		//run the monitoring rule only if one is provided and the disable indicator is set to N 
		if ( oInvMonitorRule != null && 
			 YFCCommon.equals( oInvMonitorRule.getDisable_Flag(), "N" ) )
		{
			// Thresholds are tested from level 3 down, so level 3 is expected to hold the smallest
			// quantity. Example with thresholds 10, 20 and 30 for levels 3, 2 and 1: a quantity of
			// 15 gives level 2. A quantity of exactly 30 gives level 1.
			if 		( dQty <= oInvMonitorRule.getLead_Time_Level3_Qty() ) sLevel = YFS_ALERT_LEVEL_3;
			else if ( dQty <= oInvMonitorRule.getLead_Time_Level2_Qty() ) sLevel = YFS_ALERT_LEVEL_2;
			else if ( dQty <= oInvMonitorRule.getLead_Time_Level1_Qty() ) sLevel = YFS_ALERT_LEVEL_1;
			else sLevel = YFS_ALERT_LEVEL_0;
		}

		//The total on hand quantity is set in order to send in the event details
		oInv.dTotalOnHandAvailable = dQty;
		return sLevel;  
	}

	/**
	 * getNextLevelDate is a static method for computing date of next alert
	 * based on the rule parameters
	 * @param oInv
	 * @param sPresentLevel
	 * @param oInvMonitorRule
	 * @return
	 */
	private static YDate getNextLevelDate(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, String sPresentLevel,
			YFS_Inventory_Monitor_Rules oInvMonitorRule) {
		// When the level is "0", this cap means effectively no bucket qualifies, so the demand end
		// date is returned.
		double dNextLevelQty = Integer.MAX_VALUE;
		if (YFCUtils.equals(sPresentLevel, YFS_ALERT_LEVEL_3)) {
			dNextLevelQty = oInvMonitorRule.getLead_Time_Level3_Qty();
		}
		else if (YFCUtils.equals(sPresentLevel, YFS_ALERT_LEVEL_2)) {
			dNextLevelQty = oInvMonitorRule.getLead_Time_Level2_Qty();
		}
		else if (YFCUtils.equals(sPresentLevel, YFS_ALERT_LEVEL_1)) {
			dNextLevelQty = oInvMonitorRule.getLead_Time_Level1_Qty();
		}

		YDate tNextDate = oInv.tDemandEndDate;
		if (oInv.colATP != null) {
			for (int i = 0; i < oInv.colATP.size(); i++) {
				YFS_ATP oAtp = (YFS_ATP) oInv.colATP.get(i);
				// The next-level date is the start of the first ATP bucket whose availability
				// rises above the present level's threshold. If no bucket qualifies, the demand
				// end date is returned.
				if (oAtp.dAvailable > dNextLevelQty) {
					tNextDate = oAtp.tStartDate;
					break;
				}
			}
		}

		return tNextDate;
	}
	
	/**
	 * 
	 * populateAlertStruct  
	 * @param oInvMonitorRule
	 * @param oInvAlert
	 * @param oInv
	 * @param sPresentLevel
	 * @return void
	 */
	public static void populateAlertStruct(	YFSContext oEnv,
											YFS_Inventory_Monitor_Rules oInvMonitorRule,
											YFS_Inventory_Alerts oInvAlert, 
											YFS_INVENTORY_MAIN_STRUCT oInv, 
											String sPresentLevel)
	{
		String sAction = "";
		double dQty = 0.0;

		if ( YFCUtils.equals( sPresentLevel, YFS_ALERT_LEVEL_1 ) )
		{
			sAction = oInvMonitorRule.getLead_Time_Level1_Action();
			dQty = oInvMonitorRule.getLead_Time_Level1_Qty();
		}
		else if ( YFCUtils.equals( sPresentLevel, YFS_ALERT_LEVEL_2 ) )
		{
			sAction = oInvMonitorRule.getLead_Time_Level2_Action();
			dQty = oInvMonitorRule.getLead_Time_Level2_Qty();
		}
		else  
		{
			sAction = oInvMonitorRule.getLead_Time_Level3_Action();
			dQty = oInvMonitorRule.getLead_Time_Level3_Qty();
		}
	
		oInvAlert.setAlert_Level(sPresentLevel);
		oInvAlert.setAlert_Action(sAction);
		oInvAlert.setAlert_Quantity( dQty);
		// The raised-on time is stamped with the database time before the alert is stored.
		oInvAlert.setAlert_Raised_On( YTimestamp.newTimestamp(oEnv.getDBDate().getTime()) );
	}

	/**
	 * 
	 * monitorWithinATPHorizon  
	 * @param oEnv
	 * @param oInvItem
	 * @param oInvMonitorRule
	 * @param oInv
	 * @return void
	 */
	public static void monitorWithinATPHorizon(YFSContext oEnv,
							YFS_Inventory_Item oInvItem,
							YFS_Inventory_Monitor_Rules oInvMonitorRule, 
							YFS_INVENTORY_MAIN_STRUCT oInv)
	{
		cat.beginTimer("monitorWithinATPHorizon");
		if ( YFCLogManager.verboseEnabled ) 
			cat.verbose(" : " + oInvMonitorRule);
		try
		{
			if ( YFCUtils.isVoid(oInvMonitorRule.getLead_Time_Level1_Action()) && 
					YFCUtils.isVoid(oInvMonitorRule.getLead_Time_Level2_Action()) &&
					 YFCUtils.isVoid(oInvMonitorRule.getLead_Time_Level3_Action()) )
			{	return; }
	
			YFSAvailabilityManagerImpl.getInstance().getATP(oEnv, oInv );
			
			//initialize local variables 
			YFS_Inventory_Alerts oAlert1 = null,oAlert2 = null,oAlert3 = null;
			double dAlertQty1 = 0.0 , dAlertQty2 = 0.0, dAlertQty3 = 0.0;
	
			//get alerts only if an action has been specified on the rule
			if ( !YFCUtils.isVoid( oInvMonitorRule.getLead_Time_Level1_Action() ) )
			{
				oAlert1 = getAlert(oEnv, 	oInvMonitorRule.getLead_Time_Level1_Qty(), 
											oInvMonitorRule.getLead_Time_Level1_Action(), 
											YFS_ALERT_TYPE_CURRENT, oInvItem, 
											YFS_ALERT_LEVEL_1, 
											oInv.colATP);

				//if an alarm is to be raised, save the logical value in the alert quantity and re-set the value with that on the rule 
				if ( oAlert1 != null )
				{ 
					// The quantity found in the ATP data is kept here for the event's
					// AvailableQuantity. The stored alert quantity is then replaced with the
					// rule's threshold.
					dAlertQty1 = oAlert1.getAlert_Quantity();
					oAlert1.setAlert_Quantity( oInvMonitorRule.getLead_Time_Level1_Qty() );
				}
			}
			
			//get alerts only if an action has been specified on the rule
			if ( !YFCUtils.isVoid( oInvMonitorRule.getLead_Time_Level2_Action() ) )
			{
				oAlert2 = getAlert(oEnv, 	oInvMonitorRule.getLead_Time_Level2_Qty(), 
											oInvMonitorRule.getLead_Time_Level2_Action(), 
											YFS_ALERT_TYPE_CURRENT, oInvItem, 
											YFS_ALERT_LEVEL_2, 
											oInv.colATP);

				//if an alarm is to be raised, save the logical value in the alert quantity and re-set the value with that on the rule 
				if ( oAlert2 != null )
				{
					dAlertQty2 = oAlert2.getAlert_Quantity();
					oAlert2.setAlert_Quantity( oInvMonitorRule.getLead_Time_Level2_Qty() );
				} 
			}
		
			//get alerts only if an action has been specified on the rule
			if ( !YFCUtils.isVoid( oInvMonitorRule.getLead_Time_Level3_Action() ) )
			{
				oAlert3 = getAlert(oEnv, 	oInvMonitorRule.getLead_Time_Level3_Qty(), 
											oInvMonitorRule.getLead_Time_Level3_Action(), 
											YFS_ALERT_TYPE_CURRENT, oInvItem, 
											YFS_ALERT_LEVEL_3, 
											oInv.colATP);

				//if an alarm is to be raised, save the logical value in the alert quantity and re-set the value with that on the rule 
				if ( oAlert3 != null )
				{ 
					dAlertQty3 = oAlert3.getAlert_Quantity();
					oAlert3.setAlert_Quantity( oInvMonitorRule.getLead_Time_Level3_Qty() );
				}
			}
		
			// Levels are evaluated from the most severe (3) down to the least severe (1). Each
			// level runs its own relog check, so several levels can fire in one pass.
			if (alertShouldBeRaised(oEnv, oAlert3, oInvItem.getOrganization_Code()))
			{
				updateAlert( oEnv, oAlert3 );
				raiseAlert(oEnv, oAlert3, oInvItem, oInv.oInventoryOrganization.getOrganization_Code(), dAlertQty3, null);
			}
	
			if (alertShouldBeRaised(oEnv, oAlert2, oInvItem.getOrganization_Code()))
			{
				updateAlert( oEnv, oAlert2 );
				raiseAlert(oEnv, oAlert2, oInvItem, oInv.oInventoryOrganization.getOrganization_Code(), dAlertQty2, null);
			}
	
			if (alertShouldBeRaised(oEnv, oAlert1, oInvItem.getOrganization_Code()))
			{
				updateAlert( oEnv, oAlert1 );
				raiseAlert(oEnv, oAlert1, oInvItem, oInv.oInventoryOrganization.getOrganization_Code(), dAlertQty1, null);
			}

		}
		finally
		{
			cat.endTimer("monitorWithinATPHorizon");
		}
	}
	
	/**
	 * 
	 * monitorOutsideATPHorizon  
	 * @param oEnv
	 * @param oInvItem
	 * @param oInvMonitorRule
	 * @param oInv
	 * @return void
	 */
	public static void monitorOutsideATPHorizon(YFSContext oEnv,
							YFS_Inventory_Item oInvItem,
							YFS_Inventory_Monitor_Rules oInvMonitorRule, 
							YFS_INVENTORY_MAIN_STRUCT oInv)
	{
		cat.beginTimer("monitorOutsideATPHorizon");

		if ( YFCLogManager.verboseEnabled ) 
			cat.verbose(" : " + oInvMonitorRule);
		
		try
		{
			if ( YFCUtils.isVoid(oInvMonitorRule.getBeyond_Lead_Time_Level1_Action()) && 
					YFCUtils.isVoid(oInvMonitorRule.getBeyond_Lead_Time_Level2_Action())&&
					 YFCUtils.isVoid(oInvMonitorRule.getBeyond_Lead_Time_Level3_Action()) )
			{	return; }
	
			// This must run before the horizon is measured, because it is expected to set tToday
			// and tMinDemandEndDate.
			YFSAvailabilityManagerImpl.getInstance().findMaxNodeProcessingTimefromList(oEnv, oInv);
			
			// the number of days for which ATP can be computed for this item
			int iATPDays =  YFCDateUtils.diffDays(oInv.tToday, oInv.tMinDemandEndDate);
			
			// The monitoring window ends Max_Monitor_Days after today, and the fraction of a day
			// is dropped. If demand already reaches that date, nothing lies beyond the horizon.
			YDate tMonitorToDate = YDate.newDate(oEnv.getDBDate().getYDate(), (int)oInvMonitorRule.getMax_Monitor_Days());
	
			//check if there is anything to be monitored. Else return.
			if ( oInv.tDemandEndDate.gte(tMonitorToDate) )
				return;
	
			//Set the compute ATP end date so that we compute ATP for the number of max monitor days
			oInv.tATPDemandEndDate = tMonitorToDate;
			
			YFSAvailabilityManagerImpl.getInstance().getATP(oEnv, oInv );
			
			//get the consolidated list that needs to be considered for monitoring
			//which is beyond the lead time od the item
			List lstConsiderPortion = getListBeyondLeadTime(oEnv, oInv.colATP, iATPDays);
	
			for(int i = 0; i<lstConsiderPortion.size(); i++){
				cat.debug(lstConsiderPortion.get(i).toString());
			}
			//initialize local variables 
			YFS_Inventory_Alerts oAlert1 = null,oAlert2 = null,oAlert3 = null;
			double dAlertQty1 = 0.0,dAlertQty2 = 0.0, dAlertQty3 = 0.0;	
			
			//get alerts only if an action has been specified on the rule
			if ( !YFCUtils.isVoid( oInvMonitorRule.getBeyond_Lead_Time_Level1_Action() ) )
			{
				oAlert1 = getAlert(oEnv, 	oInvMonitorRule.getBeyond_Lead_Time_Level1_Qty(), 
											oInvMonitorRule.getBeyond_Lead_Time_Level1_Action(), 
											YFS_ALERT_TYPE_FUTURE, oInvItem, 
											YFS_ALERT_LEVEL_1, 
											lstConsiderPortion );
	
				//if an alarm is to be raised, save the logical value in the alert quantity and re-set the value with that on the rule 
				if ( oAlert1 != null )
				{
					dAlertQty1 = oAlert1.getAlert_Quantity();
					oAlert1.setAlert_Quantity( oInvMonitorRule.getBeyond_Lead_Time_Level1_Qty() );
				}
			}
			
			//get alerts only if an action has been specified on the rule
			if ( !YFCUtils.isVoid( oInvMonitorRule.getBeyond_Lead_Time_Level2_Action() ) )
			{
				oAlert2 = getAlert(oEnv, 	oInvMonitorRule.getBeyond_Lead_Time_Level2_Qty(), 
											oInvMonitorRule.getBeyond_Lead_Time_Level2_Action(), 
											YFS_ALERT_TYPE_FUTURE, oInvItem, 
											YFS_ALERT_LEVEL_2, 
											lstConsiderPortion );
	
				//if an alarm is to be raised, save the logical value in the alert quantity and re-set the value with that on the rule 
				if ( oAlert2 != null )
				{
					dAlertQty2 = oAlert2.getAlert_Quantity();
					oAlert2.setAlert_Quantity( oInvMonitorRule.getBeyond_Lead_Time_Level2_Qty() );
				}
			}
		
			//get alerts only if an action has been specified on the rule
			if ( !YFCUtils.isVoid( oInvMonitorRule.getBeyond_Lead_Time_Level3_Action() ) )
			{
				oAlert3 = getAlert(oEnv, 	oInvMonitorRule.getBeyond_Lead_Time_Level3_Qty(), 
											oInvMonitorRule.getBeyond_Lead_Time_Level3_Action(), 
											YFS_ALERT_TYPE_FUTURE, oInvItem, 
											YFS_ALERT_LEVEL_3, 
											lstConsiderPortion );
	
				//if an alarm is to be raised, save the logical value in the alert quantity and re-set the value with that on the rule 
				if ( oAlert3 != null )
				{ 
					dAlertQty3 = oAlert3.getAlert_Quantity();
					oAlert3.setAlert_Quantity( oInvMonitorRule.getBeyond_Lead_Time_Level3_Qty() );
				}
			}
					
			// The severity order, each level's own relog check and the stored-versus-reported
			// quantities are the same as for the horizon monitor above.
			if (alertShouldBeRaised(oEnv, oAlert3, oInvItem.getOrganization_Code()))
			{
				updateAlert( oEnv, oAlert3 );
				raiseAlert(oEnv, oAlert3, oInvItem, oInv.oInventoryOrganization.getOrganization_Code(), dAlertQty3, null);
			}
	
			if (alertShouldBeRaised(oEnv, oAlert2, oInvItem.getOrganization_Code()))
			{
				updateAlert( oEnv, oAlert2 );
				raiseAlert(oEnv, oAlert2, oInvItem, oInv.oInventoryOrganization.getOrganization_Code(), dAlertQty2, null);
			}
	
			if (alertShouldBeRaised(oEnv, oAlert1, oInvItem.getOrganization_Code()))
			{
				updateAlert( oEnv, oAlert1 );
				raiseAlert(oEnv, oAlert1, oInvItem, oInv.oInventoryOrganization.getOrganization_Code(), dAlertQty1, null);
			}
		}
		finally
		{
			cat.endTimer("monitorOutsideATPHorizon");
		}
	}		

	/**
	 * getListBeyondLeadTime is a static method to get the part of list 
	 * that lies outside lead time
	 * @param oEnv
	 * @param colATP
	 * @param iATPDays
	 * @return
	 */
	public static List getListBeyondLeadTime(YFSContext oEnv, List colATP, int iATPDays) {
		//-- create beyond ATP horizon dates since we will monitor supply from day after ATP horizon as well
		YDate tBeyondAtpHorizon = YDate.newDate( oEnv.getDBDate().getYDate() , iATPDays+1);
		
		int i=0;
		YFS_ATP oAtp;
		for (i = 0; i < colATP.size(); i++) {
			oAtp = (YFS_ATP)colATP.get(i);
			cat.debug(" : " + oAtp);
		}
		
		for (i = 0; i < colATP.size(); i++) {		
			oAtp = (YFS_ATP)colATP.get(i);
			cat.debug(" : " + oAtp);
			// This finds the first ATP bucket that is still open on the day after the horizon. If
			// that bucket starts earlier, its start date is moved forward to that day. The bucket
			// object in the caller's list is changed in place.
			if (tBeyondAtpHorizon.lte(oAtp.tEndDate)) { // first entry ending beyond the ATP horizon
				if (oAtp.tStartDate.before(tBeyondAtpHorizon))
					oAtp.tStartDate = tBeyondAtpHorizon;
				break;
			}
		}
		// If no bucket reaches past the horizon, i equals size and an empty sub-list is returned.
		// The sub-list is a view backed by colATP, not a separate list.
		return colATP.subList(i, colATP.size());
	}

	/**
	 * 
	 * raiseAlert  
	 * @param oEnv
	 * @param oAlert
	 * @param oInvItem
	 * @param sEnterpriseCode
	 * @param availQty
	 * @param tNextLevelDate - in monitoring present inventory, the date when next level is reached is specified.
	 * For monitoring within and beyond the lead time period, this date will be null.
	 * @return void
	 */
	public static void raiseAlert(YFSContext oEnv,
				  YFS_Inventory_Alerts oAlert,
				  YFS_Inventory_Item oInvItem, 
				  String sEnterpriseCode, 
				  double availQty, YDate tNextLevelDate)
	{
		YFCDataBuf oData = new YFCDataBuf();
		oData.append("EnterpriseCode", sEnterpriseCode);
		oData.append("OrganizationCode", sEnterpriseCode);
		oData.append("ItemID", oInvItem.getItem_Id());
		oData.append("UOM", oInvItem.getUom());
		oData.append("ProductClass", oInvItem.getProduct_Class());
		oData.append("AvailableQuantity", String.valueOf(availQty));

		oData.append("AlertQty", String.valueOf(oAlert.getAlert_Quantity()));
		oData.append("AlertType", oAlert.getAlert_Type());
		oData.append("AlertLevel", oAlert.getAlert_Level());
		oData.append("InformationFromDate", oAlert.getAlert_Period_Start().getString(YFCUtils.XML_FORMAT));
		oData.append("InformationToDate", oAlert.getAlert_Period_End().getString(YFCUtils.XML_FORMAT));
		if (tNextLevelDate != null) {
			oData.append("NextLevelDate", tNextLevelDate.getString(YFCUtils.XML_FORMAT));
		}
		YFSEventManager oEventMgr = new YFSEventManager();
		// Without an action, no event is sent and the item is not marked as alerted.
		if ( !YFCUtils.isVoid(oAlert.getAlert_Action())) {
				oEventMgr.doAction(oEnv, oData, oData, "AVAILABILITY_MONITOR", oAlert.getAlert_Action(), "", false);
				oInvItem.setIsAlertRaised(true);
		}

	}


	/**
	 * 
	 * updateAlert  
	 * @param oEnv
	 * @param oAlert
	 * @return void
	 */
	public static void updateAlert (YFSContext oEnv, YFS_Inventory_Alerts oAlert )
	{
		PLTQueryBuilder bldr = getInventoryAlertWC(oAlert);

		// Each combination of item, type and level has one row. If a row exists, it is locked and
		// refreshed; if not, the passed alert is inserted as it is.
		YFS_Inventory_Alerts oTmpAlert = YFS_Inventory_AlertsDBHome.getInstance().selectWithWhere( oEnv, bldr );

		if ( oTmpAlert == null )
		{
			oTmpAlert = oAlert;
			oTmpAlert.insert();
		}
		else
		{
			oTmpAlert = YFS_Inventory_AlertsDBHome.getInstance().selectWithPKForUpdWait( oEnv, oTmpAlert.getInventory_Alert_Key() );
			oTmpAlert.setAlert_Action( oAlert.getAlert_Action() );
			oTmpAlert.setAlert_Period_Start(oAlert.getAlert_Period_Start());
			oTmpAlert.setAlert_Period_End(oAlert.getAlert_Period_End());
			oTmpAlert.setAlert_Quantity( oAlert.getAlert_Quantity() );
			oTmpAlert.setAlert_Raised_On( YTimestamp.newTimestamp(oEnv.getDBDate().getTime()) );
			oTmpAlert.update();
			// The caller's object then reflects the stored row, including its key.
			oAlert.copyFrom(oTmpAlert);
		}
	}
	
	/**
	 * 
	 * @param oAlert
	 * @return PLTQueryBuilder
	 */
	static PLTQueryBuilder getInventoryAlertWC (YFS_Inventory_Alerts oAlert)
	{
		StringBuffer sSQL = new StringBuffer();
		// This SQL text is built but never passed on. Only the builder below is used for the
		// query.
		sSQL.append(" WHERE INVENTORY_ITEM_KEY = '" + oAlert.getInventory_Item_Key() + "'" );
		sSQL.append(" AND ALERT_TYPE ='" + oAlert.getAlert_Type() + "'" );
		sSQL.append(" AND ALERT_LEVEL ='" + oAlert.getAlert_Level() + "'" );

		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_AlertsDBHome.getInstance());

		bldr.appendString("INVENTORY_ITEM_KEY","=",oAlert.getInventory_Item_Key());
		bldr.appendAND().appendString("ALERT_TYPE","=",oAlert.getAlert_Type());
		bldr.appendAND().appendString("ALERT_LEVEL","=",oAlert.getAlert_Level());

		return bldr;

	}

	
	/**
	 * 
	 * Inserts the alert, or updates the stored alert including its level.
	 * @param oEnv
	 * @param oAlert
	 * @return void
	 */

	public static void updateAlertWithLevelChange (YFSContext oEnv, YFS_Inventory_Alerts oAlert )
	{
		StringBuffer sSQL = new StringBuffer();
		// An alert without a key has never been stored, so it is inserted. An existing alert is
		// locked, updated and then copied back to the caller's object.
		if ( YFCUtils.isVoid( oAlert.getInventory_Alert_Key() ) )
			oAlert.insert();
		else
		{
			YFS_Inventory_Alerts oTmpAlert = YFS_Inventory_Alerts.newInstance(oEnv);
			oTmpAlert = YFS_Inventory_AlertsDBHome.getInstance().selectWithPKForUpdWait( oEnv, oAlert.getInventory_Alert_Key() );
			oTmpAlert.setAlert_Level( oAlert.getAlert_Level() );
			oTmpAlert.setAlert_Action( oAlert.getAlert_Action() );
			oTmpAlert.setAlert_Period_Start(oAlert.getAlert_Period_Start());
			oTmpAlert.setAlert_Period_End(oAlert.getAlert_Period_End());
			oTmpAlert.setAlert_Quantity( oAlert.getAlert_Quantity() );
			oTmpAlert.setAlert_Raised_On( YTimestamp.newTimestamp(oEnv.getDBDate().getTime()) );
			oTmpAlert.update();
			oAlert.copyFrom(oTmpAlert);
		}
	}	

	/**
	 * 
	 * getAlert returns the alert at the earliest event level
	 * @param oEnv 
	 * @param dMinQty 
	 * @param sActionCode
	 * @param sAlertType  
	 * @param oInvItem
	 * @param sAlertLevel
	 * @param colATP
	 * @return YFS_Inventory_Alerts
	 */
	public static YFS_Inventory_Alerts getAlert(YFSContext oEnv, 
												double dMinQty, 
												String sActionCode,
												String sAlertType, 
												YFS_Inventory_Item oInvItem, 
												String sAlertLevel,
												List colATP)
	{
		// The caller's list is only read here. Null means no sustained shortfall was found.
		YFS_Inventory_Alerts oAlert = getEarliestAlert(oEnv, dMinQty, colATP);
		if ( oAlert == null )
			return null;
		oAlert.setAlert_Action( sActionCode );
		oAlert.setAlert_Type(sAlertType);
		oAlert.setInventory_Item_Key(oInvItem.getInventory_Item_Key());
		oAlert.setAlert_Level(sAlertLevel);

		return oAlert;
	}

	
	/**
	 * 
	 * getNextRelogDate  
	 * @param oEnv
	 * @param sOrg
	 * @return YTimestamp
	 */
	public static YTimestamp getNextRelogDate(YFSContext oEnv, String sOrg)
	{
		YFCDataBuf oDataBuf = new YFCDataBuf();
		StringHolder RuleSetValue = new StringHolder();

		oDataBuf.append("EnterpriseCode", sOrg);

		YFSRuleManager.getSystemRules(	oEnv, 
										oDataBuf, 
										"MONITOR", 
										"INVT_MONITOR_RELOG",
										RuleSetValue);
	
		double dInterval = YFCUtils.doublefromString(RuleSetValue.value);
		dInterval *= 3600.0;

		YTimestamp tRelogDate = YTimestamp.newTimestamp( oEnv.getDBDate().getTime() );

		// The relog interval is configured in hours and converted to seconds here. Example: 2
		// hours gives 7200 seconds, so the relog date is now minus 7200 seconds. The cast to int
		// drops any fraction of a second.
		int iRelogAdjustment =  (int)(-1.0 *dInterval);

		//If relog interval is not equal to 0 
		//set the relog date to be minus the relog interval
		//else ensure that a same day level change will get the events triggered.
		//This is by subtracting 5 minutes from the DBTime.
		if ( iRelogAdjustment != 0 )
			tRelogDate.setSeconds(tRelogDate.getSeconds() + iRelogAdjustment );		
		else
			tRelogDate.setMinutes( tRelogDate.getMinutes() - 5 );
		
		return tRelogDate;
	}

	/**
	 * 
	 * getLoggedLevelForCurrentInventory  
	 * @param oEnv
	 * @param sInventoryItemKey
	 * @return YFS_Inventory_Alerts
	 */
	public static YFS_Inventory_Alerts getLoggedLevelForCurrentInventory (YFSContext oEnv, String sInventoryItemKey )
	{
		PLTQueryBuilder bldr = getLoggedInventoryAlertsListWC(sInventoryItemKey);

		List PrevAlertsList = YFS_Inventory_AlertsDBHome.getInstance().listWithWhere(oEnv, bldr,1);

		if ( PrevAlertsList == null )
		return null;

		if ( PrevAlertsList.size() == 0 )
			return null;
	
		return (YFS_Inventory_Alerts) PrevAlertsList.get(0);
	}	

	/**
	 * 
	 * @param sInventoryItemKey
	 * @return PLTQueryBuilder
	 */
	static PLTQueryBuilder getLoggedInventoryAlertsListWC (String sInventoryItemKey)
	{
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_AlertsDBHome.getInstance());

		qBldr.appendString("INVENTORY_ITEM_KEY","=",sInventoryItemKey);
		qBldr.append(" AND ALERT_TYPE = 'ONHAND'");
		// The low-date period identifies the on-hand alert row created by
		// raiseCurrentInvAlertIfRequired. Only one row is fetched.
		qBldr.appendAND().appendYDate("ALERT_PERIOD_START","=",YFCDate.LOW_DATE);
		qBldr.appendAND().appendYDate("ALERT_PERIOD_END","=",YFCDate.LOW_DATE);

		return qBldr;
	}

	/**
	 * 
	 * alertShouldBeRaised  
	 * @param oEnv
	 * @param oAlert
	 * @param sOrg
	 * @return boolean
	 */
	public static boolean alertShouldBeRaised(YFSContext oEnv, 
												YFS_Inventory_Alerts oAlert, String sOrg)
	{
		if ( oAlert == null )
			return false;
		
		YTimestamp tRelogDate = getNextRelogDate( oEnv, sOrg);
		
		PLTQueryBuilder bldr = getInventoryAlertsListWC( oEnv, oAlert, tRelogDate );

		// The fetch is limited to 5 rows. Only whether any row exists matters here.
		List PrevAlertsList = YFS_Inventory_AlertsDBHome.getInstance().listWithWhere(oEnv, bldr,5);

		if ( PrevAlertsList == null )
		return true;

		if ( PrevAlertsList.size() == 0 )
			return true;
	
		return false; // atleast one exists 
	}


	/**
	 * 
	 * getInventoryAlertsListWC 
	 * @param oEnv
	 * @param oAlert
	 * @param tRelogDate 
	 * @return PLTQueryBuilder
	 */
	static PLTQueryBuilder getInventoryAlertsListWC (YFSContext oEnv, YFS_Inventory_Alerts oAlert, YTimestamp tRelogDate)
	{
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_AlertsDBHome.getInstance());

		qBldr.appendString("INVENTORY_ITEM_KEY","=",oAlert.getInventory_Item_Key());
		qBldr.appendAND().appendString("ALERT_TYPE","=",oAlert.getAlert_Type());
		qBldr.appendAND().appendYDate("ALERT_PERIOD_START","<=",oAlert.getAlert_Period_Start() );
		qBldr.appendAND().appendYDate("ALERT_PERIOD_END",">=",oEnv.getDBDate() );
		// Levels are compared as strings. This works only while the levels stay as the single
		// digits "1" to "3". A recent alert at the same or a higher level, for the same type, that
		// covers the alert start and is still open, suppresses the new alert.
		qBldr.appendAND().appendString("ALERT_LEVEL",">=",oAlert.getAlert_Level());
		qBldr.appendAND().appendYDate("ALERT_RAISED_ON",">=",tRelogDate);

		return qBldr;
	}

	/**
	 * getEarliestAlert is a static method to return DB alert item pointed 
	 * to the earliest alert on the ATP list.
	 * @param dMinQty
	 * @param colATP
	 * @return
	 */
	public static YFS_Inventory_Alerts getEarliestAlert(	YFSContext oEnv, 
													double dMinQty,
													List colATP) 
	{
		YFS_Inventory_Alerts oAlert;
		YFS_ATP oAtp;
		boolean bNoAlert = true;
		int i;
		for (i = 0; i < colATP.size(); i++) {
			oAtp = (YFS_ATP)colATP.get(i);
			// An alert starts at the first ATP bucket whose availability is below the threshold.
			// The shortfall must then last to the end of the list: any later bucket at or above
			// the threshold cancels the alert. Example with threshold 10 and buckets 12, 8, 5: the
			// alert covers buckets two to three with quantity 5. With buckets 12, 8, 11 there is
			// no alert.
			if (oAtp.dAvailable < dMinQty) {
				bNoAlert = false;
				break;
			}
		}
		if (bNoAlert)
			return null;

		oAlert = YFS_Inventory_Alerts.newInstance(oEnv);
		oAtp = (YFS_ATP)colATP.get(i);
		oAlert.setAlert_Period_Start(oAtp.tStartDate);
		for (; i < colATP.size(); i++) {
			oAtp = (YFS_ATP)colATP.get(i);
			if (oAtp.dAvailable >= dMinQty)
				return null;
		}
		// When the loop runs to completion, i equals colATP.size(), so i-1 is the last bucket. Its
		// availability and end date become the alert quantity and period end.
		oAtp = (YFS_ATP)colATP.get(i-1);
		oAlert.setAlert_Quantity(oAtp.dAvailable);
		oAlert.setAlert_Period_End(oAtp.tEndDate);
		return oAlert;
	}

	/**
	 * 
	 * getMonitoringRule  
	 * @param oEnv
	 * @param oItem
	 * @return YFS_Inventory_Monitor_Rules
	 */
	public static YFS_Inventory_Monitor_Rules getMonitoringRule(YFSContext oEnv,
													YFS_Item oItem)
	{
		cat.beginTimer("getMonitoringRule");
		try
		{
			String  sFunctionName = "getItemMonitorRuleForItem";
			String sMonitorRuleID = "";
	
			if ( oItem != null && !YFCUtils.isVoid(oItem.getItem_Id()))
				sMonitorRuleID = oItem.getInventory_Monitor_Rule();
			else
				return null;
	
			if (YFCUtils.isVoid(sMonitorRuleID))
				return null;
	
			YFCDataBuf InBuf = new YFCDataBuf();
			InBuf.append("EnterpriseCode", oItem.getOrganization_Code());
	
			YFS_Inventory_Monitor_Rules oInvMonitorRule = YFS_Inventory_Monitor_Rules.newInstance(oEnv);
	
			try
			{
				YFSRuleManager.getInventoryMonitorRules(oEnv,InBuf,sMonitorRuleID, oInvMonitorRule);
			}
			catch ( YFCException ex )
			{
				// An unreadable rule turns monitoring off for the item instead of failing.
				return null; //return null if the monitor rule cannot be read
			}
	    
			return oInvMonitorRule;
		}
		finally
		{
			cat.endTimer("getMonitoringRule");
		}
	}
}
