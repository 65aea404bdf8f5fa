/*
 * Works out node horizon dates, demand corrections and item substitution for inventory
 * availability, mostly through static helpers that read and update a shared
 * YFS_INVENTORY_MAIN_STRUCT. findMaxNodeProcessingTimefromList fills the struct's per-node horizon
 * map and its widest and narrowest demand end dates, and shiftHorizonDateToReqDateConditionally
 * later clamps both to a requested date. getDemandCorrections builds an Items XML from the structs
 * and demands, passes it to the getDemandCorrections user exit, and rebuilds the demand list from
 * the reply. determineActualInventoryItemToUse sorts supplies with
 * INVActualInventorySupplyComparator and takes quantity from them in order, using getMapKey to
 * credit each supply to its item's struct.
 */
package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.inv.INVDetermineActualInventoryItemInputStruct;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCErrorDetails;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.yfs.japi.ue.INVGetDemandCorrectionsUE;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts, YFSAPILiterals,
        YFSErrors, YFSTransactionEvents, YFSRulesDefn {
    private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);

    /*
     * Identifies the node with the highest processing time and assign the max date to the demand end date so
     * that all the nodes are covered.
     *
     */
    public static void findMaxNodeProcessingTimefromList(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        String sShipNode = "";
        YDate tMaxAtp = null;
        YDate tMinAtp = null;
        boolean isFirstRun = true;
        // The map is cleared before it is rebuilt so that nodes from an earlier call do not
        // survive into this result.
        if (!oInv.mapNodeHorizonDate.isEmpty()) {
            oInv.mapNodeHorizonDate.clear();
        }

        if (!YFCCommon.isVoid(oInv)) {
            YFCDataBuf ruleBuf = new YFCDataBuf();
            ruleBuf.append("OrganizationCode", oInv.sOrganizationCode);

            // The rule value is passed to each node's ATP date calculation, so every node's
            // horizon is worked out on the same calendar basis.
            String sUseCalenderForProcessingTimeRule = YFSRuleManager.getSystemRules(oEnv, ruleBuf, null, "USE_CALENDAR_FOR_PROCESSING_TIME");

            Collection colShipNode = getReqShipNodeSet(oEnv, oInv, true);
            Iterator i = colShipNode.iterator();
            while (i.hasNext()) {

                sShipNode = (String) i.next();

                // Each node's horizon is the ATP rule's date for today plus the lead time at that
                // node, so different nodes can end on different dates.
                YDate tAtpDate = oInv.oAtpRule.getATPDate(sShipNode, YDate.newDate(oInv.tToday, oInv.iLeadTime), sUseCalenderForProcessingTimeRule);

                oInv.mapNodeHorizonDate.put(sShipNode, tAtpDate);
                // The first date seeds both extremes; after that a date can only move one of them.
                // For example, dates at three nodes of 5, 9 and 3 days out give max 9 and min 3.
                if (isFirstRun) {
                    tMaxAtp = tAtpDate;
                    tMinAtp = tAtpDate;
                    isFirstRun = false;
                } else if (tAtpDate.after(tMaxAtp)) {
                    tMaxAtp = tAtpDate;
                } else if (tAtpDate.before(tMinAtp)) {
                    tMinAtp = tAtpDate;
                }
            }

            // When no ship node was returned, tDemandEndDate is kept and the minimum is set equal
            // to it, so both ends are still set.
            if (!isFirstRun) {
                oInv.tDemandEndDate = tMaxAtp;
                oInv.tMinDemandEndDate = tMinAtp;
            } else {
                oInv.tMinDemandEndDate = oInv.tDemandEndDate;
            }
        }
    }

    /**
     * Compare the inputdate with the dates present in the mapNodeHorizonDate. The comparison is based on the boolean
     * flag isAfter . If it is true then check and update the date in the map if any date is lesser than inputDate with
     * repect to tMinDemandEndDate and vice versa.
     *
     * @param oInv
     * @param inputDate
     * @param isAfter
     */
    private static void shiftHorizonDateToReqDateConditionally(YFS_INVENTORY_MAIN_STRUCT oInv, YDate inputDate, boolean isAfter) {

        // A void input date leaves the map and both end dates untouched.
        if (YFCCommon.isVoid(inputDate))
            return;

        if (!YFCCommon.isVoid(oInv.mapNodeHorizonDate) && !oInv.mapNodeHorizonDate.isEmpty()) {
            Set oHorizonKeys = oInv.mapNodeHorizonDate.keySet();
            Iterator<String> i = oHorizonKeys.iterator();
            while (i.hasNext()) {
                String key = i.next();
                YDate nodeHorizonDate = (YDate) oInv.mapNodeHorizonDate.get(key);
                // With isAfter true every node date earlier than inputDate is raised to it; with
                // isAfter false every node date later than it is lowered. For example, node dates
                // 3 and 9 with inputDate 5 become 5 and 9 when isAfter is true, and 3 and 5 when
                // it is false.
                if (isAfter && inputDate.after(nodeHorizonDate))
                    oInv.mapNodeHorizonDate.put(key, inputDate);
                else if (!isAfter && inputDate.before(nodeHorizonDate))
                    oInv.mapNodeHorizonDate.put(key, inputDate);

            }
        }

        // When raising, inputDate becomes the new minimum and the maximum is raised only if
        // inputDate passes it; when lowering, inputDate becomes the maximum and the minimum drops
        // only if inputDate is earlier.
        if (isAfter) {
            oInv.tMinDemandEndDate = inputDate;
            if (inputDate.after(oInv.tDemandEndDate))
                oInv.tDemandEndDate = inputDate;
        } else {
            oInv.tDemandEndDate = inputDate;
            if (inputDate.before(oInv.tMinDemandEndDate))
                oInv.tMinDemandEndDate = inputDate;
        }

    }

    /**
     * Calls the getDemandCorrections user exit to fetch any demands that must be added/modified/deleted.
     *
     */
    private static List getDemandCorrections(YFSContext oEnv, List oInvList, List colDemand) {

        YFCDocument inDoc = YFCDocument.createDocument();
        YFS_INVENTORY_MAIN_STRUCT oInv;

        // The enterprise code for the user exit comes from the first struct, so oInvList must hold
        // at least one entry.
        oInv = (YFS_INVENTORY_MAIN_STRUCT) oInvList.get(0);
        oEnv.setUEParam("EnterpriseCode", oInv.sEnterpriseCode);

        cat.debug("Environment in GetDemandCorrectionsUE : " + oEnv);

        INVGetDemandCorrectionsUE ue = (INVGetDemandCorrectionsUE) oEnv.getUserExit("yfs.ue.getDemandCorrections.class");
        // With no user exit configured, the caller's demand list is returned unchanged and no XML
        // is built.
        if (ue != null) {
            getDemandCorrectionsInputXML(oEnv, oInvList, colDemand, inDoc);
            YFCDocument outDoc = null;

            try {
                outDoc = YFCDocument.getDocumentFor(ue.getDemandCorrections(oEnv.getEnvironment(), inDoc.getDocument()));
            }
            // For YFSUserExitException
            catch (YFSUserExitException e) {
                YFCException ex = new YFCException(e, e.getMessage());
                ex.setAttribute("UserExit", "yfs.ue.getDemandCorrections.class");
                throw ex;
            }
            // For Generic Exception
            catch (Exception e) {
                YFCException ex = new YFCException(e);
                YFCErrorDetails oError = new YFCErrorDetails("YFS10310", "yfs.ue.getDemandCorrections.class");
                throw ex.addError(oError);
            }

            // The returned list is built only from the user exit's output, so demands it leaves
            // out are no longer in the list.
            return adjustDemandCorrections(oEnv, oInvList, colDemand, outDoc);
        }

        return colDemand;
    }

    /**
     * Prepares input XML for "getDemandCorrections" UserExit
     *
     */
    private static void getDemandCorrectionsInputXML(YFSContext oEnv, List oInvList, List colDemand, YFCDocument inDoc) {

        // create <Items> root element
        YFCElement eItemsElement = inDoc.createElement("Items");
        // The calling enterprise and organization on the root element also come from the first
        // struct in the list.
        YFS_INVENTORY_MAIN_STRUCT oInvOrder = (YFS_INVENTORY_MAIN_STRUCT) oInvList.get(0);
        eItemsElement.setAttribute("CallingEnterpriseCode", oInvOrder.sEnterpriseCode);
        eItemsElement.setAttribute("CallingOrganizationCode", oInvOrder.sOrganizationCode);

        // create <Item> element for each item
        Iterator iter = oInvList.iterator();
        while (iter.hasNext()) {
            YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT) iter.next();
            YFCElement eItemElement = eItemsElement.createChild("Item");

            String inventoryItemKey = "";
            // When the struct has an inventory item record its identity fields are used; otherwise
            // the struct's own item, UOM and product class are used with the organization's
            // inventory organization code.
            if (oInv.oInventoryItem != null) {
                eItemElement.setAttribute("OrganizationCode", oInv.oInventoryItem.getOrganization_Code());
                eItemElement.setAttribute("ItemID", oInv.oInventoryItem.getItem_Id());
                eItemElement.setAttribute("ProductClass", oInv.oInventoryItem.getProduct_Class());
                eItemElement.setAttribute("UnitOfMeasure", oInv.oInventoryItem.getUom());
                inventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();
            }
            else {
                eItemElement.setAttribute("OrganizationCode", oInv.oOrganization.getInventory_Organization_Code());
                eItemElement.setAttribute("ItemID", oInv.sItemId);
                eItemElement.setAttribute("ProductClass", oInv.sProductClass);
                eItemElement.setAttribute("UnitOfMeasure", oInv.sUOM);
            }

            // create <Demands> element for each item
            YFCElement eDemandsElement = eItemElement.createChild("Demands");

            // create <Demand> element for each demand of this item
            Iterator k = colDemand.iterator();
            while (k.hasNext()) {
                YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) k.next();
                // A demand is placed under an item only when its inventory item key equals that
                // item's key, so each demand lands under the item it belongs to.
                if (YFCCommon.equals(oDemand.getInventory_Item_Key(), inventoryItemKey)) {
                    // The user exit template decides which demand attributes are written to the
                    // XML; the Item/Demands/Demand path must exist in it.
                    YFCElement eTemplateElem = getTemplateForDemandCorrections(oEnv);
                    YFCElement eDemandTemplateElement = eTemplateElem.getChildElement("Item").getChildElement("Demands").getChildElement("Demand");
                    YFCElement eDemandElement = oDemand.getXML(inDoc, eDemandTemplateElement, "Demand");
                    eDemandsElement.appendChild(eDemandElement);
                }
            }
        }

        // The root is attached only after all Item and Demand children are built, so the document
        // is complete when attached.
        inDoc.appendChild(eItemsElement);
    }

    /**
     * Gets the template document YFCElement for UserExit("yfs.ue.getDemandCorrections.class")
     *
     * @param oEnv
     * @return
     */
    private static YFCElement getTemplateForDemandCorrections(YFSContext oEnv) {

        YFCDocument oTemplateDoc = YCPTemplateManager.getInstance().getUserExitTemplate(oEnv, "yfs.ue.getDemandCorrections.class");

        // A missing template raises YFS10430 instead of returning null, so callers can dereference
        // the result directly.
        if (oTemplateDoc == null)
            throw new YFCException("YFS10430", "yfs.ue.getDemandCorrections.class"); // UE Template doesnot exists

        return oTemplateDoc.getDocumentElement();
    }

    /**
     * Builds the demand list from the demand elements in the output XML of the "getDemandCorrections" UserExit
     *
     */
    private static List adjustDemandCorrections(YFSContext oEnv, List oInvList, List colDemand, YFCDocument outDoc) {

        List modColDemand = new ArrayList();
        YFCElement eRootNode = null;

        // get ROOT element
        eRootNode = outDoc.getDocumentElement();

        // get all <Item> elements
        YFCNodeList nlItemList = eRootNode.getElementsByTagName("Item");

        for (int j = 0; j < nlItemList.getLength(); j++) {
            // <Item> element
            YFCElement eItemElem = (YFCElement) nlItemList.item(j);
            // A null item element ends the scan and returns the demands gathered so far.
            if (eItemElem == null)
                return modColDemand;
            String sOrgCode = eItemElem.getAttribute("OrganizationCode");
            // The organization lookup is called only to check that the code is valid; its result
            // is discarded.
            YCPFactory.getInstance().getOrganization(oEnv, sOrgCode); // verify if this is the valid Organization
            // code

            String sItemComparator = eItemElem.getAttribute("ItemID") + "::" + eItemElem.getAttribute("UnitOfMeasure") + "::" + eItemElem.getAttribute("ProductClass")
                    + "::" + eItemElem.getAttribute("OrganizationCode");

            Iterator iter = oInvList.iterator();
            while (iter.hasNext()) {
                YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT) iter.next();

                String sStructComparator = "";
                if (oInv.oInventoryItem != null) {
                    sStructComparator = oInv.oInventoryItem.getItem_Id() + "::" + oInv.oInventoryItem.getUom() + "::" + oInv.oInventoryItem.getProduct_Class() + "::"
                            + oInv.oInventoryItem.getOrganization_Code();
                }
                else {
                    sStructComparator = oInv.sItemId + "::" + oInv.sUOM + "::" + oInv.sProductClass + "::" + oInv.oOrganization.getInventory_Organization_Code();
                }

                // Demands under an Item that matches no struct are not added to the result.
                if (YFCCommon.equals(sItemComparator, sStructComparator)) {
                    // <Demands> element
                    YFCElement eDemandsElem = eItemElem.getChildElement("Demands");

                    // get all <Demand> elements in <Demands>
                    YFCNodeList nlDemandList = eDemandsElem.getElementsByTagName("Demand");

                    for (int i = 0; i < nlDemandList.getLength(); i++) {
                        // Add each demand to the list
                        YFCElement eDemandElement = (YFCElement) nlDemandList.item(i);
                        YFS_Inventory_Demand oDemand = YFS_Inventory_Demand.newInstance(oEnv);
                        oDemand.readXML(eDemandElement);
                        // setting inventory item key for all demands of the same OrganizationCode, ProductClass, Item ID, UOM.
                        if (oInv.oInventoryItem != null) {
                            // The inventory item key is set from the matched struct rather than
                            // read from the XML, so returned demands stay tied to the item that
                            // was sent.
                            oDemand.setInventory_Item_Key(oInv.oInventoryItem.getInventory_Item_Key());
                        }
                        // The owner key is the Item element's OrganizationCode.
                        oDemand.setOwner_Key(sOrgCode);

                        // Default the cancel date when none is set
                        if (YFCCommon.isVoid(oDemand.getDemand_Cancel_Date()))
                            oDemand.setDemand_Cancel_Date(YDate.getHighDate());
                        // Default the ship date when none is set
                        if (YFCCommon.isVoid(oDemand.getDemand_Ship_Date()))
                            oDemand.setDemand_Ship_Date(oEnv.getDBDate());
                        // A tag given as criteria is resolved to a tag number and then to a tag
                        // record key, but only when an inventory item key is available for the
                        // lookup.
                        if (oDemand.getTag() != null) {
                            String sTagNumber = YFSInventoryUpdateImpl.getInstance().getTagNoFromCriteria(oEnv, oDemand.getTag(), oInv.oItem);
                            if (oInv.oInventoryItem != null) {
                                YFS_Inventory_Tag oInvTag = YFSInventoryUpdateImpl.getInstance().getTagRecordFromTagNo(oEnv, sTagNumber, oInv.oInventoryItem.getInventory_Item_Key());
                                if (oInvTag != null)
                                    oDemand.setInventory_Tag_Key(oInvTag.getInventory_Tag_Key());
                            }
                        }
                        modColDemand.add(oDemand);
                    }
                }
            }
        }
        return modColDemand;
    }

    /**
     * Orders supplies for consumption: supplies of the requested inventory item come first, then
     * smaller available quantities before larger ones, then the supply's own compareTo breaks
     * ties.
     */
    private class INVActualInventorySupplyComparator implements Comparator<YFS_Inventory_Supply> {
        private String sInventoryItemKey = null;

        /**
         * Built through this constructor, the comparator has no item key, so only quantity and the
         * natural order apply.
         */
        private INVActualInventorySupplyComparator() {
        }

        public INVActualInventorySupplyComparator(YFS_INVENTORY_MAIN_STRUCT oInv) {
            sInventoryItemKey = oInv.sInventoryItemKey;
        }

        @Override
        public int compare(YFS_Inventory_Supply alpha, YFS_Inventory_Supply beta) {
            // Supplies of the requested inventory item come first
            if (!YFCCommon.isVoid(sInventoryItemKey)) {
                // For example, with key K a supply of K with quantity 5 sorts ahead of a supply of
                // another item with quantity 1.
                if (YFCCommon.equals(alpha.getInventory_Item_Key(), sInventoryItemKey) && !YFCCommon.equals(beta.getInventory_Item_Key(), sInventoryItemKey)) {
                    return -1;
                } else if (YFCCommon.equals(beta.getInventory_Item_Key(), sInventoryItemKey) && !YFCCommon.equals(alpha.getInventory_Item_Key(), sInventoryItemKey)) {
                    return 1;
                }
            }

            // Quantities are compared with YFCDoubleUtils, so values that differ only by floating
            // point noise count as equal and fall through to compareTo.
            if (YFCDoubleUtils.greaterThan(beta.getAvailableQty(), alpha.getAvailableQty()))
                return -1;
            else if (YFCDoubleUtils.greaterThan(alpha.getAvailableQty(), beta.getAvailableQty()))
                return 1;
            else
                return alpha.compareTo(beta);
        }
    }

    /* (non-Javadoc)
     * @see com.pelmevel.shared.inv.YFSAvailabilityManager#determineActualInventoryItemToUse(com.pelmevel.shared.ycp.YFSContext, com.pelmevel.shared.inv.INVDetermineActualInventoryItemInputStruct, double)
     */
    public Map<YFS_INVENTORY_MAIN_STRUCT, Double> determineActualInventoryItemToUse(YFSContext ctx, INVDetermineActualInventoryItemInputStruct consumption, double dRequestedQuantity) {
        cat.beginTimer("determineActualInventoryItemToUse");
        Map<YFS_INVENTORY_MAIN_STRUCT, Double> mapResults = new HashMap<YFS_INVENTORY_MAIN_STRUCT, Double>();

        // When the caller passes no struct, one is built from the input fields and filled in by
        // setItemDetails; promised and unpromised demand are ignored and node control is
        // considered.
        if (consumption.oInv == null) {
            cat.debug("Inventory struct doesn't exist... creating");
            consumption.oInv = new YFS_INVENTORY_MAIN_STRUCT();
            consumption.oInv.sItemId = consumption.sItemId;
            consumption.oInv.sUOM = consumption.sUnitOfMeasure;
            consumption.oInv.sProductClass = consumption.sProductClass;
            consumption.oInv.sOrganizationCode = consumption.sInvOrgCode;
            consumption.oInv.sDemandType = consumption.sDemandType;
            consumption.oInv.sShipNode = consumption.sShipNode;
            consumption.oInv.tRequiredShipDate = consumption.dateStart;
            // Without an end date the start date is used as the cancel date, so the window is a
            // single day.
            if (consumption.dateEnd != null) {
                consumption.oInv.tRequiredCancelDate = consumption.dateEnd;
                //We want to force this end date.
                consumption.oInv.tATPDemandEndDate = consumption.dateEnd;
            }
            else {
                consumption.oInv.tRequiredCancelDate = consumption.dateStart;
            }
            consumption.oInv.bConsiderInventoryNodeControl = true;
            consumption.oInv.bIgnoreUnpromised = true;
            consumption.oInv.bIgnorePromised = true;

            setItemDetails(ctx, consumption.oInv);
        }

        // A null result tells the caller that no other item can stand in and the requested item
        // must fulfil the quantity itself.
        if ((consumption.oInv.colAdditionalInvItems == null) || (consumption.oInv.colAdditionalInvItems.isEmpty())) {
            cat.debug("No additional items needed, therefore itself should fulfill");
            return null;
        } else {
            cat.debug("Additional items found");
            // Existing demands are processed only once per struct; the bIsSupplyDemandPreProcessed
            // flag prevents a second pass.
            if (!consumption.oInv.bIsSupplyDemandPreProcessed) {
                cat.debug("Determining availablity for additional items as they haven't been processed yet");
                processExistingDemands(ctx, consumption.oInv);
            }// end if

            Map<String, YFS_INVENTORY_MAIN_STRUCT> mapItemToMainStruct = new HashMap<String, YFS_INVENTORY_MAIN_STRUCT>();
            {
                Iterator i = consumption.oInv.colAdditionalInvItems.iterator();
                while (i.hasNext()) {
                    YFS_INVENTORY_MAIN_STRUCT struct = (YFS_INVENTORY_MAIN_STRUCT) i.next();
                    mapItemToMainStruct.put(getMapKey(struct), struct);
                }// end while
                // The requested item is put last, so if an additional item has the same key, the
                // requested item's struct replaces it.
                mapItemToMainStruct.put(getMapKey(consumption.oInv), consumption.oInv);
            }

            cat.debug("Determining availabile supplies");
            List listSupplies = prepareSupplyListForPromising(ctx, consumption.oInv);
            cat.beginTimer("sortActualInventorySupplies");
            Collections.sort(listSupplies, new INVActualInventorySupplyComparator(consumption.oInv));
            cat.endTimer("sortActualInventorySupplies");
            double dRemaining = dRequestedQuantity;
            Iterator<YFS_Inventory_Supply> iter = listSupplies.iterator();
            // Supplies are taken greedily in sorted order until the requested quantity is covered
            // or the list runs out; if supply runs short the totals can add up to less than
            // requested.
            while ((YFCDoubleUtils.greaterThan(dRemaining, 0)) && (iter.hasNext())) {
                YFS_Inventory_Supply supply = iter.next();
                // Only supplies at the consumption's ship node are used.
                if (!YFCCommon.equals(consumption.sShipNode, supply.getShipnode_Key()))
                    continue;
                // Consumption is tracked per item key and supply key pair, so quantity taken by an
                // earlier call on the same consumption object is not taken again.
                String sInventorySupplyConsumptionKey = supply.getInventory_Item_Key() + "::" + supply.getInventory_Supply_Key();
                double dConsumed = consumption.amountConsumed(sInventorySupplyConsumptionKey);
                // For example, with 10 requested, a supply of 6 with 2 already consumed yields 4
                // and leaves 6; a next supply of 8 yields 6 and ends the loop.
                double dAvailQty = Math.min(supply.getAvailableQty() - dConsumed, dRemaining);
                YFS_INVENTORY_MAIN_STRUCT oInvStruct = (YFS_INVENTORY_MAIN_STRUCT) mapItemToMainStruct.get(getMapKey(supply.getInventory_Item()));

                // Supplies whose item has no matching struct, or which have nothing left, are
                // skipped without changing the remaining quantity.
                if ((oInvStruct != null) && (YFCDoubleUtils.greaterThan(dAvailQty, 0))) {
                    double dAlreadyProcessedQty = dAvailQty;

                    // Quantities from several supplies of the same item are added together under
                    // that item's struct.
                    if (mapResults.containsKey(oInvStruct))
                        dAlreadyProcessedQty += ((Double) mapResults.get(oInvStruct)).doubleValue();

                    dRemaining -= dAvailQty;
                    consumption.addToConsumption(sInventorySupplyConsumptionKey, dAvailQty);
                    mapResults.put(oInvStruct, new Double(dAlreadyProcessedQty));
                }// end if
            }// end while

            if (cat.isDebugEnabled()) {
                cat.debug("Results: " + mapResults);
            }
            cat.endTimer("determineActualInventoryItemToUse");
            return mapResults;
        }// end else
    }// end method

    /**
     * Builds Organization::Item::UOM::ProductClass with a void UOM or product class left empty,
     * for example ORG1::ITEM1:::: when both are void; it must match the struct overload's format
     * so supplies find their struct.
     */
    private String getMapKey(YFS_Inventory_Item oInvItem) {
        StringBuffer sKey = new StringBuffer(oInvItem.getOrganization_Code());
        sKey.append("::").append(oInvItem.getItem_Id()).append("::");
        if (!YFCCommon.isVoid(oInvItem.getUom()))
            sKey.append(oInvItem.getUom());
        sKey.append("::");
        if (!YFCCommon.isVoid(oInvItem.getProduct_Class()))
            sKey.append(oInvItem.getProduct_Class());
        return sKey.toString();
    }

    /**
     * Same key format as the inventory item overload, built from the struct's fields, so the two
     * sides meet in mapItemToMainStruct.
     */
    private String getMapKey(YFS_INVENTORY_MAIN_STRUCT oInv) {
        StringBuffer sKey = new StringBuffer(oInv.sOrganizationCode);
        sKey.append("::").append(oInv.sItemId).append("::");
        if (!YFCCommon.isVoid(oInv.sUOM))
            sKey.append(oInv.sUOM);
        sKey.append("::");
        if (!YFCCommon.isVoid(oInv.sProductClass))
            sKey.append(oInv.sProductClass);
        return sKey.toString();
    }// end method

    /**
     * Builds a parenthesized condition that matches supplies whose ETA equals the fixed date given
     * to YFCDate; with onlyOnHand set it also limits the supply types to those returned by
     * getInventorySupplyTypes.
     */
    private PLTQueryBuilder getOnHandSupplyTypeQry(YFSContext oEnv, boolean onlyOnHand) {
        PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
        qBldr.appendOpenParenthesis();
        qBldr.appendYDate("ETA", "=", new YFCDate("19000101000000"));
        if (onlyOnHand) {
            qBldr.appendAND();
            String[] supplyTypes = getInventorySupplyTypes(oEnv);
            // With no configured supply types, the always-false condition 1 = 2 makes the query
            // match nothing instead of dropping the type filter.
            if ((supplyTypes == null) || (supplyTypes.length == 0))
                qBldr.append(" 1 = 2 ");
            else
                qBldr.appendStringForIN("SUPPLY_TYPE", supplyTypes);
        }// end if
        qBldr.appendCloseParenthesis();
        return qBldr;
    }// end method

}
