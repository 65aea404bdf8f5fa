/*
 * Compares inventory snapshots loaded for a ship node against the stored supply records and
 * reconciles the two. loadInventoryMismatch either hands the whole input to
 * INVLoadInventoryMismatch in batch mode, or validates each Item and inserts its Supply rows into
 * YFS_INVENTORY_SUPPLY_TEMP stamped with the YantraMessageGroupID. syncLoadedInventory later takes
 * a ship node and that group ID, locks the pair, and consolidates additional supply. It optionally
 * clears ON_HOLD node controls while writing activity rows, then runs up to three comparison
 * queries whose rows are grouped by inventory item and either applied as ADJUSTMENT updates or
 * published as mismatch events. Supplies that could not be applied come back per inventory item
 * under UnprocessedItems in the response and in the success event; supplyTypesList and
 * mOrgInvPicIncorrectTillDate carry state between the helpers of one sync, and the static batch
 * sizes are shared by all instances.
 */
package com.pelmevel.inv.business.inventory;

import com.sterlingcommerce.woodstock.util.frame.colony.ColonyUtil;
import com.pelmevel.inv.agent.YFSConsolidateAdditionalInventoryAgent;
import com.pelmevel.inv.business.inventory.db.endpoint.nodecontrol.NodeControlEndpoints;
import com.pelmevel.inv.business.inventory.load.INVLoadInventoryMismatch;
import com.pelmevel.inv.business.inventory.logging.YCPTransactionTimer;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TempDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Object_LockDBHome;
import com.pelmevel.shared.dbclasses.YFS_RulesDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Temp;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Object_Lock;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Rules;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVInventoryNodeControlManager;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ycp.util.YCPUtils;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.shared.ysc.util.YSCMultiSchemaHelper;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.business.cache.YSCRuleCacheManager;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.ycp.customdb.YFS_Object_LockImpl;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEntityDBHome;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* ###########################################################
 * INVManageInventoryMismatch
 * Description :
 * Manager to handle methods dealing with manage mismatch functions like syncLoadedInventory,
 * loadInventoryMismatch
 * ########################################################### */

public class INVManageInventoryMismatch{

	// Data Member to store category.
	private static YFCLogCategory cat = YFCLogCategory.instance(INVManageInventoryMismatch.class);
	/**
	 * Row count at which the mismatch executors hand the collected supplies to
	 * processMismatchSupplies and start a new map. It is static, so the constructor's property
	 * read changes it for every instance in the JVM. It must stay positive, because a value of 0
	 * makes rnum % batch_size throw ArithmeticException.
	 */
	private static int _iMaxRecordsPerBatch = 500000;
	/**
	 * Number of inventory items packed into one ON_INV_MISMATCH_LIST event document before it is
	 * raised. Like the batch size, it is static and is overwritten by any constructor call that
	 * finds the property set.
	 */
	private static int ON_INV_MISMATCH_EVENT_LIST_XML_SIZE = 1000;


	/**
	 * Per-instance cache from inventory organization code to the "inventory picture incorrect
	 * till" timestamp. The rule lookup and date arithmetic in getInvPicIncorrectTillDate therefore
	 * run once per organization for the life of this object. Later calls reuse the value computed
	 * from the first call's DB time.
	 */
	private HashMap mOrgInvPicIncorrectTillDate = new HashMap();
	/**
	 * Supply types named under the input's SupplyTypes element, filled by
	 * populateSupplyTypesListFromInput. Every query builder reads this list. When it is empty, no
	 * SUPPLY_TYPE IN filter is added, and CompleteInventoryFlag can select the full-sync branches.
	 * When it is non-empty, the list narrows all comparisons and node-control work to those types.
	 */
	private List<String> supplyTypesList = new ArrayList<String>();

	// join condition matching a supply record with its temp record
	public static PLTQueryBuilder InventoryMismatchWhereJoin = new PLTQueryBuilder();

	static {
		// Builds the thirteen-column equality that counts a supply row and a temp row as the same
		// supply: item, tag key, tag number, node, type, segment, segment type, ETA, ship-by date,
		// the three references and availability type. The same builder is reused in plain joins,
		// EXISTS and NOT EXISTS subqueries. Any column left out here makes distinct supplies
		// collapse; any column added makes previously matching rows diverge.
		InventoryMismatchWhereJoin.append(" YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY = YFS_INVENTORY_SUPPLY_TEMP.INVENTORY_ITEM_KEY");
		InventoryMismatchWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.INVENTORY_TAG_KEY = YFS_INVENTORY_SUPPLY_TEMP.INVENTORY_TAG_KEY");
		InventoryMismatchWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.TAG_NUMBER = YFS_INVENTORY_SUPPLY_TEMP.TAG_NUMBER");
		InventoryMismatchWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.SHIPNODE_KEY = YFS_INVENTORY_SUPPLY_TEMP.SHIPNODE_KEY");
		InventoryMismatchWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.SUPPLY_TYPE = YFS_INVENTORY_SUPPLY_TEMP.SUPPLY_TYPE");
		InventoryMismatchWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.SEGMENT = YFS_INVENTORY_SUPPLY_TEMP.SEGMENT");
		InventoryMismatchWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.SEGMENT_TYPE = YFS_INVENTORY_SUPPLY_TEMP.SEGMENT_TYPE");
		// ETA and SHIP_BY_DATE take part in the equality, so temp rows must carry concrete dates.
		// processloadInventoryMismatch defaults a missing ETA to the low date and a missing
		// ship-by date to the high date so that such rows can still match stored supply.
		InventoryMismatchWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.ETA = YFS_INVENTORY_SUPPLY_TEMP.ETA");
		InventoryMismatchWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.SHIP_BY_DATE = YFS_INVENTORY_SUPPLY_TEMP.SHIP_BY_DATE");
		InventoryMismatchWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.SUPPLY_REFERENCE_TYPE = YFS_INVENTORY_SUPPLY_TEMP.SUPPLY_REFERENCE_TYPE");
		InventoryMismatchWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.SUPPLY_REFERENCE = YFS_INVENTORY_SUPPLY_TEMP.SUPPLY_REFERENCE");
		InventoryMismatchWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.SUPPLY_LINE_REFERENCE = YFS_INVENTORY_SUPPLY_TEMP.SUPPLY_LINE_REFERENCE");
		InventoryMismatchWhereJoin.append(" AND YFS_INVENTORY_SUPPLY.AVAILABILITY_TYPE = YFS_INVENTORY_SUPPLY_TEMP.AVAILABILITY_TYPE");
	}


	/**
	 * Reads the two sizing properties when they are non-void and parses them with
	 * Integer.parseInt. A non-numeric value therefore throws NumberFormatException from the
	 * constructor. Unset properties leave the current static values, which start at 500000 rows
	 * and 1000 items.
	 */
	public INVManageInventoryMismatch(){
		String sProp = YFSSystem.getProperty("yfs.synchLoadedInventory.maxNumRecordsPerBatch"); 
		if(!YFCCommon.isVoid(sProp)){      	
			_iMaxRecordsPerBatch = Integer.parseInt(sProp);
		}
		String onInvMismatchEventListSize = YFSSystem.getProperty("yfs.synchLoadedInventory.onInvMismatchEventListSize");
		if(!YFCCommon.isVoid(onInvMismatchEventListSize)){      	
			ON_INV_MISMATCH_EVENT_LIST_XML_SIZE = Integer.parseInt(onInvMismatchEventListSize);
		}
		cat.debug("MaxNumRecordsPerBatch for syncLoadedInventory API is " + _iMaxRecordsPerBatch);
	}
	/*########################################################
	Function      : loadInventoryMismatch
	Purpose       : Used to insert the incoming Mismatch details in the YFS_INVENTORY_SUPPLY_TEMP table
	Input         : YFSContext oEnv, YFCDocument inDoc
	Output        : YFCDocument
	#########################################################*/
	public YFCDocument loadInventoryMismatch(YFSContext oEnv, YFCDocument inDoc) {
		// Entry point for loading mismatch data. BatchMode defaults to true, so unless the caller
		// passes it as false the whole document goes to INVLoadInventoryMismatch and nothing below
		// runs. In the other mode the method builds an Items output shaped by the API template and
		// handles each Item independently: it validates the item, then either echoes it back as
		// Unprocessed or inserts its supplies into the temp table.
		cat.beginTimer("loadInventoryMismatch");
		try {
			YFCElement eRootElem = inDoc.getDocumentElement();
			if(eRootElem==null){
				throw new YFCException("YFS10363");
			}
			// With ValidateItems true, an Item whose catalog item cannot be found is reported as
			// Unprocessed instead of being loaded. With the default false, validation still
			// creates the inventory item record and the supplies are inserted.
			boolean bValidateItems = eRootElem.getBooleanAttribute("ValidateItems", false);

			if (eRootElem.getBooleanAttribute("BatchMode", true)) {
				return new INVLoadInventoryMismatch().loadInventoryMismatch(oEnv,inDoc);
			}
			// A missing API template is an error (YFS10379) rather than a fall-back to full
			// output. The template's Item child then decides which attributes each output Item
			// receives.
			YFCDocument templateDoc = YCPTemplateManager.getInstance().getAPITemplate(oEnv, "loadInventoryMismatch", eRootElem.getOwnerDocument(), null);
			if (templateDoc == null) {
				YFCException ex = new YFCException("YFS10379");
				ex.setAttribute("APIName", "loadInventoryMismatch");
				throw ex;
			}
			YFCElement eTemplateItemsElem = templateDoc.getDocumentElement();
			// getChildElement("Item", true) is called on the template root; its result is the
			// per-item template used for both the output Item and the Unprocessed check below.
			YFCElement eTemplateItemElem = (eTemplateItemsElem != null) ? eTemplateItemsElem.getChildElement("Item", true) : null;

			// The output root is built from the input root attributes without an inventory item,
			// so only message-level attributes such as YantraMessageGroupID and ShipNode are
			// copied onto it.
			YFCElement eOutRootElem = getPublishRootElem(oEnv, eRootElem, null, eTemplateItemsElem, "Items");
			YFCNodeList nlItem =  eRootElem.getElementsByTagName("Item");
			for(int j=0;j<nlItem.getLength();j++){
				YFCElement eItemElem = (YFCElement) nlItem.item(j);
				// Copies every root attribute onto the Item element. Validation and
				// processloadInventoryMismatch read ShipNode, InventoryOrganizationCode and
				// YantraMessageGroupID from the item element, so values given only at the root
				// still reach them.
				eItemElem.setAttributes(eRootElem.getAttributes());

				YFS_INVENTORY_MAIN_STRUCT oInv = validateLoadMismatchInputAndGetInvStruct(oEnv, eItemElem, bValidateItems);
				// getPublishRootElem starts a new document for each Item, so the element is later
				// brought into the output document with importNode rather than appendChild.
				YFCElement eOutItemElem = getPublishRootElem(oEnv, eItemElem, oInv.oInventoryItem, eTemplateItemElem, "Item");

				// This branch is reached only when validation returned early because no catalog
				// item was found and ValidateItems is set; in that case no inventory item was
				// inserted and no ship node was resolved.
				if (YFCCommon.isVoid(oInv.oItem) && bValidateItems) {
					//Record Not Processed
					eOutItemElem.setAttribute("Unprocessed", "Y");

					// setting up keys of Item in case item is not found 
					eOutItemElem.setAttribute("InventoryOrganizationCode", eItemElem.getAttribute("InventoryOrganizationCode"));
					// Item keys are copied from the input because getPublishRootElem received no
					// inventory item to take them from, and the caller still needs to see which
					// item was rejected.
					eOutItemElem.setAttribute("ItemID", eItemElem.getAttribute("ItemID"));
					eOutItemElem.setAttribute("UnitOfMeasure", eItemElem.getAttribute("UnitOfMeasure"));
					eOutItemElem.setAttribute("ProductClass", eItemElem.getAttribute("ProductClass"));
					// putting in all the supply elements as is.

					YFCElement eSuppliesElem = eItemElem.getChildElement("Supplies");
					YFCElement eOutSuppliesElem = eOutRootElem.createChild("Supplies");
					if(!YFCCommon.isVoid(eSuppliesElem)){
						// The input Supplies XML is copied unchanged into the output Item so the
						// caller gets back exactly the supplies that were not loaded.
						eOutItemElem.addXMLToNode(eSuppliesElem.toString());
					}
				} else {
					if (eTemplateItemElem.hasAttribute("Unprocessed")) {
						// The flag is written as N only when the template asks for the Unprocessed
						// attribute, which keeps templated outputs free of attributes they did not
						// request.
						eOutItemElem.setAttribute("Unprocessed", "N");
					}
					processloadInventoryMismatch(oEnv, oInv, eItemElem, eOutItemElem, eTemplateItemElem);
				}

				// append the <Item> element to the out root
				eOutRootElem.importNode(eOutItemElem);
			}
			// The response is the document that owns the Items root, holding one Item per input
			// Item in input order.
			return eOutRootElem.getOwnerDocument();
		} finally {
			cat.endTimer("loadInventoryMismatch");
		}
	}


	/*########################################################
	Function      :validateLoadMismatchInputAndGetInvStruct
	Purpose       : Used to validate the incoming Mismatch details in the API
	Input         : YFSContext oEnv, YFCElement eRootElem
	Output        : YFS_INVENTORY_MAIN_STRUCT
	#########################################################*/
	private YFS_INVENTORY_MAIN_STRUCT validateLoadMismatchInputAndGetInvStruct(YFSContext oEnv, YFCElement eRootElem, boolean bValidateItems) {
		// Ship node, item and inventory organization are required to be set.

		String sShipNode = eRootElem.getAttribute("ShipNode");
		// ShipNode, ItemID and InventoryOrganizationCode must all be non-void. Any one missing
		// raises YFS10364 carrying all three values, so the caller can see which were empty.
		String sItemID = eRootElem.getAttribute("ItemID");
		String sInvOrgCode = eRootElem.getAttribute("InventoryOrganizationCode");
		if (YFCCommon.isVoid(sShipNode) || YFCCommon.isVoid(sItemID) || YFCCommon.isVoid(sInvOrgCode)) {
			YFCException oEx = new YFCException("YFS10364");
			oEx.setAttribute("ShipNode", sShipNode);
			oEx.setAttribute("ItemID", sItemID);
			oEx.setAttribute("InventoryOrganizationCode", sInvOrgCode);
			throw oEx;
		}
		// Looks up the organization definition for the given code and replaces the code with that
		// organization's inventory organization code. The replacement is written back to the
		// element so that getInvStruct and later steps work with the inventory organization, not
		// the one passed in.
		YFS_Organization oOrganization = INVInventoryConfigHolder.getInstance(oEnv).getOrganizationDefinition(oEnv, eRootElem.getAttribute("InventoryOrganizationCode"));
		sInvOrgCode = oOrganization.getInventory_Organization_Code();
		eRootElem.setAttribute("InventoryOrganizationCode", sInvOrgCode);

		// getInvStruct fills the main inventory struct for the node and item element. A void
		// oInventoryItem means no inventory item record exists yet, and the catalog lookup below
		// then uses the struct's organization-to-item cross-reference instead of the inventory
		// item's own fields.
		YFS_INVENTORY_MAIN_STRUCT oInv = INVFactory.getInstance().getInventoryUpdate(oEnv,sInvOrgCode).getInvStruct(oEnv, sShipNode, null, eRootElem);
		if(YFCCommon.isVoid(oInv.oInventoryItem)){
			oInv.oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode, 
					oInv.oInventoryOrgItemXref.sItemId, oInv.oInventoryOrgItemXref.sProductClass, oInv.oInventoryOrgItemXref.sUOM);
		} else {
			oInv.oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, oInv.oInventoryItem.getOrganization_Code(), 
					oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getProduct_Class(), oInv.oInventoryItem.getUom());
		}
		// Returns before any insert when the catalog item is missing and validation is requested,
		// so nothing is written to the database for an item the caller will see as Unprocessed.
		if(YFCCommon.isVoid(oInv.oItem)&& bValidateItems){
			return oInv;
		}
		// A new inventory item record is inserted when none exists, and its key is copied into
		// sInventoryItemKey because every temp row created for this item is stamped with that key.
		if (oInv.oInventoryItem == null) {
			// insert inventory item key
			oInv.oInventoryItem  = INVFactory.getInstance().getInventoryUpdate(oEnv,sInvOrgCode).insertInventoryItem(oEnv, 
					oInv.oInventoryOrgItemXref.sOrganizationCode, oInv.oInventoryOrgItemXref.sItemId,  
					oInv.oInventoryOrgItemXref.sUOM, oInv.oInventoryOrgItemXref.sProductClass);
			oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();
		}
		// Resolves the ship node details into oInv last, after the inventory item is known; the
		// supply loop then reads oInv.sShipNode.
		YFSAvailabilityManagerImpl.getInstance().getShipNode(oEnv,oInv,sShipNode);
		return oInv;
	}


	/*########################################################
	Function      :processloadInventoryMismatch
	Purpose       : Used to process the incoming Mismatch details in the Load API
	Input         : YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement eRootElem, YFCElement eOutRootElem, YFCElement templateElem
	Output        : None
	#########################################################*/
	private void processloadInventoryMismatch(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement eRootElem, YFCElement eOutRootElem, YFCElement templateElem) {

		// Turns each Supply under the item into a YFS_INVENTORY_SUPPLY_TEMP row. The item keys and
		// node come from the struct; tags are resolved when tag capture applies; dates and
		// availability type are defaulted; supply type is required. Each row is inserted and
		// echoed into the output Supplies element. A YFCDBException with ErrorCode YFC0001 skips
		// only that supply; every other exception ends the whole item.
		YFCElement eSuppliesTemplateElem = templateElem != null ? templateElem.getChildElement("Supplies") : null;
		YFCElement eSupplyTemplateElem = eSuppliesTemplateElem != null ? eSuppliesTemplateElem.getChildElement("Supply"): null;

		YFCElement eSuppliesElem = eRootElem.getChildElement("Supplies");
		// The message group ID (copied from the root by the caller) is stamped on every inserted
		// row, and it is the value syncLoadedInventory later uses to select the rows of this load.
		String sYantraMsgGrpID = eRootElem.getAttribute("YantraMessageGroupID");

		boolean bTagCaptureReq = false;
		// tag capture required?
		if (oInv.oItem != null &&
				oInv.oItem.isTagCaptureRequired(7, oInv.sShipNode, "")) {
			bTagCaptureReq = true;
		}

		if (eSuppliesElem != null) {
			YFCElement eOutSuppliesElem = eOutRootElem.createChild("Supplies");

			YFCNodeList nlSupply = eSuppliesElem.getElementsByTagName("Supply");
			if (nlSupply != null) {
				int iLength = nlSupply.getLength();
				for (int i = 0; i < iLength; i++) {
					YFCElement eSupplyElem = (YFCElement) nlSupply.item(i);
					try{
						YFS_Inventory_Supply_Temp oSupplyTemp = YFS_Inventory_Supply_Temp.newInstance(oEnv);
						// readXML fills the record from the supply element, then the item,
						// organization, UOM, product class and node fields are overwritten from
						// the struct, so those values in the supply XML never reach the row.
						oSupplyTemp.readXML((YFCElement) nlSupply.item(i));
						oSupplyTemp.setInventory_Item_Key(oInv.sInventoryItemKey);
						//setting up item details
						oSupplyTemp.setOrganization_Code(oInv.sOrganizationCode);
						oSupplyTemp.setItem_Id(oInv.sItemId);
						oSupplyTemp.setUom(oInv.sUOM);
						oSupplyTemp.setProduct_Class(oInv.sProductClass);
						oSupplyTemp.setShipnode_Key(oInv.sShipNode);
						// tag related details
						if (oSupplyTemp.getTag() != null) {
							YFS_Inventory_Tag oDBInvTag = null;

							// tag capture required?
							if (bTagCaptureReq && !oSupplyTemp.getTag().areAllAttributesEmpty()) {

								// set the inventory item key on the tag; the call to get
								// tag details uses it to look up the tag.
								oSupplyTemp.getTag().setInventory_Item_Key(oSupplyTemp.getInventory_Item_Key());
								// get tag details
								oDBInvTag = INVFactory.getInstance().getInventoryUpdate(oEnv,oInv.getInvItemOrg()).getAndUpdateTagDetails(oEnv,
										oSupplyTemp.getTag(), oInv.oItem, true);
								// set the tag
								if (oDBInvTag != null) {
									// set the tag and the tag key
									oSupplyTemp.setTag(oDBInvTag);
									// The tag key and tag number are copied onto the row because
									// both are join columns; without them the temp row would not
									// match stored supply carrying the same tag.
									oSupplyTemp.setInventory_Tag_Key(oDBInvTag.getInventory_Tag_Key());
									oSupplyTemp.setTag_Number(oDBInvTag.getTag_Number());
								}
							} else if (bTagCaptureReq &&
									oSupplyTemp.getTag().areAllAttributesEmpty() &&
									YFCCommon.equals(oInv.oItem.getTag_Control_Flag(),  "Y")) {

								// YFSI10004 reports the item keys plus the offending Supply XML.
								// Throwing here abandons the remaining supplies of this item,
								// including ones not yet read.
								YFCException ex = new YFCException("YFSI10004");
								if(oInv.oItem!=null){
									ex.setAttribute("ItemID", oInv.oItem.getItem_Id());
									ex.setAttribute("OrganizationCode", oInv.oItem.getOrganization_Code());
									ex.setAttribute("UnitOfMeasure", oInv.oItem.getUom());
								} else {
									ex.setAttribute("Item", eRootElem.getString());
								}
								ex.setAttribute("Supply", eSupplyElem.getString());
								throw ex;
							}
						} else if (bTagCaptureReq &&
								YFCCommon.equals(oInv.oItem.getTag_Control_Flag(),  "Y")) {
							YFCException ex = new YFCException("YFSI10004");
							if(oInv.oItem!=null){
								ex.setAttribute("ItemID", oInv.oItem.getItem_Id());
								ex.setAttribute("OrganizationCode", oInv.oItem.getOrganization_Code());
								ex.setAttribute("UnitOfMeasure", oInv.oItem.getUom());
							} else {
								ex.setAttribute("Item", eRootElem.getString());
							}
							ex.setAttribute("Supply", eSupplyElem.getString());
							throw ex;
						}
						// create inventory supply with high date as shipbydate if
						// it is not passed in
						if (YFCCommon.isVoid(oSupplyTemp.getShip_By_Date())) {
							// The high date stands in for an unknown ship-by date, so that the
							// equality join on SHIP_BY_DATE can match stored supply that was
							// defaulted the same way.
							oSupplyTemp.setShip_By_Date(YDate.getHighDate());
						}

						if (YFCCommon.isVoid(oSupplyTemp.getEta())) {
							// The low date stands in for a missing ETA. The node-control and
							// activity queries also treat ETA equal to the low date as on-hand
							// supply when SynchNonOnHandInventory is off.
							oSupplyTemp.setEta(YDate.getLowDate());
						}

						if (YFCCommon.isVoid(oSupplyTemp.getAvailability_Type())) {
							// default availability type
							oSupplyTemp.setAvailability_Type("TRACK");
						}

						// Supply type has no default; a void value raises YFSI10006 with the item
						// keys and the supply XML and stops processing of this item.
						if (YFCCommon.isVoid(oSupplyTemp.getSupply_Type())) {
							YFCException ex = new YFCException("YFSI10006");
							if(oInv.oItem!=null){
								ex.setAttribute("ItemID", oInv.oItem.getItem_Id());
								ex.setAttribute("OrganizationCode", oInv.oItem.getOrganization_Code());
								ex.setAttribute("UnitOfMeasure", oInv.oItem.getUom());
							} else {
								ex.setAttribute("Item", eRootElem.getString());
							}
							ex.setAttribute("Supply", eSupplyElem.getString());
							throw ex;
						}

						// set the run id after shipby related defaulting.
						oSupplyTemp.setYantra_Message_Group_ID(sYantraMsgGrpID);
						// insert into DB
						oSupplyTemp.insert();

						/* Assemble XML for the processed supply elem */
						YFCElement eOutSupplyElem = oSupplyTemp.getXML(eOutRootElem.getOwnerDocument(),
								eSupplyTemplateElem,  "Supply");
						// The output Supply element is added only after a successful insert, so a
						// supply skipped as a duplicate key does not appear in the response.
						eOutSuppliesElem.appendChild(eOutSupplyElem);

					} catch (YFCDBException ex) {
						// ignore primary key violation here as this is a temp
						// table
						if (!YFCCommon.equals(ex.getAttribute("ErrorCode"), "YFC0001"))
							throw ex;
					}
				}
			}
		}
	}

	/*########################################################
	Function      : syncLoadedInventory
	Purpose       : Used to compare the inventory from the YFS_INVENTORY_SUPPLY_TEMP with the existing inventory
					and either applyDifferences or raise events for mismatch
	Input         : YFSContext oEnv, YFCDocument inDoc
	Output        : YFCDocument
	#########################################################*/

	public YFCDocument syncLoadedInventory(YFSContext oEnv, YFCDocument inDoc) {
		// Runs the reconciliation for one ship node and message group. It optionally creates
		// missing inventory items and fills their keys in the temp rows, then validates input and
		// locks the node and group pair. Next it consolidates additional supply and, when
		// requested, clears ON_HOLD node controls after logging activity. It then compares temp
		// against supply, raises the success event, releases the lock and returns the unprocessed
		// supplies shaped by the API template.
		cat.beginTimer("syncLoadedInventory");

		YCPTransactionTimer timer = YCPTransactionTimer.getInstance(oEnv);
		try {

			YFCElement eRootElem = inDoc.getDocumentElement();
			String sYantraMsgGrpID = eRootElem.getAttribute("YantraMessageGroupID");
			// The group ID is added as a fact before the timer begins, so it is attached to the
			// whole syncLoadedInventory timing entry.
			timer.addFact("YantraMessageGroupID", sYantraMsgGrpID);
			timer.begin(cat, "syncLoadedInventory");
			// With InsertInventoryItem, the two statements below run before validation and commit
			// through the context returned by getNewContext. Their effect therefore persists even
			// if a later step of this call fails.
			boolean bInsertInventoryItem = eRootElem.getBooleanAttribute("InsertInventoryItem");
			String sInventoryItemKeysStartingWith = eRootElem.getAttribute("InventoryItemKeysStartingWith");

			if (bInsertInventoryItem) {
				insertNewInventoryItem(oEnv, sYantraMsgGrpID);
				// The key update must follow the insert, because it copies keys from
				// YFS_INVENTORY_ITEM rows that the insert may have just created.
				updateInventoryItemKeyInSupplyTemp(oEnv, sYantraMsgGrpID, sInventoryItemKeysStartingWith);
			}

			// Only ShipNode is required here; YantraMessageGroupID is not checked and is used as
			// given in every query.
			validateSyncLoadedInventoryInput(oEnv, eRootElem);

			// obtain a lock so that a similar transaction does not get
			// processed again.
			YFS_Object_Lock objectLock = lockObjectForYantraMsgGrpIDAndNode(oEnv, eRootElem);

			// Must run before any query builder or node-control step, because all of them read
			// supplyTypesList to decide their filters and branches.
			populateSupplyTypesListFromInput(eRootElem);
			// first consolidate the supply addl lines.
			List<YFS_INVENTORY_MAIN_STRUCT> colInvStruct = consolidateSupplyAddnlIfNeeded(oEnv, eRootElem);

			// supplies left unprocessed while consolidating the supply addln
			List<YFS_Inventory_Supply> colUnprocessedAddlnSupplies = new ArrayList<YFS_Inventory_Supply>();
			// Keyed by inventory supply key, this holds each supply's values from before
			// consolidation, including Modifyts. processMismatchSuppliesForItem compares that
			// earlier Modifyts, not the one consolidation just wrote, with PublishedTime.
			Map<String, Map<String, Object>> mapSuppliesOrigValBeforeAddlnConsolidation = new HashMap<String, Map<String, Object>>();

			//code to pull up the addln unprocessed supplies out of struct
			Iterator<YFS_INVENTORY_MAIN_STRUCT> i = colInvStruct.iterator();
			// Collects, from every consolidated item struct, the supplies consolidation left
			// unprocessed and the original-value maps; both feed the later mismatch handling and
			// the response.
			while(i.hasNext()){
				YFS_INVENTORY_MAIN_STRUCT oInvTemp = i.next();
				if(oInvTemp.colUnprocessedSupply != null){
					colUnprocessedAddlnSupplies.addAll(oInvTemp.colUnprocessedSupply);
				}
				if(oInvTemp.mapOriginalValuesofSupplies!= null && oInvTemp.mapOriginalValuesofSupplies.size() >0)
				{
					mapSuppliesOrigValBeforeAddlnConsolidation.putAll(oInvTemp.mapOriginalValuesofSupplies);
				}
			}

			resetInvStructList(colInvStruct);

			// The same two event flags are read again inside processMismatchSupplies; here they
			// only decide whether node controls may be removed.
			boolean bRaiseMismatchEvent = INVInventoryConfigHolder.getInstance(oEnv).isRaiseEventReqd(oEnv, "INVENTORY_CHANGE", "ON_INV_MISMATCH");
			boolean bRaiseMismatchListEvent = INVInventoryConfigHolder.getInstance(oEnv).isRaiseEventReqd(oEnv, "INVENTORY_CHANGE", "ON_INV_MISMATCH_LIST");
			boolean bApplyDiff = eRootElem.getBooleanAttribute("ApplyDifferences");

			boolean bRemoveInventoryNodeControl = eRootElem.getBooleanAttribute("RemoveInventoryNodeControl");

			// remove the node controls only if a mismatch event is raised or differences are applied
			if(bRemoveInventoryNodeControl && (bRaiseMismatchListEvent || bRaiseMismatchEvent || bApplyDiff)){
				cat.debug("Delete Inventory Node Controls : true");
				// Node controls are cleared before the comparison runs, so any ON_HOLD control
				// that raiseOnInvMismatchEvents puts back afterwards applies only to items that
				// actually mismatched.
				deleteControlAndInsertActivity(oEnv,eRootElem);
			}else {
				cat.debug("Delete Inventory Node Controls : false");
			}
			// map of all the items and mismatched supplies
			Map mItemUnProcessMismatchSupplies = null;
			// Maps a YFS_Inventory_Item object to the list of its unprocessed supplies. It is
			// filled by the three comparison passes and then by the consolidation leftovers.
			// Because the keys are objects, an existing list is extended only when the transaction
			// cache returns an object equal to the one already used as a key.
			Map mInnerItemUnProcessMismatchSupplies = new HashMap();
			//raise event for mismatches and do apply difference
			getItemMismatchedSupplyMap(oEnv, mInnerItemUnProcessMismatchSupplies, mapSuppliesOrigValBeforeAddlnConsolidation,eRootElem);
			// Supplies left over by consolidation are filed under their inventory item, fetched
			// from the INV transaction cache by key, and are reported as unprocessed alongside the
			// comparison results.
			Iterator<YFS_Inventory_Supply> i1 = colUnprocessedAddlnSupplies.iterator();
			while(i1.hasNext()){
				YFS_Inventory_Supply oAddln = i1.next();
				YFS_Inventory_Item oInvItem = ((INVTransactionCache)oEnv.getTransactionCache("INV")).getInventoryItem(oEnv, oAddln.getInventory_Item_Key());
				if(mInnerItemUnProcessMismatchSupplies != null ) {
					List<YFS_Inventory_Supply> colUnprocessedSupplies = (List<YFS_Inventory_Supply>) mInnerItemUnProcessMismatchSupplies.get(oInvItem);
					if(colUnprocessedSupplies == null){
						colUnprocessedSupplies = new ArrayList<YFS_Inventory_Supply>();
					}
					colUnprocessedSupplies.add(oAddln);
					mInnerItemUnProcessMismatchSupplies.put(oInvItem, colUnprocessedSupplies);
				}

			}
			if(mInnerItemUnProcessMismatchSupplies != null ){
				if(mItemUnProcessMismatchSupplies == null)
					mItemUnProcessMismatchSupplies = new HashMap();
				// The inner map is never null, so this always creates the outer map. As a result
				// the responses list every item collected above whenever their template allows
				// UnprocessedItems.
				mItemUnProcessMismatchSupplies.putAll(mInnerItemUnProcessMismatchSupplies);
			}

			// if everything is successful, then raise the SUCCESS event.
			if(INVInventoryConfigHolder.getInstance(oEnv).isRaiseEventReqd(oEnv,  "INVENTORY_CHANGE", "ON_INV_SYNC_SUCCESS")){
				YFCElement eOnSuccessTemplate = getEventTemplate(oEnv, "INVENTORY_CHANGE", "ON_INV_SYNC_SUCCESS");
				YFCElement eOnSuccessElem = getSyncLoadedInventoryXML(oEnv, eRootElem, mItemUnProcessMismatchSupplies, eOnSuccessTemplate);

				YFSEventManager oEventManager = new YFSEventManager();
				// getNewDocumentFor wraps the built element in a document of its own before the
				// event is raised.
				oEventManager.raiseEvent(oEnv, new HashMap(), YCPUtils.getNewDocumentFor(eOnSuccessElem), "INVENTORY_CHANGE", "ON_INV_SYNC_SUCCESS", null);
			}

			// Delete the lock
			removeLockedObjectForYantaMsgGrpID(oEnv, objectLock);

			// Before the template is fetched, the line above has already deleted the lock on the
			// normal path. That delete is not in the finally block, so an exception earlier in
			// this method leaves it undone.
			YFCDocument templateDoc = YCPTemplateManager.getInstance().getAPITemplate(oEnv, "syncLoadedInventory", eRootElem.getOwnerDocument(), null);
			if (templateDoc == null) {
				YFCException ex = new YFCException("YFS10379");
				ex.setAttribute("APIName", "syncLoadedInventory");
				throw ex;
			}
			YFCElement eTemplateElem = templateDoc.getDocumentElement();
			// The response repeats the message-level attributes and lists each inventory item with
			// its unprocessed supplies under UnprocessedItems.
			YFCElement eOutRootElem = getSyncLoadedInventoryXML(oEnv, eRootElem, mItemUnProcessMismatchSupplies, eTemplateElem);
			return eOutRootElem.getOwnerDocument();

		} finally {
			cat.endTimer("syncLoadedInventory");
			// Both timers end in finally, so timings are recorded even when the sync throws.
			timer.end(cat, "syncLoadedInventory");
		}
	}

	/**
	 * Activity rows are inserted before the controls are deleted because the activity INSERT ...
	 * SELECT reads YFS_INVENTORY_NODE_CONTROL. Reversing the order would find no ON_HOLD rows and
	 * write no activity.
	 */
	private void deleteControlAndInsertActivity(YFSContext oEnv , YFCElement eRootElem) {
		insertInventoryActivity(oEnv,eRootElem, false);
		deleteInventoryNodeControl(oEnv,eRootElem, false );
		additionalDeleteControlAndInsertActivity(oEnv,eRootElem);
	}

	/**
	 * Runs a second activity-and-delete pass only for a complete sync limited to supply types.
	 * Example: CompleteInventoryFlag=Y with SupplyTypes [ONHAND] gives a first pass over temp rows
	 * of type ONHAND, and a second pass for stored ONHAND supply that has no temp row in this
	 * group. With CompleteInventoryFlag=N only the first pass runs.
	 */
	private void additionalDeleteControlAndInsertActivity(YFSContext oEnv , YFCElement eRootElem) {
		//  Partial inventory would have set of supplyTypes for which sync is to be run
		//  if this list is not empty we have to run both the delete ATP, Inventory Activity based on supplyTypes input.
		boolean bCompleteSyncWithSupplyTypesPassed = false;
		bCompleteSyncWithSupplyTypesPassed = eRootElem.getBooleanAttribute("CompleteInventoryFlag") && (!supplyTypesList.isEmpty());
		// Delete Node Control and insert activities delta supply type messages only if CompleteInvFlag is Y and Supply Types are passed
		if(bCompleteSyncWithSupplyTypesPassed) {
			insertInventoryActivity(oEnv,eRootElem,  true);
			deleteInventoryNodeControl(oEnv,eRootElem, true );
		}
	}

	/**
	 * Adds the SupplyType attribute of each child of SupplyTypes. Children without that attribute
	 * are skipped, duplicates are kept, and a missing SupplyTypes element leaves the list as it
	 * was.
	 */
	private void populateSupplyTypesListFromInput(YFCElement eRootElem) {
		//  all the supplyTypes Passed as input will be added to the supplyTypesList
		YFCElement elemSupplyTypes = eRootElem.getChildElement("SupplyTypes");
		if(!YFCObject.isVoid(elemSupplyTypes)) {
			for(YFCElement elemSuppyType : elemSupplyTypes.getChildren()) {
				if(elemSuppyType.hasAttribute("SupplyType")){
					supplyTypesList.add(elemSuppyType.getAttribute("SupplyType"));
				}
			}
		}
	}

	/**
	 * Computes the time until which an organization's inventory picture is marked incorrect, from
	 * two rules read with EnterpriseCode set to the organization. The hours rule gives an offset
	 * from DB time. An optional round-off time then moves the result to that time of day, on the
	 * same day or the next. The result is cached per organization in mOrgInvPicIncorrectTillDate.
	 */
	private YTimestamp getInvPicIncorrectTillDate(YFSContext oEnv, String sInvOrgCode) {
		if(mOrgInvPicIncorrectTillDate.containsKey(sInvOrgCode))
			return (YTimestamp) mOrgInvPicIncorrectTillDate.get(sInvOrgCode);

		YTimestamp tsInvPicIncorrectTillDate = null;

		// Get the value from the rules.
		YFCDataBuf oInbuf = new YFCDataBuf();

		oInbuf.append("EnterpriseCode", sInvOrgCode);

		String sMarkInvIncorrectForHours =
			YSCRuleCacheManager.getInstance().getRuleValue(oEnv,oInbuf, "INVENTORY", "MARK_INV_INCORRECT_FOR_HOURS");

		String sMarkInvIncorrectRoundOffTime = 
			YSCRuleCacheManager.getInstance().getRuleValue(oEnv,oInbuf, "INVENTORY", "MARK_INV_INCORRECT_ROUND_OFF_TIME");

		cat.debug("Rule value for: MARK_INV_INCORRECT_FOR_HOURS : " + sMarkInvIncorrectForHours + " for Enterprise: " + sInvOrgCode);
		cat.debug("Rule value for: MARK_INV_INCORRECT_ROUND_OFF_TIME : " + sMarkInvIncorrectRoundOffTime + " for Enterprise: " + sInvOrgCode);

		double dMarkInvIncorrectForHours =0.0;
		// A void hours rule leaves the offset at 0, so the till time becomes the current DB time,
		// optionally rounded.
		if (!YFCCommon.isVoid(sMarkInvIncorrectForHours)) {
			dMarkInvIncorrectForHours = YFCUtils.doublefromString(sMarkInvIncorrectForHours);
		}


		// The offset is passed in seconds as hours × 3600, truncated to int. Example: 2.5 hours
		// becomes 9000 seconds, so 10:00 DB time gives 12:30.
		YTimestamp tsTillTimestamp = YTimestamp.newMutableTimestamp(oEnv.getDBDate().getYTimestamp(), (int) (dMarkInvIncorrectForHours*60.*60.));

		if (YFCCommon.isVoid(sMarkInvIncorrectRoundOffTime)) {
			// Without a round-off rule the till time is used as is, for example 12:30 on the same
			// day.
			tsInvPicIncorrectTillDate = YTimestamp.newMutableTimestamp(tsTillTimestamp);
		}else {

			YTime tMarkInvIncorrectRoundOffTime = YTime.getYTime(sMarkInvIncorrectRoundOffTime);

			// create the timestamp to store in inv node control.
			tsInvPicIncorrectTillDate = YTimestamp.newMutableTimestamp(tsTillTimestamp.getYDate(), tMarkInvIncorrectRoundOffTime);

			// if the till time is past the round off time, move the date to the next day.
			if (tsTillTimestamp.getYTime().gt(tMarkInvIncorrectRoundOffTime)) {
				// Example with a 12:30 till time: a round-off of 18:00 gives 18:00 on the same
				// day, while a round-off of 11:00 is earlier than 12:30 and so gives 11:00 on the
				// next day.
				tsInvPicIncorrectTillDate.changeDate(1);

			}
		}
		cat.debug("Adding InvPictureIncorrectTillDate : " + tsInvPicIncorrectTillDate + " for  : " + sInvOrgCode);


		// Stored on every path that reaches this line, so the next call for the same organization
		// returns at the containsKey check.
		mOrgInvPicIncorrectTillDate.put(sInvOrgCode, tsInvPicIncorrectTillDate);
		return tsInvPicIncorrectTillDate;
	}




	/*
	 * Insert a record into YFS_INVENTORY_ACTIVITY for each inventory item with an
	 * on-hold inventory node control at the synced ship node, for the organizations
	 * that use the realtime ATP monitor.
	 */

	private void insertInventoryActivity(YFSContext oEnv, YFCElement eRootElem, boolean bCompleteSyncWithSupplyTypesPassed) {


		// Writes YFS_INVENTORY_ACTIVITY rows for items with ON_HOLD controls by running one INSERT
		// ... SELECT on the caller's connection, so the rows belong to the caller's transaction.
		// When getInventoryActivityQrybuilder returns null, meaning no organization uses the
		// realtime ATP monitor rule, no statement is created. Any failure is rethrown as
		// YFCException.
		Statement stmt = null;

		try {

			YFS_Inventory_Node_ControlDBHome oINCDBhome = YFS_Inventory_Node_ControlDBHome.getInstance();
			PLTQueryBuilder sbSQL = getInventoryActivityQrybuilder(oEnv, eRootElem, bCompleteSyncWithSupplyTypesPassed, oINCDBhome);

			if(!YFCObject.isVoid(sbSQL)){
				stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, oINCDBhome).createStatement(); 
				cat.sqldebug("Executing: " + sbSQL.getReadableWhereClause());
				cat.beginTimer("executeQuery");
				// executeUpdate runs the whole set-based insert at once; rows are produced by the
				// database, not fetched here.
				stmt.executeUpdate(sbSQL.getReadableWhereClause(true));	
			}	

		} catch (Exception ex) {
			throw new YFCException(ex);
		} finally {
			try {
				// The statement is closed in finally whether or not it was created; a failure
				// while closing is itself rethrown as YFCException.
				YFSDBHome.closeStatement(stmt);

				if(cat.isDebugEnabled())
					cat.debug("Closed the Statement");
			} catch (Exception e) {
				throw new YFCException(e);

			}
			cat.endTimer("executeQuery");
		}

	}

	/*
	 * Delete the on-hold inventory node controls for the synced ship node.
	 */

	private void deleteInventoryNodeControl(YFSContext oEnv,
			YFCElement eRootElem,  boolean bCompleteSyncWithSupplyTypesPassed) {
		// Delegates the delete to NodeControlEndpoints, passing supplyTypesList so the delete can
		// apply the same supply type limits as the activity insert.
		NodeControlEndpoints.deleteInventoryNodeControl(oEnv, eRootElem, bCompleteSyncWithSupplyTypesPassed, supplyTypesList);
	}

	/**
	 * Builds "INVENTORY_NODE_CONTROL_KEY IN (subquery)" for ON_HOLD controls, using the same three
	 * branches as getInventoryActivityQrybuilder. The first branch is the complete sync limited to
	 * supply types, the second the complete sync with no types, and the third every other call,
	 * which looks at temp rows of this group.
	 */
	private PLTQueryBuilder getInventoryNodeControlQrybuilder(YFCElement eRootElem, boolean bCompleteSyncWithSupplyTypesPassed) {

		PLTQueryBuilder sbSQL = new PLTQueryBuilder(true);

		sbSQL.append("INVENTORY_NODE_CONTROL_KEY IN").appendOpenParenthesis();


		//	bCompleteSyncWithSupplyTypesPassed  - Partial inventory with SupplyTypes passed

		String sYantraMsgGrpID = eRootElem.getAttribute("YantraMessageGroupID");

		String sShipNode = null;

		boolean bIsFullSyncMode = false;
		boolean bSynchNonOnHandInventory = false;

		if(eRootElem.hasAttribute("CompleteInventoryFlag"))
			bIsFullSyncMode = eRootElem.getBooleanAttribute("CompleteInventoryFlag");
		// A complete sync counts as full only with no supply types. Once types are named, the
		// narrower branches are used even when CompleteInventoryFlag is Y.
		bIsFullSyncMode = bIsFullSyncMode && (supplyTypesList.isEmpty());

		if(eRootElem.hasAttribute("SynchNonOnHandInventory"))
			bSynchNonOnHandInventory = eRootElem.getBooleanAttribute("SynchNonOnHandInventory");

		if(eRootElem.hasAttribute("ShipNode"))
			sShipNode = eRootElem.getAttribute("ShipNode");


		PLTQueryBuilder sbSubSQL = new PLTQueryBuilder(false);
		// Selects controls of items whose stored supply at this node, within the optional on-hand
		// and type limits, has no matching temp row in this group. These are the items a complete
		// sync would remove.
		if (bCompleteSyncWithSupplyTypesPassed) {

			sbSubSQL.append( "SELECT  " + YFSEntityDBHome.YANTRA_IDENTIFIER + " YFS_INVENTORY_NODE_CONTROL.INVENTORY_NODE_CONTROL_KEY");
			sbSubSQL.append( " FROM YFS_INVENTORY_NODE_CONTROL,YFS_INVENTORY_SUPPLY,YFS_INVENTORY_ITEM ");
			sbSubSQL.appendWHERE();

			if (!YFCObject.isVoid(sShipNode))
				sbSubSQL.append("YFS_INVENTORY_NODE_CONTROL.")
				.appendString("NODE_KEY", "=", sShipNode).appendAND();

			sbSubSQL.append( " YFS_INVENTORY_NODE_CONTROL.NODE_CONTROL_TYPE='ON_HOLD'");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.NODE_KEY=YFS_INVENTORY_SUPPLY.SHIPNODE_KEY");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.ORGANIZATION_CODE=YFS_INVENTORY_ITEM.ORGANIZATION_CODE");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.ITEM_ID=YFS_INVENTORY_ITEM.ITEM_ID");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.UOM=YFS_INVENTORY_ITEM.UOM");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.PRODUCT_CLASS=YFS_INVENTORY_ITEM.PRODUCT_CLASS");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY=YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY");
			if (!bSynchNonOnHandInventory) {
				sbSubSQL.appendAND().append("YFS_INVENTORY_SUPPLY.")
				.appendYDate("ETA", "=", YDate.getLowDate());
			}
			if (!supplyTypesList.isEmpty()) {
				sbSubSQL.appendAND().appendStringForIN("YFS_INVENTORY_SUPPLY.SUPPLY_TYPE",
						(supplyTypesList.toArray( new String[supplyTypesList.size()] )));
			}
			sbSubSQL.appendAND().append("NOT EXISTS");
			sbSubSQL.appendOpenParenthesis().append(" SELECT 1 FROM YFS_INVENTORY_SUPPLY_TEMP YFS_INVENTORY_SUPPLY_TEMP");
			sbSubSQL.appendQueryBuilder(InventoryMismatchWhereJoin);
			sbSubSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendString("SHIPNODE_KEY", "=", sShipNode);
			sbSubSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendString("YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID).appendCloseParenthesis();


		} else if(bIsFullSyncMode) {
			// Full sync: every ON_HOLD control, limited to the node when ShipNode is given, with
			// no reference to supply or temp rows.
			sbSubSQL.append( "SELECT YFS_INVENTORY_NODE_CONTROL.INVENTORY_NODE_CONTROL_KEY");

			sbSubSQL.append( " FROM YFS_INVENTORY_NODE_CONTROL ");

			sbSubSQL.appendWHERE();

			if (!YFCObject.isVoid(sShipNode))
				sbSubSQL.append("YFS_INVENTORY_NODE_CONTROL.")
				.appendString("NODE_KEY", "=", sShipNode).appendAND();

			sbSubSQL.append( " YFS_INVENTORY_NODE_CONTROL.NODE_CONTROL_TYPE='ON_HOLD'");

		} else {

			// Partial sync: controls whose node and item keys match a temp row of this group. Only
			// items present in the load are affected.
			sbSubSQL.append( "SELECT  " +YFSEntityDBHome.YANTRA_IDENTIFIER + " YFS_INVENTORY_NODE_CONTROL.INVENTORY_NODE_CONTROL_KEY");
			sbSubSQL.append( " FROM YFS_INVENTORY_NODE_CONTROL , YFS_INVENTORY_SUPPLY_TEMP ");

			sbSubSQL.appendWHERE();

			if (!YFCObject.isVoid(sShipNode))
				sbSubSQL.append("YFS_INVENTORY_NODE_CONTROL.")
				.appendString("NODE_KEY", "=", sShipNode).appendAND();

			sbSubSQL.append( " YFS_INVENTORY_NODE_CONTROL.NODE_CONTROL_TYPE='ON_HOLD'");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.NODE_KEY=YFS_INVENTORY_SUPPLY_TEMP.SHIPNODE_KEY");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.ORGANIZATION_CODE=YFS_INVENTORY_SUPPLY_TEMP.ORGANIZATION_CODE");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.ITEM_ID=YFS_INVENTORY_SUPPLY_TEMP.ITEM_ID");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.UOM=YFS_INVENTORY_SUPPLY_TEMP.UOM");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.PRODUCT_CLASS=YFS_INVENTORY_SUPPLY_TEMP.PRODUCT_CLASS");
			sbSubSQL.appendAND().appendString("YFS_INVENTORY_SUPPLY_TEMP.YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID);										
			// Unless SynchNonOnHandInventory is set, only temp rows with the low-date ETA, the
			// default for on-hand supply, select controls.
			if (!bSynchNonOnHandInventory) {
				sbSubSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendYDate("ETA", "=", YDate.getLowDate());
			}
			if (!supplyTypesList.isEmpty()) {
				sbSubSQL.appendAND().appendStringForIN("YFS_INVENTORY_SUPPLY_TEMP.SUPPLY_TYPE", 
						(supplyTypesList.toArray( new String[supplyTypesList.size()] )));
			}
		}

		sbSQL.appendQueryBuilder(sbSubSQL);
		sbSQL.appendCloseParenthesis();
		return sbSQL;
	}

	/**
	 * Returns an INSERT ... SELECT into YFS_INVENTORY_ACTIVITY that writes one unprocessed ('N')
	 * row per selected node control and item. The row set matches the three branches of the
	 * node-control delete. It returns null before building anything when no organization has the
	 * realtime ATP monitor rule. The key expression is chosen per DB type code so the database
	 * generates all keys within the single statement.
	 */
	private PLTQueryBuilder getInventoryActivityQrybuilder(YFSContext oEnv, YFCElement eRootElem, boolean bCompleteSyncWithSupplyTypesPassed, YFCEntityDBHome dbHome) {

		List invOrgWithUseRTAMEnabledList = getListOfInvOrgWithUseRTAMEnabled(oEnv);
		// dont insert anything into INV Activity if RTAM is not enabled for any ORG
		if(invOrgWithUseRTAMEnabledList.isEmpty()){
			return null;
		}
		String sYantraMsgGrpID = eRootElem.getAttribute("YantraMessageGroupID");
		String sShipNode = null;
		boolean bIsFullSyncMode = false;
		if (eRootElem.hasAttribute("CompleteInventoryFlag"))
			bIsFullSyncMode = eRootElem.getBooleanAttribute("CompleteInventoryFlag");
		// Same full-sync rule as for the node-control delete: CompleteInventoryFlag only counts
		// when no supply types were given.
		bIsFullSyncMode = bIsFullSyncMode && (supplyTypesList.isEmpty());
		boolean bSynchNonOnHandInventory = false;

		if (eRootElem.hasAttribute("SynchNonOnHandInventory"))
			bSynchNonOnHandInventory = eRootElem.getBooleanAttribute("SynchNonOnHandInventory");

		if (eRootElem.hasAttribute("ShipNode"))
			sShipNode = eRootElem.getAttribute("ShipNode");

		PLTQueryBuilder sSQL = new PLTQueryBuilder(false);
		String sPKPrefix;

		// Multi-schema setups use the schema's primary key prefix, quoted as a SQL literal;
		// otherwise a fixed literal prefix is used.
		if(YSCMultiSchemaHelper.isMultiSchemaEnabled(oEnv)){
			sPKPrefix = "'"+YSCMultiSchemaHelper.getPrimaryKeyPrefix(oEnv)+"'";	
		}else
			sPKPrefix = "'20'";

		PLTQueryBuilder sbSubSQL = new PLTQueryBuilder(false);

		if (bCompleteSyncWithSupplyTypesPassed) {
			sSQL.append("INSERT INTO YFS_INVENTORY_ACTIVITY (INVENTORY_ACTIVITY_KEY,INVENTORY_ITEM_KEY,PROCESSED_FLAG,NODE_KEY)");
			// Each recognised DB type code (2, 3, 1 and 8) has its own SELECT list. The key
			// combines the prefix with database time and either part of the node control key or a
			// sequence value; code 8 uses the helper's unique-key expression.
			if (oEnv.getDBType(dbHome) == 2) {
				sSQL.append("SELECT ("+sPKPrefix+" + REPLACE(REPLACE(REPLACE(CONVERT(VARCHAR, GETDATE(), 120 ),'-',''),' ',''),':','') + SUBSTRING(YFS_INVENTORY_NODE_CONTROL.INVENTORY_NODE_CONTROL_KEY, 3, 10)), YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY,'N',YFS_INVENTORY_NODE_CONTROL.NODE_KEY");


			} else if (oEnv.getDBType(dbHome) == 3) {
				sSQL.append("SELECT CONCAT("	+sPKPrefix+ ",CONCAT(REPLACE(REPLACE(SUBSTR(CHAR(CURRENT TIMESTAMP),3,18),'-',''),'.',''),CHAR(NEXTVAL FOR SEQ_YFS_TABLE_KEY))), YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY");
			} else if (oEnv.getDBType(dbHome) == 1) {
				sSQL.append("SELECT "	+sPKPrefix+"||TO_CHAR(sysdate,'YYMMDDHH24MISS')||TO_CHAR(SEQ_YFS_TABLE_KEY.NEXTVAL),YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY");
			} else if (oEnv.getDBType(dbHome) == 8) {
				sSQL.append("SELECT "	+YSCExecuteSqlUtil.getUniqueKeyFunctionsForSQL(oEnv, dbHome)+",YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY");
			}
			// The first branch joins supply and inventory item so the activity row takes its item
			// key from stored supply lacking a temp match. The NOT EXISTS below uses the shared
			// thirteen-column join against this group's temp rows.
			sbSubSQL.append( " FROM YFS_INVENTORY_NODE_CONTROL , YFS_INVENTORY_SUPPLY ,YFS_INVENTORY_ITEM");
			sbSubSQL.appendWHERE();

			if (!YFCObject.isVoid(sShipNode))
				sbSubSQL.append("YFS_INVENTORY_NODE_CONTROL.")
				.appendString("NODE_KEY", "=", sShipNode).appendAND();

			sbSubSQL.append( " YFS_INVENTORY_NODE_CONTROL.NODE_KEY=YFS_INVENTORY_SUPPLY.SHIPNODE_KEY");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.ORGANIZATION_CODE=YFS_INVENTORY_ITEM.ORGANIZATION_CODE");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.ITEM_ID=YFS_INVENTORY_ITEM.ITEM_ID");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.UOM=YFS_INVENTORY_ITEM.UOM");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.PRODUCT_CLASS=YFS_INVENTORY_ITEM.PRODUCT_CLASS");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY=YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY");
			if (!bSynchNonOnHandInventory) {
				sbSubSQL.appendAND().append("YFS_INVENTORY_SUPPLY.")
				.appendYDate("ETA", "=", YDate.getLowDate());
			}
			if (!supplyTypesList.isEmpty()) {
				sbSubSQL.appendAND().appendStringForIN("YFS_INVENTORY_SUPPLY.SUPPLY_TYPE",
						(supplyTypesList.toArray( new String[supplyTypesList.size()] )));
			}
			sbSubSQL.appendAND().append("NOT EXISTS");
			sbSubSQL.appendOpenParenthesis().append(" SELECT 1 FROM YFS_INVENTORY_SUPPLY_TEMP YFS_INVENTORY_SUPPLY_TEMP");
			sbSubSQL.appendQueryBuilder(InventoryMismatchWhereJoin);
			sbSubSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendString("SHIPNODE_KEY", "=", sShipNode);
			sbSubSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendString("YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID).appendCloseParenthesis();


		} else if(bIsFullSyncMode) {

			sSQL.append("INSERT INTO YFS_INVENTORY_ACTIVITY (INVENTORY_ACTIVITY_KEY,INVENTORY_ITEM_KEY,PROCESSED_FLAG,NODE_KEY)");

			if (oEnv.getDBType(dbHome) == 2) {
				sSQL.append("SELECT ("+sPKPrefix+" + REPLACE(REPLACE(REPLACE(CONVERT(VARCHAR, GETDATE(), 120 ),'-',''),' ',''),':','') + SUBSTRING(YFS_INVENTORY_NODE_CONTROL.INVENTORY_NODE_CONTROL_KEY, 3, 10)), YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY,'N',YFS_INVENTORY_NODE_CONTROL.NODE_KEY");

			} else if (oEnv.getDBType(dbHome) == 3) {
				sSQL.append("SELECT CONCAT(" +sPKPrefix+ ",CONCAT(REPLACE(REPLACE(SUBSTR(CHAR(CURRENT TIMESTAMP),3,18),'-',''),'.',''),CHAR(NEXTVAL FOR SEQ_YFS_TABLE_KEY))), YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY");
			} else if (oEnv.getDBType(dbHome) == 1) {
				sSQL.append("SELECT "	+sPKPrefix+"||TO_CHAR(sysdate,'YYMMDDHH24MISS')||TO_CHAR(SEQ_YFS_TABLE_KEY.NEXTVAL),YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY");
			} else if (oEnv.getDBType(dbHome) == 8) {
				sSQL.append("SELECT "	+YSCExecuteSqlUtil.getUniqueKeyFunctionsForSQL(oEnv, dbHome)+",YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY");							
			}
			// Full sync joins controls to inventory items on organization, item, UOM and product
			// class, so an activity row is written for every matching inventory item, whether or
			// not it has supply.
			sbSubSQL.append( " FROM YFS_INVENTORY_NODE_CONTROL , YFS_INVENTORY_ITEM ");
			sbSubSQL.appendWHERE();

			if (!YFCObject.isVoid(sShipNode))
				sbSubSQL.append("YFS_INVENTORY_NODE_CONTROL.")
				.appendString("NODE_KEY", "=", sShipNode).appendAND();

			sbSubSQL.append( " YFS_INVENTORY_NODE_CONTROL.ORGANIZATION_CODE=YFS_INVENTORY_ITEM.ORGANIZATION_CODE");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.ITEM_ID=YFS_INVENTORY_ITEM.ITEM_ID");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.UOM=YFS_INVENTORY_ITEM.UOM");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.PRODUCT_CLASS=YFS_INVENTORY_ITEM.PRODUCT_CLASS");


		} else {

			sSQL.append("INSERT INTO YFS_INVENTORY_ACTIVITY (INVENTORY_ACTIVITY_KEY,INVENTORY_ITEM_KEY,PROCESSED_FLAG,NODE_KEY)");

			if (oEnv.getDBType(dbHome) == 2) {
				sSQL.append("SELECT ("+sPKPrefix+" + REPLACE(REPLACE(REPLACE(CONVERT(VARCHAR, GETDATE(), 120 ),'-',''),' ',''),':','') + SUBSTRING(YFS_INVENTORY_NODE_CONTROL.INVENTORY_NODE_CONTROL_KEY, 3, 10)), YFS_INVENTORY_SUPPLY_TEMP.INVENTORY_ITEM_KEY,'N',YFS_INVENTORY_NODE_CONTROL.NODE_KEY");
			} else if (oEnv.getDBType(dbHome) == 3) {
				sSQL.append("SELECT CONCAT(" +sPKPrefix+ ",CONCAT(REPLACE(REPLACE(SUBSTR(CHAR(CURRENT TIMESTAMP),3,18),'-',''),'.',''),CHAR(NEXTVAL FOR SEQ_YFS_TABLE_KEY))), YFS_INVENTORY_SUPPLY_TEMP.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY");
			} else if (oEnv.getDBType(dbHome) == 1) {
				sSQL.append("SELECT "	+sPKPrefix+"||TO_CHAR(sysdate,'YYMMDDHH24MISS')||TO_CHAR(SEQ_YFS_TABLE_KEY.NEXTVAL),YFS_INVENTORY_SUPPLY_TEMP.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY");
			} else if (oEnv.getDBType(dbHome) == 8) {
				sSQL.append("SELECT "	+YSCExecuteSqlUtil.getUniqueKeyFunctionsForSQL(oEnv, dbHome)+",YFS_INVENTORY_SUPPLY_TEMP.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY");							
			}
			// Partial sync takes the item key from matching temp rows of this group, with the same
			// on-hand and supply-type limits as the node-control delete.
			sbSubSQL.append( " FROM YFS_INVENTORY_NODE_CONTROL , YFS_INVENTORY_SUPPLY_TEMP ");
			sbSubSQL.appendWHERE();

			if (!YFCObject.isVoid(sShipNode))
				sbSubSQL.append("YFS_INVENTORY_NODE_CONTROL.")
				.appendString("NODE_KEY", "=", sShipNode).appendAND();

			sbSubSQL.append( " YFS_INVENTORY_NODE_CONTROL.NODE_KEY=YFS_INVENTORY_SUPPLY_TEMP.SHIPNODE_KEY");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.ORGANIZATION_CODE=YFS_INVENTORY_SUPPLY_TEMP.ORGANIZATION_CODE");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.ITEM_ID=YFS_INVENTORY_SUPPLY_TEMP.ITEM_ID");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.UOM=YFS_INVENTORY_SUPPLY_TEMP.UOM");
			sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.PRODUCT_CLASS=YFS_INVENTORY_SUPPLY_TEMP.PRODUCT_CLASS");
			sbSubSQL.appendAND().appendString("YFS_INVENTORY_SUPPLY_TEMP.YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID);										
			if (!bSynchNonOnHandInventory) {
				sbSubSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendYDate("ETA", "=", YDate.getLowDate());
			}
			if (!supplyTypesList.isEmpty()) {
				sbSubSQL.appendAND().appendStringForIN("YFS_INVENTORY_SUPPLY_TEMP.SUPPLY_TYPE", 
						(supplyTypesList.toArray( new String[supplyTypesList.size()] )));
			}
		}
		// The ON_HOLD condition is appended after whichever branch was built, so it applies to all
		// three.
		sbSubSQL.appendAND().append( " YFS_INVENTORY_NODE_CONTROL.NODE_CONTROL_TYPE='ON_HOLD'");

		if(!invOrgWithUseRTAMEnabledList.isEmpty()){
			// Limits the rows to organizations that have the realtime ATP monitor rule; the list
			// is known to be non-empty here because the empty case returned earlier.
			sbSubSQL.appendAND().appendStringForIN("YFS_INVENTORY_NODE_CONTROL.ORGANIZATION_CODE", 
					(String[])(invOrgWithUseRTAMEnabledList.toArray(new String[invOrgWithUseRTAMEnabledList.size()])));	
		}

		sSQL.appendQueryBuilder(sbSubSQL);

		return sSQL;

	}

	/**
	 * Reads the organization codes of YFS_RULES rows where USE_REALTIME_ATP_MONITOR is Y, the
	 * qualified tag is null, the document type is a single space and the organization is set. Only
	 * the OrganizationCode column is fetched, without a row limit.
	 */
	private List getListOfInvOrgWithUseRTAMEnabled(YFSContext oEnv) {

		List invOrgWithUseRTAMEnabledList = new ArrayList();
		Set colSet = new HashSet();
		colSet.add("OrganizationCode");
		PLTQueryBuilder sbRulesWhere = new PLTQueryBuilder();
		sbRulesWhere.appendString("RULE_SET_FIELD_NAME", "=","USE_REALTIME_ATP_MONITOR");
		sbRulesWhere.appendAND().appendString("RULE_SET_VALUE", "=","Y");
		sbRulesWhere.appendAND().append("QUALIFIED_TAG_ID IS NULL");	
		sbRulesWhere.appendAND().append("DOCUMENT_TYPE =' '");
		sbRulesWhere.appendAND().append("ORGANIZATION_CODE IS NOT NULL");	
		List<YFS_Rules> oRuleList = YFS_RulesDBHome.getInstance().
		listWithWhere(oEnv, sbRulesWhere, Integer.MAX_VALUE, colSet);

		for (YFS_Rules yfsRules : oRuleList) {
			invOrgWithUseRTAMEnabledList.add(yfsRules.getOrganization_Code());
		}
		return invOrgWithUseRTAMEnabledList;
	}

	/**
	 * Creates inventory item records for every item of this group's temp rows that has none, and
	 * commits in a context of its own through executeSQLAndCommit.
	 */
	private void insertNewInventoryItem(YFSContext oEnv, String sYantraMsgGrpID) {
		cat.beginTimer("insertNewInventoryItem");

		YFS_Inventory_Supply_TempDBHome oISTDBhome = YFS_Inventory_Supply_TempDBHome.getInstance();
		PLTQueryBuilder sSQL = insertNewInventoryItemSql(oEnv, sYantraMsgGrpID, oISTDBhome);

		executeSQLAndCommit(oEnv, sSQL, oISTDBhome);				

		cat.endTimer("insertNewInventoryItem");
	}

	/**
	 * The LEFT JOIN with all four IS NULL conditions keeps only temp rows whose organization,
	 * item, UOM and product class match no inventory item. The GROUP BY inside the derived table
	 * collapses them to one row per item. Example: three temp rows for item A and two for item B,
	 * neither known, insert two items.
	 */
	private PLTQueryBuilder insertNewInventoryItemSql(YFSContext oEnv, String sYantraMsgGrpID, YFCEntityDBHome dbHome) {

		PLTQueryBuilder sSQL = new PLTQueryBuilder(false);
		String sPKPrefix;
		if(YSCMultiSchemaHelper.isMultiSchemaEnabled(oEnv)){
			sPKPrefix = "'"+YSCMultiSchemaHelper.getPrimaryKeyPrefix(oEnv)+"'";	
		}else
			sPKPrefix = "'20'";

		// insert an inventory item for each item in the temp table that has none yet.

		sSQL.append("insert into yfs_inventory_item (inventory_item_key, organization_code, item_id, uom, product_class)");
		if (oEnv.getDBType(dbHome) == 2) {
			// The key is generated in SQL per row. Under DB type 2 it combines the prefix, current
			// date-time digits and ten characters of the item ID starting at position 3.
			sSQL.append("select ("+sPKPrefix+" + replace(replace(replace(CONVERT(varchar, getdate(), 120 ),'-',''),' ',''),':','') + substring(st.item_id, 3, 10)), organization_code, item_id, uom, product_class  from    (  select st.organization_code, st.item_id, st.uom, st.product_class ");
		} else if (oEnv.getDBType(dbHome) == 3) {			
			sSQL.append("select concat("+sPKPrefix+",concat(replace(replace(substr(char(CURRENT TIMESTAMP),3,18),'-',''),'.',''),char(NEXTVAL FOR SEQ_YFS_TABLE_KEY))), organization_code, item_id, uom, product_class  from    (  select  st.organization_code, st.item_id, st.uom, st.product_class ");
		} else if (oEnv.getDBType(dbHome) == 1) {
			sSQL.append("select "+sPKPrefix+"||TO_CHAR(sysdate,'YYMMDDHH24MISS')||TO_CHAR(SEQ_YFS_TABLE_KEY.NEXTVAL), organization_code, item_id, uom, product_class  from    (  select st.organization_code, st.item_id, st.uom, st.product_class ");
		} else if (oEnv.getDBType(dbHome) == 8) {
			sSQL.append("SELECT "+ YSCExecuteSqlUtil.getUniqueKeyFunctionsForSQL(oEnv, dbHome)+", organization_code, item_id, uom, product_class  from    (  select st.organization_code, st.item_id, st.uom, st.product_class ");
		}
		sSQL.append(" FROM YFS_INVENTORY_SUPPLY_TEMP ST");
		sSQL.append(" LEFT JOIN YFS_INVENTORY_ITEM I ");
		sSQL.append(" ON ST.ITEM_ID = I.ITEM_ID");
		sSQL.append(" AND ST.ORGANIZATION_CODE = I.ORGANIZATION_CODE ");
		sSQL.append(" AND ST.UOM = I.UOM ");
		sSQL.append(" AND ST.PRODUCT_CLASS = I.PRODUCT_CLASS");
		sSQL.append(" WHERE I.ITEM_ID IS NULL");
		sSQL.append(" AND I.ORGANIZATION_CODE IS NULL");
		sSQL.append(" AND I.UOM IS NULL");
		sSQL.append(" AND I.PRODUCT_CLASS IS NULL");
		sSQL.appendAND().append("ST.").appendString("YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID);
		// The derived table is aliased st again, so the outer SELECT reads its grouped columns by
		// the same names.
		sSQL.append(" group by st.organization_code, st.item_id, st.uom, st.product_class ) st");
		return sSQL;
	}

	private void updateInventoryItemKeyInSupplyTemp(YFSContext oEnv, String sYantraMsgGrpID, String sInventoryItemKeysStartingWith) {
		cat.beginTimer("updateInventoryItemKeyInSupplyTemp");

		YFS_Inventory_Supply_TempDBHome oISTDBhome = YFS_Inventory_Supply_TempDBHome.getInstance();
		PLTQueryBuilder sSQL = updateInventoryItemKeyInSupplyTempSql(oEnv, sYantraMsgGrpID, sInventoryItemKeysStartingWith, oISTDBhome);

		executeSQLAndCommit(oEnv, sSQL, oISTDBhome);									

		cat.endTimer("updateInventoryItemKeyInSupplyTemp");
	}

	/**
	 * Builds an UPDATE that copies the inventory item key from YFS_INVENTORY_ITEM into this
	 * group's temp rows. Only rows whose key is a single space, or starts with
	 * sInventoryItemKeysStartingWith when that is given, are updated. The match uses organization,
	 * item, UOM and product class.
	 */
	private PLTQueryBuilder updateInventoryItemKeyInSupplyTempSql(YFSContext oEnv, String sYantraMsgGrpID, String sInventoryItemKeysStartingWith, YFCEntityDBHome dbHome) {

		// alias for the temp table; DB type 2 uses the table name instead
		String inv_supply_tmp_alias = "st";

		PLTQueryBuilder sSQL = new PLTQueryBuilder(false);

		// Update the Inventory Item Key from inventory item before adding it to activity table.

		sSQL.append("update yfs_inventory_supply_temp ");

		// DB type 2 gets no alias after the table name, so column references use the full table
		// name; the other types use the alias st.
		if(oEnv.getDBType(dbHome) != 2)
			sSQL.append(inv_supply_tmp_alias);
		else
			inv_supply_tmp_alias = "yfs_inventory_supply_temp";

		sSQL.append(" set " +inv_supply_tmp_alias+".inventory_item_key = " );
		sSQL.append(" (select i.inventory_item_key ");
		sSQL.append(" from yfs_inventory_item i" );
		sSQL.append(" where "+inv_supply_tmp_alias+".item_id = i.item_id");
		sSQL.append(" and " + inv_supply_tmp_alias+".organization_code = i.organization_code");
		sSQL.append(" and " + inv_supply_tmp_alias+".uom = i.uom ");
		sSQL.append(" and " + inv_supply_tmp_alias+".product_class = i.product_class)");
		sSQL.append(" where (" + inv_supply_tmp_alias+".inventory_item_key = ' '");
		if(!YFCCommon.isVoid(sInventoryItemKeysStartingWith))
			sSQL.append(" or "+inv_supply_tmp_alias+".inventory_item_key LIKE '").append(sInventoryItemKeysStartingWith.replace("'", "''")).append("%'");
		sSQL.append(")");
		sSQL.appendAND().append(inv_supply_tmp_alias+".").appendString("YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID);
		return sSQL;
	}

	/**
	 * Executes one update through the context returned by getNewContext and commits that context.
	 * The change is therefore committed apart from the caller's transaction whenever a separate
	 * context is returned. The partition is removed and the context is closed, when it differs
	 * from oEnv, in finally.
	 */
	private void executeSQLAndCommit(YFSContext oEnv, PLTQueryBuilder qBldr, YFCEntityDBHome entityDBHome)
	{
		cat.beginTimer("executeSQL");

		YFSContext newCtx = null;
		Statement stmt = null;

		Object[] pair = null;
		String classMethodName = "INVManageInventoryMismatch.executeSQLAndCommit";
		try{

			pair = YSCMultiSchemaHelper.ConnectionHelper.getNewContext(oEnv, classMethodName);
			newCtx = (YFSContext)pair[0];

			stmt = YSCExecuteSqlUtil.getConnectionForEntity(newCtx, entityDBHome).createStatement(); 
			cat.sqldebug("Executing: " + qBldr.getReadableWhereClause());
			cat.beginTimer("executeUpdate");
			stmt.executeUpdate(qBldr.getReadableWhereClause(true));
			cat.endTimer("executeUpdate");
			// The commit happens only after executeUpdate succeeds. Any exception skips it and is
			// rethrown as YFCException.
			newCtx.commit();

		} catch (Exception ex) {
			throw new YFCException(ex);
		} finally {
			YSCMultiSchemaHelper.ConnectionHelper.removePartitionFromContext(pair, classMethodName);
			try {
				YFSDBHome.closeStatement(stmt);
				// A context equal to oEnv is the caller's own and is left open.
				if(newCtx != oEnv){
					newCtx.close();
					if(cat.isDebugEnabled())
						cat.debug("Closed the new Environment");
				}
			} catch (Exception e) {
				throw new YFCException(e);  
			}
			cat.endTimer("executeSQL");
		}

	}

	/**
	 * Takes an object lock keyed by the temp table code, the ship node and the message group ID,
	 * so a second sync for the same node and group cannot run at the same time. The record
	 * returned is what removeLockedObjectForYantaMsgGrpID later deletes.
	 */
	private YFS_Object_Lock lockObjectForYantraMsgGrpIDAndNode(YFSContext oEnv, YFCElement eRootElem) {

		YCPTransactionTimer timer = YCPTransactionTimer.getInstance(oEnv);
		timer.begin(cat, "lockObjectForYantraMsgGrpIDAndNode");
		try {

			String sShipNode = eRootElem.getAttribute("ShipNode");
			String sYantraMsgGrpID = eRootElem.getAttribute("YantraMessageGroupID");

			return YFS_Object_LockImpl.lockAndGetRecord(oEnv, YFS_Inventory_Supply_Temp.getTableCode(), sShipNode, sYantraMsgGrpID, true);

		}
		finally {
			timer.end(cat, "lockObjectForYantraMsgGrpIDAndNode");
		}
	}

	/**
	 * Re-reads the lock row by key with a waiting select-for-update, then deletes it. A null lock,
	 * or a row that is already gone, is skipped without error.
	 */
	private void removeLockedObjectForYantaMsgGrpID(YFSContext oEnv, YFS_Object_Lock objectLock) {
		if (objectLock != null) {
			YFS_Object_Lock childLock = YFS_Object_LockDBHome.getInstance().selectWithPKForUpdWait(oEnv, objectLock.getObject_Lock_Key());

			if (childLock != null) {
				childLock.delete();
			}
		}

	}

	/**
	 * Raises YFS10363 for a missing root and YFS10364 for a void ShipNode; no other attribute is
	 * validated.
	 */
	private void validateSyncLoadedInventoryInput(YFSContext oEnv, YFCElement eRootElem) {

		if(eRootElem==null){
			throw new YFCException("YFS10363");
		}

		// Ship node is required to be set.
		String sShipNode = eRootElem.getAttribute("ShipNode");
		if (YFCCommon.isVoid(sShipNode)) {
			YFCException oEx = new YFCException("YFS10364");
			oEx.setAttribute("ShipNode", sShipNode);
			throw oEx;

		}
	}


	/**
	 * Consolidates the additional-supply rows for the node before the comparison, so stored supply
	 * quantities are settled first. Items are processed in the order returned by the agent's
	 * sorting call. Each one is locked and consolidated in a context of its own, then committed
	 * once at the end. Every exception in the try is caught and rolled back without rethrowing,
	 * and the structs gathered so far are returned.
	 */
	private List<YFS_INVENTORY_MAIN_STRUCT> consolidateSupplyAddnlIfNeeded(YFSContext oEnv, YFCElement eRootElem) {


		cat.beginTimer("consolidateSupplyAddnlIfNeeded");
		String classMethodName = "INVManageInventoryMismatch.consolidateSupplyAddnlIfNeeded";
		YFSContext newCtx = null;
		Object[] pair = null;
		List colInv = new ArrayList();
		try {
			String sShipNode = eRootElem.getAttribute("ShipNode");

			/*
			 * Get the list of Inventory Items from Addln Inventory for given
			 * shipnode.
			 */
			List colInvItemKeys = YFSConsolidateAdditionalInventoryAgent.getListOfDistinctItemKey(oEnv, Integer.MAX_VALUE, sShipNode, null);

			// With no additional-supply items for the node, an empty list is returned and no extra
			// context is opened.
			if (colInvItemKeys == null || colInvItemKeys.size() == 0)
				return colInv;

			List colSortedInvItemKeys = YFSConsolidateAdditionalInventoryAgent.getListOfItemKeyFromInventoryItemSortedInItemProdUOM(oEnv, colInvItemKeys);

			pair = YSCMultiSchemaHelper.ConnectionHelper.getNewContext(oEnv, classMethodName);
			newCtx = (YFSContext)pair[0];


			Iterator i = colSortedInvItemKeys.iterator();
			while (i.hasNext()) {
				String sInvItemKey = (String) i.next();
				// create struct and lock inventory Item.
				YFS_INVENTORY_MAIN_STRUCT oInv = YFSConsolidateAdditionalInventoryAgent.createInventoryStructAndLockForConsolidation(newCtx,sInvItemKey);

				// PublishedTime becomes the struct's snapshot time, which the consolidation can
				// use to compare against supply changes.
				if(!YFCCommon.isVoid(eRootElem.getAttribute("PublishedTime"))){
					oInv.tSnapshotDateTime = eRootElem.getYTimestampAttribute("PublishedTime");
				}
				// process the supply addln
				YFSConsolidateAdditionalInventoryAgent.processConsolidateSupplyAddnl(newCtx, oInv, oEnv.getDBDate().getYTimestamp(), sShipNode);
				colInv.add(oInv);
			}
			// One commit covers all items, so a failure on any item rolls back the consolidation
			// of every item in this call.
			newCtx.commit();

		} catch (Exception ex) {
			//dont throw exception, just roll back.
			try {
				newCtx.rollback();
			} catch (Exception e) {
				throw new YFCException(e);
			}
		} finally {
			cat.endTimer("consolidateSupplyAddnlIfNeeded");
			YSCMultiSchemaHelper.ConnectionHelper.removePartitionFromContext(pair, classMethodName);
			try {
				if(!YFCCommon.isVoid(newCtx) && newCtx != oEnv){
					newCtx.close();
					if(cat.isDebugEnabled())
						cat.debug("Closed the new Environment");
				}
			} catch (Exception e) {
				throw new YFCException(e);

			}

		}
		return colInv;
	}

	/**
	 * Runs up to three comparisons in order, each querying and then adjusting or publishing its
	 * rows as it goes. First come supplies in both tables with different quantities, then temp
	 * rows with no stored supply. Stored supply with no temp row comes last and only when
	 * CompleteInventoryFlag is set, since a partial load cannot show that a supply should be
	 * removed.
	 */
	private void getItemMismatchedSupplyMap(YFSContext oEnv, Map mInnerItemUnProcessMismatchSupplies,
			Map<String, Map<String, Object>> mapSuppliesOrigValBeforeAddlnConsolidation, YFCElement eRootElem) {


		String sShipNode = eRootElem.getAttribute("ShipNode");
		String sYantraMsgGrpID = eRootElem.getAttribute("YantraMessageGroupID");
		boolean bCompleteInv = eRootElem.getBooleanAttribute("CompleteInventoryFlag");

		// Get all the supplies whose Quantity didn't match.
		getSuppliesWithDiffQty(oEnv, sShipNode, sYantraMsgGrpID, mInnerItemUnProcessMismatchSupplies, mapSuppliesOrigValBeforeAddlnConsolidation,eRootElem);

		// get all supplies which are in SupplyTemp but are not in Supply Table
		getSuppliesInSupplyTempButNotInSupply(oEnv, sShipNode, sYantraMsgGrpID, mInnerItemUnProcessMismatchSupplies,eRootElem);

		// get all supplies which are in Supply Table but not in SupplyTemp (Only in the case of CompleteInventoryFlag = 'Y')
		if(bCompleteInv) {
			getSuppliesInSupplyButNotInSupplyTemp(oEnv, sShipNode, sYantraMsgGrpID, mInnerItemUnProcessMismatchSupplies, mapSuppliesOrigValBeforeAddlnConsolidation,eRootElem);
		}
	}


	private void getSuppliesWithDiffQty(YFSContext oEnv, String sShipNode, String sYantraMsgGrpID, Map mInnerItemUnProcessMismatchSupplies,
			Map<String, Map<String, Object>> mapSuppliesOrigValBeforeAddlnConsolidation, YFCElement eRootElem) {


		// With yfs.synchLoadedInventory.MultiRec set to Y, the quantity check sums all stored
		// supply rows that share the thirteen join columns before comparing. Example: stored rows
		// of 4 and 6 against a temp quantity of 12 give a difference of 2.
		String sProp = YFSSystem.getProperty("yfs.synchLoadedInventory.MultiRec"); 
		if(!YFCCommon.isVoid(sProp) && YFCCommon.equals("Y", sProp)) {
			PLTQueryBuilder sbSQL = getSuppliesWithDiffQtySqlForMultiRec(oEnv,sShipNode, sYantraMsgGrpID,eRootElem);
			executeQueryAddMismatchedSuppliesToListMultiRec(oEnv, sbSQL,  (YFCEntityDBHome)YFS_Inventory_Supply_TempDBHome.getInstance(), 
					mInnerItemUnProcessMismatchSupplies, mapSuppliesOrigValBeforeAddlnConsolidation,eRootElem);
		} else {
			PLTQueryBuilder sbSQL = getSuppliesWithDiffQtySql(oEnv,sShipNode, sYantraMsgGrpID,eRootElem);
			executeQueryAddMismatchedSuppliesToList(oEnv, sbSQL,  (YFCEntityDBHome)YFS_Inventory_Supply_TempDBHome.getInstance(), 
					mInnerItemUnProcessMismatchSupplies,mapSuppliesOrigValBeforeAddlnConsolidation,eRootElem);
		}
	}

	private PLTQueryBuilder getSuppliesWithDiffQtySql(YFSContext oEnv, String sShipNode, String sYantraMsgGrpID, YFCElement eRootElem) {
		PLTQueryBuilder sbSQL = new PLTQueryBuilder(false);
		// DIFF_QUANTITY is temp minus stored. Example: temp 10 and stored 7 give DIFF 3, ACTUAL 7
		// and EXPECTED 10, and applying the difference adjusts by +3.
		sbSQL.append( "SELECT  " + YFSEntityDBHome.YANTRA_IDENTIFIER + " YFS_INVENTORY_SUPPLY_TEMP.QUANTITY - YFS_INVENTORY_SUPPLY.QUANTITY AS DIFF_QUANTITY, YFS_INVENTORY_SUPPLY.QUANTITY AS ACTUAL_QUANTITY, YFS_INVENTORY_SUPPLY_TEMP.QUANTITY AS EXPECTED_QUANTITY, YFS_INVENTORY_SUPPLY.*");
		
		sbSQL.append( " FROM YFS_INVENTORY_SUPPLY YFS_INVENTORY_SUPPLY, YFS_INVENTORY_SUPPLY_TEMP YFS_INVENTORY_SUPPLY_TEMP");
		sbSQL.appendQueryBuilder(InventoryMismatchWhereJoin);
		sbSQL.append(" AND YFS_INVENTORY_SUPPLY.QUANTITY <> YFS_INVENTORY_SUPPLY_TEMP.QUANTITY");
		sbSQL.appendAND().append("YFS_INVENTORY_SUPPLY.").appendString("SHIPNODE_KEY", "=", sShipNode);

		// Unless SynchNonOnHandInventory is Y, only supply types flagged ONHAND_SUPPLY take part.
		// With ColonyUtil enabled the types are fetched first and inlined instead of using a
		// subquery.
		if (!YFCCommon.equals(eRootElem.getAttribute("SynchNonOnHandInventory"),"Y")) {
			if (!ColonyUtil.isEnabled()) {
				sbSQL.append(" AND YFS_INVENTORY_SUPPLY.SUPPLY_TYPE IN ( SELECT STYPE.SUPPLY_TYPE FROM YFS_INVENTORY_SUPPLY_TYPE STYPE WHERE STYPE.ONHAND_SUPPLY='Y' )");
			} else {
				createSypplyTypeInClause(oEnv, "YFS_INVENTORY_SUPPLY.SUPPLY_TYPE", sbSQL);
			}
		}
		sbSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendString("YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID);
		// The requested supply types are applied to the temp side of the join.
		if (!supplyTypesList.isEmpty()) {
			sbSQL.appendAND().appendStringForIN("YFS_INVENTORY_SUPPLY_TEMP.SUPPLY_TYPE", 
					(supplyTypesList.toArray( new String[supplyTypesList.size()] )));
		}
		return sbSQL;
	}

	/**
	 * Fetches the supply types with ONHAND_SUPPLY = Y and appends them as an IN list on colName.
	 * When there are none it appends 1=2, so the query returns no rows instead of carrying an
	 * empty IN list.
	 */
	private void createSypplyTypeInClause(YFSContext oEnv, String colName, PLTQueryBuilder bldr) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_Supply_TypeDBHome.getInstance());
		qBldr.appendString("ONHAND_SUPPLY", "=", "Y");
		Set<String> oSet = new HashSet<String>();
		oSet.add("SupplyType");
		List<YFS_Inventory_Supply_Type> colSupplyType = YFS_Inventory_Supply_TypeDBHome.getInstance().listWithWhere(oEnv,qBldr, Integer.MAX_VALUE, oSet);
		List<String> supplyTypes = new ArrayList<String>();
		for (YFS_Inventory_Supply_Type supplyType : colSupplyType) {
			supplyTypes.add(supplyType.getSupply_Type());
		}

		if (supplyTypes.size() > 0) {
			bldr.appendAND();
			bldr.appendStringForIN(colName, (String[]) (supplyTypes.toArray(new String[supplyTypes.size()])));
		} else {
			bldr.appendAND();
			bldr.appendOpenParenthesis().append("1=2").appendCloseParenthesis();
		}
	}

	/**
	 * Runs a comparison query in a context of its own and files each row as a YFS_Inventory_Supply
	 * carrying diff, actual and expected quantities under its inventory item key. Every batch_size
	 * rows, and once at the end, the map goes to processMismatchSupplies and the unprocessed
	 * results are merged into the caller's map. The whole run commits once; any failure rolls back
	 * and rethrows.
	 */
	private void executeQueryAddMismatchedSuppliesToList(YFSContext oEnv, PLTQueryBuilder qBldr, YFCEntityDBHome entityDBHome, 
			Map mInnerItemUnProcessMismatchSupplies, Map<String, Map<String, Object>> mapSuppliesOrigValBeforeAddlnConsolidation,
			YFCElement eRootElem)
	{
		cat.beginTimer("executeQueryAddMismatchToList");
		YCPTransactionTimer.getInstance(oEnv);

		// get lists of mismatched supply from the queries
		Map mItemMismatchSupplyMap = new HashMap();


		Statement stmt = null;
		// The SQL is rendered once so the logged text and the executed text are the same.
		String sSQL = qBldr.getReadableWhereClause(true);

		int batch_size = _iMaxRecordsPerBatch;
		
		String classMethodName = "INVManageInventoryMismatch.executeQueryAddMismatchedSuppliesToList";
		YFSContext newCtx = null;
		Object[] pair = null;
		try{
		    pair = YSCMultiSchemaHelper.ConnectionHelper.getNewContext(oEnv, classMethodName);
			newCtx = (YFSContext)pair[0];

			stmt = YSCExecuteSqlUtil.getConnectionForEntity(newCtx, entityDBHome).createStatement(); 
			cat.sqldebug("Executing: " + sSQL);
			cat.beginTimer("executeQuery");
			ResultSet rs = stmt.executeQuery(sSQL);
			cat.endTimer("executeQuery");
			int rnum = 0;
			// Collecting Supplies in a Map to process them eventually
			while(rs.next()){
				YFS_Inventory_Supply oMismatchedSuppply = YFS_Inventory_Supply.newInstance(newCtx);
				// The row is read as a supply; for the temp-only query the columns come from the
				// temp table's own columns selected with *.
				YFS_Inventory_SupplyDBHome.getInstance().getObjectFromRS(newCtx, rs, oMismatchedSuppply);

				// copy the computed difference, actual and expected quantities onto the supply
				oMismatchedSuppply.setDiffQty(rs.getDouble("DIFF_QUANTITY"));
				oMismatchedSuppply.setActualQty(rs.getDouble("ACTUAL_QUANTITY"));
				oMismatchedSuppply.setExpectedQty(rs.getDouble("EXPECTED_QUANTITY"));

				// Rows are grouped by inventory item key, so processMismatchSupplies handles all
				// mismatches of one item together.
				List colMismatchedSupplyList = (List)mItemMismatchSupplyMap.get(oMismatchedSuppply.getInventory_Item_Key());
				if(colMismatchedSupplyList == null){
					colMismatchedSupplyList = new ArrayList();
					colMismatchedSupplyList.add(oMismatchedSuppply);
					mItemMismatchSupplyMap.put(oMismatchedSuppply.getInventory_Item_Key(), colMismatchedSupplyList);
				} else {
					colMismatchedSupplyList.add(oMismatchedSuppply);
				}
				rnum++;
				// process the inventory items in batches
				if((rnum > 0) && (rnum % batch_size == 0)) {
					Map mTempInnerItemUnProcessMismatchSupplies = null;
					mTempInnerItemUnProcessMismatchSupplies=processMismatchSupplies(newCtx, mItemMismatchSupplyMap, mapSuppliesOrigValBeforeAddlnConsolidation, eRootElem);
					if(mTempInnerItemUnProcessMismatchSupplies != null )
						mInnerItemUnProcessMismatchSupplies.putAll(mTempInnerItemUnProcessMismatchSupplies);
					colMismatchedSupplyList = null;
					mItemMismatchSupplyMap = null;
					mItemMismatchSupplyMap = new HashMap();
				}

			}
			if(mItemMismatchSupplyMap.size() > 0){
				Map mTempInnerItemUnProcessMismatchSupplies = null;
				mTempInnerItemUnProcessMismatchSupplies = processMismatchSupplies(newCtx, mItemMismatchSupplyMap, mapSuppliesOrigValBeforeAddlnConsolidation, eRootElem);
				if(mTempInnerItemUnProcessMismatchSupplies != null )
					mInnerItemUnProcessMismatchSupplies.putAll(mTempInnerItemUnProcessMismatchSupplies);
				mItemMismatchSupplyMap = null;
				mItemMismatchSupplyMap = new HashMap();
			}
			rs.close();
			// The commit covers work done through newCtx, including events raised in
			// processMismatchSupplies when differences are not applied.
			newCtx.commit();
		} catch (Exception ex) {
			try {
				newCtx.rollback();
			} catch (Exception e) {
				throw new YFCException(e);
			}
			throw new YFCException(ex);

		} finally {
			cat.endTimer("executeQueryAddMismatchToList");
			YFSDBHome.closeStatement(stmt);
			try {
				if(newCtx!=oEnv){
					newCtx.close();
					if(cat.isDebugEnabled())
						cat.debug("Closed the new Environment");
				}
			} catch (Exception e) {
				throw new YFCException(e);  
			}
		}

	}

	/**
	 * Finds temp rows of this group that have no stored supply at the node and handles them like
	 * any mismatch. No original-value map is passed, so the PublishedTime check uses each row's
	 * own Modifyts.
	 */
	private void getSuppliesInSupplyTempButNotInSupply(YFSContext oEnv, String sShipNode, String sYantraMsgGrpID, Map mInnerItemUnProcessMismatchSupplies, YFCElement eRootElem) {
		PLTQueryBuilder sbSQL = getSuppliesInSupplyTempButNotInSupplySql( oEnv,  sShipNode,  sYantraMsgGrpID, eRootElem);
		executeQueryAddMismatchedSuppliesToList(oEnv, sbSQL, (YFCEntityDBHome)YFS_Inventory_Supply_TempDBHome.getInstance(), mInnerItemUnProcessMismatchSupplies, null,eRootElem);
	}

	private PLTQueryBuilder getSuppliesInSupplyTempButNotInSupplySql(YFSContext oEnv, String sShipNode, String sYantraMsgGrpID, YFCElement eRootElem) {
		PLTQueryBuilder sbSQL = new PLTQueryBuilder(false);

		// With nothing stored, ACTUAL is 0 and DIFF equals the temp quantity. Example: temp 5
		// gives DIFF 5, ACTUAL 0 and EXPECTED 5.
		sbSQL.append( "SELECT  " + YFSEntityDBHome.YANTRA_IDENTIFIER + " YFS_INVENTORY_SUPPLY_TEMP.QUANTITY AS DIFF_QUANTITY, 0 AS ACTUAL_QUANTITY, YFS_INVENTORY_SUPPLY_TEMP.QUANTITY AS EXPECTED_QUANTITY, YFS_INVENTORY_SUPPLY_TEMP.*");
		
		sbSQL.append( " FROM YFS_INVENTORY_SUPPLY_TEMP YFS_INVENTORY_SUPPLY_TEMP");
		sbSQL.append(" WHERE NOT EXISTS");
		sbSQL.appendOpenParenthesis().append(" SELECT 1 FROM YFS_INVENTORY_SUPPLY YFS_INVENTORY_SUPPLY");
		sbSQL.appendQueryBuilder(InventoryMismatchWhereJoin);
		sbSQL.appendAND().append("YFS_INVENTORY_SUPPLY.").appendString("SHIPNODE_KEY", "=", sShipNode).appendCloseParenthesis();

		sbSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendString("SHIPNODE_KEY", "=", sShipNode);

		if (!YFCCommon.equals(eRootElem.getAttribute("SynchNonOnHandInventory"),"Y")) {
			if (!ColonyUtil.isEnabled()) {
				sbSQL.append(" AND YFS_INVENTORY_SUPPLY_TEMP.SUPPLY_TYPE IN ( SELECT STYPE.SUPPLY_TYPE FROM YFS_INVENTORY_SUPPLY_TYPE STYPE WHERE STYPE.ONHAND_SUPPLY='Y' )");
			} else {
				createSypplyTypeInClause(oEnv, "YFS_INVENTORY_SUPPLY_TEMP.SUPPLY_TYPE", sbSQL);
			}
		}
		sbSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendString("YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID);
		if (!supplyTypesList.isEmpty()) {
			sbSQL.appendAND().appendStringForIN("YFS_INVENTORY_SUPPLY_TEMP.SUPPLY_TYPE", 
					(supplyTypesList.toArray( new String[supplyTypesList.size()] )));
		}
		return sbSQL;
	}


	/**
	 * Finds stored supply at the node with no temp row in this group and handles it as a mismatch
	 * down to zero; it is called only for complete syncs.
	 */
	private void getSuppliesInSupplyButNotInSupplyTemp(YFSContext oEnv, String sShipNode, String sYantraMsgGrpID, Map mInnerItemUnProcessMismatchSupplies, 
			Map<String, Map<String, Object>> mapSuppliesOrigValBeforeAddlnConsolidation,YFCElement eRootElem) {
		PLTQueryBuilder sbSQL = getSuppliesInSupplyButNotInSupplyTempSql( oEnv,  sShipNode,  sYantraMsgGrpID, eRootElem);
		// The connection is taken from the supply table's DB home, since this query reads mainly
		// YFS_INVENTORY_SUPPLY.
		executeQueryAddMismatchedSuppliesToList(oEnv, sbSQL, (YFCEntityDBHome)YFS_Inventory_SupplyDBHome.getInstance(), mInnerItemUnProcessMismatchSupplies,mapSuppliesOrigValBeforeAddlnConsolidation,eRootElem);
	}

	private PLTQueryBuilder getSuppliesInSupplyButNotInSupplyTempSql(YFSContext oEnv, String sShipNode, String sYantraMsgGrpID, YFCElement eRootElem) {

		PLTQueryBuilder sbSQL = new PLTQueryBuilder(false);

		// DIFF is minus the stored quantity. Example: a stored 8 with no temp row gives DIFF -8,
		// ACTUAL 8 and EXPECTED 0, so applying it brings the supply to zero.
		sbSQL.append( "SELECT  " + YFSEntityDBHome.YANTRA_IDENTIFIER + " -1 * YFS_INVENTORY_SUPPLY.QUANTITY AS DIFF_QUANTITY, YFS_INVENTORY_SUPPLY.QUANTITY AS ACTUAL_QUANTITY, 0 AS EXPECTED_QUANTITY, YFS_INVENTORY_SUPPLY.*");
		
		sbSQL.append( " FROM YFS_INVENTORY_SUPPLY YFS_INVENTORY_SUPPLY");
		sbSQL.append(" WHERE NOT EXISTS");
		sbSQL.appendOpenParenthesis().append(" SELECT 1 FROM YFS_INVENTORY_SUPPLY_TEMP YFS_INVENTORY_SUPPLY_TEMP");
		sbSQL.appendQueryBuilder(InventoryMismatchWhereJoin);
		sbSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendString("SHIPNODE_KEY", "=", sShipNode);
		sbSQL.appendAND().append("YFS_INVENTORY_SUPPLY_TEMP.").appendString("YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID).appendCloseParenthesis();

		sbSQL.appendAND().append("YFS_INVENTORY_SUPPLY.").appendString("SHIPNODE_KEY", "=", sShipNode);

		if (!YFCCommon.equals(eRootElem.getAttribute("SynchNonOnHandInventory"),"Y")) {
			if (!ColonyUtil.isEnabled()) {
				sbSQL.append(" AND YFS_INVENTORY_SUPPLY.SUPPLY_TYPE IN ( SELECT STYPE.SUPPLY_TYPE FROM YFS_INVENTORY_SUPPLY_TYPE STYPE WHERE STYPE.ONHAND_SUPPLY='Y' )");
			} else {
				createSypplyTypeInClause(oEnv, "YFS_INVENTORY_SUPPLY.SUPPLY_TYPE", sbSQL);
			}
		}

		if (!supplyTypesList.isEmpty()) {
			sbSQL.appendAND().appendStringForIN("YFS_INVENTORY_SUPPLY.SUPPLY_TYPE", 
					(supplyTypesList.toArray( new String[supplyTypesList.size()] )));
		}
		return sbSQL;
	}



	/**
	 * Handles one batch of mismatches grouped by item key and returns the supplies not applied,
	 * keyed by inventory item, or null when there are none. With ApplyDifferences each item is
	 * adjusted in a context of its own and may raise ON_INV_MISMATCH. Otherwise items can raise
	 * ON_INV_MISMATCH and be packed into ON_INV_MISMATCH_LIST documents, and nothing is returned
	 * as unprocessed.
	 */
	private Map processMismatchSupplies(YFSContext oEnv, Map mItemMismatchSupplyMap, Map<String, Map<String, Object>> mapSuppliesOrigValBeforeAddlnConsolidation, YFCElement eRootElem) {

		Map mItemUnProcessMismatchSupplies = null;
		
		// With DoNotProcessMismatches=Y, nothing is adjusted or raised, and the collected supplies
		// are returned as unprocessed, keyed by inventory item.
		if(YFCCommon.equals(eRootElem.getAttribute("DoNotProcessMismatches"), "Y")) {
			mItemUnProcessMismatchSupplies = new HashMap();
			Iterator k = mItemMismatchSupplyMap.keySet().iterator();
			while(k.hasNext()){
				String sKey = (String)k.next();
				// Item keys become YFS_Inventory_Item objects from the INV transaction cache,
				// because the callers' maps and the response are keyed by item objects.
				YFS_Inventory_Item oKeyItem = ((INVTransactionCache)oEnv.getTransactionCache("INV")).getInventoryItem(oEnv, sKey);
				mItemUnProcessMismatchSupplies.put(oKeyItem, mItemMismatchSupplyMap.get(sKey));
			}
			return mItemUnProcessMismatchSupplies;
		}

		boolean bApplyDiff = eRootElem.getBooleanAttribute("ApplyDifferences");
		String sReasonCode = eRootElem.getAttribute("ReasonCode");
		String sReasonText = eRootElem.getAttribute("ReasonText");
		
		// A void ReasonCode or ReasonText defaults to Inventory_Mismatch for both the adjustments
		// and the list events.
		if(YFCCommon.isVoid(sReasonCode))
			sReasonCode = "Inventory_Mismatch";
		if(YFCCommon.isVoid(sReasonText))
			sReasonText = "Inventory_Mismatch";
		
		YFSEventManager oEventManager = new YFSEventManager();
		boolean bRaiseMismatchEvent = INVInventoryConfigHolder.getInstance(oEnv).isRaiseEventReqd(oEnv, "INVENTORY_CHANGE", "ON_INV_MISMATCH");
		boolean bRaiseMismatchListEvent = INVInventoryConfigHolder.getInstance(oEnv).isRaiseEventReqd(oEnv, "INVENTORY_CHANGE", "ON_INV_MISMATCH_LIST");
		
		// Templates are fetched only for enabled events; getEventTemplate throws YFS10379 when an
		// enabled event has no template.
		YFCElement eMismatchTemplate =  bRaiseMismatchEvent ? getEventTemplate(oEnv, "INVENTORY_CHANGE", "ON_INV_MISMATCH") : null;
		YFCElement eMismatchListTemplate =  bRaiseMismatchListEvent ? getEventTemplate(oEnv, "INVENTORY_CHANGE", "ON_INV_MISMATCH_LIST") : null;
		
		Set colInvItemKey = mItemMismatchSupplyMap.keySet();
		
		int invMismatchListEventBatchCounter = 0;
		// A root is created in advance for the first list event; after each raise it is set to
		// null and recreated only when the next item with mismatches arrives.
		YFCElement adjustInventoryRoot = YFCDocument.createDocument("Items").getDocumentElement();
		Iterator i = colInvItemKey.iterator();
		while(i.hasNext()){
			String sInvItemKey = (String)i.next();
			List colMismatchSupplyList = (List)mItemMismatchSupplyMap.get(sInvItemKey);
			YFS_Inventory_Item oInvItem = ((INVTransactionCache)oEnv.getTransactionCache("INV")).getInventoryItem(oEnv, sInvItemKey);
			
			List colUnprocessedSupplyList = null;
			// When differences are applied, the per-item path raises ON_INV_MISMATCH itself, and
			// no ON_INV_MISMATCH_LIST document is built.
			if(bApplyDiff){
				colUnprocessedSupplyList = processMismatchSuppliesForItem(oEnv, oInvItem, colMismatchSupplyList,
						sReasonCode, sReasonText, bRaiseMismatchEvent,  eRootElem, oEventManager, eMismatchTemplate, mapSuppliesOrigValBeforeAddlnConsolidation);
				
			} else {
				if(bRaiseMismatchEvent && colMismatchSupplyList.size() > 0)
					raiseOnInvMismatchEvents(oEnv, eRootElem, oInvItem, colMismatchSupplyList, oEventManager, eMismatchTemplate);
				
				// The counter counts items, not supplies. Example with a size of 1000 and 2500
				// items that have mismatches: events are raised after items 1000 and 2000, and the
				// last 500 go out when the iterator has no next item.
				if(bRaiseMismatchListEvent ){
					int size = ON_INV_MISMATCH_EVENT_LIST_XML_SIZE;
					if(colMismatchSupplyList.size() > 0){
						if (adjustInventoryRoot == null) {
							adjustInventoryRoot = YFCDocument.createDocument("Items").getDocumentElement();
						}
						populateItemElement(oEnv, adjustInventoryRoot, oInvItem, colMismatchSupplyList, eMismatchListTemplate, eRootElem, sReasonCode,sReasonText);
						invMismatchListEventBatchCounter++;
					}
					if (invMismatchListEventBatchCounter == size || !i.hasNext()) {
						if(adjustInventoryRoot != null) {
							// Only a non-null root is raised, so no empty list event is sent when
							// the flush point is reached after a raise with no new items.
							oEventManager.raiseEvent(oEnv, new HashMap(),adjustInventoryRoot.getOwnerDocument(),
									"INVENTORY_CHANGE", "ON_INV_MISMATCH_LIST", null);
							adjustInventoryRoot = null;
							invMismatchListEventBatchCounter = 0;
						} 
					} 
				}
			}
			// Only the apply-difference path can return unprocessed supplies, so in every other
			// mode this map stays null unless DoNotProcessMismatches returned earlier.
			if(colUnprocessedSupplyList != null){
				if(mItemUnProcessMismatchSupplies == null)
					mItemUnProcessMismatchSupplies = new HashMap();
				mItemUnProcessMismatchSupplies.put(oInvItem, colUnprocessedSupplyList);
			}
		}
		return mItemUnProcessMismatchSupplies; 
	}
	/**
	 * Adds one Item element per mismatched supply, not per inventory item, to the list event
	 * document. Attributes are taken from the template's Item child when it names any, otherwise
	 * all are written. Quantity is the difference and AdjustmentType is fixed to ADJUSTMENT, and
	 * the supply's tag is appended when present.
	 */
	private void populateItemElement(YFSContext oEnv, YFCElement adjustInventoryRoot, YFS_Inventory_Item oInvItem, List colMismatchSupplyList,
			YFCElement eMismatchListTemplate, YFCElement eRootElem, String sReasonCode, String sReasonText) {
		
		boolean includeAll = false;
		YFCElement eMismatchItemTemplate = eMismatchListTemplate == null ? null : eMismatchListTemplate.getChildElement("Item");
		YFCElement eMismatchItemTagTemplate = eMismatchItemTemplate == null ? null : eMismatchItemTemplate.getChildElement("Tag");
		Map amap = eMismatchItemTemplate == null ? null : eMismatchItemTemplate.getAttributes();
		if(amap == null || amap.size() == 0){
			includeAll = true;
		}
		
		Iterator i = colMismatchSupplyList.iterator();
		while(i.hasNext()){
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)i.next();
			YFCElement itemElement = adjustInventoryRoot.createChild("Item");
			if(includeAll || eMismatchItemTemplate.hasAttribute("AdjustmentType")){
				itemElement.setAttribute("AdjustmentType", "ADJUSTMENT");
			}
			if(includeAll || eMismatchItemTemplate.hasAttribute("ItemID")){
				itemElement.setAttribute("ItemID", oInvItem.getItem_Id());
			}
			if(includeAll || eMismatchItemTemplate.hasAttribute("OrganizationCode")){
				itemElement.setAttribute("OrganizationCode", oInvItem.getOrganization_Code());
			}
			if(includeAll || eMismatchItemTemplate.hasAttribute("ProductClass")){
				itemElement.setAttribute("ProductClass", oInvItem.getProduct_Class());
			} 
			if(includeAll || eMismatchItemTemplate.hasAttribute("Quantity")){
				itemElement.setAttribute("Quantity", oSupply.getDiffQty());
			}
			if(includeAll || eMismatchItemTemplate.hasAttribute("ReasonCode")){
				itemElement.setAttribute("ReasonCode", sReasonCode);
			}
			if(includeAll || eMismatchItemTemplate.hasAttribute("ReasonText")){
				itemElement.setAttribute("ReasonText", sReasonText);
			}
			if(includeAll || eMismatchItemTemplate.hasAttribute("RemoveInventoryNodeControl")){
				itemElement.setAttribute("RemoveInventoryNodeControl", eRootElem.getAttribute("RemoveInventoryNodeControl"));
			}
			if(includeAll || eMismatchItemTemplate.hasAttribute("Segment")){
				itemElement.setAttribute("Segment", oSupply.getSegment());
			}
			if(includeAll || eMismatchItemTemplate.hasAttribute("SegmentType")){
				itemElement.setAttribute("SegmentType", oSupply.getSegment_Type());
			}
			if(includeAll || eMismatchItemTemplate.hasAttribute("ShipByDate")){
				itemElement.setAttribute("ShipByDate", oSupply.getShip_By_Date());
			} 
			if(includeAll || eMismatchItemTemplate.hasAttribute("ShipNode")){
				itemElement.setAttribute("ShipNode", oSupply.getShipnode_Key());
			}
			if(includeAll || eMismatchItemTemplate.hasAttribute("SupplyType")){
				// A void supply type is published as ONHAND, the same default
				// processMismatchSuppliesForItem uses when adjusting.
				itemElement.setAttribute("SupplyType", YFCUtils.isVoid(oSupply.getSupply_Type())?"ONHAND" : oSupply.getSupply_Type());
			}
			if(includeAll || eMismatchItemTemplate.hasAttribute("UnitOfMeasure")){
				itemElement.setAttribute("UnitOfMeasure", oInvItem.getUom());
			}
			if(oSupply.getTag() != null) {
				YFCElement tagElement = oSupply.getTag().getXML(adjustInventoryRoot.getOwnerDocument(), eMismatchItemTagTemplate, "Tag");
				itemElement.appendChild(tagElement);
			}
		}
	}

	/**
	 * Applies one item's mismatches in a context of its own. Supplies changed after PublishedTime
	 * are set aside as unprocessed. Each remaining supply is posted through adjustInventory as an
	 * ADJUSTMENT by its difference, then the mismatch event is raised and everything is committed
	 * together. Any exception rolls back the whole item and returns all of its supplies as
	 * unprocessed.
	 */
	private List processMismatchSuppliesForItem(YFSContext oEnv, YFS_Inventory_Item oInvItem, List colMismatchSupplyList,
			String sReasonCode, String sReasonText, 
			boolean bRaiseMismatchEvent, YFCElement eRootElem,
			YFSEventManager oEventManager,  YFCElement eMismatchTemplate, Map<String, Map<String, Object>> mapSuppliesOrigValBeforeAddlnConsolidation) {

		List colUnprocessedSupplyList = null;
		YFSContext newCtx = null;
		String classMethodName = "INVManageInventoryMismatch.processMismatchSuppliesForItem";
		Object[] pair = null;
		try {
			
			pair = YSCMultiSchemaHelper.ConnectionHelper.getNewContext(oEnv, classMethodName);
			newCtx = (YFSContext)pair[0];


			Iterator i = colMismatchSupplyList.iterator();
			while(i.hasNext()){
				cat.beginTimer("processMismatchSupplie");
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)i.next();

				if(!YFCCommon.isVoid(eRootElem.getAttribute("PublishedTime"))){
					YTimestamp tSnapShotTime = eRootElem.getYTimestampAttribute("PublishedTime");

					YTimestamp oModifyts = oSupply.getModifyts();

					// The Modifyts saved before consolidation takes precedence, so a supply
					// touched only by the consolidation step is still judged by its earlier change
					// time.
					if(mapSuppliesOrigValBeforeAddlnConsolidation != null && mapSuppliesOrigValBeforeAddlnConsolidation.containsKey(oSupply.getInventory_Supply_Key())){
						oModifyts = (YTimestamp) mapSuppliesOrigValBeforeAddlnConsolidation.get(oSupply.getInventory_Supply_Key()).get("Modifyts");
					}
					// supplies modified after the snapshot are left unprocessed
					if (YFCDateUtils.GT(oModifyts, tSnapShotTime, true)) {
						if(colUnprocessedSupplyList == null)
							colUnprocessedSupplyList = new ArrayList();
						colUnprocessedSupplyList.add(oSupply);
						continue;
					}
				}
				// Rebinding the supply to newCtx makes its later database work part of this item's
				// transaction.
				oSupply.setDBContext(newCtx);

				YFS_INVENTORY_UPDATE_STRUCT stUpd = new YFS_INVENTORY_UPDATE_STRUCT();
				stUpd.sShipNode = oSupply.getShipnode_Key();
				// The main struct is built for the supply's node, segment and ship-by date, with
				// the item's organization used as the organization arguments.
				stUpd.oInv = INVFactory.getInstance().getAvailabilityManager(newCtx, oInvItem.getOrganization_Code()).
				getInvMainStruct(newCtx, oInvItem.getItem_Id(),oInvItem.getUom(),oInvItem.getProduct_Class(), oSupply.getSegment(),
						oSupply.getSegment_Type(), oSupply.getShipnode_Key(),  oSupply.getShip_By_Date(), oInvItem.getOrganization_Code(), null, oInvItem.getOrganization_Code(),
				null);

				stUpd.oInv.sInventoryItemKey = oInvItem.getInventory_Item_Key();

				// Set bAlwaysLocks in oInv.
				stUpd.oInv.bAlwaysLocks = true;
				cat.debug("oInv.bAlwaysLocks = true");

				stUpd.sAdjustmentType = "ADJUSTMENT";
				// The quantity is the signed difference. Example: DIFF 3 adds 3 and DIFF -8
				// removes 8, rather than setting the expected total.
				stUpd.dQuantity = oSupply.getDiffQty(); 

				if(YFCUtils.isVoid(oSupply.getSupply_Type()))
					oSupply.setSupply_Type("ONHAND");

				stUpd.oPassedToSupply = oSupply;
				// The passed supply's quantity is overwritten with the difference, so the object
				// handed to adjustInventory carries the delta, not the stored or expected total.
				stUpd.oPassedToSupply.setQuantity(stUpd.dQuantity);
				stUpd.oPassedToTagInfo = oSupply.getTag();
				stUpd.sReasonCode = sReasonCode;
				stUpd.sReasonText = sReasonText;

				// The update runs in newCtx, so the commit or rollback at the end of this method
				// covers it.
				INVFactory.getInstance().getInventoryUpdate(oEnv,oInvItem.getOrganization_Code()).adjustInventory(newCtx, stUpd);

				// The tag is reloaded after the adjustment when the supply has a tag key, so the
				// event built below carries the tag as it stands after the update.
				if(!YFCCommon.isVoid(oSupply.getInventory_Tag_Key()))
					oSupply.reloadTag();	
				cat.endTimer("processMismatchSupplie");
			}
			// The event is raised inside the same context before the commit, so a failure while
			// raising it rolls back this item's adjustments and reports them as unprocessed.
			if(bRaiseMismatchEvent && colMismatchSupplyList.size() > 0)
				raiseOnInvMismatchEvents(newCtx, eRootElem, oInvItem, colMismatchSupplyList, oEventManager, eMismatchTemplate);
			newCtx.commit();
		} catch(Exception ex) {
			if(colUnprocessedSupplyList == null)
				colUnprocessedSupplyList = new ArrayList();
			// The rollback undoes every adjustment of the item, so the complete input list is
			// added as unprocessed, not only the supply that failed.
			colUnprocessedSupplyList.addAll(colMismatchSupplyList);
			try {
				newCtx.rollback();
			} catch (Exception e) {
				throw new YFCException(e);
			}
		} finally {
			YSCMultiSchemaHelper.ConnectionHelper.removePartitionFromContext(pair, classMethodName);
			try {
				if(newCtx!=oEnv){
					newCtx.close();
					if(cat.isDebugEnabled())
						cat.debug("Closed the new Environment");
				}
			} catch (Exception e) {
				throw new YFCException(e);
			}
		}		
		
		return colUnprocessedSupplyList;		
	}

	/**
	 * Marks the supply's item at its node as having an incorrect inventory picture. It fetches the
	 * ON_HOLD node control, sets the picture-correct flag to false with the till date from
	 * getInvPicIncorrectTillDate, and saves it through the manager. The inventory item is taken
	 * from the supply or, when void, from the INV transaction cache.
	 */
	private void insertInventoryNodeControl(YFSContext oEnv, YFS_Inventory_Supply oSupply) {
		YFS_Inventory_Item oInvItem = oSupply.getInventory_Item();
		if(YFCObject.isVoid(oInvItem)){
			oInvItem = ((INVTransactionCache)oEnv.getTransactionCache("INV")).getInventoryItem(oEnv, oSupply.getInventory_Item_Key());
		}
		INVInventoryNodeControlManager oInvNodeCtrlMrg = INVFactory.getInstance().getInventoryNodeControlManager();
		YFS_Inventory_Node_Control oInvNodeCtrl = oInvNodeCtrlMrg.getInventoryNodeControl(oEnv,oInvItem.getOrganization_Code(),
				oSupply.getShipnode_Key(), oInvItem.getItem_Id(), oInvItem.getUom(), oInvItem.getProduct_Class(), "ON_HOLD");

		
		oInvNodeCtrl.setInventoryPictureCorrect(false);
		oInvNodeCtrl.setInv_Picture_Incorrect_Till_Date(getInvPicIncorrectTillDate(oEnv,oInvItem.getOrganization_Code()));
		oInvNodeCtrlMrg.manageInventoryNodeControl(oEnv, oInvNodeCtrl);
	}

	/**
	 * Fetches the event template for the transaction and event, and raises YFS10379 carrying both
	 * IDs when none is configured.
	 */
	private static YFCElement getEventTemplate(YFSContext oEnv, String sTranID, String sEventID) {
		YFCDocument templateDoc = YCPTemplateManager.getInstance().getEventTemplate(oEnv, sTranID, sEventID, new HashMap());

		if (templateDoc == null) {
			YFCException ex = new YFCException("YFS10379");
			ex.setAttribute("TransactionId", sTranID);
			ex.setAttribute("EventId", sEventID);
			throw ex;
		}

		YFCElement eTemplate = templateDoc.getDocumentElement(); 
		return eTemplate;
	}

	/**
	 * Raises one ON_INV_MISMATCH event per inventory item, carrying every supply in the list with
	 * its actual, expected and changed quantities. When node controls are being removed without
	 * applying differences, an ON_HOLD control marked incorrect is also put in place for each
	 * supply.
	 */
	private void raiseOnInvMismatchEvents(YFSContext oEnv, YFCElement eRootElem, YFS_Inventory_Item oInvItem, List colMismatchSupplyList, 
			YFSEventManager oEventManager, YFCElement eTemplateElem) {
		cat.beginTimer("raiseOnInvMismatchEvents");

		// create out doc
		YFCElement eOutRootElem = getPublishRootElem(oEnv,eRootElem, oInvItem, eTemplateElem, "Item");
		YFCElement eSuppliesTemplateElem = eTemplateElem != null ? eTemplateElem.getChildElement("Supplies") : null;
		YFCElement eSupplyTemplateElem = eSuppliesTemplateElem != null ? eSuppliesTemplateElem.getChildElement("Supply") : null;

		YFCElement eOutSuppliesElem = eOutRootElem.createChild("Supplies");

		if(eRootElem.getBooleanAttribute("RemoveInventoryNodeControl")) {
			eOutRootElem.setAttribute("RemoveInventoryNodeControl", eRootElem.getAttribute("RemoveInventoryNodeControl"));
		}
		Iterator i = colMismatchSupplyList.iterator();
		while(i.hasNext()){
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)i.next();

			// deleteControlAndInsertActivity has already cleared the node controls at this point
			// in a sync. Without applying differences, this puts an ON_HOLD control back only for
			// the items found to mismatch.
			if(eRootElem.getBooleanAttribute("RemoveInventoryNodeControl") 
					&& !eRootElem.getBooleanAttribute("ApplyDifferences"))
				insertInventoryNodeControl(oEnv,oSupply);

			YFCElement eOutSupplyElem = getSupplyXML(oEnv, oSupply, eOutRootElem.getOwnerDocument(), eSupplyTemplateElem, "Supply");
			eOutSuppliesElem.appendChild(eOutSupplyElem);
		}
		oEventManager.raiseEvent(oEnv, new HashMap(),
				YCPUtils.getNewDocumentFor(eOutRootElem),
				"INVENTORY_CHANGE", "ON_INV_MISMATCH", null);
		cat.endTimer("raiseOnInvMismatchEvents");
	}

	/**
	 * Creates a new document whose root copies the message-level attributes and, when an inventory
	 * item is given, its organization, item ID, UOM and product class. A null or attribute-less
	 * template means every attribute is written; otherwise only the attributes the template names
	 * are written.
	 */
	private YFCElement getPublishRootElem(YFSContext oEnv, YFCElement eRootElem, YFS_Inventory_Item oInvItem, YFCElement eTemplateElem, String sRootElemName) {
		YFCDocument oPublishDoc = YFCDocument.createDocument(sRootElemName);
		YFCElement eOutRootElem = oPublishDoc.getDocumentElement();
		
		boolean includeAll = false;
		Map amap = eTemplateElem == null ? null : eTemplateElem.getAttributes();
		if(amap == null || amap.size() == 0){
			includeAll = true;
		}
		if(includeAll || eTemplateElem.hasAttribute("YantraMessageGroupID")){
			eOutRootElem.setAttribute("YantraMessageGroupID", eRootElem.getAttribute("YantraMessageGroupID"));
		}
		if(includeAll || eTemplateElem.hasAttribute("ShipNode")){
			eOutRootElem.setAttribute("ShipNode", eRootElem.getAttribute("ShipNode"));
		}
		if(includeAll || eTemplateElem.hasAttribute("ApplyDifferences")){
			eOutRootElem.setAttribute("ApplyDifferences", eRootElem.getAttribute("ApplyDifferences"));
		}
		if(includeAll || eTemplateElem.hasAttribute("CompleteInventoryFlag")){
			eOutRootElem.setAttribute("CompleteInventoryFlag", eRootElem.getAttribute("CompleteInventoryFlag"));
		}
		if(includeAll || eTemplateElem.hasAttribute("ReasonCode")){
			eOutRootElem.setAttribute("ReasonCode", eRootElem.getAttribute("ReasonCode"));
		}
		if(includeAll || eTemplateElem.hasAttribute("ReasonText")){
			eOutRootElem.setAttribute("ReasonText", eRootElem.getAttribute("ReasonText"));
		}
		if(includeAll || eTemplateElem.hasAttribute("PublishedTime")){
			eOutRootElem.setAttribute("PublishedTime", eRootElem.getAttribute("PublishedTime"));
		}
		if(oInvItem != null) {
			if(includeAll || eTemplateElem.hasAttribute("InventoryOrganizationCode")){
				eOutRootElem.setAttribute("InventoryOrganizationCode", oInvItem.getOrganization_Code());
			}
			if(includeAll || eTemplateElem.hasAttribute("ItemID")){
				eOutRootElem.setAttribute("ItemID", oInvItem.getItem_Id());
			}
			if(includeAll || eTemplateElem.hasAttribute("UnitOfMeasure")){
				eOutRootElem.setAttribute("UnitOfMeasure", oInvItem.getUom());
			}
			if(includeAll || eTemplateElem.hasAttribute("ProductClass")){
				eOutRootElem.setAttribute("ProductClass", oInvItem.getProduct_Class());
			}
		}
		return eOutRootElem;
	}

	/**
	 * Builds the response or success-event root and, when there is no template or the template has
	 * UnprocessedItems, lists each inventory item of the map with its supplies. A null map or a
	 * template without UnprocessedItems gives only the root attributes.
	 */
	private YFCElement getSyncLoadedInventoryXML(YFSContext oEnv, YFCElement eRootElem, Map mItemUnProcessMismatchSupplies, YFCElement eTemplateElem) {
		YFCElement eOutRootElem = getPublishRootElem(oEnv,eRootElem, null, eTemplateElem, "Inventory");
		YFCElement eUnprocessedItemsTemplateElem = eTemplateElem != null ? eTemplateElem.getChildElement("UnprocessedItems") : null;
		YFCElement eOutUnprocessedItemsElem = null;

		if(eTemplateElem == null || eUnprocessedItemsTemplateElem != null){
			eOutUnprocessedItemsElem = eOutRootElem.createChild("UnprocessedItems");
		}
		if(mItemUnProcessMismatchSupplies != null && eOutUnprocessedItemsElem != null){
			YFCElement eItemTemplateElem = eUnprocessedItemsTemplateElem != null ? eUnprocessedItemsTemplateElem.getChildElement("InventoryItem") : null;
			YFCElement eSuppliesTemplateElem = eItemTemplateElem != null ? eItemTemplateElem.getChildElement("Supplies") : null;
			YFCElement eSupplyTemplateElem = eSuppliesTemplateElem != null ? eSuppliesTemplateElem.getChildElement("Supply") : null;
			
			Set colInvItems = mItemUnProcessMismatchSupplies.keySet();
			Iterator i = colInvItems.iterator();
			while(i.hasNext()){
				YFS_Inventory_Item oInvItem = (YFS_Inventory_Item)i.next();
				YFCElement eItemElem = oInvItem.getXML(eOutRootElem.getOwnerDocument(), eItemTemplateElem);
				eOutUnprocessedItemsElem.appendChild(eItemElem);
				YFCElement eOutSuppliesElem = eItemElem.createChild("Supplies");
				
				List colUnprocessedSuppliesList = (List) mItemUnProcessMismatchSupplies.get(oInvItem);
				Iterator j = colUnprocessedSuppliesList.iterator();
				while(j.hasNext()){
					YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)j.next();
					YFCElement eSupplyElem = getSupplyXML(oEnv, oSupply, eOutRootElem.getOwnerDocument(), eSupplyTemplateElem, "Supply");
					eOutSuppliesElem.appendChild(eSupplyElem);
				}
			}
		}
		return eOutRootElem;
	}

	/**
	 * Serializes a supply through its own getXML, then adds ActualQuantity, ExpectedQuantity and
	 * ChangedQuantity (the difference). These come from values set on the supply rather than
	 * columns, so they are written here under the same template rule.
	 */
	private YFCElement getSupplyXML(YFSContext oEnv, YFS_Inventory_Supply oSupply, YFCDocument doc, YFCElement template, String elementName) {
		YFCElement root = oSupply.getXML(doc, template, elementName);
		boolean includeAll = false;
		Map amap = template == null ? null : template.getAttributes();
		if(amap == null || amap.size() == 0){
			includeAll = true;
		}
		if(includeAll || template.hasAttribute("ActualQuantity")){
			root.setAttribute("ActualQuantity", oSupply.getActualQty());
		}
		if(includeAll || template.hasAttribute("ExpectedQuantity")){
			root.setAttribute("ExpectedQuantity", oSupply.getExpectedQty());
		}
		if(includeAll || template.hasAttribute("ChangedQuantity")){
			root.setAttribute("ChangedQuantity", oSupply.getDiffQty());
		}
		return root;
	}


	private void resetInvStructList(List<YFS_INVENTORY_MAIN_STRUCT> colInv) {

		colInv = new ArrayList<YFS_INVENTORY_MAIN_STRUCT>();

	}

	/**
	 * Multi-record variant of the quantity check. SUMM totals stored supply at the node per
	 * combination of the thirteen join columns, and each temp row of the group is compared with
	 * that total. SUMM.* holds only the grouped columns and the total, with no supply key, which
	 * is why each row's key is looked up separately.
	 */
	private PLTQueryBuilder getSuppliesWithDiffQtySqlForMultiRec(YFSContext oEnv,
			String sShipNode, String sYantraMsgGrpID, YFCElement eRootElem) {
		
		PLTQueryBuilder sbSQL = new PLTQueryBuilder(false);
		sbSQL.append(" SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " TMP.QUANTITY - SUMM.ACTUAL_QUANTITY AS DIFF_QUANTITY, TMP.QUANTITY AS EXPECTED_QUANTITY, SUMM.ACTUAL_QUANTITY, SUMM.* ");
		sbSQL.append(" FROM YFS_INVENTORY_SUPPLY_TEMP TMP ");
		sbSQL.append(" INNER JOIN ( ");
		sbSQL.append("  SELECT SUM(QUANTITY) AS ACTUAL_QUANTITY, YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY, YFS_INVENTORY_SUPPLY.INVENTORY_TAG_KEY, YFS_INVENTORY_SUPPLY.TAG_NUMBER, YFS_INVENTORY_SUPPLY.SUPPLY_TYPE, YFS_INVENTORY_SUPPLY.SHIPNODE_KEY," +
		"YFS_INVENTORY_SUPPLY.SEGMENT, YFS_INVENTORY_SUPPLY.SEGMENT_TYPE, YFS_INVENTORY_SUPPLY.ETA, YFS_INVENTORY_SUPPLY.SHIP_BY_DATE, YFS_INVENTORY_SUPPLY.SUPPLY_REFERENCE_TYPE, YFS_INVENTORY_SUPPLY.SUPPLY_REFERENCE, YFS_INVENTORY_SUPPLY.SUPPLY_LINE_REFERENCE, YFS_INVENTORY_SUPPLY.AVAILABILITY_TYPE ");
		sbSQL.append("  FROM YFS_INVENTORY_SUPPLY ");
		sbSQL.append("  WHERE ").appendString(" YFS_INVENTORY_SUPPLY.SHIPNODE_KEY", "=", sShipNode);
		// The on-hand filter is applied inside the aggregate, so non-on-hand supply is excluded
		// from the totals unless SynchNonOnHandInventory is Y.
		if (!YFCCommon.equals(eRootElem.getAttribute("SynchNonOnHandInventory"),"Y")) {
			if (!ColonyUtil.isEnabled()) {
				sbSQL.append(" AND YFS_INVENTORY_SUPPLY.SUPPLY_TYPE IN ( SELECT STYPE.SUPPLY_TYPE FROM YFS_INVENTORY_SUPPLY_TYPE STYPE WHERE STYPE.ONHAND_SUPPLY='Y' )");
			} else {
				createSypplyTypeInClause(oEnv, "YFS_INVENTORY_SUPPLY.SUPPLY_TYPE", sbSQL);
			}
		}
		sbSQL.append(" GROUP BY YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY, YFS_INVENTORY_SUPPLY.INVENTORY_TAG_KEY, YFS_INVENTORY_SUPPLY.TAG_NUMBER, YFS_INVENTORY_SUPPLY.SUPPLY_TYPE, YFS_INVENTORY_SUPPLY.SHIPNODE_KEY," +
		"YFS_INVENTORY_SUPPLY.SEGMENT, YFS_INVENTORY_SUPPLY.SEGMENT_TYPE, YFS_INVENTORY_SUPPLY.ETA, YFS_INVENTORY_SUPPLY.SHIP_BY_DATE, YFS_INVENTORY_SUPPLY.SUPPLY_REFERENCE_TYPE, YFS_INVENTORY_SUPPLY.SUPPLY_REFERENCE, YFS_INVENTORY_SUPPLY.SUPPLY_LINE_REFERENCE, YFS_INVENTORY_SUPPLY.AVAILABILITY_TYPE ) ");
		sbSQL.append(" SUMM ON TMP.INVENTORY_ITEM_KEY = SUMM.INVENTORY_ITEM_KEY ");
		sbSQL.append(" AND TMP.INVENTORY_TAG_KEY = SUMM.INVENTORY_TAG_KEY ");
		sbSQL.append(" AND SUMM.TAG_NUMBER = TMP.TAG_NUMBER ");
		sbSQL.append(" AND SUMM.SUPPLY_TYPE = TMP.SUPPLY_TYPE ");
		sbSQL.append(" AND SUMM.SHIPNODE_KEY = TMP.SHIPNODE_KEY ");
		sbSQL.append(" AND SUMM.SEGMENT = TMP.SEGMENT  AND SUMM.SEGMENT_TYPE = TMP.SEGMENT_TYPE ");
		sbSQL.append(" AND SUMM.ETA = TMP.ETA AND SUMM.SHIP_BY_DATE = TMP.SHIP_BY_DATE ");
		sbSQL.append(" AND SUMM.SUPPLY_REFERENCE_TYPE = TMP.SUPPLY_REFERENCE_TYPE AND SUMM.SUPPLY_REFERENCE = TMP.SUPPLY_REFERENCE AND SUMM.SUPPLY_LINE_REFERENCE = TMP.SUPPLY_LINE_REFERENCE ");
		sbSQL.append(" AND SUMM.AVAILABILITY_TYPE = TMP.AVAILABILITY_TYPE ");
		sbSQL.append(" WHERE TMP.QUANTITY <> SUMM.ACTUAL_QUANTITY ");
		sbSQL.append(" AND ").appendString("TMP.SHIPNODE_KEY", "=", sShipNode);
		sbSQL.append(" AND ").appendString("TMP.YANTRA_MESSAGE_GROUP_ID", "=", sYantraMsgGrpID);
		return sbSQL;
	}
	
	/**
	 * Finds the stored supply key for an aggregated row by selecting supply rows equal to its
	 * trimmed item, tag, type, node, segment and reference columns and returning the first key, or
	 * null when none match. ETA and SHIP_BY_DATE are not part of this filter, so any of several
	 * rows that differ only in those dates may supply the key.
	 */
	public String getSupplyKeyToUpdate(YFSContext oEnv, ResultSet rs)
	throws SQLException {
		String key = null;
		PLTQueryBuilder sSqlStmt = new PLTQueryBuilder(YFS_Inventory_SupplyDBHome.getInstance(),true);
		sSqlStmt.appendString(" INVENTORY_ITEM_KEY", "=", rs.getString("INVENTORY_ITEM_KEY").trim());
		sSqlStmt.appendAND().appendString(" INVENTORY_TAG_KEY", "=", rs.getString("INVENTORY_TAG_KEY").trim());
		sSqlStmt.appendAND().appendString(" TAG_NUMBER", "=", rs.getString("TAG_NUMBER").trim());
		sSqlStmt.appendAND().appendString(" SUPPLY_TYPE", "=", rs.getString("SUPPLY_TYPE").trim());
		sSqlStmt.appendAND().appendString(" SHIPNODE_KEY", "=", rs.getString("SHIPNODE_KEY").trim());
		
		sSqlStmt.appendAND().appendString(" SEGMENT", "=", rs.getString("SEGMENT").trim());
		sSqlStmt.appendAND().appendString(" SEGMENT_TYPE", "=", rs.getString("SEGMENT_TYPE").trim());
		
		sSqlStmt.appendAND().appendString(" SUPPLY_REFERENCE_TYPE", "=", rs.getString("SUPPLY_REFERENCE_TYPE").trim());
		sSqlStmt.appendAND().appendString(" SUPPLY_REFERENCE", "=", rs.getString("SUPPLY_REFERENCE").trim());
		
		sSqlStmt.appendAND().appendString(" SUPPLY_LINE_REFERENCE", "=", rs.getString("SUPPLY_LINE_REFERENCE").trim());
		sSqlStmt.appendAND().appendString(" AVAILABILITY_TYPE", "=", rs.getString("AVAILABILITY_TYPE").trim());
		
		PLTQueryBuilder sWhere = sSqlStmt;
		List<YFS_Inventory_Supply> supplyList = YFS_Inventory_SupplyDBHome.getInstance().listWithWhere(oEnv,sWhere, Integer.MAX_VALUE);
		Iterator iterator = supplyList.iterator();
		if (iterator.hasNext()) {
			YFS_Inventory_Supply oNewSuppply = (YFS_Inventory_Supply) iterator.next();
			key = oNewSuppply.getInventory_Supply_Key();
		}
		return key;
	}
	
	/**
	 * Same batching, merging and commit rules as executeQueryAddMismatchedSuppliesToList, for the
	 * aggregated query. Each row also gets its supply key through getSupplyKeyToUpdate, which
	 * costs one extra query per result row.
	 */
	private void executeQueryAddMismatchedSuppliesToListMultiRec(YFSContext oEnv, PLTQueryBuilder qBldr, YFCEntityDBHome entityDBHome, 
			Map mInnerItemUnProcessMismatchSupplies, Map<String, Map<String, Object>> mapSuppliesOrigValBeforeAddlnConsolidation,
			YFCElement eRootElem) {
		cat.beginTimer("executeQueryAddMismatchToList");
		YCPTransactionTimer.getInstance(oEnv);
	
		// get lists of mismatched supply from the queries
		Map mItemMismatchSupplyMap = new HashMap();
	
	
		Statement stmt = null;
		String sSQL = qBldr.getReadableWhereClause(true);
	
		int batch_size = _iMaxRecordsPerBatch;
		
		String classMethodName = "INVManageInventoryMismatch.executeQueryAddMismatchedSuppliesToList";
		YFSContext newCtx = null;
		Object[] pair = null;
		try{
		    pair = YSCMultiSchemaHelper.ConnectionHelper.getNewContext(oEnv, classMethodName);
			newCtx = (YFSContext)pair[0];
	
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(newCtx, entityDBHome).createStatement(); 
			cat.sqldebug("Executing: " + sSQL);
			cat.beginTimer("executeQuery");
			ResultSet rs = stmt.executeQuery(sSQL);
			cat.endTimer("executeQuery");
			int rnum = 0;
			// Collecting Supplies in a Map to process them eventually
			while(rs.next()){
				YFS_Inventory_Supply oMismatchedSuppply = YFS_Inventory_Supply.newInstance(newCtx);
				YFS_Inventory_SupplyDBHome.getInstance().getObjectFromRS(newCtx, rs, oMismatchedSuppply);
				
				// Without this lookup the supply would have no key, because the aggregated result
				// carries none; the key is what the original-value map in
				// processMismatchSuppliesForItem is searched by.
				oMismatchedSuppply.setInventory_Supply_Key(getSupplyKeyToUpdate(newCtx, rs));
	
				// copy the computed difference, actual and expected quantities onto the supply
				oMismatchedSuppply.setDiffQty(rs.getDouble("DIFF_QUANTITY"));
				oMismatchedSuppply.setActualQty(rs.getDouble("ACTUAL_QUANTITY"));
				oMismatchedSuppply.setExpectedQty(rs.getDouble("EXPECTED_QUANTITY"));
	
				List colMismatchedSupplyList = (List)mItemMismatchSupplyMap.get(oMismatchedSuppply.getInventory_Item_Key());
				if(colMismatchedSupplyList == null){
					colMismatchedSupplyList = new ArrayList();
					colMismatchedSupplyList.add(oMismatchedSuppply);
					mItemMismatchSupplyMap.put(oMismatchedSuppply.getInventory_Item_Key(), colMismatchedSupplyList);
				} else {
					colMismatchedSupplyList.add(oMismatchedSuppply);
				}
				rnum++;
				// process the inventory items in batches
				if((rnum > 0) && (rnum % batch_size == 0)) {
					Map mTempInnerItemUnProcessMismatchSupplies = null;
					mTempInnerItemUnProcessMismatchSupplies=processMismatchSupplies(newCtx, mItemMismatchSupplyMap, mapSuppliesOrigValBeforeAddlnConsolidation, eRootElem);
					if(mTempInnerItemUnProcessMismatchSupplies != null )
						mInnerItemUnProcessMismatchSupplies.putAll(mTempInnerItemUnProcessMismatchSupplies);
					colMismatchedSupplyList = null;
					mItemMismatchSupplyMap = null;
					mItemMismatchSupplyMap = new HashMap();
				}
	
			}
			if(mItemMismatchSupplyMap.size() > 0){
				Map mTempInnerItemUnProcessMismatchSupplies = null;
				mTempInnerItemUnProcessMismatchSupplies = processMismatchSupplies(newCtx, mItemMismatchSupplyMap, mapSuppliesOrigValBeforeAddlnConsolidation, eRootElem);
				if(mTempInnerItemUnProcessMismatchSupplies != null )
					mInnerItemUnProcessMismatchSupplies.putAll(mTempInnerItemUnProcessMismatchSupplies);
				mItemMismatchSupplyMap = null;
				mItemMismatchSupplyMap = new HashMap();
			}
			rs.close();
			newCtx.commit();
		} catch (Exception ex) {
			try {
				newCtx.rollback();
			} catch (Exception e) {
				throw new YFCException(e);
			}
			throw new YFCException(ex);
	
		} finally {
			cat.endTimer("executeQueryAddMismatchToList");
			YFSDBHome.closeStatement(stmt);
			try {
				if(newCtx!=oEnv){
					newCtx.close();
					if(cat.isDebugEnabled())
						cat.debug("Closed the new Environment");
				}
			} catch (Exception e) {
				throw new YFCException(e);  
			}
		}
	
	}

}
