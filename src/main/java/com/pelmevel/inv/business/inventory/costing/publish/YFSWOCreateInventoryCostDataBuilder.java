/*
 * Fills the inventory-cost-change publish document for a work-order creation update. buildCostData
 * loads the event template whose transaction and event are both INVENTORY_COST_CHANGE, lets the
 * base builder write the shared data, then adds the cost figures and, when present, the cost
 * factor group to the root of the inherited oPublishDoc. Unlike the shipment builder there is no
 * shipment lookup and no PurchasePriceVariance.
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

public class YFSWOCreateInventoryCostDataBuilder extends YFSInventoryCostDataBuilder 
												 implements YFSTransactionEvents, YFSErrors 
{
		public void buildCostData(YFSContext oEnv,YFS_INVENTORY_UPDATE_STRUCT stUpd) 
		{
			YFCElement elem = oPublishDoc.getDocumentElement();
										
			YFCDataBuf oBuf		= new YFCDataBuf();						
			YFCDocument sInTemplateXML = YCPTemplateManager.
					getInstance().
					getEventTemplate(oEnv,"INVENTORY_COST_CHANGE","INVENTORY_COST_CHANGE",oBuf);
										
			// With no template the build stops with error YFS10429, naming the event and
			// transaction.
			if(sInTemplateXML == null)
			{
				YFCException ex = new YFCException("YFS10429");								
				ex.setAttribute("EventName","INVENTORY_COST_CHANGE");
				ex.setAttribute("TransactionId", "INVENTORY_COST_CHANGE");
				throw ex;
			}				
											
			YFCElement templateRootNode = sInTemplateXML.getDocumentElement();
											
			super.buildBaseData(oEnv,stUpd,templateRootNode);
			addItemNodeAttributes(oEnv,elem,stUpd,templateRootNode);
			
			addWIPCostFacorGroup(oEnv,elem,stUpd,templateRootNode);
		}
									
													
		private void addItemNodeAttributes(YFSContext oEnv,YFCElement elem, YFS_INVENTORY_UPDATE_STRUCT stUpd,  
														YFCElement templateRootNode)
		{				
					// Each figure is written only if the template root declares it; the three
					// money values are rounded to six decimal places, while Quantity is set
					// unrounded.
					if(templateRootNode.hasAttribute("ChangeInInvValue"))
					elem.setDoubleAttribute("ChangeInInvValue",YFCDoubleUtils.roundOff(stUpd.oInvCost.changeInInvValue,6));

				if(templateRootNode.hasAttribute("InventoryValue"))
					elem.setDoubleAttribute("InventoryValue",YFCDoubleUtils.roundOff(stUpd.oInvCost.inventoryValue,6));

				if(templateRootNode.hasAttribute("AverageCost"))
					elem.setDoubleAttribute("AverageCost",YFCDoubleUtils.roundOff(stUpd.oInvCost.averageCost,6));

				if(templateRootNode.hasAttribute("Quantity"))
					elem.setQtyAttribute("Quantity",stUpd.oInvCost.quantity);				
		}		
		
		private void addWIPCostFacorGroup(YFSContext oEnv,YFCElement elem, YFS_INVENTORY_UPDATE_STRUCT stUpd,  
							YFCElement templateRootNode)
		{			
			// The cost factor group is added only when the template holds the whole
			// CostFactorGroup, CostFactorGroupDetailList, CostFactorGroupDetail path and the
			// update carries an oCFG; any gap skips it without error.
			YFCElement costFactorGroup = templateRootNode.getChildElement("CostFactorGroup");
			if ( costFactorGroup != null )
			{
			   YFCElement costFactorGroupDetailList = costFactorGroup.getChildElement("CostFactorGroupDetailList");
			   if ( costFactorGroupDetailList != null  )
			   {
				   YFCElement costFactorGroupDetail = costFactorGroupDetailList.getChildElement("CostFactorGroupDetail");			   
			   if ( costFactorGroupDetail != null && stUpd.oInvCost.oCFG != null )
			   {
					// The element is built in the publish document, shaped by the template's
					// CostFactorGroup element, and appended under the root.
					YFCElement eCFG = stUpd.oInvCost.oCFG.getXML(elem.getOwnerDocument(),costFactorGroup,"CostFactorGroup");			
							elem.appendChild(eCFG);						
			   }
			   }
			}
											
	}
												
}
