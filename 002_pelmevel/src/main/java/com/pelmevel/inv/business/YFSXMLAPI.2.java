package com.pelmevel.inv.business;
import com.pelmevel.inv.business.inventory.YFS_ATP;
import com.pelmevel.inv.business.inventory.YFS_QUANTITY_BREAKUP_STRUCT;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Order_Line_Schedule;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.INVConstants;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.omp.YFSAllocateItemShipNode;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCConsts;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSFieldSizes;
import com.pelmevel.yfs.util.YFSStatusDefns;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YFSXMLAPI implements YFSErrors, YFSAPILiterals, YFCConsts, YFSConsts, YFSStatusDefns,
        YFSTransactionEvents, YFSFieldSizes, Comparator {

    /** Logger. */
    private static YFCLogCategory cat = YFCLogCategory.instance(YFSXMLAPI.class);

    /**
     * Adds the current demand under the given demand element and sets the
     * TotalOrders attribute.
     * 
     * @param oEnv
     *            Environment object to use in this API.
     * @param demElm
     *            Demand element.
     * @param outINVStruct
     *            Inventory struct holding the ATP and demand details.
     */
    private void addCurrentDemandNodes(YFSContext oEnv, YFCElement demElm,
            YFS_INVENTORY_MAIN_STRUCT outINVStruct) {
        // Each timer is ended in a finally block so it closes even when the work throws.
        cat.beginTimer("addCurrentDemandNodes");
        try {
            /**
             * Only demand with a ship date up to today is shown. Reserved
             * quantities are totalled separately.
             */

            List colFilteredDemand = new ArrayList();

            // Only the first ATP entry is used.
            YFS_ATP oATP = (YFS_ATP) outINVStruct.colATP.get(0);
            // Only the first ATP entry's demand is read, so colATP must hold at least one entry or
            // the get call above fails.
            double dTotalReservations = 0;

            // Filter out the demand
            for (int i = 0; i < oATP.colDemand.size(); i++) {
                YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) oATP.colDemand
                        .get(i);
                // Demand is kept only when its ship date is on or before today, so demand shipping
                // today counts and later demand is left out.
                if (oDemand.getDemand_Ship_Date().lte(outINVStruct.tToday)) {
                    colFilteredDemand.add(oDemand);
                    // Separate out reserved numbers
                    if (YFCUtils.equals(oDemand.getDemand_Type(), "RESERVED")) {
                        dTotalReservations += oDemand.getQuantity();
                    }
                }
            }
            double dTotalOrders = 0.0;
            // The inventory item's organization is preferred, and the inventory organization is
            // used when there is no inventory item.
            String sInvOrg = YFCCommon.isVoid(outINVStruct.oInventoryItem) ? outINVStruct.oInventoryOrganization
                    .getOrganization_Code()
                    : outINVStruct.oInventoryItem.getOrganization_Code();
            double dTotalQuantity = addFilteredDemandToXML(oEnv, demElm,
                    colFilteredDemand, sInvOrg);
            // TotalOrders is the filtered demand less the reserved part. For example, 10 filtered
            // units of which 3 are RESERVED gives TotalOrders of 7.
            dTotalOrders = dTotalQuantity - dTotalReservations;
            // Total orders is the filtered demand less the reservations.
            demElm.setQtyAttribute("TotalOrders", dTotalOrders);
        } finally {
            cat.endTimer("addCurrentDemandNodes");
        }
    }

    /**
     * Adds one Demand element per demand breakup under the given element and
     * sets the TotalDemand attribute.
     * 
     * @param oEnv
     *            Environment object to use in this API.
     * @param demElm
     *            Element the demand is added to.
     * @param colDemand
     *            List of inventory demand records.
     * @param sCallerOrg
     *            Organization of the caller.
     * @return The total demand quantity.
     */
    public double addFilteredDemandToXML(YFSContext oEnv, YFCElement demElm,
            List colDemand, String sCallerOrg) {
        cat.beginTimer("addFilteredDemandToXML");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(demElm) + ":"
                    + YFCLogUtil.toString(colDemand));
        try {
            List colQtyBreakup = new ArrayList();
            double dTotal = 0;
            for (int iCount = 0; iCount < colDemand.size(); iCount++) {

                YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) colDemand
                        .get(iCount);
                double dRawShortage = 0.0;
                String sOrg = "";
                // Demand without an inventory item counts its full quantity under the caller's
                // organization. Demand with an item counts only the quantity allocated to the
                // caller's organization, under the item's organization, or the caller's when the
                // item has none.
                if (YFCCommon.isVoid(oDemand.getInvItem())) {
                    dRawShortage = oDemand.getQuantity();
                    sOrg = sCallerOrg;
                } else {
                    dRawShortage = oDemand
                            .getDemandQtyAllocatedToCallerOrg(sCallerOrg);
                    sOrg = oDemand.getInvItem().getOrganization_Code();
                    if (YFCUtils.isVoid(sOrg)) {
                        sOrg = sCallerOrg;
                    }
                }
                addBreakup(oEnv, oDemand.getDemand_Type(), sOrg, dRawShortage,
                        0, oDemand, oDemand.getInventory_Item_Key(),
                        colQtyBreakup);
                // The total adds each demand's counted quantity, not its raw quantity, so it
                // matches what is passed to addBreakup. An empty list gives a total of 0 and no
                // Demand elements.
                dTotal += dRawShortage;
            }
            // Output the list of demands
            demElm.setQtyAttribute("TotalDemand", dTotal);
            for (int iCount = 0; iCount < colQtyBreakup.size(); iCount++) {
                YFCElement aElm = demElm.createChild("Demand");
                YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT) colQtyBreakup
                        .get(iCount);
                aElm.setAttribute("DemandType", oQtyBreakup.sType);
                aElm.setAttribute("OrganizationCode",
                        oQtyBreakup.sOrganizationCode);
                aElm.setQtyAttribute("Quantity", oQtyBreakup.dQuantity);
                // The inventory item XML is appended only when the breakup carries an item key.
                // Otherwise the Demand element has attributes only.
                if (!YFCCommon.isVoid(oQtyBreakup.sInventoryItemKey)) {
                    YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv)
                            .getInventoryItem(oEnv,
                                    oQtyBreakup.sInventoryItemKey);
                    aElm.appendChild(oInvItem
                            .getXML(
                                    demElm.getOwnerDocument(),
                                    INVConstants.INVENTORY_ITEM_TEMPLATE_FOR_NONTEMPLATE_CONTROLLED_INV_APIS));
                }
            }
            return dTotal;
        } finally {
            cat.endTimer("addFilteredDemandToXML");
        }
    }


    /**
     * Cancels reservations as given in the input document.
     * 
     * @param oEnv
     *            Environment object to use in this API.
     * @param inDoc
     *            Input Document.
     * @param outDoc
     *            Output Document.
     * @param errDoc
     *            Error Document.
     */
    public void cancelReservation(YFSContext oEnv, YFCDocument inDoc,
            YFCDocument outDoc, YFCDocument errDoc) {
        cat.beginTimer("cancelReservation");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" +
                    YFCLogUtil.toString(inDoc) +
                    ":" +
                    YFCLogUtil.toString(outDoc)
                    + ":" +YFCLogUtil.toString(errDoc)) ;
        try {
            YFCElement rootNode=null;
            rootNode = (YFCElement) (inDoc).getDocumentElement();
            // Default the organization to the calling organization's inventory organization
            if (!YFCCommon.isVoid(rootNode.getAttribute("CallingOrganizationCode"))
                    && YFCCommon.isVoid(rootNode.getAttribute("OrganizationCode"))) {
                YFS_Organization org = YCPFactory.getInstance().getOrganization(oEnv , rootNode.getAttribute("CallingOrganizationCode"));
                // If the calling organization has no inventory organization, OrganizationCode
                // stays empty.
                if (!YFCCommon.isVoid(org.getInventory_Organization_Code()))
                    rootNode.setAttribute("OrganizationCode", org.getInventory_Organization_Code());
            }
            processCancelReservation(oEnv , inDoc , (YFCNode)rootNode , outDoc);

            // Cached reservation pool consumption is persisted here only when the property is
            // false, which is also the default. The property name is read exactly as spelled.
            if (YFCConfigurator.getInstance().getBooleanProperty(
                    "yfs.persitCapacityAdjustments", false) == false) {
                INVFactory.getCache(oEnv).persistCachedResPoolConsmptnDtls(oEnv);
            }
        } finally {
            cat.endTimer("cancelReservation");
        }
    }
    /**
     * Checks the availability of the item given in the input document.
     * 
     * @param oEnv
     *            Environment object to use in this API.
     * @param inDoc
     *            Input Document.
     * @param outDoc
     *            Output Document.
     * @param errDoc
     *            Error Document.
     */

    public void checkAvailability(YFSContext oEnv, YFCDocument inDoc,
            YFCDocument outDoc, YFCDocument errDoc) {
        cat.beginTimer("checkAvailability");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:"
                    + YFCLogUtil.toString(inDoc) + ":"
                    + YFCLogUtil.toString(outDoc) + ":"
                    + YFCLogUtil.toString(errDoc));
        try {
        	YFCNode rootNode=null;
        	rootNode = (YFCNode) (inDoc).getDocumentElement();
            processCheckAvailability(oEnv,inDoc,rootNode,outDoc);
        } finally {
            cat.endTimer("checkAvailability");
        }
    }
    
    /**
     * Gets the distribution setup for the item given in the input document.
     * 
     * @param oEnv
     *            Environment object to use in this API.
     * @param inDoc
     *            Input Document.
     * @param outDoc
     *            Output Document.
     * @param errDoc
     *            Error Document.
     */

    public void getDistributionSetup(YFSContext oEnv, YFCDocument inDoc,
            YFCDocument outDoc, YFCDocument errDoc) {
        cat.beginTimer("getDistributionSetup");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":"+ YFCLogUtil.toString(outDoc) +":"+ YFCLogUtil.toString(errDoc));
        try {
        	YFCNode rootNode=null;
        	rootNode = (YFCNode) (inDoc).getDocumentElement();
        	processGetDistributionSetup(oEnv,inDoc,rootNode,outDoc);
        } finally {
            cat.endTimer("getDistributionSetup");
        }
    }   
    /**
     * Creates the XML which is the return value of the cancelReservation API.
     * 
     * @param outDoc
     *            The document to be created.
     * @param sReservationId
     *            The reservation Id.
     * @param sSegment
     *            The Segment.
     * @param sSegmentType
     *            The SegmentType.
     * @param sItemId
     *            The ItemId.
     * @param sProductClass
     *            The ProductClass.
     * @param sUOM
     *            The UOM.
     * @param dQtyToBeChanged
     *            The quantity modification to be done.
     * @param sShipNode
     *            The Ship Node.
     * @param dQtyChanged
     *            The quantity modified.
     */
    public void createOutCancelReservationBuf(YFCDocument outDoc,
            String sReservationId, String sSegment, String sSegmentType,
            String sItemId, String sProductClass, String sUOM,
            double dQtyToBeChanged, String sShipNode, double dQtyChanged) {
        cat.beginTimer("createOutCancelReservationBuf");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(outDoc) + ":"
                   + sReservationId + ":" + sSegment + ":" + sItemId + ":"
                    + sProductClass + ":" + sUOM + ":" + dQtyToBeChanged + ":"
                    + sShipNode + ":" + dQtyChanged);
        try {
            YFCElement root = (YFCElement) outDoc.getDocumentElement();
            YFCElement aElm;
            // On the first call the new CancelReservation element becomes the document root and
            // gets the attributes. On later calls a further CancelReservation is nested under that
            // root, so one document can hold several cancellations.
            if (root == null) {
                root = (YFCElement) outDoc
                        .createElement("CancelReservation");
                outDoc.appendChild(root);
                aElm = root;
            } else {
                aElm = (YFCElement) outDoc
                        .createElement("CancelReservation");
                root.appendChild(aElm);
            }
            // Output the XML
            aElm.setAttribute("ReservationID", sReservationId);
            aElm.setAttribute("ReservationPool", sSegment);
            aElm.setAttribute("ReservationPoolType", sSegmentType);
            aElm.setAttribute("ItemID", sItemId);
            aElm.setAttribute("ProductClass", sProductClass);
            aElm.setAttribute("UnitOfMeasure", sUOM);
            aElm.setQtyAttribute("QtyToBeCancelled", dQtyToBeChanged);
            aElm.setQtyAttribute("CancelledQty", dQtyChanged);
            aElm.setAttribute("ShipNode", sShipNode);
        } finally {
            cat.endTimer("createOutCancelReservationBuf");
        }
    }
    /**
     * Creates the output Item element for the checkAvailability API.
     * 
     * @param oEnv
     *            Environment object to use in this API.
     * @param oInv
     *            The inventory object to be used.
     * @param outDoc
     *            The output Document.
     */
    public void createOutCheckAvailabilityXML(YFSContext oEnv,
            YFS_INVENTORY_MAIN_STRUCT oInv, YFCDocument outDoc) {
        cat.beginTimer("createOutCheckAvailabilityXML");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":"
                    + YFCLogUtil.toString(outDoc));
        try {
            YFCElement root = (YFCElement) outDoc.getDocumentElement();
            YFCElement aElm;
            // Same pattern as the cancel output: the first Item becomes the root, and later Items
            // are appended under it.
            if (root == null) {
                root = (YFCElement) outDoc.createElement("Item");
                outDoc.appendChild(root);
                aElm = root;
            } else {
                aElm = (YFCElement) outDoc.createElement("Item");
                root.appendChild(aElm);
            }

            appendStandardItemAttrFromInv(aElm,oInv, null);

            // Create other attributes from this struct
            aElm.setQtyAttribute("Quantity", oInv.dAvailableForDateQty);
            if (oInv.bRequiredQtyAvailable)
                aElm.setAttribute("Available", "Y");
            else
                aElm.setAttribute("Available", "N");
            if (oInv != null && oInv.oItem != null)
            {
            	aElm.setAttribute("Description", oInv.oItem.getDescription());
            	aElm.setAttribute( "ShortDescription", oInv.oItem.getShort_Description());
            	aElm.setAttribute("ExtendedDescription", oInv.oItem.getExtended_Description());
            	YCMFactory.getInstance().getItemFactory().addLanguageDescNodes(oEnv, aElm, oInv.oItem);
            }
            aElm.setAttribute("ConsiderAllSegments", oInv.bConsiderAllSegments);
            // When all segments are considered, Segment and SegmentType are written as empty
            // strings rather than taken from the struct.
            if (oInv.bConsiderAllSegments == true) {
                aElm.setAttribute("Segment", "");
                aElm.setAttribute("SegmentType", "");
            } else {
                aElm.setAttribute("Segment", oInv.sSegment);
                aElm.setAttribute("SegmentType", oInv.sSegmentType);
            }
        } finally {
            cat.endTimer("createOutCheckAvailabilityXML");
        }
    }
    
    /**
     * Populating the Output for GetDistributionSetup API. 
     */
    public void createOutGetDistributionSetupXML(YFSContext oEnv,
            YFS_INVENTORY_MAIN_STRUCT oInv, YFCDocument outDoc) {
    	cat.beginTimer("createOutGetDistributionSetupXML");
    	if (cat.isVerboseEnabled())
 			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":"
 					+ YFCLogUtil.toString(outDoc));
    	try {
    		/*Creating the OutputXML*/
    		YFCElement root = (YFCElement) outDoc.createElement("Item");
    		outDoc.appendChild(root);
    		appendStandardItemAttrFromInv(root,oInv, null);
    		
    		YFCElement shpElm = (YFCElement) root.createChild("ShipNodes");
    		cat.debug("listsize-->" +oInv.colAllocatableNodes.size());
    		// The nodes are sorted in place with their natural ordering before output, so the
    		// ShipNode elements come out in that order and the struct's list stays sorted
    		// afterwards.
    		Collections.sort(oInv.colAllocatableNodes);
    		double totalAvailableQty = 0.0;
    		// TotalAvailableQty covers only the nodes actually written, since filling the nodes
    		// skips those that do not match the requested ship node.
    		totalAvailableQty = fillDistributionSetupSupplyDemandDetails(oEnv, oInv , oInv.colAllocatableNodes , shpElm);
    		root.setAttribute("TotalAvailableQty", totalAvailableQty);
    	} finally {
    	cat.endTimer("createOutGetDistributionSetupXML");
    	}
    }
    
    
    /*
     * Sets the standard item attributes on the element; with a template, only
     * the attributes the template has are set.
     */
    private void appendStandardItemAttrFromInv(YFCElement element, YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement template)
    {
    	boolean includeAll = false;
    	
    	// With no template, or a template without attributes, every standard attribute is set.
    	// Otherwise only the attributes named on the template are set.
    	Map amap = (template == null) ? null : template.getAttributes();
    	if(amap == null || amap.size() == 0) 
    	{
    		 includeAll = true;
    	}
    	if(includeAll || template.hasAttribute("ItemID"))
    		element.setAttribute("ItemID", oInv.sItemId);
    	if(includeAll || template.hasAttribute("ProductClass"))
    		element.setAttribute("ProductClass", oInv.sProductClass);
    	if(includeAll || template.hasAttribute("UnitOfMeasure"))
    		element.setAttribute("UnitOfMeasure", oInv.sUOM);
    	if(includeAll || template.hasAttribute("ConsiderAllNodes"))
    	{
    		if (oInv.bAcrossAllDistributionRule)
    			element.setAttribute("ConsiderAllNodes", "Y");
    		else
    			element.setAttribute("ConsiderAllNodes", "N");
    	}
    	if(includeAll || template.hasAttribute("DistributionRuleId"))
    	{
	    	if (oInv.bAcrossAllDistributionRule)
	    		element.setAttribute("DistributionRuleId", "");
	        else
	            element.setAttribute("DistributionRuleId", oInv.sDistributionRuleId);
    	}
    	
    	if(includeAll || template.hasAttribute("ConsiderUnassignedDemand")){
    		// ConsiderUnassignedDemand reflects the b45VersionATPCalc flag.
    		if (oInv.b45VersionATPCalc)
            	element.setAttribute("ConsiderUnassignedDemand", "Y");
            else
            	element.setAttribute("ConsiderUnassignedDemand", "N");
    	}
    	
    	if(includeAll || template.hasAttribute("ConsiderInventoryNodeControl"))
    		element.setAttribute("ConsiderInventoryNodeControl", oInv.bConsiderInventoryNodeControl);
    	
    	// The description attributes are written only when an item is present, whatever the
    	// template asks for.
    	if(oInv.oItem != null) {
    		if(includeAll || template.hasAttribute("ShortDescription"))
    			element.setAttribute("ShortDescription", oInv.oItem.getShort_Description());
    		if(includeAll || template.hasAttribute("ExtendedDescription"))
    			element.setAttribute("ExtendedDescription", oInv.oItem.getExtended_Description());
    		if(includeAll || template.hasAttribute("Description"))
    			element.setAttribute("Description", oInv.oItem.getDescription());
        }
    	if(includeAll || template.hasAttribute("ConsiderAllSegments"))
    		element.setAttribute("ConsiderAllSegments", oInv.bConsiderAllSegments);
    	if(includeAll || template.hasAttribute("AvailableQty"))
    		element.setQtyAttribute("AvailableQty", oInv.dAvailableForDateQty);
    	
    	// ConsiderFEFOMatching is output only for supply details. It is Y only when the struct
    	// value equals "Y", and any other value, including null, gives N.
    	if(oInv.bForGetSupplyDetails)		
    	{
    		if(includeAll || template.hasAttribute("ConsiderFEFOMatching"))
    		{
	            boolean bConsiderFEFOMatching = YFCUtils.equals(oInv.sConsiderFEFOMatching, "Y") ? true : false;
	            element.setAttribute("ConsiderFEFOMatching" , bConsiderFEFOMatching);
    		}
    	}	

    	
    }
    
    /*
     * Adds a ShipNode element per allocatable node and returns the total
     * available quantity of the nodes added.
     */
    private double fillDistributionSetupSupplyDemandDetails(YFSContext oEnv, 
	    YFS_INVENTORY_MAIN_STRUCT oInv,List colAllocatableNodes , YFCElement shpElm){
     	cat.beginTimer("fillDistributionSetupSupplyDemandDetails");
    	if (cat.isVerboseEnabled())
     		cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":" +
     				YFCLogUtil.toString(colAllocatableNodes) + ":" +
     				YFCLogUtil.toString(shpElm));
     	try {
     		YFCElement shpNodeElm;
     		boolean sTracked;
     		double totalAvailableQty = 0.0;
     		// One schedule instance is shared by every node's available quantity lookup.
     		YFS_Order_Line_Schedule oSchedule = YFS_Order_Line_Schedule.newInstance(oEnv);
     		for (int i =0 ; i < colAllocatableNodes.size(); i++) {
     			YFSAllocateItemShipNode oAllocateStruct=(YFSAllocateItemShipNode)colAllocatableNodes.get(i);
     			// A null ship node means every allocatable node is written. Otherwise only the
     			// node whose key equals it is written, which can leave ShipNodes empty.
     			if (oInv.sShipNode == null || YFCUtils.equals(oInv.sShipNode,oAllocateStruct.getShipNodeKey())) {
     				shpNodeElm = (YFCElement)shpElm.createChild("ShipNode");
     				shpNodeElm.setAttribute("ShipNode", oAllocateStruct.getShipNodeKey());
     				sTracked = oAllocateStruct.getTracked();
     				if (!sTracked) {
     					shpNodeElm.setAttribute("Tracked", "N");
     				} else {
     					shpNodeElm.setAttribute("Tracked", "Y");
     				}
     				shpNodeElm.setAttribute("Priority", YFCUtils.stringfromDouble(oAllocateStruct.getPriority()));
     				// The running total and the node's AvailableQty use the same lookup. For
     				// example, nodes with 5 and 7 available give a total of 12.
     				totalAvailableQty = totalAvailableQty +  oAllocateStruct.getAvailableQty(oSchedule, ""); //Adding available qty
     				shpNodeElm.setQtyAttribute("AvailableQty",oAllocateStruct.getAvailableQty(oSchedule, ""));
     			}
     		}
     		return totalAvailableQty;
     	} finally {
     		cat.endTimer("fillDistributionSetupSupplyDemandDetails");
     	}
     }

	/**
	 * Builds a new supply details document rooted at Item. The template limits both the item
	 * attributes and which child sections are added.
	 */
	public YFCDocument createOutSupplyDetailsXML(YFSContext oEnv,
     		YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement template) {
        cat.beginTimer("createOutSupplyDetailsXML");
        if (cat.isVerboseEnabled())
     			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv));
        try {
        		YFCDocument outDoc = YFCDocument.createDocument();
        		YFCElement root = (YFCElement) outDoc.createElement("Item");
        		outDoc.appendChild(root);

        		appendStandardItemAttrFromInv(root,oInv, template);
        		
        		// Without a template, language descriptions and ship nodes are always added. With
        		// a template, only its LanguageDescriptionList and ShipNodes children add
        		// sections, in the template's order, each getting its own child template.
        		if(template == null)
        		{
        			YCMFactory.getInstance().getItemFactory().addLanguageDescNodes(oEnv, root, oInv.oItem, null);
        			getShipNodesXML(oEnv,oInv,root,null);
        		}
        		else
        		{
        			YFCIterable children = template.getChildren();
            		// The template's children are walked through the Iterator interface. Tags
            		// other than the two checked here are ignored.
            		while(((Iterator) children).hasNext()) {
            			YFCElement tmpNode = (YFCElement)((Iterator) children).next();
            			String tagName = tmpNode.getTagName();
            			if("LanguageDescriptionList".equals(tagName)) {
            				YCMFactory.getInstance().getItemFactory().addLanguageDescNodes(oEnv, root, oInv.oItem, tmpNode);
            			}
            			if("ShipNodes".equals(tagName)) {
            				getShipNodesXML(oEnv,oInv,root,tmpNode);
            			}
            			
            		}
        		}
        		
        		return outDoc;
        } finally {
          	cat.endTimer("createOutSupplyDetailsXML");
       	}
     }

}
