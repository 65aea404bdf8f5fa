/*
 * Finds inventory costs per item and ship node and turns them into enterprise-currency unit costs.
 * getInvItemNode reads one cost row for an item at one node. loadItemNodeCosts handles a batch of
 * promise item-node objects: buildWhereClause resolves each object to an inventory item key and
 * files it under an "itemKey::node" key, getInventoryItemNodeCostWC turns the collected keys into
 * one query, and each returned row's converted cost is written back onto its matching object.
 * Applying cost factors is handed to YFSCostFactorManager, and getInstance shares a single
 * instance made when the class loads.
 */
package com.pelmevel.inv.business.inventory.costing;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Item_Node_CostDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Item_Node_Cost;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.INVCostManager;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.omp.promising.YFSPromiseItemNodeCostInterface;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCCurrencyUtils;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCLocale;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class INVCostManagerImpl implements INVCostManager {

	private static YFCLogCategory cat = YFCLogCategory.instance(INVCostManagerImpl.class);
	private static INVCostManagerImpl _instance = new INVCostManagerImpl();

	public static INVCostManagerImpl getInstance() {
		return _instance;
	}

	public INVCostManagerImpl() {
		cat.debug("INVCostManagerImpl.<begin>");
	}

	/**
	 * Makes a new YFSCostFactorManager on each call and returns its result unchanged; the named
	 * timer only brackets the call for logging.
	 */
	public double applyCostFactorsOnPrice(YFSContext oEnv, YFS_Item oItem, String sEnterpriseCode, double dComputedUnitCost, String sPurpose, String sSupplier, double dQty) {
		cat.beginTimer("applyCostFactorsOnPrice");
		YFSCostFactorManager oCFManager = new YFSCostFactorManager();
		double dComputedCost = oCFManager.applyCostFactorsOnPrice(oEnv, oItem, sEnterpriseCode, dComputedUnitCost, sPurpose, sSupplier, dQty);
		cat.endTimer("applyCostFactorsOnPrice");
		return dComputedCost;
	}

	/**
	 * Returns null when no inventory item matches the item id, product class, UOM, node and
	 * organization; otherwise it selects the cost row by that item's key and the ship node.
	 */
	public YFS_Inventory_Item_Node_Cost getInvItemNode(YFSContext oEnv, String sItemId, String sProductClass, String sUom, String sShipNode, String sOrganizationCode) {
		YFS_Inventory_Item_Node_Cost oItemNode = null;
		YFS_Inventory_Item oInvItem = YFSCostingUtils.readInventoryItem(oEnv, sItemId, sProductClass, sUom, sShipNode, sOrganizationCode);
		if (oInvItem != null) {
			String sInvItemKey = oInvItem.getInventory_Item_Key();
			PLTQueryBuilder bldr = getInventoryItemWhereClause(sShipNode, sInvItemKey);
			oItemNode = YFS_Inventory_Item_Node_CostDBHome.getInstance().selectWithWhere(oEnv,bldr);
		}
		return oItemNode;
	}

	/**
	 * The builder holds WHERE INVENTORY_ITEM_KEY = key AND SHIPNODE_KEY = node, with both values
	 * added through appendString.
	 */
	PLTQueryBuilder getInventoryItemWhereClause(String sShipNode, String sInvItemKey) {
		StringBuffer sSqlStmt = new StringBuffer();
		sSqlStmt.append(" WHERE INVENTORY_ITEM_KEY = '" + sInvItemKey + "'");
		sSqlStmt.append(" AND SHIPNODE_KEY = '" + sShipNode + "'");
		PLTQueryBuilder bldr = new PLTQueryBuilder();
		bldr.appendWHERE().appendString("INVENTORY_ITEM_KEY", "=", sInvItemKey);
		bldr.appendAND().appendString("SHIPNODE_KEY", "=", sShipNode);
		return bldr;
	}

	/**
	 * Sets the internal unit cost only on passed objects that have a matching cost row; the others
	 * are left as they were.
	 */
	public void loadItemNodeCosts(YFSContext oEnv, Collection colItemNodes, String sEnterpriseCode) {
		Map colItemCosts = new HashMap();
		Set colInvItemKeys = new HashSet();
		Set colNodeKeys = new HashSet();
		if (!YFSCostingRules.getInstance().hasAverageCostingRule(oEnv,sEnterpriseCode)){//nothing to do if there is no Average costing rule defined
			return;
		}
		PLTQueryBuilder bldr = buildWhereClause(oEnv,colItemNodes,colItemCosts);

		// buildWhereClause returns an empty builder when no object yields an item key and node, so
		// a void clause means there is nothing to query.
		if (YFCCommon.isVoid(bldr.getReadableWhereClause())) {
			return;
		}
		// Integer.MAX_VALUE as the row limit, so every matching row is returned.
		List colItemNodeCost = YFS_Inventory_Item_Node_CostDBHome.getInstance().listWithWhere(oEnv, bldr, (2147483647));
		boolean isBaseCostAverage = YFSCostingRules.getInstance().isBaseCostIsAverage(oEnv,sEnterpriseCode);
		double dCost = 0.0D;
		for (Iterator itr = colItemNodeCost.iterator(); itr.hasNext(); ) {
			YFS_Inventory_Item_Node_Cost oItemCost = (YFS_Inventory_Item_Node_Cost)itr.next();
			// Built the same way as in buildWhereClause, trimmed on both sides, so padded column
			// values still match. The two IN lists match any listed item at any listed node:
			// asking for A::N1 and B::N2 can also return A::N2, which finds no map entry and is
			// skipped.
			String sKey = oItemCost.getInventory_Item_Key().trim() + "::" + oItemCost.getShipnode_Key().trim();
			if (colItemCosts.get(sKey) != null){
				YFSPromiseItemNodeCostInterface oItemNodeCost = (YFSPromiseItemNodeCostInterface)colItemCosts.get(sKey);
				// When the rule says base cost is average, the row's unit cost is taken; otherwise
				// its average cost. Either value is then converted to the enterprise currency.
				if (isBaseCostAverage) {
					dCost = getCostInEnterpriseCurrency(oEnv, sEnterpriseCode, oItemCost.getUnit_Cost(), oItemCost.getCost_Currency());
				} else {
					dCost = getCostInEnterpriseCurrency(oEnv, sEnterpriseCode, oItemCost.getAverage_Cost(), oItemCost.getCost_Currency());
				}
				 oItemNodeCost.setInternalUnitCost(dCost);
			}
		}

	}

	/**
	 * Looks up each object's inventory item through the cache and skips it when there is no item
	 * or its ship node is blank. Two objects with the same item key and node share one map key, so
	 * only the later one is kept and gets a cost.
	 */
	private PLTQueryBuilder buildWhereClause(YFSContext oEnv, Collection colItemNodes, Map colItemCosts) {

		Set colInvItemKeys = new HashSet();
		Set colNodeKeys = new HashSet();
		for (Iterator itr = colItemNodes.iterator(); itr.hasNext();) {
			YFSPromiseItemNodeCostInterface oItemCost = (YFSPromiseItemNodeCostInterface)itr.next();
			YFS_Inventory_Item oInvItem = (INVFactory.getCache(oEnv).getInventoryItem(oEnv,oItemCost.getItem_Id(),oItemCost.getUom(), oItemCost.getProduct_Class(), oItemCost.getInventoryOrganizationCode()));
			if (oInvItem != null && !YFCCommon.isVoid(oItemCost) && !YFCCommon.isVoid(oItemCost.getShipnode_Key())) {
				colInvItemKeys.add(oInvItem.getInventory_Item_Key());
				colNodeKeys.add(oItemCost.getShipnode_Key());
				String sKey = oInvItem.getInventory_Item_Key().trim() + "::" + oItemCost.getShipnode_Key().trim();
				colItemCosts.put(sKey, oItemCost);
			}
		}
		
		if (colInvItemKeys.size() == 0 || colInvItemKeys.size() == 0) {
			return new PLTQueryBuilder(false);
		}
		PLTQueryBuilder bldr = getInventoryItemNodeCostWC(colInvItemKeys, colNodeKeys);		
		return bldr;
	}

	/**
	 * Builds INVENTORY_ITEM_KEY IN (...) AND SHIPNODE_KEY IN (...), leaving out the node clause
	 * when the node set is empty, and orders the rows by item key and then node.
	 */
	PLTQueryBuilder getInventoryItemNodeCostWC(Set colInvItemKeys,Set colNodeKeys) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_Item_Node_CostDBHome.getInstance());
		if (colInvItemKeys.size() != 0) {
			qBldr.appendStringForIN("INVENTORY_ITEM_KEY", (String[])(String[])colInvItemKeys.toArray(new String[colInvItemKeys.size()]));
			if (colNodeKeys.size() != 0) {
				qBldr.appendAND();
				qBldr.appendStringForIN("SHIPNODE_KEY", (String[])(String[])colNodeKeys.toArray(new String[colNodeKeys.size()]));
			}
		}
		else {
			qBldr.appendStringForIN("SHIPNODE_KEY", (String[])(String[])colNodeKeys.toArray(new String[colNodeKeys.size()]));
		}
		qBldr.appendOrderBy("INVENTORY_ITEM_KEY, SHIPNODE_KEY");
		return qBldr;
	}
	private String getInClause(Set colValue, String sColumn) {
		if (colValue.size() == 0) {
			return "";
		}

		StringBuffer sbInClause = new StringBuffer();
		sbInClause.append(sColumn).append(" IN (");
		for (Iterator itr = colValue.iterator(); itr.hasNext();) {
			sbInClause.append("'").append((String)itr.next()).append("'");
			if (itr.hasNext()) {
				sbInClause.append(",");
			}

		}

		sbInClause.append(")");
		return sbInClause.toString();
	}

	/**
	 * Returns the cost unchanged when the source currency is blank or equals the currency of the
	 * enterprise organization's locale. Otherwise it converts the cost, using the database date as
	 * the date for the rate.
	 */
	private double getCostInEnterpriseCurrency(YFSContext oEnv, String sEnterprise, double dUnitCost, String sFromCurrency){
		if (YFCCommon.isVoid(sFromCurrency)) {
			return dUnitCost;
		}
		YFCCurrencyUtils oCurrencyConverter = new YFCCurrencyUtils();
		YFS_Organization oEnt = YCPFactory.getInstance().getOrganization(oEnv,sEnterprise);
		String sLocale = oEnt.getLocale_Code();
		YFCLocale oEntLocale = YFCLocale.getYFCLocale(sLocale);
		if (YFCCommon.equals(sFromCurrency,oEntLocale.getCurrency())){
			return dUnitCost;
		}
		double dCost= oCurrencyConverter.convertCurrency(oEnv,sFromCurrency,oEntLocale.getCurrency(),oEnv.getDBDate(),dUnitCost,sEnterprise);
		return dCost;
	}

}
