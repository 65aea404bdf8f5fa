/*
 * Assembles the root Cost element of an inventory costing event document from one inventory update
 * structure. It writes only the attributes whose names also appear on the event template's root
 * element; the template's attribute values are never read, only their presence. The constructor
 * creates the document held in oPublishDoc. buildBaseData then fills it with order, order line,
 * item and reference data in that order, subclasses add their own attributes to the same root, and
 * getCostData hands the document back. Order and order line data are looked up through OMPFactory
 * by key, falling back to audit references 1 and 2 when those keys are void.
 */
package com.pelmevel.inv.business.inventory.costing.publish;

import com.pelmevel.shared.dbi.YFS_Order_Header;
import com.pelmevel.shared.dbi.YFS_Order_Line;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfs.util.YFSAPILiterals;

public class YFSInventoryCostDataBuilder implements YFSAPILiterals {

	/**
	 * Shared with the subclasses, which write their event-specific attributes onto this document's
	 * root after buildBaseData; each new builder starts with its own empty Cost document.
	 */
	YFCDocument oPublishDoc = null;
	public YFSInventoryCostDataBuilder() {
		oPublishDoc = YFCDocument.createDocument("Cost");

	}


	/**
	 * This method builds XML data related to base tags
	 * 
	 * @param oEnv
	 * @param stUpd structure contains inventory information 
	 * @param templateRootNode cost event template xml
	 * 
	 */
	public void buildBaseData(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFCElement templateRootNode)
    {
	// The same root is passed to each helper in turn. stUpd.oInv must be non-null by this point
	// because addItemAttributes dereferences it without a check, while stUpd.oInvCost is touched
	// only when the template asks for a cost attribute.
	YFCElement elem = oPublishDoc.getDocumentElement();
        if(templateRootNode.hasAttribute("TransactionType"))
        	elem.setAttribute("TransactionType", stUpd.oInvCost.tranType);
		if(templateRootNode.hasAttribute("CostCurrency"))
			elem.setAttribute("CostCurrency", stUpd.oInvCost.costCurrency);
		// The order and order line helpers each resolve the header key themselves, so neither
		// depends on what the other has written.
		addOrderAttributes(oEnv, elem, stUpd, templateRootNode);
		addOrderLineAttributes(oEnv, elem, stUpd, templateRootNode);
		addItemAttributes(oEnv, elem, stUpd, templateRootNode);
		addReferenceAttributes(oEnv, elem, stUpd, templateRootNode);

    }

	/**
	 * This method builds XML data related to Order tags
	 * 
	 * @param oEnv
	 * @param stUpd structure contains inventory information 
	 * @param templateRootNode cost event template xml
	 * 
	 */
	
	private void addOrderAttributes(YFSContext oEnv, YFCElement elem, YFS_INVENTORY_UPDATE_STRUCT stUpd,YFCElement templateRootNode){
		// Runs only when some header key is available. For example, with sOrderHeaderKey void and
		// sAuditReference1 set to K1, the header is read with key K1.
		if(!YFCCommon.isVoid(stUpd.sOrderHeaderKey) || !YFCCommon.isVoid(stUpd.sAuditReference1))
		{
			String sOrderHeaderKey = (!YFCCommon.isVoid(stUpd.sOrderHeaderKey) ? stUpd.sOrderHeaderKey : stUpd.sAuditReference1);
			YFS_Order_Header oOrder = OMPFactory.getInstance().getOrderHeader(oEnv, sOrderHeaderKey, null, null, null, null);
			// A void header result leaves every order attribute unset, and the build goes on
			// without failing.
			if(!YFCCommon.isVoid(oOrder)) {
				if(templateRootNode.hasAttribute("OrderNo"))
					elem.setAttribute("OrderNo", oOrder.getOrder_No());
				if(templateRootNode.hasAttribute("EnterpriseCode"))
					elem.setAttribute("EnterpriseCode",oOrder.getEnterprise_Key());
				if(templateRootNode.hasAttribute("BuyerOrganizationCode"))
					elem.setAttribute("BuyerOrganizationCode", oOrder.getBuyer_Organization_Code());
				if(templateRootNode.hasAttribute("SellerOrganizationCode"))
					elem.setAttribute("SellerOrganizationCode", oOrder.getSeller_Organization_Code());
				// Writes the field from stUpd, not the resolved local key, so a header found
				// through sAuditReference1 is reported here with stUpd's own value.
				if(templateRootNode.hasAttribute("OrderHeaderKey"))
					elem.setAttribute("OrderHeaderKey",stUpd.sOrderHeaderKey);
				if(templateRootNode.hasAttribute("DocumentType"))
					elem.setAttribute("DocumentType",oOrder.getDocument_Type());
			}
		}
	}
	
	/**
	 * This method builds XML data related to Item tags
	 * 
	 * @param oEnv
	 * @param stUpd structure contains inventory information 
	 * @param templateRootNode cost event template xml
	 * 
	 */
	private void addItemAttributes(YFSContext oEnv,YFCElement elem, YFS_INVENTORY_UPDATE_STRUCT stUpd,YFCElement templateRootNode)
	{
		if(templateRootNode.hasAttribute("ItemID"))
			elem.setAttribute("ItemID", stUpd.oInv.sItemId);
		if(templateRootNode.hasAttribute("ProductClass"))
			elem.setAttribute("ProductClass", stUpd.oInv.sProductClass);
		if(templateRootNode.hasAttribute("UnitOfMeasure"))
			elem.setAttribute("UnitOfMeasure", stUpd.oInv.sUOM);
		if(templateRootNode.hasAttribute("ShipNode"))
			elem.setAttribute("ShipNode", stUpd.oInv.sShipNode);
		// Supplier and posting data need the item object, so both are skipped when it is null,
		// even if the template requests them.
		if(stUpd.oInv.oItem != null) {
			if(templateRootNode.hasAttribute("PrimarySupplier"))
				elem.setAttribute("PrimarySupplier", stUpd.oInv.oItem.getPrimary_Supplier());
			if(templateRootNode.hasAttribute("PostingClassification"))
				elem.setAttribute("PostingClassification", stUpd.oInv.oItem.getPosting_Classification());
		}
	}

	
	/**
	 * This method builds XML data related to Order Line tags
	 * 
	 * @param oEnv
	 * @param stUpd structure contains inventory information 
	 * @param templateRootNode cost event template xml
	 * 
	 */
	private void addOrderLineAttributes(YFSContext oEnv,YFCElement elem, YFS_INVENTORY_UPDATE_STRUCT stUpd,YFCElement templateRootNode)
	{
		// Entered when either the line key or audit reference 2 is present, but the header key is
		// still resolved separately from sOrderHeaderKey or sAuditReference1. The line is read
		// through that header, so a void header means no line attributes at all.
		if(!YFCCommon.isVoid(stUpd.sOrderLineKey) || !YFCCommon.isVoid(stUpd.sAuditReference2)) {
			String sOrderHeaderKey = (!YFCCommon.isVoid(stUpd.sOrderHeaderKey) ? stUpd.sOrderHeaderKey : stUpd.sAuditReference1);
			String sOrderLineKey = (!YFCCommon.isVoid(stUpd.sOrderLineKey) ? stUpd.sOrderLineKey : stUpd.sAuditReference2);
			YFS_Order_Header oHeader = OMPFactory.getInstance().getOrderHeader(oEnv, sOrderHeaderKey, null, null, null, null);
			if(!YFCCommon.isVoid(oHeader)) {
				YFS_Order_Line oLine = oHeader.getOrderLine(oEnv,
						sOrderLineKey, 0L,0L);
				if(!YFCCommon.isVoid(oLine))
				{
					if(templateRootNode.hasAttribute("PrimeLineNo"))
						elem.setAttribute("PrimeLineNo", oLine.getPrime_Line_No());
					if(templateRootNode.hasAttribute("SubLineNo"))
						elem.setAttribute("SubLineNo", oLine.getSub_Line_No());
					// Unit cost goes through roundOff with precision 6, while unit price is
					// written as returned.
					if(templateRootNode.hasAttribute("UnitCost"))
						elem.setDoubleAttribute("UnitCost",YFCDoubleUtils.roundOff(oLine.getUnit_Cost(),6));
					if(templateRootNode.hasAttribute("UnitPrice"))
						elem.setDoubleAttribute("UnitPrice", oLine.getUnit_Price());
					// Writes the same value buildBaseData already set, so CostCurrency appears
					// whenever the template has it, whether or not a line was found.
					if(templateRootNode.hasAttribute("CostCurrency"))
						elem.setAttribute("CostCurrency", stUpd.oInvCost.costCurrency);
					// Like OrderHeaderKey above, this takes the stUpd field rather than the
					// resolved local key.
					if(templateRootNode.hasAttribute("OrderLineKey"))
						elem.setAttribute("OrderLineKey",stUpd.sOrderLineKey);
				}
			}
		}
		
	}

	/**
	 * This method builds XML data related to reference tags
	 * 
	 * @param oEnv
	 * @param stUpd structure contains inventory information 
	 * @param templateRootNode cost event template xml
	 * 
	 */
	private void addReferenceAttributes(YFSContext oEnv,YFCElement elem, YFS_INVENTORY_UPDATE_STRUCT stUpd,YFCElement templateRootNode)
	{	
		if(templateRootNode.hasAttribute("ReasonCode"))
			elem.setAttribute("ReasonCode", stUpd.sReasonCode);
		if(templateRootNode.hasAttribute("ReasonText"))
			elem.setAttribute("ReasonText", stUpd.sReasonText);
		if(templateRootNode.hasAttribute("Reference_1"))
			elem.setAttribute("Reference_1", stUpd.sAuditReference1);
		if(templateRootNode.hasAttribute("Reference_2"))
			elem.setAttribute("Reference_2", stUpd.sAuditReference2);
		if(templateRootNode.hasAttribute("Reference_3"))
			elem.setAttribute("Reference_3", stUpd.sAuditReference3);
		if(templateRootNode.hasAttribute("Reference_4"))
			elem.setAttribute("Reference_4", stUpd.sAuditReference4);
		if(templateRootNode.hasAttribute("Reference_5"))
			elem.setAttribute("Reference_5", stUpd.sAuditReference5);
		// Unlike the other attributes, OrganizationCode is always written when requested. It is an
		// empty string when the inventory record or its organization is null.
		if(templateRootNode.hasAttribute("OrganizationCode")) {
			String sOrganization = "";
			if(stUpd.oInv != null && stUpd.oInv.oInventoryOrganization != null) 
				sOrganization = stUpd.oInv.oInventoryOrganization.getOrganization_Code();
			elem.setAttribute("OrganizationCode",sOrganization);
		}
		
	}

	/**
	 * Returns the field itself, not a copy, so the caller sees any later writes made by the
	 * builder.
	 */
	public YFCDocument getCostData()
	{
		return oPublishDoc;
	}

}
