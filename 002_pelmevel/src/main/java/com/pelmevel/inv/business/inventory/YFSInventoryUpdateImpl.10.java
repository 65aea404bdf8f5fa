package com.pelmevel.inv.business.inventory;
import com.ibm.sterling.afc.cassandra.PLTCassandraQueryBuilder;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ActivityDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_AlertsDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TypeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Activity;
import com.pelmevel.shared.dbi.YFS_Inventory_Alerts;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Monitor_Rules;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVInventoryEventDataManager;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_TRANSFER_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YFSInventoryUpdateImpl implements YFSInventoryUpdate,
        YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors,
        YFSTransactionEvents, YFSRulesDefn, INVRuleDefn {
    private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryUpdateImpl.class);

    private static java.util.Set<String> setInventoryActivityColumnsToSelect = new java.util.HashSet<String>();

    /**
     * Among the alerts for the given node, picks the one with the smallest margin
     * between its available quantity and the threshold of its alert level.
     */
    private YFS_Inventory_Alerts getInventoryAlertConsideringThresholds(java.util.List<YFS_Inventory_Alerts> alertsList, YFS_Inventory_Monitor_Rules oRule, String shipNodeKey)
    {
        YFS_Inventory_Alerts oSelectedAlertToUse = null;
        double minQtyDiff = Double.MAX_VALUE;
        
        for (YFS_Inventory_Alerts nextAlert : alertsList) 
        {
            if (YFCCommon.equals(nextAlert.getShip_Node(), shipNodeKey)) {
                // Alert levels 0, 1 and 2 are measured against the level 1, 2 and 3 lead-time
                // quantities. Level 3 uses the raw available quantity, and any other level leaves
                // the margin at 0. For example, with 40 available at level "1" and a level-2
                // threshold of 25, the margin is 15.
                double qtyDiff = 0;
                switch (nextAlert.getAlert_Level())
                {
                case "0":
                    qtyDiff = nextAlert.getAvailableQuantity() - oRule.getLead_Time_Level1_Qty();
                    break;
                case "1":
                    qtyDiff = nextAlert.getAvailableQuantity() - oRule.getLead_Time_Level2_Qty();
                    break;
                case "2":
                    qtyDiff = nextAlert.getAvailableQuantity() - oRule.getLead_Time_Level3_Qty();
                    break;
                case "3":
                    qtyDiff = nextAlert.getAvailableQuantity();
                    break;
                default:
                    // no adjustment needed
                }
                
                // Using <= rather than < means that when two alerts tie on margin, the later one
                // in the list replaces the earlier one. If no alert matches shipNodeKey, the
                // method returns null.
                if (oSelectedAlertToUse == null || qtyDiff <= minQtyDiff) {
                    oSelectedAlertToUse = nextAlert;
                    minQtyDiff = qtyDiff;
                }
            }
        }

        return (oSelectedAlertToUse);
    }
	
	
    public YFS_Inventory_Alerts getInventoryAlertUncommitted(
            YFSContext oEnv, String sInvItemkey, String sDistributionRuleId, String sNodeKey) {
        
        PLTCassandraQueryBuilder queryBuilder = new PLTCassandraQueryBuilder(
                (YFCEntityDBHome) (YFS_Inventory_AlertsDBHome.getInstance()),
                true, true);

        YFS_Inventory_Item oInvItem = (YFS_Inventory_Item) ((INVFactory.getCache(oEnv))
                .getInventoryItem(oEnv, sInvItemkey));

        queryBuilder.appendString("INVENTORY_ITEM_KEY",
                "=", sInvItemkey).appendAND();
        
        // Restrict the query to the exact item
        String sItemIdentifier = oInvItem.getItem_Id().trim() + oInvItem.getUom().trim() + 
                                 oInvItem.getProduct_Class().trim() + oInvItem.getOrganization_Code().trim();
        OMPFactory.getInstance().getCassandraManager().appendVirtualItemIdentifier(
                oEnv, queryBuilder, sItemIdentifier, "=");
        
        // A ship node takes precedence over a distribution rule. Without a node, the query matches
        // node-less alerts, either for the given rule or, when there is no rule, ordered by
        // ascending on-hand availability so the lowest row comes first.
        if (!YFCCommon.isVoid(sNodeKey)) {
            queryBuilder.appendString("SHIP_NODE", "=", sNodeKey);
        }
        else {
            if (!YFCCommon.isVoid(sDistributionRuleId)) {
                queryBuilder.appendVoid("SHIP_NODE")
                        .appendAND();
                queryBuilder.appendString(
                        "DISTRIBUTION_RULE_ID", "=",
                        sDistributionRuleId);
            }
            else {
                queryBuilder
                        .appendVoid("SHIP_NODE")
                        .appendOrderBy("ONHAND_AVAILABLE_QUANTITY ASC");

            }
        }

        /**
         * Read the latest Alert. Lock none
         */

        YFS_Inventory_Alerts oAlert = null;

        Object oIsolationState = oEnv.getIsolationLevelState();
        try {
            // The read runs at isolation level 1 with no locks, as the comment above says. The
            // finally block always restores the caller's isolation state, even if the select
            // throws.
            oEnv.setIsolationLevel(1, new int[] { -1 });
            oAlert = ((YFS_Inventory_AlertsDBHome) YFS_Inventory_AlertsDBHome
                    .getInstance()).selectWithWhere(oEnv, queryBuilder);
        } finally {
            oEnv.resetIsolationLevelState(oIsolationState);
        }
        return oAlert;
    }
    
    @Override
    public YFS_Inventory_Activity getExistingActivity(YFSContext oEnv,
            String sInvItemkey, String sNodeKey) {
        
        PLTQueryBuilder qry = new PLTQueryBuilder((YFCEntityDBHome) (YFS_Inventory_ActivityDBHome
                .getInstance()), true);
        
        qry.appendString("INVENTORY_ITEM_KEY", "=", sInvItemkey)
                .appendAND().appendString("PROCESSED_FLAG", "=", "N").appendAND();
        
        // A blank node key matches activity rows whose NODE_KEY is void. It does not match rows
        // for every node.
        if (YFCCommon.isVoid(sNodeKey)) {
            qry.appendVoid("NODE_KEY");
        }
        else {
            qry.appendString("NODE_KEY", "=", sNodeKey);
        }
        YFS_Inventory_Activity oInvAct = null;

        Object oIsolationState = oEnv.getIsolationLevelState();
        try {
            // This uses the same unlocked read as getInventoryAlertUncommitted. Only unprocessed
            // (PROCESSED_FLAG = N) activity for the item is matched, and the caller's isolation
            // state is restored in finally.
            oEnv.setIsolationLevel(1, new int[] { -1 });
            oInvAct = ((YFS_Inventory_ActivityDBHome) YFS_Inventory_ActivityDBHome
                    .getInstance()).selectWithWhere(oEnv, qry,
                    setInventoryActivityColumnsToSelect);
        } finally {
            oEnv.resetIsolationLevelState(oIsolationState);
        }
        return oInvAct;

    }
    
    @Override
    public boolean hasTagDescriptorsChanged(YFSContext oEnv,
            YFS_Inventory_Tag oInTag, YFS_Item oItem) {
        String sTagNo = getTagNoFromCriteria(oEnv, (YFCEntity) oInTag, oItem);

        // A blank tag number means the tag cannot be looked up, so the descriptors are reported as
        // unchanged.
        if (YFCUtils.isVoid(sTagNo)) {
            return false;
        }

        oInTag.setAttrForXMLName("TagNumber", sTagNo);

        YFS_Inventory_Tag oExistingTag = getTagRecordFromTagNo(oEnv, sTagNo,
                oInTag.getInventory_Item_Key());

        if (oExistingTag != null) {
            // Compare the item's used, non-unique tag identifiers of the incoming tag
            // against the existing tag; any difference means the descriptors changed.

            List colUsedAndNonUniqueIdentifiers = getUsedAndNonUniqueIdentifiersForItemTag(
                    oEnv, oItem.getInventoryTagAttributes());

            Iterator i = colUsedAndNonUniqueIdentifiers.iterator();
            while (i.hasNext()) {
                String sName = (String) i.next();
                // Attributes absent (null) on the incoming tag are ignored. Only identifiers that
                // the caller actually supplied and that differ from the stored tag count as a
                // change.
                if ((oInTag.getAttrForXMLName(sName) != null)
                        && (!YFCCommon.equals(oExistingTag.getAttrForXMLName(
                                sName), oInTag.getAttrForXMLName(sName)))) {
                    cat.debug("Tag descriptor changed for " + sName);
                    return true;
                }
            }
        }
        return false;
    }
    @Override
	public void transferInventoryOwnership(YFSContext oEnv, YFCDocument inDoc) {
		cat.beginTimer("transferInventoryOwnership");

		try {
			if (cat.isVerboseEnabled()) {
				cat.verbose(inDoc.getString());
			}
			YFCNode rootNode = inDoc.getDocumentElement();
			List lstTransfers = getListOfTransfers(oEnv, rootNode, "Items");
			transferInventoryOwnership(oEnv, lstTransfers);

		} finally {
			cat.endTimer("transferInventoryOwnership");
		}

	}
    
    public void transferInventoryOwnership(YFSContext oEnv, List lstAdjStructs) {

        int i = 0;

        for (i = 0; i < lstAdjStructs.size(); i++) {

            YFS_INVENTORY_TRANSFER_STRUCT oTransferStruct = (YFS_INVENTORY_TRANSFER_STRUCT) (lstAdjStructs
                    .get(i));
            adjustInventory(oEnv, oTransferStruct.stUpdFrom);

            // The destination is adjusted, and the audit record written, only when the source
            // adjustment has populated oInventoryAudit. Each transfer is therefore a debit from
            // the source followed by a credit to the destination, in list order.
            if (!YFCCommon.isVoid(oTransferStruct.stUpdFrom.oInventoryAudit)) {
                adjustInventory(oEnv, oTransferStruct.stUpdTo);
                logTransferAuditRecord(oEnv, oTransferStruct);
            }
        }
    }

    private void raiseInvOwnershipChangeEventIfRequired(YFSContext oEnv,
            YFS_INVENTORY_TRANSFER_STRUCT transferStruct)

    {

        /* Check if event need to be raised at all */
        YFSEventManager oEventManager = new YFSEventManager();
        // Event data is built and the event raised only when a listener is configured for
        // INVENTORY_CHANGE / ON_INV_OWNERSHIP_TRNSFR. The source ship node is passed along with
        // the event.
        if (!oEventManager.isRaiseEventReqd(oEnv,
                "INVENTORY_CHANGE",
                "ON_INV_OWNERSHIP_TRNSFR")) {
            return;
        }

        /* Get INVEventDataMgr */
        INVInventoryEventDataManager oInvEventDataMrg = INVFactory.getInstance()
                .getINVEventDataManager();

        /* Raise event */
        Map mapKeyData = oInvEventDataMrg.getInvOwnershipChangeKeyData(oEnv,
                transferStruct);

        YFCDocument docPublishData = oInvEventDataMrg
                .getInvOwnershipChangePublishedData(oEnv, transferStruct,
                        "INVENTORY_CHANGE",
                        "ON_INV_OWNERSHIP_TRNSFR");

        oEventManager.raiseEvent(oEnv, mapKeyData, docPublishData,
                "INVENTORY_CHANGE",
                "ON_INV_OWNERSHIP_TRNSFR", transferStruct.stUpdFrom.sShipNode);

    }


    private List getListOfTransfers(YFSContext oEnv, YFCNode rootNode, String sItemName) {

		cat.beginTimer("getListOfTransfers");

		try {

			if (cat.isVerboseEnabled()) {
				cat.verbose(rootNode + " : " + sItemName);
			}
			List retVal = new ArrayList();

			// Node type 1 is a DOM element node. The root must be an element named sItemName, or
			// error YFS10013 is raised naming both the expected and the received names.
			if ((rootNode.getNodeType() != 1)
					|| (!YFCUtils.equals(rootNode.getNodeName(), sItemName))) {
				YFCException ex = new YFCException("YFS10013");
				ex.setAttribute("Expected Root Node ", sItemName);
				ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
				throw ex;
			}

			for (YFCNode nodeItem = rootNode.getFirstChild(); nodeItem != null; nodeItem = nodeItem
					.getNextSibling()) {
				String sItemElementName = "";

				sItemElementName = "Item";

				YFS_INVENTORY_TRANSFER_STRUCT oTransferStruct = new YFS_INVENTORY_TRANSFER_STRUCT();
				// Children that are not "Item" elements, such as text or comments, are skipped
				// silently, and a transfer struct is built for them but then discarded. An "Items"
				// root with no Item children gives an empty list.
				if ((nodeItem.getNodeType() == 1)
						&& (YFCUtils.equals(nodeItem.getNodeName(), sItemElementName))) {
					YFCElement rootElement = (YFCElement) nodeItem;

					rootElement.setAttribute("AdjustmentType", "TRNSFROWNERSHIP");

					double dItemQty = rootElement.getDoubleAttribute("Quantity", 0.0);
					// The clone must be taken before the negation and before validation rewrites
					// the organization codes. Because of that, toElement still holds the caller's
					// ToOrganizationCode until it is overwritten below.
					YFCElement toElement = (YFCElement) rootElement.cloneNode(true);
					// The source side of the transfer removes stock, so its quantity is negated
					// (10 becomes -10). The clone was taken just before this, so the destination
					// element keeps the original positive 10. The zero check only avoids writing
					// -0.0. A zero quantity is rejected later by validateTransferInvOwnership
					// anyway.
					if (dItemQty != 0.0) {
						rootElement.setDoubleAttribute("Quantity", (-1) * dItemQty);
					}

					// Validation runs on the source element only. It replaces FromOrganizationCode
					// and ToOrganizationCode with the resolved inventory organizations, and the
					// two removeAttribute calls below then read those resolved values.
					checkForUnwantedAttributes(oEnv, rootElement);
					validateTransferInvOwnership(oEnv, rootElement);
					String itemId = rootElement.getAttribute("ItemID");
					String productClass = rootElement.getAttribute("ProductClass");
					String uom = rootElement.getAttribute("UnitOfMeasure");

					// removeAttribute returns the value it removes. This moves the from/to codes
					// off the element and leaves a single OrganizationCode, which is what
					// fillUpdateStructFromElement reads.
					String sFromOrganization = rootElement
							.removeAttribute("FromOrganizationCode");
					String sToOrganization = rootElement
							.removeAttribute("ToOrganizationCode");
					rootElement.setAttribute("OrganizationCode",
							sFromOrganization);
					YFS_INVENTORY_UPDATE_STRUCT stFromUpd = new YFS_INVENTORY_UPDATE_STRUCT();
					stFromUpd.isTransferOwnership = true;

					fillUpdateStructFromElement(oEnv, rootElement, stFromUpd);
					oTransferStruct.stUpdFrom = stFromUpd;
					// The destination may hold the same product under a different item ID or UOM.
					// The destination element therefore takes its ItemID and UnitOfMeasure from
					// the item this call resolves, not from the input.
					YFS_Item oItem = getItemForConsumableInventoryOrganization(oEnv,
							sToOrganization, sFromOrganization, itemId, productClass,
							uom);

					toElement.setAttribute("OrganizationCode", sToOrganization);
					toElement.setAttribute("ItemID", oItem.getItem_Id());
					toElement.setAttribute("UnitOfMeasure", oItem.getUom());
					YFS_INVENTORY_UPDATE_STRUCT stToUpd = new YFS_INVENTORY_UPDATE_STRUCT();
					stToUpd.isTransferOwnership = true;
					fillUpdateStructFromElement(oEnv, toElement, stToUpd);
					oTransferStruct.stUpdTo = stToUpd;
					retVal.add(oTransferStruct);
				}
			}

			return retVal;
		} finally {
			cat.endTimer("getListOfTransfers");
		}
	}

	private void checkForUnwantedAttributes(YFSContext oEnv, YFCElement rootElement) {
		String[] arrayOfUnwantedAttributes = { "FromShipByDate", "FromSegment",
				"FromSegmentType", "FromTag", "ETA", "FromETA", "FromLotNumber",
				"FromSupplyReference", "FromSupplyReferenceType", "FromSupplyType" };
		Set listOfUnwantedAttributes = new HashSet(Arrays
				.asList(arrayOfUnwantedAttributes));

		Collection colUnwantedAttrs = new ArrayList(listOfUnwantedAttributes);

		Set keyset = rootElement.getAttributes().keySet();
		cat.debug("keyset is" + keyset);

		Collection colKeys = new ArrayList(keyset);

		// This leaves only the input attributes that appear in the disallowed list, so the
		// exception names every offending attribute at once. The FromTag child element is rejected
		// separately.
		colKeys.retainAll(colUnwantedAttrs);
		if ((!YFCCommon.isVoid(colKeys)) && (colKeys.size() > 0)) {
			YFCException ex = new YFCException("YFS10013");
			ex.setAttribute("Invalid Attributes", colKeys.toString());
			throw ex;
		}
		if (!YFCCommon.isVoid(rootElement.getChildElement("FromTag"))) {
			YFCException ex = new YFCException("YFS10013");
			ex.setAttribute("Invalid Element", "FromTag");
			throw ex;
		}

	}

	private void validateTransferInvOwnership(YFSContext oEnv, YFCElement inElem) {

		if (YFCUtils.isVoid(inElem.getAttribute("ItemID"))) {
			YFCException ex = new YFCException("YFS10460");
			ex.setAttribute("ItemID", inElem.getAttribute("ItemID"));
			throw ex;
		}

		String sFromOrganization = inElem.getAttribute("FromOrganizationCode");
		String sFromInventoryOrg = "";
		/* validate fromOrganizationCode */
		if (YFCUtils.isVoid(sFromOrganization)) {
			YFCException ex = new YFCException("YFS10460");
			ex.setAttribute("FromOrganizationCode", sFromOrganization);
			throw ex;
		}

		// Each organization must exist and have an inventory organization whose availability is
		// not maintained externally. The element is then rewritten to carry the inventory
		// organization, not the organization code the caller sent.
		YFS_Organization oFromOrganization = YCPFactory.getInstance()
				.getOrganization(oEnv, sFromOrganization);
		if (!YFCCommon.isVoid(oFromOrganization)) {
			sFromInventoryOrg = oFromOrganization.getInventory_Organization_Code();
                        if (!YFCCommon.isVoid(sFromInventoryOrg)) {
                            if ((INVFactory.getInstance().getAvailabilityManager(oEnv,
                                            sFromInventoryOrg))
                                            .isAvailabilityExternallyMaintained(oEnv,
                                                            sFromInventoryOrg)) {
                                    cat.debug("Inventory maintained externally for:"
                                                    + sFromInventoryOrg);
                                    YFCException ex = new YFCException(
                                                    "INV91A_002");
                                    ex.setAttribute("FromOrganizationCode",
                                                    sFromInventoryOrg);
                                    throw ex;
                            }

                            // Set inventory organization into XML
                            inElem.setAttribute("FromOrganizationCode", sFromInventoryOrg);
                        } else {
                            YFCException ex = new YFCException("YCP80_0007");
                            ex.setAttribute("FromOrganizationCode", sFromOrganization);
                            throw ex;
                        }

		} else {
			YFCException ex = new YFCException("YFS10395");
			ex.setAttribute("FromOrganizationCode", sFromOrganization);
			throw ex;
		}

		String sToOrganization = inElem.getAttribute("ToOrganizationCode");
		String sToInventoryOrg = "";
		/* validate toOrganizationCode */
		if (YFCUtils.isVoid(sToOrganization)) {
			YFCException ex = new YFCException("YFS10460");
			ex.setAttribute("ToOrganizationCode", inElem
					.getAttribute("ToOrganizationCode"));
			throw ex;
		}

		YFS_Organization oToOrganization = YCPFactory.getInstance()
				.getOrganization(oEnv, sToOrganization);
		if (!YFCCommon.isVoid(oToOrganization)) {
			sToInventoryOrg = oToOrganization.getInventory_Organization_Code();
                        if (!YFCCommon.isVoid(sToInventoryOrg)) {
                            if ((INVFactory.getInstance().getAvailabilityManager(oEnv,
                                            sToInventoryOrg))
                                            .isAvailabilityExternallyMaintained(oEnv,
                                                            sToInventoryOrg)) {
                                    cat.debug("Inventory maintained externally for:"
                                                    + sToInventoryOrg);
                                    YFCException ex = new YFCException(
                                                    "INV91A_002");
                                    ex.setAttribute("ToOrganizationCode",
                                                    sToInventoryOrg);
                                    throw ex;
                            }

                            // Set inventory organization into XML
                            inElem.setAttribute("ToOrganizationCode", sToInventoryOrg);
                        } else {
                                YFCException ex = new YFCException("YCP80_0007");
                                ex.setAttribute("ToOrganizationCode", sToOrganization);
                                throw ex;
                        }
		} else {
			YFCException ex = new YFCException("YFS10395");
			ex.setAttribute("ToOrganizationCode", sToOrganization);
			throw ex;
		}

		// The check compares resolved inventory organizations, not the codes as given. Two
		// different organizations that share one inventory organization are therefore rejected
		// with INV80_049.
		if (YFCUtils.equals(sFromInventoryOrg, sToInventoryOrg)) {
			YFCException ex = new YFCException("INV80_049");
			ex.setAttribute("FromOrganizationCode", sFromOrganization);
			ex.setAttribute("ToOrganizationCode", sToOrganization);
			throw ex;
		}

		// Both a missing quantity and a zero quantity are rejected. The sign is not checked, so a
		// negative quantity passes here.
		if ((YFCUtils.isVoid(inElem.getAttribute("Quantity")))
				|| (YFCDoubleUtils.equals(inElem.getDoubleAttribute("Quantity"), 0.0))) {
			YFCException ex = new YFCException("YFS10460");

			ex.setAttribute("Quantity", inElem.getAttribute("Quantity"));
			throw ex;
		}

		String sSupplyType = inElem.getAttribute("SupplyType");
		if (YFCUtils.isVoid(sSupplyType)) {
			YFCException ex = new YFCException("YFS10460");

			ex.setAttribute("SupplyType", inElem.getAttribute("SupplyType"));
			throw ex;
		}

		// The supply type must be one of the on-hand, costing-required types. If no such types are
		// configured, every transfer fails with YFS10001.
		List supplyTypeList = getOnHandSupplyTypeList(oEnv);
		if ((!YFCCommon.isVoid(supplyTypeList)) && (supplyTypeList.size() > 0)) {
			if (!supplyTypeList.contains(sSupplyType)) {
				YFCException ex = new YFCException("INV80_047");

				ex.setAttribute("SupplyType", inElem.getAttribute("SupplyType"));
				throw ex;
			}
			
		} else {
			YFCException ex = new YFCException("YFS10001");
			ex.setAttribute("SupplyType", inElem.getAttribute("SupplyType"));
			throw ex;
		}
		if (YFCUtils.isVoid(inElem.getAttribute("SupplyType"))) {
			YFCException ex = new YFCException("YFS10460");
			ex.setAttribute("SupplyType", inElem.getAttribute("SupplyType"));
			throw ex;
		}

		if (YFCUtils.isVoid(inElem.getAttribute("ShipNode"))) {
			YFCException ex = new YFCException("YFS10460");
			ex.setAttribute("ShipNode", inElem.getAttribute("ShipNode"));
			throw ex;
		}
	}
	
	public List getOnHandSupplyTypeList(YFSContext oEnv) {

		List supplyTypeList = new ArrayList();
		PLTQueryBuilder qBldr = new PLTQueryBuilder(
				(YFCEntityDBHome) YFS_Inventory_Supply_TypeDBHome
						.getInstance());

		// Both flags must be 'Y'. The list has no row limit beyond Integer.MAX_VALUE and contains
		// only the supply type codes.
		qBldr.append(" ONHAND_SUPPLY='Y' AND COSTING_REQUIRED='Y' ");

		List colSupplyType = YFS_Inventory_Supply_TypeDBHome.getInstance()
				.listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);

		for (int i = 0; i < colSupplyType.size(); i++) {
			supplyTypeList
					.add(((YFS_Inventory_Supply_Type) (YFS_Inventory_Supply_Type) colSupplyType
							.get(i)).getSupply_Type());
		}

		return supplyTypeList;

	}
	
	
    }
