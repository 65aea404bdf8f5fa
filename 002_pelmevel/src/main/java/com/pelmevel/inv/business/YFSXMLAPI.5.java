package com.pelmevel.inv.business;
import com.pelmevel.shared.dbclasses.YFS_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Kit_ItemDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Kit_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCConsts;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSFieldSizes;
import com.pelmevel.yfs.util.YFSStatusDefns;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Exposes XML inventory APIs for future availability, reservation cancellation and availability
 * checks; each entry point validates the root element name before reading attributes.
 */
public class YFSXMLAPI implements YFSErrors, YFSAPILiterals, YFCConsts,
        YFSConsts, YFSStatusDefns, YFSTransactionEvents, YFSFieldSizes,
        Comparator {

    private static YFCLogCategory cat = YFCLogCategory.instance(YFSXMLAPI.class);

    public void getFutureAvailability(YFSContext oEnv, YFCDocument inDoc, YFCDocument outDoc) {
        cat.beginTimer("getFutureAvailability");
        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":" + YFCLogUtil.toString(outDoc));
        }
        try {
            YFCNode rootNode = null;
            rootNode = inDoc.getDocumentElement();
            getProcessFutureAvail(oEnv, rootNode, outDoc);
        } finally {
            cat.endTimer("getFutureAvailability");
        }
    }

    private void getProcessFutureAvail(YFSContext oEnv, YFCNode rootNode, YFCDocument outDoc) {
        cat.beginTimer("getProcessFutureAvail");
        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(rootNode) + ":" + YFCLogUtil.toString(outDoc));
        }
        try {
            YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
            // Availability is read without altering inventory.
            oInv.bAvailabilityReadOnlyMode = true;
            oInv.oItem = YFS_Item.newInstance(oEnv);
            // The root must be an element named getFuture; anything else raises YFS10013 before
            // any inventory call.
            if ((rootNode.getNodeType() != 1) || (YFCUtils.equals(rootNode.getNodeName(), "getFuture") == false)) {
                YFCException ex = new YFCException("YFS10013");
                ex.setAttribute("Expected Root Node ", "getFuture");
                ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
                ex.setAttribute("YFSXMLAPI", "getProcessFutureAvail");
                throw ex;
            }
            setInvFromElement(oInv, (YFCElement) rootNode);
            oInv.tFromETADate = ((YFCElement) rootNode).getYDateAttribute("FromETADate");
            oInv.tToETADate = ((YFCElement) rootNode).getYDateAttribute("ToETADate");
            List colShipNodeSupplyDemand = INVFactory.getInstance().
                    getAvailabilityManager(oEnv, oInv.getInvItemOrg()).
                    getFutureAvailability(oEnv, oInv);
            createOutGetFutureAvailXMLBuf(oEnv, oInv, colShipNodeSupplyDemand, outDoc);
        } finally {
            cat.endTimer("getProcessFutureAvail");
        }
    }

    public void getReservation(YFSContext oEnv, YFCDocument inDoc, YFCDocument outDoc) {
        cat.beginTimer("getReservation");
        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":" + YFCLogUtil.toString(outDoc));
        }
        try {
            YFCNode rootNode = null;
            rootNode = inDoc.getDocumentElement();
            processGetReservation(oEnv, rootNode, outDoc);
        } finally {
            cat.endTimer("getReservation");
        }
    }

    private void processCancelReservation(YFSContext oEnv, YFCDocument inDoc, YFCNode rootNode,
                                          YFCDocument outDoc) {
        cat.beginTimer("processCancelReservation");
        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":" + YFCLogUtil.toString(rootNode) + ":" +
                    YFCLogUtil.toString(outDoc));
        }
        try {
            YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
            if ((rootNode.getNodeType() != 1) || (YFCUtils.equals(rootNode.getNodeName(), "CancelReservation") == false)) {
                YFCException ex = new YFCException("YFS10013");
                ex.setAttribute("Expected Root Node ", "CancelReservation");
                ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
                throw ex;
            }

            YFCElement tempInput = (YFCElement) rootNode;
            boolean bIsShipNodeRequired = tempInput.getBooleanAttribute("IsShipNodeRequired", true);
            String sShipNode = tempInput.getAttribute("ShipNode");
            // The ship node is required unless IsShipNodeRequired is explicitly false.
            if (bIsShipNodeRequired == true && YFCUtils.isVoid(sShipNode)) {
                YFCException ex = new YFCException("YFS10049");
                throw ex;
            }
            // Item existence is not validated for the top-level item, so a cancel for an unknown
            // item proceeds with a null item and reaches the reservation manager as a plain item.
            oInv = createInvStructForItem(oEnv, tempInput, /*bShouldCheckForExistence*/false);

            YFS_Inventory_Tag oToTag = YFS_Inventory_Tag.newInstance(oEnv);
            YFCElement tempTagElem = tempInput.getChildElement("Tag");
            // An embedded Tag element takes precedence over InventoryTagKey; the key is only
            // looked up when no Tag element is given.
            if (!YFCObject.isVoid(tempTagElem)) {
                oToTag.setAttributes(tempTagElem);
            } else {
                if (!YFCCommon.isVoid(tempInput.getAttribute("InventoryTagKey"))) {
                    oToTag = ((INVTransactionCache) oEnv.getTransactionCache("INV")).
                            getInventoryTag(oEnv, tempInput.getAttribute("InventoryTagKey"));
                }
            }
            // The tag is used both as the value and as the filter only when at least one attribute
            // is set, so an empty Tag element does not narrow the cancellation.
            if (oToTag.areAllAttributesEmpty() == false) {
                oInv.oTag = oToTag;
                oInv.oTagFilterCriteria = oToTag;
            }

            if (tempInput.hasAttribute("ReservationPool")) {
                oInv.sSegment = tempInput.getAttribute("ReservationPool");
            }
            if (tempInput.hasAttribute("ReservationPoolType")) {
                oInv.sSegmentType = tempInput.getAttribute("ReservationPoolType");
            }
            cancelReservationRecursively(oEnv, oInv);

            // Bundle quantities are rolled up only after every component has been cancelled, since
            // they depend on the components' cancelled quantities.
            if (!YFCCommon.isVoid(oInv.oItem) && YFCCommon.equals(oInv.oItem.getKit_Code(),
                    "BUNDLE") && oInv.oItem.getKit_ItemList() != null) {
                propagateComponentCancelQtyToBundleParent(oEnv, oInv);
            }

            createOutCancelReservationBuf(outDoc, oInv.sReservationId, oInv.sSegment, oInv.sSegmentType,
                    oInv.sItemId, oInv.sProductClass, oInv.sUOM, oInv.dToCancelQty, oInv.sShipNode,
                    oInv.dCanceledQty);
            YFCElement root = outDoc.getDocumentElement();
            root.setAttribute("OrganizationCode", oInv.sOrganizationCode);
            root.setAttribute("IsShipNodeRequired", oInv.bIsShipNodeRequired);

            if (!YFCObject.isVoid(oInv.oTag)) {
                YFCElement child = root.createChild("Tag");
                child.setAttribute("BatchNo", oInv.oTag.getBatch_No());
                child.setAttribute("LotNumber", oInv.oTag.getLot_Number());
                child.setAttribute("RevisionNo", oInv.oTag.getRevision_No());
            }
        } finally {
            cat.endTimer("processCancelReservation");
        }
    }

    /**
     * Sets the bundle's dCanceledQty from its components' cancelled quantities; only the leaf
     * structures carry quantities from the reservation manager.
     */
    private void propagateComponentCancelQtyToBundleParent(YFSContext oEnv,
                                                           YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("propagateComponentCancelQtyToBundleParent");
        Collection colCompInv = oInv.colInvForComponent;
        double dParentCancelledQty = 0;

        Iterator itr = oInv.colInvForComponent.iterator();
        while (itr.hasNext()) {

            YFS_INVENTORY_MAIN_STRUCT oCompInv = (YFS_INVENTORY_MAIN_STRUCT) itr.next();

            //Call recursively if there is further level of bundling
            if (YFCCommon.equals(oCompInv.sKitCode, "BUNDLE") && oCompInv.colInvForComponent != null) {
                // Nested bundles are resolved first so this component's dCanceledQty already holds
                // its own rolled-up quantity before it is divided below.
                propagateComponentCancelQtyToBundleParent(oEnv, oCompInv);
            }

            YFS_Kit_Item oKitItem = null;
            PLTQueryBuilder queryBuilder = new PLTQueryBuilder((YFCEntityDBHome) YFS_Kit_ItemDBHome.
                    getInstance());
            queryBuilder.appendString("ITEM_KEY", "=", oInv.oItem.getItem_Key());
            queryBuilder.appendAND().appendString("COMPONENT_ITEM_KEY", "=", oCompInv.oItem.
                    getItem_Key());
            // Expects exactly one kit row linking this parent and component; the division below
            // uses its kit quantity directly.
            oKitItem = YFS_Kit_ItemDBHome.getInstance().selectWithWhere(oEnv, queryBuilder);

            // Parent quantity cancelled is the largest number of whole kits covered by any component
            double dLineCancelledQty = Math.ceil(oCompInv.dCanceledQty / oKitItem.getKit_Quantity());

            dParentCancelledQty = YFCDoubleUtils.max(dParentCancelledQty, dLineCancelledQty);
        }

        oInv.dCanceledQty = dParentCancelledQty;
        cat.endTimer("propagateComponentCancelQtyToBundleParent");
    }

    /**
     * Only leaf structures reach the reservation manager; a bundle with components just delegates
     * to each component, so its own reservation is never cancelled directly.
     */
    private void cancelReservationRecursively(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("cancelReservationRecursively");

        // A bundle with an empty or null component list falls through to the else branch and is
        // cancelled as an ordinary item.
        if ((oInv.colInvForComponent != null && !YFCDoubleUtils.equals(oInv.colInvForComponent.size(), 0.0)) &&
                YFCCommon.equals(oInv.sKitCode, "BUNDLE")) {
            if (YFCDoubleUtils.greaterThan(oInv.colInvForComponent.size(), 0.0)) {
                Iterator itr = oInv.colInvForComponent.iterator();
                while (itr.hasNext()) {
                    YFS_INVENTORY_MAIN_STRUCT oCompInv = (YFS_INVENTORY_MAIN_STRUCT) itr.next();
                    cancelReservationRecursively(oEnv, oCompInv);
                }
            }
        } else {
            INVFactory.getInstance().getReservationManager(oEnv, oInv.getInvItemOrg()).cancelReservation(oEnv,
                    oInv);
        }
        cat.debug("End cancelReservationRecursively for " + oInv.sItemId);
        cat.endTimer("cancelReservationRecursively");
    }

    /**
     * Builds the inventory structure for one item and, for a bundle, a tree of component
     * structures. With validateItem false, an unknown item returns a structure with no item, no
     * kit code and no blank-ship-node handling.
     */
    private YFS_INVENTORY_MAIN_STRUCT createInvStructForItem(YFSContext oEnv, YFCElement inputElem,
                                                             boolean validateItem) {
        cat.beginTimer("createInvStructForItem");
        YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();

        setInvFromElement(oInv, inputElem);
        if (!YFCCommon.isVoid(inputElem.getAttribute("InventoryReservationKey"))) {
            oInv.oItemReservation = INVFactory.getCache(oEnv).getInventoryReservation(oEnv,
                    inputElem.getAttribute("InventoryReservationKey"));
        }
        String sItemOrgCode = oInv.sItemOrganizationCode;
        // Without an explicit item organization the catalog organization of the enterprise is
        // used; an unknown enterprise raises YFS10395.
        if (YFCCommon.isVoid(sItemOrgCode)) {
            YFS_Organization oOrg = null;
            oOrg = YCPFactory.getInstance().getOrganization(oEnv, oInv.sOrganizationCode);
            if (oOrg == null) {
                YFCException ex = new YFCException("YFS10395");
                ex.setAttribute("OrganizationCode", oInv.sOrganizationCode);
                throw ex;
            }
            sItemOrgCode = oOrg.getCatalog_Organization_Code();
        }

        oInv.dToCancelQty = inputElem.getDoubleAttribute("QtyToBeCancelled");
        // Zero is accepted; only negative quantities are rejected.
        if (oInv.dToCancelQty < 0) {
            YFCException ex = new YFCException("YFS10102");
            ex.setAttribute("ReservationID", oInv.sReservationId);
            ex.setAttribute("ItemID", oInv.sItemId);
            ex.setAttribute("QtyToBeCancelled", inputElem.getAttribute("QtyToBeCancelled"));
            // This second call replaces the QtyToBeCancelled attribute just set, so the exception
            // carries the localized message instead of the input value.
            ex.
                    setAttribute("QtyToBeCancelled",
                            YFSSystem.getString(oEnv.getYFCLocale(), "Should_be_greater_than_0.0"));
            throw ex;
        }

        String checkCapacityFlag = inputElem.getAttribute("CheckCapacity");
        // Only "Y" in any case turns the capacity check on; any other value leaves the flag at its
        // default.
        if ("Y".equalsIgnoreCase(checkCapacityFlag)) {
            oInv.bCheckCapacity = true;
        }

        oInv.oItem = YCMFactory.getInstance().getItemFactory()
                .getItemDetails(oEnv, sItemOrgCode, oInv.sItemId, oInv.sProductClass, oInv.sUOM);

        if (YFCCommon.isVoid(oInv.oItem)) {
            if (validateItem) {
                YFCException ex = new YFCException("YFS10345");
                ex.setAttribute("ItemID", oInv.sItemId);
                ex.setAttribute("ProductClass", oInv.sProductClass);
                ex.setAttribute("UnitOfMeasure", oInv.sUOM);
                ex.setAttribute("ItemOrganizationCode", sItemOrgCode);

                throw ex;
            } else {
                return oInv;
            }
        }

        oInv.sKitCode = oInv.oItem.getKit_Code();

        oInv.bIgnoreCapacityUpdate = inputElem.getBooleanAttribute("IgnoreCapacityUpdate", false);

        // For a bundle, build one inventory structure per component, scaling the quantity by the kit quantity
        if (YFCCommon.equals(oInv.oItem.getKit_Code(), "BUNDLE") && oInv.oItem.getKit_ItemList() != null) {
            oInv.colInvForComponent = new ArrayList<YFS_INVENTORY_MAIN_STRUCT>();

            Iterator itr = oInv.oItem.getKit_ItemList().iterator();
            while (itr.hasNext()) {
                YFS_Kit_Item oKitItem = (YFS_Kit_Item) itr.next();
                YFS_Item oCompItem = YFS_ItemDBHome.getInstance().selectWithPK(oEnv,
                        oKitItem.getComponent_Item_Key());
                // The caller's element is overwritten in place with each component's item and
                // quantity, so after this loop it no longer holds the bundle's own values;
                // anything reading it afterwards sees the last component.
                inputElem.setAttribute("ItemID", oCompItem.getItem_Id());
                inputElem.setAttribute("ProductClass", oCompItem.getDefault_Product_Class());
                inputElem.setAttribute("UnitOfMeasure", oCompItem.getUom());
                inputElem.setAttribute("Description", oCompItem.getDescription());
                // Component cancel quantity is the parent quantity times the kit quantity, e.g.
                // cancelling 3 bundles of a component with kit quantity 2 asks for 6 of that
                // component.
                inputElem.setAttribute("QtyToBeCancelled", (oInv.dToCancelQty * oKitItem.getKit_Quantity()));
                // Components are built with item validation on, so a component whose item cannot
                // be found raises YFS10345 rather than returning an empty structure; nested
                // bundles recurse here.
                YFS_INVENTORY_MAIN_STRUCT oCompInv = createInvStructForItem(oEnv, inputElem,
                        /*bShouldCheckForExistence*/true);

                oInv.colInvForComponent.add(oCompInv);
            }

        }
        // Runs after the component loop, so each component structure has already been adjusted by
        // its own recursive call.
        updateInvStructForBlankShipNode(oInv);
        cat.endTimer("createInvStructForItem");
        return oInv;
    }

    private void processCheckAvailability(YFSContext oEnv, YFCDocument inDoc, YFCNode rootNode,
                                          YFCDocument outDoc) {

        cat.beginTimer("processCheckAvailability");
        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":" + YFCLogUtil.toString(rootNode) + ":" +
                    YFCLogUtil.toString(outDoc));
        }
        try {
            YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();

            oInv.bAvailabilityReadOnlyMode = true;
            oInv.oItem = YFS_Item.newInstance(oEnv);

            if ((rootNode.getNodeType() != 1) || (YFCUtils.equals(rootNode.getNodeName(),
                    "CheckAvailability") == false)) {
                YFCException ex = new YFCException("YFS10013");
                ex.setAttribute("Expected Root Node ", "CheckAvailability");
                ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
                ex.setAttribute("YFSXMLAPI", "processCheckAvailability");
                throw ex;
            }

            setInvFromElement(oInv, (YFCElement) rootNode);
            oInv.dRequiredQty = ((YFCElement) rootNode).getDoubleAttribute("RequiredQty");
            // Unlike future availability, the availability manager here is chosen by the
            // enterprise code rather than by the item organization.
            INVFactory.getInstance().getAvailabilityManager(oEnv, oInv.sOrganizationCode).checkAvailability(oEnv,
                    oInv);
            createOutCheckAvailabilityXML(oEnv, oInv, outDoc);
        } finally {
            cat.endTimer("processCheckAvailability");
        }
    }

}
