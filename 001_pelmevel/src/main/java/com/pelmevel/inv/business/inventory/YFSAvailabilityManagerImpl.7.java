/*
 * Builds and prepares inventory availability data: it turns component stock into whole-kit
 * quantities at a ship node, folds supplies and unmatched demands into per-node allocation
 * entries, and loads and matches supply against existing demand before a new demand is checked.
 * checkAvailabilityForADemand drives the main path by calling processExistingDemands, then filling
 * and processing the new demand. processExistingDemands picks one of three matching routes:
 * structs related through consumable lists across organizations, an item with additional inventory
 * items, or a single item. The same condition picks the loading route and the matching route, so
 * both always take the same branch. The supply and demand collections on each
 * YFS_INVENTORY_MAIN_STRUCT are shared state that these helpers mutate, append to and re-sort in
 * place.
 */
package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.omp.YFSAllocateItemShipNode;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCInventoryOrgRelationshipStruct;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Static helpers reach per-instance work such as ship node lookup and cross-item loading through
 * getInstance().
 */
public class YFSAvailabilityManagerImpl
    implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn
{
    private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);

    /**
     * Orders inventory structs by organization code, item ID, UOM and product class, joined with
     * ":" and compared as one string, so structs that share all four fields compare as equal.
     */
    private static class INVInventoryMainStructItemComparator
        implements Comparator<YFS_INVENTORY_MAIN_STRUCT>
    {
        public int compare(YFS_INVENTORY_MAIN_STRUCT alpha, YFS_INVENTORY_MAIN_STRUCT beta)
        {
            String sAlphaKey = alpha.sOrganizationCode + ":" + alpha.sItemId + ":" + alpha.sUOM + ":" + alpha.sProductClass;
            String sBetaKey = beta.sOrganizationCode + ":" + beta.sItemId + ":" + beta.sUOM + ":" + beta.sProductClass;
            return sAlphaKey.compareTo(sBetaKey);
        }
    }

    /**
     * Computes one supply record for the parent kit at sShipNode from its child components'
     * allocation entries. A first pass takes the minimum whole-kit on hand, allocated and hard
     * reserved quantities over tracked components, and the lowest priority over all components. A
     * second pass measures each tracked component's leftover beyond those kit amounts and adds the
     * largest resulting extra order to the kit's hard allocated quantity.
     */
    private static YFS_Inventory_Supply getQtyForShipNode(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv, String sShipNode)
    {
        cat.beginTimer("getQtyForShipNode");
        if (YFCLogManager.verboseEnabled)
        {
            cat.verbose(" : " + oParentInv);
        }
        try
        {
            YFS_Inventory_Supply oSupply = YFS_Inventory_Supply.newInstance(oEnv);

            // Kit totals start high so that the first tracked component's value replaces them
            // through the minimum checks below; if no component is tracked they stay at this start
            // value and bKitTracked stays false.
            double dKitOnhand = Integer.MAX_VALUE;
            double dKitAllocated = Integer.MAX_VALUE;
            double dKitHardReserved = Integer.MAX_VALUE;
            // Starting priority for the kit; any lower priority from a component replaces it.
            double dKitPriority = 9999999;
            double dOnhand = 0;
            double dAllocated = 0;
            double dHardReserved = 0;
            double dPriority = 9999999;
            boolean bKitTracked = false;
            boolean bTracked = true;

            double dKitQty = 0;

            oSupply.setShipnode_Key(sShipNode);
            for (int i = 0; i < oParentInv.colChildInv.size(); i++)
            {
                YFS_INVENTORY_MAIN_STRUCT oChildInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv.get(i);
                dKitQty = oChildInv.oKitLine.getKit_Qty();
                dOnhand = 0;
                dAllocated = 0;
                dHardReserved = 0;
                // Per-component values are reset so that a component with no entry for sShipNode
                // counts as tracked with zero stock, which drives the kit minimum to 0.
                bTracked = true;
                dPriority = 9999999;
                for (int j = 0; j < oChildInv.colAllocatableNodes.size(); j++)
                {
                    YFSAllocateItemShipNode oAllocateStruct = (YFSAllocateItemShipNode) oChildInv.colAllocatableNodes.get(j);
                    if (!YFCUtils.equals(oAllocateStruct.getShipNodeKey(), sShipNode))
                    {
                        continue;
                    }
                    // Converts component units to whole kits, truncated by the int cast; for
                    // example quantity 7 with kit quantity 2 gives 3 kits.
                    dOnhand = (int) (oAllocateStruct.getQuantity() / dKitQty);
                    dAllocated = (int) (oAllocateStruct.getHardAllocatedQty() / dKitQty);
                    dHardReserved = (int) (oAllocateStruct.getHardReservedQty() / dKitQty);
                    bTracked = oAllocateStruct.getTracked();
                    dPriority = oAllocateStruct.getPriority();
                    break;
                }
                // Untracked components are left out of the kit minimums, so they never limit the
                // kit quantity.
                if (bTracked)
                {
                    if (YFCDoubleUtils.greaterThan(dKitOnhand, dOnhand))
                    {
                        dKitOnhand = dOnhand;
                    }
                    if (YFCDoubleUtils.greaterThan(dKitAllocated, dAllocated))
                    {
                        dKitAllocated = dAllocated;
                    }
                    if (YFCDoubleUtils.greaterThan(dKitHardReserved, dHardReserved))
                    {
                        dKitHardReserved = dHardReserved;
                    }
                    bKitTracked = true;
                }
                // Priority is taken as the minimum over every component, tracked or not; a
                // component without this node contributes the starting value.
                if (YFCDoubleUtils.greaterThan(dKitPriority, dPriority))
                {
                    dKitPriority = dPriority;
                }
            }

            double dKitExtraOrder = 0;
            double dExtraOrder = 0;
            double dExtraOnhand = 0;
            double dExtraAllocated = 0;
            double dExtraHardReserved = 0;

            // Second pass: needs the kit minimums from the first pass, so the two loops must run
            // in this order.
            for (int i = 0; i < oParentInv.colChildInv.size(); i++)
            {
                YFS_INVENTORY_MAIN_STRUCT oChildInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv.get(i);
                dKitQty = oChildInv.oKitLine.getKit_Qty();
                // Reset per component, so a component that is untracked or has no entry for this
                // node contributes an extra order of 0.
                dExtraOrder = 0;
                dExtraOnhand = 0;
                dExtraAllocated = 0;
                dExtraHardReserved = 0;
                for (int j = 0; j < oChildInv.colAllocatableNodes.size(); j++)
                {
                    YFSAllocateItemShipNode oAllocateStruct = (YFSAllocateItemShipNode) oChildInv.colAllocatableNodes.get(j);
                    if (!YFCUtils.equals(oAllocateStruct.getShipNodeKey(), sShipNode))
                    {
                        continue;
                    }

                    if (!oAllocateStruct.getTracked())
                    {
                        continue;
                    }
                    // Leftover component units beyond what the kit totals use; for example
                    // quantity 5, kit on hand 3 and kit quantity 1 give 2 extra on hand.
                    dExtraOnhand = (int) (oAllocateStruct.getQuantity() - dKitOnhand * dKitQty);
                    dExtraAllocated = (int) (oAllocateStruct.getHardAllocatedQty() - dKitAllocated * dKitQty);
                    dExtraHardReserved = (int) (oAllocateStruct.getHardReservedQty() - dKitHardReserved * dKitQty);
                    // total supply is allocated + hardreserved
                    // demand total consists of onhand
                    dExtraOrder = (int) ((dExtraAllocated + dExtraHardReserved - dExtraOnhand) / dKitQty);
                    break;
                }
                // dKitExtraOrder starts at 0 and keeps the largest value, so negative extras never
                // lower the kit's allocated quantity. Example: a component with kit quantity 1,
                // quantity 5, allocated 5 and reserved 0, where kit allocated is 2 and kit on hand
                // is 3, gives (3 + 0 - 2) / 1 = 1.
                if (YFCDoubleUtils.greaterThan(dExtraOrder, dKitExtraOrder))
                {
                    dKitExtraOrder = dExtraOrder;
                }
            }

            oSupply.setQuantity(dKitOnhand);
            // Hard allocated is the kit minimum plus the largest extra order; in the example
            // above, 2 + 1 = 3.
            oSupply.setHardAllocatedQty(dKitAllocated + dKitExtraOrder);
            oSupply.setHardReservedQty(dKitHardReserved);
            oSupply.setTracked(bKitTracked);
            oSupply.setPriority(dKitPriority);
            return oSupply;
        }
        finally
        {
            cat.endTimer("getQtyForShipNode");
        }
    }

    /**
     * Adds oSupply to the entry in colAllocatableNodes whose ship node key matches the supply's,
     * using the first match found. If there is no match, it appends a new entry built from the
     * supply's item key and ship node, so the list is changed in place.
     */
    private static void addSupplyForAllocate(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colAllocatableNodes, YFS_Inventory_Supply oSupply)
    {
        YFSAllocateItemShipNode oAllocateNode = null;
        int iFoundIndex = -1;
        for (int i = 0; i < colAllocatableNodes.size(); i++)
        {
            oAllocateNode = (YFSAllocateItemShipNode) colAllocatableNodes.get(i);
            if (YFCUtils.equals(oAllocateNode.getShipNodeKey(), oSupply.getShipnode_Key()))
            {
                iFoundIndex = i;
                break;
            }
        }
        if (iFoundIndex >= 0)
        {
            oAllocateNode = (YFSAllocateItemShipNode) colAllocatableNodes.get(iFoundIndex);
            oAllocateNode.addSupply(oEnv, oSupply);
        }
        else
        {
            // The new entry takes the inventory item key and ship node from the supply and starts
            // with the same default priority used for kits above.
            oAllocateNode = new YFSAllocateItemShipNode();
            oAllocateNode.setInventoryItemKey(oSupply.getInventory_Item_Key());
            oAllocateNode.setShipNode(getInstance().getShipNode(oEnv, oInv, oSupply.getShipnode_Key()));
            oAllocateNode.setShipNodeKey(oEnv, oSupply.getShipnode_Key());
            oAllocateNode.setPriority(9999999);
            oAllocateNode.addSupply(oEnv, oSupply);
            colAllocatableNodes.add(oAllocateNode);
        }
    }

    /**
     * Same find-or-append pattern as addSupplyForAllocate, but for an unmatched demand, keyed on
     * the demand's ship node.
     */
    private static void addUnmatchedDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colAllocatableNodes, YFS_Inventory_Demand oDemand)
    {
        YFSAllocateItemShipNode oAllocateNode = null;
        int iFoundIndex = -1;
        for (int i = 0; i < colAllocatableNodes.size(); i++)
        {
            oAllocateNode = (YFSAllocateItemShipNode) colAllocatableNodes.get(i);
            if (YFCUtils.equals(oAllocateNode.getShipNodeKey(), oDemand.getShipnode_Key()))
            {
                iFoundIndex = i;
                break;
            }
        }
        if (iFoundIndex >= 0)
        {
            oAllocateNode = (YFSAllocateItemShipNode) colAllocatableNodes.get(iFoundIndex);
            oAllocateNode.addUnmatchedDemand(oEnv, oDemand);
        }
        else
        {
            oAllocateNode = new YFSAllocateItemShipNode();
            oAllocateNode.setInventoryItemKey(oDemand.getInventory_Item_Key());
            // A demand with a void ship node key still gets a new entry, but without a ship node
            // or ship node key set on it.
            if (!YFCCommon.isVoid(oDemand.getShipnode_Key()))
            {
                oAllocateNode.setShipNode(getInstance().getShipNode(oEnv, oInv, oDemand.getShipnode_Key()));
                oAllocateNode.setShipNodeKey(oEnv, oDemand.getShipnode_Key());
            }

            oAllocateNode.setPriority(9999999);
            oAllocateNode.addUnmatchedDemand(oEnv, oDemand);
            colAllocatableNodes.add(oAllocateNode);
        }
    }

    /**
     * Checks availability for one new demand against oInv, with timing around the whole check.
     */
    private static void checkAvailabilityForADemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oNewDemand)
    {
        cat.beginTimer("checkAvailabilityForADemand");
        if (YFCLogManager.verboseEnabled)
        {
            cat.verbose(" : " + oInv);
        }
        try
        {
            // A demand shipping after the struct's demand end date is marked fully allocated at
            // once, and nothing is loaded or matched for it.
            if (oNewDemand.getDemand_Ship_Date().after(oInv.tDemandEndDate))
            {
                oNewDemand.setAllocatedQty(oNewDemand.getQuantity());
                return;
            }
            else
            {
                // Existing demands must be loaded and matched first, so the new demand is filled
                // and processed against the supply that remains.
                YFSAvailabilityManagerImpl.processExistingDemands(oEnv, oInv);
                fillDemandData(oEnv, oInv, oNewDemand);
                processSpecificDemand(oEnv, oInv, oNewDemand, 1);

                // Demands from other organizations are added only when oInv is itself one of its
                // consumable structs.
                if (oInv.consumableInventoryStructList.size() > 0 && oInv.consumableInventoryStructList.contains(oInv))
                {
                    // Now check for demands from other orgs
                    getInstance().addDemandsFromOtherOrganizations(oInv);
                }
            }
        }
        finally
        {
            cat.endTimer("checkAvailabilityForADemand");
        }
    }

    /**
     * Loads supply and demand and then matches them, choosing the route in this order: a non-empty
     * consumable list, then additional inventory items, then a plain single-item read.
     */
    private static void processExistingDemands(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv)
    {
        cat.beginTimer("processExistingDemands");
        if (YFCLogManager.verboseEnabled)
        {
            cat.verbose(" : " + oInv);
        }
        try
        {
            // Collects the consuming struct of each relationship; it stays empty if there are no
            // relationship structs, and is passed on to the consumable matching step.
            List listOfConsumingInventoryStructList = new ArrayList();
            List<YFS_INVENTORY_MAIN_STRUCT> listAdditionalInv = null;

            if (oInv.consumableInventoryStructList.size() > 0)
            {
                // A set, so that a consumable struct listed under several relationships is loaded
                // only once.
                Set consumableAndConsumingInvStructList = new HashSet();
                if (!YFCCommon.isVoid(oInv.relationMappingListOfStructs) && oInv.relationMappingListOfStructs.size() > 0)
                {

                    cat.debug("No of vmi Structs" + oInv.relationMappingListOfStructs.size());

                    List relationMappingList = oInv.relationMappingListOfStructs;

                    for (Iterator iterator = relationMappingList.iterator(); iterator.hasNext();)
                    {
                        YSCInventoryOrgRelationshipStruct oStruct = (YSCInventoryOrgRelationshipStruct) iterator.next();
                        // Add all the consumables and the consuming
                        consumableAndConsumingInvStructList.addAll(oStruct.oInv.consumableInventoryStructList);
                        listOfConsumingInventoryStructList.add(oStruct.oInv);
                    }

                }

                List cumulativeListOfCosumables = new ArrayList(consumableAndConsumingInvStructList);

                cat.debug("No. of consuming structs only in all VMI structs combined " + listOfConsumingInventoryStructList.size());

                cat.debug("Combined Toatal No. of participating structs " + cumulativeListOfCosumables.size());

                // Load supply and demand for all participating structs
                getInstance().loadSupplyAndDemandAcrossMultipleItems(oEnv, cumulativeListOfCosumables, null);
            }
            else if (!oInv.colAdditionalInvItems.isEmpty())
            {
                cat.debug(oInv.colAdditionalInvItems.size() + " additional inventory items exist");
                // Holds oInv first, followed by its additional items in depth-first order, and is
                // later reused for matching.
                listAdditionalInv = new ArrayList<YFS_INVENTORY_MAIN_STRUCT>();
                addAllInvStructsForAdditionalItemsRecursively(listAdditionalInv, oInv);
                // Sorted by organization, item, UOM and product class before loading; oInv need
                // not stay first after the sort.
                Collections.sort(listAdditionalInv, new INVInventoryMainStructItemComparator());
                getInstance().loadSupplyAndDemandAcrossMultipleItems(oEnv, listAdditionalInv, oInv);
            }
            else
            {
                readSupplyAndDemand(oEnv, oInv);
            }

            // Repeats the branch test used for loading, so matching follows the same route that
            // loaded the data.
            if (oInv.consumableInventoryStructList.size() > 0)
            {
                processExistingDemandForVMIStruct(oEnv, oInv, listOfConsumingInventoryStructList);
            }
            else if (!oInv.colAdditionalInvItems.isEmpty())
            {
                processExistingDemandForAcrrossItemStruct(oEnv, oInv, listAdditionalInv);
            }
            else
            {
                matchSupplyDemandAfterDateCollectionCreation(oEnv, oInv, true);
            }
        }
        finally
        {
            cat.endTimer("processExistingDemands");
        }
    }

    /**
     * Adds oInv and then, depth first, every struct reachable through colAdditionalInvItems, each
     * parent before its children.
     */
    private static void addAllInvStructsForAdditionalItemsRecursively(List listInvStructs, YFS_INVENTORY_MAIN_STRUCT oInv)
    {
        listInvStructs.add(oInv);
        for (Iterator i = oInv.colAdditionalInvItems.iterator(); i.hasNext();)
        {
            YFS_INVENTORY_MAIN_STRUCT oChildInv = (YFS_INVENTORY_MAIN_STRUCT) i.next();
            addAllInvStructsForAdditionalItemsRecursively(listInvStructs, oChildInv);
        }
    }

    /**
     * Orders supplies or demands from several inventory items, breaking ties by whether an entry
     * belongs to the reference item sInvItemKey.
     */
    private static class INVAcrossItemComparator
        implements Comparator<Comparable>
    {
        private String sInvItemKey = null;
        private int iFactor = 1;

        /**
         * Private, so every instance has a reference item key and factor set by the public
         * constructor.
         */
        private INVAcrossItemComparator()
        {
            // Hide default constructor
        }

        public INVAcrossItemComparator(YFS_INVENTORY_MAIN_STRUCT oInv, boolean bPutFirst)
        {
            sInvItemKey = oInv.sInventoryItemKey;
            // A factor of 1 puts the reference item's entries first on ties; a factor of -1 puts
            // them last.
            iFactor = bPutFirst ? 1 : -1;
        }

        /**
         * Chooses the comparison by the type of o1; for any other type, entries compare as equal.
         */
        public int compare(Comparable o1, Comparable o2)
        {
            if (o1 instanceof YFS_Inventory_Supply)
            {
                return compareSupplies((YFS_Inventory_Supply) o1, (YFS_Inventory_Supply) o2);
            }
            if (o1 instanceof YFS_Inventory_Demand)
            {
                return compareDemands((YFS_Inventory_Demand) o1, (YFS_Inventory_Demand) o2);
            }
            return 0;
        }

        /**
         * Uses the supplies' natural order and falls back to the item key only when that order is
         * a tie.
         */
        private int compareSupplies(YFS_Inventory_Supply alpha, YFS_Inventory_Supply beta)
        {
            int i = alpha.compareTo(beta);
            if (i == 0)
            {
                return compareInventoryItemKeys(alpha.getInventory_Item_Key(), beta.getInventory_Item_Key());
            }
            return i;
        }

        /**
         * Sorts demands by ship date ascending, then by inventory tag key, then by item key.
         */
        private int compareDemands(YFS_Inventory_Demand alpha, YFS_Inventory_Demand beta)
        {
            int i = alpha.getDemand_Ship_Date().compareTo(beta.getDemand_Ship_Date());
            if (i != 0)
            {
                return i;
            }
            // The arguments are swapped, so tag keys sort in descending order.
            i = YFCCommon.compareStrings(beta.getInventory_Tag_Key(), alpha.getInventory_Tag_Key());
            if (i != 0)
            {
                return i;
            }
            return compareInventoryItemKeys(alpha.getInventory_Item_Key(), beta.getInventory_Item_Key());
        }

        /**
         * When the keys differ and one of them is the reference key, that side wins according to
         * iFactor. For example, with reference X and factor -1, comparing X with Y returns 1, so X
         * sorts after Y.
         */
        private int compareInventoryItemKeys(String sAlphaKey, String sBetaKey)
        {
            if (!YFCCommon.equals(sAlphaKey, sBetaKey))
            {
                if (YFCCommon.equals(sAlphaKey, sInvItemKey))
                {
                    return -1 * iFactor;
                }
                else if (YFCCommon.equals(sBetaKey, sInvItemKey))
                {
                    return 1 * iFactor;
                }
            }
            // Otherwise the keys are compared lexically, and a null key counts as a tie.
            return (sAlphaKey == null || sBetaKey == null) ? 0 : sAlphaKey.compareTo(sBetaKey);
        }
    }

    /**
     * Matches each item's own supply and demand first, then pools the other items' supplies and
     * demands into oInv's collections for a combined pass.
     */
    private static void processExistingDemandForAcrrossItemStruct(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List listAllInvItems)
    {
        cat.beginTimer("processExistingDemandForAcrrossItemStruct");
        List listSupplyFromOthers = new ArrayList();
        List listDemandFromOthers = new ArrayList();

        for (Iterator iter = listAllInvItems.iterator(); iter.hasNext();)
        {
            YFS_INVENTORY_MAIN_STRUCT structInv = (YFS_INVENTORY_MAIN_STRUCT) iter.next();
            matchSupplyDemandAfterDateCollectionCreation(oEnv, structInv, true);
            // Every struct, oInv included, is matched on its own before any pooling takes place.
            if (oInv == structInv) // The original item's supplies and demands are already in its own collections
            {
                continue;
            }
            listSupplyFromOthers.addAll(structInv.colSupply);
            listDemandFromOthers.addAll(structInv.colDemand);
        }
        // Other items' entries are appended only after the loop, so oInv's own match above sees
        // only its own collections.
        oInv.colSupply.addAll(listSupplyFromOthers);
        oInv.colDemand.addAll(listDemandFromOthers);

        // Without a child model filter, the pooled lists are re-sorted with item tie-breaking and
        // matched again; with a filter they are only sorted into natural order here.
        if (oInv.elemChildModelFilter == null)
        {
            cat.debug("Matching supplies and demands across additional items");
            sortSuppliesAndDemandsForMultipleInventoryItems(oInv, true);
            matchSupplyDemandAfterDateCollectionCreation(oEnv, oInv, false);
        }
        else
        {
            sortSuppliesAndDemandsForMultipleInventoryItems(oInv, false);
        }

        debugSupplyAndDemandData(oInv);
        cat.endTimer("processExistingDemandForAcrrossItemStruct");
    }

    /**
     * Re-sorts oInv's pooled supply and demand lists in place, either with the item-aware
     * comparator or in natural order.
     */
    private static void sortSuppliesAndDemandsForMultipleInventoryItems(YFS_INVENTORY_MAIN_STRUCT oInv, boolean bOptimizeByInvItem)
    {
        cat.beginTimer("sortSuppliesAndDemandsForMultipleInventoryItems");
        if (bOptimizeByInvItem)
        {
            // On ties, supplies of the current item go after those of other items
            Collections.sort(oInv.colSupply, new INVAcrossItemComparator(oInv, false));
            // On ties, demands of the current item go before those of other items
            Collections.sort(oInv.colDemand, new INVAcrossItemComparator(oInv, true));
        }
        else
        {
            sortColSupply(oInv);
            Collections.sort(oInv.colDemand);
        }
        cat.endTimer("sortSuppliesAndDemandsForMultipleInventoryItems");
    }

    /**
     * For each consuming struct, matches every struct in its consumable list with oInv last. It
     * then sorts the consuming structs by item organization, merges in supplies from consumables
     * of other organizations, and matches again.
     */
    private static void processExistingDemandForVMIStruct(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List listOfConsumingInventoryStructList)
    {
        cat.beginTimer("AvailManager:processExistingDemandForVMIStruct");

        try
        {
            // Holds only the consuming structs that have an inventory item, since the sort and
            // merge below read oInventoryItem.
            ArrayList alStructs = new ArrayList();

            Iterator iter = listOfConsumingInventoryStructList.iterator();
            YFS_INVENTORY_MAIN_STRUCT consumingInvStructInVMIStruct = null;
            while (iter.hasNext())
            {
                consumingInvStructInVMIStruct = (YFS_INVENTORY_MAIN_STRUCT) iter.next();

                YFS_INVENTORY_MAIN_STRUCT consumingStructFinallyProcessed = consumingInvStructInVMIStruct;
                List consumableAndConsumingInvStructList = consumingInvStructInVMIStruct.consumableInventoryStructList;
                int index = -1;

                if (!YFCCommon.isVoid(consumingStructFinallyProcessed.oInventoryItem))
                    alStructs.add(consumingStructFinallyProcessed);

                // index is used to skip the current struct here; it is matched after the others
                index = consumableAndConsumingInvStructList.indexOf(oInv);

                // If oInv is not in the list, index is -1, so no position is skipped and every
                // struct is matched here.
                for (int i = 0; i < consumableAndConsumingInvStructList.size(); i++)
                {
                    if (i != index)
                    {
                        YFS_INVENTORY_MAIN_STRUCT tempStruct = (YFS_INVENTORY_MAIN_STRUCT) consumableAndConsumingInvStructList.get(i);

                        matchSupplyDemandAfterDateCollectionCreation(oEnv, tempStruct, true);
                    }
                }

                // oInv is matched last, after the other consumables in its list.
                if (consumableAndConsumingInvStructList.contains(oInv))
                {
                    matchSupplyDemandAfterDateCollectionCreation(oEnv, (YFS_INVENTORY_MAIN_STRUCT) consumableAndConsumingInvStructList.get(index), true);
                }
            }
            // The combined pass runs in inventory item organization code order.
            Collections.sort(alStructs, new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    return ((YFS_INVENTORY_MAIN_STRUCT) o1).oInventoryItem.getOrganization_Code().compareTo(
                            ((YFS_INVENTORY_MAIN_STRUCT) o2).oInventoryItem.getOrganization_Code());
                }
            });

            int noOfProcessedVmiStructs = alStructs.size();
            for (int j = 0; j < noOfProcessedVmiStructs; j++)
            {
                YFS_INVENTORY_MAIN_STRUCT consumingStructFinallyProcessed = (YFS_INVENTORY_MAIN_STRUCT) alStructs.get(j);
                // Merge in the supplies of the consumable structs from other organizations
                for (int i = 0; i < consumingStructFinallyProcessed.consumableInventoryStructList.size(); i++)
                {
                    YFS_INVENTORY_MAIN_STRUCT tempStruct = (YFS_INVENTORY_MAIN_STRUCT) consumingStructFinallyProcessed.consumableInventoryStructList.get(i);
                    // Only consumables whose inventory organization differs from the consuming
                    // item's organization contribute their supplies to the merge.
                    if (!YFCCommon.equals(tempStruct.oOrganization.getInventory_Organization_Code(), consumingStructFinallyProcessed.oInventoryItem
                            .getOrganization_Code()))
                        consumingStructFinallyProcessed.colSupply.addAll(tempStruct.colSupply);
                }
                // The supplies are re-sorted into natural order after the merge, before the second
                // matching pass over the combined list.
                Collections.sort(consumingStructFinallyProcessed.colSupply);
                matchSupplyDemandAfterDateCollectionCreation(oEnv, consumingStructFinallyProcessed, false);

            }

        }
        finally
        {
            cat.endTimer("AvailManager:processExistingDemandForVMIStruct");
        }
    }

}
