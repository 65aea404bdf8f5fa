package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.business.cache.YSCRuleCacheManager;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCErrorDetails;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.yfs.japi.ue.INVGetDemandCorrectionsUE;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn, INVRuleDefn {
	
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);
	
	
	/**
	 * Collects each distinct non-blank ship node key found on the supply and demand lists. The set
	 * removes duplicates, so a node with both supply and demand appears once, and the returned
	 * list has no fixed order.
	 */
	private List getUnqiueShipNodeKeysFromSupplyDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, 
			boolean ensureDistrNodesAreIncluded){
		HashSet colShipNode = new HashSet();
		if (oInv.colSupply != null){
			for (int i = 0; i < oInv.colSupply.size(); i++){
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)oInv.colSupply.get(i);
				if (!YFCUtils.isVoid(oSupply.getShipnode_Key())){
					colShipNode.add(oSupply.getShipnode_Key());
				}
			}
		}
		
		if (oInv.colDemand != null){
			for (int i = 0; i < oInv.colDemand.size(); i++){
				YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand)oInv.colDemand.get(i);
				if (!YFCUtils.isVoid(oDemand.getShipnode_Key())){
					colShipNode.add(oDemand.getShipnode_Key());
				}
			}
		}
		
		YFSSourcingStruct oSourcingStruct = null;
		// Adds every internally sourced node of the organization's distribution rule, even if it
		// has no supply or demand. This is skipped when the struct works across all distribution
		// rules.
		if (ensureDistrNodesAreIncluded && !oInv.bAcrossAllDistributionRule){
			oSourcingStruct = getInstance().getSourcingStructForOrganization(oEnv, oInv, oInv.sOrganizationCode, oInv.sDistributionRuleId);
			colShipNode.addAll(oSourcingStruct.getInternalSourcedShipNodeKeys());
		}
		/**
		 * When considering across all distribution scenario, skip the
		 * logic to remove the non distribution shipnodes
		 */
		Iterator itr = colShipNode.iterator();
		// With across-all-distribution set, the loop never runs and every collected node is kept.
		// Otherwise any node the sourcing struct cannot source from is dropped, including nodes
		// that came only from supply or demand.
		while (itr.hasNext() && !oInv.bAcrossAllDistributionRule){
			String sShipNode = (String)itr.next();
			if (!oSourcingStruct.canSourceFromNode(sShipNode)){
				itr.remove();
			}
		}
		
		return new ArrayList(colShipNode);
	}



	
	/**
	 * 
	 * Reads the current supply into oInv object so that shipments can offsets from it
	 * 1. We add criteria for following arguments.
	 * 	a. Inventory item key
	 * 	b. Ship node, if one is set on oInv
	 * 2. ALso dont read Future supply
	 * @param oEnv
	 * @param oInv
	 */
	public void readCurrentSupply(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv){
		String sFunctionName = "readCurrentSupply";
		PLTQueryBuilder qBldr = new PLTQueryBuilder(true);
		qBldr.appendString("INVENTORY_ITEM_KEY", "=", oInv.sInventoryItemKey);
		if (!YFCUtils.isVoid(oInv.sShipNode)){
			qBldr.appendAND().appendString("SHIPNODE_KEY", "=", oInv.sShipNode);
		}
		// Only supply with ETA equal to the low date is read, so future supply is left out.
		qBldr.append(" AND ETA = " + YFCCommon.formatTimestampForSQL(YFCDate.LOW_DATE));
		PLTQueryBuilder sSupplyWhereClause = qBldr; 
		PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(qBldr).appendGroupBy(
				"INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, " +
				"SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, " +
            "SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE"
		); 
		// The result is ordered by ship node first, which getShipNodeSupplyCol needs to group rows
		// per node.
		String sOrderByClause = "SHIPNODE_KEY, SUPPLY_TYPE,ETA, SHIP_BY_DATE";
		
		oInv.colSupply = readSupplyListUnionSummarizedSupplyAddnl(oEnv, oInv,
				sSupplyWhereClause, sSupplyAddnlWhereClause, sOrderByClause, null);
	
		
	}
	
	
	public List readCurrentDemandForNode(YFSContext oEnv, YDate tToday, String sShipNode, String sOperator,
			String sLastInventoryItemKey, long dNoOfRecords){
		PLTQueryBuilder qBldr = new PLTQueryBuilder(true);
		qBldr.appendString("SHIPNODE_KEY", "=", sShipNode);
		if (!YFCUtils.isVoid(sLastInventoryItemKey)){
			qBldr.appendAND().appendString("INVENTORY_ITEM_KEY", sOperator, sLastInventoryItemKey);
		}
		// Demand shipping after tToday is future demand and is not read.
		qBldr.appendAND().appendYDate("DEMAND_SHIP_DATE", "<=", tToday);
		PLTQueryBuilder sDemandAddnlWhereClause = new PLTQueryBuilder(qBldr).appendGroupBy(
				"INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, " +
				"SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, " +
				"DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE"
		);
		// Item key leads the ordering so a caller can page through the node with
		// sLastInventoryItemKey and sOperator, at most dNoOfRecords rows per call.
		String sOrderByClause = "INVENTORY_ITEM_KEY, SHIPNODE_KEY, DEMAND_TYPE, DEMAND_SHIP_DATE, MIN_SHIP_BY_DATE";
		
		return readDemandUnionSummarizedDemandAddnl(oEnv,
				qBldr, sDemandAddnlWhereClause, sOrderByClause, null, dNoOfRecords);
	} 

	
	public List readCurrentSupplyForNode(YFSContext oEnv, String sShipNode, String sOperator,
			String sLastInventoryItemKey, long dNoOfRecords, boolean bGetFutureSupplies,
			List<String> supplyTypeList){
		return readCurrentSupplyForNode(oEnv, sShipNode, sOperator, sLastInventoryItemKey, 
				dNoOfRecords, bGetFutureSupplies, supplyTypeList, false);
	}

	
	/**
	 * 
	 * API to get only on hand supplies between node or all
	 */
	public List readCurrentSupplyForNode(YFSContext oEnv, String sShipNode, String sOperator,
			String sLastInventoryItemKey, long dNoOfRecords, boolean bGetFutureSupplies,
			List<String> supplyTypeList, boolean onlyOnHand){
		PLTQueryBuilder qBldr = new PLTQueryBuilder();
		String sFunctionName = "readCurrentSupplyForNode";
		qBldr.appendString("SHIPNODE_KEY", "=", sShipNode);
		if (!YFCUtils.isVoid(sLastInventoryItemKey)){
			qBldr.appendAND().appendString("INVENTORY_ITEM_KEY", sOperator, sLastInventoryItemKey);
		}
		
		// Without future supplies, only on-hand supply types are read. With future supplies and a
		// non-empty type list, rows match either a listed type or an on-hand type. With future
		// supplies and no list, no supply type filter is added.
		if (!bGetFutureSupplies){
			qBldr.appendAND().appendQueryBuilder(getOnHandSupplyTypeQry(oEnv, onlyOnHand));
		}else if (!YFCCommon.isVoid(supplyTypeList) && supplyTypeList.size() > 0){
			String supplyType[] = new String[supplyTypeList.size()];
			for(int i=0;i<supplyTypeList.size();i++){
				supplyType[i] = supplyTypeList.get(i);
			}
			// The parentheses keep the OR inside this condition, so the node and item key filters
			// still apply to both branches.
			qBldr.appendAND().append("(").appendStringForIN("SUPPLY_TYPE", supplyType);
			qBldr.appendOR().appendQueryBuilder(getOnHandSupplyTypeQry(oEnv, onlyOnHand));
			qBldr.append(")");
		}
		
		PLTQueryBuilder sSupplyWhereClause = qBldr; 
		
		PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(qBldr).appendGroupBy(
				"INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, " +
				"SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, " +
            "SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE"
		); 
		// Item key leads the ordering so the last key read can drive the next page.
		String sOrderByClause = " ORDER BY INVENTORY_ITEM_KEY, SHIPNODE_KEY, SUPPLY_TYPE, ETA, SHIP_BY_DATE";	
		
		List colNodeSupply = readSupplyListUnionSummarizedSupplyAddnlEx(oEnv,
				null, sSupplyWhereClause, sSupplyAddnlWhereClause,	sOrderByClause, null, false, dNoOfRecords);
		
		return colNodeSupply;

	}


	
	
	/**
	 * Returns the supply type codes of the on-hand supply types, in the order the list gives them.
	 */
	private String[] getInventorySupplyTypes(YFSContext ctx){
		List<YFS_Inventory_Supply_Type> invSupplyTypes = getOnHandSupplyTypeList(ctx);
		List<String> supplyTypes = new ArrayList<String>();
		for(YFS_Inventory_Supply_Type supplyType: invSupplyTypes){
			supplyTypes.add(supplyType.getSupply_Type());
		}
		
		return supplyTypes.toArray(new String[supplyTypes.size()]);
	}
	

	
	/**
	 * 
	 * Reads the current demand into a list given oInv
	 * Makes a union and then summarization between temporal and regular demand 
	 * adjust quantities based on same keys
	 * @param oEnv
	 * @param oInv
	 */
	public void readCurrentDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv){
		
		oInv.colDemand = new ArrayList();
		
		PLTQueryBuilder qBldr = new PLTQueryBuilder(true);
		qBldr.appendString("INVENTORY_ITEM_KEY", "=", oInv.sInventoryItemKey);

		if (!YFCUtils.isVoid(oInv.sShipNode)){
			qBldr.appendAND().appendString("SHIPNODE_KEY", "=", oInv.sShipNode);
		} else if (!oInv.bConsiderUnassignedDmds){
			// leave out demands that have no ship node
			qBldr.append(" AND SHIPNODE_KEY > ' '");
		}
	
		// Dont need to read the future demands
		qBldr.appendAND().appendYDate("DEMAND_SHIP_DATE", "<=", oInv.tToday);
	
		if (!YFCUtils.isVoid(oInv.sOrganizationCode)){
			qBldr.appendAND().appendString("OWNER_KEY", "=", oInv.sOrganizationCode);
		}
		String sWhereFilterClause = qBldr.getReadableWhereClause(true);

		PLTQueryBuilder demandAddnlWhereClause = new PLTQueryBuilder(qBldr).appendGroupBy(
				"INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, " +
				"SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, " +
            "DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE"
		); 
		
		String sDemandAddnlWhereClause = qBldr.getReadableWhereClause(true) + " GROUP BY " + 
		"INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, " +
		"SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, " +
		"DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE"; 

		String sOrderByClause = "SHIPNODE_KEY";
		
		// Only demand rows with positive quantity are passed on to the summarized read.
		String sQtyConditionInDemandWhereClause = "QUANTITY > 0" ;
		
		oInv.colDemand = readDemandUnionSummarizedDemandAddnl(oEnv, qBldr , demandAddnlWhereClause,
				sOrderByClause, sQtyConditionInDemandWhereClause);
		
	}
	
	
	
	/**
	 * 
	 * converts the colSupply into Supply struct based on ship nodes
	 */
	public List getShipNodeSupplyCol(YFSContext oEnv, List colSupply ){
		String sShipNode = null;
		List colShipNodeSupply = new ArrayList();
		YFS_Ship_Node_Supply oShipNodeSupply = null;
		YFS_Inventory_Supply oSupplyEx = null; // Extended struct
		for (int i = 0; i < colSupply.size(); i++){
			oSupplyEx = (YFS_Inventory_Supply)colSupply.get(i);
			
			if (!YFCUtils.equals(sShipNode, oSupplyEx.getShipnode_Key())){
				oShipNodeSupply = new YFS_Ship_Node_Supply();
				colShipNodeSupply.add(oShipNodeSupply);
				sShipNode = oSupplyEx.getShipnode_Key();
			}
			oShipNodeSupply.adjustQtys(oEnv, oSupplyEx);
		}
		return colShipNodeSupply;
	}
	
	/**
	 * Groups demand the same way as getShipNodeSupplyCol and appends to the caller's list.
	 * colDemand must be sorted by ship node.
	 */
	public void getShipNodeDemandCol(YFSContext oEnv, List colDemand, List colShipNodeDemand){
		String sShipNode = null;
		YFS_Ship_Node_Demand oShipNodeDemand = null;
		YFS_Inventory_Demand oDemandEx = null; // Extended struct
		for (int i = 0; i < colDemand.size(); i++){
			oDemandEx = (YFS_Inventory_Demand)colDemand.get(i);
			
			if (!YFCUtils.equals(sShipNode, oDemandEx.getShipnode_Key())){
				oShipNodeDemand = new YFS_Ship_Node_Demand();
				colShipNodeDemand.add(oShipNodeDemand);
				sShipNode = oDemandEx.getShipnode_Key();
			}
			// Loads the ship node by key only when it is not already attached. If none is found,
			// the demand keeps a null ship node.
			if (oDemandEx.getShipNode() == null && !YFCUtils.isVoid(oDemandEx.getShipnode_Key())){
				YFS_Ship_Node oShipNode = YFS_Ship_NodeDBHome.getInstance().selectWithPK(oEnv, oDemandEx.getShipnode_Key());
				if (oShipNode != null){
					oDemandEx.setShipNode(oShipNode);
				}
			}
			oShipNodeDemand.adjustQtys(oDemandEx);
		}
	}
	
	/**
	 * for order create mainly, with additional items there wont be any qtys
	 */
	public void setItemDetailsForOrderCreate(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv){
		// The additional item list is reset before the item details are set, so items from an
		// earlier call are not carried over.
		oInv.colAdditionalInvItems = new ArrayList();
		setItemDetails(oEnv, oInv, true);
	}
	
	/**
	 * For each required node, the ATP date is computed from today plus the lead time and stored as
	 * that node's horizon. tDemandEndDate becomes the latest horizon and tMinDemandEndDate the
	 * earliest. With no nodes, tDemandEndDate is left as it is and the minimum is set equal to it.
	 */
	public void findMaxNodeProcessingTimefromList(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv){
		String sShipNode = "";
		YDate tMaxAtp = null;
		YDate tMinAtp = null;
		boolean isFirstRun = true;
		//ensure that the map is empty to begin with
		if (!oInv.mapNodeHorizonDate.isEmpty()){
			oInv.mapNodeHorizonDate.clear();
		}
		if (!YFCCommon.isVoid(oInv)){
			YFCDataBuf ruleBuf = new YFCDataBuf();
			ruleBuf.append("OrganizationCode",oInv.sOrganizationCode);
			String sUseCalenderForProcessingTimeRule = YSCRuleCacheManager.getInstance().getRuleValue(oEnv,
					ruleBuf, null, "USE_CALENDAR_FOR_PROCESSING_TIME");
			
			Collection colShipNode = getReqShipNodeSet(oEnv, oInv, true);
			Iterator i = colShipNode.iterator();
			while (i.hasNext()) {
				sShipNode = (String)i.next();
				YDate tAtpDate = oInv.oAtpRule.getATPDate(
						sShipNode, YDate.newDate(oInv.tToday, oInv.iLeadTime), sUseCalenderForProcessingTimeRule);
				oInv.mapNodeHorizonDate.put(sShipNode, tAtpDate);
				if (isFirstRun){
					tMaxAtp = tAtpDate;
					tMinAtp = tAtpDate;
					isFirstRun = false;
				} else {
					if (tAtpDate.after(tMaxAtp)){
						tMaxAtp = tAtpDate;
					} else if (tAtpDate.before(tMinAtp)){
						tMinAtp = tAtpDate;
					}
				}
			  }
				if (!isFirstRun){
					oInv.tDemandEndDate = tMaxAtp;
					oInv.tMinDemandEndDate = tMinAtp;
				} else {
					oInv.tMinDemandEndDate = oInv.tDemandEndDate;
				}
		}
	}
	
	
	
	
	
	/**
	 * With isAfter set, every node horizon earlier than inputDate is raised to it. Otherwise every
	 * later horizon is lowered to it. For example, horizons of day 5 and day 10 with inputDate day
	 * 7 and isAfter set become day 7 and day 10. A null inputDate changes nothing.
	 */
	protected void shiftHorizonDateToReqDateConditionally(YFS_INVENTORY_MAIN_STRUCT oInv, YDate inputDate, boolean isAfter){
		if (YFCCommon.isVoid(inputDate)){
			return ;
		}
		if (!YFCCommon.isVoid(oInv.mapNodeHorizonDate) && !oInv.mapNodeHorizonDate.isEmpty()){
			
			Set oHorizonKeys = oInv.mapNodeHorizonDate.keySet();
			
			Iterator i = oHorizonKeys.iterator();
			while (i.hasNext()) {
				String key = (String)i.next();
				YDate nodeHorizonDate = (YDate)oInv.mapNodeHorizonDate.get(key);
				if ( isAfter && (inputDate.after(nodeHorizonDate))){
					oInv.mapNodeHorizonDate.put(key, inputDate);
				} else if (!isAfter && (inputDate.before(nodeHorizonDate))){
					oInv.mapNodeHorizonDate.put(key, inputDate);
				}
			}
		}
		
		// With isAfter set, the minimum end date becomes inputDate even if it was later, and the
		// maximum only grows. Otherwise the maximum becomes inputDate and the minimum only
		// shrinks.
		if (isAfter){
			oInv.tMinDemandEndDate = inputDate;
			if (inputDate.after(oInv.tDemandEndDate)){
				oInv.tDemandEndDate = inputDate;
			}
		} else {
			oInv.tDemandEndDate = inputDate;
			if (inputDate.before(oInv.tMinDemandEndDate)){
				oInv.tMinDemandEndDate = inputDate;
			}
		}
		
		
	}
	
	/**
	 * Gets the demand corrections as an input xml and then adds it up to the demand list. The demand
	 * list which is returned should contain the inventory item key field 
	 * @param oInvList
	 * @param colDemand
	 * @return
	 */
	private List getDemandCorrections(YFSContext oEnv, List oInvList, List colDemand){
		YFCDocument inDoc = YFCDocument.createDocument();
		// oInvList must not be empty. The enterprise passed to the user exit is the first non-null
		// mEntCode in the list, or else the first struct's sEnterpriseCode.
		YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT)oInvList.get(0);
		String calEntOrg = oInv.sEnterpriseCode;
		Iterator iter = oInvList.iterator();
		while (iter.hasNext()){
			YFS_INVENTORY_MAIN_STRUCT cInv = (YFS_INVENTORY_MAIN_STRUCT)iter.next();
			if (cInv.mEntCode != null) {
				calEntOrg = cInv.mEntCode;
				break;
			}
		}
		oEnv.setUEParam("EnterpriseCode",calEntOrg);
		cat.debug("Environment in GetDemandCorrectionsUE : " + oEnv);
		INVGetDemandCorrectionsUE ue = (INVGetDemandCorrectionsUE)oEnv.getUserExit("yfs.ue.getDemandCorrections.class");
		// If no user exit is configured, or no input document is built, the demand list is
		// returned unchanged.
		if (ue != null){
			if(getDemandCorrectionsInputXML(oEnv, oInvList, colDemand, inDoc)){
				YFCDocument outDoc = null;
				try	{
					outDoc = YFCDocument.getDocumentFor(
							ue.getDemandCorrections(oEnv.getEnvironment(),inDoc.getDocument()));
				} catch(YFSUserExitException e){
					// User exit failures are rethrown with the exit's name attached. Any other
					// exception is wrapped with error YFS10310.
					YFCException ex = new YFCException(e, e.getMessage());
					ex.setAttribute("UserExit", "yfs.ue.getDemandCorrections.class");
					throw ex;
				} catch(Exception e)	{
					YFCException ex = new YFCException(e);
					YFCErrorDetails oError = new YFCErrorDetails("YFS10310", "yfs.ue.getDemandCorrections.class");
					throw ex.addError(oError);
				}
				return adjustDemandCorrections(oEnv, oInvList, colDemand, outDoc);
			}
		}
		return colDemand;
	}
	

}
