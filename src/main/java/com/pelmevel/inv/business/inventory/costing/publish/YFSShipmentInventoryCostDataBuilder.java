/*
 * Fills the inventory-value-change publish document for a shipment-driven inventory update.
 * buildCostData loads the event template for transaction INVENTORY_COST_CHANGE and event
 * INVENTORY_VALUE_CHANGE, lets the base builder write the shared data, then adds the shipment
 * number and the cost figures to the root of the inherited oPublishDoc. Each attribute is written
 * only when the template's root element declares it, so the template decides which values appear.
 */
package com.pelmevel.inv.business.inventory.costing.publish;

import com.pelmevel.shared.dbclasses.YFS_ShipmentDBHome;
import com.pelmevel.shared.dbi.YFS_Shipment;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSTransactionEvents;

public class YFSShipmentInventoryCostDataBuilder extends YFSInventoryCostDataBuilder 
												 implements YFSTransactionEvents, YFSErrors
{
		public void buildCostData(YFSContext oEnv,YFS_INVENTORY_UPDATE_STRUCT stUpd) 
		{
			YFCElement elem = oPublishDoc.getDocumentElement();
										
			YFCDataBuf oBuf		= new YFCDataBuf();						
			YFCDocument sInTemplateXML = YCPTemplateManager.
					getInstance().
					getEventTemplate(oEnv,"INVENTORY_COST_CHANGE","INVENTORY_VALUE_CHANGE",oBuf);
										
			// A missing template stops the build with error YFS10429, carrying the event and
			// transaction names, rather than producing an empty document.
			if(sInTemplateXML == null)
			{
				YFCException ex = new YFCException("YFS10429");								
				ex.setAttribute("EventName","INVENTORY_VALUE_CHANGE");
				ex.setAttribute("TransactionId", "INVENTORY_COST_CHANGE");
				throw ex;
			}				
											
			YFCElement templateRootNode = sInTemplateXML.getDocumentElement();
											
			// The base data goes in first; the two helpers below read the same template root to
			// decide which attributes to add.
			super.buildBaseData(oEnv,stUpd,templateRootNode);
			addShipmentAttributes(oEnv,elem,stUpd,templateRootNode);
			addItemNodeAttributes(oEnv,elem,stUpd,templateRootNode);
		}
											
		private void addShipmentAttributes(YFSContext oEnv,YFCElement elem, YFS_INVENTORY_UPDATE_STRUCT stUpd,  
														YFCElement templateRootNode)
		{
				// The shipment is looked up only if the template asks for ShipmentNo and the
				// update carries a transaction key; a key that matches no shipment leaves the
				// attribute out.
				if(templateRootNode.hasAttribute("ShipmentNo") && !YFCCommon.isVoid(stUpd.sTranKey))
				{
					YFS_Shipment oShipment = YFS_ShipmentDBHome.getInstance().selectWithPK(oEnv,stUpd.sTranKey);
					if(oShipment != null)
						elem.setAttribute("ShipmentNo",oShipment.getShipment_No());
				}
		}
													
		private void addItemNodeAttributes(YFSContext oEnv,YFCElement elem, YFS_INVENTORY_UPDATE_STRUCT stUpd,  
														YFCElement templateRootNode)
		{
				// Money values are rounded to six decimal places; Quantity below goes through
				// setQtyAttribute without that rounding.
				if(templateRootNode.hasAttribute("ChangeInInvValue"))
					elem.setDoubleAttribute("ChangeInInvValue",YFCDoubleUtils.roundOff(stUpd.oInvCost.changeInInvValue,6));

				if(templateRootNode.hasAttribute("InventoryValue"))
					elem.setDoubleAttribute("InventoryValue",YFCDoubleUtils.roundOff(stUpd.oInvCost.inventoryValue,6));

				if(templateRootNode.hasAttribute("AverageCost"))
					elem.setDoubleAttribute("AverageCost",YFCDoubleUtils.roundOff(stUpd.oInvCost.averageCost,6));

				if(templateRootNode.hasAttribute("Quantity"))
					elem.setQtyAttribute("Quantity",stUpd.oInvCost.quantity);		
				
				if(templateRootNode.hasAttribute("PurchasePriceVariance"))
					elem.setDoubleAttribute("PurchasePriceVariance",YFCDoubleUtils.roundOff(stUpd.oInvCost.purchasePriceVariance,6));
				
				
		}		
}
