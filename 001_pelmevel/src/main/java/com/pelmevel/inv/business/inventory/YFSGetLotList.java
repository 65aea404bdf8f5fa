package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSStatusDefns;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is the implementation of the getLotList API.
 *
 */
public class YFSGetLotList implements YFSAPILiterals, YFSConsts, YFSErrors,
		YFSTransactionEvents, YFSRulesDefn, YFSStatusDefns,
		YFSDatabaseTypes {

	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSGetLotList.class);

	public YFSGetLotList() {
	}

	public YFCDocument getLotList(YFSContext oEnv, YFCDocument inDoc) {

		cat.beginTimer("getLotList");

		if (YFCLogManager.verboseEnabled) {
			cat.verbose(YFCLogUtil.toString(inDoc));
		}

		YFCElement rootNode = null;
		YFCDocument outDoc = null;

		try {
			rootNode = inDoc.getDocumentElement();

			// Node type 1 is an element node; the root must be a Tag element.
			if (rootNode.getNodeType() != 1
					|| !YFCUtils.equals(rootNode.getNodeName(), "Tag")) {
				YFCException ex = new YFCException("YFS10013");
				ex.setAttribute("Expected Root YFCNode", "Tag");
				ex
						.setAttribute("Actually received YFCNode", rootNode
								.getNodeName());
				throw ex;
			}

			// Fetch input template
			YFCElement templateRootNode = null;
			String sAPIName = "getLotList";

			Map<String, String> bufParams = new HashMap<String, String>();
			YFCDocument sInTemplateXML = YCPTemplateManager.getInstance()
					.getAPITemplate(oEnv, sAPIName, rootNode.getOwnerDocument(),
							bufParams);

			// No getLotList template is configured for this context, so the output cannot be
			// shaped.
			if (sInTemplateXML == null) {
				throw new YFCException("YFS10379", sAPIName);
			}
			templateRootNode = sInTemplateXML.getDocumentElement();

			outDoc = processGetLotList(oEnv, rootNode, templateRootNode);

			if (YFCLogManager.verboseEnabled) {
				cat.verbose(outDoc.getString());
			}
		} catch (YFCException ex) {
			// Only YFCException is tagged with the API name before being rethrown; other
			// exceptions pass through unchanged.
			ex.setAttribute("YFS10000", "getLotList");
			throw ex;
		} finally {
			// The timer is closed on both success and failure.
			cat.endTimer("getLotList");
		}

		return outDoc;
	}

	private YFCDocument processGetLotList(YFSContext oEnv, YFCElement rootNode,
			YFCElement templateRootNode) {

		YFCDocument outDoc = YFCDocument.createDocument();
		//To generate appropriate localized text.
		outDoc.setLocale(oEnv.getYFCLocale());

		// Get Maximum record count
		int iMaxRecords = rootNode.getIntAttribute("MaximumRecords");
		// A MaximumRecords of 0 means no limit on the number of returned tags.
		if (iMaxRecords == 0)
			iMaxRecords = Integer.MAX_VALUE;

		// The InventoryItem element is required in the input.
		YFCElement itemNode = rootNode.getChildElement("InventoryItem");

		// InventoryItem is required because the item subquery and the fallback lookup both read
		// it.
		if (itemNode == null) {
			YFCException ex = new YFCException("YFS10434");
			throw ex;
		}

		// Check the presence of lots in an organization
		List<YFS_Inventory_Tag> lotList = getInventoryLotList(oEnv, rootNode,
				iMaxRecords);
		createLotItemOutXML(oEnv, outDoc, lotList, templateRootNode,
				iMaxRecords);

		return outDoc;

	}

	/**
	 * Method fetches the lot list for an organization. If no lots are found, it
	 * tries to fetch from consumable items (primary information suppliers)
	 */
	private List<YFS_Inventory_Tag> getInventoryLotList(YFSContext oEnv,
			YFCElement rootNode, int iMaxRecords) {

		// First get your own lots.
		List<YFS_Inventory_Tag> aLotList = getInventoryLotListForAnOrganization(
				oEnv, rootNode, iMaxRecords);

		// The consumable-item fallback runs only when the organization's own query returns
		// nothing. Each inventory organization is queried with a cap of 1000, so the combined list
		// can exceed MaximumRecords. The output step trims it.
		if (aLotList.size() == 0) {
			// No lots found in your own organization, lets find data from
			// consumable items.
			// The iMaxRecords parameter is not passed on; every VMI item
			// returns no more than 1000 records.
			YFCElement itemNode = rootNode.getChildElement("InventoryItem");
			// InventoryOrganizationCode is not an input attribute the caller must send. It is
			// written onto this same element by getInventoryItemWhereClause during the first
			// query. This lookup must therefore stay after that query.
			Map<String, YFS_Item> oInvOrgItemMap = YCMFactory.getInstance()
					.getItemFactory().getItemsForInventoryOrganizations(oEnv,
							itemNode.getAttribute("InventoryOrganizationCode"),
							itemNode.getAttribute("ItemID"),
							itemNode.getAttribute("UnitOfMeasure"));
			processVMIForLot(oEnv, rootNode, oInvOrgItemMap, aLotList);
		}

		return aLotList;

	}

	/**
	 * Method actually perform organization level fetch
	 */
	private List<YFS_Inventory_Tag> getInventoryLotListForAnOrganization(
			YFSContext oEnv, YFCElement rootNode, int iMaxRecords) {

		String sWhereClause = "";
		// Check for the presence of available Lot
		String sLotClause = "";
		String sAvailableLot = rootNode.getAttribute("AvailableTag");
		sLotClause = YFS_Inventory_TagDBHome
				.getInstance().getWhereClausePS(rootNode)
				.getReadableWhereClause();

		if ("Y".equalsIgnoreCase(sAvailableLot)) {
			// Only tags whose on-hand supply exceeds demand are kept. Every branch leaves the
			// clause ending in AND or WHERE, so the item subquery can be appended directly.
			sWhereClause += " WHERE ( TOTAL_ONHAND_SUPPLY - TOTAL_DEMAND ) > 0 AND";

			if (!YFCUtils.isVoid(sLotClause))
				sWhereClause += " " + sLotClause + " AND";

		} else {
			if (!YFCUtils.isVoid(sLotClause))
				sWhereClause += " WHERE " + sLotClause + " AND";
			else
				sWhereClause += " WHERE ";// Anyway we have the organization
											// clause pending which must be
											// qualified.

		}

		YFCElement itemNode = rootNode.getChildElement("InventoryItem");

		// getInventoryItemWhereClause either returns text starting with " WHERE " or throws, so
		// this subquery is always well formed.
		sWhereClause += " YFS_INVENTORY_TAG.INVENTORY_ITEM_KEY IN (SELECT INVENTORY_ITEM_KEY FROM YFS_INVENTORY_ITEM YFS_INVENTORY_ITEM ";
		String sItemClause = getInventoryItemWhereClause(oEnv, itemNode);
		sWhereClause += sItemClause + ")";

		// Actual execution of the combined clause ;
		List<YFS_Inventory_Tag> aLotList = new ArrayList<YFS_Inventory_Tag>();
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_TagDBHome
				.getInstance(), false);
		qBldr.append(sWhereClause);
		YFS_Inventory_TagDBHome.getInstance()
				.listWithWhere(oEnv, qBldr, aLotList, iMaxRecords);
		return aLotList;

	}

	private void processVMIForLot(YFSContext oEnv, YFCElement rootNode,
			Map<String, YFS_Item> oInvOrgItemMap, List aLotList) {

		for (Map.Entry<String, YFS_Item> me : oInvOrgItemMap.entrySet()) {
			String sInvOrg = me.getKey();
			YFS_Item consumableItem = me.getValue();

			// Each query gets its own deep copy of the input. The per-organization values, and the
			// InventoryOrganizationCode set during the query, then never land on the caller's
			// element or leak into the next iteration.
			YFCElement copyRootNode = (YFCElement) rootNode.cloneNode(true);
			YFCElement copyItemNode = copyRootNode.getChildElement("InventoryItem");
			copyItemNode.setAttribute("OrganizationCode", sInvOrg);
			copyItemNode.setAttribute("ItemID", consumableItem.getItem_Id());
			copyItemNode.setAttribute("UnitOfMeasure", consumableItem.getUom());
			aLotList.addAll(getInventoryLotListForAnOrganization(oEnv, copyRootNode,
					1000));

		}

	}

	/**
	 * Get the where clause for the Inventory item table
	 */
	private String getInventoryItemWhereClause(YFSContext oEnv,
			YFCElement itemNode) {

		// Retrieve all inventory related information, first the inventory
		// organization code
		String orgCode = itemNode.getAttribute("OrganizationCode");

		// Look up the organization to resolve its inventory organization code.
		if (!YFCUtils.isVoid(orgCode)) {
			YFS_Organization oOrg = YFS_OrganizationDBHome
					.getInstance().selectWithPK(oEnv, orgCode);

			if (oOrg != null) {
				// Set the inventory organization code on the item node
				itemNode.setAttribute("InventoryOrganizationCode", oOrg
						.getInventory_Organization_Code());

				// Retrieve the where clause
				String sItemClause = " WHERE "
						+ YFS_Inventory_ItemDBHome
								.getInstance().getWhereClausePS(itemNode)
								.getReadableWhereClause();
				return sItemClause;
			} else {
				// Raise exception
				YFCException ex = new YFCException("YFS10395");
				ex.setAttribute("OrganizationCode", orgCode);
				throw ex;
			}
		} else {
			// Raise exception for missing organization code
			YFCException ex = new YFCException("YFS10435");
			throw ex;
		}
	}

	private List getInventoryItemList(YFSContext oEnv, List lotList) {

		List itemList = new ArrayList();

		Set inventoryItemList = new HashSet();
		if (lotList != null && lotList.size() > 0) {
			// Collect the distinct inventory item keys of the lots
			for (int i = 0; i < lotList.size(); i++) {
				YFS_Inventory_Tag oLot = (YFS_Inventory_Tag) lotList.get(i);
				String sInventoryItemKey = oLot.getInventory_Item_Key();

				if (!inventoryItemList.contains(sInventoryItemKey))
					inventoryItemList.add(sInventoryItemKey);
			}
		}

		if (inventoryItemList.size() > 0) {
			// Find the item information only for the items found in the lot
			// list.
			PLTQueryBuilder bldr = getInventoryItemListWC(inventoryItemList);
			itemList = YFS_Inventory_ItemDBHome
					.getInstance().listWithWhere(oEnv, bldr, Integer.MAX_VALUE);
		}

		return itemList;
	}

	PLTQueryBuilder getInventoryItemListWC(Set inventoryItemList) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(
				YFS_Inventory_ItemDBHome.getInstance());
		qBldr.appendStringForIN("INVENTORY_ITEM_KEY",
				(String[]) inventoryItemList
						.toArray(new String[inventoryItemList.size()]));
		qBldr.appendOrderBy(" ITEM_ID, UOM, PRODUCT_CLASS ");

		return qBldr;
	}

	/**
	 * Create an Output Lot Item XML document that can be send as an output to
	 * the getLotList API
	 */
	private void createLotItemOutXML(YFSContext oEnv, YFCDocument outDoc,
			List<YFS_Inventory_Tag> lotList, YFCElement templateRootNode,
			int iMaxRecords) {

		YFCElement lotListElement = outDoc.createElement("TagList");

		int countInserted = 0;
		int totalCount = 0;

		YFCElement templateLotNode = null;
		YFCElement itemNode = null;

		if (templateRootNode != null) {
			templateLotNode = templateRootNode.getChildElement("Tag");
		}

		for (YFS_Inventory_Tag oLot : lotList)
		{

			totalCount++;
			// Tags past the limit are still counted in totalCount but are not added to the output.
			if (countInserted < iMaxRecords) {

				// Without a Tag element in the template no tag nodes are written, yet
				// countInserted still advances.
				if (templateLotNode != null) {
					// Create lot node from lot information
					YFCElement lotNode = oLot.getXML(outDoc, templateLotNode,
							"Tag");

					if (itemNode != null) {
						YFCNode copyItemNode = itemNode.cloneNode(true);
						lotNode.appendChild((YFCElement) copyItemNode);
					}

					lotListElement.appendChild(lotNode);
				}
				countInserted++;
			}

		}

		modifyLotListElement(lotListElement, templateRootNode, totalCount,
				countInserted);
		outDoc.appendChild(lotListElement);
	}

	private void modifyLotListElement(YFCElement lotListElement,
			YFCElement templateRootNode, int totalCount, int countInserted) {
		// TotalNumberOfRecords counts every fetched tag, while TotalTagList counts only those
		// kept. For example, 5 fallback tags with MaximumRecords 3 give 5 and 3. Without a
		// template both are written; with one, only the attributes the template declares are
		// written.
		if ((templateRootNode == null)
				|| templateRootNode.hasAttribute("TotalNumberOfRecords")) {
			lotListElement.setAttribute("TotalNumberOfRecords", totalCount);
		}

		if ((templateRootNode == null)
				|| templateRootNode.hasAttribute("TotalTagList")) {
			lotListElement.setAttribute("TotalTagList", countInserted);
		}
	}

}
