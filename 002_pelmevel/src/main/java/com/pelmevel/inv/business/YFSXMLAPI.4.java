package com.pelmevel.inv.business;

import com.pelmevel.inv.business.inventory.YFSShipNodeSupplyDemand;
import com.pelmevel.inv.business.inventory.YFS_QUANTITY_BREAKUP_STRUCT;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.inv.YFSInventoryMatchStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCConsts;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSFieldSizes;
import com.pelmevel.yfs.util.YFSStatusDefns;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class YFSXMLAPI implements YFSErrors, YFSAPILiterals, YFCConsts, YFSConsts, YFSStatusDefns, YFSTransactionEvents,
YFSFieldSizes, Comparator {

    private static YFCLogCategory cat = YFCLogCategory.instance(YFSXMLAPI.class);

    public void addSupplyDetailsWithAllocatedDemands( YFSContext oEnv, YFS_Inventory_Supply oSupply,
            YFCElement parent, YFCElement supplyDetailsTemplate ) {

        cat.beginTimer("addSupplyDetailsWithAllocatedDemands");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(oSupply) + ":" + YFCLogUtil.toString(parent));

        try {
            // The supply details are appended to parent before the demand containers are filled
            // in; the children are added to the already attached element.
            YFCElement supDetailsElm = getSupplyDetailsAndTagInfoXML( oEnv, oSupply, parent, supplyDetailsTemplate );
            parent.appendChild( supDetailsElm );

            double dTotalExactMatch = 0, dTotalSoftMatch = 0;

            // getChildElement is called with true, so these templates are never null when
            // supplyDetailsTemplate is non-null, and a template that omits the child still yields
            // an element.
            YFCElement exactDemandsTemplate = supplyDetailsTemplate != null ? supplyDetailsTemplate
                    .getChildElement( "ExactMatchedDemands", true ) : null;
            YFCElement softDemandsTemplate = supplyDetailsTemplate != null ? supplyDetailsTemplate
                    .getChildElement( "SoftMatchedDemands", true ) : null;

            YFCElement exactDemandDetailsTemplate = exactDemandsTemplate != null ? exactDemandsTemplate
                    .getChildElement( "DemandDetails", true ) : null;
            YFCElement softDemandDetailsTemplate = softDemandsTemplate != null ? softDemandsTemplate
                    .getChildElement( "DemandDetails", true ) : null;

            // Both containers are always created, even when no matched demand falls into one of
            // them, so callers can rely on both elements being present.
            YFCElement exactElm = supDetailsElm.createChild( "ExactMatchedDemands" );
            YFCElement softElm = supDetailsElm.createChild( "SoftMatchedDemands" );

            // Each matched demand is counted once, into either the exact or the soft total,
            // decided by the supply's exactMatch test. For example, matches of 3 (exact), 2 (soft)
            // and 4 (exact) give an exact TotalQuantity of 7 and a soft one of 2.
            for (int i = 0; i < oSupply.getColMatchedDemand().size(); i++) {
                YFSInventoryMatchStruct oMatch = (YFSInventoryMatchStruct) oSupply.getColMatchedDemand().get( i );

                if (oSupply.exactMatch( oMatch.oMatchedDemand )) {
                    dTotalExactMatch += oMatch.dQuantity;
                    addDemandDetails( oMatch.oMatchedDemand, oMatch.dQuantity, exactElm, exactDemandDetailsTemplate );
                } else {
                    dTotalSoftMatch += oMatch.dQuantity;
                    addDemandDetails( oMatch.oMatchedDemand, oMatch.dQuantity, softElm, softDemandDetailsTemplate );
                }
            }

            // set the attributes only if they are asked for!
            boolean includeAll = false;
            // A missing template, or one with no attributes, means "emit every attribute";
            // otherwise only attributes the template names are set. The same rule is applied to
            // each template in this class.
            Map amap = exactDemandsTemplate == null ? null : exactDemandsTemplate.getAttributes();
            if (amap == null || amap.size() == 0) {
                includeAll = true;
            }
            // When includeAll is false the template is non-null, since a null template sets
            // includeAll, so hasAttribute cannot be reached on null.
            if (includeAll || exactDemandsTemplate.hasAttribute( "TotalQuantity" ))
                exactElm.setQtyAttribute( "TotalQuantity", dTotalExactMatch );

            includeAll = false;
            amap = softDemandsTemplate == null ? null : softDemandsTemplate.getAttributes();
            if (amap == null || amap.size() == 0) {
                includeAll = true;
            }
            if (includeAll || softDemandsTemplate.hasAttribute( "TotalQuantity" ))
                softElm.setQtyAttribute( "TotalQuantity", dTotalSoftMatch );
        } finally {
            cat.endTimer("addSupplyDetailsWithAllocatedDemands");
        }
    }

    private YFCElement getSupplyDetailsAndTagInfoXML( YFSContext oEnv, YFS_Inventory_Supply oSupply,
            YFCElement parent, YFCElement supplyDetailsTemplate ) {
       
        YFCElement supDetailsElm = oSupply.getXML( parent.getOwnerDocument(), supplyDetailsTemplate,
                "SupplyDetails" );
        // a missing or attribute-less template includes every attribute
        boolean includeAll = false;
        Map amap = supplyDetailsTemplate == null ? null : supplyDetailsTemplate.getAttributes();
        if (amap == null || amap.size() == 0) {
            includeAll = true;
        }
        if (includeAll || supplyDetailsTemplate.hasAttribute( "Track" )) {
            // Supply with an availability type of INFINITE is reported as untracked ("N"); any
            // other type, including null, is reported as tracked ("Y").
            String sTrack = YFCUtils.equals( oSupply.getAvailability_Type(), "INFINITE" ) ? "N" : "Y";
            supDetailsElm.setAttribute( "Track", sTrack );
        }
        YFS_Inventory_Tag oTag = oSupply.getTag();
        // Lot and tag attributes are emitted only when the supply carries a tag; without one they
        // are left off even if the template asks for them.
        if (oTag != null) {
            if (includeAll || supplyDetailsTemplate.hasAttribute( "LotNumber" ))
                supDetailsElm.setAttribute( "LotNumber", oTag.getLot_Number() );
            if (includeAll || supplyDetailsTemplate.hasAttribute( "TagNumber" ))
                supDetailsElm.setAttribute( "TagNumber", oTag.getTag_Number() );
            if (includeAll || supplyDetailsTemplate.hasAttribute( "LotAttribute1" ))
                supDetailsElm.setAttribute( "LotAttribute1", oTag.getLot_Attribute1() );
            if (includeAll || supplyDetailsTemplate.hasAttribute( "LotAttribute2" ))
                supDetailsElm.setAttribute( "LotAttribute2", oTag.getLot_Attribute2() );
            if (includeAll || supplyDetailsTemplate.hasAttribute( "LotAttribute3" ))
                supDetailsElm.setAttribute( "LotAttribute3", oTag.getLot_Attribute3() );
            if (includeAll || supplyDetailsTemplate.hasAttribute( "ManufacturingDate" ))
                supDetailsElm.setAttribute( "ManufacturingDate", oTag.getLot_Manufacture_Date() );
            if (includeAll || supplyDetailsTemplate.hasAttribute( "LotReference" ))
                supDetailsElm.setAttribute( "LotReference", oTag.getLot_Key_Reference() );
        }
        return supDetailsElm;
    }

    public void addDemand( YFSShipNodeSupplyDemand oShipNodeSupplyDemand, YFCElement parent ) {

        cat.beginTimer("addDemand");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(oShipNodeSupplyDemand) + ":" + YFCLogUtil.toString(parent));

        try {
            YFCElement dmndsElem = parent.createChild( "Demands" );

            // For every demand type in the breakup, one Demand element is written with the type's
            // total, followed by the details of every demand of that same type. The inner loop
            // rescans the full demand list for each type.
            for (int i = 0; i < oShipNodeSupplyDemand.colDemandBreakup.size(); i++) {
                YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT) oShipNodeSupplyDemand.colDemandBreakup
                .get( i );
                YFCElement dmElm = dmndsElem.createChild( "Demand" );
                dmElm.setAttribute( "DemandType", oQtyBreakup.sType );
                dmElm.setQtyAttribute( "TotalQuantity", oQtyBreakup.dQuantity );

                for (int j = 0; j < oShipNodeSupplyDemand.colDemand.size(); j++) {
                    YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) oShipNodeSupplyDemand.colDemand.get( j );
                    if (!YFCUtils.equals( oDemand.getDemand_Type(), oQtyBreakup.sType )) {
                        continue;
                    }
                    // No template is passed, so each demand detail includes every attribute, and
                    // MatchedQuantity is written as 0 because these demands are listed without
                    // matching.
                    addDemandDetails( oDemand, 0.0, dmElm, null );
                }
            }
        } finally {
            cat.endTimer("addDemand");
        }
    }

    /**
     * The details element is appended to parent before its attributes are set, so it appears in
     * the output even if nothing further is added.
     */
    public void addDemandDetails( YFS_Inventory_Demand oDemand, double dMatchedQty, YFCElement parent,
            YFCElement detailsTemplate ) {

        YFCElement dmDtlElm = oDemand.getXML( parent.getOwnerDocument(), detailsTemplate, "DemandDetails" );
        parent.appendChild( dmDtlElm );
        boolean includeAll = false;
        Map amap = detailsTemplate == null ? null : detailsTemplate.getAttributes();
        if (amap == null || amap.size() == 0) {
            includeAll = true;
        }
        if (includeAll || detailsTemplate.hasAttribute( "OrganizationCode" ))
            dmDtlElm.setAttribute( "OrganizationCode", oDemand.getOwner_Key() );
        if (includeAll || detailsTemplate.hasAttribute( "ShipDate" ))
            dmDtlElm.setAttribute( "ShipDate", oDemand.getDemand_Ship_Date() );
        if (includeAll || detailsTemplate.hasAttribute( "UnavailableQty" ))
            dmDtlElm.setAttribute( "UnavailableQty", oDemand.getQuantity() - oDemand.getAllocatedQty() );
        if (includeAll || detailsTemplate.hasAttribute( "MatchedQuantity" ))
            dmDtlElm.setAttribute( "MatchedQuantity", dMatchedQty );

        YFS_Inventory_Tag oTag = oDemand.getTag();
        if (oTag != null) {
            if (includeAll || detailsTemplate.hasAttribute( "LotNumber" ))
                dmDtlElm.setAttribute( "LotNumber", oTag.getLot_Number() );
            if (includeAll || detailsTemplate.hasAttribute( "TagNumber" ))
                dmDtlElm.setAttribute( "TagNumber", oTag.getTag_Number() );
        }
    }

    public void createOutGetFutureAvailXMLBuf( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
            List colShipNodeSupplyDemand, YFCDocument outDoc ) {

        cat.beginTimer("createOutGetFutureAvailXMLBuf");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":" + YFCLogUtil.toString(colShipNodeSupplyDemand)
                    + ":" + YFCLogUtil.toString(outDoc));

        try {
            // create the root element <Item>
            YFCElement root = outDoc.createElement( "Item" );
            outDoc.appendChild( root );

            // set attributes of <Item>
            root.setAttribute( "ItemID", oInv.sItemId );
            root.setAttribute( "ProductClass", oInv.sProductClass );
            root.setAttribute( "UnitOfMeasure", oInv.sUOM );
            root.setAttribute( "Description", oInv.sDescription );

            root.setAttribute( "OrganizationCode", oInv.sOrganizationCode );

            // The null check on oInv comes after oInv has already been dereferenced above, so in
            // practice only the oItem check decides this branch.
            if ((oInv != null) && (oInv.oItem != null)) {
                root.setAttribute( "ShortDescription", oInv.oItem.getShort_Description() );
                root.setAttribute( "ExtendedDescription", oInv.oItem.getExtended_Description() );
                YCMFactory.getInstance().getItemFactory().addLanguageDescNodes( oEnv, root, oInv.oItem );
            }

            // add multiple <ShipNode> inside <ShipNodes>
            YFCElement shpNodeElm = root.createChild( "ShipNodes" );

            // This empty Tag template has no attributes, so each tag's getXML call includes all of
            // its attributes before the housekeeping fields are removed.
            YFCDocument outTemplateDoc = YFCDocument.createDocument();
            YFCElement templateRoot = outTemplateDoc.createElement( "Tag" );
            outTemplateDoc.appendChild( templateRoot );

            // extract the supply of each ship node
            for (int i = 0; i < colShipNodeSupplyDemand.size(); i++) {
                YFSShipNodeSupplyDemand oShipNodeSupplyDemand = (YFSShipNodeSupplyDemand) colShipNodeSupplyDemand
                .get( i );
                // One ShipNode element is written per supply record, not per ship node, so a node
                // with several supplies repeats its ShipNode and ShipNodeDescription attributes.
                for (int j = 0; j < oShipNodeSupplyDemand.colSupply.size(); j++) {
                    YFS_Inventory_Supply oSupplyExt = (YFS_Inventory_Supply) oShipNodeSupplyDemand.colSupply.get( j );

                    YFCElement shpElm = shpNodeElm.createChild( "ShipNode" );
                    shpElm.setAttribute( "ShipNode", oShipNodeSupplyDemand.oShipNode.getShipnode_Key() );
                    shpElm.setAttribute( "ShipNodeDescription", oShipNodeSupplyDemand.oShipNode.getDescription() );

                    // The supply's own attributes are copied onto the element after the node key
                    // and description are set.
                    shpElm.setAttributes( oSupplyExt.getAttributeList( oEnv ) );

                    if (oSupplyExt.getTag() != null) {
                        YFCElement tagElm = oSupplyExt.getTag().getXML( outDoc, templateRoot, "Tag" );

                        removeHouseKeepingFields( tagElm );
                        shpElm.appendChild( tagElm );
                    }

                }
            }

        } finally {
            cat.endTimer("createOutGetFutureAvailXMLBuf");
        }
    }

    public void createOutGetReservationXMLBuf( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFCDocument outDoc,
            List InvReservationList ) {

        // calling the same method with no input element
        createOutGetReservationXMLBuf( oEnv, oInv, outDoc, InvReservationList, null );
    }

    public void createOutGetReservationXMLBuf( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFCDocument outDoc,
            List InvReservationList, YFCElement input ) {

        cat.beginTimer("createOutGetReservationXMLBuf");

        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":" + YFCLogUtil.toString(outDoc) + ":"
                    + YFCLogUtil.toString(InvReservationList));

        try {

            // create the root element <Item>
            YFCElement root = outDoc.createElement( "Item" );
            outDoc.appendChild( root );

            // set attributes of <Item>
            root.setAttribute( "ItemID", oInv.sItemId );
            root.setAttribute( "ProductClass", oInv.sProductClass );
            root.setAttribute( "UnitOfMeasure", oInv.sUOM );

            if ((oInv != null) && (oInv.oItem != null)) {
                root.setAttribute( "Description", oInv.oItem.getDescription() );
                root.setAttribute( "ShortDescription", oInv.oItem.getShort_Description() );
                root.setAttribute( "ExtendedDescription", oInv.oItem.getExtended_Description() );
                YCMFactory.getInstance().getItemFactory().addLanguageDescNodes( oEnv, root, oInv.oItem );
            }

            YFCElement resElm = root.createChild( "ItemReservations" );

            // load the template for extracting out details for ShipNode
            // reservation
            YFCElement shipNodeTemplate = null;

            // The ShipNode child template is taken from ItemReservations/ItemReservation/ShipNode
            // in the getReservation API template. If any level is missing, shipNodeTemplate stays
            // null and no ShipNode details are appended to any reservation.
            YFCDocument template = YCPTemplateManager.getInstance().getAPITemplate( oEnv, "getReservation", outDoc,
            null );
            if (template != null) {
                YFCElement templateElement = template.getDocumentElement();
                if (templateElement != null) {
                    YFCElement itemReservationsTemplate = templateElement.getChildElement( "ItemReservations" );
                    if (itemReservationsTemplate != null) {
                        YFCElement itemResTemplate = itemReservationsTemplate.getChildElement( "ItemReservation" );
                        if (itemResTemplate != null)
                            shipNodeTemplate = itemResTemplate.getChildElement( "ShipNode" );
                    }
                }
            }

            for (int iCount = 0; iCount < InvReservationList.size(); iCount++) {
                YFS_Inventory_Reservation oTempInv = (YFS_Inventory_Reservation) InvReservationList.get( iCount );

                YFCElement rElm = resElm.createChild( "ItemReservation" );

                rElm.setAttribute( "ReservationID", oTempInv.getReservation_Id() );

                rElm.setAttribute( "Segment", oTempInv.getSegment() );
                rElm.setAttribute( "DemandType", oTempInv.getDemand_Type() );

                rElm.setAttribute( "TagKey", oTempInv.getInventory_Tag_Key() );

                rElm.setQtyAttribute( "ReservationQuantity", oTempInv.getQuantity() );

                // ReservationDate is skipped only when the input explicitly carries
                // DonotGetReservationDate="Y".
                if( input == null || !YFCCommon.equals( input.getAttribute("DonotGetReservationDate"), "Y" ))
                    rElm.setAttribute( "ReservationDate", oTempInv.getCreatets() );


                rElm.setAttribute( "ShipNode", oTempInv.getShipnode_Key() );
                rElm.setAttribute( "ShipDate", oTempInv.getShip_Date() );
                rElm.setAttribute( "ExpirationDate", oTempInv.getExpiration_Date() );

                // The tag number costs a database lookup per reservation, so it is fetched only
                // when the reservation has a non-void tag key.
                if (!YFCCommon.isVoid( oTempInv.getInventory_Tag_Key() )) {
                    rElm.setAttribute( "TagNumber", getTagNumber(oEnv, oTempInv.getInventory_Tag_Key()) );
                }

                if( oTempInv.getMin_Ship_By_Date() != null )
                    rElm.setAttribute( "MinShipByDate", oTempInv.getMin_Ship_By_Date() );

                // ShipNode details are built only when a template, a ship node key, a context and
                // an output document are all available.
                if (shipNodeTemplate != null && oTempInv.getShipnode_Key() != null && oEnv != null && outDoc != null) {
                    YFCElement shipNodeXML = getShipNodeXML(oEnv, outDoc, shipNodeTemplate, oTempInv.getShipnode_Key());

                    if (shipNodeXML != null)
                        rElm.appendChild( shipNodeXML );
                }

            }
        } finally {
            cat.endTimer("createOutGetReservationXMLBuf");
        }
    }


    /**
     * Looks the tag up by primary key and returns an empty string, rather than null, when no tag
     * is found.
     */
    private String getTagNumber( YFSContext oEnv, String sTagKey ) {

        YFS_Inventory_Tag retVal =
            YFS_Inventory_TagDBHome.getInstance().selectWithPK(
                oEnv,
                sTagKey );
        if( retVal!= null )
            return retVal.getTag_Number();
        else
            return "";

    }


    public void createOutReserveXMLBuf( YFS_INVENTORY_MAIN_STRUCT oInv, String sReservationStatus,
            String partialFlag, YFCDocument outDoc ) {

        cat.beginTimer("createOutReserveXMLBuf");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":" + sReservationStatus + ":" + partialFlag + ":"
                    + YFCLogUtil.toString(outDoc));

        try {
            // create the root element <ReserveItemInventory>
            YFCElement root = outDoc.createElement( "ReserveItemInventory" );
            outDoc.appendChild( root );
            root.setAttribute( "ReservationID", oInv.sReservationId );

            root.setAttribute( "ReservationPool", oInv.sSegment );
            root.setAttribute( "ReservationPoolType", oInv.sSegmentType );

            // set item attributes
            root.setAttribute( "ItemID", oInv.sItemId );
            root.setAttribute( "ProductClass", oInv.sProductClass );
            root.setAttribute( "UnitOfMeasure", oInv.sUOM );

            root.setAttribute( "OrganizationCode", oInv.sOrganizationCode );

            root.setAttribute( "ReservationStatus", sReservationStatus );

            root.setAttribute( "ReserveIfPartial", partialFlag );

            // When only the demand expiration date is being synchronized, the quantity attributes
            // are left out of the output.
            if (!oInv.bSynchDemandExpDateOnly) {
                root.setQtyAttribute( "QtyToBeReserved", oInv.dRequiredQty );
                root.setQtyAttribute( "ReservedQty", oInv.dQtyReserved );
            }

            root.setAttribute( "ShipNode", oInv.sShipNode );
            root.setAttribute( "ExpirationDate", oInv.reserveExpirationDate );

            root.setAttribute( "ApplyOnhandSafetyFactor", oInv.bApplyOnhandSafetyFactor );
            root.setAttribute( "ApplyFutureSafetyFactor", oInv.bApplyFutureSafetyFactor );

            // Only the first delivery method the collection's iterator returns is reported; an
            // empty collection yields an empty DeliveryMethod attribute, not a missing one.
            if( !(oInv.colDeliveryMethod).isEmpty() ) {
                String sDeliveryMethod = (String) (oInv.colDeliveryMethod).iterator().next();
                root.setAttribute( "DeliveryMethod", sDeliveryMethod );
            }
            else {
                root.setAttribute( "DeliveryMethod", "" );
            }

            // The Tag child is written only when oInv.oTag is not void, and it carries only the
            // batch, lot and revision numbers.
            if (!YFCObject.isVoid( oInv.oTag )) {
            	YFCElement child = root.createChild("Tag");
            	child.setAttribute("BatchNo", oInv.oTag.getBatch_No());
            	child.setAttribute("LotNumber", oInv.oTag.getLot_Number());
            	child.setAttribute("RevisionNo", oInv.oTag.getRevision_No());
            }

        } finally {
            cat.endTimer("createOutReserveXMLBuf");
        }
    }

    public void getATP( YFSContext oEnv, YFCDocument inDoc, YFCDocument outDoc ) {

        cat.beginTimer("getATP");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":" + YFCLogUtil.toString(outDoc));

        try {
            YFCNode rootNode = null;

            rootNode = inDoc.getDocumentElement();

            processGetATP( oEnv, rootNode, outDoc );
        } finally {
            cat.endTimer("getATP");
        }
    }

    public void getCurrentInventory( YFSContext oEnv, YFCDocument inDoc, YFCDocument outDoc ) {
        cat.beginTimer("getCurrentInventory");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":" + YFCLogUtil.toString(outDoc));

        try {
            YFCNode rootNode = null;
            rootNode = inDoc.getDocumentElement();
            processGetCurrentInventory( oEnv, inDoc, rootNode, outDoc );
        } finally {
            cat.endTimer("getCurrentInventory");
        }
    }

}
