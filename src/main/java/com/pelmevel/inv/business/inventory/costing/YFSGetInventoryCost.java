package com.pelmevel.inv.business.inventory.costing;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Item_Node_CostDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Item_Node_Cost;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

/**
 * Serves the getInventoryCost API. It reads one item's cost at one ship node and returns it as a
 * Cost element.
 */
public class YFSGetInventoryCost implements YFSAPILiterals,YFSConsts,YFSErrors {
	/**
	 * This method is responsible for 
	 * <ol>
	 * <li>Validates the input XML.</li>
	 * <li>Validates the root node.</li>
	 * <li>Generate the output XML.</li>
	 * </ol>
	 * @param oEnv - A handle to the context object
	 * @param inXMLDoc - Input Document.
	 * @return the output document.
	 */	
	public YFCDocument getInventoryCost(YFSContext oEnv, YFCDocument inXMLDoc) throws YFCException {
		
		// The output root is created before validation. When no cost row exists for an item that
		// does exist, the caller receives an empty Cost element rather than an error.
		YFCDocument outDoc = YFCDocument.createDocument("Cost");		
		YFCElement elem =  inXMLDoc.getDocumentElement();
		 // The input root must be named Cost. Any other name raises YFS10363 reporting both the
		 // expected and the given names.
		 if(!YFCCommon.equals(elem.getNodeName(), "Cost")) {
			 YFCException ex = new YFCException("YFS10363");
			ex.setAttribute("Expected Root Node", "Cost");
			ex.setAttribute("Given Root Node", elem.getNodeName());
			throw ex;
		 }
		 String sItemID = elem.getAttribute("ItemID");
		 String sShipNode = elem.getAttribute("ShipNode");
		 String sUom = elem.getAttribute("UnitOfMeasure");
		 String sProductClass = elem.getAttribute("ProductClass");
		 String sOrganizationCode = elem.getAttribute("OrganizationCode");	
		 // validateRootNode either returns true or throws, so processing always runs when control
		 // returns here.
		 if(validateRootNode(oEnv, sItemID, sProductClass, sUom, sShipNode, sOrganizationCode)	
		) {
			processGetInventoryCost(oEnv, elem, sItemID, sProductClass, sUom, sShipNode, sOrganizationCode, outDoc);
		} 
		return outDoc;
	}
	
	/**This method is used to validate the input document items.
	 * 
	 * @param oEnv - handle to the context object
	 * @param sItemID - Item ID.
	 * @param sProductClass - Product Class
	 * @param sUom - Unit of measure.
	 * @param sShipNode - Ship Node.
	 * @param sOrganizationCode - Organization Code
	 * @return the value of the boolean.
	 */
	public boolean validateRootNode(YFSContext oEnv, String sItemID, String sProductClass, String sUom, String sShipNode, String sOrganizationCode) {
		boolean bValid = true;
		// ItemID, ShipNode and OrganizationCode are mandatory; a missing or empty value raises
		// YFS10364. ProductClass and UnitOfMeasure may be empty and are passed on as given.
		if(YFCCommon.isVoid(sItemID) || YFCCommon.isVoid(sShipNode) || YFCCommon.isVoid(sOrganizationCode)) {
			bValid=false;	
			YFCException ex = new YFCException("YFS10364");
		    ex.setAttribute("ItemID", sItemID);
		    ex.setAttribute("ShipNode", sShipNode);
		    ex.setAttribute("OrganizationCode", sOrganizationCode);
	        throw ex;
		} else {
			 // The organization must exist, otherwise YFS10395 is thrown. Because both failure
			 // paths throw, this method never returns false.
			 YFS_Organization oOrganization = YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, sOrganizationCode);
			 if(oOrganization == null ) {
				bValid=false;
				YFCException ex = new YFCException("YFS10395");
				ex.setAttribute("OrganizationCode", sOrganizationCode);
				throw ex;
			}
		}
		return bValid;
	}
	
	/**This method is used to get inventory cost from db.
	 * 
	 * @param oEnv - handle to context.
	 * @param elem - Input NODE
	 * @param sItemID  - Item ID
	 * @param sProductClass - Product Class.
	 * @param sUom - Unit of measure
	 * @param sShipNode - Ship Node
	 * @param sOrganizationCode - Organization Code.
	 * @param outDoc - Output document object.
	 */
	public void processGetInventoryCost(YFSContext oEnv, YFCElement elem, 
										String sItemID, String sProductClass, String sUom,String sShipNode, 
										String sOrganizationCode, YFCDocument outDoc) {
		YFCElement oOutRootNode = outDoc.getDocumentElement();		
		YFSCostingUtils oCostingUtils = new YFSCostingUtils();
        // A missing inventory item for the given item, product class, unit of measure and
        // organization raises YFS10345. A missing node cost row is not an error and simply yields
        // no output attributes.
        YFS_Inventory_Item oInvItem = oCostingUtils.readInventoryItem(oEnv, sItemID, sProductClass, sUom, sShipNode, sOrganizationCode);
        YFS_Inventory_Item_Node_Cost oItemNodeCost = null;
        if(oInvItem != null) {
        	PLTQueryBuilder bldr = getInventoryItemNodeCostWC(sShipNode, oInvItem);
	    	oItemNodeCost = YFS_Inventory_Item_Node_CostDBHome.getInstance().selectWithWhere(oEnv, bldr);
			// Output is generated only when a cost row was found for this item at this node.
			if(oItemNodeCost != null) {	        
		        generateOutputXML(oEnv, oItemNodeCost, sItemID, sProductClass, sUom, sShipNode, sOrganizationCode, outDoc);
				}
        	} else {
        		YFCException ex = new YFCException("YFS10345");
        		ex.setAttribute("ItemID", sItemID);
        		ex.setAttribute("ProductClass", sProductClass);
        		ex.setAttribute("UnitOfMeasure", sUom);
        		ex.setAttribute("OrganizationCode", sOrganizationCode);		
    			throw ex;
			}			
		}

	/**
	 * Builds the lookup for the single cost row of one inventory item at one ship node. The ship
	 * node code from the input is matched directly against SHIPNODE_KEY. The StringBuffer
	 * assembled first is never passed on; only the bound conditions added to the query builder
	 * reach the select.
	 */
	PLTQueryBuilder getInventoryItemNodeCostWC(String sShipNode, YFS_Inventory_Item oInvItem) {
		StringBuffer sSqlStmt = new StringBuffer();
		sSqlStmt.append(" WHERE INVENTORY_ITEM_KEY='" + oInvItem.getInventory_Item_Key() + "'");
		sSqlStmt.append(" AND SHIPNODE_KEY='" + sShipNode + "'");
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_Item_Node_CostDBHome.getInstance());
		bldr.appendWHERE().appendString("INVENTORY_ITEM_KEY", "=", oInvItem.getInventory_Item_Key());
		bldr.appendAND().appendString("SHIPNODE_KEY", "=", sShipNode);
		
		return bldr;
	}
	/**
     * This method is used to generate the output xml.
     * @param oEnv - handle to context.
     * @param oItemNodeCost - oItemNodeCost
     * @param sItemId - Item Id.
     * @param sProductClass - product Class.
     * @param sUom - Unit of Measure.
     * @param sShipNode - Ship Node.
     * @param sOrganizationCode - Organization Code.
     * @param outDoc - Output Document object.
     */
	private void generateOutputXML(YFSContext oEnv, YFS_Inventory_Item_Node_Cost oItemNodeCost, String sItemId, String sProductClass, String sUom, String sShipNode,
            String sOrganizationCode, YFCDocument outDoc) {
        YFCElement templateRootNode = null;
        YFCDataBuf oBuf = new YFCDataBuf();
        // With no API template configured, or a template without a root element, every attribute
        // except CostCurrency is written. With a template, only the attributes present on its root
        // element are copied.
        YFCDocument sInTemplateXML = YCPTemplateManager.getInstance().getAPITemplate(oEnv, "getInventoryCost", null, oBuf);
        if (sInTemplateXML != null)
                templateRootNode = sInTemplateXML.getDocumentElement();
        if(templateRootNode == null) {
        	YFCElement root = outDoc.getDocumentElement();
        	root.setAttribute("ItemID", sItemId);
        	root.setAttribute("ShipNode", sShipNode);
        	root.setAttribute("UnitOfMeasure", sUom);
        	root.setAttribute("ProductClass", sProductClass);
        	root.setAttribute("OrganizationCode", sOrganizationCode);
        	// Money values are rounded to 6 decimal places before output, so a stored 12.3456789
        	// is returned as 12.345679.
        	root.setDoubleAttribute("InventoryValue", YFCDoubleUtils.roundOff(oItemNodeCost.getInventory_Value(), 6));
        	root.setDoubleAttribute("AverageCost", YFCDoubleUtils.roundOff(oItemNodeCost.getAverage_Cost(), 6));
        	root.setDoubleAttribute("UnitCost", YFCDoubleUtils.roundOff(oItemNodeCost.getUnit_Cost(), 6));
        	root.setQtyAttribute("Quantity", oItemNodeCost.getQuantity());
        } else {
        	YFCElement root = outDoc.getDocumentElement();
            if(templateRootNode.hasAttribute("ItemID")) {
            	root.setAttribute("ItemID", sItemId);
            } 
            if(templateRootNode.hasAttribute("ShipNode")) {
            	root.setAttribute("ShipNode", sShipNode);
            }
            if(templateRootNode.hasAttribute("UnitOfMeasure")) {
            	root.setAttribute("UnitOfMeasure", sUom);
            	}
            if(templateRootNode.hasAttribute("ProductClass")) {
            	root.setAttribute("ProductClass", sProductClass);
            }
            if(templateRootNode.hasAttribute("OrganizationCode")) {
            	root.setAttribute("OrganizationCode", sOrganizationCode);
            }            
            if(templateRootNode.hasAttribute("InventoryValue")) {
            	root.setDoubleAttribute("InventoryValue", YFCDoubleUtils.roundOff(oItemNodeCost.getInventory_Value(), 6));
            }
            if(templateRootNode.hasAttribute("AverageCost")) {
            	root.setDoubleAttribute("AverageCost", YFCDoubleUtils.roundOff(oItemNodeCost.getAverage_Cost(), 6));
            }
            // The organization is read again here rather than passed in from validation.
            YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, sOrganizationCode);
            // UnitCost is left out whenever the costing rules for the organization's primary
            // enterprise report that base cost is replacement, even if the template asks for it.
            // The untemplated branch writes UnitCost unconditionally. oOrg is not null-checked
            // here; validateRootNode already threw YFS10395 for an unknown organization.
            if(!YFSCostingRules.getInstance().isBaseCostIsReplacement(oEnv, oOrg.getPrimary_Enterprise_Key())) {
            	if(templateRootNode.hasAttribute("UnitCost")) {
            		root.setDoubleAttribute("UnitCost", YFCDoubleUtils.roundOff(oItemNodeCost.getUnit_Cost(), 6));
                }
            } 
            
           if(templateRootNode.hasAttribute("CostCurrency")) {
            	root.setAttribute("CostCurrency", oItemNodeCost.getCost_Currency());            	
        	}
            if(templateRootNode.hasAttribute("Quantity")) {
            	root.setQtyAttribute("Quantity", oItemNodeCost.getQuantity());
            }
        }    		 			
        
    }
	
}
