/*
 * Stops inventory API calls when the input names an organization whose primary enterprise keeps
 * availability externally. contribute takes the API name and input document from the context map
 * and looks up which attribute names to inspect for that API. validateExternalAvailability then
 * gathers the distinct values of each attribute from the whole input tree through getValue. Each
 * value goes to validateAvailability, which resolves the organization and throws INV921_001 when
 * the enterprise rule reports external availability. APIs missing from the table pass through
 * unchecked.
 */
package com.pelmevel.inv.business.extensions.impl.ycp;

import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycp.YCPExtension;
import com.pelmevel.shared.ycp.YCPLiterals;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ycp.YSharedErrors;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;

@SuppressWarnings("unchecked")
public class INVHandleApiInputEP implements YCPExtension, YCPLiterals,
		YSharedErrors {

	private static YFCLogCategory cat = YFCLogCategory.instance(INVHandleApiInputEP.class);

	/**
	 * These are attribute-name lists, and their order matters: validateExternalAvailability stops
	 * after the first organization-level attribute that yields values. Several map entries share
	 * the same array instance.
	 */
	private final String[] shipNode = { "ShipNode" };
	private final String[] orgCode = { "OrganizationCode" };
	private final String[] toFromOrg = { "ToOrganizationCode", "FromOrganizationCode" };
	private final String[] invOrg = { "InventoryOrganizationCode" };
	private final String[] orgAndShipNode = { "OrganizationCode", "ShipNode" };
	private final String[] orgAndNode = { "OrganizationCode", "Node" };
	private final String[] invOrgAndShipNode = { "InventoryOrganizationCode","ShipNode" };
	private final String[] invOrgAndOrgAndShipNode = { "InventoryOrganizationCode","OrganizationCode", "ShipNode" };

	
	@SuppressWarnings("unchecked")
	public void contribute(YFSContext oEnv, String extensionPoint,
			Object contextMap) {
		// The table is built afresh on every call; nothing is cached between calls.
		HashMap<String, String[]> apiAttributeMap = populateMap();
		HashMap<String, Object> oMap = (HashMap<String, Object>) contextMap;
		String apiName = (String) oMap.get("apiName");
		Document apiInp = (Document) oMap.get("apiInput");
		// A missing API name or input document ends the check with no error.
		if (apiInp == null || apiName == null)
			return;
		YFCElement root = YFCDocument.getDocumentFor(apiInp)
				.getDocumentElement();

		if (apiAttributeMap.containsKey(apiName)) {
			validateExternalAvailability(oEnv, root, apiAttributeMap
					.get(apiName));
		} else
			return;
	}

	/**
	 * Maps each API name to the attributes to inspect, in the order they are tried.
	 */
	private HashMap<String, String[]> populateMap() {

		HashMap<String, String[]> apiAttributeMap = new HashMap<String, String[]>();

		//These APIs have InventoryOrgCode and ShipNode
		apiAttributeMap.put("loadInventoryMismatch", invOrgAndShipNode);
		
		//These APIs have InventoryOrgCode, OrgCode and ShipNode
		apiAttributeMap.put("getInventoryAlertsList", invOrgAndOrgAndShipNode);
		
		
		
		

		//These APIs have only ShipNode 
		apiAttributeMap.put("syncLoadedInventory", shipNode);

		// These APIs have OrgCode and ShipNode
		apiAttributeMap.put("updateFutureInventory", orgAndShipNode);
		
		apiAttributeMap.put("updateInventoryCost", orgCode);
		apiAttributeMap.put("modifyReceiptCost", invOrgAndShipNode);
		apiAttributeMap.put("cancelReservation", orgCode);
		apiAttributeMap.put("checkAvailability", orgCode);
		apiAttributeMap.put("createInventoryActivity", orgCode);
		apiAttributeMap.put("deleteInventoryMonitorRule", orgCode);
		apiAttributeMap.put("getATP", orgCode);
		apiAttributeMap.put("getDemandDetailsList", orgCode);
		apiAttributeMap.put("getDemandSummary", orgCode);
		apiAttributeMap.put("getInventoryAudit", orgCode);
		apiAttributeMap.put("getInventoryAuditSummary", orgCode);
		apiAttributeMap.put("getReservation", orgCode);
		apiAttributeMap.put("getSerialNumbers", orgCode);
		apiAttributeMap.put("getShipNodeInventory", orgCode);
		apiAttributeMap.put("getSupplyDetails", orgCode);
		apiAttributeMap.put("manageInventoryNodeControl", orgCode);
		apiAttributeMap.put("reserveItemInventory", orgCode);
		apiAttributeMap.put("reserveAvailableInventory", orgCode);
		apiAttributeMap.put("monitorItemAvailability", orgCode);
		
		
		// These APIs have InvOrgCode and OrgCode and ShipNode
		apiAttributeMap.put("getInventoryItemList", invOrgAndOrgAndShipNode);
		
		
		// These APIs have ToOrgCode and FromOrgCode 
		apiAttributeMap.put("getInventoryOwnershipTransferRecordList", toFromOrg);
		
		
		// Reservation, snapshot, pending-adjustment and cost lookups check OrganizationCode first.
		// They fall back to ShipNode only when no OrganizationCode value is present.
		apiAttributeMap.put("getInventoryReservationList", orgAndShipNode);
		apiAttributeMap.put("getInventorySnapShot", orgAndShipNode);
		apiAttributeMap.put("getInventorySupply", orgCode);
		
		
		apiAttributeMap.put("getPendingAdjustments", orgAndShipNode);
		apiAttributeMap.put("getInventoryCost", orgAndShipNode);
		// For this API the fallback attribute is Node rather than ShipNode.
		apiAttributeMap.put("getInventoryNodeControlList", orgAndNode);
		
		
		
		// These APIs have ToOrgCode and FromOrgCode 
		apiAttributeMap.put("transferInventoryOwnership", toFromOrg);
		
		
		// adjustInventory and postPendingAdjustments are checked only by ship node code.
		// validateAvailability looks that code up as an organization.
		apiAttributeMap.put("adjustInventory", shipNode);
		
		
		
		apiAttributeMap.put("getInventoryMismatch", invOrgAndShipNode);
		apiAttributeMap.put("getLotList", orgCode);
		
		
		apiAttributeMap.put("getSerialList", invOrg);
		apiAttributeMap.put("loadInventoryNodeCost", orgCode);
		apiAttributeMap.put("postPendingAdjustments", shipNode);
		apiAttributeMap.put("processAvailabilitySnapShot", invOrgAndShipNode);
		apiAttributeMap.put("reserveItemInventoryList", orgCode);
		apiAttributeMap.put("syncInventoryDemand", invOrgAndShipNode);
		
		return apiAttributeMap;

	}

	private void validateExternalAvailability(YFSContext oEnv,
			YFCElement inputElem, String[] attributes) {
		// Attributes are tried in list order. Take InventoryOrganizationCode, OrganizationCode,
		// ShipNode: any InventoryOrganizationCode values are validated and the method returns, so
		// the other two are ignored. With none of those but some OrganizationCode, ShipNode is
		// ignored. Ship nodes are validated only when neither is present.
		for (int i = 0; i < attributes.length; i++) {
			ArrayList<String> orgCodes = getValue(inputElem, attributes[i],
					new ArrayList<String>());
			if (orgCodes.size() == 0)
				continue;
			// Each distinct value is validated in turn; the first failing value throws and ends
			// the loop.
			for (Iterator iterator = orgCodes.iterator(); iterator.hasNext();) {
				String str = (String) iterator.next();
				validateAvailability(oEnv, str);
			}
			// ShipNode, Node and the To/From codes do not end the loop. So for toFromOrg, both
			// ToOrganizationCode and FromOrganizationCode values are validated.
			if(YFCUtils.equals(attributes[i], "InventoryOrganizationCode") || YFCUtils.equals(attributes[i], "OrganizationCode"))
				return;
		}
	}

	
	private void validateAvailability(YFSContext oEnv, String orgCode) {
		String primaryOrganization = "";
		// The code, which may be a ship node, is resolved as an organization. When no organization
		// is found, the method returns without error.
		YFS_Organization oOrganization = YSCFactory.getInstance().getOrganization(oEnv, orgCode, false);
		if (!YFCCommon.isVoid(oOrganization)) {
			primaryOrganization = oOrganization.getPrimary_Enterprise_Key();
			// A system property named by the primary enterprise key plus .IsAvailabilityExternal
			// and set to Y returns here before the rule is consulted. No error is then raised for
			// that enterprise.
			String propAvailExternal = YFSSystem.getProperty(oOrganization
					.getPrimary_Enterprise_Key()
					+ "."
					+ "IsAvailabilityExternal");

			if (YFCUtils.equals(propAvailExternal, "Y"))
				return;

			// Otherwise the enterprise rule decides: Y raises INV921_001, with the primary
			// enterprise key as EnterpriseCode.
			String availKey = YFSRuleManager.isAvailabilityMaintainedExternally(
					oEnv, primaryOrganization);
			if (YFCUtils.equals(availKey, "Y")) {
				cat.debug("Availability maintained externally for:"
						+ primaryOrganization);
				YFCException ex = new YFCException(
						"INV921_001");
				ex.setAttribute("EnterpriseCode", primaryOrganization);
				throw ex;
			}
		}
	}
	
	/**
	 * Walks the tree depth-first in document order, filling orgValues in place with each distinct
	 * non-void value and returning it. An element that carries the attribute has its children
	 * skipped. An element without it has every child searched.
	 */
	private ArrayList<String> getValue(YFCElement elem, String attribute, ArrayList<String> orgValues){
		if (elem.hasAttribute(attribute) && !YFCUtils.isVoid(elem.getAttribute(attribute))){
			if (!orgValues.contains(elem.getAttribute(attribute)))
				orgValues.add(elem.getAttribute(attribute));
		}
		else {
			Iterator iter = elem.getChildren().iterator();
		    while(iter.hasNext()){
		    	YFCElement child = (YFCElement) iter.next();
		    	getValue(child, attribute, orgValues);
		    }
		}
		return orgValues;
	}
}
