package com.pelmevel.inv.business.inventory.costing;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Item_Node_CostDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ReceiptDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Item_Node_Cost;
import com.pelmevel.shared.dbi.YFS_Inventory_Receipt;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.INVErrorCodes;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycm.YCMItemFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSTransactionEvents;

/**
 * This API applies inventory value changes to the inventory item node cost
 */
public class YFSUpdateInventoryCost implements YFSAPILiterals, YFSConsts, YFSErrors, YFSTransactionEvents, INVErrorCodes {
    private static YFCLogCategory cat = YFCLogCategory.instance(YFSUpdateInventoryCost.class);

    /**
     * updateInventoryCost API
     *
     * @param oEnv the environment
     * @param inXMLDoc the input XML document
     * @return YFCDocument
     * @throws YFCException if error occurs
     */
    public YFCDocument updateInventoryCost(YFSContext oEnv, YFCDocument inXMLDoc) throws YFCException {
        // Creating output XML
        YFCDocument outDoc = YFCDocument.createDocument("Cost");
        YFCElement elem = inXMLDoc.getDocumentElement();

        // Common attributes
        String sItemId = elem.getAttribute("ItemID");
        // A missing product class or unit of measure becomes "" so that the item lookup and the
        // error attributes get an empty string instead of a void value.
        String sProductClass = YFCCommon.isVoid(elem.getAttribute("ProductClass")) ? "" : elem.getAttribute("ProductClass");
        String sUom = YFCCommon.isVoid(elem.getAttribute("UnitOfMeasure")) ? "": elem.getAttribute("UnitOfMeasure");
        String sShipNode = elem.getAttribute("ShipNode");
        String sOrganizationCode = elem.getAttribute("OrganizationCode");
        // The quantity must be positive; validateRootNode enforces this. The inventory value may
        // be negative to reduce stock value.
        double dUpdateQty = elem.getDoubleAttribute("Quantity");
        double dUpdateValue = elem.getDoubleAttribute("InventoryValue");

        // Validation root node and producing an output XML
        if (validateRootNode(oEnv, elem, sItemId, sProductClass, sUom, sShipNode, sOrganizationCode, dUpdateQty, dUpdateValue)) {

            // Begin processing
            processUpdateInventoryCost(oEnv, sItemId, sProductClass, sUom, sShipNode, sOrganizationCode, dUpdateQty, dUpdateValue, outDoc, elem);
        }
        return outDoc;
    }


    /**
     * Validate root node
     * @param oEnv environment object
     * @param elem Element object
     * @param sItemId item ID
     * @param sProductClass product class
     * @param sUom unit of measure
     * @param sShipNode ship node
     * @param sOrganizationCode organization Code
     * @param dUpdateQty quantity
     * @param dUpdateValue inventory value
     * @return true if everything is okay, otherwise an exception is thrown
     */
    public boolean validateRootNode(YFSContext oEnv, YFCElement elem, String sItemId,
            String sProductClass, String sUom, String sShipNode, String sOrganizationCode,
            double dUpdateQty, double dUpdateValue)
    {
        // Each failure path throws, so this method never actually returns false.
        boolean bValid = true;

        // If the root node other than 'Cost' throw an exception
        if (!YFCCommon.equals(elem.getNodeName(), "Cost")) {
            bValid = false;
            YFCException ex = new YFCException("YFS10363");
            ex.setAttribute("Expected Root Node", "Cost");
            ex.setAttribute("Given Root Node", elem.getNodeName());
            throw ex;
        }

        // Both item ID and node are required
        if (!YFCCommon.isVoid(sItemId) && !YFCCommon.isVoid(sShipNode)) {
            // If the organization code is not passed in, throw an exception
            if (YFCCommon.isVoid(sOrganizationCode)) {
                bValid = false;
                YFCException ex = new YFCException("YFS10364");
                ex.setAttribute("Organization", sOrganizationCode);
                throw ex;
            }

            // If the organization does not exist, then throw an exception
            YFS_Organization oOrganization = YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, sOrganizationCode);
            if (oOrganization == null) {
                bValid = false;
                YFCException ex = new YFCException("YFS10395");
                ex.setAttribute("OrganizationCode", sOrganizationCode);
                throw ex;
            }

            // Quantity cannot be less than or equal to 0.0
            if (YFCDoubleUtils.lessThanEqualTo(dUpdateQty, 0.0)) {
                bValid = false;
                YFCException ex = new YFCException("YFS10532_50SP3");
                ex.setAttribute("Quantity", String.valueOf(dUpdateQty));
                throw ex;
            }
        } else {
            bValid = false;
            YFCException ex = new YFCException("YFS10364");
            ex.setAttribute("ItemID", sItemId);
            ex.setAttribute("ShipNode", sShipNode);
            throw ex;
        }
        return bValid;
    }


    /**
     * Applies the inventory cost update to the inventory item node cost
     * @param oEnv environment object
     * @param sItemId item ID
     * @param sProductClass product class
     * @param sUom unit of measure
     * @param sShipNode ship node
     * @param sOrganizationCode organization Code
     * @param dUpdateQty quantity
     * @param dUpdateValue inventory value
     * @param outDoc output document
     * @param elem the input root node
     */
    public void processUpdateInventoryCost(YFSContext oEnv, String sItemId, String sProductClass,
            String sUom, String sShipNode, String sOrganizationCode,
            double dUpdateQty, double dUpdateValue, YFCDocument outDoc, YFCElement elem)
    {
        // Retrieving the inventory item object
        YFSCostingUtils oCostingUtils = new YFSCostingUtils();
        // When no inventory item matches, nothing is updated. The empty "Cost" document is
        // returned without an error.
        YFS_Inventory_Item oInvItem = oCostingUtils.readInventoryItem(oEnv, sItemId, sProductClass, sUom, sShipNode, sOrganizationCode);
        YFS_Inventory_Item_Node_Cost oItemNodeCost = null;


        // If the inventory item object exists
        if (oInvItem != null) {
            // Select the inventory item node cost object for the inventory item and ship node
            PLTQueryBuilder bldr = getInventoryItemNodeCostWC(sShipNode, oInvItem);
            // The lookup is keyed on the inventory item key and the ship node value passed in as
            // SHIPNODE_KEY.
            oItemNodeCost = YFS_Inventory_Item_Node_CostDBHome.getInstance().selectWithWhere(oEnv, bldr);

            // If no inventory item node cost, then we cannot apply this quantity, so throw an exception
            if (oItemNodeCost == null) {
                YFCException ex = new YFCException("YFS10531_50SP3");
                ex.setAttribute("ItemID", sItemId);
                ex.setAttribute("ProductClass", sProductClass);
                ex.setAttribute("UnitOfMeasure", sUom);
                ex.setAttribute("OrganizationCode", sOrganizationCode);
                ex.setAttribute("ShipNode", sShipNode);
                throw ex;
            }

            // Update the item node cost
            updateItemNodeCost(oEnv, oItemNodeCost, sItemId, sProductClass, sUom, sShipNode, sOrganizationCode, dUpdateQty, dUpdateValue, elem);

            // Generate the output document
            generateOutputXML(oEnv, oItemNodeCost, sItemId, sProductClass, sUom, sShipNode, sOrganizationCode, dUpdateQty, dUpdateValue, outDoc, elem);

            // Write back to system
            oItemNodeCost.update();
        }
    }

    /**
     * Get the PLT condition to get an InventoryItemNodeCost object
     * @param sShipNode ship node
     * @param oInvItem inventory item
     * @return PLTQueryBuilder object
     */
    PLTQueryBuilder getInventoryItemNodeCostWC(String sShipNode, YFS_Inventory_Item oInvItem) {
        // This string is built but never passed to the query; the builder below carries the actual
        // condition.
        StringBuffer sSqlStmt = new StringBuffer();
        sSqlStmt.append(" WHERE INVENTORY_ITEM_KEY='" + oInvItem.getInventory_Item_Key() + "'");
        sSqlStmt.append(" AND SHIPNODE_KEY='" + sShipNode + "'");

        // The builder form binds the values as conditions instead of pasting them into the SQL
        // text.
        PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_Item_Node_CostDBHome.getInstance());
        bldr.appendString("INVENTORY_ITEM_KEY", "=", oInvItem.getInventory_Item_Key());
        bldr.appendAND().appendString("SHIPNODE_KEY", "=", sShipNode);
        return bldr;
    }

    /**
     * Update the cost details stored in inventory item node cost
     * @param oEnv environment object
     * @param oItemNodeCost inventory item node cost object
     * @param sItemId item ID
     * @param sProductClass product class
     * @param sUom unit of measure
     * @param sShipNode ship node
     * @param sOrganizationCode organization code
     * @param dUpdateQty the quantity
     * @param dUpdateValue the inventory value
     * @param elem the input XML element
     */
    public void updateItemNodeCost(YFSContext oEnv, YFS_Inventory_Item_Node_Cost oItemNodeCost, String sItemId,
            String sProductClass, String sUom, String sShipNode, String sOrganizationCode, double dUpdateQty, double dUpdateValue, YFCElement elem)
    {
        // Current quantity that we have
        double dCurrentQty = oItemNodeCost.getQuantity();
        cat.debug("Current Item/Node Quantity [" + dCurrentQty + "]");
        cat.debug("Quantity to Update [" + dUpdateQty + "]");

        // Get the organization object to get the base costing rule
        YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, sOrganizationCode);

        // If current quantity is zero or negative, then we cannot apply any inventory change, so raise COULD_NOT_APPLY event
        if (YFCDoubleUtils.lessThanEqualTo(dCurrentQty, 0.0)) {
            // Raise event and create inventory receipt as an audit trail
            raiseCouldNotApplyEvent(oEnv, oItemNodeCost, sItemId, sProductClass, sUom,
                    sShipNode, sOrganizationCode, dUpdateQty, dUpdateValue, elem);
        }

        // Else, if we get sufficient quantity to apply this quantity, then we can process this change
        else if (YFCDoubleUtils.greaterThanEqualTo(dCurrentQty, dUpdateQty)) {
            // Once we apply this inventory value change, we need to raise an event for surplus quantity
            double dValueCouldNotApply = 0.0;

            // Calculate the new values to update our system with
            double dNewInvValue = oItemNodeCost.getInventory_Value() + dUpdateValue;
            cat.debug("New Inv Value [" + dNewInvValue + "]");
            cat.debug("dUpdateValue [" + dUpdateValue + "]");
            cat.debug("oItemNodeCost.getInventory_Value() [" + oItemNodeCost.getInventory_Value() + "]");

            // If new inventory value after update is negative, then we cannot apply this entire change
            if (YFCDoubleUtils.lessThan(dNewInvValue, 0.0)) {
                // We could not apply all of the value change that we got
                dValueCouldNotApply = dNewInvValue;

                // So, set inventory value as 0.0, as it cannot be reduced any futher
                dNewInvValue = 0.0;
            }

            // Get the new average cost
            double dAverageCost = dNewInvValue / dCurrentQty;
            cat.debug("New Inv Value [" + dNewInvValue + "]");
            cat.debug("New Average Cost [" + dAverageCost + "]");

            // Set the new values simultaneously
            oItemNodeCost.setInventory_Value(dNewInvValue);
            oItemNodeCost.setAverage_Cost(dAverageCost);

            // If it is an average costing system, then standard cost would be the one that needs to update
            if (YFSCostingRules.getInstance().hasAverageCostingRule(oEnv, oOrg.getPrimary_Enterprise_Key())
                    && YFSCostingRules.getInstance().isBaseCostIsAverage(oEnv, oOrg.getPrimary_Enterprise_Key())) {
                YCMItemFactory oItemMgr = YCMFactory.getInstance().getItemFactory();
                YFS_Item oItem = oItemMgr.getItemDetails(oEnv, oOrg.getPrimary_Enterprise_Key(), sItemId, sProductClass, sUom);

                YFSCostFactorManager oCFManager = new YFSCostFactorManager();

                // Calculate the standard cost
                double dComputedCost = oCFManager.applyCostFactorsOnPrice(oEnv, sOrganizationCode,
                        sItemId, sProductClass, sUom, dAverageCost, "STANDARD", oItem.getPrimary_Supplier(), dCurrentQty);

                cat.debug("New Std Cost [" + dComputedCost + "]");

                // Then change the unit cost
                oItemNodeCost.setUnit_Cost(dAverageCost + dComputedCost);
            }

            // If we could not apply all of the change, then raise an event and create an inventory receipt
            // as audit trail
            if (!YFCDoubleUtils.equals(dValueCouldNotApply, 0.0)) {
                // Raise event and create inventory receipt as an audit trail
                raiseCouldNotApplyEvent(oEnv, oItemNodeCost, sItemId, sProductClass, sUom,
                        sShipNode, sOrganizationCode, dUpdateQty, dValueCouldNotApply, elem);
            }

        }

        // Else, the current quantity is less than the quantity to update, so only the part of the change
        // proportional to the current quantity can be applied
        else {
            // Once we apply this inventory value change, we need to raise an event for surplus quantity
            double dValueCouldNotApply = 0.0;

            // Calculate the new values to update our system with, we would do the same operation, but just need to compute the
            // appropriate value (in right proportion) before adding it
            double dNewInvValue = oItemNodeCost.getInventory_Value()
                    + dUpdateValue * (dCurrentQty / dUpdateQty);

            cat.debug("New Inv Value [" + dNewInvValue + "]");
            cat.debug("dUpdateValue [" + dUpdateValue + "]");
            cat.debug("dCurrentQty [" + dCurrentQty + "]");
            cat.debug("oItemNodeCost.getInventory_Value() [" + oItemNodeCost.getInventory_Value() + "]");

            // If new inventory value after update is negative, then we cannot apply this entire change
            if (YFCDoubleUtils.lessThan(dNewInvValue, 0.0)) {
                // We could not apply all of the value change that we got
                dValueCouldNotApply = dNewInvValue;

                // So, set inventory value as 0.0, as it cannot be reduced any futher
                dNewInvValue = 0.0;
            }

            // Get the new average cost
            double dAverageCost = dNewInvValue / dCurrentQty;
            cat.debug("New Inv Value [" + dNewInvValue + "]");
            cat.debug("New Average Cost [" + dAverageCost + "]");

            // Set the new values simultaneously
            oItemNodeCost.setInventory_Value(dNewInvValue);
            oItemNodeCost.setAverage_Cost(dAverageCost);

            // If it is an average costing system, then standard cost would be the one that needs to update
            if (YFSCostingRules.getInstance().hasAverageCostingRule(oEnv, oOrg.getPrimary_Enterprise_Key())
                    && YFSCostingRules.getInstance().isBaseCostIsAverage(oEnv, oOrg.getPrimary_Enterprise_Key())) {
                YCMItemFactory oItemMgr = YCMFactory.getInstance().getItemFactory();
                YFS_Item oItem = oItemMgr.getItemDetails(oEnv, oOrg.getPrimary_Enterprise_Key(), sItemId, sProductClass, sUom);

                YFSCostFactorManager oCFManager = new YFSCostFactorManager();
                // Calculate the standard cost based on the cost factors
                double dComputedCost = oCFManager.applyCostFactorsOnPrice(oEnv, sOrganizationCode,
                        sItemId, sProductClass, sUom, dAverageCost, "STANDARD", oItem.getPrimary_Supplier(), dCurrentQty);

                cat.debug("New Std Cost [" + dComputedCost + "]");

                // Then change the unit cost
                oItemNodeCost.setUnit_Cost(dAverageCost + dComputedCost);
            }

            // Calculate the value that could not be applied to the system and raise an event
            dValueCouldNotApply += dUpdateValue * ((dUpdateQty - dCurrentQty) / dUpdateQty);
            cat.debug("Value could not aply [" + dValueCouldNotApply + "]");

            // Raise event and create inventory receipt as an audit trail
            raiseCouldNotApplyEvent(oEnv, oItemNodeCost, sItemId, sProductClass, sUom,
                    sShipNode, sOrganizationCode, dUpdateQty, dValueCouldNotApply, elem);
        }
    }


    /**
     * Raise the COULD_NOT_APPLY event
     * @param oEnv environment object
     * @param oItemNodeCost inventory item node cost object
     * @param sItemId item ID
     * @param sProductClass product class
     * @param sUom unit of measure
     * @param sShipNode ship node
     * @param sOrganizationCode organization code
     * @param dUpdateQty the quantity
     * @param dValueCouldNotApply the inventory value
     * @param elem the input XML element
     */
    private void raiseCouldNotApplyEvent(YFSContext oEnv, YFS_Inventory_Item_Node_Cost oItemNodeCost, String sItemId,
            String sProductClass, String sUom, String sShipNode, String sOrganizationCode, double dUpdateQty, double dValueCouldNotApply, YFCElement elem)
    {
        // This stays null when no event is raised. In that case the receipt below leaves supply
        // reference fields unset.
        YFCElement templateRootNode = null;
        YFSEventManager oEventManager = new YFSEventManager();

        // If event is required, then raise an event
        boolean bEventRequired = oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_UPDATE", "COULD_NOT_APPLY_INV_VALUE_CHANGE");
        // Whether the event is raised depends on event configuration. The inventory receipt
        // further down is written in either case as the audit trail.
        if (bEventRequired) {
            // Create a document and prepare a payload based on the event template
            YFCDocument oEventDoc = YFCDocument.createDocument("Cost");
            YFCElement eventRoot = oEventDoc.getDocumentElement();

            // If template is available, then download it and use it
            YFCDataBuf oBuf = new YFCDataBuf();
            YFCDocument sInTemplateXML = YCPTemplateManager.getInstance().getEventTemplate(oEnv, "INVENTORY_COST_UPDATE",
                    "COULD_NOT_APPLY_INV_VALUE_CHANGE", oBuf);

            // If the template is not available, and error happens while trying to get the template
            // Raise an exception
            if (sInTemplateXML == null) {
                YFCException ex = new YFCException("YFS10429");
                ex.setAttribute("EventName", "COULD_NOT_APPLY_INV_VALUE_CHANGE");
                ex.setAttribute("TransactionId", "INVENTORY_COST_UPDATE");
                throw ex;
            }

            templateRootNode = sInTemplateXML.getDocumentElement();

            // Get the organization object to get the enterprise
            YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, sOrganizationCode);

            // Populate this element only if it is required in the template
            if (templateRootNode.hasAttribute("EnterpriseCode")) {
                eventRoot.setAttribute("EnterpriseCode", elem.getAttribute("EnterpriseCode"));
            }
            // If this node is present in the template and we received it from the caller, we are saving it
            if (templateRootNode.hasAttribute("OrderNo")) {
                eventRoot.setAttribute("OrderNo", elem.getAttribute("OrderNo"));
            }
            // If this node is present in the template and we received it from the caller, we are saving it
            if (templateRootNode.hasAttribute("PrimeLineNo")) {
                eventRoot.setAttribute("PrimeLineNo", elem.getAttribute("PrimeLineNo"));
            }
            // If this node is present in the template and we received it from the caller, we are saving it
            if (templateRootNode.hasAttribute("SubLineNo")) {
                eventRoot.setAttribute("SubLineNo", elem.getAttribute("SubLineNo"));
            }
            // If this node is present in the template and we received it from the caller, we are saving it
            if (templateRootNode.hasAttribute("ItemID")) {
                eventRoot.setAttribute("ItemID", sItemId);
            }
            // If this node is present in the template and we received it from the caller, we are saving it
            if (templateRootNode.hasAttribute("ShipNode")) {
                eventRoot.setAttribute("ShipNode", sShipNode);
            }
            // If this node is present in the template and we received it from the caller, we are saving it
            if (templateRootNode.hasAttribute("UnitOfMeasure")) {
                eventRoot.setAttribute("UnitOfMeasure", sUom);
            }
            // If this node is present in the template and we received it from the caller, we are saving it
            if (templateRootNode.hasAttribute("ProductClass")) {
                eventRoot.setAttribute("ProductClass", sProductClass);
            }
            // If this node is present in the template and we received it from the caller, we are saving it
            if (templateRootNode.hasAttribute("OrganizationCode")) {
                eventRoot.setAttribute("OrganizationCode", sOrganizationCode);
            }
            // Here, we are getting the item details so that we can save the postng classification and supplier, but these attributes are
            // also present in the template
            YCMItemFactory oItemMgr = YCMFactory.getInstance().getItemFactory();
            YFS_Item oItem = oItemMgr.getItemDetails(oEnv, oOrg.getPrimary_Enterprise_Key(), sItemId, sProductClass, sUom);
            // Supplier and posting classification are filled only when the item is found;
            // otherwise they are left out without error.
            if (oItem != null) {
                // If this node is present in the template, we are saving it
                if (templateRootNode.hasAttribute("PrimarySupplier")) {
                    eventRoot.setAttribute("PrimarySupplier", oItem.getPrimary_Supplier());
                }

                // If this node is present in the template, we are saving it
                if (templateRootNode.hasAttribute("PostingClassification")) {
                    eventRoot.setAttribute("PostingClassification", oItem.getPosting_Classification());
                }
            }
            // If this document node is included in the template, we are going to include it
            if (templateRootNode.hasAttribute("InventoryValue")) {
                // The value not applied is rounded to six decimal places in the event payload.
                eventRoot.setDoubleAttribute("InventoryValue",
                        YFCDoubleUtils.roundOff(dValueCouldNotApply, 6));
            }
            // If this document node is included in the template, we are going to include it
            if (templateRootNode.hasAttribute("Quantity")) {
                eventRoot.setQtyAttribute("Quantity", dUpdateQty);
            }

            // Raise event
            YFCDataBuf oDataBuf = new YFCDataBuf();
            oDataBuf.put("EnterpriseKey", oOrg.getPrimary_Enterprise_Key());
            oEventManager.raiseEvent(oEnv, oDataBuf, oEventDoc, "INVENTORY_COST_UPDATE", "COULD_NOT_APPLY_INV_VALUE_CHANGE", null);
        }

        // Code to create an inventory receipt
        YFS_Inventory_Receipt oInvReceipt = YFS_Inventory_Receipt.newInstance(oEnv);
        oInvReceipt.setInventory_Item_Key(oItemNodeCost.getInventory_Item_Key());
        oInvReceipt.setShipnode_Key(oItemNodeCost.getShipnode_Key());

        // If this document node is included in the template, we are going to include it
        if (templateRootNode != null && templateRootNode.hasAttribute("EnterpriseCode")) {
            oInvReceipt.setSupply_Reference_Type(elem.getAttribute("EnterpriseCode"));
        }
        // If this document node is included in the template, we are going to include it
        if (templateRootNode != null && templateRootNode.hasAttribute("OrderNo")) {
            oInvReceipt.setSupply_Reference(elem.getAttribute("OrderNo"));
        }
        oInvReceipt.setCurrency(oItemNodeCost.getCost_Currency());
        oInvReceipt.setDate_Received(oEnv.getDBDate());
        // The receipt records the item node cost's average and unit cost as they stand after any
        // update above. Its inventory value is the portion not applied, and its quantity is the
        // full update quantity.
        oInvReceipt.setCosting_Method("02");
        // Setting the cost and inventory is that is present in the item node cost at this point
        oInvReceipt.setAverage_Cost(oItemNodeCost.getAverage_Cost());
        oInvReceipt.setInventory_Value(dValueCouldNotApply);
        oInvReceipt.setUnit_Cost(oItemNodeCost.getUnit_Cost());
        oInvReceipt.setQuantity(dUpdateQty);
        oInvReceipt.setCost_Currency(oItemNodeCost.getCost_Currency());
        // The transaction type marks this receipt as a failed value application.
        oInvReceipt.setTran_Type("APPLYINVVALUEFAILURE");

        // Save the document
        YFS_Inventory_ReceiptDBHome.getInstance().insert(oEnv, oInvReceipt);
    }


    /**
     * Generate the output XML
     * @param oEnv environment object
     * @param oItemNodeCost inventory item ode cost object
     * @param sItemId item ID
     * @param sProductClass product class
     * @param sUom unit of measure
     * @param sShipNode ship node
     * @param sOrganizationCode organization code
     * @param dUpdateQty the quantity
     * @param dUpdateValue the inventory value
     * @param outDoc the output document
     * @param elem the input XML element
     */
    private void generateOutputXML(YFSContext oEnv, YFS_Inventory_Item_Node_Cost oItemNodeCost, String sItemId,
            String sProductClass, String sUom, String sShipNode, String sOrganizationCode, double dUpdateQty, double dUpdateValue, YFCDocument outDoc, YFCElement elem)
    {
        YFCElement templateRootNode = null;

        // If template is available, then download it and use it
        YFCDataBuf oBuf = new YFCDataBuf();
        // The API template is optional. Without it, every field is returned.
        YFCDocument sInTemplateXML = YCPTemplateManager.getInstance().getAPITemplate(oEnv,
                "updateInventoryCost", null, oBuf);

        if (sInTemplateXML != null) {
            templateRootNode = sInTemplateXML.getDocumentElement();
        }


        // If template is not available, then send all values
        if (templateRootNode == null) {
            YFCElement root = outDoc.getDocumentElement();

            root.setAttribute("ItemID", sItemId);
            root.setAttribute("ShipNode", sShipNode);
            root.setAttribute("UnitOfMeasure", sUom);
            root.setAttribute("ProductClass", sProductClass);
            root.setAttribute("OrganizationCode", sOrganizationCode);
            root.setAttribute("EnterpriseCode", elem.getAttribute("EnterpriseCode"));
            root.setAttribute("OrderNo", elem.getAttribute("OrderNo"));
            root.setAttribute("PrimeLineNo", elem.getAttribute("PrimeLineNo"));
            root.setAttribute("SubLineNo", elem.getAttribute("SubLineNo"));

            // Monetary values are rounded to six decimal places. The quantity is the stored node
            // quantity, not the update quantity.
            root.setDoubleAttribute("InventoryValue", YFCDoubleUtils.roundOff(oItemNodeCost.getInventory_Value(), 6));
            root.setDoubleAttribute("AverageCost", YFCDoubleUtils.roundOff(oItemNodeCost.getAverage_Cost(), 6));
            root.setDoubleAttribute("UnitCost", YFCDoubleUtils.roundOff(oItemNodeCost.getUnit_Cost(), 6));
            root.setQtyAttribute("Quantity", oItemNodeCost.getQuantity());
        } else {
            // If the document node is present in the template then populate this node. Else, drop it
            YFCElement root = outDoc.getDocumentElement();
            if (templateRootNode.hasAttribute("EnterpriseCode")) {
                root.setAttribute("EnterpriseCode", elem.getAttribute("EnterpriseCode"));
            }
            // If the document node is present in the template then populate this node. Else, drop it
            if (templateRootNode.hasAttribute("OrderNo")) {
                root.setAttribute("OrderNo", elem.getAttribute("OrderNo"));
            }
            // If the document node is present in the template then populate this node. Else, drop it
            if (templateRootNode.hasAttribute("PrimeLineNo")) {
                root.setAttribute("PrimeLineNo", elem.getAttribute("PrimeLineNo"));
            }
            // If the document node is present in the template then populate this node. Else, drop it
            if (templateRootNode.hasAttribute("SubLineNo")) {
                root.setAttribute("SubLineNo", elem.getAttribute("SubLineNo"));
            }
            // If the document node is present in the template then populate this node. Else, drop it
            if (templateRootNode.hasAttribute("ItemID")) {
                root.setAttribute("ItemID", sItemId);
            }
            // If the document node is present in the template then populate this node. Else, drop it
            if (templateRootNode.hasAttribute("ShipNode")) {
                root.setAttribute("ShipNode", sShipNode);
            }
            // If the document node is present in the template then populate this node. Else, drop it
            if (templateRootNode.hasAttribute("UnitOfMeasure")) {
                root.setAttribute("UnitOfMeasure", sUom);
            }
            // If the document node is present in the template then populate this node. Else, drop it
            if (templateRootNode.hasAttribute("ProductClass")) {
                root.setAttribute("ProductClass", sProductClass);
            }
            // If the document node is present in the template then populate this node. Else, drop it
            if (templateRootNode.hasAttribute("OrganizationCode")) {
                root.setAttribute("OrganizationCode", sOrganizationCode);
            }
            // If the document node is present in the template then populate this node. Else, drop it
            if (templateRootNode.hasAttribute("InventoryValue")) {
                root.setDoubleAttribute("InventoryValue", YFCDoubleUtils.roundOff(oItemNodeCost.getInventory_Value(), 6));
            }
            // If the document node is present in the template then populate this node. Else, drop it
            if (templateRootNode.hasAttribute("AverageCost")) {
                root.setDoubleAttribute("AverageCost", YFCDoubleUtils.roundOff(oItemNodeCost.getAverage_Cost(), 6));
            }
            // Unit cost is populated only when the base cost is not the replacement cost
            // and the node is required in the template
            YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, sOrganizationCode);
            if (!YFSCostingRules.getInstance().isBaseCostIsReplacement(oEnv, oOrg.getPrimary_Enterprise_Key())
                    && templateRootNode.hasAttribute("UnitCost")) {
                root.setDoubleAttribute("UnitCost", YFCDoubleUtils.roundOff(oItemNodeCost.getUnit_Cost(), 6));
            }
            if (templateRootNode.hasAttribute("Quantity")) {
                root.setQtyAttribute("Quantity", oItemNodeCost.getQuantity());
            }
        }
    }
}
