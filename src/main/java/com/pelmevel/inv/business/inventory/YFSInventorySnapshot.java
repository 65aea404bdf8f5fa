/*
 * Builds an XML inventory snapshot for one ship node, or for every node of an enterprise
 * organization, listing inventory items that have supply at each node and, when the output
 * template asks for demand details, demand as well. getInventorySnapShot reads the options from
 * the input element and resolves the list of nodes. It then pages through inventory items in key
 * order, up to 1000 per page, through readInventoryItems and the query built by
 * getInventoryItemListWC. For each item it loads supply and demand records in batches through an
 * availability manager and groups them by inventory item key in shared maps. It then appends Item
 * elements with SupplyDetails and DemandDetails shaped by the API output template, and returns the
 * whole document serialized as a string.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_AddnlDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEntityDBHome;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.StringHolder;

/**
 * 
 * The snapshot query also includes the result sets from the Addnl tables.
 * 
 */

public class YFSInventorySnapshot implements YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn {

	/**
	 * Shared logger for this class; most methods bracket their work with beginTimer and endTimer
	 * on it, ending the timer in a finally block so it closes even when an exception escapes.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventorySnapshot.class);

	/**
	 * Standalone driver: opens a context, parses an input XML file from a fixed path, passes that
	 * file's ShipNode attribute and root to getInventorySnapShot, prints the returned XML and
	 * commits the context.
	 */
	public static void main(String[] args) throws Exception {
		YFSContext oEnv=null;
		oEnv= new YCPContext("sampleuser", "sampleuser");
		YFCDocument doc = null;
		File x = new File("D:/6.0/Inventory/XML/inventorySnapshot.xml");
		FileReader xml = new FileReader(x);
		doc = YFCDocument.parse(xml);
		YFCElement root = doc.getDocumentElement();
		
		String sShipString = root.getAttribute("ShipNode");
		YFSInventorySnapshot obj = new YFSInventorySnapshot();
		
		String snapShot=obj.getInventorySnapShot(oEnv, sShipString, root);	
		System.out.println(snapShot);
		oEnv.commit();
	}

	public static void getInventoryMismatch(YFSContext oEnv, String inXMLBuf, int eBufType, boolean bApplyDifferences,
			StringHolder outXMLBuf) {

	}

	/**
	 * Writes sShipNode onto the root as its ShipNode attribute, replacing any value already there,
	 * then delegates. When root is void nothing is set, so the delegate finds neither a node nor
	 * an organization code and throws YCM0002.
	 */
	public static String getInventorySnapShot(YFSContext oEnv, String sShipNode, YFCElement root) {
		if (!YFCCommon.isVoid(root)) {
			root.setAttribute("ShipNode", sShipNode);
		}
		return getInventorySnapShot(oEnv, root);
	}

	/**
	 * Reads the options from rootElement, checks that a node or an organization is given, loads
	 * the output template and walks each node's items page by page. Each written item gets the
	 * supply and demand records found for it, and the finished document is returned as a string. A
	 * YFCException raised inside the main block comes back wrapped as YFS10001.
	 */
	public static String getInventorySnapShot(YFSContext oEnv, YFCElement rootElement) {

		cat.beginTimer("getInventorySnapShot");
		try {
			/** Input variables check and declarations * */

			String sShipNode = "";
	        String sOrgCode = "";
	        boolean bGetFutureSupplies = false;
	        List<String> supplyTypeList = new ArrayList();
	        // Zero here is only a default; when the input has a node, a positive
	        // MaximumNumberOfItems replaces it, and in every other case it becomes
	        // Integer.MAX_VALUE.
	        int iMaximumNumberOfItems = 0;
	        String sLastInventoryKey = "";

			if (!YFCCommon.isVoid(rootElement)) {

				sShipNode = rootElement.getAttribute("ShipNode");
				if (YFCUtils.isVoid(sShipNode)) {
					// ShipString is read only as a fallback when ShipNode is void.
					sShipNode = rootElement.getAttribute("ShipString");
				}
				sOrgCode = rootElement.getAttribute("OrganizationCode", "");
				bGetFutureSupplies = rootElement.getBooleanAttribute("GetFutureSupplies", false);
				YFCElement InventorySupplyTypeList = null;
				YFCNodeList supplyTypeListElem = null;
				String sSupplyType = "";

				// Supply types are collected only when GetFutureSupplies is true; otherwise
				// supplyTypeList stays empty and the item query keeps its plain ETA filter.
				if (bGetFutureSupplies) {
					InventorySupplyTypeList = rootElement.getChildElement("InventorySupplyTypeList");
					if (!YFCCommon.isVoid(InventorySupplyTypeList)) {
						supplyTypeListElem = InventorySupplyTypeList.getElementsByTagName("InventorySupplyType");
					}
				}

				if (!YFCCommon.isVoid(supplyTypeListElem)) {
					Iterator iter = supplyTypeListElem.iterator();
					while (iter.hasNext()) {
						YFCElement supplyTypeElem = (YFCElement) iter.next();
						sSupplyType = supplyTypeElem.getAttribute("SupplyType");
						// Void supply types and repeats are dropped, so the list keeps each type
						// once, in the order first seen.
						if (!YFCCommon.isVoid(sSupplyType) && !supplyTypeList.contains(sSupplyType)) {
							supplyTypeList.add(sSupplyType);
						}
					}
				}

				// The item cap and the resume key are honoured only when a node is given; with
				// only OrganizationCode the cap is Integer.MAX_VALUE and every node starts from
				// its first item.
				if (!YFCCommon.isVoid(sShipNode)) {
					if (rootElement.getIntAttribute("MaximumNumberOfItems") > 0)
						iMaximumNumberOfItems = rootElement.getIntAttribute("MaximumNumberOfItems");
					else {
						iMaximumNumberOfItems = Integer.MAX_VALUE;
					}
					sLastInventoryKey = rootElement.getAttribute("LastInventoryItemKey");
				}
				else {
					iMaximumNumberOfItems = Integer.MAX_VALUE;
				}
			}

				if (YFCLogManager.verboseEnabled) {
					cat.verbose(sShipNode);
				}

				// Per-node cursors holding the last inventory item key covered by the latest
				// supply batch and the latest demand batch; both are reset for each node.
				String sLastItemKey = "";
				String sLastItemKeyForDemand = "";

				List colItem = new ArrayList();

				// Buffers shared with the read helpers, which clear and refill them on every call;
				// the two maps hold inventory item key to list of records for the current batch
				// only.
				List colNodeSupply = new ArrayList();
				List colNodeDemand = new ArrayList();

				Map itemSupply = new HashMap();
				Map oInvItemDemandMap = new HashMap();
				YFCElement subNode = null;
				YFCElement tempRootElem = null;

				YFCElement tempShipElem = null;
				YFCElement tempItemElem = null;
				YFCElement tempLangListElem = null;
				YFCElement tempSupplyElem = null;
				YFCElement tempDemandElem = null;

				// At least one of node or organization code is required; both void means there is
				// nothing to snapshot.
				if (YFCUtils.isVoid(sShipNode) && YFCUtils.isVoid(sOrgCode)) {
					YFCException ex = new YFCException("YCM0002");
					ex.setAttribute("ShipNode", sShipNode);
					ex.setAttribute("OrganizationCode", sOrgCode);
					throw ex;
				}

				try {
					// The output template is looked up for this API name with an empty
					// GetInventorySnapShot input; without a template the call fails with YCM0038.
					YFCDocument inDoc = YFCDocument.createDocument("GetInventorySnapShot");
					String sAPIName = "getInventorySnapShot";
					YFCDocument tempDoc = YCPTemplateManager.getInstance().getTemplateDocument(oEnv,
							sAPIName, inDoc);
					if (tempDoc == null) {
						throw (new YFCException("YCM0038", sAPIName));
					}
					tempRootElem = tempDoc.getDocumentElement();

					YFCDocument XMLDoc = YFCDocument.createDocument();
					YFCElement root = XMLDoc.createElement("InventorySnapShot");
					XMLDoc.appendChild(root);
					List oOrganizationList = new ArrayList();
					YFS_Organization oOrg = null;

					// With no node given, the organization code is first checked
					// (isValidOrganizationCode throws YCP0040 when it is unknown). Then every
					// organization marked IS_NODE='Y' under that enterprise is listed through a
					// join on YFS_ORG_ENTERPRISE. With a node given, a single new organization
					// object carrying the node code gives the loop below exactly one entry.
					if (YFCUtils.isVoid(sShipNode) && isValidOrganizationCode(oEnv, sOrgCode)) {
						PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_OrganizationDBHome.getInstance(),
								false);
						qBldr.append(
								" ,YFS_ORG_ENTERPRISE WHERE ");
						qBldr.appendString("YFS_ORG_ENTERPRISE.ENTERPRISE_ORGANIZATION_KEY", "=", sOrgCode);
						qBldr.append(
								" AND YFS_ORGANIZATION.IS_NODE='Y' and YFS_ORG_ENTERPRISE.ORGANIZATION_KEY=YFS_ORGANIZATION.ORGANIZATION_KEY");
						oOrganizationList = YFS_OrganizationDBHome.getInstance().listWithWhere(oEnv, qBldr,
								Integer.MAX_VALUE);
					} else {
						YFS_Organization oTmpOrg = YFS_Organization.newInstance();
						oTmpOrg.setOrganization_Code(sShipNode);
						oOrganizationList.add(oTmpOrg);
					}

					// Today's database date is taken as the snapshot time.
					YDate oToday = oEnv.getDBDate().getYDate();
					// The remaining count is shared by all nodes, so MaximumNumberOfItems caps
					// items read across the whole list, not per node.
					int iItemsRemainingTobeFetched = iMaximumNumberOfItems;
					Iterator i = oOrganizationList.iterator();
					while (i.hasNext()) {
						// Supply and demand cursors restart for each node, because each node's
						// items are read from the first key.
						sLastItemKey = "";
						sLastItemKeyForDemand = "";
						YFS_Organization oTmpOrg = (YFS_Organization) i.next();
						sShipNode = oTmpOrg.getOrganization_Code();
						cat.verbose("reading snapshot for org: " + sShipNode);
						tempShipElem = tempRootElem.getChildElement("ShipNode");
						// A template without a ShipNode element ends the call at once, returning
						// only the empty InventorySnapShot root built so far.
						if (tempShipElem == null) {
							return getStringFromDocument(oEnv, XMLDoc);
						}
						subNode = XMLDoc.createElement("ShipNode");

						// Output attributes appear only when the template names them;
						// CompleteInventoryFlag is always written as "Y".
						if (tempShipElem.hasAttribute("ShipNode")) {
							subNode.setAttribute("ShipNode", sShipNode);
						}

						if (tempShipElem.hasAttribute("CompleteInventoryFlag")) {
							subNode.setAttribute("CompleteInventoryFlag", "Y");
						}

						root.appendChild(subNode);

						tempItemElem = tempShipElem.getChildElement("Item");
						// A ShipNode template without an Item child returns after appending this
						// first ShipNode element, so later nodes are not read.
						if (tempItemElem == null) {
							return getStringFromDocument(oEnv, XMLDoc);
						}

						boolean includeAll = false;
						Map amap = tempItemElem.getAttributes();
						// An Item template element with no attributes means all item attributes,
						// so descriptions are then added without being named.
						if ((amap == null) || (amap.size() == 0)) {
							includeAll = true;
						}

						tempDemandElem = (tempItemElem == null) ? null : tempItemElem
								.getChildElement("DemandDetails");
						// Demand is read, and counted in the item query, only when the template's
						// Item has a DemandDetails child.
						boolean bQueryForDemand = (tempDemandElem == null) ? false : true;

						// True when the template asks for item attributes beyond the four identity
						// ones, which means the item master record must be read.
						boolean bTemplateHasOtherAttrs = templateHasOtherAttributes(tempItemElem);
						YFSAvailabilityManagerImpl availMgr = new YFSAvailabilityManagerImpl();

						YFCElement item = null;
						// Starting at 1000 enters the loop, and it continues only while a page
						// comes back full. With a cap of 2500 the pages are 1000, 1000 and then
						// 500, and the short page ends the loop.
						int lItemInvtCount = 1000;

						String sLastInventoryItemKeyInOutput = "";

						while ((lItemInvtCount >= 1000)) {
							colItem.clear();
							// Stops once the cap is used up; with a cap of exactly 2000, two full
							// pages leave 0 and the loop ends before a third query.
							if (iItemsRemainingTobeFetched <= 0) {
								break;
							}
                            
							colItem = readInventoryItems(oEnv, sShipNode, sLastInventoryKey, sOrgCode, oToday,
									bQueryForDemand, bGetFutureSupplies, supplyTypeList,
									iItemsRemainingTobeFetched);
							lItemInvtCount = colItem.size();
							if (lItemInvtCount == 0) {
								break;
							}
							iItemsRemainingTobeFetched = iItemsRemainingTobeFetched - lItemInvtCount;

							// The next page starts after this key because the item query filters
							// INVENTORY_ITEM_KEY > last key and orders by that key.
							sLastInventoryKey = ((YFS_Inventory_Item) colItem.get(lItemInvtCount - 1))
									.getInventory_Item_Key();
							cat.debug("The Last InventoryItemKey0: " + sLastInventoryKey);

							cat.debug("sLastItemKey0: " + sLastItemKey);

							Iterator itemItr = colItem.iterator();
							while (itemItr.hasNext()) {
								YFS_Inventory_Item oInvItem = (YFS_Inventory_Item) itemItr.next();

								cat.debug("The Last InventoryItemKey1: " + sLastInventoryKey);
								cat.debug("sLastItemKey1: " + sLastItemKey);
								cat.debug("sLastItemKeyForDemand1: " + sLastItemKeyForDemand);

								// Supply is read again only when this item's key is at or past the
								// last key covered by the previous batch. Items below that key are
								// served from itemSupply. The equal case rereads because the last
								// item of a batch may be only partly covered. The initial empty
								// cursor compares below any key, so the first item always reads.
								if (sLastItemKey.compareTo(oInvItem.getInventory_Item_Key()) <= 0) {
									cat.debug("GOING INTO READ SUPPLY");
									sLastItemKey = readInventorySupplyForNode(oEnv, availMgr,
											sShipNode, oInvItem, sLastItemKey,
											colNodeSupply, itemSupply,
											bGetFutureSupplies, supplyTypeList);
									cat.debug("The Last InventoryItemKey2: " + sLastInventoryKey);
									cat.debug("sLastItemKey2: " + sLastItemKey);
								}

								// The same cursor rule as for supply, applied to demand and only
								// when the template asks for it.
								if (bQueryForDemand
										&& (sLastItemKeyForDemand
												.compareTo(oInvItem.getInventory_Item_Key()) <= 0)) {
									cat.debug("GOING INTO READ DEMAND");
									sLastItemKeyForDemand = readInventoryDemandForNode(oEnv, availMgr,
											sShipNode, oInvItem, sLastItemKeyForDemand,
											colNodeDemand, oInvItemDemandMap, oToday);
									cat.debug("The Last InventoryItemKey3: " + sLastInventoryKey);
									cat.debug("sLastItemKeyForDemand3: " + sLastItemKeyForDemand);
								}

								List oItemSupply = (List) itemSupply.get(oInvItem.getInventory_Item_Key());
								List oItemDemand = (List) oInvItemDemandMap.get(oInvItem.getInventory_Item_Key());

								// An item with no supply and no demand in the current batches is
								// left out of the output entirely.
								if (((oItemSupply != null) && (oItemSupply.size() > 0))
										|| ((oItemDemand != null) && (oItemDemand.size() > 0))) {

									item = oInvItem.getXML(root.getOwnerDocument(), tempItemElem, "Item");

									// The item master is read only when descriptions may be
									// needed; if getItemDetails returns null the item is written
									// without description attributes.
									if (includeAll || bTemplateHasOtherAttrs) {
										YFS_Item oItem = YCMFactory.getInstance().getItemFactory()
												.getItemDetails(oEnv, oInvItem.getOrganization_Code(),
														oInvItem.getItem_Id(), oInvItem.getProduct_Class(),
														oInvItem.getUom());
										if (oItem != null) {
											if (includeAll || tempItemElem.hasAttribute("Description")) {
												item.setAttribute("Description", oItem.getDescription());
											}

											if (includeAll || tempItemElem.hasAttribute("ShortDescription")) {
												item.setAttribute("ShortDescription",
														oItem.getShort_Description());
											}

											if (includeAll
													|| tempItemElem.hasAttribute("ExtendedDescription")) {
												item.setAttribute("ExtendedDescription",
														oItem.getExtended_Description());
											}

											// Language descriptions are added only when the
											// template has a LanguageDescriptionList containing a
											// LanguageDescription element.
											tempLangListElem = tempItemElem
													.getChildElement("LanguageDescriptionList");
											if ((tempLangListElem != null)
													&& (tempLangListElem
															.getChildElement("LanguageDescription") != null)) {
												YCMFactory.getInstance().getItemFactory()
														.addLanguageDescNodes(oEnv, item, oItem);
											}
										}
									}
									subNode.appendChild(item);

									// Tracks the last item actually written, which can be lower
									// than sLastInventoryKey when the trailing items of a page had
									// nothing to output.
									sLastInventoryItemKeyInOutput = oInvItem.getInventory_Item_Key();
									// Supply still decides whether the item is written, but
									// SupplyDetails are emitted only when the template contains
									// that element.
									tempSupplyElem = tempItemElem.getChildElement("SupplyDetails");
									if ((tempSupplyElem != null) && (oItemSupply != null)
											&& (oItemSupply.size() > 0)) {
										createItemSupplySnapShot(oEnv, oItemSupply, item, tempSupplyElem);
									}

									if ((tempDemandElem != null) && (oItemDemand != null)
											&& (oItemDemand.size() > 0)) {
										createItemDemandSnapShot(oEnv, oItemDemand, item, tempDemandElem);
									}
								}
							}
						}
						// Reported only when the template asks; it stays empty when no item was
						// written for this node.
						if (tempShipElem.hasAttribute("LastInventoryItemKey")) {
							subNode.setAttribute("LastInventoryItemKey", sLastInventoryItemKeyInOutput);
						}
						// Clearing the resume key makes the next node start from its first item,
						// so an input LastInventoryItemKey affects only the first node read.
						sLastInventoryKey = "";
					}
					// Serialization failures are wrapped as YFCException, which the catch below
					// then wraps again.
					try {
						StringWriter write = new StringWriter();
						XMLDoc.serialize(write);
						String startXML = write.toString();
						return startXML;
					} catch (Exception ex) {
						throw new YFCException(ex);
					}
				} catch (YFCException ex) {
					// Every YFCException from this block, whatever its source, is rethrown as
					// YFS10001 with TableName set to YFS_INVENTORY_SUPPLY.
					YFCException yex = new YFCException(ex, "YFS10001");
					yex.setAttribute("TableName", "YFS_INVENTORY_SUPPLY");
					throw yex;
				}

			
		} finally {
			cat.endTimer("getInventorySnapShot");
		}

	}

	/**
	 * Clears both shared buffers, reads up to 1000 supply rows at the node whose item key is at or
	 * after the current item, and regroups them by item key into oInvItemSupplyMap. Returns the
	 * key of the last row read. When no row is found it returns the incoming key unchanged and
	 * leaves the map empty.
	 */
	private static String readInventorySupplyForNode(YFSContext oEnv, YFSAvailabilityManagerImpl oAvMgrImpl,
			String sShipNode, YFS_Inventory_Item oInvItem, String sLastItemKey, List colNodeSupply,
			Map oInvItemSupplyMap, boolean bGetFutureSupplies, List<String> supplyTypeList) {
		colNodeSupply.clear();
		oInvItemSupplyMap.clear();
		colNodeSupply.addAll(oAvMgrImpl.readCurrentSupplyForNode(oEnv, sShipNode, ">=",
				oInvItem.getInventory_Item_Key(), 1000L, bGetFutureSupplies, supplyTypeList, true));
		if (colNodeSupply.size() > 0) {
			sLastItemKey = ((YFS_Inventory_Supply) colNodeSupply.get(colNodeSupply.size() - 1))
					.getInventory_Item_Key();

			// A full page ending on the current item may hide more of its supplies
			if ((YFCDoubleUtils.equals(colNodeSupply.size(), 1000.0))
					&& (oInvItem.getInventory_Item_Key().compareTo(sLastItemKey) == 0)) {
				// Re-reads every supply row of this item with no practical limit (2147483647 is
				// Integer.MAX_VALUE), then up to 1000 rows of later items. For example, an item
				// with 1500 rows then has all 1500 in its list instead of the first 1000.
				colNodeSupply.clear();
				colNodeSupply.addAll(oAvMgrImpl.readCurrentSupplyForNode(oEnv, sShipNode,
						"=", oInvItem.getInventory_Item_Key(), 2147483647L,
						bGetFutureSupplies, supplyTypeList));

				colNodeSupply.addAll(oAvMgrImpl.readCurrentSupplyForNode(oEnv, sShipNode,
						">", oInvItem.getInventory_Item_Key(), 1000L, bGetFutureSupplies,
						supplyTypeList));
			}

			// The cursor becomes the last item key in the combined list, which is always at or
			// after the current item.
			sLastItemKey = formItemSupplyMapFromNodeSupply(oEnv, oInvItemSupplyMap, colNodeSupply);
		}
		return sLastItemKey;
	}

	/**
	 * Demand counterpart of readInventorySupplyForNode: it reads up to 1000 demand rows at the
	 * node from the current item onward, passing oToday through to the manager. It then groups
	 * them by item key and returns the last key read, or the incoming key when nothing is found.
	 */
	private static String readInventoryDemandForNode(YFSContext oEnv, YFSAvailabilityManagerImpl oAvMgrImpl,
			String sShipNode, YFS_Inventory_Item oInvItem, String sLastItemKeyForDemand, List colNodeDemand,
			Map oInvItemDemandMap, YDate oToday) {
		colNodeDemand.clear();
		oInvItemDemandMap.clear();

		colNodeDemand.addAll(oAvMgrImpl.readCurrentDemandForNode(oEnv, oToday, sShipNode,
				">=", oInvItem.getInventory_Item_Key(), 1000L));

		if (colNodeDemand.size() > 0) {
			sLastItemKeyForDemand = ((YFS_Inventory_Demand) colNodeDemand.get(colNodeDemand
					.size() - 1)).getInventory_Item_Key();

			// A full page ending on the current item may hide more of its demands
			if ((YFCDoubleUtils.equals(colNodeDemand.size(), 1000.0))
					&& (oInvItem.getInventory_Item_Key().compareTo(sLastItemKeyForDemand) == 0)) {
				// As for supply, the page is replaced by all of this item's demand rows plus up to
				// 1000 rows of later items.
				colNodeDemand.clear();

				colNodeDemand.addAll(oAvMgrImpl.readCurrentDemandForNode(oEnv, oToday, sShipNode,
						"=", oInvItem.getInventory_Item_Key(), 2147483647L));

				colNodeDemand.addAll(oAvMgrImpl.readCurrentDemandForNode(oEnv, oToday, sShipNode,
						">", oInvItem.getInventory_Item_Key(), 1000L));
			}

			sLastItemKeyForDemand = formItemDemandMapFromNodeDemand(oEnv, oInvItemDemandMap,
					colNodeDemand);
		}
		return sLastItemKeyForDemand;
	}

	/**
	 * Never returns false: it either finds the organization and returns true or throws YCP0040
	 * carrying the code.
	 */
	private static boolean isValidOrganizationCode(YFSContext oEnv, String sOrgCode) {
		PLTQueryBuilder bldr = getOrganizationWC(sOrgCode);
		YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance().selectWithWhere(oEnv, bldr);
		if (oOrg == null) {
			YFCException e = new YFCException("YCP0040");
			e.setAttribute("OrganizationCode", sOrgCode);
			throw e;
		}
		return true;
	}

	/**
	 * Returns a builder on the organization table matching ORGANIZATION_CODE equal to sOrgCode,
	 * with the value added through appendString.
	 */
	static PLTQueryBuilder getOrganizationWC(String sOrgCode) {
		StringBuffer sWhere = new StringBuffer();
		sWhere.append("WHERE ").append("ORGANIZATION_CODE").append("='")
				.append(sOrgCode).append("'");
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_OrganizationDBHome.getInstance());
		bldr.appendString("ORGANIZATION_CODE", "=", sOrgCode);
		return bldr;
	}

	/**
	 * Appends to the caller's aList the distinct item keys with supply at the node: first from the
	 * supply table in key order, then keys from the Addnl supply table that are not already in the
	 * list. Each key is trimmed before use. Entries already in aList also count when skipping
	 * duplicates.
	 */
	public static void readItems(YFSContext oEnv, String sShipNode, List aList) {
		final String sFunctionName = "readGIV";
		String sSupplyWhereClause = getSelectForReadItemsSupply(sShipNode);
		String sSupplyAddnlWhereClause = getSelectForReadItemsSupplyAddnl(sShipNode);
		Statement stmt = null;
		Statement stmt2 = null;

		try {
			// Each table is queried on the connection for its own entity; both statements are
			// closed in the finally block.
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,
					YFS_Inventory_SupplyDBHome.getInstance()).createStatement();
			stmt2 = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,
					YFS_Inventory_Supply_AddnlDBHome.getInstance()).createStatement();
			ResultSet rs = stmt.executeQuery(sSupplyWhereClause);
			while (rs.next()) {
				aList.add(rs.getString("INVENTORY_ITEM_KEY").trim());
			}

			rs.close();

			ResultSet rs2 = stmt2.executeQuery(sSupplyAddnlWhereClause);
			while (rs2.next()) {
				String sItemKey = rs2.getString("INVENTORY_ITEM_KEY").trim();

				if (!aList.contains(sItemKey)) {
					aList.add(sItemKey);
				}
			}
			rs2.close();
		} catch (Exception ex) {
			// Any failure is rethrown as YFS10001, and the Query attribute always carries the
			// supply table's query text.
			YFCException yex = new YFCException(ex, "YFS10001");
			yex.setAttribute("Query", sSupplyWhereClause);
			throw yex;
		} finally {
			YFSDBHome.closeStatement(stmt);
			YFSDBHome.closeStatement(stmt2);
		}
	}

	/**
	 * Renders the item-key query for the Addnl supply table as SQL text.
	 */
	private static String getSelectForReadItemsSupplyAddnl(String sShipNode) {
		return getSelectForReadItems(YFS_Inventory_Supply_AddnlDBHome.getInstance()
				.getTableCode(), sShipNode).getReadableWhereClause(true);
	}

	/**
	 * Renders the item-key query for the main supply table as SQL text.
	 */
	private static String getSelectForReadItemsSupply(String sShipNode) {
		return getSelectForReadItems(YFS_Inventory_SupplyDBHome.getInstance().getTableCode(),
				sShipNode).getReadableWhereClause(true);
	}

	/**
	 * Builds SELECT DISTINCT INVENTORY_ITEM_KEY from the given table, keeping rows at the node
	 * whose ETA equals YFCDate.LOW_DATE, ordered by item key.
	 */
	private static PLTQueryBuilder getSelectForReadItems(String sTableCode, String sShipNode) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
		qBldr.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER
				+ " DISTINCT INVENTORY_ITEM_KEY FROM " + sTableCode);
		qBldr.appendWHERE().appendString("SHIPNODE_KEY", "=", sShipNode);
		qBldr.appendAND().appendOpenParenthesis()
				.appendYDate("ETA", "=", YFCDate.LOW_DATE)
				.appendCloseParenthesis();
		qBldr.appendOrderBy("INVENTORY_ITEM_KEY");
		return qBldr;
	}

	/**
	 * Reads one page of inventory items, limited to 1000 or the remaining count if smaller; with
	 * 250 remaining the page is at most 250 rows. Rows come in item key order, starting after
	 * sLastInventoryKey.
	 */
	public static List readInventoryItems(YFSContext oEnv, String sShipNode, String sLastInventoryKey,
			String sOrgCode, YDate oToday, boolean bQueryForDemand, boolean bGetFutureSupplies,
			List<String> supplyTypeList, int iItemsRemainingTobeFetched) {
		cat.beginTimer("readInventoryItems");
		int iMaxRecords = 1000;
		if (iItemsRemainingTobeFetched < 1000) {
			iMaxRecords = iItemsRemainingTobeFetched;
		}
		try {
			PLTQueryBuilder qBldr = getInventoryItemListWC(oEnv, sShipNode, sLastInventoryKey,
					sOrgCode, oToday, bQueryForDemand, bGetFutureSupplies, supplyTypeList);
			List aList = YFS_Inventory_ItemDBHome.getInstance().listWithWhere(oEnv, qBldr,
					iMaxRecords);

			return aList;
		} finally {
			cat.endTimer("readInventoryItems");
		}
	}

	static PLTQueryBuilder getInventoryItemListWC(YFSContext oEnv, String sShipNode,
			String sLastInventoryKey, String sOrgCode, YDate oToday, boolean bQueryForDemand,
			boolean bGetFutureSupplies, List<String> supplyTypeList) {

		// Inventory items having supply (or, if requested, demand) at the node
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_ItemDBHome.getInstance());
		// This opens both an outer group and the first subquery; each " ) OR " closes one
		// subquery, and the double close near the end closes the last subquery and the outer
		// group.
		qBldr.append(" (EXISTS ( SELECT '1' FROM "
				+ YFS_Inventory_SupplyDBHome.getInstance().getTableCode() + " WHERE ");
		qBldr.setCurrentTable(YFS_Inventory_Supply.getTableCode());
		qBldr.appendString("SHIPNODE_KEY", "=", sShipNode);
		// Without future supplies, only rows whose ETA equals the fixed literal count. With future
		// supplies and a type list, rows of a listed type or with that ETA count. With future
		// supplies and no types, any supply row at the node counts.
		if (!bGetFutureSupplies) {
			qBldr.appendAND()
					.appendOpenParenthesis()
					.appendYDate("ETA", "=",
							new YFCDate("19000101000000")).appendCloseParenthesis();
		} else if (!YFCCommon.isVoid(supplyTypeList) && supplyTypeList.size() > 0) {
			// The list is copied to an array because appendStringForIN takes an array of values.
			String[] supplyType = new String[supplyTypeList.size()];
			for (int i = 0; i < supplyTypeList.size(); i++) {
				supplyType[i] = supplyTypeList.get(i);
			}

			qBldr.appendAND()
				.appendOpenParenthesis().appendStringForIN("SUPPLY_TYPE", supplyType);
			qBldr.appendOR()
		.appendYDate("ETA", "=", new YFCDate("19000101000000"));				
			qBldr.appendCloseParenthesis();
		}
		// Ties the subquery to the outer inventory item row, so EXISTS tests that item only.
		qBldr.append(" AND INVENTORY_ITEM_KEY = "
				+ YFS_Inventory_ItemDBHome.getInstance().getTableCode() + ".INVENTORY_ITEM_KEY");
		qBldr.append(" ) OR ");
		qBldr.append(" EXISTS ( SELECT '1' FROM "
				+ YFS_Inventory_Supply_AddnlDBHome.getInstance().getTableCode() + " WHERE ");
		qBldr.appendString("SHIPNODE_KEY", "=", sShipNode);
		if (!bGetFutureSupplies) {
			qBldr.appendAND()
					.appendOpenParenthesis()
					.appendYDate("ETA", "=",
							new YFCDate("19000101000000")).appendCloseParenthesis();
		} else if (!YFCCommon.isVoid(supplyTypeList) && supplyTypeList.size() > 0) {
			String[] supplyType = new String[supplyTypeList.size()];
			for (int i = 0; i < supplyTypeList.size(); i++) {
				supplyType[i] = supplyTypeList.get(i);
			}
			
			qBldr.appendAND().appendOpenParenthesis()
				.appendStringForIN("SUPPLY_TYPE", supplyType);
			// In the Addnl subquery the ETA value is written as a string formatted by the context
			// for embedded SQL, while the first subquery uses appendYDate.
			qBldr.appendOR()
				.appendString("ETA", "=", oEnv.getDateTimeStrForEmbedSQLs("19000101000000"));			
			qBldr.appendCloseParenthesis();
			
		}
		qBldr.append(" AND INVENTORY_ITEM_KEY = "
				+ YFS_Inventory_ItemDBHome.getInstance().getTableCode() + ".INVENTORY_ITEM_KEY");
		// Demand subqueries are added only when demand is requested; they match rows at the node
		// whose DEMAND_SHIP_DATE is on or before oToday.
		if (bQueryForDemand) {
			qBldr.append(" ) OR ");
			qBldr.append(" EXISTS ( SELECT '1' FROM "
					+ YFS_Inventory_DemandDBHome.getInstance().getTableCode() + " WHERE ");
			qBldr.appendString("SHIPNODE_KEY", "=", sShipNode);
			qBldr.appendAND()
					.appendOpenParenthesis()
					.appendYDate("DEMAND_SHIP_DATE", "<=",
							oToday).appendCloseParenthesis();
			qBldr.append(" AND INVENTORY_ITEM_KEY = "
					+ YFS_Inventory_ItemDBHome.getInstance().getTableCode() + ".INVENTORY_ITEM_KEY");

			qBldr.append(" ) OR ");
			qBldr.append(" EXISTS ( SELECT '1' FROM "
					+ YFS_Inventory_Demand_AddnlDBHome.getInstance().getTableCode() + " WHERE ");
			qBldr.appendString(
					" SHIPNODE_KEY",
					"=",
					sShipNode);
			qBldr.appendAND()
					.appendOpenParenthesis()
					.appendYDate("DEMAND_SHIP_DATE",
							"<=", oToday).appendCloseParenthesis();
			qBldr.append(" AND INVENTORY_ITEM_KEY = "
					+ YFS_Inventory_ItemDBHome.getInstance().getTableCode() + ".INVENTORY_ITEM_KEY");
		}
		qBldr.appendCloseParenthesis().appendCloseParenthesis();

		if (!YFCUtils.isVoid(sOrgCode)) {
			// Items are filtered by the inventory organization of sOrgCode, not by sOrgCode
			// itself; an unknown code throws YCP0040.
			String sInvOrgCode = getInventoryOrganizationCode(oEnv, sOrgCode);
			qBldr.appendAND().appendString("ORGANIZATION_CODE", "=",
					sInvOrgCode);
		}
		// A void key starts from the first item; otherwise the page begins after the last key, and
		// the ordering makes the final row of a page the next cursor.
		if (!YFCUtils.isVoid(sLastInventoryKey))
			qBldr.appendAND().appendString("INVENTORY_ITEM_KEY",
					">", sLastInventoryKey);
		qBldr.appendOrderBy("INVENTORY_ITEM_KEY");

		return qBldr;
	}

	/**
	 * Looks up the organization for sOrgCode and returns its inventory organization code, throwing
	 * YCP0040 when the organization does not exist.
	 */
	private static String getInventoryOrganizationCode(YFSContext oEnv, String sOrgCode) {
		String sInvOrgCode = sOrgCode;
		PLTQueryBuilder bldr = getOrganizationWC(sOrgCode);
		YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance().selectWithWhere(oEnv, bldr);
		if (oOrg == null) {
			YFCException e = new YFCException("YCP0040");
			e.setAttribute("OrganizationCode", sOrgCode);
			throw e;
		}
		sInvOrgCode = oOrg.getInventory_Organization_Code();
		return sInvOrgCode;
	}

	/**
	 * Appends each supply record to the list under its item key, creating the list the first time
	 * a key appears and keeping input order. Returns the key of the last record, or an empty
	 * string for an empty list. The map is not cleared here; callers clear it first.
	 */
	private static String formItemSupplyMapFromNodeSupply(YFSContext oEnv, Map itemSupply,
			List colNodeSupply) {
		cat.beginTimer("formItemSupplyMapFromNodeSupply");
		try {
			String sLastItemKey = "";

			Iterator itr = colNodeSupply.iterator();
			while (itr.hasNext()) {
				YFS_Inventory_Supply oInvSupply = (YFS_Inventory_Supply) itr.next();
				String sInvItemKey = oInvSupply.getInventory_Item_Key();

				if (itemSupply.containsKey(sInvItemKey)) {
					List itemSupplyList = (List) itemSupply.get(sInvItemKey);
					itemSupplyList.add(oInvSupply);
					itemSupply.put(sInvItemKey, itemSupplyList);
				} else {
					List newItemSupplyList = new ArrayList();
					newItemSupplyList.add(oInvSupply);
					itemSupply.put(sInvItemKey, newItemSupplyList);
				}

				sLastItemKey = sInvItemKey;
			}
			return sLastItemKey;
		} finally {
			cat.endTimer("formItemSupplyMapFromNodeSupply");
		}

	}

	/**
	 * Groups demand records by item key the same way as the supply version, keeping input order
	 * within each key; an empty list returns an empty string.
	 */
	private static String formItemDemandMapFromNodeDemand(YFSContext oEnv, Map oInvItemDemandMap,
			List colNodeDemand) {
		cat.beginTimer("formItemDemandMapFromNodeDemand");
		try {
			String sLastItemKey = "";

			// Reassigned for every record to the list already stored for its key, or to a new
			// list.
			List oItemDemandList = null;

			Iterator itr = colNodeDemand.iterator();
			while (itr.hasNext()) {
				YFS_Inventory_Demand oInvDemand = (YFS_Inventory_Demand) itr.next();
				String sInvItemKey = oInvDemand.getInventory_Item_Key();

				if (oInvItemDemandMap.containsKey(sInvItemKey)) {
					oItemDemandList = (List) oInvItemDemandMap.get(sInvItemKey);
				} else {
					oItemDemandList = new ArrayList();
				}

				oItemDemandList.add(oInvDemand);
				oInvItemDemandMap.put(sInvItemKey, oItemDemandList);
				sLastItemKey = sInvItemKey;
			}

			// the last inventory key read is where the next set starts
			return sLastItemKey;
		} finally {
			cat.endTimer("formItemDemandMapFromNodeDemand");
		}
	}

	/**
	 * Returns true at the first template attribute outside ItemID, ProductClass, UnitOfMeasure and
	 * InventoryOrganizationCode. A null template gives false. For example, ItemID plus Description
	 * gives true once Description is seen.
	 */
	private static boolean templateHasOtherAttributes(YFCElement tempItemElem) {
		cat.beginTimer("templateHasOtherAttributes");
		try {
			boolean bTemplateHasOtherAttributes = false;
			if (tempItemElem == null) {
				return bTemplateHasOtherAttributes;
			}

			Map attrMap = tempItemElem.getAttributes();
			for (Iterator i = attrMap.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				if (!YFCUtils.equals(key, "ItemID")
						&& !YFCUtils.equals(key, "ProductClass")
						&& !YFCUtils.equals(key, "UnitOfMeasure")
						&& !YFCUtils.equals(key, "InventoryOrganizationCode")) {
					bTemplateHasOtherAttributes = true;
					break;
				}
			}
			cat.debug("bTemplateHasOtherAttributes: " + bTemplateHasOtherAttributes);
			return bTemplateHasOtherAttributes;
		} finally {
			cat.endTimer("templateHasOtherAttributes");
		}
	}

	/**
	 * Serializes the document to a string, wrapping any failure in YFCException; used for the
	 * early returns in getInventorySnapShot.
	 */
	private static String getStringFromDocument(YFSContext oEnv, YFCDocument XMLDoc) {
		try {
			StringWriter write = new StringWriter();
			XMLDoc.serialize(write);
			String startXML = write.toString();
			return startXML;
		} catch (Exception ex) {
			throw new YFCException(ex);
		}
	}

	/**
	 * Appends one SupplyDetails element per supply record, in list order, carrying every attribute
	 * from getAttributeList. A record with a tag also gets a Tag child built against the bare Tag
	 * template.
	 */
	public static void createSnapShotXML(YFSContext oEnv, List colSupply, YFCElement root) {
		cat.beginTimer("createSnapShotXML");
		try {
			// creating a template xml for the returned tags
			YFCDocument outTemplateDoc = YFCDocument.createDocument();
			YFCElement templateRoot = outTemplateDoc.createElement("Tag");
			outTemplateDoc.appendChild(templateRoot);

			for (int i = 0; i < colSupply.size(); i++) {
				YFS_Inventory_Supply oSupplyEx = (YFS_Inventory_Supply) colSupply.get(i);
				YFCElement supplyDetail = root.getOwnerDocument().createElement("SupplyDetails");
				root.appendChild(supplyDetail);
				supplyDetail.setAttributes(oSupplyEx.getAttributeList(oEnv));
				
					
					
					if (oSupplyEx.getTag() != null) {
						YFCElement tagElm = oSupplyEx.getTag().getXML(root.getOwnerDocument(),
								templateRoot, "Tag");
						// the audit columns are left out of the tag
						tagElm.removeAttribute("Createprogid");
						tagElm.removeAttribute("Createts");
						tagElm.removeAttribute("Createuserid");
						tagElm.removeAttribute("Lockid");
						tagElm.removeAttribute("Modifyprogid");
						tagElm.removeAttribute("Modifyts");
						tagElm.removeAttribute("Modifyuserid");
						supplyDetail.appendChild(tagElm);
					}
				}
			
		} finally {
			cat.endTimer("createSnapShotXML");
		}
	}

	/**
	 * Appends one SupplyDetails element per record with only the attributes the supply template
	 * selects. A Tag child is added only when the template has a Tag element and the record has a
	 * tag, so a null template never yields tags.
	 */
	public static void createItemSupplySnapShot(YFSContext oEnv, List colSupply, YFCElement root,YFCElement tempSupplyElem) {
		cat.beginTimer("createItemSupplySnapShot");
		try {
			
			YFCElement tempTagElem = null;
			if (tempSupplyElem != null) {
				tempTagElem = tempSupplyElem.getChildElement("Tag");
			}

			for (int i = 0; i < colSupply.size(); i++) {
				YFS_Inventory_Supply oSupplyEx = (YFS_Inventory_Supply) colSupply.get(i);
				YFCElement supplyDetail = root.getOwnerDocument().createElement("SupplyDetails");
				root.appendChild(supplyDetail);
				supplyDetail.setAttributes(oSupplyEx.getAttributeListForTemplate(oEnv,tempSupplyElem));
				if(tempTagElem!=null) {	
					if (oSupplyEx.getTag() != null) {
						YFCElement tagElem = oSupplyEx.getTag().getXML(root.getOwnerDocument(),tempTagElem, "Tag");
						supplyDetail.appendChild(tagElem);
					}
				}
			}			
		} finally {
			cat.endTimer("createItemSupplySnapShot");
		}
	}

	/**
	 * Renders each demand record through the DemandDetails template and appends the result to the
	 * item element in list order.
	 */
	public static void createItemDemandSnapShot(YFSContext oEnv, List colDemand, YFCElement root,YFCElement tempDemandElem) {
		cat.beginTimer("createItemDemandSnapShot");
		try {
			
			YFCElement tempTagElem = null;
			if (tempDemandElem != null) {
				tempTagElem = tempDemandElem.getChildElement("Tag");
			}
			for (int i = 0; i < colDemand.size(); i++) {
				YFS_Inventory_Demand oDemandEx = (YFS_Inventory_Demand) colDemand.get(i);
				YFCElement demandDetail = oDemandEx.getXML(root.getOwnerDocument(),tempDemandElem,"DemandDetails");
				root.appendChild(demandDetail);
			}		
		} finally {
			cat.endTimer("createItemDemandSnapShot");
		}
	}
}
