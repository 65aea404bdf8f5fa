/*
 * Keeps a per item and ship node cost record (quantity, inventory value, average cost and, under
 * one costing rule, unit cost) in step with inventory movements. processInventoryCost picks a
 * handler from the cost type and transaction code. Each handler loads or creates the node cost row
 * through getItemNodeCost and derives a value change from one of three sources: the stored
 * average, an order line price, or kit component costs plus cost factors. It converts that change
 * from the order's currency where needed and writes quantity, value and average back. It then
 * fills one YFS_INVENTORY_COST_STRUCT and stores it on stUpd.oInvCost, which the event builders
 * and the receipt or shipment log writers read, so it must be set before they run. Receipts and
 * "PK" work orders that arrive on a negative on-hand balance re-base the value to quantity times
 * the new cost and record the difference as a write-off.
 */
package com.pelmevel.inv.business.inventory.costing;

import com.pelmevel.inv.business.inventory.YFSAvailabilityManagerImpl;
import com.pelmevel.inv.business.inventory.costing.publish.YFSAdjustmentInventoryCostDataBuilder;
import com.pelmevel.inv.business.inventory.costing.publish.YFSInventoryWriteOffDataBuilder;
import com.pelmevel.inv.business.inventory.costing.publish.YFSPOReceiptInventoryCostDataBuilder;
import com.pelmevel.inv.business.inventory.costing.publish.YFSReturnReceiptInventoryCostDataBuilder;
import com.pelmevel.inv.business.inventory.costing.publish.YFSShipmentInventoryCostDataBuilder;
import com.pelmevel.inv.business.inventory.costing.publish.YFSWOCreateInventoryCostDataBuilder;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Item_Node_CostDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ReceiptDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ShipmentDBHome;
import com.pelmevel.shared.dbclasses.YFS_Order_LineDBHome;
import com.pelmevel.shared.dbi.YFS_Cost_Factor_Group;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Item_Node_Cost;
import com.pelmevel.shared.dbi.YFS_Inventory_Receipt;
import com.pelmevel.shared.dbi.YFS_Inventory_Shipment;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Kit_Item;
import com.pelmevel.shared.dbi.YFS_Order_Header;
import com.pelmevel.shared.dbi.YFS_Order_Kit_Line;
import com.pelmevel.shared.dbi.YFS_Order_Line;
import com.pelmevel.shared.inv.YFS_INVENTORY_COST_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCCurrencyUtils;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfc.util.YFCLocale;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.util.List;

/**
 * Holds no instance state: every member is static, and the logger and currency helper below are
 * shared by all calls.
 */
public class YFSInventoryCostManager implements YFSAPILiterals,  YFSConsts, YFSTransactionEvents{

	/**
	 * Cost type codes compared with sCostType in processInventoryCost; any other value matches no
	 * branch, so the call only builds a cost struct and reads the locale.
	 */
	public static final String YFS_INVENTORY_COST_TYPE_RECEIPT = "R";
	public static final String YFS_INVENTORY_COST_TYPE_ADJUSTMENT = "A";
	public static final String YFS_INVENTORY_COST_TYPE_RETURN = "T";
	public static final String YFS_INVENTORY_COST_TYPE_SHIPMENT = "S";
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryCostManager.class);
	/**
	 * One currency helper shared by every call through applyCurrencyConversion.
	 */
	private static YFCCurrencyUtils oCurrencyUtil = new YFCCurrencyUtils();

	/**
	 * bReduce flips the sign of stUpd.dQuantity inside the handlers that take it, so a reducing
	 * movement lowers both quantity and value; PO receipts never receive it and always add. The
	 * four type checks are separate ifs, but the codes differ, so at most one handler runs. The
	 * locale of the inventory organization must resolve, because its currency becomes the cost
	 * currency for whichever handler runs.
	 */
	public static void processInventoryCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, String sEnterpriseKey, 
    										String sCostType, YFCDataBuf bufKeyData, boolean bReduce){
		// A new struct per call; the chosen handler fills it and hangs it on stUpd.oInvCost for
		// events and log rows.
		YFS_INVENTORY_COST_STRUCT oInvCost = new YFS_INVENTORY_COST_STRUCT();
		// Cost currency is the currency of the inventory organization's locale
		YFCLocale locale = YFCLocale.getYFCLocale(stUpd.oInv.oInventoryOrganization.getLocale_Code());	
		oInvCost.costCurrency = locale.getCurrency();
		// A receipt splits on transaction code: "ADJ" is valued at the current average cost,
		// anything else at its order line price.
		if (YFCCommon.equals(sCostType, YFS_INVENTORY_COST_TYPE_RECEIPT)){
			// Adjustment receipt
			if(!(YFCCommon.isVoid(stUpd.sTranCode)) && YFCCommon.equals(stUpd.sTranCode, "ADJ")){
				// Tagged ADJUSTMENT even though it arrives as a receipt; bReduce is still passed
				// through.
				oInvCost.tranType = "ADJUSTMENT";
				processAdjReceiptCost(oEnv, stUpd, oInvCost, sEnterpriseKey, bufKeyData, bReduce);
			}
			else{
				oInvCost.tranType = "RECEIPT";
				// bReduce is not passed, so a PO receipt always adds its quantity.
				processPOReceiptCost(oEnv, stUpd, oInvCost, sEnterpriseKey, bufKeyData);
			}
		}	
		// Shipments are valued at average cost and also get a purchase price variance against the
		// order line.
		if (YFCCommon.equals(sCostType, YFS_INVENTORY_COST_TYPE_SHIPMENT)){
			oInvCost.tranType = "SHIPMENT";
			processShipmentCost(oEnv, stUpd, oInvCost, sEnterpriseKey, bufKeyData, bReduce);
		}	
		if (YFCCommon.equals(sCostType, YFS_INVENTORY_COST_TYPE_ADJUSTMENT)){
			// Transaction code "KITD" under an adjustment is tagged WIP; only items whose kit code
			// is "PK" go to work order costing, the rest use the average-cost adjustment.
			if(!(YFCCommon.isVoid(stUpd.sTranCode)) && YFCCommon.equals(stUpd.sTranCode, "KITD")){
				oInvCost.tranType = "WIP";
				if(YFCCommon.equals(stUpd.oInv.oItem.getKit_Code(), "PK")){
					processWOCreateCost(oEnv, stUpd, oInvCost, sEnterpriseKey, bufKeyData, bReduce);
				}
				else{
					processAdjustmentCost(oEnv, stUpd, oInvCost, sEnterpriseKey, bufKeyData, bReduce);
				}
			}
			else{
				oInvCost.tranType = "ADJUSTMENT";
				processAdjustmentCost(oEnv, stUpd, oInvCost, sEnterpriseKey, bufKeyData, bReduce);
			}
		}	
		// Returns are valued at the node's current average cost, not at an order price.
		if (YFCCommon.equals(sCostType, YFS_INVENTORY_COST_TYPE_RETURN)){
			oInvCost.tranType = "RETURN";
			processReturnReceiptCost(oEnv, stUpd, oInvCost, sEnterpriseKey, bufKeyData, bReduce);
		}
	}

    /**
     * Converts dInvValueToAdjust from the order's currency to oInvCost.costCurrency at the
     * database date for the given enterprise. The value comes back unchanged when oOrder is null,
     * either currency is void, or both currencies are equal; for example 40.0 on an order in the
     * organization's own currency returns 40.0.
     */
    private static double applyCurrencyConversion(YFSContext oEnv, YFS_Order_Header oOrder, YFS_INVENTORY_COST_STRUCT oInvCost,
    											String sEnterpriseKey, double dInvValueToAdjust){
    	String sFromCurrency="";
    	if(oOrder != null && !(YFCCommon.isVoid(oOrder.getCurrency()))){
    		sFromCurrency=oOrder.getCurrency();
    	}
		String sToCurrency = oInvCost.costCurrency;
        cat.debug("stUpd.dQuantity before currency conversion: " + dInvValueToAdjust);
        if((!YFCCommon.isVoid(sFromCurrency)) && (!YFCCommon.isVoid(sToCurrency)) && 
        					(!YFCCommon.equals(sFromCurrency, sToCurrency))){
        	dInvValueToAdjust = oCurrencyUtil.convertCurrency(oEnv, sFromCurrency, sToCurrency, 
							oEnv.getDBDate(), dInvValueToAdjust , sEnterpriseKey);
        }
        cat.debug("stUpd.dQuantity after currency conversion: " + dInvValueToAdjust);
    	return dInvValueToAdjust;
    }


    /**
     * Moves quantity at average cost, optionally taking the average from the input when the
     * enterprise allows average cost synchronization. The direction of the movement also picks the
     * log table: shipment rows for reductions, receipt rows otherwise.
     */
    private static void processAdjustmentCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, 
    			YFS_INVENTORY_COST_STRUCT oInvCost,	String sEnterpriseKey, YFCDataBuf bufKeyData, boolean bReduce){
		// Loads the node cost row, creating it if absent, so the later update() always has a row
		// to write.
		YFS_Inventory_Item_Node_Cost oItemNodeCost = getItemNodeCost(oEnv, stUpd, oInvCost.costCurrency);
		// Get order, order currency
		YFS_Order_Header oOrder = OMPFactory.getInstance().getOrderHeader(oEnv, stUpd.sAuditReference1, null, null , null,
																						"NO_WAIT");
		// Sign convention shared by the handlers: with bReduce, 4 units become -4, so quantity and
		// value both drop.
		double  dQty = bReduce ? stUpd.dQuantity * -1.0 : stUpd.dQuantity;
		// Check if average cost sync is allowed
	    YFCDataBuf ruleBuf = new YFCDataBuf();
	    ruleBuf.append("EnterpriseCode", sEnterpriseKey);
	    // System rule read by enterprise code; only the literal "Y" enables the sync, and an input
	    // average of -1.0 counts as not supplied even when the rule is on.
	    String sAllowAvgCostSync = YFSRuleManager.getSystemRules(oEnv, ruleBuf, "INVENTORY", "ALLOW_AVG_COST_INV_VALUE_SYNCH");
        boolean bAllowAvgCostSync = false;
	    if(YFCCommon.equals(sAllowAvgCostSync, "Y") && stUpd.dAverageCost != -1.0){
	    		bAllowAvgCostSync = true;
	    }
	    // If Average Cost synchronization is allowed and average cost is available
	    // in the input then use it.
	    double dAverageCost = bAllowAvgCostSync ? stUpd.dAverageCost : oItemNodeCost.getAverage_Cost();
        // Without sync, stored value divided by stored quantity replaces the stored average
        // whenever quantity is non-zero; at zero quantity the stored average is kept and no
        // division happens. Example: value 100 over quantity 10 gives 10.0.
        if(!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0) && !bAllowAvgCostSync) {
	        dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();  
        }
        // Value change at the chosen average: reducing 4 units at 10.0 gives -40.0, leaving value
        // 60 on quantity 6.
        double dNewValue = dQty * dAverageCost;
        // Apply conversion if required
        dNewValue = applyCurrencyConversion(oEnv, oOrder, oInvCost, sEnterpriseKey, dNewValue);
        oItemNodeCost.setInventory_Value(oItemNodeCost.getInventory_Value() + dNewValue);
        // Quantity moves by the signed dQty, so a reduction larger than stock can drive it below
        // zero, which sends later receipts and work orders down the negative-balance paths.
        oItemNodeCost.setQuantity(oItemNodeCost.getQuantity() + dQty);
        // Re-compute and update the average cost. 
        if(!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
	        // If quantity lands exactly on zero, the average from before is kept instead of
	        // dividing by zero; with sync on, that is the input average.
	        dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();  
        }
        oItemNodeCost.setAverage_Cost(dAverageCost);
        // Update the struct being used in the events
		oInvCost.changeInInvValue = dNewValue;
		oInvCost.averageCost = dAverageCost;
		oInvCost.inventoryValue = oItemNodeCost.getInventory_Value();
		// quantity holds the unsigned input quantity, not the signed dQty, for events and log
		// rows.
		oInvCost.quantity = stUpd.dQuantity;
		stUpd.oInvCost = oInvCost;
		// The resulting average is also written back to stUpd, so the caller sees it after this
		// call returns.
		stUpd.dAverageCost = dAverageCost;
		// Persists quantity, value and average before the event and the log steps run.
		oItemNodeCost.update();
        YFSEventManager oEventManager = new YFSEventManager();
        
        // Fire Adjustment Cost Events - Inventory Value Change
        boolean bEventRequired = oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_VALUE_CHANGE");
        if(bEventRequired){
	        YFSAdjustmentInventoryCostDataBuilder oInvCostData = new YFSAdjustmentInventoryCostDataBuilder();
	        oInvCostData.buildCostData(oEnv, stUpd);
	        YFCDocument oDoc = oInvCostData.getCostData();
	        cat.debug(oDoc.getString());
	        oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE", 
	        							"INVENTORY_VALUE_CHANGE", null);
        }
        // Logging 
        if(bReduce){
			// A reducing adjustment is logged as a shipment row and an increasing one as a receipt
			// row; both read stUpd.oInvCost set above.
			logInvShipment(oEnv, stUpd);
        }
        else{
			logInvReceipt(oEnv, stUpd);
        }
    }

    // Get the standard unit cost for the component items - required for creation of pack work orders 
    private static double getComponentStandardCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd,
    		YFS_Item oItem, double dQty){
        // Sums getKitItemStdCost over every kit component of oItem; an item with no kit lines
        // yields 0.0. dQty scales every component, so passing 1.0 gives a per-unit cost and
        // passing the movement quantity gives the total.
        double dStdCost = 0.0;
        List lstKitLines = oItem.getKit_ItemList();
        for(int i=0; i < lstKitLines.size(); i++){
        	YFS_Kit_Item oKitItem = (YFS_Kit_Item)lstKitLines.get(i);
        	dStdCost += getKitItemStdCost(oEnv, oKitItem, stUpd, dQty);
            cat.debug("getComponentStandardCost-dStdCost [" + dStdCost + "]");
       }
        cat.debug("getComponentStandardCost-Final dStdCost [" + dStdCost + "]");
        return dStdCost;
    }

    // Get the inventory unit cost of a kit component, scaled by kit quantity and dQty
    private static double getKitItemStdCost(YFSContext oEnv, YFS_Kit_Item oKitItem, 
    									YFS_INVENTORY_UPDATE_STRUCT stUpd, double dQty){
        // Starts at zero, so a component with no inventory item or no node cost row contributes
        // nothing to the sum.
        double dStdCost = 0.0;
        String sEnterprise = stUpd.oInv.oInventoryOrganization.getPrimary_Enterprise_Key(); 
        // The component item is resolved in the inventory organization's primary enterprise from
        // the kit line's item id and UOM; its inventory item is then read with that item's default
        // product class.
        YFS_Item oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, sEnterprise, oKitItem.getItemID(), null,  oKitItem.getUom());
        YFS_Inventory_Item oInvItem = YFSAvailabilityManagerImpl.getInstance()
        			.readInventoryItem(oEnv, stUpd.oInv.oInventoryOrganization.getOrganization_Code(),
                    oItem.getItem_Id(), oItem.getUom(), oItem.getDefault_Product_Class());
        if(oInvItem != null){
	        YFS_Inventory_Item_Node_Cost oItemNodeCost = null;
	        String sInvItemKey = oInvItem.getInventory_Item_Key();
	        // The component cost is read at the ship node of the update being processed, the same
	        // node as the parent item.
	        String sShipNode = stUpd.sShipNode;
	        PLTQueryBuilder bldr = getInventoryItemNodeCostWC(sInvItemKey, sShipNode);
	        oItemNodeCost = YFS_Inventory_Item_Node_CostDBHome.getInstance()
	        								.selectWithWhere(oEnv, bldr, true, true);
	        if(oItemNodeCost != null){
	        	// Same derivation as the handlers: value over quantity when quantity is non-zero,
	        	// otherwise the stored average.
	        	double dAverageCost = oItemNodeCost.getAverage_Cost();
	        	if(!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
		        	dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();  
	        	}
		        dStdCost = dAverageCost;
	        }
        }
        cat.debug("dStdCost [" + dStdCost + "]");
        // Example: component average 2.5, kit quantity 4 and dQty 3 give 30.0.
        dStdCost = dStdCost * oKitItem.getKit_Quantity() * dQty;
        cat.debug("dStdCost [" + dStdCost + "]");
        return dStdCost;
    }

    /**
     * Routes work order costing by the sign of the parent item's stored on-hand quantity: below
     * zero takes the re-base path with write-off, zero or above takes the averaging path. An item
     * whose kit code is not "PK" gets the plain average-cost adjustment; processInventoryCost
     * already checks "PK" before calling here, so calls from there only reach the work order
     * paths.
     */
    private static void processWOCreateCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, 
    		YFS_INVENTORY_COST_STRUCT oInvCost, String sEnterpriseKey, YFCDataBuf bufKeyData, boolean bReduce){
        // A pack WO has been created. Specificially for pack items, 
        // we will need to find the standard costs and total it up.
    	// Else apply the adjusment cost.
		YFS_Item oItem = stUpd.oInv.oItem;        
        if(YFCCommon.equals(oItem.getKit_Code(), "PK")){
	        double dQty = bReduce ? stUpd.dQuantity * -1.0 : stUpd.dQuantity; 
	        cat.debug("dQty [" + dQty + "]");
	        
	        // The row is loaded once here and handed to the chosen path, which changes and
	        // persists it.
	        YFS_Inventory_Item_Node_Cost oItemNodeCost = getItemNodeCost(oEnv, stUpd, oInvCost.costCurrency);
	        boolean bHandleNegativeBalance = false;
	        if(oItemNodeCost.getQuantity() < 0.0) bHandleNegativeBalance = true;
	         if(bHandleNegativeBalance){
	         	processWOReceiptCostNegative(oEnv, stUpd, oInvCost, oItemNodeCost, sEnterpriseKey, bufKeyData, bReduce);
	         }
	         else{
	         	// Positive Quantity logic
	         	processWOReceiptCostPositive(oEnv, stUpd, oInvCost, oItemNodeCost, sEnterpriseKey, bufKeyData, bReduce);
	         }
        }
        else{
           processAdjustmentCost(oEnv, stUpd, oInvCost, sEnterpriseKey, bufKeyData, bReduce);
        }
	}
    
    // Negative Quantity logic for pack work order
    private static void processWOReceiptCostNegative(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, 
    		YFS_INVENTORY_COST_STRUCT oInvCost, YFS_Inventory_Item_Node_Cost oItemNodeCost, 
    							String sEnterpriseKey, YFCDataBuf bufKeyData, boolean bReduce){
    	
		// The order header read from sAuditReference1 only supplies the source currency for
		// conversion; with no header, no conversion happens.
		YFS_Order_Header oOrder = OMPFactory.getInstance().getOrderHeader(oEnv, stUpd.sAuditReference1, null, null , null,
																						"NO_WAIT");
        YFS_Item oItem = stUpd.oInv.oItem;
	    double dQty = bReduce ? stUpd.dQuantity * -1.0 : stUpd.dQuantity;
        cat.debug("dQty [" + dQty + "]");
	    // Value before this movement, kept for the write-off: the balance is re-based after the
	    // movement and the difference reported.
	    double dOldInvValue = oItemNodeCost.getInventory_Value();
        cat.debug("dOldInvValue [" + dOldInvValue + "]");
	    // Components are costed for one unit here, unlike the positive path, which costs the whole
	    // quantity.
	    double dCompStandardCost = getComponentStandardCost(oEnv, stUpd, oItem, 1.0);
        cat.debug("dCompStandardCost [" + dCompStandardCost + "]");
		// Start - Cost Factor implementation
		// Get Cost Factor Groups for the item
		YFS_Cost_Factor_Group oCFG = null;
		YFSCostFactorManager oCFManager = new YFSCostFactorManager();
		
	    // WIP cost factors on the per-unit component cost, with unit quantity 1.0 and dQty as an
	    // extra argument; the returned factor amount is added on top of the component cost just
	    // below.
	    double dTotalCost = oCFManager.applyCostFactorsOnPrice(oEnv, oItem, oItem.getOrganization_Code(), dCompStandardCost, "WIP",
		    										oItem.getPrimary_Supplier(), 1.0, oInvCost, dQty);
	    // End - Cost Factor implementation
        cat.debug("dTotalCost [" + dTotalCost + "]");
        	    
		dTotalCost += dCompStandardCost;
        cat.debug("dTotalCost [" + dTotalCost + "]");
	   	// Per-unit total times the movement quantity: 15.0 per unit over 5 units gives 75.0.
	   	double dNewValue = dTotalCost * dQty;
        cat.debug("dNewValue [" + dNewValue + "]");
	    // Apply conversion if required
	    dNewValue = applyCurrencyConversion(oEnv, oOrder, oInvCost, sEnterpriseKey, dNewValue);
	    
	    oItemNodeCost.setInventory_Value(oItemNodeCost.getInventory_Value() + dNewValue);
	    // With a negative stored balance, adding dQty may leave the quantity still negative or
	    // carry it above zero; the re-base below handles both.
	    oItemNodeCost.setQuantity(oItemNodeCost.getQuantity() + dQty );
        cat.debug("oItemNodeCost.getQuantity() [" + oItemNodeCost.getQuantity() + "]");
	    // On this path the average is set straight to the per-unit total, not recomputed from
	    // value over quantity.
	    oItemNodeCost.setAverage_Cost(dTotalCost);
        cat.debug("Average Cost [" + dTotalCost + "]");
	    // When the enterprise's costing rule treats base cost as average, unit cost becomes the
	    // per-unit total plus the STANDARD cost factor amount, and the STANDARD factor group key,
	    // if one is found, goes into the cost struct.
	    if (YFSCostingRules.getInstance().isBaseCostIsAverage(oEnv, sEnterpriseKey)) {
	        double dNewStdCost = oCFManager.applyCostFactorsOnPrice(oEnv, oItem, sEnterpriseKey, dTotalCost, "STANDARD",
					oItem.getPrimary_Supplier(), dQty);  
		    oCFG = oCFManager.fetchCostFactorGroup(oEnv, oItem, sEnterpriseKey, oItem.getPrimary_Supplier(), "STANDARD");
		    if(oCFG != null){
		        oInvCost.sStandardCostFactorGroupKey = oCFG.getCost_Factor_Group_Key();
		    }
		    oItemNodeCost.setUnit_Cost(dTotalCost + dNewStdCost);
	    }
        // Build the Inventory Cost Struct
		oInvCost.changeInInvValue = dNewValue;
		oInvCost.averageCost = dTotalCost;
		oInvCost.inventoryValue = oItemNodeCost.getInventory_Value();
		oInvCost.quantity = stUpd.dQuantity;
		stUpd.oInvCost = oInvCost;
		// The first persist stores the value including dNewValue; the re-based value set below is
		// stored by the second update at the end.
		oItemNodeCost.update();
        YFSEventManager oEventManager = new YFSEventManager();
        
	    // Fire Work Order Cost Events
        boolean bEventRequired = oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_COST_CHANGE");
        if(bEventRequired){
	        YFSWOCreateInventoryCostDataBuilder oInvCostData = new YFSWOCreateInventoryCostDataBuilder();
	        oInvCostData.buildCostData(oEnv, stUpd);
	        YFCDocument oDoc = oInvCostData.getCostData();
	        cat.debug(oDoc.getString());
	        oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE", 
	        								"INVENTORY_COST_CHANGE", null);
        }
	    // Logging
        logInvReceipt(oEnv, stUpd);
        
        // Check for Write off amount for the pack work order. 
	    // Total Cost * On hand quantity
	    double dNewInvValue = oItemNodeCost.getQuantity() * dTotalCost;
        cat.debug("dNewInvValue [" + dNewInvValue + "]");
	    // Apply conversion if required
	    dNewInvValue = applyCurrencyConversion(oEnv, oOrder, oInvCost, sEnterpriseKey, dNewInvValue);
        // Write-off is the value after the movement minus the re-based value. Example without
        // conversion: before, quantity -2 and value -20; 5 units at 15.0 add 75, quantity ends at
        // 3, re-based value 45, write-off (-20 + 75) - 45 = 10.
        double dWriteOffAmt = (dOldInvValue + dNewValue) - dNewInvValue;
        cat.debug("dWriteOffAmt [" + dWriteOffAmt + "]");
	    // From here the row carries the final quantity times the per-unit total; the receipt log
	    // above already holds the value before this reset.
	    oItemNodeCost.setInventory_Value(dNewInvValue);
        // Update the struct being used in the events
	    oInvCost.inventoryValue = oItemNodeCost.getInventory_Value();

	   // Check for non-zero write off amount 
        if (!YFCDoubleUtils.equals(dWriteOffAmt, 0.0)){
	        // Fire Inventory Write Off Events
	        bEventRequired = oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_COST_WRITEOFF");
	        if(bEventRequired){
		        YFSInventoryWriteOffDataBuilder oInvCostData = new YFSInventoryWriteOffDataBuilder();
		        oInvCostData.buildCostData(oEnv, stUpd, dWriteOffAmt);
		        YFCDocument oDoc = oInvCostData.getCostData();
		        cat.debug(oDoc.getString());
		        oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE", "INVENTORY_COST_WRITEOFF", null);
	        }
            // insert the write off amount into the inv receipt
	        YFS_Inventory_Receipt oInvReceipt = YFS_Inventory_Receipt.newInstance(oEnv);
	        // The write-off row stores the write-off amount as its inventory value and WRITEOFF as
	        // its tran type; the other figures come from stUpd.oInvCost. It is inserted whether or
	        // not the write-off event was required.
	        oInvReceipt.setInventory_Item_Key(stUpd.oInv.sInventoryItemKey);
	        oInvReceipt.setShipnode_Key(stUpd.oInv.sShipNode);
	        oInvReceipt.setSupply_Reference_Type(stUpd.sSupplyReferenceType);
	        oInvReceipt.setSupply_Reference(stUpd.sSupplyReference);
	        oInvReceipt.setReference_1(stUpd.sAuditReference1);
	        oInvReceipt.setReference_2(stUpd.sAuditReference2);
	        oInvReceipt.setCurrency(stUpd.sCurrency);
	        oInvReceipt.setDate_Received(oEnv.getDBDate());
	        oInvReceipt.setCosting_Method("02");
	        oInvReceipt.setAverage_Cost(stUpd.oInvCost.averageCost);
	        oInvReceipt.setInventory_Value(dWriteOffAmt);
	        oInvReceipt.setUnit_Cost(stUpd.oInvCost.unitCost);
	        oInvReceipt.setQuantity(stUpd.oInvCost.quantity);
	        oInvReceipt.setCost_Currency(stUpd.oInvCost.costCurrency);
	        oInvReceipt.setTran_Type("WRITEOFF");
	        YFS_Inventory_ReceiptDBHome.getInstance().insert(oEnv, oInvReceipt);
	    }
        // The second persist stores the re-based value and runs whether or not there was a
        // write-off.
        oItemNodeCost.update();
    }

    // Positive Quantity logic for pack work order
    private static void processWOReceiptCostPositive(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, 
    		YFS_INVENTORY_COST_STRUCT oInvCost, YFS_Inventory_Item_Node_Cost oItemNodeCost, 
    							String sEnterpriseKey, YFCDataBuf bufKeyData, boolean bReduce){

		// The order header from sAuditReference1 only supplies the source currency for conversion.
		YFS_Order_Header oOrder = OMPFactory.getInstance().getOrderHeader(oEnv, stUpd.sAuditReference1, null, null , null,
																						"NO_WAIT");

        YFS_Item oItem = stUpd.oInv.oItem;
	    double dQty = bReduce ? stUpd.dQuantity * -1.0 : stUpd.dQuantity; 
        cat.debug("dQty [" + dQty + "]");
	    // Components are costed for the whole movement quantity, so dCompStandardCost is already a
	    // total, not a per-unit figure.
	    double dCompStandardCost = getComponentStandardCost(oEnv, stUpd, oItem, dQty);
        cat.debug("dCompStandardCost [" + dCompStandardCost + "]");

		// Start - Cost Factor implementation
		// Get Cost Factor Groups for the item
		YFS_Cost_Factor_Group oCFG = null;
		YFSCostFactorManager oCFManager = new YFSCostFactorManager();
	    // WIP cost factors on that total with dQty as quantity; adding the component total below
	    // makes dTotalCost the value this movement adds. Example: components 50.0 for 5 units plus
	    // factors 5.0 give 55.0.
	    double dTotalCost = oCFManager.applyCostFactorsOnPrice(oEnv, oItem, oItem.getOrganization_Code(), dCompStandardCost, "WIP",
		    										oItem.getPrimary_Supplier(), dQty, oInvCost);
	    // End - Cost Factor implementation
        cat.debug("dTotalCost [" + dTotalCost + "]");

		dTotalCost += dCompStandardCost;
        cat.debug("dTotalCost [" + dTotalCost + "]");

        // This is the new total inventory value, not a delta. Only the added cost goes through the
        // currency conversion.
        double dNewValue = oItemNodeCost.getInventory_Value() +  applyCurrencyConversion(oEnv, oOrder, oInvCost, sEnterpriseKey, dTotalCost);
        cat.debug("dNewValue [" + dNewValue + "]");
	    
	    oItemNodeCost.setInventory_Value(dNewValue);
	    oItemNodeCost.setQuantity(oItemNodeCost.getQuantity() + dQty );
        cat.debug("oItemNodeCost.getQuantity() [" + oItemNodeCost.getQuantity() + "]");
        // Re-compute the average cost. 
	    double dAverageCost = oItemNodeCost.getAverage_Cost();
        // Example continued without conversion: stored quantity 10 and value 100 become 15 and
        // 155, so the average becomes about 10.333.
        if(!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
	        dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();  
        }
        double dNewCost = dAverageCost;
	    oItemNodeCost.setAverage_Cost(dNewCost);
        cat.debug("dNewCost [" + dNewCost + "]");

	    // Same base-cost-as-average rule as the other paths: unit cost is the new average plus the
	    // STANDARD factor amount.
	    if (YFSCostingRules.getInstance().isBaseCostIsAverage(oEnv, sEnterpriseKey)) {
	        double dNewStdCost = oCFManager.applyCostFactorsOnPrice(oEnv, oItem, sEnterpriseKey, dNewCost, "STANDARD",
					oItem.getPrimary_Supplier(), dQty);  
		    oCFG = oCFManager.fetchCostFactorGroup(oEnv, oItem, sEnterpriseKey, oItem.getPrimary_Supplier(), "STANDARD");
		    if(oCFG != null){
		        oInvCost.sStandardCostFactorGroupKey = oCFG.getCost_Factor_Group_Key();
		    }
		    oItemNodeCost.setUnit_Cost(dNewCost + dNewStdCost);
	    }
        // Build the Inventory Cost Struct
		oInvCost.changeInInvValue = dTotalCost;
		oInvCost.averageCost = dAverageCost;
		oInvCost.inventoryValue = oItemNodeCost.getInventory_Value();
		oInvCost.quantity = stUpd.dQuantity;
		stUpd.oInvCost = oInvCost;
		// Persisted before the event and the log; unlike the negative path there is no write-off
		// step.
		oItemNodeCost.update();
        YFSEventManager oEventManager = new YFSEventManager();

	    // Fire Work Order Cost Events
        boolean bEventRequired = oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_COST_CHANGE");
        if(bEventRequired){
	        YFSWOCreateInventoryCostDataBuilder oInvCostData = new YFSWOCreateInventoryCostDataBuilder();
	        oInvCostData.buildCostData(oEnv, stUpd);
	        YFCDocument oDoc = oInvCostData.getCostData();
	        cat.debug(oDoc.getString());
	        oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE", "INVENTORY_COST_CHANGE", null);
        }
	    // Logging
        logInvReceipt(oEnv, stUpd);
    }
    
    /**
     * Values an "ADJ" receipt at the current average cost, without the average-sync rule used by
     * processAdjustmentCost. bReduce still flips the sign, but the movement is always logged as a
     * receipt row, and the event data comes from the PO receipt builder under
     * INVENTORY_VALUE_CHANGE.
     */
    private static void processAdjReceiptCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, 
    		YFS_INVENTORY_COST_STRUCT oInvCost,	String sEnterpriseKey, YFCDataBuf bufKeyData, boolean bReduce){
		YFS_Inventory_Item_Node_Cost oItemNodeCost = getItemNodeCost(oEnv, stUpd, oInvCost.costCurrency);
		YFS_Item oItem = stUpd.oInv.oItem;        

		// Get order, order currency
		YFS_Order_Header oOrder = OMPFactory.getInstance().getOrderHeader(oEnv, stUpd.sAuditReference1, null, null , null,
																						"NO_WAIT");

		double  dQty = bReduce ? stUpd.dQuantity * -1.0 : stUpd.dQuantity; 
		double dAverageCost = oItemNodeCost.getAverage_Cost();
        if(!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
	        dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();  
        }
        // Example: stored quantity 10 and value 100, receiving 5 at average 10.0 adds 50, giving
        // 15 and 150 with the average still 10.0.
        double dNewValue = dQty * dAverageCost;
        // Apply conversion if required
        dNewValue = applyCurrencyConversion(oEnv, oOrder, oInvCost, sEnterpriseKey, dNewValue);
        oItemNodeCost.setInventory_Value(oItemNodeCost.getInventory_Value() + dNewValue);
        oItemNodeCost.setQuantity(oItemNodeCost.getQuantity() + dQty);
        // Re-compute and update the average cost. 
        if(!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
	        dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();  
        }
        oItemNodeCost.setAverage_Cost(dAverageCost);
        // Update the struct being used in the events
		oInvCost.changeInInvValue = dNewValue;
		oInvCost.inventoryValue = oItemNodeCost.getInventory_Value();
		oInvCost.quantity = stUpd.dQuantity;
		oInvCost.averageCost = dAverageCost;
		stUpd.oInvCost = oInvCost;
		// Persisted before the event and the receipt log.
		oItemNodeCost.update();
        YFSEventManager oEventManager = new YFSEventManager();
        // Fire PO Receipt Cost Events - Inventory Value Change
        boolean bEventRequired = oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_VALUE_CHANGE");
        if(bEventRequired){
	        YFSPOReceiptInventoryCostDataBuilder oInvCostData = new YFSPOReceiptInventoryCostDataBuilder();
	        oInvCostData.buildCostData(oEnv, stUpd);
	        YFCDocument oDoc = oInvCostData.getCostData();
	        cat.debug(oDoc.getString());
	        oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE", "INVENTORY_VALUE_CHANGE", null);
        }
	    // Logging
        logInvReceipt(oEnv, stUpd);
    }
    
    // Positive balance logic for PO receipt
    private static void processPOReceiptCostPositive(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, 
    		YFS_INVENTORY_COST_STRUCT oInvCost, YFS_Inventory_Item_Node_Cost oItemNodeCost, 
    							String sEnterpriseKey, YFCDataBuf bufKeyData){
		// sAuditReference2 must be an existing order line key; otherwise YFCException "YFS10009"
		// carrying OrderLineKey is thrown before any cost field changes.
		YFS_Order_Line oLine = YFS_Order_LineDBHome.getInstance().selectWithPK(oEnv, stUpd.sAuditReference2);
		if(oLine == null) {
	        YFCException yex = new YFCException("YFS10009");
	        yex.setAttribute( "OrderLineKey", stUpd.sAuditReference2 );
	        throw yex;
		}
		YFS_Item oItem = stUpd.oInv.oItem;        
	    // Receipts take no bReduce, so the quantity is added as given.
	    double dQty = stUpd.dQuantity;
        cat.debug("dQty [" + dQty + "]");
	    cat.debug("oLine.getUnit_Price() [" + oLine.getUnit_Price() + "]");
	    double dInvValueToAdjust = 0.0;
		// The base value is quantity times the order line's unit price: 8 units at 12.0 give 96.0.
		dInvValueToAdjust = dQty * oLine.getUnit_Price();
        cat.debug("dInvValueToAdjust [" + dInvValueToAdjust + "]");
	    
		// Start - Cost Factor implementation
	    // Get Cost Factor Groups for the item
		YFS_Cost_Factor_Group oCFG = null;
		YFSCostFactorManager oCFManager = new YFSCostFactorManager();
	    // LANDED cost factors on the whole base value, using the seller organization's primary
	    // enterprise key and the seller organization code, with dQty and oInvCost also passed; the
	    // returned amount is added to the value.
	    double dComputedCost = oCFManager.applyCostFactorsOnPrice(oEnv, oItem, 
	    								 oLine.getOrder().getSellerOrganization().getPrimary_Enterprise_Key(), 
	    								 dInvValueToAdjust, "LANDED", 
	    								 oLine.getOrder().getSeller_Organization_Code(), dQty, oInvCost);

	    // End - Cost Factor implementation
        cat.debug("dComputedCost [" + dComputedCost + "]");
        	    
	    dInvValueToAdjust += dComputedCost;
        cat.debug("dInvValueToAdjust [" + dInvValueToAdjust + "]");
        // Apply conversion if required
	    dInvValueToAdjust = applyCurrencyConversion(oEnv, oLine.getOrder(), oInvCost, sEnterpriseKey, dInvValueToAdjust);
	    
	    oItemNodeCost.setInventory_Value(oItemNodeCost.getInventory_Value() + dInvValueToAdjust);
	    oItemNodeCost.setQuantity(oItemNodeCost.getQuantity() + dQty );
        // Re-compute the average cost. 
	    double dAverageCost = oItemNodeCost.getAverage_Cost();
        // Example without conversion: stored 10 units at value 100 plus 8 units worth 96 give 18
        // and 196, an average of about 10.889.
        if(!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
	        dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();  
        }
        double dNewCost = dAverageCost;
	    
	    oItemNodeCost.setAverage_Cost(dNewCost);
        cat.debug("oItemNodeCost.getInventory_Value() [" + oItemNodeCost.getInventory_Value() + "]");
        cat.debug("Average Cost [" + dAverageCost + "]");
        cat.debug("oItemNodeCost.getQuantity() [" + oItemNodeCost.getQuantity() + "]");
	    // Under the base-cost-as-average rule, unit cost becomes the new average plus the STANDARD
	    // factor amount, and the STANDARD group key is recorded when found.
	    if (YFSCostingRules.getInstance().isBaseCostIsAverage(oEnv, sEnterpriseKey)) {
	        double dNewStdCost = oCFManager.applyCostFactorsOnPrice(oEnv, oItem, sEnterpriseKey, dNewCost, "STANDARD",
					oLine.getOrder().getSeller_Organization_Code(), dQty);  
		    oCFG = oCFManager.fetchCostFactorGroup(oEnv, oItem, sEnterpriseKey, oLine.getOrder().getSeller_Organization_Code(), "STANDARD");
		    if(oCFG != null){
		        oInvCost.sStandardCostFactorGroupKey = oCFG.getCost_Factor_Group_Key();
		    }
		    oItemNodeCost.setUnit_Cost(dNewCost + dNewStdCost);
            cat.debug("oItemNodeCost.getUnit_Cost() [" + oItemNodeCost.getUnit_Cost() + "]");
	    }

		// Set oInvCost values
		oInvCost.changeInInvValue = dInvValueToAdjust;
		oInvCost.averageCost = dAverageCost;
		oInvCost.inventoryValue = oItemNodeCost.getInventory_Value();
		oInvCost.quantity = stUpd.dQuantity;
		stUpd.oInvCost = oInvCost;
        YFSEventManager oEventManager = new YFSEventManager();
		// Fire Events - Inventory Cost Change, if required
        boolean bEventRequired = oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_COST_CHANGE");
        if(bEventRequired){
	        YFSPOReceiptInventoryCostDataBuilder oInvCostData = new YFSPOReceiptInventoryCostDataBuilder();
	        oInvCostData.buildCostData(oEnv, stUpd);
	        YFCDocument oDoc = oInvCostData.getCostData();
	        cat.debug(oDoc.getString());
	        oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE", "INVENTORY_COST_CHANGE", null);
        }
        // The receipt log row is inserted before the node cost row is persisted; both read the
        // same in-memory figures.
        logInvReceipt(oEnv, stUpd);
        oItemNodeCost.update();
    }

    // Negative balance logic for PO receipt
    private static void processPOReceiptCostNegative(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, 
    		YFS_INVENTORY_COST_STRUCT oInvCost, YFS_Inventory_Item_Node_Cost oItemNodeCost, 
    							String sEnterpriseKey, YFCDataBuf bufKeyData){
		// Same order line check as the other receipt paths; the line supplies price, seller and
		// currency.
		YFS_Order_Line oLine = YFS_Order_LineDBHome.getInstance().selectWithPK(oEnv, stUpd.sAuditReference2);
		if(oLine == null) {
	        YFCException yex = new YFCException("YFS10009");
	        yex.setAttribute( "OrderLineKey", stUpd.sAuditReference2 );
	        throw yex;
		}
		YFS_Item oItem = stUpd.oInv.oItem;        
	    double dQty = stUpd.dQuantity;
	    
        // Quantity moves first, while the value is left alone until the re-base, so dOldInvValue
        // below still holds the value from before the receipt.
        oItemNodeCost.setQuantity(oItemNodeCost.getQuantity() + dQty);
        cat.debug("oItemNodeCost.getQuantity() [" + oItemNodeCost.getQuantity() + "]");

        double dOldInvValue = oItemNodeCost.getInventory_Value();
        cat.debug("dOldInvValue [" + dOldInvValue + "]");

	    double dInvValueToAdjust = 0.0;
	    double dPrice = oLine.getUnit_Price();
        cat.debug("dPrice [" + dPrice + "]");

		// Start - Cost Factor implementation
	    // Get Cost Factor Groups for the item
		YFS_Cost_Factor_Group oCFG = null;
		YFSCostFactorManager oCFManager = new YFSCostFactorManager();
	    // LANDED factors are applied to the unit price with quantity 1.0 and dQty as an extra
	    // argument, giving a per-unit amount that is added to the price.
	    double dComputedCost = oCFManager.applyCostFactorsOnPrice(oEnv, oItem, 
	    								 oLine.getOrder().getSellerOrganization().getPrimary_Enterprise_Key(), 
	    								 dPrice, "LANDED", 
	    								 oLine.getOrder().getSeller_Organization_Code(), 1.0, oInvCost, dQty);

	    // End - Cost Factor implementation
        cat.debug("dComputedCost [" + dComputedCost + "]");
        	    
	    dPrice += dComputedCost;
        cat.debug("dPrice [" + dPrice + "]");

		// Example: 8 units at a landed price of 12.0 give 96.0.
		dInvValueToAdjust = dQty * dPrice;
        cat.debug("dInvValueToAdjust [" + dInvValueToAdjust + "]");

        // Apply conversion if required
	    dInvValueToAdjust = applyCurrencyConversion(oEnv, oLine.getOrder(), oInvCost, sEnterpriseKey, dInvValueToAdjust);

	    // The average is set to the landed unit price outright; the old negative balance's value
	    // is not averaged in.
	    oItemNodeCost.setAverage_Cost(dPrice);
        cat.debug("Average Cost [" + dPrice + "]");
	    if (YFSCostingRules.getInstance().isBaseCostIsAverage(oEnv, sEnterpriseKey)) {
	        double dNewStdCost = oCFManager.applyCostFactorsOnPrice(oEnv, oItem, sEnterpriseKey, dPrice, "STANDARD",
					oLine.getOrder().getSeller_Organization_Code(), dQty);  
		    oCFG = oCFManager.fetchCostFactorGroup(oEnv, oItem, sEnterpriseKey, oLine.getOrder().getSeller_Organization_Code(), "STANDARD");
		    if(oCFG != null){
		        oInvCost.sStandardCostFactorGroupKey = oCFG.getCost_Factor_Group_Key();
		    }
		    oItemNodeCost.setUnit_Cost(dPrice + dNewStdCost);
            cat.debug("oItemNodeCost.getUnit_Cost() [" + oItemNodeCost.getUnit_Cost() + "]");

	    }

		// Set oInvCost values
		oInvCost.changeInInvValue = dInvValueToAdjust;
		oInvCost.averageCost = dPrice;
		// Until the re-base, inventoryValue shows the old value plus this receipt; it is replaced
		// by the re-based value after the write-off is computed.
		oInvCost.inventoryValue = oItemNodeCost.getInventory_Value() + dInvValueToAdjust;
		oInvCost.quantity = stUpd.dQuantity;
		stUpd.oInvCost = oInvCost;
        YFSEventManager oEventManager = new YFSEventManager();
		// Fire Events - Inventory Cost Change, if required
        boolean bEventRequired = oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_COST_CHANGE");
        if(bEventRequired){
	        YFSPOReceiptInventoryCostDataBuilder oInvCostData = new YFSPOReceiptInventoryCostDataBuilder();
	        oInvCostData.buildCostData(oEnv, stUpd);
	        YFCDocument oDoc = oInvCostData.getCostData();
	        cat.debug(oDoc.getString());
	        oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE", "INVENTORY_COST_CHANGE", null);
        }
	    // Logging
        logInvReceipt(oEnv, stUpd);
        
        // Check for Write off amount. 
	    // Price * On hand quantity
	    double dNewInvValue = oItemNodeCost.getQuantity() * dPrice;
	    // Apply conversion if required
	    dNewInvValue = applyCurrencyConversion(oEnv, oLine.getOrder(), oInvCost, sEnterpriseKey, dNewInvValue);
        cat.debug("dNewInvValue [" + dNewInvValue + "]");

        // Example without conversion: on hand -5 with value -50; receiving 8 at 12.0 adds 96,
        // quantity becomes 3, re-based value 36, write-off (-50 + 96) - 36 = 10.
        double dWriteOffAmt = (dOldInvValue + dInvValueToAdjust) - dNewInvValue;
        cat.debug("dWriteOffAmt [" + dWriteOffAmt + "]");

	    // From here the stored value is the final quantity times the landed price; the receipt log
	    // above kept the figure from before the re-base.
	    oItemNodeCost.setInventory_Value(dNewInvValue);
        // Update the struct being used in the events
	    oInvCost.inventoryValue = oItemNodeCost.getInventory_Value();

	   // Check for non-zero write off amount 
        if (!YFCDoubleUtils.equals(dWriteOffAmt, 0.0)){
	        // Fire Inventory Write Off Events
	        bEventRequired = oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_COST_WRITEOFF");
	        if(bEventRequired){
		        YFSInventoryWriteOffDataBuilder oInvCostData = new YFSInventoryWriteOffDataBuilder();
		        oInvCostData.buildCostData(oEnv, stUpd, dWriteOffAmt);
		        YFCDocument oDoc = oInvCostData.getCostData();
		        cat.debug(oDoc.getString());
		        oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE", "INVENTORY_COST_WRITEOFF", null);
	        }
            // insert the write off amount into the inv receipt
	        YFS_Inventory_Receipt oInvReceipt = YFS_Inventory_Receipt.newInstance(oEnv);
	        // The write-off row carries the write-off amount as its value and WRITEOFF as its tran
	        // type, and it is inserted even when the event is not required.
	        oInvReceipt.setInventory_Item_Key(stUpd.oInv.sInventoryItemKey);
	        oInvReceipt.setShipnode_Key(stUpd.oInv.sShipNode);
	        oInvReceipt.setSupply_Reference_Type(stUpd.sSupplyReferenceType);
	        oInvReceipt.setSupply_Reference(stUpd.sSupplyReference);
	        oInvReceipt.setReference_1(stUpd.sAuditReference1);
	        oInvReceipt.setReference_2(stUpd.sAuditReference2);
	        oInvReceipt.setCurrency(stUpd.sCurrency);
	        oInvReceipt.setDate_Received(oEnv.getDBDate());
	        oInvReceipt.setCosting_Method("02");
	        oInvReceipt.setAverage_Cost(stUpd.oInvCost.averageCost);
	        oInvReceipt.setInventory_Value(dWriteOffAmt);
	        oInvReceipt.setUnit_Cost(stUpd.oInvCost.unitCost);
	        oInvReceipt.setQuantity(stUpd.oInvCost.quantity);
	        oInvReceipt.setCost_Currency(stUpd.oInvCost.costCurrency);
	        oInvReceipt.setTran_Type("WRITEOFF");
	        YFS_Inventory_ReceiptDBHome.getInstance().insert(oEnv, oInvReceipt);
	    }
        // Persists the moved quantity, the new average and unit cost, and the re-based value in
        // one update.
        oItemNodeCost.update();
    }

    /**
     * Dispatches PO receipts by the sign of the stored on-hand quantity: below zero goes to the
     * re-base path with write-off, zero or above to the averaging path. A missing order line for
     * sAuditReference2 throws YFCException "YFS10009" here, before either path runs.
     */
    private static void processPOReceiptCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, 
    		YFS_INVENTORY_COST_STRUCT oInvCost,	String sEnterpriseKey, YFCDataBuf bufKeyData){
		YFS_Inventory_Item_Node_Cost oItemNodeCost = getItemNodeCost(oEnv, stUpd, oInvCost.costCurrency);
		YFS_Order_Line oLine = YFS_Order_LineDBHome.getInstance().selectWithPK(oEnv, stUpd.sAuditReference2);
		if(oLine == null) {
	        YFCException yex = new YFCException("YFS10009");
	        yex.setAttribute( "OrderLineKey", stUpd.sAuditReference2 );
	        throw yex;
		}
	    YFS_Item oItem = stUpd.oInv.oItem;        
		double dQty = stUpd.dQuantity;
		// Check whether the on hand quantity is negative and
	    // apply relevant logic
	    boolean bHandleNegativeBalance = false;
	    if(oItemNodeCost.getQuantity() < 0.0) bHandleNegativeBalance = true;
	    if(bHandleNegativeBalance){
	    	processPOReceiptCostNegative(oEnv, stUpd, oInvCost, oItemNodeCost, sEnterpriseKey, bufKeyData);
	    }
	    else{
	    	processPOReceiptCostPositive(oEnv, stUpd, oInvCost, oItemNodeCost, sEnterpriseKey, bufKeyData);
	    }
    }
    
    /**
     * Values a return at the node's current average cost; the order header from sAuditReference1
     * only supplies the source currency. bReduce flips the sign, and the movement is always logged
     * as a receipt row.
     */
    private static void processReturnReceiptCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_INVENTORY_COST_STRUCT oInvCost, String sEnterpriseKey, YFCDataBuf bufKeyData, boolean bReduce){
		YFS_Inventory_Item_Node_Cost oItemNodeCost = getItemNodeCost(oEnv, stUpd, oInvCost.costCurrency);
		// Get order, order currency
		YFS_Order_Header oOrder = OMPFactory.getInstance().getOrderHeader(oEnv, stUpd.sAuditReference1, null, null , null,
																						"NO_WAIT");
	    double  dQty = bReduce ? stUpd.dQuantity * -1.0 : stUpd.dQuantity;
	    double dAverageCost = oItemNodeCost.getAverage_Cost();
        if(!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
	        dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();  
        }
        // Example: stored 10 at value 100, returning 2 at average 10.0 adds 20, giving 12 and 120
        // with the average unchanged.
        double dNewValue = dQty * dAverageCost;
        // Apply conversion if required
        dNewValue = applyCurrencyConversion(oEnv, oOrder, oInvCost, sEnterpriseKey, dNewValue);
        oItemNodeCost.setInventory_Value(oItemNodeCost.getInventory_Value() + dNewValue);
        oItemNodeCost.setQuantity(oItemNodeCost.getQuantity() + dQty);
        // Re-compute and update the average cost. 
        if(!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
	        dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();  
        }
        oItemNodeCost.setAverage_Cost(dAverageCost);
        // Update the struct being used in the events
		oInvCost.changeInInvValue = dNewValue;
		oInvCost.averageCost = dAverageCost;
		oInvCost.inventoryValue = oItemNodeCost.getInventory_Value();
		oInvCost.quantity = stUpd.dQuantity;
		stUpd.oInvCost = oInvCost;
		// Persisted before the event and the receipt log.
		oItemNodeCost.update();
        YFSEventManager oEventManager = new YFSEventManager();
        // Fire Return Receipt Cost Events - Inventory Value Change
        boolean bEventRequired = oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_VALUE_CHANGE");
        if(bEventRequired){
	        YFSReturnReceiptInventoryCostDataBuilder oInvCostData = new YFSReturnReceiptInventoryCostDataBuilder();
	        oInvCostData.buildCostData(oEnv, stUpd);
	        // Unlike the other handlers, the built document is not written to the debug log on
	        // this path.
	        oInvCostData.getCostData();
	        oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE", "INVENTORY_VALUE_CHANGE", null);
        }
	    // Logging
        logInvReceipt(oEnv, stUpd);
    }

/**
 * For an order line whose kit code is "LK", the unit cost comes from the kit line whose item id,
 * UOM and product class equal those of the inventory being updated; the loop stops at the first
 * such line. Any other line gives its own unit cost.
 */
private static double getUnitCost(YFSContext oEnv, YFS_Order_Line oLine, YFS_INVENTORY_UPDATE_STRUCT stUpd){
double dUnitCost = 0d;
if(YFCCommon.equals(oLine.getKit_Code(), "LK")){
List kitLines = oLine.getKitLineList();
YFS_Order_Kit_Line oKitLine = null;
for (int j=0; j < kitLines.size(); j++){
oKitLine = (YFS_Order_Kit_Line)kitLines.get(j);
if(YFCCommon.equals(oKitLine.getItem_Id(), stUpd.oInv.sItemId)
&& YFCCommon.equals(oKitLine.getUom(),stUpd.oInv.sUOM)
&& YFCCommon.equals(oKitLine.getProduct_Class(),stUpd.oInv.sProductClass)
){
break;
}
}
dUnitCost = oKitLine.getUnit_Cost();
}
else{
dUnitCost = oLine.getUnit_Cost();
}
cat.debug("dUnitCost [" + dUnitCost + "]");
return dUnitCost;
}
    /**
     * Ships out at the current average cost; with bReduce the value drops by quantity times
     * average. Afterwards it computes a purchase price variance against the order line's unit cost
     * for the shipment event and the shipment log row.
     */
    private static void processShipmentCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_INVENTORY_COST_STRUCT oInvCost, 
    									String sEnterpriseKey, YFCDataBuf bufKeyData, boolean bReduce){
		YFS_Inventory_Item_Node_Cost oItemNodeCost = getItemNodeCost(oEnv, stUpd, oInvCost.costCurrency);
		// Get order, order currency
		YFS_Order_Header oOrder = OMPFactory.getInstance().getOrderHeader(oEnv, stUpd.sAuditReference1, null, null , null,
																						"NO_WAIT");
	    double  dQty = bReduce ? stUpd.dQuantity * -1.0 : stUpd.dQuantity;
        cat.debug("dQty [" + dQty + "]");
	    double dAverageCost = oItemNodeCost.getAverage_Cost();
        if(!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
	        dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();  
        }
	    // Example: stored 10 at value 100, shipping 3 with bReduce gives -30, leaving 7 and 70 at
	    // average 10.0.
	    double dNewValue = dQty * dAverageCost;
        cat.debug("dNewValue [" + dNewValue + "]");
        // Sales order shipments are not currency converted
	    if(!(YFCCommon.equals((oOrder.getDocument(oEnv, false)).getDocumentClassification(), "SalesOrder"))){
	        // Apply conversion if required
	        dNewValue = applyCurrencyConversion(oEnv, oOrder, oInvCost, sEnterpriseKey, dNewValue);
	    }
        oItemNodeCost.setInventory_Value(oItemNodeCost.getInventory_Value() + dNewValue);
        cat.debug("oItemNodeCost.getInventory_Value() [" + oItemNodeCost.getInventory_Value() + "]");

        // Quantity moves by the signed dQty; shipping more than is on hand leaves a negative
        // balance for later receipts to re-base.
        oItemNodeCost.setQuantity(oItemNodeCost.getQuantity() + dQty);
        cat.debug("oItemNodeCost.getQuantity() [" + oItemNodeCost.getQuantity() + "]");

        // Re-compute and update the average cost.
        if(!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
	        dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();  
        }
        oItemNodeCost.setAverage_Cost(dAverageCost);
        // The node cost row is persisted here, before the order line is read, so the average used
        // for the variance is already final.
        oItemNodeCost.update();
        // Update the struct being used in the events
		oInvCost.changeInInvValue = dNewValue;
		oInvCost.averageCost = dAverageCost;
		oInvCost.inventoryValue = oItemNodeCost.getInventory_Value();
		oInvCost.quantity = stUpd.dQuantity;
		
	  
		// The order line is read only for its unit cost; if it is missing, YFCException "YFS10009"
		// is thrown with the line key, a message attribute and costing method "02".
		YFS_Order_Line oLine = YFS_Order_LineDBHome.getInstance().selectWithPK(oEnv, stUpd.sAuditReference2);
	    if(oLine == null) {
	        YFCException yex = new YFCException("YFS10009");
	        yex.setAttribute( "OrderLineKey", stUpd.sAuditReference2 );
	        yex.setAttribute( "Error while computing cost", "Valid Line with pricing information required" );
	        yex.setAttribute( "COSTING_METHOD", "02" );
	        throw yex;       
	    }

	    double dUnitCost = getUnitCost(oEnv, oLine, stUpd);
	   
		cat.debug("dUnitCost [" + dUnitCost + "]");
		cat.debug("Average Cost [" + dAverageCost + "]");
		// Variance uses the average after the shipment and the unsigned quantity: average 10.0,
		// unit cost 8.0 and 3 units give 6.0.
		oInvCost.purchasePriceVariance = (dAverageCost - dUnitCost) * stUpd.dQuantity;
        cat.debug("oInvCost.purchasePriceVariance [" + oInvCost.purchasePriceVariance + "]");
		// Set only now, so the variance is in the struct before the event builder and
		// logInvShipment read it.
		stUpd.oInvCost = oInvCost;
        YFSEventManager oEventManager = new YFSEventManager();
        // Fire Shipment Events
        boolean bEventRequired = oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_VALUE_CHANGE");
        if(bEventRequired){
	        YFSShipmentInventoryCostDataBuilder oInvCostData = new YFSShipmentInventoryCostDataBuilder();
	        oInvCostData.buildCostData(oEnv, stUpd);
	        YFCDocument oDoc = oInvCostData.getCostData();
	        cat.debug(oDoc.getString());
	        YFCElement elem1 = oDoc.getDocumentElement();
	        // UnitCost, rounded to six decimals, is set on the root element of the event document
	        // before the event is raised.
	        elem1.setDoubleAttribute("UnitCost", YFCDoubleUtils.roundOff(dUnitCost,6));
	        
	        oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE", "INVENTORY_VALUE_CHANGE", null);
        }	    
	    // Logging
        logInvShipment(oEnv, stUpd);
    }
    
    /**
     * Writes one inventory shipment row from stUpd and stUpd.oInvCost, so the caller must set
     * stUpd.oInvCost first. The order header and line keys are the two audit references, the tran
     * date is the current time, and the costing method is the literal "02".
     */
    private static void logInvShipment(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd){
	    YFS_Inventory_Shipment oInvShipment = YFS_Inventory_Shipment.newInstance(oEnv);
        oInvShipment.setInventory_Item_Key(stUpd.oInv.sInventoryItemKey);
        oInvShipment.setShipnode_Key(stUpd.oInv.sShipNode);
        oInvShipment.setOrder_Header_Key(stUpd.sAuditReference1);
        oInvShipment.setOrder_Line_Key(stUpd.sAuditReference2);
        oInvShipment.setReference_1(stUpd.sAuditReference1);
        oInvShipment.setReference_2(stUpd.sAuditReference2);
        oInvShipment.setAccount_No(stUpd.sAccountNo);
        oInvShipment.setTran_Type(stUpd.oInvCost.tranType);
        oInvShipment.setTran_Date(new YFCDate(true));
        oInvShipment.setTran_Key(stUpd.sTranKey);
        oInvShipment.setCosting_Method("02");
		oInvShipment.setAverage_Cost(stUpd.oInvCost.averageCost);
		// Inventory value is the stored total after the movement, not the change.
		oInvShipment.setInventory_Value(stUpd.oInvCost.inventoryValue);
		// Add unit cost
		// Add costing currency
		oInvShipment.setUnit_Cost(stUpd.oInvCost.unitCost);
		oInvShipment.setCost_Currency(stUpd.oInvCost.costCurrency);
		// PPV 
		oInvShipment.setPurchase_Price_Variance(stUpd.oInvCost.purchasePriceVariance);
		oInvShipment.setQuantity(stUpd.oInvCost.quantity);
		oInvShipment.setPurchase_Price_Variance(stUpd.oInvCost.purchasePriceVariance);
        YFS_Inventory_ShipmentDBHome.getInstance().insert(oEnv, oInvShipment);
    }
    
    /**
     * Writes one inventory receipt row, dated with the database date. Cost currency, average,
     * value, unit cost, tran type, quantity and landed factor group key all come from
     * stUpd.oInvCost, which must be set before the call; the order keys are the two audit
     * references.
     */
    private static void logInvReceipt(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd){
	    YFS_Inventory_Receipt oInvReceipt = YFS_Inventory_Receipt.newInstance(oEnv);
        oInvReceipt.setInventory_Item_Key(stUpd.oInv.sInventoryItemKey);
        oInvReceipt.setShipnode_Key(stUpd.oInv.sShipNode);
        oInvReceipt.setSupply_Reference_Type(stUpd.sSupplyReferenceType);
        oInvReceipt.setSupply_Reference(stUpd.sSupplyReference);
        oInvReceipt.setReference_1(stUpd.sAuditReference1);
        oInvReceipt.setReference_2(stUpd.sAuditReference2);
        oInvReceipt.setCurrency(stUpd.sCurrency);
        oInvReceipt.setCost_Currency(stUpd.oInvCost.costCurrency);
        oInvReceipt.setDate_Received(oEnv.getDBDate());
        oInvReceipt.setCosting_Method("02");
        oInvReceipt.setAverage_Cost(stUpd.oInvCost.averageCost);
        // Inventory value is the running total in the struct at call time, which on the
        // negative-balance paths is the figure before the re-base.
        oInvReceipt.setInventory_Value(stUpd.oInvCost.inventoryValue);
        oInvReceipt.setOrder_Header_Key(stUpd.sAuditReference1);
        oInvReceipt.setOrder_Line_Key(stUpd.sAuditReference2);
        oInvReceipt.setLanded_Cost_Factor_Group_Key(stUpd.oInvCost.sLandedCostFactorGroupKey);
// Add unit cost
		oInvReceipt.setUnit_Cost(stUpd.oInvCost.unitCost);
		oInvReceipt.setTran_Type(stUpd.oInvCost.tranType);
		oInvReceipt.setQuantity(stUpd.oInvCost.quantity);
        YFS_Inventory_ReceiptDBHome.getInstance().insert(oEnv, oInvReceipt);
    }

    /**
     * Returns the node cost row for the inventory item key in stUpd.oInv and the ship node in
     * stUpd.sShipNode; log rows use stUpd.oInv.sShipNode instead. When no row exists, one is
     * inserted at once and given sCostCurrency, which reaches the database on the caller's later
     * update().
     */
    private static YFS_Inventory_Item_Node_Cost getItemNodeCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, String sCostCurrency){
        YFS_Inventory_Item_Node_Cost oItemNodeCost = null;
        String sInvItemKey = stUpd.oInv.sInventoryItemKey;
        String sShipNode = stUpd.sShipNode;
        PLTQueryBuilder bldr = getInventoryItemNodeCostWC(sInvItemKey, sShipNode);
        oItemNodeCost = YFS_Inventory_Item_Node_CostDBHome.getInstance().selectWithWhere(oEnv, bldr, true, true);
        if(oItemNodeCost == null){
        	// An existing row keeps its stored cost currency; only a newly created row takes
        	// sCostCurrency.
        	oItemNodeCost = createItemNodeCost(oEnv, sInvItemKey, sShipNode);
        	oItemNodeCost.setCost_Currency(sCostCurrency);
        }
        return oItemNodeCost;
    }
    
    /**
     * Builds the node cost lookup by equality on INVENTORY_ITEM_KEY and SHIPNODE_KEY.
     * getItemNodeCost and getKitItemStdCost both use it, and being protected it is also visible to
     * the package and to subclasses.
     */
    protected static PLTQueryBuilder getInventoryItemNodeCostWC(String sInvItemKey, String sShipNode){
        StringBuffer sSqlStmt = new StringBuffer();
        sSqlStmt.append(" WHERE INVENTORY_ITEM_KEY='" + sInvItemKey + "'");
        sSqlStmt.append(" AND SHIPNODE_KEY='" + sShipNode + "'");
        PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_Item_Node_CostDBHome.getInstance());
        bldr.appendWHERE().appendString("INVENTORY_ITEM_KEY", "=", sInvItemKey);
        bldr.appendAND().appendString("SHIPNODE_KEY", "=", sShipNode);
        return bldr;
    }
    
    /**
     * Inserts the row immediately with only its two keys set; callers then set currency and
     * figures on the same object and persist them with update().
     */
    private static YFS_Inventory_Item_Node_Cost createItemNodeCost(YFSContext oEnv, String sInvItemKey, String sShipNode) {
        YFS_Inventory_Item_Node_Cost oItemNodeCost = YFS_Inventory_Item_Node_Cost.newInstance(oEnv);
        oItemNodeCost.setInventory_Item_Key(sInvItemKey);
        oItemNodeCost.setShipnode_Key(sShipNode);
        oItemNodeCost.insert();
        return oItemNodeCost;
    }
 
}
