/*
 * Builds a "Cost" XML document for publishing an inventory cost update, filling only the
 * attributes that the template root element names. The constructor creates the document once,
 * buildBaseData writes onto its root element, and getCostData hands back that same document.
 * buildBaseData runs four helpers in a fixed order: order header, order line, item, then reference
 * fields. The order header and order line helpers look up their records through OMPFactory and add
 * nothing when a key is missing or no record is found.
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
	 * Created once per builder and written in place, so calling buildBaseData twice writes onto
	 * the same root element.
	 */
	YFCDocument oPublishDoc;

	public YFSInventoryCostDataBuilder() {
		oPublishDoc = YFCDocument.createDocument("Cost");
	}

	/**
	 * Every attribute is guarded by templateRootNode.hasAttribute, so the template decides which
	 * fields appear; a value that is null or void is still set whenever the template asks for it.
	 */
	public void buildBaseData(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFCElement templateRootNode) {
		YFCElement elem = oPublishDoc.getDocumentElement();

		if (templateRootNode.hasAttribute("TransactionType")) {
			elem.setAttribute("TransactionType", stUpd.oInvCost.tranType);
		}
		if (templateRootNode.hasAttribute("CostCurrency")) {
			elem.setAttribute("CostCurrency", stUpd.oInvCost.costCurrency);
		}
		addOrderAttributes(oEnv, elem, stUpd, templateRootNode);
		addOrderLineAttributes(oEnv, elem, stUpd, templateRootNode);
		addItemAttributes(oEnv, elem, stUpd, templateRootNode);
		addReferenceAttributes(oEnv, elem, stUpd, templateRootNode);

	}

	private void addOrderAttributes(YFSContext oEnv, YFCElement elem, YFS_INVENTORY_UPDATE_STRUCT stUpd,
			YFCElement templateRootNode) {
		// Without an order header key or audit reference 1, no order can be looked up, so no order
		// attributes are added.
		if (YFCCommon.isVoid(stUpd.sOrderHeaderKey) && YFCCommon.isVoid(stUpd.sAuditReference1)) {
			return;
		}
		// Audit reference 1 stands in for the order header key when that key is void; for example,
		// an adjustment with only sAuditReference1 set still resolves its order.
		String sOrderHeaderKey = (!YFCCommon.isVoid(stUpd.sOrderHeaderKey)) ? stUpd.sOrderHeaderKey
				: stUpd.sAuditReference1;
		YFS_Order_Header oOrder = OMPFactory.getInstance().getOrderHeader(oEnv, sOrderHeaderKey, null, null, null,
				null);
		// If the header lookup returns nothing, every order attribute is skipped, including the
		// ones that do not come from the order record.
		if (YFCCommon.isVoid(oOrder)) {
			return;

		}
		if (templateRootNode.hasAttribute("OrderNo")) {
			elem.setAttribute("OrderNo", oOrder.getOrder_No());
		}
		if (templateRootNode.hasAttribute("EnterpriseCode")) {
			elem.setAttribute("EnterpriseCode", oOrder.getEnterprise_Key());
		}
		if (templateRootNode.hasAttribute("BuyerOrganizationCode")) {
			elem.setAttribute("BuyerOrganizationCode", oOrder.getBuyer_Organization_Code());
		}
		if (templateRootNode.hasAttribute("SellerOrganizationCode")) {
			elem.setAttribute("SellerOrganizationCode", oOrder.getSeller_Organization_Code());
		}
		// Writes stUpd.sOrderHeaderKey itself, not the key resolved above, so when the fallback
		// was used this attribute carries the void field.
		if (templateRootNode.hasAttribute("OrderHeaderKey")) {
			elem.setAttribute("OrderHeaderKey", stUpd.sOrderHeaderKey);
		}
		if (templateRootNode.hasAttribute("DocumentType")) {
			elem.setAttribute("DocumentType", oOrder.getDocument_Type());
		}
	}

	/**
	 * Copies item identity and ship node from stUpd.oInv, which is dereferenced here without a
	 * null check.
	 */
	private void addItemAttributes(YFSContext oEnv, YFCElement elem, YFS_INVENTORY_UPDATE_STRUCT stUpd,
			YFCElement templateRootNode) {
		if (templateRootNode.hasAttribute("ItemID")) {
			elem.setAttribute("ItemID", stUpd.oInv.sItemId);
		}
		if (templateRootNode.hasAttribute("ProductClass")) {
			elem.setAttribute("ProductClass", stUpd.oInv.sProductClass);
		}
		if (templateRootNode.hasAttribute("UnitOfMeasure")) {
			elem.setAttribute("UnitOfMeasure", stUpd.oInv.sUOM);
		}
		if (templateRootNode.hasAttribute("ShipNode")) {
			elem.setAttribute("ShipNode", stUpd.oInv.sShipNode);
		}
		// Supplier and posting classification need the loaded item record; when oItem is null
		// those attributes are left out even if the template requests them.
		if (stUpd.oInv.oItem != null) {
			if (templateRootNode.hasAttribute("PrimarySupplier")) {
				elem.setAttribute("PrimarySupplier", stUpd.oInv.oItem.getPrimary_Supplier());
			}
			if (templateRootNode.hasAttribute("PostingClassification")) {
				elem.setAttribute("PostingClassification", stUpd.oInv.oItem.getPosting_Classification());
			}
		}
	}

	private void addOrderLineAttributes(YFSContext oEnv, YFCElement elem, YFS_INVENTORY_UPDATE_STRUCT stUpd,
			YFCElement templateRootNode) {

		// Needs either the order line key or audit reference 2 before it looks anything up.
		if (YFCCommon.isVoid(stUpd.sOrderLineKey) && YFCCommon.isVoid(stUpd.sAuditReference2)) {
			return;
		}
		// The header key uses the same audit reference 1 fallback as addOrderAttributes, because
		// the line is fetched through its header.
		String sOrderHeaderKey = (!YFCCommon.isVoid(stUpd.sOrderHeaderKey)) ? stUpd.sOrderHeaderKey
				: stUpd.sAuditReference1;
		String sOrderLineKey = (!YFCCommon.isVoid(stUpd.sOrderLineKey)) ? stUpd.sOrderLineKey : stUpd.sAuditReference2;
		YFS_Order_Header oHeader = OMPFactory.getInstance().getOrderHeader(oEnv, sOrderHeaderKey, null, null, null,
				null);
		if (YFCCommon.isVoid(oHeader)) {
			return;
		}
		// The line is read through the header; if either lookup returns nothing, no line
		// attributes are added.
		YFS_Order_Line oLine = oHeader.getOrderLine(oEnv, sOrderLineKey, 0L, 0L);
		if (YFCCommon.isVoid(oLine)) {
			return;
		}

		if (templateRootNode.hasAttribute("PrimeLineNo")) {
			elem.setAttribute("PrimeLineNo", oLine.getPrime_Line_No());
		}
		if (templateRootNode.hasAttribute("SubLineNo")) {
			elem.setAttribute("SubLineNo", oLine.getSub_Line_No());
		}
		if (templateRootNode.hasAttribute("UnitCost")) {
			// Unit cost passes through roundOff with a precision argument of 6, while unit price
			// below is written unrounded.
			elem.setDoubleAttribute("UnitCost", YFCDoubleUtils.roundOff(oLine.getUnit_Cost(), 6));
		}
		if (templateRootNode.hasAttribute("UnitPrice")) {
			elem.setDoubleAttribute("UnitPrice", oLine.getUnit_Price());
		}

		// Writes the same cost currency as buildBaseData, so the attribute value does not change
		// here.
		if (templateRootNode.hasAttribute("CostCurrency")) {
			elem.setAttribute("CostCurrency", stUpd.oInvCost.costCurrency);
		}
		if (templateRootNode.hasAttribute("OrderLineKey")) {
			// Like OrderHeaderKey, this writes the raw field rather than the resolved
			// sOrderLineKey.
			elem.setAttribute("OrderLineKey", stUpd.sOrderLineKey);
		}
	}

	/**
	 * Reason and audit reference fields are copied straight from the update struct, with no
	 * lookups.
	 */
	private void addReferenceAttributes(YFSContext oEnv, YFCElement elem, YFS_INVENTORY_UPDATE_STRUCT stUpd,
			YFCElement templateRootNode) {
		if (templateRootNode.hasAttribute("ReasonCode")) {
			elem.setAttribute("ReasonCode", stUpd.sReasonCode);
		}
		if (templateRootNode.hasAttribute("ReasonText")) {
			elem.setAttribute("ReasonText", stUpd.sReasonText);
		}
		if (templateRootNode.hasAttribute("Reference_1")) {
			elem.setAttribute("Reference_1", stUpd.sAuditReference1);
		}
		if (templateRootNode.hasAttribute("Reference_2")) {
			elem.setAttribute("Reference_2", stUpd.sAuditReference2);
		}
		if (templateRootNode.hasAttribute("Reference_3")) {
			elem.setAttribute("Reference_3", stUpd.sAuditReference3);
		}
		if (templateRootNode.hasAttribute("Reference_4")) {
			elem.setAttribute("Reference_4", stUpd.sAuditReference4);
		}
		if (templateRootNode.hasAttribute("Reference_5")) {
			elem.setAttribute("Reference_5", stUpd.sAuditReference5);
		}
		if (templateRootNode.hasAttribute("OrganizationCode")) {
			// Defaults to an empty string, so OrganizationCode is always written when requested,
			// even without an inventory organization.
			String sOrganization = "";
			if ((stUpd.oInv != null) && (stUpd.oInv.oInventoryOrganization != null)) {
				sOrganization = stUpd.oInv.oInventoryOrganization.getOrganization_Code();
			}
			elem.setAttribute("OrganizationCode", sOrganization);
		}
	}

	/**
	 * Returns the live document, not a copy.
	 */
	public YFCDocument getCostData() {
		return oPublishDoc;
	}

}
