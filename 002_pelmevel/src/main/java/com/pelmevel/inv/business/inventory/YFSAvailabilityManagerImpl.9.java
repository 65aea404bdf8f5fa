package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.yfs.japi.ue.INVGetExternalSupplyUE;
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

public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager,
		YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors,
		YFSTransactionEvents, YFSRulesDefn, INVRuleDefn {

	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSAvailabilityManagerImpl.class);

	/*
	 * This method is responsible to differentiate between external supply
	 * maintained vs not maintained node keys and set them in proper place to
	 * retrieve
	 */
	protected void setNodeWithSupplyKeptExternally(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		Collection colNodeKeys = new ArrayList();
		YFSSourcingStruct oSourcingStruct = null;

		if (!YFCUtils.isVoid(oInv.sShipNode)) {
			colNodeKeys.add(oInv.sShipNode);
		} else if (oInv.colShipNodeKeys != null
				&& oInv.colShipNodeKeys.size() > 0) {
			// This uses the caller's collection itself, not a copy. It is only iterated here,
			// never changed.
			colNodeKeys = oInv.colShipNodeKeys;
		} else {
			// With the 4.5 ATP calculation the nodes of the distribution rule
			// are only used when working across all distribution rules.
			if (oInv.b45VersionATPCalc || oInv.bAcrossAllDistributionRule) {
				// Under the 4.5 ATP calculation, distribution rule nodes are read only when
				// working across all distribution rules. Otherwise the method returns with
				// colExternalSupplyNodeKeys left untouched.
				if (!oInv.bAcrossAllDistributionRule) {
					// Only b45VersionATPCalc without bAcrossAllDistributionRule gets here. With
					// bAcrossAllDistributionRule set, the sourcing struct is always read.
					return;
				}
			}
			oSourcingStruct = getInstance().getSourcingStructForOrganization(
					oEnv, oInv, oInv.sOrganizationCode, oInv.sDistributionRuleId);

			// A sourcing struct with no internal node map leaves colNodeKeys empty, so no node is
			// marked external.
			if (oSourcingStruct.mapShipNodeInternal != null) {
				colNodeKeys = oSourcingStruct.mapShipNodeInternal
						.keySet();
			} // if mapShipNodeInternal!=null
		} // else

		Iterator i = colNodeKeys.iterator();
		while (i.hasNext()) {
			String sNodeKey = (String) i.next();

			YFS_Ship_Node oNode = YCPFactory.getInstance().getShipNode(oEnv,
					sNodeKey);
			// Only an organization flag of exactly "Y" marks a node as external. Any other value
			// skips the node.
			if (! YFCCommon.equals(oNode.getOrganization().getSupply_Kept_Externally(), "Y")){
				continue;
			}

			/*
			 * With node control and without the future supply of the control
			 * node, only nodes outside the inventory node control are taken.
			 */
			if (oInv.bConsiderInventoryNodeControl
					&& !oInv.bUseFutureSupplyOfInvControlNode) {
				// Nodes under inventory node control are left out here. Their supply is not read
				// through the user exit in this mode.
				if (!oInv.colInvNodeControlNodes.contains(sNodeKey)) {
					// The list is created only once a node qualifies, so it stays null when none
					// do. Repeated calls append again and can add the same key twice.
					if (oInv.colExternalSupplyNodeKeys == null) {
						oInv.colExternalSupplyNodeKeys = new ArrayList<>();
					}
					oInv.colExternalSupplyNodeKeys.add(sNodeKey);
				}
			} else {
				if (oInv.colExternalSupplyNodeKeys == null) {
					oInv.colExternalSupplyNodeKeys = new ArrayList<>();
				}
				oInv.colExternalSupplyNodeKeys.add(sNodeKey);
			}
		}
	}

	/*
	 * Tells whether the organization of the node keeps its supply externally.
	 */
	protected boolean doesNodeHaveExternalSupply(YFSContext oEnv,
			String sNodeKey) {
		YFS_Ship_Node oNode = YCPFactory.getInstance().getShipNode(oEnv,
				sNodeKey);
		// Only an organization flag of exactly "Y" counts as keeping supply externally.
		return "Y".equals(oNode.getOrganization().getSupply_Kept_Externally());
	}

	private void readExternalSupply(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, List colInv) {

		// create an input xml
		YFCDocument inDoc = YFCDocument.createDocument();

		// set enterprise in rule
		oEnv.setUEParam("EnterpriseCode", oInv.sEnterpriseCode);

		// Call getExternalSupply on UE
		INVGetExternalSupplyUE ue = (INVGetExternalSupplyUE) oEnv
				.getUserExit("yfs.ue.getExternalSupply.class");
		// With no user exit configured, no external supply is read and colExternalSupply stays as
		// it was.
		if (ue != null) {
			// fill the input xml using method
			getExternalSupplyInputXML(oEnv, oInv, inDoc, colInv);
			// call only if there is anything to ask for
			if (inDoc.getDocumentElement().getChildNodes() != null
					&& inDoc.getDocumentElement().getChildNodes().getLength() > 0) {

				YFCDocument outDoc = null;

				try {
					outDoc = YFCDocument.getDocumentFor(ue
							.getExternalSupply(oEnv.getEnvironment(), inDoc
									.getDocument()));
				} catch (YFSUserExitException e) {
					// The user exit failure is rethrown unchecked, tagged with the user exit name
					// so the source can be told apart.
					YFCException ex = new YFCException(e, e.getMessage());
					ex.setAttribute("UserExit", "yfs.ue.getExternalSupply.class");
					throw ex;
				}

				addExternalSupply(oEnv, oInv, outDoc, colInv);
			}
		}
	}

	/*
	 * Prepare the input XML for UE getExternalSupply
	 */
	private void getExternalSupplyInputXML(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFCDocument inDoc, List colInv) {

		// construct the input doc to pass to UE
		YFCElement eItemsElement = inDoc.createElement("Items");

		// start the past due supply days before today (as we need to check
		// past due supply)
		eItemsElement.setAttribute("FromETA", YDate.newDate(oInv.tToday,
				(int) (-1L * oInv.oAtpRule.getPast_Due_Supply_Days())));

		// till the end of the demand date
		eItemsElement.setAttribute("ToETA", oInv.tDemandEndDate);

		// Single-item mode always writes one Item element. It needs oInv.colExternalSupplyNodeKeys
		// to be non-null, because line 220 iterates it without a check.
		if (colInv == null) {
			getExternalSupplyInputXMLForItem(oEnv, oInv, eItemsElement);
		} else {

			Iterator i = colInv.iterator();
			while (i.hasNext()) {
				YFS_INVENTORY_MAIN_STRUCT oThisInv = (YFS_INVENTORY_MAIN_STRUCT) i
						.next();
				// Only structs with at least one external node are sent. If none qualify, Items
				// has no children and the user exit is not called.
				if (oThisInv.colExternalSupplyNodeKeys != null
						&& oThisInv.colExternalSupplyNodeKeys.size() > 0) {
					getExternalSupplyInputXMLForItem(oEnv, oThisInv,
							eItemsElement);
				}
			}
		}

		// Items is attached only after it is filled, so the child check in readExternalSupply sees
		// the final content.
		inDoc.appendChild(eItemsElement);
	}

	private void getExternalSupplyInputXMLForItem(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement eItemsElement) {
		YFCElement eItemElement = eItemsElement.createChild("Item");
		// With the inventory item known, its organization is sent. Otherwise the inventory
		// organization of oOrganization is sent. The response is matched back on these four
		// attribute values.
		if (oInv.oInventoryItem != null) {
			eItemElement.setAttribute("OrganizationCode",
					oInv.oInventoryItem.getOrganization_Code());
			eItemElement.setAttribute("ItemID", oInv.oInventoryItem
					.getItem_Id());
			eItemElement.setAttribute("ProductClass", oInv.oInventoryItem
					.getProduct_Class());
			eItemElement
					.setAttribute("UnitOfMeasure", oInv.oInventoryItem.getUom());
		} else {
			eItemElement.setAttribute("OrganizationCode",
					oInv.oOrganization.getInventory_Organization_Code());
			eItemElement.setAttribute("ItemID", oInv.sItemId);

			eItemElement.setAttribute("ProductClass", oInv.sProductClass);
			eItemElement.setAttribute("UnitOfMeasure", oInv.sUOM);
		}

		YFCElement eShipNodesElement = eItemElement
				.createChild("ShipNodes");

		Iterator i = oInv.colExternalSupplyNodeKeys.iterator();
		while (i.hasNext()) {
			String sShipNode = (String) i.next();

			YFCElement eShipNodeElement = eShipNodesElement
					.createChild("ShipNode");
			eShipNodeElement.setAttribute("ShipNode", sShipNode);
		}
		
		// The template is fetched even when there are no tag criteria. A missing user exit
		// template therefore fails every call with YFS10430.
		YFCElement eTemplateTagElem        = getTagTemplate(oEnv);
		YFCElement eTagsElement            = eItemElement.createChild("Tags");
		if ( oInv.colTagFilterCriteria != null ) {
			// Include the tag filter criteria as well if need be
			Iterator i1 = oInv.colTagFilterCriteria.iterator();
			while ( i1.hasNext() ) {
				YFS_Inventory_Tag oTagCriteria = ( YFS_Inventory_Tag ) i1.next();
				// Build TAG XML based on the template document
				YFCElement eTagElement =  oTagCriteria.getXML(eItemsElement.getOwnerDocument(), eTemplateTagElem , "Tag");
				eTagsElement.appendChild(eTagElement);
			}
		}
	    
		YFCElement eSegmentsElem           = eItemElement.createChild("Segments");
		// Without a segment map, exactly one Segment element is written from sSegmentType and
		// sSegment, even if those are void.
		if(oInv.mSegmentMap!=null){
			Iterator  segmentTypeItr = oInv.mSegmentMap.keySet().iterator();
			while(segmentTypeItr.hasNext()){
				String sSegmentType = (String) segmentTypeItr.next();
				Collection segments = (Collection) oInv.mSegmentMap.get(sSegmentType);
				if(segments!=null){
					Iterator segmentItr = segments.iterator();
					while(segmentItr.hasNext()){
						String sSegment = (String) segmentItr.next();
						YFCElement segmentElem = eSegmentsElem.createChild("Segment");
						segmentElem.setAttribute("SegmentType", sSegmentType);
						segmentElem.setAttribute("Segment", sSegment);						
					}
				}
			}
		}else {
				YFCElement segmentElem = eSegmentsElem.createChild("Segment");
				segmentElem.setAttribute("SegmentType", oInv.sSegmentType);
				segmentElem.setAttribute("Segment", oInv.sSegment);
		}	
	}
	
	private YFCElement getTagTemplate(YFSContext oEnv) {
		YFCDocument oTemplateDoc           = YCPTemplateManager.getInstance().getUserExitTemplate(oEnv, "yfs.ue.getExternalSupply.class");
		if ( oTemplateDoc == null ) {
			throw new YFCException("YFS10430", "yfs.ue.getExternalSupply.class");
		}
		YFCElement eTemplateRoot           = oTemplateDoc.getDocumentElement();
		YFCElement eTemplateTagElem        =  null;
		// Only the first Tag element anywhere under the template root is used. If there is none,
		// null is returned.
		if ( eTemplateRoot != null ) {
			YFCNodeList   nlTagList            = eTemplateRoot.getElementsByTagName("Tag");
			if (nlTagList != null && nlTagList.getLength() > 0 ) {
				eTemplateTagElem    = (YFCElement) nlTagList.item(0);
			}
		}
		return eTemplateTagElem;
	}

	/*
	 * addExternalSupply
	 * 
	 * This part parses the output document of the user exit and adds supply
	 * elements to the col of supply
	 */
	private void addExternalSupply(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFCDocument outDoc, List colInv) {

		YFCElement eItemElem;
		YFCElement eRootNode = outDoc.getDocumentElement();

		// In single-item mode only the first Item of the response is used. If there is no Item,
		// nothing is added and bIgnoreCommunicatedDemand is not set.
		if (colInv == null) {
			eItemElem = eRootNode.getChildElement("Item");
			if (eItemElem == null) {
				return;
			}
			addExternalSupplyForItem(oEnv, oInv, eItemElem, eRootNode);
		} else {

			// now step through the eItemList and condition it appropriately
			Iterator i = (Iterator) eRootNode.getChildren();
			// A response Item is added to the first struct whose key matches. Items that match no
			// struct are silently dropped.
			while (i.hasNext()) {
				eItemElem = (YFCElement) i.next();

				// Unique key is orgcode+itemid+uom+productclass
				String sOrgCode = eItemElem.getAttribute("OrganizationCode");
				String sItemID = eItemElem.getAttribute("ItemID");
				String sUOM = eItemElem.getAttribute("UnitOfMeasure");
				String sProductClass = eItemElem
						.getAttribute("ProductClass");

				// find the matching inventory object for this item
				boolean bFound = false;
				Iterator itrInv = colInv.iterator();

				while (bFound == false && itrInv.hasNext()) {

					YFS_INVENTORY_MAIN_STRUCT oReadInv = (YFS_INVENTORY_MAIN_STRUCT) itrInv
							.next();
					// The match uses the same source of values that
					// getExternalSupplyInputXMLForItem sent: the inventory item fields when
					// present, the plain struct fields otherwise.
					if (oReadInv.oInventoryItem != null) {
						if (YFCCommon.equals(oReadInv.oInventoryItem
								.getOrganization_Code(), sOrgCode)
								&& YFCCommon.equals(oReadInv.oInventoryItem
										.getItem_Id(), sItemID)
								&& YFCCommon.equals(
										oReadInv.oInventoryItem.getUom(), sUOM)
								&& YFCCommon
										.equals(oReadInv.oInventoryItem
												.getProduct_Class(),
												sProductClass)) {
							bFound = true;
						}
					} else {
						if (YFCCommon.equals(oReadInv.sOrganizationCode,
								sOrgCode)
								&& YFCCommon.equals(oReadInv.sItemId, sItemID)
								&& YFCCommon.equals(oReadInv.sUOM, sUOM)
								&& YFCCommon.equals(oReadInv.sProductClass,
										sProductClass)) {
							bFound = true;
						}
					}

					if (bFound) {
						addExternalSupplyForItem(oEnv, oReadInv, eItemElem,
								eRootNode);
					}
				} // while looping thru the inventory object to match
			}
		}
	}

	/*
	 * addExternalSupplyForItem
	 * 
	 * Adds to external supply collection for a particular item.
	 */
	private void addExternalSupplyForItem(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement eItemElem,
			YFCElement eRootNode) {

		// take care of consider communicated demands rule value
		oInv.bIgnoreCommunicatedDemand = eRootNode
				.getBooleanAttribute("IgnoreCommunicatedDemands");

		// This is set again for every item from the same root attribute, so the last write wins
		// with the same value.
		String sOrgCode = eItemElem.getAttribute("OrganizationCode");
		YCPFactory.getInstance().getOrganization(oEnv, sOrgCode);

		// Each returned Item must contain a Supplies element. Without one, line 373 fails.
		YFCElement eSuppliesElem = eItemElem.getChildElement("Supplies");

		// now to for each supply element
		YFCNodeList nlSupplyList = eSuppliesElem
				.getElementsByTagName("Supply");
		for (int i = 0; i < nlSupplyList.getLength(); i++) {

			YFCElement eSupplyElement = (YFCElement) nlSupplyList.item(i);

			YFS_Inventory_Supply oSupply = YFS_Inventory_Supply
					.newInstance(oEnv);
			oSupply.readXML(eSupplyElement);

			/*
			 * When the inventory item is known its key is used, otherwise the
			 * inventory_item_key read from the supply xml stays
			 */

			if (oInv.oInventoryItem != null) {
				// The known inventory item key overrides whatever key the supply XML carried.
				oSupply.setInventory_Item_Key(oInv.oInventoryItem
						.getInventory_Item_Key());
			}

			/*
			 * A given ship node has to exist.
			 */

			YFS_Ship_Node oNode = null;

			// A void ShipNode is allowed and skips the check. A given ShipNode that is not in the
			// cache raises YFS10048 with the node named.
			if (!YFCUtils.isVoid(eSupplyElement.getAttribute("ShipNode"))) {
				oNode = YCPFactory.getCache(oEnv)
						.getShipNode(oEnv,
								eSupplyElement.getAttribute("ShipNode"));
				if (oNode == null) {
					YFCException ex = new YFCException(
							"YFS10048");
					ex.setAttribute("ShipNode", eSupplyElement
							.getAttribute("ShipNode"));
					throw ex;
				}
			}

			/*
			 * default the values that are not given in the supply xml
			 */
			if (YFCCommon.isVoid(oSupply.getEta())) {
				// Missing dates widen the supply to the whole window. ETA becomes the low date and
				// ship-by becomes the high date.
				oSupply.setEta(YDate.getLowDate());
			}
			if (YFCCommon.isVoid(oSupply.getShip_By_Date())) {
				oSupply.setShip_By_Date(YDate.getHighDate());
			}
			if (YFCCommon.isVoid(oSupply.getAvailability_Type())) {
				oSupply.setAvailability_Type("TRACK");
			}

			/*
			 * Resolve the tag number and the tag key from the tag of the supply
			 */
			if (oSupply.getTag() != null) {
				// The tag number is always resolved from the tag. The tag key is set only when the
				// inventory item is known and a tag record exists for that number.
				String sTagNumber = INVFactory.getInstance()
						.getInventoryUpdate(oEnv, oInv.getInvItemOrg())
						.getTagNoFromCriteria(oEnv, (YFCEntity) oSupply.getTag(),
								oInv.oItem);
				oSupply.setTag_Number(sTagNumber);
				if (oInv.oInventoryItem != null) {
					YFS_Inventory_Tag oInvTag = INVFactory
							.getInstance()
							.getInventoryUpdate(oEnv, oInv.getInvItemOrg())
							.getTagRecordFromTagNo(oEnv, sTagNumber,
									oInv.oInventoryItem.getInventory_Item_Key());
					if (oInvTag != null) {
						oSupply.setInventory_Tag_Key(oInvTag
								.getInventory_Tag_Key());
					}
				}
			}
			/*
			 * Now Add the supply to the collection
			 */
			if (oInv.colExternalSupply == null) {
				// Supplies accumulate across calls. The list is never cleared here.
				oInv.colExternalSupply = new ArrayList<>();
			}
			oInv.colExternalSupply.add(oSupply);
		}
	}

    private void expandSupplyForTag(YFSContext oEnv, 
			YFS_INVENTORY_MAIN_STRUCT oInv, PLTQueryBuilder sWhere) 
    {
        cat.beginTimer("AvailManager:expandSupplyForTag");
       	try {            	
           	Map mInvTagMap	       		= getInvTagMap(oEnv, oInv);
           	// With no tags from demands or filter criteria, there is nothing to expand. The timer
           	// still ends in the finally block.
           	if ( mInvTagMap.isEmpty() ) 
           		return;
           	List colInvSupplyList		= getInvSupplyListWithInvTags(oEnv, oInv, mInvTagMap, sWhere);
            processExpandSupplyForTag(oEnv, oInv, colInvSupplyList);                    	
       	} finally {
            cat.endTimer("AvailManager:expandSupplyForTag");       		
       	}
    }
    
     
    
    private Map getInvTagMap(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) 
    {
		cat.beginTimer("getInvTagMap");
		if (cat.isVerboseEnabled()) {
			cat.verbose(" : " + oInv);
		}
		
    	Map mInvTagMap								= new HashMap();
    	List colUniqueInvTagsFromDemandList			= getAllUniqueTagsFromDemands(oEnv, oInv);
    	List colInvTagsFromFilterCriteriaList		= getInvTagsFromFilterCriteria(oEnv, oInv);
    	
    	// Demand tags are entered first. On a duplicate tag key, the first entry is kept and later
    	// ones are ignored.
    	for ( Iterator itr = colUniqueInvTagsFromDemandList.iterator(); itr.hasNext(); ) 
    	{
    		YFS_Inventory_Tag oInvTag	= ( YFS_Inventory_Tag ) itr.next();
    		if ( !mInvTagMap.containsKey(oInvTag.getInventory_Tag_Key())) {
    			mInvTagMap.put(oInvTag.getInventory_Tag_Key(), oInvTag);
    		}
    	}
    	for ( Iterator itr = colInvTagsFromFilterCriteriaList.iterator(); itr.hasNext(); ) 
    	{
    		YFS_Inventory_Tag oInvTag	= ( YFS_Inventory_Tag ) itr.next();
    		if ( !mInvTagMap.containsKey(oInvTag.getInventory_Tag_Key())) {
    			mInvTagMap.put(oInvTag.getInventory_Tag_Key(), oInvTag);
    		}
    	}   	
    	cat.endTimer("getInvTagMap");
    	return mInvTagMap;
    }
    /**
     * Get all the unique tags from the demands applicable for this case
     */
    private List getAllUniqueTagsFromDemands(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) 
    {
		cat.beginTimer("getAllUniqueTagsFromDemands");
		if (cat.isVerboseEnabled()) {
			cat.verbose(" : " + oInv);
		}

    	List colInvTagList	= new ArrayList();
    	Set colKeyList		= new HashSet();
    	// oInv.colDemand must be non-null. The set collapses repeated tag keys, so each key
    	// appears once in the IN list.
    	for ( Iterator itr = oInv.colDemand.iterator(); itr.hasNext(); ) {
    		YFS_Inventory_Demand oDemand	=  ( YFS_Inventory_Demand ) itr.next();
    		if ( !colKeyList.contains(oDemand.getInventory_Tag_Key()) ) {
    			colKeyList.add(oDemand.getInventory_Tag_Key());
    		}
    	}    	
    	// No demands means no query is run and an empty list is returned. Integer.MAX_VALUE
    	// removes any row limit.
    	if ( colKeyList.size() > 0 ) 
    	{
    		PLTQueryBuilder bldr	     	= getInventoryTagListWC(colKeyList);
    		colInvTagList	= YFS_Inventory_TagDBHome.getInstance().listWithWhere(oEnv, bldr, Integer.MAX_VALUE);
    	}
    	cat.endTimer("getAllUniqueTagsFromDemands");
    	return colInvTagList;
    }
    /**
     * Prepare the where clause out of the list of unique InventoryTagKeys
     */
    static PLTQueryBuilder getInventoryTagListWC(Set colKeyList)
	{
		PLTQueryBuilder	qBldr		= new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_TagDBHome
										.getInstance());
		qBldr.appendStringForIN("INVENTORY_TAG_KEY",
				(String[]) colKeyList.toArray(new String[colKeyList.size()]));
		return qBldr;
	}
   
    /**
     * Get List of inventory tags using filter criteria.
     */
    private List getInvTagsFromFilterCriteria(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("getInvTagsFromFilterCriteria");
		if (cat.isVerboseEnabled()) {
			cat.verbose(" : " + oInv);
		}
    	try {
    				    		
    		List colInvTagList					= new ArrayList();
        	// The filter is applied only when the inventory item is known and the filter yields
        	// conditions. Otherwise an empty list is returned.
        	if (oInv.oTagFilterCriteria != null || oInv.colTagFilterCriteria != null ) {
        		PLTQueryBuilder	bldr			= getInventoryTagListFromFilterWC(oInv);
	    		if ( bldr.hasQueryAdded() ) {
	    			if ( oInv.oInventoryItem != null ) {
	    		    	PLTQueryBuilder	qBldr		= new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_TagDBHome.getInstance());
	    		    	qBldr.appendString("INVENTORY_ITEM_KEY", "=",	oInv.oInventoryItem.getInventory_Item_Key());
	    		    	qBldr.appendAND();
	    		    	// The parentheses keep any OR inside the filter bound by the item key
	    		    	// restriction.
	    		    	qBldr.appendOpenParenthesis();
	    		    	qBldr.appendQueryBuilder(bldr);
	    		    	qBldr.appendCloseParenthesis();
	    		    	colInvTagList	= YFS_Inventory_TagDBHome.getInstance().listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);    		
	    			}
	    		}
        	}
        	return colInvTagList;
        	
    	} finally {
           cat.endTimer("getInvTagsFromFilterCriteria");
    	}
    }
}
