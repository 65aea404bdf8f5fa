/*
 * Builds the cost document for a purchase order receipt from the INVENTORY_COST_CHANGE event
 * template, stopping with YFS10429 when no template is found. After the base attributes and the
 * value, average cost and quantity figures, it may append a CostFactorGroup child element built
 * from stUpd.oInvCost.oCFG. Its output can therefore carry a child element as well as root
 * attributes.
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

public class YFSPOReceiptInventoryCostDataBuilder extends
		YFSInventoryCostDataBuilder implements YFSTransactionEvents, YFSErrors {
	
	public YFSPOReceiptInventoryCostDataBuilder() {
		super();
	}


	public void buildCostData(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd)
	{
		YFCElement elem = oPublishDoc.getDocumentElement();
		YFCDataBuf oBuf = new YFCDataBuf();
        YFCDocument sInTemplateXML = YCPTemplateManager.getInstance().getEventTemplate(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_COST_CHANGE", oBuf);
        if(sInTemplateXML == null){
        	YFCException ex = new YFCException("YFS10429");
    		ex.setAttribute("EventName", "INVENTORY_COST_CHANGE");
    		ex.setAttribute("TransactionId", "INVENTORY_COST_CHANGE");
    		throw ex;
        }
        YFCElement templateRootNode = sInTemplateXML.getDocumentElement();
		super.buildBaseData(oEnv, stUpd, templateRootNode);
		addItemNodeAttributes(oEnv, elem, stUpd, templateRootNode);
		addLandedCostFacorGroup(oEnv, elem, stUpd, templateRootNode);

	}

	private void addItemNodeAttributes(YFSContext oEnv, YFCElement elem, YFS_INVENTORY_UPDATE_STRUCT stUpd,YFCElement templateRootNode)
	{
		// Same treatment as the other builders: precision 6 roundOff for the three amounts, and
		// setQtyAttribute for the quantity.
		if(templateRootNode.hasAttribute("ChangeInInvValue"))
			elem.setDoubleAttribute("ChangeInInvValue", YFCDoubleUtils.roundOff(stUpd.oInvCost.changeInInvValue, 6));
		if(templateRootNode.hasAttribute("InventoryValue"))
			elem.setDoubleAttribute("InventoryValue", YFCDoubleUtils.roundOff(stUpd.oInvCost.inventoryValue,6));
		if(templateRootNode.hasAttribute("AverageCost"))
			elem.setDoubleAttribute("AverageCost", YFCDoubleUtils.roundOff(stUpd.oInvCost.averageCost, 6));
		if(templateRootNode.hasAttribute("Quantity"))
             elem.setQtyAttribute("Quantity", stUpd.oInvCost.quantity);
	}

	private void addLandedCostFacorGroup(YFSContext oEnv, YFCElement elem, YFS_INVENTORY_UPDATE_STRUCT stUpd,YFCElement templateRootNode)
	{
		// The child is added only when the template contains the full CostFactorGroup,
		// CostFactorGroupDetailList, CostFactorGroupDetail path. A template with just
		// CostFactorGroup gets nothing, and each missing level skips the rest without error.
		YFCElement t1 = templateRootNode.getChildElement("CostFactorGroup");
		if(t1 != null) {
			YFCElement t2 = t1.getChildElement("CostFactorGroupDetailList");
			if(t2 != null) {
				YFCElement t3 = t2.getChildElement("CostFactorGroupDetail");
				if(t3 != null) {
					// With no cost factor group on the cost data, the template request is passed
					// over rather than producing an empty element.
					if(stUpd.oInvCost.oCFG != null) {
						// The element is made against the output document from
						// elem.getOwnerDocument() so it can be appended to elem. The template's
						// CostFactorGroup element t1 is passed along with the tag name.
						YFCElement eCFG = stUpd.oInvCost.oCFG.getXML(elem.getOwnerDocument(), t1, "CostFactorGroup");
						elem.appendChild(eCFG);
					}
				}
			}
		}
		
	}
}
