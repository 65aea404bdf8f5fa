/*
 * Builds the key-data maps and published XML payloads for inventory events: demand changes, supply
 * changes and ownership transfers. It can also raise an external demand-change event and merge
 * demand documents by summing quantities. Each payload method loads the event template for its
 * transaction and event IDs and uses the first matching element to decide which attributes to
 * write. A missing element, or one with no attributes, means every optional attribute is written.
 * The demand and supply payloads then share appendOrderAndLineInfo and appendItemInfo for order,
 * line and item fields. The demand methods can also look up the inventory item and store it back
 * on the caller's YFS_INVENTORY_MAIN_STRUCT, so later calls reuse it.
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
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVInventoryEventDataManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_TRANSFER_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEventManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds no per-call state in fields, so one shared instance serves every caller.
 */
public class INVInventoryEventDataManagerImpl implements
		INVInventoryEventDataManager {

	private static YFCLogCategory cat = YFCLogCategory.instance(INVInventoryEventDataManagerImpl.class);
	/**
	 * Created once when the class loads; getInstance always returns this same object.
	 */
	private static INVInventoryEventDataManagerImpl _instance = new INVInventoryEventDataManagerImpl();

	public static INVInventoryEventDataManagerImpl getInstance() {
		return _instance;
	}

	/**
	 * @param oEnv
	 * @param oInv
	 * @param oDemand
	 * @param dChangeQty
	 * @return key data of the demand change
	 */
	@Override
	public Map getDemandChangeKeyData(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand, double dChangeQty){
		
		// Builds a flat map of event key fields from the demand record, the inventory struct and
		// the change quantity. Order fields come from the struct, not from a database read.
		// oInv.oOrganization must be set, because its code is read without a null check.
		Map mapKeyData = new HashMap();
		
		mapKeyData.put("ShipNode", oDemand.getShipnode_Key());
		mapKeyData.put("DemandType", oDemand.getDemand_Type());
		mapKeyData.put("Organization", oInv.oOrganization.getOrganization_Code());
		mapKeyData.put("EnterpriseCode", oInv.sEnterpriseCode);
		mapKeyData.put("InventoryItemKey", oDemand.getInventory_Item_Key());
		// Looks up the item only when the struct has none yet, and stores it on oInv.
		// getDemandChangePublishedData then finds it already loaded. If the lookup returns null,
		// ItemID, UnitOfMeasure and ProductClass are left out of the map.
		if(oInv.oInventoryItem == null){
			oInv.oInventoryItem = YFSAvailabilityManagerImpl.getInstance().getInventoryItem(oEnv, oInv);
		}
		if(oInv.oInventoryItem != null){
			mapKeyData.put("ItemID", oInv.oInventoryItem.getItem_Id());
			mapKeyData.put("UnitOfMeasure", oInv.oInventoryItem.getUom());
			mapKeyData.put("ProductClass", oInv.oInventoryItem.getProduct_Class());
		}
		
		// Tag, lot, revision and batch keys appear only when the demand has a tag; otherwise they
		// are absent rather than mapped to null.
		YFS_Inventory_Tag oTag = oDemand.getTag();
		if(oTag != null)
		{
			mapKeyData.put("InventoryTagKey", oDemand.getInventory_Tag_Key());
			mapKeyData.put("TagNumber", oTag.getTag_Number());
			mapKeyData.put("LotNumber", oTag.getLot_Number());
			mapKeyData.put("RevisionNo", oTag.getRevision_No());
			mapKeyData.put("BatchNo", oTag.getBatch_No());
		}
		
		mapKeyData.put("DemandShipDate", oDemand.getDemand_Ship_Date());
		// The quantity is stored as text, so a change of -2 becomes "-2.0" and a change of 5
		// becomes "5.0".
		mapKeyData.put("Quantity", String.valueOf(dChangeQty));
		mapKeyData.put("DemandReference", oDemand.getDemand_Reference());
		mapKeyData.put("DemandReferenceType", oDemand.getDemand_Reference_Type());
		mapKeyData.put("Segment", oDemand.getSegment());
		mapKeyData.put("SegmentType", oDemand.getSegment_Type());
		// Line numbers need an order line key, and order number and organizations also need a
		// header key. A demand with a header but no line key therefore carries no OrderNo here.
		if(!YFCObject.isVoid(oInv.orderLineKey)){
			mapKeyData.put("PrimeLineNo", String.valueOf(oInv.orderLinePrimeLineNo));
			mapKeyData.put("SubLineNo", String.valueOf(oInv.orderLineSubLineNo));
			if(!YFCObject.isVoid(oInv.orderHeaderKey)){
				mapKeyData.put("OrderNo", oInv.orderNo);
				mapKeyData.put("SellerOrganizationCode", oInv.orderSellerOrgCode);
				mapKeyData.put("BuyerOrganizationCode", oInv.orderBuyerOrgCode);
			}
		}
		
		return mapKeyData;
	}
	
	///*****************************
	//     Demand change functions
	//***************************
	@Override
	public YFCElement getDemandChangePublishedData(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand, double dChangeQty, String sTranID, String sEventID){
		
		Map bufParams = new HashMap();
		// The template is looked up by transaction and event ID. If none is configured, the method
		// throws YFS10379 with both IDs attached instead of publishing an unfiltered payload.
		YFCDocument templateDoc = YCPTemplateManager.getInstance().getEventTemplate(oEnv, sTranID, sEventID, bufParams);
		if(templateDoc == null)
		{
			YFCException ex = new YFCException("YFS10379");
			ex.setAttribute("TransactionId", sTranID);
			ex.setAttribute("EventId", sEventID);
			throw ex;
		}
		
		// Only the first Demand element in the template is used as the filter; if there is none,
		// templateElem stays null.
		YFCNodeList oNodeList = templateDoc.getElementsByTagName("Demand");
		YFCElement templateElem = null;
		if(oNodeList != null)
		{
			templateElem = (YFCElement)oNodeList.item(0);
		}
		YFCElement eDemandElem = oDemand.getXML(YFCDocument.createDocument(), templateElem, "Demand");
		boolean includeAll = false;		
		// includeAll is true when there is no Demand template element or it has no attributes.
		// Every later templateElem.hasAttribute call sits behind includeAll in an OR, so it runs
		// only when templateElem is non-null.
		Map amap = (templateElem == null) ? null : templateElem.getAttributes();
		if(amap==null||amap.size()==0)
		{
			//publish all attributes.
			includeAll=true;
		}
		
		if(includeAll||templateElem.hasAttribute("Quantity")){
			eDemandElem.setAttribute("Quantity",dChangeQty);
		}
		
		if(includeAll||templateElem.hasAttribute("AdjustmentType")){
			eDemandElem.setAttribute("AdjustmentType", oInv.sAdjustmentType);
		}
		
		// AgainstProcurement is copied only when the demand record carries a non-void value, even
		// in include-all mode.
		String sAgainstProcurement = (String)oDemand.getAttribute("AgainstProcurement");
		if (!YFCCommon.isVoid(sAgainstProcurement) && (includeAll||templateElem.hasAttribute("AgainstProcurement"))) {
			eDemandElem.setAttribute("AgainstProcurement", sAgainstProcurement);
		}
		
		// ConfirmShipment is "Y" for the ConfirmShipment and DeliverOrder sources and "N" for any
		// other source, including a null one. For example, sFromSource "DeliverOrder" gives "Y".
		if(includeAll||templateElem.hasAttribute("ConfirmShipment"))
		{
			if(YFCCommon.equals(oInv.sFromSource,"ConfirmShipment")){
				eDemandElem.setAttribute("ConfirmShipment","Y");
			}else if(YFCCommon.equals(oInv.sFromSource, "DeliverOrder")){
				eDemandElem.setAttribute("ConfirmShipment","Y");
			}else{
				eDemandElem.setAttribute("ConfirmShipment","N");
			}
		}
		
		if(includeAll||templateElem.hasAttribute("SourceTs")){
			eDemandElem.setAttribute("SourceTs",YTimestamp.newTimestamp());
		}
		
		// A ShipNode child is added only when the template names one and the node is found. It
		// receives only OwnerKey, Description and IdentifiedByParentAs, each only if the
		// template's ShipNode element lists it. Include-all mode alone never adds this child.
		if(templateElem != null){
			YFCDocument doc = YFCDocument.createDocument("ShipNode");
			YFCElement shipNodeTemplate = templateElem.getChildElement("ShipNode");
			String shipNodeKey = oDemand.getShipnode_Key();
			if(shipNodeTemplate != null && shipNodeKey != null && oEnv != null && doc != null){
				YFCElement shipNodeXML = getShipNodeXML(oEnv, doc, shipNodeTemplate, shipNodeKey);
				if(shipNodeXML != null){
					YFCElement eShipNodeElem = eDemandElem.createChild("ShipNode");
					if(shipNodeTemplate.hasAttribute("OwnerKey")){
						eShipNodeElem.setAttribute("OwnerKey", shipNodeXML.getAttribute("OwnerKey"));
					}
					if(shipNodeTemplate.hasAttribute("Description")){
						eShipNodeElem.setAttribute("Description", shipNodeXML.getAttribute("Description"));
					}
					if(shipNodeTemplate.hasAttribute("IdentifiedByParentAs")){
						eShipNodeElem.setAttribute("IdentifiedByParentAs", shipNodeXML.getAttribute("IdentifiedByParentAs"));
					}
				}
			}
		}
		
		// IsInboundOrder is written only when the struct carries an order header key. Otherwise
		// the attribute is absent, not false.
		if (!YFCObject.isVoid(oInv.orderHeaderKey)){
			//include IsInboundOrder attribute only if orderheader is present
			if(includeAll||templateElem.hasAttribute("IsInboundOrder")){
				// inbound when the order is procure-to-ship or an inbound order
				if((!YFCCommon.isVoid(oInv.orderChainType) && YFCCommon.equals(oInv.orderChainType,"PROCURE_TO_SHIP"))||oInv.isOrderInbound){
					eDemandElem.setAttribute("IsInboundOrder", true);
				}else{
					eDemandElem.setAttribute("IsInboundOrder", false);
				}
			}
		}
		
		
		// Order and line attributes come from the order fields already cached on oInv; no order is
		// read here.
		appendOrderAndLineInfo(oEnv, includeAll, oInv, eDemandElem, templateElem);
		// The same lazy item lookup as in getDemandChangeKeyData, so either method can run first.
		if(oInv.oInventoryItem == null){
			oInv.oInventoryItem = YFSAvailabilityManagerImpl.getInstance().getInventoryItem(oEnv, oInv);
		}
		// Item attributes are appended only for the DEMAND_CHANGE event. For
		// EXTERNAL_DEMAND_CHANGE the item fields go on the enclosing Item element built by
		// getItemElem instead.
		if(oInv.oInventoryItem != null && YFCCommon.equals(sEventID, "DEMAND_CHANGE")){
			appendItemInfo(oEnv, includeAll, oInv.oInventoryItem, eDemandElem, templateElem);
		}
		return eDemandElem;
	}
	
	//*******************************
	// Supply change functions
	//*******************************
	@Override
	public Map getSupplyChangeKeyData(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_Inventory_Supply oSupply, double dChangeQty){
		
		// Starts from the generic inventory key data, then adds order fields read by key from the
		// update struct. Unlike the demand version, OrderNo and the organizations depend only on
		// finding the order, not on a line key.
		Map mapKeyData = getInventoryChangeKeyData(oEnv, stUpd, oSupply, dChangeQty);
		
		YFS_Order_Header oOrder = null;
		YFS_Order_Line oLine = null;
		
		if(!YFCCommon.isVoid(stUpd.sOrderHeaderKey)){
			// The order is read only for a non-void header key, and the line only when that order
			// was found. A line key without a loadable order adds nothing.
			oOrder = OMPFactory.getInstance().getOrderHeader(oEnv, stUpd.sOrderHeaderKey, null, null, null, null);
		}
		
		if(!YFCCommon.isVoid(stUpd.sOrderLineKey) && oOrder != null){
			oLine = oOrder.getOrderLine(oEnv, stUpd.sOrderLineKey, 0L, 0L);
		}
		
		if(oOrder != null){
			mapKeyData.put("OrderNo", oOrder.getOrder_No());
			mapKeyData.put("SellerOrganizationCode", oOrder.getSeller_Organization_Code());
			mapKeyData.put("BuyerOrganizationCode", oOrder.getBuyer_Organization_Code());
		}
		if(oLine != null){
			mapKeyData.put("PrimeLineNo", String.valueOf(oLine.getPrime_Line_No()));	
			mapKeyData.put("SubLineNo", String.valueOf(oLine.getSub_Line_No()));
		}
		
		// getInventoryChangeKeyData always adds AdjustmentType; supply-change key data must not
		// carry it, so it is removed here.
		mapKeyData.remove("AdjustmentType");
		
		return mapKeyData;
	}
	
	/**
	 * Builds the Supply element of a supply-change payload from the supply record and the update
	 * struct. It reads the order again by key to decide the inbound flag and the order and line
	 * attributes. stUpd.oInv must be non-null, because its source and item are read.
	 */
	@Override
	public YFCElement getSupplyChangePublishedData(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_Inventory_Supply oSupply, double dChangeQty, String sTranID, String sEventID){
		Map bufParams = new HashMap();
		YFCDocument templateDoc = YCPTemplateManager.getInstance().getEventTemplate(oEnv, sTranID, sEventID, bufParams);
		if(templateDoc == null)
		{
			YFCException ex = new YFCException("YFS10379");
			ex.setAttribute("TransactionId", sTranID);
			ex.setAttribute("EventId", sEventID);
			throw ex;
		}
		
		// As for demands, the first Supply element of the template is the filter. A missing
		// template throws YFS10379 with the transaction and event IDs.
		YFCNodeList oNodeList = templateDoc.getElementsByTagName("Supply");
		YFCElement templateElem = null;
		if(oNodeList != null)
		{
			templateElem = (YFCElement)oNodeList.item(0);
		}
		YFCElement eSupplyElem = oSupply.getXML(YFCDocument.createDocument(), templateElem, "Supply");
		// fill an empty ShipNode from the update structure
		if (eSupplyElem.hasAttribute("ShipNode") && YFCCommon.isVoid(eSupplyElem.getAttribute("ShipNode"))) {
			// Only an attribute that the XML already has but left empty is filled, and only when
			// the update names a node; a missing ShipNode attribute is not added.
			if(!YFCCommon.isVoid(stUpd.sShipNode)) {
				eSupplyElem.setAttribute("ShipNode", stUpd.sShipNode);
			}
			
		}
		
		boolean includeAll = false;		
		Map amap = (templateElem == null) ? null : templateElem.getAttributes();
		if(amap==null||amap.size()==0)
		{
			//publish all attributes.
			includeAll=true;
		}
		
		if(includeAll||templateElem.hasAttribute("AdjustmentType")){
			eSupplyElem.setAttribute("AdjustmentType",stUpd.sAdjustmentType);
		}
		
		// The Actual* attributes are written only when the template names them, never in
		// include-all mode. They carry the supply record's own reference, while SupplyReference
		// and SupplyReferenceType carry the update struct's values, so the two pairs can differ.
		if(templateElem !=null && templateElem.hasAttribute("ActualSupplyReferenceType")){
			eSupplyElem.setAttribute("ActualSupplyReferenceType",oSupply.getSupply_Reference_Type());
		}
		if(includeAll||templateElem.hasAttribute("SupplyReferenceType")){
			eSupplyElem.setAttribute("SupplyReferenceType",stUpd.sSupplyReferenceType);
		}
		
		if(templateElem !=null && templateElem.hasAttribute("ActualSupplyReference")){
			eSupplyElem.setAttribute("ActualSupplyReference",oSupply.getSupply_Reference());
		}
		if(includeAll||templateElem.hasAttribute("SupplyReference")){
			eSupplyElem.setAttribute("SupplyReference",stUpd.sSupplyReference);
		}
		
		if(includeAll||templateElem.hasAttribute("Quantity")){
			eSupplyElem.setAttribute("Quantity",dChangeQty);
		}
		
		// Account number and the five audit references come from the update struct. The audit
		// references are published as Reference_1 to Reference_5.
		if(includeAll||templateElem.hasAttribute("AccountNo")){
			eSupplyElem.setAttribute("AccountNo", stUpd.sAccountNo);
		}

		if(includeAll||templateElem.hasAttribute("Reference_1")){
			eSupplyElem.setAttribute("Reference_1", stUpd.sAuditReference1);
		}

		if(includeAll||templateElem.hasAttribute("Reference_2")){
			eSupplyElem.setAttribute("Reference_2", stUpd.sAuditReference2);
		}

		if(includeAll||templateElem.hasAttribute("Reference_3")){
			eSupplyElem.setAttribute("Reference_3", stUpd.sAuditReference3);
		}

		if(includeAll||templateElem.hasAttribute("Reference_4")){
			eSupplyElem.setAttribute("Reference_4", stUpd.sAuditReference4);
		}

		if(includeAll||templateElem.hasAttribute("Reference_5")){
			eSupplyElem.setAttribute("Reference_5", stUpd.sAuditReference5);
		}
		
		if(includeAll||templateElem.hasAttribute("SequenceNo")){
			eSupplyElem.setAttribute("SequenceNo", stUpd.lSequenceNo);
		}
		if(includeAll||templateElem.hasAttribute("ReasonCode")){
			eSupplyElem.setAttribute("ReasonCode", stUpd.sReasonCode);
		}
		if(includeAll||templateElem.hasAttribute("ReasonText")){
			eSupplyElem.setAttribute("ReasonText", stUpd.sReasonText);
		}
		
		if(includeAll||templateElem.hasAttribute("OnHandQty")){
			// On-hand is the supply total after this change, which the update has already set.
			double dOnHand = oSupply.getTotalQty();
			eSupplyElem.setAttribute("OnHandQty", dOnHand);
		}
		
		// Unlike the demand payload, only the ConfirmShipment source yields "Y"; DeliverOrder
		// gives "N" here.
		if(includeAll||templateElem.hasAttribute("ConfirmShipment"))
		{
			if(YFCCommon.equals(stUpd.oInv.sFromSource,"ConfirmShipment")){
				eSupplyElem.setAttribute("ConfirmShipment","Y");
			}else{
				eSupplyElem.setAttribute("ConfirmShipment","N");
			}
		}
		
		YFS_Order_Header oOrder = null;
		YFS_Order_Line oLine = null;
		
		// This order read is separate from the one in getSupplyChangeKeyData. Everything below
		// that needs oOrder is skipped when the header key is void or the order is not found.
		if(!YFCCommon.isVoid(stUpd.sOrderHeaderKey)){
			oOrder = OMPFactory.getInstance().getOrderHeader(oEnv, stUpd.sOrderHeaderKey, null, null, null, null);
		}
		if(oOrder != null) {
			// The ShipByDate and ETA defaults are set whatever the template says. With external
			// availability, the payload can therefore contain these dates even when the template
			// omits them.
			if(INVFactory.getInstance().getAvailabilityManager(oEnv, oOrder.getEnterprise_Code())
					.isAvailabilityExternallyMaintained(oEnv,oOrder.getEnterprise_Code())) {
				// default missing dates when availability is maintained externally
				YDate dShipByDate = eSupplyElem.getYDateAttribute("ShipByDate");
				if(dShipByDate == null)
					eSupplyElem.setAttribute("ShipByDate", YDate.getHighDate());
				YDate dETA = eSupplyElem.getYDateAttribute("ETA");
				if(dETA == null)
					eSupplyElem.setAttribute("ETA", YDate.getLowDate());
			}
			// IsInboundOrder has three outcomes. It is true for procure-to-ship, inbound, return
			// or PLANNED_TRANSFER supply. It is false for a non-POS order updated from
			// ConfirmShipment, and an empty string otherwise. For example, an outbound sales order
			// confirmed by shipment gives false, and the same order adjusted from another source
			// gives "".
			if(includeAll||templateElem.hasAttribute("IsInboundOrder")){
				// inbound scenarios: procure-to-ship, inbound order, return or planned transfer supply
				if((!YFCCommon.isVoid(oOrder.getChain_Type()) && YFCCommon.equals(oOrder.getChain_Type(),"PROCURE_TO_SHIP"))||oOrder.isInbound()||oOrder.isReturn()||
						YFCCommon.equals("PLANNED_TRANSFER", oSupply.getSupply_Type())){
					eSupplyElem.setAttribute("IsInboundOrder", true);
				}
				else if(!isPOSScenario(oEnv, oOrder)
						&& (isShipOrderScenario(stUpd.oInv))){
					//If not a POS order and its shipping order scenario, then only mark IsInboundOrder=false 
					eSupplyElem.setAttribute("IsInboundOrder", false);
				}
				else{
					// any other scenario gets an empty IsInboundOrder
					eSupplyElem.setAttribute("IsInboundOrder", "");
				}
			}
		}
		
		if(!YFCCommon.isVoid(stUpd.sOrderLineKey) && oOrder != null){
			oLine = oOrder.getOrderLine(oEnv, stUpd.sOrderLineKey, 0L, 0L);
		}
		
		// A fresh struct is filled from the loaded order and line, so the shared
		// appendOrderAndLineInfo reads the same fields it reads for demands.
		YFS_INVENTORY_MAIN_STRUCT oInfoStruct = new YFS_INVENTORY_MAIN_STRUCT();
		oInfoStruct.setOrderAttributesFromOrderObjects(oOrder,oLine);
		appendOrderAndLineInfo(oEnv, includeAll, oInfoStruct, eSupplyElem, templateElem);
		
		
		
		// Item attributes come only from an item already on stUpd.oInv, with no lookup, and only
		// for SUPPLY_CHANGE and SUPPLY_CHANGE_LIST.
		if(stUpd.oInv.oInventoryItem !=null && (YFCCommon.equals(sEventID, "SUPPLY_CHANGE")||YFCCommon.equals(sEventID, "SUPPLY_CHANGE_LIST"))){
			appendItemInfo(oEnv, includeAll, stUpd.oInv.oInventoryItem, eSupplyElem, templateElem);
		}
		
		return eSupplyElem;
	}
	
	/**
	 * True only when the update came from ConfirmShipment; any other source, or a null one, gives
	 * false.
	 */
	private boolean isShipOrderScenario(YFS_INVENTORY_MAIN_STRUCT oInv) {
		boolean isShipOrderScenario = false;
		isShipOrderScenario = (YFCCommon.equals(oInv.sFromSource,"ConfirmShipment"));
		return isShipOrderScenario;
	}

	/**
	 * oOrder must be non-null; the only caller invokes this after checking that the order was
	 * loaded.
	 */
	private boolean isPOSScenario(YFSContext oEnv, YFS_Order_Header oOrder) {
		boolean isPOSScenario = false;
		// a non-inbound order whose transaction is the confirm-draft-order transaction
		if(YFCCommon.equals(oOrder.getTransactionId(), oOrder.getConfirmDraftOrderTranId(oEnv)) && !oOrder.isInbound()){
			isPOSScenario = true;
		}
		return isPOSScenario;
	}

	/**
	 * Writes each order and line attribute when includeAll is set or the template names it. Order
	 * fields become "" without a header key, and line fields become "" without a line key.
	 * DeliveryMethod is skipped entirely when there is no line. CostCurrency is left unset when
	 * the line has no currency and there is no header.
	 */
	private void appendOrderAndLineInfo(YFSContext oEnv, boolean includeAll, YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement eElem, YFCElement templateElem){
		boolean orderNull = YFCObject.isVoid(oInv.orderHeaderKey);
		boolean lineNull = YFCObject.isVoid(oInv.orderLineKey);
		
		if (includeAll || templateElem.hasAttribute("OrderHeaderKey")){
			if(!orderNull){
				eElem.setAttribute("OrderHeaderKey", oInv.orderHeaderKey);	
			} 
			else {
				eElem.setAttribute("OrderHeaderKey", "");
			}
		}
		if (includeAll || templateElem.hasAttribute("OrderNo")){
			if(!orderNull){
				eElem.setAttribute("OrderNo", oInv.orderNo);
			}
			else{
				eElem.setAttribute("OrderNo", "");
			}
		}
		if (includeAll || templateElem.hasAttribute("DocumentType")){
			if(!orderNull){
				eElem.setAttribute("DocumentType", oInv.orderDocType);
			}
			else{
				eElem.setAttribute("DocumentType", "");
			}
		}
		if (includeAll || templateElem.hasAttribute("EnterpriseCode")){
			if(!orderNull){
				// EnterpriseCode is taken from the struct's orderEnterpriseKey field.
				eElem.setAttribute("EnterpriseCode", oInv.orderEnterpriseKey);
			}
			else{
				eElem.setAttribute("EnterpriseCode", "");
			}
		}
		if (includeAll || templateElem.hasAttribute("SellerOrganizationCode")){
			if(!orderNull){
				eElem.setAttribute("SellerOrganizationCode", oInv.orderSellerOrgCode);
			}
			else{
				eElem.setAttribute("SellerOrganizationCode", "");
			}
		}
		if (includeAll || templateElem.hasAttribute("BuyerOrganizationCode")){
			if(!orderNull){
				eElem.setAttribute("BuyerOrganizationCode", oInv.orderBuyerOrgCode);
			}
			else{
				eElem.setAttribute("BuyerOrganizationCode", "");
			}
		}
		if (includeAll || templateElem.hasAttribute("CostReference")){
			if(!orderNull){
				// CostReference is filled from the order's document classification.
				eElem.setAttribute("CostReference", oInv.orderDocClassification);
			}
			else{
				eElem.setAttribute("CostReference", "");
			}
		}
		if (includeAll || templateElem.hasAttribute("OrderLineKey")){
			if(!lineNull){
				eElem.setAttribute("OrderLineKey", oInv.orderLineKey);
			}
			else{
				eElem.setAttribute("OrderLineKey", "");
			}
		}
		// DeliveryMethod is only set when a line is present
		if (includeAll || templateElem.hasAttribute("DeliveryMethod")){
			if(!lineNull){
				eElem.setAttribute("DeliveryMethod", oInv.orderLineDeliveryMethod);
			}
		}
		if (includeAll || templateElem.hasAttribute("PrimeLineNo")){
			if(!lineNull){
				eElem.setAttribute("PrimeLineNo", oInv.orderLinePrimeLineNo);	
			}
			else{
				eElem.setAttribute("PrimeLineNo", "");	
			}
		}
		// A line on a procure-to-ship, inbound or return order reports its unit price as UnitCost;
		// any other line reports its unit cost. Without a line the value is "".
		if (includeAll || templateElem.hasAttribute("UnitCost")){
			if(!lineNull){
				// inbound orders report the line's unit price as cost
				if((!YFCCommon.isVoid(oInv.orderChainType) && YFCCommon.equals(oInv.orderChainType,"PROCURE_TO_SHIP"))||oInv.isOrderInbound || oInv.isOrderReturn){
					eElem.setAttribute("UnitCost", oInv.orderLineUnitPrice);	
				}
				else{
					eElem.setAttribute("UnitCost", oInv.orderLineUnitCost);	
				}	
			}
			else{
				eElem.setAttribute("UnitCost", "");
			}
		}
		// CostCurrency prefers the line's cost currency and falls back to the order currency when
		// a header key exists. If both are unavailable, nothing is written.
		if (includeAll || templateElem.hasAttribute("CostCurrency")){
			if(!lineNull){
				if(!YFCCommon.isVoid(oInv.orderLineCostCurrency)){
					eElem.setAttribute("CostCurrency", oInv.orderLineCostCurrency);	
				}else{
					if(!orderNull){
						eElem.setAttribute("CostCurrency", oInv.orderCurrency);	
					}
				}
			}
			else{
				eElem.setAttribute("CostCurrency", "");
			}
			
		}
		if (includeAll || templateElem.hasAttribute("SubLineNo")){
			if(!lineNull){
				eElem.setAttribute("SubLineNo", oInv.orderLineSubLineNo);
			} else {
				eElem.setAttribute("SubLineNo", "");
			}
		}
	}
	
	/**
	 * Writes item identity attributes under the same include-all or template rule. Each is written
	 * as "" when no item is passed.
	 */
	private void appendItemInfo(YFSContext oEnv, boolean includeAll, YFS_Inventory_Item oInvItem, YFCElement eElem, YFCElement templateElem){
		
		if(includeAll||templateElem.hasAttribute("InventoryOrganizationCode")){
			if(oInvItem != null){
				eElem.setAttribute("InventoryOrganizationCode", oInvItem.getOrganization_Code());
			}
			else{
				eElem.setAttribute("InventoryOrganizationCode", "");
			}
		}
		if(includeAll||templateElem.hasAttribute("InventoryItemKey")){
			if(oInvItem != null){
				eElem.setAttribute("InventoryItemKey", oInvItem.getInventory_Item_Key());
			}
			else{
				eElem.setAttribute("InventoryItemKey", "");
			}
		}
		if(includeAll||templateElem.hasAttribute("ItemID")){
			if(oInvItem != null){
				eElem.setAttribute("ItemID", oInvItem.getItem_Id());
			}
			else{
				eElem.setAttribute("ItemID", "");
			}
		}
		if(includeAll||templateElem.hasAttribute("UnitOfMeasure")){
			if(oInvItem != null){
				eElem.setAttribute("UnitOfMeasure", oInvItem.getUom());
			}
			else{
				eElem.setAttribute("UnitOfMeasure", "");
			}
		}
		if(includeAll||templateElem.hasAttribute("ProductClass")){
			if(oInvItem != null){
				eElem.setAttribute("ProductClass", oInvItem.getProduct_Class());
			}
			else{
				eElem.setAttribute("ProductClass", "");
			}
		}
	}
	@Override
	public Map getInventoryChangeKeyData(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_Inventory_Supply oSupply, double dChangeQty){
		
		// Builds the key-data map shared by supply changes from the supply record and the update
		// struct. Values are not all strings: dates go in as the record returns them, while
		// numbers are converted to text.
		Map mapKeyData = new HashMap();
		
		mapKeyData.put("ShipNode", oSupply.getShipnode_Key());
		mapKeyData.put("SupplyType", oSupply.getSupply_Type());
		// A negative unit cost is published as zero, so -1.5 becomes "0.0" and 2.25 becomes
		// "2.25".
		double dUnitCost = (YFCDoubleUtils.lessThan(stUpd.dUnitCost,0.0D) ? 0.0D : stUpd.dUnitCost);
		mapKeyData.put("UnitCost", String.valueOf(dUnitCost));
		mapKeyData.put("CostCurrency", stUpd.sCurrency);
		mapKeyData.put("InventoryItemKey", oSupply.getInventory_Item_Key());
		// stUpd.oInv.oOrganization must be set, because its code is read here. EnterpriseCode
		// prefers the struct's enterprise code and otherwise uses the organization's primary
		// enterprise key.
		mapKeyData.put("Organization", stUpd.oInv.oOrganization.getOrganization_Code());
		if(!YFCCommon.isVoid(stUpd.oInv.sEnterpriseCode)){
			mapKeyData.put("EnterpriseCode", stUpd.oInv.sEnterpriseCode);
		}else if(stUpd.oInv.oOrganization != null){
			mapKeyData.put("EnterpriseCode", stUpd.oInv.oOrganization.getPrimary_Enterprise_Key());
		}
		// Item fields are added only when the item is already on the struct; unlike the demand key
		// data, no lookup is made here.
		if(stUpd.oInv.oInventoryItem != null){
			mapKeyData.put("ItemID", stUpd.oInv.oInventoryItem.getItem_Id());
			mapKeyData.put("UnitOfMeasure", stUpd.oInv.oInventoryItem.getUom());
			mapKeyData.put("ProductClass", stUpd.oInv.oInventoryItem.getProduct_Class());
		}
		// Tag, lot, revision and batch keys are added only when the supply has a tag.
		YFS_Inventory_Tag oTag = oSupply.getTag();
		if(oTag != null)
		{
			mapKeyData.put("InventoryTagKey", oSupply.getInventory_Tag_Key());
			mapKeyData.put("TagNumber", oTag.getTag_Number());
			mapKeyData.put("LotNumber", oTag.getLot_Number());
			mapKeyData.put("RevisionNo", oTag.getRevision_No());
			mapKeyData.put("BatchNo", oTag.getBatch_No());
		}
		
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
		// The sequence number is stored as text, for example 12 becomes "12".
		mapKeyData.put("SequenceNo", String.valueOf(stUpd.lSequenceNo));
		
		return mapKeyData;		
	}
	
	
	

	
	/**
	 * Publishes an EXTERNAL_DEMAND_CHANGE event only for ship nodes whose owning organization
	 * keeps inventory externally. It returns silently when oInv has no ship node or the owner's
	 * flag is not "Y".
	 */
	public void raiseExternalDemandChangeEventIfNeeded(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oAdjustDemand, double dChangeQty){
		
		// raised only for ship nodes whose owner keeps inventory externally
		if(YFCCommon.isVoid(oInv.sShipNode)){
			return;
		}
		// The ship node and its owner organization are read without null checks, so oInv.sShipNode
		// must name an existing node with a resolvable owner.
		YFS_Ship_Node oNode = YCPFactory.getInstance().getShipNode(oEnv, oInv.sShipNode);
		YFS_Organization oOrg = YCPFactory.getInstance().getOrganization(oEnv, oNode.getOwner_Key());
		if(!YFCCommon.equals(oOrg.getInventory_Kept_Externally(), "Y")){
			return;
		}
		YFSEventManager oEventManager = new YFSEventManager();
		// The listener check comes first, so no template or payload is built when no event is
		// required.
		if(oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_CHANGE", "EXTERNAL_DEMAND_CHANGE")){
			// This template is used only for the Item element's attributes;
			// getDemandChangePublishedData reads its own Demand filter for the same IDs and throws
			// the same error if the template is missing.
			YFCElement eDemandEventTemplate = getEventTemplate(oEnv, "INVENTORY_CHANGE", "EXTERNAL_DEMAND_CHANGE");
			YFCDocument docPublishData = YFCDocument.createDocument("Items");
			YFCElement eItemsElem = docPublishData.getDocumentElement();
			YFCElement eItemElem = getItemElem(eItemsElem, eDemandEventTemplate, oInv);
			eItemsElem.appendChild(eItemElem);
			YFCElement eChangesElem = eItemElem.createChild("DemandChanges");
			// The demand element is built in a separate document, so importNode copies it into
			// this payload under DemandChanges.
			YFCElement eDemandElem = getDemandChangePublishedData(oEnv, oInv, oAdjustDemand, dChangeQty, "INVENTORY_CHANGE", "EXTERNAL_DEMAND_CHANGE");
			eChangesElem.importNode(eDemandElem);
			
			Map mapKeyData = new HashMap();
			// The event key carries the inventory organization code under the EnterpriseCode name.
			mapKeyData.put("EnterpriseCode", oInv.sOrganizationCode);
			
			oEventManager.raiseEvent(oEnv, mapKeyData, docPublishData, "INVENTORY_CHANGE", "EXTERNAL_DEMAND_CHANGE", null);
		}
	}

	/**
	 * Creates the Item element under the Items root and fills organization, item ID, UOM and
	 * product class from oInv. Include-all applies when there is no template, no Item child, or an
	 * Item child with no attributes.
	 */
	private YFCElement getItemElem(YFCElement eItemsElem, YFCElement eDemandEventTemplate, YFS_INVENTORY_MAIN_STRUCT oInv) {
		YFCElement eItemElem = eItemsElem.createChild("Item");
		boolean includeAll = false;
		YFCElement eTemplateItemElem = null;
		if(eDemandEventTemplate == null){
			includeAll = true;
		}else{
			eTemplateItemElem = eDemandEventTemplate.getChildElement("Item");
		}
		Map amap = (eTemplateItemElem == null) ? null : eTemplateItemElem.getAttributes();
		if(amap == null || amap.size() == 0){
			includeAll = true;
		}
		if(includeAll || eTemplateItemElem.hasAttribute("OrganizationCode")){
			eItemElem.setAttribute("OrganizationCode", oInv.sOrganizationCode);
		}
		if(includeAll || eTemplateItemElem.hasAttribute("ItemID")){
			eItemElem.setAttribute("ItemID", oInv.sItemId);
		}
		if(includeAll || eTemplateItemElem.hasAttribute("UnitOfMeasure")){
			eItemElem.setAttribute("UnitOfMeasure", oInv.sUOM);
		}
		if(includeAll || eTemplateItemElem.hasAttribute("ProductClass")){
			eItemElem.setAttribute("ProductClass", oInv.sProductClass);
		}
		return eItemElem;
	}

	/**
	 * Returns the template's root element, or throws YFS10379 with the transaction and event IDs
	 * when no template exists.
	 */
	private YFCElement getEventTemplate(YFSContext oEnv, String sTranID, String sEventID){
		YFCDocument templateDoc = YCPTemplateManager.getInstance().getEventTemplate(oEnv, sTranID, sEventID, new HashMap());
		if(templateDoc == null) {
			YFCException ex = new YFCException("YFS10379");
			ex.setAttribute("TransactionId", sTranID);
			ex.setAttribute("EventId", sEventID);
			throw ex;
		}
		YFCElement eTemplate = templateDoc.getDocumentElement();
		return eTemplate;
	}

	/**
	 * @param oEnv
	 * @param transferStruct
	 * @return key data of the ownership change
	 */
	@Override
	public Map getInvOwnershipChangeKeyData(YFSContext oEnv, YFS_INVENTORY_TRANSFER_STRUCT transferStruct) {
		// Builds transfer key data mainly from the source update: item, organization, UOM, node,
		// quantity, references and reason, plus tag, dates, supply type and segment from its audit
		// record. The target update contributes only item, organization and UOM.
		// stUpdFrom.oInventoryAudit must be non-null, because it is read directly.
		Map mapKeyData = new HashMap();
		
		YFS_INVENTORY_UPDATE_STRUCT stFromUpd = transferStruct.stUpdFrom;
		mapKeyData.put("FromItemId", stFromUpd.oInv.sItemId);
		mapKeyData.put("FromOrganizationCode", stFromUpd.oInv.sOrganizationCode);
		mapKeyData.put("ProductClass", stFromUpd.oInv.sProductClass);
		mapKeyData.put("FromUOM", stFromUpd.oInv.sUOM);
		
		mapKeyData.put("ShipNode", stFromUpd.sShipNode);
		
		mapKeyData.put("BatchNo", stFromUpd.oInventoryAudit.getBatch_No());
		
		// The quantity comes from the source update struct, not from the audit record, and is
		// stored as text such as "4.0".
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
		// Here the sequence number comes from the audit record, while the published payload uses
		// stFromUpd.lSequenceNo.
		mapKeyData.put("SequenceNo", String.valueOf(stFromUpd.oInventoryAudit.getSequence_No()));
		
		YFS_INVENTORY_UPDATE_STRUCT stToUpd = transferStruct.stUpdTo;
		mapKeyData.put("ToItemId", stToUpd.oInv.sItemId);
		mapKeyData.put("ToOrganizationCode", stToUpd.oInv.sOrganizationCode);
		mapKeyData.put("ToUOM", stToUpd.oInv.sUOM);
		
		return mapKeyData;
	}

	/**
	 * Returns a whole Items document with one Item describing the transfer, filtered by the
	 * template's first Item element. ShipNode is always written, whatever the template says.
	 */
	@Override
	public YFCDocument getInvOwnershipChangePublishedData(YFSContext oEnv, YFS_INVENTORY_TRANSFER_STRUCT transferStruct, String sTranID, String sEventID){
		Map bufParams = new HashMap();
		YFCDocument templateDoc = YCPTemplateManager.getInstance().getEventTemplate(oEnv, sTranID, sEventID, bufParams);
		if(templateDoc == null)
		{
			YFCException ex = new YFCException("YFS10379");
			ex.setAttribute("TransactionId", sTranID);
			ex.setAttribute("EventId", sEventID);
			throw ex;
		}
		
		YFCNodeList oNodeList = templateDoc.getElementsByTagName("Item");
		YFCElement templateElem = null;
		if(oNodeList != null)
		{
			templateElem = (YFCElement)oNodeList.item(0);
		}
		
		// The document is created with the context's locale.
		YFCDocument docPublishData = YFCDocument.createDocument("Items", oEnv.getYFCLocale());
		YFCElement eItemsElem = docPublishData.getDocumentElement();
		YFCElement eItemElem = eItemsElem.createChild("Item");

		YFS_INVENTORY_UPDATE_STRUCT stFromUpd = transferStruct.stUpdFrom;
		eItemElem.setAttribute("ShipNode", stFromUpd.sShipNode);
		
		boolean includeAll = false;		
		Map amap = (templateElem == null) ? null : templateElem.getAttributes();
		if(amap==null||amap.size()==0)
		{
			//publish all attributes.
			includeAll=true;
		}
		
		if(includeAll||templateElem.hasAttribute("AdjustmentType")){
			eItemElem.setAttribute("AdjustmentType", stFromUpd.sAdjustmentType);
		}
		
		if(includeAll||templateElem.hasAttribute("SupplyReferenceType")){
			eItemElem.setAttribute("SupplyReferenceType", stFromUpd.sSupplyReferenceType);
		}
		
		if(includeAll||templateElem.hasAttribute("SupplyReference")){
			eItemElem.setAttribute("SupplyReference", stFromUpd.sSupplyReference);
		}
		
		if(includeAll||templateElem.hasAttribute("Quantity")){
			// Quantity is written as String.valueOf text, so 3 is published as "3.0".
			eItemElem.setAttribute("Quantity", String.valueOf(stFromUpd.dQuantity));
		}
		
		if(includeAll||templateElem.hasAttribute("Reference_1")){
			eItemElem.setAttribute("Reference_1", stFromUpd.sAuditReference1);
		}
		
		if(includeAll||templateElem.hasAttribute("Reference_2")){
			eItemElem.setAttribute("Reference_2", stFromUpd.sAuditReference2);
		}
		
		if(includeAll||templateElem.hasAttribute("Reference_3")){
			eItemElem.setAttribute("Reference_3", stFromUpd.sAuditReference3);
		}
		
		if(includeAll||templateElem.hasAttribute("Reference_4")){
			eItemElem.setAttribute("Reference_4", stFromUpd.sAuditReference4);
		}
		
		if(includeAll||templateElem.hasAttribute("Reference_5")){
			eItemElem.setAttribute("Reference_5", stFromUpd.sAuditReference5);
		}

		if(includeAll||templateElem.hasAttribute("SequenceNo")){
			eItemElem.setAttribute("SequenceNo", stFromUpd.lSequenceNo);
		}
		if(includeAll||templateElem.hasAttribute("ReasonCode")){
			eItemElem.setAttribute("ReasonCode", stFromUpd.sReasonCode);
		}
		if(includeAll||templateElem.hasAttribute("ReasonText")){
			eItemElem.setAttribute("ReasonText", stFromUpd.sReasonText);
		}
		// ShipByDate prefers the passed-in source supply and falls back to the audit record. If
		// both are void, the attribute is not written even when the template asks for it.
		if(includeAll||templateElem.hasAttribute("ShipByDate")){
			if(!YFCCommon.isVoid(stFromUpd.oPassedFromSupply)){
				eItemElem.setAttribute("ShipByDate", stFromUpd.oPassedFromSupply.getShip_By_Date());
			}else if(!YFCCommon.isVoid(stFromUpd.oInventoryAudit)){
				eItemElem.setAttribute("ShipByDate", stFromUpd.oInventoryAudit.getShip_By_Date());
			}
		}
		// SupplyType checks the two sources in the reverse order, audit record first and passed
		// supply second.
		if(includeAll||templateElem.hasAttribute("SupplyType")){
			if(!YFCCommon.isVoid(stFromUpd.oInventoryAudit)){
				eItemElem.setAttribute("SupplyType", stFromUpd.oInventoryAudit.getSupply_Type());
			}else if(!YFCCommon.isVoid(stFromUpd.oPassedFromSupply)){
				eItemElem.setAttribute("SupplyType", stFromUpd.oPassedFromSupply.getSupply_Type());
			}
			
		}
		
		if(includeAll||templateElem.hasAttribute("FromItemId")){
			eItemElem.setAttribute("FromItemId", stFromUpd.oInv.sItemId);
		}

		if(includeAll||templateElem.hasAttribute("FromOrganizationCode")){
			eItemElem.setAttribute("FromOrganizationCode", stFromUpd.oInv.sOrganizationCode);
		}
		if(includeAll||templateElem.hasAttribute("FromUOM")){
			eItemElem.setAttribute("FromUOM", stFromUpd.oInv.sUOM);
		}
		
		// The target side contributes only organization, UOM and item ID.
		YFS_INVENTORY_UPDATE_STRUCT stToUpd = transferStruct.stUpdTo;
		if(includeAll||templateElem.hasAttribute("ToOrganizationCode")){
			eItemElem.setAttribute("ToOrganizationCode", stToUpd.oInv.sOrganizationCode);
		}
		if(includeAll||templateElem.hasAttribute("ToUOM")){
			eItemElem.setAttribute("ToUOM", stToUpd.oInv.sUOM);
		}
		if(includeAll||templateElem.hasAttribute("ToItemId")){
			eItemElem.setAttribute("ToItemId", stToUpd.oInv.sItemId);
		}

		eItemsElem.appendChild(eItemElem);
		
		return docPublishData;
	}
	
	/**
	 * Returns null when no ship node exists for the key; the caller then adds no ShipNode child.
	 */
	private YFCElement getShipNodeXML(YFSContext oEnv, YFCDocument doc, YFCElement shipNodeTemplate, String shipNodeKey){
		
		YFS_Ship_Node oShipNode = YSCFactory.getInstance().getShipNode(oEnv, shipNodeKey);
		if(oShipNode != null){
			return oShipNode.getXML(doc, shipNodeTemplate);
		}
		return null;
	}

	/**
	 * Merges the contents of targetDoc into docPublish: union compatible
	 * demand elements are consolidated, the rest is appended.
	 */
	public void addOrConsolidateInvDemandXML(YFSContext oEnv, YFCDocument docPublish, YFCDocument targetDoc) {
		// A null target leaves docPublish unchanged; docPublish itself must be non-null.
		if(targetDoc==null) return;
		applySpecialUnion(docPublish.getDocumentElement(), targetDoc.getDocumentElement());

	}

	/**
	 * Merges targetElement's children into srcElement. A target child matches a source child with
	 * the same tag when every one of its compared attributes exists in the source child with an
	 * equal value. Extra attributes on the source child do not prevent a match. For a matched
	 * Demand the quantities are summed, and grandchildren are merged recursively. An unmatched
	 * target child is imported into srcElement.
	 */
	public void applySpecialUnion(YFCElement srcElement, YFCElement targetElement) {
		if(targetElement==null) return;
		// Elements with different tag names are never merged. Even at the root, a name mismatch
		// leaves the source untouched and imports nothing.
		if (!YFCCommon.equals(srcElement.getTagName(), targetElement
				.getTagName())) {
			// can't be union compatible if they aren't the
			// same type
			return;
		}

		// for every child of targetElement, look for children in srcElement
		// with identical attributes; matching demands get the quantity added.

		Iterator<YFCElement> targetElemIter = targetElement.getChildren()
				.iterator();
		while (targetElemIter.hasNext()) {
			YFCElement targetChild = targetElemIter.next();
			// One target child can match several source children; each match gets the target
			// quantity added.
			boolean elementMatches = false;

			Iterator<YFCElement> srcElemIter = srcElement.getChildren(
					targetChild.getTagName()).iterator();
			while (srcElemIter.hasNext()) {
				YFCElement srcChild = srcElemIter.next();
				boolean allAttrsMatch = true;

				Map<String, String> srcAttrs = srcChild.getAttributes();
				Map<String, String> targetAttrs = targetChild.getAttributes();
				Iterator<String> attrIter = targetAttrs.keySet()
						.iterator();

				// for all attributes of targetElem's current child
				while (attrIter.hasNext()) {
					String sAttrName = attrIter.next();
					// The skip list applies only to Demand elements; on other tags every
					// attribute, Quantity included, must match.
					if (YFCCommon.equals(targetChild.getTagName(), "Demand")
							&& (YFCCommon.equals(sAttrName, "Quantity")
							|| YFCCommon.equals(sAttrName, "SupplyType")
							|| YFCCommon.equals(sAttrName, "DemandReference")
							|| YFCCommon.equals(sAttrName, "DemandReferenceType")
							|| YFCCommon.equals(sAttrName, "IsInboundOrder")
							|| YFCCommon.equals(sAttrName, "AgainstProcurement"))) {
						// these demand attributes are not compared; the quantity gets summed
						continue;
					}

					// if it has some attribute that's not in the srcChild,
					// or a diff value
					if (!srcAttrs.containsKey(sAttrName)
							|| !YFCCommon.equals(targetAttrs.get(sAttrName),
									srcAttrs.get(sAttrName))) {
						allAttrsMatch = false;
						break;
					}
				}

				if (allAttrsMatch) {
					// make quantity of currentDemand in src document += target
					// document
					if (YFCCommon.equals(srcChild.getTagName(), "Demand")) {
						// The source quantity becomes the sum. For example, a source Demand with
						// Quantity 2 and a target Demand with Quantity 3 at the same node and date
						// leave the source at 5, whatever their DemandReference values.
						srcChild.setAttribute(
								"Quantity",
								srcChild
										.getDoubleAttribute("Quantity")
										+ targetChild
										.getDoubleAttribute("Quantity"));
					}

					// Recursion merges nested elements of the matched pair with the same rules,
					// for example a ShipNode child.
					applySpecialUnion(srcChild, targetChild);

					elementMatches = true;
				}
			}

			// A target child with no match, such as a Demand for another ship node, is copied into
			// the source element instead of being dropped.
			if (!elementMatches) {
				// no match was found, so add this to the current srcElement
				srcElement.importNode(targetChild);
			}
		}

	}
}
