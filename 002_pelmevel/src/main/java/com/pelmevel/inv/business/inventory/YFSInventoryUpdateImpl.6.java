package com.pelmevel.inv.business.inventory;

import com.google.common.base.Optional;
import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.inv.core.INVItemNodeVelocityCacheImpl;
import com.pelmevel.inv.core.INVItemNodeVelocityDumpCacheImpl;
import com.pelmevel.inv.core.jvmcache.entity.inventory.considerations.YFSInventoryConsiderationsAllJVMCache;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Addnl;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YFSInventoryUpdateImpl implements
        YFSInventoryUpdate,
        YFSDatabaseTypes,
        YFSConsts,
        YFSAPILiterals,
        YFSErrors,
        YFSTransactionEvents,
        YFSRulesDefn,
        INVRuleDefn {
    private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryUpdateImpl.class);

    /**
     * Builds an exact-match filter on every supply attribute; blank attributes are matched as a
     * single space because that is how empty columns are stored.
     */
    public PLTQueryBuilder getWhereClauseForSupply(YFSContext oEnv, YFS_Inventory_Supply oSupply,
                                                   boolean bCanIgnoreShipByDate) {
        PLTQueryBuilder sSqlStmt = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_SupplyDBHome.getInstance(), true);
        sSqlStmt.appendString("INVENTORY_ITEM_KEY", "=", oSupply.getInventory_Item_Key());
        if (YFCUtils.isVoid(oSupply.getSupply_Type())) {

            sSqlStmt.append(" AND SUPPLY_TYPE = ' '");
        } else {
            sSqlStmt.appendAND().appendString("SUPPLY_TYPE", "=", oSupply.getSupply_Type());
        }
        if (YFCUtils.isVoid(oSupply.getInventory_Tag_Key())) {
            sSqlStmt.append(" AND INVENTORY_TAG_KEY = ' '");
        } else {
            sSqlStmt.appendAND().appendString("INVENTORY_TAG_KEY", "=",
                    oSupply.getInventory_Tag_Key());
        }
        if (YFCUtils.isVoid(oSupply.getShipnode_Key())) {
            sSqlStmt.append(" AND SHIPNODE_KEY = ' '");
        } else {
            sSqlStmt.appendAND().appendString("SHIPNODE_KEY", "=", oSupply.getShipnode_Key());
        }
        if (YFCUtils.isVoid(oSupply.getSegment())) {
            sSqlStmt.append(" AND SEGMENT = ' '");
        } else {
            sSqlStmt.appendAND().appendString("SEGMENT", "=", oSupply.getSegment());
        }
        if (YFCUtils.isVoid(oSupply.getSegment_Type())) {
            sSqlStmt.append(" AND SEGMENT_TYPE = ' '");
        } else {
            sSqlStmt.appendAND().appendString("SEGMENT_TYPE", "=",
                    oSupply.getSegment_Type());
        }
        sSqlStmt.appendAND().appendYDate("ETA", "=", oSupply.getEta());

        // An empty ShipByDate is only accepted when the caller allows it to be ignored.
        if (oSupply.getShip_By_Date() != null) {
            sSqlStmt.appendAND().appendYDate("SHIP_BY_DATE", "=", oSupply.getShip_By_Date());
        } else if (!bCanIgnoreShipByDate) {
            // A missing ship-by date would otherwise match on fewer columns and could pick up the
            // wrong supply, so it is an error unless the caller allows it.
            throw new YFCException("YFSI10008", "");
        }
        if (YFCUtils.isVoid(oSupply.getSupply_Reference_Type())) {
            sSqlStmt.append(" AND SUPPLY_REFERENCE_TYPE = ' '");
        } else {
            sSqlStmt.appendAND().appendString("SUPPLY_REFERENCE_TYPE", "=",
                    oSupply.getSupply_Reference_Type());
        }
        if (YFCUtils.isVoid(oSupply.getSupply_Reference())) {
            sSqlStmt.append(" AND SUPPLY_REFERENCE = ' '");
        } else {
            sSqlStmt.appendAND().appendString("SUPPLY_REFERENCE", "=",
                    oSupply.getSupply_Reference());
        }
        if (YFCUtils.isVoid(oSupply.getSupply_Line_Reference())) {
            sSqlStmt.append(" AND SUPPLY_LINE_REFERENCE = ' '");
        } else {
            sSqlStmt.appendAND().appendString("SUPPLY_LINE_REFERENCE", "=",
                    oSupply.getSupply_Line_Reference());
        }

        return sSqlStmt;
    }

    @Override
    public YFS_Inventory_Supply updateSupply(YFSContext oEnv, YFS_Inventory_Supply oAdjustSupply,
                                             double dChangeQty, String sShipNodeAvailType, boolean bLock, YFS_INVENTORY_MAIN_STRUCT oInv,
                                             boolean bCanGoNegative) {
        cat.beginTimer("updateSupply");
        cat.debug("Inside update supply");

        if (oInv.bExternalAvailability) {
            cat.debug("No supply update required");
            return null;
        }

        // Disable onhand supply updates when SIM is enabled
        if (disableOnhandSupplyUpdateForSIM(oEnv, oAdjustSupply)) {
            cat.debug("No supply update required for onhand supply for SIM");
            return null;
        }

        String sKey = "";
        YFS_Inventory_Supply oUpdateSupply = null;
        boolean oInvUpdated = false;

        INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);

        double dTotalSupplyQty = 0.0;
        // Unlocked adjustments read the supply without a row lock; locked ones, and consolidation
        // of additional supplies, resolve the key first and then select the row for update so
        // concurrent adjustments wait.
        if (!bLock && !oInv.bFromConsolidateAddnlInv) {
            // When items are locked during adjustments, the unlocked path leaves oUpdateSupply
            // null so the change is inserted as an additional supply record instead of updating
            // the shared row.
            if (!YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments) {
                // Without a supply key, look up the existing supply to adjust
                if (YFCCommon.isVoid(oAdjustSupply.getInventory_Supply_Key())== true) {
                    oUpdateSupply = checkExistingSupply(oEnv, oAdjustSupply);
                    if (!YFCCommon.isVoid(oUpdateSupply)) {
                        dTotalSupplyQty = oUpdateSupply.getTotalQty();
                    }
                } else {
                    oUpdateSupply = oAdjustSupply;
                    if (!YFCCommon.isVoid(oUpdateSupply)) {
                        dTotalSupplyQty = oAdjustSupply.getQuantity();
                    }
                }
            }
        } else {
            YFS_Inventory_Supply oTempSupply = null;
            if (YFCUtils.isVoid(oAdjustSupply.getInventory_Supply_Key())) {
                oTempSupply = checkExistingSupply(oEnv, oAdjustSupply);
                if (oTempSupply != null) {
                    sKey = oTempSupply.getInventory_Supply_Key();
                    dTotalSupplyQty = oTempSupply.getTotalQty();
                }
            } else {
                sKey = oAdjustSupply.getInventory_Supply_Key();
            }

            // fetch the record for update
            // In case of call to consolidate supply additionals, the existing supply found
            // above is used as it is.
            if (oInv.bFromConsolidateAddnlInv) {
                // The consolidation caller already holds the lock, so the supply found above is
                // reused rather than selected again for update.
                oUpdateSupply = oTempSupply;
            } else {
                if (!YFCUtils.isVoid(sKey)) {
                    oUpdateSupply = YFS_Inventory_SupplyDBHome.getInstance().selectWithPKForUpdWait(oEnv, sKey);
                }
            }

            // In mass-adjust mode the in-memory values of the supply found above replace the
            // freshly selected row, so the pending changes held by the driver are not lost.
            if (massInvDriver.isEnabled() && oTempSupply != null) {
                if (oUpdateSupply != null) {
                    oUpdateSupply.copyFrom(oTempSupply);
                } else {
                    oUpdateSupply = oTempSupply;
                }
            }
        }

        // IF SUPPLY ALREADY EXISTS THEN UPDATE THE QUANTITY ELSE INSERT A NEW RECORD
        if (oUpdateSupply != null) {
            // Adjust the record for update
            oUpdateSupply.setQuantity(oUpdateSupply.getQuantity() + dChangeQty);
            // The total is rebuilt from the total read earlier plus the change; when no total was
            // read (key supplied on the locked path) dTotalSupplyQty is still 0, so the total
            // equals just the change.
            oUpdateSupply.setTotalQty(dTotalSupplyQty + dChangeQty);

            // Keep the existing availability type unless one is passed in
            if (!YFCUtils.isVoid(oAdjustSupply.getAvailability_Type())) {
                oUpdateSupply.setAvailability_Type(oAdjustSupply.getAvailability_Type());
            }
            // An infinite supply at an infinite ship node is redundant and is removed instead of
            // updated; returning null tells the caller no supply record remains.
            if (YFCUtils.equals(sShipNodeAvailType, "INFINITE") && YFCUtils.equals(oUpdateSupply.getAvailability_Type(), "INFINITE")) {
                // delete the supply as the shipnode availability type is set as infinite and the
                // supply record has a hard infinite flag set.
                if (!massInvDriver.isEnabled()) {
                    oUpdateSupply.delete();
                } else {
                    massInvDriver.deleteInventorySupply(oEnv, oUpdateSupply);
                }
                oUpdateSupply = null;
                oInvUpdated = true;
            } else {

                // reset adjusted quantity appropriately
                if (YFCUtils.equals(oUpdateSupply.getAvailability_Type(), "INFINITE")) {
                    oUpdateSupply.setAdjustedQty(0);
                    oUpdateSupply.setQuantity(0);
                    oUpdateSupply.setTotalQty(0);
                    // Infinite supply carries no stored quantity, so the change passed on to the
                    // tag, activity and velocity updates becomes a large fixed figure:
                    // Integer.MAX_VALUE (2147483647) unless the realistic-quantity property is
                    // set, in which case that parsed value is used.
                    dChangeQty = java.lang.Integer.MAX_VALUE;
                    // The realistic quantity for infinite inventory may be configured in the properties
                    String sInfiniteInventoryQty = YFSSystem.getProperty("yfs.RealisticQuantityForInfiniteInventory");
                    if (!YFCCommon.isVoid(sInfiniteInventoryQty)) {
                         // A property value that is not a number makes parseDouble throw
                         // NumberFormatException and aborts the update.
                         dChangeQty = Double.parseDouble(sInfiniteInventoryQty);
                    }
                } else {
                    oUpdateSupply.setAdjustedQty(dChangeQty);
                    // do not allow quantity to go below zero unless the caller permits it
                    if (oUpdateSupply.getQuantity() < 0) {
                        if (!bCanGoNegative) {
                            // Clamping at zero: with quantity 3 and a change of -5, the quantity
                            // becomes -2 and the adjusted quantity -5; the adjusted quantity is
                            // then reduced to -5 - (-2) = -3, the part of the change that was
                            // actually applied.
                            oUpdateSupply.setAdjustedQty(oUpdateSupply.getAdjustedQty() - oUpdateSupply.getQuantity());
                            oUpdateSupply.setQuantity(0);
                            oUpdateSupply.setTotalQty(0);
                        }
                    }
                }

                // A supply is written whenever its availability type differs from the ship node's
                // (infinite on one side only) or it still holds a non-zero quantity; otherwise the
                // record has nothing to keep and goes to the else branch.
                if ((YFCUtils.equals(oUpdateSupply.getAvailability_Type(), "INFINITE") && !(YFCUtils.equals(sShipNodeAvailType, "INFINITE"))) ||
                        (!(YFCUtils.equals(oUpdateSupply.getAvailability_Type(), "INFINITE")) && YFCUtils.equals(sShipNodeAvailType, "INFINITE")) ||
                        oUpdateSupply.getQuantity() != 0) {

                    // Remember the original values of the supply for snapshot processing
                    if (oInv.tSnapshotDateTime != null) {

                        Map<String, Object> mapModifytsAndQuantity = oUpdateSupply.getOriginalValueMap();

                        // Only the first original values of each supply are kept, so repeated
                        // updates within one snapshot still report the state before the
                        // transaction.
                        if (oInv.mapOriginalValuesofSupplies == null) {
                            oInv.mapOriginalValuesofSupplies = new HashMap<>();
                        }
                        if (!(oInv.mapOriginalValuesofSupplies.containsKey(oUpdateSupply.getInventory_Supply_Key()))) {
                            oInv.mapOriginalValuesofSupplies.put(oUpdateSupply.getInventory_Supply_Key(),
                                    mapModifytsAndQuantity);
                        }
                    }
                    if (!massInvDriver.isEnabled()) {
                        oUpdateSupply.update();
                    } else {
                        massInvDriver.updateInventorySupply(oEnv, oUpdateSupply);
                    }
                    oInvUpdated = true;

                    if (YFCUtils.equals(oUpdateSupply.getAvailability_Type(), "INFINITE") && !(YFCUtils.equals(sShipNodeAvailType, "INFINITE"))) {
                        // An infinite supply at a non-infinite node replaces the other supplies
                        // for the same attributes after an absolute adjustment.
                        deleteSuppliesPostAbsAdjustment(oEnv, oUpdateSupply);
                    }
                } else {

                    if (!massInvDriver.isEnabled()) {
                        oUpdateSupply.delete();
                    } else {
                        // In mass-adjust mode the zero-quantity record is passed to the driver as
                        // an update rather than a delete.
                        massInvDriver.updateInventorySupply(oEnv, oUpdateSupply);
                    }
                    oInvUpdated = true;
                }
            }
        } else {

            // Without an availability type on the input, the shipnode availability type is used,
            // or the type of an existing infinite supply when the inventory item is not locked.
            boolean bInfiniteExistingSupplyFound = false;
            if (YFCUtils.isVoid(oAdjustSupply.getAvailability_Type())) {
                oAdjustSupply.setAvailability_Type(sShipNodeAvailType);
                if (!bLock && YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments) {
                    // check if there is an existing supply that is infinite and inherit that
                    // supply availtype
                    YFS_Inventory_Supply oTempSupply = checkExistingSupply(oEnv, oAdjustSupply);
                    // if an existing supply is found make sure
                    // that the supply is infinite
                    if (oTempSupply != null && YFCUtils.equals(oTempSupply.getAvailability_Type(), "INFINITE")) {
                        oAdjustSupply.setAvailability_Type(oTempSupply.getAvailability_Type());
                        bInfiniteExistingSupplyFound = true;
                    }
                }
            }
            // An infinite supply is inserted with no quantity of its own.
            if (YFCUtils.equals(oAdjustSupply.getAvailability_Type(), "INFINITE")) {
                dChangeQty = 0.0;
            }

            if (requireSupplyInsert(oEnv, oAdjustSupply, dChangeQty, sShipNodeAvailType, bInfiniteExistingSupplyFound)) {
                // Consolidation counts as locked here so the record goes into the main supply
                // table, not the additional one.
                oUpdateSupply = insertSupply(oEnv, oAdjustSupply, oUpdateSupply, bLock || oInv.bFromConsolidateAddnlInv, dChangeQty);
                // Set the total quantity field of the newly created supply
                oUpdateSupply.setTotalQty(dChangeQty);
                oInvUpdated = true;
            }
        }

        // Tag totals are only touched when a supply record survives the update.
        if (oUpdateSupply != null && !YFCUtils.isVoid(oUpdateSupply.getInventory_Tag_Key())) {
            updateSupplyTag(oEnv, oAdjustSupply, dChangeQty, oInv);
        }

        if (oInvUpdated) {
            // Activity, velocity and IBA triggers run for every insert, update or delete,
            // including the infinite-node delete where oUpdateSupply is now null.
            insertInventoryActivityAndIBATrigger(oEnv, oAdjustSupply, oInv, oUpdateSupply, dChangeQty);
        }

        cat.endTimer("updateSupply");
        return (oUpdateSupply);
    }

    /**
     * Records the change against the monitoring activity and velocity counters and flags an IBA
     * run; the quantity is negated because a supply increase reduces the net activity tracked
     * there.
     */
    public void insertInventoryActivityAndIBATrigger(YFSContext oEnv, YFS_Inventory_Supply oAdjustSupply, YFS_INVENTORY_MAIN_STRUCT oInv,
                                                     YFS_Inventory_Supply oUpdateSupply, double dChangeQty) {
        // A monitoring rule counts only when it exists and is not disabled, at either item or node
        // level.
        boolean bMonRuleExists = (oInv.oInvMonitorRule != null && !YFCCommon.equals(oInv.oInvMonitorRule.getDisable_Flag(), "Y"))
                || (oInv.oNodeLevelInvMonitorRule != null && !YFCCommon.equals(oInv.oNodeLevelInvMonitorRule.getDisable_Flag(),
                "Y"));

        if (bMonRuleExists) {

            // fill in the details of the oDemand structure used for the supply type check.
            YFS_Inventory_Demand oDemand = YFSAvailabilityManagerImpl.getInstance().constructDemandFromInput(oEnv, oInv, "OPEN_ORDER");

            // load the inventory considerations for validating the availability attributes
            if (oInv.colInventoryConsiderations == null) {
                // An empty list is cached when no considerations are configured, so the load is
                // not repeated for this structure.
                oInv.colInventoryConsiderations = (List) ((Optional) YFSInventoryConsiderationsAllJVMCache
                        .accessCache()
                        .get(oEnv, ""))
                        .or(Collections.emptyList());
            }


            boolean supplyMatched = YFSAvailabilityManagerImpl.getInstance().validSupplyType(oEnv, oInv, oUpdateSupply, oDemand);
            if (supplyMatched) {
                INVTransactionCache oCache = INVTransactionCache.class.cast(oEnv.getTransactionCache("INV"));
                oCache.updateActivityQuantity(oEnv, oInv.sOrganizationCode,
                        oAdjustSupply.getInventory_Item_Key(), oAdjustSupply.getShipnode_Key(), -dChangeQty, oAdjustSupply.getEta());
            }
        }

        // Velocity is tracked only for tracked supplies, and when velocity is limited to monitored
        // items, only if a monitoring rule applies.
        if (oAdjustSupply.isTrackedAgainstVelocity() &&
                INVItemNodeVelocityCacheImpl.getInstance().isItemVelocityTracked(oEnv, oInv.sOrganizationCode) &&
                (bMonRuleExists || !INVItemNodeVelocityCacheImpl.getInstance().isItemVelocityEnabledForMonitoringItemsOnly(oEnv,
                        oInv.sOrganizationCode))) {
            INVItemNodeVelocityDumpCacheImpl.getInstance().updateVelocityChange(oAdjustSupply.getInventory_Item_Key(),
                    oAdjustSupply.getShipnode_Key(), -dChangeQty);
        }

        triggerIBARunRequiredIfNeeded(oEnv, oInv, oAdjustSupply);
    }

    /**
     * Decides whether a new supply row is needed; zero-quantity finite changes and redundant
     * infinite supplies produce none.
     */
    private boolean requireSupplyInsert(YFSContext oEnv, YFS_Inventory_Supply oAdjustSupply, double dChangeQty, String sShipNodeAvailType, boolean bInfiniteExistingSupplyFound) {
        boolean bInsReqd = true;
        if (YFCUtils.equals(sShipNodeAvailType, "INFINITE")
                && YFCUtils.equals(oAdjustSupply.getAvailability_Type(), "INFINITE")
                && !YFCUtils.equals(oAdjustSupply.getSupply_Type(), "INFO")) {
            // infinite supply at an infinite shipnode need not be inserted
            bInsReqd = false;
        } else if (!YFCUtils.equals(oAdjustSupply.getAvailability_Type(), "INFINITE") && dChangeQty == 0.0) {
            // quantity is zero close the loop
            bInsReqd = false;
        } else if (bInfiniteExistingSupplyFound) {
            // skip insertion if existing supply was found that is infinite
            bInsReqd = false;
        }
        return bInsReqd;
    }

    private YFS_Inventory_Supply insertSupply(YFSContext oEnv, YFS_Inventory_Supply oAdjustSupply, YFS_Inventory_Supply oUpdateSupply, boolean bLock, double dChangeQty) {
        INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);
        // Without a lock the new quantity is written to the additional supply table to avoid
        // contention on the main row, and a supply view of it is returned to the caller.
        if (!bLock && YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments) {
            // Without a lock the supply is added to the additional supply table
            YFS_Inventory_Supply_Addnl oUpdateSupplyAddnl = YFS_Inventory_Supply_Addnl.newInstance(oEnv);
            oUpdateSupplyAddnl.copyFrom(YFSAdditionalSupplyDemandManager.createSupplyAddnl(oAdjustSupply));
            oUpdateSupplyAddnl.setNewRecord(true);
            oUpdateSupplyAddnl.setAvailability_Type(oAdjustSupply.getAvailability_Type());
            oUpdateSupplyAddnl.setQuantity(dChangeQty);
            if (!massInvDriver.isEnabled()) {
                oUpdateSupplyAddnl.insert();
            } else {
                massInvDriver.insertInventorySupplyAdditional(oEnv, oUpdateSupplyAddnl);
            }
            // Create an updatable record
            oUpdateSupply = YFSAdditionalSupplyDemandManager.createSupply(oUpdateSupplyAddnl);
            // capture adjusted quantity
            oUpdateSupply.setAdjustedQty(dChangeQty);
        } else {
            oUpdateSupply = YFS_Inventory_Supply.newInstance(oEnv);
            oUpdateSupply.copyFrom(oAdjustSupply);
            // An empty tag is not copied, so the new supply stays untagged.
            if (!YFCCommon.isVoid(oAdjustSupply.getTag()) && !oAdjustSupply.getTag().areAllAttributesEmpty()) {
                oUpdateSupply.setTag(oAdjustSupply.getTag());
            }
            oUpdateSupply.setNewRecord(true);
            oUpdateSupply.setAvailability_Type(oAdjustSupply.getAvailability_Type());
            oUpdateSupply.setQuantity(dChangeQty);
            oUpdateSupply.setAdjustedQty(dChangeQty);
            if (!massInvDriver.isEnabled()) {
                oUpdateSupply.insert();
            } else {
                massInvDriver.insertInventorySupply(oEnv, oUpdateSupply);
            }
        }
        return oUpdateSupply;
    }

    private void updateSupplyTag(YFSContext oEnv, YFS_Inventory_Supply oAdjustSupply, double dChangeQty,
                                 YFS_INVENTORY_MAIN_STRUCT oInv) {
        // Update supply Tag
        YFS_Inventory_Tag oTag = INVTransactionCache.class.cast(oEnv.getTransactionCache("INV")).getInventoryTag(oEnv, oAdjustSupply.getInventory_Tag_Key());
        if (oTag != null) {
            YFS_Inventory_Supply_Type oSupplyType = INVInventoryConfigHolder.getInstance(oEnv).getSupplyDefinition(oEnv, oAdjustSupply.getSupply_Type());
            // The supply type definition decides which tag total, onhand or other, receives the
            // change.
            boolean bOnhandSupply = "Y".equalsIgnoreCase(oSupplyType.getOnhand_Supply());
            YFS_Inventory_Tag tmpTag = getAndUpdateTagDetails(oEnv, oTag, oInv.oItem, oInv.bLock);
            // Tag totals are only adjusted when the inventory is locked; otherwise concurrent
            // changes could lose updates.
            if (oInv.bLock) {
                // The rule is read once and cached on the inventory structure.
                if (YFCCommon.isVoid(oInv.sUseTotalFieldsForTag)) {
                    YFSAvailabilityManagerImpl.getInstance().readUseTotalFieldsForTagRule(oEnv, oInv);
                }

                if (YFCCommon.equals(oInv.sUseTotalFieldsForTag, "Y")) {
                    if (bOnhandSupply) {
                        tmpTag.setTotal_Onhand_Supply(tmpTag.getTotal_Onhand_Supply() + dChangeQty);
                    } else {
                        tmpTag.setTotal_Other_Supply(tmpTag.getTotal_Other_Supply() + dChangeQty);
                    }
                }
                INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);
                if (!massInvDriver.isEnabled()) {
                    tmpTag.update();
                } else {
                    massInvDriver.updateInventoryTag(oEnv, tmpTag);
                }
            } else {
                // Total supply fields of the tag are only maintained when the inventory is locked
                cat.debug("Skip updating total supply fields for inventory tag");
            }
        }
    }
}
