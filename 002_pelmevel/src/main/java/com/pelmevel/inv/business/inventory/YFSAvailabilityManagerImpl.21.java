package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.inv.INVDetermineActualInventoryItemInputStruct;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.yfs.japi.ue.INVDetermineActualInventoryItemUE;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts, YFSAPILiterals,
        YFSErrors, YFSTransactionEvents, YFSRulesDefn, INVRuleDefn {
    private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);

    /**
     * Builds the Items input for the demand corrections user exit. oInvList must not be empty.
     * Returns true only if at least one struct was written as an Item.
     */
    private boolean getDemandCorrectionsInputXML(YFSContext oEnv, List oInvList, List colDemand, YFCDocument inDoc) {
        YFCElement eItemsElement = inDoc.createElement("Items");
        YFS_INVENTORY_MAIN_STRUCT oInvOrder = (YFS_INVENTORY_MAIN_STRUCT) oInvList.get(0);
        eItemsElement.setAttribute("CallingEnterpriseCode", oInvOrder.sEnterpriseCode);
        eItemsElement.setAttribute("CallingOrganizationCode", oInvOrder.sOrganizationCode);

        // The first struct with both mEntCode and mOrgCode set replaces the calling codes taken
        // from the first struct. The break keeps later structs from overriding them.
        Iterator iter = oInvList.iterator();

        while (iter.hasNext()) {
            YFS_INVENTORY_MAIN_STRUCT cInv = (YFS_INVENTORY_MAIN_STRUCT) iter.next();
            if ((cInv.mEntCode != null) && (cInv.mOrgCode != null)) {
                eItemsElement.setAttribute("CallingEnterpriseCode", cInv.mEntCode);
                eItemsElement.setAttribute("CallingOrganizationCode", cInv.mOrgCode);

                break;
            }
        }

        YFCElement eTemplateElem = getTemplateForDemandCorrections(oEnv);
        YFCElement eDemandTemplateElement = eTemplateElem.getChildElement("Item").getChildElement("Demands")
                .getChildElement("Demand");
        Iterator iter1 = oInvList.iterator();

        while (iter1.hasNext()) {
            YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT) iter1.next();

            // Structs that assume inventory is unavailable are left out of the input entirely.
            if (oInv.bAssumeUnavailableInventory) {
                continue;
            }

            YFCElement eItemElement = eItemsElement.createChild("Item");
            String inventoryItemKey = "";

            if (oInv.oInventoryItem != null) {
                eItemElement.setAttribute("OrganizationCode", oInv.oInventoryItem.getOrganization_Code());
                eItemElement.setAttribute("ItemID", oInv.oInventoryItem.getItem_Id());
                eItemElement.setAttribute("ProductClass", oInv.oInventoryItem.getProduct_Class());
                eItemElement.setAttribute("UnitOfMeasure", oInv.oInventoryItem.getUom());
                inventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();
            } else {
                eItemElement
                        .setAttribute("OrganizationCode", oInv.oOrganization.getInventory_Organization_Code());
                eItemElement.setAttribute("ItemID", oInv.sItemId);
                eItemElement.setAttribute("ProductClass", oInv.sProductClass);
                eItemElement.setAttribute("UnitOfMeasure", oInv.sUOM);
            }

            YFCElement eDemandsElement = eItemElement.createChild("Demands");
            Iterator k = colDemand.iterator();

            while (k.hasNext()) {
                YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) k.next();

                // A demand is attached only to the item whose inventory item key it carries.
                if (!YFCCommon.equals(oDemand.getInventory_Item_Key(), inventoryItemKey)) {
                    continue;
                }

                YFCElement eDemandElement = oDemand.getXML(inDoc, eDemandTemplateElement, "Demand");
                eDemandsElement.appendChild(eDemandElement);
            }
        }

        inDoc.appendChild(eItemsElement);

        return eItemsElement.hasChildNodes();
    }

    /**
     * Throws YFS10430 when no template is configured for the demand corrections user exit.
     */
    private YFCElement getTemplateForDemandCorrections(YFSContext oEnv) {
        YFCDocument oTemplateDoc = YCPTemplateManager.getInstance()
                .getUserExitTemplate(oEnv, "yfs.ue.getDemandCorrections.class");

        if (oTemplateDoc == null) {
            throw new YFCException("YFS10430", "yfs.ue.getDemandCorrections.class");
        }

        return oTemplateDoc.getDocumentElement();
    }

    private List adjustDemandCorrections(YFSContext oEnv, List oInvList, List colDemand, YFCDocument outDoc) {
        List modColDemand = new ArrayList();
        YFCElement eRootNode = outDoc.getDocumentElement();
        YFCNodeList nlItemList = eRootNode.getElementsByTagName("Item");

        for (int j = 0; j < nlItemList.getLength(); j++) {
            YFCElement eItemElem = (YFCElement) nlItemList.item(j);

            // A null item ends processing and returns only the demands collected so far.
            if (eItemElem == null) {
                return modColDemand;
            }

            String sOrgCode = eItemElem.getAttribute("OrganizationCode");
            YCPFactory.getInstance().getOrganization(oEnv, sOrgCode);
            // Items are matched to structs by the composite key
            // ItemID::UnitOfMeasure::ProductClass::OrganizationCode, for example
            // "I1::EA::GOOD::ORG1". Line 145 or 150 must build the struct side in the same order.
            String sItemComparator = eItemElem.getAttribute("ItemID") + "::"
                    + eItemElem.getAttribute("UnitOfMeasure") + "::" + eItemElem.getAttribute("ProductClass")
                    + "::" + eItemElem.getAttribute("OrganizationCode");
            Iterator iter = oInvList.iterator();

            // Every struct with a matching key gets its own copy of each demand, so two such
            // structs add each demand twice.
            while (iter.hasNext()) {
                YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT) iter.next();
                String sStructComparator = "";

                if (oInv.oInventoryItem != null) {
                    sStructComparator = oInv.oInventoryItem.getItem_Id() + "::"
                            + oInv.oInventoryItem.getUom() + "::"
                            + oInv.oInventoryItem.getProduct_Class() + "::"
                            + oInv.oInventoryItem.getOrganization_Code();
                } else {
                    sStructComparator = oInv.sItemId + "::" + oInv.sUOM + "::" + oInv.sProductClass
                            + "::" + oInv.oOrganization.getInventory_Organization_Code();
                }

                if (!YFCCommon.equals(sItemComparator, sStructComparator)) {
                    continue;
                }

                YFCElement eDemandsElem = eItemElem.getChildElement("Demands");
                YFCNodeList nlDemandList = eDemandsElem.getElementsByTagName("Demand");

                for (int i = 0; i < nlDemandList.getLength(); i++) {
                    YFCElement eDemandElement = (YFCElement) nlDemandList.item(i);
                    YFS_Inventory_Demand oDemand = YFS_Inventory_Demand.newInstance(oEnv);
                    oDemand.readXML(eDemandElement);

                    if (oInv.oInventoryItem != null) {
                        oDemand.setInventory_Item_Key(oInv.oInventoryItem.getInventory_Item_Key());
                    }

                    // The owner key is taken from the organization code returned by the user exit,
                    // not from the struct.
                    oDemand.setOwner_Key(sOrgCode);

                    // Missing dates default: the cancel date becomes the high date and the ship
                    // date becomes the current database date.
                    if (YFCCommon.isVoid(oDemand.getDemand_Cancel_Date())) {
                        oDemand.setDemand_Cancel_Date(YDate.getHighDate());
                    }

                    if (YFCCommon.isVoid(oDemand.getDemand_Ship_Date())) {
                        oDemand.setDemand_Ship_Date(oEnv.getDBDate());
                    }

                    // The tag number is always resolved, but a tag record key is set only when the
                    // struct has an inventory item and a record is found.
                    if (oDemand.getTag() != null) {
                        String sTagNumber = INVFactory.getInstance()
                                .getInventoryUpdate(oEnv, oInv.getInvItemOrg())
                                .getTagNoFromCriteria(oEnv, (YFCEntity) oDemand.getTag(), oInv.oItem);

                        if (oInv.oInventoryItem != null) {
                            YFS_Inventory_Tag oInvTag = INVFactory.getInstance()
                                    .getInventoryUpdate(oEnv, oInv.getInvItemOrg())
                                    .getTagRecordFromTagNo(oEnv, sTagNumber,
                                            oInv.oInventoryItem.getInventory_Item_Key());

                            if (oInvTag != null) {
                                oDemand.setInventory_Tag_Key(oInvTag.getInventory_Tag_Key());
                            }
                        }
                    }

                    modColDemand.add(oDemand);
                }
            }
        }

        return modColDemand;
    }

    /**
     * Orders supplies so those of the struct's own inventory item key come first. The rest go by
     * increasing available quantity, with ties broken by the supply's natural order.
     */
    private class INVActualInventorySupplyComparator implements Comparator<YFS_Inventory_Supply> {
        private String sInventoryItemKey = null;

        private INVActualInventorySupplyComparator() {
        }

        public INVActualInventorySupplyComparator(YFS_INVENTORY_MAIN_STRUCT oInv) {
            sInventoryItemKey = oInv.sInventoryItemKey;
        }

        @Override
        public int compare(YFS_Inventory_Supply alpha, YFS_Inventory_Supply beta) {
            if (!YFCCommon.isVoid(sInventoryItemKey)) {
                if (YFCCommon.equals(alpha.getInventory_Item_Key(), sInventoryItemKey)) {
                    return -1;
                } else if (YFCCommon.equals(beta.getInventory_Item_Key(), sInventoryItemKey)) {
                    return 1;
                }
            }

            // Remaining supplies are sorted in increasing order of available quantity

            if (YFCDoubleUtils.greaterThan(beta.getAvailableQty(), alpha.getAvailableQty())) {
                return -1;
            } else if (YFCDoubleUtils.greaterThan(alpha.getAvailableQty(), beta.getAvailableQty())) {
                return 1;
            } else {
                return alpha.compareTo(beta);
            }
        }

    }

    /**
     * Returns null when availability is external and no user exit is configured, or when the user
     * exit returns nothing. Otherwise it maps each consumption to quantities per actual item
     * struct, with a null value meaning the item itself fulfils. colConsumption must not be empty;
     * its first entry supplies the organization for the whole call.
     */
    public Map<INVDetermineActualInventoryItemInputStruct, Map<YFS_INVENTORY_MAIN_STRUCT, Double>> determineActualInventoryItemToUse(
            YFSContext ctx, List<INVDetermineActualInventoryItemInputStruct> colConsumption) {
        cat.beginTimer("determineActualInventoryItemToUse2");
        Map<INVDetermineActualInventoryItemInputStruct, Map<YFS_INVENTORY_MAIN_STRUCT, Double>> mapResults = new HashMap<INVDetermineActualInventoryItemInputStruct, Map<YFS_INVENTORY_MAIN_STRUCT, Double>>();

        boolean bExternalInventory = isAvailabilityExternallyMaintained(ctx, colConsumption.get(0).sInvOrgCode);
        ctx.setUEParam("EnterpriseCode", colConsumption.get(0).sInvOrgCode);
        INVDetermineActualInventoryItemUE ue = (INVDetermineActualInventoryItemUE) ctx
                .getUserExit("yfs.ue.determineActualInventoryItem.class");

        if (bExternalInventory && (ue == null)) {
            return null;
        }

        // With a user exit, its answer decides every consumption, and supplies are never examined
        // here.
        if (ue != null) {
            Iterator<INVDetermineActualInventoryItemInputStruct> iter = colConsumption.iterator();

            while (iter.hasNext()) {
                INVDetermineActualInventoryItemInputStruct consumption = iter.next();
                populateInvStructIfRequired(ctx, consumption);
            }

            try {
                YFCDocument inputXML = formXMLForActualInventoryItemUserExit(ctx, colConsumption);
                YFCDocument ueOutput = YFCDocument.getDocumentFor(ue.determineActualInventoryItem(
                        ctx, inputXML.getOwnerDocument().getDocument()));

                if (ueOutput == null) {
                    return null;
                }

                processDetermineActualInventoryItemOutput(ctx, colConsumption, ueOutput, mapResults);

            } catch (YFSUserExitException e) {
                // A failing user exit is ignored; the results gathered so far are returned
            }
        } else {
            Iterator<INVDetermineActualInventoryItemInputStruct> iter = colConsumption.iterator();

            while (iter.hasNext()) {
                INVDetermineActualInventoryItemInputStruct consumption = iter.next();
                populateInvStructIfRequired(ctx, consumption);

                if (consumption.oInv.colAdditionalInvItems.isEmpty()) {
                    cat.debug("No additional items needed, therefore itself should fulfill");
                    mapResults.put(consumption, null); // Consider the item
                                                                      // itself
                } else {
                    cat.debug("Additional items found");

                    // Existing demands are processed only once per struct, guarded by the
                    // preprocessed flag.
                    if (!consumption.oInv.bIsSupplyDemandPreProcessed) {
                        cat.debug("Determining availablity for additional items as they haven't been processed yet");
                        processExistingDemands(ctx, consumption.oInv, false);
                    }

                    cat.debug("Determining availabile supplies");
                    List listSupplies = prepareSupplyListForPromising(ctx, consumption.oInv);
                    cat.beginTimer("sortActualInventorySupplies");
                    // Sorting must happen before allocation, since allocation fills from the front
                    // of the list.
                    Collections.sort(listSupplies, new INVActualInventorySupplyComparator(consumption.oInv));
                    cat.endTimer("sortActualInventorySupplies");
                    allocateActualInventorySupply(consumption, listSupplies, mapResults);
                }
            }
        }

        if (cat.isDebugEnabled()) {
            cat.debug("Results: " + mapResults);
        }

        cat.endTimer("determineActualInventoryItemToUse2");

        return mapResults;
    }

    /**
     * Header attributes come from the first consumption. Only consumptions with additional items
     * are written, and CatalogOrganizationCode comes from the first of those.
     */
    private YFCDocument formXMLForActualInventoryItemUserExit(YFSContext ctx,
            List<INVDetermineActualInventoryItemInputStruct> colConsumption) {
        YCPTemplateManager.getInstance().getUserExitTemplate(ctx, "yfs.ue.determineActualInventoryItem.class");
        YFCDocument doc = YFCDocument.createDocument("ItemList");
        YFCElement retVal = doc.getDocumentElement();

        retVal.setAttribute("ConsiderAllSegments", "Y");
        retVal.setAttribute("OrganizationCode", colConsumption.get(0).sInvOrgCode);
        retVal.setAttribute("ValidateItem", "Y");
        retVal.setAttribute("ValidateShipNode", "Y");
        retVal.setAttribute("DemandType", colConsumption.get(0).sDemandType);

        boolean first = true;
        Iterator<INVDetermineActualInventoryItemInputStruct> iter = colConsumption.iterator();

        while (iter.hasNext()) {
            INVDetermineActualInventoryItemInputStruct consumption = iter.next();

            if (!consumption.oInv.colAdditionalInvItems.isEmpty()) {
                if (first) {
                    retVal.setAttribute("CatalogOrganizationCode",
                            consumption.oInv.oItem.getOrganization_Code());
                    first = false;
                }

                writeConsmptionInputXML(retVal, consumption);
            }
        }

        return doc;
    }

    private void writeConsmptionInputXML(YFCElement retVal, INVDetermineActualInventoryItemInputStruct consumption) {
        YFCElement eItem = retVal.createChild("Item");

        eItem.setAttribute("ItemID", consumption.sItemId);
        eItem.setAttribute("ProductClass", consumption.sProductClass);
        eItem.setAttribute("UnitOfMeasure", consumption.sUnitOfMeasure);
        eItem.setAttribute("StartDate", consumption.dateStart);
        eItem.setAttribute("EndDate", consumption.dateEnd);
        eItem.setAttribute("Node", consumption.sShipNode);
        eItem.setAttribute("Quantity", consumption.dRequestedQuantity);

        if (consumption.oInv.oTagFilterCriteria != null) {
            YFCElement eItemTag = consumption.oInv.oTagFilterCriteria.getXML(eItem.getOwnerDocument(), null);
            eItem.importNode(eItemTag);
        }

        // The global item ID is always sent as an Identifier, so oItem must be set on every
        // written consumption.
        YFCElement eIdentifier = eItem.createChild("Identifier");
        eIdentifier.setAttribute("AttributeName", "GlobalItemID");
        eIdentifier.setAttribute("Value", consumption.oInv.oItem.getGlobal_Item_Id());
    }

    private void processDetermineActualInventoryItemOutput(YFSContext ctx,
            List<INVDetermineActualInventoryItemInputStruct> colConsumption, YFCDocument ueOutput,
            Map<INVDetermineActualInventoryItemInputStruct, Map<YFS_INVENTORY_MAIN_STRUCT, Double>> mapResults) {

        // The demand type of the first consumption is applied to every rebuilt struct.
        String sDemandType = colConsumption.get(0).oInv.sDemandType;

        if (ueOutput != null) {
            YFCElement root = ueOutput.getDocumentElement();
            String sOrganizationCode = root.getAttribute("OrganizationCode");

            YFCElement eOrderingItem = null;
            INVDetermineActualInventoryItemInputStruct invStruct = null;
            YFCNodeList colOrderingItem = root.getElementsByTagName("OrderingItem");

            if (colOrderingItem != null) {
                Iterator itr = colOrderingItem.iterator();

                while (itr.hasNext()) {
                    eOrderingItem = (YFCElement) itr.next();
                    YFCNodeList colActualItem = eOrderingItem.getElementsByTagName("ActualItem");

                    // Ordering items without any actual item are skipped and get no entry in the
                    // results.
                    if ((colActualItem == null) || (colActualItem.getLength() == 0)) {
                        continue;
                    }

                    INVDetermineActualInventoryItemInputStruct newStruct = new INVDetermineActualInventoryItemInputStruct(
                            sOrganizationCode, eOrderingItem.getAttribute("ItemID"),
                            eOrderingItem.getAttribute("UnitOfMeasure"), eOrderingItem.getAttribute("ProductClass"),
                            sDemandType, eOrderingItem.getAttribute("Node"),
                            eOrderingItem.getYDateAttribute("StartDate"), null);
                    // indexOf relies on the equals of the rebuilt struct, so an ordering item that
                    // does not match an input entry is dropped. No results are recorded for it.
                    int indexOfExistingStruct = colConsumption.indexOf(newStruct);

                    if (indexOfExistingStruct < 0) {
                        continue;
                    }

                    invStruct = colConsumption.get(indexOfExistingStruct);
                    Map<YFS_INVENTORY_MAIN_STRUCT, Double> tempMap = new HashMap<YFS_INVENTORY_MAIN_STRUCT, Double>();
                    Iterator itr2 = colActualItem.iterator();

                    while (itr2.hasNext()) {
                        YFCElement eActualItem = (YFCElement) itr2.next();
                        YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
                        oInv.sItemId = eActualItem.getAttribute("ItemID");
                        oInv.sProductClass = eActualItem.getAttribute("ProductClass");
                        oInv.sUOM = eActualItem.getAttribute("UnitOfMeasure");
                        // A missing Quantity attribute counts as 0.0.
                        tempMap.put(oInv, eActualItem.getDoubleAttribute("Quantity", 0.0));
                    }

                    mapResults.put(invStruct, tempMap);
                }
            }
        }
    }

    private void allocateActualInventorySupply(INVDetermineActualInventoryItemInputStruct consumption,
            List<YFS_Inventory_Supply> listSupplies,
            Map<INVDetermineActualInventoryItemInputStruct, Map<YFS_INVENTORY_MAIN_STRUCT, Double>> mapResults) {
        cat.beginTimer("allocateActualInventoryItemSupply");

        // Map each item key to its inventory struct
        Map<String, YFS_INVENTORY_MAIN_STRUCT> mapItemToMainStruct = new HashMap<String, YFS_INVENTORY_MAIN_STRUCT>();
        Iterator i = consumption.oInv.colAdditionalInvItems.iterator();

        while (i.hasNext()) {
            YFS_INVENTORY_MAIN_STRUCT struct = (YFS_INVENTORY_MAIN_STRUCT) i.next();
            mapItemToMainStruct.put(getMapKey(struct), struct);
        }

        // The main struct is put in last, so it replaces any additional item struct that yields
        // the same map key.
        mapItemToMainStruct.put(getMapKey(consumption.oInv), consumption.oInv);
        double dRemaining = consumption.dRequestedQuantity;

        Map<YFS_INVENTORY_MAIN_STRUCT, Double> mapTempResults = new HashMap<YFS_INVENTORY_MAIN_STRUCT, Double>();
        Iterator<YFS_Inventory_Supply> iter2 = listSupplies.iterator();

        // Supplies are taken greedily in sorted order until the request is met. If they run out
        // first, the result holds less than requested and no error is raised.
        while (YFCDoubleUtils.greaterThan(dRemaining, 0.0) && iter2.hasNext()) {
            YFS_Inventory_Supply supply = iter2.next();

            if (!YFCCommon.equals(consumption.sShipNode, supply.getShipnode_Key())) {
                continue;
            }

            // Consumption is tracked per item key plus supply key, so quantity this consumption
            // already took from a supply is not handed out again.
            String sInventorySupplyConsumptionKey = supply.getInventory_Item_Key() + "::"
                    + supply.getInventory_Supply_Key();
            double dConsumed = consumption.amountConsumed(sInventorySupplyConsumptionKey);
            // Takes the smaller of what this supply still has and what is left to fill. Example:
            // 10 requested, supply 4 with 1 already consumed gives 3, leaving 7; a next supply of
            // 20 gives 7 and the loop stops at zero.
            double dAvailQty = Math.min(supply.getAvailableQty() - dConsumed, dRemaining);
            YFS_INVENTORY_MAIN_STRUCT oInvStruct = mapItemToMainStruct
                    .get(getMapKey(supply.getInventory_Item()));

            // Supplies whose item is neither the main nor an additional item are skipped, as are
            // supplies with nothing left to give.
            if ((oInvStruct != null) && YFCDoubleUtils.greaterThan(dAvailQty, 0.0)) {
                double dAlreadyProcessedQty = dAvailQty;

                if (mapTempResults.containsKey(oInvStruct)) {
                    dAlreadyProcessedQty += mapTempResults.get(oInvStruct).doubleValue();
                }

                dRemaining -= dAvailQty;
                consumption.addToConsumption(sInventorySupplyConsumptionKey, dAvailQty);
                mapTempResults.put(oInvStruct, new Double(dAlreadyProcessedQty));
            }
        }

        cat.endTimer("allocateActualInventoryItemSupply");

        mapResults.put(consumption, mapTempResults);
    }

}
