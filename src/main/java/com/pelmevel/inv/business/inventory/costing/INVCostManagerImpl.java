/*
 * Supplies item and node costs for promising. It fills the internal unit cost of requested
 * item/node lines from cached or queried inventory item node cost records, converted into the
 * enterprise's locale currency. It also keeps a shared in-memory map of dated node cost records.
 * For item/node costs, loadItemNodeCosts first splits requests into those already answered by the
 * INVFactory cache and those whose keys are gathered for one IN query, then caches every fetched
 * record and sets costs on the matching requests. loadNodeCosts must run before getNodeCostStruct
 * or isEnterpriseNodeCostMapLoaded can return anything, since both read only the static map it
 * publishes.
 */
package com.pelmevel.inv.business.inventory.costing;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Item_Node_CostDBHome;
import com.pelmevel.shared.dbclasses.YFS_Node_CostDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Item_Node_Cost;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Node_Cost;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.INVCostManager;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFS_NODE_COST_STRUCT;
import com.pelmevel.shared.omp.promising.YFSPromiseItemNodeCostInterface;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCCurrencyUtils;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCLocale;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class INVCostManagerImpl implements INVCostManager {

	private static YFCLogCategory cat = YFCLogCategory
			.instance(INVCostManagerImpl.class);
	/**
	 * Eagerly built shared instance; the constructor stays public, but every instance reads and
	 * replaces the same static node cost map.
	 */
	private static INVCostManagerImpl _instance = new INVCostManagerImpl();
	/**
	 * Maps "organizationCode::node" to a list of YFS_NODE_COST_STRUCT and is null until
	 * loadNodeCosts first runs. It is volatile and only ever replaced whole, so a reader that
	 * copies the reference sees a complete map.
	 */
	private static volatile Map enterpriseNodeCostMap = null;

	public static INVCostManagerImpl getInstance() {
		return _instance;
	}

	public INVCostManagerImpl() {
		cat.debug("INVCostManagerImpl.<begin>");
	}

	/**
	 * Creates a fresh YFSCostFactorManager per call and returns its result unchanged; this method
	 * only adds timing around it.
	 */
	public double applyCostFactorsOnPrice(YFSContext oEnv, YFS_Item oItem,
			String sEnterpriseCode, double dComputedUnitCost, String sPurpose,
			String sSupplier, double dQty) {
	   	cat.beginTimer("applyCostFactorsOnPrice");
		YFSCostFactorManager oCFManager = new YFSCostFactorManager();
		double dComputedCost = oCFManager.applyCostFactorsOnPrice(oEnv, oItem, 
			sEnterpriseCode, dComputedUnitCost, sPurpose, sSupplier, dQty); 
	   	cat.endTimer("applyCostFactorsOnPrice");
		return dComputedCost;
	}
	
	/**
	 * Returns null when no inventory item matches the item, product class, unit of measure, node
	 * and organization; otherwise selects the single node cost row for that item key and ship
	 * node.
	 */
	public YFS_Inventory_Item_Node_Cost getInvItemNode(YFSContext oEnv,
			String sItemId, String sProductClass, String sUom,
			String sShipNode, String sOrganizationCode) {

		YFS_Inventory_Item_Node_Cost oItemNode = null;
		YFS_Inventory_Item oInvItem = YFSCostingUtils.readInventoryItem(oEnv,
				sItemId, sProductClass, sUom, sShipNode, sOrganizationCode);

		if (oInvItem != null) {
			String sInvItemKey = oInvItem.getInventory_Item_Key();

			PLTQueryBuilder bldr = getInventoryItemWhereClause(sShipNode,
					sInvItemKey);
			oItemNode = YFS_Inventory_Item_Node_CostDBHome.getInstance()
					.selectWithWhere(oEnv, bldr);
		}

		return oItemNode;
	}

	/**
	 * The returned builder filters on INVENTORY_ITEM_KEY equal to the item key AND SHIPNODE_KEY
	 * equal to the ship node value as passed in.
	 */
	PLTQueryBuilder getInventoryItemWhereClause(String sShipNode,
			String sInvItemKey) {
		StringBuffer sSqlStmt = new StringBuffer();

		sSqlStmt
				.append(" WHERE INVENTORY_ITEM_KEY = '" + sInvItemKey + "'");
		sSqlStmt.append(" AND SHIPNODE_KEY = '" + sShipNode + "'");

		PLTQueryBuilder bldr = new PLTQueryBuilder();

		bldr.appendWHERE().appendString("INVENTORY_ITEM_KEY", "=",
				sInvItemKey);

		bldr.appendAND().appendString("SHIPNODE_KEY", "=",
				sShipNode);

		return bldr;
	}

	/**
	 * Returns with no costs set when the enterprise has no average costing rule, so requests keep
	 * whatever internal unit cost they already carry. The base-cost flag is read once here and
	 * passed to both steps, so cached and queried records are priced the same way.
	 */
	public void loadItemNodeCosts(YFSContext oEnv, Collection colItemNodes,
			String sEnterpriseCode) {

		Map colItemCosts = new HashMap();
		Set colInvItemKeys = new HashSet();
		Set colNodeKeys = new HashSet();
		
		if(!YFSCostingRules.getInstance().hasAverageCostingRule(oEnv, sEnterpriseCode)) {
			return;
		}

		boolean isBaseCostAverage = YFSCostingRules.getInstance()
				.isBaseCostIsAverage(oEnv, sEnterpriseCode);

		getInvItemKeysAndNodeKeysForQuery(oEnv, colItemNodes, colItemCosts,
				colInvItemKeys, colNodeKeys, sEnterpriseCode, isBaseCostAverage);
		
		loadItemNodeCosts(oEnv, colInvItemKeys, colNodeKeys, colItemCosts, isBaseCostAverage, sEnterpriseCode);
	}
	
	/**
	 * Because item keys and node keys are filtered by two separate IN lists, the query can return
	 * pairs nobody asked for. For example, items {A,B} and nodes {N1,N2} also bring back A::N2
	 * when only A::N1 and B::N2 were requested. Every row is added to the cache, but only rows
	 * whose key is in colItemCosts set a cost; with a null colItemCosts, rows are only cached.
	 */
	public void loadItemNodeCosts(YFSContext oEnv,
			Set colInvItemKeys, Set colNodeKeys, Map colItemCosts, boolean bBaseCostAverage, String sEnterpriseCode) {
		
		PLTQueryBuilder bldr = buildWhereClause(oEnv, colInvItemKeys, colNodeKeys);
		// An empty where clause means one of the key sets was empty; returning here avoids calling
		// listWithWhere with no filter at all.
		if (YFCCommon.isVoid(bldr.getReadableWhereClause())) {
			return;
		}

		cat.beginTimer("loadItemNodeCosts");
		
		List colItemNodeCost = YFS_Inventory_Item_Node_CostDBHome.getInstance()
				.listWithWhere(oEnv, bldr, Integer.MAX_VALUE);

		Iterator i = colItemNodeCost.iterator();

		while (i.hasNext()) {
			YFS_Inventory_Item_Node_Cost oItemCost = (YFS_Inventory_Item_Node_Cost) i
					.next();

			INVFactory.getCache(oEnv).addInventoryItemNodeCostRecord(oEnv,
						oItemCost, false);

			if (colItemCosts != null) {
				// This key format must match the one built in getInvItemKeysAndNodeKeysForQuery,
				// with both parts trimmed, or fetched rows will not find their requests.
				String sKey = oItemCost.getInventory_Item_Key().trim()
						+ "::" + oItemCost.getShipnode_Key().trim();

				if (colItemCosts.get(sKey) != null) {
					YFSPromiseItemNodeCostInterface oItemNodeCost = (YFSPromiseItemNodeCostInterface) colItemCosts
							.get(sKey);
					// Whichever cost field is chosen is converted from the row's currency into the
					// enterprise's currency before it is set on the request.
					double dCost;
					if (bBaseCostAverage)
						dCost = getCostInEnterpriseCurrency(
							oEnv,
							sEnterpriseCode,
							oItemCost
							.getUnit_Cost(),
							oItemCost.getCost_Currency());
					else
						dCost = getCostInEnterpriseCurrency(
							oEnv,
							sEnterpriseCode,
							oItemCost
							.getAverage_Cost(),
							oItemCost.getCost_Currency());
					
					oItemNodeCost.setInternalUnitCost(dCost);
					
				}
			}

		}
		cat.endTimer("loadItemNodeCosts");
	}

	/**
	 * Builds the IN filter only when both sets have entries; otherwise it returns an empty
	 * builder, which the caller treats as nothing to load.
	 */
	private PLTQueryBuilder buildWhereClause(YFSContext oEnv, Set colInvItemKeys, Set colNodeKeys) {
		PLTQueryBuilder bldr;
		if (colInvItemKeys.size()!=0 && colNodeKeys.size()!=0) {

			bldr = getInventoryItemNodeCostWC(colInvItemKeys,
					colNodeKeys);
		} else {
		
			bldr = new PLTQueryBuilder(false);
		}		

		return bldr;
	}
	
	/**
	 * Loads every node cost row of one organization whose effective end date is after the start
	 * time (the database date when none is given) and groups the rows by "organization::node" in
	 * row order. The whole shared map is replaced, so entries loaded by an earlier call for
	 * another organization are gone afterwards.
	 */
	public void loadNodeCosts(YFSContext oEnv, String sEnterpriseCode, YTimestamp startTimeStamp) {

        cat.beginTimer("loadNodeCosts");
		Map nodeCostMap = new HashMap();

		if (YFCCommon.isVoid(startTimeStamp)) {
			startTimeStamp = oEnv.getDBDate();
		}
		PLTQueryBuilder bldr = buildNodeCostWhereClause(oEnv, sEnterpriseCode, startTimeStamp);

        List colNodeCost = YFS_Node_CostDBHome.getInstance().listWithWhere(oEnv, bldr, Integer.MAX_VALUE);
		
		if (cat.isDebugEnabled()) {
			cat.debug("Node Cost records fetched for " + sEnterpriseCode + "::"
					+ colNodeCost.size());
		}
		String sKey = null;
		List nodeCostStructList = null;
		Iterator itr = colNodeCost.iterator();
		while (itr.hasNext()) {
			YFS_Node_Cost oNodeCost = (YFS_Node_Cost)itr.next();
			sKey = oNodeCost.getOrganization_Code() + "::" + oNodeCost.getNode();
			// Several rows for one node, each with its own effective period, go into the same
			// list; the put below only matters when the list is new.
			if(nodeCostMap.containsKey(sKey)){
				nodeCostStructList = (ArrayList)nodeCostMap.get(sKey);
			}else{
				nodeCostStructList = new ArrayList();	
			}		    
			YFS_NODE_COST_STRUCT struct = new YFS_NODE_COST_STRUCT();
			struct.calculatedCost = oNodeCost.getCalculated_Cost();
			struct.sCostCurrency = oNodeCost.getCost_Currency();
			struct.sOrganizationCode = oNodeCost.getOrganization_Code();
			struct.sNode = oNodeCost.getNode();
			struct.effectiveStartDate = oNodeCost.getEffective_Start_Date();
			struct.effectiveEndDate = oNodeCost.getEffective_End_Date();
			nodeCostStructList.add(struct);
			nodeCostMap.put(sKey, nodeCostStructList);
		}
		// Assigning the fully built map in one step means concurrent readers never see a partly
		// filled map.
		enterpriseNodeCostMap = nodeCostMap;
		cat.endTimer("loadNodeCosts");
	}
	
	/**
	 * Returns null when the map is not loaded, holds no list for the key, or no period covers the
	 * ship time; a missing ship time defaults to the database date.
	 */
	public YFS_NODE_COST_STRUCT getNodeCostStruct(YFSContext oEnv, String sEnterpriseKey, String sNodeKey, YTimestamp shipTimeStamp){
		
		cat.beginTimer("getNodeCostStruct");
		
		YFS_NODE_COST_STRUCT oNodeCostStruct = null;
		// Copied to a local so that a concurrent loadNodeCosts cannot swap the map between the
		// checks and the lookup.
		Map nodeCostMap = enterpriseNodeCostMap;
		if(!YFCCommon.isVoid(nodeCostMap) && !nodeCostMap.isEmpty()){
			if (YFCCommon.isVoid(shipTimeStamp)) {
				shipTimeStamp = oEnv.getDBDate();
			}
			
			String sKey = sEnterpriseKey + "::" + sNodeKey;
			if(cat.isDebugEnabled()){
				cat.debug("Finding Node Cost record for the Key : " + sKey + " and ShipTimeStamp : " + shipTimeStamp);
			}
			if(nodeCostMap.containsKey(sKey)){
				List nodeCostList = (List)nodeCostMap.get(sKey);
				oNodeCostStruct = getNodeCostforShipDate(nodeCostList, shipTimeStamp);
			}
		}
		
		if(cat.isDebugEnabled()){
			cat.debug("Node Cost record found : " +oNodeCostStruct);
		}
		
		cat.endTimer("getNodeCostStruct");
		
		return oNodeCostStruct;
	}
	
	/**
	 * Periods are half-open: a record with start S and end E matches when S <= ship < E, so a ship
	 * time exactly equal to E does not match that record. If periods overlap, the first one in
	 * list order wins.
	 */
	private YFS_NODE_COST_STRUCT getNodeCostforShipDate(List nodeCostStructList, YTimestamp shipTimeStamp){
		Iterator itr = nodeCostStructList.iterator();
		while(itr.hasNext()){
			YFS_NODE_COST_STRUCT oNodeCostStruct = (YFS_NODE_COST_STRUCT)itr.next();
			if(shipTimeStamp.gte(oNodeCostStruct.effectiveStartDate) && shipTimeStamp.lt(oNodeCostStruct.effectiveEndDate) ){
				return oNodeCostStruct;
			}
		}
		return null;
	}
	
	/**
	 * True only when a list exists for this key in the current map; it does not check that any
	 * period covers a given date.
	 */
	public boolean isEnterpriseNodeCostMapLoaded(String sEnterpriseKey, String sNodeKey){
		boolean bIsEnterpriseNodeCostMapLoaded = false;
		if(!YFCCommon.isVoid(enterpriseNodeCostMap) && !enterpriseNodeCostMap.isEmpty() ){
			String sKey = sEnterpriseKey + "::" + sNodeKey;
			if(enterpriseNodeCostMap.containsKey(sKey)){
				bIsEnterpriseNodeCostMapLoaded = true;
			}
		}
		if(cat.isDebugEnabled()){
			cat.debug("Enterprise Node Cost Map is loaded : " + bIsEnterpriseNodeCostMapLoaded);
		}
		return bIsEnterpriseNodeCostMapLoaded;
	}
	
	/**
	 * Filtering on EFFECTIVE_END_DATE > start keeps periods still running at the start time and
	 * future ones, and drops periods already ended. Ordering by NODE fixes the order of rows
	 * within each node's list.
	 */
	private PLTQueryBuilder buildNodeCostWhereClause(YFSContext oEnv, String sEnterpriseKey, YTimestamp startDate){
		
	    PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome) YFS_Node_CostDBHome.getInstance());
	    qBldr.appendString("ORGANIZATION_CODE", "=", sEnterpriseKey);
	    if (!YFCObject.isVoid(startDate)) {
	      qBldr.appendAND();

	      qBldr.appendYTimestamp("EFFECTIVE_END_DATE", ">", startDate);
	    }
	    qBldr.appendOrderBy("NODE");
	    return qBldr;
		
	}

	/**
	 * Handles each request that has a cached inventory item and a non-empty ship node. If its node
	 * cost record is cached, the cost is set at once; otherwise its item key and node go into the
	 * query sets. Both kinds are registered in colItemCosts. Requests with no cached inventory
	 * item or no ship node are skipped and keep their cost. Two requests with the same key
	 * overwrite each other, so only the last of them can get a cost from the query in
	 * loadItemNodeCosts.
	 */
	public void getInvItemKeysAndNodeKeysForQuery(YFSContext oEnv,
			Collection colItemNodes, Map colItemCosts, Set colInvItemKeys,
			Set colNodeKeys, String sEnterpriseCode, boolean bBaseCostAverage) {

		Iterator itr = colItemNodes.iterator();
		while (itr.hasNext()) {
			YFSPromiseItemNodeCostInterface oItemCost = (YFSPromiseItemNodeCostInterface) itr
					.next();

			YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv)
					.getInventoryItem(oEnv, oItemCost.getItem_Id(),
							oItemCost.getUom(),
							oItemCost.getProduct_Class(),
							oItemCost.getInventoryOrganizationCode());

			if (oInvItem != null && !YFCCommon.isVoid(oItemCost)
					&& !YFCCommon.isVoid(oItemCost.getShipnode_Key())) {

				YFS_Inventory_Item_Node_Cost obj = INVFactory
						.getCache(oEnv)
						.getInventoryItemNodeCostFromCache(oEnv,
								oInvItem.getInventory_Item_Key(),
								oItemCost.getShipnode_Key(), false);

				if (YFCObject.isNull(obj)) {
					
					colInvItemKeys.add(oInvItem
							.getInventory_Item_Key());
					colNodeKeys.add(oItemCost
							.getShipnode_Key());
				} else {
					
					double dCost = getCostInEnterpriseCurrency(oEnv, 
						sEnterpriseCode, 
						bBaseCostAverage? obj
			    					.getUnit_Cost() : obj.
							    					getAverage_Cost(), 
							    				obj
							    					.getCost_Currency());					
					oItemCost.setInternalUnitCost(dCost);
					
				}
				
				String sKey = oInvItem.getInventory_Item_Key().trim()
						+ "::" + oItemCost.getShipnode_Key().trim();
				colItemCosts.put(sKey, oItemCost);
			}
		}
	}
	
	/**
	 * Adds IN filters for the non-empty sets; when the item key set is empty, only the node key
	 * filter is used. Rows come back sorted by item key and then node.
	 */
	PLTQueryBuilder getInventoryItemNodeCostWC(Set colInvItemKeys,
			Set colNodeKeys) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(
				(YFCEntityDBHome) YFS_Inventory_Item_Node_CostDBHome
						.getInstance());

		if (colInvItemKeys.size() != 0) {
			
			qBldr.appendStringForIN("INVENTORY_ITEM_KEY", (String[])
				colInvItemKeys.toArray(new String[colInvItemKeys.size()]));
			
			if (colNodeKeys.size()!=0) {
				qBldr.appendAND();
				qBldr.appendStringForIN("SHIPNODE_KEY", (String[])
					colNodeKeys.toArray(new String[colNodeKeys.size()]));
			}
		} else {
			
			qBldr.appendStringForIN("SHIPNODE_KEY", (String[])colNodeKeys
					.toArray(new String[colNodeKeys.size()]));
		}
					
		qBldr.appendOrderBy("INVENTORY_ITEM_KEY, SHIPNODE_KEY");

		return qBldr;
	}
	
	private String getInClause(Set colValue, String sColumn) {

		if (colValue.size() ==0) return "";

		StringBuffer sbInClause = new StringBuffer();
		sbInClause.append(sColumn).append(" IN (");
		
		Iterator itr = colValue.iterator();
		while(itr.hasNext()) {
			sbInClause.append("'").append((String)itr.next()).append("'");
			if(itr.hasNext()) {
				sbInClause.append(",");
			}
		}
		
		sbInClause.append(")");
		return sbInClause.toString();
	}

	/**
	 * Returns the cost unchanged when the record has no currency or its currency already equals
	 * the enterprise locale's currency. Otherwise it converts the cost using the database date as
	 * the rate date.
	 */
	private double getCostInEnterpriseCurrency(YFSContext oEnv,
			String sEnterprise, double dUnitCost, String sFromCurrency) {
		if (YFCCommon.isVoid(sFromCurrency))
			return dUnitCost;

		YFCCurrencyUtils oCurrencyConverter = new YFCCurrencyUtils();
		
		// The target currency is the one of the enterprise's locale.
		YFS_Organization oEnt = YCPFactory.getInstance().getOrganization(
				oEnv, sEnterprise);
		String sLocale = oEnt.getLocale_Code();

		YFCLocale oEntLocale = YFCLocale.getYFCLocale(sLocale);
		
		if (YFCCommon.equals(sFromCurrency, oEntLocale.getCurrency()))
			return dUnitCost;

		double dCost = oCurrencyConverter.convertCurrency(oEnv, sFromCurrency,
				oEntLocale.getCurrency(), oEnv.getDBDate(), dUnitCost, 
				sEnterprise);
		
		return dCost;
	}


}
