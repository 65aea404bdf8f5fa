package com.pelmevel.inv.business.inventory.costing;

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
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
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
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

/**
 * This class handles Loading of Inventory Node Cost information.
 */

public class YFSLoadInventoryNodeCost implements YFSAPILiterals, YFSConsts,
    YFSErrors, YFSTransactionEvents, INVErrorCodes{
	private static YFCLogCategory cat = YFCLogCategory
	.instance(YFSLoadInventoryNodeCost.class);


	/**
	 * This API is the base API for loading inventory Node Cost
	 * 
	 * @param oEnv
	 *            - This holds the JDBC Context (Database connection)
	 * @param inXMLDoc
	 *            - The Input XML Document
	 * @return YFCDocument - The output XML document using the
	 *          loadInventoryNodeCost API Template
	 */

	public YFCDocument loadInventoryNodeCost(YFSContext oEnv, YFCDocument inXMLDoc)
	throws YFCException {

		YFCDocument outDoc = YFCDocument.createDocument("Items");
		YFCElement elem = inXMLDoc.getDocumentElement();

		// Only an Items root is accepted. Any other root raises YFS10363 before any item is
		// processed.
		if (!YFCCommon.equals(elem.getNodeName(), "Items")) {
			YFCException ex = new YFCException("YFS10363");
			ex.setAttribute("Expected Root Node", "Items");
			ex.setAttribute("Given Root Node", elem.getNodeName());
			throw ex;
		}

		// The API template decides which input attributes are echoed back. A missing template
		// fails the whole call before anything is loaded.
		YFCDocument template = YCPTemplateManager.getInstance().getAPITemplate(oEnv,
				"loadInventoryNodeCost", null, null);
		if (template == null) {
			throw new YFCException("YFS10379", "loadInventoryNodeCost");
		}
		YFCElement templateRoot = template.getDocumentElement();

		YFCElement root = outDoc.getDocumentElement();
		// Children other than Item are ignored.
		for (YFCIterable children = elem.getChildren(); children.hasNext();) {
			YFCElement itemNode = (YFCElement) children.next();
			if (YFCCommon.equals(itemNode.getNodeName(), "Item")) {
				// Every Item is loaded, even when the template has no Item element and the output
				// therefore stays empty.
				this.processOneItem(oEnv, itemNode);
				YFCElement tempItem = templateRoot.getChildElement("Item");
				if (tempItem != null) {
					YFCElement outItemNode = root.createChild("Item");
					// Only attributes present both in the input and on the template Item element
					// are copied to the output.
					for (Iterator i = itemNode.getAttributes().keySet().iterator(); i
					.hasNext();) {
						String attributeName = (String) i.next();
						if (tempItem.hasAttribute(attributeName)) {
							outItemNode.setAttribute(attributeName, itemNode
									.getAttribute(attributeName));
						}
					}
					YFCElement tempNodes = tempItem.getChildElement("Nodes");
					if (tempNodes != null) {
						YFCElement outNodes = outItemNode.createChild("Nodes");
						YFCElement tempNode = tempNodes.getChildElement("Node");
						if (tempNode != null) {
							YFCElement inNodes = itemNode.getChildElement("Nodes");
							if (inNodes != null) {
								for (YFCIterable inNodeChildren = inNodes
								.getChildren(); inNodeChildren.hasNext();) {
									YFCElement inNode = (YFCElement) inNodeChildren
									.next();
									if (YFCCommon
											.equals(inNode.getNodeName(), "Node")) {
										YFCElement outNode = outNodes.createChild("Node");
										for (Iterator nodeAttributeKeys = inNode
												.getAttributes().keySet().iterator(); nodeAttributeKeys
												.hasNext();) {
											String nodeAttributeName = (String) nodeAttributeKeys
													.next();
											// Node attributes are likewise filtered by the
											// template Node element, which includes the
											// InventoryValue set during processing.
											if (tempNode.hasAttribute(nodeAttributeName)) {
												outNode.setAttribute(nodeAttributeName,
														inNode
														.getAttribute(nodeAttributeName));
											}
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
	 * This method parses through an XML Element holding the Item holding the
	 * Node Cost info to load
	 * 
	 * @param oEnv -
	 *            This holds the JDBC Context (Database connection)
	 * @param itemNode -
	 *            The XML Node to process
	 */

	public void processOneItem(YFSContext oEnv, YFCElement itemNode) {
		String sItemId = itemNode.getAttribute("ItemID");
		// A missing ProductClass or UnitOfMeasure becomes "" rather than null for the lookups and
		// error attributes below.
		String sProductClass = YFCCommon.isVoid(itemNode
				.getAttribute("ProductClass")) ? "" : itemNode
						.getAttribute("ProductClass");
		String sUom = YFCCommon.isVoid(itemNode.getAttribute("UnitOfMeasure")) ? ""
				: itemNode.getAttribute("UnitOfMeasure");
		String sOrganizationCode = itemNode.getAttribute("OrganizationCode");

		if (this.validateItemNode(oEnv, itemNode, sItemId, sProductClass, sUom,
				sOrganizationCode)) {
			YFCElement nodesElem = itemNode.getChildElement("Nodes");
			if (nodesElem != null) {
				for (YFCIterable children = nodesElem.getChildren(); children
				.hasNext();) {
					YFCElement nodeElem = (YFCElement) children.next();
					if (YFCCommon.equals(nodeElem.getNodeName(), "Node")) {
						this.processOneShipNode(oEnv, sItemId, sProductClass,
								sUom, sOrganizationCode, nodeElem);
					}
				}
			}
		}
	}

	/**
	 * This method parses through an XML Node element and loads its Cost
	 * Information for the matching Inventory Item
	 * 
	 * @param oEnv -
	 *            This holds the JDBC Context (Database connection)
	 * @param sItemId -
	 *            Item Id to load cost info for
	 * @param sProductClass -
	 *            Product Class to load cost info for
	 * @param sUom -
	 *            Unit of Measure to load cost info for
	 * @param sOrganizationCode -
	 *            Organization to load cost info for
	 * @param nodeElem -
	 *            XML Node to retrieve the Cost Info from
	 */


	public void processOneShipNode(YFSContext oEnv, String sItemId,
			String sProductClass, String sUom, String sOrganizationCode,
			YFCElement nodeElem) {
		String sShipNode = nodeElem.getAttribute("ShipNode");
		double dAverageCost = nodeElem.getDoubleAttribute("AverageCost");
		double dQty = nodeElem.getDoubleAttribute("Quantity");

		// validateShipNode throws on an unknown node instead of returning false, so this branch is
		// always taken when the call returns.
		if (this.validateShipNode(oEnv, sShipNode)) {
			YFS_Inventory_Item oInvItem = YFSLoadInventoryNodeCost
			.readInventoryItem(oEnv, sItemId, sProductClass, sUom, sShipNode,
					sOrganizationCode);
			YFS_Inventory_Item_Node_Cost oItemNodeCost = null;
			// An unknown item, product class, UOM and organization combination at this node raises
			// YFS10345.
			if (oInvItem == null) {
				YFCException ex = new YFCException("YFS10345");
				ex.setAttribute("ItemID", sItemId);
				ex.setAttribute("ProductClass", sProductClass);
				ex.setAttribute("UnitOfMeasure", sUom);
				ex.setAttribute("OrganizationCode", sOrganizationCode);
				throw ex;
			}

			// Check if the costing for this item exists. Costs can only be added.
			// Throw an exception if previous cost needs to updated

			PLTQueryBuilder bldr = this.getInventoryItemNodeCostWC(sShipNode, oInvItem );
            // At most one cost record may exist per inventory item and ship node. Costs can only
            // be added, so an existing record raises YFS10534_50SP3 instead of being updated.
            oItemNodeCost =  YFS_Inventory_Item_Node_CostDBHome.getInstance().selectWithWhere(oEnv, bldr);
            if ( oItemNodeCost != null)
            {
            	YFCException ex = new YFCException("YFS10534_50SP3");
            	ex.setAttribute("ItemID", sItemId);
            	ex.setAttribute("ProductClass", sProductClass);
            	ex.setAttribute("UnitOfMeasure", sUom);
            	ex.setAttribute("OrganizationCode", sOrganizationCode);
            	ex.setAttribute("ShipNode", sShipNode);
            	throw ex;
            	
            }
             
            oItemNodeCost = YFS_Inventory_Item_Node_Cost.newInstance(oEnv);
			YFS_Organization oInvOrg =  YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, oInvItem.getOrganization_Code());
			// Currency comes from the locale of the inventory item's organization, not from the
			// OrganizationCode attribute in the input.
			YFCLocale locale = YFCLocale.getYFCLocale(oInvOrg.getLocale_Code());
			oItemNodeCost.setCost_Currency(locale.getCurrency());
			oItemNodeCost.setInventory_Item_Key(oInvItem.getInventory_Item_Key());
			// The ship node identifier from the input is stored as the ship node key.
			oItemNodeCost.setShipnode_Key(sShipNode);
			loadItemNodeCost(oEnv,oItemNodeCost, oInvItem, sItemId, sProductClass, sUom, sShipNode, sOrganizationCode, dAverageCost, dQty);
			// InventoryValue is written onto the input Node element before the output is built, so
			// loadInventoryNodeCost echoes it back when the template's Node element declares that
			// attribute.
			nodeElem.setDoubleAttribute("InventoryValue", oItemNodeCost
					.getInventory_Value());
			// Reached only after every validation above has passed. Any exception leaves this node
			// without a cost record.
			oItemNodeCost.insert();
		}
	}
	
	PLTQueryBuilder getInventoryItemNodeCostWC(String sShipNode,
    											 YFS_Inventory_Item oInvItem) {
        PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_Item_Node_CostDBHome.getInstance());
        // Matches the single cost record for this inventory item and ship node.
        bldr.appendString("INVENTORY_ITEM_KEY", "=", oInvItem.getInventory_Item_Key());
        bldr.appendAND().appendString("SHIPNODE_KEY", "=", sShipNode);
        return bldr;
    }


	/***************************************************************************
	 * validateShipNode - This method checks to see if the ShipNode passed in is
	 * a valid shipnode
	 */

	public boolean validateShipNode(YFSContext oEnv, String sShipNode) {
		// bValid is never false at return, because each failure throws instead.
		boolean bValid = true;
		YFS_Ship_Node oShipNode = YFS_Ship_NodeDBHome.getInstance().selectWithPK(oEnv, sShipNode);
		if (oShipNode == null) {
			bValid = false;
			YFCException ex = new YFCException("YFS10048");
			ex.setAttribute("ShipNode", sShipNode);
			throw ex;
		}
		return bValid;
	}

	/***************************************************************************
	 * validateItemNode - This validates the Item node to see if the
	 * organization is valid
	 */
	public boolean validateItemNode(YFSContext oEnv, YFCElement elem,
			String sItemId, String sProductClass, String sUom,
			String sOrganizationCode) {
		// Either check below throws on failure, so the method returns only true.
		boolean bValid = true;

		// Is the Item Organization a valid one ?

		if (YFCCommon.isVoid(sItemId) || YFCCommon.isVoid(sOrganizationCode)) {
			bValid = false;
			YFCException ex = new YFCException("YFS10364");
			ex.setAttribute("ItemID", sItemId);
			ex.setAttribute("Organization", sOrganizationCode);
			throw ex;
		}

		YFS_Organization oOrganization = YFS_OrganizationDBHome.getInstance()
		.selectWithPK(oEnv, sOrganizationCode);
		// An organization code that has no organization record raises YFS10395.
		if (oOrganization == null) {
			bValid = false;
			YFCException ex = new YFCException("YFS10395");
			ex.setAttribute("OrganizationCode", sOrganizationCode);
			throw ex;
		}
		return bValid;
	}

	/**
	 * This method loads the Item Node Cost
	 * 
	 * @param oEnv - This holds the JDBC Context (Database connection)
	 * @param oItemNodeCost - Item Node Cost record to fill
	 * @param oInvItem - Inventory Item for which costs is loaded
	 * @param sItemId - Item ID for which to load cost
	 * @param sProductClass - Product Class for which to load cost
	 * @param sUom - UOM for which to load cost
	 * @param sShipNode - Shipnode for which to load cost
	 * @param sOrganizationCode - Organization for which to load cost
     * @param dAverageCost - Average Cost to load
     * @param dQty - Available Quantity at which AverageCost is being presented
	 */
	
	public void loadItemNodeCost(YFSContext oEnv, YFS_Inventory_Item_Node_Cost oItemNodeCost,
			YFS_Inventory_Item oInvItem, String sItemId, String sProductClass, String sUom,
			String sShipNode, String sOrganizationCode, double dAverageCost, double dQty) {

		oItemNodeCost.getQuantity();

		cat.debug("Average Cost to load [" + dAverageCost + "]");
		cat.debug("Quantity to load [" + dQty + "]");
        // Validate that the Quantity loaded is same as the OnHand
        YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, sOrganizationCode);

        // Runs before the setters, so a quantity mismatch leaves the new cost record unfilled and
        // uninserted.
        validateCurrentOnhandQty(oEnv,oInvItem,sShipNode, dQty, oOrg);

        oItemNodeCost.setAverage_Cost(dAverageCost);
        oItemNodeCost.setQuantity(dQty);

		// Inventory value is quantity times average cost. For example, 10 at 2.50 gives 25.0.
		oItemNodeCost.setInventory_Value(dQty * dAverageCost);
		// Unit cost is computed only when the primary enterprise of the organization both has an
		// average costing rule and uses average as its base cost.
		if (YFSCostingRules.getInstance().hasAverageCostingRule(oEnv,
				oOrg.getPrimary_Enterprise_Key())
				&& YFSCostingRules.getInstance().isBaseCostIsAverage(oEnv,
						oOrg.getPrimary_Enterprise_Key())) {
			YCMItemFactory oItemMgr = YCMFactory.getInstance()
			.getItemFactory();
			YFS_Item oItem = oItemMgr.getItemDetails(oEnv, oOrg
					.getPrimary_Enterprise_Key(), sItemId, sProductClass, sUom);
			YFSCostFactorManager oCFManager = new YFSCostFactorManager();
			double dComputedCost = oCFManager.applyCostFactorsOnPrice(oEnv,
					sOrganizationCode, sItemId, sProductClass, sUom, dAverageCost,
					"STANDARD", oItem.getPrimary_Supplier(), dQty);
			// Now add the Std cost which is the incremental to the average cost,
			// to the average cost
			cat.debug("New Std Cost [" + dComputedCost + "]");
			// Unit cost is the loaded average plus the increment computed by the cost factors. For
			// example, 2.50 plus 0.30 gives 2.80. When either costing rule is off, unit cost is
			// not set here.
			oItemNodeCost.setUnit_Cost(dAverageCost + dComputedCost);
		}
	}
	
	/**
	 * Validates the on-hand quantity . The loaded qty should be equal to the on-hand quantity
	 * @param oEnv
	 * @param oInvItem
	 * @param sShipNode
	 * @param dQty
	 * @param oOrg
	 */
    
    private void validateCurrentOnhandQty( 
            YFSContext oEnv,
    		YFS_Inventory_Item oInvItem,
    		String sShipNode,
    		double dQty,
    		YFS_Organization oOrg)
    {
        
        // Get the current on-hand quantity
        
        double dCurrentQty = getCurrentOnHandQty(oEnv,oInvItem,sShipNode);
        
        // The loaded quantity must equal the summed on-hand supply at this node. Otherwise
        // YFS10533_50SP3 is thrown before any cost field is set, and nothing is inserted.
        if ( !(YFCDoubleUtils.equals(dCurrentQty,dQty)))
        {
            YFCException ex = new YFCException("YFS10533_50SP3");
            // The requested quantity is shown unformatted, for example "10.0", while the current
            // quantity goes through getStringFromDouble, for example "10".
            ex.setAttribute("Quantity", String.valueOf(dQty));
            ex.setAttribute("Current Quantity", getStringFromDouble(dCurrentQty));
            ex.setAttribute("ItemID", oInvItem.getItem_Id());
            ex.setAttribute("ProductClass", oInvItem.getProduct_Class());
            ex.setAttribute("UnitOfMeasure", oInvItem.getUom());
            ex.setAttribute("OrganizationCode", oInvItem.getOrganization_Code());
            ex.setAttribute("ShipNode", sShipNode);
            throw ex;
        }
    }
    
    
    /**
     * Gets the current on hand quantity 
     */

    private double getCurrentOnHandQty(
            YFSContext oEnv, 
            YFS_Inventory_Item oInvItem, 
            String sShipNode)
    {
        double dCurrentOnHandQty = 0;
        try
        {
            PLTQueryBuilder qry = new PLTQueryBuilder(YFS_Inventory_Supply_TypeDBHome.getInstance());
            // Only supply types flagged as both costing-required and on-hand count toward the
            // quantity checked against the load.
            qry.append(" COSTING_REQUIRED='Y' AND ONHAND_SUPPLY='Y'");
            
            // Integer.MAX_VALUE lifts the row limit, so every qualifying supply type is read.
            List lstSupplyTypes = YFS_Inventory_Supply_TypeDBHome.getInstance().listWithWhere(oEnv, qry, Integer.MAX_VALUE);
            
            // If no supply types qualify, there is no on-hand supply to sum and zero is returned.
            if ( lstSupplyTypes == null || lstSupplyTypes.size() == 0)
            {
                return dCurrentOnHandQty;
            }
            
            PLTQueryBuilder qryAddnlWhere = new PLTQueryBuilder(false);
            
            if ( lstSupplyTypes != null && lstSupplyTypes.size() > 0)
            {
                qry = new PLTQueryBuilder(false);
                qryAddnlWhere = new PLTQueryBuilder(false);
                
                qry.append( " SELECT " ).append( YFSEntityDBHome.YANTRA_IDENTIFIER );
                qry.append( " SUM(QUANTITY) QTY FROM YFS_INVENTORY_SUPPLY " );
                qry.appendWHERE();
                qryAddnlWhere.append( " SELECT " ).append( YFSEntityDBHome.YANTRA_IDENTIFIER );
                qryAddnlWhere.append( " SUM(QUANTITY) QTY FROM YFS_INVENTORY_SUPPLY_ADDNL " );
                qryAddnlWhere.appendWHERE();

                String [] supplyTypeCodes = new String [lstSupplyTypes.size()];
                
                int counter = 0;
                for (Iterator iterator = lstSupplyTypes.iterator();iterator.hasNext();)
                {
                    YFS_Inventory_Supply_Type oSupplyType = (YFS_Inventory_Supply_Type) iterator.next();
                    supplyTypeCodes[counter++] = oSupplyType.getSupply_Type(); 
                }
                
                // The same supply-type list filters both tables, so the two sums cover the same
                // supply types.
                qry.appendStringForIN("SUPPLY_TYPE",supplyTypeCodes );
                qryAddnlWhere.appendStringForIN("SUPPLY_TYPE",supplyTypeCodes );
                
                // Restricts the sum to this one item and ship node pair, matching the key of the
                // cost record.
                qry.appendAND().appendString("INVENTORY_ITEM_KEY","=",oInvItem.getInventory_Item_Key());
                qry.appendAND().appendString("SHIPNODE_KEY","=",sShipNode);
                
                qryAddnlWhere.appendAND().appendString("INVENTORY_ITEM_KEY","=",oInvItem.getInventory_Item_Key());
                qryAddnlWhere.appendAND().appendString("SHIPNODE_KEY","=",sShipNode);
            }

            cat.debug(qry.getReadableWhereClause());
            cat.debug(qryAddnlWhere.getReadableWhereClause());
            
            // Each table gets a statement from the connection of its own entity, so the two
            // queries may run on different connections.
            Statement oStmnt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,YFS_Inventory_SupplyDBHome.getInstance()).createStatement();
            Statement oStmnt2 = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,YFS_Inventory_Supply_AddnlDBHome.getInstance()).createStatement();
            
            ResultSet oRS = oStmnt.executeQuery(qry.getReadableWhereClause(true));
            ResultSet oRSAddnl = oStmnt2.executeQuery(qryAddnlWhere.getReadableWhereClause(true));

            // SUM without GROUP BY yields a single row, so this loop assigns once. A SUM over no
            // matching rows is SQL NULL, which getDouble reads as 0.
            while (oRS.next()) 
            {
                dCurrentOnHandQty = oRS.getDouble("QTY");
            }
            
            while (oRSAddnl.next()) 
            {
                // Adds the YFS_INVENTORY_SUPPLY_ADDNL total to the main supply total. For example,
                // 8 in the main table and 2 in the additional table give an on-hand quantity of
                // 10.
                dCurrentOnHandQty += oRSAddnl.getDouble("QTY");
            }
            
            cat.debug("Current On-Hand Qty ["+ getStringFromDouble(dCurrentOnHandQty));
            
            oRS.close();
            oRSAddnl.close();
            oStmnt.close();
            oStmnt2.close();
            
        }
        catch ( SQLException ex)
        {
            // SQL failures surface as YFCException, the same type as every other error from this
            // class.
            throw new YFCException(ex);
        }
        
        return dCurrentOnHandQty;
    }
    
    /**
     * Formats a quantity for display, with up to two decimals.
     */
    
    private String getStringFromDouble(double d)
    {
        // Groups thousands and keeps at most two decimals. For example, 1234.5 becomes "1,234.5",
        // 3.456 becomes "3.46" and 10.0 becomes "10".
        DecimalFormat myFormatter = new DecimalFormat("#,##0.##");

        String sCurrentQty = myFormatter.format(d);
        return sCurrentQty;
    }

	/**
	 * This method returns the Inventory Item record, given the Item details
	 * 
	 * @param oEnv -
	 *            This holds the JDBC Context (Database connection)
	 * @param sItemId -
	 *            Item Id to load cost info for
	 * @param sProductClass -
	 *            Product Class to load cost info for
	 * @param sUom -
	 *            Unit of Measure to load cost info for
	 * @param sShipNode -
	 *            shipnode to load cost info for
	 * @param sOrganizationCode -
	 *            Organization to load cost info for; the ship node owner is
	 *            used when it is empty
	 * @return YFS_Inventory_Item Object - Inventory Item Object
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

		// processOneShipNode always passes an organization code that validateItemNode has checked
		// as non-empty. The ship node owner is used only when a caller passes an empty code.
		if (YFCCommon.isVoid(oInv.sOrganizationCode)
				&& (!YFCCommon.isVoid(oInv.sShipNode))) {
			YFS_Ship_Node oShipNode = YFSAvailabilityManagerImpl.getInstance()
			.getShipNode(oEnv, oInv, oInv.sShipNode);
			oInv.sOrganizationCode = oShipNode.getOwner_Key();
		}

		// With no item organization given, the inventory organization also serves as the item
		// organization.
		if (YFCCommon.isVoid(oInv.sItemOrganizationCode)) {
			oInv.sItemOrganizationCode = oInv.sOrganizationCode;
		}

		oInvItem = YFSAvailabilityManagerImpl.getInstance().getInventoryItem(
				oEnv, oInv);
		return oInvItem;

	}

}
