package com.pelmevel.inv.business.inventory;

import com.pelmevel.inv.business.YFSXMLAPI;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ConsiderationsDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Org_Relationship;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCInventoryOrgRelationshipStruct;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YFSAvailabilityManagerImpl 
        implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts,
                   YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn {
	
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);
	
	private static final int YFS_MAX_ROWS_ATP_MATRIX = 50;
	private static final int YFS_MAX_COLS_ATP_MATRIX = 11;
	private static final int YFS_MAX_SHIP_NODE = 10;
	private static final String YFS_INVENTORY_INDICATOR_LOW = "LOW";
	private static final String YFS_INVENTORY_INDICATOR_MEDIUM = "MEDIUM";
	private static final String YFS_INVENTORY_INDICATOR_HIGH = "HIGH";
	private static final String YFS_INVENTORY_INDICATOR_UNAVAILABLE = "NOT SETUP";
	private static final int YFS_INVT_BACKWARD = 1;
	private static final int YFS_INVT_FORWARD = 2;
	/**
	 * Equals 3. The flags 1 and 2 share no bits, so BOTH contains each of them.
	 */
	private static final int YFS_INVT_BOTH = YFS_INVT_BACKWARD + YFS_INVT_FORWARD;
	private static final double YFS_HIGH_PRIORITY = 9999999.0;

	private static YFSAvailabilityManagerImpl _instance = new YFSAvailabilityManagerImpl();

	/**
	 * @return the shared instance
	 */
	public static YFSAvailabilityManagerImpl getInstance() {
		return _instance;
	}

	/**
	 * Built once when the class loads: a Tag root with one Extn child.
	 */
	private static YFCDocument oStaticTagTemplate = YFCDocument.createDocument("Tag");
	static {
		YFCElement eRoot = oStaticTagTemplate.getDocumentElement();
		eRoot.createChild("Extn");
	}

	/**
	 * Default constructor
	 */
	public YFSAvailabilityManagerImpl() {
		cat.debug("YFSAvailabilityManagerImpl.<begin>");
	}

	public static void main(String[] args) throws Exception{
		
		YFSContext oEnv = null;
		oEnv =   new YCPContext("testuser","testuser");
		YFSInitializer.initialize();
		YFCDocument inDoc = null;
		YFCDocument	outDoc = YFCDocument.createDocument();
		
		File inputFile = new File("c:/TestData/getATP.xml"); 
		FileReader xml = new FileReader(inputFile);
	    inDoc = YFCDocument.parse(xml);  
	    YFSXMLAPI xmlApi = new YFSXMLAPI();
	    xmlApi.getATP(oEnv,inDoc,outDoc);
	    
	    cat.debug(outDoc.getString());
	}
	
	/* (non-Javadoc)
	 * @see com.pelmevel.shared.inv.YFSAvailabilityManager#getATP(com.pelmevel.shared.ycp.YFSContext, com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT)
	 */
	public void getATP(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("getATP");
        if (YFCLogManager.verboseEnabled)
        {
        	cat.verbose(": " +oInv);
        }
        try {
        	// Reset on every call, so a value left on a reused struct does not carry over into
        	// this calculation.
        	oInv.bIgnoreUnpromised = false;        	
            // Set Inventory detail in the Inventory main struct
            setItemDetails(oEnv, oInv);
            
            // Debug output only; this block changes no state.
            if( !YFCCommon.isVoid(oInv.consumableInventoryStructList)&&
            		oInv.consumableInventoryStructList.size()> 0)
            {
            	YSCInventoryOrgRelationshipStruct orgStruct;
            	int relationCount = oInv.relationMappingListOfStructs.size();
            	for(int index = 0; index < relationCount; index++){
            		 orgStruct = (YSCInventoryOrgRelationshipStruct)oInv.relationMappingListOfStructs.get(index);
                     
                     cat.debug("consuming is " +orgStruct.sConsumingInventoryOrg);
                     cat.debug("size of consumable in vmi struct " + orgStruct.consumableOrgList.size());
                     cat.debug( "No of cumulative consumable inv Structs" +orgStruct.oInv.consumableInventoryStructList.size() + "\n");
                     YFS_INVENTORY_MAIN_STRUCT oInvStruct;
                     for(int j = 0; j < orgStruct.oInv.consumableInventoryStructList.size(); j++){
                     	oInvStruct = (YFS_INVENTORY_MAIN_STRUCT)orgStruct.oInv.consumableInventoryStructList.get(j);
                     	cat.debug("participating organization  is " +oInvStruct.sOrganizationCode);
                     	cat.debug("size of consumable in main inv struct " + oInvStruct.consumableInventoryStructList.size());
                          if(oInvStruct.consumingInventoryStruct != null )
                             cat.debug("consuming is " +oInvStruct.consumingInventoryStruct.sOrganizationCode +"\n");
                      }
            		
            	}
            }
            // Process Existing Demands if possible
            processExistingDemands(oEnv, oInv);
            // Runs only when consumable structs exist, and always before buildATPTable, which is
            // the next step to use the same struct.
            if (oInv.consumableInventoryStructList.size()>0) {
                // Get the demands from the other organizations and add them
            	cat.beginTimer("AvailManager:addDemandsFromOtherOrganizations");
            	addDemandsFromOtherOrganizations(oInv);
            	cat.endTimer("AvailManager:addDemandsFromOtherOrganizations");
            }
            cat.beginTimer("AvailManager:buildATPTable");
            buildATPTable(oEnv, oInv);
            cat.endTimer("AvailManager:buildATPTable");
            // Get the required Qty list for the given Item if the required Qty > 0
            if (YFCDoubleUtils.greaterThan(oInv.dRequiredQty, 0.0)){          	
                  getRequiredQtyList(oEnv, oInv);
            
            }
        }
        finally {
            cat.endTimer("getATP");
        }
    }

	/**
	 * Set item details in the Inventory structure
	 * 
	 * @param oEnv
	 *            Environment
	 * @param oInv
	 *            the inventory main struct to be updated.
	 */
	public void setItemDetails(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("YFSAvailabilityManager:setItemDetails");
		// A blank item id fails with YFS10047 before any lookup is made.
		if (YFCUtils.isVoid(oInv.sItemId)) {
			// Item Id is blank
			YFCException yex = new YFCException("YFS10047");
			yex.setAttribute("Error", YFSSystem.getString(oEnv, "Item_Id_is_Blanks"));
			throw yex;
		}
		oInv.oInventoryItem = getInventoryItem(oEnv, oInv);
		if (oInv.oInventoryItem != null) {
			cat.debug("Inventory Item in Caller Inventory_Main_Struct"
					+ oInv.oInventoryItem + oInv.oInventoryItem.getItem_Id());
			cat.debug("Inventory Organization in Caller Inventory_Main_Struct"
					+ oInv.oInventoryItem.getOrganization_Code());
			oInv.sInventoryItemKey = oInv.oInventoryItem
					.getInventory_Item_Key();
		} else {
			cat.debug("Inventory Item not found for Caller Inventory_Main_Struct in setItemDetails");
			// An empty key marks a missing inventory item. setAdditionalInventoryItems may still
			// create the item and fill the key later in this method.
			oInv.sInventoryItemKey = "";
		}
		// This lookup and the item lookup below are keyed on oInventoryOrgItemXref, not on the
		// sItemId checked above.
		oInv.colInvNodeControlNodes = INVFactory.getCache(oEnv)
				.getInventoryNodeControlNodesForItem(oEnv,
						oInv.oInventoryOrgItemXref.sOrganizationCode,
						oInv.oInventoryOrgItemXref.sItemId,
						oInv.oInventoryOrgItemXref.sUOM,
						oInv.oInventoryOrgItemXref.sProductClass);

		// Get the item details
		cat.beginTimer("getItemDetails");
		oInv.oItem = YCMFactory
				.getInstance()
				.getItemFactory()
				.getItemDetails(oEnv,
						oInv.oInventoryOrgItemXref.sOrganizationCode,
						oInv.oInventoryOrgItemXref.sItemId,
						oInv.oInventoryOrgItemXref.sProductClass,
						oInv.oInventoryOrgItemXref.sUOM);
		cat.endTimer("getItemDetails");
		
		cat.debug("Item is" + oInv.oItem);

		setTagForSetItemDetails(oEnv, oInv);

		setDatesForSetItemDetails(oEnv, oInv);
		
		// No filter is applied and Integer.MAX_VALUE is the row limit, so every consideration row
		// is loaded for each struct.
		oInv.colInventoryConsiderations = YFS_Inventory_ConsiderationsDBHome
				.getInstance().listWithWhere(oEnv,
						new PLTQueryBuilder(false), Integer.MAX_VALUE);

		stampRulesOnMainStruct(oEnv, oInv, oInv.sOrganizationCode, null, false);
		// Runs after rules are stamped, because the new structs it builds copy attributes from
		// this one.
		setInventoryOrgRelationshipItemDetails(oEnv, oInv);

		// Kept last: it depends on oItem and oInventoryItem having been set above.
		setAdditionalInventoryItems(oEnv, oInv); // get additional item
													// availability

		cat.endTimer("YFSAvailabilityManager:setItemDetails");
	}

	/**
	 * Get the list of additional items based on model and updates the main
	 * struct's collection
	 * 
	 * @param env
	 *            Environment
	 * @param oInv
	 *            main struct
	 */
	private void setAdditionalInventoryItems(YFSContext env,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		// Runs only while the list is null, so each struct is expanded at most once. A caller can
		// preset an empty list to stop expansion; line 482 does this so that the items found
		// through the XML attribute are not expanded again by the recursive setItemDetails call.
		if (oInv.colAdditionalInvItems == null) {
			cat.beginTimer("setAdditionalInventoryItems");
			oInv.colAdditionalInvItems = new ArrayList<YFS_INVENTORY_MAIN_STRUCT>();

			if (oInv.oItem != null) {
				List<YFS_Item> listItems = null;
				listItems = getAdditionalItemsForXMLAttribute(env,
						oInv.sOrganizationCode, oInv.oItem, null);
				if (listItems != null) {
					addItemsToAdditionalItemStructCollection(env, listItems,
							oInv, false);
				}

				// The generated filter is stored on the struct, so it is reused as the starting
				// filter on any later pass.
				oInv.elemChildModelFilter = generateModelInputElement(
						oInv.oItem, oInv.elemChildModelFilter);
				listItems = getAdditionalItemsForModel(env, oInv.oItem,
						oInv.elemChildModelFilter);
				if (listItems != null) {
					addItemsToAdditionalItemStructCollection(env, listItems,
							oInv, true);
				}
			} else {
				if (cat.isDebugEnabled()) {
					cat.debug("Item not found in the catalog.");
				}
			}

			// Create the inventory item if it does not exist and additional
			// items exist.
			if (oInv.oInventoryItem == null
					&& !oInv.colAdditionalInvItems.isEmpty()) {
				cat
						.debug("Inventory item not found, so creating it.");
				oInv.oInventoryItem = YFSInventoryUpdateImpl
						.getInstance()
						.insertInventoryItem(
								env,
								oInv.oInventoryOrgItemXref.sOrganizationCode,
								oInv.oInventoryOrgItemXref.sItemId,
								oInv.oInventoryOrgItemXref.sUOM,
								oInv.oInventoryOrgItemXref.sProductClass);
				oInv.sInventoryItemKey = oInv.oInventoryItem
						.getInventory_Item_Key();
			}

			cat.endTimer("setAdditionalInventoryItems");
		}
	}

	/**
	 * Generates the model item input element
	 * 
	 * @param oItem
	 *            YFS_Item
	 * @param elemFilter
	 *            existing filter(if any)
	 * @return modified input element
	 * 
	 */
	private YFCElement generateModelInputElement(YFS_Item oItem,
			YFCElement elemFilter) {
		YFCElement elemRet = elemFilter;
		// Only items flagged "Y" as models change the filter. Any other item gets elemFilter back
		// unchanged, which may be null.
		if (YFCCommon.equals(oItem.getIs_Model_Item(), "Y")) {
			cat.debug("Item is a model and creating input filter");
			if (elemRet == null) {
				elemRet = YFCDocument.createDocument("ItemFilter")
						.getDocumentElement();
			}

			// Same placement rule: attributes outside the Item group go on a child element for
			// their group, which getChildElement creates when it is missing.
			if (!YFCCommon.equals("Item", oItem.getXMLGroup("Model"))) {
				elemRet.getChildElement(oItem.getXMLGroup("Model"), true)
						.setAttribute("Model", oItem.getItem_Id());
			} else {
				elemRet.setAttribute("Model", oItem.getItem_Id());
			}

			// set UOM to space when it is empty
			String sUom = (YFCCommon.isVoid(oItem.getUom())) ? " " : oItem
					.getUom();
			if (!YFCCommon.equals("Item", oItem
					.getXMLGroup("ModelItemUnitOfMeasure"))) {
				elemRet.getChildElement(oItem
						.getXMLGroup("ModelItemUnitOfMeasure"), true)
						.setAttribute("ModelItemUnitOfMeasure", sUom);
			} else {
				elemRet.setAttribute("ModelItemUnitOfMeasure", sUom);
			}

			elemRet.setAttribute("ItemGroupCode", "PROD");
		}

		return elemRet;
	}

	/**
	 * Get the list of additional items based on modeling.
	 * 
	 * @param env
	 *            Environment
	 * @param oItem
	 *            YFSItem for which additional items are to be fetched ( Note:
	 *            Model and UOM are considered from this item)
	 * @param elemInputFilter
	 *            the filter with which model will be expanded.
	 * @return list of additional items.
	 */
	public List<YFS_Item> getAdditionalItemsForModel(YFSContext env,
			YFS_Item oItem, YFCElement elemInputFilter) {
		YFCElement elemFilter = elemInputFilter;
		if (elemFilter == null) {
			elemFilter = generateModelInputElement(oItem, null);
		}

		if (elemFilter != null) {
			// The filter is rebuilt under a root element named Item in a new document, whatever
			// the name of the element passed in (ItemFilter when it is generated here).
			YFCDocument doc = YFCDocument.createDocument();
			YFCElement elemItem = doc
					.importNode(elemFilter, true);
			YFCElement elemXXX = doc.createElement("XXX");
			elemItem = (YFCElement) elemXXX.importNode(elemItem);
			elemItem = elemXXX.renameChildElement(elemItem, "Item");
			elemItem = (YFCElement) doc.appendChild(elemItem);

			// generate the input for expanding model.
			elemFilter = doc.getDocumentElement();

			if (cat.isDebugEnabled()) {
				cat
						.debug("Adding additional items based on Item filter: "
								+ elemFilter.getString());
			}
			// The organization comes from the item, not from the inventory organization of the
			// caller.
			elemFilter.setAttribute("OrganizationCode", oItem
					.getOrganization_Code());
			// Get child items based on the filter passed.
			return YCMFactory.getInstance().getItemFactory().getItemListObjects(env, elemFilter, null);
		} else {
			return null;
		}
	}

	/**
	 * Get the list of additional items based on an item XML attribute.
	 * 
	 * @param env
	 *            Environment
	 * @param sInvOrg
	 *            Organization
	 * @param oItem
	 *            YFSItem for which additional items are to be fetched
	 * @param sXMLAttribute
	 *            XML attribute to be used. if passed null, then rule will be
	 *            used to find the value.
	 * @return list of additional items.
	 */
	public List<YFS_Item> getAdditionalItemsForXMLAttribute(YFSContext env,
			String sInvOrg, YFS_Item oItem, String sXMLAttribute) {
		String sItemAttrForAdditionalItems = sXMLAttribute;

		// Read the attribute from the rule when none is passed.
		if (YFCCommon.isVoid(sItemAttrForAdditionalItems)) {

			YFCDataBuf ruleBuf = new YFCDataBuf();
			ruleBuf.append("EnterpriseCode", sInvOrg);

			sItemAttrForAdditionalItems = YFSRuleManager.getSystemRules(env, ruleBuf,
					"INVENTORY",
					"READ_AVAIL_ACROSS_ITEM_XML_ATTR");
		}

		// Both the rule value and the item's value for that attribute must be non-empty. Otherwise
		// null is returned and no items are added.
		if (!YFCCommon.isVoid(sItemAttrForAdditionalItems)
				&& !YFCCommon.isVoid((Object) oItem
						.getAttrForXMLName(sItemAttrForAdditionalItems))) {

			cat
					.debug("Adding additional items based on XMLName: "
							+ sItemAttrForAdditionalItems);

			YFCElement elem = YFCDocument.createDocument("Item")
					.getDocumentElement();

			if (YFCCommon.isVoid(oItem.getUom())) {
				// set as a space. If the attribute is set to null, then Item
				// API will stamp the value as EACH.
				elem.setAttribute("UnitOfMeasure", " ");
			} else {
				elem.setAttribute("UnitOfMeasure", oItem.getUom());
			}

			elem.setAttribute("OrganizationCode", oItem.getOrganization_Code());
			elem.setAttribute("GetUnpublishedItems", true);
			elem.setAttribute("ExcludeItemsInPriceList", false);
			elem.setAttribute("ExcludeChildItemsOfModelItems", false);
			elem.setAttribute("IgnoreInvalidItems", false);

			String sXMLGroup = oItem
					.getXMLGroup(sItemAttrForAdditionalItems);

			// An attribute whose XML group is not Item goes on a child element named after the
			// group. Otherwise it goes on the root.
			if (!YFCCommon.equals("Item", sXMLGroup)) {
				elem.createChild(sXMLGroup).setAttribute(
								sItemAttrForAdditionalItems,
								(String) oItem
										.getAttrForXMLName(sItemAttrForAdditionalItems));
			} else {
				elem.setAttribute(sItemAttrForAdditionalItems,
						(String) oItem
								.getAttrForXMLName(sItemAttrForAdditionalItems));
			}

			// Get child items based on the filter passed.
			return YCMFactory.getInstance().getItemFactory().getItemListObjects(env, elem, null);
		} else {
			return null;
		}
	}

	/**
	 * Add the list of create inventory main struct to the Main struct
	 * collection
	 * 
	 * @param env
	 *            Environment
	 * @param listItem
	 *            list of Items for which main struct is to be created.
	 * @param oInv
	 *            Main struct
	 * @param bExpandAdditional
	 *            whether additional items of the added items are expanded too
	 */
	private void addItemsToAdditionalItemStructCollection(YFSContext env,
			List<YFS_Item> listItem, YFS_INVENTORY_MAIN_STRUCT oInv,
			boolean bExpandAdditional) {
		Iterator<YFS_Item> iterItem = listItem.iterator();

		while (iterItem.hasNext()) {
			YFS_Item oItem = iterItem.next();

			// Item can't be added again.
			if (!YFCCommon.equals(oItem.getItem_Id(), oInv.oItem.getItem_Id())) {
				YFS_INVENTORY_MAIN_STRUCT oNewInv = new YFS_INVENTORY_MAIN_STRUCT();
				// Attributes are copied first and the organization, item, UOM and product class
				// are set afterwards, so these four fields always come from the new item and the
				// parent, whatever the copy carried.
				oInv.copyStructAttributes(env, oNewInv);
				oNewInv.sOrganizationCode = oInv.sOrganizationCode;
				oNewInv.sItemId = oItem.getItem_Id();
				oNewInv.sUOM = oItem.getUom();
				oNewInv.sProductClass = oInv.sProductClass;
				oNewInv.oItem = oItem;

				if (!bExpandAdditional) {
					// Additional items of this item are not expanded.
					oNewInv.colAdditionalInvItems = new ArrayList<YFS_INVENTORY_MAIN_STRUCT>();
				}

				// Recursive pass: the new struct gets its own inventory item, rules, relationships
				// and, when its list was left null, its own additional items.
				setItemDetails(env, oNewInv);
				oInv.colAdditionalInvItems.add(oNewInv);
			}
		}
	}

	// Sets the item details in the Inventory Org Relationship struct
	private void setInventoryOrgRelationshipItemDetails(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) 
	{
		// Returns early when consumable structs already exist, so a struct that is already linked
		// is not linked again.
		if(oInv.consumableInventoryStructList.size()>0) return; 
		String inventoryOrganizationCode = oInv.oOrganization.getInventory_Organization_Code();
		
		YFS_Inventory_Org_Relationship inventoryOrgRelationship = YFS_Inventory_Org_Relationship.newInstance(); 
	    
		// Get list of Inventory organization relationships which have organization passed in as one of the consuming or consumable organizations
		List orgRelationshipList = inventoryOrgRelationship.getInventoryOrganizationRelationships(oEnv, inventoryOrganizationCode);
		
		// Get list of the participating organization codes from the relationship list
		List allParticipatingInventoryOrgs = getAllParticipatingOrgs(orgRelationshipList);
		
		// Get Item Object for Item for every Inventory Organization in the relationship list
		Map itemOrgRelationMap = YCMFactory.getInstance().getItemFactory()
				                           .getItemsForInventoryOrganizations(oEnv, inventoryOrganizationCode, 
		                                                                  allParticipatingInventoryOrgs, 
		                                                                  oInv.sItemId, oInv.sUOM);
		
		// Creates a map of aggregated # of relations available for every organization
        Map invOrgNoOfRelationMap = getNoOfRelationsForInvOrgs(orgRelationshipList);
		
        // One map is shared by every relation in the loop, so what one call records there is
        // visible to the calls that follow.
        Map vendorsParticipatingWithManyEnterprisesMap = new HashMap();
		
		// Walk through relationship list and set the organizations and item information in struct object 	
		Iterator iter = orgRelationshipList.iterator();
		boolean isFirstElement = true;
		
		YFS_INVENTORY_MAIN_STRUCT oFirstInv = null; 
		while (iter.hasNext()) 
		{
			YSCInventoryOrgRelationshipStruct oRelStruct = (YSCInventoryOrgRelationshipStruct)iter.next();
			
			// Is the passed organization the consuming or one of the consumable organizations
			if(oRelStruct.sConsumingInventoryOrg.equals(oInv.oOrganization.getInventory_Organization_Code() ) ||
			   oRelStruct.consumableOrgList.contains(oInv.oOrganization.getInventory_Organization_Code() ))
			{
				setConsumableAndConsumingStructsInMainStruct(oEnv,
			                                                oInv,
			                                                 oRelStruct,
			                                                 invOrgNoOfRelationMap,
			                                                 itemOrgRelationMap,
			                                                 vendorsParticipatingWithManyEnterprisesMap);
			}
			else
			{
				YFS_INVENTORY_MAIN_STRUCT oNewInv = new YFS_INVENTORY_MAIN_STRUCT();
				
				oNewInv.sOrganizationCode = oRelStruct.sConsumingInventoryOrg;
				
                YFS_Item oItem = (YFS_Item)itemOrgRelationMap.get(oNewInv.sOrganizationCode);
                stampItemOnNewInventoryStruct(oInv, oNewInv, oItem);
                // Order matters: item, then struct attributes, then dates, then the copy from
                // oInv, then the rules. The rules use the new struct's own organization and
                // inventory item.
                stampStructAttributes(oEnv, oNewInv, oInv);
                
				setDatesForSetItemDetails(oEnv, oNewInv);
				oInv.copyStructAttributes(oEnv, oNewInv);
                stampRulesOnMainStruct(oEnv, oNewInv, oNewInv.sOrganizationCode,
                		oNewInv.oInventoryItem, false);
				setConsumableAndConsumingStructsInMainStruct(oEnv,
	                                                         oNewInv,
	                                                         oRelStruct,
	                                                         invOrgNoOfRelationMap,
	                                                         itemOrgRelationMap,
	                                                         vendorsParticipatingWithManyEnterprisesMap);
			}
			// The first relation whose oInv is set becomes the reference, and every later relation
			// is checked against it. Relations met before that, whose oInv is void, are neither
			// checked nor used as the reference.
			if (!isFirstElement) 
			{
				// All rules on the list element must resolve on the same value as the first element
				validateEnterpriseRules(oFirstInv, oRelStruct.oInv);
				continue;	
			}
			if(!YFCCommon.isVoid(oRelStruct.oInv))
			{
				oFirstInv = oRelStruct.oInv;
				isFirstElement = false;		
			}
		}
		oInv.relationMappingListOfStructs = orgRelationshipList;
	}
	
	// Get list of participating inventory organizations in the relationship list
	private List getAllParticipatingOrgs(List orgRelationshipList) 
	{
		List inventoryOrgs  = new ArrayList();
		
		// Duplicates are kept: an organization that appears in several relations, or as both
		// consuming and consumable, is listed once for each appearance.
		for (int i=0; i< orgRelationshipList.size(); i++) 
		{
			YSCInventoryOrgRelationshipStruct tempStruct
			              = (YSCInventoryOrgRelationshipStruct)orgRelationshipList.get(i);
			inventoryOrgs.add(tempStruct.sConsumingInventoryOrg );
			
			List tempConsumableList  = tempStruct.consumableOrgList;
			
			for (int j=0; j< tempConsumableList.size(); j++) 
			{
				String cosumableOrg = (String)tempConsumableList.get(j);
				inventoryOrgs.add(cosumableOrg );	
			}
		}
		return inventoryOrgs; 
	}
	
	private void stampItemOnNewInventoryStruct(YFS_INVENTORY_MAIN_STRUCT oInv,
			                                   YFS_INVENTORY_MAIN_STRUCT oNewInv,
			                                   YFS_Item oItem) 
	{
		// When no item exists for that inventory organization, the struct keeps the caller's item
		// id and UOM so that lookups still have a key.
		if(!YFCCommon.isVoid(oItem)) 
		{
 			oNewInv.oItem = oItem;
			oNewInv.sItemId = oItem.getItem_Id();
			oNewInv.sUOM = oItem.getUom();
		}
		else
		{
            //item corresponding to the inventory org is not available
            //stamp the original item
            oNewInv.oItem = oItem;
            oNewInv.sItemId = oInv.sItemId;
            oNewInv.sUOM = oInv.sUOM;
		}
	}

}
