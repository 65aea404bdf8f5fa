/*
 * Loads per-node inventory cost records from an Items XML document and returns a copy of the input
 * trimmed to what the API template allows. The entry method checks the root and fetches the
 * template, then hands each Item to processOneItem. That method validates the item and
 * organization and passes each Node to processOneShipNode. processOneShipNode checks the ship
 * node, resolves the inventory item and finds the cost row by item key and ship node, then either
 * locks and updates that row or builds and inserts a new one. loadItemNodeCost fills in quantity,
 * average cost, value and sometimes unit cost, taking on-hand quantity from two supply tables.
 * Nodes are handled one after another, and the first exception stops the rest.
 */
package com.pelmevel.inv.business.inventory.costing;

import com.ibm.icu.text.DecimalFormat;
import com.pelmevel.inv.business.inventory.YFSAvailabilityManagerImpl;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Item_Node_CostDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Item_Node_Cost;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVErrorCodes;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycm.YCMItemFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfc.util.YFCLocale;
import com.pelmevel.yfs.core.YFSEntityDBHome;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

/**
 * This is a class to load the base inventory cost for a given item + node
 * combination. This api supports the following scenario's for loading
 * cost:<br>
 * a) Only Cost (Default)<br>
 * This is the default behavior. In this case if the attribute Operation=Manage
 * is not included, then a new record is created in
 * YFS_INVENTORY_ITEM_NODE_COST table if it is a new record, else if a record
 * already exists then YFS10534_50SP3 is thrown.<br>
 * b) Manage i.e Create + Update<br>
 * When Operation=Manage is included then in case of new record a new record is
 * created, otherwise the existing record is updated. If the Quantity attribute
 * is passed in, it must be equal to the onhand inventory in the node, other
 * wise YFS10533_50SP3 is thrown. If the Quantity attribute is not included,
 * the quantity is taken from the current onhand inventory in the node.
 */
public class YFSLoadInventoryNodeCost implements YFSAPILiterals, YFSConsts,
		YFSErrors, YFSTransactionEvents, INVErrorCodes {

	/**
	 * Shared static logger; it only writes debug traces of costs, quantities and the generated SQL
	 * text.
	 */
	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSLoadInventoryNodeCost.class);

	/**
	 * Each Item child is processed in document order, and only then is it echoed, so an exception
	 * on any item leaves no response at all. The response holds only the elements and attributes
	 * that the configured template declares.
	 */
	public YFCDocument loadInventoryNodeCost(YFSContext oEnv,
			YFCDocument inXMLDoc) throws YFCException {

		YFCDocument outDoc = YFCDocument.createDocument("Items");	
		YFCElement elem = inXMLDoc.getDocumentElement();

		// A wrong root name is rejected before any template lookup or database access, and both
		// the expected and the given names go on the exception.
		if (!YFCCommon.equals(elem.getNodeName(), "Items")) {
			YFCException e = new YFCException("YFS10363");
			e.setAttribute("Expected Root Node", "Items");
			e.setAttribute("Given Root Node", elem.getNodeName());
			throw e;
		}

		// The template decides the shape of the response, so a missing template fails the call
		// instead of returning an unfiltered copy.
		YFCDocument template = YCPTemplateManager.getInstance()
				.getAPITemplate(oEnv, "loadInventoryNodeCost", null, null);
		if (template == null) {
			throw new YFCException("YFS10379", "loadInventoryNodeCost");
		}
		YFCElement templateRoot = template.getDocumentElement();
		YFCElement root = outDoc.getDocumentElement();

		for (Iterator<?> children = (Iterator<?>) elem.getChildren(); children.hasNext();) {
			YFCElement itemNode = (YFCElement) children.next();

			// Children with other names are skipped silently, here and at the Node level alike.
			if (YFCCommon.equals(itemNode.getNodeName(), "Item")) {
				processOneItem(oEnv, itemNode);

				// If the template has no Item element, items are still loaded into the database
				// but the response stays an empty Items root.
				YFCElement tempItem = templateRoot.getChildElement("Item");
				if (tempItem != null) {
					YFCElement outItemNode = root.createChild("Item");
					// Only input attributes that the template also declares are copied, and
					// template attributes missing from the input are not added.
					for (Iterator<?> i1 = itemNode.getAttributes().keySet()
							.iterator(); i1.hasNext();) {
						String s1 = (String) i1.next();
						if (tempItem.hasAttribute(s1))
							outItemNode.setAttribute(s1, itemNode
									.getAttribute(s1));
					}

					YFCElement tempNodes = tempItem.getChildElement("Nodes");
					if (tempNodes != null) {
						// An output Nodes element is created whenever the template declares one,
						// even when the input item has no Nodes or the template has no Node.
						YFCElement outNodes = outItemNode.createChild("Nodes");
						YFCElement tempNode = tempNodes.getChildElement("Node");
						if (tempNode != null) {
							YFCElement inNodes = itemNode
									.getChildElement("Nodes");
							if (inNodes != null) {
								for (Iterator<?> children1 = (Iterator<?>) inNodes
										.getChildren(); children1.hasNext();) {
									YFCElement inNode = (YFCElement) children1
											.next();
									if (YFCCommon.equals(inNode.getNodeName(),
											"Node")) {
										YFCElement outNode = outNodes
												.createChild("Node");
										// The InventoryValue that processOneShipNode wrote onto
										// the input Node reaches the response here, but only if
										// the template Node declares it.
										for (Iterator<?> i3 = inNode
												.getAttributes().keySet()
												.iterator(); i3.hasNext();) {
											String s2 = (String) i3.next();
											if (tempNode.hasAttribute(s2))
												outNode.setAttribute(s2, inNode
														.getAttribute(s2));
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return outDoc;
	}

	/**
	 * A blank ProductClass or UnitOfMeasure becomes an empty string, so later lookups and error
	 * attributes see an empty string rather than null.
	 */
	public void processOneItem(YFSContext oEnv, YFCElement itemNode) {
		String sItemId = itemNode.getAttribute("ItemID");
		String sProductClass = YFCCommon.isVoid(itemNode
				.getAttribute("ProductClass")) ? "" : itemNode
				.getAttribute("ProductClass");
		String sUom = YFCCommon.isVoid(itemNode.getAttribute("UnitOfMeasure")) ? ""
				: itemNode.getAttribute("UnitOfMeasure");
		String sOrganizationCode = itemNode.getAttribute("OrganizationCode");

		// Item and organization are checked once per item, before any ship node is touched, and a
		// failure throws out of the whole call.
		if (!validateItemNode(oEnv, itemNode, sItemId, sProductClass, sUom,
				sOrganizationCode))
			return;

		YFCElement nodesElem = itemNode.getChildElement("Nodes");
		if (nodesElem != null) {
			for (Iterator<?> children = (Iterator<?>) nodesElem.getChildren(); children
					.hasNext();) {
				YFCElement nodeElem = (YFCElement) children.next();
				if (YFCCommon.equals(nodeElem.getNodeName(), "Node")) {
					processOneShipNode(oEnv, sItemId, sProductClass, sUom,
							sOrganizationCode, nodeElem);
				}
			}
		}
	}

	/**
	 * Loads one Node for the item, and as a side effect writes the computed InventoryValue back
	 * onto nodeElem for the response.
	 */
	public void processOneShipNode(YFSContext oEnv, String sItemId,
			String sProductClass, String sUom, String sOrganizationCode,
			YFCElement nodeElem) {
		String sShipNode = nodeElem.getAttribute("ShipNode");
		double dAverageCost = nodeElem.getDoubleAttribute("AverageCost");
		boolean bManageOperation = YFCCommon.equals(nodeElem
				.getAttribute("Operation"), "Manage");
		// Null, not zero, marks an absent Quantity: loadItemNodeCost then loads the on-hand
		// quantity, while an explicit 0 is still checked against on-hand.
		Double dQty = null;

		if (nodeElem.hasAttribute("Quantity")) {
			dQty = nodeElem.getDoubleAttribute("Quantity");
		}

		// validateShipNode throws for an unknown node, so whenever it returns, this branch runs.
		if (validateShipNode(oEnv, sShipNode)) {
			YFS_Inventory_Item oInvItem = readInventoryItem(oEnv, sItemId,
					sProductClass, sUom, sShipNode, sOrganizationCode);
			YFS_Inventory_Item_Node_Cost oItemNodeCost = null;

			if (oInvItem != null) {
				// Existing rows are looked up by the same item key and ship node pair that a new
				// row is given in the insert branch below.
				PLTQueryBuilder bldr = getInventoryItemNodeCostWC(sShipNode, oInvItem);
				oItemNodeCost = YFS_Inventory_Item_Node_CostDBHome
						.getInstance().selectWithWhere(oEnv, bldr);
				
				if (oItemNodeCost != null) {
					// Record exist
					// An existing record is only updated when the operation is
					// `Manage`, otherwise an error is thrown
					if (!bManageOperation){
						YFCException e = new YFCException("YFS10534_50SP3");
						e.setAttribute("ItemID", sItemId);
						e.setAttribute("ProductClass", sProductClass);
						e.setAttribute("UnitOfMeasure", sUom);
						e.setAttribute("OrganizationCode", sOrganizationCode);
						e.setAttribute("ShipNode", sShipNode);
						throw e;
					}
					else{
						// The row is read again by primary key with a lock before it changes, so
						// the update applies to the locked copy and not to the unlocked search
						// result.
						YFS_Inventory_Item_Node_Cost oInvNodeCost = YFS_Inventory_Item_Node_CostDBHome
						.getInstance().selectWithPKForUpdWait(oEnv,
								oItemNodeCost.getInventory_Item_Node_Cost_Key());
						loadItemNodeCost(oEnv, oInvNodeCost, oInvItem, sItemId,
								sProductClass, sUom, sShipNode,
								sOrganizationCode, dAverageCost, dQty, bManageOperation);
						// The row is updated first and the value written back second; in the
						// insert branch below the value is written before the insert.
						oInvNodeCost.update();
						nodeElem.setDoubleAttribute("InventoryValue",
								oInvNodeCost.getInventory_Value());	
					}
					
				} else {
					// Record does not exist need to insert one
					oItemNodeCost = YFS_Inventory_Item_Node_Cost.newInstance(oEnv);
					// A new row's cost currency comes from the locale of the organization that
					// owns the inventory item.
					YFS_Organization oInvOrg = YFS_OrganizationDBHome
					.getInstance().selectWithPK(oEnv,
							oInvItem.getOrganization_Code());
					YFCLocale locale = YFCLocale.getYFCLocale(oInvOrg
							.getLocale_Code());
					oItemNodeCost.setCost_Currency(locale
							.getCurrency());
					oItemNodeCost.setInventory_Item_Key(oInvItem
							.getInventory_Item_Key());
					// The ship node id is stored directly as the node key, matching the
					// SHIPNODE_KEY filter used for lookup.
					oItemNodeCost.setShipnode_Key(sShipNode);
					loadItemNodeCost(oEnv, oItemNodeCost, oInvItem, sItemId,
							sProductClass, sUom, sShipNode, sOrganizationCode,
							dAverageCost, dQty, bManageOperation);
					nodeElem.setDoubleAttribute("InventoryValue",
							oItemNodeCost.getInventory_Value());					
					oItemNodeCost.insert();					
				}
			} else {
				// No inventory item exists for this item, product class, unit and organization at
				// the node, so this node fails and the request stops.
				YFCException e = new YFCException("YFS10345");
				e.setAttribute("ItemID", sItemId);
				e.setAttribute("ProductClass", sProductClass);
				e.setAttribute("UnitOfMeasure", sUom);
				e.setAttribute("OrganizationCode", sOrganizationCode);
				throw e;
			}
		}
	}
	
	/**
	 * Builds the WHERE clause INVENTORY_ITEM_KEY = key AND SHIPNODE_KEY = node against the item
	 * node cost entity; it is used to find an existing cost row.
	 */
	PLTQueryBuilder getInventoryItemNodeCostWC(String sShipNode, YFS_Inventory_Item oInvItem){
		PLTQueryBuilder bldr = new PLTQueryBuilder(
				(YFCEntityDBHome) YFS_Inventory_Item_Node_CostDBHome.getInstance());
		bldr.appendString("INVENTORY_ITEM_KEY", "=", oInvItem
				.getInventory_Item_Key());
		bldr.appendAND();
		bldr.appendString("SHIPNODE_KEY", "=", sShipNode);
		return bldr;
	}

	/**
	 * Returns true or throws: the ship node must exist as a primary key in the ship node table.
	 */
	public boolean validateShipNode(YFSContext oEnv, String sShipNode) {
		boolean bValid = true;
		YFS_Ship_Node oShipNode = YFS_Ship_NodeDBHome.getInstance()
				.selectWithPK(oEnv, sShipNode);
		if (oShipNode == null) {
			bValid = false;
			YFCException e = new YFCException("YFS10048");
			e.setAttribute("ShipNode", sShipNode);
			throw e;
		}
		return bValid;
	}

	/**
	 * Returns true or throws: ItemID and OrganizationCode must be non-blank, and the organization
	 * must exist by primary key.
	 */
	public boolean validateItemNode(YFSContext oEnv, YFCElement elem,
			String sItemId, String sProductClass, String sUom,
			String sOrganizationCode) {
		boolean bValid = true;
		if (YFCCommon.isVoid(sItemId) || YFCCommon.isVoid(sOrganizationCode)) {
			bValid = false;
			YFCException e = new YFCException("YFS10364");
			e.setAttribute("ItemID", sItemId);
			e.setAttribute("Organization", sOrganizationCode);
			throw e;
		} else {
			YFS_Organization oOrganization = YFS_OrganizationDBHome
					.getInstance().selectWithPK(oEnv, sOrganizationCode);
			if (oOrganization == null) {
				bValid = false;
				YFCException e = new YFCException("YFS10395");
				e.setAttribute("OrganizationCode", sOrganizationCode);
				throw e;
			}
		}
		return bValid;
	}

	/**
	 * Fills the cost record in memory without saving it; the caller then inserts or updates it.
	 * Quantity is settled and checked before any setter runs, so a mismatch throws with the record
	 * unchanged. Example: AverageCost 12.5 and quantity 4 give Inventory_Value 50.
	 */
	public void loadItemNodeCost(YFSContext oEnv,
			YFS_Inventory_Item_Node_Cost oItemNodeCost,
			YFS_Inventory_Item oInvItem, String sItemId, String sProductClass,
			String sUom, String sShipNode, String sOrganizationCode,
			double dAverageCost, Double dQty, boolean bManageOperation) {
		oItemNodeCost.getQuantity();
		cat.debug("Average Cost to load [" + dAverageCost + "]");
		// The requested organization supplies the enterprise for the costing rules and is passed
		// along to the quantity check.
		YFS_Organization oOrg = YFS_OrganizationDBHome
		  .getInstance().selectWithPK(oEnv,
                sOrganizationCode);


		YFS_Item oItem = null;

		boolean bValidateQty = true;
		
		// With no Quantity the current on-hand is loaded and not validated. A given Quantity is
		// always compared to on-hand.
		if (YFCCommon.isVoid(dQty)){
			// With no Quantity given, the on-hand quantity summed from the supply tables becomes
			// the quantity to load.
			dQty = getCurrentOnHandQty(oEnv, oInvItem,
					sShipNode);
			cat.debug("Current Onhand Quantity to load [" + dQty + "]");
			// If Quantity attributed is not passed in then there is no need to validate the passed in Quantity
			bValidateQty = false;
		}			

		// Need to verify if the current Onhand Quantity matches the Quantity
		// attribute passed in
		if (bValidateQty){
			if (!YFCCommon.isVoid(dQty)){
				cat.debug("Quantity to load [" + dQty + "]");
			}
			// A given Quantity must equal the current on-hand quantity; otherwise an exception is
			// thrown before any field is set.
			validateCurrentOnhandQty(oEnv, oInvItem,
					sShipNode, dQty, oOrg);
		}

		// Now load the relevant info into the YFS_INV_ITEM_NODE_COST instance
		oItemNodeCost.setAverage_Cost(dAverageCost);
		oItemNodeCost.setQuantity(dQty);
		oItemNodeCost.setInventory_Value(dQty * dAverageCost);

		// Now check if the cost computation is driven by AVERAGE COST i.e if
		// the UNIT_COST attribute needs to be computed
		String sEnterpriseKey = oOrg.getPrimary_Enterprise_Key();
		// Unit cost is set only when both costing rules hold for the organization's primary
		// enterprise; otherwise an existing row keeps its previous unit cost.
		if (YFSCostingRules.getInstance().hasAverageCostingRule(oEnv,
				sEnterpriseKey) &&
			YFSCostingRules.getInstance().isBaseCostIsAverage(oEnv,
				sEnterpriseKey)){
			 YCMItemFactory oItemMgr = YCMFactory.getInstance()
				.getItemFactory();
			oItem = oItemMgr.getItemDetails(oEnv, sEnterpriseKey, sItemId, sProductClass,
						sUom);
			YFSCostFactorManager oCFManager = new YFSCostFactorManager();

			// The STANDARD cost factors are applied to the average cost, using the item's primary
			// supplier and the loaded quantity, and the result is added on top. Example: average
			// 10 with a factor result of 1.5 gives unit cost 11.5.
			double dComputedCost = oCFManager.applyCostFactorsOnPrice(oEnv,
					sOrganizationCode, sItemId, sProductClass, sUom,
					dAverageCost, "STANDARD",
					oItem.getPrimary_Supplier(), dQty.doubleValue());
			cat.debug("New Std Cost [" + dComputedCost + "]");
			oItemNodeCost.setUnit_Cost(dAverageCost + dComputedCost);
		}
	}

	
	/**
	 * On a mismatch, the requested quantity is reported as raw text and the current one in grouped
	 * form, together with the item's identity and the node.
	 */
	private void validateCurrentOnhandQty(YFSContext oEnv,
			YFS_Inventory_Item oInvItem, String sShipNode, double dQty,
			YFS_Organization oOrg) {
		double dCurrentQty =getCurrentOnHandQty(oEnv, oInvItem,
				sShipNode);
		if (!YFCDoubleUtils.equals(dCurrentQty,dQty)){
			YFCException e = new YFCException("YFS10533_50SP3");
			e.setAttribute("Quantity",  String.valueOf(dQty));
			e.setAttribute("Current Quantity", getStringFromDouble(dCurrentQty));
			e.setAttribute("ItemID",oInvItem.getItem_Id());
			e.setAttribute("ProductClass",oInvItem.getProduct_Class());
			e.setAttribute("UnitOfMeasure",oInvItem.getUom());
			e.setAttribute("OrganizationCode",oInvItem.getOrganization_Code());
			e.setAttribute("ShipNode", sShipNode);
			throw e;
		}
	}

	/**
	 * Sums QUANTITY over both supply tables for this item and node, counting only supply types
	 * marked both costing-required and on-hand. Example: 30 in the main table plus 5 in the
	 * additional table returns 35.
	 */
	private double getCurrentOnHandQty(YFSContext oEnv,
			YFS_Inventory_Item oInvItem, String sShipNode) {
		double dCurrentOnHandQty = 0.0;
		try {
			PLTQueryBuilder qry = null;
			PLTQueryBuilder qryAddnlWhere = null;
			qry = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_Supply_TypeDBHome
					.getInstance());
			// Supply types are chosen by their flags on the type table, not by a fixed list of
			// codes.
			qry.append(" COSTING_REQUIRED='Y' AND ONHAND_SUPPLY='Y'");

			List<?> lstSupplyTypes = YFS_Inventory_Supply_TypeDBHome
					.getInstance().listWithWhere(oEnv, qry, Integer.MAX_VALUE);

			// If no supply types qualify, there is no on-hand supply to sum and zero is returned.
			if (lstSupplyTypes == null || lstSupplyTypes.size() == 0) {
				return dCurrentOnHandQty;
			}
			qryAddnlWhere = new PLTQueryBuilder(false);

			if (lstSupplyTypes != null && lstSupplyTypes.size() > 0) {
				qry = new PLTQueryBuilder(false);
				qryAddnlWhere = new PLTQueryBuilder(false);
				qry.append(" SELECT ").append(
						YFSEntityDBHome.YANTRA_IDENTIFIER).append(
						" SUM(QUANTITY) QTY FROM YFS_INVENTORY_SUPPLY ");

				qry.appendWHERE();

				qryAddnlWhere.append(" SELECT ").append(
						YFSEntityDBHome.YANTRA_IDENTIFIER).append(
						" SUM(QUANTITY) QTY FROM YFS_INVENTORY_SUPPLY_ADDNL ");

				qryAddnlWhere.appendWHERE();

				// Need to create an array of `String` which stores all the
				// supply types
				String[] arr = new String[lstSupplyTypes.size()];
				int counter = 0;
				for (Iterator<?> i = lstSupplyTypes.iterator(); i.hasNext();) {
					YFS_Inventory_Supply_Type oSupplyType = (YFS_Inventory_Supply_Type) i
							.next();
					arr[counter++] = oSupplyType.getSupply_Type();
				}

				qry.appendStringForIN("SUPPLY_TYPE", arr);

				qryAddnlWhere.appendStringForIN("SUPPLY_TYPE", arr);

				qry.appendAND();
				qry.appendString("INVENTORY_ITEM_KEY", "=", oInvItem
						.getInventory_Item_Key());
				qry.appendAND();
				qry.appendString("SHIPNODE_KEY", "=", sShipNode);
				
				qryAddnlWhere.appendAND();
				qryAddnlWhere.appendString("INVENTORY_ITEM_KEY", "=",
						oInvItem.getInventory_Item_Key());
								
				qryAddnlWhere.appendAND();
				qryAddnlWhere.appendString("SHIPNODE_KEY", "=", sShipNode);				
			}
			cat.debug(qry.getReadableWhereClause());
			cat.debug(qryAddnlWhere.getReadableWhereClause());

			// Each query runs on the connection the framework gives its own entity.
			Statement oStmnt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,
					(YFCEntityDBHome) YFS_Inventory_SupplyDBHome.getInstance()).createStatement();
			Statement oStmnt2 = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,
			(YFCEntityDBHome) YFS_Inventory_Supply_AddnlDBHome.getInstance()).createStatement();
			
			ResultSet oRS = oStmnt.executeQuery(qry
					.getReadableWhereClause(true));			
			ResultSet oRSAddnl = oStmnt2.executeQuery(qryAddnlWhere
					.getReadableWhereClause(true));			

			// SUM yields one row; for SQL NULL, as when no rows match, JDBC getDouble returns 0,
			// so the total stays 0.
			while (oRS.next()) {				
				dCurrentOnHandQty = oRS.getDouble("QTY");
			}
			
			// The additional table's sum is added to the main table's total, not put in its place.
			while (oRSAddnl.next()) {
				dCurrentOnHandQty += oRSAddnl.getDouble("QTY");
			}
			
			cat.debug("Current On-Hand Qty ["
					+ getStringFromDouble(dCurrentOnHandQty));
			oRS.close();
			oRSAddnl.close();
			
			oStmnt.close();
			oStmnt2.close();
			return dCurrentOnHandQty;

		} catch (SQLException ex) {
			throw new YFCException(ex);
		}
	}

	/**
	 * Formats with grouping and at most two decimals, for example 1234.5 becomes "1,234.5" and
	 * 1234.567 becomes "1,234.57".
	 */
	private String getStringFromDouble(double d) {
		DecimalFormat myFormatter = new DecimalFormat("#,##0.##");
		String sCurrentQty = myFormatter.format(d);
		return sCurrentQty;
	}

	/**
	 * Static helper that packs the identity into the inventory lookup struct; processOneShipNode
	 * treats a null result as a missing inventory item.
	 */
	public static YFS_Inventory_Item readInventoryItem(YFSContext oEnv,
			String sItemId, String sProductClass, String sUom,
			String sShipNode, String sOrganizationCode) {
		YFS_Inventory_Item oInvItem = null;
		YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
		oInv.sItemId = sItemId;
		oInv.sProductClass = sProductClass;
		oInv.sUOM = sUom;
		oInv.sOrganizationCode = sOrganizationCode;
		oInv.sShipNode = sShipNode;

		// Without an organization, the owner of the ship node is used
		if (YFCCommon.isVoid(oInv.sOrganizationCode)
				&& !YFCCommon.isVoid(oInv.sShipNode)) {
			YFS_Ship_Node oShipNode = YFSAvailabilityManagerImpl.getInstance()
					.getShipNode(oEnv, oInv, oInv.sShipNode);
			oInv.sOrganizationCode = oShipNode.getOwner_Key();
		}

		// The item organization falls back to the inventory organization when the struct leaves it
		// blank, after any ship node owner has been put in.
		if (YFCCommon.isVoid(oInv.sItemOrganizationCode))
			oInv.sItemOrganizationCode = oInv.sOrganizationCode;

		oInvItem = YFSAvailabilityManagerImpl.getInstance().getInventoryItem(
				oEnv, oInv);
		return oInvItem;
	}
}
