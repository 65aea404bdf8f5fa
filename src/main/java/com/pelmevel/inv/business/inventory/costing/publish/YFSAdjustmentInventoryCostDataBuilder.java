/*
 * Builds the cost document for an inventory value change. It fetches the INVENTORY_VALUE_CHANGE
 * event template of the INVENTORY_COST_CHANGE transaction, fills the shared base attributes, and
 * then adds the value, average cost and quantity figures from stUpd.oInvCost. A missing template
 * stops the build with error YFS10429 before anything is written.
 */
package com.pelmevel.inv.business.inventory.costing.publish;

import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSTransactionEvents;

public class YFSAdjustmentInventoryCostDataBuilder extends YFSInventoryCostDataBuilder
		implements YFSTransactionEvents, YFSErrors {

	public YFSAdjustmentInventoryCostDataBuilder() {
		super();
	}

	public void buildCostData(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
		YFCElement elem = oPublishDoc.getDocumentElement();
		YFCDataBuf oBuf = new YFCDataBuf();
		// The root of this template gates every attribute written below and in the base class.
		YFCDocument sInTemplateXML = YCPTemplateManager.getInstance()
				.getEventTemplate(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_VALUE_CHANGE",
						oBuf);
		if (sInTemplateXML == null) {
			YFCException ex = new YFCException("YFS10429");
			ex.setAttribute("EventName", "INVENTORY_VALUE_CHANGE");
			ex.setAttribute("TransactionId", "INVENTORY_COST_CHANGE");
			throw ex;
		}
		YFCElement templateRootNode = sInTemplateXML.getDocumentElement();
		// elem, taken before this call, is the same root that buildBaseData writes to, so the
		// value attributes land beside the order, item and reference attributes.
		super.buildBaseData(oEnv, stUpd, templateRootNode);
		addItemNodeAttributes(oEnv, elem, stUpd, templateRootNode);
	}

	private void addItemNodeAttributes(YFSContext oEnv, YFCElement elem, YFS_INVENTORY_UPDATE_STRUCT stUpd,
			YFCElement templateRootNode) {
		// Each of the three amounts goes through roundOff with precision 6; the quantity is
		// written through setQtyAttribute without that rounding.
		if (templateRootNode.hasAttribute("ChangeInInvValue")) {
			elem.setDoubleAttribute("ChangeInInvValue",
					YFCDoubleUtils.roundOff(stUpd.oInvCost.changeInInvValue, 6));
		}
		if (templateRootNode.hasAttribute("InventoryValue")) {
			elem.setDoubleAttribute("InventoryValue",
					YFCDoubleUtils.roundOff(stUpd.oInvCost.inventoryValue, 6));
		}
		if (templateRootNode.hasAttribute("AverageCost")) {
			elem.setDoubleAttribute("AverageCost",
					YFCDoubleUtils.roundOff(stUpd.oInvCost.averageCost, 6));
		}
		if (templateRootNode.hasAttribute("Quantity")) {
			elem.setQtyAttribute("Quantity", stUpd.oInvCost.quantity);
		}
	}
}
