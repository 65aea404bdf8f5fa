/*
 * Keeps inventory reservation rows in step with reserve and cancel requests. Each request is
 * described by a YFS_INVENTORY_MAIN_STRUCT whose fields carry both input and results between the
 * methods. The reserve and cancel entry points resolve the item through the availability manager
 * from INVFactory, build a demand, and hand the quantity change to updateReservation.
 * updateReservation finds and locks the matching row through checkExistingReservation and the
 * where clause from getExistingInventoryReservationListWC, then inserts, updates or deletes it,
 * and putRsrvDataToMapOrRaiseEvent publishes each write into a caller's map or as a
 * RESERVATION_CHANGE event. The struct's oItemReservation, oNewDemand, dQtyReserved and
 * mReservationStruct fields carry state from step to step, so the lookup that sets
 * oItemReservation must run before the steps that reduce it; the protected methods supply defaults
 * and hooks a subclass can override.
 */
package com.pelmevel.inv.business.inventory.reservation;

import com.pelmevel.inv.business.inventory.INVInventoryEventDataManagerImpl;
import com.pelmevel.inv.business.inventory.YFSAvailabilityMonitor;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ReservationDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Monitor_Rules;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVReservationStruct;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSReservationManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.business.cache.YSCRuleCacheManager;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance fields; all state travels in the YFS_INVENTORY_MAIN_STRUCT passed to each
 * call, whose fields the methods both read and overwrite.
 */
public class YFSReservationManagerImpl implements YFSReservationManager,
		YFSConsts, YFSAPILiterals, YFSErrors, YFSRulesDefn, INVRuleDefn {

	/**
	 * Shared logger; most public methods start a named timer on it and end it in a finally block,
	 * so the timer closes even when a YFCException escapes.
	 */
	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSReservationManagerImpl.class);

	public void setPartialReservationOptions(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, boolean bAllowPartial,
			boolean bDontThrowErrorOnFailure) {
		
	}

	/**
	 * Method for getting the reservation object for the order
	 */
	public void getReservation(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
			List InvReservationList) {
		// Appends every stored reservation row matching oInv to InvReservationList; the list is
		// only added to, so entries already in it remain.
		cat.beginTimer("getReservation");
		if (cat.isVerboseEnabled()) {
			cat.verbose(oInv.sItemId + " : " + oInv.sProductClass + " : "
					+ oInv.sUOM + " : " + oInv.sSegment);
		}
		try {
			// setItemDetails runs first because the query reads oInv.sInventoryItemKey; when
			// oInv.oInventoryItem is still null afterwards, no query runs and the caller's list is
			// unchanged.
			INVFactory.getInstance().getAvailabilityManager(oEnv,
							oInv.getInvItemOrg()).setItemDetails(
					oEnv, oInv);
			if (oInv.oInventoryItem != null) {
				// The where clause filters only on fields set in oInv, widens the owner to all
				// sellers of the owner's inventory organization, and skips rows with zero
				// quantity; no row limit applies.
				PLTQueryBuilder bldr = getInventoryReservationListForStructWC(
						oEnv, oInv);
				List colInvReservation = new ArrayList();
				colInvReservation = (List) YFS_Inventory_ReservationDBHome
						.getInstance().listWithWhere(oEnv, bldr,
								Integer.MAX_VALUE);
				for (int i = 0; i < colInvReservation.size(); i++) {
					YFS_Inventory_Reservation oReservation = (YFS_Inventory_Reservation) colInvReservation
							.get(i);
					InvReservationList.add(oReservation);
				}
			}
		} finally {
			cat.endTimer("getReservation");
		}
	}

	public YFS_Inventory_Reservation constructReservationFromInput(
			YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		// In demand-update-only mode no reservation object is built and null is returned;
		// updateReservation returns early in the same mode, so reserveItemInventory can pass this
		// null on without it being dereferenced.
		if (isDemandUpdateOnlyMode(oInv)) // Demand Update Only Mode
		{
			return null;
		}
		// The reservation is only built in memory here; updateReservation or
		// checkExistingReservation decide whether it becomes a new row or identifies an existing
		// one.
		YFS_Inventory_Reservation oReservation = YFS_Inventory_Reservation
				.newInstance(oEnv);
		if (oInv.oInventoryItem != null) {
			oReservation.setInventory_Item_Key(oInv.oInventoryItem
					.getInventory_Item_Key());
		}

		oReservation.setSegment(oInv.sSegment);
		oReservation.setSegment_Type(oInv.sSegmentType);
		oReservation.setReservation_Id(oInv.sReservationId);
		oReservation.setOwner_Key(oInv.sOrganizationCode);
		oReservation.setDemand_Type(oInv.sDemandType);
		oReservation.setInventory_Tag_Key(oInv.sInventoryTagKey);
		if (oInv.oReservationTS != null) {
			oReservation.setReservation_Time_Stamp(oInv.oReservationTS);
		}

		// A blank ship node leaves the key unset, which the match query then treats as a stored
		// blank SHIPNODE_KEY.
		if ((oInv.sShipNode != null)
				&& (!YFCUtils.isVoid((oInv.sShipNode)))) {
			oReservation.setShipnode_Key(oInv.sShipNode);
		}

		// Without a required ship date the reservation is dated with the database's current date,
		// so an undated request matches today's row when ship dates are compared exactly.
		if (oInv.tRequiredShipDate == null) {
			oReservation.setShip_Date(oEnv.getDBDate().getYDate());
		} else {
			oReservation.setShip_Date(oInv.tRequiredShipDate);
		}
		
        // The default is computed once and written back to oInv.reserveExpirationDate, so later
        // reservations built from the same struct reuse it. The rule value is read in hours for
        // the item's inventory organization: 2.5 adds 9000 seconds to the database time, while
        // zero or a negative value falls back to getFallbackExpirationTime. A non-numeric value
        // makes Double.parseDouble throw NumberFormatException.
        if (oInv.reserveExpirationDate == null) {
            YFCDataBuf ruleBuf = new YFCDataBuf();
			ruleBuf.append("EnterpriseCode",oInv.oOrganization.getInventory_Organization_Code());
			
			String sDefaultResExpTime = YSCRuleCacheManager.getInstance().getRuleValue(oEnv, ruleBuf, "INVENTORY",
					"DEFAULT_RESERVATION_EXPIRATION_TIME");
			double dDefResExpTimeInHours = Double.parseDouble(sDefaultResExpTime);
			if (YFCDoubleUtils.greaterThan(dDefResExpTimeInHours, 0)) {				
				// The cast truncates to whole seconds, so 0.0001 hours (0.36 seconds) adds nothing
				// to the database time.
				oInv.reserveExpirationDate = YTimestamp.newTimestamp(oEnv.getDBDate(),
						(int) (dDefResExpTimeInHours * 60 * 60));	
			} else {
				oInv.reserveExpirationDate = getFallbackExpirationTime(oEnv, oInv);
			}
		}
		oReservation.setExpiration_Date(oInv.reserveExpirationDate);

		
		oReservation.setMin_Ship_By_Date(oInv.tMinShipByDate);
		oReservation.setProduct_Availability_Date(oInv.tProdAvailDate);
		// The delivery method comes from the first entry of oInv.colDeliveryMethod and stays unset
		// when that collection is empty.
		setDeliveryMethodForReservation(oInv, oReservation);
		return oReservation;

	}

	/**
	 * This method will update existing reservation object
	 */
	public void updateReservation(YFSContext oEnv,
			YFS_Inventory_Reservation oAdjustReservation, double dChangeQty,
			boolean bIgnoreReservationDate, boolean bIgnorePAD,
			YFS_INVENTORY_MAIN_STRUCT oInv, Map rsrvPublishData) {
		// Applies dChangeQty to the reservation matching oAdjustReservation. A matched row is
		// adjusted and updated, or deleted once its quantity reaches zero; with no match, a
		// positive change inserts a new row and a zero or negative change does nothing. Each write
		// is published through putRsrvDataToMapOrRaiseEvent. oInv may be null, as on the
		// expiration-synch path.
		cat.beginTimer("updateReservation");
		try {
			if (oInv != null && isDemandUpdateOnlyMode(oInv)) // Demand Update Only Mode
			{
				return;
			}
			YFS_Inventory_Reservation oUpdateReservation = null;
			boolean bChanceToSynchExpDate = false;
			// The lookup ignores expiration, locks the item and the row, and passes an empty
			// enterprise key, so any query that runs keeps the default rule value Y and requires
			// an exact ship date.
			oUpdateReservation = checkExistingReservation(oEnv,
					oAdjustReservation, "", true, bIgnoreReservationDate, true,
					bIgnorePAD, oInv);

			if (oUpdateReservation != null) {
				// When only the expiration date is being synchronized, the quantity is left alone
				// and the new demand's allocated quantity is zeroed, so reserveItemInventory then
				// adjusts the demand by zero and reports nothing reserved.
				if (oInv != null && isSyncExpirationDateOnly(oInv)) { //bSynchDemandExpDateOnly
					oInv.oNewDemand.setAllocatedQty(0);
				} else {
					oUpdateReservation.setQuantity(oUpdateReservation
							.getQuantity()
							+ dChangeQty);
				}
				// A changed expiration date is what later triggers synchronization of other rows
				// with the same reservation ID; the incoming date replaces the stored one whether
				// it is earlier or later.
				if (!oUpdateReservation.getExpiration_Date().equals(
						oAdjustReservation.getExpiration_Date())) {
					bChanceToSynchExpDate = true;
				}
				oUpdateReservation.setExpiration_Date(oAdjustReservation
						.getExpiration_Date());
				if (oInv != null && oInv.oReservationTS != null) {
					oUpdateReservation.setReservation_Time_Stamp(oInv.oReservationTS);
				}
				// Negative results are clamped before the zero test: with 5 reserved and a change
				// of -8, the quantity becomes -3, then 0, and the row is deleted.
				if (YFCDoubleUtils.lessThan(oUpdateReservation.getQuantity(), 0.0d)) {
					oUpdateReservation.setQuantity(0.0d);
				}

				if (YFCDoubleUtils.equals(oUpdateReservation.getQuantity(), 0.0d)) {
					// The deleted row is still published, carrying the requested change rather
					// than the amount actually removed (-8 in the example above).
					oUpdateReservation.delete();
					putRsrvDataToMapOrRaiseEvent(oEnv, oInv, oUpdateReservation, dChangeQty, rsrvPublishData);
				} else {
					// A null incoming availability date leaves the stored one. With bIgnorePAD and
					// both dates present, the later date wins, so a row merged from several
					// requests keeps the latest date; otherwise the incoming date overwrites it.
					if (oAdjustReservation.getProduct_Availability_Date() != null) {
						if (bIgnorePAD && oUpdateReservation.getProduct_Availability_Date() != null) {
							if (oAdjustReservation.getProduct_Availability_Date().after(oUpdateReservation.getProduct_Availability_Date())) {
								oUpdateReservation.setProduct_Availability_Date(oAdjustReservation.getProduct_Availability_Date());
							}
						} else {
							oUpdateReservation.setProduct_Availability_Date(oAdjustReservation.getProduct_Availability_Date());
						}
					}
					oUpdateReservation.update();
					putRsrvDataToMapOrRaiseEvent(oEnv, oInv,
									oUpdateReservation, dChangeQty, rsrvPublishData);
				}
			} else {
				// With no matching row, only a positive change creates one; a cancellation against
				// a missing reservation writes nothing and publishes nothing.
				if (YFCDoubleUtils.greaterThan(dChangeQty, 0.0d)) // insert
				{
					YFS_Inventory_Reservation oInsertReservation = YFS_Inventory_Reservation.newInstance(oEnv);
					// copyFrom takes every field of the requested reservation, including its ship
					// and expiration dates, before the quantity is set to the change itself.
					oInsertReservation.copyFrom(oAdjustReservation);
					oInsertReservation.setQuantity(dChangeQty);
					oInsertReservation.setProduct_Availability_Date(oAdjustReservation.getProduct_Availability_Date());
					oInsertReservation.insert();
					putRsrvDataToMapOrRaiseEvent(oEnv, oInv, oInsertReservation, dChangeQty,  rsrvPublishData);
					// A new row counts as an expiration change, so older rows with the same
					// reservation ID can be brought up to its date.
					bChanceToSynchExpDate = true;
				}
			}
			if (bChanceToSynchExpDate) {
				// CalledForExpDateSynch is Y on rows passed back in by
				// updateExpirationDateForSameReservationID; skipping this block for them stops the
				// synchronization from recursing. The rule is read for the inventory organization
				// of the reservation's owner.
				if (!YFCCommon.equals(oAdjustReservation
						.getAttribute("CalledForExpDateSynch"),
						"Y")) {
					YFCDataBuf rsrvBuf = new YFCDataBuf();
					rsrvBuf.append(
							"EnterpriseCode",
							YCPFactory.getInstance().getOrganization(oEnv,
									oAdjustReservation.getOwner_Key())
									.getInventory_Organization_Code());
					String sSynchExpirationDateForResID  =  YSCRuleCacheManager
							.getInstance().getRuleValue(oEnv, rsrvBuf,
									"INVENTORY",
									"SYNCH_EXPIRATION_DATE_FOR_RESERVATION_ID");
					if (YFCCommon.equals(sSynchExpirationDateForResID, "Y")) 
							updateExpirationDateForSameReservationID(
							oEnv,
							oAdjustReservation.getReservation_Id(),
							oAdjustReservation.getOwner_Key(), oAdjustReservation
									.getExpiration_Date(),oInv,rsrvPublishData);
				}
			}
		} finally {
			cat.endTimer("updateReservation");
		}
	}
	/**
	 * Publishes one reservation change as an Items/Item/ReservationChanges/Reservation document
	 * shaped by the configured RESERVATION_CHANGE event template. With a non-null rsrvPublishData
	 * the element is collected under an item key for the caller to raise later; with null the
	 * event is raised at once. Nothing happens when the event is not required.
	 */
	public void putRsrvDataToMapOrRaiseEvent(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Reservation oRsrv,
			double dChangeQty, Map rsrvPublishData) {
		YFSEventManager oEventManager = new YFSEventManager();
		if (oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_CHANGE",
				"RESERVATION_CHANGE")) {
			String sKey = "";
			String sOrgCode = "";
			String sItemID = "";
			String sUOM = "";
			String sPC = "";
			YFCElement eventTemplate = null;
			// getEventTemplate throws YFS10379 when no template is configured, so from here on
			// eventTemplate is never null.
			eventTemplate = getEventTemplate(oEnv, "INVENTORY_CHANGE",
					"RESERVATION_CHANGE");
			// Item identity comes from the stored inventory item when oInv is null, otherwise from
			// oInv's resolved item, otherwise from oInv's request fields; a stored item that
			// cannot be found leaves all four values empty.
			if (oInv == null) {
				YFS_Inventory_Item oInvItem = YFS_Inventory_ItemDBHome
						.getInstance().selectWithPK(oEnv,
								oRsrv.getInventory_Item_Key());
				if (!YFCCommon.isVoid(oInvItem)) {
					sOrgCode = oInvItem.getOrganization_Code();
					sItemID = oInvItem.getItem_Id();
					sUOM = oInvItem.getUom();
					sPC = oInvItem.getProduct_Class();
				}
			} else if (oInv.oInventoryItem != null) {
				sOrgCode = oInv.oInventoryItem.getOrganization_Code();
				sItemID = oInv.oInventoryItem.getItem_Id();
				sUOM = oInv.oInventoryItem.getUom();
				sPC = oInv.oInventoryItem.getProduct_Class();
			} else {
				sOrgCode = oInv.oOrganization.getInventory_Organization_Code();
				sItemID = oInv.sItemId;
				sUOM = oInv.sUOM;
				sPC = oInv.sProductClass;
			}
			// The key joins item ID, UOM, product class and organization, e.g.
			// ITEM1::EACH::GOOD::ORG1, so every change for the same item collected in one map
			// lands under one Item element.
			sKey = sItemID + "::" + sUOM + "::" + sPC + "::" + sOrgCode;
		
			YFCDocument docPublishData = YFCDocument.createDocument("Items");
			YFCElement eItemsElem = docPublishData.getDocumentElement();
			YFCElement eItemElem = eItemsElem.createChild("Item");
			boolean includeAll = false;
			YFCElement eTemplateItemElem = null;
			YFCElement eTemplateRsrvChangesElem = null;
			YFCElement eTemplateRsrvElem = null;
			YFCElement eReservationElem = null;
			if (eventTemplate == null) {
				includeAll = true;
			} else {
				eTemplateItemElem = eventTemplate.getChildElement("Item");
				if (eTemplateItemElem != null){//if no Item element exists in outXML template, it will not be an error.We will just include everything in the outXML.	
					eTemplateRsrvChangesElem = eTemplateItemElem.getChildElement("ReservationChanges");
					if(eTemplateRsrvChangesElem != null){
						eTemplateRsrvElem = eTemplateRsrvChangesElem.getChildElement("Reservation");
					}
					//eTemplateRsrvElem is the first child element of eTemplateRsrvChangesElem.
				}
			}

			Map amap = eTemplateItemElem == null ? null : eTemplateItemElem.getAttributes();
			// A template Item with no attributes, or no Item at all, switches includeAll on;
			// includeAll then also writes every optional Reservation attribute below, not only the
			// four item attributes.
			if (amap == null || amap.size() == 0) {// Template has no attributes
				//specified and hence include all attributes.
				includeAll = true;
			}

			if (includeAll
					|| eTemplateItemElem.hasAttribute("OrganizationCode")) {
				eItemElem.setAttribute("OrganizationCode", sOrgCode);
			}
			if (includeAll || eTemplateItemElem.hasAttribute("ItemID")) {
				eItemElem.setAttribute("ItemID", sItemID);
			}
			if (includeAll || eTemplateItemElem.hasAttribute("UnitOfMeasure")) {
				eItemElem.setAttribute("UnitOfMeasure", sUOM);
			}
			if (includeAll || eTemplateItemElem.hasAttribute("ProductClass")) {
				eItemElem.setAttribute("ProductClass", sPC);
			}
			eItemsElem.appendChild(eItemElem);
			// When the template lacks Item/ReservationChanges/Reservation, the published Item
			// carries this ReservationChanges element empty.
			YFCElement eChangesElem = eItemElem.createChild("ReservationChanges");
			// A Reservation element is built and imported only when the template defines one.
			if (!YFCCommon.isVoid(eTemplateRsrvElem)) {
				eReservationElem = oRsrv.getXML(YFCDocument
						.createDocument(), eTemplateRsrvElem,
						"Reservation");
				if (includeAll
						|| eTemplateRsrvElem.hasAttribute("ChangeInQuantity")) {
					// ChangeInQuantity is the signed change passed in, e.g. -3 for a cancellation
					// of three units.
					eReservationElem.setAttribute("ChangeInQuantity", dChangeQty);
				}
				// The demand attributes need oInv, so the expiration-synch path, which passes
				// null, publishes none of them.
				if (oInv != null) {
					if (includeAll
							|| eTemplateRsrvElem.hasAttribute("DemandShipDate")) {
						// The defaults mirror constructReservationFromInput: the database date
						// when no ship date was requested, and the high date when no cancel date
						// was given.
						if (oInv.tRequiredShipDate == null) {
							eReservationElem.setAttribute("DemandShipDate", oEnv.getDBDate().getYDate());
						} else {
							eReservationElem.setAttribute("DemandShipDate", oInv.tRequiredShipDate);
						}
					}
			
					if (includeAll
							|| eTemplateRsrvElem
									.hasAttribute("DemandCancelDate")) {
						if (oInv.tRequiredCancelDate == null) {
							eReservationElem.setAttribute("DemandCancelDate", YDate.getHighDate());
						} else {
							eReservationElem.setAttribute("DemandCancelDate", oInv.tRequiredCancelDate);
						}
					}
					if (includeAll
							|| eTemplateRsrvElem.hasAttribute("SegmentType")) {
						eReservationElem.setAttribute("SegmentType", oInv.sSegmentType);
					}
					if (includeAll
							|| eTemplateRsrvElem
									.hasAttribute("DemandReference")) {
						// DemandReference is always written as an empty string when it is
						// requested.
						eReservationElem.setAttribute("DemandReference", "");
					}
				}
			}
			
			if (eReservationElem != null)
				eChangesElem.importNode(eReservationElem);
			// When the map already holds this key, the new Reservation is imported into the stored
			// Item's first child element, its ReservationChanges, and the stored Item is put back
			// while the document built above is dropped; repeated changes to one item thus
			// accumulate under a single Item.
			if (rsrvPublishData != null){
				if (rsrvPublishData.containsKey(sKey)){
					eItemElem = (YFCElement) rsrvPublishData.get(sKey);
					
					eChangesElem = eItemElem.getFirstChildElement();
					if (eChangesElem != null && eReservationElem != null)
						eChangesElem.importNode(eReservationElem);
				}

				rsrvPublishData.put(sKey,eItemElem);
			} else {
				// Without a map the event is raised immediately, with the item's organization code
				// as EnterpriseCode.
				Map mapKeyData = new HashMap();
				mapKeyData.put("EnterpriseCode", sOrgCode);
				oEventManager.raiseEvent(oEnv, mapKeyData,
						docPublishData, "INVENTORY_CHANGE",
						"RESERVATION_CHANGE", null);
			}
		}
	}
		
	/**
	 * This method will lock and check for existing reservation object
	 */
	public YFS_INVENTORY_MAIN_STRUCT getInventoryReservation(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, boolean ignorePAD) {
		// Looks up and locks the reservation matching oInv and stores it in oInv.oItemReservation;
		// returns oInv when one exists, and null when the item is unresolved or nothing matches.
		cat.beginTimer("getInventoryReservation");
		INVFactory.getInstance().getAvailabilityManager(oEnv,
				oInv.getInvItemOrg()).setItemDetails(oEnv, oInv);
		if (cat.isVerboseEnabled()) {
			cat.verbose(": " + oInv);
		}
		try {
			if (oInv.oInventoryItem == null) {
				return null;
			}
			YFS_Inventory_Reservation oTempReservation = constructReservationFromInput(oEnv,
							oInv);
			// An enterprise key is passed only for order lines; with it, the ORDER rule
			// CONSIDER_RESERVATIONS_WITH_EXACT_DATE decides whether the match needs an exact ship
			// date or also allows earlier ones.
			String sEnterpriseKey = "";
			if (!YFCObject.isVoid(oInv.orderLineKey)) {
				sEnterpriseKey = oInv.orderEnterpriseKey;
			}
			oInv.oItemReservation = checkExistingReservation(oEnv,
					oTempReservation, sEnterpriseKey, true,
					oInv.bIgnoreReservationDate, true, ignorePAD, oInv);
			if (oInv.oItemReservation == null) {
				return null;
			}
			return oInv;
		} finally {
			cat.endTimer("getInventoryReservation");
		}
	}

	/**
	 * Method used to reserve an item inventory
	 */
	public void reserveItemInventoryForOrderCreate(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		// Reserves for order creation by consuming any existing reservation first and checking
		// availability only for the shortfall. For example, required 10 with 4 already reserved
		// checks a demand of 6; if 5 of those are allocated, the old reservation is reduced by 4
		// and dQtyReserved becomes 9. With 12 already reserved, the old amount is capped at 10 and
		// no check runs.
		cat.beginTimer("reserveItemIventoryForOrderCreate");
		if (cat.isVerboseEnabled()) {
			cat.verbose(": " + oInv);
		}
		try {
			//
			// Fill the inventory item based on the set of the parameters in the
			// oInv
			// and also check whether the item is tracked or not
			//
			YFSAvailabilityManager availMgr = INVFactory.getInstance().getAvailabilityManager(oEnv,oInv.getInvItemOrg());
			availMgr.setItemDetails(oEnv, oInv);
			// A blank demand type defaults through the overridable
			// getDefaultDemandTypeForReserveItemInventoryForOrderCreate.
			if (YFCUtils.isVoid(oInv.sDemandType)) {
				oInv.sDemandType = getDefaultDemandTypeForReserveItemInventoryForOrderCreate();
			}			
			//
			// Construct a demand out of the inventory that is currently processed
			// for reservation and will be needed to create/update
			// reservation locally
			//
			oInv.oNewDemand = availMgr.constructDemandFromInput(oEnv, oInv,oInv.sDemandType);
			//
			// Calculate what amount of quantity is there in the existing reservation
			//
			double dAvailableFromOldReservation = getPreviousReservationQty(oEnv,oInv);
			double dNewAvailableQty = 0;
			if(YFCDoubleUtils.greaterThan(dAvailableFromOldReservation,oInv.dRequiredQty)){
				dAvailableFromOldReservation = oInv.dRequiredQty;
			}
			//
			// See how much is required
			//
			if (YFCDoubleUtils.greaterThan(oInv.dRequiredQty,dAvailableFromOldReservation)) {
				oInv.oNewDemand.setQuantity(oInv.dRequiredQty- dAvailableFromOldReservation);
				availMgr.checkAvailabilityForADemand(oEnv, oInv, oInv.oNewDemand);
				dNewAvailableQty = oInv.oNewDemand.getAllocatedQty();
			}
			//
			// The code below will ensure that demand adjustments are done properly
			// according to whatever was allocate from the old reservation and what 
			// was allocated from the new reservation
			//
			updatesForOrderCreation(oEnv, oInv, oInv.dRequiredQty,
					dAvailableFromOldReservation, dNewAvailableQty);

			//
			// Ensuring that the reserved quantity is set correctly
			//
			updateReservedQuantity(oInv, dAvailableFromOldReservation+ dNewAvailableQty);
		} finally {
			cat.endTimer("reserveItemIventoryForOrderCreate");
		}
	}

	// Examines the existing reservation in the system for the structure oInv, and adjusts for the change in quantity
	// in the current transaction
	public void reserveItemInventory(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, Map rsrvPublishData, boolean bConsiderInvNodeCtrlPassedInInxml) {
		// Validation runs before any lookup or lock: a blank reservation ID raises YFS10262, and a
		// required but blank ship node raises YFS10151.
		if (YFCUtils.isVoid(oInv.sReservationId)) {
			YFCException yex = new YFCException("YFS10262");
			yex.setAttribute("Error", YFSSystem.getString(oEnv,"Reservation_Id_is_Blanks"));
			throw yex;
		}
		if (oInv.bIsShipNodeRequired && YFCUtils.isVoid(oInv.sShipNode)) {
			YFCException yex = new YFCException("YFS10151");
			yex.setAttribute("Error", YFSSystem.getString(oEnv,
					"Ship_Node_is_Blanks"));
			throw yex;
		}
		//
		// Fill the inventory item based on the set of the parameters in the oInv
		// and also check whether the item is tracked or not
		//
		YFSAvailabilityManager availMgr = INVFactory.getInstance().getAvailabilityManager(oEnv,oInv.getInvItemOrg());
		// The third argument is true exactly when the inventory check will be skipped.
		availMgr.setItemDetails(oEnv, oInv, !oInv.bCheckInventory);
		
		if (YFCUtils.isVoid(oInv.sDemandType)) {
			oInv.sDemandType = getDefaultDemandTypeForReserveItemInventory();
		} 
		// Do not reserve if demand type is promised or allocated and ship node is void
		Boolean bDemandTypePromised = isDemandTypePromisedOrAllocated(oEnv,
				oInv.sDemandType);
		// A promised or allocated demand type needs a ship node, so a blank node fails with
		// YFSI100270 before any demand is built; the type lookup runs even when a node is given.
		if (YFCUtils.isVoid(oInv.sShipNode) && bDemandTypePromised.booleanValue()) {			
			YFCException yex = new YFCException("YFSI100270",oInv.sDemandType);
			throw yex;
		}		
		//
		// Construct a demand out of the inventory that is currently processed
		// for reservation and will be needed to create/update
		// reservation locally
		//
		oInv.oNewDemand = availMgr.constructDemandFromInput(oEnv, oInv,oInv.sDemandType);
		//
		// Now based on the calling scenario the demand has to be locked properly
		//
		if(oInv.bCheckInventory){
			availMgr.lockInventoryItemForAvailabilityCheck(oEnv, oInv);
		}
		else{
			//
			// lock inventory to make supply adjustments
			//
			availMgr.lockInventoryItemForSupplyDemandUpdate(oEnv, oInv,null);//This will lock now
		}
		// A requested tag is resolved to a stored tag, and its key and number are copied onto both
		// the demand and oInv, so the reservation built later carries the same tag key.
		if (!YFCObject.isVoid(oInv.oTag)) {
			oInv.oTag.setInventory_Item(oInv.oInventoryItem);
			oInv.oTag.setInventory_Item_Key(oInv.sInventoryItemKey);
			YFS_Inventory_Tag oInvTag = INVFactory.getInstance().getInventoryUpdate(oEnv, oInv.getInvItemOrg()).
				getAndUpdateTagDetails(oEnv,oInv.oTag, oInv.oItem, oInv.bLock);
			oInv.oNewDemand.setTag(oInvTag);
			oInv.oNewDemand.setInventory_Tag_Key(oInvTag.getInventory_Tag_Key());
			oInv.sTagNumber=oInvTag.getTag_Number();
			oInv.sInventoryTagKey=oInvTag.getInventory_Tag_Key();
		}
		if(oInv.bCheckInventory){
			cat.debug("Checking inventory...");
			availMgr.checkAvailabilityForADemand(oEnv, oInv, oInv.oNewDemand);
			// The product availability date found by the check is copied to oInv and from there
			// onto the reservation built below.
			oInv.tProdAvailDate = oInv.oNewDemand.getProductAvailabilityDate();			
		}
		else{
			// Without an inventory check the ship node must at least exist; an unknown node fails
			// with YFS10048, and then the whole demand quantity counts as allocated.
			if (!YFCUtils.isVoid(oInv.sShipNode)) {
				YFS_Ship_Node oShipNode = YFS_Ship_NodeDBHome.getInstance()
					.selectWithPK(oEnv, oInv.sShipNode);
				if (oShipNode == null) {
					throw new YFCException("YFS10048", oInv.sShipNode);
				}
			}
			//
			// invent check not done
			//
			oInv.oNewDemand.setAllocatedQty(oInv.oNewDemand.getQuantity());			
		}
		//
		// Consider whether the minimum requested quantity has been allocated or not
		//
		if(!oInv.bReserveIfPartial && !YFCDoubleUtils.lessThanEqualTo(oInv.oNewDemand.getRemainingQty(),0)){
			if(!oInv.bNotThrowExceptionOnFailure){
				throwNotReservedException(oInv);			
			}
		}
		else if(YFCDoubleUtils.greaterThan(oInv.oNewDemand.getAllocatedQty(),0)|| isSyncExpirationDateOnly(oInv)){//bSynchDemandExpDateOnly
			//check for requested quantity does not hit inventory node control 
			//while reserving, if inventory node control inventory node control
			validateInventoryNodeControls(oEnv, oInv, bDemandTypePromised.booleanValue());
			//
			// Create reservation from the inventory that has been adjusted in the oInv
			//
			YFS_Inventory_Reservation oReservation = constructReservationFromInput(oEnv, oInv);
			//				
			// Add the quantity that has been created (called set allocated quantity) to
			// the reservation
			//
			updateReservation(oEnv,oReservation, oInv.oNewDemand.getAllocatedQty(),
				oInv.bIgnoreReservationDate, true, oInv, rsrvPublishData);
			//
			// The code below will ensure that demand adjustments are done properly
			// according to whatever was allocated from the old reservation and what
			// was allocated from the new reservation
			//
			double dChangedQty;
			// In demand-update-only mode updateReservation changed nothing, so the demand moves by
			// the requested quantity itself; otherwise it moves by the allocated amount, the same
			// amount the reservation grew by, which is zero in expiration-only mode.
			if(isDemandUpdateOnlyMode(oInv)){
				// In demand update only mode the required quantity is the quantity to adjust the demand with
				dChangedQty = oInv.dRequiredQty;
			} else{
				dChangedQty = oInv.oNewDemand.getAllocatedQty();
			}
			makeDemandAdjustments(oEnv, oInv, dChangedQty);

			//
			// Ensuring that the reserved quantity is set correctly
			//
			updateReservedQuantity(oInv, oInv.oNewDemand.getAllocatedQty());
		}
		else{
			// Zero allocation outside expiration-only mode reserves nothing; as above,
			// bNotThrowExceptionOnFailure suppresses the error.
			if(!oInv.bNotThrowExceptionOnFailure){
				throwNotReservedException(oInv);
			}
		}
		// Monitoring runs only after an inventory check and only when the demand ship date is not
		// after oInv.tDemandEndDate; it also runs when a failure was suppressed.
		if (!oInv.oNewDemand.getDemand_Ship_Date().after(oInv.tDemandEndDate) 
				&& oInv.bCheckInventory) 
			monitorInventory(oEnv, oInv, availMgr);
	}


	public void reserveKitItemInventoryForOrderCreate(YFSContext oEnv,
			List colKitItem, YFS_INVENTORY_MAIN_STRUCT oParentInv) {
		// Reserves a kit for order creation: the kit count already covered by component
		// reservations is consumed first, and each component's reservation is reduced by its
		// scaled share. For example, 5 kits required with 3 covered gives a parent demand of 2,
		// and a reserved quantity of 3 plus whatever that demand reports as allocated.
		cat.beginTimer("reserveKitItemInventoryForOrderCreate");
		if (cat.isVerboseEnabled()) {
			cat.verbose(" : " + oParentInv);
		}
		try {
			if (YFCUtils.isVoid(oParentInv.sDemandType)) {
				oParentInv.sDemandType = getDefaultDemandTypeForReserveItemInventoryForOrderCreate();
			}
			YFSAvailabilityManager availMgr = INVFactory.getInstance().getAvailabilityManager(oEnv,
							oParentInv.getInvItemOrg());
			// fillParentInv receives the kit items and runs before the helpers below that iterate
			// oParentInv.colChildInv.
			availMgr.fillParentInv(oEnv, oParentInv, colKitItem, true);
			double dAvailableFromOldReservation = getKitPreviousReservationQty(oEnv, oParentInv, availMgr);
			double dNewAvailableQty=0;
			// Old coverage is capped at the required kit count; when no tracked component limits
			// it, the helper returns Integer.MAX_VALUE and this cap brings it down to
			// dRequiredQty.
			if (YFCDoubleUtils.greaterThan(dAvailableFromOldReservation,oParentInv.dRequiredQty)) {
				dAvailableFromOldReservation = oParentInv.dRequiredQty;
			}			
			oParentInv.oNewDemand = availMgr.constructDemandFromInput(oEnv,oParentInv, oParentInv.sDemandType);
			if (YFCDoubleUtils.greaterThan(oParentInv.dRequiredQty,dAvailableFromOldReservation)) {
				oParentInv.oNewDemand.setQuantity(oParentInv.dRequiredQty- dAvailableFromOldReservation);
				dNewAvailableQty=oParentInv.oNewDemand.getAllocatedQty();
			}
			//
			// The code below will ensure that demand adjustments are done properly
			// according to whatever was allocate from the old reservation and what
			// was allocated from the new reservation
			//
			updatesForKitOrderCreation(oEnv, oParentInv, oParentInv.dRequiredQty,
					dAvailableFromOldReservation, dNewAvailableQty);
			//
			// Ensuring that the reserved quantity is set correctly
			//
			updateReservedQuantity(oParentInv, dAvailableFromOldReservation + dNewAvailableQty);
		} finally {
			cat.endTimer("reserveKitItemInventoryForOrderCreate");
		}
	}
	
	/**
	 * Cancels up to oInv.dToCancelQty from the matching reservation, moves the demand by the same
	 * negative amount, and records the amount in oInv.dCanceledQty. The order is validate, fill
	 * and lock the item, resolve the tag, then look up, because the lookup needs the item and tag
	 * keys. The null publish map below makes updateReservation raise its change event at once.
	 */
	public void cancelReservation(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv) {
		//
        // Validate the inxml
        //
        validateBeforeCancel(oEnv,oInv);                                         
        //
        // Fill the inventory item based on the set of the parameters in the oInv 
        // and also check whether the item is tracked or not
        //
        YFSAvailabilityManager availMgr = INVFactory.getInstance().getAvailabilityManager(oEnv,oInv.getInvItemOrg());
        fillItemDataForCancellation(oEnv,oInv,availMgr);                                                        
        //
        // Add the Tag to inventory struct
        //
        YFS_Inventory_Tag oInvTag  = setTagDetails(oEnv,oInv);        
        // Finds, locks and stores the reservation in oInv.oItemReservation, the object
        // updateReservation adjusts below; returns 0 in demand-update-only mode or when nothing
        // matches.
        double dAvailableFromOldReservation = getPreviousReservationQty(oEnv,oInv);
        double dToCancelQty = oInv.dToCancelQty;
        // The cancel quantity is capped at what is reserved: asking for 8 against 5 cancels 5. In
        // demand-update-only mode the reserved amount reads as 0 and the cap is skipped, so 8
        // stays 8, updateReservation returns at once, and only the demand is reduced.
        if(YFCDoubleUtils.greaterThan(dToCancelQty, dAvailableFromOldReservation)
                && !isDemandUpdateOnlyMode(oInv)){
            dToCancelQty = dAvailableFromOldReservation;
        }        
        // A zero result, e.g. no matching reservation outside demand-update-only mode, changes
        // nothing and sets dCanceledQty to 0.
        if(YFCDoubleUtils.greaterThan(dToCancelQty,0)){
            //
            // Update the existing reservation
            //
        	updateReservation(oEnv,oInv.oItemReservation,-1*dToCancelQty,oInv.bIgnoreReservationDate,
                    true, oInv, null);
            //
            // Create a new demand from the oInv
            //
            oInv.oNewDemand = createNewDemandStructPostCancellation(oEnv,oInv,availMgr,oInvTag);
            //
            // Adjust the Demand
            //
            makeDemandAdjustments(oEnv,oInv,-1*dToCancelQty);
            //
            // Generate external demand change event if necessary
            //
            raiseExternamDemandChangeEventIfNeeded(oEnv,oInv,dToCancelQty);
            // The IBA trigger is requested for the reservation's ship node only when a reservation
            // was found.
            if(oInv.oItemReservation != null){
            	availMgr.triggerIBARunRequiredIfNeeded(oEnv, oInv,oInv.oItemReservation.getShipnode_Key());
            }
        }
        oInv.dCanceledQty = dToCancelQty;
	}
	
	/**
	 * getDefaultDemandTypeForReserveItemInventory delegates here, so overriding this changes the
	 * default for both reserveItemInventory and cancelReservation.
	 */
	public String getDefaultDemandTypeForReservation() {
		return "RESERVED";
	}

	/**
	 * getDefaultDemandTypeForReserveItemInventoryForOrderCreate returns its own literal, so
	 * overriding this method leaves the order-create default unchanged.
	 */
	public String getDefaultDemandTypeForReserveOrder() {
		return "RSRV_ORDER";
	}
	
//===========Extension Points========
	
	// Extension point for cancelReservation
	
	protected void fillItemDataForCancellation(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv,
            YFSAvailabilityManager availMgr){
        
        // Sets item details with the third flag true, defaults a blank demand type to RESERVED,
        // and takes the supply/demand lock before the reservation lookup runs.
        availMgr.setItemDetails(oEnv,oInv,true);
        // IF DEMAND TYPE IS VOID THEN DEFAULT IT TO RESERVATION
        if(YFCUtils.isVoid(oInv.sDemandType)){
            oInv.sDemandType = getDefaultDemandTypeForReserveItemInventory();
        }
        availMgr.lockInventoryItemForSupplyDemandUpdate(oEnv,oInv,null);
	}

	protected YFS_Inventory_Demand createNewDemandStructPostCancellation(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv,
            YFSAvailabilityManager availMgr,YFS_Inventory_Tag oInvTag){
        // The demand is built after the reservation update, and a resolved tag is attached only
        // when the request named one. Promised or allocated demands with a ship node are flagged
        // for reservation-pool consumption unless oInv.bIgnoreCapacityUpdate is set.
        YFS_Inventory_Demand newDemand = availMgr.constructDemandFromInput(oEnv,oInv,oInv.sDemandType);
        
        if( !YFCObject.isVoid(oInv.oTag) && !YFCObject.isVoid(oInvTag)){
            newDemand.setTag(oInvTag);
            newDemand.setInventory_Tag_Key(oInvTag.getInventory_Tag_Key());
        }
        if(!YFCCommon.isVoid(newDemand.getShipnode_Key())
                && (newDemand.PromisedDemand(oEnv) || newDemand.Allocated(oEnv))){
            if(oInv.bIgnoreCapacityUpdate)
            {
               //do nothing
            }
            else
            newDemand.setInvResPoolConsmptnRequired(true);
        }
        return newDemand;
	}
	
	// Extension point for cancelReservation
	protected void raiseExternamDemandChangeEventIfNeeded(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv,
            double dToCancelQty){
		// The cancelled quantity is passed negated, e.g. -5 for five cancelled units.
		INVInventoryEventDataManagerImpl.getInstance().raiseExternalDemandChangeEventIfNeeded(
                oEnv,oInv,oInv.oNewDemand, -1*dToCancelQty);
	}
	
	// extension point for cancelReservation
	protected YFS_Inventory_Tag setTagDetails(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv){
		// Returns null when the request has no tag, so the demand stays untagged; resolving a tag
		// copies its number and key into oInv before the reservation lookup reads the key.
		YFS_Inventory_Tag oInvTag = null;
        
        if( !YFCObject.isVoid(oInv.oTag)){
            oInv.oTag.setInventory_Item(oInv.oInventoryItem);
            oInv.oTag.setInventory_Item_Key(oInv.sInventoryItemKey);
            
            oInvTag = INVFactory.getInstance().getInventoryUpdate(oEnv, oInv.getInvItemOrg()).
                getAndUpdateTagDetails(oEnv,oInv.oTag, oInv.oItem, oInv.bLock);
            oInv.sTagNumber=oInvTag.getTag_Number();
            oInv.sInventoryTagKey=oInvTag.getInventory_Tag_Key();
        }
        return oInvTag;
	}
	
	// extension point for cancelReservation
	 protected void validateBeforeCancel(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv){
        // Only the reservation ID is checked before cancelling, with the same YFS10262 error that
        // reserveItemInventory raises.
        if( YFCUtils.isVoid(oInv.sReservationId)){
            YFCException yex = new YFCException("YFS10262");
            yex.setAttribute("Error", YFSSystem.getString(oEnv,"Reservation_Id_is_Blanks"));
            throw yex;
        }
	}
	
	public boolean isSettingDeliveryMethodRequiredForReservation(){
		return false;
	}
	
	protected void setDeliveryMethodForReservation(YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Reservation oReservation) {
		// Takes the first element in the collection's iteration order; oInv.colDeliveryMethod must
		// be non-null.
		if (!oInv.colDeliveryMethod.isEmpty()) {
			oReservation.setDelivery_Method((String)oInv.colDeliveryMethod.iterator().next());
		} 
	}
	
	protected boolean isDemandUpdateOnlyMode(YFS_INVENTORY_MAIN_STRUCT oInv){
		// When true, no reservation row is built, matched or written anywhere in this class, and
		// only the demand is adjusted.
		return oInv.bDemandUpdateOnlyMode;
	}
	
	protected boolean isSyncExpirationDateOnly(YFS_INVENTORY_MAIN_STRUCT oInv){
		// When true, updateReservation leaves the quantity alone, and reserveItemInventory
		// proceeds even when nothing was allocated.
		return oInv.bSynchDemandExpDateOnly;
	}
	
	protected YTimestamp getFallbackExpirationTime(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv){
		// Used when the expiration rule is zero or negative; the high timestamp keeps such rows
		// inside any EXPIRATION_DATE later-than-today filter.
		return YTimestamp.getHighTimestamp();
	}
	
	protected void throwNotReservedException(YFS_INVENTORY_MAIN_STRUCT oInv) {
		// The reserved quantity is reset to 0 before the throw, so a caller that catches the
		// exception sees nothing reserved.
		updateReservedQuantity(oInv, 0);
		YFCException yex = new YFCException("YFS10265");
		yex.setAttribute("Error", "Insufficient Quantity for Reservation");
		yex.setAttribute("InventoryOrganizationCode",oInv.sOrganizationCode);
		yex.setAttribute("ItemID",oInv.sItemId);
		yex.setAttribute("UnitOfMeasure",oInv.sUOM);
		yex.setAttribute("ProductClass",oInv.sProductClass);
		yex.setAttribute("ReservationID",oInv.sReservationId);
		yex.setAttribute("ShipNode",oInv.sShipNode);		
		throw yex;
	}	
	
	protected void updateReservedQuantity(YFS_INVENTORY_MAIN_STRUCT oInv, double qty){
		// Every write of dQtyReserved in this class goes through here, so a subclass can observe
		// or alter it in one place.
		oInv.dQtyReserved = qty;
	}
	
	 /**
	* Method to check for inventory node control in inventory node control
	* Throws exception if exception exists
	*/
	 protected void validateInventoryNodeControls(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bDemandTypePromised) {
		//check for requested quantity does not hit inventory node control 
		//while reserving, if inventory node control inventory node control
		//is enabled and return an exception
		
		if (oInv.bConsiderInventoryNodeControl && oInv.colInvNodeControlNodes.contains(oInv.sShipNode)) {
			// Rejects with INV10033_55SP1 a promised or allocated demand at a ship node listed
			// under inventory node control, unless failures are suppressed. When future supply is
			// used for such nodes, only a demand for today or one without a ship date is rejected;
			// a ship date of tomorrow passes.
			if(bDemandTypePromised){
				// When using future supply for inventory node control nodes, only check demands for today
				if (!oInv.bNotThrowExceptionOnFailure 
						&& (!oInv.bUseFutureSupplyOfInvControlNode || oInv.tRequiredShipDate == null || oEnv.getDBDate().getYDate().equals(oInv.tRequiredShipDate))){ //case where demandShipDate is null
					YFCException yex = new YFCException("INV10033_55SP1");
					yex.setAttribute("ShipNode", oInv.sShipNode);
					// The error attributes come from oInv.oInventoryOrgItemXref, not from the
					// request's own item fields.
					yex.setAttribute("OrganizationCode",oInv.oInventoryOrgItemXref.sOrganizationCode);
					yex.setAttribute("ItemID",oInv.oInventoryOrgItemXref.sItemId);
					yex.setAttribute("UnitOfMeasure",oInv.oInventoryOrgItemXref.sUOM);
					yex.setAttribute("ProductClass",oInv.oInventoryOrgItemXref.sProductClass);
					throw yex;
				}
			}
		}
	 }
	 
	 protected void makeDemandAdjustments(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, double dChangedQty){
		 // Delegates to the inventory update object for the item's organization; dChangedQty is
		 // negative for cancellations.
		 INVFactory.getInstance().getInventoryUpdate(oEnv, oInv.getInvItemOrg()).adjustDemand(oEnv, oInv, oInv.oNewDemand, dChangedQty);
	 }
	 
	 protected String getDefaultDemandTypeForReserveItemInventory(){
		 return getDefaultDemandTypeForReservation();
	 }
	 
	 protected String getDefaultDemandTypeForReserveItemInventoryForOrderCreate() {
		return "RSRV_ORDER"; 
	 }

	
	 protected boolean isDemandTypePromisedOrAllocated(YFSContext oEnv,String strDemandType){
		// Selects the demand type row by code; either the promised flag or the allocated flag
		// equal to Y makes the result true. The Boolean is unwrapped by reserveItemInventory.
		PLTQueryBuilder queryBuilder = new PLTQueryBuilder(
				(YFCEntityDBHome) YFS_Inventory_Demand_TypeDBHome.getInstance());

		queryBuilder.appendString("DEMAND_TYPE", "=", strDemandType);
		YFS_Inventory_Demand_Type demandType = (YFS_Inventory_Demand_Type) YFS_Inventory_Demand_TypeDBHome.getInstance().selectWithWhere(
				oEnv, queryBuilder);
		return Boolean.valueOf((YFCUtils.equals(demandType.getPromised_Demand(),
		"Y") || (YFCUtils.equals(demandType.getAllocated_Demand(), "Y"))));
	 }
//===========================================================
	private void updateExpirationDateForSameReservationID(
			YFSContext oEnv,
			String sReservationID, String sOwnerKey, YTimestamp oExpirationDate,
			YFS_INVENTORY_MAIN_STRUCT oInv, Map rsrvPublishData) {
		// Finds rows with the same reservation ID, owners among the same sellers, and an
		// expiration earlier than the new date, so synchronization only moves dates forward; a row
		// expiring later than the new date is left as it is.
		PLTQueryBuilder bldr = getInventoryReservationListWC(oEnv,
				sReservationID, sOwnerKey, oExpirationDate);
		List oInvReservationList = YFS_Inventory_ReservationDBHome.getInstance()
				.listWithWhere(oEnv, bldr, Integer.MAX_VALUE);
		Iterator oIter = oInvReservationList.iterator();
		while (oIter.hasNext()) {
			YFS_Inventory_Reservation oAdjustReservation = (YFS_Inventory_Reservation) oIter
					.next();
			// Each row gets the new date and goes back through updateReservation with a zero
			// change and a null oInv. Because it is stored with a key, it is locked and updated
			// directly, and a row holding zero quantity is deleted by that call. The flag around
			// the call keeps it from synchronizing again and is cleared afterwards.
			oAdjustReservation.setExpiration_Date(oExpirationDate);
			oAdjustReservation.setAttribute(
					"CalledForExpDateSynch",
					"Y");
			updateReservation(oEnv, oAdjustReservation, 0.0d,
					false,false,null, rsrvPublishData);
			oAdjustReservation.setAttribute(
					"CalledForExpDateSynch",
					"");
		}

	}

	PLTQueryBuilder getInventoryReservationListWC(YFSContext oEnv,
			String sReservationID, String sOwnerKey, YTimestamp oExpirationDate) {
		PLTQueryBuilder qBldr;
		qBldr = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_ReservationDBHome
				.getInstance());
		// A blank reservation ID matches rows stored with a single blank, the same convention the
		// other where clauses use.
		if (!YFCUtils.isVoid(sReservationID)) {
			qBldr.appendString("RESERVATION_ID", "=", sReservationID);
		} else {
			qBldr.append(" RESERVATION_ID = ' '");
		}
		if (!YFCUtils.isVoid(sOwnerKey)) {
			getQueryForAllSellers(oEnv, qBldr, sOwnerKey);
		} else {
			qBldr.appendAND().appendString("OWNER_KEY", "=", sOwnerKey);
		}
		// Only strictly earlier expirations match, so rows already at the new date are not
		// touched.
		qBldr.appendAND().appendYDate("EXPIRATION_DATE", "<", oExpirationDate);
		return qBldr;
	}

	private YFCElement getEventTemplate(YFSContext oEnv, String sTranID,
			String sEventID) {
		YFCDocument templateDoc = YCPTemplateManager.getInstance()
				.getEventTemplate(oEnv, sTranID, sEventID,
						new HashMap());
		// A missing template is an error rather than a signal to publish everything, so callers
		// never get null.
		if (templateDoc == null) {
			YFCException ex = new YFCException("YFS10379");
			ex.setAttribute("TransactionId", sTranID);
			ex.setAttribute("EventId", sEventID);
			throw ex;
		}
		YFCElement eTemplate = templateDoc.getDocumentElement();
		return eTemplate;
	}

	private YFS_Inventory_Reservation checkExistingReservation(YFSContext oEnv,
			YFS_Inventory_Reservation oCheckReservation, String sEnterpriseKey,
			boolean bIgnoreExpDate, boolean bIgnoreReservationDate,
			boolean bLock, boolean bIgnorePAD, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("checkExistingReservation");
		if (cat.isVerboseEnabled()) {
			cat.verbose("Parameters: " + oCheckReservation);
		}
		try {

			// If the object is the locked copy of the reservation then there is
			// no need to do anything other than return the reservation.
			if (oCheckReservation.isLocked()) {
				cat.debug("Reservation requested is the locked version of the reservation.");
				return oCheckReservation;
			}

			YFS_Inventory_Reservation oInventoryReservation = null;

			// If the reservation is not new and its key is already filled in, use it as the existing reservation
			if (!oCheckReservation.isNewRecord()
					&& (YFCCommon.isVoid(oCheckReservation
							.getInventory_Reservation_Key()) == false))
			{
				// No query runs for a stored row that already has its key, but it is still re-read
				// and locked below.
				oInventoryReservation = oCheckReservation;
			}
			if (oInventoryReservation == null) {
				// Otherwise find a reservation which matches this reservation.
				PLTQueryBuilder bldr = getExistingInventoryReservationListWC(
						oEnv, oCheckReservation, sEnterpriseKey,
						bIgnoreExpDate, bIgnoreReservationDate, bIgnorePAD, oInv);
				List colOutputInventoryReservation = (List) YFS_Inventory_ReservationDBHome
						.getInstance()
						.listWithWhere(oEnv, bldr, Integer.MAX_VALUE);
				if (colOutputInventoryReservation.size() > 0) {
					double dReservationQuantity = 0.0;
					YFS_Inventory_Reservation oReservation = null;
					boolean bFound = false;
					List validColInventoryReservation = new ArrayList();

					Iterator i;
					String sInvOrg = null;
					if (!YFCUtils.isVoid(oCheckReservation.getOwner_Key())) {
						YFS_Organization oOrganization = YCPFactory
								.getInstance().getOrganization(oEnv,
										oCheckReservation.getOwner_Key());
						if (oOrganization != null) {
							sInvOrg = oOrganization
									.getInventory_Organization_Code();
						}
					}

					// The first row in descending ship date order owned by the requested owner
					// wins. Otherwise, among rows whose owner is a seller in the requested owner's
					// inventory organization, the one with the largest quantity wins, the first on
					// ties; rows for sellers A with 3 and B with 7, requested by C, pick B. A
					// blank owner or zero-quantity rows leave nothing chosen.
					for (i = colOutputInventoryReservation.iterator(); i
							.hasNext();) {
						oReservation = (YFS_Inventory_Reservation) i.next();

						if (!YFCUtils.isVoid(oCheckReservation.getOwner_Key())) {
							if (YFCUtils.equals(oCheckReservation.getOwner_Key(),
									oReservation.getOwner_Key())) {
								oInventoryReservation = oReservation;
								bFound = true;
								break;
							}
						}

						YFS_Organization oOrganization = YCPFactory
								.getInstance().getOrganization(oEnv,
										oReservation.getOwner_Key());

						if ((oOrganization != null) && (sInvOrg != null)
								&& (YFCUtils.equals(oOrganization
										.getInventory_Organization_Code(),
										sInvOrg)) && (oOrganization.isSeller())) {
							validColInventoryReservation.add(oReservation);
						}
					}
					if ((bFound == false)
							&& (validColInventoryReservation.size() > 0)) {
						Iterator i1;
						for (i1 = validColInventoryReservation.iterator(); i1
								.hasNext();) {
							oReservation = (YFS_Inventory_Reservation) i1.next();
							if (YFCDoubleUtils.greaterThan(oReservation.getQuantity(),
									dReservationQuantity)) {
								dReservationQuantity = oReservation
										.getQuantity();
								oInventoryReservation = oReservation;
								// Taking another seller's reservation rewrites
								// oInv.sOrganizationCode and the new demand's owner to that
								// seller, so later demand adjustments are made for it.
								if (oInv != null) {
									oInv.sOrganizationCode = oInventoryReservation
											.getOwner_Key();
									if (oInv.oNewDemand != null) {
										oInv.oNewDemand
												.setOwner_Key(oInv.sOrganizationCode);
									}
								}
							}
						}
					}
				}
			}
			// The inventory item is locked before the reservation row. The row is re-read with a
			// waiting select-for-update, replacing the object found above with a fresh locked
			// copy; if the row is gone by then, null is returned.
			if (bLock) {
				if (oInv != null) {
					// lock inventory to make supply adjustments
					INVFactory.getInstance().getAvailabilityManager(oEnv, oInv.getInvItemOrg()).lockInventoryItemForSupplyDemandUpdate(oEnv,oInv, null);
				}

				if (oInventoryReservation != null) {
					cat.debug("Locking Reservation: %s",oInventoryReservation.getInventory_Reservation_Key());
					oInventoryReservation = YFS_Inventory_ReservationDBHome.getInstance().selectWithPKForUpdWait(oEnv,
								oInventoryReservation.getInventory_Reservation_Key());
					if (oInventoryReservation != null) {
						oInventoryReservation.setLocked(true);
						cat.debug("Inventory Reservation Locked: true");
					}
				}
			}
			return oInventoryReservation;
		} finally {
			cat.endTimer("checkExistingReservation");
		}
	}

	PLTQueryBuilder getExistingInventoryReservationListWC(YFSContext oEnv,
			YFS_Inventory_Reservation oCheckReservation, String sEnterpriseKey,
			boolean bIgnoreExpDate, boolean bIgnoreReservationDate,
			boolean bIgnorePAD, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("getExistingInventoryReservationListWC");
		PLTQueryBuilder qBldr = new PLTQueryBuilder(
				(YFCEntityDBHome) YFS_Inventory_ReservationDBHome.getInstance());

		// A request that already carries a reservation key matches by key alone, without any other
		// filter or the ordering.
		if (!YFCCommon.isVoid(oCheckReservation
				.getInventory_Reservation_Key())) {
			return qBldr.appendString("INVENTORY_RESERVATION_KEY", "=",
					oCheckReservation.getInventory_Reservation_Key());
		}

		qBldr.appendString("INVENTORY_ITEM_KEY", "=", oCheckReservation
				.getInventory_Item_Key());

		// Blank values match rows stored with a single blank rather than being left out, so an
		// empty segment matches only unsegmented rows.
		if (!YFCUtils.isVoid(oCheckReservation.getReservation_Id())) {
			qBldr.appendAND().appendString("RESERVATION_ID", "=",
					oCheckReservation.getReservation_Id());
		} else {
			qBldr.append(" AND RESERVATION_ID = ' '");
		}
		if (!YFCUtils.isVoid(oCheckReservation.getSegment())) {
			qBldr.appendAND().appendString("SEGMENT", "=",
					oCheckReservation.getSegment());
		} else {
			qBldr.append(" AND SEGMENT = ' '");
		}

		if (!YFCUtils.isVoid(oCheckReservation.getShipnode_Key())) {
			qBldr.appendAND().appendString("SHIPNODE_KEY", "=",
					oCheckReservation.getShipnode_Key());
		} else {
			qBldr.append(" AND SHIPNODE_KEY = ' '");
		}

		// the owner is only considered when no reservation ID is used
		if (YFCUtils.isVoid(oCheckReservation.getReservation_Id())) {
			if (!YFCUtils.isVoid(oCheckReservation.getOwner_Key())) {
				getQueryForAllSellers(oEnv, qBldr, oCheckReservation
						.getOwner_Key());
			} else {
				qBldr.append(" AND OWNER_KEY = ' '");
			}
		}
		// The demand type is only considered when no order line reference is set
		if (!YFCCommon.isVoid(oInv) && oInv != null) {
			if (YFCUtils.isVoid(oInv.sOLRReference)
					&& YFCUtils.isVoid(oInv.sOrderLineReference)) {
				if (!YFCUtils.isVoid(oCheckReservation.getDemand_Type())) {
					qBldr.appendAND().appendString("DEMAND_TYPE", "=",
							oCheckReservation.getDemand_Type());
				} else {
					qBldr.append(" AND DEMAND_TYPE = ' '");
				}
			}
		}
		if (!YFCUtils.isVoid(oCheckReservation.getInventory_Tag_Key())) {
			qBldr.appendAND().appendString("INVENTORY_TAG_KEY", "=",
					oCheckReservation.getInventory_Tag_Key());
		} else {
			qBldr.append(" AND INVENTORY_TAG_KEY = ' '");
		}
		// Without an enterprise key the rule value stays Y and the ship date must be equal. If the
		// rule holds anything else, rows shipping on or before the date match, unless
		// bIgnoreReservationDate drops the condition; e.g. rule N and a date of the 10th match
		// rows dated the 10th or earlier.
		YDate tShipDate = oCheckReservation.getShip_Date();
		String sRuleValue = "Y";
		if (!YFCCommon.isVoid(sEnterpriseKey)) {
			YFCDataBuf oDataBuf = new YFCDataBuf();
			oDataBuf.append(
					"EnterpriseCode", sEnterpriseKey);
			sRuleValue = YSCRuleCacheManager.getInstance().getRuleValue(
					oEnv, oDataBuf, "ORDER",
					"CONSIDER_RESERVATIONS_WITH_EXACT_DATE");
		}
		if (sRuleValue.equals("Y")) {
			qBldr.appendAND().appendYDate("SHIP_DATE", "=", tShipDate);
		} else if (!bIgnoreReservationDate) {
			qBldr.appendAND().appendYDate("SHIP_DATE", "<=", tShipDate);
		}
		// Every call in this file passes true for bIgnoreExpDate, so expired rows can still be
		// matched.
		if (!bIgnoreExpDate) {
			qBldr.appendAND().appendYDate("EXPIRATION_DATE", ">",
					oEnv.getDBDate().getYDate());
		}
		// The min ship-by date must match exactly, and a missing one matches only rows where it is
		// NULL.
		if (oCheckReservation.getMin_Ship_By_Date() != null) {
			qBldr.appendAND().appendYDate("MIN_SHIP_BY_DATE", "=",
					((oCheckReservation.getMin_Ship_By_Date())));
		} else {
			qBldr.append(" AND MIN_SHIP_BY_DATE IS NULL ");
		}
		// The availability date works the same way unless bIgnorePAD, which
		// getPreviousReservationQty and the kit lookup always set.
		if (!bIgnorePAD) {
			if (oCheckReservation.getProduct_Availability_Date() != null) {
				qBldr.appendAND().appendYDate(
						"PRODUCT_AVAILABILITY_DATE",
						"=",
						oCheckReservation
								.getProduct_Availability_Date());
			} else {
				qBldr.append(" AND PRODUCT_AVAILABILITY_DATE IS NULL ");
			}
		}
		// Descending ship date puts the latest row first, which is the row an owner match in
		// checkExistingReservation takes.
		qBldr.appendOrderBy("SHIP_DATE DESC");
		cat.endTimer("getExistingInventoryReservationListWC");
		return qBldr;

	}

	private void getQueryForAllSellers(YFSContext oEnv, PLTQueryBuilder bldr,
			String sSeller) {
		// Appends an owner filter: OWNER_KEY IN the codes of every seller sharing sSeller's
		// inventory organization, plus sSeller's own organization even if it is not a seller. It
		// falls back to OWNER_KEY equal to sSeller when the organization is unknown or has no
		// inventory organization code.
		com.pelmevel.shared.dbi.YFS_Organization oOrganization = YCPFactory
				.getInstance().getOrganization(oEnv, sSeller);
		if (oOrganization != null) {
			List colOrganization = new ArrayList();

			if (!YFCCommon.isVoid(oOrganization
					.getInventory_Organization_Code())) {
				PLTQueryBuilder qBldr = new PLTQueryBuilder(
						(YFCEntityDBHome) YFS_OrganizationDBHome.getInstance());

				if (YFCCommon.isVoid(oOrganization
						.getInventory_Organization_Code())) {
					qBldr.append(" INVENTORY_ORGANIZATION_CODE = ' ' ");
				} else {
					qBldr.appendString("INVENTORY_ORGANIZATION_CODE", "=",
							oOrganization.getInventory_Organization_Code());
				}

				qBldr.appendAND().append(" IS_SELLER = 'Y'");

				colOrganization = (List) YFS_OrganizationDBHome.getInstance()
						.listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);
				// Adding the requested organization makes the list non-empty here, so the IN
				// clause always contains at least its code.
				if (!colOrganization.contains(oOrganization)) {
					colOrganization.add(oOrganization);
				}
				if (colOrganization.size() > 0) {
					bldr.appendAND();

					createOrganizationListInClause(colOrganization, "OWNER_KEY",
							bldr);
				} else {
					bldr.appendAND().appendString("OWNER_KEY", "=", sSeller);
				}
			} else {
				bldr.appendAND().appendString("OWNER_KEY", "=", sSeller);
			}
		} else {
			bldr.appendAND().appendString("OWNER_KEY", "=", sSeller);
		}
	}

	/**
	 * Appends an "IN" clause on colName to bldr, listing the organization
	 * codes of the organizations in aSet.
	 */
	private void createOrganizationListInClause(List aSet, String colName,
			PLTQueryBuilder bldr) {
		// Uses each organization's own code, in list order, without removing repeats.
		if (aSet.size() > 0) {
			List lOrgCode = new ArrayList();
			String key;
			Iterator iter = aSet.iterator();

			YFS_Organization org = null;
			while (iter.hasNext()) {
				org = (YFS_Organization) iter.next();
				key = org.getOrganization_Code();
				lOrgCode.add(key);
			}

			bldr.appendStringForIN(colName, (String[]) lOrgCode
					.toArray(new String[lOrgCode.size()]));
		}
	}

	private void updatesForOrderCreation(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, double dOrderedQty,
			double dOldReserved, double dNewReserved) {
		cat.beginTimer("updatesForOrderCreation");
		if (cat.isVerboseEnabled()) {
			cat.verbose(": " + oInv);
		}
		try {
			// Runs only when a previous reservation was found. That reservation is reduced by
			// dOldReserved; if this empties it, it is deleted and, with no publish map, the event
			// is raised at once. The consumed amount is then recorded in oInv.mReservationStruct
			// under getReservationMapKey.
			if (oInv.oItemReservation != null) {
				//
				// This will calculate the amount of reservation that will be available and will
				// Ensure that the reservation is updated with the available information and also that
				// therein the reserved information is distributed properly
				//
				updateReservation(oEnv, oInv.oItemReservation, -1* dOldReserved,
						oInv.bIgnoreReservationDate, true, oInv, null);

				String sKey = "";
				// The key comes from the stored row's reservation ID, ship date, tag key and min
				// ship-by date, not from the request.
				sKey = getReservationMapKey(oEnv,
						oInv.oItemReservation.getReservation_Id(), oInv.oItemReservation.getShip_Date(), oInv.oItemReservation.getInventory_Tag_Key(), oInv.oItemReservation.getMin_Ship_By_Date());
				//
				// This will ensure that the reservation information that is being used
				// to update the appropriate demands is populated properly
				//
				if (oInv.mReservationStruct != null) {
					// Quantities accumulate per key: consuming 3 and then 2 from the same
					// reservation leaves one entry holding 5. The map is created on first use.
					if (oInv.mReservationStruct
							.containsKey(sKey) == true) {
						INVReservationStruct oStruct = (INVReservationStruct)oInv.mReservationStruct.get(sKey);
						oStruct.dQuantity += dOldReserved;
					} else {
						INVReservationStruct oNewStruct = new INVReservationStruct();
						populateReservationStruct(oEnv, oInv, oNewStruct);
						oNewStruct.dQuantity = dOldReserved;
						oInv.mReservationStruct.put(sKey, oNewStruct);
					}
				} else {
					Map oNewMap = new HashMap();
					oInv.mReservationStruct = oNewMap;
					INVReservationStruct oNewStruct = new INVReservationStruct();
					populateReservationStruct(oEnv, oInv, oNewStruct);
					oNewStruct.dQuantity = dOldReserved;
					oInv.mReservationStruct.put(sKey, oNewStruct);
				}
				// The new demand takes oInv's demand type, which for kit components is the
				// parent's type.
				oInv.oNewDemand.setDemand_Type(oInv.sDemandType);
			}
		} finally {
			cat.endTimer("updatesForOrderCreation");
		}
	}
	
	protected void populateReservationStruct(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, INVReservationStruct oNewStruct) {
		// Needs oInv.oItemReservation set. Item key, ship and min ship-by dates, owner, demand
		// type, tag key, expiration and availability date come from the stored row; item ID,
		// product class, reservation ID, segment, ship node, tag number and UOM come from oInv.
		// The ship date is widened to a timestamp, and oInv is kept as a back reference.
		YFS_Inventory_Reservation oItemReservation = oInv.oItemReservation;
		oNewStruct.sInventoryItemKey = oItemReservation.getInventory_Item_Key();
		oNewStruct.sItemId = oInv.sItemId;
		oNewStruct.sProductClass = oInv.sProductClass;
		oNewStruct.sReservationId = oInv.sReservationId;
		oNewStruct.sSegment = oInv.sSegment;
		oNewStruct.sSegmentType = oInv.sSegmentType;
		oNewStruct.sShipNodekey = oInv.sShipNode;
		oNewStruct.sTagNumber = oInv.sTagNumber;
		oNewStruct.sUOM = oInv.sUOM;
		oNewStruct.shipDate = oItemReservation.getShip_Date().getYTimestamp();
		oNewStruct.tMinShipByDate = oItemReservation.getMin_Ship_By_Date();
		oNewStruct.sOwnerKey = oItemReservation.getOwner_Key();
		oNewStruct.sDemandType = oItemReservation.getDemand_Type();
		oNewStruct.sInventoryTagKey = oItemReservation.getInventory_Tag_Key();
        oNewStruct.reserveExpirationDate = oItemReservation.getExpiration_Date();
		oNewStruct.tProdAvailDate = oItemReservation.getProduct_Availability_Date();
		oNewStruct.oInv = oInv;
	}

	private void updatesForKitOrderCreation(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oParentInv, double dOrderedQty,
			double dOldReserved, double dNewReserved) {
		cat.beginTimer("updatesForKitOrderCreation");
		if (cat.isVerboseEnabled()) {
			cat.verbose(": " + oParentInv);
		}
		try {
			double dMultiplyFactor=0;
			// Runs once per component, and each child takes the parent's demand type before its
			// own reservation is reduced.
			for (int i = 0; i < oParentInv.colChildInv.size(); i++) {
				YFS_INVENTORY_MAIN_STRUCT oChildInv = (YFS_INVENTORY_MAIN_STRUCT)oParentInv.colChildInv.get(i);
				dMultiplyFactor = oChildInv.oKitLine.getKit_Qty();
				oChildInv.sDemandType = oParentInv.sDemandType;

				// Parent quantities are scaled to component units by the kit quantity; for
				// example, ordering 4 kits with a kit quantity of 3 passes 12 as the ordered
				// quantity. The old reserved value is the kit count used from previous
				// reservations, shared by all components.
				updatesForOrderCreation(oEnv, oChildInv,
						dOrderedQty * dMultiplyFactor, dOldReserved
								* dMultiplyFactor, dNewReserved
								* dMultiplyFactor);
			}
		} finally {
			cat.endTimer("updatesForKitOrderCreation");
		}
	}

	protected String getReservationMapKey(YFSContext oEnv, String sReservationId,
			YDate shipDate, String sInventoryTagKey, YDate tMinShipByDate) {
		// Each of the four parts is followed by a bar and blank parts stay empty, so reservation
		// R1 with a ship date and nothing else gives R1|date|||, and all-blank input gives ||||.
		String sKey = "";
		if (YFCCommon.isVoid(sReservationId)) {
			sKey += "|";
		} else {
			sKey += sReservationId + "|";
		}
		if (YFCCommon.isVoid(shipDate)) {
			sKey += "|";
		} else {
			sKey += (shipDate).getString() + "|";
		}
		if (YFCCommon.isVoid(sInventoryTagKey)) {
			sKey += "|";
		} else {
			sKey += sInventoryTagKey + "|";
		}
		if (YFCCommon.isVoid(tMinShipByDate)) {
			sKey += "|";
		} else {
			sKey += tMinShipByDate.getString() + "|";
		}
		return sKey;
	}

	protected double getPreviousReservationQty(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("getPreviousReservationQty");
		if (cat.isVerboseEnabled()) {
			cat.verbose("Parameters: " + oInv);
		}
		try {
			// Returns 0 when there is no resolved item, in demand-update-only mode, or when
			// nothing matches. An existing oInv.oItemReservation is reused as the lookup object,
			// so a locked one comes straight back.
			if(oInv.oInventoryItem == null)
		           return 0;
			if (isDemandUpdateOnlyMode(oInv)) // Demand Update Only Mode
			{
				return 0;
			}
			YFS_Inventory_Reservation oTempReservation = oInv.oItemReservation;
			if (oTempReservation == null) {
				oTempReservation = constructReservationFromInput(oEnv, oInv);
			}
			String sEnterpriseKey = "";

			if (!YFCObject.isVoid(oInv.orderLineKey)) {
				sEnterpriseKey = oInv.orderEnterpriseKey;
			}
			// Expiration and availability date are ignored and the match is locked; the result
			// replaces oInv.oItemReservation, even when it is null.
			oInv.oItemReservation = checkExistingReservation(oEnv, oTempReservation,
					sEnterpriseKey, true, oInv.bIgnoreReservationDate,
					true, true, oInv);
			if (oInv.oItemReservation == null) {
				return 0;
			} else {
				return oInv.oItemReservation.getQuantity();
			}
		} finally {
			cat.endTimer("getPreviousReservationQty");
		}
	}

	/**
	 * Builds the availability table for oInv and raises a current inventory alert if the item's
	 * monitoring rule calls for one; oInv.oNewDemand is saved and restored around this so the
	 * caller keeps its demand.
	 */
	@Deprecated
	private void monitorInventory(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFSAvailabilityManager availMgr) {
		// Save demand copy
		YFS_Inventory_Demand oTempDemand = oInv.oNewDemand;
		// Compute ATP
		availMgr.buildATPTable(oEnv, oInv);
		YFS_Inventory_Monitor_Rules oInvMonitorRule = YFSAvailabilityMonitor
				.getMonitoringRule(oEnv, oInv.oItem);
		YFSAvailabilityMonitor
				.raiseCurrentInvAlertIfRequired(oEnv, oInv.oInventoryItem,
						oInvMonitorRule, oInv);
		oInv.oNewDemand = oTempDemand;
	}

	private double getKitPreviousReservationQty(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oParentInv, YFSAvailabilityManager availMgr) {
		cat.beginTimer("getKitPreviousReservationQty");
		if (cat.isVerboseEnabled()) {
			cat.verbose(": " + oParentInv);
		}
		try {
			// Integer.MAX_VALUE is the starting point for the minimum; with no components it is
			// returned unchanged and the caller caps it at the required kit count.
			double dMaxKitQty = Integer.MAX_VALUE;
			double dKitQtyFromThis = 0;
			for (int i = 0; i < oParentInv.colChildInv.size(); i++) {
				YFS_INVENTORY_MAIN_STRUCT oChildInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv
						.get(i);
				dKitQtyFromThis = 0;
				boolean isInventoryTracked = true;
				if (oChildInv.oInventoryItem != null) {

					YFS_Inventory_Reservation oTempReservation = constructReservationFromInput(
							oEnv, oChildInv);
					oChildInv.oItemReservation = checkExistingReservation(oEnv,
							oTempReservation, oParentInv.orderEnterpriseKey,
							true, oParentInv.bIgnoreReservationDate, true, true,
							oChildInv);
					if (oChildInv.oItemReservation != null) {
						// Whole kits covered by this component's reservation, truncated: 10
						// reserved with a kit quantity of 3 gives 3. Over components covering 3
						// and 4 kits the result is 3.
						dKitQtyFromThis = (int) (oChildInv.oItemReservation
								.getQuantity() / oChildInv.oKitLine.getKit_Qty());
					}
					// A component covering no kits pulls the result to 0 only when its inventory
					// is tracked; an untracked one is left out of the minimum. A component with no
					// resolved item counts as tracked with 0 kits.
					if (YFCDoubleUtils.equals(dKitQtyFromThis, 0)) {
						isInventoryTracked = availMgr.inventoryIsTracked(oEnv,
								oChildInv.sItemId, oChildInv.sInventoryItemKey, oChildInv.sOrganizationCode, oChildInv.sShipNode, oChildInv.sDemandType, oChildInv);
					}
					// Each component's kit count is capped at the required kits and stored as its
					// dQtyReserved.
					if (YFCDoubleUtils.greaterThan(dKitQtyFromThis, oParentInv.dRequiredQty)) {
						dKitQtyFromThis = oParentInv.dRequiredQty;
					}
					updateReservedQuantity(oChildInv, dKitQtyFromThis);
				}
				if (YFCDoubleUtils.lessThan(dKitQtyFromThis, dMaxKitQty)
						&& isInventoryTracked) {
					dMaxKitQty = dKitQtyFromThis;
				}
			}
			return dMaxKitQty;
		} finally {
			cat.endTimer("getKitPreviousReservationQty");
		}
	}

	PLTQueryBuilder getInventoryReservationListForStructWC(
			YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		// Filters only on fields set in oInv, widens the owner to its inventory organization's
		// sellers or matches a blank owner, and keeps only rows with positive quantity.
		PLTQueryBuilder qBldr = new PLTQueryBuilder(
				(YFCEntityDBHome) YFS_Inventory_ReservationDBHome.getInstance());
		qBldr.appendString("INVENTORY_ITEM_KEY", "=", oInv.sInventoryItemKey);
		if (!YFCUtils.isVoid(oInv.sReservationId)) {
			qBldr.appendAND().appendString("RESERVATION_ID", "=",
					oInv.sReservationId);
		}
		if (!YFCUtils.isVoid(oInv.sShipNode)) {
			qBldr.appendAND().appendString("SHIPNODE_KEY", "=", oInv.sShipNode);
		}
		if (!YFCUtils.isVoid(oInv.sDemandType)) {
			qBldr.appendAND().appendString("DEMAND_TYPE", "=", oInv.sDemandType);
		}
		if (!YFCUtils.isVoid(oInv.sSegment)) {
			qBldr.appendAND().appendString("SEGMENT", "=", oInv.sSegment);
		}
		if (!YFCUtils.isVoid(oInv.sOrganizationCode)) {
			getQueryForAllSellers(oEnv, qBldr, oInv.sOrganizationCode);
		} else {
			qBldr.append(" AND OWNER_KEY = ' '");
		}
		if (oInv.tRequiredShipDate != null) {
			qBldr.appendAND().appendYDate("SHIP_DATE", "=",
					oInv.tRequiredShipDate);
		}
		if (oInv.tMinShipByDate != null) {
			qBldr.appendAND().appendYDate("MIN_SHIP_BY_DATE", "=", oInv.tMinShipByDate);
		}
		qBldr.append(" AND QUANTITY > 0 ");
		return qBldr;
	}

}
