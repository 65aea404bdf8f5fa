package com.pelmevel.inv.business.inventory;
import com.pelmevel.inv.core.INVItemNodeVelocityCacheImpl;
import com.pelmevel.shared.dbclasses.YFS_Order_HeaderDBHome;
import com.pelmevel.shared.dbclasses.YFS_Order_LineDBHome;
import com.pelmevel.shared.dbclasses.YFS_ShipmentDBHome;
import com.pelmevel.shared.dbi.YFS_Common_Code;
import com.pelmevel.shared.dbi.YFS_Inventory_Activity;
import com.pelmevel.shared.dbi.YFS_Inventory_Alerts;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Monitor_Rules;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Order_Header;
import com.pelmevel.shared.dbi.YFS_Order_Line;
import com.pelmevel.shared.dbi.YFS_Shipment;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.SCIndexedEntityList;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class YFSInventoryUpdateImpl implements YFSInventoryUpdate, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn, INVRuleDefn {

	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSInventoryUpdateImpl.class);
	private static void getKeysFromXML( YFSContext oEnv,
			YFS_INVENTORY_UPDATE_STRUCT stUpd, YFCElement oElement) {
		String sOrderNo = oElement.getAttribute("OrderNo");
		String sReturnNo = oElement.getAttribute("ReturnNo");
		String sShipmentNo = oElement.getAttribute("ShipmentNo");

		String sOrderHeaderKey = oElement.getAttribute("OrderHeaderKey");
		String sOrderLineKey = oElement.getAttribute("OrderLineKey");
		String sShipmentKey = oElement.getAttribute("ShipmentKey");
		String sReturnKey = oElement.getAttribute("ReturnKey");
		String sEnterprise = oElement.getAttribute("EnterpriseCode");

		// An order number is resolved to its header key only when no key was given. An order that
		// does not exist fails the whole update with YFS10106.
		if ( YFCUtils.isVoid(sOrderHeaderKey) && !YFCUtils.isVoid(sOrderNo)) {
			PLTQueryBuilder bldr = getOrderHeaderWC(sOrderNo, sEnterprise);
			YFS_Order_Header oTmpHdr = YFS_Order_HeaderDBHome.getInstance()
					.selectWithWhere(oEnv, bldr);
			if (oTmpHdr == null) {
				YFCException yex = new YFCException(
						"YFS10106");
				yex.setAttribute("OrderNo", sOrderNo);
				yex.setAttribute("EnterpriseCode", sEnterprise);
				throw yex;
			}
			sOrderHeaderKey = oTmpHdr.getOrder_Header_Key();
		}

		// The line lookup needs a header key, so it must run after the header has been resolved.
		// With no PrimeLineNo the line key stays as given.
		if ( YFCUtils.isVoid(sOrderLineKey)
				&& !YFCUtils.isVoid(oElement.getAttribute("PrimeLineNo"))
				&& !YFCUtils.isVoid(sOrderHeaderKey)) {
			PLTQueryBuilder bldr = getOrderLineWC(oElement, sOrderHeaderKey);
			YFS_Order_Line oTmpLine = YFS_Order_LineDBHome.getInstance()
					.selectWithWhere(oEnv, bldr);
			if (oTmpLine == null) {
				YFCException yex = new YFCException("YFS10001");
				yex.setAttribute("OrderNo", sOrderNo);
				yex.setAttribute("EnterpriseCode", sEnterprise);
				yex.setAttribute("PrimeLineNo",
						oElement.getAttribute("PrimeLineNo"));
				throw yex;
			}
			sOrderLineKey = oTmpLine.getOrder_Line_Key();
		}

		// For shipment adjustments the transaction key is the shipment key, resolved from
		// ShipmentNo when needed. It may be left void if neither key nor number is supplied.
		if ( YFCUtils.equals(stUpd.sAdjustmentType, "SHIPMENT") ) {
			if ( YFCUtils.isVoid(sShipmentKey) && !YFCUtils.isVoid(sShipmentNo) ) {
				PLTQueryBuilder bldr = getShipmentWC(sShipmentNo);
				YFS_Shipment oShipment = YFS_ShipmentDBHome.getInstance()
						.selectWithWhere(oEnv, bldr);
				if (oShipment == null) {
					YFCException yex = new YFCException("YFS10001");
					yex.setAttribute("OrderNo", sOrderNo);
					yex.setAttribute("EnterpriseCode", sEnterprise);
					yex.setAttribute("ShipmentNo", sShipmentNo);
					throw yex;
				}
				sShipmentKey = oShipment.getShipment_Key();
			}
			stUpd.sTranKey = sShipmentKey;
		} else if ( YFCUtils.equals(stUpd.sAdjustmentType, "RETURN")
					&& YFCUtils.isVoid(sReturnKey) && !YFCUtils.isVoid(sReturnNo)) {
			stUpd.sTranKey = sOrderHeaderKey;
		}


		stUpd.sOrderHeaderKey = sOrderHeaderKey;
		stUpd.sOrderLineKey = sOrderLineKey;
	}

	static PLTQueryBuilder getShipmentWC(String sShipmentNo) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(
				YFS_ShipmentDBHome.getInstance());
		bldr.appendString("SHIPMENT_NO", "=", sShipmentNo);
		return bldr;
	}

	static PLTQueryBuilder getOrderLineWC(YFCElement oElement,
			String sOrderHeaderKey) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(
				YFS_Order_LineDBHome.getInstance());
		bldr.appendString("ORDER_HEADER_KEY", "=", sOrderHeaderKey);
		bldr.appendAND().appendInteger("PRIME_LINE_NO", "=",
				oElement.getIntAttribute("PrimeLineNo"));
		// SubLineNo is always part of the match, so the element must carry the sub-line number
		// that the line was stored with.
		bldr.appendAND().appendInteger("SUB_LINE_NO", "=",
				oElement.getIntAttribute("SubLineNo"));

		return bldr;
	}

	static PLTQueryBuilder getOrderHeaderWC(String sOrderNo,
			String sEnterprise) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(
				YFS_Order_HeaderDBHome.getInstance());
		// A blank enterprise is matched against a single-space column value, not against NULL.
		if(YFCUtils.isVoid(sEnterprise))
		{
			bldr.append(" ENTERPRISE_KEY =' '");
		}
		else
		{
			bldr.appendString("ENTERPRISE_KEY", "=", sEnterprise);
		}
		bldr.appendAND().appendString("ORDER_NO", "=", sOrderNo);
		return bldr;
	}

	
	
	public static void readMonitorRulesBasedOnRules(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv){
		cat.beginTimer("readMonitorRulesBasedOnRules");
		try{
			// Monitor rules are attached only when real-time monitoring is on for the
			// organization. Otherwise both rule fields on oInv are left untouched.
			boolean bRealTimeEnabled = INVInventoryConfigHolder.getInstance(oEnv).isRealTimeMonitorEnabled(oEnv, oInv.oInventoryItem.getOrganization_Code());
			if( bRealTimeEnabled){
				
				YFS_Inventory_Monitor_Rules oInvMonitorRule = null;
				YFS_Inventory_Monitor_Rules oNodeLevelInvMonitorRule = null;
				
				if (oInv.oItem != null) {
					oInvMonitorRule = getMonitoringRule(oEnv, oInv.oItem.getOrganization_Code(), getItemInvMonitorRule(oEnv, oInv.oItem, false));
					oNodeLevelInvMonitorRule = getMonitoringRule(oEnv, oInv.oItem.getOrganization_Code(), getItemInvMonitorRule(oEnv, oInv.oItem, true));
				} else {				
					String sRuleID = INVInventoryConfigHolder.getInstance(oEnv).getDefaultItemInventoryMonitoringRule(oEnv, oInv.oInventoryItem.getOrganization_Code());
					String sNodeLevelRuleID = INVInventoryConfigHolder.getInstance(oEnv).getDefaultNodeInventoryMonitoringRule(oEnv, oInv.oInventoryItem.getOrganization_Code());
					if(!YFCCommon.isVoid(sRuleID))
						cat.debug("Found Default Inventory Monitor Rule: " + sRuleID);
					if(!YFCCommon.isVoid(sNodeLevelRuleID))
						cat.debug("Found Default Node Level Inventory Monitor Rule: " + sNodeLevelRuleID);
					oInvMonitorRule = getMonitoringRule(oEnv, oInv.oInventoryItem.getOrganization_Code(), sRuleID);
					oNodeLevelInvMonitorRule = getMonitoringRule(oEnv, oInv.oInventoryItem.getOrganization_Code(), sNodeLevelRuleID);
				}		
				
				// Only rules of type "EVENT" are kept. Any other rule type counts as no rule for
				// the activity calculation.
				if(oInvMonitorRule != null && oInvMonitorRule.getInventory_Monitor_Rule_Type().trim().equals("EVENT")){
					oInv.oInvMonitorRule = oInvMonitorRule;
				}
				
				if(oNodeLevelInvMonitorRule != null && oNodeLevelInvMonitorRule.getInventory_Monitor_Rule_Type().trim().equals("EVENT")){
					oInv.oNodeLevelInvMonitorRule = oNodeLevelInvMonitorRule;
				}
			}
		}finally{
			cat.endTimer("readMonitorRulesBasedOnRules");
		}
	}
	
	/**
	 * An item's own rule comes first, then each parent item is searched recursively. The first
	 * non-void rule found is used, and null is returned when none is found.
	 */
	private static String getItemInvMonitorRule(YFSContext oEnv, YFS_Item oItem, boolean bNodeLevelRule) {
		
		if(bNodeLevelRule){
			if( ! YFCCommon.isVoid( oItem.getNode_Level_Inv_Monitor_Rule() ) ) {
				cat.debug("Found Node Level Inv Monitor Rule: " + oItem.getNode_Level_Inv_Monitor_Rule() + " From Item: " + oItem.getItem_Id() + "::" + oItem.getUom());
				return oItem.getNode_Level_Inv_Monitor_Rule();
			}
		}
		else if( ! YFCCommon.isVoid( oItem.getInventory_Monitor_Rule() ) ) {
			cat.debug("Found Inv Monitor Rule: " + oItem.getInventory_Monitor_Rule() + " From Item: " + oItem.getItem_Id() + "::" + oItem.getUom());
			return oItem.getInventory_Monitor_Rule();
		}
		
		// Fall back to the rule configured on a parent item that has this item as a component
		List colParentList = getParentItemsList(oEnv, oItem);
		Iterator i = colParentList.iterator();
		while(i.hasNext()){
			YFS_Item oParentItem = (YFS_Item)i.next();
			// Recursion goes up through every parent level. A cycle in the component structure
			// would never end.
			String sInvMonRule = getItemInvMonitorRule(oEnv, oParentItem, bNodeLevelRule);
			if(! YFCCommon.isVoid(sInvMonRule))
				return sInvMonRule;
		}
	
		return null;
	}
	
	private static List getParentItemsList(YFSContext oEnv, YFS_Item oItem) {
		cat.beginTimer("getParentItemsList");
		try{
				YFCElement inElem = YFCDocument.createDocument("Item").getDocumentElement();
				inElem.setAttribute("CallingOrganizationCode", oItem.getOrganization_Code());
				YFCElement eComponentsElem = inElem.createChild("Components");
				YFCElement eCompElem = eComponentsElem.createChild("Component");
				eCompElem.setAttribute("ComponentItemID", oItem.getItem_Id());
				eCompElem.setAttribute("ComponentUnitOfMeasure", oItem.getUom());
				eCompElem.setAttribute("ComponentOrganizationCode", oItem.getOrganization_Code());
				eCompElem.setAttribute("ComponentItemKey", oItem.getItem_Key());
						
				return YCMFactory.getInstance().getItemFactory().getItemListObjects(oEnv, inElem, null);
			
		} finally{
			cat.endTimer("getParentItemsList");
		}
	}
		
	public static YFS_Inventory_Monitor_Rules getMonitoringRule(YFSContext oEnv, 
							String orgcode, String sMonitorRuleID) {
		return INVInventoryConfigHolder.getInstance(oEnv).getInventoryMonitorRuleDefinition(oEnv, orgcode, sMonitorRuleID);
	}

	/**
	 * This column set is populated but never read in the code shown here.
	 */
	private static Set<String> setInventoryActivityColumnsToSelect = new HashSet<String>();
	static
	{
		setInventoryActivityColumnsToSelect.add("INVENTORY_ACTIVITY_KEY");
	}

	@Override
	public void insertInventoryActivity(YFSContext oEnv, String sInvItemkey, String sNodeKey,
			SCIndexedEntityList<YFS_Inventory_Activity> cacheActivities,
			SCIndexedEntityList<YFS_Inventory_Alerts> cacheAlerts){
		cat.beginTimer("insertInventoryActivity");
		
		// Nothing is created or changed unless there is a node key, the unassigned-demands
		// property is "Y", or an item-level priority is configured.
		if(isInventoryActivityToBeCreated(oEnv, sInvItemkey, sNodeKey)){
			// A blank node key is stored as a single space. A cached activity is therefore only
			// matched if its node key holds the same space.
			sNodeKey = YFCCommon.isVoid(sNodeKey) ? " " : sNodeKey;	
			INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);

			YFS_Inventory_Activity oInvAct = null;
			if(null != cacheActivities){
				Iterator<YFS_Inventory_Activity> iter = 
					cacheActivities.getList("InventoryItemKey", sInvItemkey).iterator();
				while(null == oInvAct && iter.hasNext()){
					YFS_Inventory_Activity temp = iter.next();
					if(YFCCommon.equals(temp.getNode_Key(), sNodeKey)){
						cat.debug("Existing activity found in cache");
						oInvAct = temp;
					}
				}
			}
			// The cache is tried first and the database second, so one existing activity is reused
			// and no second row is created for the same item and node.
			if(oInvAct == null){
				oInvAct = getExistingActivity( oEnv, sInvItemkey, sNodeKey);
			}
			cat.debug("Existing activity found=%s", oInvAct != null);
			if ( oInvAct == null) {
			
				oInvAct = YFS_Inventory_Activity.newInstance(oEnv);
				oInvAct.setInventory_Item_Key(sInvItemkey);
				oInvAct.setProcessed_Flag("N");
			
				// sNodeKey was replaced by a space above, so this check only passes if isVoid
				// treats a blank string as void.
				if ( YFCCommon.isVoid(sNodeKey) ) {
					oInvAct.setNode_Key(null);
				} else {
					oInvAct.setNode_Key(sNodeKey);
				}
				
				YTimestamp tsNextProcessing = 
								calculateNextProcessingTimeForActivity(oEnv,sInvItemkey,sNodeKey,null,null,cacheAlerts);
				
				if ( tsNextProcessing != null ) {
					cat.debug("next time: "+tsNextProcessing.getString());
					oInvAct.setNext_Processing_Ts(tsNextProcessing);
				}
				
				// When mass adjustment is enabled, the row is handed to the driver instead of
				// being inserted directly.
				if(!massInvDriver.isEnabled()){
					oInvAct.insert();
				}else{					
					massInvDriver.insertInventoryActivity(oEnv, oInvAct);						
				}
			}
		}
		// This timer call is not in a finally block, so it is skipped if anything above throws.
		cat.endTimer("insertInventoryActivity");
	}
	
	/**
	 * Determines if inventory activity should be created.
	 * Based on Input, and configuration, we determine inventory activity to be created.
	 */
	private static boolean isInventoryActivityToBeCreated(
			YFSContext oEnv, String sInvItemKey, String sNodeKey) {
			
		/*
		 * In case we have node added to Inventory_Item table, Create the activity
		 */
		if(!YFCCommon.isVoid(sNodeKey)){
			return true;
		}

		/* 
		 * Create the activity when unassigned demands are to be considered
		 */
		String considerUnassignedDmds = YFSSystem.getProperty("yfs.considerUnassignedDemands");
		cat.debug("Consider Unassigned Demands? - %s", considerUnassignedDmds);
		if(YFCCommon.equals("Y", considerUnassignedDmds)){
			return true;
		}
		
		/*
		 * Check if any item level threshold is configured if item is getting inserted
		 * and sNodeKey is null
		 * Else do not create activity
		 */
		
		YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv)
												.getInventoryItem(oEnv, sInvItemKey);
		
		// Without a node, an activity is created only if some common code of type DIST_GRP_LVL_MTR
		// for the item's organization has a Priority attribute.
		List<YFS_Common_Code> lstCommonCode = YFSRuleManager.getCommonCodeList(oEnv,
				"DIST_GRP_LVL_MTR",
				oInvItem.getOrganization_Code());
		for (YFS_Common_Code oCC : lstCommonCode) {
			if (!YFCCommon.isVoid(oCC.getCommonCodeAttribute("Priority")))
				return true;
		}
		return false;
	}
	
	@Override
	public YTimestamp calculateNextProcessingTimeForActivity(YFSContext oEnv, String sInvItemkey, String sNodeKey,Double dPeakRate, 
							YTimestamp tsStartingDate, SCIndexedEntityList<YFS_Inventory_Alerts> cacheAlerts) {
		cat.beginTimer("calculateNextProcessingTimeForActivity");
		
		// A node that does not track inventory never needs processing, so the farthest possible
		// timestamp is returned instead of null.
		if( !YFCCommon.isVoid(sNodeKey) && !YFCCommon.equals(YSCFactory.getInstance().getShipNode(oEnv, sNodeKey).getInventory_Tracked(), "Y")){
			cat.debug("Node tracks inventory? false");
			cat.endTimer("calculateNextProcessingTimeForActivity");
			// The timer is ended by hand before each early return because this method has no
			// finally block.
			return YTimestamp.getHighTimestamp();
		}

		YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, sInvItemkey);
		YTimestamp tsNextProcessing = null;

		if( INVItemNodeVelocityCacheImpl.getInstance().isItemVelocityTracked(oEnv, oInvItem.getOrganization_Code()) ){
			YFS_Item oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, oInvItem.getOrganization_Code(), oInvItem.getItem_Id(), null, oInvItem.getUom());
			// An item that assumes infinite inventory never runs out, so it is parked at the high
			// timestamp like an untracked node.
			if ( ! YFCObject.isVoid(oItem) && YFCCommon.equals(oItem.getAssume_Infinite_Inventory(), "Y") ) {
				cat.debug("Item tracks inventory? false");
				cat.endTimer("calculateNextProcessingTimeForActivity");
				return YTimestamp.getHighTimestamp();
			}

			List<YFS_Inventory_Alerts> alertsList = null;
			if(null != cacheAlerts){
				alertsList = cacheAlerts.getList("InventoryItemKey", sInvItemkey);
			}

			if(dPeakRate == null){
				dPeakRate = INVItemNodeVelocityCacheImpl.getInstance().getPeakInMaxWindow(oEnv,sInvItemkey,sNodeKey);
			}
			
			if ( cat.isDebugEnabled() ) {
				cat.debug("YFS_Inventory_Alert is null? "+((alertsList == null || alertsList.isEmpty()) ? "true" : "false"));
				cat.debug("dPeakRate is null? "+ (YFCObject.isVoid(dPeakRate) ? "true" : "false"));
			}
			
			// A time is computed only when there are cached alerts for this item and a peak rate.
			// Otherwise the result stays null, and when no caches are passed in it is always null.
			if ( alertsList != null && ! alertsList.isEmpty()  && ! YFCObject.isVoid(dPeakRate) ) {
				Double dHoursLeft = null;
				Double dOnHand = null;
				String sLevel = null;
				
				YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
				oInv.oInventoryItem = oInvItem;
				oInv.sShipNode = sNodeKey;
				oInv.oItem = oItem;
				
				readMonitorRulesBasedOnRules(oEnv, oInv);
				
				YFS_Inventory_Monitor_Rules oRule = oInv.oInvMonitorRule;
				// A node key selects the node-level rule instead of the item-level one, even when
				// the node-level rule is null.
				if( !YFCObject.isVoid(sNodeKey)) {
					oRule = oInv.oNodeLevelInvMonitorRule;
		 		}
				
				YFS_Inventory_Alerts oAlert = null;
				// Without a threshold-based alert from the cached list, this falls back to the
				// uncommitted alert lookup. If that also yields nothing, there is no time to
				// compute.
				oAlert = getInventoryAlertConsideringThresholds(alertsList, oRule, sNodeKey);
				if(oAlert == null) {
					oAlert = getInventoryAlertUncommitted(oEnv,  sInvItemkey, null, sNodeKey);
				}
				
				if ( oAlert == null ) {
					// These early returns skip the endTimer call at the end of the method, so the
					// timer stays open on these paths.
					return null;
				}

				dOnHand  = oAlert.getOnhand_Available_Quantity();				
				sLevel = oAlert.getAlert_Level();

				//If Item never has to raise alerts beyond some level, Do not create Inventory Activity for those items
				if( oRule != null && !YFCCommon.isVoid( oRule.getAlways_Raise_Beyond_Level() ) 
					&&( YFCCommon.compareStrings(oRule.getAlways_Raise_Beyond_Level(), oAlert.getAlert_Level()) <= 0 ) )
				{
					// Alert levels are compared as strings. Once the current level has reached the
					// rule's always-raise-beyond level, the method returns null and no next
					// processing time is set.
					return null;
				}
				
				if ( ! YFCObject.isVoid(oRule) ) {
					Double dThresholdQty = 0.0;
					if ( YFCCommon.equals(sLevel, "0") ) {
						dThresholdQty = oRule.getLead_Time_Level1_Qty();
					} else if ( YFCCommon.equals(sLevel, "1") ) {
						dThresholdQty = oRule.getLead_Time_Level2_Qty();
					} else if ( YFCCommon.equals(sLevel, "2") ) {
						dThresholdQty = oRule.getLead_Time_Level3_Qty();
					}

					// Hours until on-hand falls to the next level's threshold at the peak rate.
					// Example: on hand 100, threshold 40, peak 5 per hour gives 12 hours. A level
					// other than "0", "1" or "2" keeps the threshold at 0.0, so the time runs
					// until stock reaches zero.
					dHoursLeft = (dOnHand - dThresholdQty)/dPeakRate;
					
					if ( cat.isDebugEnabled() ) {
						cat.debug("current alert level: "+sLevel);
						cat.debug("next threshold quantity: "+dThresholdQty);
						cat.debug("on hand quantity: "+dOnHand);
						cat.debug("current peak rate: "+dPeakRate);
						cat.debug("hours left: "+dHoursLeft);
						cat.debug("current time: "+oEnv.getDBDate().getString());
						cat.debug("Starting time: "+tsStartingDate);
						cat.debug("invItem: "+sInvItemkey);
						cat.debug("shipNode: "+sNodeKey);
					}
					
					// The hours become whole seconds through longValue, so fractions of a second
					// are dropped. A negative result, when on-hand is already below the threshold,
					// puts the time before the starting point.
					Double dSeconds = dHoursLeft * 60 * 60;
						
					if(tsStartingDate == null)
						tsStartingDate = oEnv.getDBDate();
					tsNextProcessing = YTimestamp.newTimestamp(tsStartingDate, dSeconds.longValue());	
					
					// Cap the next processing time at the high timestamp
					if(YFCDateUtils.GT(tsNextProcessing, YTimestamp.getHighTimestamp(), true)){
						cat.debug("Calculating time is higher than 2500-01-01");
						tsNextProcessing = YTimestamp.getHighTimestamp();
					}
				}	
			}		
		}
	
		cat.endTimer("calculateNextProcessingTimeForActivity");
		return tsNextProcessing;
	}
		
}
