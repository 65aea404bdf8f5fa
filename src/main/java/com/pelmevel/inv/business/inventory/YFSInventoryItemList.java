/*
 * Answers an inventory item list request whose root element must be InventoryItem, producing an
 * "InventoryList" document. It validates the input, loads the API's output template, queries
 * inventory item rows with a filter built from the request, then writes them out as the template
 * asks. The request root is held in a field that nearly every helper reads, so
 * getInventoryItemList must run first. Paging fetches one row beyond MaximumRecords: if that row
 * arrives it is dropped and LastRecordSet is N, and a later call can pass LastInventoryItemKey to
 * continue with larger keys.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

import java.util.List;
import java.util.Map;

public class YFSInventoryItemList
	implements YFSAPILiterals, YFSConsts, YFSErrors, YFSDatabaseTypes
{
	/**
	 * Request root element, set on each call to getInventoryItemList and read by the helpers that
	 * build the filter, the row limit and the output.
	 */
	private YFCElement	_rootNode				= null;
	/**
	 * Set to true by getTemplateElement when the template root asks for TotalNumberOfRecords; it
	 * then makes handleTotalRecs run a count query.
	 */
	private boolean		totalNumberRequired		= false;
	/**
	 * Count of all rows matching the filter, ignoring the page size; it stays 0 unless
	 * handleTotalRecs runs the count.
	 */
	private int			maximumNumberOfRecords	= 0;

	/** Entry Point To get InventoryItemList */
	public YFCDocument getInventoryItemList(YFSContext oEnv, YFCDocument inDoc)
	{

		YFCDocument oDoc = null;
		_rootNode = inDoc.getDocumentElement();

		// A document without a root element returns null without any validation or query.
		if (_rootNode != null)
		{
			oDoc = processInventoryItemList(oEnv);
		}

		return oDoc;
	}

	private YFCDocument processInventoryItemList(YFSContext oEnv)
	{
		YFCDocument oDoc = YFCDocument.createDocument("InventoryList");
		oDoc.setLocale(oEnv.getYFCLocale());

		/** 1. Validate Input args */
		validateInputDocument(oEnv);

		/** 2. Get Template Element */
		YFCElement templateElement = getTemplateElement(oEnv);

		boolean includeAll = false;

        Map attributeMap = templateElement == null ? null : templateElement.getAttributes();

        // A missing or attribute-less template root sets includeAll, so every optional root
        // attribute is written; item nodes still need an InventoryItem child in the template.
        if (attributeMap == null || attributeMap.size() == 0)
			includeAll = true;

		/** 3. Read from DB */
		List invList = readFromDb(oEnv, includeAll);

		/** 4. Construct Output Document */
		getInventoryListXML(oEnv, oDoc, invList, templateElement, includeAll);

		return oDoc;
	}

	private void getInventoryListXML(YFSContext oEnv, YFCDocument oDoc,
			List invList, YFCElement templateElement, boolean includeAll)
	{
		YFCElement root = oDoc.getDocumentElement();

		if (includeAll
				|| (templateElement != null && templateElement
						.hasAttribute("LastRecordSet")))
		{
			/** LastRecordSet */
			int iMaxRcdsPlusOne = getMaxRecs();
			// Example: MaximumRecords 10 gives a limit of 11, and 11 rows back mean more exist, so
			// the 11th is dropped and LastRecordSet is N. With no MaximumRecords the limit is 500
			// with no extra row, so exactly 500 rows become 499.
			if (iMaxRcdsPlusOne == invList.size())
			{
				root.setAttribute("LastRecordSet", "N");
				invList.remove(invList.size() - 1);
			} else
			{
				root.setAttribute("LastRecordSet", "Y");
			}
		} else
		{
			// The extra row is trimmed even when LastRecordSet is not requested, so the page never
			// holds more than MaximumRecords items.
			int iMaxRcdsPlusOne = getMaxRecs();
			if (iMaxRcdsPlusOne == invList.size())
			{
				invList.remove(invList.size() - 1);
			}
		}

		// TotalInventoryItemList counts only this page after trimming, unlike
		// TotalNumberOfRecords, which counts every match.
		if (includeAll
				|| (templateElement != null && templateElement
						.hasAttribute("TotalInventoryItemList")))
		{
			/** TotalInventoryItemList */
			root.setAttribute("TotalInventoryItemList", String
					.valueOf(invList.size()));
		}

		if (includeAll
				|| (templateElement != null && templateElement
						.hasAttribute("OrganizationCode")))
		{
			/** OrganizationCode */
			root.setAttribute("OrganizationCode", _rootNode
					.getAttribute("OrganizationCode"));
		}

		if (includeAll || totalNumberRequired)
			root.setAttribute("TotalNumberOfRecords", maximumNumberOfRecords);

		/** InventoryItem List */
		YFCElement templateInvItem = templateElement == null ? null
				: templateElement.getChildElement("InventoryItem");

		// The loop runs even when no item nodes are rendered, so LastInventoryItemKey can still be
		// set from the last kept row.
		for (int i = 0; i < invList.size(); i++)
		{
			YFS_Inventory_Item oInvItem = (YFS_Inventory_Item) invList.get(i);

			if (templateInvItem != null)
			{
				YFCElement invItemNode = oInvItem.getXML(oDoc, templateInvItem);
				// Adding Item Node Info
				processItemNode(oEnv, invItemNode, oInvItem, templateInvItem);
				if (invItemNode != null)
					root.appendChild(invItemNode);
			}

			// The last kept row's key lets the caller ask for the next page, which getWhereClause
			// filters with a greater-than comparison on this key.
			if (i == invList.size() - 1
					&& (includeAll || (templateElement != null && templateElement
							.hasAttribute("LastInventoryItemKey"))))
			{
				root.setAttribute("LastInventoryItemKey", oInvItem
						.getInventory_Item_Key());
			}
		}

	}

	/** InventoryItem call YCMFactory */
	private void processItemNode(YFSContext oEnv, YFCElement invItemNode,
			YFS_Inventory_Item oInvItem, YFCElement tplElm)
	{
		// Item details are added only when the template's InventoryItem element has an Item child.
		if (tplElm == null)
			return;

		YFCDocument oDoc = invItemNode.getOwnerDocument();
		YFCElement itemTemplateElement = tplElm.getChildElement("Item");

		// if there is no element no need to progress further
		if (itemTemplateElement  == null)
			return;

			// The request's OrganizationCode takes precedence; the row's own organization code is
			// used only when the request left it empty.
			String orgCode = _rootNode.getAttribute("OrganizationCode");
			if (YFCUtils.isVoid(orgCode))
				orgCode = oInvItem.getOrganization_Code();
			// Call YCMFactory
			YFS_Item oItem = YCMFactory.getInstance().getItemFactory()
					.getItemDetails(oEnv,
							// Org Code
							orgCode,
							// ItemID
							oInvItem.getItem_Id(),
							// Product Class
							oInvItem.getProduct_Class(),
							// UOM
							oInvItem.getUom());

			// When no item is found, the inventory item node is kept without an Item child.
			if (oItem != null)
			{
				// Construct Output using the Item Elm as the base

				YFCElement itemElm = oItem.getXML(oDoc, itemTemplateElement);
				if (itemElm != null)
					invItemNode.appendChild(itemElm);
			}



	}

	private YFCElement getTemplateElement(YFSContext oEnv)
	{
		String apiName = "getInventoryItemList";
		// The template is looked up by API name; a missing template throws YFS10379.
		YFCDocument tplDoc = YCPTemplateManager.getInstance().getTemplateDocument(oEnv, apiName, _rootNode.getOwnerDocument());

		if (tplDoc == null)
		{
			throw new YFCException("YFS10379", apiName);
		}

		YFCElement tplRoot = tplDoc.getDocumentElement();

		if (tplRoot != null && tplRoot.hasAttribute("TotalNumberOfRecords"))
			totalNumberRequired = true;

		return tplRoot;
	}

	private List readFromDb(YFSContext oEnv, boolean includeAll)
	{
		// The same builder serves both the limited row query and the unlimited count, so both use
		// identical conditions.
		PLTQueryBuilder bldr = getWhereClause(oEnv);

		// include one more record
		List oList = YFS_Inventory_ItemDBHome.getInstance().listWithWhere(oEnv,
				bldr, getMaxRecs());
		handleTotalRecs(oEnv, bldr, includeAll);
		return oList;

	}

	private void handleTotalRecs(YFSContext oEnv, PLTQueryBuilder bldr,
			boolean includeAll)
	{
		if (includeAll || totalNumberRequired)
		{
			maximumNumberOfRecords = YFS_Inventory_ItemDBHome.getInstance()
					.countWithWhere(oEnv, bldr);
		}
	}

	private PLTQueryBuilder getWhereClause(YFSContext oEnv)
	{
		// Copies the request attributes into a scratch element, so InventoryOrganizationCode can
		// be replaced without changing the request.
		YFCDocument tempDoc = YFCDocument.createDocument(_rootNode.getTagName());
		YFCElement root = tempDoc.getDocumentElement();
		root.setAttributes(_rootNode.getAttributes(true));

		// The resolved inventory organization overrides any InventoryOrganizationCode passed in,
		// so an OrganizationCode alone still filters by its inventory organization.
		String orgCode = getOrganizationCode(oEnv);
		/* Set this Org Code as Inventory Organization Code. */
		root.setAttribute("InventoryOrganizationCode", orgCode);

		PLTQueryBuilder whereClauseBldr = YFS_Inventory_ItemDBHome.getInstance()
				.getWhereClausePS(root);

		// continue after the last key already returned
		if (_rootNode.hasAttribute("LastInventoryItemKey")) {
			PLTQueryBuilder qBldr = new PLTQueryBuilder(
					YFS_Inventory_ItemDBHome.getInstance(), false);
			qBldr.appendString(YFS_Inventory_ItemDBHome.getInstance()
					.getTableCode() + ".INVENTORY_ITEM_KEY", ">", _rootNode
					.getAttribute("LastInventoryItemKey"));
			// When the request yields no other conditions, the key condition becomes the whole
			// clause.
			if (!whereClauseBldr.hasQueryAdded())
				whereClauseBldr = qBldr;
			else
				whereClauseBldr.appendAND().appendQueryBuilder(qBldr);
		}

		String shipNode = _rootNode.getAttribute("ShipNode");
		if (YFCUtils.isVoid(shipNode) == false) {
			YFS_Inventory_SupplyDBHome oSupp = YFS_Inventory_SupplyDBHome
					.getInstance();

			YFS_Inventory_Supply_AddnlDBHome oSuppAddnl = YFS_Inventory_Supply_AddnlDBHome
					.getInstance();

			YFS_Inventory_ItemDBHome oItm = YFS_Inventory_ItemDBHome
					.getInstance();

			// Matches items with supply at the node in either supply table: two correlated EXISTS
			// subqueries on INVENTORY_ITEM_KEY joined by OR, wrapped in one pair of parentheses so
			// a following AND binds to the whole test.
			PLTQueryBuilder shpNodeWhereClauseBldr = new PLTQueryBuilder(false);
			shpNodeWhereClauseBldr.append(" (EXISTS ( SELECT 'Y' FROM YFS_INVENTORY_SUPPLY ");
			shpNodeWhereClauseBldr.appendWHERE().appendString(oSupp.getTableCode() + ".SHIPNODE_KEY","=",shipNode);
			
			shpNodeWhereClauseBldr.append(" AND "+oItm.getTableCode() + ".INVENTORY_ITEM_KEY = " + oSupp.getTableCode() + ".INVENTORY_ITEM_KEY )");
			
			shpNodeWhereClauseBldr.append(" OR EXISTS ( SELECT 'Y' FROM YFS_INVENTORY_SUPPLY_ADDNL ");
			
			shpNodeWhereClauseBldr.appendWHERE().appendString(oSuppAddnl.getTableCode() + ".SHIPNODE_KEY","=",shipNode);
			
			shpNodeWhereClauseBldr.append(" AND "+oItm.getTableCode() + ".INVENTORY_ITEM_KEY = " + oSuppAddnl.getTableCode() + ".INVENTORY_ITEM_KEY ))");
			
			// With no earlier conditions the ship node test is appended alone, without a leading
			// AND.
			if (!whereClauseBldr.hasQueryAdded())
				whereClauseBldr.appendQueryBuilder(shpNodeWhereClauseBldr);
			else
				whereClauseBldr.appendAND().appendQueryBuilder(shpNodeWhereClauseBldr);
		}



		// The combined conditions are wrapped in a fresh builder tied to the inventory item home
		// before being used for the list and the count.
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_ItemDBHome
				.getInstance());
		qBldr.appendQueryBuilder(whereClauseBldr);

		return qBldr;

	}

	/** Requested maximum plus one, or 500 when none is given */
	private int getMaxRecs()
	{
		// Example: MaximumRecords 25 gives 26, while an absent or zero value gives 500.
		int maxRecs = _rootNode.getIntAttribute("MaximumRecords");
		if (maxRecs == 0)
			maxRecs = 500;
		else
			maxRecs++;

		return maxRecs;
	}

	/**
	 * Check if Inventory Org Code is set, else use the OrgCode passed
	 * 
	 */
	private String getOrganizationCode(YFSContext oEnv)
	{
		// A given InventoryOrganizationCode is only checked for existence and returned unchanged.
		String invOrgCode = _rootNode.getAttribute("InventoryOrganizationCode");
		if (YFCUtils.isVoid(invOrgCode))
		{
			// Otherwise the organization named by OrganizationCode is loaded and its inventory
			// organization code is used; validateInputDocument ensures one of the two codes is
			// present.
			String orgCode = _rootNode.getAttribute("OrganizationCode");
			if (YFCUtils.isVoid(orgCode) == false)
			{
				YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance()
						.selectWithPK(oEnv, orgCode);

				if (oOrg == null)
				{
					// An unknown organization code stops the request with YFS10395 and names the
					// code.
					YFCException ex = new YFCException("YFS10395");
					ex.setAttribute("OrganizationCode", orgCode);
					throw ex;
				}
				invOrgCode = oOrg.getInventory_Organization_Code();
			}
		} else
		{
			YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance()
					.selectWithPK(oEnv, invOrgCode);
			if (oOrg == null)
			{
				YFCException ex = new YFCException("YFS10395");
				ex.setAttribute("OrganizationCode", invOrgCode);
				throw ex;
			}

		}

		return invOrgCode;
	}

	/** 
	 * Throw an exception if the document is not what we expect !!
	 */
	private void validateInputDocument(YFSContext oEnv)
	{
		// node type 1 is an element node
		if ( _rootNode.getNodeType() != 1 || !YFCUtils.equals(_rootNode.getTagName(), "InventoryItem") ){
			// The root must be an element node (type 1) named InventoryItem.
			YFCException ex = new YFCException("YFS10013");
			ex.setAttribute("Expected Root Node", "InventoryItem");
			ex.setAttribute("Received Root Node", _rootNode.getTagName());
			throw ex;
		}
		
		else if (YFCUtils.isVoid(_rootNode.getAttribute("InventoryOrganizationCode")) && YFCUtils.isVoid(_rootNode.getAttribute("OrganizationCode"))){
			// At least one of InventoryOrganizationCode and OrganizationCode is required to
			// resolve the inventory organization.
			YFCException ex = new YFCException("YFS10435");
			ex.setAttribute("InventoryOrganizationCode", _rootNode.getAttribute("InventoryOrganizationCode"));
			ex.setAttribute("OrganizationCode", _rootNode.getAttribute("OrganizationCode"));
			throw ex;
		}

	}
	


}
