/*
 * Keeps a running inventory value, quantity and average cost for each inventory item at each ship
 * node as stock is received, shipped, adjusted, returned or built by a work order.
 * processInventoryCost picks a transaction type and a handler from the cost type and the
 * transaction code. Each handler loads the cost row through getItemNodeCost, values the quantity
 * change, and converts that value into the organization's currency with applyCurrencyConversion.
 * It then writes the row directly or through the mass-adjust driver. Each handler also fills
 * stUpd.oInvCost, which the optional event builders and the receipt or shipment log rows read, so
 * it must be set before those steps run.
 */
package com.pelmevel.inv.business.inventory.costing;

import com.pelmevel.inv.business.inventory.INVMassAdjustInventoryDriver;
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
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFS_INVENTORY_COST_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCCurrencyUtils;
import com.pelmevel.ycp.business.cache.YSCRuleCacheManager;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfc.util.YFCLocale;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.util.List;

/**
 * The class YFSInventoryCostManager is responsible for updating inventory value when the inventory quantity is adjusted
 */
public class YFSInventoryCostManager implements YFSAPILiterals, YFSConsts, YFSTransactionEvents {

    /**
     * Cost type codes that processInventoryCost compares against sCostType to choose a handler. A
     * value that matches none of them leaves the cost row and the log tables untouched.
     */
    public static final String YFS_INVENTORY_COST_TYPE_RECEIPT = "R";
    public static final String YFS_INVENTORY_COST_TYPE_ADJUSTMENT = "A";
    public static final String YFS_INVENTORY_COST_TYPE_RETURN = "T";
    public static final String YFS_INVENTORY_COST_TYPE_SHIPMENT = "S";

    /**
     * Shared logger that traces each intermediate amount and each built event document at debug
     * level.
     */
    private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryCostManager.class);
    /**
     * One currency helper shared by every call; only applyCurrencyConversion uses it.
     */
    private static YFCCurrencyUtils oCurrencyUtil = new YFCCurrencyUtils();

    /**
     * This method is invoked to process standard cost method during update inventoy API call.
     * the type determines which call to make to get the appropriate formula to value the inventory
     *
     * @param oEnv
     * @param stUpd
     * @param sEnterpriseKey
     * @param sCostType
     *
     */
    public static void processInventoryCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd,
                                            String sEnterpriseKey, String sCostType, YFCDataBuf bufKeydata,
                                            boolean bReduce) {

        // A fresh cost struct is made on every call. The handlers fill it and attach it as
        // stUpd.oInvCost, so no values carry over from an earlier update.
        YFS_INVENTORY_COST_STRUCT oInvCost = new YFS_INVENTORY_COST_STRUCT();

        // Get the inventory currency from the inventory organization
        YFCLocale locale = YFCLocale.getYFCLocale(
                stUpd.oInv.oInventoryOrganization.getLocale_Code());
        // Amounts on the cost row are kept in this currency, taken from the inventory
        // organization's locale. applyCurrencyConversion converts into it, and getItemNodeCost
        // stamps it on rows it creates.
        oInvCost.costCurrency = locale.getCurrency();

        // A receipt with transaction code ADJ is valued at the current average cost, like an
        // adjustment. Any other receipt is a purchase receipt, valued from the order line or from
        // the supplied unit cost. bReduce is not passed to the purchase path, so a purchase
        // receipt always adds stUpd.dQuantity.
        if (YFCCommon.equals(sCostType, YFS_INVENTORY_COST_TYPE_RECEIPT)) {
            if (!YFCCommon.isVoid(stUpd.sTranCode) && YFCCommon.equals(stUpd.sTranCode, "ADJ")) {
                oInvCost.tranType = "ADJUSTMENT";
                processAdjReceiptCost(oEnv, stUpd, oInvCost, sEnterpriseKey, bufKeydata, bReduce);
            } else {
                oInvCost.tranType = "RECEIPT";
                processPOReceiptCost(oEnv, stUpd, oInvCost, sEnterpriseKey, bufKeydata);
            }
        }
        // The receipt and shipment checks are separate ifs, while adjustment and return form one
        // if/else chain. Because the four codes differ, at most one handler runs for a given
        // sCostType.
        if (YFCCommon.equals(sCostType, YFS_INVENTORY_COST_TYPE_SHIPMENT)) {
            oInvCost.tranType = "SHIPMENT";
            processShipmentCost(oEnv, stUpd, oInvCost, sEnterpriseKey, bufKeydata, bReduce);
        }
        if (YFCCommon.equals(sCostType, YFS_INVENTORY_COST_TYPE_ADJUSTMENT)) {
            // KITD marks a kit transaction. An item with kit code PK is costed as a work order
            // build from its components, and any other kit item is valued at average cost like an
            // adjustment. Both carry the WIP transaction type into the log rows.
            if (!YFCCommon.isVoid(stUpd.sTranCode) && YFCCommon.equals(stUpd.sTranCode, "KITD")) {
                oInvCost.tranType = "WIP";
                if (YFCCommon.equals(stUpd.oInv.oItem.getKit_Code(), "PK")) {   // Work Order Creation
                    processWOCreateCost(oEnv, stUpd, oInvCost, sEnterpriseKey, bufKeydata, bReduce);
                } else {  // else disassembly - treat it like an adjustment
                    processAdjustmentCost(oEnv, stUpd, oInvCost, sEnterpriseKey, bufKeydata, bReduce);
                }
            } else {
                oInvCost.tranType = "ADJUSTMENT";
                processAdjustmentCost(oEnv, stUpd, oInvCost, sEnterpriseKey, bufKeydata, bReduce);
            }
        } else if (YFCCommon.equals(sCostType, YFS_INVENTORY_COST_TYPE_RETURN)) {
            oInvCost.tranType = "RETURN";
            processReturnReceiptCost(oEnv, stUpd, oInvCost, sEnterpriseKey, bufKeydata, bReduce);
        }
    }

    /**
     * Converts an amount into the inventory currency. The source currency is the order's currency
     * when an order with a currency is given, otherwise stUpd.sCurrency. Conversion happens only
     * when both currencies are set and differ, at the database date for the given enterprise.
     * Otherwise the amount comes back unchanged. Example: 100 with a source currency equal to the
     * inventory currency returns 100 and no rate is looked up.
     */
    private static double applyCurrencyConversion(YFSContext oEnv, YFS_Order_Header oOrder, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_INVENTORY_COST_STRUCT oInvCost, String sEnterpriseKey, double dInvValueToAdjust) {
        String sFromCurrency = "";
        if (oOrder != null && !YFCCommon.isVoid(oOrder.getCurrency())) {
            sFromCurrency = oOrder.getCurrency();
        } else if (!YFCCommon.isVoid(stUpd.sCurrency)) {
            sFromCurrency = stUpd.sCurrency;
        }
        String sToCurrency = oInvCost.costCurrency;
        cat.debug("stUpd.dQuantity before currency conversion: " + dInvValueToAdjust);
        if (!YFCCommon.isVoid(sFromCurrency) && !YFCCommon.isVoid(sToCurrency) && !YFCCommon.equals(sFromCurrency, sToCurrency)) {
            dInvValueToAdjust = oCurrencyUtil.convertCurrency(oEnv, sFromCurrency, sToCurrency, oEnv.getDBDate(), dInvValueToAdjust,
                    sEnterpriseKey);
        }
        cat.debug("stUpd.dQuantity after currency conversion: " + dInvValueToAdjust);
        return dInvValueToAdjust;
    }

    /**
     * Values an adjustment at the node's average cost. For a reduction dQty is negative, so the
     * value change is negative. Example: 10 units worth 100 reduced by 3 gives dQty -3, average 10
     * and a change of -30, leaving 7 units worth 70 at average 10. A reduction is logged as a
     * shipment row and an increase as a receipt row.
     */
    private static void processAdjustmentCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd,
                                              YFS_INVENTORY_COST_STRUCT oInvCost, String sEnterpriseKey, YFCDataBuf bufKeyData, boolean bReduce) {
        cat.beginTimer("processAdjustmentCost");

        // Cached or newly created cost row for this item and node. A new row is inserted later by
        // updateItemNodeCost because isNewRecord is true.
        YFS_Inventory_Item_Node_Cost oItemNodeCost = getItemNodeCost(oEnv, stUpd, oInvCost.costCurrency);

        // The order header named by audit reference 1 is used only to pick the source currency for
        // conversion, and it may be null.
        YFS_Order_Header oOrder = OMPFactory.getInstance().getOrderHeader(oEnv,
                stUpd.sAuditReference1, null, null, null, "NO_WAIT");

        double dQty = (bReduce) ? -1 * stUpd.dQuantity : stUpd.dQuantity;
        double dNewValue;
        double dAverageCost;

        YFCDataBuf ruleBuf = new YFCDataBuf();
        ruleBuf.append("EnterpriseCode", sEnterpriseKey);

        String sAllowAvgCostSync =
                YSCRuleCacheManager.getInstance().getRuleValue(oEnv, ruleBuf, "INVENTORY", "ALLOW_AVG_COST_INV_VALUE_SYNCH");

        boolean bAllowAvgCostSync = false;
        // When the enterprise rule ALLOW_AVG_COST_INV_VALUE_SYNCH is Y and the caller supplied an
        // average cost (any value but -1.0), that cost is used as it is. Otherwise the running
        // average of value over quantity is used, with the stored average as the fallback when the
        // quantity is zero.
        bAllowAvgCostSync = ((YFCCommon.equals(sAllowAvgCostSync, "Y") && stUpd.dAverageCost != -1.0))
                ? true : false;

        dAverageCost = (bAllowAvgCostSync) ? stUpd.dAverageCost : oItemNodeCost.getAverage_Cost();
        // A zero on-hand quantity would make the division meaningless, so the stored average cost
        // stands in that case.
        if (!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0) && !bAllowAvgCostSync) {
            dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();
        }
        dNewValue = dQty * dAverageCost;

        dNewValue = applyCurrencyConversion(oEnv, oOrder, stUpd, oInvCost, sEnterpriseKey, dNewValue);

        // Value is updated before quantity, and the average is then recomputed from the new
        // totals. When the new quantity is exactly zero, the average used for valuation is kept
        // rather than dividing by zero.
        oItemNodeCost.setInventory_Value(oItemNodeCost.getInventory_Value() + dNewValue);
        oItemNodeCost.setQuantity(oItemNodeCost.getQuantity() + dQty);
        if (!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
            dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();
        }

        // set information so that it can be saved as part of
        // receipt/shipment table
        oItemNodeCost.setAverage_Cost(dAverageCost);
        // These results feed the event document and the log row. stUpd.dAverageCost is written
        // back so the caller sees the average that was applied. quantity holds the unsigned
        // stUpd.dQuantity, while the row itself took the signed dQty.
        oInvCost.changeInInvValue = dNewValue;
        oInvCost.averageCost = dAverageCost;
        oInvCost.inventoryValue = oItemNodeCost.getInventory_Value();
        oInvCost.quantity = stUpd.dQuantity;
        stUpd.oInvCost = oInvCost;
        stUpd.dAverageCost = dAverageCost;

        // update the average cost
        updateItemNodeCost(oEnv, oItemNodeCost);

        // determine if event to be raised and raise it
        YFSEventManager oEventManager = new YFSEventManager();
        // The adjustment event document is built only when isRaiseEventReqd reports that
        // INVENTORY_VALUE_CHANGE is needed, so no builder work is done otherwise.
        boolean bEventRequired =
                oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_VALUE_CHANGE");
        if (bEventRequired) {
            // build event list
            YFSAdjustmentInventoryCostDataBuilder oInvCostData = new YFSAdjustmentInventoryCostDataBuilder();
            oInvCostData.buildCostData(oEnv, stUpd);
            // log event invocation
            YFCDocument oDoc = oInvCostData.getCostData();
            cat.debug(oDoc.getString());

            oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE",
                    "INVENTORY_VALUE_CHANGE", null);
        }

        // log shipment or receipt transaction
        if (bReduce) {
            // Reductions are logged to the shipment table and increases to the receipt table. Both
            // loggers read the stUpd.oInvCost set above.
            logInvShipment(oEnv, stUpd);
        } else {
            logInvReceipt(oEnv, stUpd);
        }

        cat.endTimer("processAdjustmentCost");

    }

    /**
     * Adds up the cost of every kit line of the item for dQty builds by summing getKitItemStdCost.
     * An item with an empty kit line list costs 0. The negative work order path passes 1.0 to get
     * a per-unit figure, and the positive path passes the whole build quantity.
     */
    private static double getComponentStandardCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_Item oItem, double dQty) {
        double dStdCost = 0.0;
        List lstKitLines = oItem.getKit_ItemList();

        for (int i = 0; i < lstKitLines.size(); i++) {
            YFS_Kit_Item oKitItem = (YFS_Kit_Item) lstKitLines.get(i);
            dStdCost += getKitItemStdCost(oEnv, oKitItem, stUpd, dQty);
            cat.debug("getComponentStandardCost-dStdCost [" + dStdCost + "]");
        }
        cat.debug("getComponentStandardCost-Final dStdCost [" + dStdCost + "]");
        return dStdCost;
    }

    /**
     * Costs one kit component. It looks up the component item and its inventory item in the
     * inventory organization, then reads that component's cost row at the same ship node. It takes
     * the component's average cost (value over quantity, or the stored average when the quantity
     * is zero) and multiplies it by the kit quantity and dQty. Example: average 2.5, kit quantity
     * 4 and dQty 3 give 30. A missing inventory item or cost row yields 0.
     */
    private static double getKitItemStdCost(YFSContext oEnv, YFS_Kit_Item oKitItem, YFS_INVENTORY_UPDATE_STRUCT stUpd,
                                            double dQty) {
        double dStdCost = 0.0;
        String sEnterprise = stUpd.oInv.oInventoryOrganization.getPrimary_Enterprise_Key();
        YFS_Item oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, sEnterprise,
                oKitItem.getItemID(), null, oKitItem.getUom());

        YFS_Inventory_Item oInvItem = YFSAvailabilityManagerImpl.getInstance().readInventoryItem(oEnv,
                stUpd.oInv.oInventoryOrganization.getOrganization_Code(), oItem.getItem_Id(), oItem.getUom(),
                oItem.getDefault_Product_Class());
        if (oInvItem != null) {
            YFS_Inventory_Item_Node_Cost oItemNodeCost = null;
            String sInvItemKey = oInvItem.getInventory_Item_Key();
            String sShipNode = stUpd.sShipNode;

            // The component's cost row is read from the database by item key and node, not from
            // the cache that getItemNodeCost uses.
            PLTQueryBuilder bldr = getInventoryItemNodeCostWC(sInvItemKey, sShipNode);
            oItemNodeCost = YFS_Inventory_Item_Node_CostDBHome.getInstance().selectWithWhere(oEnv, bldr, true, true);

            if (oItemNodeCost != null) {
                double dAverageCost = oItemNodeCost.getAverage_Cost();
                if (!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
                    dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();
                }
                dStdCost = dAverageCost;
            }
        }
        cat.debug("dStdCost [" + dStdCost + "]");
        dStdCost = dStdCost * oKitItem.getKit_Quantity() * dQty;
        cat.debug("dStdCost [" + dStdCost + "]");
        return dStdCost;
    }

    /**
     * Routes the build of a PK kit by the sign of the node's current quantity: a negative balance
     * needs the write-off handling of the negative path, while zero or positive uses plain
     * averaging. Any other kit code is valued as an adjustment.
     */
    private static void processWOCreateCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd,
                                            YFS_INVENTORY_COST_STRUCT oInvCost, String sEnterpriseKey, YFCDataBuf bufKeyData, boolean bReduce) {
        YFS_Item oItem = stUpd.oInv.oItem;
        if (YFCCommon.equals(oItem.getKit_Code(), "PK")) {   // WO Create
            double dQty = (bReduce) ? -1 * stUpd.dQuantity : stUpd.dQuantity;
            cat.debug("dQty [" + dQty + "]");
            YFS_Inventory_Item_Node_Cost oItemNodeCost = getItemNodeCost(oEnv, stUpd, oInvCost.costCurrency);

            boolean bHandleNegativeBalance = false;
            // Only a strictly negative quantity takes the negative path; a quantity of exactly
            // zero goes to the positive path.
            if (oItemNodeCost.getQuantity() < 0.0) {
                bHandleNegativeBalance = true;
            }
            if (bHandleNegativeBalance) {
                processWOReceiptCostNegative(oEnv, stUpd, oInvCost, oItemNodeCost, sEnterpriseKey, bufKeyData, bReduce);
            } else {
                processWOReceiptCostPositive(oEnv, stUpd, oInvCost, oItemNodeCost, sEnterpriseKey, bufKeyData, bReduce);
            }
        } else {  // Disassembly - treat this as an Adjustment
            processAdjustmentCost(oEnv, stUpd, oInvCost, sEnterpriseKey, bufKeyData, bReduce);
        }

    }

    /**
     * This is a work order receipt case where we have a negative balance.  Handle the 0 crossover and final valuation
     *
     * @param oEnv
     * @param stUpd
     * @param oInvCost
     * @param sEnterpriseKey
     * @param bufKeyData
     * @param bReduce
     */
    private static void processWOReceiptCostNegative(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd,
                                                     YFS_INVENTORY_COST_STRUCT oInvCost, YFS_Inventory_Item_Node_Cost oItemNodeCost, String sEnterpriseKey,
                                                     YFCDataBuf bufKeyData, boolean bReduce) {

        YFS_Order_Header oOrder = OMPFactory.getInstance().getOrderHeader(oEnv,
                stUpd.sAuditReference1, null, null, null, "NO_WAIT");

        YFS_Item oItem = stUpd.oInv.oItem;

        //  Update the item node cost with quantity being added/subtracted
        double dQty = (bReduce) ? -1 * stUpd.dQuantity : stUpd.dQuantity;
        cat.debug("dQty [" + dQty + "]");

        // The value before this build is kept so that the write-off can be measured against it
        // after the balance is revalued.
        double dOldInvValue = oItemNodeCost.getInventory_Value();
        cat.debug("dOldInvValue [" + dOldInvValue + "]");

        // Components are costed for one unit, so dTotalCost below is a per-unit build cost and not
        // a batch total.
        double dCompStandardCost = getComponentStandardCost(oEnv, stUpd, oItem, 1.0);
        cat.debug("dCompStandardCost [" + dCompStandardCost + "]");

        double dNewValue;
        YFS_Cost_Factor_Group oCFG = null;
        YFSCostFactorManager oCFManager = new YFSCostFactorManager();
        // WIP cost factors are applied to the per-unit component cost, with quantity 1.0 and dQty
        // passed through. The returned amount is then added to the component cost to give the full
        // per-unit build cost.
        double dTotalCost = oCFManager.applyCostFactorsOnPrice(oEnv, oItem,
                oItem.getOrganization_Code(), dCompStandardCost, "WIP", oItem.getPrimary_Supplier(), 1.0, oInvCost, dQty);
        cat.debug("dTotalCost [" + dTotalCost + "]");

        // Add the component standard cost to dTotalCost
        dTotalCost += dCompStandardCost;
        cat.debug("dTotalCost [" + dTotalCost + "]");

        // The dNewValue is the difference to be added to the current quantity's value
        dNewValue = dTotalCost * dQty;
        cat.debug("dNewValue [" + dNewValue + "]");

        // The build adds dQty units at the full per-unit cost, converted into the inventory
        // currency before it is added to the row.
        dNewValue = applyCurrencyConversion(oEnv, oOrder, stUpd, oInvCost, sEnterpriseKey, dNewValue);


        // update new inventory value
        oItemNodeCost.setInventory_Value(oItemNodeCost.getInventory_Value() + dNewValue);
        // update quantity
        oItemNodeCost.setQuantity(oItemNodeCost.getQuantity() + dQty);
        cat.debug("oItemNodeCost.getQuantity() [" + oItemNodeCost.getQuantity() + "]");
        // compute the unit cost

        oItemNodeCost.setAverage_Cost(dTotalCost);
        cat.debug("Average Cost [" + dTotalCost + "]");


        // When the enterprise bases cost on the average, the unit cost becomes the per-unit build
        // cost plus the STANDARD cost factors applied to it. The STANDARD factor group key, when
        // one is found, is recorded on the struct.
        if (YFSCostingRules.getInstance().isBaseCostIsAverage(oEnv, sEnterpriseKey)) {
            double dNewStdCost = oCFManager.applyCostFactorsOnPrice(oEnv,
                    oItem, sEnterpriseKey, dTotalCost, "STANDARD", oItem.getPrimary_Supplier(), dQty);

            oCFG = oCFManager.fetchCostFactorGroup(oEnv, oItem, sEnterpriseKey,
                    oItem.getPrimary_Supplier(), "STANDARD");
            if (oCFG != null) {
                oInvCost.sStandardCostFactorGroupKey = oCFG.getCost_Factor_Group_Key();
            }
            oItemNodeCost.setUnit_Cost(dTotalCost + dNewStdCost);
        }

        // The struct reports the per-unit build cost as the average. inventoryValue is still the
        // simple sum of the old value and the build value at this point, before revaluation.
        oInvCost.changeInInvValue = dNewValue;
        oInvCost.averageCost = dTotalCost;
        oInvCost.inventoryValue = oItemNodeCost.getInventory_Value();
        oInvCost.quantity = stUpd.dQuantity;
        stUpd.oInvCost = oInvCost;

        // The row is written here so that it holds the summed value. It is written again at the
        // end, after revaluation.
        INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);
        if (!massInvDriver.isEnabled()) {
            oItemNodeCost.update();  // Update so new data
        } else {
            massInvDriver.updateInventoryItemNodeCost(oEnv, oItemNodeCost);
        }

        // determine if event to be raised and raise it
        YFSEventManager oEventManager = new YFSEventManager();
        // This event carries the build through the work order builder under the
        // INVENTORY_COST_CHANGE event id.
        boolean bEventRequired =
                oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_COST_CHANGE");
        if (bEventRequired) {
            // build event list
            YFSWOCreateInventoryCostDataBuilder oInvCostData = new YFSWOCreateInventoryCostDataBuilder();
            oInvCostData.buildCostData(oEnv, stUpd);
            // log event invocation
            YFCDocument oDoc = oInvCostData.getCostData();
            cat.debug(oDoc.getString());

            oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE",
                    "INVENTORY_COST_CHANGE", null);
        }


        // log receipt transaction
        logInvReceipt(oEnv, stUpd);


        // The whole new balance is revalued at the per-unit build cost, so after crossing zero the
        // value matches quantity times the current cost.
        double dNewInvValue = oItemNodeCost.getQuantity() * dTotalCost;
        cat.debug("dNewInvValue [" + dNewInvValue + "]");

        dNewInvValue = applyCurrencyConversion(oEnv, oOrder, stUpd, oInvCost, sEnterpriseKey, dNewInvValue);

        // Write-off is the summed value minus the revalued one. Example: -4 units worth -40,
        // building 10 at 12 each, gives a summed value of -40 + 120 = 80 over 6 units. The
        // revalued amount is 6 x 12 = 72, so the write-off is 8, assuming no currency change.
        double dWriteOffAmt = (dOldInvValue + dNewValue) - dNewInvValue;
        cat.debug("dWriteOffAmt [" + dWriteOffAmt + "]");

        // Row and struct now carry the revalued balance, so that value over quantity equals the
        // new average.
        oItemNodeCost.setInventory_Value(dNewInvValue);
        oInvCost.inventoryValue = oItemNodeCost.getInventory_Value();

        // Only a non-zero write-off raises the write-off event and adds a WRITEOFF receipt row.
        // That row stores the write-off as its inventory value, together with the build's
        // quantity, average and unit cost.
        if (!YFCDoubleUtils.equals(dWriteOffAmt, 0.0)) {
            // determine if event to be raised and raise it
            bEventRequired =
                    oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_COST_WRITEOFF");
            if (bEventRequired) {
                // build event list
                YFSInventoryWriteOffDataBuilder oInvCostData = new YFSInventoryWriteOffDataBuilder();
                oInvCostData.buildCostData(oEnv, stUpd, dWriteOffAmt);
                // log event invocation
                YFCDocument oDoc = oInvCostData.getCostData();
                cat.debug(oDoc.getString());

                oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE",
                        "INVENTORY_COST_WRITEOFF", null);
            }
            // Update the Inventory log table with the neagtive balance adjustment
            YFS_Inventory_Receipt oInvReceipt = YFS_Inventory_Receipt.newInstance(oEnv);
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
            // The write-off row goes straight to the receipt table unless the mass-adjust driver
            // is enabled, in which case the driver takes it.
            if (!massInvDriver.isEnabled()) {
                YFS_Inventory_ReceiptDBHome.getInstance().insert(oEnv, oInvReceipt);
            } else {
                massInvDriver.insertInventoryReceipt(oEnv, oInvReceipt);
            }
        }
        // Second write of the row, now holding the revalued inventory value.
        if (!massInvDriver.isEnabled()) {
            oItemNodeCost.update();  // Update so new data
        } else {
            massInvDriver.updateInventoryItemNodeCost(oEnv, oItemNodeCost);
        }

    }

    /**
     * Values a work order build when the balance is not negative by adding the total build cost to
     * the existing value and re-averaging. Example: 0 units worth 0, building 5 with components
     * costing 40 in total and WIP factors of 10, gives a total of 50, a value of 50, a quantity of
     * 5 and an average of 10.
     */
    private static void processWOReceiptCostPositive(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd,
                                                     YFS_INVENTORY_COST_STRUCT oInvCost, YFS_Inventory_Item_Node_Cost oItemNodeCost, String sEnterpriseKey,
                                                     YFCDataBuf bufKeyData, boolean bReduce) {

        YFS_Order_Header oOrder = OMPFactory.getInstance().getOrderHeader(oEnv,
                stUpd.sAuditReference1, null, null, null, "NO_WAIT");

        YFS_Item oItem = stUpd.oInv.oItem;

        //  Update the item node cost with quantity being added/subtracted
        double dQty = (bReduce) ? -1 * stUpd.dQuantity : stUpd.dQuantity;
        cat.debug("dQty [" + dQty + "]");

        // Unlike the negative path, components are costed for the whole quantity, so dTotalCost is
        // a batch total.
        double dCompStandardCost = getComponentStandardCost(oEnv, stUpd, oItem, dQty);
        cat.debug("dCompStandardCost [" + dCompStandardCost + "]");

        YFS_Cost_Factor_Group oCFG = null;
        YFSCostFactorManager oCFManager = new YFSCostFactorManager();
        double dTotalCost = oCFManager.applyCostFactorsOnPrice(oEnv, oItem,
                oItem.getOrganization_Code(), dCompStandardCost, "WIP", oItem.getPrimary_Supplier(), dQty, oInvCost);
        cat.debug("dTotalCost [" + dTotalCost + "]");

        // Add the component standard cost to dTotalCost
        dTotalCost += dCompStandardCost;
        // Only the build cost is converted below; the existing row value is already in the
        // inventory currency.
        cat.debug("dTotalCost [" + dTotalCost + "]");

        // The dNewValue is the current value plus the total cost
        double dNewValue = oItemNodeCost.getInventory_Value()
                + applyCurrencyConversion(oEnv, oOrder, stUpd, oInvCost, sEnterpriseKey, dTotalCost);
        cat.debug("dNewValue [" + dNewValue + "]");

        // update new inventory value
        oItemNodeCost.setInventory_Value(dNewValue);
        // update quantity
        oItemNodeCost.setQuantity(oItemNodeCost.getQuantity() + dQty);
        cat.debug("oItemNodeCost.getQuantity() [" + oItemNodeCost.getQuantity() + "]");
        // compute the unit cost
        double dAverageCost = oItemNodeCost.getAverage_Cost();
        // A zero quantity after the build keeps the stored average rather than dividing by zero.
        if (!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
            dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();
        }
        double dNewCost = dAverageCost;
        oItemNodeCost.setAverage_Cost(dNewCost);
        cat.debug("dNewCost [" + dNewCost + "]");

        // With the average as base cost, the unit cost is the new average plus the STANDARD cost
        // factors applied to that average.
        if (YFSCostingRules.getInstance().isBaseCostIsAverage(oEnv, sEnterpriseKey)) {
            double dNewStdCost = oCFManager.applyCostFactorsOnPrice(oEnv,
                    oItem, sEnterpriseKey, dNewCost, "STANDARD", oItem.getPrimary_Supplier(), dQty);

            oCFG = oCFManager.fetchCostFactorGroup(oEnv, oItem, sEnterpriseKey,
                    oItem.getPrimary_Supplier(), "STANDARD");
            if (oCFG != null) {
                oInvCost.sStandardCostFactorGroupKey = oCFG.getCost_Factor_Group_Key();
            }
            oItemNodeCost.setUnit_Cost(dNewCost + dNewStdCost);
        }

        // changeInInvValue carries the batch build cost as computed above, while inventoryValue is
        // the updated row value.
        oInvCost.changeInInvValue = dTotalCost;
        oInvCost.averageCost = dAverageCost;
        oInvCost.inventoryValue = oItemNodeCost.getInventory_Value();
        oInvCost.quantity = stUpd.dQuantity;
        stUpd.oInvCost = oInvCost;

        // A row created by getItemNodeCost is new and is inserted, and an existing row is updated.
        // With the mass-adjust driver enabled, the driver's update call receives the row in either
        // case.
        INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);
        if (!massInvDriver.isEnabled()) {
            if (oItemNodeCost.isNewRecord()) {
                oItemNodeCost.insert();
            } else {
                oItemNodeCost.update();  // Update so new data
            }
        } else {
            massInvDriver.updateInventoryItemNodeCost(oEnv, oItemNodeCost);
        }

        // determine if event to be raised and raise it
        YFSEventManager oEventManager = new YFSEventManager();
        // Raised under INVENTORY_COST_CHANGE with the work order builder, the same as on the
        // negative path.
        boolean bEventRequired =
                oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_COST_CHANGE");
        if (bEventRequired) {
            // build event list
            YFSWOCreateInventoryCostDataBuilder oInvCostData = new YFSWOCreateInventoryCostDataBuilder();
            oInvCostData.buildCostData(oEnv, stUpd);
            // log event invocation
            YFCDocument oDoc = oInvCostData.getCostData();
            cat.debug(oDoc.getString());

            oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE",
                    "INVENTORY_COST_CHANGE", null);
        }


        // log receipt transaction
        logInvReceipt(oEnv, stUpd);
    }


    /**
     * Updates the cost information in the YFS_INVENTORY_ITEM_NODE_COST table for an adjustment receipt. The quantity
     * is valued at the current average cost and the average cost is recalculated as inventory value / quantity.
     *
     * @param oEnv
     * @param stUpd
     * @param oInvCost
     * @param sEnterpriseKey
     * @param bufKeyData
     */
    private static void processAdjReceiptCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd,
                                               YFS_INVENTORY_COST_STRUCT oInvCost, String sEnterpriseKey, YFCDataBuf bufKeyData, boolean bReduce) {

        YFS_Inventory_Item_Node_Cost oItemNodeCost = getItemNodeCost(oEnv, stUpd, oInvCost.costCurrency);

        YFS_Item oItem = stUpd.oInv.oItem;

        // The order from audit reference 1 only supplies the source currency for conversion.
        YFS_Order_Header oOrder = OMPFactory.getInstance().getOrderHeader(oEnv,
                stUpd.sAuditReference1, null, null, null, "NO_WAIT");

        double dNewValue;
        double dAverageCost;

        // bReduce flips the sign, so an ADJ receipt with bReduce set lowers both quantity and
        // value at the average cost.
        double dQty = (bReduce) ? -1 * stUpd.dQuantity : stUpd.dQuantity;

        // The current average is value over quantity, or the stored average when the quantity is
        // zero. Example: 20 units worth 300 give 15, and receiving 4 adds 60, reaching 24 units
        // worth 360 at 15.
        dAverageCost = oItemNodeCost.getAverage_Cost();
        if (!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
            dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();
        }

        dNewValue = dQty * dAverageCost;

        dNewValue = applyCurrencyConversion(oEnv, oOrder, stUpd, oInvCost, sEnterpriseKey, dNewValue);


        oItemNodeCost.setInventory_Value(oItemNodeCost.getInventory_Value() + dNewValue);
        oItemNodeCost.setQuantity(oItemNodeCost.getQuantity() + dQty);
        // When the new quantity is zero, the pre-receipt average is kept and stored.
        if (!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
            dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();
        }

        oItemNodeCost.setAverage_Cost(dAverageCost);
        oInvCost.changeInInvValue = dNewValue;
        oInvCost.inventoryValue = oItemNodeCost.getInventory_Value();
        oInvCost.quantity = stUpd.dQuantity;
        oInvCost.averageCost = dAverageCost;
        stUpd.oInvCost = oInvCost;

        // New rows are inserted and existing ones updated, unless the mass-adjust driver is
        // enabled, in which case its update call is used.
        INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);
        if (!massInvDriver.isEnabled()) {
            // Like the PO and return paths, inserts a row that does not exist yet.
            if (oItemNodeCost.isNewRecord()) {
                oItemNodeCost.insert();
            } else {
                oItemNodeCost.update();  // Update so new data
            }
        } else {
            massInvDriver.updateInventoryItemNodeCost(oEnv, oItemNodeCost);
        }

        // determine if event to be raised and raise it
        YFSEventManager oEventManager = new YFSEventManager();
        // This path raises INVENTORY_VALUE_CHANGE using the purchase receipt builder, while the
        // purchase paths raise INVENTORY_COST_CHANGE.
        boolean bEventRequired =
                oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_VALUE_CHANGE");
        if (bEventRequired) {
            // build event list
            YFSPOReceiptInventoryCostDataBuilder oInvCostData = new YFSPOReceiptInventoryCostDataBuilder();
            oInvCostData.buildCostData(oEnv, stUpd);
            // log event invocation
            YFCDocument oDoc = oInvCostData.getCostData();
            cat.debug(oDoc.getString());

            oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE",
                    "INVENTORY_VALUE_CHANGE", null);
        }

        // log receipt transaction
        logInvReceipt(oEnv, stUpd);

    }

    /**
     * Updates the cost information in the YFS_INVENTORY_ITEM_NODE_COST table for a PO receipt when the current
     * balance is not negative. new average cost = [current inventory value + received value including landed cost
     * factors] / quantity
     *
     * @param oEnv
     * @param stUpd
     * @param oInvCost
     * @param oItemNodeCost
     * @param sEnterpriseKey
     * @param bufKeyData
     */
    private static void processPOReceiptCostPositive(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd,
                                                     YFS_INVENTORY_COST_STRUCT oInvCost, YFS_Inventory_Item_Node_Cost oItemNodeCost, String sEnterpriseKey,
                                                     YFCDataBuf bufKeyData) {

        // The purchase order line is named by audit reference 2. It is required except for
        // transaction code PRMS, which values the receipt from stUpd.dUnitCost instead. A missing
        // line otherwise fails with YFS10009.
        YFS_Order_Line oLine = YFS_Order_LineDBHome.getInstance().selectWithPK(oEnv, stUpd.sAuditReference2);

        if ((oLine == null) && (!YFCCommon.equals(stUpd.sTranCode, "PRMS"))) {
            // Order line key: "+stUpd.sAuditReference2+" is invalid
            YFCException yex = new YFCException("YFS10009");
            yex.setAttribute("OrderLineKey", stUpd.sAuditReference2);
            throw yex;
        }

        YFS_Item oItem = stUpd.oInv.oItem;

        //  Update the item node cost with quantity being added/subtracted
        double dQty = stUpd.dQuantity;
        cat.debug("dQty [" + dQty + "]");

        if (!YFCCommon.equals(stUpd.sTranCode, "PRMS")) {
            cat.debug("oLine.getUnit_Price() [" + oLine.getUnit_Price() + "]");
        }

        // dInv is the difference to be added to the current quantity's value
        double dInvValueToAdjust = 0.0;
        // The base value is quantity times price for the whole receipt. Example: 5 units at 12
        // give 60.
        if (YFCCommon.equals(stUpd.sTranCode, "PRMS")) {
            dInvValueToAdjust = dQty * stUpd.dUnitCost;
        } else {
            dInvValueToAdjust = dQty * oLine.getUnit_Price();
        }
        cat.debug("dInvValueToAdjust [" + dInvValueToAdjust + "]");


        YFS_Cost_Factor_Group oCFG = null;
        YFSCostFactorManager oCFManager = new YFSCostFactorManager();
        double dComputedCost = 0.0;
        // LANDED cost factors are applied to the base value. For PRMS the inventory organization
        // serves as both enterprise and seller; otherwise the order's seller enterprise and seller
        // code are used. The returned amount is added to the receipt value, so landed factors of 5
        // bring the example to 65.
        if (YFCCommon.equals(stUpd.sTranCode, "PRMS")) {
            dComputedCost = oCFManager.applyCostFactorsOnPrice(oEnv, oItem,
                    stUpd.oInv.sOrganizationCode, dInvValueToAdjust, "LANDED", stUpd.oInv.sOrganizationCode,
                    dQty, oInvCost);
        } else {
            dComputedCost = oCFManager.applyCostFactorsOnPrice(oEnv, oItem,
                    oLine.getOrder().getSellerOrganization().getPrimary_Enterprise_Key(), dInvValueToAdjust, "LANDED",
                    oLine.getOrder().getSeller_Organization_Code(), dQty, oInvCost);
        }
        cat.debug("dComputedCost [" + dComputedCost + "]");

        // Add the changes to dInv to dTotalPrice
        dInvValueToAdjust += dComputedCost;
        cat.debug("dInvValueToAdjust [" + dInvValueToAdjust + "]");

        // apply currency conversion to get value in inventory currency
        if (YFCCommon.equals(stUpd.sTranCode, "PRMS")) {
            // PRMS has no order, so the source currency comes from stUpd.sCurrency; a purchase
            // order uses its order's currency.
            dInvValueToAdjust = applyCurrencyConversion(oEnv, null, stUpd, oInvCost, sEnterpriseKey, dInvValueToAdjust);
        } else {
            dInvValueToAdjust = applyCurrencyConversion(oEnv, oLine.getOrder(), stUpd, oInvCost, sEnterpriseKey, dInvValueToAdjust);
        }


        // update new inventory value
        oItemNodeCost.setInventory_Value(oItemNodeCost.getInventory_Value() + dInvValueToAdjust);
        // update quantity
        oItemNodeCost.setQuantity(oItemNodeCost.getQuantity() + dQty);
        // compute the unit cost
        double dAverageCost = oItemNodeCost.getAverage_Cost();
        // Example continued: 10 units worth 100 plus 5 units worth 65 gives 15 units worth 165, an
        // average of 11. A total quantity of zero keeps the stored average.
        if (!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
            dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();
        }
        double dNewCost = dAverageCost;
        oItemNodeCost.setAverage_Cost(dNewCost);
        cat.debug("oItemNodeCost.getInventory_Value() [" + oItemNodeCost.getInventory_Value() + "]");
        cat.debug("Average Cost [" + dAverageCost + "]");
        cat.debug("oItemNodeCost.getQuantity() [" + oItemNodeCost.getQuantity() + "]");

        // With the average as base cost, the unit cost is the new average plus the STANDARD
        // factors for the same seller used for the landed factors.
        if (YFSCostingRules.getInstance().isBaseCostIsAverage(oEnv, sEnterpriseKey)) {
            String sSeller = "";
            double dNewStdCost;
            if (YFCCommon.equals(stUpd.sTranCode, "PRMS")) {
                sSeller = stUpd.oInv.sOrganizationCode;
            } else {
                sSeller = oLine.getOrder().getSeller_Organization_Code();
            }
            dNewStdCost = oCFManager.applyCostFactorsOnPrice(oEnv, oItem,
                    sEnterpriseKey, dNewCost, "STANDARD", sSeller, dQty);

            oCFG = oCFManager.fetchCostFactorGroup(oEnv, oItem, sEnterpriseKey, sSeller, "STANDARD");
            if (oCFG != null) {
                oInvCost.sStandardCostFactorGroupKey = oCFG.getCost_Factor_Group_Key();
            }
            oItemNodeCost.setUnit_Cost(dNewCost + dNewStdCost);
            cat.debug("oItemNodeCost.getUnit_Cost() [" + oItemNodeCost.getUnit_Cost() + "]");
        }

        // Results go on the struct before the event and the receipt log, because both read
        // stUpd.oInvCost.
        oInvCost.changeInInvValue = dInvValueToAdjust;
        oInvCost.averageCost = dAverageCost;
        oInvCost.inventoryValue = oItemNodeCost.getInventory_Value();
        oInvCost.quantity = stUpd.dQuantity;
        stUpd.oInvCost = oInvCost;

        // determine if event to be raised and raise it
        YFSEventManager oEventManager = new YFSEventManager();
        boolean bEventRequired =
                oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_COST_CHANGE");
        if (bEventRequired) {
            // build event list
            YFSPOReceiptInventoryCostDataBuilder oInvCostData = new YFSPOReceiptInventoryCostDataBuilder();
            oInvCostData.buildCostData(oEnv, stUpd);
            // log event invocation
            YFCDocument oDoc = oInvCostData.getCostData();
            cat.debug(oDoc.getString());

            oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE",
                    "INVENTORY_COST_CHANGE", null);
        }

        // log receipt transaction
        logInvReceipt(oEnv, stUpd);
        // On this path the cost row is saved only after the event and the receipt log have been
        // handled.
        INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);
        if (!massInvDriver.isEnabled()) {
            if (oItemNodeCost.isNewRecord()) {
                oItemNodeCost.insert();
            } else {
                oItemNodeCost.update();
            }
        } else {
            massInvDriver.updateInventoryItemNodeCost(oEnv, oItemNodeCost);
        }
    }

    /**
     * Values a purchase receipt that lands on a negative balance. The receipt is priced per unit
     * with landed factors, and that unit price becomes the new average. The resulting balance is
     * revalued at that price, and any difference from the summed value is booked as a write-off.
     */
    private static void processPOReceiptCostNegative(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd,
                                                     YFS_INVENTORY_COST_STRUCT oInvCost, YFS_Inventory_Item_Node_Cost oItemNodeCost, String sEnterpriseKey,
                                                     YFCDataBuf bufKeyData) {

        YFS_Order_Line oLine = YFS_Order_LineDBHome.getInstance().selectWithPK(oEnv, stUpd.sAuditReference2);

        if ((oLine == null) && (!YFCCommon.equals(stUpd.sTranCode, "PRMS"))) {
            //Order line key: "+stUpd.sAuditReference2+" is invalid
            YFCException yex = new YFCException("YFS10009");
            yex.setAttribute("OrderLineKey", stUpd.sAuditReference2);
            throw yex;
        }

        YFS_Item oItem = stUpd.oInv.oItem;

        // This is the quantity to be added to the negative balance
        double dQty = stUpd.dQuantity;

        //  Update the item node cost with quantity being added/subtracted
        oItemNodeCost.setQuantity(oItemNodeCost.getQuantity() + dQty);
        // Quantity is updated first, while the value is left alone until revaluation, so
        // dOldInvValue below is still the value before the receipt.
        cat.debug("oItemNodeCost.getQuantity() [" + oItemNodeCost.getQuantity() + "]");

        double dOldInvValue = oItemNodeCost.getInventory_Value();
        cat.debug("dOldInvValue [" + dOldInvValue + "]");

        // This is the computed collective Price
        double dInvValueToAdjust = 0.0;

        // This is the per unit price to be used to compute average cost
        double dPrice = 0.0;
        // The per-unit base price is stUpd.dUnitCost for PRMS and the order line's unit price
        // otherwise.
        if (YFCCommon.equals(stUpd.sTranCode, "PRMS")) {
            dPrice = stUpd.dUnitCost;       // set the base price
        } else {
            dPrice = oLine.getUnit_Price();       // set the base price
        }
        cat.debug("dPrice [" + dPrice + "]");

        YFS_Cost_Factor_Group oCFG = null;
        YFSCostFactorManager oCFManager = new YFSCostFactorManager();
        double dComputedCost = 0.0;
        // Landed factors are applied to one unit (quantity 1.0, with dQty passed after the
        // struct), so after the addition below dPrice is a per-unit landed price.
        if (YFCCommon.equals(stUpd.sTranCode, "PRMS")) {
            dComputedCost = oCFManager.applyCostFactorsOnPrice(oEnv, oItem,
                    stUpd.oInv.sOrganizationCode, dPrice, "LANDED", stUpd.oInv.sOrganizationCode,
                    1.0, oInvCost, dQty);
        } else {
            dComputedCost = oCFManager.applyCostFactorsOnPrice(oEnv, oItem,
                    oLine.getOrder().getSellerOrganization().getPrimary_Enterprise_Key(), dPrice, "LANDED",
                    oLine.getOrder().getSeller_Organization_Code(), 1.0, oInvCost, dQty);
        }
        cat.debug("dComputedCost [" + dComputedCost + "]");

        // Add the changes to dInv to dTotalPrice
        dPrice += dComputedCost;
        cat.debug("dPrice [" + dPrice + "]");

        // The dInvValueToAdjust is the difference to be added to the current quantity's value
        dInvValueToAdjust = dQty * dPrice;
        cat.debug("dInvValueToAdjust [" + dInvValueToAdjust + "]");

        // apply currency conversion to get value in inventory currency
        if (YFCCommon.equals(stUpd.sTranCode, "PRMS")) {
            dInvValueToAdjust = applyCurrencyConversion(oEnv, null, stUpd, oInvCost, sEnterpriseKey, dInvValueToAdjust);
        } else {
            dInvValueToAdjust = applyCurrencyConversion(oEnv, oLine.getOrder(), stUpd, oInvCost, sEnterpriseKey, dInvValueToAdjust);
        }

        // calculate the new average

        oItemNodeCost.setAverage_Cost(dPrice);
        cat.debug("Average Cost [" + dPrice + "]");

        // The per-unit landed price is already stored as the average; with the average as base
        // cost, the unit cost adds the STANDARD factors to it for the same seller.
        if (YFSCostingRules.getInstance().isBaseCostIsAverage(oEnv, sEnterpriseKey)) {
            String sSeller = "";
            double dNewStdCost;
            if (YFCCommon.equals(stUpd.sTranCode, "PRMS")) {
                sSeller = stUpd.oInv.sOrganizationCode;
            } else {
                sSeller = oLine.getOrder().getSeller_Organization_Code();
            }
            dNewStdCost = oCFManager.applyCostFactorsOnPrice(oEnv, oItem,
                    sEnterpriseKey, dPrice, "STANDARD", sSeller, dQty);

            oCFG = oCFManager.fetchCostFactorGroup(oEnv, oItem, sEnterpriseKey, sSeller, "STANDARD");
            if (oCFG != null) {
                oInvCost.sStandardCostFactorGroupKey = oCFG.getCost_Factor_Group_Key();
            }
            oItemNodeCost.setUnit_Cost(dPrice + dNewStdCost);
            cat.debug("oItemNodeCost.getUnit_Cost() [" + oItemNodeCost.getUnit_Cost() + "]");
        }

        oInvCost.changeInInvValue = dInvValueToAdjust;
        oInvCost.averageCost = dPrice;
        // The row value has not been changed yet, so the reported value adds the receipt value to
        // it explicitly.
        oInvCost.inventoryValue = oItemNodeCost.getInventory_Value() + dInvValueToAdjust;
        oInvCost.quantity = stUpd.dQuantity;
        stUpd.oInvCost = oInvCost;

        // determine if event to be raised and raise it
        YFSEventManager oEventManager = new YFSEventManager();
        boolean bEventRequired =
                oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_COST_CHANGE");
        if (bEventRequired) {
            // build event list
            YFSPOReceiptInventoryCostDataBuilder oInvCostData = new YFSPOReceiptInventoryCostDataBuilder();
            oInvCostData.buildCostData(oEnv, stUpd);
            // log event invocation
            YFCDocument oDoc = oInvCostData.getCostData();
            cat.debug(oDoc.getString());

            oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE",
                    "INVENTORY_COST_CHANGE", null);
        }

        // log receipt transaction
        logInvReceipt(oEnv, stUpd);

        // Revalues the whole new balance at the per-unit landed price. Example: -5 units worth
        // -60, receiving 8 at 10 landed, leaves 3 units. The summed value is -60 + 80 = 20 and the
        // revalued amount is 3 x 10 = 30, so the write-off is -10, assuming no currency change.
        double dNewInvValue = oItemNodeCost.getQuantity() * dPrice;
        dNewInvValue = applyCurrencyConversion(oEnv, YFCCommon.equals(stUpd.sTranCode, "PRMS") ? null : oLine.getOrder(),
                stUpd, oInvCost, sEnterpriseKey, dNewInvValue);
        cat.debug("dNewInvValue [" + dNewInvValue + "]");

        double dWriteOffAmt = (dOldInvValue + dInvValueToAdjust) - dNewInvValue;
        cat.debug("dWriteOffAmt [" + dWriteOffAmt + "]");

        oItemNodeCost.setInventory_Value(dNewInvValue);
        oInvCost.inventoryValue = oItemNodeCost.getInventory_Value();

        INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);
        // Only a non-zero write-off raises the write-off event and adds a WRITEOFF receipt row
        // carrying the write-off as its value.
        if (!YFCDoubleUtils.equals(dWriteOffAmt, 0.0)) {
            // determine if event to be raised and raise it
            bEventRequired =
                    oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_COST_WRITEOFF");
            if (bEventRequired) {
                // build event list
                YFSInventoryWriteOffDataBuilder oInvCostData = new YFSInventoryWriteOffDataBuilder();
                oInvCostData.buildCostData(oEnv, stUpd, dWriteOffAmt);
                // log event invocation
                YFCDocument oDoc = oInvCostData.getCostData();
                cat.debug(oDoc.getString());

                oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE",
                        "INVENTORY_COST_WRITEOFF", null);
            }
            // Update the Inventory log table with the neagtive balance adjustment
            YFS_Inventory_Receipt oInvReceipt = YFS_Inventory_Receipt.newInstance(oEnv);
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
            if (!massInvDriver.isEnabled()) {
                YFS_Inventory_ReceiptDBHome.getInstance().insert(oEnv, oInvReceipt);
            } else {
                massInvDriver.insertInventoryReceipt(oEnv, oInvReceipt);
            }


        }
        // The row is written once, after the revalued value is set.
        if (!massInvDriver.isEnabled()) {
            oItemNodeCost.update();  // Update so new data
        } else {
            massInvDriver.updateInventoryItemNodeCost(oEnv, oItemNodeCost);
        }
    }


    /**
     * Processes the cost of a PO receipt. A negative current balance is handled separately from a non-negative one.
     *
     * @param oEnv
     * @param stUpd
     * @param oInvCost
     * @param sEnterpriseKey
     * @param bufKeyData
     */

    private static void processPOReceiptCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd,
                                              YFS_INVENTORY_COST_STRUCT oInvCost, String sEnterpriseKey, YFCDataBuf bufKeyData) {

        // The cost row is loaded once and handed to the chosen handler, so both handlers work on
        // this same row object.
        YFS_Inventory_Item_Node_Cost oItemNodeCost = getItemNodeCost(oEnv, stUpd, oInvCost.costCurrency);

        // The order line check here runs before either handler, and each handler checks the line
        // again.
        YFS_Order_Line oLine = YFS_Order_LineDBHome.getInstance().selectWithPK(oEnv, stUpd.sAuditReference2);

        if ((oLine == null) && (!YFCCommon.equals(stUpd.sTranCode, "PRMS"))) {
            // Order line key: stUpd.sAuditReference2 + is invalid
            YFCException yex = new YFCException("YFS10009");
            yex.setAttribute("OrderLineKey", stUpd.sAuditReference2);
            throw yex;
        }

        YFS_Item oItem = stUpd.oInv.oItem;

        //  Update the item node cost with quantity being added/subtracted
        double dQty = stUpd.dQuantity;

        boolean bHandleNegativeBalance = false;
        // A strictly negative on-hand quantity needs the write-off handling; zero and positive
        // quantities use plain averaging.
        if (oItemNodeCost.getQuantity() < 0.0) {
            bHandleNegativeBalance = true;
        }

        if (bHandleNegativeBalance) {
            processPOReceiptCostNegative(oEnv, stUpd, oInvCost, oItemNodeCost, sEnterpriseKey, bufKeyData);
        } else {
            processPOReceiptCostPositive(oEnv, stUpd, oInvCost, oItemNodeCost, sEnterpriseKey, bufKeyData);
        }
    }


    /**
     * Updates the cost information in the YFS_INVENTORY_ITEM_NODE_COST table for a return receipt. The quantity is
     * valued at the current average cost and the average cost is recalculated as inventory value / quantity.
     *
     * @param oEnv
     * @param stUpd
     * @param oInvCost
     * @param sEnterpriseKey
     * @param bufKeyData
     */
    private static void processReturnReceiptCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd,
                                                 YFS_INVENTORY_COST_STRUCT oInvCost, String sEnterpriseKey, YFCDataBuf bufKeyData,
                                                 boolean bReduce) {

        YFS_Inventory_Item_Node_Cost oItemNodeCost = getItemNodeCost(oEnv, stUpd, oInvCost.costCurrency);

        YFS_Order_Header oOrder = OMPFactory.getInstance().getOrderHeader(oEnv,
                stUpd.sAuditReference1, null, null, null, "NO_WAIT");

        double dNewValue;
        double dAverageCost;

        // bReduce turns the return into a reduction, valued at the same average cost.
        double dQty = (bReduce) ? -1 * stUpd.dQuantity : stUpd.dQuantity;

        // Example: 8 units worth 96 give an average of 12. Returning 2 adds 24, giving 10 units
        // worth 120 at 12.
        dAverageCost = oItemNodeCost.getAverage_Cost();
        if (!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
            dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();
        }
        dNewValue = dQty * dAverageCost;

        dNewValue = applyCurrencyConversion(oEnv, oOrder, stUpd, oInvCost, sEnterpriseKey, dNewValue);


        oItemNodeCost.setInventory_Value(oItemNodeCost.getInventory_Value() + dNewValue);
        oItemNodeCost.setQuantity(oItemNodeCost.getQuantity() + dQty);
        // A resulting quantity of zero keeps the pre-return average.
        if (!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
            dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();
        }
        oItemNodeCost.setAverage_Cost(dAverageCost);

        oInvCost.changeInInvValue = dNewValue;
        oInvCost.averageCost = dAverageCost;
        oInvCost.inventoryValue = oItemNodeCost.getInventory_Value();
        oInvCost.quantity = stUpd.dQuantity;
        stUpd.oInvCost = oInvCost;


        // New rows are inserted and existing ones updated, unless the mass-adjust driver is
        // enabled.
        INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);
        if (!massInvDriver.isEnabled()) {
            if (oItemNodeCost.isNewRecord()) {
                oItemNodeCost.insert();
            } else {
                oItemNodeCost.update();  // Update so new data
            }
        } else {
            massInvDriver.updateInventoryItemNodeCost(oEnv, oItemNodeCost);
        }
        // determine if event to be raised and raise it
        YFSEventManager oEventManager = new YFSEventManager();
        boolean bEventRequired =
                oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_VALUE_CHANGE");
        // Return receipts raise INVENTORY_VALUE_CHANGE with the return-specific builder.
        if (bEventRequired) {
            // build event list
            YFSReturnReceiptInventoryCostDataBuilder oInvCostData = new YFSReturnReceiptInventoryCostDataBuilder();
            oInvCostData.buildCostData(oEnv, stUpd);
            oInvCostData.getCostData();

            oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE",
                    "INVENTORY_VALUE_CHANGE", null);
        }

        // log receipt transaction
        logInvReceipt(oEnv, stUpd);
    }

    /**
     * Finds the unit cost that shipped units are compared against for the purchase price variance.
     * Without a line, it is stUpd.dUnitCost when that is positive, else 0. For a line with kit
     * code LK, it is the unit cost of the kit line whose item, UOM and product class match the
     * inventory. Otherwise it is the line's own unit cost.
     */
    private static double getUnitCost(YFSContext oEnv, YFS_Order_Line oLine, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
        double dUnitCost = 0.0;

        if (YFCCommon.isVoid(oLine)) {
            // There is no code duplication as line might be null and kit line list might be null in other case
            if (YFCDoubleUtils.greaterThan(stUpd.dUnitCost, 0.0)) {
                dUnitCost = stUpd.dUnitCost;
            }
        } else if (YFCCommon.equals(oLine.getKit_Code(), "LK")) {
            List kitLines = oLine.getKitLineList();
            YFS_Order_Kit_Line oKitLine = null;
            for (int j = 0; j < kitLines.size(); j++) {
                oKitLine = (YFS_Order_Kit_Line) kitLines.get(j);
                if (YFCCommon.equals(oKitLine.getItem_Id(), stUpd.oInv.sItemId)
                        && YFCCommon.equals(oKitLine.getUom(), stUpd.oInv.sUOM)
                        && YFCCommon.equals(oKitLine.getProduct_Class(), stUpd.oInv.sProductClass)) {
                    break;
                }
            }
            dUnitCost = oKitLine.getUnit_Cost();
        } else {
            dUnitCost = oLine.getUnit_Cost();
        }
        cat.debug("dUnitCost [" + dUnitCost + "]");
        return dUnitCost;
    }

    /**
     * Updates the cost information in the YFS_INVENTORY_ITEM_NODE_COST table for a shipment. The quantity is valued
     * at the current average cost and the purchase price variance against the line's unit cost is computed.
     *
     * @param oEnv
     * @param stUpd
     * @param oInvCost
     * @param sEnterpriseKey
     * @param bufKeyData
     */
    private static void processShipmentCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd,
                                            YFS_INVENTORY_COST_STRUCT oInvCost, String sEnterpriseKey, YFCDataBuf bufKeyData,
                                            boolean bReduce) {

        YFS_Inventory_Item_Node_Cost oItemNodeCost = getItemNodeCost(oEnv, stUpd, oInvCost.costCurrency);
        YFS_Order_Header oOrder = OMPFactory.getInstance().getOrderHeader(oEnv,
                stUpd.sAuditReference1, null, null, null, "NO_WAIT");
        double dNewValue;
        double dAverageCost;

        // bReduce gives a negative dQty, so a normal shipment lowers both quantity and value.
        double dQty = (bReduce) ? -1 * stUpd.dQuantity : stUpd.dQuantity;
        cat.debug("dQty [" + dQty + "]");

        // Example: 10 units worth 110 give an average of 11. Shipping 4 changes the value by -44,
        // leaving 6 units worth 66.
        dAverageCost = oItemNodeCost.getAverage_Cost();
        if (!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
            dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();
        }
        dNewValue = dQty * dAverageCost;
        cat.debug("dNewValue [" + dNewValue + "]");

        // Conversion applies when the order exists and its document classification is not
        // SalesOrder. Otherwise it applies only when stUpd.sCostReference is set and is not
        // SalesOrder. In every other case the value stays as computed.
        if (!YFCCommon.isVoid(oOrder) && (!YFCCommon.equals(oOrder.getDocument(oEnv, false).getDocumentClassification(), "SalesOrder"))) {
            dNewValue = applyCurrencyConversion(oEnv, oOrder, stUpd, oInvCost, sEnterpriseKey, dNewValue);
        } else {
            if (!YFCCommon.isVoid(stUpd.sCostReference) && (!YFCCommon.equals(stUpd.sCostReference, "SalesOrder"))) {
                dNewValue = applyCurrencyConversion(oEnv, oOrder, stUpd, oInvCost, sEnterpriseKey, dNewValue);
            }
        }

        oItemNodeCost.setInventory_Value(oItemNodeCost.getInventory_Value() + dNewValue);
        cat.debug("oItemNodeCost.getInventory_Value() [" + oItemNodeCost.getInventory_Value() + "]");

        oItemNodeCost.setQuantity(oItemNodeCost.getQuantity() + dQty);
        cat.debug("oItemNodeCost.getQuantity() [" + oItemNodeCost.getQuantity() + "]");

        if (!YFCDoubleUtils.equals(oItemNodeCost.getQuantity(), 0.0)) {
            dAverageCost = oItemNodeCost.getInventory_Value() / oItemNodeCost.getQuantity();
        }
        oItemNodeCost.setAverage_Cost(dAverageCost);

        // The row is written before the order line check below, so it is already saved if that
        // check throws.
        INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);
        if (!massInvDriver.isEnabled()) {
            if (oItemNodeCost.isNewRecord()) {
                oItemNodeCost.insert();
            } else {
                oItemNodeCost.update();  // Update so new data
            }
        } else {
            massInvDriver.updateInventoryItemNodeCost(oEnv, oItemNodeCost);
        }

        oInvCost.changeInInvValue = dNewValue;
        oInvCost.averageCost = dAverageCost;
        oInvCost.inventoryValue = oItemNodeCost.getInventory_Value();
        oInvCost.quantity = stUpd.dQuantity;

        // determine the unit price from the base line and log it in the receipt table for calculation of PPV
        YFS_Order_Line oLine = YFS_Order_LineDBHome.getInstance().selectWithPK(oEnv, stUpd.sAuditReference2);
        // A non-empty audit reference 2 must name an existing order line, or the shipment fails
        // with YFS10009. An empty reference passes with a null line, which getUnitCost handles.
        if (!YFCCommon.isVoid(stUpd.sAuditReference2) && (oLine == null)) {
            // a valid Order line key is required for this shipment
            YFCException yex = new YFCException("YFS10009");
            yex.setAttribute("OrderLineKey", stUpd.sAuditReference2);
            yex.setAttribute("Error while computing cost", "Valid Line with pricing information required");
            yex.setAttribute("COSTING_METHOD", "02");
            throw yex;
        }
        double dUnitCost = getUnitCost(oEnv, oLine, stUpd);
        cat.debug("dUnitCost [" + dUnitCost + "]");

        cat.debug("Average Cost [" + dAverageCost + "]");
        // The variance uses the unsigned shipped quantity. Example: an average of 11 against a
        // unit cost of 10 on 4 units gives 4.
        oInvCost.purchasePriceVariance = (dAverageCost - dUnitCost) * stUpd.dQuantity;
        cat.debug("oInvCost.purchasePriceVariance [" + oInvCost.purchasePriceVariance + "]");
        stUpd.oInvCost = oInvCost;

        // determine if event to be raised and raise it
        YFSEventManager oEventManager = new YFSEventManager();
        boolean bEventRequired =
                oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_COST_CHANGE", "INVENTORY_VALUE_CHANGE");
        if (bEventRequired) {
            // build event list
            YFSShipmentInventoryCostDataBuilder oInvCostData = new YFSShipmentInventoryCostDataBuilder();
            oInvCostData.buildCostData(oEnv, stUpd);
            // log event invocation
            YFCDocument oDoc = oInvCostData.getCostData();
            cat.debug(oDoc.getString());

            // Adds the unit cost, rounded to six decimal places, as the UnitCost attribute on the
            // root of the built cost document.
            YFCElement elem1 = oDoc.getDocumentElement();
            elem1.setDoubleAttribute("UnitCost", YFCDoubleUtils.roundOff(dUnitCost, 6));

            oEventManager.raiseEvent(oEnv, bufKeyData, oInvCostData.getCostData(), "INVENTORY_COST_CHANGE",
                    "INVENTORY_VALUE_CHANGE", null);
        }

        // log shipment transaction
        logInvShipment(oEnv, stUpd);
    }

    /**
     * This method logs the shipment transaction into the shipment table
     *
     * @param oEnv
     * @param stUpd
     */
    private static void logInvShipment(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
        // Copies keys, references and costs from stUpd and its oInvCost into a shipment row, so
        // stUpd.oInvCost must be set before this call. The order keys come from the audit
        // references. The transaction date is built with new YFCDate(true), while the receipt log
        // uses the database date.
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
        oInvShipment.setInventory_Value(stUpd.oInvCost.inventoryValue);
        oInvShipment.setUnit_Cost(stUpd.oInvCost.unitCost);
        oInvShipment.setCost_Currency(stUpd.oInvCost.costCurrency);
        oInvShipment.setPurchase_Price_Variance(stUpd.oInvCost.purchasePriceVariance);
        oInvShipment.setQuantity(stUpd.oInvCost.quantity);
        oInvShipment.setPurchase_Price_Variance(stUpd.oInvCost.purchasePriceVariance);

        INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);
        // The row is inserted straight into the table, or handed to the mass-adjust driver when
        // the driver is enabled.
        if (!massInvDriver.isEnabled()) {
            YFS_Inventory_ShipmentDBHome.getInstance().insert(oEnv, oInvShipment);
        } else {
            massInvDriver.insertInventoryShipment(oEnv, oInvShipment);
        }
    }

    /**
     * This method logs the receipt transaction into the receipt table
     *
     * @param oEnv
     * @param stUpd
     */
    private static void logInvReceipt(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
        // Builds a receipt row the same way, adding supply references, the landed cost factor
        // group key and the order keys taken from the audit references.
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
        oInvReceipt.setInventory_Value(stUpd.oInvCost.inventoryValue);
        oInvReceipt.setOrder_Header_Key(stUpd.sAuditReference1);
        oInvReceipt.setOrder_Line_Key(stUpd.sAuditReference2);
        oInvReceipt.setLanded_Cost_Factor_Group_Key(stUpd.oInvCost.sLandedCostFactorGroupKey);
        oInvReceipt.setUnit_Cost(stUpd.oInvCost.unitCost);
        oInvReceipt.setTran_Type(stUpd.oInvCost.tranType);
        oInvReceipt.setQuantity(stUpd.oInvCost.quantity);
        INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);
        // Rows are inserted directly or through the mass-adjust driver, as for shipments.
        if (!massInvDriver.isEnabled()) {
            YFS_Inventory_ReceiptDBHome.getInstance().insert(oEnv, oInvReceipt);
        } else {
            massInvDriver.insertInventoryReceipt(oEnv, oInvReceipt);
        }
    }

    /**
     * This method returns the cached inventory item node cost for the given inventory item and ship node, creating a
     * new one in the given cost currency if none exists
     *
     * @param oEnv
     * @param stUpd
     * @param sCostCurrency
     * @return
     */
    private static YFS_Inventory_Item_Node_Cost getItemNodeCost(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd,
                                                                String sCostCurrency) {
        YFS_Inventory_Item_Node_Cost oItemNodeCost = null;
        String sInvItemKey = stUpd.oInv.sInventoryItemKey;
        String sShipNode = stUpd.sShipNode;

        // The row comes from the inventory cache, keyed by inventory item key and stUpd.sShipNode.
        oItemNodeCost = INVFactory.getCache(oEnv).getInventoryItemNodeCost(oEnv, sInvItemKey, sShipNode);

        // A cache miss builds a new, unsaved row stamped with the cost currency. Callers insert it
        // when isNewRecord is true.
        if (oItemNodeCost == null) {
            oItemNodeCost = createItemNodeCost(oEnv, sInvItemKey, sShipNode);
            oItemNodeCost.setCost_Currency(sCostCurrency);
        }
        return oItemNodeCost;
    }

    /**
     * Builds the query for the cost row of one inventory item at one ship node; getKitItemStdCost
     * uses it.
     */
    protected static PLTQueryBuilder getInventoryItemNodeCostWC(String sInvItemKey, String sShipNode) {
        StringBuffer sSqlStmt = new StringBuffer();
        sSqlStmt.append(" WHERE INVENTORY_ITEM_KEY='" + sInvItemKey + "'");
        sSqlStmt.append(" AND SHIPNODE_KEY='" + sShipNode + "'");

        // Both keys are added as string conditions on the query builder.
        PLTQueryBuilder bldr = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_Item_Node_CostDBHome.getInstance());
        bldr.appendWHERE().appendString("INVENTORY_ITEM_KEY", "=", sInvItemKey);
        bldr.appendAND().appendString("SHIPNODE_KEY", "=", sShipNode);

        return bldr;
    }

    /**
     * This method creates new YFS_Inventory_Item_Node_Cost object with basic information like inventory item key and
     * shipnode key.
     *
     * @param oEnv
     * @param sInvItemKey
     * @param sShipNode
     * @return
     */
    private static YFS_Inventory_Item_Node_Cost createItemNodeCost(YFSContext oEnv, String sInvItemKey,
                                                                   String sShipNode) {
        // New row with only its keys set; quantity and value keep their defaults until a handler
        // fills them.
        YFS_Inventory_Item_Node_Cost oItemNodeCost = YFS_Inventory_Item_Node_Cost.newInstance(oEnv);
        oItemNodeCost.setInventory_Item_Key(sInvItemKey);
        oItemNodeCost.setShipnode_Key(sShipNode);
        return oItemNodeCost;
    }

    /**
     * This method updates the given YFS_Inventory_Item_Node_Cost object in the data base
     *
     * @param oEnv
     * @param oItemNodeCost
     */
    private static void updateItemNodeCost(YFSContext oEnv, YFS_Inventory_Item_Node_Cost oItemNodeCost) {
        // Handles four cases. With the mass-adjust driver off, the row is inserted or updated
        // directly; with it on, the driver's insert or update is called. The choice between insert
        // and update follows isNewRecord.
        INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);
        if (!massInvDriver.isEnabled()) {
            if (oItemNodeCost.isNewRecord()) {
                oItemNodeCost.insert();
            } else {
                oItemNodeCost.update();
            }
        } else {
            if (oItemNodeCost.isNewRecord()) {
                massInvDriver.insertInventoryItemNodeCost(oEnv, oItemNodeCost);
            } else {
                massInvDriver.updateInventoryItemNodeCost(oEnv, oItemNodeCost);
            }
        }

    }

}
