/*
 * Builds the key-data maps and the published XML that go with inventory demand, supply and
 * ownership-transfer events, and raises the external demand event. The key-data methods copy
 * fields from the demand or supply record and the inventory structs into a flat map of mostly
 * string values. The published-data methods load the event template for the transaction and event,
 * take the first element with the relevant tag, and write an attribute only when that element
 * names it, or write every attribute when the element is absent or has no attributes. Two private
 * helpers, appendOrderAndLineInfo and appendItemInfo, add the order, line and item attributes
 * under that same rule. The demand methods may load the inventory item and store it back on the
 * passed struct, so a later call on the same struct reuses it.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Order_Header;
import com.pelmevel.shared.dbi.YFS_Order_Line;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVInventoryEventDataManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_TRANSFER_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEventManager;

import java.util.HashMap;
import java.util.Map;

public class INVInventoryEventDataManagerImpl implements INVInventoryEventDataManager {
	private static YFCLogCategory cat = YFCLogCategory
			.instance(INVInventoryEventDataManagerImpl.class);

	/**
	 * Created once, when the class loads; the class keeps only static fields, so all callers share
	 * this object.
	 */
	private static INVInventoryEventDataManagerImpl _instance = new INVInventoryEventDataManagerImpl();
	
	public static INVInventoryEventDataManagerImpl getInstance() {
		return _instance;
	}

	/**
	 * Requires oInv.oOrganization to be non-null, since its code is read directly. Tag fields
	 * appear only when the demand has a tag, and order fields only when oInv carries an order
	 * line. Quantity is the change amount turned into text, so a change of 5 becomes "5.0".
	 */
	@Override
	public Map getDemandChangeKeyData(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand, double dChangeQty) {		
		Map mapKeyData = new HashMap();
		mapKeyData.put("ShipNode", oDemand.getShipnode_Key());
		mapKeyData.put("DemandType", oDemand.getDemand_Type());
		mapKeyData.put("Organization", oInv.oOrganization.getOrganization_Code());
		mapKeyData.put("EnterpriseCode", oInv.sEnterpriseCode);
		mapKeyData.put("InventoryItemKey", oDemand.getInventory_Item_Key());
		// The item is fetched only when the struct lacks one, and it is stored back on oInv, so
		// getDemandChangePublishedData on the same struct will not fetch it again.
		if (oInv.oInventoryItem == null) {
			oInv.oInventoryItem = YFSAvailabilityManagerImpl.getInstance().getInventoryItem(oEnv, oInv);
		}
		// The lookup can still return null; the item keys are then left out of the map rather than
		// stored as nulls.
		if (oInv.oInventoryItem != null) {
			mapKeyData.put("ItemID", oInv.oInventoryItem.getItem_Id());
			mapKeyData.put("UnitOfMeasure", oInv.oInventoryItem.getUom());
			mapKeyData.put("ProductClass", oInv.oInventoryItem.getProduct_Class());
		} 
		YFS_Inventory_Tag oTag = oDemand.getTag();
		if (oTag != null) {
			mapKeyData.put("InventoryTagKey", oDemand.getInventory_Tag_Key());
			mapKeyData.put("TagNumber", oTag.getTag_Number());
			mapKeyData.put("LotNumber", oTag.getLot_Number());
			mapKeyData.put("RevisionNo", oTag.getRevision_No());
			mapKeyData.put("BatchNo", oTag.getBatch_No());
		} 
		mapKeyData.put("DemandShipDate", oDemand.getDemand_Ship_Date());
		mapKeyData.put("Quantity", String.valueOf(dChangeQty));
		mapKeyData.put("DemandReference", oDemand.getDemand_Reference());
		mapKeyData.put("DemandReferenceType", oDemand.getDemand_Reference_Type());
		mapKeyData.put("Segment", oDemand.getSegment());
		mapKeyData.put("SegmentType", oDemand.getSegment_Type());
		// Prime and sub line numbers are turned into text here, while the order keys are added
		// only when the line can reach its header.
		if (oInv.oOrderLine != null) {
			mapKeyData.put("PrimeLineNo", String.valueOf(oInv.oOrderLine.getPrime_Line_No()));
			mapKeyData.put("SubLineNo", String.valueOf(oInv.oOrderLine.getSub_Line_No()));
			YFS_Order_Header oOrder = oInv.oOrderLine.getOrder();
			if (oOrder != null) {
				mapKeyData.put("OrderNo", oOrder.getOrder_No());
				mapKeyData.put("SellerOrganizationCode", oOrder.getSeller_Organization_Code());
				mapKeyData.put("BuyerOrganizationCode", oOrder.getBuyer_Organization_Code());
			}
		}

		return mapKeyData;
	}

	/**
	 * Throws a YFCException with code YFS10379, carrying the transaction and event ids, when no
	 * template is set up for the event. The Demand element comes from the demand record's own
	 * getXML, which is given the template element, and this method then adds or replaces the
	 * attributes below.
	 */
	@Override
	public YFCElement getDemandChangePublishedData(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand, double dChangeQty,
			String sTranID, String sEventID) {		

		Map bufParams = new HashMap();
		YFCDocument templateDoc = YCPTemplateManager.getInstance().getEventTemplate(oEnv, sTranID, sEventID, bufParams);		
		if(templateDoc==null) {
			YFCException ex = new YFCException("YFS10379"); 
			ex.setAttribute("TransactionId",sTranID);
			ex.setAttribute("EventId",sEventID);
			throw ex;
		}
		
		// getElementsByTagName searches the whole template, so the first Demand element at any
		// depth drives the filtering.
		YFCNodeList oNodeList = templateDoc.getElementsByTagName("Demand");
		YFCElement templateElem = null;
		if(oNodeList != null) {
			templateElem = (YFCElement)oNodeList.item(0);
		}
		YFCDocument demandDoc = YFCDocument.createDocument();
		YFCElement eDemandElem = oDemand.getXML(demandDoc, templateElem, "Demand");
		// When no Demand element exists, templateElem stays null and includeAll becomes true;
		// every later "includeAll || templateElem.hasAttribute" check then short-circuits before
		// touching the null element.
		boolean includeAll = false;
		Map amap = templateElem == null ? null : templateElem.getAttributes();
		if (amap == null || amap.size() == 0) {
			includeAll = true;
		}
		// Quantity is set to the change amount passed in, so the event reports the delta, e.g. 2.0
		// for a demand that grew by two.
		if (includeAll || templateElem.hasAttribute("Quantity")) {
			eDemandElem.setAttribute("Quantity", dChangeQty );
		}
		
		// AgainstProcurement is copied only when the demand carries a non-empty value; an empty
		// value leaves the attribute out even when the template asks for it.
		String sAgainstProcurement = (String) oDemand.getAttribute("AgainstProcurement");
		if(!YFCCommon.isVoid(sAgainstProcurement)) {
			if (includeAll || templateElem.hasAttribute("AgainstProcurement")) {
				eDemandElem.setAttribute("AgainstProcurement", sAgainstProcurement);
			}
		}		
		// ConfirmShipment is "Y" when the source is ConfirmShipment or DeliverOrder, and "N" for
		// any other source, including a null one.
		if (includeAll || templateElem.hasAttribute("ConfirmShipment")) {
		    if(YFCCommon.equals(oInv.sFromSource,"ConfirmShipment"))
		    	eDemandElem.setAttribute("ConfirmShipment", "Y");
		    else if(YFCCommon.equals(oInv.sFromSource, "DeliverOrder"))
		        eDemandElem.setAttribute("ConfirmShipment", "Y");
		    else
		        eDemandElem.setAttribute("ConfirmShipment", "N");
		  }				
				
		// Without an order line the order stays null, and appendOrderAndLineInfo then writes empty
		// strings for the order and line attributes.
		YFS_Order_Header oOrder = null;
		if (oInv.oOrderLine != null) {
			oOrder = oInv.oOrderLine.getOrder();				
		}
		appendOrderAndLineInfo(oEnv, includeAll, oOrder, oInv.oOrderLine, eDemandElem, templateElem);
		// Same lazy lookup as in getDemandChangeKeyData; whichever method runs first fills
		// oInv.oInventoryItem for the other.
		if (oInv.oInventoryItem == null) {
			oInv.oInventoryItem = YFSAvailabilityManagerImpl.getInstance().getInventoryItem(oEnv, oInv);
		}
		// For any other event id, including EXTERNAL_DEMAND_CHANGE, the item attributes are not
		// added to the Demand element.
		if (oInv.oInventoryItem != null) {
			// item details are only appended for the DEMAND_CHANGE event
			if(YFCCommon.equals(sEventID , "DEMAND_CHANGE"))
				appendItemInfo(oEnv, includeAll, oInv.oInventoryItem, eDemandElem, templateElem);
		}
		return eDemandElem;
	}	
	
	/**
	 * Starts from the map built by getInventoryChangeKeyData and adds order and line identifiers
	 * when the update struct carries their keys.
	 */
	@Override
	public Map getSupplyChangeKeyData(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_Inventory_Supply oSupply, double dChangeQty){
		Map mapKeyData = getInventoryChangeKeyData(oEnv, stUpd, oSupply, dChangeQty);
		YFS_Order_Header oOrder = null;
		YFS_Order_Line oLine = null;
		if(!YFCCommon.isVoid(stUpd.sOrderHeaderKey))
			oOrder = OMPFactory.getInstance().getOrderHeader(oEnv,stUpd.sOrderHeaderKey, null, null, null, null); 
		// The line is looked up through its order, so a line key given without an order header
		// key, or with one that finds no order, yields no line fields.
		if(!YFCCommon.isVoid(stUpd.sOrderLineKey) && oOrder != null)		
			oLine = oOrder.getOrderLine(oEnv, stUpd.sOrderLineKey, 0, 0);
		
		if(oOrder != null){
			mapKeyData.put("OrderNo", oOrder.getOrder_No());
			mapKeyData.put("SellerOrganizationCode", oOrder.getSeller_Organization_Code());
			mapKeyData.put("BuyerOrganizationCode", oOrder.getBuyer_Organization_Code());
		}
		
		if(oLine != null){
			mapKeyData.put("PrimeLineNo", String.valueOf(oLine.getPrime_Line_No()));
			mapKeyData.put("SubLineNo", String.valueOf(oLine.getSub_Line_No()));
		}
		
		// The base map always has AdjustmentType; it is dropped here, so supply change keys never
		// include it.
		mapKeyData.remove("AdjustmentType");//AdjustmentType is not a key attribute

		return mapKeyData;
	}

	/**
	 * Uses the same template rule as the demand version, but on the first Supply element, and
	 * copies the adjustment, reference, audit, reason and sequence fields from the update struct.
	 * Throws YFS10379 when the event has no template.
	 */
	@Override
	public YFCElement getSupplyChangePublishedData(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_Inventory_Supply oSupply, double dChangeQty,
			String sTranID, String sEventID){
		
		Map bufParams = new HashMap();
		YFCDocument templateDoc = YCPTemplateManager.getInstance().getEventTemplate(oEnv, sTranID, sEventID, bufParams);		
		if(templateDoc==null) {
			YFCException ex = new YFCException("YFS10379"); 
			ex.setAttribute("TransactionId",sTranID);
			ex.setAttribute("EventId",sEventID);
			throw ex;
		}
		
		YFCNodeList oNodeList = templateDoc.getElementsByTagName("Supply");
		YFCElement templateElem = null;
		if(oNodeList != null) {
			templateElem = (YFCElement)oNodeList.item(0);
		}
		YFCDocument supplyDoc = YFCDocument.createDocument();
		YFCElement eSupplyElem = oSupply.getXML(supplyDoc, templateElem, "Supply");
		
		// Fills ShipNode from the update struct only when the generated element already has a
		// ShipNode attribute, it is empty, and the struct has a non-empty node; a missing
		// attribute is not added here.
		if(eSupplyElem.hasAttribute("ShipNode")&& YFCCommon.isVoid(eSupplyElem.getAttribute("ShipNode"))&& !YFCCommon.isVoid(stUpd.sShipNode)) {
			eSupplyElem.setAttribute("ShipNode", stUpd.sShipNode);
		}
		
		boolean includeAll = false;
		Map amap = templateElem == null ? null : templateElem.getAttributes();
		
		if (amap == null || amap.size() == 0) {
			includeAll = true;
		}
		
		if (includeAll || templateElem.hasAttribute("AdjustmentType")) {
			eSupplyElem.setAttribute("AdjustmentType", stUpd.sAdjustmentType);
		}
		
		if (includeAll || templateElem.hasAttribute("SupplyReferenceType")) {
			eSupplyElem.setAttribute("SupplyReferenceType", stUpd.sSupplyReferenceType);
		}
				
		if (includeAll || templateElem.hasAttribute("SupplyReference")) {
			eSupplyElem.setAttribute("SupplyReference", stUpd.sSupplyReference);
		}

		// As with demand, Quantity is the change amount passed in.
		if (includeAll || templateElem.hasAttribute("Quantity")) {
			eSupplyElem.setAttribute("Quantity", dChangeQty);
		}	
		
		if (includeAll || templateElem.hasAttribute("AccountNo")) {
			eSupplyElem.setAttribute("AccountNo", stUpd.sAccountNo);
		}	
		
		if (includeAll || templateElem.hasAttribute("Reference_1")) {
			eSupplyElem.setAttribute("Reference_1", stUpd.sAuditReference1);
		}	
		
		if (includeAll || templateElem.hasAttribute("Reference_2")) {
			eSupplyElem.setAttribute("Reference_2", stUpd.sAuditReference2);
		}	
		
		if (includeAll || templateElem.hasAttribute("Reference_3")) {
			eSupplyElem.setAttribute("Reference_3", stUpd.sAuditReference3);
		}	
		
		if (includeAll || templateElem.hasAttribute("Reference_4")) {
			eSupplyElem.setAttribute("Reference_4", stUpd.sAuditReference4);
		}
		
		if (includeAll || templateElem.hasAttribute("Reference_5")) {
			eSupplyElem.setAttribute("Reference_5", stUpd.sAuditReference5);
		}
		
		if (includeAll || templateElem.hasAttribute("SequenceNo")) {
			eSupplyElem.setAttribute("SequenceNo", stUpd.lSequenceNo );
		}
		
		if (includeAll || templateElem.hasAttribute("ReasonCode")) {
			eSupplyElem.setAttribute("ReasonCode", stUpd.sReasonCode);
		}
		
		if (includeAll || templateElem.hasAttribute("ReasonText")) {
			eSupplyElem.setAttribute("ReasonText", stUpd.sReasonText);
		}

		// Unlike the demand version, only a ConfirmShipment source gives "Y" here; DeliverOrder
		// and all other sources give "N". stUpd.oInv must be non-null whenever this attribute is
		// included.
		if (includeAll || templateElem.hasAttribute("ConfirmShipment")) {
		    if(YFCCommon.equals(stUpd.oInv.sFromSource,"ConfirmShipment"))
		    	eSupplyElem.setAttribute("ConfirmShipment", "Y");
		    else
		        eSupplyElem.setAttribute("ConfirmShipment", "N");
		  }				
		
		// The order and line are looked up again here, under the same rules as in
		// getSupplyChangeKeyData, since that method's map is not reused.
		YFS_Order_Header oOrder = null;
		YFS_Order_Line oLine = null;
		if(!YFCCommon.isVoid(stUpd.sOrderHeaderKey))
			oOrder = OMPFactory.getInstance().getOrderHeader(oEnv,stUpd.sOrderHeaderKey, null, null, null, null); 
		if(!YFCCommon.isVoid(stUpd.sOrderLineKey) && oOrder != null)
			oLine = oOrder.getOrderLine(oEnv,stUpd.sOrderLineKey,0,0);

		appendOrderAndLineInfo(oEnv, includeAll, oOrder, oLine, eSupplyElem, templateElem);
	

		// No lazy lookup is done on the supply path, so item attributes appear only when the
		// struct already holds the inventory item and the event is SUPPLY_CHANGE.
		if(stUpd.oInv.oInventoryItem != null) {
			// item details are only appended for the SUPPLY_CHANGE event
			if(YFCCommon.equals(sEventID , "SUPPLY_CHANGE"))
				appendItemInfo(oEnv, includeAll, stUpd.oInv.oInventoryItem, eSupplyElem, templateElem);
		}

		return eSupplyElem;
	}
	
	/**
	 * Writes up to nine order and line attributes onto eElem. Each attribute the template asks for
	 * is written even when the order or line is null, with an empty string, so consumers see the
	 * attribute present but blank. templateElem may be null only when includeAll is true.
	 */
	private void appendOrderAndLineInfo(YFSContext oEnv, boolean includeAll, YFS_Order_Header oOrder, YFS_Order_Line oLine, YFCElement eElem, YFCElement templateElem) {

		if (includeAll || templateElem.hasAttribute("OrderHeaderKey")) {
			if (oOrder != null) {
				eElem.setAttribute("OrderHeaderKey", oOrder.getOrder_Header_Key());
			} else {
				eElem.setAttribute("OrderHeaderKey", "" );
			}
		}
		if (includeAll || templateElem.hasAttribute("OrderNo")) {
			if (oOrder != null) {
				eElem.setAttribute("OrderNo", oOrder.getOrder_No());
			} else {
				eElem.setAttribute("OrderNo", "" );
			}
		}
		if (includeAll || templateElem.hasAttribute("DocumentType")) {
			if (oOrder != null) {
				eElem.setAttribute("DocumentType", oOrder.getDocument_Type());
			} else {
				eElem.setAttribute("DocumentType", "" );
			}
		}
		// EnterpriseCode is filled from the order's enterprise key, not from the inventory struct.
		if (includeAll || templateElem.hasAttribute("EnterpriseCode")) {
			if (oOrder != null) {
				eElem.setAttribute("EnterpriseCode", oOrder.getEnterprise_Key());
			} else {
				eElem.setAttribute("EnterpriseCode", "" );
			}
		}
		if (includeAll || templateElem.hasAttribute("SellerOrganizationCode")) {
			if (oOrder != null) {
				eElem.setAttribute("SellerOrganizationCode", oOrder.getSeller_Organization_Code());
			} else {
				eElem.setAttribute("SellerOrganizationCode", "" );
			}
		}
		if (includeAll || templateElem.hasAttribute("BuyerOrganizationCode")) {
			if (oOrder != null) {
				eElem.setAttribute("BuyerOrganizationCode", oOrder.getBuyer_Organization_Code());
			} else {
				eElem.setAttribute("BuyerOrganizationCode", "" );
			}
		}
		if (includeAll || templateElem.hasAttribute("OrderLineKey")) {
			if (oLine != null) {
				eElem.setAttribute("OrderLineKey", oLine.getOrder_Line_Key());
			} else {
				eElem.setAttribute("OrderLineKey", "" );
			}
		}
		if (includeAll || templateElem.hasAttribute("PrimeLineNo")) {
			if (oLine != null) {
				eElem.setAttribute("PrimeLineNo", oLine.getPrime_Line_No());
			} else {
				eElem.setAttribute("PrimeLineNo", "" );
			}
		}
		if (includeAll || templateElem.hasAttribute("SubLineNo")) {
			if (oLine != null) {
				eElem.setAttribute("SubLineNo", oLine.getSub_Line_No());
			} else {
				eElem.setAttribute("SubLineNo", "" );
			}
		}
	}
	
	/**
	 * Adds up to five item attributes under the same template rule; a null item gives empty
	 * strings for each requested attribute.
	 */
	private void appendItemInfo(YFSContext oEnv, boolean includeAll, YFS_Inventory_Item oInvItem, YFCElement eElem, YFCElement templateElem) {

		if (includeAll || templateElem.hasAttribute("InventoryOrganizationCode")) {
			if (oInvItem != null) {
				eElem.setAttribute("InventoryOrganizationCode", oInvItem.getOrganization_Code());
			} else {
				eElem.setAttribute("InventoryOrganizationCode", "" );
			}
		}
		
		if (includeAll || templateElem.hasAttribute("InventoryItemKey")) {
			if (oInvItem != null) {
				eElem.setAttribute("InventoryItemKey", oInvItem.getInventory_Item_Key());
			} else {
				eElem.setAttribute("InventoryItemKey", "" );
			}
		}
		if (includeAll || templateElem.hasAttribute("ItemID")) {
			if (oInvItem != null) {
				eElem.setAttribute("ItemID", oInvItem.getItem_Id());
			} else {
				eElem.setAttribute("ItemID", "" );
			}
		}
		if (includeAll || templateElem.hasAttribute("UnitOfMeasure")) {
			if (oInvItem != null) {
				eElem.setAttribute("UnitOfMeasure", oInvItem.getUom());
			} else {
				eElem.setAttribute("UnitOfMeasure", "" );
			}
		}
		if (includeAll || templateElem.hasAttribute("ProductClass")) {
			if (oInvItem != null) {
				eElem.setAttribute("ProductClass", oInvItem.getProduct_Class());
			} else {
				eElem.setAttribute("ProductClass", "" );
			}
		}
	}	
	
	/**
	 * Requires stUpd.oInv and its oOrganization to be non-null, since the organization code is
	 * read before any check. Item fields come only from an item already held on the struct;
	 * nothing is fetched here.
	 */
	@Override
	public Map getInventoryChangeKeyData(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_Inventory_Supply oSupply, double dChangeQty) {		
		Map mapKeyData = new HashMap();
		mapKeyData.put("ShipNode", oSupply.getShipnode_Key());
		mapKeyData.put("SupplyType", oSupply.getSupply_Type());
		// A negative unit cost is reported as zero, so -3.5 becomes "0.0" and 12.0 stays "12.0".
		double dUnitCost = YFCDoubleUtils.lessThan(stUpd.dUnitCost,0)?0.00:stUpd.dUnitCost;
		mapKeyData.put("UnitCost", String.valueOf(dUnitCost));
		mapKeyData.put("CostCurrency", stUpd.sCurrency);
		mapKeyData.put("InventoryItemKey", oSupply.getInventory_Item_Key());
		mapKeyData.put("Organization", stUpd.oInv.oOrganization.getOrganization_Code());
				
		// When the struct has no enterprise code, the organization's primary enterprise key is
		// used instead.
		if(!YFCCommon.isVoid(stUpd.oInv.sEnterpriseCode)) {
			mapKeyData.put("EnterpriseCode", stUpd.oInv.sEnterpriseCode);
		} else if(stUpd.oInv.oOrganization != null){
			mapKeyData.put("EnterpriseCode", stUpd.oInv.oOrganization.getPrimary_Enterprise_Key());
		}
		
		if(stUpd.oInv.oInventoryItem != null) {
			mapKeyData.put("ItemID", stUpd.oInv.oInventoryItem.getItem_Id());
			mapKeyData.put("UnitOfMeasure", stUpd.oInv.oInventoryItem.getUom());
			mapKeyData.put("ProductClass", stUpd.oInv.oInventoryItem.getProduct_Class());
		} 
		YFS_Inventory_Tag oTag = oSupply.getTag();
		if (oTag != null) {
			mapKeyData.put("InventoryTagKey", oSupply.getInventory_Tag_Key());
			mapKeyData.put("TagNumber", oTag.getTag_Number());
			mapKeyData.put("LotNumber", oTag.getLot_Number());
			mapKeyData.put("RevisionNo", oTag.getRevision_No());
			mapKeyData.put("BatchNo", oTag.getBatch_No());
		} 
		// AdjustmentType is kept for callers of this method but removed by getSupplyChangeKeyData.
		mapKeyData.put("ShipByDate", oSupply.getShip_By_Date());
		mapKeyData.put("AdjustmentType", stUpd.sAdjustmentType);
		mapKeyData.put("Quantity", String.valueOf(dChangeQty));
		mapKeyData.put("AccountNo", stUpd.sAccountNo);
		mapKeyData.put("Reference_1", stUpd.sAuditReference1);
		mapKeyData.put("Reference_2", stUpd.sAuditReference2);
		mapKeyData.put("Reference_3", stUpd.sAuditReference3);
		mapKeyData.put("Reference_4", stUpd.sAuditReference4);
		mapKeyData.put("Reference_5", stUpd.sAuditReference5);
		mapKeyData.put("ReasonCode", stUpd.sReasonCode);
		mapKeyData.put("ReasonText", stUpd.sReasonText);
		mapKeyData.put("SupplyReference", stUpd.sSupplyReference);
		mapKeyData.put("SupplyReferenceType", stUpd.sSupplyReferenceType);
		mapKeyData.put("Segment", oSupply.getSegment());
		mapKeyData.put("SegmentType", oSupply.getSegment_Type());
		// The sequence number is a long turned into text, e.g. 42 becomes "42".
		mapKeyData.put("SequenceNo", String.valueOf(stUpd.lSequenceNo));
		
		return mapKeyData;
	}

	/**
	 * Acts only when the owner organization of oInv's ship node keeps inventory externally and the
	 * EXTERNAL_DEMAND_CHANGE event is enabled for INVENTORY_CHANGE. The node and its owner must
	 * both be found, since their fields are read without null checks. The published document has
	 * the shape Items, Item, DemandChanges, Demand.
	 */
	public void raiseExternalDemandChangeEventIfNeeded(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oAdjustDemand, double dChangeQty) {
		
		YFS_Ship_Node oNode = YCPFactory.getInstance().getShipNode(oEnv, oInv.sShipNode);
		YFS_Organization oOrg = YCPFactory.getInstance().getOrganization(oEnv, oNode.getOwner_Key());
		// Only the exact value "Y" continues; null, "N" or any other value returns without raising
		// anything.
		if (!YFCCommon.equals(oOrg.getInventory_Kept_Externally(),"Y")) return;
		
		YFSEventManager oEventManager = new YFSEventManager();
		// Checking this first avoids loading templates and building XML for an event nobody
		// listens to.
		if (oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_CHANGE", "EXTERNAL_DEMAND_CHANGE")) {

			// Throws YFS10379 when no template exists, before any XML is built.
			YFCElement eDemandEventTemplate = getEventTemplate(oEnv, "INVENTORY_CHANGE", "EXTERNAL_DEMAND_CHANGE");

			YFCDocument docPublishData = YFCDocument.createDocument("Items");
			YFCElement eItemsElem = docPublishData.getDocumentElement();
			YFCElement eItemElem = getItemElem(eItemsElem, eDemandEventTemplate, oInv);
			eItemsElem.appendChild(eItemElem);

			YFCElement eChangesElem = eItemElem.createChild("DemandChanges");
			// Passing EXTERNAL_DEMAND_CHANGE means getDemandChangePublishedData skips its item
			// attributes; the item is described by the Item element built above instead.
			YFCElement eDemandElem = getDemandChangePublishedData(oEnv, oInv, oAdjustDemand, dChangeQty, "INVENTORY_CHANGE", "EXTERNAL_DEMAND_CHANGE");
			// The demand element belongs to the document created inside
			// getDemandChangePublishedData, so it is imported into this document rather than
			// appended directly.
			eChangesElem.importNode(eDemandElem);

			// The only key passed with the event is EnterpriseCode, set from oInv's organization
			// code.
			Map mapKeyData = new HashMap();
			
			// the organization code passed in is used as the enterprise key
			mapKeyData.put("EnterpriseCode", oInv.sOrganizationCode);
			
			oEventManager.raiseEvent(oEnv, mapKeyData, docPublishData, "INVENTORY_CHANGE", "EXTERNAL_DEMAND_CHANGE", null);
		}
	}

	/**
	 * Reads the template's direct Item child, not a deep search. All four attributes are written
	 * when there is no template, no Item child, or an Item child with no attributes. Values come
	 * from the plain strings on oInv, not from the inventory item record.
	 */
	private YFCElement getItemElem(YFCElement eItemsElem, YFCElement eDemandEventTemplate, YFS_INVENTORY_MAIN_STRUCT oInv) {
		YFCElement eItemElem = eItemsElem.createChild("Item");
		boolean includeAll = false;
		YFCElement eTemplateItemElem = null;
		if (eDemandEventTemplate == null) {
			includeAll = true;
		} else {
			eTemplateItemElem = eDemandEventTemplate.getChildElement("Item");
		}
		Map amap = eTemplateItemElem == null ? null : eTemplateItemElem.getAttributes();
		if (amap == null || amap.size() == 0) {
			includeAll = true;
		}

		if (includeAll || eTemplateItemElem.hasAttribute("OrganizationCode")) {
			eItemElem.setAttribute("OrganizationCode", oInv.sOrganizationCode);
		}		
		if (includeAll || eTemplateItemElem.hasAttribute("ItemID")) {
			eItemElem.setAttribute("ItemID", oInv.sItemId);
		}		
		if (includeAll || eTemplateItemElem.hasAttribute("UnitOfMeasure")) {
			eItemElem.setAttribute("UnitOfMeasure", oInv.sUOM);
		}
		if (includeAll || eTemplateItemElem.hasAttribute("ProductClass")) {
			eItemElem.setAttribute("ProductClass", oInv.sProductClass);
		}
 
		return eItemElem;
	} 


	/**
	 * Returns the root element of the event template, from which getItemElem looks for an Item
	 * child.
	 */
	private YFCElement getEventTemplate(YFSContext oEnv, String sTranID, String sEventID) {
		YFCDocument templateDoc = YCPTemplateManager.getInstance().getEventTemplate(oEnv, sTranID, sEventID, new HashMap());
		// the template is required; if it is null then throw an exception.
		if(templateDoc==null) {
			YFCException ex = new YFCException("YFS10379"); 
			ex.setAttribute("TransactionId",sTranID);
			ex.setAttribute("EventId",sEventID);
			throw ex;
		}
		YFCElement eTemplate = templateDoc.getDocumentElement();
		return eTemplate;
	}

	/**
	 * Builds the keys for an ownership transfer from both sides of the transfer struct. Most
	 * fields come from the from side, including its audit record, which must be non-null because
	 * its getters are called directly. The to side contributes only its item id, organization and
	 * unit of measure. SequenceNo here comes from the audit record, while the published data uses
	 * the update struct's own sequence number.
	 */
	@Override
	public Map getInvOwnershipChangeKeyData(YFSContext oEnv, YFS_INVENTORY_TRANSFER_STRUCT transferStruct) {
		Map mapKeyData = new HashMap();
		
		YFS_INVENTORY_UPDATE_STRUCT stFromUpd = transferStruct.stUpdFrom;		
		mapKeyData.put("FromItemId", stFromUpd.oInv.sItemId);
		mapKeyData.put("FromOrganizationCode", stFromUpd.oInv.sOrganizationCode);
		mapKeyData.put("ProductClass", stFromUpd.oInv.sProductClass);
		mapKeyData.put("FromUOM", stFromUpd.oInv.sUOM);
		mapKeyData.put("ShipNode", stFromUpd.sShipNode);
		mapKeyData.put("BatchNo", stFromUpd.oInventoryAudit.getBatch_No());
		// Quantity is the from side's quantity as text, e.g. 10 becomes "10.0".
		mapKeyData.put("Quantity", String.valueOf(stFromUpd.dQuantity));
		mapKeyData.put("AdjustmentType", stFromUpd.sAdjustmentType);
		mapKeyData.put("Reference_1", stFromUpd.sAuditReference1);
		mapKeyData.put("Reference_2", stFromUpd.sAuditReference2);
		mapKeyData.put("Reference_3", stFromUpd.sAuditReference3);
		mapKeyData.put("Reference_4", stFromUpd.sAuditReference4);
		mapKeyData.put("Reference_5", stFromUpd.sAuditReference5);
		mapKeyData.put("ReasonCode", stFromUpd.sReasonCode);
		mapKeyData.put("ReasonText", stFromUpd.sReasonText);
		mapKeyData.put("LotNumber", stFromUpd.oInventoryAudit.getLot_Number());
		mapKeyData.put("RevisionNo", stFromUpd.oInventoryAudit.getRevision_No());
		mapKeyData.put("TagNumber", stFromUpd.oInventoryAudit.getTag_Number());
		mapKeyData.put("ShipByDate", stFromUpd.oInventoryAudit.getShip_By_Date());
		mapKeyData.put("SupplyType", stFromUpd.oInventoryAudit.getSupply_Type());
		mapKeyData.put("Segment", stFromUpd.oInventoryAudit.getSegment());
		mapKeyData.put("SegmentType", stFromUpd.oInventoryAudit.getSegment_Type());
		mapKeyData.put("SequenceNo", String.valueOf(stFromUpd.oInventoryAudit.getSequence_No()));
		
		YFS_INVENTORY_UPDATE_STRUCT stToUpd = transferStruct.stUpdTo;
		mapKeyData.put("ToItemId", stToUpd.oInv.sItemId);
		mapKeyData.put("ToOrganizationCode", stToUpd.oInv.sOrganizationCode);
		mapKeyData.put("ToUOM", stToUpd.oInv.sUOM);
		
		return mapKeyData;
	}

	/**
	 * Builds a new Items document in the context's locale, with a single Item element filled from
	 * both sides of the transfer, filtered by the first Item element in the template. Throws
	 * YFS10379 when the event has no template.
	 */
	@Override
	public YFCDocument getInvOwnershipChangePublishedData(YFSContext oEnv, YFS_INVENTORY_TRANSFER_STRUCT transferStruct,
			String sTranID, String sEventID) {

		Map bufParams = new HashMap();
		YFCDocument templateDoc = YCPTemplateManager.getInstance().getEventTemplate(oEnv, sTranID, sEventID, bufParams);
		if(templateDoc==null) {
			YFCException ex = new YFCException("YFS10379"); 
			ex.setAttribute("TransactionId",sTranID);
			ex.setAttribute("EventId",sEventID);
			throw ex;
		}
		
		YFCNodeList oNodeList = templateDoc.getElementsByTagName("Item");
		YFCElement templateElem = null;
		if(oNodeList != null) {
			templateElem = (YFCElement)oNodeList.item(0);
		}			
		
		YFCDocument docPublishData = YFCDocument.createDocument("Items", oEnv.getYFCLocale());
		YFCElement eItemsElem = docPublishData.getDocumentElement();
		YFCElement eItemElem = eItemsElem.createChild("Item");

		YFS_INVENTORY_UPDATE_STRUCT stFromUpd = transferStruct.stUpdFrom;
		// ShipNode is written whether or not the template names it.
		eItemElem.setAttribute("ShipNode", stFromUpd.sShipNode);
		
		boolean includeAll = false;
		Map amap = templateElem == null ? null : templateElem.getAttributes();
		if (amap == null || amap.size() == 0) {
			includeAll = true;
		}
		
		if (includeAll || templateElem.hasAttribute("AdjustmentType")) {
			eItemElem.setAttribute("AdjustmentType", stFromUpd.sAdjustmentType);
		}
		
		if (includeAll || templateElem.hasAttribute("SupplyReferenceType")) {
			eItemElem.setAttribute("SupplyReferenceType", stFromUpd.sSupplyReferenceType);
		}
				
		if (includeAll || templateElem.hasAttribute("SupplyReference")) {
			eItemElem.setAttribute("SupplyReference", stFromUpd.sSupplyReference);
		}

		// Unlike the supply event, Quantity here is written as text built by String.valueOf.
		if (includeAll || templateElem.hasAttribute("Quantity")) {
			eItemElem.setAttribute("Quantity", String.valueOf(stFromUpd.dQuantity));
		}	
		
		if (includeAll || templateElem.hasAttribute("Reference_1")) {
			eItemElem.setAttribute("Reference_1", stFromUpd.sAuditReference1);
		}	
		
		if (includeAll || templateElem.hasAttribute("Reference_2")) {
			eItemElem.setAttribute("Reference_2", stFromUpd.sAuditReference2);
		}	
		
		if (includeAll || templateElem.hasAttribute("Reference_3")) {
			eItemElem.setAttribute("Reference_3", stFromUpd.sAuditReference3);
		}	
		
		if (includeAll || templateElem.hasAttribute("Reference_4")) {
			eItemElem.setAttribute("Reference_4", stFromUpd.sAuditReference4);
		}
		
		if (includeAll || templateElem.hasAttribute("Reference_5")) {
			eItemElem.setAttribute("Reference_5", stFromUpd.sAuditReference5);
		}
		
		if (includeAll || templateElem.hasAttribute("SequenceNo")) {
			eItemElem.setAttribute("SequenceNo", stFromUpd.lSequenceNo );
		}
		
		if (includeAll || templateElem.hasAttribute("ReasonCode")) {
			eItemElem.setAttribute("ReasonCode", stFromUpd.sReasonCode);
		}
		
		if (includeAll || templateElem.hasAttribute("ReasonText")) {
			eItemElem.setAttribute("ReasonText", stFromUpd.sReasonText);
		}
		
		// ShipByDate prefers the supply passed on the from side and falls back to the audit
		// record; when both are void, no ShipByDate is written even though the template asks for
		// it.
		if (includeAll || templateElem.hasAttribute("ShipByDate")) {
			if (!YFCCommon.isVoid(stFromUpd.oPassedFromSupply)){
				eItemElem.setAttribute("ShipByDate", stFromUpd.oPassedFromSupply.getShip_By_Date());
			} else if(!YFCCommon.isVoid(stFromUpd.oInventoryAudit)){
				eItemElem.setAttribute("ShipByDate", stFromUpd.oInventoryAudit.getShip_By_Date());
			}
		}	
		
		// SupplyType checks the two sources in the opposite order, audit record first and passed
		// supply second; with neither set, the attribute is left out.
		if (includeAll || templateElem.hasAttribute("SupplyType")) {
			if (!YFCCommon.isVoid(stFromUpd.oInventoryAudit)){
				eItemElem.setAttribute("SupplyType", stFromUpd.oInventoryAudit.getSupply_Type());
			} else if(!YFCCommon.isVoid(stFromUpd.oPassedFromSupply)){
				eItemElem.setAttribute("SupplyType", stFromUpd.oPassedFromSupply.getSupply_Type());
			}
		}			
		
		if (includeAll || templateElem.hasAttribute("FromItemId")) {
			eItemElem.setAttribute("FromItemId", stFromUpd.oInv.sItemId);
		}		
		
		if (includeAll || templateElem.hasAttribute("FromOrganizationCode")) {
			eItemElem.setAttribute("FromOrganizationCode", stFromUpd.oInv.sOrganizationCode);
		}		
		
		if (includeAll || templateElem.hasAttribute("FromUOM")) {
			eItemElem.setAttribute("FromUOM", stFromUpd.oInv.sUOM);
		}		

		// The to side supplies only the target organization, unit of measure and item id.
		YFS_INVENTORY_UPDATE_STRUCT stToUpd = transferStruct.stUpdTo;
		if(includeAll || templateElem.hasAttribute("ToOrganizationCode")) {
			eItemElem.setAttribute("ToOrganizationCode", stToUpd.oInv.sOrganizationCode);
		}
		
		if(includeAll || templateElem.hasAttribute("ToUOM")) {
			eItemElem.setAttribute("ToUOM", stToUpd.oInv.sUOM);
		}		
		
		if(includeAll || templateElem.hasAttribute("ToItemId")) {
			eItemElem.setAttribute("ToItemId", stToUpd.oInv.sItemId);
		}		
						
		eItemsElem.appendChild(eItemElem);
		return docPublishData;
	}
}
