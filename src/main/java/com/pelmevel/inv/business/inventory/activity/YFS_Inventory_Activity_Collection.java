package com.pelmevel.inv.business.inventory.activity;

import com.ibm.sterling.afc.cassandra.PLTCassandraUtil;
import com.pelmevel.inv.business.inventory.INVInventoryConfigHolder;
import com.pelmevel.inv.business.inventory.load.YFCEntityCollection;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ActivityDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_AlertsDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Activity;
import com.pelmevel.shared.dbi.YFS_Inventory_Alerts;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.SCIndexedEntityList;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @see com.pelmevel.shared.dbi.YFS_Inventory_Activity
 */

public class YFS_Inventory_Activity_Collection implements
		YFCEntityCollection<YFS_Inventory_Activity> {

	// Logger
	private static YFCLogCategory cat = YFCLogCategory.instance(YFS_Inventory_Activity_Collection.class);
	
	private YFSContext ctx;

	private ArrayList<YFS_Inventory_Activity> inputInvActivityBeanList = new ArrayList<YFS_Inventory_Activity>();
	
	// Used to map the YFS_Inventory_Activity already created within this transaction
	private Map<String,YFS_Inventory_Activity> mapOutputInvActivityBean = new HashMap<String,YFS_Inventory_Activity>();
	
	// Used to determine if an inventory activity needs to be always recreated during this transaction
	private boolean bAlwaysCreateActivity = false;
	
	public static YFS_Inventory_Activity_Collection newInstance(YFSContext ctx) {
		return new YFS_Inventory_Activity_Collection(ctx);
	}

	private YFS_Inventory_Activity_Collection(YFSContext ctx) {
		this.ctx = ctx;
	}

	public YFSContext getContext() {
		return this.ctx;
	}
	/**
	 * The threshold is not used by this collection.
	 */
	public void setThreshold(int threshold) {

		// Dummy implementation for now
		return;
	}

	/**
	 * This method reads the InventoryActivity XML into java bean objects.
	 * 
	 * @param inputXMLElem
	 * @return this collection
	 */
	public YFS_Inventory_Activity_Collection readXML(YFCElement inputXMLElem) {
		cat.beginTimer("readXML");
		try {
			// The Template child is removed so it is not treated as input when InventoryActivity
			// elements are collected below.
			YFCElement template = inputXMLElem.getChildElement("Template");
			if(template != null)
				inputXMLElem.removeChild(template);
			// Set the flag to decide whether an Inventory Activity Record needs to be created irrespective of the existing record
			// or not.
			setAlwaysCreateActivity(inputXMLElem.getBooleanAttribute("AlwaysCreateActivity", true));
			
			// getElementsByTagName searches all descendants, not only direct children.
			YFCNodeList<YFCElement> inventoryActivities = inputXMLElem.getElementsByTagName("InventoryActivity");
			
			PLTQueryBuilder inventoryItemQuery = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_ItemDBHome.getInstance());
			INVInventoryConfigHolder config = INVInventoryConfigHolder.getInstance(getContext());
			//build inputInvActivityBean from XML and append inventory item query
			for (Iterator<YFCElement> iterator = inventoryActivities.iterator() ; iterator.hasNext();) {
				final YFCElement inventoryActivityElem = iterator.next();
				validateInput(getContext(),inventoryActivityElem);
				YFS_Inventory_Activity inputInvActivityBean = YFS_Inventory_Activity.newInstance(getContext());
				// Activities are stored under the organization's inventory organization code, not
				// the code given on input.
				YFS_Organization org = config.getOrganizationDefinition(getContext(), inventoryActivityElem.getAttribute("OrganizationCode"));
				inputInvActivityBean.setAttribute("InventoryOrganizationCode", org.getInventory_Organization_Code());
				inputInvActivityBean.setAttribute("ItemID",inventoryActivityElem.getAttribute("ItemID"));
				inputInvActivityBean.setAttribute("UnitOfMeasure", inventoryActivityElem.getAttribute("UnitOfMeasure"));
				inputInvActivityBean.setAttribute("ProductClass", inventoryActivityElem.getAttribute("ProductClass"));
				inputInvActivityBean.setProcessed_Flag(inventoryActivityElem.getAttribute("ProcessedFlag"));
				inputInvActivityBean.setNode_Key(inventoryActivityElem.getAttribute("Node"));
				if(inventoryActivityElem.hasAttribute("NextProcessingTs"))
					inputInvActivityBean.setNext_Processing_Ts(inventoryActivityElem.getYTimestampAttribute("NextProcessingTs"));
				inputInvActivityBean.setAttribute("DistributionRuleId", inventoryActivityElem.getAttribute("DistributionRuleId"));
				inputInvActivityBeanList.add(inputInvActivityBean);
				
				appendInventoryItemQuery(inventoryItemQuery, inputInvActivityBean);
				
				// OR is added only between groups, so the query has one parenthesized ITEM_ID and
				// ORGANIZATION_CODE clause per activity.
				if (iterator.hasNext()) {
					inventoryItemQuery.appendOR();
				}				
			}
			
			//cache the inventory items in the INVTransactionCache
			cacheInventoryItems(getContext(), inventoryItemQuery);
			
			return this;
		} finally {
			cat.endTimer("readXML");
		}
	}

	/**
	 * @param bValue
	 */
	private void setAlwaysCreateActivity(boolean bValue) {
		this.bAlwaysCreateActivity = bValue;
	}
	
	/**
	 * This method will determine whether the InventoryActivity Records for this transaction should always be created
	 * irrespective of an existing record
	 * @return
	 */
	public boolean isAlwaysCreateActivity() {
		return this.bAlwaysCreateActivity;
	}

	/**
	 * @param inventoryItemQuery
	 * @param inputInvActivityBean
	 */
	private void  appendInventoryItemQuery(PLTQueryBuilder inventoryItemQuery,
			YFS_Inventory_Activity inputInvActivityBean) {
		inventoryItemQuery.appendOpenParenthesis();
		inventoryItemQuery.appendString("ITEM_ID", "=", (String) inputInvActivityBean.getAttribute("ItemID"));
		inventoryItemQuery.appendAND();
		inventoryItemQuery.appendString("ORGANIZATION_CODE", "=", (String) inputInvActivityBean.getAttribute("InventoryOrganizationCode"));
		inventoryItemQuery.appendCloseParenthesis();
	}
	
	/**
	 * @param ctx
	 * @param inventoryItemQuery
	 */
	private void cacheInventoryItems(YFSContext ctx,
			PLTQueryBuilder inventoryItemQuery) {
		cat.beginTimer("cacheInventoryItems");
		try {
			// get the cache
			INVTransactionCache cache = (INVTransactionCache) INVFactory.getCache(ctx);

			// Select and load the items
			List unlockedInventoryItems = (List) YFS_Inventory_ItemDBHome.getInstance().listWithWhere(ctx,
					inventoryItemQuery, Integer.MAX_VALUE);
			for (Iterator iter = unlockedInventoryItems.iterator(); iter.hasNext();) {
				YFS_Inventory_Item dbInvItem = (YFS_Inventory_Item) iter.next();
				// The false flag is passed through for each item as loaded.
				cache.addInventoryItem(ctx, dbInvItem, false);
			}
		} finally {
			cat.endTimer("cacheInventoryItems");
		}
	}
	
	/**
	 * ItemID and OrganizationCode are required; a void value for either raises YFS10364 with both
	 * values attached.
	 */
	private static void validateInput(YFSContext oEnv, YFCElement inventoryActivity) {
		//throw exception if ItemID or Oraniazation code not defined
		if (YFCCommon.isVoid(inventoryActivity.getAttribute("OrganizationCode")) ||YFCCommon.isVoid(inventoryActivity.getAttribute("ItemID"))){
			YFCException ex = new YFCException("YFS10364");
			ex.setAttribute("OrganizationCode", inventoryActivity.getAttribute("OrganizationCode"));
			ex.setAttribute("ItemID", inventoryActivity.getAttribute("ItemID"));
			throw ex;
		}
		//validation to ensure the inventory update requested node is part of  the shipnode collection of the organization
		if(!YFCCommon.isVoid(inventoryActivity.getAttribute("Node"))){
			INVInventoryConfigHolder config = INVInventoryConfigHolder.getInstance(oEnv);
			//throws exception if Node not present in the respective organization's list of Shipnodes
			config.getShipNodeDefinition(oEnv, inventoryActivity.getAttribute("Node"));
		}
	}
	/**
	 * This method creates output XML containing all the InventoryActivity's
	 * created by performDBOperations(). The createInventoryActivityList API
	 * template determines which attributes are present in the output.
	 * 
	 * <ul>
	 * <li> Iterate through the created activities. </li>
	 * <li> For each entry, create output XML element for the bean with this
	 * template</li>
	 * <li> Add this element to the output document </li>
	 * </ul>
	 */
	public YFCDocument getXML(YFCDocument doc) {
		YFCDocument outDoc= YFCDocument.createDocument("InventoryActivityList");
		// A missing API template is an error, YCP0048, not an untemplated output.
		YFCDocument templateDoc = YCPTemplateManager.getInstance().getAPITemplate(getContext(), "createInventoryActivityList", outDoc, null);
		if(templateDoc == null)
			throw new YFCException("YCP0048");
		YFCElement templateElem = templateDoc.getDocumentElement();
		YFCElement templateInvActElem = (templateElem != null)? templateElem.getChildElement("InventoryActivity"): null;
		
		YFCElement retVal = outDoc.getDocumentElement();
		for (Iterator<YFS_Inventory_Activity> m = mapOutputInvActivityBean.values().iterator(); m.hasNext();) {
			YFS_Inventory_Activity oInvAct = (YFS_Inventory_Activity) m.next();
			// The item was attached in newInventoryActivityRecord because the activity bean itself
			// holds only the item key.
			YFS_Inventory_Item invItem = (YFS_Inventory_Item)oInvAct.getAttribute("YFS_Inventory_Item_Object");
			retVal.appendChild(getInvActXML(getContext(), outDoc, templateInvActElem, oInvAct,invItem));
		}
		if(templateElem != null && templateElem.hasAttribute("TotalNumberOfRecords") ){
			// TotalNumberOfRecords is written only when the template asks for it and equals the
			// number of map entries, which may be fewer than the activities inserted when
			// composite keys collided.
			retVal.setAttribute("TotalNumberOfRecords", mapOutputInvActivityBean.size());
		}
		return outDoc;
	}

	/**
	 * This method generates the XML for one YFS_Inventory_Activity.
	 * 
	 * <ul>
	 * <li> Call the getXML of the YFS_Inventory_Activity </li>
	 * <li> Set the following item attributes when the template asks for them
	 * or has no attributes </li>
	 * <li> 1. OrganizationCode</li>
	 * <li> 2. ItemID </li>
	 * <li> 3. UnitOfMeasure </li>
	 * <li> 4. ProductClass </li>
	 * </ul>
	 */
	private static YFCElement getInvActXML(YFSContext oEnv, YFCDocument outDoc,
			YFCElement templateElem, YFS_Inventory_Activity oInvAct, YFS_Inventory_Item invItem) {
		YFCElement outElem = oInvAct.getXML(outDoc, templateElem);
		boolean includeAll = false;
		// A missing template element or one without attributes means all four item attributes are
		// added.
		Map attributeMap = ((templateElem == null)?null: templateElem.getAttributes());
		if (attributeMap == null || attributeMap.size() == 0)
			includeAll = true;
		
		if (includeAll || templateElem.hasAttribute("OrganizationCode")) {
			outElem.setAttribute("OrganizationCode", invItem.getOrganization_Code());
		}
		if (includeAll || templateElem.hasAttribute("ItemID")) {
			outElem.setAttribute("ItemID", invItem.getItem_Id());
		}
		if (includeAll || templateElem.hasAttribute("UnitOfMeasure")) {
			outElem.setAttribute("UnitOfMeasure", invItem.getUom());
		}
		if (includeAll || templateElem.hasAttribute("ProductClass")) {
			outElem.setAttribute("ProductClass", invItem.getProduct_Class());
		}
		
		return outElem;
	}

	/**
	 * @return always false, all records are handled in one pass.
	 */
	public boolean hasMore() {
		return false;
	}

	/**
	 * This is where we apply all the db operations on the entities in the list.
	 * 
	 * <ul>
	 * <li> For each input activity, find or insert the inventory item. </li>
	 * <li> Create an activity for the input node, or for every sourced node
	 * of the distribution rule when no node is given. </li>
	 * <li> Add the created activities to the insert batch and execute it. </li>
	 * </ul>
	 */
	public void performDBOperations() {
		cat.beginTimer("performDBOperations");
		try {
			INVTransactionCache oInvTransCache = (INVTransactionCache)INVFactory.getCache(getContext());
			SCIndexedEntityList<YFS_Inventory_Alerts> cacheAlerts = getInventoryAlertsToProcess(getContext(), oInvTransCache);

			for (YFS_Inventory_Activity inputInvActivityBean : inputInvActivityBeanList) {
				String sOrganizationCode = (String) inputInvActivityBean.getAttribute("InventoryOrganizationCode");
				String sItemId = (String) inputInvActivityBean.getAttribute("ItemID");
				String sUOM = (String) inputInvActivityBean.getAttribute("UnitOfMeasure");
				String sProductClass = (String) inputInvActivityBean.getAttribute("ProductClass");
				// Get the Item.
				YFS_Inventory_Item oInvItem = oInvTransCache.getInventoryItem(getContext(), sItemId, sUOM, sProductClass, sOrganizationCode);
				YFSInventoryUpdate invMgr = (YFSInventoryUpdate)INVFactory.getInstance().getInventoryUpdate(getContext(), sOrganizationCode);
				// Items missing from the cache are inserted so that every activity has an
				// inventory item key.
				if (oInvItem == null) {
					oInvItem = invMgr.insertInventoryItem(getContext(),sOrganizationCode, sItemId, sUOM, sProductClass);
				}
				String sNode = inputInvActivityBean.getNode_Key();
				String sDistributionRuleID = (String) inputInvActivityBean.getAttribute("DistributionRuleId");				
				// A node given on input takes priority over a distribution rule; the rule is
				// expanded only when the node is void.
				if (!YFCCommon.isVoid(sDistributionRuleID) && YFCCommon.isVoid(sNode)) {
					YFSSourcingStruct oSourcingStruct = oInvTransCache.getSourcingStructForDistributionRuleForMonitoring(getContext(), oInvItem
							.getOrganization_Code(), sDistributionRuleID, oInvItem.getItem_Id(), oInvItem.getUom(), oInvItem
							.getProduct_Class(),oInvItem
							.getOrganization_Code());
					// Monitoring has to be done for all the internal as well as external nodes here.
					Set colNodesInNodeLevelDistr = new HashSet();
					colNodesInNodeLevelDistr.addAll(oSourcingStruct.getInternalSourcedShipNodeKeys());
					colNodesInNodeLevelDistr.addAll(oSourcingStruct.getExternalSourcedShipNodeKeys()); 
					for (Iterator iter = colNodesInNodeLevelDistr.iterator(); iter.hasNext();) {
						String sTmpNode = (String) iter.next();
						YFS_Inventory_Activity oInvAct = newInventoryActivityRecord(oInvItem, sTmpNode, inputInvActivityBean, cacheAlerts);						
						if (oInvAct != null) {
							addInventoryActivity(oInvAct);	
						}
					}
				} else {					
					YFS_Inventory_Activity oInvAct = newInventoryActivityRecord(oInvItem, sNode, inputInvActivityBean, cacheAlerts);
					if (oInvAct != null) {
						addInventoryActivity(oInvAct);
					}
				}
			}
			// All activities queued through addInventoryActivity are written in one batch after
			// the loop.
			YFS_Inventory_ActivityDBHome.getInstance().executeBatch(getContext());
		} finally {
			cat.endTimer("performDBOperations");
		}
	}
	
	/**
	 * @param ctx
	 * @param oInvTransCache
	 */
	private SCIndexedEntityList<YFS_Inventory_Alerts> getInventoryAlertsToProcess(
			YFSContext ctx, INVTransactionCache oInvTransCache) {
		// With Cassandra enabled the bulk alert query is not made, and callers receive null
		// instead of an indexed list.
		if (PLTCassandraUtil.isEnabled()) // no bulk call
			return null;
		Set<String> setAlertColumnsToIndex = new HashSet<String>();
		setAlertColumnsToIndex.add("InventoryItemKey");
		
		Set<String> lstInvItemKey = new HashSet<String>();
		Set<String> lstNodeKey = new HashSet<String>();
		for (YFS_Inventory_Activity inputInvActivityBean : inputInvActivityBeanList) {
			String sOrganizationCode = (String) inputInvActivityBean.getAttribute("InventoryOrganizationCode");
			String sItemId = (String) inputInvActivityBean.getAttribute("ItemID");
			String sUOM = (String) inputInvActivityBean.getAttribute("UnitOfMeasure");
			String sProductClass = (String) inputInvActivityBean.getAttribute("ProductClass");
			String sNode = inputInvActivityBean.getNode_Key();
			String sDistributionRuleID = (String) inputInvActivityBean.getAttribute("DistributionRuleId");
			
			// Items not found in the transaction cache are skipped here, so alerts for items
			// inserted later in performDBOperations are not prefetched.
			YFS_Inventory_Item oInvItem = oInvTransCache.getInventoryItem(ctx, sItemId, sUOM, sProductClass, sOrganizationCode);
			if (oInvItem != null) {
				lstInvItemKey.add(oInvItem.getInventory_Item_Key());
				
				// This mirrors the node selection in performDBOperations: a distribution rule with
				// no node expands to every internal and external sourced node.
				if (YFCCommon.isVoid(sNode) && !YFCCommon.isVoid(sDistributionRuleID)) {
					
					YFSSourcingStruct oSourcingStruct = oInvTransCache.getSourcingStructForDistributionRuleForMonitoring(getContext(), oInvItem
							.getOrganization_Code(), sDistributionRuleID, oInvItem.getItem_Id(), oInvItem.getUom(), oInvItem
							.getProduct_Class(),oInvItem
							.getOrganization_Code());
					lstNodeKey.addAll(oSourcingStruct.getInternalSourcedShipNodeKeys());
					lstNodeKey.addAll(oSourcingStruct.getExternalSourcedShipNodeKeys()); 
				}
				else {
					lstNodeKey.add(sNode);
				}
			}
		}
		
		// The query needs at least one item key and one node; with either set empty, null is
		// returned instead of running an IN clause with no values.
		if (lstInvItemKey.size() > 0 && lstNodeKey.size() > 0) {
			// get all inventory alerts for all items, all relevant nodes
			PLTQueryBuilder queryAlerts = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_AlertsDBHome.getInstance());
			// The IN lists are combined independently, so the result may include alerts for item
			// and node pairs that were never requested together; the index on InventoryItemKey
			// lets callers narrow by item.
			queryAlerts.appendStringForIN("INVENTORY_ITEM_KEY",(String[]) lstInvItemKey.toArray(new String[lstInvItemKey.size()]));
			queryAlerts.appendAND().appendStringForIN("SHIP_NODE",(String[]) lstNodeKey.toArray(new String[lstNodeKey.size()]));
			
			return YFS_Inventory_AlertsDBHome.getInstance().indexedListWithWhere(getContext(), queryAlerts, Integer.MAX_VALUE,
				null, setAlertColumnsToIndex);	
		}
		return null;
	}

	/**
	 * @param oInvAct
	 */
	protected void addInventoryActivity(YFS_Inventory_Activity oInvAct) {
		// The record is both queued for insert and kept in the output map, so later
		// doesActivityAlreadyExist calls in the same transaction see it before the batch runs.
		YFS_Inventory_ActivityDBHome.getInstance().addToBatchForInsert(getContext(), (YFCEntity) oInvAct);
		// Remember the created record so that later checks in this transaction find it.
		mapOutputInvActivityBean.put(generateInventoryActivityMapKey(
				oInvAct.getInventory_Activity_Key(), oInvAct
				.getInventory_Item_Key(), oInvAct.getNode_Key(), oInvAct.getProcessed_Flag()), oInvAct);
	}
	
	/**
	 * With AlwaysCreateActivity on and a key already assigned, each activity is stored under its
	 * own key, so several activities for one item and node can coexist in the output map.
	 * Otherwise the key is "itemKey::node::flag", with a void flag written as "N", so later
	 * records for the same item, node and flag overwrite earlier ones in the map.
	 */
	private String generateInventoryActivityMapKey (String sInvActivityKey, String sInventoryItemKey, String sNode, String sProcessedFlag) {
		if (isAlwaysCreateActivity() && !YFCCommon.isVoid(sInvActivityKey)) {
			return sInvActivityKey;
		}
		StringBuilder sb = new StringBuilder(sInventoryItemKey);
		sb.append("::").append(sNode).append("::");
		if (YFCCommon.isVoid(sProcessedFlag)) {
			sb.append("N");
		}
		else {
			sb.append(sProcessedFlag);
		}
		return sb.toString();
	}

	/**
	 * @param sInventoryItemKey
	 * @param sOrgCode
	 * @param sNode
	 */
	
	private boolean doesActivityAlreadyExist(String sInventoryItemKey, String sOrgCode, String sNode) {
		
		// Check 1: Look if this is a new activity created during current session
		boolean bExistingActivityInputFile = mapOutputInvActivityBean.containsKey(generateInventoryActivityMapKey( null, sInventoryItemKey, sNode,"N"));
		// The lookup passes a null activity key and flag "N", so it always uses the composite form
		// and only finds unprocessed activities already queued in this transaction.
		if(bExistingActivityInputFile == true) {
			return bExistingActivityInputFile;}
		
		// Check 2: Look if the activity present in database.
		return (INVFactory.getInstance().getInventoryUpdate(getContext(),sOrgCode).getExistingActivity(getContext(), sInventoryItemKey, sNode) != null);
	}

	/**
	 * @param oInvItem
	 * @param node
	 * @param inputInvActivityBean
	 * @param cacheAlerts
	 * @return YFS_Inventory_Activity, or null if an activity already exists
	 */
	private YFS_Inventory_Activity newInventoryActivityRecord(YFS_Inventory_Item oInvItem, String node, YFS_Inventory_Activity inputInvActivityBean, SCIndexedEntityList<YFS_Inventory_Alerts> cacheAlerts) {
		// check for CreateActivity AND Record Exists.
		if (!isAlwaysCreateActivity() && !YFCCommon.equals(inputInvActivityBean.getProcessed_Flag(), "F") && doesActivityAlreadyExist(oInvItem.getInventory_Item_Key(), oInvItem.getOrganization_Code(), node)) {
			cat.debug("InventoryActivity already exists");
			return null;
		}
		YFS_Inventory_Activity oInvAct = YFS_Inventory_Activity.newInstance(getContext());
		oInvAct.setInventory_Item_Key(oInvItem.getInventory_Item_Key());
		oInvAct.setNode_Key(node);
		
		//move flag get the flag from input 
		if (YFCCommon.equals(inputInvActivityBean.getProcessed_Flag(), "F")) {
			oInvAct.setProcessed_Flag(inputInvActivityBean.getProcessed_Flag());
		}
		else {
			oInvAct.setProcessed_Flag("N");
		}
		
		// This is used during get XML
		oInvAct.setAttribute("YFS_Inventory_Item_Object", oInvItem);
		// An explicit NextProcessingTs from the input wins; the hasAttributeChanged check
		// distinguishes a value set in readXML from the bean's default.
		if (inputInvActivityBean.hasAttributeChanged(null, "NextProcessingTs")) {
				oInvAct.setNext_Processing_Ts(inputInvActivityBean.getNext_Processing_Ts());
		} else {
			// Without an input timestamp it is calculated from the alerts prefetched for this
			// batch, which may be null when Cassandra is enabled or no alerts were queried.
			oInvAct.setNext_Processing_Ts(INVFactory.getInstance().getInventoryUpdate(ctx, oInvItem.getOrganization_Code()).
					calculateNextProcessingTimeForActivity(ctx, oInvItem.getInventory_Item_Key(), node, null, null, cacheAlerts));
		}
		
		return oInvAct;
	}
	
	public void clear() {
		
		// Dummy impl
	}

}
