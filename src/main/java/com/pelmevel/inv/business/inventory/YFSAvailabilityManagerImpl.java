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
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.shared.dbclasses.YFS_IBA_TriggerDBHome;
import com.pelmevel.shared.dbi.YFS_Atp_Rules;
import com.pelmevel.shared.dbi.YFS_IBA_Trigger;
import com.pelmevel.shared.dbi.YFS_Inventory_Considerations;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import java.util.HashSet;
import org.omg.CORBA.StringHolder;
import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.yfc.dblayer.YFCDBException;
import java.util.Collection;
import java.util.Set;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item_Ship_Node;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.YFSInventoryMatchStruct;
import java.util.Comparator;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.omp.YFSAllocateItemShipNode;
import com.pelmevel.shared.dbi.YFS_Allocation_Rule;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.yfs.japi.ue.INVGetSupplyCorrectionsUE;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.yfs.japi.ue.INVGetExternalSupplyUE;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbi.YFS_Inv_Node_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Item_Node_Defn;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.inv.YFSSegmentType;
import com.pelmevel.shared.inv.YFS_INVENTORY_DATE_STRUCT;
import com.pelmevel.inv.core.jvmcache.entity.inventory.considerations.YFSInventoryDemandTypeAllJVMCache;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TypeDBHome;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Addnl;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfs.core.YFSEntityDBHome;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import java.sql.ResultSet;
import java.sql.Statement;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.ycp.common.YCPConfigurationManager;
import com.pelmevel.ycp.common.YCPOrgConfiguration;
import com.pelmevel.shared.dbi.YFS_Common_Code;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Addnl;
import com.pelmevel.inv.business.YFS_INVENTORY_CALCULATOR;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Order_Kit_Line;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.util.YFCErrorDetails;
import com.pelmevel.yfs.japi.ue.INVGetDemandCorrectionsUE;
import com.pelmevel.shared.inv.INVDetermineActualInventoryItemInputStruct;
import com.pelmevel.yfs.japi.ue.INVDetermineActualInventoryItemUE;
import com.pelmevel.inv.core.INVItemNodeVelocityCacheImpl;
import com.pelmevel.shared.dbclasses.INV_Inventory_Item_LockDBHome;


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
			YFCElement    elemWrapper  = doc.createElement("XXX");
			elemItem =  (YFCElement)elemWrapper.importNode(elemItem);
		    elemItem =  elemWrapper.renameChildElement(elemItem, "Item");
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

	
	/**
	 * The new struct's item is always replaced by oItem; when oItem is void, the item id and UOM
	 * are carried over from oInv instead.
	 */
	private void stampItemOnNewInventoryStruct(YFS_INVENTORY_MAIN_STRUCT oInv,
			YFS_INVENTORY_MAIN_STRUCT oNewInv, YFS_Item oItem) {
		if (!YFCCommon.isVoid(oItem)) {
			oNewInv.oItem = oItem;
			oNewInv.sItemId = oItem.getItem_Id();
			oNewInv.sUOM = oItem.getUom();
		} else {
			oNewInv.oItem = oItem;
			oNewInv.sItemId = oInv.sItemId;
			oNewInv.sUOM = oInv.sUOM;
		}
	}
	
	/**
	 * Counts how many relationship structs list each consumable organization. Example: relations
	 * [V1, V2] and [V1] give V1=2, V2=1. An organization listed twice in one list counts twice.
	 * Every consumableOrgList must be non-null here.
	 */
	public Map getNoOfRelationsForInvOrgs (List orgRelationshipList){
		
		cat
		.beginTimer("AvailManagerImpl:getNoOfRelationsForInvOrgs");
		
		Map invOrgNoOfRelationMap = new HashMap();
		Iterator i=orgRelationshipList.iterator();
		while(i.hasNext()){
			
			YSCInventoryOrgRelationshipStruct oRelStruct = (YSCInventoryOrgRelationshipStruct)i.next();
			
			List consumableOrgList = oRelStruct.consumableOrgList;

			for( int index = 0 ; index < consumableOrgList.size(); index ++ ){
				
				if(invOrgNoOfRelationMap.containsKey(consumableOrgList.get(index))){
					
					int j = ((Integer)invOrgNoOfRelationMap.get(consumableOrgList.get(index))).intValue();
					j++ ;
					invOrgNoOfRelationMap.put(consumableOrgList.get(index),new Integer(j));
				}else{
					invOrgNoOfRelationMap.put(consumableOrgList.get(index),new Integer(1));
				}
			}
		}
		cat.endTimer("AvailManagerImpl:getNoOfRelationsForInvOrgs");
		return invOrgNoOfRelationMap;
	}
	
	/**
	 * Every struct must agree with the first one on IBA use, future supply of control nodes, ATP
	 * rule, both safety factor maps and distribution rule; any mismatch throws INV80_042 with both
	 * values. Map, rule and distribution checks are skipped when either side is void.
	 */
	private void validateEnterpriseRules(YFS_INVENTORY_MAIN_STRUCT oFirstInv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {

		YFCException ex = null ;
		
		if(oInv.bUseIBARule != oFirstInv.bUseIBARule)
		{
			ex = new YFCException("INV80_042");
			ex.setAttribute("Organization",
					oFirstInv.sOrganizationCode);
			ex.setAttribute("FromOrganizationCode",oInv.sOrganizationCode);
			ex.setAttribute("Use IBA Rule for " + oFirstInv.sOrganizationCode,
					oFirstInv.bUseIBARule ? "YES" : "NO" );
			ex.setAttribute("Use IBA Rule for " + oInv.sOrganizationCode , 
					oInv.bUseIBARule ? "YES" : "NO");
			throw ex;
		}
		
		if(oInv.bUseFutureSupplyOfInvControlNode != oFirstInv.bUseFutureSupplyOfInvControlNode)
		{
			ex = new YFCException("INV80_042");
			ex.setAttribute("Organization",
					oFirstInv.sOrganizationCode);
			ex.setAttribute("FromOrganizationCode",oInv.sOrganizationCode);
			ex.setAttribute("Use Future Supply Of Inventory Control Nodes for " + oFirstInv.sOrganizationCode,
					oFirstInv.bUseFutureSupplyOfInvControlNode ? "YES" : "NO" );
			ex.setAttribute("Use Future Supply Of Inventory Control Nodes for " + oInv.sOrganizationCode , 
					oInv.bUseFutureSupplyOfInvControlNode ? "YES" : "NO");
			throw ex;
		}
		
		if(!YFCCommon.isVoid(oInv.oAtpRule) && !YFCCommon.isVoid(oFirstInv.oAtpRule)){
			
			// This equals returns the names of the differing ATP rule attributes, not a boolean;
			// an empty or void list means the rules match.
			List unequalAttrs = oInv.oAtpRule.equals(oFirstInv.oAtpRule);
			
			if(!YFCCommon.isVoid(unequalAttrs) && unequalAttrs.size()>0){
				ex = new YFCException("INV80_042");
				ex.setAttribute("Organization",
						oFirstInv.sOrganizationCode);
				ex.setAttribute("FromOrganizationCode",oInv.sOrganizationCode);
				ex.setAttribute("ATPRule", oFirstInv.oAtpRule.getAtp_Rule_Name());
				ex.setAttribute("FromATPRule" , oInv.oAtpRule.getAtp_Rule_Name());
				for(int i = 0 ; i < unequalAttrs.size() ; i ++){
					ex.setAttribute( (String)unequalAttrs.get(i), oFirstInv.oAtpRule.getAttrForXMLName
							(unequalAttrs.get(i).toString()).toString() );
					ex.setAttribute("From " + (String)unequalAttrs.get(i), oInv.oAtpRule.getAttrForXMLName
							(unequalAttrs.get(i).toString()).toString());	
				}
				throw ex;
			}
		}
		
		if(!YFCCommon.isVoid(oInv.mFutureSupplyTypeSafetyFactorPct) &&
				!YFCCommon.isVoid(oFirstInv.mFutureSupplyTypeSafetyFactorPct) &&
				!oInv.mFutureSupplyTypeSafetyFactorPct.equals(oFirstInv.mFutureSupplyTypeSafetyFactorPct)){
			ex = new YFCException("INV80_042");
			ex.setAttribute("Organization",
					oFirstInv.sOrganizationCode);
			ex.setAttribute("FromOrganizationCode",oInv.sOrganizationCode);
			ex.setAttribute("FutureSupplyTypeSafetyFactor:"+ oFirstInv.sOrganizationCode,
					oFirstInv.mFutureSupplyTypeSafetyFactorPct.toString());
			ex.setAttribute("FutureSupplyTypeSafetyFactor:" +oInv.sOrganizationCode , 
					oInv.mFutureSupplyTypeSafetyFactorPct.toString());
			
			throw ex;
		}
		
		if(!YFCCommon.isVoid(oInv.mOnhandSupplyTypeSafetyFactorPct) &&
				!YFCCommon.isVoid(oFirstInv.mOnhandSupplyTypeSafetyFactorPct) &&
				!oInv.mOnhandSupplyTypeSafetyFactorPct.equals(oFirstInv.mOnhandSupplyTypeSafetyFactorPct)){
			ex = new YFCException("INV80_042");
			ex.setAttribute("Organization",
					oFirstInv.sOrganizationCode);
			ex.setAttribute("FromOrganizationCode",oInv.sOrganizationCode);
			ex.setAttribute("OnhandSupplyTypeSafetyFactor:"+ oFirstInv.sOrganizationCode,
					oFirstInv.mOnhandSupplyTypeSafetyFactorPct.toString());
			ex.setAttribute("OnhandSupplyTypeSafetyFactor:" +oInv.sOrganizationCode , 
					oInv.mOnhandSupplyTypeSafetyFactorPct.toString());
			
			throw ex;
		}
		
		if(!YFCCommon.isVoid(oInv.sDistributionRuleId) && !YFCCommon.isVoid(oFirstInv.sDistributionRuleId)
				&& !oInv.sDistributionRuleId.equals(oFirstInv.sDistributionRuleId)){
			ex = new YFCException("INV80_042");
			ex.setAttribute("Organization",
					oFirstInv.sOrganizationCode);
			ex.setAttribute("FromOrganizationCode",oInv.sOrganizationCode);
			ex.setAttribute("Distribution Rule for "+oFirstInv.sOrganizationCode,
					oFirstInv.sDistributionRuleId);
			ex.setAttribute("Distribution Rule for "+oInv.sOrganizationCode,
					oInv.sDistributionRuleId);
			throw ex;
		}

	}
	

	
	private void setConsumableAndConsumingStructsInMainStruct(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv,YSCInventoryOrgRelationshipStruct oRelStruct,Map invOrgNoOfRelationMap,
			Map itemOrgRelationMap,Map vendorsParticipatingWithManyEnterprisesMap,boolean bForOrderCreation) {

		List consumableInventoryOrgs = new ArrayList();
		String inventoryOrganizationCode = oInv.oOrganization.getInventory_Organization_Code();
		String consumingInventoryOrg = oRelStruct.sConsumingInventoryOrg;
		
		// A null consumable list is treated as empty.
		if( oRelStruct.consumableOrgList!=null){
			consumableInventoryOrgs = oRelStruct.consumableOrgList;
		}

		// Either this struct's own inventory organization is the consuming one and it becomes its
		// own consuming struct, or it is a consumable and a clone is built for the consuming
		// organization. If neither applies, nothing is linked.
		if(inventoryOrganizationCode.equals(consumingInventoryOrg)){
			
			oInv.consumingInventoryStruct = oInv;

			oRelStruct.oInv = oInv;
			
			populateConsumableStructListInMainStruct(oEnv, oInv,consumableInventoryOrgs, oRelStruct.oInv,
					itemOrgRelationMap, invOrgNoOfRelationMap, vendorsParticipatingWithManyEnterprisesMap);
		}
		else if (consumableInventoryOrgs
				.contains(inventoryOrganizationCode)){
			
			YFS_INVENTORY_MAIN_STRUCT clonedConsumingObject = new YFS_INVENTORY_MAIN_STRUCT();
			
			clonedConsumingObject.sOrganizationCode = consumingInventoryOrg;
			
			YFS_Item oItem = (YFS_Item)itemOrgRelationMap.get(consumingInventoryOrg);
			
			stampItemOnNewInventoryStruct(oInv,clonedConsumingObject,oItem);
			
			// This sets oInventoryItem, so it must run before the check below.
			stampStructAttributes(oEnv, clonedConsumingObject, oInv);
			
			// Without an inventory item for the consuming organization, the clone is discarded and
			// oInv gets no consuming struct.
			if(!YFCCommon.isVoid(clonedConsumingObject.oInventoryItem)){
				
				oInv.copyStructAttributes(oEnv,clonedConsumingObject);
				
				setDatesForSetItemDetails(oEnv, clonedConsumingObject,bForOrderCreation);

				// Passing true makes the IBA node lookup use the clone's inventory item rather
				// than oInv's.
				stampRulesOnMainStruct(oEnv,clonedConsumingObject,
						consumingInventoryOrg,clonedConsumingObject.oInventoryItem,true);

				oInv.consumingInventoryStruct = clonedConsumingObject;
				
				oRelStruct.oInv=clonedConsumingObject;

				populateConsumableStructListInMainStruct(oEnv, oInv,
						consumableInventoryOrgs, oRelStruct.oInv, itemOrgRelationMap,
						invOrgNoOfRelationMap, vendorsParticipatingWithManyEnterprisesMap);
			}
		}
	}

	private void populateConsumableStructListInMainStruct(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, List consumableInventoryOrgs,
			YFS_INVENTORY_MAIN_STRUCT consumingStruct, Map itemOrgRelationMap,
			Map invOrgNoOfRelationMap, Map vendorsParticipatingWithManyEnterprisesMap) {
		
		for(int i=0;i< consumableInventoryOrgs.size();i++){

			if(YFCObject.equals( (String) consumableInventoryOrgs.get(i),oInv.oInventoryOrganization.
					getOrganization_Code())){

				// The count must come from getNoOfRelationsForInvOrgs over the same relationship
				// list; if this organization is missing from that map, the comparison below
				// unboxes null and throws.
				oInv.noOfInvOrgRelationships = (Integer)invOrgNoOfRelationMap.get(consumableInventoryOrgs.get(i));
				
				cat.debug(oInv.sOrganizationCode+" is participating with "+oInv.noOfInvOrgRelationships+" Enterprises");

				// an organization shared by several enterprises is represented by one struct
				if(oInv.noOfInvOrgRelationships > 1 &&
					vendorsParticipatingWithManyEnterprisesMap.keySet().contains(consumableInventoryOrgs.get(i))){
				
					oInv.consumableInventoryStructList.add(vendorsParticipatingWithManyEnterprisesMap.
							get(consumableInventoryOrgs.get(i)));
					
					consumingStruct.consumableInventoryStructList.add(vendorsParticipatingWithManyEnterprisesMap.
							get(consumableInventoryOrgs.get(i)));
					
				}
				else if(oInv.noOfInvOrgRelationships > 1 ){ 
				
					vendorsParticipatingWithManyEnterprisesMap.
						put(consumableInventoryOrgs.get(i), oInv);
					
					oInv.consumableInventoryStructList.add(vendorsParticipatingWithManyEnterprisesMap.
							get(consumableInventoryOrgs.get(i)));
					
					consumingStruct.consumableInventoryStructList.add(vendorsParticipatingWithManyEnterprisesMap.
							get(consumableInventoryOrgs.get(i)));
				}
				else{

					oInv.consumableInventoryStructList.add(oInv);

					consumingStruct.consumableInventoryStructList.add(oInv);
				}
				
				// Organization and enterprise codes reach the consuming struct only when set, so
				// earlier values are not overwritten with null.
				if(oInv.mOrgCode != null){
					consumingStruct.mOrgCode = oInv.mOrgCode;
				}
				
				if(oInv.mEntCode != null){
					consumingStruct.mEntCode = oInv.mEntCode;
				}
				
			}else{
					
					
				YFS_INVENTORY_MAIN_STRUCT clonedConsumableObject = new YFS_INVENTORY_MAIN_STRUCT();

				clonedConsumableObject.sOrganizationCode = (String)consumableInventoryOrgs.get(i);
				
				YFS_Item item = (YFS_Item)itemOrgRelationMap.get(consumableInventoryOrgs.get(i));
				
				stampItemOnNewInventoryStruct(oInv,clonedConsumableObject,item);

				consumingStruct.copyStructAttributes(oEnv,clonedConsumableObject);
				
				stampStructAttributes(oEnv, clonedConsumableObject, consumingStruct);

				// The clone takes the consuming struct's ATP rule, so the ATP comparison never
				// finds a difference between them.
				clonedConsumableObject.oAtpRule = consumingStruct.oAtpRule;

				clonedConsumableObject.sProductClass = oInv.sProductClass;

				clonedConsumableObject.noOfInvOrgRelationships = (Integer)invOrgNoOfRelationMap.get(consumableInventoryOrgs.get(i));
					
				// Control nodes are looked up with the item, UOM and product class from oInv's
				// inventory organization cross reference, not from the clone's own item.
				clonedConsumableObject.colInvNodeControlNodes =
					INVFactory.getCache(oEnv).getInventoryNodeControlNodesForItem(oEnv, 
							clonedConsumableObject.sOrganizationCode, 
							oInv.oInventoryOrgItemXref.sItemId, oInv.oInventoryOrgItemXref.sUOM,
							oInv.oInventoryOrgItemXref.sProductClass);

				cat.debug(clonedConsumableObject.sOrganizationCode+" is participating with "+clonedConsumableObject.noOfInvOrgRelationships+" Enterprises");
				
				// The same sharing rule as above, applied to a clone: a clone is registered only
				// if no struct exists yet for this organization, otherwise the existing one is
				// linked and the clone is dropped.
				if(clonedConsumableObject.noOfInvOrgRelationships > 1 &&
					vendorsParticipatingWithManyEnterprisesMap.keySet().contains(consumableInventoryOrgs.get(i))){
			
					consumingStruct.consumableInventoryStructList.add(vendorsParticipatingWithManyEnterprisesMap.
							get(consumableInventoryOrgs.get(i)));
					
				}
				else if(clonedConsumableObject.noOfInvOrgRelationships > 1 ){ 
			
					vendorsParticipatingWithManyEnterprisesMap.
						put(consumableInventoryOrgs.get(i),clonedConsumableObject );
					
					consumingStruct.consumableInventoryStructList.add(vendorsParticipatingWithManyEnterprisesMap.
							get(consumableInventoryOrgs.get(i)));
				}
				else{
				
					consumingStruct.consumableInventoryStructList.add(clonedConsumableObject);

				}
			}
		}
		// The consuming struct always ends its own consumable list and points to itself, so a
		// caller walking the list also covers the consuming organization.
		consumingStruct.consumableInventoryStructList.add(consumingStruct);

		consumingStruct.consumingInventoryStruct = consumingStruct;
	}

	private void stampRulesOnMainStruct(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
			String sOrganization,YFS_Inventory_Item oInvItem, boolean areRulesStampedFromConsumingOrganization) {
		
		YFS_Organization oOrganization = YCPFactory.getInstance().getOrganization(oEnv,sOrganization);
		
		YFS_Organization oEnterprise = null;
		
		// Without an enterprise code, the organization's primary enterprise is used and kept on
		// the struct.
		if(YFCUtils.isVoid(oInv.sEnterpriseCode)) oInv.sEnterpriseCode = oOrganization.getPrimary_Enterprise_Key();
		oEnterprise = YCPFactory.getInstance().getOrganization(oEnv, oInv.sEnterpriseCode);
		
		if (cat.isDebugEnabled()) {
			cat.debug("Debug for DefaultDistributionGroup in stampRulesForMainStruct ");
			
			cat.debug("DistributionRuleId  "+oInv.sDistributionRuleId );
			cat.debug("bAcrossAllDistributionRule  "+oInv.bAcrossAllDistributionRule );
			cat.debug("oEnterprise.getIs_Sourcing_Kept()  "+oEnterprise.getIs_Sourcing_Kept() );
			cat.debug("sEnterpriseCode  "+oInv.sEnterpriseCode );
		}
		
		if ((YFCUtils.isVoid(oInv.sDistributionRuleId) && !oInv.bAcrossAllDistributionRule)
				&& "Y".equalsIgnoreCase(oEnterprise.getIs_Sourcing_Kept()) ) {
			//no distribution rule given, not across all distribution rules and sourcing kept: use the enterprise default
			oInv.sDistributionRuleId = oEnterprise.getDefault_Distribution_Rule_Id();
		}
		
		// Rules of the inventory organization
		YFCDataBuf ruleBuf = new YFCDataBuf();
		// These rules are read under the inventory organization code, while USE_IBA below is read
		// under the struct's own organization code.
		ruleBuf.append("EnterpriseCode", oOrganization.getInventory_Organization_Code());
		oInv.bMatchEarliestETASupply = YFCCommon.equals("Y", YFSRuleManager.getSystemRules(oEnv, ruleBuf, "INVENTORY", "OPTIMIZE_SUPPLY_BASED_ON_EARLIEST_ETA" ));
		
		oInv.bMatchNearestETASupplyForIBA = YFCCommon.equals("Y", YFSRuleManager.getSystemRules(oEnv, ruleBuf, "ORDER", "OPTIMIZE_SUPPLY_SELECT_TO_MAXIMIZE_AVAIL" ));
		
		oInv.bUseEnhancedSegmentBasedAllocation = YFCCommon.equals("Y", YFSRuleManager.getSystemRules(oEnv, ruleBuf, "INVENTORY", "ENABLE_SEGMENT_BASED_ALLOCATION" ));
		
		String sUseFutureSupplyOfInvControlNode = YSCRuleCacheManager.getInstance().getRuleValue(oEnv, ruleBuf, "INVENTORY", 
				"USE_FUTURE_SUPPLY_OF_INVENTORY_CONTROL_NODE" );
		
		// This only ever turns the flag on; a value already set to true is never cleared.
		if(YFCCommon.equals(sUseFutureSupplyOfInvControlNode, "Y"))
			oInv.bUseFutureSupplyOfInvControlNode = true;
		
		// Getting the rules for Future Safety Factor Settings.
		if(oInv.bApplyFutureSafetyFactor && oInv.mFutureSupplyTypeSafetyFactorPct == null)
			oInv.mFutureSupplyTypeSafetyFactorPct = YFSRuleManager.getSupplyTypeSafetyFactorPercentageMap(oEnv, ruleBuf ,true);
		
		// Getting the rules for Onhand Safety Factor Settings.
		if(oInv.bApplyOnhandSafetyFactor && oInv.mOnhandSupplyTypeSafetyFactorPct == null)
			oInv.mOnhandSupplyTypeSafetyFactorPct = YFSRuleManager.getSupplyTypeSafetyFactorPercentageMap(oEnv, ruleBuf ,false);

		YFCDataBuf oDataBuf = new YFCDataBuf();
		oDataBuf.append("EnterpriseCode",oInv.sOrganizationCode);
		
		String sUseIBA = YSCRuleCacheManager.getInstance().getRuleValue(oEnv,oDataBuf,
				"INSTALLATION", "USE_IBA");
		
		cat.debug("UseIBA="+sUseIBA);
				
		if(YFCCommon.equals(sUseIBA, "Y")){
			
			// Both branches set the IBA flag; they differ only in which inventory item supplies
			// the required nodes.
			if(!areRulesStampedFromConsumingOrganization){
				oInv.bUseIBARule = true;
				if(!oInv.bReadAvailForIBA)
				{
					cat.debug("ReadAvailForIBA=N");
					populateIBARequiredNodesForItem(oEnv, oInv, oInv.oInventoryItem);
				}

			}else{
				oInv.bUseIBARule = true;
				if(!oInv.bReadAvailForIBA)
				{
					cat.debug("ReadAvailForIBA=N");
					populateIBARequiredNodesForItem(oEnv, oInv, oInvItem);
				}
			}
		}
	}
	
	private void stampStructAttributes(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT clonedStruct,
			YFS_INVENTORY_MAIN_STRUCT original) {

		clonedStruct.sProductClass = original.sProductClass;

		// The clone's item organization is its own organization code; product class and item
		// organization are set before the inventory item lookup.
		clonedStruct.sItemOrganizationCode = clonedStruct.sOrganizationCode;

		clonedStruct.oInventoryItem = getInventoryItem(oEnv, clonedStruct);

		if(!YFCCommon.isVoid(clonedStruct.oOrganization)){
			clonedStruct.sEnterpriseCode = clonedStruct.oOrganization.
				getPrimary_Enterprise_Key();
		}
		
		if(clonedStruct.oInventoryItem !=null){
			clonedStruct.sInventoryItemKey = clonedStruct.oInventoryItem.
				getInventory_Item_Key();
		}else{
			// The key is never left null; an empty string marks a missing inventory item.
			clonedStruct.sInventoryItemKey = "";
	 	}
	}

	//IBA related code

    private void populateIBARequiredNodesForItem(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Item oInvItem) {
        // Without an inventory item the IBA node set is left untouched.
        if(oInv.oInventoryItem == null)
            return;
        PLTQueryBuilder bldr = getIBATriggerListWC(oInvItem.getOrganization_Code(), oInvItem.getItem_Id(), oInvItem.getUom(), oInvItem.getProduct_Class());
        queryAndSetIBARequiredNodes(oEnv, oInv,bldr);
    }

    protected void queryAndSetIBARequiredNodes(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, PLTQueryBuilder bldr) {
        // Integer.MAX_VALUE reads every matching trigger with no row cap.
        List colTriggers = YFS_IBA_TriggerDBHome.getInstance().listWithWhere(oEnv, bldr, Integer.MAX_VALUE);
        // The set is replaced only when triggers exist; with none, colIBARequiredNodesForItem
        // keeps its previous value.
        if(colTriggers.size() > 0) {
            oInv.colIBARequiredNodesForItem = new HashSet();
            for (Iterator i = colTriggers.iterator(); i.hasNext();) {
                YFS_IBA_Trigger oTrigger = (YFS_IBA_Trigger)i.next();
                oInv.colIBARequiredNodesForItem.add(oTrigger.getNode_Key());
            }
        }
    }

    protected PLTQueryBuilder getIBATriggerListWC(String orgCode, String itemId, String uom, String pc){
        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_IBA_TriggerDBHome.getInstance());
        qBldr.appendString("ORGANIZATION_CODE", "=", orgCode);
            qBldr.appendAND().appendString("ITEM_ID", "=", itemId);
            qBldr.appendAND().appendString("UOM", "=", uom);
            qBldr.appendAND().appendString("PRODUCT_CLASS", "=", pc);
            // Only triggers flagged IBA_REQUIRED count.
            qBldr.append(" AND IBA_REQUIRED = 'Y' ");
        return qBldr;
    }


	// Tag Related Code

	/**
	 * **
	 * Fetches tag number. oTagFilterCriteria has criteria inputs. oTag has the
	 * corresponding tag elements fetched from the DB based on criteria or tagno
	 */

	private void setTagForSetItemDetails(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
			    
            
		// Tag lookup runs only for items whose tag control flag is "S" or "Y".
		if (oInv.oItem != null && (YFCCommon.equals(oInv.oItem.getTag_Control_Flag(), "S")
				|| YFCCommon.equals(oInv.oItem.getTag_Control_Flag(), "Y"))) {
		    
			// An explicit tag number takes precedence; the criteria's tag number is used only when
			// none is given.
			if (YFCCommon.isVoid(oInv.sTagNumber) && oInv.oTagFilterCriteria!= null) {
				oInv.sTagNumber = oInv.oTagFilterCriteria.getTag_Number();
			}
			if (!YFCUtils.isVoid(oInv.sTagNumber) && oInv.oInventoryItem != null) {

				oInv.oTag = INVFactory.getInstance()
						.getInventoryUpdate(oEnv, oInv.getInvItemOrg())
						.getTagRecordFromTagNo(oEnv, oInv.sTagNumber,
								oInv.oInventoryItem.getInventory_Item_Key());
				// "NO_TAG_FOUND" rather than null tells a tag lookup that found nothing apart from
				// one never attempted.
				if(oInv.oTag != null)
				    oInv.sInventoryTagKey = oInv.oTag.getInventory_Tag_Key();
				else
                    oInv.sInventoryTagKey = "NO_TAG_FOUND";
			} else if (oInv.oTagFilterCriteria != null && oInv.oInventoryItem!= null) {
				// Fetch Tag record based on the criteria
				oInv.oTag = INVFactory.getInstance()
						.getInventoryUpdate(oEnv, oInv.getInvItemOrg())
						.getTagRecordFromCriteria(oEnv, oInv.oTagFilterCriteria, oInv.oItem,
								oInv.oInventoryItem.getInventory_Item_Key());
				if(oInv.oTag != null)
				    oInv.sInventoryTagKey = oInv.oTag.getInventory_Tag_Key();
				else
                    oInv.sInventoryTagKey = "NO_TAG_FOUND";

			}
		}
	}
	
	

	// Date Related Code

	protected void validateATPRuleID(String sATPRuleID,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		if (YFCCommon.isVoid(sATPRuleID)
				&& YFCCommon.equals(oInv.oOrganization
						.getInventory_Published(), "Y")
                        && !oInv.bExternalAvailability){
			// The error carries the organization code so the organization missing an ATP rule can
			// be identified.
			YFCException ex = new YFCException("INV10033");
			ex.setAttribute("OrganizationCode", oInv.oOrganization
					.getOrganization_Code());
			throw ex;
		}
	}

    /**
	 * Sets lead time, ATP rule, allocation date, today's date and the demand
	 * end date. The advance notification time used is the greater of the
	 * item's and the ATP rule's.
	 * 
	 * oInv.iAllocationLeadTime = iLeadTime ; //Lead time for allocation
	 * oInv.tToday = currentDate
	 */
	
	private void setDatesForSetItemDetails(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, boolean bForDemandUpdates) {
		YFCDataBuf ruleBuf = new YFCDataBuf();
		ruleBuf.append("EnterpriseCode", oInv.oOrganization.getInventory_Organization_Code());
	
		// Read the lead time from item and make sure that its non negative
		// iLeadTime =-1 for testing later while getting from system rule
		oInv.iLeadTime = -1;
		String sATPRuleID = "";
		if (oInv.oItem != null && !YFCUtils.isVoid(oInv.oItem.getItem_Id())) {
			oInv.iLeadTime = (oInv.oItem.getLead_Time() != null) ? oInv.oItem
					.getLead_Time().intValue() : 0;
			sATPRuleID = oInv.oItem.getAtp_Rule();
		}

		// If it is not populated from above get it from system rule
		if (oInv.iLeadTime < 0) {
			StringHolder sValue = new StringHolder() ;
            YFSRuleManager.getSystemRules(oEnv, ruleBuf, "INVENTORY",
					"LEAD_TIME", sValue);
            oInv.iLeadTime = (int) YFCUtils.longfromString(sValue.value);
		}
		// rfind ATP only if organization is a published organization
		if (YFCUtils.isVoid(sATPRuleID)
				&& YFCCommon.equals(oInv.oOrganization
						.getInventory_Published(), "Y")) {
			StringHolder sValue = new StringHolder() ;
			YFSRuleManager.getSystemRules(oEnv, ruleBuf, "INVENTORY",
					"ATP_RULE", sValue);
			sATPRuleID = sValue.value;
		}
		// Checked only after the system ATP_RULE fallback. It throws only if the rule is still
		// void, the organization publishes inventory and availability is not external.
		validateATPRuleID(sATPRuleID, oInv);

		// Determine ATP rule
		oInv.oAtpRule = YFS_Atp_Rules.newInstance(oEnv);
		if (!YFCCommon.isVoid(sATPRuleID)) {
				oInv.oAtpRule = YFSRuleManager.getATPRules(oEnv, ruleBuf,
						sATPRuleID);
		}
		double dMaxAdvanceNotificationTime = 0;
		double dItemAdvanceNotificationTime = 0;
		if (oInv.oItem != null
				&& oInv.oItem.getAdvance_Notification_Time() != null)
			dItemAdvanceNotificationTime = oInv.oItem
					.getAdvance_Notification_Time().doubleValue();

		// The larger of the rule's and the item's advance notification time wins. For example,
		// rule 2 and item 3 give 3, and the int casts below drop fractions (2.5 becomes 2).
		if (YFCDoubleUtils.greaterThan(oInv.oAtpRule
				.getAdvance_Notification_Time(),
				dItemAdvanceNotificationTime))
			dMaxAdvanceNotificationTime = oInv.oAtpRule
					.getAdvance_Notification_Time();
		else
			dMaxAdvanceNotificationTime = dItemAdvanceNotificationTime;

		// if the RequiredShiptime then set TAllocationDate
		if (oInv.tRequiredShipDate != null && oInv.oAtpRule != null) {
			// The allocation date is the required ship date moved back by that time. With 3, the
			// 10th gives the 7th.
			oInv.tAllocationDate = YDate.newDate(oInv.tRequiredShipDate
					.getYDate(), (int) (-1 * dMaxAdvanceNotificationTime));
		}
		if (oInv.oAtpRule != null)
			oInv.iAllocationLeadTime = (int) dMaxAdvanceNotificationTime; // Lead
																			// time
																			// for
																			// allocation

		oInv.tToday = oEnv.getDBDate().getYDate();

		if (oInv.tATPDemandEndDate == null) {
			cat.debug("ATP End date null for " + oInv.oItem);
			// With no explicit ATP end date, the end date is today plus processing time plus lead
			// time. For example, processing 2 and lead 5 give today + 7.
			oInv.tDemandEndDate = YDate.newDate(oInv.tToday, (int) (oInv
					.oAtpRule.getProcessing_Time() + oInv.iLeadTime));
			// For demand updates with no ship node and no node list, every demand date takes that
			// end date; otherwise the per-node maximum processing time is worked out from the node
			// list.
			if (bForDemandUpdates
					&& YFCCommon.isVoid(oInv.sShipNode)&& (oInv.colShipNodeKeys == null || oInv.colShipNodeKeys.isEmpty() )
					)
				oInv.syncDemandDates(oInv.tDemandEndDate);
			else
				findMaxNodeProcessingTimefromList(oEnv,oInv);
		} else {
			// An explicit ATP demand end date overrides the computed one.
			oInv.syncDemandDates(oInv.tATPDemandEndDate);
		}
		
	}

	private void filterSupplyForDistributionRule(YFSContext oEnv,	YFS_INVENTORY_MAIN_STRUCT oInv) {
		if(oInv.colOutsideDistrSupply==null)
			oInv.colOutsideDistrSupply = new ArrayList();

		YFSSourcingStruct oSourcingStruct = getInstance().getSourcingStructForOrganization(oEnv, oInv, oInv.sOrganizationCode, oInv.sDistributionRuleId);

		for(int i=0; i < oInv.colSupply.size(); i++){
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)oInv.colSupply.get(i);
			if(!oSourcingStruct.canSourceFromNode(oSupply.getShipnode_Key())){
				// Removing at i shifts the next supply into slot i, so i is stepped back to avoid
				// skipping it; each removed supply is kept in colOutsideDistrSupply rather than
				// dropped.
				oInv.colSupply.remove(i);
				i--;
				oInv.colOutsideDistrSupply.add(oSupply);
			}
		}
	}

	private void filterDemandForDistributionRule(YFSContext oEnv,	YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.debug("Filtering demands based on distribution, initial size" + oInv.colDemand.size());
		if(oInv.colOutsideDistrDemand == null)
			oInv.colOutsideDistrDemand = new ArrayList();
		List relevantSourcingStructs = readDistribution(oEnv, oInv);
		YFSSourcingStruct oSourcingStruct = getInstance().getSourcingStructForOrganization(oEnv, oInv, oInv.sOrganizationCode, oInv.sDistributionRuleId);
		// The organization's own sourcing struct joins the distribution list, so a demand is kept
		// if any one struct in the list can source from its node.
		relevantSourcingStructs.add(oSourcingStruct);
		Iterator iter = oInv.colDemand.iterator();
		while(iter.hasNext()){
			YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand)iter.next();
			// Under the 4.5 ATP calculation, demand with no ship node (unscheduled) is never
			// filtered out; otherwise every demand is checked against the distribution.
			if ( (!oInv.b45VersionATPCalc) || (!YFCUtils.isVoid(oDemand.getShipnode_Key())) ) { //either old atp calc or non-unscheduled demand
				if(nodeValidForDistrList(relevantSourcingStructs,oDemand.getShipnode_Key()))
					continue;
				iter.remove();
				oInv.colOutsideDistrDemand.add(oDemand);
			}
		}
		cat.debug("Filtering demands based on distribution, final size" + oInv.colDemand.size());
	}

	private boolean nodeValidForDistrList(List distrRuleList, String node){
		YFSSourcingStruct oSourcingStruct = null;
		for(int i=0; i< distrRuleList.size(); i++){
			oSourcingStruct = (YFSSourcingStruct) distrRuleList.get(i);
			if(oSourcingStruct.canSourceFromNode(node))
				return true;
		}
		
		return false;
	}


	@Override
	public void checkAvailability(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("checkAvailability");
		if(cat.isVerboseEnabled()) {
			cat.verbose(": " + oInv);
		}

		try {
			setItemDetails(oEnv, oInv);

			// The demand end date is extended to the required ship date only when that date is
			// later and bIgnoreDemandEndDate is set.
			if (oInv.tRequiredShipDate != null && oInv.tRequiredShipDate.after(oInv.tDemandEndDate) && oInv.bIgnoreDemandEndDate)
				oInv.tDemandEndDate = oInv.tRequiredShipDate.getYDate();

			// The demand type defaults to OPEN_ORDER when none is given.
			if(YFCUtils.isVoid(oInv.sDemandType))
				oInv.sDemandType = "OPEN_ORDER";

			// Construct the demand structure from the input
			YFS_Inventory_Demand oNewDemand = constructDemandFromInput(oEnv, oInv, oInv.sDemandType);

			// Set inventory item details for demand
			setInvItemDtlsForDemand(oInv, oNewDemand);

			// Find availability for demand and change status
			checkAvailabilityForADemand(oEnv, oInv, oNewDemand);
                        
            oInv.dAvailableForDateQty =  oNewDemand.getAllocatedQty();
            cat.debug("*****************************PAD is.:");
            oInv.tProdAvailDate = oNewDemand.getProductAvailabilityDate();
            cat.debug(oInv.tProdAvailDate);
			// Required quantity counts as available when the allocated quantity is at least the
			// required quantity. Allocated 5 against required 5 gives true.
			if (YFCDoubleUtils.greaterThanEqualTo(oNewDemand.getAllocatedQty(),oInv
					.dRequiredQty))
				oInv.bRequiredQtyAvailable = true;
			else
				oInv.bRequiredQtyAvailable = false;
		}
		finally {
			cat.endTimer("checkAvailability");
		}
	}
	
     /**
	 * Checks availability for the input and builds the allocatable map from
	 * the supply found for the demand.
	 */
	

	@Override
	public void getSupplyDetails(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("getSupplyDetails");
		if(cat.isVerboseEnabled()) {
			cat.verbose(": " + oInv);
		}
		
		// Reusing "checkAvailabilityForADemand" logic to get the supply details since this will be built around it anyway.
		
		try {
			// Unlike checkAvailability, this neither extends the demand end date to the required
			// ship date nor sets inventory item details on the demand.
			setItemDetails(oEnv, oInv);

			if(YFCUtils.isVoid(oInv.sDemandType))
				oInv.sDemandType = "OPEN_ORDER";

			// Construct the demand structure from the input
			YFS_Inventory_Demand oNewDemand = constructDemandFromInput(oEnv, oInv, oInv.sDemandType);

			// Find availability for demand and change status
			checkAvailabilityForADemand(oEnv, oInv, oNewDemand);
            
            oInv.dAvailableForDateQty =  oNewDemand.getAllocatedQty();
            
			if (YFCDoubleUtils.greaterThanEqualTo(oNewDemand.getAllocatedQty(),oInv.dRequiredQty))
				oInv.bRequiredQtyAvailable = true;
			else
				oInv.bRequiredQtyAvailable = false;

			// Build the allocatable map from the supply for this demand
			makeAllocatableMapFromSupply(oEnv, oInv, oNewDemand);
			
		}
		finally {
			cat.endTimer("getSupplyDetails");
		}
	}

	
	/**
	 * This reserves the inventory for an order creation
	 * 
	 * oInv Inventory structure with input items populated
	 * 
	 */
	public void reserveItemInventoryForOrderCreate(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv) {
		
		INVFactory.getInstance().getReservationManager(oEnv, oInv.getInvItemOrg()).reserveItemInventoryForOrderCreate(oEnv, oInv);
	}
	
	/**
	 * ignorePAD defaults to true.
	 */
	public YFS_INVENTORY_MAIN_STRUCT getInventoryReservation(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv){
		return this.getInventoryReservation(oEnv, oInv, true);
	}
	
    public YFS_INVENTORY_MAIN_STRUCT getInventoryReservation(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv, boolean ignorePAD){
       return INVFactory.getInstance().getReservationManager(oEnv, oInv.getInvItemOrg()).getInventoryReservation(oEnv, oInv, ignorePAD);
    }
    
	 /**
   * Returns false when the item has infinite supply (at the given Ship Node,
   * if one is passed) that is valid for the demand type; true otherwise.
   *
   */
	@Override
	public boolean inventoryIsTracked(YFSContext oEnv, String sItem, String sInvItemKey, String sOrganization, String sShipNode, String sDemandType, YFS_INVENTORY_MAIN_STRUCT oInv) {
		// Tracked by default; this becomes false only when an infinite supply row matches a
		// consideration for the demand type.
		boolean isInvTracked = true;
		YFS_Inventory_Supply oSupply;
        PLTQueryBuilder sWhere = new PLTQueryBuilder(true);

        sWhere.appendString("INVENTORY_ITEM_KEY", "=", sInvItemKey);
        // Without a ship node, infinite supply at any node counts.
        if(!YFCUtils.isVoid(sShipNode) ) {
            sWhere.appendAND().appendString("SHIPNODE_KEY", "=", sShipNode);
        }

        sWhere.append(" AND AVAILABILITY_TYPE = 'INFINITE'");

        List lstInvSupplyTmp = new ArrayList();
        PLTQueryBuilder sSupplyWhereClause = sWhere;
        // A copy of the same filter, grouped by the supply identity columns, is used for the
        // summarized additional supply read.
        PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(sWhere)
                .appendGroupBy("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
         lstInvSupplyTmp = readSupplyListUnionSummarizedSupplyAddnl(oEnv, oInv ,sSupplyWhereClause, sSupplyAddnlWhereClause,
                null,
                null );



        if(lstInvSupplyTmp.size() > 0){
		   for(int i3=0; i3< lstInvSupplyTmp.size(); i3++){
			oSupply = (YFS_Inventory_Supply) lstInvSupplyTmp.get(i3);
			  if (validMatch(oEnv, oInv, oSupply, sDemandType)){
				isInvTracked = false;
				break;
			}
		  }
        }
		return isInvTracked;
	}

	private boolean validMatch(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
			YFS_Inventory_Supply oSupply, String sDemandType) {
		YFS_Inventory_Considerations oInvtConsdr;
		boolean bValidSupply = false;

		for (int i=0;i < oInv.colInventoryConsiderations.size();i++){
			oInvtConsdr = (YFS_Inventory_Considerations) oInv.colInventoryConsiderations.get(i);
			// A consideration must match both the supply type and the demand type; an empty
			// consideration list means no match.
			if( YFCUtils.equals(oInvtConsdr.getSupply_Type(), oSupply.getSupply_Type()) && YFCUtils.equals(oInvtConsdr.getDemand_Type(), sDemandType)){
				bValidSupply = true;
				break;
			}
		}
		return bValidSupply;
	}

    public void loadSupplyAndDemandAcrossMultipleItems(YFSContext oEnv, List listOfConsumingStructs, YFS_INVENTORY_MAIN_STRUCT oModelInv){
        // Consuming structs are loaded read-only and across multiple vendors, with the given model
        // structure.
        this.loadSupplyAndDemandAcrossMultipleItems(oEnv, listOfConsumingStructs, true, true, oModelInv);
    }
    public void loadSupplyAndDemandAcrossMultipleItems(YFSContext oEnv, List colInv, boolean bReadOnlyMode){
        // Defaults to a single vendor and no model structure.
        loadSupplyAndDemandAcrossMultipleItems(oEnv, colInv, bReadOnlyMode, false, null);
    }

    public void loadSupplyAndDemandAcrossMultipleItems(YFSContext oEnv, List colInv, boolean bReadOnlyMode, boolean bLoadAcrossMultipleVendors){
        loadSupplyAndDemandAcrossMultipleItems(oEnv, colInv, bReadOnlyMode, bLoadAcrossMultipleVendors, null);
    }

	@Override
	public void loadSupplyAndDemandAcrossMultipleItems(YFSContext oEnv,
			List colInv, boolean bReadOnlyMode,
			boolean bLoadAcrossMultipleVendors,
			YFS_INVENTORY_MAIN_STRUCT oModelInv) {
		cat.beginTimer("loadSupplyAndDemandAcrossMultipleItems");
		try {
			// at least one valid item should be present
			if (colInv == null || colInv.size() == 0)
				return;

			List colNoInv = new ArrayList();
			List colExcluded = new ArrayList();
			List colExternalSupply = new ArrayList();

			Set uniqueShipNodes = new HashSet();
			Set externalShipNodes = new HashSet();
			Set allShipNodes = new HashSet();

			cat.beginTimer("loadSupplyAndDemandAcrossMultipleItems : setItemDetails loop");
			try {
				Iterator i = colInv.iterator();
				while (i.hasNext()) {
					YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT) i
							.next();
					oInv.bAvailabilityReadOnlyMode = bReadOnlyMode;
					if (oInv.colSupply == null)
						oInv.colSupply = new ArrayList();
					if (oInv.colDemand == null)
						oInv.colDemand = new ArrayList();

					if (!bLoadAcrossMultipleVendors) {
						setItemDetails(oEnv, oInv);

						// VMI manager has specified its struct to read across
						// multiple items of across multiple VMI vendors.
						if (!(oInv.consumableInventoryStructList.isEmpty() && oInv.colAdditionalInvItems
								.isEmpty())) {
							cat.debug("Not loading across multiple items");
							cat.debug("VMI Struct list empty "
									+ oInv.consumableInventoryStructList
											.isEmpty());
							cat.debug("Additional inventory items empty "
									+ oInv.colAdditionalInvItems.isEmpty());
							// This returns from the whole method, not just the loop. Items already
							// visited have been locked and updated, and no item gets
							// bIsSupplyDemandPreProcessed set. Items taken out so far go back.
							colInv.addAll(colNoInv);
							colInv.addAll(colExcluded);
							return;
						}
					}

					// if reqd cancel date > demandend date & demandend date
					// needs to be ignored, do the following.
					if (!YFCCommon.isVoid(oInv.tRequiredCancelDate)
							&& oInv.tRequiredCancelDate
									.after(oInv.tMinDemandEndDate)
							&& oInv.bIgnoreDemandEndDate)
						shiftHorizonDateToReqDateConditionally(oInv,
								oInv.tRequiredCancelDate, true);

					if (!bReadOnlyMode) {
						try {
							// The lock call throws on timeout only when one of the two timeout
							// strategies below is on.
							oInv.bThrowExceptionOnTimeoutLockFailure = YFSAvailHotSkuManager.bRegisterDirtyAvailabilityOnLockTimeout
									|| YFSAvailHotSkuManager.bAssumeUnavailableInventoryOnLockTimeout;
							lockInventoryItemForAvailabilityCheck(oEnv, oInv);
						} catch (YFCDBException e) {
							oInv.bThrowExceptionOnTimeoutLockFailure = false;
							// Other database errors are rethrown; only a failure raised while
							// locking and registering is handled here.
							if (!oInv.bFailedDuringlockInvItemAndRegisterTime)
								throw e;
							oInv.bFailedDuringlockInvItemAndRegisterTime = false;
							// Debugging info
							YFSAvailHotSkuManager.logExtraMessage(null, null,
									"Timeout occurs while reading availability for item : ",
									oInv.oInventoryItem
											.getInventory_Item_Key());
							if (YFSAvailHotSkuManager.bRegisterDirtyAvailabilityOnLockTimeout) {
								if (!YFSAvailHotSkuManager
										.getInstance()
										.isAvailabilityRegistered(
												oInv.oInventoryItem
														.getOrganization_Code(),
												oInv.oInventoryItem.getItem_Id(),
												oInv.oInventoryItem.getUom(),
												oInv.oInventoryItem
														.getProduct_Class(),
												oInv.colShipNodeKeys,
												oInv.sShipNode,
												oInv.tRequiredShipDate
														.getYDate(),
												oInv.sDemandType)) {
									YFSAvailHotSkuManager
											.logExtraMessage(
													null,
													null,
													"Availability not yet registered, registering for item : "
															+ oInv.oInventoryItem
																	.getInventory_Item_Key());
									// Reading availability registers it for the item, so later
									// readers skip the lock. The item is then locked again before
									// its supply and demand are read.
									readAvailabilityForPromisableSupply(oEnv,
											oInv, new ArrayList(),
											bReadOnlyMode);
								}
								// Lock the inventory item again after the
								// registration.
								lockInventoryItemForAvailabilityCheck(oEnv, oInv);
							} else if (YFSAvailHotSkuManager.bAssumeUnavailableInventoryOnLockTimeout) {
								cat.debug(
										"Assuming unavailable inventory for item %s:%s:%s:%s",
										oInv.oInventoryItem
												.getOrganization_Code(),
										oInv.oInventoryItem.getItem_Id(),
										oInv.oInventoryItem.getUom(),
										oInv.oInventoryItem.getProduct_Class());
								// With this flag set the item gets no ship nodes and is parked
								// with empty supply and demand below.
								oInv.bAssumeUnavailableInventory = true;
							}
						}
					}

					// organize the ship nodes into internal and external buckets
					Collection colNodesToProcess = null;
					if (!oInv.bAssumeUnavailableInventory) {
						colNodesToProcess = getReqShipNodeSet(oEnv, oInv, false);
					}
					if (colNodesToProcess != null) {
						boolean hasAnyExternal = false;
						Iterator j = colNodesToProcess.iterator();
						while (j.hasNext()) {
							String sShipNode = (String) j.next();
							// Each node is classified once for the whole batch, so
							// doesNodeHaveExternalSupply runs at most once per distinct node even
							// if many items share it.
							if (!uniqueShipNodes.contains(sShipNode)
									&& !externalShipNodes.contains(sShipNode)) {
								// Classify the node by whether its supply is
								// kept externally.
								boolean bExternal = doesNodeHaveExternalSupply(
										oEnv, sShipNode);
								if (bExternal) {
									externalShipNodes.add(sShipNode);
								} else {
									uniqueShipNodes.add(sShipNode);
								}
							}

							if (externalShipNodes.contains(sShipNode)) {
								hasAnyExternal = true;
							}
						}
						if (hasAnyExternal) {
							colExternalSupply.add(oInv);
							setNodeWithSupplyKeptExternally(oEnv, oInv);
						}
					}

					// An item with no inventory item record, an assumed-unavailable item, or one
					// with no ship node and no nodes to query (unless 4.5 ATP or
					// across-all-distribution applies) gets empty supply, demand and where clause.
					// It is then parked in colNoInv so the bulk reads skip it.
					if (oInv.oInventoryItem == null
							|| oInv.bAssumeUnavailableInventory
							|| (YFCCommon.isVoid(oInv.sShipNode)
									&& (colNodesToProcess == null
									|| colNodesToProcess.size() == 0)
									&& !(oInv.b45VersionATPCalc) && !(oInv.bAcrossAllDistributionRule))) {
						cat.debug("Item (%s:%s:%s:%s) doesn't have inventory item record or does not have any ship nodes to query.",
										oInv.sOrganizationCode, oInv.sItemId,
										oInv.sUOM, oInv.sProductClass);
						oInv.colSupply = new ArrayList();
						oInv.colDemand = new ArrayList();
						oInv.sWhereClause = new PLTQueryBuilder(false);

						// Remove the item from the set of hits so that the
						// supply/demand read will not happen for this item.
						colNoInv.add(oInv);
						// Removal must go through the iterator, because removing from colInv
						// directly inside this loop would fail on the next call to next().
						i.remove();
						continue;
					}

					if (!bLoadAcrossMultipleVendors
							&& (oInv.bConsiderInventoryNodeControl)
							&& (oInv.colInvNodeControlNodes.size() > 0)) {
						colExcluded.add(oInv);
						// getPromisableSupplyList calls setItemDetails again for structs with this
						// flag false. These items are added back to colInv at the end.
						oInv.bIsSupplyDemandPreProcessed = false;
						i.remove();
						continue;
					}

					// The first item that stays in colInv becomes the model unless the caller
					// passed one. So oModelInv is non-null whenever colInv is non-empty at the
					// reads below.
					if (oModelInv == null)
						oModelInv = oInv;
				}
			} finally {
				cat.endTimer("loadSupplyAndDemandAcrossMultipleItems : setItemDetails loop");
			}
			allShipNodes.addAll(uniqueShipNodes);
			if (colExternalSupply.size() > 0) {
				// External nodes count toward the demand read only when some item actually queried
				// one.
				allShipNodes.addAll(externalShipNodes);
			}

			if (cat.isDebugEnabled()) {
				cat.debug("inventory items (" + colInv.size() + "): " + colInv);
				cat.debug("internal nodes: " + uniqueShipNodes);
				cat.debug("external nodes: " + externalShipNodes);
				cat.debug("All nodes: " + allShipNodes);
			}
			if (colInv.size() > 0) {
				String inventoryOrganizationCode = oModelInv.oOrganization
						.getInventory_Organization_Code();
				YFS_Inventory_Org_Relationship inventoryOrgRelationship = YFS_Inventory_Org_Relationship
						.newInstance();

				List orgRelationshipList = inventoryOrgRelationship
						.getInventoryOrganizationRelationships(oEnv,
								inventoryOrganizationCode);
				boolean bVMIEnabled = false;
				if (orgRelationshipList != null
						&& orgRelationshipList.size() > 0)
					bVMIEnabled = true;
				if (!uniqueShipNodes.isEmpty() || bVMIEnabled
						|| !oModelInv.colAdditionalInvItems.isEmpty()) {
					cat.debug("When internal nodes found or VMI enabled, call readSupply");

					// Supply is read for internal nodes only. External node supply comes from
					// readExternalSupply, while demand below covers internal and external nodes.
					readSupply(oEnv, oModelInv, colInv, uniqueShipNodes);
				} else {
					cat.debug("Not reading supply as no internal nodes being queried.");
				}
				readDemand(oEnv, oModelInv, colInv, allShipNodes);
			} else {
				cat.debug("No inventory items to read supply or demand for.");
			}

			// assign back the items with items for which supply/demand could
			// not be read.
			colInv.addAll(colNoInv);

			if (colExternalSupply.size() > 0) {
				// The first item with an external node serves as model for the external read over
				// every item, including the parked ones.
				readExternalSupply(oEnv, (YFS_INVENTORY_MAIN_STRUCT) colExternalSupply.get(0), colInv);
			}
			/*
			 * Now that all data has arrived, set the inventory item on each
			 * supply and demand of every item.
			 */

			Iterator i = colInv.iterator();
			YFS_INVENTORY_MAIN_STRUCT itemInvStruct = null;
			while (i.hasNext()) {
				itemInvStruct = (YFS_INVENTORY_MAIN_STRUCT) i.next();
				itemInvStruct.bIsSupplyDemandPreProcessed = true;

				if (itemInvStruct.colSupply == null)
					itemInvStruct.colSupply = new ArrayList();

				if (itemInvStruct.colDemand == null)
					itemInvStruct.colDemand = new ArrayList();

				// When loading across vendors, supply and demand are read here per item, after the
				// bulk reads.
				if (bLoadAcrossMultipleVendors) {
					readSupplyAndDemand(oEnv, itemInvStruct);
				}
				int sizeOfSupplyList = itemInvStruct.colSupply.size();
				int sizeOfDemandList = itemInvStruct.colDemand.size();

				YFS_Inventory_Supply oSupply = null;
				YFS_Inventory_Demand oDemand = null;

				// Associate the inventory item with each supply
				for (int index1 = 0; index1 < sizeOfSupplyList; index1++) {
					oSupply = (YFS_Inventory_Supply) itemInvStruct.colSupply
							.get(index1);
					oSupply.setInvItem(itemInvStruct.oInventoryItem);
				}

				// Associate the inventory item with each demand
				for (int index2 = 0; index2 < sizeOfDemandList; index2++) {
					oDemand = (YFS_Inventory_Demand) itemInvStruct.colDemand
							.get(index2);
					oDemand.setInvItem(itemInvStruct.oInventoryItem);
				}
			}

			colInv.addAll(colExcluded);

			i = colNoInv.iterator();
			while (i.hasNext()) {
				YFS_INVENTORY_MAIN_STRUCT itemInvStruct1 = (YFS_INVENTORY_MAIN_STRUCT) i
						.next();
				itemInvStruct1.bIsSupplyDemandPreProcessed = true;
			}
		} finally {
			cat.endTimer("loadSupplyAndDemandAcrossMultipleItems");
		}

	}

	@Override
	public void readSupplyForIdleAssets(YFSContext oEnv, List colInvItems,
			String sShipNode) {
		if ((colInvItems == null) || (colInvItems.size() <= 0))
			return;
		List colShipNodes = new ArrayList(1);
		colShipNodes.add(sShipNode);

		// The first item is the model for the read, and every item is read against this single
		// node.
		readSupply(oEnv, (YFS_INVENTORY_MAIN_STRUCT) colInvItems.get(0),
				colInvItems, colShipNodes);
	}

	@Override
	public List getPromisableSupplyList(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, boolean bReadOnlyMode) {
		cat.beginTimer("getPromisableSupplyList");
		List colReturnedSupply = null;
		// Here a lock timeout throws only when dirty-availability registration is on, so the catch
		// below can register and retry.
		oInv.bThrowExceptionOnTimeoutLockFailure = YFSAvailHotSkuManager.bRegisterDirtyAvailabilityOnLockTimeout;
		if (cat.isVerboseEnabled()) {
			cat.verbose(" : " + oInv);
		}
		try {

			cat.beginTimer("readingItemDetails");
			if (!oInv.bIsSupplyDemandPreProcessed) {
				setItemDetails(oEnv, oInv);
			}
			cat.endTimer("readingItemDetails");
			if ( oInv.tRequiredCancelDate.after(oInv.tMinDemandEndDate) && oInv.bIgnoreDemandEndDate)
				shiftHorizonDateToReqDateConditionally(oInv,
						oInv.tRequiredCancelDate, true);
			// Add Infinite supply for all items on/after required delivery date
			if (oInv.tRequiredShipDate.after(oInv.tMinDemandEndDate)) {
				cat.debug(" Creating Infinite Supply for Inventory Item ["
						+ oInv.sInventoryItemKey + "]");
				colReturnedSupply = createInfiniteSupplyForDate(oEnv, oInv,
						YDate.newDate(oInv.tRequiredShipDate.getYDate(), 1));
			} else {
				try {
					if (bReadOnlyMode) {
						oInv.oInventoryItem = getInventoryItem(oEnv, oInv);
						/*
						 * If the Inventory Item record does not exist then
						 * there should be unlimited supply created for reqd
						 * cancel date.
						 */
						if ((oInv.oInventoryItem == null)
								&& (oInv.tRequiredCancelDate
										.after(oInv.tMinDemandEndDate))) {
							colReturnedSupply = createInfiniteSupplyForDate(
									oEnv, oInv, YDate.newDate(
											oInv.tRequiredCancelDate, 1));
						}
					} else
						lockInventoryItemForAvailabilityCheck(oEnv, oInv);
					// This overwrites the caller's required quantity, so every promisable supply
					// is returned, not just enough for one line.
					oInv.dRequiredQty = 0; // We're promising all possible not
											// just required

					colReturnedSupply = readAvailabilityForPromisableSupply(
							oEnv, oInv, colReturnedSupply, bReadOnlyMode);
				} catch (YFCDBException e) {
					if (!oInv.bFailedDuringlockInvItemAndRegisterTime)
						throw e;
					// Debugging Info
					YFSAvailHotSkuManager.logExtraMessage(null, null,
							"Timeout occurs while reading availability for item : "
									+ oInv.oInventoryItem.getInventory_Item_Key());
					// Register the Dirty Inventory
					readAvailabilityForPromisableSupply(oEnv, oInv,
							colReturnedSupply, bReadOnlyMode);
					oInv.bFailedDuringlockInvItemAndRegisterTime = false;
					// Read again.
					colReturnedSupply = getPromisableSupplyList(oEnv, oInv,
							bReadOnlyMode);
				}
			}

			if (colReturnedSupply != null) {
				if (cat.isDebugEnabled()) {
					cat.debug("\n** Collection of Available Supplies **");
					printSupplies(colReturnedSupply);
					cat.debug("*****************************\n");
				}
			}
		} finally {
			cat.endTimer("getPromisableSupplyList");
		}
		return colReturnedSupply;
	}

	protected List readAvailabilityForPromisableSupply(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, List colReturnedSupply,
			boolean bReadOnlyMode) {
		// Existing demands are applied before filtering so each supply's available quantity
		// already has them deducted.
		processExistingDemands(oEnv, oInv, false);
		cat.beginTimer("afterProcessing");
		try {
			colReturnedSupply = prepareSupplyListForPromising(oEnv, oInv);

			// Add infinite supply after the demand end date
			if (oInv.tRequiredCancelDate.after(oInv.tMinDemandEndDate)) {
				List colReturnedSupply2 = createInfiniteSupplyForDate(oEnv,
						oInv, YDate.newDate(oInv.tRequiredCancelDate, 1));
				colReturnedSupply.addAll(colReturnedSupply2);
			}

			// Registration is skipped when the hot SKU feature is off, when there is no inventory
			// item record, or for read-only calls under optimistic lock avoidance.
			if (!YFSAvailHotSkuManager.bUseHotSKUFeature
					|| oInv.oInventoryItem == null
					|| (YFSAvailHotSkuManager.bUseOptimisticLockAvoidance && bReadOnlyMode))
				return colReturnedSupply;

			if (YFCCommon.equals(oInv.sConsiderFEFOMatching, "Y"))
				Collections.sort(colReturnedSupply);
			List colInquiredNodes = getInquiredNodesList(oEnv, oInv);
			// Registration happens for a multiplier of zero or more; only a negative multiplier
			// skips it.
			if (!YFCDoubleUtils.lessThan(YFSAvailHotSkuManager.qtyMultiplier,
					0)) {
				YFSAvailHotSkuManager
						.logExtraMessage(null, null,
								"Registering Availability - readAvailabilityForPromisableSupply");

				YFSAvailHotSkuManager.getInstance().registerAvailability(oInv,
						colReturnedSupply, oInv.sDemandType, colInquiredNodes, oEnv.getDBDate().getYDate());
			}
			return colReturnedSupply;
		} finally {

			cat.endTimer("afterProcessing");

		}
	}

	private List getInquiredNodesList(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		boolean bExcludeNodeWithSupplyKeptExternally = false;

		List nodeKeys = new ArrayList();
		// A single requested ship node wins over explicit node keys, and those win over the
		// organization's sourcing nodes. The sourcing nodes are not used for 4.5 ATP or
		// across-all-distribution requests.
		if (!YFCUtils.isVoid(oInv.sShipNode)) {
			if (!(bExcludeNodeWithSupplyKeptExternally)
					|| (oInv.colExternalSupplyNodeKeys == null)
					|| (!oInv.colExternalSupplyNodeKeys
							.contains(oInv.sShipNode))) {
				if (oInv.bConsiderInventoryNodeControl
						&& (!oInv.bUseFutureSupplyOfInvControlNode)) {
					if (!oInv.colInvNodeControlNodes.contains(oInv.sShipNode)) {
						nodeKeys.add(oInv.sShipNode);
					}
				} else {
					nodeKeys.add(oInv.sShipNode);
				}
			}
		} else if ((oInv.colShipNodeKeys != null)
				&& (oInv.colShipNodeKeys.size() > 0)) {
			nodeKeys.addAll(oInv.colShipNodeKeys);
		} else if (!(oInv.b45VersionATPCalc) && !(oInv.bAcrossAllDistributionRule)) {
			YFSSourcingStruct oSourcingStruct = getInstance()
					.getSourcingStructForOrganization(oEnv, oInv,
							oInv.sOrganizationCode, oInv.sDistributionRuleId);
			if (oSourcingStruct.mapShipNodeInternal != null)
				nodeKeys.addAll(oSourcingStruct.mapShipNodeInternal.keySet());
		}

		if (nodeKeys != null && nodeKeys.size() > 0) {
			// Remove the nodes whose supply is kept externally.
			if (bExcludeNodeWithSupplyKeptExternally
					&& oInv.colExternalSupplyNodeKeys != null
					&& !oInv.colExternalSupplyNodeKeys.isEmpty()) {
				nodeKeys.removeAll(oInv.colExternalSupplyNodeKeys);
			}
			// Node-control nodes are excluded unless their future supply may be used. removeAll
			// drops every occurrence of each such node.
			if (oInv.bConsiderInventoryNodeControl
					&& !oInv.bUseFutureSupplyOfInvControlNode
					&& !oInv.colInvNodeControlNodes.isEmpty()) {
				nodeKeys.removeAll(oInv.colInvNodeControlNodes);
			}
		}
		return nodeKeys;
	}

	protected List prepareSupplyListForPromising(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		List colReturnedSupply = new ArrayList();
		if (YFCUtils.isVoid(oInv.sDemandType))
			oInv.sDemandType = "RSRV_ORDER";

		YFS_Inventory_Demand oDemand = constructDemandFromInput(oEnv, oInv,
				oInv.sDemandType);
		// Flattening objects.
		setInvItemDtlsForDemand(oInv, oDemand);
		if (cat.isDebugEnabled()) {
			cat.debug("oInv.sDemandType = " + oInv.sDemandType);
			cat.debug("oDemand = " + oDemand.toString());
		}

		reallocateForAddnlItemsVMI(oEnv, oInv, oDemand);

		Iterator iterSupply = oInv.colSupply.iterator();
		while (iterSupply.hasNext()) {
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) iterSupply
					.next();
			if (cat.isDebugEnabled()) {
				cat.debug("oSupply: " + oSupply.toString());
			}
			if (validSupplyType(oEnv, oInv, oSupply, oDemand)) {
				cat.debug("Above Supply is Valid");
				// This is set before the attribute check, so unsegmented supply is matched only
				// under enhanced segment-based allocation.
				oInv.bMatchUnsegmentedSupply = oInv.bUseEnhancedSegmentBasedAllocation;
				if (validAttributeMatch(oEnv, oInv, oSupply, oDemand)) {
					if (cat.isDebugEnabled()) {
						cat.debug("Valid attribute match: ");
						cat.debug("oSupply.getFirstShipDate(): "
								+ oSupply.getFirstShipDate());
						cat.debug("oInv.tRequiredCancelDate: "
								+ oInv.tRequiredCancelDate);
						cat.debug("oInv.tRequiredShipDate: "
								+ oInv.tRequiredShipDate);
						cat.debug("oInv.tMinShipByDate " + oInv.tMinShipByDate);
					}
					// A supply is kept when it starts by the cancel date and lasts through the
					// ship date. For example, with ship date day 5 and cancel day 9, a supply
					// first shippable day 7 with ship-by day 12 is kept, while one first shippable
					// day 10 is dropped. Zero quantity is kept only when a specific ship node was
					// asked for, and negative quantity never is.
					if (!oSupply.getFirstShipDate().after(
							oInv.tRequiredCancelDate)
							&& !oSupply.getLastAccumulateDate().before(
									oInv.tRequiredShipDate)
							&& !oSupply.getShip_By_Date().before(
									oInv.tRequiredShipDate)
							&& !YFCDoubleUtils.lessThan(
									oSupply.getAvailableQty(), 0.0)
							&& (!(YFCDoubleUtils.equals(
									oSupply.getAvailableQty(), 0)) || !YFCUtils
									.isVoid(oInv.sShipNode))
							&& (oInv.tMinShipByDate == null || !oSupply
									.getShip_By_Date().before(
											oInv.tMinShipByDate))) {
						if (cat.isDebugEnabled()) {
							cat.debug("SafetyFactor in promise layer is   "
									+ oSupply.getSafetyQty());
						}
						colReturnedSupply.add(oSupply);
					}
				}
			}
		}
		return colReturnedSupply;
	}

  protected void reallocateForAddnlItemsVMI(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand)
  {
    
    // Relocation is needed only for tag-keyed or tag-filtered requests, for a struct that is
    // itself among the consumable structs, or when additional items exist.
    if ( (!YFCCommon.isVoid(oInv.sInventoryTagKey)) || ((oInv.colTagFilterCriteria != null) && (oInv.colTagFilterCriteria.size() > 0) && (!((YFS_Inventory_Tag)oInv.colTagFilterCriteria.get(0)).areAllAttributesEmpty())) || ((oInv.consumableInventoryStructList.size() > 0) && (oInv.consumableInventoryStructList.contains(oInv))) || (!oInv.colAdditionalInvItems.isEmpty()))
    {
      // The relocation path reads the demand's inventory item, so it defaults to this struct's
      // item.
      if (YFCCommon.isVoid(oDemand.getInvItem()))
      {
        oDemand.setInvItem(oInv.oInventoryItem);
      }
      freeUpSupplyForDemandByRelocation(oEnv, oInv, oDemand);
    }
  }

  private void freeUpSupplyForDemandByRelocation(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand)
  {
    // Turns on the reallocation counter check at 166 for the relocations below.
    oInv.bFreeingUpReqTagSupplies = true;
    Iterator i = oInv.colSupply.iterator();
    while (i.hasNext()) {
      YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)i.next();
      // Only supplies of a valid type, with matching attributes and a positive soft-assigned
      // quantity, are freed.
      if ((!validSupplyType(oEnv, oInv, oSupply, oDemand)) || 
        (!validAttributeMatch(oEnv, oInv, oSupply, oDemand)) || 
        (!YFCDoubleUtils.greaterThan(oSupply.getSoftAssignedQty(), 0.0D)))
        continue;
      if (cat.isDebugEnabled()) {
        cat.debug("Freeing Supply = " + oSupply.toString());
      }

      oInv.iReallocationCounter = 0;
      freeUpSupplyByRelocation(oEnv, oInv, oSupply, oDemand);
    }

    oInv.bFreeingUpReqTagSupplies = false;
    // Runs after the flag is cleared, so counting does not apply to it.
    YFSAvailabilityManagerImpl.getInstance().addDemandsFromOtherOrganizations(oInv);
  }

  private void addDemandsFromOtherOrganizations(YFS_INVENTORY_MAIN_STRUCT oInv)
  {
    // Only when this struct's item belongs to a different organization than the consuming struct's
    // item.
    if ((oInv.consumableInventoryStructList.size() > 0) && (!YFCCommon.isVoid(oInv.oInventoryItem)) && (!YFCCommon.isVoid(oInv.consumingInventoryStruct.oInventoryItem)) && (!oInv.oInventoryItem.getOrganization_Code().equals(oInv.consumingInventoryStruct.oInventoryItem.getOrganization_Code())))
    {
      Iterator i = oInv.colSupply.iterator();
      while (i.hasNext()) {
        YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)i.next();
        List colMatchedDemand = oSupply.getColMatchedDemand();
        for (int index = 0; index < colMatchedDemand.size(); index++) {
          YFSInventoryMatchStruct oMatchRecord = (YFSInventoryMatchStruct)colMatchedDemand.get(index);
          YFS_Inventory_Demand oMatchedDemand = oMatchRecord.oMatchedDemand;

          // Skips demands of this organization and those already present, so colDemand gets no
          // duplicates.
          if ((oMatchedDemand.getInvItem().getOrganization_Code().equals(oInv.oInventoryItem.getOrganization_Code())) || (oInv.colDemand.contains(oMatchedDemand))) continue;
          cat.debug("Matched demand being pushed" + oMatchedDemand);
          oInv.colDemand.add(oMatchedDemand);
          cat.debug("Matched demand being pushed to organization" + oInv.sOrganizationCode);
        }

      }

    }
  }

  private double freeUpSupplyByRelocation(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply, YFS_Inventory_Demand oDemand)
  {
    List colMatchedDemand = oSupply.getColMatchedDemand();
    double dTotalRelocated = 0.0D;

    for (int i = 0; i < colMatchedDemand.size(); i++) {
      YFSInventoryMatchStruct oMatchRecord = (YFSInventoryMatchStruct)colMatchedDemand.get(i);
      YFS_Inventory_Demand oMatchedDemand = oMatchRecord.oMatchedDemand;

      if (!harderDemand(oEnv, oDemand, oMatchedDemand, oInv)) {
        continue;
      }
      double dMovedTemp = oMatchRecord.dQuantity;

      // The matched quantity is taken off the demand's allocation first, so processSpecificDemand
      // sees it as unallocated and tries to place it elsewhere. The allocation is restored at 154.
      oMatchedDemand.setAllocatedQty(oMatchedDemand.getAllocatedQty() - dMovedTemp);
      double dOldAllocatedQty = oMatchedDemand.getAllocatedQty();
      if (oInv.consumableInventoryStructList.size() > 0)
      {
        YSCInventoryOrgRelationshipStruct vmiStructToProcess = null;
        int size = oInv.relationMappingListOfStructs.size();
        for (int index = 0; index < size; index++) {
          YSCInventoryOrgRelationshipStruct vmiStruct = (YSCInventoryOrgRelationshipStruct)oInv.relationMappingListOfStructs.get(index);
          // Uses the first relationship whose consuming organization is the matched demand's
          // organization.
          if (vmiStruct.sConsumingInventoryOrg.equals(oMatchedDemand.getInvItem().getOrganization_Code()))
          {
            vmiStructToProcess = vmiStruct;
            break;
          }
        }

        // Relocates only if this struct's organization is consumable by that organization.
        if ((!YFCCommon.isVoid(vmiStructToProcess)) && (vmiStructToProcess.consumableOrgList.contains(oInv.oInventoryItem.getOrganization_Code())))
        {
          List consumableStructList = vmiStructToProcess.oInv.consumableInventoryStructList;

          List listOrderingPriorityOfRelocation = setStructPriorityForRelocation(oInv, consumableStructList);
          for (int iIndex = 0; iIndex < listOrderingPriorityOfRelocation.size();
             iIndex++) {
            YFS_INVENTORY_MAIN_STRUCT structWhereExcessDemandBeingPassed = (YFS_INVENTORY_MAIN_STRUCT)listOrderingPriorityOfRelocation.get(iIndex);
            processSpecificDemand(oEnv, structWhereExcessDemandBeingPassed, oMatchedDemand, 4);

            // Stops trying further structs once the demand is fully covered.
            if (YFCDoubleUtils.equals(oMatchedDemand.getRemainingQty(), 0.0D)) {
              break;
            }
          }
        }
      }
      else {
        processSpecificDemand(oEnv, oInv, oMatchedDemand, 3);
      }
      // Relocated amount is the allocation gained during processSpecificDemand. For example, with
      // a match of 5 and an allocation of 8: it drops to 3, rises to 6, so 3 was relocated. The
      // allocation is then reset to 3 + 5 = 8 before deAllocateQty is given the 3.
      double dRelocated = oMatchedDemand.getAllocatedQty() - dOldAllocatedQty;
      oMatchedDemand.setAllocatedQty(dOldAllocatedQty + dMovedTemp);
      // Caps the relocated amount at the matched quantity, so no more is released from this record
      // than it holds.
      if (YFCDoubleUtils.greaterThan(dRelocated, dMovedTemp)) {
        dRelocated = dMovedTemp;
      }
      deAllocateQty(oEnv, oInv, oMatchRecord, dRelocated);
      dTotalRelocated += dRelocated;
      // Only when the whole matched quantity moved and no consumable structs are involved. In the
      // consumable case the index always advances.
      if ((YFCDoubleUtils.greaterThanEqualTo(dRelocated, oMatchRecord.dQuantity)) && (oInv.consumableInventoryStructList.size() <= 0))
      {
        // step back so the same index is looked at again
        i--;
      }

      if (oInv.bFreeingUpReqTagSupplies) {
        oInv.iReallocationCounter += 1;
        // The limit scales with the supply count. The default of 1000 with 3 supplies stops after
        // the 3001st relocation. The counter is reset per supply at 74, so it bounds revisits of
        // one index via 163 when freeing tag supplies.
        if (oInv.iReallocationCounter > getMaxReallocationCount() * oInv.colSupply.size())
        {
          StringBuilder sb = new StringBuilder("MAX_REALLOCATION_REACHED");
          sb.append(" InventoryItemKey: ").append(oInv.sInventoryItemKey);
          sb.append(" OrganizationCode: ").append(oInv.sOrganizationCode);
          sb.append(" ItemID: ").append(oInv.sItemId);
          sb.append(" UOM: ").append(oInv.sUOM);
          sb.append(" PC: ").append(oInv.sProductClass);
          sb.append(" InventoryTagKey: " + oInv.sInventoryTagKey);
          sb.append(" OrderReference: " + oInv.sOrderReference);
          sb.append(" RelocatedQty Check (").append(dRelocated).append(") vs Actual (").append(dRelocated).append(')');
          sb.append(" MatchedDemandQty Check (").append(oMatchRecord.dQuantity).append(") vs Actual (").append(oMatchRecord.dQuantity).append(')');
          cat.info(sb.toString());
          // Returns early, leaving later match records of this supply untouched.
          return dTotalRelocated;
        }
      }
    }

    return dTotalRelocated;
  }

  /**
   * Read once and cached in a static for all instances. A missing or empty property gives 1000. A
   * non-numeric value makes Integer.valueOf throw NumberFormatException.
   */
  private int getMaxReallocationCount()
  {
    if (MAX_REALLOCATION_COUNT == null)
    {
      String sPropLimit = YFSSystem.getProperty("yfs.availability.tagReallocationLimit");
      if (!YFCCommon.isVoid(sPropLimit))
      {
        MAX_REALLOCATION_COUNT = Integer.valueOf(sPropLimit);
      } else {
        MAX_REALLOCATION_COUNT = Integer.valueOf(1000);
      }
    }
    return MAX_REALLOCATION_COUNT.intValue();
  }

  /**
   * Sorts the caller's list in place by noOfInvOrgRelationships, ascending. Structs with zero
   * relationships are dropped. The first struct in the caller's inventory organization goes last.
   * For example, A(1), B(2), C(3) with B as caller gives A, C, B.
   */
  private List setStructPriorityForRelocation(YFS_INVENTORY_MAIN_STRUCT oInv, List consumableStructList)
  {
    Collections.sort(consumableStructList, new Comparator() {
        @Override
        public int compare(Object firstStruct, Object secondStruct) {
          int firstRelationships = ((YFS_INVENTORY_MAIN_STRUCT)firstStruct).noOfInvOrgRelationships;
          int secondRelationships = ((YFS_INVENTORY_MAIN_STRUCT)secondStruct).noOfInvOrgRelationships;
          return new Integer(firstRelationships).compareTo(new Integer(secondRelationships));
        }
      });
    List orderOfStructsForRelocationList = new ArrayList();
    Map structPrioritizationMap = new HashMap();
    int iKey = 0;
    boolean bCallerStructFound = false;
    YFS_INVENTORY_MAIN_STRUCT callerStruct = null;
    for (int i = 0; i < consumableStructList.size(); i++) {
      YFS_INVENTORY_MAIN_STRUCT structWhereExcessDemandBeingPassed = (YFS_INVENTORY_MAIN_STRUCT)consumableStructList.get(i);
      if (structWhereExcessDemandBeingPassed.noOfInvOrgRelationships == 0) continue;
      if ((!bCallerStructFound) && 
        (YFCUtils.equals(structWhereExcessDemandBeingPassed.oInventoryOrganization.getOrganization_Code(), oInv.oInventoryOrganization.getOrganization_Code())))
      {
        callerStruct = structWhereExcessDemandBeingPassed;
        bCallerStructFound = true;
        continue;
      }
      // Keys run 1..iKey in sorted order, and the caller takes iKey + 1.
      iKey++;
      int m = iKey;
      structPrioritizationMap.put(new Integer(m), structWhereExcessDemandBeingPassed);
    }

    int lastKey = iKey + 1;
    structPrioritizationMap.put(new Integer(lastKey), callerStruct);
    for (int index = 0; index < lastKey; index++) {
      if (structPrioritizationMap.keySet().contains(new Integer(index + 1))) {
        orderOfStructsForRelocationList.add((YFS_INVENTORY_MAIN_STRUCT)structPrioritizationMap.get(new Integer(index + 1)));
      }
    }
    return orderOfStructsForRelocationList;
  }

  protected List createInfiniteSupplyForDate(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YDate newDate)
  {
    List colReturnedSupply = new ArrayList();
    // When inventory is assumed unavailable, an empty list is returned.
    if (!oInv.bAssumeUnavailableInventory) {
      Set shipNodeKeys = new HashSet();
      // Node source in order of preference: the single ship node, then the explicit node list,
      // then the nodes of the sourcing struct.
      if (!YFCUtils.isVoid(oInv.sShipNode))
      {
        shipNodeKeys.add(oInv.sShipNode);
      }
      else if ((oInv.colShipNodeKeys != null) && (oInv.colShipNodeKeys.size() > 0)) {
        shipNodeKeys.addAll(oInv.colShipNodeKeys);
      }
      else {
        YFSSourcingStruct oSourcingStruct = YFSAvailabilityManagerImpl.getInstance().getSourcingStructForOrganization(oEnv, oInv, oInv.sOrganizationCode, oInv.sDistributionRuleId);
        if (oSourcingStruct.mapShipNodeInternal != null) {
          shipNodeKeys.addAll(oSourcingStruct.mapShipNodeInternal.keySet());
        }
      }
      YDate tHorizonDate = null;
      Iterator i = shipNodeKeys.iterator();
      while (i.hasNext()) {
        String sShipNode = (String)i.next();
        if (!oInv.mapNodeHorizonDate.isEmpty()) {
          tHorizonDate = (YDate)oInv.mapNodeHorizonDate.get(sShipNode);
        }
        // Infinite supply starts the day after the node's horizon, and the node is skipped when
        // newDate falls before that day. Without a horizon, it starts the day after the demand end
        // date.
        if (!YFCCommon.isVoid(tHorizonDate)) {
          tHorizonDate = YDate.newDate(tHorizonDate, 1);
          if (newDate.before(tHorizonDate))
            continue;
        }
        else {
          tHorizonDate = YDate.newDate(oInv.tDemandEndDate, 1);
        }
        // Inventory node control nodes get no infinite supply.
        if (oInv.colInvNodeControlNodes.contains(sShipNode)) continue;

        List colSupply = constructSupplyListFromShipNode(oEnv, oInv, sShipNode, tHorizonDate);
        colReturnedSupply.addAll(colSupply);
      }
    }

    return colReturnedSupply;
  }

  private void makeAllocatableMapFromDistribution(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv)
  {
    // Both lists are rebuilt from scratch, with one supply per item ship node in sourcing order.
    oInv.colSupply = new ArrayList();
    oInv.colAllocatableNodes = new ArrayList();
    YFS_Inventory_Supply oSupply = null;
    YFS_Item_Ship_Node oItemShipNode = null;

    YFSSourcingStruct oSourcingStruct = YFSAvailabilityManagerImpl.getInstance().getSourcingStructForOrganization(oEnv, oInv, oInv.sOrganizationCode, oInv.sDistributionRuleId);

    for (int i = 0; i < oSourcingStruct.colItemShipNode.size(); i++) {
      oItemShipNode = (YFS_Item_Ship_Node)oSourcingStruct.colItemShipNode.get(i);
      oSupply = constructSupplyFromShipNode(oEnv, oInv, oItemShipNode.getShipnode_Key(), null);
      fillSupplyPriority(oEnv, oSupply, oSourcingStruct.colItemShipNode);
      addSupplyForAllocate(oEnv, oInv, oInv.colAllocatableNodes, oSupply);
      oInv.colSupply.add(oSupply);
    }
  }

  @Deprecated
  public void lockInventoryItem(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv)
  {
    lockInventoryItemForAvailabilityCheck(oEnv, oInv);
  }

  @Override
  public void lockInventoryItemForAvailabilityCheck(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv)
  {
    cat.beginTimer("lockInventoryItemForAvailabilityCheck");
    try {
      if (oInv.oInventoryItem != null)
      {
        boolean bLock = true;
        boolean bRegisterLock = true;
        Collection<String> colShipNodes = new HashSet<>(0);

        // With Hot SKU off, bLock stays true, so the item is locked without registering the lock
        // time.
        if (YFSAvailHotSkuManager.bUseHotSKUFeature)
        {
          // Tag-controlled items that do not use Hot SKU for tags are locked, but the lock is not
          // registered.
          if ((isValidTagControlledItem(oInv.oItem)) && (!useHotSKUForTagForRetrivingAvail(oEnv, oInv)))
          {
            YFSAvailHotSkuManager.logExtraMessage(null, null, "Lock Required. Not using Hot SKU logic for while retrieving availability for tag-controlled item.");
            bRegisterLock = false;
          }
          else
          {
            YFSAvailHotSkuManager.logExtraMessage(null, null, "Using Hot SKU logic for while retrieving availability.");

            // An item already in the unlock cache is never locked again in this transaction.
            if (!((INVTransactionCache)oEnv.getTransactionCache("INV")).isItemInUnlockItemCache(oInv.oInventoryItem.getOrganization_Code(), oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getUom(), oInv.oInventoryItem.getProduct_Class()))
            {
              if (oInv.bAssumeUnavailableInventory) {
                cat.debug("Previous lock attempt determined to assume no inventory. Thus not locking %s:%s:%s:%s.", new Object[] { oInv.oInventoryItem.getOrganization_Code(), oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getUom(), oInv.oInventoryItem.getProduct_Class() });

                bLock = false;
              } else if ((oInv.oItem != null) && (YFCCommon.equals(oInv.oItem.getAssume_Infinite_Inventory(), "Y")))
              {
                YFSAvailHotSkuManager.logExtraMessage(null, null, new Object[] { "Item has  infinite inventory hence not locking ", oInv.oItem.getItem_Id(), ":", oInv.oItem.getUom() });

                bLock = false;
              }
              else if (YFCDoubleUtils.lessThan(YFSAvailHotSkuManager.qtyMultiplier, 0.0D)) {
                bLock = false;
                bRegisterLock = false;
                YFSAvailHotSkuManager.logExtraMessage(null, null, new Object[] { "Lock Not Required ; Quantity Multipler is -ve ", oInv.oInventoryItem.getItem_Id(), ":", oInv.oInventoryItem.getUom() });
              }
              else
              {
                if (oInv.colShipNodeKeys != null) {
                  colShipNodes.addAll(oInv.colShipNodeKeys);
                }
                if (!YFCCommon.isVoid(oInv.sShipNode)) {
                  colShipNodes.add(oInv.sShipNode);
                }
                bLock = YFSAvailHotSkuManager.getInstance().doesItemNeedToBeLocked(oInv, colShipNodes, oInv.sDemandType);
              }

            }
            else
              bLock = false;
          }
        }
        else {
          bRegisterLock = false;
        }

        // Granular node locking replaces the item lock, never registers, and is taken at most once
        // per struct.
        if ((YFSAvailHotSkuManager.useGranularLockingForItem) && (bLock))
        {
          cat.debug("Granular Item Node Lock required ");
          bRegisterLock = false;
          if (!oInv.bGranularLockAttained)
          {
            lockInvItemNodeLock(oEnv, oInv, colShipNodes, oInv.sDemandType);
          }

        }
        else if (bLock)
          lockInvItemAndRegisterTime(oEnv, oInv, bRegisterLock, false, null);
        else if (!YFSAvailHotSkuManager.bUseOptimisticLockAvoidance)
        {
          cat.debug("Optmistic Lock Avoidance not used. Adding item to unlock transaction cache.");

          ((INVTransactionCache)oEnv.getTransactionCache("INV")).setItemInUnlockItemCache(oInv.oInventoryItem.getOrganization_Code(), oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getUom(), oInv.oInventoryItem.getProduct_Class());
        }

      }
      else if (!oInv.bExternalAvailability) {
        oInv.oInventoryItem = INVFactory.getInstance().getInventoryUpdate(oEnv, oInv.getInvItemOrg()).insertInventoryItem(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode, oInv.oInventoryOrgItemXref.sItemId, oInv.oInventoryOrgItemXref.sUOM, oInv.oInventoryOrgItemXref.sProductClass);
        oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();
      }
    }
    finally {
      cat.endTimer("lockInventoryItemForAvailabilityCheck"); } 
  }

  private boolean isValidTagControlledItem(YFS_Item oItem) {
    // Both "Y" and "S" count as tag controlled. A null item does not.
    if ((oItem != null) && ((YFCCommon.equals(oItem.getTag_Control_Flag(), "Y")) || (YFCCommon.equals(oItem.getTag_Control_Flag(), "S"))))
    {
      return true;
    }
    return false;
  }

	private boolean useHotSKUForTagForRetrivingAvail(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv){
		boolean bHasTagCriteria =false;
		if(!YFCCommon.isVoid(oInv.sInventoryTagKey)){
			bHasTagCriteria =true;
		}		
		if(oInv.colTagFilterCriteria!= null && oInv.colTagFilterCriteria.size() > 0){
			Iterator i=oInv.colTagFilterCriteria.iterator();
			YFS_Inventory_Tag oTempTag=null;
			while(i.hasNext()){
				oTempTag=(YFS_Inventory_Tag) i.next();
				if(!oTempTag.areAllAttributesEmpty()){
					bHasTagCriteria=true;
				}
			}
		}
		// The rule is read once and cached on the struct. A void result causes it to be read again
		// on the next call.
		if(YFCCommon.isVoid(oInv.sUseTotalFieldsForTag)) {
			readUseTotalFieldsForTagRule(oEnv, oInv);
		}
		// Hot SKU logic is used for availability only when no tag key or non-empty tag filter is
		// given and the summed-tag-totals rule is not "Y".
		if(!bHasTagCriteria && !YFCCommon.equals(oInv.sUseTotalFieldsForTag, "Y")) {
			cat.debug("useHotSKUForTagForRetrivingAvail = true");
			return true;
		}
		cat.debug("useHotSKUForTagForRetrivingAvail = false : HasTagCriteria = "+bHasTagCriteria+
				" : UseTotalFieldsForTag : "+oInv.sUseTotalFieldsForTag);
		return false;
	}
	
	public void readUseTotalFieldsForTagRule(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		YFCDataBuf ruleBuf = new YFCDataBuf();
		// The enterprise code falls back from the inventory organization to the item's
		// organization and then to "DEFAULT". The second branch needs oInventoryItem to be
		// non-null.
		if(!YFCCommon.isVoid(oInv.oOrganization)) {
			ruleBuf.append("EnterpriseCode", oInv.oOrganization.getInventory_Organization_Code());
		} else if(!YFCCommon.isVoid(oInv.oInventoryItem.getOrganization_Code())) {
			ruleBuf.append("EnterpriseCode", oInv.oInventoryItem.getOrganization_Code());
		} else {
			ruleBuf.append("EnterpriseCode", "DEFAULT");
		}
		oInv.sUseTotalFieldsForTag = YFSRuleManager.getSystemRules(oEnv, ruleBuf, "INSTALLATION", "SUM_AND_MAINTAIN_TOTAL_SUPPLY_DEMAND_FOR_TAG");
	}
	
	private boolean useHotSKUForTagForSupplyDemandUpdate(YFSContext oEnv, 
									YFS_INVENTORY_MAIN_STRUCT oInv, YFS_INVENTORY_UPDATE_STRUCT stUpd){
		if(YFCCommon.isVoid(oInv.sUseTotalFieldsForTag)) {
			readUseTotalFieldsForTagRule(oEnv, oInv);
		}
		if(!YFCCommon.equals(oInv.sUseTotalFieldsForTag, "Y") 
					&& !hasTagDescriptorsChanged(oEnv, oInv, stUpd)) {
			cat.debug("useHotSKUForTagForSupplyDemandUpdate = true");
			return true;
		}
		cat.debug("useHotSKUForTagForSupplyDemandUpdate = false : UseTotalFieldsForTag = "+oInv.sUseTotalFieldsForTag);
		return false;
	}
	
	private boolean hasTagDescriptorsChanged(YFSContext oEnv, 
					YFS_INVENTORY_MAIN_STRUCT oInv, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
		if(stUpd == null) return false;
		if(stUpd.oPassedFromTagInfo != null) {
			// Both passed tags get the current item key stamped on them before comparison, which
			// changes the caller's update struct.
			stUpd.oPassedFromTagInfo.setInventory_Item_Key(oInv.sInventoryItemKey);

			if(INVFactory.getInstance().getInventoryUpdate(oEnv,oInv.getInvItemOrg())
					.hasTagDescriptorsChanged(oEnv, stUpd.oPassedFromTagInfo, oInv.oItem)) {
				cat.debug("Tag descriptors of FromTag has changed.");
				return true;
			}
		}
		if(stUpd.oPassedToTagInfo != null) {
			stUpd.oPassedToTagInfo.setInventory_Item_Key(oInv.sInventoryItemKey);

			if(INVFactory.getInstance().getInventoryUpdate(oEnv, oInv.getInvItemOrg())
					.hasTagDescriptorsChanged(oEnv, stUpd.oPassedToTagInfo, oInv.oItem)) {
				cat.debug("Tag descriptors of ToTag has changed.");
				return true;
			}
		}
		return false;
	}
	
	private void lockInvItemAndRegisterTime(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bRegisterLock
			, boolean bForSupplyDemandUpd, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
		if(cat.isDebugEnabled()){
			cat.debug("Locking Inventory Item Key="+oInv.oInventoryItem.getInventory_Item_Key()
					+ ", Org="+oInv.oInventoryItem.getOrganization_Code()
					+ ", ID="+oInv.oInventoryItem.getItem_Id() +", PC="+oInv.oInventoryItem.getProduct_Class()
					+ ", UOM="+oInv.oInventoryItem.getUom());
		}
		long lStartTimeMillis=System.currentTimeMillis();
		// The timed, no-wait path runs only when the hot SKU feature and timeout locking are both
		// on, the abnormal-time threshold is above zero, and this item has not yet failed the
		// allowed number of times.
		if(YFSAvailHotSkuManager.bUseHotSKUFeature  && YFSAvailHotSkuManager.bUseTimeOutLocking 
				&& YFCDoubleUtils.greaterThan(YFSAvailHotSkuManager.secondsToClassifyAsAbnormalTime, 0)  
					&& oInv.iNumFailedAttempsToLockItem < YFSAvailHotSkuManager.numberOfAbnormalLocksForSwitchToHotSKU){
			try{
				YFSAvailHotSkuManager.logExtraMessage(null, null, "Selecting inventory item: "+oInv.oInventoryItem.getInventory_Item_Key()+
						" with query time out.");
				lockInvItemWithNoWait(oEnv, oInv.oInventoryItem.getInventory_Item_Key());
				double dElapseTimeSecs=(System.currentTimeMillis() - lStartTimeMillis) / 1000.0d;
				registerLockTime(oInv, bRegisterLock, dElapseTimeSecs);
			}catch(YFCDBException e){
				// This count lives on the struct, so it carries across every retry for the same
				// item within this request.
				oInv.iNumFailedAttempsToLockItem++;
				YFSAvailHotSkuManager.logExtraMessage(null, null, "Time out occured during lock inventory item and register time for item : "+
						oInv.oInventoryItem.getInventory_Item_Key() + " :Failed attempt = "+oInv.iNumFailedAttempsToLockItem);
				// Lock time is registered even on failure, so slow or timed-out locks still feed
				// the hot SKU statistics. For example, 2500 ms elapsed is registered as 2.5
				// seconds.
				double dElapseTimeSecs=(System.currentTimeMillis() - lStartTimeMillis) / 1000.0d;
				registerLockTime(oInv, bRegisterLock, dElapseTimeSecs);
				// When the caller asked for an exception, the flag is set before rethrowing so the
				// caller can tell a lock timeout from other database errors.
				if(oInv.bThrowExceptionOnTimeoutLockFailure) {
					oInv.bFailedDuringlockInvItemAndRegisterTime = true;
					throw e;
				}
				// Recursing back into the public lock entry point retries with the failure count
				// raised, so after numberOfAbnormalLocksForSwitchToHotSKU failures the timed path
				// is skipped and the blocking lock in the else branch is used.
				if(bForSupplyDemandUpd) {
					lockInventoryItemForSupplyDemandUpdate(oEnv, oInv, stUpd);
				} else {
					lockInventoryItemForAvailabilityCheck(oEnv, oInv);
				}
			}
		}else{
			// The true flag takes the lock by waiting rather than failing at once, unlike the
			// no-wait attempts.
			INVFactory.getCache(oEnv).getInventoryItemWithLock(oEnv, oInv.oInventoryItem.getInventory_Item_Key(), true);
			double dElapseTimeSecs=(System.currentTimeMillis() - lStartTimeMillis) / 1000.0d;
			registerLockTime(oInv, bRegisterLock, dElapseTimeSecs);
		}
	}
	
	private void lockInvItemWithNoWait(YFSContext oEnv, String sInvItemKey){
		int iNumberOfAttempt = 1;
		
		// If the configured attempt count is below 1, the loop body never runs and the method
		// returns without taking the lock.
		while(iNumberOfAttempt <= YFSAvailHotSkuManager.iNumberOfLockWithNoWaitAttemptsWithinTheAbnormalTime){
			try{
				INVFactory.getCache(oEnv).getInventoryItemWithLock(oEnv, sInvItemKey, false);
				YFSAvailHotSkuManager.logExtraMessage(null, null, "Successfully obtained a lock for with no wait for: InventoryItemKey = "+sInvItemKey);
				return;
			}catch(YFCDBException e){
				YFSAvailHotSkuManager.logExtraMessage(null, null, "Select for update no wait failed for: InventoryItemKey = "+sInvItemKey + " : Number of attempt = "+iNumberOfAttempt);
				// The last attempt rethrows instead of sleeping, so the caller sees the database
				// exception only after every attempt has failed.
				if(iNumberOfAttempt == YFSAvailHotSkuManager.iNumberOfLockWithNoWaitAttemptsWithinTheAbnormalTime){
					YFSAvailHotSkuManager.logExtraMessage(null, null, "Lock inventory item with no wait failed for: InventoryItemKey = "+sInvItemKey);
					throw e;
				}
			}
			YFSAvailHotSkuManager.logExtraMessage(null, null, "Sleeping for " + YFSAvailHotSkuManager.getInstance().getSleepTimeInMSWhenLockNoWaitFails() + " ms.");
			try {
				Thread.sleep(YFSAvailHotSkuManager.getInstance().getSleepTimeInMSWhenLockNoWaitFails());
			} catch(InterruptedException inte) {
				cat.debug("Interruped while sleeping. Will continue");
				cat.verbose(inte);
			}
			iNumberOfAttempt ++;
		}
	}
	
	PLTQueryBuilder getInventoryItemWC(String sInvItemKey){
		StringBuffer sbWhere=new StringBuffer();	
		sbWhere.append(" WHERE INVENTORY_ITEM_KEY = '"+YFCEntityDBHome.fixDBString(sInvItemKey)+"'");
		
		PLTQueryBuilder bldr = new PLTQueryBuilder(
			(YFCEntityDBHome)YFS_Inventory_ItemDBHome.getInstance());
		bldr.appendString("INVENTORY_ITEM_KEY", "=", YFCEntityDBHome.fixDBString(sInvItemKey));
		return bldr;
	}

	private void registerLockTime(YFS_INVENTORY_MAIN_STRUCT oInv, boolean bRegisterLock,
			double dElapseTimeSecs) {
		if(bRegisterLock){
			YFSAvailHotSkuManager.getInstance().registerLockTime(oInv.oInventoryItem.getOrganization_Code(),
					oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getUom(), oInv.oInventoryItem.getProduct_Class(), dElapseTimeSecs);					
		}
	}
	
	@Override
	public void lockInventoryItemForSupplyDemandUpdate(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, 
															YFS_INVENTORY_UPDATE_STRUCT stUpd){
		cat.beginTimer("lockInventoryItemForSupplyDemandUpdate");
		try{
			if(oInv.oInventoryItem!=null){
				boolean bRegisterLock=true;
				if(YFSAvailHotSkuManager.bUseHotSKUFeature ){
					// Always-lock structs and tag-controlled items whose totals or tag descriptors
					// must be maintained are locked directly. Their lock time is not registered,
					// so they do not affect hot SKU classification.
					if(oInv.bAlwaysLocks || (isValidTagControlledItem(oInv.oItem) 
								&& !useHotSKUForTagForSupplyDemandUpdate(oEnv, oInv, stUpd))){
						YFSAvailHotSkuManager.logExtraMessage(null, null, "Not using Hot SKU logic for supply or demand update.");
						oInv.bLock=true;
						bRegisterLock=false;
					}else {
						YFSAvailHotSkuManager.logExtraMessage(null, null, "Using Hot SKU logic for supply or demand update.");
						// Once an item has been left unlocked in this transaction, it stays
						// unlocked for the rest of the transaction, so repeated updates to it
						// never block.
						if(!((INVTransactionCache)oEnv.getTransactionCache("INV"))
								.isItemInUnlockItemCache(oInv.oInventoryItem.getOrganization_Code(), oInv.oInventoryItem.getItem_Id()
														, oInv.oInventoryItem.getUom(), oInv.oInventoryItem.getProduct_Class())){
							oInv.bLock =YFSAvailHotSkuManager.getInstance().useUpdateModeForInventoryTables(oInv.oInventoryItem.getOrganization_Code(), oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getUom(), oInv.oInventoryItem.getProduct_Class());	
						}else {
							cat.debug("Inventory item is in unlock transaction cache. Not locking.");
							oInv.bLock =false;
						}
					}
				}else {
					oInv.bLock=true;
					bRegisterLock=false;
				}
				if(oInv.bLock) {
					// Passing true sends a timed-out lock back into this method rather than into
					// the availability-check lock.
					lockInvItemAndRegisterTime(oEnv, oInv, bRegisterLock, true, stUpd);
				}else{
					((INVTransactionCache)oEnv.getTransactionCache("INV"))
						.setItemInUnlockItemCache(oInv.oInventoryItem.getOrganization_Code(), oInv.oInventoryItem.getItem_Id()
								, oInv.oInventoryItem.getUom(), oInv.oInventoryItem.getProduct_Class());
				}
			}else if (!oInv.bExternalAvailability){
				// No inventory item exists yet, so one is created from the org-item cross
				// reference and no lock is taken. Externally available items are left without one.
				oInv.oInventoryItem=
					INVFactory.getInstance().getInventoryUpdate(oEnv,oInv.getInvItemOrg()).insertInventoryItem(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode,
						oInv.oInventoryOrgItemXref.sItemId, oInv.oInventoryOrgItemXref.sUOM,oInv.oInventoryOrgItemXref.sProductClass);				
				oInv.sInventoryItemKey=oInv.oInventoryItem.getInventory_Item_Key();
			} 
		}finally{
			cat.endTimer("lockInventoryItemForSupplyDemandUpdate");
		}
	}
	
	private void makeAllocatableMapFromSupply(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand){
		
		cat.beginTimer("makeAllocatableMapFromSupply");

		if (cat.isVerboseEnabled()){
			cat.verbose(" : " + oInv);
		}
		try{
			// The list is rebuilt on every call, so earlier allocatable nodes on this struct are
			// discarded.
			oInv.colAllocatableNodes=new ArrayList<YFSAllocateItemShipNode>();
			if(oInv.colSupply!=null){
				YFS_Inventory_Supply oSupply=null;
				//shipnode priority 
				YFSSourcingStruct oSourcingStruct= YFSAvailabilityManagerImpl.getInstance().getSourcingStructForOrganization(oEnv, oInv, 
						oInv.sOrganizationCode,oInv.sDistributionRuleId);
				int i=0;
				for(;i<oInv.colSupply.size();i++){
					oSupply=(YFS_Inventory_Supply)oInv.colSupply.get(i);
					// This setting stays on the struct after the loop, so later matching with the
					// same struct also allows partial tag matches.
					if (oInv.bForGetSupplyDetails) {
						//Using soft matching on Get Supply only
						oInv.bAllowPartialTagMatch = true;
					}
					if(validSupplyDemandMatch(oEnv, oInv, oSupply, oDemand)){
						fillSupplyPriority(oEnv, oSupply, oSourcingStruct.colItemShipNode);
						addSupplyForAllocate(oEnv,oInv,oInv.colAllocatableNodes,oSupply);
					}
				}
			}

			
			Iterator i=null;
			YFS_Inventory_Demand oTempDemand=null;
			//Check for the demand that did not get allocated
			if(oInv.colDemand!=null && oInv.bPopulateUnmatchedDemand){
				i=oInv.colDemand.iterator();
				while(i.hasNext()){
					oTempDemand=(YFS_Inventory_Demand)i.next();

					// Any demand not fully allocated is reported, whether it is partly allocated
					// or not allocated at all. For example, a quantity of 10 with 4 allocated is
					// added.
					if(!YFCDoubleUtils.equals(oTempDemand.getAllocatedQty(),oTempDemand.getQuantity())){
						addUnmatchedDemand(oEnv,oInv,oInv.colAllocatableNodes,oTempDemand);
					}
				}
			}
			
		}finally{
			cat.endTimer("makeAllocatableMapFromSupply");
		}
	}
	
	private void fillSupplyPriority(YFSContext oEnv, YFS_Inventory_Supply oSupply, List colItemShipNode) {
		// A supply whose ship node is not in the sourcing list keeps this default priority.
		// Otherwise the first list entry with the same node key supplies it.
		oSupply.setPriority(9999999.0f);
		int iSize = colItemShipNode.size();
		for(int i=0; i<iSize; i++) {
			YFS_Item_Ship_Node oItemShipNode =  (YFS_Item_Ship_Node)colItemShipNode.get(i);
			if(YFCUtils.equals(oItemShipNode.getShipnode_Key(), oSupply.getShipnode_Key())) {
				oSupply.setPriority(oItemShipNode.getPriority());
				break;
			}
		}
	}
	private void makeKitAllocatableMapFromSupply(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv
			, YFS_Inventory_Demand oParentDemand){
		
		cat.beginTimer("makeKitAllocatableMapFromSupply");

		if (cat.isVerboseEnabled()){
			cat.verbose(" : " + oParentInv);
		}
		try{
			oParentInv.colAllocatableNodes = new ArrayList<YFSAllocateItemShipNode>();
			
			for(int i=0; i<oParentInv.colChildInv.size(); i++) {
				YFS_INVENTORY_MAIN_STRUCT oChildInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv.get(i);
				// Each component is matched against the kit's demand before its own allocatable
				// map is built.
				fillDemandData(oEnv, oChildInv, oParentDemand);
				makeAllocatableMapFromSupply(oEnv, oChildInv, oParentDemand);
			}
			

			// A kit with no components ends with an empty allocatable list.
			if(oParentInv.colChildInv.size() <= 0) return;
			
			// The first component's allocatable nodes drive the kit's node list.
			List colDriver = ((YFS_INVENTORY_MAIN_STRUCT)oParentInv.colChildInv.get(0)).colAllocatableNodes;
			// Only ship nodes that the first component can allocate from are considered for the
			// kit.
			for(int i=0; i<colDriver.size(); i++){
				YFSAllocateItemShipNode oAllocateStruct = (YFSAllocateItemShipNode)colDriver.get(i);
				YFS_Inventory_Supply oSupply = getQtyForShipNode(oEnv, oParentInv, oAllocateStruct.getShipNodeKey());
				addSupplyForAllocate(oEnv, oParentInv,oParentInv.colAllocatableNodes, oSupply);
			}
			
		}finally{
			cat.endTimer("makeKitAllocatableMapFromSupply");
		}
	}

	// For tracing purpose
	/**
	 * Orders by organization, item, UOM and product class joined with ':'. A null field takes part
	 * as the text "null".
	 */
	private static class INVInventoryMainStructItemComparator implements Comparator<YFS_INVENTORY_MAIN_STRUCT>
	{
		public int compare( YFS_INVENTORY_MAIN_STRUCT alpha, YFS_INVENTORY_MAIN_STRUCT beta )
		{
			String sAlphaKey = alpha.sOrganizationCode + ":" + alpha.sItemId + ":" + alpha.sUOM + ":" + alpha.sProductClass;
			String sBetaKey = beta.sOrganizationCode + ":" + beta.sItemId + ":" + beta.sUOM + ":" + beta.sProductClass;
			return sAlphaKey.compareTo( sBetaKey );
		}
	}
	/**
	 * Builds one supply record for a kit at a single ship node from its components'
	 * allocatable-node data. Both passes assume each component has at most one matching entry for
	 * the node, since they stop at the first match.
	 */
	private YFS_Inventory_Supply getQtyForShipNode( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv, String sShipNode )
	{
		cat.beginTimer( "getQtyForShipNode" );
		if( cat.isVerboseEnabled() )
		{
			cat.verbose( " : " + oParentInv );
		}
		YFS_Inventory_Supply oSupply;
		try
		{
			oSupply = YFS_Inventory_Supply.newInstance( oEnv );
			// Start from the largest int value so that the minimum over the components can be taken
			double dKitOnhand = Integer.MAX_VALUE;
			double dKitAllocated = Integer.MAX_VALUE;
			double dKitHardReserved = Integer.MAX_VALUE;
			double dKitPriority = 9999999.0;
			double dOnhand = 0.0;
			double dAllocated = 0.0;
			double dHardReserved = 0.0;
			double dPriority = 9999999.0;
			boolean bKitTracked = false;
			boolean bTracked = true;
			double dKitQty = 0.0;
			oSupply.setShipnode_Key( sShipNode );
			//
			// Minimum of individual items is kit availability, get minimum for onhand, allocated and hard reserved
			//
			for( int i = 0; i < oParentInv.colChildInv.size(); i++ )
			{
				YFS_INVENTORY_MAIN_STRUCT oChildInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv.get( i );
				dKitQty = oChildInv.oKitLine.getKit_Qty();
				// These reset for each component. A component with no entry for this node still
				// counts as tracked with zero quantities, which forces the kit on-hand to 0.
				dOnhand = 0.0;
				dAllocated = 0.0;
				dHardReserved = 0.0;
				bTracked = true;
				dPriority = 9999999.0;
				for( int j = 0; j < oChildInv.colAllocatableNodes.size(); j++ )
				{
					YFSAllocateItemShipNode oAllocateStruct = ( YFSAllocateItemShipNode ) oChildInv.colAllocatableNodes.get( j );
					if( !YFCUtils.equals( oAllocateStruct.getShipNodeKey(), sShipNode ) )
					{
						continue;
					}
					// Each component is turned into whole kits by truncating toward zero: an
					// on-hand of 7 with a kit quantity of 2 gives 3 kits.
					dOnhand = ( int ) ( oAllocateStruct.getQuantity() / dKitQty );
					dAllocated = ( int ) ( oAllocateStruct.getHardAllocatedQty() / dKitQty );
					dHardReserved = ( int ) ( oAllocateStruct.getHardReservedQty() / dKitQty );
					bTracked = oAllocateStruct.getTracked();
					dPriority = oAllocateStruct.getPriority();
					break;
				}
				// Untracked components never limit the kit. If no component is tracked, the
				// quantities stay at Integer.MAX_VALUE and the supply is marked untracked.
				if( bTracked )
				{
					if( YFCDoubleUtils.greaterThan( dKitOnhand, dOnhand ) )
					{
						dKitOnhand = dOnhand;
					}
					if( YFCDoubleUtils.greaterThan( dKitAllocated, dAllocated ) )
					{
						dKitAllocated = dAllocated;
					}
					if( YFCDoubleUtils.greaterThan( dKitHardReserved, dHardReserved ) )
					{
						dKitHardReserved = dHardReserved;
					}
					bKitTracked = true;
				}
				// Priority takes the minimum over all components, tracked or not. A component
				// without this node keeps the 9999999.0 default.
				if( YFCDoubleUtils.greaterThan( dKitPriority, dPriority ) )
				{
					dKitPriority = dPriority;
				}
			}
			//
			// If allocated and hard reserved quantities is more than the onhand, this is taken as extra order qty
			//
			double dKitExtraOrder = 0.0;
			double dExtraOrder = 0.0;
			double dExtraOnhand = 0.0;
			double dExtraAllocated = 0.0;
			double dExtraHardReserved = 0.0;
			for( int i = 0; i < oParentInv.colChildInv.size(); i++ )
			{
				YFS_INVENTORY_MAIN_STRUCT oChildInv = ( YFS_INVENTORY_MAIN_STRUCT ) oParentInv.colChildInv.get( i );
				dKitQty = oChildInv.oKitLine.getKit_Qty();
				dExtraOrder = 0.0;
				dExtraOnhand = 0.0;
				dExtraAllocated = 0.0;
				dExtraHardReserved = 0.0;
				for( int j = 0; j < oChildInv.colAllocatableNodes.size(); j++ )
				{
					YFSAllocateItemShipNode oAllocateStruct = ( YFSAllocateItemShipNode ) oChildInv.colAllocatableNodes.get( j );
					// Untracked entries contribute no extra order.
					if( !YFCUtils.equals( oAllocateStruct.getShipNodeKey(), sShipNode ) || !oAllocateStruct.getTracked() )
					{
						continue;
					}
					// Worked example with kit quantity 1: component on-hand 5, allocated 8,
					// reserved 0 and kit minimums 3, 2, 0 leave 2 on hand and 6 allocated, so (6 +
					// 0 - 2) / 1 = 4 extra kits are on order.
					dExtraOnhand = ( int ) ( oAllocateStruct.getQuantity() - ( dKitOnhand * dKitQty ) );
					dExtraAllocated = ( int ) ( oAllocateStruct.getHardAllocatedQty() - ( dKitAllocated * dKitQty ) );
					dExtraHardReserved = ( int ) ( oAllocateStruct.getHardReservedQty() - ( dKitHardReserved * dKitQty ) );
					dExtraOrder = ( int ) ( ( ( dExtraAllocated + dExtraHardReserved ) - dExtraOnhand ) / dKitQty );
					break;
				}
				// Takes the largest extra order of any component. It never drops below zero
				// because it starts at 0.
				if( YFCDoubleUtils.greaterThan( dExtraOrder, dKitExtraOrder ) )
				{
					dKitExtraOrder = dExtraOrder;
				}
			}
			oSupply.setQuantity( dKitOnhand );
			// The extra order is reported as hard-allocated kits. On-hand and hard-reserved keep
			// the component minimums.
			oSupply.setHardAllocatedQty( dKitAllocated + dKitExtraOrder );
			oSupply.setHardReservedQty( dKitHardReserved );
			oSupply.setTracked( bKitTracked );
			oSupply.setPriority( dKitPriority );
		}
		finally
		{
			cat.endTimer( "getQtyForShipNode" );
		}
		return oSupply;
	}
	/**
	 * Adds the supply to the node entry with the same ship node key. Otherwise it appends a new
	 * entry with the default priority, so each key gets one entry when only this path adds nodes.
	 */
	private void addSupplyForAllocate( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colAllocatableNodes, YFS_Inventory_Supply oSupply )
	{
		YFSAllocateItemShipNode oAllocateNode = null;
		int iFoundIndex = -1;
		for( int i = 0; i < colAllocatableNodes.size(); i++ )
		{
			oAllocateNode = ( YFSAllocateItemShipNode ) colAllocatableNodes.get( i );
			if( YFCUtils.equals( oAllocateNode.getShipNodeKey(), oSupply.getShipnode_Key() ) )
			{
				iFoundIndex = i;
				break;
			}
		}
		if( iFoundIndex >= 0 )
		{
			oAllocateNode = ( YFSAllocateItemShipNode ) colAllocatableNodes.get( iFoundIndex );
			oAllocateNode.addSupply( oEnv, oSupply );
		}
		else
		{
			oAllocateNode = new YFSAllocateItemShipNode();
			oAllocateNode.setInventoryItemKey( oSupply.getInventory_Item_Key() );
			oAllocateNode.setShipNode( getInstance().getShipNode( oEnv, oInv, oSupply.getShipnode_Key() ) );
			oAllocateNode.setShipNodeKey( oEnv, oSupply.getShipnode_Key() );
			oAllocateNode.setPriority( 9999999.0 );
			oAllocateNode.addSupply( oEnv, oSupply );
			colAllocatableNodes.add( oAllocateNode );
		}
	}
	/**
	 * Same lookup as for supply. A demand with a void ship node key gets an entry with no ship
	 * node set.
	 */
	private void addUnmatchedDemand( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colAllocatableNodes,
			YFS_Inventory_Demand oDemand )
	{
		YFSAllocateItemShipNode oAllocateNode = null;
		int iFoundIndex = -1;
		for( int i = 0; i < colAllocatableNodes.size(); i++ )
		{
			oAllocateNode = ( YFSAllocateItemShipNode ) colAllocatableNodes.get( i );
			if( YFCUtils.equals( oAllocateNode.getShipNodeKey(), oDemand.getShipnode_Key() ) )
			{
				iFoundIndex = i;
				break;
			}
		}
		if( iFoundIndex >= 0 )
		{
			oAllocateNode = ( YFSAllocateItemShipNode ) colAllocatableNodes.get( iFoundIndex );
			oAllocateNode.addUnmatchedDemand( oEnv, oDemand );
		}
		else
		{
			oAllocateNode = new YFSAllocateItemShipNode();
			oAllocateNode.setInventoryItemKey( oDemand.getInventory_Item_Key() );
			if( !YFCCommon.isVoid( oDemand.getShipnode_Key() ) )
			{
				oAllocateNode.setShipNode( getInstance().getShipNode( oEnv, oInv, oDemand.getShipnode_Key() ) );
				oAllocateNode.setShipNodeKey( oEnv, oDemand.getShipnode_Key() );
			}
			oAllocateNode.setPriority( 9999999.0 );
			oAllocateNode.addUnmatchedDemand( oEnv, oDemand );
			colAllocatableNodes.add( oAllocateNode );
		}
	}
	public void checkAvailabilityForADemand( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oNewDemand )
	{
		cat.beginTimer( "checkAvailabilityForADemand" );
		if( cat.isVerboseEnabled() )
		{
			cat.verbose( " : " + oInv );
		}
		try
		{
			//Exception Case for demands which are past the lead time window
			YFS_Allocation_Rule oScheduleRule = getDefaultScheduleRule( oEnv, oInv );
			// Past the demand end date, with the rule assuming infinite inventory, the demand is
			// fully allocated and no supply or demand is read.
			if( oScheduleRule != null && YFCCommon.equals( oScheduleRule.getAssume_Inf_Inv_After_Lead_Time(), "Y" ) &&
					oNewDemand.getDemand_Ship_Date().after( oInv.tDemandEndDate ) )
			{
				oNewDemand.setAllocatedQty( oNewDemand.getQuantity() );
				return;
			}
			// Existing supply and demand must be loaded and matched first, so that the new demand
			// is checked against what is left.
			processExistingDemands( oEnv, oInv, true );
			this.fillDemandData( oEnv, oInv, oNewDemand );
			// Must be set before the new demand is processed.
			oInv.bMatchUnsegmentedSupply = oInv.bUseEnhancedSegmentBasedAllocation;
			this.processSpecificDemand( oEnv, oInv, oNewDemand, 1 );
			
			// Other organizations' demands are added only when this struct is itself in its
			// consumable list.
			addDemandsOfOtherOrgs(oInv);
		}
		finally
		{
			cat.endTimer( "checkAvailabilityForADemand" );
		}
	}
	protected void addDemandsOfOtherOrgs(YFS_INVENTORY_MAIN_STRUCT oInv) {
		if(oInv.consumableInventoryStructList.size() > 0 && oInv.consumableInventoryStructList.contains(oInv))
		{
			getInstance().addDemandsFromOtherOrganizations( oInv);
		}
		
	}
	/**
	 * Looks up the enterprise's allocation rule for the fixed document type shown.
	 */
	private YFS_Allocation_Rule getDefaultScheduleRule( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv )
	{
		YFCDataBuf InBuf = new YFCDataBuf();
		InBuf.append( "EnterpriseCode", oInv.sOrganizationCode );
		InBuf.append( "DocumentType", "0001" );
		return YFSRuleManager.getAllocationRule( oEnv, InBuf, "SYSTEM" );
	}
	public void processExistingDemands( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bRegisterHotSkuAvailability )
	{
		cat.beginTimer( "processExistingDemands" );
		if( cat.isVerboseEnabled() )
		{
			cat.verbose( " : " + oInv );
		}
		try
		{
			List listOfConsumingInventoryStructList = new ArrayList();
			List<YFS_INVENTORY_MAIN_STRUCT> listAdditionalInv = null;
			// The load phase and the match phase use the same branch order: consumable list, then
			// additional items, then a single item. Changing one chain without the other would
			// match data that was never loaded.
			if( oInv.consumableInventoryStructList.size() > 0 )
			{
				// A set, so that a struct shared by several relationships is loaded once. The
				// resulting list has no defined order.
				Set consumableAndConsumingInvStructList = new HashSet();
				if( !YFCCommon.isVoid(oInv.relationMappingListOfStructs) && oInv.relationMappingListOfStructs.size() > 0 )
				{					
					cat.debug( "No of vmi Structs" + oInv.relationMappingListOfStructs.size());
					List relationMappingList = oInv.relationMappingListOfStructs;					
					 Iterator iterator = relationMappingList.iterator();					 					 
					 while ( iterator.hasNext() ) 
					 {				           		
						 YSCInventoryOrgRelationshipStruct oStruct = (YSCInventoryOrgRelationshipStruct)  iterator.next();						 
						 if( oStruct.oInv != null)
						 {
							 consumableAndConsumingInvStructList.addAll(oStruct.oInv.consumableInventoryStructList );
							 listOfConsumingInventoryStructList.add( oStruct.oInv);
						 }
				     }					 
				}
				List cumulativeListOfCosumables = new ArrayList(consumableAndConsumingInvStructList);
				
				cat.debug( "No. of consuming structs only in all VMI structs combined " + listOfConsumingInventoryStructList.size());
				cat.debug( "Combined Toatal No. of participating structs " + cumulativeListOfCosumables.size());
				
				getInstance().loadSupplyAndDemandAcrossMultipleItems( oEnv, cumulativeListOfCosumables, null );
			}
			else if( !oInv.colAdditionalInvItems.isEmpty() )
			{
				cat.debug( oInv.colAdditionalInvItems.size() + " additional inventory items exist" );
				listAdditionalInv = new ArrayList();
				addAllInvStructsForAdditionalItemsRecursively( listAdditionalInv, oInv );
				// Sort by organization, item, UOM and product class
				Collections.sort( listAdditionalInv, new INVInventoryMainStructItemComparator() );
				getInstance().loadSupplyAndDemandAcrossMultipleItems( oEnv, listAdditionalInv, oInv );
			}
			else
			{
				readSupplyAndDemand( oEnv, oInv );
			}
			if( oInv.consumableInventoryStructList.size() > 0 )
			{
				processExistingDemandForVMIStruct( oEnv, oInv, listOfConsumingInventoryStructList );
			}
			else if( !oInv.colAdditionalInvItems.isEmpty() )
			{
				processExistingDemandForAcrrossItemStruct( oEnv, oInv, listAdditionalInv );
			}
			else
			{
				matchSupplyDemandAfterDateCollectionCreation( oEnv, oInv, true );
			}
			//
			//Register the availability output for the registered quantity multiplier
			//
			if( bRegisterHotSkuAvailability && YFSAvailHotSkuManager.bUseHotSKUFeature )
			{
				if( oInv.oInventoryItem != null )
				{
					// A copy, so that the FEFO sort does not reorder the struct's own supply list.
					List colReturnedSupply = new ArrayList( oInv.colSupply );
					if( YFCCommon.equals( oInv.sConsiderFEFOMatching, "Y" ) )
					{
						Collections.sort( colReturnedSupply );
					}
					//
					//Collect the inquired nodes as a separate list
					//
					List colInquiredNodes = getInquiredNodesList( oEnv, oInv );
					// Registration is skipped while the multiplier is negative.
					if( !YFCDoubleUtils.lessThan( YFSAvailHotSkuManager.qtyMultiplier, 0.0 ) )
					{
						YFSAvailHotSkuManager.logExtraMessage( null, null, "Registering Availability - processExistingDemands" );
						YFSAvailHotSkuManager.getInstance().registerAvailability( oInv, colReturnedSupply, oInv.sDemandType, colInquiredNodes, oEnv.getDBDate().getYDate() );
					}
				}
			}
		}
		finally
		{
			cat.endTimer( "processExistingDemands" );
		}
	}
	/**
	 * Depth-first and parent first, so the struct passed in is always the first element.
	 */
	private void addAllInvStructsForAdditionalItemsRecursively(List listInvStructs, YFS_INVENTORY_MAIN_STRUCT oInv) {
		listInvStructs.add( oInv );
		Iterator i = oInv.colAdditionalInvItems.iterator();
		while( i.hasNext() )
		{
			YFS_INVENTORY_MAIN_STRUCT oChildInv = ( YFS_INVENTORY_MAIN_STRUCT ) i.next();
			addAllInvStructsForAdditionalItemsRecursively( listInvStructs, oChildInv );
		}
	}

	/**
	 * Supplies use their natural order, then the inventory item key. Demands use ship date
	 * ascending, then tag key descending, then the item key.
	 */
	private static class INVAcrossItemComparator implements Comparator<Comparable>
	{
		private String sInvItemKey = null;
		private int iFactor = 1;
		private INVAcrossItemComparator() 
		{
			// default constructor is not used
		}
		public INVAcrossItemComparator(YFS_INVENTORY_MAIN_STRUCT oInv, boolean bPutFirst)
		{
			sInvItemKey = oInv.sInventoryItemKey;
			iFactor = bPutFirst ? 1 : -1;
		}
		public int compare(Comparable o1, Comparable o2)
		{
			// The type of the first argument decides the rule, and the second is cast to the same
			// type. Other types compare as equal.
			if( o1 instanceof YFS_Inventory_Supply )
			{
				return compareSupplies((YFS_Inventory_Supply) o1, (YFS_Inventory_Supply) o2);
			}
			if( o1 instanceof YFS_Inventory_Demand )
			{
				return compareDemands ((YFS_Inventory_Demand) o1, (YFS_Inventory_Demand)o2);
			}
			
			return 0;
		}
		private int compareSupplies( YFS_Inventory_Supply alpha, YFS_Inventory_Supply beta )
		{
			int i = alpha.compareTo(beta);
			if( i == 0 )
			{
				return compareInventoryItemKeys(alpha.getInventory_Item_Key(), beta.getInventory_Item_Key());
			}
			return i;
		}
		private int compareDemands( YFS_Inventory_Demand alpha, YFS_Inventory_Demand beta )
		{
			int i = alpha.getDemand_Ship_Date().compareTo(beta.getDemand_Ship_Date());
			if( i != 0 )
			{
				return i;
			}
			// inventory tag keys are compared in reverse order
			i = YFCCommon.compareStrings( beta.getInventory_Tag_Key(), alpha.getInventory_Tag_Key() );
			if( i != 0 )
			{
				return i;
			}
			return compareInventoryItemKeys(alpha.getInventory_Item_Key(), beta.getInventory_Item_Key());
		}
		private int compareInventoryItemKeys(String sAlphaKey, String sBetaKey)
		{
			// The struct's own item key sorts first when iFactor is 1 and last when it is -1.
			// Other keys sort lexically.
			if( !YFCCommon.equals( sAlphaKey, sBetaKey ))
			{
				if( YFCCommon.equals( sAlphaKey, sInvItemKey ))
				{
					return -1 * iFactor;
				}
				if( YFCCommon.equals( sBetaKey, sInvItemKey ))
				{
					return 1 * iFactor;
				}
				
			}
			// With a null key that is not the struct's own, the pair compares as equal.
			if( sAlphaKey != null && sBetaKey != null )
			{
				return sAlphaKey.compareTo(sBetaKey); 
			}
			return 0;
		}
	}
	private void processExistingDemandForAcrrossItemStruct( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List listAllInvItems )
	{
		cat.beginTimer( "processExistingDemandForAcrrossItemStruct" );
		YFS_INVENTORY_MAIN_STRUCT structInv;
		// Firstly match the data of each inventory item on its own
		List listSupplyFromOthers = new ArrayList();
		List listDemandFromOthers = new ArrayList();
		
		Iterator iter = listAllInvItems.iterator();
		while( iter.hasNext() )
		{
			structInv = (YFS_INVENTORY_MAIN_STRUCT)iter.next();
			matchSupplyDemandAfterDateCollectionCreation( oEnv, structInv, true );
			// Identity check. The struct itself is in the list and must not have its own data
			// appended twice.
			if (oInv != structInv ) 
			{
				listSupplyFromOthers.addAll( structInv.colSupply );
				listDemandFromOthers.addAll( structInv.colDemand );
			}
		}
		// Collect all the supply and demands together
		oInv.colSupply.addAll( listSupplyFromOthers );
		oInv.colDemand.addAll( listDemandFromOthers );
		// For a kit, leftovers are only sorted and are not matched again across items.
		if( oInv.elemChildModelFilter == null ) // check for KIT. If kit then don't re-match unmatched supply/demand.
		{
			// Match the remaining data across the additional items
			cat.debug( "Matching supplies and demands across additional items" );
			sortSuppliesAndDemandsForMultipleInventoryItems( oInv, true );
			matchSupplyDemandAfterDateCollectionCreation( oEnv, oInv, false );
		}
		else
		{
			sortSuppliesAndDemandsForMultipleInventoryItems( oInv, false );	
		}
		debugSupplyAndDemandData( oInv );		
		cat.endTimer( "processExistingDemandForAcrrossItemStruct" );
	}
	private void sortSuppliesAndDemandsForMultipleInventoryItems(YFS_INVENTORY_MAIN_STRUCT oInv, boolean bOptimizeByInvItem) {
		cat.beginTimer( "sortSuppliesAndDemandsForMultipleInventoryItems" );
		if( bOptimizeByInvItem )
		{
			// among otherwise equal supplies, put those of this inventory item last
			Collections.sort( oInv.colSupply, new INVAcrossItemComparator(oInv, false) );
			// among otherwise equal demands, put those of this inventory item first
			Collections.sort( oInv.colDemand, new INVAcrossItemComparator(oInv, true) );
		}
		else
		{
			sortColSupply( oInv );
			Collections.sort( oInv.colDemand );
		}
		cat.endTimer( "sortSuppliesAndDemandsForMultipleInventoryItems" );
	}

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

		// An Item without a Supplies element adds no supply.
		YFCElement eSuppliesElem = eItemElem.getChildElement("Supplies");
		if (eSuppliesElem == null)
			return;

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

	/* Tag Functions */
	
	/**
	 * Builds the where clause for listing inventory tags from the tag filter criteria and the tag number.
	 */
	static PLTQueryBuilder getInventoryTagListFromFilterWC(YFS_INVENTORY_MAIN_STRUCT oInv) {
   		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_TagDBHome.getInstance(), false);

		if(oInv.oTagFilterCriteria != null) {
			YFCElement tempElem = oInv.oTagFilterCriteria.getXML(YFCDocument.createDocument(), oStaticTagTemplate.getDocumentElement());
			cleanUpInventoryTagXML(tempElem, oInv.oTagFilterCriteria);
			PLTQueryBuilder sClauseBldr = YFS_Inventory_TagDBHome.getInstance().getWhereClausePS(tempElem);
    		if(sClauseBldr.hasQueryAdded()) {
                qBldr.appendQueryBuilder(sClauseBldr);
			}
		}

		if(oInv.colTagFilterCriteria != null) {
			Iterator itr = oInv.colTagFilterCriteria.iterator();
			while(itr.hasNext()) {
				YFS_Inventory_Tag oInvTag = (YFS_Inventory_Tag) itr.next();
				YFCElement tempElem = oInvTag.getXML(YFCDocument.createDocument(), oStaticTagTemplate.getDocumentElement());
				cleanUpInventoryTagXML(tempElem, oInvTag);
	    		PLTQueryBuilder sClauseBldr = YFS_Inventory_TagDBHome.getInstance().getWhereClausePS(tempElem);
	    		if(sClauseBldr.hasQueryAdded()) {
     				// The first tag clause is appended without OR, so the filters form a
     				// disjunction only when more than one produced a condition.
     				if(qBldr.hasQueryAdded()) {
     					qBldr.appendOR(); 
     				}
	                qBldr.appendQueryBuilder(sClauseBldr);
     			}
			}
		}

		// The tag number is OR'd with the filter conditions and wrapped in parentheses. With no
		// filters and no tag number, the builder has no query and the caller reads no supply.
		if(!YFCCommon.isVoid(oInv.sTagNumber)) {
			if(qBldr.hasQueryAdded()) {
				qBldr.appendOR();
			}
			qBldr.setCurrentTable(YFS_Inventory_Tag.getTableCode());
			qBldr.appendOpenParenthesis().appendString("YFS_INVENTORY_TAG.TAG_NUMBER","=",oInv.sTagNumber);
			qBldr.appendCloseParenthesis();
		}
 
		return qBldr;  
	}

	/**
	 * Removes the audit attributes and all numeric attributes from the tag XML so that
	 * they are not part of the generated where clause.
	 */
   static void cleanUpInventoryTagXML(YFCElement tempElem, YFS_Inventory_Tag oInvTag) {
       // Remove attributes from temp XML element
       if(tempElem != null) {
           //Remove extra unwanted attributes
           tempElem.removeAttribute("Lockid");
           tempElem.removeAttribute("Createts");
           tempElem.removeAttribute("Modifyts");
           tempElem.removeAttribute("Createuserid");
           tempElem.removeAttribute("Modifyuserid");
           tempElem.removeAttribute("Createprogid");
           tempElem.removeAttribute("Modifyprogid");
           
           // Removing the numeric attributes from the Inventory_Tag Element
           Iterator iAttr = YFS_Inventory_Tag.getXMLAttributeNames().iterator();
           while(iAttr.hasNext()) {
               String sAttrName = (String) iAttr.next();
               Class atrClass = YFS_Inventory_Tag.getAttributeType(sAttrName);
               // Only attributes typed exactly Double or Number are dropped, since equals does not
               // match subclasses.
               if(Double.class.equals(atrClass) || Number.class.equals(atrClass)) {
                   tempElem.removeAttribute(sAttrName);
               }
           }
           
           // Removing the numeric attributes from all the child elements
           for (YFCIterable children = tempElem.getChildren(); children.hasNext();)
           {
               YFCElement eChild = (YFCElement)children.next();
               String sXMLGroupName = eChild.getTagName();
               
               Iterator iChildAttr = YFS_Inventory_Tag.getXMLAttributeNames(sXMLGroupName).iterator();
               while(iChildAttr.hasNext()) {
                   String sAttrName = (String) iChildAttr.next();
                   Class atrClass = YFS_Inventory_Tag.getAttributeType(sAttrName);
                   if(Double.class.equals(atrClass) || Number.class.equals(atrClass)) {
                       eChild.removeAttribute(sAttrName);
                   }
               }
           }
               
       }
   }
	
	/**
	 * Returns the list of Inventory Supply with their Inventory Tag when the where clause
	 * has a query. Else it returns an empty list. 
	 */
	private List getInvSupplyListWithInvTags(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, Map mInvTagMap, PLTQueryBuilder sWhereClause) {
		cat.beginTimer("getInvSupplyListWithInvTags");
		if(cat.isVerboseEnabled()) {
			cat.verbose(" : " + oInv);
		}
		try {
			List colInvSupplyList = new ArrayList();
            
            PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_SupplyDBHome.getInstance());
			// An empty tag where clause skips the query, so the result stays empty.
			if(sWhereClause.hasQueryAdded()) {
				getInventorySupplyListWC(oInv, mInvTagMap, sWhereClause, qBldr);
				// Integer.MAX_VALUE removes any row limit on the supply read.
				colInvSupplyList = YFS_Inventory_SupplyDBHome.getInstance().listWithWhere(oEnv, qBldr,Integer.MAX_VALUE );
			}
			
			Collection colShipNodes = getReqShipNodeSet(oEnv, oInv, false);
				
			YFS_Inventory_Supply oInvSupply = null;
			Iterator i = colInvSupplyList.iterator();
            while (i.hasNext()) {
                oInvSupply = (YFS_Inventory_Supply) i.next();
            	// && binds tighter than ||. A supply is kept when its node is in the required set,
            	// or when either flag is set, and all others are dropped.
            	if(colShipNodes != null && colShipNodes.contains(oInvSupply.getShipnode_Key()) || oInv.b45VersionATPCalc || //Filtering out shipnodes in memory
            			oInv.bAcrossAllDistributionRule) {
	                // Only supplies whose tag key was fetched get a tag attached. Others keep
	                // none.
	                if(mInvTagMap.containsKey(oInvSupply.getInventory_Tag_Key())) {
	                    oInvSupply.setTag((com.pelmevel.shared.dbi.YFS_Inventory_Tag) mInvTagMap.get(oInvSupply.getInventory_Tag_Key()));   // set the tag to the inv supply object
	                }
            	} else {
            		i.remove();
            	}
            }
			
			return colInvSupplyList;
		}finally {
			cat.endTimer("getInvSupplyListWithInvTags");
		}	
	}

	/**
	 * Appends the where clause, the tag key restriction and the sort order to the supply query.
	 */
	static void getInventorySupplyListWC(YFS_INVENTORY_MAIN_STRUCT oInv,
		Map mInvTagMap, PLTQueryBuilder sWhereClause, PLTQueryBuilder qBldr)
	{
		qBldr.appendQueryBuilder(sWhereClause);							
		// With an empty tag map, no tag-key restriction is added and supplies with any tag key
		// match.
		if(mInvTagMap.size() > 0){
			qBldr.appendAND();
			qBldr.appendStringForIN("INVENTORY_TAG_KEY", (String[])mInvTagMap.keySet().toArray(new String[mInvTagMap.keySet().size()]));
		}
		// FEFO matching orders by ship-by-date before ETA. The flag here must agree with the one
		// sortColSupply reads, or the early break in the expansion loop misses matches.
		if(YFCCommon.equals(oInv.sConsiderFEFOMatching,"Y")){
    		qBldr.appendOrderBy(" ORDER BY SHIP_BY_DATE, ETA, SHIPNODE_KEY");
    	}else{
			qBldr.appendOrderBy(" ORDER BY ETA, SHIP_BY_DATE, SHIPNODE_KEY");
		}
	}
	
	/* End of Tag Functions */

	/* Expand Supply Functions */
	
	private void processExpandSupplyForTag(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colInvSupplyList) {
		cat.beginTimer("processExpandSupplyForTag");
		if(cat.isVerboseEnabled()) {
			cat.verbose(" : " + oInv);
		}
		try {
			//Expanding Supply qty for those inv supply that are merged across Inv Node; ETA; Supplytype
			int iSupplyListSize = oInv.colSupply.size();
			boolean bChangeOccuredInList = false;
			
			cat.debug("*** Summary Supplies ***");
			printSupplies(oInv.colSupply);
			cat.debug("******************************************");
			cat.debug("*** Real supplies ***");
			printSupplies(colInvSupplyList);
			cat.debug("******************************************");
			
			for(int i=0; i<iSupplyListSize ; i++) {
				YFS_Inventory_Supply oInvSupply = (YFS_Inventory_Supply)oInv.colSupply.get(i);
				
				// Both lists must be in the same ETA, ship-by-date and node order. Matched tagged
				// supplies are removed, so the leading run of colInvSupplyList holds the
				// candidates for the current summary, and the first mismatch ends the search.
				for(int j=0; j<colInvSupplyList.size(); j++) {
					YFS_Inventory_Supply oInvSupplyWithTag = (YFS_Inventory_Supply)colInvSupplyList.get(j);

					// since colSupply and colInvSupplyList are sorted and grouped by ETA and ShipByDate
					// once a change (in ETA or ShipByDate) is detected no use in comparing further
					if(!oInvSupply.getEta().equals(oInvSupplyWithTag.getEta()) ||
						!oInvSupply.getShip_By_Date().equals(oInvSupplyWithTag.getShip_By_Date()) ||
						!YFCCommon.equals(oInvSupply.getShipnode_Key(), oInvSupplyWithTag.getShipnode_Key()) ) {
						break;
					}

					cat.debug("Matched ETA, ShipByDate, ShipnodeKey");
					
					if(compareInvSupplyObjects(oInvSupply, oInvSupplyWithTag)) {
						double dToReplaceQty = oInvSupply.getQuantity() - oInvSupplyWithTag.getQuantity();
						cat.debug("Matched InvSupplyObj and dToReplaceQty="+dToReplaceQty);
						// if the compatible supplies have same qunatities
						// remove the original supply and add this new one
						if(YFCCommon.equals(dToReplaceQty, 0.0) && !YFCCommon.equals(oInvSupply.getAvailability_Type(), "INFINITE")) {
							oInv.colSupply.remove(i);
		                    iSupplyListSize--; //Decrementing collection for both Add and Removed from list
		                    // Collection is shorted since one item was removed from the list, the current iteration
		                    // should process the new object by keeping same index 
		                    i--;
		                    
		                    // Replacements are appended past iSupplyListSize, so the outer loop
		                    // never revisits them.
		                    oInv.colSupply.add(oInvSupplyWithTag);
		                    colInvSupplyList.remove(oInvSupplyWithTag);
							bChangeOccuredInList = true;
		                    break;
		                }
		                else {
		                	// The summary keeps only the untagged remainder. For example, summary
		                	// 10 with tagged 4 leaves 6, and a later tagged 6 then replaces it
		                	// outright.
		                	oInvSupply.setQuantity(dToReplaceQty);
		                	
		                	oInv.colSupply.add(oInvSupplyWithTag);
		                	//When a repalcement is done, the corresponding supply in the Inventory Supply list with tag is removed. Therefore
		                	//in the subsequent replacements, one Inventory Supply could be replaced with more than one Supply.
		                	colInvSupplyList.remove(oInvSupplyWithTag);
		                	//Decrement the current index to ensure that if there are additional replacements to be done
		                	//then the index is retained. This is because the current element is removed. So the next element
		                	//should be positioned in the same index.
		                	j--;
		                	bChangeOccuredInList = true;
	                        
		                }
		                
					}
				}
			}
			// Appended supplies break the ETA/ship-by-date order, so the list is re-sorted with
			// the same FEFO choice used for the query order.
			if(bChangeOccuredInList){
				sortColSupply(oInv);  //Changes for sorting the Supply after addition and removal from the array list
			}
		}
		finally {
			cat.endTimer("processExpandSupplyForTag");
		}
	}
	
	protected void sortColSupply(YFS_INVENTORY_MAIN_STRUCT oInv){
		cat.beginTimer("sortColSupply");
		//Logic to sort the list properly 
		if(YFCCommon.equals(oInv.sConsiderFEFOMatching,"Y")){
    		Collections.sort(oInv.colSupply, new INVSupplyFEFOComparator());
    	}else{
    		Collections.sort(oInv.colSupply);
    	}
		cat.endTimer("sortColSupply");
	} 
	/* End of Expand Supply Functions */
	
	private void removeOnhandSupplyForCtrlNodeAndCalSupplyWithSafetyFactorPercentage(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv)
	{
		cat.beginTimer("removeOnhandSupplyForCtrlNodeAndCalSupplyWithSafetyFactorPercentage");
		try {
			// Removal goes through the iterator so the list can shrink while it is walked.
			for(Iterator i=oInv.colSupply.iterator(); i.hasNext();) {
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)i.next();
				
				YFS_Inventory_Supply_Type oType = oSupply.getSupplyTypeDefn(oEnv, false);
				if(YFCCommon.equals(oType.getOnhand_Supply(), "Y")) // If its Onhand supply
				{
					// Onhand supply from inventory control nodes is dropped only when both flags
					// are set. A dropped supply gets no safety factor.
					if(oInv.bConsiderInventoryNodeControl && oInv.bUseFutureSupplyOfInvControlNode)
					{
						if(oInv.colInvNodeControlNodes.contains(oSupply.getShipnode_Key())) // And supply from inventory control node 
						{
							cat.debug("Removing Supply For Node Control "+i);
							i.remove(); // We do not want to consider Onhand supply from InventoryNodeControl nodes
							continue;
						}
					}
						
					// Onhand and future supplies each use their own flag and node-type setting.
					if(oInv.bApplyOnhandSafetyFactor && nodeTypeReqApplyOnhandSafetyFactor(oEnv, oInv.oInventoryOrganization.getOrganization_Code(), oSupply))
					{
						/* Applying node specific safety factor percentage on this Onhand supply */
						applyOnhandSafetyFactorPercentageToSupply(oEnv, oInv, oSupply);
					}					
				}
				else
				{
					if(oInv.bApplyFutureSafetyFactor && nodeTypeReqApplyFutureSafetyFactor(oEnv, oInv.oInventoryOrganization.getOrganization_Code(),oSupply))
					{
						/* Applying node specific safety factor percentage on this Future supply */
						applyFutureSafetyFactorPercentageToSupply(oEnv, oInv, oSupply);
					}
				}
			}
		}
		finally {
			cat.endTimer("removeOnhandSupplyForCtrlNodeAndCalSupplyWithSafetyFactorPercentage");
		}		
	}

	private boolean nodeTypeReqApplyOnhandSafetyFactor(YFSContext oEnv, String invOrgCode, YFS_Inventory_Supply oSupply)
	{
		YFS_Ship_Node oNode = YCPFactory.getInstance().getShipNode(oEnv, oSupply.getShipnode_Key());
		YFS_Inv_Node_Type oInvNodeType = YFSRuleManager.getInvNodeType(oEnv, oNode.getNode_Type(), invOrgCode);
		
		// A node type with no configuration for this organization never applies the factor.
		if(oInvNodeType != null && YFCCommon.equals("Y",oInvNodeType.getApply_Onhand_Safety_Factor()))
		{
			return true;
		}
		return false;
	}
	
	private boolean nodeTypeReqApplyFutureSafetyFactor(YFSContext oEnv, String invOrgCode, YFS_Inventory_Supply oSupply)
	{
		YFS_Ship_Node oNode = YCPFactory.getInstance().getShipNode(oEnv, oSupply.getShipnode_Key());
		YFS_Inv_Node_Type oInvNodeType = YFSRuleManager.getInvNodeType(oEnv, oNode.getNode_Type(), invOrgCode);
		
		// As with onhand supply, a missing node type means no future factor.
		if(oInvNodeType != null && YFCCommon.equals("Y",oInvNodeType.getApply_Future_Safety_Factor()))
		{
			return true;
		}
		return false;
	}
	
	private YFS_Item_Node_Defn getItemNodeDefn(YFSContext oEnv, YFS_Item oItem, String sNodeKey)
	{
		// A missing item yields no item-node definition, which pushes the callers to the item or
		// supply-type settings.
		if (oItem != null)
		{
			return oItem.getItem_Node_Defn(sNodeKey);
		}
		return null;
	}
	
	private void applyOnhandSafetyFactorPercentageToSupply(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply)
	{	
		/*
		 * 0. Find ItemNodeDefn, if not null
		 * 1. If Onhand_Safety_Factor_Pct(percentage) is not null then apply that %percentage to the supply
		 *    (only when a safety factor percentage is configured for the supply type)
		 * 2. If ItemNodeDefn is null, then
		 * 2.1. Get the item level Onhand_Safety_Factor_Qty and Onhand_Safety_Factor_Pct(percentage)
		 * 2.2. If Onhand_Safety_Factor_Qty is null, but  Onhand_Safety_Factor_Pct(percentage) is not then apply %percentage of supply
		 * 2.3. If both Onhand_Safety_Factor_Qty and Onhand_Safety_Factor_Pct(percentage) is null then get Supply.Safetyfactorpct(percentage) of this supply from mOnhandSupplyTypeSafetyFactorPct and apply on the supply(if not null)
		 */
		
		YFS_Item_Node_Defn itemNodeDefn = getItemNodeDefn(oEnv, oInv.oItem, oSupply.getShipnode_Key());
		
		// With no item there is no item-node definition either, so only the supply-type percentage
		// is applied and both branches below are skipped.
		if (oInv.oItem == null) // Where item details are not provided as input, then load configuration of all items from HashMap
			getAndApplySaftyFactorPctForSupplyType(oInv.mOnhandSupplyTypeSafetyFactorPct, oSupply);
		
		if (!YFCCommon.isVoid(itemNodeDefn))
		{
			Double OnhandSFQty = itemNodeDefn.getOnhand_Safety_Factor_Qty("DeliveryMethod", oInv.colDeliveryMethod);
			Double OnhandSFPct = itemNodeDefn.getOnhand_Safety_Factor_Pct("DeliveryMethod", oInv.colDeliveryMethod);
			// The quantity check never decides anything on its own, so only a configured item-node
			// percentage leads to a change here. That percentage is applied only when the supply
			// type also has an entry in the onhand map. The entry's own value is not used.
			if ((!YFCCommon.isVoid(OnhandSFQty) || !YFCCommon.isVoid(OnhandSFPct)) && !YFCCommon.isVoid(OnhandSFPct))
			{
				if (oInv.mOnhandSupplyTypeSafetyFactorPct != null)
				{
					Double oSafetyFactorPct = (Double) oInv.mOnhandSupplyTypeSafetyFactorPct.get(oSupply.getSupply_Type());
					if (oSafetyFactorPct != null)
					{
						cat.debug("Applying ItemNode's Onhand Safety Factor Percentage: "+OnhandSFPct.toString());
						applySaftyFactorPecentageToSupply(OnhandSFPct, oSupply);
					}
				}
			}
		}
		else if (oInv.oItem != null)
		{
			Double itemOnhandSFQty = oInv.oItem.getOnhand_Safety_Factor_Qty("DeliveryMethod",oInv.colDeliveryMethod);
			Double itemOnhandSFPct = oInv.oItem.getOnhand_Safety_Factor_Pct("DeliveryMethod",oInv.colDeliveryMethod);
			oInv.oItem.getFuture_Safety_Factor_Pct("DeliveryMethod",oInv.colDeliveryMethod);
			
			// When an item-level safety quantity is set, no percentage is applied to this supply.
			if(itemOnhandSFQty == null)
			{
				if(itemOnhandSFPct != null)
				{
					if (oInv.mOnhandSupplyTypeSafetyFactorPct != null)
					{
						Double oSafetyFactorPct = (Double) oInv.mOnhandSupplyTypeSafetyFactorPct.get(oSupply.getSupply_Type());
						if (oSafetyFactorPct != null)
						{
							cat.debug("Applying Item's Onhand Safety Factor Percentage: "+itemOnhandSFPct.toString());
							applySaftyFactorPecentageToSupply(itemOnhandSFPct, oSupply);
						}
					}
				}
				else
				{
					getAndApplySaftyFactorPctForSupplyType(oInv.mOnhandSupplyTypeSafetyFactorPct, oSupply);
				}
			}
			
		}
	}

	private void getAndApplySaftyFactorPctForSupplyType(Map mSupplyTypeSafetyFactorPct, YFS_Inventory_Supply oSupply)
	{
		// A missing map or a missing entry for the supply type leaves the supply unchanged.
		if (mSupplyTypeSafetyFactorPct == null) return;
		Double oSafetyFactorPct = (Double) mSupplyTypeSafetyFactorPct.get(oSupply.getSupply_Type());
		applySaftyFactorPecentageToSupply(oSafetyFactorPct, oSupply);
	}
	
	private void applySaftyFactorPecentageToSupply(Double oSafetyFactorPct, YFS_Inventory_Supply oSupply)
	{
		if (oSafetyFactorPct == null) return;
		
		// Safety quantity is the given percentage of the current quantity. With whole-number
		// quantities, a fractional result is raised to the next whole unit whenever rounding lands
		// below it. For example, 10 × 15/100 = 1.5 becomes 2 and the supply drops to 8.
		double dSafetyFactorQty = oSupply.getQuantity() *(oSafetyFactorPct/100);
		if(!YFCDocument.isDoubleQuantity()){
			double dRoundOffQty = YFCDoubleUtils.roundOff(dSafetyFactorQty, 0);
			if(YFCDoubleUtils.lessThan(dRoundOffQty, dSafetyFactorQty))
				dRoundOffQty++;
			dSafetyFactorQty = dRoundOffQty;
		}
		
		// The safety quantity is stored before the supply is reduced, so the debug line below
		// still logs the unreduced quantity.
		oSupply.setSafetyQty(dSafetyFactorQty);
		cat.debug("Applying safety factor percentage of "+oSafetyFactorPct.doubleValue()+" = "+dSafetyFactorQty+" to supply (SupplyType = "+oSupply.getSupply_Type()+") with quantity "+oSupply.getQuantity());
		oSupply.setQuantity(oSupply.getQuantity()-dSafetyFactorQty);
		
	}
	
	private void applyFutureSafetyFactorPercentageToSupply(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply)
	{
        /*
        * step 1: based on shipnodekey of this inv supply obj, find ItemNodeDefn if not null
        * step 2: if its Future_Safety_Factor_Pct(percentage) is not null then apply that %percentage to the supply
        * step 3: else if the item's Future_Safety_Factor_Pct(percentage) is not null then apply that %percentage to the supply
        * step 4: else apply the safety factor percentage configured for the supply type
        * The percentage of step 2 and 3 is only applied when a percentage is configured for the supply type.
        */
		
		YFS_Item_Node_Defn itemNodeDefn = getItemNodeDefn(oEnv,oInv.oItem, oSupply.getShipnode_Key());
		// A missing item is handled first, so the later branches can dereference oInv.oItem.
		if (oInv.oItem == null) // Where item details are not provided as input, then load configuration of all items from HashMap
			getAndApplySaftyFactorPctForSupplyType(oInv.mFutureSupplyTypeSafetyFactorPct, oSupply);
		
		else if (!YFCCommon.isVoid(itemNodeDefn) && !YFCCommon.isVoid(itemNodeDefn.getFuture_Safety_Factor_Pct("DeliveryMethod", oInv.colDeliveryMethod)))
		{
			if (oInv.mFutureSupplyTypeSafetyFactorPct != null)
			{
				Double oSafetyFactorPct = (Double) oInv.mFutureSupplyTypeSafetyFactorPct.get(oSupply.getSupply_Type());
				if (oSafetyFactorPct != null)
				{
					cat.debug("Applying ItemNode's Future Safety Factor Percentage: "+itemNodeDefn.getFuture_Safety_Factor_Pct("DeliveryMethod", oInv.colDeliveryMethod).toString());
					applySaftyFactorPecentageToSupply(itemNodeDefn.getFuture_Safety_Factor_Pct("DeliveryMethod", oInv.colDeliveryMethod), oSupply);
				}
			}
		}
		else if (oInv.oItem.getFuture_Safety_Factor_Pct("DeliveryMethod", oInv.colDeliveryMethod) != null)
		{
			if (oInv.mFutureSupplyTypeSafetyFactorPct != null)
			{
				Double oSafetyFactorPct = (Double) oInv.mFutureSupplyTypeSafetyFactorPct.get(oSupply.getSupply_Type());
				if (oSafetyFactorPct != null)
				{
					cat.debug("Applying Item's Future Safety Factor Percentage: "+ oInv.oItem.getFuture_Safety_Factor_Pct("DeliveryMethod", oInv.colDeliveryMethod).toString());
					applySaftyFactorPecentageToSupply(oInv.oItem.getFuture_Safety_Factor_Pct("DeliveryMethod", oInv.colDeliveryMethod), oSupply);
				}
			}
		}
		else
		{
			getAndApplySaftyFactorPctForSupplyType(oInv.mFutureSupplyTypeSafetyFactorPct, oSupply);
		}
	}

	/**
	 * This method handles item on-hand safety factor
	 */
	private void handleItemOnhandSafetyFactorQty(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		// Adds one dummy on-hand demand per eligible node (and per tag and segment where they
		// apply), so that safety stock is held back from on-hand supply.
		if (oInv.bApplyOnhandSafetyFactor && oInv.oItem != null) {
			Iterator oNodeIter;
			String sNodeKey;
			Iterator oTagIter;
			YFS_Inventory_Tag oInvTag;
			Iterator segmentTypeItr;
			Collection segments;
			Iterator segmentItr;
			String sSegment;

			Collection colNodeKeys = getReqShipNodeSet(oEnv, oInv, true);
			if (colNodeKeys == null)
				return;

			// preloading
			oInv.oItem.preloadSafetFactorForItemNodeDef(colNodeKeys);

			double dOnhandSafetyFactorQty = 0.0;
			// Getting Item defined onhandsafty factor
			Double dItemSFQty = oInv.oItem.getOnhand_Safety_Factor_Qty("DeliveryMethod", oInv.colDeliveryMethod);
			YFS_Item_Node_Defn itemNodeDefn = null;

			oNodeIter = colNodeKeys.iterator();
			while (oNodeIter.hasNext()) {
				sNodeKey = (String) oNodeIter.next();
				itemNodeDefn = getItemNodeDefn(oEnv, oInv.oItem, sNodeKey);
				if (!YFCCommon.isVoid(itemNodeDefn)) {
					// A node-level percentage without a node-level quantity skips the node, even
					// when the item defines a quantity. The item quantity is used as a fallback
					// only when the node defines neither.
					if (YFCCommon.isVoid(itemNodeDefn.getOnhand_Safety_Factor_Qty("DeliveryMethod",
							oInv.colDeliveryMethod))
							&& (!YFCCommon.isVoid(itemNodeDefn.getOnhand_Safety_Factor_Pct("DeliveryMethod",
									oInv.colDeliveryMethod)) || YFCCommon.isVoid(dItemSFQty)))
						continue;
				} else if (YFCCommon.isVoid(dItemSFQty)) {
					// With no item-node definition, only the item-level quantity can apply, so
					// without it this node gets no demand.
					continue;
				}

				// A node-level quantity takes precedence over the item-level one. The checks above
				// ensure that one of the two is always set here.
				if (!YFCCommon.isVoid(itemNodeDefn)
						&& !YFCCommon.isVoid(itemNodeDefn.getOnhand_Safety_Factor_Qty("DeliveryMethod", oInv.colDeliveryMethod)))
					dOnhandSafetyFactorQty = itemNodeDefn.getOnhand_Safety_Factor_Qty("DeliveryMethod", oInv.colDeliveryMethod);
				else if (!YFCCommon.isVoid(dItemSFQty))
					dOnhandSafetyFactorQty = dItemSFQty;

				YFS_Ship_Node oNode = YCPFactory.getInstance().getShipNode(oEnv, sNodeKey);
				YFS_Inv_Node_Type oInvNodeType = YFSRuleManager.getInvNodeType(oEnv, oNode.getNode_Type(),
						oInv.oInventoryOrganization.getOrganization_Code());
				// Nodes whose node type has no inventory node type record, or has
				// Apply_Onhand_Safety_Factor "N", get no safety-factor demand.
				if ((oInvNodeType != null) && ((oInvNodeType == null) || (!YFCCommon.equals(
						oInvNodeType.getApply_Onhand_Safety_Factor(), "N")))) {
					// A separate demand per tag is created only when there are at least two tags
					// and one of them has an attribute. Otherwise the demand carries no tag filter
					// and relies on sInventoryTagKey alone.
					if (oInv.colTagFilterCriteria != null && oInv.colTagFilterCriteria.size() > 1
							&& isAtlestOneTagIsNonEmpty(oInv.colTagFilterCriteria)) {
						oTagIter = oInv.colTagFilterCriteria.iterator();
						while (oTagIter.hasNext()) {
							oInvTag = (YFS_Inventory_Tag) oTagIter.next();
							if (oInv.mSegmentMap != null) {
								segmentTypeItr = oInv.mSegmentMap.keySet().iterator();
								while (segmentTypeItr.hasNext()) {
									String sSegmentType = (String) segmentTypeItr.next();
									segments = (Collection) oInv.mSegmentMap.get(sSegmentType);
									if (segments != null) {
										segmentItr = segments.iterator();
										while (segmentItr.hasNext()) {
											sSegment = (String) segmentItr.next();
											constructAndAddDemandForSafetyFactorQty(oEnv, oInv, dOnhandSafetyFactorQty,
													sNodeKey, oInvTag, sSegmentType, sSegment);
										}
									} else {
										// A segment type mapped to null gets one demand with a
										// null segment.
										constructAndAddDemandForSafetyFactorQty(oEnv, oInv, dOnhandSafetyFactorQty, sNodeKey,
												oInvTag, sSegmentType, null);
									}
								}
							} else {
								constructAndAddDemandForSafetyFactorQty(oEnv, oInv, dOnhandSafetyFactorQty, sNodeKey,
										oInvTag, oInv.sSegmentType, oInv.sSegment);
							}
						}
					} else {
						if (oInv.mSegmentMap != null && oInv.mSegmentMap.size() > 0) {
							segmentTypeItr = oInv.mSegmentMap.keySet().iterator();
							while (segmentTypeItr.hasNext()) {
								String sSegmentType = (String) segmentTypeItr.next();
								segments = (Collection) oInv.mSegmentMap.get(sSegmentType);
								if (segments != null) {
									segmentItr = segments.iterator();
									while (segmentItr.hasNext()) {
										sSegment = (String) segmentItr.next();
										constructAndAddDemandForSafetyFactorQty(oEnv, oInv, dOnhandSafetyFactorQty, sNodeKey,
												null, sSegmentType, sSegment);
									}
								} else {
									constructAndAddDemandForSafetyFactorQty(oEnv, oInv, dOnhandSafetyFactorQty, sNodeKey, null,
											sSegmentType, null);
								}
							}
						} else {
							constructAndAddDemandForSafetyFactorQty(oEnv, oInv, dOnhandSafetyFactorQty, sNodeKey, null,
									oInv.sSegmentType, oInv.sSegment);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false for an empty list.
	 */
	private boolean isAtlestOneTagIsNonEmpty(List colTags) {
		boolean bResult = false;
		YFS_Inventory_Tag oInvTag;
		Iterator oTagIter;
		oTagIter = colTags.iterator();
		while (oTagIter.hasNext()) {
			oInvTag = (YFS_Inventory_Tag) oTagIter.next();
			if (!oInvTag.areAllAttributesEmpty())
				bResult = true;
		}
		return bResult;
	}

	private YFS_Inventory_Demand constructAndAddDemandForSafetyFactorQty(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
			double dQty, String sNodeKey, YFS_Inventory_Tag oInvTag, String sSegmentType, String sSegment) {
		cat.debug("Adding dummy demand:  On-hand safety factor = " + dQty + ": Node = " + sNodeKey + ": SegmentType = "
				+ sSegmentType + ": Segment = " + sSegment + ": InvTagKey = " + oInv.sInventoryTagKey);

		YFS_Inventory_Demand oNewDemand = YFS_Inventory_Demand.newInstance(oEnv);
		// The safety factor is held only against on-hand supply, never against future supply.
		oNewDemand.setCanOnlyAllocateAgainstOnhandSupply(true);

		// Default the demand type when none is given
		if (YFCUtils.isVoid(oInv.sDemandType))
			oInv.sDemandType = "OPEN_ORDER";
		oNewDemand.setDemand_Type(oInv.sDemandType);
		oNewDemand.setQuantity(dQty);
		oNewDemand.setDistributionRuleId(oInv.sDistributionRuleId);
		oNewDemand.setOwner_Key(oInv.sOrganizationCode);
		oNewDemand.setInventory_Item_Key(oInv.sInventoryItemKey);
		// Setting the Item Data from the Passed in InvStruct for the new demand.
		setInvItemDtlsForDemand(oInv, oNewDemand);
		oNewDemand.setShipnode_Key(sNodeKey);
		// This attribute marks the demand as a safety-factor demand rather than a real order
		// demand.
		oNewDemand.setAttribute("sDemandForSafetyFactor", "Y");
		oNewDemand.setInventory_Tag_Key(oInv.sInventoryTagKey);

		// Adding Only One tag from Attr.Srch.Crt.
		if (oInvTag != null) {
			List colTagFilterCriteria = new ArrayList();
			colTagFilterCriteria.add(oInvTag);
			oNewDemand.addTagFilterCriteria(colTagFilterCriteria);
		}

		oNewDemand.setSegment(sSegment);
		oNewDemand.setSegment_Type(sSegmentType);
		// The demand is dated today on the database clock and never cancels, so it stays within
		// every consumption window.
		oNewDemand.setDemand_Ship_Date(oEnv.getDBDate().getYDate());
		oNewDemand.setDemand_Cancel_Date(YDate.getHighDate());

		List colDemandType = getDemandTypeList(oEnv, oInv);
		oNewDemand.setDemandTypeDefn(colDemandType);

		fillDemandData(oEnv, oInv, oNewDemand);
		// The demand is inserted at the head of the list, so within its priority matchSupplyDemand
		// consumes supply for it before real demands. Successive calls end up in reverse order of
		// creation.
		oInv.colDemand.add(0, oNewDemand);
		return oNewDemand;
	}

	/**
	 * Node sources in order of precedence: the single ship node, the explicit key list, the
	 * sourcing rule nodes, and then every ship node when doGetAllNodes is set. If none of these
	 * applies, the result is empty.
	 */
	protected Collection getReqShipNodeSet(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean doGetAllNodes) {

		Collection colNodeKeys = new ArrayList();
		if (!YFCUtils.isVoid(oInv.sShipNode)) {
			// With Inventory Node Control considered and the future supply of the control
			// node not used, a control node is not added to the node key set.
			if (oInv.bConsiderInventoryNodeControl && !oInv.bUseFutureSupplyOfInvControlNode) {
				// A single ship node that is itself a control node yields an empty set.
				if (!oInv.colInvNodeControlNodes.contains(oInv.sShipNode)) {
					colNodeKeys = new ArrayList();
					colNodeKeys.add(oInv.sShipNode);
				}
			} else {
				colNodeKeys = new ArrayList();
				colNodeKeys.add(oInv.sShipNode);
			}
		} else if (oInv.colShipNodeKeys != null && oInv.colShipNodeKeys.size() > 0) {
			colNodeKeys.addAll(oInv.colShipNodeKeys);
		} else if (oInv.b45VersionATPCalc == false && oInv.bAcrossAllDistributionRule == false) {
			YFSSourcingStruct oSourcingStruct = getInstance().getSourcingStructForOrganization(oEnv, oInv,
					oInv.sOrganizationCode, oInv.sDistributionRuleId);
			if (oSourcingStruct.mapShipNodeInternal != null) {
				colNodeKeys.addAll(oSourcingStruct.mapShipNodeInternal.keySet());
			}
		} else if (oInv.bAcrossAllDistributionRule && doGetAllNodes == true) {
			// Integer.MAX_VALUE removes the row limit, so every ship node is loaded.
			List lShipNode = YFS_Ship_NodeDBHome.getInstance().listWithWhere(oEnv, new PLTQueryBuilder(false),
					Integer.MAX_VALUE);
			Iterator<YFS_Ship_Node> i = lShipNode.iterator();
			while (i.hasNext()) {
				YFS_Ship_Node oShipNode = i.next();
				colNodeKeys.add(oShipNode.getShipnode_Key());
			}
		}
		// When "Consider Inventory Node Control" is checked, the supply of nodes under
		// Inventory Node Control is not considered, so the inventory control nodes are
		// removed from the set.
		if ((oInv.bConsiderInventoryNodeControl && !oInv.colInvNodeControlNodes.isEmpty())
				&& !oInv.bUseFutureSupplyOfInvControlNode) {
			colNodeKeys.removeAll(oInv.colInvNodeControlNodes);
		}

		return colNodeKeys;
	}

	/**
	 * Two supplies match on these nine fields only. Quantity, ship node, dates and tags are not
	 * compared.
	 */
	private boolean compareInvSupplyObjects(YFS_Inventory_Supply obj1, YFS_Inventory_Supply obj2) {
		cat.beginTimer("compareInvSupplyObjects");
		try {
			if (!YFCCommon.equals(obj1.getInventory_Item_Key(), (obj2.getInventory_Item_Key()))
					|| !YFCCommon.equals(obj1.getOwner_Key(), obj2.getOwner_Key())
					|| !YFCCommon.equals(obj1.getSupply_Type(), obj2.getSupply_Type())
					|| !YFCCommon.equals(obj1.getSegment(), obj2.getSegment())
					|| !YFCCommon.equals(obj1.getSegment_Type(), obj2.getSegment_Type())
					|| !YFCCommon.equals(obj1.getSupply_Reference_Type(), obj2.getSupply_Reference_Type())
					|| !YFCCommon.equals(obj1.getSupply_Reference(), obj2.getSupply_Reference())
					|| !YFCCommon.equals(obj1.getAvailability_Type(), obj2.getAvailability_Type())
					|| !YFCCommon.equals(obj1.getSupply_Line_Reference(), obj2.getSupply_Line_Reference())) {
				return false;
			}

			return true;

		} finally {
			cat.endTimer("compareInvSupplyObjects");
		}

	}

	/**
	 * Matches the demands against the supplies, priority by priority, and notes
	 * when unsegmented inventory is to be considered on the next pass.
	 */
	private void matchSupplyDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {

		cat.beginTimer("matchSupplyDemand");
		if (cat.isVerboseEnabled()) {
			cat.verbose(" : " + oInv);
		}

		try {

			Iterator itr;

			// Only priorities 1 to 3 are matched. A demand with any other priority never consumes
			// supply here.
			for (int iPriority = 1; iPriority <= 3; iPriority++) {
				itr = oInv.colDemand.iterator();

				while (itr.hasNext()) {
					YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) itr.next();

					if (oDemand.getDemandPriority(oEnv) == iPriority
							&& YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0)) {

						// FEFO does backward and forward matching in one call. Otherwise backward
						// matching runs first, and forward matching only for what is left.
						if (YFCCommon.equals(oInv.sConsiderFEFOMatching, "Y")) {

							processSpecificDemand(oEnv, oInv, oDemand, 3);

						} else {

							processSpecificDemand(oEnv, oInv, oDemand, 1);

							if (YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0)) {
								processSpecificDemand(oEnv, oInv, oDemand, 2);
							}
						}
					}

					// This check runs for every demand on every priority pass, whatever its
					// priority or remaining quantity. Once the flag is set, it stays set.
					if (oInv.bUseEnhancedSegmentBasedAllocation && oInv.bConsiderUnsegmentedInventory == false) {
						if (!YFCCommon.isVoid(oDemand.getSegment_Type())) {
							String sSegmentType = oDemand.getSegment_Type();
							YFSSegmentType oSegmentType = new YFSSegmentType(oEnv, sSegmentType, oInv.sOrganizationCode);
							if (oSegmentType.getConsiderUnsegmentedInventory()) {
								cat.debug("Demand for segment type " + sSegmentType
										+ ", which can consume unsegmented inventory. "
										+ "Considering unsegmented inventory on next pass.");
								oInv.bConsiderUnsegmentedInventory = true;
							}
						}
						if (!YFCCommon.isVoid(oDemand.getSegmentMap())) {
							Iterator i = oDemand.getSegmentMap().keySet().iterator();
							while ((oInv.bConsiderUnsegmentedInventory == false) && (i.hasNext())) {
								String sSegmentType = (String) i.next();
								YFSSegmentType oSegmentType = new YFSSegmentType(oEnv, sSegmentType, oInv.sOrganizationCode);
								if (oSegmentType.getConsiderUnsegmentedInventory()) {
									cat.debug("Demand for segment type " + sSegmentType
											+ ", which can consume unsegmented inventory. "
											+ "Considering unsegmented inventory on next pass.");
									oInv.bConsiderUnsegmentedInventory = true;
								}
							}
						}
					}

				}
			}

		} finally {
			cat.endTimer("matchSupplyDemand");
		}

		return;

	}

	private boolean considerDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand) {

		cat.beginTimer("considerDemand");
		if (cat.isVerboseEnabled()) {
			cat.verbose(" : " + oInv);
		}

		try {

			// Ignore communicated demands at external supply nodes when the rule says so
			if (oInv.bIgnoreCommunicatedDemand && oDemand.isCommunicatedDemand(oEnv)
					&& oInv.colExternalSupplyNodeKeys != null
					&& oInv.colExternalSupplyNodeKeys.contains(oDemand.getShipnode_Key()))
				return false;

			if (!oDemand.PromisedDemand(oEnv)) {
				if (oInv.bIgnoreUnpromised)
					return false;
				else
					return true;
			}

			// While promised demand is ignored, allocated demand is still counted.
			if (oInv.bIgnorePromised == true) {
				if (!oDemand.Allocated(oEnv))
					return false;
			}

			return true;

		} finally {
			cat.endTimer("considerDemand");
		}
	}

	private void processSpecificDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand,
			int iDirection) {

		cat.beginTimer("processSpecificDemand");
		if (cat.isVerboseEnabled()) {
			cat.verbose(" : " + oInv);
		}

		try {

			// FEFO matching is also subject to this filter.
			if (!considerDemand(oEnv, oInv, oDemand)) {
				return;
			}

			// FEFO matching handles the dates itself, so the date index below is not used for it.
			if (YFCCommon.equals(oInv.sConsiderFEFOMatching, "Y")) {
				processSpecificDemandConsiderFEFOMatching(oEnv, oInv, oDemand, iDirection);
				return;
			}

			// Index 0 is the earliest supply date, which is what the earliest-ETA cases use.
			int iDateIndex = 0;
			boolean bIsIBANodeControlled = isNodeIBAControlled(oInv, oDemand.getShipnode_Key());

			// Pick the supply date to start matching from: the earliest one, or the one
			// closest to the demand date
			if (oInv.bMatchEarliestETASupply) {
				cat.debug("1. Matching demand against supply base on the earliest ETA.");
			} else if (bIsIBANodeControlled && !oDemand.isTestRun()) {
				if (bIsIBANodeControlled) {
					if (oInv.bMatchNearestETASupplyForIBA) {
						cat.debug("Matching demand against supply base on the closet ETA.");
						iDateIndex = findSupplyDateLTE(oEnv, oInv.colSupplyDates, oDemand.getAdjustedDemandDate());
					} else {
						cat.debug("Matching demand against supply base on the earliest ETA.");
					}
				}
			} else {
				cat.debug("Matching demand against supply base on the closet ETA.");
				iDateIndex = findSupplyDateLTE(oEnv, oInv.colSupplyDates, oDemand.getAdjustedDemandDate());
			}

			// Direction 4 tries only the supply date at iDateIndex, and only if that date is not
			// before the backward consumption date.
			if (iDirection == 4) {

				if (iDateIndex >= 0 && iDateIndex < oInv.colSupplyDates.size()) {
					YFS_INVENTORY_DATE_STRUCT oSupplyDate = (YFS_INVENTORY_DATE_STRUCT) oInv.colSupplyDates.get(iDateIndex);
					if ((oSupplyDate.tDate.gte(oDemand.getBackwardConsumptionDate()))) {
						processSpecificDemandForASupplyDate(oEnv, oInv, oDemand, oSupplyDate.iStart, oSupplyDate.iEnd);
					}
				}

				return;
			}

			// Walks toward earlier dates. An index of -1 skips this walk entirely.
			if (iDirection == 1 || iDirection == 3) {

				for (int i = iDateIndex; (i >= 0 && i < oInv.colSupplyDates.size())
						&& (YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0)); i--) {
					YFS_INVENTORY_DATE_STRUCT oSupplyDate = (YFS_INVENTORY_DATE_STRUCT) oInv.colSupplyDates.get(i);
					// The walk ends at the first date before the backward consumption date, so
					// older dates are never tried.
					if (!(oSupplyDate.tDate.gte(oDemand.getBackwardConsumptionDate()))) {
						break;
					}
					processSpecificDemandForASupplyDate(oEnv, oInv, oDemand, oSupplyDate.iStart, oSupplyDate.iEnd);
				}

			}

			// give a whack at future dates
			if ((YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0))
					&& (iDirection == 2 || iDirection == 3)) {

				// Starts one after the index, so an index of -1 begins at date 0. Dates after the
				// forward consumption date are skipped, not matched.
				for (int i = iDateIndex + 1; (i >= 0 && i < oInv.colSupplyDates.size())
						&& (YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0)); i++) {

					YFS_INVENTORY_DATE_STRUCT oSupplyDate = (YFS_INVENTORY_DATE_STRUCT) oInv.colSupplyDates.get(i);
					if ((oSupplyDate.tDate.lte(oDemand.getForwardConsumptionDate()))) {
						processSpecificDemandForASupplyDate(oEnv, oInv, oDemand, oSupplyDate.iStart, oSupplyDate.iEnd);
					}
				}
			}
		} finally {
			cat.endTimer("processSpecificDemand");
		}

		return;

	}

	private boolean isNodeIBAControlled(YFS_INVENTORY_MAIN_STRUCT oInv, String sNode) {
		// With no IBA node set for the item, no node counts as IBA-controlled.
		if (oInv.colIBARequiredNodesForItem == null) {
			return false;
		}
		if (oInv.colIBARequiredNodesForItem.contains(sNode)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Matches inventory demands against supplies held in a YFS_INVENTORY_MAIN_STRUCT. A supply is used
	 * only when owner, supply type, attribute and date checks all pass.
	 */

  /**
   * For each supply-by-date group, picks a start index into its supply dates, then walks backward,
   * forward or both, depending on iDirection. Every loop stops as soon as the demand's remaining
   * quantity is no longer above zero. Example: dates [D0, D1, D2] with the adjusted demand date
   * between D1 and D2 gives index 1, so the backward pass visits 1 then 0, and the forward pass
   * visits 2.
   */
  private void processSpecificDemandConsiderFEFOMatching(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand, int iDirection) {
    YFS_INVENTORY_DATE_STRUCT oSBDStruct;
    YFS_INVENTORY_DATE_STRUCT oSupplyDate;
    Iterator oIter;
    int i;
    int iDateIndex;
    cat.beginTimer("processSpecificDemandConsiderFEFOMatching");
    try {
      oIter = oInv.colSupplyDates.iterator();
      while (oIter.hasNext()) {
        oSBDStruct = (YFS_INVENTORY_DATE_STRUCT)oIter.next();

        iDateIndex = 0;

        // For an IBA controlled node outside a test run, the index stays 0, so the backward pass
        // sees only the first date and the forward pass takes the rest in order.
        if (isNodeIBAControlled(oInv, oDemand.getShipnode_Key()) && !oDemand.isTestRun()) {
          cat.debug("Matching demand against supply base on the earliest ETA.");
        } else {
          cat.debug("Matching demand against supply base on the closet ETA.");
          // Returns -1 when no date is on or before the demand date. The backward loop then does
          // nothing and the forward loop starts at 0.
          iDateIndex = findSupplyDateLTE(oEnv, oSBDStruct.colSupplyDates, oDemand.getAdjustedDemandDate());
        }
        // 1 = backward, 2 = forward, 3 = both directions
        if (iDirection == 1 || iDirection == 3) {
          for (i = iDateIndex; i >= 0 && i < oSBDStruct.colSupplyDates.size() && YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0); i--) {
            oSupplyDate = (YFS_INVENTORY_DATE_STRUCT)oSBDStruct.colSupplyDates.get(i);
            // Dates before the backward consumption date are skipped, not treated as the end of
            // the loop.
            if (oSupplyDate.tDate.gte(oDemand.getBackwardConsumptionDate())) {
              processSpecificDemandForASupplyDate(oEnv, oInv, oDemand, oSupplyDate.iStart, oSupplyDate.iEnd);
            }
          }

        }
        // The forward pass runs only if the backward pass left some quantity unfilled.
        if (YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0)) {
          if (iDirection == 2 || iDirection == 3) {
            // Starts one past iDateIndex, so a date the backward pass already handled is not
            // processed again.
            for (i = iDateIndex + 1; i >= 0 && i < oSBDStruct.colSupplyDates.size() && YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0); i++) {
              oSupplyDate = (YFS_INVENTORY_DATE_STRUCT)oSBDStruct.colSupplyDates.get(i);

              if (oSupplyDate.tDate.lte(oDemand.getForwardConsumptionDate())) {
                processSpecificDemandForASupplyDate(oEnv, oInv, oDemand, oSupplyDate.iStart, oSupplyDate.iEnd);
              }
            }
          }
        }
      }
    } finally {
      cat.endTimer("processSpecificDemandConsiderFEFOMatching");
    }
  }

  /**
   * Returns the highest index whose date is on or before tFindDate, scanning from the end. Returns
   * -1 for a null list or when no date qualifies.
   */
  private int findSupplyDateLTE(YFSContext oEnv, List colSupplyDates, YDate tFindDate) {
    if (colSupplyDates == null) {
      return -1;
    }
    for (int i = colSupplyDates.size() - 1; i >= 0; i--) {
      if (((YFS_INVENTORY_DATE_STRUCT)colSupplyDates.get(i)).tDate
          .lte(tFindDate)) {
        return i;
      }
    }

    return -1;
  }

  /**
   * iStart..iEnd is an inclusive index range into oInv.colSupply. Indexes outside the list are not
   * visited.
   */
  private void processSpecificDemandForASupplyDate(YFSContext oEnv,
      YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand, int iStart, int iEnd) {
    YFS_Inventory_Supply oSupply;

    for (int i = iStart; i <= iEnd && i >= 0 && i < oInv.colSupply.size()
        && YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0); i++) {
      oSupply = (YFS_Inventory_Supply)oInv.colSupply.get(i);

      if (validSupplyDemandMatch(oEnv, oInv, oSupply, oDemand)) {
        allocateDemandToSupply(oEnv, oInv, oSupply, oDemand);
      }
    }
  }

  /**
   * Validates whether the supply and demand objects can be matched together.
   *
   * @param oEnv
   * @param oInv
   * @param oSupply
   * @param oDemand
   * @return boolean
   */
  private boolean validSupplyDemandMatch(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply, YFS_Inventory_Demand oDemand) {

    // The checks short-circuit in this order, so the date check runs only for supply that already
    // passed the others.
    if (validOwnerMatch(oEnv, oInv, oSupply, oDemand) && validSupplyType(oEnv, oInv, oSupply, oDemand) &&
        validAttributeMatch(oEnv, oInv, oSupply, oDemand) && validDateMatch(oEnv, oInv, oSupply, oDemand)) {
      return true;
    }

    return false;
  }

  /**
   * An unassigned demand with no node list matches any supply when shortage is balanced across
   * nodes and unassigned demands are considered. With an across-all distribution rule, any supply
   * matches unless b45VersionATPCalc is set.
   */
  private boolean validOwnerMatch(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
                                  YFS_Inventory_Supply oSupply, YFS_Inventory_Demand oDemand) {
    if(oInv.bBalShortageAcrossNodes && oInv.bConsiderUnassignedDmds &&
            YFCUtils.isVoid(oDemand.getShipnode_Key()) && !oDemand.hasShipNodeList()) {
      cat.debug("Demand is: " + oDemand.toString());
      cat.debug("demand's shipnode key is null, returning true!");
      return true;
    }
    if (oInv.bAcrossAllDistributionRule && !oInv.b45VersionATPCalc) {
      return true;
    }

    boolean bValidSupply = false;

    // Only a demand without a node or node list is limited by sourcing, to the nodes allowed for
    // its owner and distribution rule. Node checks for other demands happen in
    // validAttributeMatch.
    if (YFCUtils.isVoid(oDemand.getShipnode_Key()) && !oDemand.hasShipNodeList()) {
      YFSSourcingStruct oSourcingStruct = getInstance()
          .getSourcingStructForOrganization(oEnv, oInv, oDemand.getOwner_Key(), oDemand.getDistributionRuleId());

      if (oSourcingStruct.canSourceFromNode(oSupply.getShipnode_Key())) {
        bValidSupply = true;
      }
    } else {
      bValidSupply = true;
    }
    return bValidSupply;
  }

  private List getDemandTypeList(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {


    // Loaded once per inventory struct. An empty cache result is stored as an empty list, so later
    // calls return it without reading the cache again.
    if (oInv.colDemandType == null) {
      oInv.colDemandType = (List) ((Optional) YFSInventoryDemandTypeAllJVMCache.accessCache().get(oEnv, "")).or(Collections.emptyList());
    }
    return oInv.colDemandType;
  }

  public List getOnHandSupplyTypeList(YFSContext oEnv) {
    // Reads every on hand supply type from the database on each call, with no row limit.
    PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_Supply_TypeDBHome.getInstance());
    qBldr.appendString("ONHAND_SUPPLY", "=", "Y");
    List colSupplyType = YFS_Inventory_Supply_TypeDBHome.getInstance().listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);
    return colSupplyType;
  }

  public YFS_Ship_Node getShipNode(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sShipNode) {
    YFS_Ship_Node oShipNode = null;

    YFS_Ship_Node oTmpShipNode = null;

    if (oShipNode == null) {
      oShipNode = YCPFactory.getInstance().getShipNode(oEnv, sShipNode);
      if (oShipNode == null)
        throw new YFCException("YFS10048", sShipNode);
      oInv.colShipNode.add(oShipNode);
    }

    return oShipNode;
  }

  @Override
  public YFS_Organization getOrganization(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sOrganization) {
    YFS_Organization oOrganization = null;

    YFS_Organization oTmpOrganization = null;

    for (int i = 0; i < oInv.colOrganization.size(); i++) {
      oTmpOrganization = (YFS_Organization)oInv.colOrganization.get(i);
      if (YFCUtils.equals(oTmpOrganization.getOrganization_Key(), sOrganization)) {
        oOrganization = oTmpOrganization;
        break;
      }
    }

    if (oOrganization == null) {
      oOrganization = (YFS_Organization)INVInventoryConfigHolder.getInstance(oEnv)
              .getOrganizationDefinition(oEnv, sOrganization);
      if (oOrganization == null) {
        // An unknown organization fails with YFS10395, and the code is carried in
        // OrganizationCode.
        YFCException ex = new YFCException("YFS10395");
        ex.setAttribute("OrganizationCode", sOrganization);
        throw ex;
      }
      oInv.colOrganization.add(oOrganization);
    }

    return oOrganization;
  }

  boolean validSupplyType(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply,
      YFS_Inventory_Demand oDemand) {

    // Demand limited to on hand supply needs a supply type not flagged "N" and an entry in the
    // safety factor map. A null map rejects every supply.
    if (oDemand.canOnlyAllocateAgainstOnhandSupply()) {

      if (YFCCommon.equals(oSupply.getSupplyTypeDefn(oEnv,false).getOnhand_Supply(), "N")) {
        return false;
      }

      // Only supply types with an on hand safety factor percentage can be used

      if (oInv.mOnhandSupplyTypeSafetyFactorPct == null) {
        return false;
      }

      Double oSafetyFactorPct = (Double) oInv.mOnhandSupplyTypeSafetyFactorPct.get(oSupply
          .getSupply_Type());

      if (oSafetyFactorPct == null) {
        return false;
      }

    }

    // The supply and demand type pair must be listed in the inventory considerations. An empty
    // list rejects everything.
    boolean bValidSupply = false;
    for (int i = 0; i < oInv.colInventoryConsiderations.size(); i++) {
      YFS_Inventory_Considerations oInvtConsdr = (YFS_Inventory_Considerations)oInv.colInventoryConsiderations.get(i);

      if (YFCUtils.equals(oInvtConsdr.getSupply_Type(), oSupply.getSupply_Type())
          && YFCUtils.equals(oInvtConsdr.getDemand_Type(), oDemand.getDemand_Type())) {

        bValidSupply = true;
        break;
      }
    }

    return bValidSupply;
  }

  private boolean validAttributeMatch(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
                                      YFS_Inventory_Supply oSupply,
                                      YFS_Inventory_Demand oDemand) {


    if (oInv.bMatchShipNodeToSupplyNDemand) {
      cat.debug("Trying to match Ship node on supply and demand");
      // A demand without a ship node is not tied to a node here.
      if (!YFCUtils.isVoid(oDemand.getShipnode_Key()) &&
          !YFCUtils.equals(oSupply.getShipnode_Key(), oDemand.getShipnode_Key())) {
        cat.debug("Returning false coz supply ShipNode and demand ShipNode is not equal");
        return false;
      }
    }

    // A safety factor demand with a node only accepts supply from that same node.
    if (YFCCommon.equals(oDemand.getAttribute("sDemandForSafetyFactor"), "Y")) {

      if (YFCUtils.isVoid(oDemand.getShipnode_Key()) ||
          YFCUtils.equals(oSupply.getShipnode_Key(), oDemand.getShipnode_Key())) {
      } else {
        return false;
      }
    }


    // A persisted supply, one with a supply key, is compared by tag key. Any other supply is
    // compared by tag attributes.
    if (!YFCUtils.isVoid(oDemand.getInventory_Tag_Key())) {
      if (!YFCCommon.isVoid(oSupply.getInventory_Supply_Key())) {
        if (!YFCUtils.equals(oSupply.getInventory_Tag_Key(), oDemand.getInventory_Tag_Key())) {
          cat.debug("Returning false coz supply InvTagKey and demand InvTagKey is not equal");
          return false;
        }
      } else {
        // supply has no supply key thus need to compare the attributes in its tag object
        if (!isSupplyValidForTagAttribs(oSupply, oDemand.getTag())) {
          cat.debug("Returning false coz supply is not valid for tag attribs");
          return false;
        }
      }
    }

    // Skipped entirely when the demand considers all segments.
    if (!oDemand.isConsiderAllSegments() && !isSupplyValidForSegmentAttriibs(oEnv, oSupply, oDemand, oInv.bMatchUnsegmentedSupply)) {
      return false;
    }

    if (oDemand.hasShipNodeList()) {
      Set col = oDemand.getShipNodeKeys();
      if (!col.contains(oSupply.getShipnode_Key())) {
        cat.debug("demand shipnodekey collection does not have the supply shipnodeKey, returning false");
        return false;
      }

    }

    if (oDemand.hasTagFilterCriteria()) {
      cat.debug("demand has tag filter criteria");
      List colTagFilterCriteria = oDemand.getTagFilterCriteria();
      if (!isSupplyValidForTagAttribs(oEnv, oSupply, colTagFilterCriteria, oInv)) {
        cat.debug("returning false coz supply is not valid for tag attribs");
        return false;
      }
    }

    return true;

  }

  /**
   * Null criteria accept any supply. A supply without a tag object fails any criteria.
   */
  private boolean isSupplyValidForTagAttribs(YFS_Inventory_Supply oSupply,
      YFS_Inventory_Tag tagFilterCriteria) {


    YFS_Inventory_Tag oTag;

    oTag = oSupply.getTag();

    if (tagFilterCriteria == null) {
      return true;
    }

    if (oTag == null) {
      return false;
    } else {

      if (oTag.matchesFilterCriteria((tagFilterCriteria))) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * With neither a requested tag key nor filter criteria on oInv, every supply matches. Otherwise
   * the supply must satisfy each one that is set.
   */
  private boolean supplyMatchesRequestedTag(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply) {


    if (!YFCUtils.isVoid(oInv.sInventoryTagKey)) {
      if (!YFCUtils.equals(oSupply.getInventory_Tag_Key(), oInv.sInventoryTagKey)) {
        return false;
      }
    }

    if (oInv.colTagFilterCriteria != null && oInv.colTagFilterCriteria.size() > 0) {
      if (!isSupplyValidForTagAttribs(oEnv, oSupply, oInv.colTagFilterCriteria, oInv)) {
        return false;
      }
    }

    return true;
  }

  private boolean isSupplyValidForSegmentAttriibs(YFSContext oEnv, YFS_Inventory_Supply oSupply, YFS_Inventory_Demand oDemand,
                                                  boolean segBasedAlloc) {

    // Supply marked across all segments matches any demand.
    if (oSupply.isAcrossAllSegments()) {
      return true;
    }

    // Without a segment map, both segment type and segment must be equal. Unsegmented supply is
    // the only exception, and only under segment based allocation.
    if (!oDemand.hasSegmentMap()) {
      if (YFCUtils.equals(oSupply.getSegment_Type(), oDemand.getSegment_Type()) &&
          YFCUtils.equals(oSupply.getSegment(), oDemand.getSegment())) {
        return true;
      }
      else if (segBasedAlloc) {
        // Check if the demand should be allowed against unsegmented supply
        YFSSegmentType oDemandSegmentType = new YFSSegmentType(oEnv, oDemand.getSegment_Type(), oDemand.getOrganization_Code());
        if (oDemandSegmentType.getConsiderUnsegmentedInventory() &&
            YFCUtils.isVoid(oSupply.getSegment_Type()) && YFCUtils.isVoid(oSupply.getSegment())) {
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    } else {
      String segmentType = "";
      segmentType = (YFCUtils.isVoid(oSupply.getSegment_Type())) ? "" : oSupply.getSegment_Type();
      // The segment map is keyed by segment type and looked up with the supply's type trimmed.
      if (!oDemand.getSegmentMap().containsKey(segmentType.trim())) {
        if (segBasedAlloc) {
          // If the supply's type is not a key, only unsegmented supply can still match. That needs
          // at least one of the demand's segment types to consider unsegmented inventory.
          for (String sDemandSegmentType : oDemand.getSegmentMap().keySet()) {
          // Check if the demand being supplied should be allowed against unsegmented supply
            YFSSegmentType oDemandSegmentType = new YFSSegmentType(oEnv, sDemandSegmentType, oDemand.getOrganization_Code());
            if (oDemandSegmentType.getConsiderUnsegmentedInventory() &&
                YFCUtils.isVoid(segmentType) && YFCUtils.isVoid(oSupply.getSegment())) {
              return true;
            }
          }
        }
        return false;
      }
      // Otherwise the supply's segment must appear in the list for that type.
      Collection colTemp = (Collection)oDemand.getSegmentMap().get(segmentType.trim());
      boolean found = false;
      for (Iterator i = colTemp.iterator(); i.hasNext(); ) {
        String tempSegment = (String)i.next();
        if (YFCUtils.equals(tempSegment, oSupply.getSegment())) {
          found = true;
          break;
        }
      }
      return found;
    }
  }

  private static boolean isSupplyValidForTagAttribs(YFSContext oEnv, YFS_Inventory_Supply oSupply,
                                                    List colTagFilterCriteria, YFS_INVENTORY_MAIN_STRUCT oInv) {

    YFS_Inventory_Tag oTag;

    // Supply marked across all tags matches any criteria.
    if (oSupply.isAcrossAllTag()) {
      return true;
    }

    if (YFCUtils.isVoid(oSupply.getInventory_Tag_Key()) && oSupply.getTag() == null) {

      if (colTagFilterCriteria == null || colTagFilterCriteria.size() == 0) {
        return true;
      }

      // At this point we know that the supply does not have a tag,
      // but the demand has tag criteria. However, if there's a filter criteria
      // where all attributes are empty, the supply can be considered
      for (Iterator i = colTagFilterCriteria.iterator(); i.hasNext();) {
        YFS_Inventory_Tag oTagCrit = (YFS_Inventory_Tag)i.next();
        if (oTagCrit.areAllAttributesEmpty()) {
          return true;
        }
      }

      return false;
    }

    // A supply with a tag key but no tag object is rejected.
    oTag = oSupply.getTag();
    if (oTag == null) {
      return false;
    } else {
      boolean bSupplyValid = false;
      // Matching any one criterion is enough. Partial matching is used when oInv allows it.
      for (Iterator i = colTagFilterCriteria.iterator(); i.hasNext();) {
        YFS_Inventory_Tag oTagCrit = (YFS_Inventory_Tag)i.next();
        if (oInv.bAllowPartialTagMatch) {
          if (oTag.matchesPartialFilterCriteria(oInv, oTagCrit)) {
            bSupplyValid = true;
            break;
          }
        } else {
          if (oTag.matchesFilterCriteria(oTagCrit)) {
            bSupplyValid = true;
            break;
          }
        }
      }

      return bSupplyValid;
    }
  }

  private boolean validDateMatch(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
      YFS_Inventory_Supply oSupply, YFS_Inventory_Demand oDemand) {

    // Ship By Date Check
    if (oDemand.Allocated(oEnv)) {
      if (oSupply.getShip_By_Date().before(oDemand.getDemand_Ship_Date()))
        return false;
    } else {
      YDate tTempDate = YDate.newDate(oSupply.getShip_By_Date(), 1);
      if (tTempDate.lte(oDemand.getAdjustedDemandDate())) {
        return false;
      }
    }

    // First Ship Date Check - Backward
    if (oSupply.getFirstShipDate().before(oDemand.getBackwardConsumptionDate())) {
      return false;
    }

    // First Ship Date Check - Forward
    if (oSupply.getFirstShipDate().after(oDemand.getForwardConsumptionDate())) {
      return false;
    }

    // Check for the input - Min Ship By Date
    if (!validShipByDateBasedOnMinShipByDate(oEnv, oSupply, oDemand)) {
      return false;
    }

    return true;
  }

  private boolean validShipByDateBasedOnMinShipByDate(YFSContext oEnv, YFS_Inventory_Supply oSupply, YFS_Inventory_Demand oDemand) {
    // With no minimum ship-by date on the demand, this check always passes.
    if (oDemand.getMin_Ship_By_Date() != null && oSupply.getShip_By_Date().before(oDemand.getMin_Ship_By_Date()))
      return false;
    return true;
  }

  private void allocateDemandToSupply(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply,
                                      YFS_Inventory_Demand oDemand) {

    // While freeing up requested-tag supplies, a tagged supply that matches the requested tag is
    // left unallocated.
    if (oInv.bFreeingUpReqTagSupplies && !YFCCommon.isVoid(oSupply.getInventory_Tag_Key())) {

      if (supplyMatchesRequestedTag(oEnv, oInv, oSupply)) {
        return;
      }
    }

    double dAllocatedQty = oSupply.addDemand(oEnv, oDemand);

    // Only hard demand that is still short tries relocation. Its quantity counts toward the safety
    // and expiry adjustments below.
    if (oDemand.hardDemand() && YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0)) {
      dAllocatedQty += allocateByRelocation(oEnv, oInv, oSupply, oDemand);
    }

    if (YFCCommon.equals((String)oDemand.getAttribute("sDemandForSafetyFactor"), "Y")) {
      // This demand was considered for adjusting the Safety Factor Quantity of the Supply
      oSupply.setSafetyQty(oSupply.getSafetyQty() + dAllocatedQty);
      if (cat.isDebugEnabled())
        cat.debug("SafetyFactorQty in allocateDemandToSupply is   " + oSupply.getSafetyQty());
    }
    if (oDemand.isTestRun()) {
      // A test run does not reduce the total expired supply
      return;
    }

    // Allocating expired supply lowers the expired total. Example: 10 expired, 4 allocated leaves
    // 6.
    if (oSupply.getShip_By_Date().before(oInv.tToday)) {
      oInv.dTotalExpiredSupply -= dAllocatedQty;
    }
  }

	private double allocateByRelocation(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply,
			YFS_Inventory_Demand oDemand) {
		double dAllocatedQty = 0.0D;

		List colMatchedDemand = oSupply.getColMatchedDemand();

		double dAllocateQty = 0.0D;
		int iReallocationCounter = 0;
		// Stops once the demand has no remaining quantity or the match list is used up.
		for (int i = 0; (i < colMatchedDemand.size())
				&& (YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0D)); i++) {
			YFSInventoryMatchStruct oMatchRecord = (YFSInventoryMatchStruct) colMatchedDemand
					.get(i);
			YFS_Inventory_Demand oMatchedDemand = oMatchRecord.oMatchedDemand;
			// Bumping applies only when the requesting demand has a strictly smaller priority
			// number and the item allows bumping lower priority demand.
			if ((higherPriorirtyDemand(oEnv, oDemand, oMatchedDemand))
					&& (oInv.bBumpLowerPriority)) {
				// The whole remaining need of the requesting demand is released from the matched
				// demand.
				double dRelocated = oDemand.getRemainingQty();

				// The bumped demand gives up what this match releases, so that it looks for it again.
				oMatchedDemand.setAllocatedQty(oMatchedDemand.getAllocatedQty() - Math.min(dRelocated, oMatchRecord.dQuantity));
				deAllocateQty(oEnv, oInv, oMatchRecord, dRelocated);

				// the match record is removed once fully deallocated, so stay on this index
				if (YFCDoubleUtils.greaterThanEqualTo(dRelocated, oMatchRecord.dQuantity)) {
					i--;
				}

				dAllocateQty += oSupply.addDemand(oEnv, oDemand);

				// The bumped demand is processed again so it can look for other supply after
				// losing quantity here.
				processSpecificDemand(oEnv, oInv, oMatchedDemand, 3);

				// The counter rises once per pass, including passes that revisit an index. When it
				// exceeds getMaxReallocationCount(), the details are logged and the quantity
				// allocated so far is returned, leaving the demand partly filled.
				if (iReallocationCounter > getMaxReallocationCount()) {
					StringBuilder sb = new StringBuilder(
							"MAX_REALLOCATION_REACHED2");

					sb.append(" InventoryItemKey: ").append(oInv.sInventoryItemKey);
					sb.append(" OrganizationCode: ").append(oInv.sOrganizationCode);
					sb.append(" ItemID: ").append(oInv.sItemId);
					sb.append(" UOM: ").append(oInv.sUOM);
					sb.append(" PC: ").append(oInv.sProductClass);
					sb.append(" InventoryTagKey: " + oInv.sInventoryTagKey);
					sb.append(" OrderReference: " + oInv.sOrderReference);
					sb.append(" RelocatedQty Check (").append(dRelocated)
							.append(") vs Actual (").append(dRelocated).append(')');
					sb.append(" MatchedDemandQty Check (").append(oMatchRecord.dQuantity)
							.append(") vs Actual (").append(oMatchRecord.dQuantity)
							.append(')');

					cat.info(sb.toString());

					return dAllocateQty;
				}
			}
			else if (harderDemand(oEnv, oDemand, oMatchedDemand, oInv)) {
				// The quantity that can move is the smallest of the matched demand's allocation,
				// the requesting demand's remaining need and this match record. Example: 10, 4 and
				// 6 give 4.
				double dMovedTemp = oMatchedDemand.getAllocatedQty();
				if (YFCDoubleUtils.greaterThan(dMovedTemp, oDemand.getRemainingQty()))
					dMovedTemp = oDemand.getRemainingQty();

				if (YFCDoubleUtils.greaterThan(dMovedTemp, oMatchRecord.dQuantity)) {
					dMovedTemp = oMatchRecord.dQuantity;
				}

				// The matched demand's allocation is lowered by the moved quantity so
				// processSpecificDemand can place that much elsewhere. The rise it causes is
				// dRelocated, and line 110 restores the original total. Example: allocated 10,
				// moved 4 gives 6; if 3 is found elsewhere it reads 9, dRelocated is 3, and it is
				// reset to 10 before 3 is taken off this supply.
				oMatchedDemand.setAllocatedQty(YFCDoubleUtils.roundOff(oMatchedDemand
						.getAllocatedQty()
						- dMovedTemp, 4));

				double dOldAllocatedQty = oMatchedDemand.getAllocatedQty();

				processSpecificDemand(oEnv, oInv, oMatchedDemand, 3);

				double dRelocated = oMatchedDemand.getAllocatedQty() - dOldAllocatedQty;

				oMatchedDemand.setAllocatedQty(dOldAllocatedQty + dMovedTemp);

				// Never take back more from this supply than was offered for moving.
				if (YFCDoubleUtils.greaterThan(dRelocated, dMovedTemp)) {
					dRelocated = dMovedTemp;
				}

				deAllocateQty(oEnv, oInv, oMatchRecord, dRelocated);

				if (YFCDoubleUtils.greaterThanEqualTo(dRelocated, oMatchRecord.dQuantity)) {
					// Same index rule as in the bump branch: a fully released match record leaves
					// the list.
					i--;
				}

				dAllocateQty += oSupply.addDemand(oEnv, oDemand);

				if (iReallocationCounter > getMaxReallocationCount()) {
					StringBuilder sb = new StringBuilder(
							"MAX_REALLOCATION_REACHED2");

					sb.append(" InventoryItemKey: ").append(oInv.sInventoryItemKey);
					sb.append(" OrganizationCode: ").append(oInv.sOrganizationCode);
					sb.append(" ItemID: ").append(oInv.sItemId);
					sb.append(" UOM: ").append(oInv.sUOM);
					sb.append(" PC: ").append(oInv.sProductClass);
					sb.append(" InventoryTagKey: " + oInv.sInventoryTagKey);
					sb.append(" OrderReference: " + oInv.sOrderReference);
					sb.append(" RelocatedQty Check (").append(dRelocated)
							.append(") vs Actual (").append(dRelocated).append(')');
					sb.append(" MatchedDemandQty Check (").append(oMatchRecord.dQuantity)
							.append(") vs Actual (").append(oMatchRecord.dQuantity)
							.append(')');

					cat.info(sb.toString());

					return dAllocateQty;
				}
			}
			iReallocationCounter++;
		}

		return dAllocateQty;
	}

	/**
	 * Returns true only when oDemand's priority number is strictly smaller; equal priorities do
	 * not bump.
	 */
	private boolean higherPriorirtyDemand(YFSContext oEnv,
			YFS_Inventory_Demand oDemand, YFS_Inventory_Demand oOtherDemand) {
		if (oDemand.getDemandPriority(oEnv) < oOtherDemand
				.getDemandPriority(oEnv)) {
			return true;
		}

		return false;
	}

	/**
	 * Scores how specific each demand is: ship node 10, tag 5, segment 1. The requesting demand
	 * can also get 20 in the cross-organization consumable case. Ties return false. Example: node
	 * plus segment (11) beats tag only (5).
	 */
	protected boolean harderDemand(YFSContext oEnv,
			YFS_Inventory_Demand oDemand, YFS_Inventory_Demand oOtherDemand,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		int demandPriority = 0;
		int otherDemandPriority = 0;

		// The 20-point bonus needs a non-empty consumable list and differing organizations. The
		// other demand must belong to the consuming item's organization, and the requesting demand
		// to this item's organization.
		if (oInv.consumableInventoryStructList.size() > 0) {
			// Fills in the requesting demand's inventory item when it has none, so the
			// organization check can run.
			if (YFCCommon.isVoid(oDemand.getInvItem())) {
				oDemand.setInvItem(oInv.oInventoryItem);
			}

			if ((oDemand.getInvItem() != null)
					&& (!(oOtherDemand.getInvItem().getOrganization_Code()
							.equals(oDemand.getInvItem()
									.getOrganization_Code())))
					&& (oOtherDemand
							.getInvItem()
							.getOrganization_Code()
							.equals(oInv.consumingInventoryStruct.oInventoryItem
									.getOrganization_Code()))
					&& (oDemand
							.getInvItem()
							.getOrganization_Code()
							.equals(oInv.oInventoryItem.getOrganization_Code())))

			{
				demandPriority += 20;
			}

		}

		if (!(YFCUtils.isVoid(oOtherDemand.getShipnode_Key()))) {
			otherDemandPriority += 10;
		}

		if ((!(YFCUtils.isVoid(oOtherDemand.getInventory_Tag_Key())))
				|| ((oOtherDemand.getTagFilterCriteria() != null)
						&& (oOtherDemand.getTagFilterCriteria().size() > 0) && (!(((YFS_Inventory_Tag) oOtherDemand.getTagFilterCriteria()
						.get(0)).areAllAttributesEmpty())))) {
			otherDemandPriority += 5;
		}

		if (!(YFCUtils.isVoid(oOtherDemand.getSegment()))) {
			otherDemandPriority++;
		}

		if (!(YFCUtils.isVoid(oDemand.getShipnode_Key()))) {
			demandPriority += 10;
		}

		if ((!(YFCUtils.isVoid(oDemand.getInventory_Tag_Key())))
				|| ((oDemand.getTagFilterCriteria() != null)
						&& (oDemand.getTagFilterCriteria().size() > 0) && (!(((YFS_Inventory_Tag) oDemand.getTagFilterCriteria()
						.get(0)).areAllAttributesEmpty())))) {
			demandPriority += 5;
		}

		if (!(YFCUtils.isVoid(oDemand.getSegment()))) {
			demandPriority++;
		}

		if (YFCDoubleUtils.greaterThan(demandPriority, otherDemandPriority)) {
			return true;
		}

		return false;
	}

	/**
	 * Only the quantity actually removed from the supply counts. It is added to the expired total
	 * when the supply's ship-by date is before today.
	 */
	private void deAllocateQty(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
			YFSInventoryMatchStruct oMatchRecord, double dQty) {
		double dDeAllocatedQty = oMatchRecord.oMatchedSupply.removeDemandQty(
				oEnv, oMatchRecord, dQty);

		if (oMatchRecord.oMatchedSupply.getShip_By_Date().before(oInv.tToday))
			oInv.dTotalExpiredSupply += dDeAllocatedQty;
	}

	/**
	 * Builds the supply where clause and loads supply into oInv.colSupply, or into each item in
	 * multi-item mode. The returned builder is what was queried, or an empty one when nothing was
	 * read.
	 */
	protected PLTQueryBuilder readSupply(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, List colInvItems,
			Collection colShipNodes) {
		cat.beginTimer("AvailManager:readSupply");
		int iWhereClauseItemIndex = 0;
		boolean hasInvItemList = colInvItems != null;
		try {
			boolean bIsMultiItemMode = hasInvItemList;

			String inClauseThreshold = YFSSystem.getProperty(oInv.sEnterpriseCode + "." + "yfs.shipnodeinclause.threshold");
			if(YFCCommon.isVoid(inClauseThreshold)){
				inClauseThreshold = "999";
			}
			// The parsed value is not kept. A non-numeric property value still throws
			// NumberFormatException here.
			Integer.parseInt(inClauseThreshold);

			PLTQueryBuilder qBldr = new PLTQueryBuilder(false);

			PLTQueryBuilder qInventoryItemBldr = new PLTQueryBuilder(false);
			oInv.colSupply = new ArrayList();

			// With no inventory item in single-item mode, the item keeps an empty supply list and
			// an empty builder is returned.
			if ((oInv.oInventoryItem == null) && (!(bIsMultiItemMode))) {
				return new PLTQueryBuilder(false);
			}

			if (!(bIsMultiItemMode)) {
				qInventoryItemBldr
						.appendWHERE()
						.appendString(
								"INVENTORY_ITEM_KEY",
								"=",
								oInv.oInventoryItem
										.getInventory_Item_Key());
			}
			else {
				createInventoryItemWhereClauseForList(colInvItems,
						qInventoryItemBldr);
			}

			// Lower ETA bound is today minus the past-due supply days, so 3 days gives today minus
			// 3. Supply with ETA at LOW_DATE is always included.
			YDate tTempDate = YDate.newDate(oInv.tToday,
					(int) (-1L * oInv.oAtpRule.getPast_Due_Supply_Days()));

			qBldr.appendAND().appendOpenParenthesis();
			qBldr.appendYDate("ETA", "=", YFCDate.LOW_DATE);
			qBldr.appendOR().appendYDate("ETA", ">=", tTempDate);
			qBldr.appendCloseParenthesis();

			qBldr.appendAND().appendYDate("ETA", "<=",
							oInv.tDemandEndDate);

			Collection nodeKeys = null;
			PLTQueryBuilder shipNodeClauseBldr = new PLTQueryBuilder(false);

			// Multi-item mode takes the node clause from the passed node collection; single-item
			// mode derives it from oInv.
			if(bIsMultiItemMode)
				shipNodeClauseBldr = getShipNodeWhereClauseForCol(oEnv,
							colShipNodes, oInv);
			else{
				nodeKeys = getShipNodeKeysForWhereClause(oEnv, oInv, true);
				shipNodeClauseBldr = getShipNodeWhereClause(oEnv, oInv, true);
			}

			PLTQueryBuilder sShipNodeNotInClauseBldr = new PLTQueryBuilder(
					false);

			if(shipNodeClauseBldr.hasQueryAdded()){
				qBldr.appendAND().appendQueryBuilder(shipNodeClauseBldr);
			}
			else if ((oInv.b45VersionATPCalc) || (oInv.bAcrossAllDistributionRule )) {

				// With no node clause, nodes are excluded only under inventory node control
				// without future supply of controlled nodes, or when external supply nodes exist.
				if(((oInv.bConsiderInventoryNodeControl) && (!(oInv.bUseFutureSupplyOfInvControlNode))
						&& (oInv.colInvNodeControlNodes.size() > 0)) || (oInv.colExternalSupplyNodeKeys != null)){
					sShipNodeNotInClauseBldr = getShipNodeNotInClause(oEnv, oInv,
							false, true);
					qBldr.appendQueryBuilder(sShipNodeNotInClauseBldr);
				}
			}



			boolean considerUnsegmented = false;

			if (!(oInv.bConsiderAllSegments)) {
				qBldr.appendAND().appendOpenParenthesis();

				appendSegmentToWhereClause(oEnv, qBldr, oInv,
						oInv.bUseEnhancedSegmentBasedAllocation);
				qBldr.appendCloseParenthesis();
			}

			PLTQueryBuilder qSupplyBuilder = new PLTQueryBuilder(false);
			qSupplyBuilder.appendQueryBuilder(qInventoryItemBldr);
			qSupplyBuilder.appendQueryBuilder(qBldr);

			// When this holds, no supply is read. The item gets an empty supply list and an empty
			// builder is returned.
			if ((!(shipNodeClauseBldr.hasQueryAdded()))
					&& (!(sShipNodeNotInClauseBldr.hasQueryAdded()))
					&& ((shipNodeClauseBldr.hasQueryAdded())
							|| (sShipNodeNotInClauseBldr.hasQueryAdded()) || ((!(oInv.b45VersionATPCalc)) && (!(oInv.bAcrossAllDistributionRule ))))
							&& ((YFCCommon.isVoid(colShipNodes)) || (colShipNodes.isEmpty()))
							&& ((shipNodeClauseBldr.hasQueryAdded()) ||
									 (nodeKeys ==null) || (nodeKeys.size() <= 0))) {
				oInv.colSupply = new ArrayList();
				qSupplyBuilder = new PLTQueryBuilder(false);
			}
			else {
				Map<String, List<YFS_Inventory_Supply>> colSupply;
				// Supply is read by grouped union unless the item is tag controlled (flag Y or S)
				// and aggregation is allowed. In that case it is summarized across tags.
				if ((oInv.oItem == null)
						|| (oInv.bDontAggregateSupply)
						|| ((!(YFCCommon.equals(oInv.oItem
								.getTag_Control_Flag(), "Y"))) && (!(YFCCommon
								.equals(oInv.oItem.getTag_Control_Flag(),
										"S"))))) {
					PLTQueryBuilder sSupplyWhereClause = qSupplyBuilder;

					PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(
							qSupplyBuilder)
							.appendGroupBy("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");

					String sOrderByClause = "ETA,SHIP_BY_DATE,SHIPNODE_KEY";

					// FEFO matching orders by ship-by date before ETA.
					if (YFCCommon
							.equals(oInv.sConsiderFEFOMatching, "Y"))
						sOrderByClause = "SHIP_BY_DATE,ETA,SHIPNODE_KEY";

					String sQtyConditionInSupplyWhereClause = "QUANTITY >= 0";

					cat.beginTimer("AvailManager:readSupplyDB");
					colSupply = readSupplyUnionSummarizedSupplyAddnl(oEnv, oInv,
							sSupplyWhereClause, sSupplyAddnlWhereClause,
							sOrderByClause, sQtyConditionInSupplyWhereClause);
					cat.endTimer("AvailManager:readSupplyDB");

				} else {
					colSupply = readSupplySummarizingAcrossTag(oEnv, oInv,
							qSupplyBuilder);
				}

				if (!(bIsMultiItemMode)) {
					// An empty map must not reach pushSupplyToItem, whose iterator().next() would
					// throw NoSuchElementException.
					if(colSupply.values().size() > 0)
						oInv.colSupply = pushSupplyToItem(oEnv, oInv, colSupply);
					else
						oInv.colSupply = new ArrayList();

					oInv.sWhereClause = qSupplyBuilder;
				}
				else {
					// Passes the clause without the item filter; each item gets its own
					// INVENTORY_ITEM_KEY condition prepended.
					pushSupplyDataToItems(oEnv, colSupply, colInvItems, qBldr, true);
				}
			}

			return qSupplyBuilder; }
		finally {
			cat.endTimer("AvailManager:readSupply");
		}
	}

	/**
	 * Uses only the first list in the map. Supplies at nodes outside the required set are dropped
	 * unless 4.5 ATP or across-all distribution applies; a null set drops them all.
	 */
	protected List pushSupplyToItem(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, Map<String, List<YFS_Inventory_Supply>> colSupply) {
		Collection colShipNodes = getReqShipNodeSet(oEnv, oInv, false);

		List<YFS_Inventory_Supply> supplies = colSupply.values()
				.iterator().next();
		Iterator<YFS_Inventory_Supply> iter = supplies.iterator();

		while (iter.hasNext()) {
			YFS_Inventory_Supply oSupply = iter.next();

			if (((colShipNodes == null)
					|| (!(colShipNodes.contains(oSupply.getShipnode_Key()))))
					&& (!(oInv.b45VersionATPCalc))
					&& (!(oInv.bAcrossAllDistributionRule ))) {
				iter.remove();
			}
		}

		return supplies;
	}

	private void createInventoryItemWhereClauseForList(List colInvItems,
			PLTQueryBuilder qBldr) {
		List lInventoryKey = new ArrayList();

		boolean bFirst = true;
		int itemCount = 0;
		Iterator itemIter = colInvItems.iterator();
		while (itemIter.hasNext()) {
			YFS_INVENTORY_MAIN_STRUCT oInvKey = (YFS_INVENTORY_MAIN_STRUCT) itemIter
					.next();
			if (oInvKey.oInventoryItem != null)
				lInventoryKey.add(oInvKey.oInventoryItem
						.getInventory_Item_Key());
			bFirst = false;
		}

		qBldr.appendWHERE().appendStringForIN(
				"INVENTORY_ITEM_KEY",
				(String[]) lInventoryKey.toArray(new String[lInventoryKey.size()]));
	}

	protected void pushSupplyDataToItems(YFSContext oEnv, Map<String, List<YFS_Inventory_Supply>> colSupply,
			List colInvItems, PLTQueryBuilder sEndWhereClause,
			boolean appendToQry) {
		cat.beginTimer("pushSupplyDataToItemsMap");

		Iterator<YFS_Inventory_Supply> iter;
		YFS_Inventory_Supply oSupply;
		for (Iterator itrItems = colInvItems.iterator(); itrItems.hasNext();) {
			YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT) itrItems
					.next();

			if (appendToQry) {
				PLTQueryBuilder qBldr = new PLTQueryBuilder();
				qBldr.appendString("INVENTORY_ITEM_KEY", "=",
						oInv.sInventoryItemKey);
				oInv.sWhereClause = qBldr.appendQueryBuilder(sEndWhereClause);
			}

			oInv.colSupply = new ArrayList();

			Collection colShipNodes = getReqShipNodeSet(oEnv, oInv, false);

			if (colSupply.containsKey(oInv.sInventoryItemKey)) {
				oInv.colSupply = colSupply.get(oInv.sInventoryItemKey);
			}
			else{
				oInv.colSupply = new ArrayList();
			}

			// Removing here changes the list stored in the map, since the item holds that same
			// list.
			iter = oInv.colSupply.iterator();
			while (iter.hasNext()) {
				oSupply = iter.next();

				if (((colShipNodes == null)
						|| (!(colShipNodes.contains(oSupply.getShipnode_Key()))))
						&& (!(oInv.b45VersionATPCalc))
						&& (!(oInv.bAcrossAllDistributionRule ))) {
					iter.remove();
				}
			}
		}

		cat.endTimer("pushSupplyDataToItemsMap");
	}

	/**
	 * Merge join. Both lists are sorted in place by inventory item key, which must be non-null,
	 * and each item consumes the run of demands with its key.
	 */
	private void pushDemandDataToItems(YFSContext oEnv, List colDemand,
			List colInvItems) {
		cat.beginTimer("pushDemandDataToItems");

		Collections.sort(colDemand, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((YFS_Inventory_Demand) o1)
						.getInventory_Item_Key()
						.compareTo(
								((YFS_Inventory_Demand) o2)
										.getInventory_Item_Key());
			}
		});

		Collections.sort(colInvItems, new YFSInvStructComparator());

		int iDemandIndex = 0;
		YFS_Inventory_Demand oDemand = null;

		if (colDemand.size() > 0) {
			oDemand = (YFS_Inventory_Demand) colDemand.get(iDemandIndex++);
		}
		for (Iterator itrItems = colInvItems.iterator(); itrItems.hasNext();) {
			YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT) itrItems
					.next();
			oInv.colDemand = new ArrayList();

			Collection colShipNodes = getReqShipNodeSet(oEnv, oInv, false);

			while ((oDemand != null)
					&& (YFCCommon.equals(oDemand.getInventory_Item_Key(),
							oInv.sInventoryItemKey))) {
				// A demand is kept when it is unassigned and unassigned demands count, or it is at
				// the item's node or a required node. 4.5 ATP or across-all distribution keeps
				// every demand.
				if (((oInv.bConsiderUnassignedDmds) && (YFCCommon
						.isVoid(oDemand.getShipnode_Key())))
						|| ((YFCCommon.equals(oInv.sShipNode, oDemand
								.getShipnode_Key())))
						|| ((colShipNodes != null) && (colShipNodes
								.contains(oDemand.getShipnode_Key())))
						|| ((oInv.b45VersionATPCalc)) || ((oInv.bAcrossAllDistributionRule))) {
					oInv.colDemand.add(oDemand);

					cat.debug(" Push Demand for Inventory item "
							+ oInv.sInventoryItemKey + oDemand);
				}

				// The cursor advances whether or not the demand was kept, and becomes null after
				// the last one.
				if (iDemandIndex == colDemand.size())
					oDemand = null;
				else
					oDemand = (YFS_Inventory_Demand) colDemand
							.get(iDemandIndex++);
			}
		}
		cat.endTimer("pushDemandDataToItems");
	}

	/**
	 * Orders items by the same key as the demand sort so the merge join lines up.
	 */
	private static class YFSInvStructComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return ((YFS_INVENTORY_MAIN_STRUCT) o1).sInventoryItemKey
					.compareTo(((YFS_INVENTORY_MAIN_STRUCT) o2).sInventoryItemKey);
		}
	}

	/**
	 * Reads all Supply for Availability as a single list.
	 */
    public List<YFS_Inventory_Supply> readSupplyListUnionSummarizedSupplyAddnl(YFSContext oEnv,
            YFS_INVENTORY_MAIN_STRUCT oInv, PLTQueryBuilder sSupplyWhereClause,
            PLTQueryBuilder sSupplyAddnlWhereClauseInput, String sOrderByClause,
            String sQtyConditionInSupplyWhereClause) {

    	// In list form, the merged supplies come back in result-set order, each once. The per-item
    	// map is discarded.
    	List listReturn = new ArrayList();
    	readSupplyUnionSummarizedSupplyAddnlEx(oEnv, oInv, listReturn, 
    			sSupplyWhereClause, sSupplyAddnlWhereClauseInput, sOrderByClause, sQtyConditionInSupplyWhereClause, false, Integer.MAX_VALUE);
    	
    	return listReturn;
    }
    
    
    /**
     * @see #readSupplyUnionSummarizedSupplyAddnl(YFSContext, YFS_INVENTORY_MAIN_STRUCT, PLTQueryBuilder, PLTQueryBuilder, String, String, boolean)
     */
    public Map<String, List<YFS_Inventory_Supply>> readSupplyUnionSummarizedSupplyAddnl(YFSContext oEnv,
            YFS_INVENTORY_MAIN_STRUCT oInv, PLTQueryBuilder sSupplyWhereClause,
            PLTQueryBuilder sSupplyAddnlWhereClauseInput, String sOrderByClause,
            String sQtyConditionInSupplyWhereClause) {
        
        return readSupplyUnionSummarizedSupplyAddnl(oEnv, oInv, sSupplyWhereClause,
                sSupplyAddnlWhereClauseInput, sOrderByClause, sQtyConditionInSupplyWhereClause, false);
    }


    /**
     * Reads supply from inventory table and read supply from additional table.
     * If parameters are same, it summarizes it.
     */
    public Map<String, List<YFS_Inventory_Supply>> readSupplyUnionSummarizedSupplyAddnl(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
        			PLTQueryBuilder sSupplyWhereClause,
        			PLTQueryBuilder sSupplyAddnlWhereClauseInput,
        			String sOrderByClause,
        			String sQtyConditionInSupplyWhereClause,
        			boolean bForSummarizingAcrossTag)

    {
    	// No list is collected here. Only the per-item map comes back, keyed by inventory item
    	// key.
    	return readSupplyUnionSummarizedSupplyAddnlEx(oEnv, oInv, null, 
    			sSupplyWhereClause, sSupplyAddnlWhereClauseInput, sOrderByClause, sQtyConditionInSupplyWhereClause, bForSummarizingAcrossTag, Integer.MAX_VALUE);
    }
    
    
    private List<YFS_Inventory_Supply> readSupplyListUnionSummarizedSupplyAddnlEx(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
			PLTQueryBuilder sSupplyWhereClause,
			PLTQueryBuilder sSupplyAddnlWhereClauseInput,
			String sOrderByClause,
			String sQtyConditionInSupplyWhereClause,
			boolean bForSummarizingAcrossTag,
			long maxRecs)
    {

    	List listReturn = new ArrayList();
    	readSupplyUnionSummarizedSupplyAddnlEx(oEnv, oInv, listReturn, 
    			sSupplyWhereClause, sSupplyAddnlWhereClauseInput, sOrderByClause, sQtyConditionInSupplyWhereClause, bForSummarizingAcrossTag, maxRecs);
    	
    	return listReturn;
	}

    private Map<String, List<YFS_Inventory_Supply>> readSupplyUnionSummarizedSupplyAddnlEx(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
			List listReturnSupply, PLTQueryBuilder sSupplyWhereClause,
			PLTQueryBuilder sSupplyAddnlWhereClauseInput, String sOrderByClause,
			String sQtyConditionInSupplyWhereClause,
			boolean bForSummarizingAcrossTag, 
			long maxRecs) 
    {
    	cat.beginTimer("readSupplyUnionSummarizedSupplyAddnlEx");
    	if(cat.isVerboseEnabled()){
    		cat.verbose("Parameters:"+ YFCLogUtil.toString(oEnv)+":"+sSupplyWhereClause+":"+ sSupplyAddnlWhereClauseInput+":"+sOrderByClause+":"+sQtyConditionInSupplyWhereClause);
    	}
        String sSupplyAddnlWhereClause = YFCUtils.replace(
                sSupplyAddnlWhereClauseInput.getReadableWhereClause(true),
                YFS_Inventory_Supply.getTableCode(), YFS_Inventory_Supply_Addnl.getTableCode());
        sSupplyAddnlWhereClause = YFCUtils.replace(sSupplyAddnlWhereClause,
        		"YFS_INVENTORY_SUPPLY_ADDNL_TYPE", 
        		"YFS_INVENTORY_SUPPLY_TYPE");
        List<YFS_Inventory_Supply> supplyListFromRS = new ArrayList<YFS_Inventory_Supply>();
        Map<String, List<YFS_Inventory_Supply>> mapInventoryItemToSupply = new HashMap<String,List<YFS_Inventory_Supply>>();
        
        PLTQueryBuilder bldr = new PLTQueryBuilder(false);
        
        if (!bForSummarizingAcrossTag) {
            bldr.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " 'SUPPLY' AS ENTITY, INVENTORY_SUPPLY_KEY AS INVENTORY_SUPPLY_KEY, QUANTITY, "
                + "INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, "
                + "ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
        } else {
            
            // Thru this the supplies get summarized across tag, 
            bldr.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " 'SUPPLY' AS ENTITY, 'SUPPLY_KEY' AS INVENTORY_SUPPLY_KEY, SUM(QUANTITY) QUANTITY, "
                + "INVENTORY_ITEM_KEY, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, "
                + "ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
        }
        bldr.append(" FROM YFS_INVENTORY_SUPPLY");
        bldr.appendQueryBuilder(sSupplyWhereClause);

        if (bForSummarizingAcrossTag) {
            bldr.append(" GROUP BY INVENTORY_ITEM_KEY, " +
                        "OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, " +
                        "ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
        }

        // UNION drops duplicate rows. The literal ENTITY column keeps a supply row and an
        // additional row with equal values from collapsing into one.
        bldr.append(" UNION");

        if (!bForSummarizingAcrossTag) {
            // The additional select always sums QUANTITY under a placeholder key. So
            // sSupplyAddnlWhereClauseInput must end with a GROUP BY over every other selected
            // column, as readSupplySummarizingAcrossTag builds. In this branch that column list
            // also includes INVENTORY_TAG_KEY and TAG_NUMBER.
            bldr.append(" SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " 'SUPPLY_ADDNL' AS ENTITY, 'SUPPLY_ADDNL_KEY' AS INVENTORY_SUPPLY_KEY, " +
                    "SUM(QUANTITY) QUANTITY, "
                    + "INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, "
                    + "ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
        } else {
            bldr.append(" SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " 'SUPPLY_ADDNL' AS ENTITY, 'SUPPLY_ADDNL_KEY' AS INVENTORY_SUPPLY_KEY, " +
                    "SUM(QUANTITY) QUANTITY, "
                    + "INVENTORY_ITEM_KEY, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, "
                    + "ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
        }
        bldr.append(" FROM YFS_INVENTORY_SUPPLY_ADDNL");
        bldr.appendQueryBuilder(sSupplyAddnlWhereClauseInput);

        /*
         * order by applies to the whole union
         */
        if (!YFCCommon.isVoid(sOrderByClause)){
        	// ORDER BY applies to the whole union, so its columns must carry the same names in
        	// both selects.
        	bldr.appendOrderBy(sOrderByClause);
        }
        
        Statement stmt=null;
        Object level = oEnv.getIsolationLevelState();
        try
        {
        	long selectedRecs =0;
            YFS_Inventory_SupplyDBHome.getInstance();
			// Uncommitted rows are read. The isolation state saved before the try is restored in
			// the finally block, even when the query fails.
			YFS_Inventory_SupplyDBHome.setIsolationLevelUncommited(oEnv);  // fetch uncommited records
            stmt=YSCExecuteSqlUtil.getConnectionForEntity(oEnv, YFS_Inventory_SupplyDBHome.getInstance()).createStatement();

            
            cat.beginTimer("Query to read supplies");
            cat.sqldebug("Executing: "+ bldr.getReadableWhereClause());
            Map<String, YFS_Inventory_Supply> mapHashCodeSupply = new HashMap<String, YFS_Inventory_Supply>(256);
            ResultSet rs = stmt.executeQuery(bldr.getReadableWhereClause());
            cat.endTimer("Query to read supplies");
            
            YFS_Inventory_Supply oSupply;
            cat.beginTimer("readUnionSummarizedSupplyAddnl ~ iterate");
            // rs.next() runs before the count check, so the cursor moves one row past the limit.
            // maxRecs counts raw rows before merging, so fewer entries than maxRecs can come back.
            // Integer.MAX_VALUE means no limit in practice.
            while (rs.next() && selectedRecs < maxRecs) {
            	selectedRecs++;
                YFS_Inventory_Supply oNewSuppply = YFS_Inventory_Supply.newInstance(oEnv);
                YFS_Inventory_SupplyDBHome.getInstance().getObjectFromRS(oEnv,rs,oNewSuppply);

                // Check if there is a supply with same key attribute, if not this is new one.
                oSupply = mapHashCodeSupply.get(oNewSuppply.getUniqueHashCode());
                if (oSupply == null) {
                    mapHashCodeSupply.put(oNewSuppply.getUniqueHashCode(), oNewSuppply);
                    List<YFS_Inventory_Supply> listSupply = mapInventoryItemToSupply.get(oNewSuppply.getInventory_Item_Key());
                    if (listSupply == null) {
                        listSupply = new ArrayList<YFS_Inventory_Supply>();
                        mapInventoryItemToSupply.put(oNewSuppply.getInventory_Item_Key(), listSupply);
                    }
                    listSupply.add(oNewSuppply);
                    // This list holds the same objects as the map, so later quantity merges show
                    // in both. The quantity filter below prunes this list as well.
                    if (listReturnSupply != null){
                    	listReturnSupply.add(oNewSuppply);
                    }
                } else {
                    // Non supply addnl record gets preference.
                    if (YFCCommon.equals(oSupply.getInventory_Supply_Key(), "SUPPLY_ADDNL_KEY")
                            && !YFCCommon.equals(oNewSuppply.getInventory_Supply_Key(), "SUPPLY_ADDNL_KEY")) {
                        // When a real supply row and an additional-table row share a unique hash
                        // code, the merged entry keeps the real INVENTORY_SUPPLY_KEY whichever row
                        // arrives first, and their quantities are added. For example, supply row
                        // K1 with 5 and an additional row with 3 give one entry K1 with 8. When
                        // two real rows merge, the first key is kept.
                        oSupply.setInventory_Supply_Key(oNewSuppply
                                .getInventory_Supply_Key());
                    }
                    oSupply.setQuantity(oSupply.getQuantity()
                            + oNewSuppply.getQuantity());
                }

            }
            cat.endTimer("readUnionSummarizedSupplyAddnl ~ iterate");
            cat.debug("Number of supplies record read before quantity condition: "+selectedRecs);
            if (!YFCCommon.isVoid(sQtyConditionInSupplyWhereClause)) {
            	cat.debug("Quantity Condition: "+sQtyConditionInSupplyWhereClause);
              /**
             * Quantity condition in database is applied for summarized data and
             * not for individual value, so supplies whose individual quantity is
             * 0 are coming in. Remove those supplies
             */
            removeSupplyFromListWithQtyCondition(mapInventoryItemToSupply, sQtyConditionInSupplyWhereClause);
            if (listReturnSupply != null) {
                removeSupplyFromListWithQtyCondition(Collections.singletonMap("", listReturnSupply), sQtyConditionInSupplyWhereClause);
            }
            }

            // The ResultSet is closed only on success. On failure, closing the statement in the
            // finally block releases it, as JDBC closes a statement's result sets with it.
            rs.close();
        }
        catch(Exception ex)
        {
            // Any failure, whether SQL or object mapping, is rethrown wrapped in YFCException.
            throw new YFCException(ex);
        } finally {
        	cat.endTimer("readSupplyUnionSummarizedSupplyAddnlEx");
        	YFSDBHome.closeStatement(stmt);
        	oEnv.resetIsolationLevelState(level);
        }
        return mapInventoryItemToSupply;
    }

    /**
     * Any condition string other than the four exact forms below matches nothing, so every supply
     * is removed. Zero-quantity TRACK supplies are dropped first, even under "QUANTITY >= 0". A
     * list emptied here stays in the map under its item key.
     */
    protected void removeSupplyFromListWithQtyCondition(Map<String, List<YFS_Inventory_Supply>> mapInventoryItemToSupply, String sQtyCondition) {

    	//REMOVE ALL SUPPLY ITEM WITH AVAILABILITY type as TRACK AND if quantity is 0, this is zero supply for tracking purpose
        Iterator iterValues = mapInventoryItemToSupply.values().iterator();
        while (iterValues.hasNext()) {
        	 List colSupplyList = (List) iterValues.next();
            Iterator i = colSupplyList.iterator();
            while (i.hasNext()) {
            	YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) i.next();

                // No need to add to main structure
                if (YFCDoubleUtils.equals(oSupply.getQuantity(), 0.0)
                        && YFCCommon.equals(oSupply.getAvailability_Type(), "TRACK")) {
                    i.remove();
                    continue;
                }

                // Consider only supplies with required quantity condition
                if ((YFCCommon.equals(sQtyCondition, "QUANTITY >= 0") && YFCDoubleUtils
                                .greaterThanEqualTo(oSupply.getQuantity(), 0.0))
                        || (YFCCommon.equals(sQtyCondition, "QUANTITY > 0") && YFCDoubleUtils
                                .greaterThan(oSupply.getQuantity(), 0.0))
                        || (YFCCommon.equals(sQtyCondition, "QUANTITY <= 0") && YFCDoubleUtils
                                .lessThanEqualTo(oSupply.getQuantity(), 0.0))
                        || (YFCCommon.equals(sQtyCondition, "QUANTITY < 0") && YFCDoubleUtils
                                .lessThan(oSupply.getQuantity(), 0.0))) {
                    continue;
                }

                i.remove();
            }
        }
    }


    // Calls generic routine after setting order by and Group By where clause
    private Map<String, List<YFS_Inventory_Supply>> readSupplySummarizingAcrossTag(
            YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
            PLTQueryBuilder sWhereClause) {

        PLTQueryBuilder sSupplyWhereClause = new PLTQueryBuilder(
                sWhereClause);
        // Only the additional side gets a GROUP BY here. The supply side is grouped inside the
        // shared routine because bForSummarizingAcrossTag is passed as true. The grouped columns
        // match the non-aggregated columns of the across-tag selects.
        PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(
                sWhereClause)
                .appendGroupBy("INVENTORY_ITEM_KEY, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
        // Earliest ETA comes first by default. With FEFO matching set to "Y", ship-by date leads
        // instead.
        String sOrderByClause= "ETA,SHIP_BY_DATE,SHIPNODE_KEY";
        if(YFCCommon.equals(oInv.sConsiderFEFOMatching,"Y")){
        	sOrderByClause="SHIP_BY_DATE,ETA,SHIPNODE_KEY";
        }
        // Zero-quantity supplies pass this condition, except TRACK ones, which the filter drops.
        String sQtyConditionInSupplyWhereClause = "QUANTITY >= 0";
    	return readSupplyUnionSummarizedSupplyAddnl(oEnv, oInv,
                sSupplyWhereClause, sSupplyAddnlWhereClause, 
                sOrderByClause, sQtyConditionInSupplyWhereClause,
                true); 

    }

    
	/**
	 * Nodes come from sShipNode first, then colShipNodeKeys, then the organization's sourcing
	 * nodes. With no input nodes and 45-style or across-all-distribution-rule calculation, the
	 * result stays empty. The returned collection is never null.
	 */
	protected Collection getShipNodeKeysForWhereClause(YFSContext oEnv,
	        YFS_INVENTORY_MAIN_STRUCT oInv,
	        boolean bExcludeNodeWithSupplyKeptExternally) {
	    
	    PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
	    
	    Collection nodeKeys = new ArrayList();
	    if(!YFCUtils.isVoid(oInv.sShipNode)){
	    	//Check for external supply node separately, this is important when shipnode has supply kept
	    	//externally and has other supply as well
	        if(bExcludeNodeWithSupplyKeptExternally && oInv.colExternalSupplyNodeKeys!=null && oInv.colExternalSupplyNodeKeys.contains(oInv.sShipNode)){
	        	//don't add this to the list since external supply node is handled separately
	        }else
	        if(oInv.bConsiderInventoryNodeControl&&!oInv.bUseFutureSupplyOfInvControlNode){
	            // add if not in inventorynodecontrol list
	            if(!oInv.colInvNodeControlNodes.contains(oInv.sShipNode)){
	            	nodeKeys.add(oInv.sShipNode);
	            }
	        }else{
            	nodeKeys.add(oInv.sShipNode);
	        }
	    }else{
	        // ShipNodeKeys coming in. Use them
	        if(oInv.colShipNodeKeys!=null && oInv.colShipNodeKeys.size() >0){
	        	nodeKeys.addAll(oInv.colShipNodeKeys);
	        } else {
	            // when input nodes are not provided, use the sourcing nodes of the organization,
	        	// except for 45 style calculation or across all distribution rules.
	            if (!oInv.b45VersionATPCalc && !oInv.bAcrossAllDistributionRule){
	            	YFSSourcingStruct oSourcingStruct = YFSAvailabilityManagerImpl.getInstance()
	                    .getSourcingStructForOrganization(oEnv, oInv, oInv.sOrganizationCode,oInv.sDistributionRuleId);
                if(oSourcingStruct.mapShipNodeInternal!=null){	            
                    nodeKeys.addAll(oSourcingStruct.mapShipNodeInternal.keySet());
	            }
	            }
	        }
	    }
	    // If unassigned demands to be considered checking if any shipnode is set
	    if (oInv.bConsiderUnassignedDmds && (oInv.colShipNodeKeys!=null && oInv.colShipNodeKeys.size() >0)) {
	        // The single-space key is added only when colShipNodeKeys is non-empty, even if
	        // sShipNode was used above. It is still subject to the removals below.
	        nodeKeys.add(" ");
	    }

	    if(nodeKeys!=null && nodeKeys.size() >0){
	    	// removeAll on the ArrayList drops every occurrence, including nodes that came from
	    	// colShipNodeKeys or from sourcing.
	    	if(bExcludeNodeWithSupplyKeptExternally && oInv.colExternalSupplyNodeKeys != null && !oInv.colExternalSupplyNodeKeys.isEmpty()){
	    		//  If still node exists,remove all nodes which has supply kept externally
	    		nodeKeys.removeAll(oInv.colExternalSupplyNodeKeys);
	    	}
	    if(oInv.bConsiderInventoryNodeControl && !oInv.bUseFutureSupplyOfInvControlNode && !oInv.colInvNodeControlNodes.isEmpty()){
	        //  If still node exists,remove all inventorynode control ones. 
	        	nodeKeys.removeAll(oInv.colInvNodeControlNodes);
	    }
	    }
	    return nodeKeys;
	}
    
    private PLTQueryBuilder getShipNodeWhereClause(YFSContext oEnv,
            YFS_INVENTORY_MAIN_STRUCT oInv, boolean bExcludeNodeWithSupplyKeptExternally) {
    	Collection nodeKeys = getShipNodeKeysForWhereClause(oEnv, oInv, bExcludeNodeWithSupplyKeptExternally);
        
        return getShipNodeWhereClause(oEnv, oInv,bExcludeNodeWithSupplyKeptExternally, nodeKeys);
    }

    private PLTQueryBuilder getShipNodeWhereClause(YFSContext oEnv,
            YFS_INVENTORY_MAIN_STRUCT oInv, boolean bExcludeNodeWithSupplyKeptExternally, Collection nodeKeys) {

    	// The threshold is read per enterprise and defaults to 999. A non-numeric property value
    	// makes parseInt throw NumberFormatException.
    	String inClauseThreshold = YFSSystem.getProperty(oInv.sEnterpriseCode+".yfs.shipnodeinclause.threshold");
    	if(YFCCommon.isVoid(inClauseThreshold)){
    		inClauseThreshold ="999";
    	}
    	int intInClauseThreshold = Integer.parseInt(inClauseThreshold);
    	PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
	    // An empty collection, or one above the threshold, returns an empty builder, so the
	    // caller's query gets no node filter and reads every node. For example, with a threshold
	    // of 999, 1000 keys produce no SHIPNODE_KEY condition.
	    if(nodeKeys!=null && nodeKeys.size() >0 && nodeKeys.size() <=intInClauseThreshold){
        	boolean bFirst = true;
            qBldr.appendOpenParenthesis();
	        qBldr.appendStringForIN("SHIPNODE_KEY", (String [])nodeKeys.toArray(new String[nodeKeys.size()]));
	        qBldr.appendCloseParenthesis();
	    }else{
	    	if(nodeKeys!=null && nodeKeys.size() >0 && nodeKeys.size() >intInClauseThreshold){
	    		// more nodes than the threshold: no node condition is added
	    	}
	    }
	    return qBldr;
	}
    
   

	private PLTQueryBuilder getShipNodeWhereClauseForCol(YFSContext oEnv,
			Collection colShipNodes, YFS_INVENTORY_MAIN_STRUCT oInv) {

		String inClauseThreshold = YFSSystem.getProperty(oInv.sEnterpriseCode
				+ "." + "yfs.shipnodeinclause.threshold");
		if (YFCCommon.isVoid(inClauseThreshold))
			inClauseThreshold = "999";

		int intInClauseThreshold = Integer.parseInt(inClauseThreshold);

		PLTQueryBuilder qBldr = new PLTQueryBuilder(false);

		Collection nodeKeys = getShipNodesForCol(oEnv, colShipNodes, oInv);
		// An empty builder is returned when there are no nodes or more nodes than the threshold,
		// so the caller's query then has no ship node restriction at all. For example, with the
		// default of 999 and 1200 nodes, no IN clause is written. The property name is the
		// enterprise code, a dot and the key, and a non-numeric value makes parseInt throw
		// NumberFormatException.
		if ((nodeKeys != null) && (nodeKeys.size() > 0)
				&& (nodeKeys.size() <= intInClauseThreshold)) {
			boolean bFirst = true;
			qBldr.appendOpenParenthesis();
			qBldr
					.appendStringForIN("SHIPNODE_KEY", (String[]) nodeKeys
							.toArray(new String[nodeKeys.size()]));
			qBldr.appendCloseParenthesis();
		}

		return qBldr;
	}

	/**
	 * Gets the ship nodes for col.
	 * 
	 * @param oEnv
	 *            the environment
	 * @param colShipNodes
	 *            the col ship nodes
	 * @param oInv
	 *            the inv
	 * 
	 * @return the ship nodes for col. If colShipNodes is empty, the ship
	 *         nodes of the distribution rule are used instead.
	 */
	protected Collection getShipNodesForCol(YFSContext oEnv,
			Collection colShipNodes, YFS_INVENTORY_MAIN_STRUCT oInv) {
		// A new list is built so the removeAll and add below never change the caller's
		// colShipNodes.
		Collection nodeKeys = new ArrayList();
		// Passed nodes are used as given. The distribution rule's nodes are read only when neither
		// b45VersionATPCalc nor bAcrossAllDistributionRule is set. Otherwise the list stays empty
		// apart from a possible blank node.
		if ((colShipNodes != null) && (colShipNodes.size() > 0)) {
			nodeKeys.addAll(colShipNodes);
		} else if ((!oInv.b45VersionATPCalc)
				&& (!oInv.bAcrossAllDistributionRule)) {
			cat
					.debug("colShipNodes was null or 0 size :getShipNodeWhereClauseForCol ");
			YFSSourcingStruct oSourcingStruct = getInstance()
					.getSourcingStructForOrganization(oEnv, oInv,
							oInv.sOrganizationCode, oInv.sDistributionRuleId);
			if (oSourcingStruct.mapShipNodeInternal != null) {
				nodeKeys.addAll(oSourcingStruct.mapShipNodeInternal.keySet());
			}
		}

		// if consider inventory node control is set then exclude all the
		// ship nodes that are under inven. control.
		if ((oInv.bConsiderInventoryNodeControl)
				&& (!oInv.bUseFutureSupplyOfInvControlNode)
				&& (!oInv.colInvNodeControlNodes.isEmpty())) {

			nodeKeys.removeAll(oInv.colInvNodeControlNodes);
		}

		if (oInv.bConsiderUnassignedDmds) {
			// The blank node is added after the node control removal, so that removal never drops
			// it. If nothing else was collected, the caller gets SHIPNODE_KEY IN (' '), which
			// matches only rows without a ship node.
			nodeKeys.add(" ");
		}

		return nodeKeys;
	}

	@SuppressWarnings("unchecked")
	private PLTQueryBuilder getShipNodeNotInClause(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, boolean bIncludeBlankNode,
			boolean bIncludeExternalNodes) {

		// The clause starts with AND, so it can only follow an existing condition.
		PLTQueryBuilder qBldr = new PLTQueryBuilder(false);

		List colNodes = new ArrayList();

		// This is the same node control condition used in getShipNodesForCol.
		if ((oInv.bConsiderInventoryNodeControl)
				&& (!oInv.bUseFutureSupplyOfInvControlNode)
				&& (oInv.colInvNodeControlNodes.size() > 0))
			colNodes.addAll(oInv.colInvNodeControlNodes);

		if (bIncludeExternalNodes && (oInv.colExternalSupplyNodeKeys != null)) {
			colNodes.addAll(oInv.colExternalSupplyNodeKeys);
		}

		if (bIncludeBlankNode && !oInv.bConsiderUnassignedDmds) {
			colNodes.add(" ");
			qBldr.appendAND().appendStringForNotIN("SHIPNODE_KEY",
					(String[]) colNodes.toArray(new String[colNodes.size()]));
		}

		qBldr.appendAND().appendStringForNotIN("SHIPNODE_KEY",
				(String[]) colNodes.toArray(new String[colNodes.size()]));

		return qBldr;
	}

	/**
	 * Groups for several segment types are joined with OR, and the unsegmented and relevant type
	 * terms are ORed on as well. No outer parenthesis is opened here, so a caller that ANDs this
	 * with other criteria has to enclose it.
	 */
	public void appendSegmentToWhereClause(YFSContext oEnv,
			PLTQueryBuilder qBldr, YFS_INVENTORY_MAIN_STRUCT oInv,
			boolean considerUnsegmented) {
		cat.beginTimer("appendSegmentToWhereClause");

		boolean addUnsegmented = considerUnsegmented;

		try {

			// If map is valid for the calling service and the qualified rule
			// then look into map

			if ((oInv.mSegmentMap != null) && (!oInv.mSegmentMap.isEmpty())) {

				Set segmentTypeSet = oInv.mSegmentMap.keySet();
				int count = 0;
				// Append OR in case of multiple types
				for (Iterator i = segmentTypeSet.iterator(); i.hasNext();) {
					String sSegmentType = (String) i.next();
					Collection colSegments = (Collection) oInv.mSegmentMap
							.get(sSegmentType);
					// A type with an empty segment collection writes nothing and does not raise
					// count, so the next group written gets no leading OR.
					if (colSegments.size() > 0) {
						if (count > 0) {
							qBldr.appendOR();
						}
						// A blank segment type gets its own group, so the separate blank type and
						// blank segment term further down is not appended.
						if (YFCCommon.isVoid(sSegmentType)) {
							qBldr.appendOpenParenthesis().appendString(
									"SEGMENT_TYPE", "=", " ");
							addUnsegmented = false;
						} else {
							qBldr.appendOpenParenthesis().appendString(
									"SEGMENT_TYPE", "=", sSegmentType);
						}
						qBldr.appendAND().appendStringForIN("SEGMENT",
								(String[]) colSegments
										.toArray(new String[colSegments.size()]));
						count++;
						qBldr.appendCloseParenthesis();
					}
				}
			} else {

				// Blank values are written as a single space literal. For example, type X with no
				// segment gives (SEGMENT_TYPE = 'X' AND SEGMENT = ' ').
				if (YFCCommon.isVoid(oInv.sSegmentType))
					qBldr.append(" (SEGMENT_TYPE = ' '");
				else
					qBldr.appendOpenParenthesis().appendString("SEGMENT_TYPE",
							"=", oInv.sSegmentType);
				if (YFCCommon.isVoid(oInv.sSegment))
					qBldr.append(" AND SEGMENT = ' ')");
				else {
					qBldr.appendAND().appendString("SEGMENT", "=", oInv.sSegment);
					qBldr.appendCloseParenthesis();
				}
			}

			// Check if service needs to consider un-segmented

			if (considerUnsegmented) {
				if (addUnsegmented) {
					qBldr.appendOR().appendOpenParenthesis().appendString(
							"SEGMENT_TYPE", "=", " ").appendAND().appendString(
							"SEGMENT", "=", " ").appendCloseParenthesis();
				}
				// These types match with any segment value.
				List<String> lRelevantSegmentTypes = getRelevantSegmentTypes(oEnv, oInv);

				if (lRelevantSegmentTypes.size() > 0) {
					qBldr.appendOR().appendOpenParenthesis();
					qBldr.appendStringForIN("SEGMENT_TYPE",
							lRelevantSegmentTypes
									.toArray(new String[lRelevantSegmentTypes
											.size()]));
					qBldr.appendCloseParenthesis();
				}
			}

		} finally {
			cat.endTimer("appendSegmentToWhereClause");
		}
	}

	/**
	 * The order matters: sourcing structs give the candidate nodes, and those nodes decide where
	 * infinite supply is added.
	 */
	private void massageSupplyForInfiniteData(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {

		// check if any inventory node is infinite. If so append 'infinite date'
		// to the supply
		// Process for infinite node, constructs supply structure and adds it
		// to the supply collection.
		List colSourcingStruct = readDistribution(oEnv, oInv);

		HashSet colShipNode = getShipNodeCollection(oEnv, oInv,
				colSourcingStruct);

		addInfiniteNodeToSupply(oEnv, oInv, colShipNode);
	}

	/**
	 * readDistribution method builds the list of sourcing structures for the
	 * supply organizations
	 */
	@SuppressWarnings("unchecked")
	private List readDistribution(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("readDistribution");

		try {
			HashSet colOrganization = null;
			List sourcingStructList = new ArrayList();
			// Under b45VersionATPCalc, each owner's sourcing struct is read with no distribution
			// rule id.
			if (oInv.b45VersionATPCalc) {
				colOrganization = getOrgListForDistribution(oEnv, oInv);

				for (Iterator i = colOrganization.iterator(); i.hasNext();) {
					String sOwner = (String) i.next();

					YFSSourcingStruct oSourcingStruct = getInstance()
							.getSourcingStructForOrganization(
									oEnv, oInv, sOwner, null);

					sourcingStructList.add(oSourcingStruct);
				} // end for()
			} // end if (oInv.b45VersionATPCalc)

			// The organization's own rule is added only when neither a single ship node nor a node
			// key list was given. Both branches may add a struct for the same organization, and
			// the node set built from them removes the duplicates.
			if (YFCUtils.isVoid(oInv.sShipNode)
					&& ((oInv.colShipNodeKeys == null) || (oInv.colShipNodeKeys
							.size() == 0))) {
				YFSSourcingStruct oSourcingStruct = getInstance()
						.getSourcingStructForOrganization(oEnv,
								oInv, oInv.sOrganizationCode,
								oInv.sDistributionRuleId);

				sourcingStructList.add(oSourcingStruct);
			}

			return sourcingStructList;
		} // end try()
		finally {
			cat.endTimer("readDistribution");
		} // end finally
	} // end method

	@SuppressWarnings("unchecked")
	private HashSet getShipNodeCollection(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, List colSourcingStruct) {
		cat.beginTimer("getShipNodeCollection");

		try {
			HashSet colShipNode = new HashSet();
			for (int i = 0; i < colSourcingStruct.size(); i++) {
				YFSSourcingStruct oSourcingStruct = (YFSSourcingStruct) colSourcingStruct
						.get(i);
				if (oSourcingStruct.mapShipNodeInternal != null)
					colShipNode.addAll(oSourcingStruct.mapShipNodeInternal
							.keySet());
			}
			if (!YFCUtils.isVoid(oInv.sShipNode)) {
				colShipNode.add(oInv.sShipNode);
			}
			if (oInv.colShipNodeKeys != null)
				colShipNode.addAll(oInv.colShipNodeKeys);

			for (int i = 0; i < oInv.colDemand.size(); i++) {
				YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) oInv.colDemand
						.get(i);
				if (!YFCUtils.isVoid(oDemand.getShipnode_Key()))
					colShipNode.add(oDemand.getShipnode_Key());
			}
			// A node that already has supply dated at the low date
			// does not get infinite supply added again.

			HashSet hsTmpInfiniteNodes = new HashSet();
			cat.debug("Supply Size : " + oInv.colSupply.size());
			// A node that already has supply with an ETA equal to the low date gets no infinite
			// supply. Any supply with a ship node must have a non-null ETA here, or equals throws.
			for (int j = 0; j < oInv.colSupply.size(); j++) {

				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply
						.get(j);
				if ((!YFCUtils.isVoid(oSupply.getShipnode_Key()))
						&& (oSupply.getEta().equals(YDate.getLowDate()))
						&& (colShipNode.contains(oSupply.getShipnode_Key()))) {
					colShipNode.remove(oSupply.getShipnode_Key());
				}
			}
			return colShipNode;
		} finally {
			cat.endTimer("getShipNodeCollection");
		}

	}

	private void addInfiniteNodeToSupply(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, HashSet colShipNode) {

		cat.beginTimer("addInfiniteNodeToSupply");
		boolean bAddedRows = false;
		cat.debug("No of node for which attempting inifnite node check is "
				+ colShipNode.size());
		HashMap<String, String> shipNodes = new HashMap<String, String>();

		YFS_Ship_Node oTmpShipNode = null;
		// Cache oInv.colShipNode info
		for (int i = 0; i < oInv.colShipNode.size(); i++) {
			oTmpShipNode = (YFS_Ship_Node) oInv.colShipNode.get(i);
			if (!YFCUtils.equals(oTmpShipNode.getInventorytype(), "INFINITE")
					&& colShipNode.contains(oTmpShipNode.getShip_Node())) {
				colShipNode.remove(oTmpShipNode.getShip_Node());
			} else {
				shipNodes.put(oTmpShipNode.getShip_Node(), oTmpShipNode
						.getInventorytype());
			}
		}

		for (Iterator i = colShipNode.iterator(); i.hasNext();) {
			String sShipNode = (String) i.next();

			String sInventoryType = null;

			if (shipNodes.containsKey(sShipNode)) {
				sInventoryType = shipNodes.get(sShipNode);
			} else {
				sInventoryType = getInstance()
						.getShipNode(oEnv, oInv, sShipNode).getInventorytype();
			}
			if (YFCUtils.equals(sInventoryType, "INFINITE")) {
				// Under node control, controlled nodes get no infinite supply.
				if (oInv.bConsiderInventoryNodeControl) {
					if (!oInv.colInvNodeControlNodes.contains(sShipNode)) {
						YDate tFirstAvailableDate = checkFirstAvailableDate(
								oEnv, oInv, sShipNode);
						List colSupply = constructSupplyListFromShipNode(oEnv,
								oInv, sShipNode, tFirstAvailableDate);
						bAddedRows = true;
						oInv.colSupply.addAll(colSupply);

					}
				} else {
					YDate tFirstAvailableDate = checkFirstAvailableDate(oEnv,
							oInv, sShipNode);
					List colSupply = constructSupplyListFromShipNode(oEnv, oInv,
							sShipNode, tFirstAvailableDate);
					bAddedRows = true;
					oInv.colSupply.addAll(colSupply);

				}
			}
		}
		// Rows are appended at the end, so colSupply is sorted again, but only when something was
		// added.
		if (bAddedRows)
			sortColSupply(oInv);

		cat.endTimer("addInfiniteNodeToSupply");

	}

	/**
	 * Gets the org list for distribution.
	 * 
	 * @param oEnv
	 *            the environment
	 * @param oInv
	 *            the inv
	 * 
	 * @return the owners of the demands without a ship node, plus the
	 *         organization of oInv when no ship node is passed in
	 */
	@SuppressWarnings("unchecked")
	private HashSet getOrgListForDistribution(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {

		HashSet colOrganization = new HashSet();
		for (int i = 0; i < oInv.colDemand.size(); i++) {
			YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) oInv.colDemand
					.get(i);
			if (YFCUtils.isVoid(oDemand.getShipnode_Key())) {
				colOrganization.add(oDemand.getOwner_Key());
			}
		}
		if (YFCUtils.isVoid(oInv.sShipNode)) {
			colOrganization.add(oInv.sOrganizationCode);
		}

		return colOrganization;
	}

	/**
	 * Gets the sourcing structure from the config organization of the
	 * organization's primary enterprise
	 */
	@Override
	public YFSSourcingStruct getSourcingStructForOrganization(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, String sOrganization,
			String sDistributionRuleId) {
		cat.beginTimer("getSourcingStructForOrganization");

		YFS_Organization organization = YCPFactory.getCache(oEnv)
				.getOrganization(oEnv, sOrganization);
		YFS_Organization enterprise = YCPFactory.getCache(oEnv)
				.getOrganization(oEnv, organization.getPrimary_Enterprise_Key());
		// Get the config organization for supply. If set up reads from there
		// other wise it gets supply from current organization itself.
		YFS_Organization configEnterprise = getConfigOrganizationForSourcing(
				oEnv, enterprise);

		YFSSourcingStruct oSourcingStruct = null;

		if (oInv.bForGetSupplyDetails || oInv.bForGetATP) {
			oSourcingStruct = INVFactory.getInstance().getSourcingStructCache()
					.getSourcingStructForOrganization(oEnv,
							configEnterprise.getOrganization_Code(),
							sDistributionRuleId, oInv.sItemId, oInv.sUOM,
							oInv.sProductClass, oInv.sItemOrganizationCode);

		} else {
			oSourcingStruct = INVFactory.getInstance().getSourcingStructCache()
					.getSourcingStructForOrganization(oEnv,
							configEnterprise.getOrganization_Code(),
							sDistributionRuleId, oInv.sItemId, oInv.sUOM,
							oInv.sProductClass, oInv.sItemOrganizationCode);
		}

		cat.endTimer("getSourcingStructForOrganization");

		return oSourcingStruct;
	}

	/**
	 * Gets the config organization for sourcing if no rule exists on the
	 * organization
	 */
	protected YFS_Organization getConfigOrganizationForSourcing(
			YFSContext oEnv, YFS_Organization oOrganization) {

		YCPOrgConfiguration orgConfig = YCPConfigurationManager.getInstance()
				.getOrganizationListWithEntity(oEnv,
						oOrganization.getOrganization_Code(), "", "", "",
						"YFS_SOURCING_RULE_HDR", "", "");

		YFS_Organization configOrg = oOrganization;
		// The first configured organization is used. With none, the given organization supplies
		// its own sourcing rules.
		if (orgConfig.getOrgList().size() > 0) {
			configOrg = (YFS_Organization) orgConfig.getOrgList().get(0);
		}
		return configOrg;
	}

	private YDate checkFirstAvailableDate(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, String sShipNode) {

		cat.beginTimer("checkFirstAvailableDate");

		if (cat.isVerboseEnabled())
			cat.verbose(" : " + oInv);

		try {
			int iNumRecs = 0;
			// This must come before getInventorySupplyWC, which dereferences oInventoryItem.
			if (oInv.oInventoryItem == null)
				return YDate.getLowDate();

			// Supply that was already read is checked first, which avoids a database read.
			YDate firstAvail = checkFirstAvailbleInAlreadyReadSupply(oInv,
					sShipNode);
			if (firstAvail != null) {
				return firstAvail;
			}

			// Otherwise read the first INFO supply after today from the database
			PLTQueryBuilder bldr = getInventorySupplyWC(oInv, sShipNode);
			YFS_Inventory_Supply oSupply = YFS_Inventory_SupplyDBHome
					.getInstance().selectWithWhere(oEnv, bldr);

			// The additional supply table is read only when the main table has no match, and the
			// same where clause is used for both. The low date is returned when neither has a
			// match.
			if (oSupply == null) {
				YFS_Inventory_Supply_Addnl oSupplyAddnl = YFS_Inventory_Supply_AddnlDBHome
						.getInstance().selectWithWhere(oEnv, bldr);
				if (oSupplyAddnl != null)
					return oSupplyAddnl.getEta();
			}

			if (oSupply != null) {
				return oSupply.getEta();
			} else {
				return YDate.getLowDate();

			}

		} finally {
			cat.endTimer("checkFirstAvailableDate");
		}
	}

	static PLTQueryBuilder getInventorySupplyWC(YFS_INVENTORY_MAIN_STRUCT oInv,
			String sShipNode) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(
				(YFCEntityDBHome) YFS_Inventory_SupplyDBHome.getInstance());

		bldr.appendString("INVENTORY_ITEM_KEY", "=",
				oInv.oInventoryItem.getInventory_Item_Key());

		bldr.appendAND().appendString("SHIPNODE_KEY", "=", sShipNode);

		// The comparison is strict, so INFO supply dated today is not picked up.
		bldr.appendAND().appendYDate("ETA", ">", oInv.tToday);

		bldr.append(" AND SUPPLY_TYPE = 'INFO'");
		return bldr;
	}

	/**
	 * Constructs record for infinite suppply node path
	 */
	private List constructSupplyListFromShipNode(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, String sShipNode,
			YDate tFirstAvailableDate) {
		List colReturnedSupply = new ArrayList();
		// If segmentMap is null meaning that multiple segment collection was
		// not passed
		if (oInv.mSegmentMap == null) {

			YFS_Inventory_Supply oSupply = constructSupplyFromShipNode(oEnv,
					oInv, sShipNode, tFirstAvailableDate);
			if (!YFCCommon.isVoid(oInv.sSegmentType))
				oSupply.setSegment_Type(oInv.sSegmentType);
			if (!YFCCommon.isVoid(oInv.sSegment))
				oSupply.setSegment(oInv.sSegment);
			colReturnedSupply.add(oSupply);
			cat.debug("Constructed supply for node : " + sShipNode + " Org : "
					+ oSupply.getOwner_Key() + " date : " + tFirstAvailableDate
					+ " SegmentType: " + oInv.sSegmentType + " Segment: "
					+ oInv.sSegment);
		} else {
			Set segmentTypeSet = oInv.mSegmentMap.keySet();
			if (segmentTypeSet.size() > 0) {
				for (Iterator i = segmentTypeSet.iterator(); i.hasNext();) {
					String sSegmentType = (String) i.next();
					Collection colSegments = (Collection) oInv.mSegmentMap
							.get(sSegmentType);
					if (colSegments.size() > 0) {
						for (Iterator iter = colSegments.iterator(); iter
								.hasNext();) {
							String sSegment = (String) iter.next();
							YFS_Inventory_Supply oSupply = constructSupplyFromShipNode(
									oEnv, oInv, sShipNode, tFirstAvailableDate);
							oSupply.setSegment_Type(sSegmentType);
							oSupply.setSegment(sSegment);
							colReturnedSupply.add(oSupply);
							cat
									.debug("Constructed supply for node : "
											+ sShipNode + " Org : "
											+ oSupply.getOwner_Key()
											+ " date : " + tFirstAvailableDate
											+ " SegmentType: " + sSegmentType
											+ " Segment: " + sSegment);
						}
					} else {
						YFS_Inventory_Supply oSupply = constructSupplyFromShipNode(
								oEnv, oInv, sShipNode, tFirstAvailableDate);
						oSupply.setSegment_Type(sSegmentType);
						colReturnedSupply.add(oSupply);
						cat.debug("Constructed supply for node : " + sShipNode
								+ " Org : " + oSupply.getOwner_Key()
								+ " date : " + tFirstAvailableDate
								+ " SegmentType: " + sSegmentType);
					}
				}
			} else {
				YFS_Inventory_Supply oSupply = constructSupplyFromShipNode(
						oEnv, oInv, sShipNode, tFirstAvailableDate);
				colReturnedSupply.add(oSupply);
				cat.debug("Constructed supply for node : " + sShipNode
						+ " Org : " + oSupply.getOwner_Key() + " date : "
						+ tFirstAvailableDate);
			}
		}
		return colReturnedSupply;
	}


	/**
	 * Returns the ETA of the first INFO supply at the node whose ETA passes the today check, in
	 * list order rather than the earliest. It returns null when none matches.
	 */
	private YDate checkFirstAvailbleInAlreadyReadSupply(YFS_INVENTORY_MAIN_STRUCT oInv, String sShipNode) {
		for (int i = 0; i < oInv.colSupply.size(); i++) {
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);
			if (YFCUtils.equals(oSupply.getSupply_Type(), "INFO")) {
				if (YFCUtils.equals(oSupply.getShipnode_Key(), sShipNode)) {
					if (YFCDateUtils.GT(oSupply.getEta(), oInv.tToday, true)) {
						return oSupply.getEta();
					}
				}
			}
		}
		return null;
	}

	private YFS_Inventory_Supply constructSupplyFromShipNode(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sShipNode, YDate tFirstAvailableDate) {
		YFS_Inventory_Supply oSupply = YFS_Inventory_Supply.newInstance(oEnv);
		oSupply.setShipnode_Key(sShipNode);

		oSupply.setOwner_Key("???");
		oSupply.setOwner_Key("");
		oSupply.setSupply_Type("ONHAND");
		oSupply.setEta(YDate.getLowDate());
		oSupply.setAdjustedETADate(YDate.getLowDate());
		oSupply.setShip_By_Date(YDate.getHighDate());
		oSupply.setTracked(false);
		// This call overwrites the ETA, adjusted ETA and ship-by date set above.
		setInfiniteSupplyData(oEnv,	oInv, oSupply, tFirstAvailableDate);
		return oSupply;
	}

	/**
	 * A null date becomes the low date, which puts FirstShipDate at today. Unlike tracked supply,
	 * no ATP date is applied. It always marks the item as infinitely available.
	 */
	private void setInfiniteSupplyData(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply, YDate tFirstAvailableDate) {
		if (tFirstAvailableDate == null) {
			tFirstAvailableDate = YDate.getLowDate();
		}
		oSupply.setEta(tFirstAvailableDate);
		oSupply.setAdjustedETADate(tFirstAvailableDate);
		if (oSupply.getAdjustedETADate().before(oInv.tToday)) {
			oSupply.setFirstShipDate(oInv.tToday);
		} else {
			oSupply.setFirstShipDate(tFirstAvailableDate);
		}
		oSupply.setShip_By_Date(YDate.getHighDate());
		oSupply.setLastAccumulateDate(YDate.getHighDate());
		oInv.bInfiniteAvailable = true;
	}

	/**
	 * Infinite rows become untracked and are left out of dTotalSupply. Tracked rows add their
	 * quantity to dTotalSupply, and also to dTotalExpiredSupply when their ship-by date is before
	 * today.
	 */
	protected void fillSupplyData(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("AvailManager:fillSupplyData");
		try {
			boolean bChangedRows = false;
			YFCDataBuf ruleBuf = new YFCDataBuf();
			ruleBuf.append("OrganizationCode", oInv.sOrganizationCode);
			String sUseCalenderForProcessingTimeRule = 
				YSCRuleCacheManager.getInstance().getRuleValue(oEnv, ruleBuf, null, "USE_CALENDAR_FOR_PROCESSING_TIME");
	
	
			for (int i = 0; i < oInv.colSupply.size(); i++) {
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);
				//here we need to set noOfRelationships
				if(YFCCommon.isVoid(oInv.consumingInventoryStruct)||(!YFCCommon.isVoid(oInv.consumingInventoryStruct) && !oInv.consumingInventoryStruct.oInventoryItem.getOrganization_Code().equals(oInv.oInventoryItem.getOrganization_Code())))
				{
				 oSupply.setNoOfRelationShips(oInv.noOfInvOrgRelationships);
				}

				if (YFCUtils.equals(oSupply.getAvailability_Type(), "INFINITE")) {
					oSupply.setTracked(false);
					oInv.bInfiniteAvailable = true;
					YDate tFirstAvailableDate;
					if (oSupply.getEta().equals(YDate.getLowDate())) {
						// A low-date ETA on an infinite row means its date is looked up rather
						// than taken from the row.
						tFirstAvailableDate = checkFirstAvailableDate(oEnv, oInv, oSupply.getShipnode_Key());
						
					} else {
						if (oSupply.getEta().before(oInv.tToday)) {
							tFirstAvailableDate = oInv.tToday;
						}
						else {
							tFirstAvailableDate = oSupply.getEta();
						}
					}

					setInfiniteSupplyData(oEnv, oInv, oSupply, tFirstAvailableDate);
					bChangedRows = true;
				}

				else {
					oSupply.setTracked(true);
					// A low-date ETA is kept as the low date rather than moved to today.
					if (oSupply.getEta().equals(YDate.getLowDate())) {
						oSupply.setAdjustedETADate(YDate.getLowDate());
					} else {
						if (oSupply.getEta().before(oInv.tToday))
							oSupply.setAdjustedETADate(oInv.tToday);
						else
							oSupply.setAdjustedETADate(oSupply.getEta());
					}
					// Set the first available date for this supply -- start
					// adding up supply from here.
					if (oSupply.getAdjustedETADate().before(oInv.tToday)) {
						// ETA is before today -- set First Shippable Date to be
						// Today.
						oSupply.setFirstShipDate(oInv.tToday);
					} else {
						// Keep this supply aside until this comes in.
						oSupply.setFirstShipDate(oInv.oAtpRule.getATPDate(oSupply.getShipnode_Key(), oSupply.getAdjustedETADate(), sUseCalenderForProcessingTimeRule));
					}
					// One we know what date we consider that the supply has come
					// in -- calculate till what date this supply will be shared
					// across.
					oSupply.setLastAccumulateDate(YDate.newDate(oSupply.getFirstShipDate(), (int) oInv.oAtpRule.getAccumulation_Days()));
					// Expired supply is still counted here as well as in the expired total.
					oInv.dTotalSupply = oInv.dTotalSupply + oSupply.getQuantity();
	
					// Check for expired supply
					if (oSupply.getShip_By_Date().before(oInv.tToday)) {
						// Supply is already past its Ship By Date -- Supply is
						// expired.
						oInv.dTotalExpiredSupply = oInv.dTotalExpiredSupply + oSupply.getQuantity();
					}
				}
			}
			// Rows are re-sorted only when an infinite row had its dates rewritten.
			if (bChangedRows) {
				sortColSupply(oInv);
			}
		} finally {
			cat.endTimer("AvailManager:fillSupplyData");
		}
	}
	


	/**
	 * Splits colSupply into runs of equal FirstShipDate with inclusive iStart and iEnd indexes.
	 * Dates A, A, B give {A, 0, 1} and {B, 2, 2}. The list must already be sorted by first ship
	 * date, or one date yields several runs. An empty supply list gives an empty collection.
	 */
	private void makeSupplyDateCollection(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		oInv.colSupplyDates = new ArrayList();
		if (oInv.colSupply.size() > 0) {
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(0);
			YFS_INVENTORY_DATE_STRUCT oInvDate = new YFS_INVENTORY_DATE_STRUCT();
			oInvDate.tDate = oSupply.getFirstShipDate();
			oInvDate.iStart = 0;
			int i = 1;
			for (i = 1; i < oInv.colSupply.size(); i++) {
				oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);
				if (!oInvDate.tDate.equals(oSupply.getFirstShipDate())) {
					oInvDate.iEnd = i - 1;
					oInv.colSupplyDates.add(oInvDate);
					oInvDate = new YFS_INVENTORY_DATE_STRUCT();
					oInvDate.tDate = oSupply.getFirstShipDate();
					oInvDate.iStart = i;
				}
			}
			// The loop exits with i equal to the list size, so the final run closes at the last
			// index.
			oInvDate.iEnd = i - 1;
			oInv.colSupplyDates.add(oInvDate);
		}
	}

	/**
	 * Same grouping by Ship_By_Date, each run then split by FirstShipDate. It writes the same
	 * colSupplyDates field as makeSupplyDateCollection, so whichever runs last wins.
	 */
	private void makeShipByDateCollection(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv) {
		oInv.colSupplyDates = new ArrayList();
		if (oInv.colSupply.size() > 0) {
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(0);
			YFS_INVENTORY_DATE_STRUCT oInvDate = new YFS_INVENTORY_DATE_STRUCT();
			oInvDate.tDate = oSupply.getShip_By_Date();
			oInvDate.iStart = 0;
			int i = 1;
			for (i = 1; i < oInv.colSupply.size(); i++) {
				oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);
				if (!oInvDate.tDate.equals(oSupply.getShip_By_Date())) {
					oInvDate.iEnd = i - 1;
					makeFirstShipDateColForShipByDate(oEnv, oInv, oInvDate);
					oInv.colSupplyDates.add(oInvDate);
					oInvDate = new YFS_INVENTORY_DATE_STRUCT();
					oInvDate.tDate = oSupply.getShip_By_Date();
					oInvDate.iStart = i;
				}
			}
			oInvDate.iEnd = i - 1;
			makeFirstShipDateColForShipByDate(oEnv, oInv, oInvDate);
			oInv.colSupplyDates.add(oInvDate);
		}
	}

	/**
	 * Sub-runs cover only iStart through iEnd of the parent. A one-row parent skips the loop and
	 * yields a single run ending at iStart.
	 */
	private void makeFirstShipDateColForShipByDate(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv, YFS_INVENTORY_DATE_STRUCT oShipByDateStruct) {
		oShipByDateStruct.colSupplyDates = new ArrayList();
		if (oInv.colSupply.size() > 0) {
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(oShipByDateStruct.iStart);
			YFS_INVENTORY_DATE_STRUCT oInvDate = new YFS_INVENTORY_DATE_STRUCT();
			oInvDate.tDate = oSupply.getFirstShipDate();
			oInvDate.iStart = oShipByDateStruct.iStart;
			int i;
			for (i = oShipByDateStruct.iStart + 1; i <= oShipByDateStruct.iEnd; i++) {
				oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);
				if (!oInvDate.tDate.equals(oSupply.getFirstShipDate())) {
					oInvDate.iEnd = i - 1;
					oShipByDateStruct.colSupplyDates.add(oInvDate);
					oInvDate = new YFS_INVENTORY_DATE_STRUCT();
					oInvDate.tDate = oSupply.getFirstShipDate();
					oInvDate.iStart = i;
				}
			}
			oInvDate.iEnd = i - 1;
			oShipByDateStruct.colSupplyDates.add(oInvDate);
		}
	}

	/*
	 * Fills demand except demand that's after oInv.tDemandEndDate
	 */
	protected void readDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colInvItems, Collection colShipNodes) {
		Collection nodeKeys = null;
		PLTQueryBuilder sShipNodeNotInClause;
		/*
		 * if colInvItems is null that means single Item mode is called else
		 * bulk mode is called
		 */
		boolean bHasItemList = colInvItems != null;
		cat.beginTimer("AvailManager:readDemand");
		try {

			boolean bIsMultiItemMode = bHasItemList;
			PLTQueryBuilder qBldr = new PLTQueryBuilder(false);

			if (!bIsMultiItemMode) {
				/*
				 * Item mode.....
				 */
				qBldr.appendWHERE().appendString("INVENTORY_ITEM_KEY", "=", oInv.sInventoryItemKey);
			} else {
				createInventoryItemWhereClauseForList(colInvItems, qBldr);
			}
			// Get all Non-Summarized demand that are within date range.
			YDate tTempDate = YDate.newDate(oInv.tToday, (int) (-1L * oInv.oAtpRule.getPast_Due_Demand_Days()));
			qBldr.appendAND().appendYDate("DEMAND_SHIP_DATE", ">=", tTempDate);
			qBldr.appendAND().appendYDate("DEMAND_SHIP_DATE", "<=", oInv.tDemandEndDate);
			qBldr.append(" AND QUANTITY <> 0");

			PLTQueryBuilder shipNodeBldr;
			shipNodeBldr = new PLTQueryBuilder(false);

			if (!bIsMultiItemMode) {
				nodeKeys = getShipNodeKeysForWhereClause(oEnv,oInv, false);
				shipNodeBldr = getShipNodeWhereClause(oEnv, oInv, false,nodeKeys);
			} else {
				shipNodeBldr = getShipNodeWhereClauseForCol(oEnv,colShipNodes, oInv);
			}


			sShipNodeNotInClause = new PLTQueryBuilder(false);
			if (shipNodeBldr.hasQueryAdded()) {
				qBldr.appendAND().appendQueryBuilder(shipNodeBldr);
			} else {
				if (!oInv.b45VersionATPCalc && !oInv.bAcrossAllDistributionRule) {
					// Make sure Node demand is collected only for the specified
					// set of nodes.
					if (oInv.bConsiderInventoryNodeControl && !oInv.bUseFutureSupplyOfInvControlNode && oInv.colInvNodeControlNodes.size() > 0) {
						// Consider Inventory Control of Ship Node.
						sShipNodeNotInClause = getShipNodeNotInClause(oEnv,oInv, true, false);
						// Appended without appendAND, so the returned clause must carry its own
						// leading connector.
						qBldr.appendQueryBuilder(sShipNodeNotInClause);
					} else if (!oInv.bConsiderUnassignedDmds) {
						// Remove demand without shipnode from the list.
						shipNodeBldr.clear();
						// Keeps only rows whose SHIPNODE_KEY sorts above a blank; a blank or null
						// node key fails this test in SQL, so unassigned demand is dropped.
						shipNodeBldr.append(" SHIPNODE_KEY > ' '");
						qBldr.appendAND().appendQueryBuilder(shipNodeBldr);
					}
				} else {
					// If across all distribution rule then every node should be
					// considered
					if ((oInv.b45VersionATPCalc == true || oInv.bAcrossAllDistributionRule) && oInv.bConsiderInventoryNodeControl && !oInv.bUseFutureSupplyOfInvControlNode && oInv.colInvNodeControlNodes.size() > 0) {
						// Consider Inventory Control of Ship Node.
						sShipNodeNotInClause = getShipNodeNotInClause(oEnv,oInv, false, false);
						qBldr.appendQueryBuilder(sShipNodeNotInClause);
					}
				}
			}

			// Parentheses keep any OR inside the segment condition from binding to the AND terms
			// before it.
			if (!oInv.bConsiderAllSegments) {
				qBldr.append(" AND (");
				appendSegmentToWhereClause(oEnv,qBldr, oInv, oInv.bUseEnhancedSegmentBasedAllocation);
				qBldr.append(" )");
			}


			// get Inventory demands
			List colDemand;
			// With both builders empty, this reduces to: neither 4.5 calculation nor across-all
			// rule, no ship node collection passed, and unassigned demand not considered or no
			// node keys found. Only then is demand left empty without any database read.
			if (!shipNodeBldr.hasQueryAdded() && !sShipNodeNotInClause.hasQueryAdded() && (shipNodeBldr.hasQueryAdded() || sShipNodeNotInClause.hasQueryAdded() || (!oInv.b45VersionATPCalc && !oInv.bAcrossAllDistributionRule)) && (YFCCommon.isVoid(colShipNodes) || colShipNodes.isEmpty()) && (shipNodeBldr.hasQueryAdded() || (!oInv.bConsiderUnassignedDmds || nodeKeys == null || nodeKeys.size() <= 0))) {
				colDemand = new ArrayList();
			} else {
				qBldr.getReadableWhereClause(true);
				String sSummarizedDemandWhereClauseInput = new StringBuilder().append(qBldr.getReadableWhereClause(true)).append(" GROUP BY ").append("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE").toString();
				// Rows sharing every listed column are grouped into one.
				PLTQueryBuilder demandAddnlWhereClause = new PLTQueryBuilder(qBldr).appendGroupBy("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
				// Demand comes back earliest ship date first, with ties broken by descending tag
				// key.
				String sOrderByClause = "DEMAND_SHIP_DATE ASC, INVENTORY_TAG_KEY DESC";
				String sQtyConditionInDemandWhereClause = "QUANTITY > 0";
				cat.beginTimer("AvailManager:readDemandDB");
				colDemand = readDemandUnionSummarizedDemandAddnl(oEnv,qBldr, demandAddnlWhereClause, sOrderByClause, sQtyConditionInDemandWhereClause);
				cat.endTimer("AvailManager:readDemandDB");
			}

			List correctedColDemand = new ArrayList();
			List newColInvList = new ArrayList();
			if (bIsMultiItemMode) {
				newColInvList.addAll(colInvItems);
			} else {
				newColInvList.add(oInv);
			}
			// Corrections run once across all items before the demand is split between them.
			correctedColDemand = getDemandCorrections(oEnv, newColInvList, colDemand);


			postProcessReadDemand(oEnv, oInv, colInvItems, correctedColDemand);
		} finally {
			cat.endTimer("AvailManager:readDemand");
		}
	}

	/*
	 *	Pushes the corrected demand onto the item(s) and post-processes each item's demand.
	 */
	protected void postProcessReadDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colInvItems, List correctedColDemand) {
		boolean bIsMultiItemMode = colInvItems != null;
		if (!bIsMultiItemMode) {

			// oInv.colDemand holds the corrected list while pushDemandToItem runs, and its return
			// value then replaces it.
			oInv.colDemand = correctedColDemand;
			oInv.colDemand = pushDemandToItem(oEnv, oInv, correctedColDemand);
			postProcessReadDemand(oEnv, oInv);
		} else {
			pushDemandDataToItems(oEnv, correctedColDemand, colInvItems);
			Iterator itr = colInvItems.iterator();
			while (itr.hasNext()) {
				postProcessReadDemand(oEnv, (YFS_INVENTORY_MAIN_STRUCT) itr.next());
			}
		}
	}

	/**
	 *	Returns only those segment types whose common code attribute
	 * ConsiderUnsegmentedInventory is Y
	 */
	public List<String> getRelevantSegmentTypes(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("getRelevantSegmentTypes");
		try {

			List<String> lRelevantSegmentTypes = new ArrayList<String>();
			// get All active Segment Types.
			List<YFS_Common_Code> lCommonCodes = YFSRuleManager.getCommonCodeList(oEnv, "ALLOC_SEG_TYPE", oInv.sOrganizationCode);
			for (int i = 0; i < lCommonCodes.size(); i++) {
				YFS_Common_Code oSegmentType = (YFS_Common_Code)lCommonCodes.get(i);
				// for every segment type, get common code attribute
				// "ConsiderUnsegmentedInventory"
				if (YFCCommon.equals(oSegmentType.getCommonCodeAttribute("ConsiderUnsegmentedInventory").getValue(), "Y")) {
					// add the code value to the list.
					lRelevantSegmentTypes.add(oSegmentType.getCode_Value());
				}
			}
			return lRelevantSegmentTypes;
		} finally {
			cat.endTimer("getRelevantSegmentTypes");
		}
	}

	/**
	 * The distribution-rule filter runs first, and only when no node was given and the across-all
	 * rule is off. The loop then reads the filtered list.
	 */
	private void postProcessReadDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		if (!oInv.bAcrossAllDistributionRule) {
			if (YFCUtils.isVoid(oInv.sShipNode) && (oInv.colShipNodeKeys == null || oInv.colShipNodeKeys.size() == 0)) {
				// NOde is not passed.
				filterDemandForDistributionRule(oEnv,oInv);
			}
		}
		cat.beginTimer("AvailManager:fillDemandData");
		cat.debug("Demand Size for postProcessReadDemand " + oInv.sInventoryItemKey + oInv.colDemand.size());
		try {
			for (Iterator<YFS_Inventory_Demand> i = oInv.colDemand.iterator(); i
			.hasNext();) {
				YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) i.next();

				// With no horizon map entries, no demand is dropped for horizon. Demand with a
				// blank node is always kept.
				if(!oInv.mapNodeHorizonDate.isEmpty())
				{
					String nodeKey= oDemand.getShipnode_Key();
					if(!YFCUtils.isVoid(nodeKey))
					{
						YDate nodeHorizonDate = (YDate)oInv.mapNodeHorizonDate.get(nodeKey);
						if (YFCCommon.isVoid(nodeHorizonDate) || oDemand.getDemand_Ship_Date().after(nodeHorizonDate))
						{
							cat.debug("Removing Demand for Horizon date "+nodeHorizonDate+" demand ship date "+oDemand.getDemand_Ship_Date());
							cat.debug("Demand "+i);
							// Removing through the iterator keeps the traversal valid. Removed
							// demand never reaches fillDemandData.
							i.remove();
							//We need to continue as we have removed the demand outside the Horizon hence we ignore this demand.
							continue;
						}
					}
				}
				
				fillDemandData(oEnv,oInv,oDemand);
			}
		} finally {
			cat.endTimer("AvailManager:fillDemandData");
		}
	}
	
	/**
	 * Passes 2147483647 (Integer.MAX_VALUE) as the final argument.
	 */
	public List readDemandUnionSummarizedDemandAddnl(YFSContext oEnv, String sDemandWhereClause, String sDemandAddnlWhereClauseInput, String sOrderByClause, String sQtyConditionInDemandWhereClause) {
		return readDemandUnionSummarizedDemandAddnl(oEnv, sDemandWhereClause, sDemandAddnlWhereClauseInput, sOrderByClause, sQtyConditionInDemandWhereClause, 2147483647L);
	}
	
	public List readDemandUnionSummarizedDemandAddnl(YFSContext oEnv, PLTQueryBuilder demandWhereClause, PLTQueryBuilder demandAddnlWhereClauseInput, String sOrderByClause, String sQtyConditionInDemandWhereClause) {
		return readDemandUnionSummarizedDemandAddnl(oEnv, demandWhereClause, demandAddnlWhereClauseInput, sOrderByClause, sQtyConditionInDemandWhereClause, 2147483647L);
	}

	private List readDemandUnionSummarizedDemandAddnl(	YFSContext 			oEnv,
																											Object 				sDemandWhereClause,
																											Object 				sDemandAddnlWhereClauseInput,
																											String 				sOrderByClause,
																											String 				sQtyConditionInDemandWhereClause,
																											long maxRecords) {

		cat.beginTimer("readDemandUnionSummarizedDemandAddnl");

		if (cat.isVerboseEnabled())
			if (sDemandWhereClause instanceof String)
				cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sDemandWhereClause + ":"
						+ sDemandAddnlWhereClauseInput + ":" + sOrderByClause + ":"
						+ sQtyConditionInDemandWhereClause);
			else
				cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":"
						+ ((PLTQueryBuilder) sDemandWhereClause).getReadableWhereClause() + ":"
						+ ((PLTQueryBuilder) sDemandAddnlWhereClauseInput).getReadableWhereClause() + ":"
						+ sOrderByClause + ":" + sQtyConditionInDemandWhereClause);

		String sDemandAddnlWhereClause = "";

		if (sDemandAddnlWhereClauseInput instanceof String) {
			// The addnl where clause is written against the demand table code, so the code is
			// swapped here. A PLTQueryBuilder input is appended as given, with no swap.
			sDemandAddnlWhereClause = YFCUtils.replace((String) sDemandAddnlWhereClauseInput, YFS_Inventory_Demand
					.getTableCode(), YFS_Inventory_Demand_Addnl.getTableCode());
		}

		List colTotalDemandList = new ArrayList();

		PLTQueryBuilder selectDemand = new PLTQueryBuilder(false);
		StringBuffer select = new StringBuffer();
		if (sDemandWhereClause instanceof String) {
			select.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER
					+ " 'DEMAND' AS ENTITY, "
					+ "INVENTORY_DEMAND_KEY AS INVENTORY_DEMAND_KEY, "
					+ "QUANTITY, INVENTORY_ITEM_KEY, "
					+ "INVENTORY_TAG_KEY, DEMAND_TYPE, "
					+ "OWNER_KEY, SHIPNODE_KEY, "
					+ "SEGMENT, SEGMENT_TYPE, "
					+ "DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, "
					+ "DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
			select.append(" FROM YFS_INVENTORY_DEMAND");
			select.append(" " + sDemandWhereClause);
			select.append(" UNION");
			// SUM(QUANTITY) sits beside plain columns, so the addnl where clause has to supply a
			// GROUP BY over them for the SQL to be valid. This applies to both branches.
			select.append(" SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER
					+ " 'DEMAND_ADDNL' AS ENTITY, "
					+ "'DEMAND_ADDNL_KEY' AS INVENTORY_DEMAND_KEY, SUM(QUANTITY) QUANTITY,"
					+ " INVENTORY_ITEM_KEY, "
					+ "INVENTORY_TAG_KEY, DEMAND_TYPE, "
					+ "OWNER_KEY, SHIPNODE_KEY, "
					+ "SEGMENT, SEGMENT_TYPE, "
					+ "DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, "
					+ "DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
			select.append(" FROM YFS_INVENTORY_DEMAND_ADDNL");
			select.append(" " + sDemandAddnlWhereClause);
			if (!YFCCommon.isVoid(sOrderByClause)) {
				// An ORDER BY placed after the second SELECT sorts the whole UNION result.
				select.append(" "+sOrderByClause);
			}
		} else if (sDemandWhereClause instanceof PLTQueryBuilder) {
			selectDemand.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER
					+ " 'DEMAND' AS ENTITY, "
					+ "INVENTORY_DEMAND_KEY AS INVENTORY_DEMAND_KEY, "
					+ "QUANTITY, INVENTORY_ITEM_KEY, "
					+ "INVENTORY_TAG_KEY, DEMAND_TYPE, "
					+ "OWNER_KEY, SHIPNODE_KEY, "
					+ "SEGMENT, SEGMENT_TYPE, "
					+ "DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, "
					+ "DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
			selectDemand.append(" FROM YFS_INVENTORY_DEMAND");
			selectDemand.appendQueryBuilder((PLTQueryBuilder) sDemandWhereClause);
			selectDemand.append(" UNION");
			selectDemand.append(" SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER
					+ " 'DEMAND_ADDNL' AS ENTITY, "
					+ "'DEMAND_ADDNL_KEY' AS INVENTORY_DEMAND_KEY, SUM(QUANTITY) QUANTITY,"
					+ " INVENTORY_ITEM_KEY, "
					+ "INVENTORY_TAG_KEY, DEMAND_TYPE, "
					+ "OWNER_KEY, SHIPNODE_KEY, "
					+ "SEGMENT, SEGMENT_TYPE, "
					+ "DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, "
					+ "DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
			selectDemand.append(" FROM YFS_INVENTORY_DEMAND_ADDNL");
			selectDemand.appendQueryBuilder((PLTQueryBuilder) sDemandAddnlWhereClauseInput);
			if (!YFCCommon.isVoid(sOrderByClause)) {
				selectDemand.appendOrderBy(sOrderByClause);
			}
		}

		Statement stmt = null;

		// Save the current state of isolation level
		Object level = oEnv.getIsolationLevelState();

		try 
		{

			// Set the Isolation Level to Uncommited
			YFS_Inventory_DemandDBHome.getInstance();
			// Uncommitted reads are set here. The saved level is restored in finally even when the
			// query fails.
			YFS_Inventory_DemandDBHome.setIsolationLevelUncommited(oEnv);
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, (YFCEntityDBHome) YFS_Inventory_DemandDBHome.getInstance())
					.createStatement();
			
			cat.beginTimer("readDemandUnionSummarizedDemandAddnl Query");
			String sQuery = "";
			// For the builder branch, its readable text is the SQL that gets executed through a
			// plain Statement.
			if (sDemandWhereClause instanceof String)
				sQuery = select.toString();
			else
				sQuery = selectDemand.getReadableWhereClause();

			cat.sqldebug("Executing: " + sQuery);

			ResultSet rs = stmt.executeQuery(sQuery);
			cat.endTimer("readDemandUnionSummarizedDemandAddnl Query");

			Map oHashCodeDemandMap = new HashMap();
			long selectedRecs = 0;
			cat.beginTimer("load demand object");
			// rs.next() runs before the limit check, and maxRecords counts raw rows before
			// merging. Demand and addnl rows that merge into one entry still count separately, so
			// the returned list can hold fewer than maxRecords entries.
			while (rs.next() && selectedRecs < maxRecords) {
				YFS_Inventory_Demand oNewDemand = YFS_Inventory_Demand.newInstance(oEnv);
				YFS_Inventory_DemandDBHome.getInstance().getObjectFromRS(oEnv, rs, oNewDemand);
				selectedRecs++;
			
				
				// Rows with the same unique hash code are merged into the first one seen and their
				// quantities added. Only the first object of each group is put in the returned
				// list.
				YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) oHashCodeDemandMap.get(oNewDemand
						.getUniqueHashCode()); 
					
				if (oDemand == null) {
					oHashCodeDemandMap.put(oNewDemand.getUniqueHashCode(), oNewDemand);
					colTotalDemandList.add(oNewDemand);
				} else { // While adding choose Demand's key if exists OverWise
									// choose Demand_Addnl Key.
					if (YFCCommon.equals(oDemand.getInventory_Demand_Key(), "DEMAND_ADDNL_KEY")
							&& !YFCCommon.equals(oNewDemand.getInventory_Demand_Key(), "DEMAND_ADDNL_KEY"))
						oDemand.setInventory_Demand_Key(oNewDemand.getInventory_Demand_Key());

					oDemand.setQuantity(oDemand.getQuantity() + oNewDemand.getQuantity());
				}
				
			}
			cat.endTimer("load demand object");
			cat.debug("size of colTotalDemandList before removeDemandFromListWithQtyCondition  : " +colTotalDemandList.size());

			// The quantity condition is applied in memory, after merging, because only then is the
			// summed quantity known.
			if (!YFCCommon.isVoid(sQtyConditionInDemandWhereClause)) {
				cat.debug("Quantity Condition: " + sQtyConditionInDemandWhereClause);
				removeDemandFromListWithQtyCondition(colTotalDemandList, sQtyConditionInDemandWhereClause);
			}
			
			cat.debug("size of colTotalDemandList after removeDemandFromListWithQtyCondition  : " +colTotalDemandList.size());
			rs.close();
		}

		catch (Exception ex) {
			throw new YFCException(ex);
		}

		finally {
			cat.endTimer("readDemandUnionSummarizedDemandAddnl");
			// Close all the references to this object
			YFSDBHome.closeStatement(stmt);
			// Reset to the earlier saved state of isolation level
			oEnv.resetIsolationLevelState(level);
		}

		return colTotalDemandList;
	}

	private void removeDemandFromListWithQtyCondition(List colDemandList, String sQtyCondition) {
		
		Iterator i = colDemandList.iterator();
		while (i.hasNext()) {
			YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) i.next();
			// The condition must equal one of these four strings exactly, spacing included. Any
			// other non-empty value removes every demand.
			if ((YFCCommon.equals(sQtyCondition, "QUANTITY >= 0") && YFCDoubleUtils.greaterThanEqualTo(oDemand
					.getQuantity(), 0.0))
					|| (YFCCommon.equals(sQtyCondition, "QUANTITY > 0") && YFCDoubleUtils.greaterThan(oDemand.getQuantity(), 0.0))
					|| (YFCCommon.equals(sQtyCondition, "QUANTITY <= 0") && YFCDoubleUtils.lessThanEqualTo(oDemand
							.getQuantity(), 0.0))
					|| (YFCCommon.equals(sQtyCondition, "QUANTITY < 0") && YFCDoubleUtils
							.lessThan(oDemand.getQuantity(), 0.0))) {
				// demand meets the quantity condition, keep it
			} else {
				i.remove();
			}
		}

	}

	public void fillDemandData(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand) {

		cat.debug("fillDemandData");
		List colDemandType = getDemandTypeList(oEnv, oInv);

		oDemand.setDemandTypeDefn(colDemandType);
	
		// each demand has two dates backward date and forward date
		if(oDemand.isTestRun()){
			// A test run steps back by accumulation days instead of backward consumption days.
			// Example: ship date on the 10th with 3 days gives the 7th, which is raised to today
			// if today is the 8th.
			oDemand.setBackwardConsumptionDate(YDate.newDate(oDemand.getDemand_Ship_Date(), (int) (-1L * oInv.oAtpRule.getAccumulation_Days())));
		}
		else{
			oDemand.setBackwardConsumptionDate(YDate.newDate(oDemand.getDemand_Ship_Date(), (int) (-1L * oInv.oAtpRule.getBackward_Consumption_Days())));
		}
		
		if (oDemand.getBackwardConsumptionDate().before(oInv.tToday)) {
			oDemand.setBackwardConsumptionDate(oInv.tToday);
		}

		// Adjusted consumption date is applicable only for demands whose ship
		// date is in past
		if (oDemand.getDemand_Ship_Date().before(oInv.tToday)) {
			oDemand.setAdjustedDemandDate(oInv.tToday);
		} else {
			oDemand.setAdjustedDemandDate(oDemand.getDemand_Ship_Date());
		}
		
	if(oDemand.isTestRun()){
		oDemand.setForwardConsumptionDate(oDemand.getAdjustedDemandDate());		
	}
	else{
		oDemand.setForwardConsumptionDate(YDate.newDate(oDemand.getAdjustedDemandDate(), (int) oInv.oAtpRule.getForward_Consumption_Days()));
	}		
			
		// The cancel date cap comes before the today floor, so the forward date is never before
		// today even when the cancel date has passed. Example: today is the 5th, ship date the
		// 3rd, 2 forward days gives the 7th. A cancel date of the 6th gives the 6th; a cancel date
		// of the 1st gives the 1st, which is then raised to the 5th.
		if (oDemand.getDemand_Cancel_Date().before(oDemand.getForwardConsumptionDate())) {
			oDemand.setForwardConsumptionDate(oDemand.getDemand_Cancel_Date());
		}

		if (oDemand.getForwardConsumptionDate().before(oInv.tToday)) {
			oDemand.setForwardConsumptionDate(oInv.tToday);
		}

	}

	@Override
	public void buildATPTable(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {


		// The supply is sorted before the periods are built, because bucket boundaries and supply
		// fills both walk colSupply in order.
		if (YFCCommon.equals(oInv.sConsiderFEFOMatching, "Y")) {
			Collections.sort(oInv.colSupply);
		}

		// colATP is replaced on every call, so earlier results are discarded.
		oInv.colATP = new ArrayList();

		// set the periods for the atp table
		setPeriods(oEnv, oInv.iPeriodicalLength, oInv.colATP, oInv);
		populateATP(oEnv, oInv);

		// oAtp table created at the end of this.
	}
	/**
	 * This method setups the period for ATP tables
	 */

	private void setPeriods(YFSContext oEnv, int iPeriodicalLength, List colATP, YFS_INVENTORY_MAIN_STRUCT oInv) {
		// Value 1 gives weekly buckets, 2 gives monthly buckets, and anything else splits buckets
		// at supply and demand dates.
		if (1 == iPeriodicalLength) {
			YFS_ATP oATP = new YFS_ATP();

			// The first bucket always starts at the low date, so everything before today falls in
			// it.
			oATP.tStartDate = YDate.getLowDate();
			oATP.sStartDate = oATP.tStartDate.getString(YFCUtils.APP_FORMAT);

			YDate tLastDate = oInv.tToday;

			while (tLastDate.before(oInv.tDemandEndDate)) {
				oATP.tEndDate = YFCDateUtils.getEndOfWeekDate(tLastDate).getYDate();   				
				// Once a week end reaches the demand end date, the loop stops and the last bucket
				// is cut off at the demand end. If today is not before the demand end, there is a
				// single bucket from the low date to the demand end.
				if (oATP.tEndDate.gte(oInv.tDemandEndDate)) {
					break;
				}
				oATP.sEndDate = oATP.tEndDate.getString(YFCUtils.APP_FORMAT);

				tLastDate = oATP.tEndDate;
				colATP.add(oATP);
				oATP = new YFS_ATP();

				oATP.tStartDate =YDate.newDate(tLastDate, 1);
				oATP.sStartDate = oATP.tStartDate.getString(YFCUtils.APP_FORMAT);
				tLastDate = oATP.tStartDate;
			}
			oATP.tEndDate = oInv.tDemandEndDate;
			oATP.sEndDate = oATP.tEndDate.getString(YFCUtils.APP_FORMAT);
			colATP.add(oATP);

			return;
		} else if (2 == iPeriodicalLength) {
			YFS_ATP oATP = new YFS_ATP();

			oATP.tStartDate = YDate.getLowDate();
			oATP.sStartDate = oATP.tStartDate.getString(YFCUtils.APP_FORMAT);

			YDate tLastDate = oInv.tToday;

			while (tLastDate.before(oInv.tDemandEndDate)) {
				oATP.tEndDate = YFCDateUtils.getEndOfMonthDate(tLastDate).getYDate();
				if (oATP.tEndDate.gte(oInv.tDemandEndDate)) {
					break;
				}
				oATP.sEndDate = oATP.tEndDate.getString(YFCUtils.APP_FORMAT);

				tLastDate = oATP.tEndDate;
				colATP.add(oATP);
				oATP = new YFS_ATP();

				oATP.tStartDate = YDate.newDate(tLastDate, 1);
				oATP.sStartDate = oATP.tStartDate.getString(YFCUtils.APP_FORMAT);
				tLastDate = oATP.tStartDate;
			}
			oATP.tEndDate = oInv.tDemandEndDate;
			oATP.sEndDate = oATP.tEndDate.getString(YFCUtils.APP_FORMAT);
			colATP.add(oATP);

			return;
		} else {
			List colATPDates = new ArrayList();


			makeATPDateCollection(oEnv, oInv,colATPDates);
			// creata a temp atp
			YFS_ATP oATP = new YFS_ATP();
			oATP.tStartDate = YDate.getLowDate();
			oATP.sStartDate = oATP.tStartDate.getString(YFCUtils.APP_FORMAT);

			YDate tNewDate = oInv.tToday;
			YDate tLastDate = tNewDate;
			for (int i = 0; i < colATPDates.size(); i++) {
				tNewDate = (YDate) colATPDates.get(i); 

				// This skips repeated dates and any date on or before today, since tLastDate
				// starts at today.
				if (tNewDate.lte(tLastDate)) {
					continue;
				}

				// Each new boundary date D closes the open bucket at D-1 and opens the next one at
				// D. Example: today is the 1st and the sorted dates are [low, 4th, 4th, 9th]. The
				// buckets are low..3rd, 4th..8th and 9th..demand end.
				oATP.tEndDate = YDate.newDate(tNewDate, -1);
				oATP.sEndDate = oATP.tEndDate.getString(YFCUtils.APP_FORMAT);

				colATP.add(oATP);

				oATP = new YFS_ATP();
				oATP.tStartDate = tNewDate;
				oATP.sStartDate = oATP.tStartDate.getString(YFCUtils.APP_FORMAT);

				tLastDate = tNewDate;
			}

			oATP.tEndDate = oInv.tDemandEndDate;
			oATP.sEndDate = oATP.tEndDate.getString(YFCUtils.APP_FORMAT);
			colATP.add(oATP);
		}
	}

	private void makeATPDateCollection(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colATPDates) {
		YDate t = YDate.getLowDate();
		colATPDates.add(t);

		if (oInv.colSupply != null) {

			for (int i = 0; i < oInv.colSupply.size(); i++) {
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);

				// ETA is > today
				if (oSupply.getEta().after(oInv.tToday)) {
					colATPDates.add(oSupply.getEta());
				}
				// first ship date is <= than demand end date
				if (oSupply.getFirstShipDate().lte(oInv.tDemandEndDate)) {
					colATPDates.add(oSupply.getFirstShipDate());
				}

				// to include date when the last supply stops accumulating add +1 day to this date
				YDate tTempDate = YDate.newDate( oSupply.getLastAccumulateDate(), 1);
				// last accumulation <= demand end date
				if (tTempDate.lte(oInv.tDemandEndDate)) {
					colATPDates.add(tTempDate);
				}
				// to include date when the last supply ship by date expires add
				// +1 day to this date
				tTempDate = YDate.newDate(oSupply.getShip_By_Date(), 1);

				// day after ship by <= demand end date
				if (tTempDate.lte(oInv.tDemandEndDate)) {
					colATPDates.add(tTempDate);
				}
			}
		}

		if(YFCCommon.equals(oInv.sCalculateProjectedOnhandQty, "Y"))
		{

			if(oInv.colDemand !=null)
			{					
				Iterator iter = oInv.colDemand.iterator();
				while(iter.hasNext())
				{
					YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) iter.next();

					if(oDemand.getDemand_Ship_Date()!=null){
						colATPDates.add(oDemand.getDemand_Ship_Date());
					}
				}
			}

		}		
		// sort the dates
		Collections.sort(colATPDates);
	}

	private void populateATP(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		double dShortageForProjectedOnhandQty=0.0;
		for (int i = 0; i < oInv.colATP.size(); i++) {
			YFS_ATP oATP = (YFS_ATP) oInv.colATP.get(i);

			// fill up supply data
			populateFromSupply(oEnv, oInv, oATP);
						
			// fill up demand data
			populateFromDemand(oEnv, oInv, oATP,i);		
								
			// The running shortage covers this bucket and all earlier ones. It is stored only when
			// projected on-hand is requested.
			dShortageForProjectedOnhandQty=dShortageForProjectedOnhandQty+oATP.dShortage;
			
			if(YFCCommon.equals(oInv.sCalculateProjectedOnhandQty, "Y"))
			{
				oATP.dAccumulatedShortage = dShortageForProjectedOnhandQty;
			}
		}
	}


	/**
	 * Builds a test demand for the period end and adds matching in-period supply, available qty
	 * and, if requested, projected on-hand qty to the ATP period.
	 */
	private void populateFromSupply(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFS_ATP oATP) {

		if (YFCUtils.isVoid(oInv.sDemandType))
			oInv.sDemandType = "OPEN_ORDER";
		//Construct Demand
		oInv.oNewDemand = constructDemandFromInput(oEnv, oInv, oInv.sDemandType);
		setInvItemDtlsForDemand(oInv, oInv.oNewDemand);
		oInv.oNewDemand.setDemand_Ship_Date(oATP.tEndDate);
		
		//Fill demand with available data
		fillDemandData(oEnv, oInv, oInv.oNewDemand);
		
		for (int iSupply = 0; iSupply < oInv.colSupply.size(); iSupply++) {
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)oInv.colSupply.get(iSupply);
			
			// Stops at the first supply whose adjusted ETA is past the period end, so no later
			// entry is looked at. All in-period supplies are covered only if colSupply is ordered
			// by adjusted ETA.
			if(oSupply.getAdjustedETADate().after(oATP.tEndDate))
				break;
			//Process only supply with correct eta date
			if (validOwnerMatch(oEnv, oInv, oSupply, oInv.oNewDemand)
					&& oSupply.getAdjustedETADate().gte(oATP.tStartDate)
                    && oSupply.getAdjustedETADate().lte(oATP.tEndDate)){
					// Set only for supplies that passed the owner and date checks, and before
					// validAttributeMatch, which runs with this value.
					oInv.bMatchUnsegmentedSupply = oInv.bUseEnhancedSegmentBasedAllocation;
					if(validAttributeMatch(oEnv,oInv,oSupply, oInv.oNewDemand) 
							&& validShipByDateBasedOnMinShipByDate(oEnv, oSupply, oInv.oNewDemand)) {
                        oATP.addSupply(oEnv,oSupply,oInv.getInvItemOrg());
					}
            }

			// This match is not limited to the ATP window. Every supply reached before the break
			// counts toward available, including ones whose ETA is before tStartDate.
			if (validSupplyDemandMatch(oEnv, oInv, oSupply, oInv.oNewDemand)) {
					oATP.addAvailable(oEnv,oSupply,oInv.relationMappingListOfStructs.isEmpty());
			        if(YFCCommon.equals(oInv.sCalculateProjectedOnhandQty, "Y")){
			        	//Entire supply qty is required upto oATP.tEndDate
			        	oATP.addProjectedOnhandQty(oEnv, oSupply.getAvailableQtyBasedOnEndDate(oATP.tEndDate));
			        }
					
			}
		}
		
	}
	
	/**
	 * Adds shortage and demand for each demand shipping within the period, filtered by owner and
	 * ship node.
	 */
	private void populateFromDemand(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFS_ATP oATP, int iAtpIndex) {
		
		/**
		 *  Iterating demands in each ATP Structure
		 */
		for (YFS_Inventory_Demand oDemand : oInv.colDemand ) {
			
			// Only demands shipping within the ATP period are considered
			if (oDemand.getDemand_Ship_Date().before(oATP.tStartDate) || oDemand.getDemand_Ship_Date().after(oATP.tEndDate))
				continue;
			// The owner filter applies only when b45VersionATPCalc is on. Otherwise demands of
			// every owner count against this period.
			if(!YFCUtils.equals(oInv.sOrganizationCode, oDemand.getOwner_Key())
					&& oInv.b45VersionATPCalc)
				continue;
			if(!YFCUtils.isVoid(oInv.sShipNode) 
					&& !YFCUtils.equals(oDemand.getShipnode_Key(), oInv.sShipNode))
				continue;
            // The shortage is recorded before the demand itself is added to the period.
            oATP.addShortage(oEnv, oDemand,oInv.getInvItemOrg(),oInv.relationMappingListOfStructs.isEmpty());
			//Add Demand until this date
			oATP.addDemand(oEnv, oDemand, oInv.getInvItemOrg());
            if(YFCCommon.equals(oInv.sCalculateProjectedOnhandQty, "Y"))
    		{
            	processFutureSupplyQtyForDemand(oEnv,oDemand,oInv,iAtpIndex);
    		}

		}
		
	}
	
	/**
	 * This method iterates over the supplies matched to the demand that ship later than the
	 * end date of the current ATP Breakup object and adds the matched qty to the
	 * dFutureSupplyQty of the subsequent ATP Breakup objects ending before that ship date.
	 * @param oEnv
	 * @param oDemand
	 * @param oInv
	 * @param iAtpIndex
	 */
	private void processFutureSupplyQtyForDemand(YFSContext oEnv,YFS_Inventory_Demand oDemand,YFS_INVENTORY_MAIN_STRUCT oInv, int iAtpIndex)
	{
		for(Iterator itr = oDemand.getColMatchedSupply().iterator();itr.hasNext();)
		{
			YFSInventoryMatchStruct oMatch = (YFSInventoryMatchStruct)itr.next();
			YFS_ATP oATP = (YFS_ATP)oInv.colATP.get(iAtpIndex);

			if(oMatch.oMatchedSupply.getFirstShipDate().after(oATP.tEndDate))
			{
				// Starts at the current period, which always qualifies because the ship date is
				// already past its end. With periods ending on the 7th, 14th and 21st and a supply
				// shipping on the 16th, the matched qty is added to the first two periods only.
				for(int m=iAtpIndex; m < oInv.colATP.size(); m++)
				{
					YFS_ATP oATPTemp = (YFS_ATP)oInv.colATP.get(m);
					if(oATPTemp.tEndDate.before(oMatch.oMatchedSupply.getFirstShipDate()))
						//adding supply qty of demand in future
						oATPTemp.dFutureSupplyQty += oMatch.dQuantity;
				}
			}
		}
	}
	
	public void reserveItemInventory(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, Map rsrvPublishData) {
		// Inventory node control passed in the input is not considered by default.
		reserveItemInventory(oEnv, oInv, rsrvPublishData, false);
	}

		public void reserveItemInventory(YFSContext oEnv,
				YFS_INVENTORY_MAIN_STRUCT oInv, Map rsrvPublishData,
				boolean bConsiderInvNodeCtrlPassedInInxml) {

			INVFactory.getInstance().getReservationManager(oEnv, oInv.getInvItemOrg()).reserveItemInventory(
	                 oEnv, oInv, rsrvPublishData, bConsiderInvNodeCtrlPassedInInxml);
		}

		public void cancelReservation(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv) {

			INVFactory.getInstance().getReservationManager(oEnv, oInv.getInvItemOrg()).cancelReservation(
	                 oEnv, oInv);
		}
		
	/**
	 * Triggers a requests to run IBA.
	 */
	@Override
	public void triggerIBARunRequiredIfNeeded(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, String sNode) {
		if (oInv.bUseIBARule
				&& isIBAAllowed(oEnv, oInv.oItem, sNode))
			OMPFactory.getInstance().getIBATriggerManager().triggerIBARunRequired(oEnv,
					oInv.oInventoryItem.getOrganization_Code(),
					oInv.oInventoryItem.getItem_Id(),
					oInv.oInventoryItem.getUom(),
					oInv.oInventoryItem.getProduct_Class(),
					sNode);
	}

	protected boolean isIBAAllowed(YFSContext oEnv, YFS_Item oItem,
			String sNodeKey) {
		// A null item skips the item check and goes straight to the node check. A void node key
		// always disallows IBA.
		if (oItem != null && !YFCCommon.equals(oItem.getIs_IBA_Allowed(), "Y")) {
			cat.debug("Item is not allowed for IBA. ItemID:"
					+ oItem.getItem_Id() + " UOM:" + oItem.getUom());
			return false;
		}
		else if(YFCUtils.isVoid(sNodeKey))
			return false;
		else {
			YFS_Ship_Node oNode = YCPFactory.getInstance().getShipNode(oEnv,sNodeKey);
			if (!YFCCommon.equals(oNode.getIs_IBA_Allowed(), "Y")) {
				cat.debug("Node " + sNodeKey
						+ " is not allowed for IBA.");
				return false;
			}
		}
		return true;
	}
	@Override
	public YFS_Inventory_Demand constructDemandFromInput(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, String sDemandType) {
		// Capacity is considered by default.
		return constructDemandFromInput(oEnv, oInv, sDemandType, true);
	}

	private YFS_Inventory_Demand constructDemandFromInput(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, String sDemandType,
			boolean bConsiderCapacity) {
		YFS_Inventory_Demand oNewDemand = YFS_Inventory_Demand.newInstance(oEnv);
		oNewDemand.setDemand_Type(sDemandType);
		oNewDemand.setDistributionRuleId(oInv.sDistributionRuleId);
		
		if(oInv.colShipNodeKeys!=null)
			oNewDemand.addShipNodeKeys(oInv.colShipNodeKeys);
		
		if(oInv.colTagFilterCriteria != null)
			oNewDemand.addTagFilterCriteria(oInv.colTagFilterCriteria);
		cat.debug("oNewDemand.addTagFilterCriteria = "+oInv.colTagFilterCriteria);
		cat.debug(" oInv.tRequiredShipDate = "+oInv.tRequiredShipDate);
		// With no required ship date, the demand ships on the current database date. With no
		// cancel date, it never cancels.
		if (oInv.tRequiredShipDate == null)
			oNewDemand.setDemand_Ship_Date(oEnv.getDBDate().getYDate());
		else
			oNewDemand.setDemand_Ship_Date(oInv.tRequiredShipDate);

		if (oInv.tRequiredCancelDate == null)
			oNewDemand.setDemand_Cancel_Date(
				YDate.getHighDate());
		else
			oNewDemand.setDemand_Cancel_Date(oInv.tRequiredCancelDate);

		oNewDemand.setMin_Ship_By_Date(oInv.tMinShipByDate);
		oNewDemand.setOwner_Key(oInv.sOrganizationCode);

		oNewDemand.setShipnode_Key(oInv.sShipNode);
		if(!YFCCommon.isVoid(oInv.mSegmentMap)){
			oNewDemand.addSegmentToMap(oInv.mSegmentMap);
		}
		oNewDemand.setSegment(oInv.sSegment);
		oNewDemand.setSegment_Type(oInv.sSegmentType);

		oNewDemand.setConsiderAllSegments(oInv.bConsiderAllSegments);

		oNewDemand.setQuantity(oInv.dRequiredQty);
		
		oNewDemand.setInventory_Item_Key(oInv.sInventoryItemKey);

		oNewDemand.setInventory_Tag_Key(oInv.sInventoryTagKey);
		
		// Marked as a test run, so this demand only measures availability.
		oNewDemand.setTestRun(true);

		// Side effect: fills oInv.tToday when the caller left it unset.
		if (oInv.tToday == null)
			oInv.tToday = oEnv.getDBDate().getYDate();

		//Set the demand statuses
		List colDemandType = getDemandTypeList(oEnv, oInv);
		oNewDemand.setDemandTypeDefn(colDemandType);

		// If the demand has ship node and we are at least promized
		// then there should be capacity setup
		if ((!YFCCommon.isVoid(oNewDemand.getShipnode_Key()))
				&& (oNewDemand.PromisedDemand(oEnv) || oNewDemand
						.Allocated(oEnv)) && bConsiderCapacity) {
			// Capacity consumption is requested only when the demand has a ship node, is promised
			// or allocated, and capacity is being considered.
			oNewDemand.setInvResPoolConsmptnRequired(true);
		}

		if (cat.isDebugEnabled())
			cat.debug("New Demand: " + oNewDemand.toString());
		return oNewDemand;
	}

	/**
	 * Hook for subclasses. It does nothing here.
	 */
	protected void setInvItemDtlsForDemand(YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oNewDemand) {
		// do nothing by default
	}
	
	@Override
	public YFS_Inventory_Item getInventoryItem(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		// Lets check to see if we are working on an organization or item
		// which should not be maintained internally
		setXrefAttributes(oEnv, oInv);
		return readInventoryItem(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode,
				oInv.oInventoryOrgItemXref.sItemId,
				oInv.oInventoryOrgItemXref.sUOM,
				oInv.oInventoryOrgItemXref.sProductClass);
	}
	
	public void setXrefAttributes(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		// With no item organization given, the item is looked up under the requesting
		// organization.
		if(YFCUtils.isVoid(oInv.sItemOrganizationCode))
			oInv.sItemOrganizationCode = oInv.sOrganizationCode;
		oInv.oOrganization = getOrganization(oEnv, oInv, oInv.sOrganizationCode);
		// Depends on oOrganization already being read above.
		oInv.oInventoryOrganization = getOrganization(oEnv, oInv, oInv.oOrganization.getInventory_Organization_Code());
		oInv.oInventoryOrgItemXref =YFSItemXrefManager.getItemXref(oEnv, oInv.sItemOrganizationCode, 
				oInv.sItemId, oInv.sUOM, oInv.sProductClass,
				oInv.oOrganization.getInventory_Organization_Code(),
				oInv.oInventoryOrganization);
	}
	
	@Override
	public boolean isAvailabilityExternallyMaintained(YFSContext oEnv,
			String EnterpriseCode) {
		YFS_Organization oOrg = YCPFactory.getInstance().getOrganization(oEnv,EnterpriseCode);
		// The enterprise-level rule is checked first. The organization's own flag can still make
		// availability external when that rule is not "Y".
		if (YFCCommon.equals(YFSRuleManager.isAvailabilityMaintainedExternally(oEnv,
				oOrg.getPrimary_Enterprise_Key()), "Y"))
			return true;

		String sExternalAvailabilityRule = oOrg.getIs_Supply_Demand_Kept_Externally();
		if (YFCUtils.equals(sExternalAvailabilityRule, "Y"))
			return true;
		return false;
	}
	//Reads from cache
	@Override
	public YFS_Inventory_Item readInventoryItem(YFSContext oEnv,
			String sOrganizationCode, String sItemId, String sUOM,
			String sProductClass) {
		YFS_Inventory_Item oInvItem = null;

		// Returns null when availability is kept externally, so callers get no inventory item.
		if(isAvailabilityExternallyMaintained(oEnv, sOrganizationCode))
			return oInvItem;

		oInvItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, sItemId, sUOM, sProductClass, sOrganizationCode);
		return oInvItem;
	}

	/**
	 * This method reads from cache the inventory item which satisfies the
	 * primary key of Inentory_Item_DB Table.
	 * 
	 * @param oEnv
	 * @param sInventoryItemKey
	 * @return
	 */
	@Override
	public YFS_Inventory_Item getInventoryItem(YFSContext oEnv,	String sInventoryItemKey) {
		YFS_Inventory_Item oInvItem = null;
		oInvItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, sInventoryItemKey);
		return oInvItem;
	}

	@Override
	public YFS_Inventory_Tag getInventoryTag(YFSContext oEnv, String sInventoryTagKey) {
		YFS_Inventory_Tag oInvTag = null;
		oInvTag = YFS_Inventory_TagDBHome.getInstance().selectWithPK(oEnv, sInventoryTagKey);
		return oInvTag;
	}

	protected void getRequiredQtyList(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("getRequiredQtyList");
		try {
			double dTotalRemaining = oInv.dRequiredQty;
			oInv.colInventoryCalc = new ArrayList();
			if(YFCUtils.isVoid(oInv.sDemandType))
				oInv.sDemandType = "OPEN_ORDER";
			// Each period asks only for what is still unallocated. If 10 is required and the first
			// period allocates 4, the next period's demand is for 6. Periods that allocate nothing
			// add no calculator entry, and the loop ends once nothing remains.
			for (int i = 0; i < oInv.colATP.size() && YFCDoubleUtils.greaterThan(dTotalRemaining,0.0); i++) {
				YFS_ATP oATP = (YFS_ATP)oInv.colATP.get(i);
				oInv.oNewDemand = constructDemandFromInput(oEnv, oInv, oInv.sDemandType);
				setInvItemDtlsForDemand(oInv, oInv.oNewDemand);
				// The test demand is dated at the period start, so each period is asked what can
				// be allocated from that date on.
				oInv.oNewDemand.setDemand_Ship_Date(oATP.tStartDate);
				oInv.oNewDemand.setQuantity(dTotalRemaining);

				fillDemandData(oEnv, oInv, oInv.oNewDemand);
				processSpecificDemand(oEnv, oInv, oInv.oNewDemand,1);
				if(YFCDoubleUtils.greaterThan(oInv.oNewDemand.getAllocatedQty(),0.0))
				{
				   YFS_INVENTORY_CALCULATOR tempCalc = new YFS_INVENTORY_CALCULATOR();
				   tempCalc.dQty = oInv.oNewDemand.getAllocatedQty();
				   tempCalc.sDate = oATP.sStartDate;
				   oInv.colInventoryCalc.add(tempCalc);
				   dTotalRemaining = dTotalRemaining -oInv.oNewDemand.getAllocatedQty();
				}
			}
		} finally {
			cat.endTimer("getRequiredQtyList");
		}
	}
	
	
	private void getQueryForAllSellers(YFSContext oEnv,PLTQueryBuilder bldr, String sSeller){
		YFS_Organization oOrganization = YCPFactory.getInstance().getOrganization(oEnv,sSeller);
		if(oOrganization != null){
		List colOrganization = new ArrayList();
		if(!YFCCommon.isVoid(oOrganization.getInventory_Organization_Code())){
		PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_OrganizationDBHome.getInstance());
		if (YFCCommon.isVoid(oOrganization.getInventory_Organization_Code()))
			qBldr.append(" INVENTORY_ORGANIZATION_CODE = ' ' ");
		else
			qBldr.appendString("INVENTORY_ORGANIZATION_CODE", "=", oOrganization.getInventory_Organization_Code());
		qBldr.appendAND().append(" IS_SELLER = 'Y'");
		colOrganization = YFS_OrganizationDBHome.getInstance().listWithWhere(oEnv,qBldr, Integer.MAX_VALUE);
		// The seller itself is added even when it is not flagged as a seller, so its own supply is
		// always included.
		if(!colOrganization.contains(oOrganization))
			colOrganization.add(oOrganization);
		if(colOrganization.size()>0){
			bldr.appendAND();
		createOrganizationListInClause(colOrganization, "OWNER_KEY", bldr);
		}else
		bldr.appendAND().appendString("OWNER_KEY", "=", sSeller);
		}else bldr.appendAND().appendString("OWNER_KEY", "=", sSeller);
		}else bldr.appendAND().appendString("OWNER_KEY", "=", sSeller);
	}
	
	/**
	 * Builds an IN clause of organization codes. An empty list appends nothing.
	 */
	private void createOrganizationListInClause(List aSet, String colName, PLTQueryBuilder bldr) {

        String key = null;
        if (aSet.size() > 0){
              List lOrgCode = new ArrayList();
              int numElementsInInClause = 0;
              for (Iterator iter = aSet.iterator(); iter.hasNext();) 
    	      {
                  key = ((YFS_Organization) iter.next()).getOrganization_Code();
                  lOrgCode.add(key);
    	      }
              bldr.appendStringForIN(colName, (String[]) lOrgCode.toArray(new String[lOrgCode.size()]));
        }
	}
	
	private void checkKitAvailabilityForADemand(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oParentInv,
			YFS_Inventory_Demand oParentDemand) {
		cat.beginTimer("checkKitAvailabilityForADemand");
		if (cat.isVerboseEnabled())
			cat.verbose(": " + oParentInv);
		try {

			//copies the parent component demands to child components
			//We will also copy over the ship node keys that are specified
			for (int i = 0; i < oParentInv.colChildInv.size(); i++) {
				YFS_INVENTORY_MAIN_STRUCT oChildInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv
						.get(i);
					oChildInv.oNewDemand =
						constructDemandFromInput(
							oEnv,
							oChildInv,
							oParentDemand.getDemand_Type());
					oChildInv.oNewDemand.setDistributionRuleId(
						oParentDemand.getDistributionRuleId());
					oChildInv.oNewDemand.addShipNodeKeys(oParentDemand.getShipNodeKeys());
					oChildInv.oNewDemand.addTagFilterCriteria(oParentDemand.getTagFilterCriteria());
					//If the child demand ship date is beyond the demand end date
					//set the child inv is beyond tATPEndDate
					if(oChildInv.oNewDemand.getDemand_Ship_Date().after(oChildInv.tDemandEndDate)) {
						oChildInv.bInfiniteAvailable = true;
						oChildInv.bBeyondATPHorizon = true;
                        oChildInv.colSupply = new ArrayList();
					}

				processExistingDemands(oEnv, oChildInv, true);
			
                    // Demands from other organizations are added only when the parent appears in
                    // its own consumable inventory list.
                    if (oParentInv.consumableInventoryStructList.size() > 0 &&
                         oParentInv.consumableInventoryStructList.contains(oParentInv))
                    {
                          getInstance().addDemandsFromOtherOrganizations(oChildInv);
                    }
			}

			String sShipNode = "";
			sShipNode = getNextShipNode(oEnv, oParentInv, sShipNode);
			// Walks the ship nodes one by one. The walk ends when the parent has no remaining qty
			// or when getNextShipNode returns a void node.
			while (YFCDoubleUtils.greaterThan(oParentDemand.getRemainingQty(),0.0	) )	{
				if(YFCUtils.isVoid(sShipNode))
					break;

				// findParentQtyForAShipNode is called twice per node. The first call sizes the qty
				// at that node. The children's test runs are then reset for that node, and only
				// the second call's result, made with the found qty, is added to the parent's
				// allocated qty.
				double dFoundQty = findParentQtyForAShipNode(oEnv, oParentInv, oParentDemand, sShipNode, oParentDemand.getRemainingQty());
				for (int i = 0; i < oParentInv.colChildInv.size(); i++) {
					YFS_INVENTORY_MAIN_STRUCT oChildInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv
							.get(i);

					resetTestRun(oEnv, oChildInv, sShipNode);
				}
				oParentDemand.setAllocatedQty(oParentDemand.getAllocatedQty() + findParentQtyForAShipNode(
						oEnv, oParentInv, oParentDemand, sShipNode, dFoundQty));
				sShipNode = getNextShipNode(oEnv, oParentInv, sShipNode);

			}
		} finally {
			cat.endTimer("checkKitAvailabilityForADemand");
		}
	}

    /**
     * Hands out ship nodes in ascending key order, one per call, and returns null when there are
     * no more. A fixed parent ship node is returned only on the first call, when sLastShipNode is
     * void.
     */
    private String getNextShipNode(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv, String sLastShipNode) {
        if (!YFCUtils.isVoid(oParentInv.sShipNode)) {
            if (YFCUtils.isVoid(sLastShipNode)) {
                return oParentInv.sShipNode;
            } else {
                return null;
            }
        }
        YFS_INVENTORY_MAIN_STRUCT oChildInv = null;
        // Only the first component's supply decides which nodes are visited.
        if (oParentInv.colChildInv.size() > 0) {
            oChildInv = (YFS_INVENTORY_MAIN_STRUCT) (oParentInv.colChildInv.get(0));
        }
        // An empty value means no candidate has been found yet. The void check in the loop lets
        // the first greater key be taken.
        String sMinShipNode = "";
        if (oChildInv != null) {
            for (int i = 0; i < oChildInv.colSupply.size(); i++) {
                YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oChildInv.colSupply.get(i);
                if ((YFCUtils.compareStrings(oSupply.getShipnode_Key(), sLastShipNode) > 0) && ((YFCUtils.compareStrings(oSupply.getShipnode_Key(), sMinShipNode) < 0)  || YFCUtils.isVoid(sMinShipNode))) {
                    sMinShipNode = oSupply.getShipnode_Key();
                }
            }
            // Makes sure the result moves past sLastShipNode, so a caller looping on it cannot get
            // the same node twice.
            if (YFCUtils.compareStrings(sMinShipNode, sLastShipNode) > 0) {
                return sMinShipNode;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
    private void resetTestRun(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sShipNode) {
        for (int i = 0; i < oInv.colSupply.size(); i++) {
            YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);
            if (YFCUtils.equals(sShipNode, oSupply.getShipnode_Key()))
                oSupply.resetTestQty();
        }
    }
    
    private void populateChildInv(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv, YFS_INVENTORY_MAIN_STRUCT oChildInv, YFS_Order_Kit_Line oKitLine) {
        oChildInv.sItemId = oKitLine.getItem_Id();
        oChildInv.sProductClass = oKitLine.getProduct_Class();
        oChildInv.sUOM = oKitLine.getUom();
        oChildInv.sItemOrganizationCode = oParentInv.sItemOrganizationCode;
        oChildInv.sSegment = oParentInv.sSegment;
        oChildInv.sShipNode = oParentInv.sShipNode;
        oChildInv.tRequiredShipDate = oParentInv.tRequiredShipDate;
        oChildInv.tRequiredCancelDate = oParentInv.tRequiredCancelDate;
        // Component quantity is kit quantity times units per kit. For example, 4 kits with kit qty
        // 2 need 8 units.
        oChildInv.dRequiredQty = oParentInv.dRequiredQty * oKitLine.getKit_Qty();
        oChildInv.iPeriodicalLength = oParentInv.iPeriodicalLength;
        oChildInv.sReservationId = oParentInv.sReservationId;
        oChildInv.bReserveIfPartial = oParentInv.bReserveIfPartial;
        oChildInv.sOwnerType = oParentInv.sOwnerType;
        oChildInv.sOrganizationCode = oParentInv.sOrganizationCode;
        oChildInv.oOrganization = oParentInv.oOrganization;
        oChildInv.oInventoryOrganization = oParentInv.oInventoryOrganization;
        oChildInv.sDistributionRuleId = oParentInv.sDistributionRuleId;
        oChildInv.tATPDemandEndDate = oParentInv.tATPDemandEndDate;
        oChildInv.bIgnoreUnpromised = oParentInv.bIgnoreUnpromised;
        oChildInv.bIgnorePromised = oParentInv.bIgnorePromised;
        oChildInv.sDemandType = oParentInv.sDemandType;
        oChildInv.oKitLine = oKitLine;
        
        // The demand is always typed OPEN_ORDER, whatever sDemandType the parent holds.
        oChildInv.oNewDemand = constructDemandFromInput(oEnv, oChildInv, "OPEN_ORDER");

        oChildInv.bConsiderInventoryNodeControl = oParentInv.bConsiderInventoryNodeControl;
        oChildInv.bUseFutureSupplyOfInvControlNode = oParentInv.bUseFutureSupplyOfInvControlNode;
        oChildInv.bPopulateUnmatchedDemand = oParentInv.bPopulateUnmatchedDemand;
        oChildInv.bAllowPartialTagMatch = oParentInv.bAllowPartialTagMatch;
        oChildInv.bApplyOnhandSafetyFactor = oParentInv.bApplyOnhandSafetyFactor;
        oChildInv.bApplyFutureSafetyFactor = oParentInv.bApplyFutureSafetyFactor;
        oChildInv.mOnhandSupplyTypeSafetyFactorPct = oParentInv.mOnhandSupplyTypeSafetyFactorPct;
        oChildInv.mFutureSupplyTypeSafetyFactorPct = oParentInv.mFutureSupplyTypeSafetyFactorPct;
        oChildInv.bAvailabilityReadOnlyMode = oParentInv.bAvailabilityReadOnlyMode;
    }
    
    /**
     * Works out how many whole kits one ship node can give by letting every component cap the kit
     * quantity in turn. For example, 10 kits asked, a component with kit qty 3 that gets 20 units
     * allocated allows (int)(20 / 3) = 6 kits, so later components are only tried for 6 kits.
     */
    private double findParentQtyForAShipNode(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv, YFS_Inventory_Demand oParentDemand, String sShipNode, double dParentQty) {
        // A copy of the parent demand, pinned to the given node, so trial allocations never change
        // the parent demand itself.
        YFS_Inventory_Demand oTempDemand = YFS_Inventory_Demand.newInstance(oEnv);
        oTempDemand.copyFrom(oParentDemand);
        oTempDemand.setTestRun(oParentDemand.isTestRun());
        oTempDemand.setShipnode_Key(sShipNode);
        
        double dToAllocateQty = dParentQty;
        double dMaxKitQty = 0;
        // Stops early once the cap reaches zero, since no later component can raise it again.
        for (int i = 0; i < oParentInv.colChildInv.size() && YFCDoubleUtils.greaterThan(dToAllocateQty, 0); i++) {
            YFS_INVENTORY_MAIN_STRUCT oComponentInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv.get(i);
            YFS_Order_Kit_Line oKitLine = oComponentInv.oKitLine;
            // Clears the previous component's allocation so each component is measured on its own.
            oTempDemand.resetAllocated();
            // A component beyond the ATP horizon never limits the kit quantity.
            if (oComponentInv.bBeyondATPHorizon) {
                dMaxKitQty = dToAllocateQty;
            } else {
                fillDemandData(oEnv, oComponentInv, oTempDemand);
                oTempDemand.setQuantity(dToAllocateQty * oKitLine.getKit_Qty());
                processSpecificDemand(oEnv, oComponentInv, oTempDemand, 1);
                
                // The int cast drops partial kits, so leftover component units never count as a
                // kit.
                dMaxKitQty = (int) (oTempDemand.getAllocatedQty() / oKitLine.getKit_Qty());            
            }
            if (YFCDoubleUtils.lessThan(dMaxKitQty, dToAllocateQty)) {
                dToAllocateQty = dMaxKitQty;
            }
        }
        
        return dToAllocateQty;
    }
    
    public void reserveKitItemInventoryForOrderCreate(YFSContext oEnv, List colKitItem, YFS_INVENTORY_MAIN_STRUCT oParentInv) {
        INVFactory.getInstance().getReservationManager(oEnv, oParentInv.getInvItemOrg()).reserveKitItemInventoryForOrderCreate(oEnv, colKitItem, oParentInv);
    }
    
    @Override
    public void fillParentInv(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv, List colKitItem, boolean bLockChild) {
        oParentInv.colKitItem = colKitItem;
        // Rebuilt on each call. Children follow colKitItem order, so the first kit line supplies
        // the node list used by getNextShipNode.
        oParentInv.colChildInv = new ArrayList();
        for (int i = 0; i < colKitItem.size(); i++) {
            YFS_Order_Kit_Line oKitLine = (YFS_Order_Kit_Line) colKitItem.get(i);
            YFS_INVENTORY_MAIN_STRUCT oChildInv = new YFS_INVENTORY_MAIN_STRUCT();
            populateChildInv(oEnv, oParentInv, oChildInv, oKitLine);
            getInstance().setItemDetails(oEnv, oChildInv);
            // A minimum ship-by date is set only for time-sensitive component items, and only when
            // the parent line has one.
            if(oChildInv.oItem!=null
             && YFCCommon.equals(oChildInv.oItem.getTime_Sensitive(), "Y")
             && oParentInv.orderLineMinShipByDate!=null){
               oChildInv.tMinShipByDate = oParentInv.orderLineMinShipByDate.getYDate();  
            } 
            if (bLockChild) {
                getInstance().lockInventoryItemForAvailabilityCheck(oEnv, oChildInv);
            }
            oParentInv.colChildInv.add(oChildInv);
        }
    }

    /*
     * This method is used to kit order lines availability check
     */
    public void getKitAllocatableInventory(YFSContext oEnv, List colKitItem, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("getKitAllocatableInventory");
        if (cat.isVerboseEnabled()) {
            cat.verbose(" : " + oInv);
        }
        try {
             // Children are locked before their availability is checked.
             fillParentInv(oEnv, oInv, colKitItem, true);
             // Defaults the demand type to ALLOCATED when the caller gave none.
             if (YFCUtils.isVoid(oInv.sDemandType)) {
                 oInv.sDemandType = "ALLOCATED";
             }
            YFS_Inventory_Demand oNewDemand = constructDemandFromInput(oEnv, oInv, oInv.sDemandType);
            checkKitAvailabilityForADemand(oEnv, oInv, oNewDemand);
            // Reserved and available-for-date quantities are both the kit quantity the demand
            // could allocate.
            oInv.dQtyReserved = oNewDemand.getAllocatedQty();
            oInv.dAvailableForDateQty = oNewDemand.getAllocatedQty();
            makeKitAllocatableMapFromSupply(oEnv, oInv, oNewDemand);
        } finally {
            cat.endTimer("getKitAllocatableInventory");
        }
    }

    public void updateReservation(YFSContext oEnv, YFS_Inventory_Reservation oAdjustReservation, double dChangeQty, 
          boolean bIgnoreReservationDate, boolean bIgnorePAD, YFS_INVENTORY_MAIN_STRUCT oInv, Map rsrvPublishData){
        INVFactory.getInstance().getReservationManager(oEnv, oInv.getInvItemOrg()).updateReservation(oEnv, oAdjustReservation, dChangeQty,
            bIgnoreReservationDate, bIgnorePAD, oInv, rsrvPublishData);
    }

    public void putRsrvDataToMapOrRaiseEvent(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Reservation oRsrv,
           double dChangeQty, Map rsrvPublishData) {
        INVFactory.getInstance().getReservationManager(oEnv, oInv.getInvItemOrg()).putRsrvDataToMapOrRaiseEvent(oEnv, oInv,
            oRsrv, dChangeQty, rsrvPublishData);
    }
    
    /**
     * Converts the required ship date to a timestamp and delegates to the timestamp variant.
     */
    @Override
    public YFS_INVENTORY_MAIN_STRUCT getInvMainStruct(YFSContext oEnv,
            String sItemId, String sUOM, String sProductClass, 
            String sSegment, String sSegmentType, String sShipNode,
            YDate tRequiredShipDate, 
            String sItemOrganizationCode, YFS_Organization oItemOrganization,
            String sOrganizationCode, YFS_Organization oOrganization) {
        // A null required ship date stays null.
        return getInvMainStruct(oEnv, sItemId, sUOM, sProductClass,
                sSegment, sSegmentType, sShipNode, 
                (tRequiredShipDate != null) ? tRequiredShipDate.getYTimestamp() : null, 
                sItemOrganizationCode, oItemOrganization, 
                sOrganizationCode, oOrganization);
    }
    public YFS_INVENTORY_MAIN_STRUCT getInvMainStruct(YFSContext oEnv, 
            String sItemId, String sUOM, String sProductClass, 
            String sSegment, String sSegmentType, String sShipNode,
            YTimestamp tRequiredShipDate, 
            String sItemOrganizationCode, YFS_Organization oItemOrganization,
            String sOrganizationCode, YFS_Organization oOrganization) {
        YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
        oInv.sItemId = sItemId;
        oInv.sProductClass = sProductClass;
        oInv.sUOM = sUOM;
        oInv.sSegment = sSegment;
        oInv.sSegmentType = sSegmentType;
        oInv.sShipNode = sShipNode;
        oInv.tRequiredShipDate = tRequiredShipDate;
        oInv.sItemOrganizationCode = sItemOrganizationCode;
        oInv.sOrganizationCode = sOrganizationCode;
        // Item details are looked up only when an item id is given. The kit code is set only when
        // the item is found.
        if (! YFCUtils.isVoid(oInv.sItemId)) {
            oInv.oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, oInv.sItemOrganizationCode,
                    oInv.sItemId, oInv.sProductClass, oInv.sUOM);
            if (!YFCCommon.isVoid(oInv.oItem)) {
                oInv.sKitCode = oInv.oItem.getKit_Code();
            }
        }

        // Falls back to the organization code when no organization object is passed.
        String sInvOrg = sOrganizationCode;
        if (oOrganization != null) {
            sInvOrg = oOrganization.getInventory_Organization_Code();
        }
        // Externally maintained availability skips locking and capacity checks.
        if (isAvailabilityExternallyMaintained(oEnv, sInvOrg)) {
            oInv.bLock = false;
            oInv.bCheckCapacity = false;
            oInv.bExternalAvailability = true;
        }
        
        oInv.oOrganization = oOrganization;
        
        oInv.oItemOrganization = oItemOrganization;
        return oInv;
    }
    
    private void readPOs(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("readPOs");
        if (cat.isVerboseEnabled()) {
            cat.verbose(oInv.sItemId + " : " + oInv.sProductClass + " : " + oInv.sUOM + " : " + oInv.sShipNode);
        }
        try {
            String sFunctionName = "getATPForItem";
            PLTQueryBuilder qBldr = new PLTQueryBuilder(true);
            YDate tToday = oEnv.getDBDate().getYDate(); 
            // Moving today to the start of the day keeps supplies whose ship-by date is today.
            tToday.setBeginOfDay();
            
            qBldr.appendString("INVENTORY_ITEM_KEY", "=", oInv.sInventoryItemKey);
            if (!YFCUtils.isVoid(oInv.sShipNode)) {
                qBldr.appendAND().appendString("SHIPNODE_KEY", "=", oInv.sShipNode);
            }
            if (!YFCCommon.isVoid(oInv.tFromETADate)) {
                qBldr.appendAND().appendYDate("ETA", ">=", oInv.tFromETADate);
            }
            if (!YFCCommon.isVoid(oInv.tToETADate)) {
                qBldr.appendAND().appendYDate("ETA", "<=", oInv.tToETADate);
            }
           
            // Leaves out supply rows whose ETA equals the low date.
            qBldr.appendAND().appendYDate("ETA", "<>", YFCDate.LOW_DATE);
            
            qBldr.appendAND().appendYDate("SHIP_BY_DATE", ">=", tToday);
            PLTQueryBuilder sSupplyWhereClause = qBldr;
            // The grouped query sums the additional supply per item, tag, owner, node, type,
            // segment, dates and references.
            PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(qBldr)
                    .appendGroupBy("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
            String sOrderByClause = "SHIPNODE_KEY, ETA,SHIP_BY_DATE";
            // Only supply lines with positive quantity are read.
            String sQtyConditionInSupplyWhereClause = "QUANTITY > 0";
            oInv.colSupply = readSupplyListUnionSummarizedSupplyAddnl(oEnv, oInv, sSupplyWhereClause, sSupplyAddnlWhereClause, sOrderByClause, sQtyConditionInSupplyWhereClause);
        } finally {
            cat.endTimer("readPOs");
        }
    }
    
    public void getReservation(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List InvReservationList) {
        INVFactory.getInstance().getReservationManager(oEnv, oInv.getInvItemOrg()).getReservation(oEnv, oInv, InvReservationList);
    }
    
    public List getShipNodesInventory(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("getShipNodesInventory");
        try {
            setItemDetails(oEnv, oInv);
            readSupplyAndDemand(oEnv, oInv);
            // Supply and demand of additional items are merged into this struct before filtering,
            // so the owner filter also applies to them.
            if(!oInv.colAdditionalInvItems.isEmpty()){
                List listAdditional = new ArrayList();
                addAllInvStructsForAdditionalItemsRecursively(listAdditional, oInv);
                // keep only the additional items, not the struct itself
                listAdditional.remove(oInv);
                for(Iterator i=listAdditional.iterator();i.hasNext();){
                    YFS_INVENTORY_MAIN_STRUCT struct = (YFS_INVENTORY_MAIN_STRUCT) i.next();
                    readSupplyAndDemand(oEnv, struct);
                    oInv.colSupply.addAll(struct.colSupply);
                    oInv.colDemand.addAll(struct.colDemand);
                }
            }
            filterDemand(oEnv, oInv, oInv.b45VersionATPCalc);
            massageSupplyForInfiniteData(oEnv, oInv);

            List colShipNodeSupplyDemand = getShipNodeSupplyDemand(oEnv, oInv, true);
            
            return colShipNodeSupplyDemand;
        } finally {
            cat.endTimer("getShipNodesInventory");
        }
    }

    private void filterDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bApplyOwnerFilter) {
        for (int iDemand = 0; iDemand < oInv.colDemand.size(); iDemand ++) {
            YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) oInv.colDemand.get(iDemand);
            // Demand is dropped only when the owner filter is on and the demand owner differs from
            // the organization code.
            if (bApplyOwnerFilter) {
                if (!YFCUtils.equals(oInv.sOrganizationCode, oDemand.getOwner_Key())) {
                    // The index steps back after a removal so the element that shifted into this
                    // slot is still checked.
                    oInv.colDemand.remove(iDemand);
                    iDemand--;
                }
            }
        }
    }
    
    @Override
    public List getCurrentInventory(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("getCurrentInventory");
        if (cat.isVerboseEnabled()) {
            cat.verbose(" : " + oInv);
        }
        try {
            setItemDetails(oEnv, oInv);
            readCurrentSupply(oEnv, oInv);
            readCurrentDemand(oEnv, oInv);
            // Current inventory is read across all distribution rules. Distribution nodes without
            // supply or demand are not added.
            oInv.bAcrossAllDistributionRule = true;
            
            List colShipNodeSupplyDemand = getShipNodeSupplyDemand(oEnv, oInv, false);
            
            return colShipNodeSupplyDemand;
        } finally {
            cat.endTimer("getCurrentInventory");
        }
    }
    
    @Override
    public List getFutureAvailability(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("getFutureAvailability");
        if (cat.isVerboseEnabled()) {
            cat.verbose(" : " + oInv);
        }
        try {
            List colShipNodeSupplyDemand = new ArrayList();
            setItemDetails(oEnv, oInv);
            // Returns an empty list when the item has no inventory item.
            if (oInv.oInventoryItem != null) {
                oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();

                readPOs(oEnv, oInv);
                oInv.bAcrossAllDistributionRule = true;
                // Demand is cleared so future availability reflects purchase-order supply only.
                oInv.colDemand = new ArrayList();

                colShipNodeSupplyDemand = getShipNodeSupplyDemand(oEnv, oInv, false);
            }

            return colShipNodeSupplyDemand;
        } finally {
            cat.endTimer("getFutureAvailability");
        }
    }

    /**
     * One entry per unique node key. The full supply and demand lists are handed to every node
     * entry.
     */
    private List getShipNodeSupplyDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean ensureDistrNodesAreIncluded) {
        List colShipNodeKeys = getUnqiueShipNodeKeysFromSupplyDemand(oEnv, oInv, ensureDistrNodesAreIncluded);
        List colShipNodeSupplyDemand = new ArrayList();
        for (int i = 0; i < colShipNodeKeys.size(); i++) {
            String sShipNode = (String) colShipNodeKeys.get(i);
            YFS_Ship_Node oShipNode = getInstance().getShipNode(oEnv, oInv, sShipNode);
            YFSShipNodeSupplyDemand oShipNodeSupplyDemand = new YFSShipNodeSupplyDemand();
            oShipNodeSupplyDemand.oShipNode = oShipNode;
            oShipNodeSupplyDemand.addSupply(oEnv, oInv.colSupply);
            oShipNodeSupplyDemand.addDemand(oEnv, oInv.colDemand);
            colShipNodeSupplyDemand.add(oShipNodeSupplyDemand);
        }
        return colShipNodeSupplyDemand;
    }

	
	
	/**
	 * Collects each distinct non-blank ship node key found on the supply and demand lists. The set
	 * removes duplicates, so a node with both supply and demand appears once, and the returned
	 * list has no fixed order.
	 */
	private List getUnqiueShipNodeKeysFromSupplyDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, 
			boolean ensureDistrNodesAreIncluded){
		HashSet colShipNode = new HashSet();
		if (oInv.colSupply != null){
			for (int i = 0; i < oInv.colSupply.size(); i++){
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)oInv.colSupply.get(i);
				if (!YFCUtils.isVoid(oSupply.getShipnode_Key())){
					colShipNode.add(oSupply.getShipnode_Key());
				}
			}
		}
		
		if (oInv.colDemand != null){
			for (int i = 0; i < oInv.colDemand.size(); i++){
				YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand)oInv.colDemand.get(i);
				if (!YFCUtils.isVoid(oDemand.getShipnode_Key())){
					colShipNode.add(oDemand.getShipnode_Key());
				}
			}
		}
		
		YFSSourcingStruct oSourcingStruct = null;
		// Adds every internally sourced node of the organization's distribution rule, even if it
		// has no supply or demand. This is skipped when the struct works across all distribution
		// rules.
		if (ensureDistrNodesAreIncluded && !oInv.bAcrossAllDistributionRule){
			oSourcingStruct = getInstance().getSourcingStructForOrganization(oEnv, oInv, oInv.sOrganizationCode, oInv.sDistributionRuleId);
			colShipNode.addAll(oSourcingStruct.getInternalSourcedShipNodeKeys());
		}
		/**
		 * When considering across all distribution scenario, skip the
		 * logic to remove the non distribution shipnodes
		 */
		Iterator itr = colShipNode.iterator();
		// With across-all-distribution set, the loop never runs and every collected node is kept.
		// Otherwise any node the sourcing struct cannot source from is dropped, including nodes
		// that came only from supply or demand.
		while (itr.hasNext() && !oInv.bAcrossAllDistributionRule){
			String sShipNode = (String)itr.next();
			if (!oSourcingStruct.canSourceFromNode(sShipNode)){
				itr.remove();
			}
		}
		
		return new ArrayList(colShipNode);
	}



	
	/**
	 * 
	 * Reads the current supply into oInv object so that shipments can offsets from it
	 * 1. We add criteria for following arguments.
	 * 	a. Inventory item key
	 * 	b. Ship node, if one is set on oInv
	 * 2. ALso dont read Future supply
	 * @param oEnv
	 * @param oInv
	 */
	public void readCurrentSupply(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv){
		String sFunctionName = "readCurrentSupply";
		PLTQueryBuilder qBldr = new PLTQueryBuilder(true);
		qBldr.appendString("INVENTORY_ITEM_KEY", "=", oInv.sInventoryItemKey);
		if (!YFCUtils.isVoid(oInv.sShipNode)){
			qBldr.appendAND().appendString("SHIPNODE_KEY", "=", oInv.sShipNode);
		}
		// Only supply with ETA equal to the low date is read, so future supply is left out.
		qBldr.append(" AND ETA = " + YFCCommon.formatTimestampForSQL(YFCDate.LOW_DATE));
		PLTQueryBuilder sSupplyWhereClause = qBldr; 
		PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(qBldr).appendGroupBy(
				"INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, " +
				"SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, " +
            "SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE"
		); 
		// The result is ordered by ship node first, which getShipNodeSupplyCol needs to group rows
		// per node.
		String sOrderByClause = "SHIPNODE_KEY, SUPPLY_TYPE,ETA, SHIP_BY_DATE";
		
		oInv.colSupply = readSupplyListUnionSummarizedSupplyAddnl(oEnv, oInv,
				sSupplyWhereClause, sSupplyAddnlWhereClause, sOrderByClause, null);
	
		
	}
	
	
	public List readCurrentDemandForNode(YFSContext oEnv, YDate tToday, String sShipNode, String sOperator,
			String sLastInventoryItemKey, long dNoOfRecords){
		PLTQueryBuilder qBldr = new PLTQueryBuilder(true);
		qBldr.appendString("SHIPNODE_KEY", "=", sShipNode);
		if (!YFCUtils.isVoid(sLastInventoryItemKey)){
			qBldr.appendAND().appendString("INVENTORY_ITEM_KEY", sOperator, sLastInventoryItemKey);
		}
		// Demand shipping after tToday is future demand and is not read.
		qBldr.appendAND().appendYDate("DEMAND_SHIP_DATE", "<=", tToday);
		PLTQueryBuilder sDemandAddnlWhereClause = new PLTQueryBuilder(qBldr).appendGroupBy(
				"INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, " +
				"SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, " +
				"DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE"
		);
		// Item key leads the ordering so a caller can page through the node with
		// sLastInventoryItemKey and sOperator, at most dNoOfRecords rows per call.
		String sOrderByClause = "INVENTORY_ITEM_KEY, SHIPNODE_KEY, DEMAND_TYPE, DEMAND_SHIP_DATE, MIN_SHIP_BY_DATE";
		
		return readDemandUnionSummarizedDemandAddnl(oEnv,
				qBldr, sDemandAddnlWhereClause, sOrderByClause, null, dNoOfRecords);
	} 

	
	public List readCurrentSupplyForNode(YFSContext oEnv, String sShipNode, String sOperator,
			String sLastInventoryItemKey, long dNoOfRecords, boolean bGetFutureSupplies,
			List<String> supplyTypeList){
		return readCurrentSupplyForNode(oEnv, sShipNode, sOperator, sLastInventoryItemKey, 
				dNoOfRecords, bGetFutureSupplies, supplyTypeList, false);
	}

	
	/**
	 * 
	 * API to get only on hand supplies between node or all
	 */
	public List readCurrentSupplyForNode(YFSContext oEnv, String sShipNode, String sOperator,
			String sLastInventoryItemKey, long dNoOfRecords, boolean bGetFutureSupplies,
			List<String> supplyTypeList, boolean onlyOnHand){
		PLTQueryBuilder qBldr = new PLTQueryBuilder();
		String sFunctionName = "readCurrentSupplyForNode";
		qBldr.appendString("SHIPNODE_KEY", "=", sShipNode);
		if (!YFCUtils.isVoid(sLastInventoryItemKey)){
			qBldr.appendAND().appendString("INVENTORY_ITEM_KEY", sOperator, sLastInventoryItemKey);
		}
		
		// Without future supplies, only on-hand supply types are read. With future supplies and a
		// non-empty type list, rows match either a listed type or an on-hand type. With future
		// supplies and no list, no supply type filter is added.
		if (!bGetFutureSupplies){
			qBldr.appendAND().appendQueryBuilder(getOnHandSupplyTypeQry(oEnv, onlyOnHand));
		}else if (!YFCCommon.isVoid(supplyTypeList) && supplyTypeList.size() > 0){
			String supplyType[] = new String[supplyTypeList.size()];
			for(int i=0;i<supplyTypeList.size();i++){
				supplyType[i] = supplyTypeList.get(i);
			}
			// The parentheses keep the OR inside this condition, so the node and item key filters
			// still apply to both branches.
			qBldr.appendAND().append("(").appendStringForIN("SUPPLY_TYPE", supplyType);
			qBldr.appendOR().appendQueryBuilder(getOnHandSupplyTypeQry(oEnv, onlyOnHand));
			qBldr.append(")");
		}
		
		PLTQueryBuilder sSupplyWhereClause = qBldr; 
		
		PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(qBldr).appendGroupBy(
				"INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, " +
				"SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, " +
            "SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE"
		); 
		// Item key leads the ordering so the last key read can drive the next page.
		String sOrderByClause = " ORDER BY INVENTORY_ITEM_KEY, SHIPNODE_KEY, SUPPLY_TYPE, ETA, SHIP_BY_DATE";	
		
		List colNodeSupply = readSupplyListUnionSummarizedSupplyAddnlEx(oEnv,
				null, sSupplyWhereClause, sSupplyAddnlWhereClause,	sOrderByClause, null, false, dNoOfRecords);
		
		return colNodeSupply;

	}


	
	
	/**
	 * Returns the supply type codes of the on-hand supply types, in the order the list gives them.
	 */
	private String[] getInventorySupplyTypes(YFSContext ctx){
		List<YFS_Inventory_Supply_Type> invSupplyTypes = getOnHandSupplyTypeList(ctx);
		List<String> supplyTypes = new ArrayList<String>();
		for(YFS_Inventory_Supply_Type supplyType: invSupplyTypes){
			supplyTypes.add(supplyType.getSupply_Type());
		}
		
		return supplyTypes.toArray(new String[supplyTypes.size()]);
	}
	

	
	/**
	 * 
	 * Reads the current demand into a list given oInv
	 * Makes a union and then summarization between temporal and regular demand 
	 * adjust quantities based on same keys
	 * @param oEnv
	 * @param oInv
	 */
	public void readCurrentDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv){
		
		oInv.colDemand = new ArrayList();
		
		PLTQueryBuilder qBldr = new PLTQueryBuilder(true);
		qBldr.appendString("INVENTORY_ITEM_KEY", "=", oInv.sInventoryItemKey);

		if (!YFCUtils.isVoid(oInv.sShipNode)){
			qBldr.appendAND().appendString("SHIPNODE_KEY", "=", oInv.sShipNode);
		} else if (!oInv.bConsiderUnassignedDmds){
			// leave out demands that have no ship node
			qBldr.append(" AND SHIPNODE_KEY > ' '");
		}
	
		// Dont need to read the future demands
		qBldr.appendAND().appendYDate("DEMAND_SHIP_DATE", "<=", oInv.tToday);
	
		if (!YFCUtils.isVoid(oInv.sOrganizationCode)){
			qBldr.appendAND().appendString("OWNER_KEY", "=", oInv.sOrganizationCode);
		}
		String sWhereFilterClause = qBldr.getReadableWhereClause(true);

		PLTQueryBuilder demandAddnlWhereClause = new PLTQueryBuilder(qBldr).appendGroupBy(
				"INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, " +
				"SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, " +
            "DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE"
		); 
		
		String sDemandAddnlWhereClause = qBldr.getReadableWhereClause(true) + " GROUP BY " + 
		"INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, " +
		"SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, " +
		"DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE"; 

		String sOrderByClause = "SHIPNODE_KEY";
		
		// Only demand rows with positive quantity are passed on to the summarized read.
		String sQtyConditionInDemandWhereClause = "QUANTITY > 0" ;
		
		oInv.colDemand = readDemandUnionSummarizedDemandAddnl(oEnv, qBldr , demandAddnlWhereClause,
				sOrderByClause, sQtyConditionInDemandWhereClause);
		
	}
	
	
	
	/**
	 * 
	 * converts the colSupply into Supply struct based on ship nodes
	 */
	public List getShipNodeSupplyCol(YFSContext oEnv, List colSupply ){
		String sShipNode = null;
		List colShipNodeSupply = new ArrayList();
		YFS_Ship_Node_Supply oShipNodeSupply = null;
		YFS_Inventory_Supply oSupplyEx = null; // Extended struct
		for (int i = 0; i < colSupply.size(); i++){
			oSupplyEx = (YFS_Inventory_Supply)colSupply.get(i);
			
			if (!YFCUtils.equals(sShipNode, oSupplyEx.getShipnode_Key())){
				oShipNodeSupply = new YFS_Ship_Node_Supply();
				colShipNodeSupply.add(oShipNodeSupply);
				sShipNode = oSupplyEx.getShipnode_Key();
			}
			oShipNodeSupply.adjustQtys(oEnv, oSupplyEx);
		}
		return colShipNodeSupply;
	}
	
	/**
	 * Groups demand the same way as getShipNodeSupplyCol and appends to the caller's list.
	 * colDemand must be sorted by ship node.
	 */
	public void getShipNodeDemandCol(YFSContext oEnv, List colDemand, List colShipNodeDemand){
		String sShipNode = null;
		YFS_Ship_Node_Demand oShipNodeDemand = null;
		YFS_Inventory_Demand oDemandEx = null; // Extended struct
		for (int i = 0; i < colDemand.size(); i++){
			oDemandEx = (YFS_Inventory_Demand)colDemand.get(i);
			
			if (!YFCUtils.equals(sShipNode, oDemandEx.getShipnode_Key())){
				oShipNodeDemand = new YFS_Ship_Node_Demand();
				colShipNodeDemand.add(oShipNodeDemand);
				sShipNode = oDemandEx.getShipnode_Key();
			}
			// Loads the ship node by key only when it is not already attached. If none is found,
			// the demand keeps a null ship node.
			if (oDemandEx.getShipNode() == null && !YFCUtils.isVoid(oDemandEx.getShipnode_Key())){
				YFS_Ship_Node oShipNode = YFS_Ship_NodeDBHome.getInstance().selectWithPK(oEnv, oDemandEx.getShipnode_Key());
				if (oShipNode != null){
					oDemandEx.setShipNode(oShipNode);
				}
			}
			oShipNodeDemand.adjustQtys(oDemandEx);
		}
	}
	
	/**
	 * for order create mainly, with additional items there wont be any qtys
	 */
	public void setItemDetailsForOrderCreate(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv){
		// The additional item list is reset before the item details are set, so items from an
		// earlier call are not carried over.
		oInv.colAdditionalInvItems = new ArrayList();
		setItemDetails(oEnv, oInv, true);
	}
	
	/**
	 * For each required node, the ATP date is computed from today plus the lead time and stored as
	 * that node's horizon. tDemandEndDate becomes the latest horizon and tMinDemandEndDate the
	 * earliest. With no nodes, tDemandEndDate is left as it is and the minimum is set equal to it.
	 */
	public void findMaxNodeProcessingTimefromList(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv){
		String sShipNode = "";
		YDate tMaxAtp = null;
		YDate tMinAtp = null;
		boolean isFirstRun = true;
		//ensure that the map is empty to begin with
		if (!oInv.mapNodeHorizonDate.isEmpty()){
			oInv.mapNodeHorizonDate.clear();
		}
		if (!YFCCommon.isVoid(oInv)){
			YFCDataBuf ruleBuf = new YFCDataBuf();
			ruleBuf.append("OrganizationCode",oInv.sOrganizationCode);
			String sUseCalenderForProcessingTimeRule = YSCRuleCacheManager.getInstance().getRuleValue(oEnv,
					ruleBuf, null, "USE_CALENDAR_FOR_PROCESSING_TIME");
			
			Collection colShipNode = getReqShipNodeSet(oEnv, oInv, true);
			Iterator i = colShipNode.iterator();
			while (i.hasNext()) {
				sShipNode = (String)i.next();
				YDate tAtpDate = oInv.oAtpRule.getATPDate(
						sShipNode, YDate.newDate(oInv.tToday, oInv.iLeadTime), sUseCalenderForProcessingTimeRule);
				oInv.mapNodeHorizonDate.put(sShipNode, tAtpDate);
				if (isFirstRun){
					tMaxAtp = tAtpDate;
					tMinAtp = tAtpDate;
					isFirstRun = false;
				} else {
					if (tAtpDate.after(tMaxAtp)){
						tMaxAtp = tAtpDate;
					} else if (tAtpDate.before(tMinAtp)){
						tMinAtp = tAtpDate;
					}
				}
			  }
				if (!isFirstRun){
					oInv.tDemandEndDate = tMaxAtp;
					oInv.tMinDemandEndDate = tMinAtp;
				} else {
					oInv.tMinDemandEndDate = oInv.tDemandEndDate;
				}
		}
	}
	
	
	
	
	
	/**
	 * With isAfter set, every node horizon earlier than inputDate is raised to it. Otherwise every
	 * later horizon is lowered to it. For example, horizons of day 5 and day 10 with inputDate day
	 * 7 and isAfter set become day 7 and day 10. A null inputDate changes nothing.
	 */
	protected void shiftHorizonDateToReqDateConditionally(YFS_INVENTORY_MAIN_STRUCT oInv, YDate inputDate, boolean isAfter){
		if (YFCCommon.isVoid(inputDate)){
			return ;
		}
		if (!YFCCommon.isVoid(oInv.mapNodeHorizonDate) && !oInv.mapNodeHorizonDate.isEmpty()){
			
			Set oHorizonKeys = oInv.mapNodeHorizonDate.keySet();
			
			Iterator i = oHorizonKeys.iterator();
			while (i.hasNext()) {
				String key = (String)i.next();
				YDate nodeHorizonDate = (YDate)oInv.mapNodeHorizonDate.get(key);
				if ( isAfter && (inputDate.after(nodeHorizonDate))){
					oInv.mapNodeHorizonDate.put(key, inputDate);
				} else if (!isAfter && (inputDate.before(nodeHorizonDate))){
					oInv.mapNodeHorizonDate.put(key, inputDate);
				}
			}
		}
		
		// With isAfter set, the minimum end date becomes inputDate even if it was later, and the
		// maximum only grows. Otherwise the maximum becomes inputDate and the minimum only
		// shrinks.
		if (isAfter){
			oInv.tMinDemandEndDate = inputDate;
			if (inputDate.after(oInv.tDemandEndDate)){
				oInv.tDemandEndDate = inputDate;
			}
		} else {
			oInv.tDemandEndDate = inputDate;
			if (inputDate.before(oInv.tMinDemandEndDate)){
				oInv.tMinDemandEndDate = inputDate;
			}
		}
		
		
	}
	
	/**
	 * Gets the demand corrections as an input xml and then adds it up to the demand list. The demand
	 * list which is returned should contain the inventory item key field 
	 * @param oInvList
	 * @param colDemand
	 * @return
	 */
	private List getDemandCorrections(YFSContext oEnv, List oInvList, List colDemand){
		YFCDocument inDoc = YFCDocument.createDocument();
		// oInvList must not be empty. The enterprise passed to the user exit is the first non-null
		// mEntCode in the list, or else the first struct's sEnterpriseCode.
		YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT)oInvList.get(0);
		String calEntOrg = oInv.sEnterpriseCode;
		Iterator iter = oInvList.iterator();
		while (iter.hasNext()){
			YFS_INVENTORY_MAIN_STRUCT cInv = (YFS_INVENTORY_MAIN_STRUCT)iter.next();
			if (cInv.mEntCode != null) {
				calEntOrg = cInv.mEntCode;
				break;
			}
		}
		oEnv.setUEParam("EnterpriseCode",calEntOrg);
		cat.debug("Environment in GetDemandCorrectionsUE : " + oEnv);
		INVGetDemandCorrectionsUE ue = (INVGetDemandCorrectionsUE)oEnv.getUserExit("yfs.ue.getDemandCorrections.class");
		// If no user exit is configured, or no input document is built, the demand list is
		// returned unchanged.
		if (ue != null){
			if(getDemandCorrectionsInputXML(oEnv, oInvList, colDemand, inDoc)){
				YFCDocument outDoc = null;
				try	{
					outDoc = YFCDocument.getDocumentFor(
							ue.getDemandCorrections(oEnv.getEnvironment(),inDoc.getDocument()));
				} catch(YFSUserExitException e){
					// User exit failures are rethrown with the exit's name attached. Any other
					// exception is wrapped with error YFS10310.
					YFCException ex = new YFCException(e, e.getMessage());
					ex.setAttribute("UserExit", "yfs.ue.getDemandCorrections.class");
					throw ex;
				} catch(Exception e)	{
					YFCException ex = new YFCException(e);
					YFCErrorDetails oError = new YFCErrorDetails("YFS10310", "yfs.ue.getDemandCorrections.class");
					throw ex.addError(oError);
				}
				return adjustDemandCorrections(oEnv, oInvList, colDemand, outDoc);
			}
		}
		return colDemand;
	}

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
                if (YFCCommon.equals(alpha.getInventory_Item_Key(), sInventoryItemKey) && !YFCCommon.equals(beta.getInventory_Item_Key(), sInventoryItemKey)) {
                    return -1;
                } else if (YFCCommon.equals(beta.getInventory_Item_Key(), sInventoryItemKey) && !YFCCommon.equals(alpha.getInventory_Item_Key(), sInventoryItemKey)) {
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

  //Tries to populate the inv struct if one was not passed in
  //but is required for determining availability.
  private void populateInvStructIfRequired(
      YFSContext ctx,
      INVDetermineActualInventoryItemInputStruct consumption) {
    cat.beginTimer("populateInvStructIfRequired");
    
    if (consumption.oInv == null) {
      cat.debug("Inventory struct doesn't exist... creating");
      consumption.oInv = new YFS_INVENTORY_MAIN_STRUCT();
      // A struct built here exists only to answer availability, so it is marked read-only.
      consumption.oInv.bAvailabilityReadOnlyMode = true;
      consumption.oInv.sItemId = consumption.sItemId;
      consumption.oInv.sUOM = consumption.sUnitOfMeasure;
      consumption.oInv.sProductClass = consumption.sProductClass;
      consumption.oInv.sOrganizationCode = consumption.sInvOrgCode;

      String sInvOrg = consumption.oInv.sOrganizationCode;

      // With externally maintained availability, locking and capacity checks are turned off for
      // this struct.
      if (isAvailabilityExternallyMaintained(ctx, sInvOrg)) {

        consumption.oInv.bLock = false;
        consumption.oInv.bCheckCapacity = false;
        consumption.oInv.bExternalAvailability = true;
      }

      consumption.oInv.sDemandType = consumption.sDemandType;
      consumption.oInv.sShipNode = consumption.sShipNode;
      // dateStart must not be null. Without dateEnd the cancel date falls back to the start date
      // and tATPDemandEndDate is left unset.
      consumption.oInv.tRequiredShipDate = consumption.dateStart.getYTimestamp();
      if (consumption.dateEnd != null) {
        consumption.oInv.tRequiredCancelDate = consumption.dateEnd;
        consumption.oInv.tATPDemandEndDate = consumption.dateEnd;
      }
      else {
        consumption.oInv.tRequiredCancelDate = consumption.dateStart;
      }
      consumption.oInv.bConsiderInventoryNodeControl = true;
      consumption.oInv.bIgnoreUnpromised = true;
      consumption.oInv.bIgnorePromised = true;
      this.setItemDetails(ctx, consumption.oInv);
    }
      
    // A struct passed in by the caller may still lack additional items.
    // determineActualInventoryItemToUse calls isEmpty on this collection right after this method,
    // so it must be loaded here.
    if (consumption.oInv.colAdditionalInvItems == null) {
      cat.debug("Additional inventory items not loaded.");
      this.setItemDetails(ctx, consumption.oInv);
    }
    cat.endTimer("populateInvStructIfRequired");
  }

  /**
   * For the given inventory structure determines which of the item and its
   * additional inventory items fulfill the requested quantity.
   * 
   * @param ctx
   * @param consumption
   * @param dRequestedQuantity
   * @return map of the YFS_INVENTORY_MAIN_STRUCT of an item to the quantity
   *         determined for it. An item without usable supply does not appear
   *         in the result. {@code null} is returned when there are no
   *         additional inventory items, so the item itself should fulfill.
   *         <p>
   *         The map can also contain inventory structures OTHER than the one
   *         passed in.
   */
  @Deprecated
  public Map<YFS_INVENTORY_MAIN_STRUCT, Double> determineActualInventoryItemToUse(
      YFSContext ctx,
      INVDetermineActualInventoryItemInputStruct consumption,
      double dRequestedQuantity) {
    cat.beginTimer("determineActualInventoryItemToUse");
    Map<YFS_INVENTORY_MAIN_STRUCT, Double> mapResults = new HashMap<YFS_INVENTORY_MAIN_STRUCT, Double>();
    
    this.populateInvStructIfRequired(ctx, consumption);
      
    if (consumption.oInv.colAdditionalInvItems.isEmpty()) {
      cat.debug("No additional items needed, therefore itself should fulfill");      
      // Callers must tell null (the item fulfills by itself) apart from an empty map (additional
      // items exist but none has usable supply).
      return null;
    }
    else {
      cat.debug("Additional items found");
      
      //Make sure the supplies are ready to adjust for this path
      if (!consumption.oInv.bIsSupplyDemandPreProcessed) {
        cat.debug("Determining availablity for " +
            "additional items as they haven't been processed yet");
        // Demands are processed only once per struct. The flag keeps repeated calls from
        // processing them again.
        processExistingDemands(ctx, consumption.oInv, false);
      }
      
      //Load them up into a map for easy lookup
      Map<String, YFS_INVENTORY_MAIN_STRUCT> mapItemToMainStruct = new HashMap<String, YFS_INVENTORY_MAIN_STRUCT>();
      Iterator i = consumption.oInv.colAdditionalInvItems.iterator();
      while (i.hasNext()) {
        YFS_INVENTORY_MAIN_STRUCT struct = (YFS_INVENTORY_MAIN_STRUCT) i.next();
        
        mapItemToMainStruct.put(getMapKey(struct), struct);
      }
      //IMPORTANT - Do after load is all done
      mapItemToMainStruct.put(getMapKey(consumption.oInv), consumption.oInv);
      
      //Get all the current supplies for the combined set
      cat.debug("Determining availabile supplies");
      List listSupplies = prepareSupplyListForPromising(ctx, consumption.oInv);
      
      cat.beginTimer("sortActualInventorySupplies");
      // The sort order decides which supplies are used up first, so it must run before the
      // consumption loop.
      Collections.sort(listSupplies, new INVActualInventorySupplyComparator(consumption.oInv));
      cat.endTimer("sortActualInventorySupplies");
      
      //Need to keep track of consumption of each supply
      double dRemaining = dRequestedQuantity;
      Iterator<YFS_Inventory_Supply> iter = listSupplies.iterator();
      // The loop ends once the request is met or the supplies run out, so the totals in the result
      // can be less than dRequestedQuantity.
      while (YFCDoubleUtils.greaterThan(dRemaining, 0) && iter.hasNext()) {
        YFS_Inventory_Supply supply = iter.next();
        // Add to the results if the node matches across the board                
        if (YFCCommon.equals(consumption.sShipNode, supply.getShipnode_Key()) && !YFCCommon.isVoid(supply.getInventory_Item_Key())) {
          // Consumption is tracked per item and supply pair on the input struct, so repeated calls
          // with the same consumption object never hand out the same supply quantity twice.
          String sInventorySupplyConsumptionKey = supply.getInventory_Item_Key() + "::" + supply.getInventory_Supply_Key(); 
          
          // Example: available 10, already consumed 6, still needed 7 gives min(4, 7) = 4. If more
          // was consumed than is available, the result is negative and is skipped below.
          double dConsumed = consumption.amountConsumed(sInventorySupplyConsumptionKey);
          //See how much is left and need to use the min of that and what remains
          double dAvailQty = Math.min(
              supply.getAvailableQty() - dConsumed, dRemaining);
          
          //Some map manipulation
          YFS_INVENTORY_MAIN_STRUCT oInvStruct = (YFS_INVENTORY_MAIN_STRUCT) mapItemToMainStruct.get(getMapKey(supply.getInventory_Item()));
          
          //Add to results only if supply found has quantity available
          if (oInvStruct != null && YFCDoubleUtils.greaterThan(dAvailQty, 0)) {
            //Calculate through the added to for this item
            double dAlreadyProcessedQty = dAvailQty;
            if (mapResults.containsKey(oInvStruct)) {
              dAlreadyProcessedQty += ((Double) mapResults.get(oInvStruct)).doubleValue();
            }
            
            //Adjustments are needed for subsequent calls
            dRemaining -= dAvailQty;
            consumption.addToConsumption(sInventorySupplyConsumptionKey, dAvailQty);
            
            // The value adds up over all supplies of one item. Example: supplies of 3 and 4 for a
            // request of 5 store 3, then 5.
            mapResults.put(oInvStruct, new Double(dAlreadyProcessedQty));
          }
        }
      }
    }
    if (cat.isDebugEnabled()) {
      cat.debug("Results: " + mapResults);
    }
    cat.endTimer("determineActualInventoryItemToUse");
    return mapResults;
  }
  
  //Returns the key used to look up an inventory item in the struct map
  private String getMapKey(YFS_Inventory_Item oInvItem) {
    // Both overloads must build the same format so a supply's item can find its struct. Example:
    // org O1, item I1, UOM EACH, no product class gives "O1::I1::EACH::".
    StringBuffer sKey = new StringBuffer(oInvItem.getOrganization_Code());
    sKey.append("::").append(oInvItem.getItem_Id()).append("::");
    if (!YFCCommon.isVoid(oInvItem.getUom())) {
      sKey.append(oInvItem.getUom());
    }
    sKey.append("::");
    if (!YFCCommon.isVoid(oInvItem.getProduct_Class())) {
      sKey.append(oInvItem.getProduct_Class());
    }
    return sKey.toString();
  }
  
  //Version of the above to handle main struct
  private String getMapKey(YFS_INVENTORY_MAIN_STRUCT oInv) {
    // The organization comes from oInventoryOrganization, not sOrganizationCode, so it must be set
    // before this is called.
    StringBuffer sKey = new StringBuffer(oInv.oInventoryOrganization.getOrganization_Code());
    sKey.append("::").append(oInv.sItemId).append("::");
    if (!YFCCommon.isVoid(oInv.sUOM)) {
      sKey.append(oInv.sUOM);
    }
    sKey.append("::");
    if (!YFCCommon.isVoid(oInv.sProductClass)) {
      sKey.append(oInv.sProductClass);
    }
    return sKey.toString();
  }
  
  private PLTQueryBuilder getOnHandSupplyTypeQry(YFSContext oEnv, boolean onlyOnHand){

    PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
    qBldr.appendOpenParenthesis();
    // Only rows with this exact ETA match. Supply types narrow the match further only when
    // onlyOnHand is true.
    qBldr.appendYDate("ETA", "=", new YFCDate("19000101000000"));
    if (onlyOnHand) {
      qBldr.appendAND();
      String[] supplyTypes = getInventorySupplyTypes(oEnv);
      if (supplyTypes != null && supplyTypes.length != 0) {
        qBldr.appendStringForIN("SUPPLY_TYPE",  supplyTypes);
      }
      else {
        // An IN clause needs at least one value, so this always-false condition keeps the SQL
        // valid and matches no rows.
        qBldr.append(" 1 = 2 ");//no supply types, so nothing matches
      }
    }
    qBldr.appendCloseParenthesis();
    
    return qBldr;
  }
  
  /**
   * Returns no ship nodes in this implementation.
   * @param oEnv
   * @param oInv
   * @return
   */
  public Collection getShipNodesForAvailabilityCheck(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
    
    // Callers must handle null.
    return null;
  }

  /**
   * Determines whether item velocity is tracked for the organization.
   * 
   * @param oEnv
   * @param sOrgCode
   * @return
   */
  public boolean isItemVelocityTracked(YFSContext oEnv, String sOrgCode) {    
    return INVItemNodeVelocityCacheImpl.getInstance().isItemVelocityTracked(oEnv,
        sOrgCode);
  }

  /**
   * Gets the peak velocity of the inventory item at the ship node.
   * 
   * @param oEnv
   * @param sInvItemkey
   * @param sNodeKey
   * @return
   */
  public Double getItemNodeVelocity(YFSContext oEnv, String sInvItemkey, String sNodeKey) {
    return INVItemNodeVelocityCacheImpl.getInstance().getPeakInMaxWindow(oEnv,sInvItemkey,sNodeKey);
  }
  
  
  
  /**
   * Gets the open quantity
   *
   * @param oEnv
   * @param oMainStruct
   * @return
   */
  public Double getOpenQuantityForInventoryStruct(
      YFSContext oEnv, 
      YFS_INVENTORY_MAIN_STRUCT oMainStruct) {    
    this.setItemDetails(oEnv, oMainStruct);

    YFS_Inventory_DemandDBHome oInvDemandDBHome = YFS_Inventory_DemandDBHome.getInstance();
    PLTQueryBuilder qryOpenDemand = new PLTQueryBuilder( (YFCEntityDBHome) oInvDemandDBHome );
    
    // A set, so an item key shared by the consumable list and the additional items is queried
    // once.
    Set<String> lstInventoryItemKey = new HashSet<String>();
    
    lstInventoryItemKey.add(oMainStruct.oInventoryItem.getInventory_Item_Key());
    
    if (!oMainStruct.consumableInventoryStructList.isEmpty()) {
      Iterator<YFS_INVENTORY_MAIN_STRUCT> i = 
        oMainStruct.consumableInventoryStructList.iterator();
      while (i.hasNext()) {
        YFS_INVENTORY_MAIN_STRUCT oConsumableStruct = i.next();
        if (oConsumableStruct.oInventoryItem != null) {
          lstInventoryItemKey.add(oConsumableStruct.oInventoryItem.getInventory_Item_Key());
        }
      }
    }
    
    if (!oMainStruct.colAdditionalInvItems.isEmpty()) {
      for (YFS_INVENTORY_MAIN_STRUCT oSubMainStruct : oMainStruct.colAdditionalInvItems) {
        if (oSubMainStruct.oInventoryItem != null) {
          lstInventoryItemKey.add(oSubMainStruct.oInventoryItem.getInventory_Item_Key());
        }
      }
    }
    
    qryOpenDemand.appendStringForIN(
        oInvDemandDBHome.getColumnName("InventoryItemKey"), 
        lstInventoryItemKey.toArray(new String[lstInventoryItemKey.size()]));
    
    // Only demands without a ship node are summed.
    qryOpenDemand.appendAND().appendVoid(
        oInvDemandDBHome.getColumnName("ShipNode"));
    
    // tATPDemandEndDate must be set, or this line throws. populateInvStructIfRequired leaves it
    // unset when no end date is given.
    qryOpenDemand.appendAND().appendYTimestamp(
        oInvDemandDBHome.getColumnName("DemandShipDate"), "<=", oMainStruct.tATPDemandEndDate.getYTimestamp());
    
    Set<String> colSet = new HashSet<String>();
    // Only the quantity column is fetched, and Integer.MAX_VALUE removes any row limit. The sum is
    // 0 when nothing matches.
    colSet.add(oInvDemandDBHome.getColumnName("Quantity"));

    double dTotalOpenQty = 0D;
    
    for(YFS_Inventory_Demand oDemand : oInvDemandDBHome.listWithWhere(
        oEnv, qryOpenDemand, Integer.MAX_VALUE, colSet)) {
      dTotalOpenQty += oDemand.getQuantity();
    }
    
    return dTotalOpenQty;
  }

  private List pushDemandToItem(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List<YFS_Inventory_Demand> colDemand) {
    
    if (colDemand != null && !colDemand.isEmpty()) {
      Collection colShipNodes = getReqShipNodeSet(oEnv, oInv, false);
      for(Iterator<YFS_Inventory_Demand> iter = colDemand.iterator(); iter.hasNext();) {
        YFS_Inventory_Demand oDemand = iter.next();
        // Demands are removed in place, so the caller's list changes. Either flag keeps every
        // demand. Otherwise, a null node set removes all demands, and a non-null set keeps demands
        // at its nodes and demands without a node.
        if ((colShipNodes == null
            || (!colShipNodes.contains(oDemand.getShipnode_Key())
                && !YFCCommon.isVoid(oDemand.getShipnode_Key())))
            && !oInv.b45VersionATPCalc
            && !oInv.bAcrossAllDistributionRule) {
          iter.remove();
        }
      }
      cat.debug("size of demands after filtering " + colDemand.size());
      return colDemand;
    } 
    else {
      cat.debug("received null or empty demand list. returning it back." + colDemand);
      return colDemand;
    }
  }
  
  private void lockInvItemNodeLock(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, Collection<String> colNodes, String sDemandType) {
    if(cat.isDebugEnabled()) {
      cat.debug("Locking Inventory Item Key=" + oInv.oInventoryItem.getInventory_Item_Key() 
          + ", Org=" + oInv.oInventoryItem.getOrganization_Code() 
          + ", ID=" + oInv.oInventoryItem.getItem_Id() 
          + ", PC=" + oInv.oInventoryItem.getProduct_Class() 
          + ", UOM=" + oInv.oInventoryItem.getUom());
      cat.debug(" For Nodes " + colNodes);
    }
    
    System.currentTimeMillis();
    
    // No-wait locking is used only while the item's failed lock count is below the hot SKU switch
    // threshold. After that, this path waits for the lock.
    if(YFSAvailHotSkuManager.bUseHotSKUFeature && YFSAvailHotSkuManager.bUseTimeOutLocking 
        && YFCDoubleUtils.greaterThan(YFSAvailHotSkuManager.secondsToClassifyAsAbnormalTime,0.0)
        && oInv.iNumFailedAttempsToLockItem < YFSAvailHotSkuManager.numberOfAbnormalLocksForSwitchToHotSKU){ //this is to check whether the item is being locked with no wait or wait till time out

      try{
        YFSAvailHotSkuManager.logExtraMessage(null, null, "Selecting inventory item: ", oInv.oInventoryItem.getInventory_Item_Key(), " with query time out.");
        lockInvItemNodeLockWithNoWait(oEnv,oInv,colNodes,sDemandType);
      }
      catch(YFCDBException e){		        
        // The count stays on the struct, so failures across calls move the item onto the waiting
        // path.
        oInv.iNumFailedAttempsToLockItem++;
        
        YFSAvailHotSkuManager.logExtraMessage(null, null, "Time out occured during lock inventory item and register time for item : ", oInv.oInventoryItem.getInventory_Item_Key(), " :Failed attempt = " + oInv.iNumFailedAttempsToLockItem);
        // The flag is set before rethrowing so the caller can see that the lock failed here.
        if(oInv.bThrowExceptionOnTimeoutLockFailure){
          oInv.bFailedDuringlockInvItemAndRegisterTime = true;
          throw e;
        }
        /*Fall back to locking the inventory item for the availability check*/
        lockInventoryItemForAvailabilityCheck(oEnv, oInv);
      }
    }
    
    else {
      String invItemKey = oInv.oInventoryItem.getInventory_Item_Key();

      YFSAvailHotSkuManager.logExtraMessage(null, null, "Select for update with wait on Item-Node Locks; for: InventoryItemKey ", invItemKey, " Demand Type = ", sDemandType);

      // This differs from the no-wait call only in the fourth argument.
      INV_Inventory_Item_LockDBHome.getInstance().selectEntityWithWhereClause(
          oInv.oInventoryItem.getDBContext(),
          getQueryForInventoryLock(invItemKey, sDemandType, colNodes),
          true,
          true,
          null);
      
      // Set only after the select returns, so an exception leaves the flag unchanged.
      oInv.bGranularLockAttained = true;
    }
  }
  
  /**
   * Locks the specified item with no wait, retrying after a sleep
   * until the configured number of attempts is used up.
   * 
   * @param oEnv
   * @param oInv
   * @param colNodes
   * @param sDemandType
   */
  private void lockInvItemNodeLockWithNoWait(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, 
      Collection<String> colNodes, String sDemandType){
    String invItemKey = oInv.oInventoryItem.getInventory_Item_Key();
    // The query is built once and reused for every attempt.
    PLTQueryBuilder qry =  getQueryForInventoryLock(
        invItemKey,
        sDemandType,
        colNodes);
  
    int iNumberOfAttempt = 1;
    // With a limit below 1 the loop never runs, and the method returns without a lock or an
    // exception.
    while(iNumberOfAttempt <= YFSAvailHotSkuManager.iNumberOfLockWithNoWaitAttemptsWithinTheAbnormalTime){
      try{
        
        INV_Inventory_Item_LockDBHome.getInstance().selectEntityWithWhereClause(
            oInv.oInventoryItem.getDBContext(),
            qry,
            true,
            false,
            null);
        
        oInv.bGranularLockAttained = true;
      return;
      }
      catch(YFCDBException e1){ 
        
        YFSAvailHotSkuManager.logExtraMessage(null, null, "Select for update no wait failed for: Item-Node Locks; for: InventoryItemKey ", invItemKey, " Demand Type = ", sDemandType, " : Number of attempt = ", iNumberOfAttempt);
        
        // The last failed attempt rethrows without sleeping. Earlier failures fall through to the
        // sleep and retry.
        if(iNumberOfAttempt == YFSAvailHotSkuManager.iNumberOfLockWithNoWaitAttemptsWithinTheAbnormalTime){
        YFSAvailHotSkuManager.logExtraMessage(null, null, "Lock InventoryItem-Node Locks with no wait failed for: InventoryItemKey = ", invItemKey, " Demand Type = ", sDemandType, " Nodes ", colNodes);
        throw e1;
        }
      }
      YFSAvailHotSkuManager.logExtraMessage(null, null, "Sleeping for " + YFSAvailHotSkuManager.getInstance().getSleepTimeInMSWhenLockNoWaitFails() , " ms.");
      try{
        // An interrupt only ends this sleep early, and the next attempt still runs.
        Thread.sleep(YFSAvailHotSkuManager.getInstance().getSleepTimeInMSWhenLockNoWaitFails());
      }catch(InterruptedException inte){
        cat.debug("Interruped while sleeping. Will continue");
        cat.verbose(inte);
      }
      iNumberOfAttempt++;
    }
    
  }
  
  private PLTQueryBuilder getQueryForInventoryLock(String invItemKey, String demandType, Collection<String> colNodes) {
    PLTQueryBuilder qry =
      new PLTQueryBuilder((YFCEntityDBHome) INV_Inventory_Item_LockDBHome
          .getInstance(), true);
  qry.appendString("INVENTORY_ITEM_KEY", "=", invItemKey);
  qry.append(" AND  ");
  qry.appendString("DEMAND_TYPE", "=", demandType);
  // colNodes must not be null. An empty collection adds no node filter, so the lock covers every
  // node row for the item and demand type.
  if(colNodes.size() > 0) {
    qry.append(" AND  ");
    qry.appendStringForIN("SHIP_NODE", (String[]) colNodes
        .toArray(new String[colNodes.size()]));
  }
  return qry;
}  
  // END LOCK RELATED MEMBERS
}
