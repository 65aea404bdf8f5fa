package com.pelmevel.inv.business.inventory;

import com.google.common.base.Optional;
import com.pelmevel.inv.business.YFSXMLAPI;
import com.pelmevel.inv.core.jvmcache.entity.inventory.considerations.YFSInventoryConsiderationsAllJVMCache;
import com.pelmevel.shared.dbi.YFS_Inventory_Org_Relationship;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCInventoryOrgRelationshipStruct;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.business.cache.YSCRuleCacheManager;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.japi.util.YFSInitializer;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts
,YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn, INVRuleDefn {

	private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);
	private static Integer MAX_REALLOCATION_COUNT = null;

	private final static int  YFS_INVT_BACKWARD = 1;
	private final static int  YFS_INVT_FORWARD = 2;
	private final static int  YFS_INVT_BOTH = 3;
	private final static int  YFS_SINGLE_DATE = 4;
	private final static double  YFS_HIGH_PRIORITY = 9999999;

	// one instance of the Impl for the JVM
   private static YFSAvailabilityManagerImpl _instance = new YFSAvailabilityManagerImpl();

   public static YFSAvailabilityManagerImpl getInstance() {
	   return _instance;
   }

	// Tag template document with an empty Extn child
	private static YFCDocument oStaticTagTemplate;
	static {
		oStaticTagTemplate = YFCDocument.createDocument("Tag");
		YFCElement eRoot = oStaticTagTemplate.getDocumentElement();
		eRoot.createChild("Extn");
	}


	public YFSAvailabilityManagerImpl() {
		cat.debug("YFSAvailabilityManagerImpl.<begin>");
	}
	
	/**
	 * Test entry point that reads an ATP request from a fixed local file path and logs the result;
	 * it fails if that file is missing.
	 */
	public static void main(final String[] args) throws Exception {
		YFSContext oEnv = null;		
		oEnv = new YCPContext("testuser", "testuser");
		YFSInitializer.initialize();
		YFCDocument inDoc =null;
		YFCDocument outDoc=YFCDocument.createDocument();
		File x= new File("c:/TestData/getATP.xml");
		FileReader xml = new FileReader(x);
		inDoc = YFCDocument.parse(xml);
		YFSXMLAPI xmlApi = new YFSXMLAPI();
		xmlApi.getATP (oEnv, inDoc, outDoc);
		cat.debug(outDoc.getString());
	}

	@Override
	public void getATP(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
			
		cat.beginTimer("getATP");
		
		if ( cat.isVerboseEnabled() )
			cat.verbose(": " + oInv);
		try {
			setForGetAtp(oInv);
			setItemDetails(oEnv, oInv) ;
			// This block only writes debug output for the relationship structs; it changes no
			// state.
			if (!YFCCommon.isVoid(oInv.consumableInventoryStructList) && (oInv.consumableInventoryStructList.size() > 0)) {
				 
				int i =  oInv.relationMappingListOfStructs.size();
				for (int index =0 ; index <i;index++) {
					YSCInventoryOrgRelationshipStruct oStruct = (YSCInventoryOrgRelationshipStruct) oInv.relationMappingListOfStructs.get(index);
					if (oStruct.oInv != null) {
						cat.debug("consuming is " + oStruct.sConsumingInventoryOrg);		
						cat.debug("size of consumable in vmi struct "+oStruct.consumableOrgList.size());		
						cat.debug("No of cumulative consumable inv Structs"+oStruct.oInv.consumableInventoryStructList.size() +"\n");		
						for (int j=0;j<oStruct.oInv.consumableInventoryStructList.size();j++) {
							YFS_INVENTORY_MAIN_STRUCT struct =(YFS_INVENTORY_MAIN_STRUCT) oStruct.oInv.consumableInventoryStructList.get(j);		
							cat.debug("participating organization  is " + struct.sOrganizationCode);		
							cat.debug("size of consumable in main inv struct "+struct.consumableInventoryStructList.size());		
							if (struct.consumingInventoryStruct != null) {
								cat.debug("consuming is " + struct.consumingInventoryStruct.sOrganizationCode +"\n");		
							}
						}
					}
				}
			}
            processExistingDemands(oEnv, oInv, true);
			// Demands from other organizations are added only when the requesting org takes part
			// in a consumable relationship, which fills this list.
			if (oInv.consumableInventoryStructList.size() > 0) {
				cat.beginTimer("AvailManager:addDemandsFromOtherOrganizations");	
				addDemandsFromOtherOrganizations(oInv);
				cat.endTimer("AvailManager:addDemandsFromOtherOrganizations");	
			}
			cat.beginTimer("AvailManager:buildATPTable");
			buildATPTable(oEnv, oInv);
			cat.endTimer("AvailManager:buildATPTable");
			
			// The required-quantity list is built only for a positive quantity; a zero or negative
			// dRequiredQty skips it.
			if (YFCDoubleUtils.greaterThan(oInv.dRequiredQty,0.0)) {
				getRequiredQtyList(oEnv, oInv);
			 }
		}
		finally {		
			// The timer is closed in finally so it is also ended when a step throws.
			cat.endTimer("getATP");
		}
	} // getATP
	
	/**
	 * Every getATP call clears bIgnoreUnpromised before anything else runs, so a value left over
	 * from an earlier use of the struct is never carried into the ATP calculation.
	 */
	protected void setForGetAtp(YFS_INVENTORY_MAIN_STRUCT oInv){
	    oInv.bIgnoreUnpromised = false;
	} 
     
    @Override
    public void setItemDetails(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
    	setItemDetails(oEnv,oInv,false);
    }

	@Override
	public void setItemDetails(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bForDemandUpdates) {
		cat.beginTimer("YFSAvailabilityManager:setItemDetails");
		// An item id is required; a void id fails at once with YFS10047, before any lookup is
		// attempted.
		if (YFCUtils.isVoid(oInv.sItemId)) {
			YFCException yex = new YFCException("YFS10047");
			yex.setAttribute("Error", YFSSystem.getString(oEnv, "Item_Id_is_Blanks"));
			throw yex;
		} //end if
		
		if ( oInv.oInventoryItem == null)
			oInv.oInventoryItem = getInventoryItem(oEnv, oInv);
	
		if ( oInv.oInventoryOrgItemXref == null)
			setXrefAttributes(oEnv, oInv);
		
		if (oInv.oInventoryItem != null) {
			cat.debug("Inventory Item in Caller Inventory_Main_Struct"+oInv.oInventoryItem+oInv.oInventoryItem.getItem_Id());		
			cat.debug("Inventory Organization in Caller Inventory_Main_Struct"+oInv.oInventoryItem.getOrganization_Code());		
			oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();
		}
		else {
			cat.debug("Inventory Item not found for Caller Inventory_Main_Struct in setItemDetails");		
			// With no inventory item found, the key is set to an empty string, never left as it
			// was.
			oInv.sInventoryItemKey = "";
		}
      
		
		// Control nodes are loaded only when a ship node is required and the request is not
		// against procurement.
		if ( (oInv.bIsShipNodeRequired) && (!oInv.isAgainstProcurement)  )
			oInv.colInvNodeControlNodes = INVFactory.getCache(oEnv).getInventoryNodeControlNodesForItem(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode, oInv.oInventoryOrgItemXref.sItemId, oInv.oInventoryOrgItemXref.sUOM, oInv.oInventoryOrgItemXref.sProductClass);
		

		cat.beginTimer("getItemDetails");
		// The catalog item is always reloaded, except for demand updates that already hold a saved
		// (non-new) item.
		if ( !bForDemandUpdates || oInv.oItem == null || oInv.oItem.isNewRecord() ) {
			oInv.oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv,
				oInv.oInventoryOrgItemXref.sOrganizationCode,
				oInv.oInventoryOrgItemXref.sItemId,
				oInv.oInventoryOrgItemXref.sProductClass,
				oInv.oInventoryOrgItemXref.sUOM);
		}			
		cat.endTimer("getItemDetails");		
		if ( cat.isDebugEnabled() )
			cat.debug("Item is " + oInv.oItem);	
		setTagForSetItemDetails(oEnv, oInv);
		setDatesForSetItemDetails(oEnv, oInv, bForDemandUpdates);
	              
		// A missing cache entry yields an empty list, so colInventoryConsiderations is never null
		// after this.
		oInv.colInventoryConsiderations = (List) ((Optional) YFSInventoryConsiderationsAllJVMCache.accessCache()
			.get(oEnv, "")).or(Collections.emptyList());
	
		stampRulesOnMainStruct(oEnv, oInv, oInv.sOrganizationCode, null, false);		 
	
		setInventoryOrgRelationshipItemDetails(oEnv, oInv, bForDemandUpdates);

		setAdditionalInventoryItems(oEnv, oInv, bForDemandUpdates);

		cat.endTimer("YFSAvailabilityManager:setItemDetails");
	}
	
	protected void setAdditionalInventoryItems(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bForDemandUpdates) {
		List<YFS_Item> listItems = null;
		// A non-null colAdditionalInvItems means the items were already expanded; the list is
		// created here even for demand updates, so later calls return early with it empty.
		if (oInv.colAdditionalInvItems == null) {
			oInv.colAdditionalInvItems = new ArrayList<YFS_INVENTORY_MAIN_STRUCT>();
		}
		else {
			// additional items are already set
			return;
		}
		if (bForDemandUpdates) { 
			// demand updates should not have additional items
			return;
		}
		
		cat.beginTimer("setAdditionalInventoryItems");

	    if ( oInv.oItem != null ){
		  // items related through the configured item XML attribute
		  listItems = getAdditionalItemsForXMLAttribute(oEnv, oInv.sOrganizationCode, oInv.oItem, null);
		  
		  if (listItems != null) {
			  addItemsToAdditionalItemStructCollection(oEnv, listItems, oInv, false);
		  }
		
		  // if the item is a model, the items of the model are added too
		  oInv.elemChildModelFilter = generateModelInputElement(oInv.oItem, oInv.elemChildModelFilter);
		  listItems = getAdditionalItemsForModel(oEnv, oInv.oItem, oInv.elemChildModelFilter);
			
		  if (listItems != null) {
			  addItemsToAdditionalItemStructCollection(oEnv, listItems, oInv, true);
		  }
		}
		else if (cat.isDebugEnabled()) {
		  cat.debug("Item not found in the catalog.");
		}
		
		// The inventory item is inserted only when additional items exist, none was found and
		// availability is not external.
		if (!oInv.bExternalAvailability && oInv.oInventoryItem == null && !oInv.colAdditionalInvItems.isEmpty()) {
		  cat.debug("Inventory item not found, so creating it.");
		  oInv.oInventoryItem = INVFactory.getInstance().getInventoryUpdate(oEnv, oInv.getInvItemOrg()).insertInventoryItem(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode, oInv.oInventoryOrgItemXref.sItemId, oInv.oInventoryOrgItemXref.sUOM, oInv.oInventoryOrgItemXref.sProductClass);
		  oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();
		}
		
		cat.endTimer("setAdditionalInventoryItems");
	}
	
	/**
	 * For a model item, fills in Model, ModelItemUnitOfMeasure and ItemGroupCode="PROD" on the
	 * filter; for any other item the filter is returned untouched.
	 */
	private YFCElement generateModelInputElement(YFS_Item oItem, YFCElement elemFilter) {
		YFCElement elemRet = elemFilter;
		
		//Generate Input for ChildModel Support
		if (YFCCommon.equals(oItem.getIs_Model_Item(), "Y")) {
			cat.debug("Item is a model and creating input filter");
		
			if (elemRet == null){
		 	//only the element is used, as query criteria
			  elemRet = YFCDocument.createDocument("ItemFilter").getDocumentElement();
			}
		
			// When the attribute's XML group is not "Item", it goes on a child element named for
			// the group, which is created if missing.
			if (!YFCCommon.equals("Item", oItem.getXMLGroup("Model")))
			  elemRet.getChildElement(oItem.getXMLGroup("Model"), true).setAttribute("Model", oItem.getItem_Id());
			else
			  elemRet.setAttribute("Model", oItem.getItem_Id());
							
			// A void UOM is sent as a single space rather than being left out.
			String sUom = (YFCCommon.isVoid(oItem.getUom())) ? " " : oItem.getUom();
		
			if (!YFCCommon.equals("Item", oItem.getXMLGroup("ModelItemUnitOfMeasure")))
			  elemRet.getChildElement(oItem.getXMLGroup("ModelItemUnitOfMeasure"), true).setAttribute("ModelItemUnitOfMeasure", sUom);
			else
			  elemRet.setAttribute("ModelItemUnitOfMeasure", sUom);
			
			elemRet.setAttribute("ItemGroupCode", "PROD");
		}
		
		return elemRet;
	}
	  
	/**
	 * List InputXML Example:
	 * 
	 * <Item Model="MODEL1" ModelItemUnitOfMeasure="EA" ItemGroupCode="PROD"/>
	 * 
	 * @param oEnv
	 * @param oItem
	 * @param elemInputFilter
	 * @return List<YFS_Item>
	 */
	public List<YFS_Item> getAdditionalItemsForModel(YFSContext oEnv, YFS_Item oItem, YFCElement elemInputFilter) {
		YFCElement elemFilter = elemInputFilter;
		if (elemFilter == null) {
			elemFilter = generateModelInputElement(oItem , null);
		}
				
		//DenormalizedItem Support for Model
		if (elemFilter != null) {
			// The filter is deep-copied into a new document whose root is renamed to "Item", so
			// the OrganizationCode set below lands on the copy, not on the caller's element.
			YFCDocument   doc      = YFCDocument.createDocument();
			YFCElement    elemItem = doc.importNode(elemFilter, true);
			YFCElement    elemXXX  = doc.createElement("XXX");
			elemItem =  (YFCElement)elemXXX.importNode(elemItem);
		    elemItem =  elemXXX.renameChildElement(elemItem, "Item");
			elemItem = (YFCElement)doc.appendChild(elemItem);
			elemFilter = doc.getDocumentElement();
			
			if (cat.isDebugEnabled()) {
			  cat.debug("Adding additional items based on Item filter: " + elemFilter.getString());
			}
			elemFilter.setAttribute("OrganizationCode", oItem.getOrganization_Code());
			return YCMFactory.getInstance().getItemFactory().getItemListObjects(oEnv, elemFilter, null);
		}
	
		return null;
	}
	
	public List<YFS_Item> getAdditionalItemsForXMLAttribute(YFSContext oEnv, String sInvOrg, YFS_Item oItem, String sXMLAttribute) {
		String sItemAttrForAdditionalItems = sXMLAttribute;
		// Return any related items using rules - if conditions are met
		if (YFCCommon.isVoid(sItemAttrForAdditionalItems)) {
		  YFCDataBuf ruleBuf = new YFCDataBuf();
		  ruleBuf.append("EnterpriseCode", sInvOrg);
		
		  sItemAttrForAdditionalItems = YSCRuleCacheManager.getInstance().getRuleValue(oEnv, ruleBuf, "INVENTORY", "READ_AVAIL_ACROSS_ITEM_XML_ATTR");
		}
		
		// A query runs only when both the attribute name and the item's value for it are non-void;
		// otherwise null is returned.
		if (!YFCCommon.isVoid(sItemAttrForAdditionalItems) && !YFCCommon.isVoid((Object)oItem.getAttrForXMLName(sItemAttrForAdditionalItems))) {
		  cat.debug("Adding additional items based on XMLName: " + sItemAttrForAdditionalItems);
		  
		  YFCElement elem = YFCDocument.createDocument("Item").getDocumentElement();
			if (YFCCommon.isVoid(oItem.getUom())) {
		  		elem.setAttribute("UnitOfMeasure", " ");
			} else {
				elem.setAttribute("UnitOfMeasure", oItem.getUom());
			}
		  elem.setAttribute("OrganizationCode", oItem.getOrganization_Code());
		  elem.setAttribute("GetUnpublishedItems", true);
		  elem.setAttribute("ExcludeItemsInPriceList", false);
		  elem.setAttribute("ExcludeChildItemsOfModelItems", false);
		  elem.setAttribute("IgnoreInvalidItems", false);
		
		  String sXMLGroup = oItem.getXMLGroup(sItemAttrForAdditionalItems);
		  if (!YFCCommon.equals("Item", sXMLGroup))
		    elem.createChild(sXMLGroup).setAttribute(sItemAttrForAdditionalItems, (String)oItem.getAttrForXMLName(sItemAttrForAdditionalItems));
		  else
		    elem.setAttribute(sItemAttrForAdditionalItems, (String)oItem.getAttrForXMLName(sItemAttrForAdditionalItems));
		  
		  return YCMFactory.getInstance().getItemFactory().getItemListObjects(oEnv, elem, null);
		}
	
		return null;
	}
		
	private void addItemsToAdditionalItemStructCollection(YFSContext oEnv, List<YFS_Item> listItem, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bExpandAdditional) { 
		Iterator<YFS_Item> iterItem = listItem.iterator();
		while (iterItem.hasNext()) {
		  YFS_Item oItem = (YFS_Item)iterItem.next();
		  // The starting item is never added as its own additional item.
		  if (!YFCCommon.equals(oItem.getItem_Id(), oInv.oItem.getItem_Id())) {  
			  // don't add the item we start with
			 if (!bExpandAdditional) {
				 // for items found across item attributes, skip the ones controlled at the node passed in
				if (!YFCCommon.isVoid(oInv.sShipNode)) {
					
				  // Only items found through the XML attribute are checked; one that is controlled
				  // at the requested ship node is skipped.
				  List<String> colNodes = INVFactory.getCache(oEnv).getInventoryNodeControlNodesForItem( oEnv, oInv.sOrganizationCode, oItem.getItem_Id(), oItem.getUom(), oItem.getDefault_Product_Class());
				  if (colNodes != null && colNodes.contains(oInv.sShipNode)){
					continue;
				  }
				}
			  }
			  
			  YFS_INVENTORY_MAIN_STRUCT oNewInv = new YFS_INVENTORY_MAIN_STRUCT();
			  oInv.copyStructAttributes(oEnv, oNewInv);
			  oNewInv.sOrganizationCode = oInv.sOrganizationCode;
			  oNewInv.sItemId = oItem.getItem_Id();
			  oNewInv.sUOM = oItem.getUom();
			  oNewInv.sProductClass = oInv.sProductClass; 
			  oNewInv.oItem = oItem;
			  if (!bExpandAdditional) {
				  // An empty list marks the new struct as already expanded, so setItemDetails does
				  // not look for its own additional items; model children leave it null and are
				  // expanded in turn.
				  oNewInv.colAdditionalInvItems = new ArrayList<YFS_INVENTORY_MAIN_STRUCT>();
			  }
			  setItemDetails(oEnv, oNewInv);
			  
			  oInv.colAdditionalInvItems.add(oNewInv);
			}
		}
	}
	  
	  protected void setInventoryOrgRelationshipItemDetails(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bForDemandUpdates) {
	    // A non-empty list means the participating org structs were already filled, so nothing is
	    // rebuilt.
	    if (oInv.consumableInventoryStructList.size() > 0) {
	    	//structs of the participating orgs are already populated
		    return;
		}
	    // oOrganization must be set; its inventory organization code selects the relationships.
	    String  inventoryOrganizationCode  = oInv.oOrganization.getInventory_Organization_Code();	
	    oInv.mOrgCode =oInv.oOrganization.getInventory_Organization_Code();
	    oInv.mEntCode = oInv.sEnterpriseCode;
	    YFS_Inventory_Org_Relationship inventoryOrgRelationship = YFS_Inventory_Org_Relationship.newInstance();
	    List orgRelationshipList = inventoryOrgRelationship.getInventoryOrganizationRelationships(oEnv,inventoryOrganizationCode);
	    List allParticipatingInventoryOrgs = getAllParticipatingOrgs(orgRelationshipList);
	    Map itemOrgRelationMap = YCMFactory.getInstance().getItemFactory().getItemsForInventoryOrganizations(oEnv,inventoryOrganizationCode,allParticipatingInventoryOrgs,oInv.sItemId,oInv.sUOM);
	    Map invOrgNoOfRelationMap = getNoOfRelationsForInvOrgs(orgRelationshipList);
	    Map vendorsParticipatingWithManyEnterprisesMap = new HashMap();
	    Iterator iter = orgRelationshipList.iterator(); 
	    boolean isFirstElement = true; 
	    YFS_INVENTORY_MAIN_STRUCT oFirstInv = null;
	    while (iter.hasNext()) {
	        YSCInventoryOrgRelationshipStruct oRelStruct = (YSCInventoryOrgRelationshipStruct) iter.next();
	        // A relationship that includes the requesting inventory org reuses oInv; for any other
	        // relationship a new struct is built for its consuming org.
	        if ( oRelStruct.sConsumingInventoryOrg.equals(oInv.oOrganization.getInventory_Organization_Code()) || 
	        		oRelStruct.consumableOrgList.contains(oInv.oOrganization.getInventory_Organization_Code())  ) {
	        	//construct all data structures for parts participating in consumable relationship
	        	setConsumableAndConsumingStructsInMainStruct(oEnv, oInv, oRelStruct, invOrgNoOfRelationMap, itemOrgRelationMap,vendorsParticipatingWithManyEnterprisesMap, bForDemandUpdates);
	        }
	        else {
		        YFS_INVENTORY_MAIN_STRUCT oNewInv = new YFS_INVENTORY_MAIN_STRUCT();
		        oNewInv.sOrganizationCode = oRelStruct.sConsumingInventoryOrg;		        
		        // The item comes from the map keyed by inventory org and may be null when that org
		        // has no matching item.
		        YFS_Item oItem = (YFS_Item) itemOrgRelationMap.get(oNewInv.sOrganizationCode);
		        stampItemOnNewInventoryStruct(oInv,oNewInv,oItem);
		        stampStructAttributes(oEnv, oNewInv,oInv);
		        oInv.copyStructAttributes(oEnv, oNewInv);	
		        setDatesForSetItemDetails(oEnv,oNewInv, bForDemandUpdates);
		        stampRulesOnMainStruct(oEnv, oNewInv, oNewInv.sOrganizationCode, oNewInv.oInventoryItem, false);
		        setConsumableAndConsumingStructsInMainStruct(oEnv, oNewInv, oRelStruct,invOrgNoOfRelationMap, itemOrgRelationMap,vendorsParticipatingWithManyEnterprisesMap, bForDemandUpdates);
	        }
	        // The first relationship with a struct becomes the reference, and each later one is
	        // checked against it.
	        if (!isFirstElement) {
	        	if (!(YFCCommon.isVoid(oRelStruct.oInv)) && ! (YFCCommon.isVoid(oFirstInv)) ) {
	        		validateEnterpriseRules(oFirstInv,oRelStruct.oInv);
	        	}
	        }
	        else if (!(YFCCommon.isVoid(oRelStruct.oInv)))
	        {
	        	oFirstInv = oRelStruct.oInv;
	        	isFirstElement = false;
	        }
	    }
	    // The full list is kept on the struct; getATP reads it back for debug output.
	    oInv.relationMappingListOfStructs = orgRelationshipList;
	  }
	  /**
	   * Returns each consuming org followed by its consumable orgs; an org in several
	   * relationships is listed more than once.
	   */
	  private List getAllParticipatingOrgs(List orgRelationshipList) {
	    List inventoryOrgs = new ArrayList();
	    
	    for (int i =0;  i < orgRelationshipList.size(); i++) {
	        YSCInventoryOrgRelationshipStruct tempStruct = (YSCInventoryOrgRelationshipStruct) orgRelationshipList.get(i);
	        inventoryOrgs.add(tempStruct.sConsumingInventoryOrg);
	        List tempConsumableList = tempStruct.consumableOrgList;
	        for (int j = 0; j < tempConsumableList.size(); j++) {
	            String cosumableOrg = (String) tempConsumableList.get(j);
	            inventoryOrgs.add(cosumableOrg);
	        }
	    }
	    return inventoryOrgs;
	  }

} // YFSAvailabilityManagerImpl
