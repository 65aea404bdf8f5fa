/*
 * Answers an inventory alerts list request: it validates an InventoryAlerts input element, works
 * out the inventory organization, reads matching alert rows through a Cassandra query builder and
 * returns an InventoryItemList document with the alerts grouped under their inventory items.
 * getInventoryAlertsList stores the input root in _rootNode, which every later method reads.
 * validateInputDocument must run first, because it fills sInvorgCode and sOrgCode, and the
 * template lookup and the query both depend on them. The instance keeps this per-call state in
 * fields, so each call overwrites what the previous call left there.
 */
package com.pelmevel.inv.business.inventory;

import com.ibm.sterling.afc.cassandra.PLTCassandraQueryBuilder;
import com.pelmevel.shared.dbclasses.YFS_Inventory_AlertsDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Alerts;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.common.YCPConfigurationManager;
import com.pelmevel.ycp.common.YCPOrgConfiguration;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YFSInventoryAlertsList implements YFSAPILiterals, YFSConsts, YFSErrors, YFSDatabaseTypes 
{

	/**
	 * Logger whose begin/end timers bracket the read, query and XML steps.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryAlertsList.class);
	/**
	 * Root element of the current request's input, set by getInventoryAlertsList and read by
	 * nearly every other method.
	 */
	private YFCElement _rootNode = null; 
	private int maximumNumberOfRecords = 0; 
	private Map<String, YFS_Inventory_Item> oInventoryItemMap = null;
	/**
	 * Inventory organization resolved by getOrganizationCode; written on the output root, used as
	 * the query's organization and as the fallback EnterpriseCode and calling organization.
	 */
	String sInvorgCode = null;
	/**
	 * OrganizationCode from the input; when void, sInvorgCode is used in its place for the
	 * template lookup and the organization filters.
	 */
	String sOrgCode = "";
	/**
	 * Set from the UseDefaultDistributionRuleId input attribute in getWhereClause and only read
	 * there.
	 */
	boolean bUseDefaultDG = false;

	/**
	 * Returns null when the input document has no root element; otherwise delegates the whole
	 * request.
	 */
	public YFCDocument getInventoryAlertsList(YFSContext oEnv, YFCDocument inDoc) 
	{
		YFCDocument oDoc = null;
		_rootNode = inDoc.getDocumentElement();

		if (_rootNode != null) 
		{
			oDoc = processInventoryAlertsList(oEnv);
		}
		return oDoc;
		
	}

	/**
	 * Order matters: validation fills the organization fields before the template lookup uses them
	 * as EnterpriseCode and before the query uses them as filters.
	 */
	private YFCDocument processInventoryAlertsList(YFSContext oEnv) 
	{
		cat.beginTimer("processInventoryAlertsList");
		try 
		{
			// validate input document (empty attributes and so on)
			validateInputDocument(oEnv);

			YFCDocument oDoc = YFCDocument.createDocument("InventoryItemList");
			oDoc.setLocale(oEnv.getYFCLocale());

			// Find the template for getInventoryAlertsList. If the template has no attributes, include all attributes
			YFCElement templateElement = getTemplateElement(oEnv);
			boolean includeAll = false;

			// An InventoryItemList template with no attributes on its root means every attribute
			// and child is written.
			Map amap = templateElement==null ? 
					null:templateElement.getAttributes();
			if (amap == null || amap.size() == 0) 
			{
				includeAll = true;
			}

			List<YFS_Inventory_Alerts> invAlertList = readInventoryAlertsFromDb(oEnv);
			getInventoryAlertsListXML(oEnv, oDoc, invAlertList, templateElement, includeAll); 

			return oDoc;
		} 
		finally
		{
			cat.endTimer("processInventoryAlertsList");
		}
	}

	/**
	 * Groups the alerts by inventory item and builds one InventoryItem element per item, each
	 * holding an InventoryAlertsList of its alerts, with each level included only where the
	 * template asks for it or has no attributes.
	 */
	private void getInventoryAlertsListXML(YFSContext oEnv, YFCDocument oDoc, List invAlertList, YFCElement templateElement, boolean includeAll) 
	{
		cat.beginTimer("getInventoryAlertsListXML");
		int iInvItemCount = 0;

		YFCElement eItemList = oDoc.getDocumentElement();

		// set InventoryOrganizationCode
		eItemList.setAttribute("InventoryOrganizationCode", sInvorgCode);

		// set the attribute TotalInventoryItemList, if it is needed
		if (includeAll || (templateElement.hasAttribute("TotalInventoryItemList"))) 
		{
			// Writes 0 first, so the early returns below still leave a total. The value is
			// replaced near the end of the method once the items are grouped.
			eItemList.setAttribute("TotalInventoryItemList", iInvItemCount);
		}

		if (invAlertList.size() == 0) 
		{
			return ;
		}
		
		// Find the appropriate template for the child
		YFCElement templateInvItem = templateElement==null?null:templateElement.getChildElement("InventoryItem");
		
		if (templateInvItem == null && !includeAll) 
		{
			return ;
		}

		cat.debug("Total inventory alerts: " + invAlertList.size());

		String sLastInventoryAlertsKey = null;
		// Uses the item object as the map key, so whether two alerts are grouped together depends
		// on how YFS_Inventory_Item instances compare. HashMap iteration order is unspecified, so
		// items are not emitted in the order the alerts were read.
		Map<YFS_Inventory_Item, List<YFS_Inventory_Alerts>> oInvAlertsMap = new HashMap<YFS_Inventory_Item, List<YFS_Inventory_Alerts>>();
		List<YFS_Inventory_Alerts> colInvAlerts = new ArrayList<YFS_Inventory_Alerts>();
		
		for (int i=0; i<invAlertList.size(); i++) 
		{
			YFS_Inventory_Alerts oInvAlerts = (YFS_Inventory_Alerts)invAlertList.get(i);
			YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, oInvAlerts.getInventory_Item_Key());

			if (!oInvAlertsMap.containsKey(oInvItem)) 
			{
				colInvAlerts = new ArrayList<YFS_Inventory_Alerts>();
				colInvAlerts.add(oInvAlerts);
				
				oInvAlertsMap.put(oInvItem, colInvAlerts);
			} 
			else 
			{
				oInvAlertsMap.get(oInvItem).add(oInvAlerts);
			}
			// Keeps the key of the final alert in the list that was read. This same value is
			// written to every item's InventoryAlertsList.
			if (i == (invAlertList.size() - 1)) 
			{
				sLastInventoryAlertsKey = oInvAlerts.getInventory_Alert_Key();
			}
		}
		
		cat.debug("LastInventoryAlertKey: " + sLastInventoryAlertsKey);
		
		String sInvItemKey = null;
		
		// inventory items
		YFCElement eInvItem = null;
		
		// inventory alerts list
		YFCElement eAlertsList = null;

		// inventory alerts
		YFCElement eAlerts = null;

		// True when the whole document is included or when the InventoryItem template element has
		// no attributes.
		boolean includeInvItemAll = includeAll(templateInvItem, includeAll);
		
		if (includeInvItemAll || templateInvItem != null) 
		{
			Iterator<YFS_Inventory_Item> j = oInvAlertsMap.keySet().iterator();
			
			while (j.hasNext()) 
			{
				YFS_Inventory_Item oInv = (YFS_Inventory_Item) j.next();
				
				iInvItemCount++;

				YFCElement templateAlertsList = null;
				
				if (!YFCCommon.equals(oInv.getInventory_Item_Key(), sInvItemKey)) 
				{
					eInvItem = eItemList.createChild("InventoryItem");
					if (includeInvItemAll || templateInvItem.hasAttribute("InventoryItemKey")) 
					{
						eInvItem.setAttribute("InventoryItemKey", oInv.getInventory_Item_Key());
					}
					if (includeInvItemAll || templateInvItem.hasAttribute("ItemID")) 
					{
						eInvItem.setAttribute("ItemID", oInv.getItem_Id());
					}
					if (includeInvItemAll || templateInvItem.hasAttribute("UnitOfMeasure")) 
					{
						eInvItem.setAttribute("UnitOfMeasure", oInv.getUom());
					}
					if (includeInvItemAll || templateInvItem.hasAttribute("ProductClass")) 
					{
						eInvItem.setAttribute("ProductClass", oInv.getProduct_Class());
					}

					templateAlertsList = templateInvItem==null?null:templateInvItem.getChildElement("InventoryAlertsList");
					// An item whose template has no InventoryAlertsList child keeps its attributes
					// but gets no alert list.
					if (templateAlertsList == null && !includeInvItemAll) 
					{
						continue;
					}

					eAlertsList = eInvItem.createChild("InventoryAlertsList");
					boolean includeAlertsAll = includeAll(templateAlertsList, includeInvItemAll);
					
					if (includeAlertsAll || (templateAlertsList != null && templateAlertsList.hasAttribute("LastInventoryAlertKey"))) 
					{
						eAlertsList.setAttribute("LastInventoryAlertKey", sLastInventoryAlertsKey);
					}

				}

				// templateAlertsList is reset to null on each pass. With includeInvItemAll the
				// InventoryAlerts template is therefore null, and each alert is written by getXML
				// with no template.
				YFCElement templateAlert = templateAlertsList==null ? null:templateAlertsList.getChildElement("InventoryAlerts");
				if (templateAlert == null && !includeInvItemAll) 
				{
					continue;
				}

				Iterator<YFS_Inventory_Alerts> k = oInvAlertsMap.get(oInv).iterator();
				
				while (k.hasNext()) 
				{
					YFS_Inventory_Alerts oAlerts = k.next();
					// Each alert serializes itself against the InventoryAlerts template and is
					// appended under the current item's list.
					eAlerts = oAlerts.getXML(oDoc.getOwnerDocument(), templateAlert);
					eAlertsList.appendChild(eAlerts);
				}
			}
		}
		
		// The total counts distinct items, not alerts. For example, 5 alerts spread over 2 items
		// gives TotalInventoryItemList="2".
		if (includeAll || templateElement != null && (templateElement.hasAttribute("TotalInventoryItemList"))) 
		{			
			eItemList.setAttribute("TotalInventoryItemList", oInvAlertsMap!=null?oInvAlertsMap.size():0L);
		}

		if (includeAll || (templateElement != null && templateElement.hasAttribute("OrganizationCode"))) 
		{
			// Echoes the input OrganizationCode, which is void when the caller gave only
			// InventoryOrganizationCode.
			eItemList.setAttribute("OrganizationCode",_rootNode.getAttribute("OrganizationCode"));	
		}		
	}


	/**
	 * Fetches the API template for getInventoryAlertsList keyed by EnterpriseCode, using
	 * OrganizationCode or else the inventory organization. It throws YFS10379 unless the
	 * template's root is InventoryItemList, so callers always receive a non-null element.
	 */
	private YFCElement getTemplateElement(YFSContext oEnv) 
	{
		String apiName = "getInventoryAlertsList";
		YFCDataBuf bufParams = new YFCDataBuf();
		
		if(!YFCCommon.isVoid( sOrgCode))
		{
			bufParams.append("EnterpriseCode", sOrgCode);
		}
		else
		{
			bufParams.append("EnterpriseCode", sInvorgCode);			
		}
		YFCDocument tplDoc = YCPTemplateManager.getInstance().getAPITemplate(oEnv, apiName, _rootNode.getOwnerDocument(), bufParams);

		if (tplDoc == null || tplDoc.getDocumentElement() == null || !YFCUtils.equals(tplDoc.getDocumentElement().getTagName(), "InventoryItemList")) 
		{
			throw new YFCException("YFS10379", apiName);
		}
		YFCElement tplRoot = tplDoc.getDocumentElement();
		
		return tplRoot;
	}

	private List<YFS_Inventory_Alerts> readInventoryAlertsFromDb(YFSContext oEnv) 
	{
		cat.beginTimer("readInventoryAlertsFromDb");
		try 
		{
			PLTQueryBuilder bldr = getWhereClause(oEnv);
			int maxRecs = getMaxRecs();
			List<YFS_Inventory_Alerts> oList = new ArrayList<YFS_Inventory_Alerts>();
			// The read is capped at getMaxRecs rows, with INVENTORY_ALERT_KEY passed to the
			// listing call.
			YFS_Inventory_AlertsDBHome.getInstance().listWithWhere(oEnv, bldr, "INVENTORY_ALERT_KEY", oList, maxRecs);

			return oList;
		} 
		finally
		{
			cat.endTimer("readInventoryAlertsFromDb");
		}
	}


	/**
	 * Builds the alert query. Item keys and virtual item identifiers come from the InventoryItems
	 * child, AlertType and AlertLevel come from a copy of the input attributes, and at most one of
	 * the Node, DistributionRuleId and default-rule filters is applied.
	 */
	private PLTQueryBuilder getWhereClause(YFSContext oEnv) 
	{
		YFCDocument tempDoc = YFCDocument.createDocument(_rootNode.getTagName());
		YFCElement root = tempDoc.getDocumentElement();

		// copy the attributes from the input document to the temp document
		root.setAttributes(_rootNode.getAttributes(true));

		// set the InventoryOrganizationCode in the temp document
		root.setAttribute("InventoryOrganizationCode", sInvorgCode);

		String sNode = _rootNode.getAttribute("Node");
		String sDistributionRuleId = _rootNode.getAttribute("DistributionRuleId");
		String sCallingOrgCode = YFCCommon.isVoid(sOrgCode) ? sInvorgCode : sOrgCode;
		
		// Read from the copy, which also carries the resolved InventoryOrganizationCode.
		bUseDefaultDG = root.getBooleanAttribute("UseDefaultDistributionRuleId");
		
		// the attributes should not be a part of the query
		if (root.hasAttribute("Node")) 
		{
			root.removeAttribute("Node");
		}
		if (root.hasAttribute("DistributionRuleId")) 
		{
			root.removeAttribute("DistributionRuleId");
		}

		YFCElement eInvItems = _rootNode.getChildElement("InventoryItems");


		PLTCassandraQueryBuilder oQuery = new PLTCassandraQueryBuilder((YFCEntityDBHome) YFS_Inventory_AlertsDBHome.getInstance());
		// The always-true start lets every following condition be added with appendAND without
		// tracking whether it is the first.
		oQuery.append("1=1");

		List<YFS_Inventory_Item> invItemList = new ArrayList<YFS_Inventory_Item>();

		List<String> invKeyList = new ArrayList<String>();
		List<String> colItemIdentifier = new ArrayList<String>();
		// if InventoryItems is not empty
		if (eInvItems != null && eInvItems.getChildNodes().getLength() > 0) 
		{
			getInventoryItemList(oEnv, sInvorgCode,eInvItems,invItemList);

			// return an empty list
			if (invItemList.size() == 0) 
			{
				// Requested items that match no inventory item force an always-false condition, so
				// the result is empty instead of unfiltered.
				oQuery.appendAND().append("1=2");
				return oQuery;
			}
			else 
			{
				Iterator<YFS_Inventory_Item> j = invItemList.iterator();
				while (j.hasNext()) 
				{
					YFS_Inventory_Item oInv = (YFS_Inventory_Item)j.next();
					invKeyList.add(oInv.getInventory_Item_Key());
					// Item identifier made of the trimmed ItemID, UOM, product class and
					// organization code joined together. For example, "ABC", "EA", "" and "ORG1"
					// give "ABCEAORG1".
					colItemIdentifier.add( oInv.getItem_Id().trim() + oInv.getUom().trim()+oInv.getProduct_Class().trim() +oInv.getOrganization_Code().trim());
				}
			}
		}

		if ((invKeyList!= null) && invKeyList.size()> 0 ) 
		{
			oQuery.appendAND().appendStringForIN("INVENTORY_ITEM_KEY", (String[])invKeyList.toArray(new String[invKeyList.size()]));
		}

		if (root.hasAttribute("AlertType")) 
		{
			if (YFCCommon.isVoid(root.getAttribute("AlertType"))) 
			{
				// An AlertType attribute that is present but void matches rows whose ALERT_TYPE is
				// a single space.
				oQuery.appendAND().appendString("ALERT_TYPE", "=", " ");
			}
			else 
			{
				oQuery.appendAND().appendString("ALERT_TYPE", "=", root.getAttribute("AlertType"));
			}
		}

		if (root.hasAttribute("AlertLevel")) 
		{
			if (YFCCommon.isVoid(root.getAttribute("AlertLevel"))) 
			{
				// AlertLevel follows the same rule: present but void matches a single space.
				oQuery.appendAND().appendString("ALERT_LEVEL", "=", " ");
			}
			else 
			{
				oQuery.appendAND().appendString("ALERT_LEVEL", "=", root.getAttribute("AlertLevel"));
			}
		}
		// Node takes precedence over DistributionRuleId, which in turn takes precedence over
		// UseDefaultDistributionRuleId; only one of the three filters is applied. When none of
		// them is given and no items are requested, the calling organization is filtered on.
		if (!YFCCommon.isVoid(sNode)) 
		{
			oQuery.appendAND();
			oQuery.appendString("SHIP_NODE", "=", sNode);
		}
		else if (!YFCCommon.isVoid(sDistributionRuleId)) 
		{
			oQuery.appendAND().appendString("DISTRIBUTION_RULE_ID", "=", sDistributionRuleId);
			// get the OrganizationList who has this DG associated with
			YCPOrgConfiguration orgConfig = YCPConfigurationManager.getInstance().getOrganizationListWithEntity(
					oEnv, sCallingOrgCode, "", "", "", "YFS_DISTRIBUTION_RULE", "", "");
			//If the OrganizationList is > 0 then add the organization list to the query
			if (orgConfig != null && orgConfig.getOrgList() != null && orgConfig.getOrgList().size() > 0)
		    {
				List<String> orgList = new ArrayList<String>();

				for (Iterator<YFS_Organization> i=orgConfig.getOrgList().iterator(); i.hasNext();)
    	    	{
					YFS_Organization configOrg = i.next();
					
	    	    	orgList.add(configOrg.getOrganization_Code());
    	    	}
				oQuery.appendAND();
				oQuery.appendStringForIN("ORGANIZATION_CODE",(String[])orgList.toArray(new String[orgList.size()]));
			}
		}
		else if (bUseDefaultDG) 
		{
			oQuery.appendAND().appendString("ORGANIZATION_CODE", "=", sCallingOrgCode);

			// The calling organization's default distribution rule narrows the query further only
			// when one is set.
			String sDefaultDG = YSCFactory.getInstance().getOrganization(oEnv,sCallingOrgCode, true).getDefault_Distribution_Rule_Id();
			if (!YFCCommon.isVoid(sDefaultDG)) 
			{
				oQuery.appendAND().appendString("DISTRIBUTION_RULE_ID", "=", sDefaultDG);
			}
		}
		else if (invKeyList.size() == 0) 
		{
			// Without items, node or rule filters, the query falls back to the calling
			// organization's own alerts.
			oQuery.appendAND().appendString("ORGANIZATION_CODE", "=", sCallingOrgCode);
		}

		// The collected identifiers, empty when no items were requested, are handed to the
		// Cassandra manager as an IN condition.
		OMPFactory.getInstance().getCassandraManager().appendVirtualItemIdentifier(oEnv, oQuery, colItemIdentifier,"IN");
		return oQuery;
	}
	/**
	 * Reads the requested inventory items for one inventory organization. The generated clause has
	 * the form WHERE org = X AND ((key = K1) OR (item = I2 AND uom = U2)), one parenthesized group
	 * per child element. Each group uses InventoryItemKey when present, and otherwise ItemID with
	 * UnitOfMeasure and ProductClass where they are given. Rows are appended to the caller's list
	 * without a limit.
	 */
	private List<YFS_Inventory_Item> getInventoryItemList(YFSContext oEnv, String sInvOrgCode,YFCElement ItemList,List<YFS_Inventory_Item> invItemList)
	{
		cat.beginTimer("getInventoryItemList");
		try 
		{
			PLTQueryBuilder builder = new PLTQueryBuilder(false);
			builder.append(" WHERE ");
			builder.appendString(YFS_Inventory_ItemDBHome.getInstance().getColumnName("InventoryOrganizationCode"), "=",sInvOrgCode);
			boolean isFirst = true;
			for (YFCElement eItem : ItemList.getChildren())
			{
				// The outer opening parenthesis is written only before the first child, and the
				// matching close below only when at least one child was seen.
				if (isFirst) 
				{
					builder.appendAND().appendOpenParenthesis();
					isFirst = false;
				}
				else 
				{
					builder.appendOR();
				}
				builder.appendOpenParenthesis();
				if (!YFCCommon.isVoid(eItem.getAttribute("InventoryItemKey"))) 
				{
					builder.appendString(YFS_Inventory_ItemDBHome.getInstance().getColumnName("InventoryItemKey"), "=", eItem.getAttribute("InventoryItemKey"));
				}
				else 
				{
					if (!YFCCommon.isVoid(eItem.getAttribute("ItemID"))) 
					{
						builder.appendString(YFS_Inventory_ItemDBHome.getInstance().getColumnName("ItemID"), "=", eItem.getAttribute("ItemID"));
					}
					if (!YFCCommon.isVoid(eItem.getAttribute("UnitOfMeasure"))) 
					{
						builder.appendAND();
						builder.appendString(YFS_Inventory_ItemDBHome.getInstance().getColumnName("UnitOfMeasure"), "=", eItem.getAttribute("UnitOfMeasure"));
					}
					if (!YFCCommon.isVoid(eItem.getAttribute("ProductClass"))) 
					{
						builder.appendAND();
						builder.appendString(YFS_Inventory_ItemDBHome.getInstance().getColumnName("ProductClass"), "=", eItem.getAttribute("ProductClass"));
					}
				}
				builder.appendCloseParenthesis();
			}
			if (!isFirst) 
			{
				builder.appendCloseParenthesis();
			}
			YFS_Inventory_ItemDBHome.getInstance().listWithWhere(oEnv, builder, invItemList, Integer.MAX_VALUE);	

			return invItemList;
		}
		finally
		{
			cat.endTimer("getInventoryItemList");
		}
	}


	private int getMaxRecs() 
	{
		// A MaximumRecords of 0 becomes 500, while any other value, negative included, is passed
		// through unchanged.
		int maxRecs = _rootNode.getIntAttribute("MaximumRecords");
		if (maxRecs == 0) 
		{
			maxRecs = 500;
		}
		return maxRecs;
	}

	/**
	 * Returns InventoryOrganizationCode after checking that organization exists. When it is void,
	 * the method instead looks up OrganizationCode and returns that organization's inventory
	 * organization. Either unknown code throws YFS10395.
	 */
	private String getOrganizationCode(YFSContext oEnv) 
	{
		YFS_Organization oOrg = null;
		String invOrgCode = _rootNode.getAttribute("InventoryOrganizationCode");
		if (YFCUtils.isVoid(invOrgCode)) 
		{
			String orgCode = _rootNode.getAttribute("OrganizationCode");
			//if a organization code is given, then get the inventory organization code.
			if (! YFCUtils.isVoid(orgCode)) 
			{
				//Verify organization
				oOrg = YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, orgCode);

				if (oOrg == null)
				{
					YFCException ex = new YFCException("YFS10395");
					ex.setAttribute("OrganizationCode", orgCode);
					throw ex;
				}
				invOrgCode = oOrg.getInventory_Organization_Code();
			}
		} 
		else 
		{
			//Verify organization
			oOrg = YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, invOrgCode);
			if (oOrg == null) 
			{
				YFCException ex = new YFCException("YFS10395");
				ex.setAttribute("InventoryOrganizationCode", invOrgCode);
				throw ex;
			}
		}
		return invOrgCode;
	}

	/**
	 * Rejects the request with YFS10013 for a wrong root tag and with YFS10435 when both
	 * organization codes are void. It then fills the two organization fields and throws YFS10460
	 * for any InventoryItem child that has neither ItemID nor InventoryItemKey.
	 */
	private void validateInputDocument(YFSContext oEnv) 
	{
		if ((_rootNode.getNodeType() != 1) || !YFCUtils.equals(_rootNode.getTagName(),"InventoryAlerts")) 
		{
			YFCException ex = new YFCException("YFS10013");
			ex.setAttribute("Expected Root Node", "InventoryAlerts");
			ex.setAttribute("Received Root Node", _rootNode.getTagName());
			throw ex;
		}

		
		
		if (YFCUtils.isVoid(_rootNode.getAttribute("InventoryOrganizationCode"))  && YFCUtils.isVoid(_rootNode.getAttribute("OrganizationCode"))) 
		{
			YFCException ex = new YFCException("YFS10435");
			ex.setAttribute("InventoryOrganizationCode", _rootNode.getAttribute("InventoryOrganizationCode"));
			ex.setAttribute("OrganizationCode", _rootNode.getAttribute("OrganizationCode"));
			throw ex;
		}

		// Resolving the inventory organization here also verifies that it exists before any query
		// is built.
		sInvorgCode = getOrganizationCode(oEnv);
		sOrgCode	= _rootNode.getAttribute("OrganizationCode");
		YFCElement eInventoryItems = _rootNode.getChildElement("InventoryItems");
		
		if (eInventoryItems != null && eInventoryItems.getElementsByTagName("InventoryItem") != null) 
		{
			for(YFCElement  childNode:eInventoryItems.getChildren("InventoryItem")) 
			{
				if ((childNode.getNodeType() != 1) || !YFCUtils.equals(childNode.getNodeName(), "InventoryItem")) 
				{
					YFCException ex = new YFCException("YFS10013");
					ex.setAttribute("Expected Root Node ", "InventoryItem");
					ex.setAttribute(" Actually received Node ", childNode.getNodeName());
					throw ex;
				}
				if (YFCUtils.isVoid(childNode.getAttribute("ItemID")) && YFCUtils.isVoid(childNode.getAttribute("InventoryItemKey"))) 
				{
					 YFCException yfcExc=new YFCException("YFS10460");
					 yfcExc.setAttribute("ItemID", childNode.getAttribute("ItemID"));
					 yfcExc.setAttribute("InventoryItemKey", childNode.getAttribute("InventoryItemKey"));
					 throw yfcExc; 					   						  					
				}
			}
		}
	}
	/**
	 * Returns true when the parent level is already fully included. Otherwise it returns true only
	 * for a non-null element with no attributes, so a null element gives false.
	 */
	private boolean includeAll(YFCElement elem, boolean include) 
	{
		boolean includeAll = false;

		if (include) 
		{
			return !includeAll;
		}

		// elem can be null
		if (elem != null) 
		{
			Map amap = elem.getAttributes();
			if (amap.size() == 0) 
			{
				includeAll = true;
			}
		}
		return includeAll;
	}
}
