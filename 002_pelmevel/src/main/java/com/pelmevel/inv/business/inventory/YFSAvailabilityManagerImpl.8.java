package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.yfs.japi.ue.INVGetSupplyCorrectionsUE;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class YFSAvailabilityManagerImpl
        implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents,
        YFSRulesDefn, INVRuleDefn {

    private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);

    /**
     * For each consuming struct, every consumable struct is first matched on its own with
     * infinite-data massaging. The consuming structs are then sorted by organization code, receive
     * the supply of consumables from other organizations, and are matched once more without
     * massaging.
     */
    private void processExistingDemandForVMIStruct(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List listOfConsumingInventoryStructList) {
        cat.beginTimer("AvailManager:processExistingDemandForVMIStruct");
        try {

            ArrayList alStructs = new ArrayList<>();
            Iterator iter = listOfConsumingInventoryStructList.iterator();
            YFS_INVENTORY_MAIN_STRUCT consumingInvStructInVMIStruct = null;
            while (iter.hasNext()) {

                consumingInvStructInVMIStruct = (YFS_INVENTORY_MAIN_STRUCT) iter.next();
                List consumableAndConsumingInvStructList = consumingInvStructInVMIStruct.consumableInventoryStructList;

                int index = -1;
                YFS_INVENTORY_MAIN_STRUCT tempStruct;
                YFS_INVENTORY_MAIN_STRUCT consumingStructFinallyProcessed = consumingInvStructInVMIStruct;
                // Only structs with an item or an organization key take part in the merge below.
                if (!YFCCommon.isVoid(consumingStructFinallyProcessed.oInventoryItem)
                        || consumingStructFinallyProcessed.oInventoryOrganization.getOrganization_Key() != null) {
                    alStructs.add(consumingStructFinallyProcessed);
                }

                // index is -1 when oInv is not in the list; then every entry is matched here and
                // the contains check below skips the final call. When oInv is present it is always
                // matched last.
                index = consumableAndConsumingInvStructList.indexOf(oInv);
                for (int i = 0; i < consumableAndConsumingInvStructList.size(); i++) {
                    if (i != index) {

                        tempStruct = (YFS_INVENTORY_MAIN_STRUCT) consumableAndConsumingInvStructList.get(i);
                        matchSupplyDemandAfterDateCollectionCreation(oEnv, tempStruct, true);
                    }
                }
                if (consumableAndConsumingInvStructList.contains(oInv)) {
                    matchSupplyDemandAfterDateCollectionCreation(oEnv,
                            (YFS_INVENTORY_MAIN_STRUCT) consumableAndConsumingInvStructList.get(index), true);
                }

            }

            // Sort the processed structs by organization code
            Collections.sort(alStructs, new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    String S1 = null;
                    String S2 = null;
                    if (((YFS_INVENTORY_MAIN_STRUCT) o1).oInventoryItem != null) {
                        S1 = ((YFS_INVENTORY_MAIN_STRUCT) o1).oInventoryItem.getOrganization_Code();
                    } else {
                        S1 = ((YFS_INVENTORY_MAIN_STRUCT) o1).oOrganization.getInventory_Organization_Code();
                    }
                    if (((YFS_INVENTORY_MAIN_STRUCT) o2).oInventoryItem != null) {
                        S2 = ((YFS_INVENTORY_MAIN_STRUCT) o2).oInventoryItem.getOrganization_Code();
                    } else {
                        S2 = ((YFS_INVENTORY_MAIN_STRUCT) o2).oOrganization.getInventory_Organization_Code();
                    }

                    cat.debug("Sorting: Comparing S1 " + S1 + "and  S2 " + S2);
                    // Order is by the item's organization code, or by the organization's inventory
                    // organization code when there is no item.
                    return S1.compareTo(S2);

                }
            });

            int noOfProcessedVmiStructs = alStructs.size();

            for (int j = 0; j < noOfProcessedVmiStructs; j++) {
                YFS_INVENTORY_MAIN_STRUCT consumingStructFinallyProcessed = (YFS_INVENTORY_MAIN_STRUCT) alStructs.get(j);
                for (int i = 0; i < consumingStructFinallyProcessed.consumableInventoryStructList.size(); i++) {
                    YFS_INVENTORY_MAIN_STRUCT tempStruct = (YFS_INVENTORY_MAIN_STRUCT) consumingStructFinallyProcessed.consumableInventoryStructList.get(i);

                    // && binds tighter than ||, so supply is merged only from consumable structs
                    // whose inventory organization differs from the consuming struct's item
                    // organization, or from its organization key when it has no item. Supply of
                    // its own organization is never added twice.
                    if (consumingStructFinallyProcessed.oInventoryItem != null
                            && !YFCCommon.equals(tempStruct.oOrganization.getInventory_Organization_Code(),
                            consumingStructFinallyProcessed.oInventoryItem.getOrganization_Code())
                            || consumingStructFinallyProcessed.oInventoryItem == null
                            && !YFCCommon.equals(tempStruct.oOrganization.getInventory_Organization_Code(),
                            consumingStructFinallyProcessed.oInventoryOrganization.getOrganization_Key())) {

                        consumingStructFinallyProcessed.colSupply.addAll(tempStruct.colSupply);

                        if (cat.isDebugEnabled()) {
                            cat.debug("Adding consumable supply to consumingStructFinallyProcessed ");
                        }
                    }

                }
                // Re-sorting is needed because addAll appends the consumable supply after the
                // struct's own, out of order. false stops the infinite-data massaging from running
                // a second time on the merged list.
                Collections.sort(consumingStructFinallyProcessed.colSupply);
                matchSupplyDemandAfterDateCollectionCreation(oEnv, consumingStructFinallyProcessed, false);

            }
        } finally {
            cat.endTimer("AvailManager:processExistingDemandForVMIStruct");
        }
    }

    /**
     * Runs up to three matching passes on the same struct. The flags they set stay on the struct
     * afterwards: bMatchUnsegmentedSupply stays true after the second pass and
     * bMatchShipNodeToSupplyNDemand stays false after the third.
     */
    protected void matchSupplyDemandAfterDateCollectionCreation(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT invStructParticipatingInMatchSupplyDemand,
            boolean isMassageSupplyForInfiniteDataNeeded) {

        if (isMassageSupplyForInfiniteDataNeeded) {
            massageSupplyForInfiniteData(oEnv, invStructParticipatingInMatchSupplyDemand);
        }

        if (YFCCommon.equals(invStructParticipatingInMatchSupplyDemand.sConsiderFEFOMatching, "Y")) {
            makeShipByDateCollection(oEnv, invStructParticipatingInMatchSupplyDemand);
        } else {
            makeSupplyDateCollection(oEnv, invStructParticipatingInMatchSupplyDemand);
        }
        // Reset before the first pass so that only matchSupplyDemand can request the unsegmented
        // rerun below.
        invStructParticipatingInMatchSupplyDemand.bConsiderUnsegmentedInventory = false;
        matchSupplyDemand(oEnv, invStructParticipatingInMatchSupplyDemand);
        if (invStructParticipatingInMatchSupplyDemand.bConsiderUnsegmentedInventory) {
            cat.debug(
                    "Enhanced segment based allocation is enabled and demand exists for a segment type that can consume "
                            + "unsegmented inventory. Rerunning supply/demand matching with unsegmented inventory");
            invStructParticipatingInMatchSupplyDemand.bMatchUnsegmentedSupply = invStructParticipatingInMatchSupplyDemand.bConsiderUnsegmentedInventory;
            matchSupplyDemand(oEnv, invStructParticipatingInMatchSupplyDemand);
        }
        // The last pass turns off ship node matching, so remaining shortages can be matched
        // against supply at other nodes.
        if (invStructParticipatingInMatchSupplyDemand.bBalShortageAcrossNodes) {
            invStructParticipatingInMatchSupplyDemand.bMatchShipNodeToSupplyNDemand = false;
            matchSupplyDemand(oEnv, invStructParticipatingInMatchSupplyDemand);
        }
    }

    /**
     * The safety factor steps run after the read and before fillSupplyData, so the filled supply
     * already reflects the reduced on-hand quantities.
     */
    protected void readSupplyAndDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {

        readAvailability(oEnv, oInv);

        removeOnhandSupplyForCtrlNodeAndCalSupplyWithSafetyFactorPercentage(oEnv, oInv);

        handleItemOnhandSafetyFactorQty(oEnv, oInv);

        fillSupplyData(oEnv, oInv);

        debugSupplyAndDemandData(oInv);

    }

    /**
     * Pre-processed structs skip all reads and reuse the stored where clause. External supply is
     * read before regular supply and appended to colSupply only after demand consolidation and tag
     * expansion.
     */
    protected void readAvailability(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {

        PLTQueryBuilder sWhere = null;

        if (!oInv.bIsSupplyDemandPreProcessed) {

            setNodeWithSupplyKeptExternally(oEnv, oInv);

            if (oInv.colExternalSupplyNodeKeys != null && oInv.colExternalSupplyNodeKeys.size() > 0) {
                readExternalSupply(oEnv, oInv, null);
            }

            sWhere = readSupply(oEnv, oInv, null, null);

            readDemand(oEnv, oInv, null, null);
        } else {

            sWhere = oInv.sWhereClause;
        }

        if (oInv.colKnownDemand != null && !oInv.colKnownDemand.isEmpty()) {
            consolidateKnownDemands(oEnv, oInv);
        }

        // Tag expansion applies only to tag-controlled items (flag Y or S), when aggregation is
        // allowed and the struct holds a where clause.
        if (oInv.oItem != null && !oInv.bDontAggregateSupply && oInv.sWhereClause != null && (YFCCommon.equals(oInv.oItem.getTag_Control_Flag(), "Y")
                || YFCCommon.equals(oInv.oItem.getTag_Control_Flag(), "S"))) {
            expandSupplyForTag(oEnv, oInv, sWhere);
        }

        // Merge the external supply before matching supply and demand
        if (oInv.colExternalSupply != null && oInv.colExternalSupply.size() > 0) {
            oInv.colSupply.addAll(oInv.colExternalSupply);
        }

        List oInvList = new ArrayList<>();
        oInvList.add(oInv);

        /*
         * Re-sort the supply when external supply was added or the user exit
         * replaced it, so that supply is consumed in the correct order.
         */
        boolean isGetSupplyCorrectionsCalled = getSupplyCorrections(oEnv, oInvList);
        if ((oInv.colExternalSupply != null && oInv.colExternalSupply.size() > 0) || isGetSupplyCorrectionsCalled) {
            Collections.sort(oInv.colSupply);
        }
    }

    private void debugSupplyAndDemandData(YFS_INVENTORY_MAIN_STRUCT oInv) {

        if (cat.isDebugEnabled()) {
            cat.debug("** Item: OrganizationCode = " + oInv.oInventoryOrganization.getOrganization_Code() + " ItemID = "
                    + oInv.sItemId + " UOM = " + oInv.sUOM + " PC = " + oInv.sProductClass + " **");
            cat.debug("** Collection of Supplies **");
            printSupplies(oInv.colSupply);
            cat.debug("*****************************");
            cat.debug("** Collection of Demands ***");
            printDemands(oInv.colDemand);
            cat.debug("*****************************");
        }
    }

    protected void printSupplies(List colSupplies) {
        if (cat.isDebugEnabled()) {
            YFS_Inventory_Supply oSupply = null;
            Iterator i = colSupplies.iterator();
            while (i.hasNext()) {
                oSupply = (YFS_Inventory_Supply) i.next();
                cat.debug(oSupply);
            }
        }
    }

    private void printDemands(List colDemands) {
        if (cat.isDebugEnabled()) {
            YFS_Inventory_Demand oDemand = null;
            Iterator i = colDemands.iterator();
            while (i.hasNext()) {
                oDemand = (YFS_Inventory_Demand) i.next();
                cat.debug(oDemand);
            }
        }
    }

    /**
     * Each known demand is stamped with this struct's item, tag and owner, then its quantity is
     * added to the first existing demand that compares equal. For example, existing 5 plus known 3
     * gives 8. Known demand with no match is only logged and never added to colDemand.
     */
    protected void consolidateKnownDemands(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {

        YFS_Inventory_Demand oDemand;
        int index;
        Iterator i = oInv.colKnownDemand.iterator();
        while (i.hasNext()) {
            oDemand = (YFS_Inventory_Demand) i.next();
            fillDemandData(oEnv, oInv, oDemand);
            oDemand.setInventory_Item_Key(oInv.sInventoryItemKey);
            oDemand.setInvItem(oInv.oInventoryItem);
            setInvItemDtlsForDemand(oInv, oDemand);
            oDemand.setInventory_Tag_Key(oInv.sInventoryTagKey);
            oDemand.setOwner_Key(oInv.sOrganizationCode);
            cat.debug("** Trying to find demand to consolidate with known demand: " + oDemand);
            index = getExistingDemand(oInv.colDemand, oDemand);
            if (index >= 0) {
                YFS_Inventory_Demand oFoundDemand = (YFS_Inventory_Demand) oInv.colDemand.get(index);
                cat.debug("** Found demand to consolidate with. **");
                oFoundDemand.setQuantity(oFoundDemand.getQuantity() + oDemand.getQuantity());
                if (cat.isDebugEnabled()) {
                    cat.debug("** Demand after consolidation : " + oFoundDemand);
                }
            } else {
                cat.debug("***** Couldn't find demand to consolidate with *****");
            }
        }
    }

    /**
     * Returns the index of the first demand equal by compareTo, or -1 for an empty list or no
     * match.
     */
    private int getExistingDemand(List l, YFS_Inventory_Demand oDemand) {

        if (l.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < l.size(); i++) {
            YFS_Inventory_Demand oTempDemand = (YFS_Inventory_Demand) l.get(i);
            if (oDemand.compareTo(oTempDemand) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Method calls UE getSupplyCorrections and returns true if UE was invoked.
     * <br>
     * This will be true even if no supply/correction is returned from the UE.
     *
     * @return if the UE was called.
     */
    private boolean getSupplyCorrections(YFSContext oEnv, List oInvList) {

        // Only the first struct's enterprise code is passed to the user exit. The result is false
        // when no user exit is configured or no struct produced an Item element.
        boolean isGetSupplyCorrectionsCalled = false;
        YFCDocument inDoc = YFCDocument.createDocument();
        YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT) oInvList.get(0);
        oEnv.setUEParam("EnterpriseCode", oInv.sEnterpriseCode);
        cat.debug("Environment in getSupplyCorrectionsUE : " + oEnv);
        INVGetSupplyCorrectionsUE ue = (INVGetSupplyCorrectionsUE) oEnv.getUserExit("yfs.ue.getSupplyCorrections.class");
        if (ue != null) {
            if (getSupplyCorrectionsInputXML(oEnv, oInvList, inDoc)) {
                YFCDocument outDoc = null;

                try {
                    outDoc = YFCDocument
                            .getDocumentFor(ue.getSupplyCorrections(oEnv.getEnvironment(), inDoc.getDocument()));
                } catch (YFSUserExitException e) {
                    // Wrapping keeps the user exit name on the error, so the failure can be traced
                    // to the exit that raised it.
                    YFCException ex = new YFCException(e, e.getMessage());
                    ex.setAttribute("UserExit", "yfs.ue.getSupplyCorrections.class");
                    throw ex;
                }
                addSupplyCorrections(oEnv, oInvList, outDoc);

                isGetSupplyCorrectionsCalled = true;
            }
        }

        return isGetSupplyCorrectionsCalled;
    }

    /**
     * Pairs each returned Item with structs by an "ItemID::UOM::ProductClass::OrganizationCode"
     * key, for example "I1::EA::GOOD::ORG1". A matching struct's supply is replaced, not merged,
     * even when the Supplies element holds no Supply.
     */
    private void addSupplyCorrections(YFSContext oEnv, List oInvList, YFCDocument outDoc) {

        YFCElement eRootNode;
        YFCElement eItemElem;

        eRootNode = outDoc.getDocumentElement();

        YFCNodeList nlItemList = eRootNode.getElementsByTagName("Item");
        for (int j = 0; j < nlItemList.getLength(); j++) {

            eItemElem = (YFCElement) nlItemList.item(j);

            // A null entry ends the whole method, so Items after it are not applied.
            if (eItemElem == null) {
                return;
            }
            String sOrgCode = eItemElem.getAttribute("OrganizationCode");
            YCPFactory.getInstance().getOrganization(oEnv, sOrgCode);
            String sItemComparator = eItemElem.getAttribute("ItemID") + "::" + eItemElem.getAttribute("UnitOfMeasure")
                    + "::" + eItemElem.getAttribute("ProductClass") + "::" + eItemElem.getAttribute(
                    "OrganizationCode");

            Iterator iter = oInvList.iterator();
            while (iter.hasNext()) {
                YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT) iter.next();
                String sStructComparator = "";
                if (oInv.oInventoryItem != null) {
                    sStructComparator = oInv.oInventoryItem.getItem_Id() + "::" + oInv.oInventoryItem.getUom()
                            + "::" + oInv.oInventoryItem.getProduct_Class() + "::" + oInv.oInventoryItem.getOrganization_Code();
                } else {
                    sStructComparator = oInv.sItemId + "::" + oInv.sUOM + "::" + oInv.sProductClass + "::"
                            + oInv.oOrganization.getInventory_Organization_Code();
                }

                if (YFCCommon.equals(sItemComparator, sStructComparator)) {

                    if (oInv.colSupply != null) {
                        // Clearing also discards external supply merged before the user exit was
                        // called.
                        oInv.colSupply.clear();
                    }

                    YFCElement eSuppliesElem = eItemElem.getChildElement("Supplies");
                    YFCNodeList nlSupplyList = eSuppliesElem.getElementsByTagName("Supply");
                    for (int i = 0; i < nlSupplyList.getLength(); i++) {

                        YFCElement eSupplyElement = (YFCElement) nlSupplyList.item(i);
                        YFS_Inventory_Supply oSupply = YFS_Inventory_Supply.newInstance(oEnv);
                        oSupply.readXML(eSupplyElement);
                        if (oInv.oInventoryItem != null) {
                            oSupply.setInventory_Item_Key(oInv.oInventoryItem.getInventory_Item_Key());
                        }
                        // Default the values left void
                        if (YFCCommon.isVoid(oSupply.getEta())) {
                            oSupply.setEta(YDate.getLowDate());
                        }
                        if (YFCCommon.isVoid(oSupply.getShip_By_Date())) {
                            oSupply.setShip_By_Date(YDate.getHighDate());
                        }
                        if (YFCCommon.isVoid(oSupply.getAvailability_Type())) {
                            oSupply.setAvailability_Type("TRACK");
                        }

                        // The tag key is set only when the struct has an inventory item and a tag
                        // record exists for the resolved tag number. Otherwise only the tag number
                        // is kept.
                        if (oSupply.getTag() != null) {
                            String sTagNumber = INVFactory.getInstance()
                                    .getInventoryUpdate(oEnv, oInv.getInvItemOrg())
                                    .getTagNoFromCriteria(oEnv, (YFCEntity) oSupply.getTag(), oInv.oItem);

                            oSupply.setTag_Number(sTagNumber);
                            if (oInv.oInventoryItem != null) {
                                YFS_Inventory_Tag oInvTag = INVFactory.getInstance()
                                        .getInventoryUpdate(oEnv, oInv.getInvItemOrg())
                                        .getTagRecordFromTagNo(oEnv, sTagNumber, oInv.oInventoryItem.getInventory_Item_Key());
                                if (oInvTag != null) {

                                    oSupply.setInventory_Tag_Key(oInvTag.getInventory_Tag_Key());
                                }
                            }
                        }

                        // colSupply may still be null here because it is only cleared, never
                        // created, when the key matches.
                        if (oInv.colSupply == null) {
                            oInv.colSupply = new ArrayList<>();
                        }
                        oInv.colSupply.add(oSupply);
                    }
                }
            }
        }
    }

    /**
     * Structs with bAssumeUnavailableInventory are left out. The return value is true only if at
     * least one Item was written, which keeps the user exit from being called with an empty
     * request.
     */
    private boolean getSupplyCorrectionsInputXML(YFSContext oEnv, List oInvList, YFCDocument inDoc) {

        YFCElement eItemsElement = inDoc.createElement("Items");
        YFS_INVENTORY_MAIN_STRUCT oInvOrder = (YFS_INVENTORY_MAIN_STRUCT) oInvList.get(0);
        eItemsElement.setAttribute("OrderReference", oInvOrder.sOrderReference);
        YFCElement eTemplateElem = getTemplateForSupplyCorrections(oEnv);
        // The template must contain the Item/Supplies/Supply path. That element decides which
        // supply attributes are written.
        YFCElement eSupplyTemplateElement = eTemplateElem.getChildElement("Item").getChildElement("Supplies")
                .getChildElement("Supply");
        Iterator iter = oInvList.iterator();
        while (iter.hasNext()) {
            YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT) iter.next();
            if (!oInv.bAssumeUnavailableInventory) {
                YFCElement eItemElement = eItemsElement.createChild("Item");
                if (oInv.oInventoryItem != null) {
                    eItemElement.setAttribute("OrganizationCode", oInv.oInventoryItem.getOrganization_Code());
                    eItemElement.setAttribute("ItemID", oInv.oInventoryItem.getItem_Id());
                    eItemElement.setAttribute("ProductClass", oInv.oInventoryItem.getProduct_Class());
                    eItemElement.setAttribute("UnitOfMeasure", oInv.oInventoryItem.getUom());
                } else {
                    eItemElement.setAttribute("OrganizationCode", oInv.oOrganization.getInventory_Organization_Code());
                    eItemElement.setAttribute("ItemID", oInv.sItemId);
                    eItemElement.setAttribute("ProductClass", oInv.sProductClass);
                    eItemElement.setAttribute("UnitOfMeasure", oInv.sUOM);
                }

                YFCElement eSuppliesElement = eItemElement.createChild("Supplies");

                YFS_Inventory_Supply oSupply;
                Iterator i = oInv.colSupply.iterator();
                while (i.hasNext()) {
                    oSupply = (YFS_Inventory_Supply) i.next();
                    YFCElement eSupplyElement = oSupply.getXML(inDoc, eSupplyTemplateElement, "Supply");
                    eSuppliesElement.appendChild(eSupplyElement);
                }
                inDoc.appendChild(eItemsElement);
            }
        }

        return eItemsElement.hasChildNodes();
    }

    /**
     * Throws YFS10430 when no template is registered for the user exit. This is checked only after
     * the user exit itself is found.
     */
    private YFCElement getTemplateForSupplyCorrections(YFSContext oEnv) {
        YFCDocument oTemplateDoc = YCPTemplateManager.getInstance().getUserExitTemplate(oEnv, "yfs.ue.getSupplyCorrections.class");

        if (oTemplateDoc == null) {
            // Template for getSupplyCorrections not found
            throw new YFCException("YFS10430", "yfs.ue.getSupplyCorrections.class");
        }

        return oTemplateDoc.getDocumentElement();
    }

}
