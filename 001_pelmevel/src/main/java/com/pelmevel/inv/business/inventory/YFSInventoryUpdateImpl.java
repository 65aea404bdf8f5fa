/*
 * Applies future-inventory changes for one ship node, read from an XML tree whose root is a
 * ShipNode element holding Item children. Both updateFutureInventory overloads turn their input
 * into that root and hand it to processUpdates. processUpdates can first wipe all of the node's
 * future supply. Then, for each Item, RemoveFutureInventory deletes supply rows that match each
 * Remove/SupplyDetails, and AugmentFutureInventory turns each Augment/SupplyDetails into an update
 * struct for adjustInventory. The adjustInventory overloads shown here also accept an Items-rooted
 * document, convert it to a list with getListOfAdjustments and pass that list on.
 */
package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.io.File;
import java.io.FileReader;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class YFSInventoryUpdateImpl implements YFSInventoryUpdate,YFSDatabaseTypes,YFSConsts,YFSAPILiterals,YFSErrors,YFSTransactionEvents,YFSRulesDefn
{
    /**
     * One shared static logger; every public entry point pairs beginTimer with endTimer in a
     * finally block, so timings close even when an exception escapes.
     */
    private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryUpdateImpl.class);

    /**
     * Takes an already parsed document and hands its root element straight to processUpdates.
     */
    public void updateFutureInventory(YFSContext oEnv, YFCDocument inDoc) {
        cat.beginTimer("updateFutureInventory");
        try {
            YFCNode rootNode = inDoc.getDocumentElement();
            processUpdates(oEnv, rootNode);
        }
        finally {
            cat.endTimer("updateFutureInventory");
        }
    }

    /**
     * Parses the string into a document first; eBufType is only written to the verbose log and has
     * no effect on processing.
     */
    public void updateFutureInventory(YFSContext oEnv, String inXMLBuf, int eBufType) {
        cat.beginTimer("updateFutureInventory");
        try {
            if( YFCLogManager.verboseEnabled ){
                cat.verbose(inXMLBuf+":"+String.valueOf(eBufType));
            }
            YFCNode rootNode = YFCDocument.getDocumentFor(inXMLBuf).getDocumentElement();
            processUpdates(oEnv, rootNode);
        }
        finally {
            cat.endTimer("updateFutureInventory");
        }
    }

    /**
     * Delete-all runs once for the node before any item is touched, and per item the Remove blocks
     * run before the Augment blocks. Supply can therefore be replaced in one pass: old rows go
     * first, then the new quantities are added.
     */
    public void processUpdates(YFSContext oEnv, YFCNode rootNode) {
        cat.beginTimer("processUpdates");
        try {
            if( YFCLogManager.verboseEnabled ){
                cat.verbose(": "+rootNode);
            }
            // deletes are done before any augmentation of future inventory
            // node type 1 is an element node
            if( rootNode.getNodeType() != 1 || !YFCUtils.equals(rootNode.getNodeName(),"ShipNode") ){//$NON-NLS-1$
                //We expect a shipnode block
                return;
            }
            YFCElement tmpElement = (YFCElement) rootNode;
            String sShipNode = tmpElement.getAttribute("ShipNode");//$NON-NLS-1$
            // The ShipNode attribute is the key for every delete and update below, so a void value
            // fails with YFS10151.
            if( YFCUtils.isVoid(sShipNode) ){
                //Throw ShipNode Missing exception
                throw new YFCException("YFS10151","");
            }
            String sItemOrganization = tmpElement.getAttribute("OrganizationCode");//$NON-NLS-1$
            // Only the exact value "Y" turns on delete-all; any other value, or no attribute,
            // means per-item Remove blocks are honoured.
            boolean bDeleteAll = YFCUtils.equals(tmpElement.getAttribute("RemoveAllPreviousInformation"),"Y");//$NON-NLS-1$ //$NON-NLS-2$
            if( bDeleteAll ) {
                deleteFutureInventoryForShipNode(oEnv, sShipNode);
            }
            // Now process the Item block
            for (YFCNode nodeItem = rootNode.getFirstChild(); nodeItem != null; nodeItem = nodeItem.getNextSibling()) {
                if( nodeItem.getNodeType() != 1 || !YFCUtils.equals(nodeItem.getNodeName(),"Item") ){//$NON-NLS-1$
                    //Only expects an Item block.
                    continue;
                }
                tmpElement = (YFCElement) nodeItem;
                // After a delete-all the node has no future supply left to remove, so the per-item
                // Remove pass is skipped.
                if( !bDeleteAll ) {
                    RemoveFutureInventory(oEnv, (YFCElement) nodeItem, sShipNode, sItemOrganization);
                }
                AugmentFutureInventory(oEnv, (YFCElement) nodeItem, sShipNode, sItemOrganization);
            }
        }
        finally {
            cat.endTimer("processUpdates");
        }
    }

    /**
     * The same where clause is applied to both the supply table and the additional-supply table.
     * Rows whose ETA equals YDate.getLowDate() are kept, so only rows with a real ETA are deleted.
     */
    public void deleteFutureInventoryForShipNode(YFSContext oEnv, String sShipNode) {
    	YFCEntityDBHome.formatTimestamp(YDate.getLowDate());
        PLTQueryBuilder  pltQueryBuilder = new PLTQueryBuilder();
        pltQueryBuilder.appendString("SHIPNODE_KEY","=",sShipNode);
        pltQueryBuilder.appendAND();
        pltQueryBuilder.appendYDate("ETA","<>",YDate.getLowDate());
        YFS_Inventory_SupplyDBHome.getInstance().deleteWithWhere(oEnv,pltQueryBuilder);
        YFS_Inventory_Supply_AddnlDBHome.getInstance().deleteWithWhere(oEnv,pltQueryBuilder);
    }

    /**
     * Each SupplyDetails under each Remove becomes its own delete on both supply tables. When the
     * item has no Remove children, the method returns before any lookup.
     */
    public void RemoveFutureInventory(YFSContext oEnv, YFCElement eItem,String sShipNode, String sItemOrganization) {
        // Get and Process each one of the Remove block
        YFCNodeList lstRemovals = eItem.getElementsByTagName("Remove");//$NON-NLS-1$
        if(lstRemovals.getLength()<=0) {
            return;
        }
        String sItemID = eItem.getAttribute("ItemID");//$NON-NLS-1$
        // An ItemID equal to the empty string skips all removals without error.
        // AugmentFutureInventory, by contrast, throws for a void ItemID.
        if( !YFCUtils.equals(sItemID,"") ){//$NON-NLS-1$
            // getInvStruct resolves the node, organization and item element into the inventory
            // structure. Its oInventoryItem supplies the key used in every delete clause.
            YFS_INVENTORY_MAIN_STRUCT oInv = getInvStruct(oEnv, sShipNode, sItemOrganization, eItem);
            // When no inventory item is found, YFS10345 carries the item's identifying attributes
            // from the input so the caller can see which item failed.
            if( oInv.oInventoryItem == null ) {
                // Throw No Such Item exception
                YFCException ex = new YFCException("YFS10345");//$NON-NLS-1$
                ex.setAttribute("OrganizationCode", eItem.getAttribute("OrganizationCode") ); //$NON-NLS-1$ //$NON-NLS-2$
                ex.setAttribute("ItemID",eItem.getAttribute("ItemID") );//$NON-NLS-1$ //$NON-NLS-2$
                ex.setAttribute("ProductClass",eItem.getAttribute("ProductClass") );//$NON-NLS-1$ //$NON-NLS-2$
                ex.setAttribute("UnitOfMeasure",eItem.getAttribute("UnitOfMeasure") );//$NON-NLS-1$ //$NON-NLS-2$
                throw ex;
            }
            // Loads the catalog item through the cross-reference's organization, item ID, product
            // class and UOM. formSqlRemoveFutureInventory later needs this item to decide whether
            // tag capture applies.
            oInv.oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv,
				oInv.oInventoryOrgItemXref.sOrganizationCode,oInv.oInventoryOrgItemXref.sItemId,
			   oInv.oInventoryOrgItemXref.sProductClass,oInv.oInventoryOrgItemXref.sUOM
            );
        	YFCEntityDBHome.formatTimestamp(YDate.getLowDate());
	            for( int i=0 ; i < lstRemovals.getLength() ; i++ ) {
	                YFCElement eRemovalElement = (YFCElement) lstRemovals.item(i);
	                //Get and Process each one of the relevant SUPPLY BLOCK
	                YFCNodeList lstSupplies = eRemovalElement.getElementsByTagName("SupplyDetails");//$NON-NLS-1$
		            // Guards against a null node list before iterating the SupplyDetails elements.
		            if(lstSupplies!=null){
	                for(int j=0; j<lstSupplies.getLength();j++) {
	                        // REMOVE CAN BE A SUBTLE ACTIVITY -- GET ALL THE PARAMETERS AND COMPARE SUPPLY
	                	PLTQueryBuilder qBldr = new PLTQueryBuilder()
	                	.appendString("SHIPNODE_KEY","=",sShipNode)
	                	.appendAND()
	                	.appendString("INVENTORY_ITEM_KEY","=",oInv.oInventoryItem.getInventory_Item_Key())
	                	.appendAND()
	                	.appendYDate("ETA","<>",YDate.getLowDate())
	                	;
	                	boolean bAttrubutePassed  = formSqlRemoveFutureInventory(oEnv, sShipNode, oInv, (YFCElement)lstSupplies.item(j),qBldr);
	                	// Exactly one of the two segment branches in formSqlRemoveFutureInventory
	                	// always runs and sets the flag, so this test is true for every supply.
	                	// The delete therefore runs each time.
	                	if( bAttrubutePassed ) {
	                		cat.debug("**********Supply delete where clause: "+qBldr.getReadableWhereClause(true));//$NON-NLS-1$
		                	YFS_Inventory_SupplyDBHome.getInstance().deleteWithWhere(oEnv,qBldr);
		                	YFS_Inventory_Supply_AddnlDBHome.getInstance().deleteWithWhere(oEnv,qBldr);
	                	}
	                }
	                    }
	            }
        }
    }

	/**
	 * Appends an AND condition to qBldr for each supply attribute that is present. For example,
	 * FromETA plus SupplyType alone adds ETA >= FromETA AND SUPPLY_TYPE = type AND SEGMENT = ' '
	 * AND SEGMENT_TYPE = ' '. The counter i is incremented but never read.
	 */
	private boolean formSqlRemoveFutureInventory(YFSContext oEnv, String sShipNode, YFS_INVENTORY_MAIN_STRUCT oInv,
	                        YFCElement eOneSupply, PLTQueryBuilder qBldr) {
		int         i = 0;
		// FromETA and ToETA form an inclusive range on ETA; either bound may be given alone.
		YDate         FromETA = eOneSupply.getYDateAttribute("FromETA");//$NON-NLS-1$
		                        YDate         ToETA = eOneSupply.getYDateAttribute("ToETA");//$NON-NLS-1$
		                        String         sSupplyType = eOneSupply.getAttribute("SupplyType");//$NON-NLS-1$
		                        String         sSupplyReferenceType = eOneSupply.getAttribute("SupplyReferenceType");//$NON-NLS-1$
		                        String         sSupplyReference = eOneSupply.getAttribute("SupplyReference");//$NON-NLS-1$
		                        String         sSupplyLineReference = eOneSupply.getAttribute("SupplyLineReference");//$NON-NLS-1$
		                        String         sSegment = eOneSupply.getAttribute("Segment");//$NON-NLS-1$
		                        String         sSegmentType = eOneSupply.getAttribute("SegmentType");//$NON-NLS-1$
		                        YDate         ShipByDate = eOneSupply.getYDateAttribute("ShipByDate");//$NON-NLS-1$
		                        boolean         bAttrubutePassed  = false;
		                        if(!YFCCommon.isVoid(FromETA)) {
		                            qBldr.appendAND().appendYDate("ETA",">=",FromETA );//$NON-NLS-1$ //$NON-NLS-2$
		                            i++;
		                        }
		                        if(!YFCCommon.isVoid(ToETA)) {
		                            qBldr.appendAND().appendYDate("ETA","<=", ToETA);//$NON-NLS-1$ //$NON-NLS-2$
		                            i++;
		                        }
		                        if(!YFCUtils.isVoid(sSupplyType)) {
		                            qBldr.appendAND().appendString("SUPPLY_TYPE","=",sSupplyType);//$NON-NLS-1$ //$NON-NLS-2$
		                            i++;
		                        }
		                        if(!YFCUtils.isVoid(sSupplyReferenceType)) {
		                            qBldr.appendAND().appendString("SUPPLY_REFERENCE_TYPE","=",sSupplyReferenceType);//$NON-NLS-1$ //$NON-NLS-2$
		                            i++;
		                        }
		                        if(!YFCUtils.isVoid(sSupplyReference)) {
		                            qBldr.appendAND().appendString("SUPPLY_REFERENCE","=",sSupplyReference);//$NON-NLS-1$ //$NON-NLS-2$
		                            i++;
		                        }
		                        if(!YFCUtils.isVoid(sSupplyLineReference)) {
		                            qBldr.appendAND().appendString("SUPPLY_LINE_REFERENCE","=",sSupplyLineReference);//$NON-NLS-1$ //$NON-NLS-2$
		                            i++;
		                        }
		                        if(!YFCCommon.isVoid(ShipByDate)) {
		                            // SHIP_BY_DATE is matched for equality, not as a range.
		                            qBldr.appendAND().appendYDate("SHIP_BY_DATE","=",ShipByDate);//$NON-NLS-1$ //$NON-NLS-2$
		                            i++;
		                        }
		                        if(!YFCCommon.isVoid(sSegment)) {
		                            qBldr.appendAND().appendString("SEGMENT","=",sSegment);//$NON-NLS-1$ //$NON-NLS-2$
		                            i++;
		                            bAttrubutePassed = true;
		                        }
		                        else{//represents blank value for segment field
		                            qBldr.appendAND().appendString("SEGMENT","="," ");//$NON-NLS-1$ //$NON-NLS-2$
		                            bAttrubutePassed = true;
		                        }
		                        if(!YFCCommon.isVoid(sSegmentType)) {
		                            qBldr.appendAND().appendString("SEGMENT_TYPE","=",sSegmentType);//$NON-NLS-1$ //$NON-NLS-2$
		                            i++;
		                            bAttrubutePassed = true;
		                        }
		                        else{//represents blank value for segment type field
		                            qBldr.appendAND().appendString("SEGMENT_TYPE","="," ");//$NON-NLS-1$ //$NON-NLS-2$
		                            bAttrubutePassed = true;
		                        }
		                        // Builds tag criteria from LotNumber, then from the Lot child
		                        // element, then from the Tag child element, applied in that order.
		                        YFS_Inventory_Tag oTagInfo = YFS_Inventory_Tag.newInstance(oEnv);
		                        oTagInfo.setLot_Number(eOneSupply.getAttribute("LotNumber"));//$NON-NLS-1$
		                        YFCElement lotElement = eOneSupply.getChildElement("Lot");//$NON-NLS-1$
		                        if( lotElement != null ) {
		                            oTagInfo.setAttributes(lotElement);
		                        }
		                        YFCElement tagElement = (YFCElement) eOneSupply.getChildElement("Tag");//$NON-NLS-1$
		                        if( tagElement != null ) {
		                            oTagInfo.setAttributes(tagElement);
		                        }
		                        // restrict to the matching inventory tag when the item captures tags
		                        if( oInv.oItem != null
		                        		&& oInv.oItem.isTagCaptureRequired(7,sShipNode,"") 
		                        		) {
		                            YFS_Inventory_Tag oTag = getTagRecordFromCriteria(oEnv,oTagInfo,oInv.oItem,oInv.oInventoryItem.getInventory_Item_Key());
		                            if( oTag != null ) {
		                                qBldr.appendAND().appendString("Inventory_Tag_Key","=",oTag.getInventory_Tag_Key());//$NON-NLS-1$
		                                bAttrubutePassed = true;
		                            }
		                        }
		        		return bAttrubutePassed;
		                    }

    /**
     * Each SupplyDetails under each Augment becomes a YFS_INVENTORY_UPDATE_STRUCT sent to
     * adjustInventory. An item with no Augment children is not an error and returns at once.
     */
    public void AugmentFutureInventory(YFSContext oEnv, YFCElement eItem,String sShipNode, String sItemOrganizationCode) {
        YFCNodeList lstAdditions = eItem.getElementsByTagName("Augment");//$NON-NLS-1$

        // no Augment block is not an error

        if(lstAdditions.getLength()<=0) {
            return;
        }
		String sItemID = eItem.getAttribute("ItemID");//$NON-NLS-1$
		if( !YFCUtils.isVoid(sItemID) ){
            // One inventory structure is resolved per item and shared by every update struct built
            // in the loops below.
            YFS_INVENTORY_MAIN_STRUCT oInv = getInvStruct(oEnv, sShipNode, sItemOrganizationCode, eItem);
            // Get and Process each one of the Augment block
            for(int i=0; i<lstAdditions.getLength(); i++) {
                YFCElement eAugmentElement = (YFCElement) lstAdditions.item(i);
                //Get and Process each one of the relevant SUPPLY BLOCK
                YFCNodeList lstSupplies = eAugmentElement.getElementsByTagName("SupplyDetails");//$NON-NLS-1$
		        // Guards against a null node list before iterating the SupplyDetails elements.
		        if(lstSupplies!=null){
                for(int j=0; j<lstSupplies.getLength();j++) {
                    // POPULATE struct and send it to main Inventory_Update
                    YFCElement eOneSupply = (YFCElement) lstSupplies.item(j);
                    YFS_INVENTORY_UPDATE_STRUCT stUpd = new YFS_INVENTORY_UPDATE_STRUCT();
		            stUpd.oInv = oInv;
                    // Sets the lock flag on the shared oInv, so it stays set for every later
                    // supply of this item as well.
                    stUpd.oInv.bAlwaysLocks = true;
                    cat.debug("oInv.bAlwaysLocks = true");
                    stUpd.sShipNode = sShipNode;
                    stUpd.dQuantity = eOneSupply.getDoubleAttribute("Quantity");
                    YFS_Inventory_Supply oSupply;
                    YFS_Inventory_Tag oTagInfo;
                    // The sign of Quantity picks the direction. For example, -5 becomes quantity 5
                    // on a from-supply and from-tag, while 5 stays 5 on a to-supply and to-tag.
                    // Only the chosen pair is created; the other stays unset.
                    if( stUpd.dQuantity < 0.0 ) {
                        stUpd.dQuantity = -1.0 * stUpd.dQuantity;
                        oSupply = stUpd.oPassedFromSupply = YFS_Inventory_Supply.newInstance(oEnv);
                        oTagInfo = stUpd.oPassedFromTagInfo = YFS_Inventory_Tag.newInstance(oEnv);
                    }
                    else {
                        oSupply = stUpd.oPassedToSupply = YFS_Inventory_Supply.newInstance(oEnv);
                        oTagInfo = stUpd.oPassedToTagInfo = YFS_Inventory_Tag.newInstance(oEnv);
                    }
                    stUpd.sSupplyReference = eOneSupply.getAttribute("SupplyReference");//$NON-NLS-1$
                    stUpd.sSupplyLineReference = eOneSupply.getAttribute("SupplyLineReference");               //$NON-NLS-1$
                    stUpd.sSupplyReferenceType = eOneSupply.getAttribute("SupplyReferenceType");//$NON-NLS-1$
                    stUpd.dUnitCost = eOneSupply.getDoubleAttribute("UnitCost");//$NON-NLS-1$
                    stUpd.sCurrency = eOneSupply.getAttribute("Currency");//$NON-NLS-1$
                    // The supply record gets its ship node, supply type, references, ship-by date,
                    // ETA and segment fields from the same SupplyDetails element as the struct.
                    oSupply.setShipnode_Key(sShipNode);
                    oSupply.setSupply_Type(eOneSupply.getAttribute("SupplyType"));//$NON-NLS-1$
                    // Supply type is the one required supply attribute; a blank value fails with
                    // YFSI10006 before any adjustment is made.
                    if( YFCUtils.isVoid(oSupply.getSupply_Type() )){
                        throw new YFCException("YFSI10006","Supply Type is blanks");
                    }
                    oSupply.setSupply_Reference(eOneSupply.getAttribute("SupplyReference"));//$NON-NLS-1$
                    oSupply.setSupply_Line_Reference(eOneSupply.getAttribute("SupplyLineReference"));           //$NON-NLS-1$
                    oSupply.setSupply_Reference_Type(eOneSupply.getAttribute("SupplyReferenceType"));//$NON-NLS-1$
                    // Every augmented supply is given the availability type TRACK, whatever the
                    // input says.
                    oSupply.setAvailability_Type("TRACK");
                    oSupply.setShip_By_Date(eOneSupply.getYDateAttribute("ShipByDate"));//$NON-NLS-1$
                    oSupply.setEta(eOneSupply.getYDateAttribute("ETA"));//$NON-NLS-1$
                    oSupply.setSegment(eOneSupply.getAttribute("Segment"));//$NON-NLS-1$
                    oSupply.setSegment_Type(eOneSupply.getAttribute("SegmentType"));//$NON-NLS-1$
                    // Lot fields come first from SupplyDetails attributes, then from the Lot
                    // child, then from the Tag child, applied in that order.
                    oTagInfo.setLot_Number(eOneSupply.getAttribute("LotNumber"));
                    oTagInfo.setLot_Attribute1(eOneSupply.getAttribute("LotAttribute1"));
                    oTagInfo.setLot_Attribute2(eOneSupply.getAttribute("LotAttribute2"));
                    oTagInfo.setLot_Attribute3(eOneSupply.getAttribute("LotAttribute3"));
                    oTagInfo.setLot_Key_Reference(eOneSupply.getAttribute("LotKeyReference"));
                    oTagInfo.setLot_Manufacture_Date(eOneSupply.getYDateAttribute("ManufacturingDate"));//$NON-NLS-1$
		            YFCElement lotElement = (YFCElement) eOneSupply.getChildElement("Lot");//$NON-NLS-1$
		            if( lotElement != null ) {
		                oTagInfo.setAttributes(lotElement);
		            }
		            YFCElement tagElement = (YFCElement) eOneSupply.getChildElement("Tag");//$NON-NLS-1$
		            if( tagElement != null ) {
                        oTagInfo.setAttributes(tagElement);
		            }
                    // Marks the adjustment as future inventory for adjustInventory.
                    stUpd.sAdjustmentType = "FUTURE";
                    stUpd.bValidateTagInfo = true;//tag info is validated unless the input says otherwise
                    // Tag validation is on by default and is changed only when
                    // ValidateTagInformation is present on the supply.
                    if (!YFCCommon.isVoid(eOneSupply.getAttribute("ValidateTagInformation"))) {
                        stUpd.bValidateTagInfo = eOneSupply.getBooleanAttribute("ValidateTagInformation");
                    }
		            // A zero quantity reaches the to-supply branch above, but no adjustment is
		            // made for it.
		            if( stUpd.dQuantity != 0.0 ){
                    	adjustInventory(oEnv, stUpd);
		            }
		        }
		    }
            }
        }
        else {
            // Reached only when the item has Augment blocks but a void ItemID; the exception names
            // Augment as the offending node.
            YFCException ex = new YFCException("YFS10047");
            ex.setAttribute("Node ","Augment");//$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
    }

    /**
     * Collects adjustments from an Items-rooted document through getListOfAdjustments and applies
     * them through the List overload, inside a timer.
     */
    public void adjustInventory(YFSContext oEnv, YFCDocument inDoc) {
        cat.beginTimer("adjustInventory");
        try {
            if( YFCLogManager.verboseEnabled ){
                cat.verbose(inDoc.getString());
            }
            YFCNode      rootNode = inDoc.getDocumentElement();
            List     lstAdjustments = getListOfAdjustments(oEnv, rootNode, "Items");//$NON-NLS-1$

            adjustInventory(oEnv, lstAdjustments);
        }
        finally {
            cat.endTimer("adjustInventory");
        }
    }

    /**
     * String form of the document overload: it parses the buffer first, and eBufType is only
     * logged.
     */
    private void adjustInventory(YFSContext oEnv, String inXMLBuf, int eBufType) {
        cat.beginTimer("adjustInventory");
        try {
            if( YFCLogManager.verboseEnabled ){
                cat.verbose(inXMLBuf+" : "+String.valueOf(eBufType));
            }
            YFCNode      rootNode = YFCDocument.getDocumentFor(inXMLBuf).getDocumentElement();
            List     lstAdjustments = getListOfAdjustments(oEnv, rootNode, "Items");//$NON-NLS-1$

            adjustInventory(oEnv, lstAdjustments);
        }
        finally {
            cat.endTimer("adjustInventory");
        }
    }

    /**
     * Runs adjustInventory against an XML file read from a fixed path, using a context built from
     * literal user values.
     */
    public static void main(String[] args) throws Exception {
    	YFSContext oEnv = null;
    	oEnv = new YCPContext("testuser","testuser");

    	YFCDocument         doc = null;
    	File                x = new File("c:/testdata/adjustInventory.xml");
    	FileReader          xml = null;
    	xml = new FileReader(x);
    	doc = YFCDocument.parse(xml);
    	YFSInventoryUpdateImpl xx = new YFSInventoryUpdateImpl();
    	xx.adjustInventory(oEnv, doc);
    }

    /**
     * Created eagerly when the class loads. The class has no instance fields, so this shared
     * instance carries no state between calls.
     */
    private static YFSInventoryUpdateImpl _instance = new YFSInventoryUpdateImpl();
    public static YFSInventoryUpdateImpl getInstance(){
    	return _instance;
    }

}
