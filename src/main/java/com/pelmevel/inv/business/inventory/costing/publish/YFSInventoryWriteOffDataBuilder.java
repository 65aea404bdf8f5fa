/*
 * Builds the cost document for an inventory write-off. Like the other builders, it fetches an
 * event template (here INVENTORY_COST_WRITEOFF under INVENTORY_COST_CHANGE), throws YFS10429 when
 * it is missing, and writes the base attributes and then its own. The written-off amount is
 * supplied by the caller rather than read from stUpd. WriteOffAmount takes the place of the
 * change-in-value attribute that the value-change builders write.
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

public class YFSInventoryWriteOffDataBuilder extends
		YFSInventoryCostDataBuilder implements YFSTransactionEvents, YFSErrors {

	public YFSInventoryWriteOffDataBuilder() {
		super();
	}
	
	/**
	 * dWriteOffAmt is only written, never checked, so any value, including zero or a negative
	 * amount, appears as given after roundOff.
	 */
	public void buildCostData(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, double dWriteOffAmt)
	  {
	  YFCElement elem = oPublishDoc.getDocumentElement();
		YFCDataBuf oBuf = new YFCDataBuf();
        YFCDocument sInTemplateXML = YCPTemplateManager.getInstance().getEventTemplate(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_COST_WRITEOFF", oBuf);
        if(sInTemplateXML == null){
        	YFCException ex = new YFCException("YFS10429");
    		ex.setAttribute("EventName", "INVENTORY_COST_WRITEOFF");
    		ex.setAttribute("TransactionId", "INVENTORY_COST_CHANGE");
    		throw ex;
        }	
        YFCElement templateRootNode = sInTemplateXML.getDocumentElement();
	      super.buildBaseData(oEnv, stUpd, templateRootNode);
	      addItemNodeAttributes(oEnv, elem, stUpd, dWriteOffAmt, templateRootNode);
	  }
	  
	 private void addItemNodeAttributes(YFSContext oEnv, YFCElement elem, YFS_INVENTORY_UPDATE_STRUCT stUpd, double dWriteOffAmt,
	   YFCElement templateRootNode)
	 {
		 // Template presence decides each attribute. WriteOffAmount, inventory value and average
		 // cost use roundOff with precision 6, and quantity uses setQtyAttribute.
		 if(templateRootNode.hasAttribute("WriteOffAmount"))
			 elem.setDoubleAttribute("WriteOffAmount",YFCDoubleUtils.roundOff(dWriteOffAmt, 6));
		 if(templateRootNode.hasAttribute("InventoryValue"))
			 elem.setDoubleAttribute("InventoryValue",YFCDoubleUtils.roundOff(stUpd.oInvCost.inventoryValue, 6));
		 if(templateRootNode.hasAttribute("AverageCost"))
			 elem.setDoubleAttribute("AverageCost", YFCDoubleUtils.roundOff(stUpd.oInvCost.averageCost, 6));
		 if(templateRootNode.hasAttribute("Quantity"))
			 elem.setQtyAttribute("Quantity", stUpd.oInvCost.quantity);		     
	}
}
