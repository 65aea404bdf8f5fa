package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YFSAvailabilityManagerImpl 
        implements YFSAvailabilityManager , YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents,
        YFSRulesDefn {
    private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);
    
    /**
     * This is a shared, static template with a bare <Tag> root. It is used to serialize the tag
     * criteria for building where clauses.
     */
    private static YFCDocument oStaticTagTemplate = YFCDocument.createDocument("Tag");
    
    /**
    * Adds an <Item> element under eItemsElement with the item's identity, the external supply
    * ship nodes, the tag filter criteria and the segments of oInv:
    * 
    * <Item OrganizationCode="" ItemID="" ProductClass="" UnitOfMeasure="">
    *     <ShipNodes>
    *         <ShipNode ShipNode=""/>
    *     </ShipNodes>
    *     <Tags>
    *         <Tag .... />
    *     </Tags>
	*	  <Segments>
	*		<Segment SegmentType="" Segment=""/>
	*     </Segments>
    * </Item>
    */

    private static void getExternalSupplyInputXMLForItem(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement eItemsElement) {
        YFCElement		eShipNodesElement = null;
        YFCElement		eShipNodeElement = null;        
        
        // Without an inventory item, the organization comes from the struct's inventory
        // organization and the rest from its string fields.
        YFCElement	eItemElement     	= eItemsElement.createChild("Item");
        if (oInv.oInventoryItem != null) {
            eItemElement.setAttribute("OrganizationCode", oInv.oInventoryItem.getOrganization_Code());
            eItemElement.setAttribute("ItemID", 	   oInv.oInventoryItem.getItem_Id());
            eItemElement.setAttribute("ProductClass",oInv.oInventoryItem.getProduct_Class());
            eItemElement.setAttribute("UnitOfMeasure", 		   oInv.oInventoryItem.getUom());
        } else {
            eItemElement.setAttribute("OrganizationCode", oInv.oOrganization.getInventory_Organization_Code());
            eItemElement.setAttribute("ItemID",		oInv.sItemId);
            eItemElement.setAttribute("ProductClass",	oInv.sProductClass);
            eItemElement.setAttribute("UnitOfMeasure",			oInv.sUOM);
        }
        
            eShipNodesElement = eItemElement.createChild("ShipNodes");
			// colExternalSupplyNodeKeys must not be null here. Each key becomes one ShipNode
			// element.
			Iterator i = oInv.colExternalSupplyNodeKeys.iterator();
			while (i.hasNext()){
				// create <ShipNode ShipNode=""/> element
				// does not add location id
				String sShipNode = (String)i.next();
				eShipNodeElement = eShipNodesElement.createChild("ShipNode");
				eShipNodeElement.setAttribute("ShipNode", sShipNode);
         	}
         	
      	// This is null when the user exit template has no <Tag> element.
      	YFCElement eTemplateTagElem = getTagTemplate(oEnv);

        YFCElement eTagsElement = eItemElement.createChild("Tags");
        YFS_Inventory_Tag oTagCriteria = null;
        if (oInv.colTagFilterCriteria != null) {
            Iterator i1 = oInv.colTagFilterCriteria.iterator();
            while (i1.hasNext()) {
                oTagCriteria = (YFS_Inventory_Tag)i1.next();
                // The tag element is built in the items document so that it can be appended to
                // eTagsElement.
                YFCElement eTagElement = oTagCriteria.getXML(eItemsElement.getOwnerDocument(), eTemplateTagElem, "Tag");
                eTagsElement.appendChild(eTagElement);
            }
        }
        // The segment map takes precedence, and every segment of every type gets its own element.
        // For example, {A:[x,y], B:[z]} gives three Segment elements. Without a map, one Segment
        // is written from sSegmentType and sSegment.
        YFCElement eSegmentsElem 			  = eItemElement.createChild("Segments");
        // multiple segments per segment type
        if (oInv.mSegmentMap != null) {
            Iterator segmentTypeItr = oInv.mSegmentMap.keySet().iterator();
            while(segmentTypeItr.hasNext()){
                String sSegmentType = (String) segmentTypeItr.next();
                Collection segments = (Collection)oInv.mSegmentMap.get(sSegmentType);
                if(segments != null){
                    Iterator segmentItr = segments.iterator();
                    while(segmentItr.hasNext()){
                        String sSegment = (String) segmentItr.next();                    
                        YFCElement segmentElem = eSegmentsElem.createChild("Segment");
                        segmentElem.setAttribute("SegmentType",  sSegmentType);
                        segmentElem.setAttribute("Segment",  sSegment);
                    }
                }
            }
        }
        else{
            YFCElement segmentElem = eSegmentsElem.createChild("Segment");
            segmentElem.setAttribute("SegmentType",  oInv.sSegmentType);
            segmentElem.setAttribute("Segment",  oInv.sSegment);
        }
    } // end of getExternalSupplyInputXMLForItem()

	private static YFCElement getTagTemplate(YFSContext oEnv){
		//get <Tag> template from yfs.ue.getExternalSupply
		YFCDocument oTemplateDoc = YCPTemplateManager.getInstance().getUserExitTemplate(oEnv, "yfs.ue.getExternalSupply.class");
		// A missing user exit template is an error, YFS10430, not an empty result.
		if (oTemplateDoc == null) {
			throw new YFCException("YFS10430", "yfs.ue.getExternalSupply.class");
		}
		YFCElement eTemplateRoot = oTemplateDoc.getDocumentElement();
		YFCElement eTemplateTagElem = null;
		if (eTemplateRoot != null) {
			YFCNodeList nlTagList = eTemplateRoot.getElementsByTagName("Tag");
			if (nlTagList != null && nlTagList.getLength() > 0) {
				// Only the first <Tag> in the template is used.
				eTemplateTagElem = (YFCElement) nlTagList.item(0);
			}
		}    
		return eTemplateTagElem;
	}

/*
 * Reads the external supplies of outDoc into the given InventoryMainStruct, or into the
 * matching InventoryMainStruct of colInv for each <Item> element.
 * Structure of the document looks like,
 * <InventoryItemsList>
 *      <Item OrganizationCode="" ItemID="" ProductClass="" UnitOfMeasure="">
 *        <Supplies>
 *          <Supply ShipNode=""/>
 *        </Supplies>
 *      </Item>
 * </InventoryItemsList>
*/

    private static void addExternalSupply(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, 
        YFCDocument outDoc, List colInv){
        YFCElement eRootNode = outDoc.getDocumentElement();
        // when we do not have multiple items in outdoc
        if (colInv == null) {
            // In single item mode only the first <Item> element is read.
            YFCElement eItemElem = eRootNode.getChildElement("Item");
            // no Item element means no external supplies for this item
            if(eItemElem != null){
                addExternalSupplyForItem(oEnv, oInv, eItemElem, eRootNode);
            }
        } else {
            YFCElement eItemElem = null;
            // Each <Item> is matched to the first struct in colInv with equal organization, item
            // ID, UOM and product class. An <Item> with no matching struct is skipped, and a
            // struct matched by several <Item> elements collects the supplies of all of them.
            for(YFCIterable children = eRootNode.getChildren();((Iterator) children).hasNext();){
                eItemElem = (YFCElement) ((Iterator) children).next();
                String sOrgCode = eItemElem.getAttribute("OrganizationCode");
                String sItemID  = eItemElem.getAttribute("ItemID");
                String sUOM     = eItemElem.getAttribute("UnitOfMeasure");
                String sProductClass = eItemElem.getAttribute("ProductClass");
                boolean bFound = false;
                Iterator itrInv = colInv.iterator();
                while ((!bFound) && (itrInv.hasNext())) {
                    YFS_INVENTORY_MAIN_STRUCT oReadInv = 
                        (YFS_INVENTORY_MAIN_STRUCT)itrInv.next();
                    // A struct with an inventory item is compared on that item's fields; otherwise
                    // it is compared on its own string fields.
                    if (oReadInv.oInventoryItem != null) {
                        if (YFCCommon.equals(oReadInv.oInventoryItem.getOrganization_Code(), sOrgCode) &&
                            YFCCommon.equals(oReadInv.oInventoryItem.getItem_Id(), sItemID) &&
                            YFCCommon.equals(oReadInv.oInventoryItem.getUom(), sUOM) &&
                            YFCCommon.equals(oReadInv.oInventoryItem.getProduct_Class(), sProductClass)) 
						{
                            bFound = true;
                        }                            
                        } else {
                        if (YFCCommon.equals(oReadInv.sOrganizationCode, sOrgCode) &&
                            YFCCommon.equals(oReadInv.sItemId, sItemID) &&
                            YFCCommon.equals(oReadInv.sUOM, sUOM) &&
                            YFCCommon.equals(oReadInv.sProductClass, sProductClass)) 
                        {
                            bFound = true;
                        }
                    }
					if(bFound){
				       addExternalSupplyForItem(oEnv, oReadInv, eItemElem, eRootNode);  					   
					}
                }
            }
        }
    }

    private static void addExternalSupplyForItem(YFSContext oEnv, 
        YFS_INVENTORY_MAIN_STRUCT oInv, 
        YFCElement eItemElem, YFCElement eRootNode) 
    {
        // The root's IgnoreCommunicatedDemands flag is copied onto every struct that gets supplies
        // from this document.
        oInv.bIgnoreCommunicatedDemand = eRootNode.getBooleanAttribute("IgnoreCommunicatedDemands");
        String sOrgCode = eItemElem.getAttribute("OrganizationCode");
        
        YCPFactory.getInstance().getOrganization(oEnv,sOrgCode);        
        YFCNodeList nlSupplyList = null;
        YFCElement eSupplyElement = null;
        YFS_Inventory_Supply oSupply = null;
        YFCElement eSuppliesElem = eItemElem.getChildElement("Supplies");
        if (eSuppliesElem == null) {
            return;
        }
        nlSupplyList = eSuppliesElem.getElementsByTagName("Supply");
        for (int i = 0; i < nlSupplyList.getLength(); i++) {
            eSupplyElement = (YFCElement) nlSupplyList.item(i);
            // make YFCElement to YFS_Inventory_Supply conversion
            oSupply = YFS_Inventory_Supply.newInstance(oEnv);
            // The supply's attributes come from the <Supply> element; the keys and defaults below
            // are added on top.
            oSupply.readXML(eSupplyElement);
            
            if (oInv.oInventoryItem != null) {
                oSupply.setInventory_Item_Key(oInv.oInventoryItem.getInventory_Item_Key());
            }
            
            //get ship node if only there was a value
            // check to ensure that the ship node exists in the DB.
            YFS_Ship_Node oNode = null;
            // A supply that names a ship node unknown to the cache aborts the whole read with
            // YFS10048. Supplies already added to oInv.colExternalSupply stay there.
            if (!YFCUtils.isVoid(eSupplyElement.getAttribute("ShipNode"))) {
                oNode = YCPFactory.getCache(oEnv).getShipNode(
                    oEnv,eSupplyElement.getAttribute("ShipNode")); 
                if (oNode == null) {
                    YFCException ex 
                        = new YFCException("YFS10048");
                    ex.setAttribute("ShipNode", eSupplyElement.getAttribute("ShipNode"));
                    throw ex;
                }
            }
            
            // The owner key is set only when there is no inventory item. It is the ship node's
            // owner, or the item's organization code when the supply has no ship node.
            if (oInv.oInventoryItem == null) {
                if (oNode != null) {
                    oSupply.setOwner_Key(oNode.getOwner_Key());
                } else {
                    oSupply.setOwner_Key(sOrgCode);
                }
            }
            
            //defaulting of the values that are not specified.
            if (YFCCommon.isVoid(oSupply.getEta())) {
                oSupply.setEta(YDate.getLowDate());
            }
            
            if (YFCCommon.isVoid(oSupply.getShip_By_Date())) {
                oSupply.setShip_By_Date(YDate.getHighDate());
            }
            
            if (YFCCommon.isVoid(oSupply.getAvailability_Type())) {
                oSupply.setAvailability_Type("TRACK");
            }
            
            
            // The tag number is resolved from the supply's tag criteria. The tag key is filled
            // only when there is an inventory item and a tag record with that number exists for
            // it.
            if (oSupply.getTag() != null) {
                //get the tag number from filter criteria
                String sTagNumber = YFSInventoryUpdateImpl.getInstance().getTagNoFromCriteria(oEnv,oSupply.getTag(),oInv.oItem);
                oSupply.setTag_Number(sTagNumber);
                if (oInv.oInventoryItem != null) {
                    //get the tag key from tag no
                    YFS_Inventory_Tag oInvTag = YFSInventoryUpdateImpl.getInstance().getTagRecordFromTagNo(oEnv, sTagNumber, oInv.oInventoryItem.getInventory_Item_Key());
                    if (oInvTag != null) {
                        oSupply.setInventory_Tag_Key(oInvTag.getInventory_Tag_Key());
                    }
                }
            }
            
            // Supplies are appended, so repeated calls accumulate in the same list.
            if (oInv.colExternalSupply == null) {
                oInv.colExternalSupply = new ArrayList();
            }
            oInv.colExternalSupply.add(oSupply);
        }
    }

	private static void expandSupplyForTag(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, PLTQueryBuilder sWhere) {
        // The timer is closed in finally, so it ends on the early return and on exceptions as
        // well.
        cat.beginTimer("AvailManager:expandSupplyForTag");
		try{
			Map mInvTagMap = getInvTagMap(oEnv, oInv);
			// With no tags from demands or criteria, the supply query and expansion are skipped.
			if (mInvTagMap.isEmpty())
				// Exit if there are no tag supplies / demand
				return;
			List colInvSupplyList = getInvSupplyListWithInvTags(oEnv, oInv, mInvTagMap, sWhere);
			processExpandSupplyForTag(oEnv, oInv, colInvSupplyList);
        }  finally {
            cat.endTimer("AvailManager:expandSupplyForTag");
        }
    }	

	/**
	 * Gets the unique map of tags, keyed by inventory tag key, taken from the demands
	 * and from the tag filter criteria
	 */
	private static Map getInvTagMap(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv){
        cat.beginTimer("getInvTagMap");
		if (YFCLogManager.verboseEnabled)
			{cat.verbose(" : " + oInv);}
		Map mInvTagMap = new HashMap();
		// Both lists are read from the database before the map is built.
		List colUniqueInvTagsFromDemandList = getAllUniqueTagsFromDemands(oEnv, oInv);
		List colInvTagsFromFilterCriteriaList = getInvTagsFromFilterCriteria(oEnv, oInv);
		
			
		// Build Map of InvTagKey-----Tags
		YFS_Inventory_Tag oInvTag = null;
		//Start with Tags from demand
		Iterator itr = colUniqueInvTagsFromDemandList.iterator();
		while (itr.hasNext()){
			oInvTag = (YFS_Inventory_Tag) itr.next();
			// Demand tags are put in first and an existing key is never replaced, so when the same
			// tag key also comes from the filter criteria, the record read for the demands is the
			// one kept.
			if (!mInvTagMap.containsKey(oInvTag.getInventory_Tag_Key()))
				mInvTagMap.put(oInvTag.getInventory_Tag_Key(), oInvTag);
		}
		
		// Add Tags from Filter criteria to the map
		itr = colInvTagsFromFilterCriteriaList.iterator();
		while (itr.hasNext()){
			oInvTag = (YFS_Inventory_Tag) itr.next();
			if (!mInvTagMap.containsKey(oInvTag.getInventory_Tag_Key()))
				mInvTagMap.put(oInvTag.getInventory_Tag_Key(), oInvTag);
		}
        cat.endTimer("getInvTagMap");
		return mInvTagMap;
	}
			
			
	/**
	 * Gets the list of all the unique tags from the demands
	 */
	private static List getAllUniqueTagsFromDemands(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv){
        cat.beginTimer("getAllUniqueTagsFromDemands");
		if (YFCLogManager.verboseEnabled)
			{cat.verbose(" : " + oInv);}
		List colInvTagList = new ArrayList();
		Set colKeyList = new HashSet();
	
		YFS_Inventory_Demand oDemand = null;
		// Iterate through all the demands & get all the unique Tags
		Iterator itr = oInv.colDemand.iterator();
		while (itr.hasNext()){
			oDemand = (YFS_Inventory_Demand) itr.next();
			// This collects each distinct tag key of the demands. oInv.colDemand must not be null.
			if (!(colKeyList.contains(oDemand.getInventory_Tag_Key())))
				colKeyList.add(oDemand.getInventory_Tag_Key());
		}
		// The query runs only when the demands carry at least one tag key, so the IN list is never
		// empty.
		if (colKeyList.size() > 0) {
			// Generate the where clause for getting all the InvTags as required
			PLTQueryBuilder bldr = getInventoryTagListWC(colKeyList);
			// Get all the tags from the database
			colInvTagList = YFS_Inventory_TagDBHome.getInstance().listWithWhere(oEnv,bldr, Integer.MAX_VALUE);
		}
        cat.endTimer("getAllUniqueTagsFromDemands");
		return colInvTagList;
	}		
		
	/**
	 * generates the sql where clause to get all the inventory Tags from the list of InventoryTag keys
	 * @param colKeyList
	 * @return
	 */
	static PLTQueryBuilder getInventoryTagListWC(Set colKeyList){
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_TagDBHome.getInstance());
		// The keys become an IN list on INVENTORY_TAG_KEY.
		qBldr.appendStringForIN("INVENTORY_TAG_KEY", (String[])colKeyList.toArray(new String[colKeyList.size()]));
		return qBldr;
	}


		
	/**
	 * Gets the list of the tags of the inventory item that match the tag filter criteria
	 * @param oInv
	 * @return
	 */
	private static List getInvTagsFromFilterCriteria(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv){
        cat.beginTimer("getInvTagsFromFilterCriteria");
		if (YFCLogManager.verboseEnabled)
			{cat.verbose(" : " + oInv);}
        try {
			List colInvTagList = new ArrayList();	
			if (oInv.oTagFilterCriteria != null || oInv.colTagFilterCriteria != null) {
				PLTQueryBuilder bldr = getInventoryTagListFromFilterWC(oInv);
				// An empty criteria clause returns no tags instead of querying every tag of the
				// item.
				if (!bldr.hasQueryAdded())
					return colInvTagList;
					
				// Tags are read only when the inventory item is known; otherwise the list stays
				// empty.
				if (oInv.oInventoryItem != null){
					// Add the condition for fetching only for this Inventory Item Key					
					PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_TagDBHome.getInstance());
					qBldr.appendString("INVENTORY_ITEM_KEY",
									"=", oInv.oInventoryItem.getInventory_Item_Key());					
					// The criteria clauses are joined with OR, so they are wrapped in parentheses
					// before being ANDed with the item key. The result reads KEY = k AND (A OR B);
					// without the parentheses, KEY = k AND A OR B would also return tags of other
					// items that match B.
					qBldr.appendAND().appendOpenParenthesis().appendQueryBuilder(bldr).appendCloseParenthesis();					
					colInvTagList = YFS_Inventory_TagDBHome.getInstance().listWithWhere(oEnv,qBldr, Integer.MAX_VALUE);
				}
	
			}
			return colInvTagList;
		} finally {
	        cat.endTimer("getInvTagsFromFilterCriteria");
        }
	}
		
	/**
	 * Generates the where clause to get all the InvTags from the filter criteria
	 * @param oInv
	 * @return
	 */
	static PLTQueryBuilder getInventoryTagListFromFilterWC(YFS_INVENTORY_MAIN_STRUCT oInv){
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_TagDBHome.getInstance(), false);	
		
		//Build the Where clause for all the Tag filter criteria
		YFCElement tempElem = null;
		// The single criterion goes first. It needs no OR because the builder is still empty at
		// this point.
		if (oInv.oTagFilterCriteria != null){
			//Build Where clause for the single tag criteria
			tempElem = oInv.oTagFilterCriteria.getXML(YFCDocument.createDocument(), oStaticTagTemplate.getDocumentElement());
			cleanUpInventoryTagXML(tempElem, oInv.oTagFilterCriteria);
			// Build the SQL Where clause from the prepared XML
			PLTQueryBuilder sClauseBldr = YFS_Inventory_TagDBHome.getInstance().getWhereClausePS(tempElem);
			if (sClauseBldr.hasQueryAdded())
				qBldr.appendQueryBuilder(sClauseBldr);
		}
		
		if (oInv.colTagFilterCriteria != null) {
			Iterator itr = oInv.colTagFilterCriteria.iterator();
			YFS_Inventory_Tag oInvTag = null;
			while (itr.hasNext()){
				oInvTag = (YFS_Inventory_Tag) itr.next();
				tempElem = oInvTag.getXML(YFCDocument.createDocument(), oStaticTagTemplate.getDocumentElement());
				cleanUpInventoryTagXML(tempElem, oInvTag);
				//Build Where clause for each of the tag criteria, joined with OR
				PLTQueryBuilder sClauseBldr = YFS_Inventory_TagDBHome.getInstance().getWhereClausePS(tempElem);
				if (sClauseBldr.hasQueryAdded()){
					// OR is added only between two non-empty clauses, so an empty criterion never
					// leaves a dangling OR.
					if (qBldr.hasQueryAdded()){
						qBldr.appendOR();
					}
					qBldr.appendQueryBuilder(sClauseBldr);
				}
			}
		}

		if (!YFCCommon.isVoid(oInv.sTagNumber)){
			if (qBldr.hasQueryAdded()){
				qBldr.appendOR();
			}
			// The table is set before the qualified TAG_NUMBER column is added. A tag number is
			// one more alternative, ORed with the criteria above.
			qBldr.setCurrentTable(YFS_Inventory_Tag.getTableCode());
			qBldr.appendOpenParenthesis().appendString("YFS_INVENTORY_TAG.TAG_NUMBER",
							"=", oInv.sTagNumber);
			qBldr.appendCloseParenthesis();
		}
		return qBldr;
	}
	
	/**
	 * Removes the audit attributes and the numeric attributes from the tag XML so that
	 * it can be used as a filter criteria.
	 * 
	 * @param tempElem
	 * @param oInvTag
	 */
	static void cleanUpInventoryTagXML(YFCElement tempElem, YFS_Inventory_Tag oInvTag) {
		// Audit attributes are removed so that they do not turn into equality conditions that only
		// the source record itself would satisfy.
		if (tempElem != null) {
			// Non relevent attributes
			tempElem.removeAttribute("Lockid");
			tempElem.removeAttribute("Createts");
			tempElem.removeAttribute("Modifyts");
			tempElem.removeAttribute("Createuserid");
			tempElem.removeAttribute("Modifyuserid");
			tempElem.removeAttribute("Createprogid");
			tempElem.removeAttribute("Modifyprogid");

			// Remove the integer & double values from the XML , they are NOT valid filter criteria
			String sAttrName = null;
			Class atrClass = null;
			for (Iterator iAttr = YFS_Inventory_Tag.getXMLAttributeNames().iterator(); iAttr.hasNext();) {
				sAttrName = (String) iAttr.next();
				atrClass = YFS_Inventory_Tag.getAttributeType(sAttrName);
				// Attributes typed Double or Number are removed, so numeric values on the criteria
				// never become filter conditions. This covers the root attributes and, below, each
				// child group's attributes.
				if (Double.class.equals(atrClass) || Number.class.equals(atrClass)) {
					tempElem.removeAttribute(sAttrName);
				}
			}
			String sXMLGroupName = null;
			YFCElement eChild = null;
			// Remove Integer & Double values from child nodes of the same tag
			for (YFCIterable children = tempElem.getChildren(); ((Iterator) children).hasNext();) {
				eChild = (YFCElement) ((Iterator) children).next();
				sXMLGroupName = eChild.getTagName();
				for (Iterator iAttr = YFS_Inventory_Tag.getXMLAttributeNames(sXMLGroupName).iterator(); iAttr.hasNext();) {
					sAttrName = (String) iAttr.next();
					atrClass = YFS_Inventory_Tag.getAttributeType(sAttrName);
					if (Double.class.equals(atrClass) || Number.class.equals(atrClass)) {
						eChild.removeAttribute(sAttrName);
					}
				}
			}
		}
	}

	/**
	 * Gets the list of supplies that match the InvTagMap and the where clause, and
	 * sets the matching tag on each of the supplies.
	 * @param oInv
	 * @return
	 */
	private static List getInvSupplyListWithInvTags(YFSContext oEnv, 
							YFS_INVENTORY_MAIN_STRUCT oInv, Map mInvTagMap, PLTQueryBuilder sWhereClause) {
        cat.beginTimer("getInvSupplyListWithInvTags");
		if (YFCLogManager.verboseEnabled)
			{cat.verbose(" : " + oInv);}
        try {
			List colInvSupplyList = new ArrayList();
			PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_SupplyDBHome.getInstance());
			// Supplies are read only when the caller's where clause has conditions; otherwise
			// nothing is expanded.
			if (sWhereClause.hasQueryAdded()) {
				getInventorySupplyListWC(oInv, mInvTagMap, sWhereClause, qBldr);
				colInvSupplyList = YFS_Inventory_SupplyDBHome.getInstance().listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);
			}
	
	        // Set the Inventory Tag using the Tag Key
	        YFS_Inventory_Supply oInvSupply = null;
	        	
	        Iterator i = colInvSupplyList.iterator();
	        while (i.hasNext()) {
	            oInvSupply = (YFS_Inventory_Supply) i.next();
				// A supply whose tag key is not in the map keeps no tag object.
				if (mInvTagMap.containsKey(oInvSupply.getInventory_Tag_Key()))
					oInvSupply.setTag((YFS_Inventory_Tag)mInvTagMap.get(oInvSupply.getInventory_Tag_Key()));
			}
			return colInvSupplyList;
		} finally {
	        cat.endTimer("getInvSupplyListWithInvTags");
        }
	}

}
