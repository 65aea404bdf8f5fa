/*
 * Applies a quantity change to an inventory reservation row, reports the change, and builds the
 * queries that read an item's reservations and purchase-order supply. updateReservation finds the
 * target row by key or through checkExistingReservation, re-reads it by key and then updates,
 * deletes or inserts it. Each written row goes to putRsrvDataToMapOrRaiseEvent, which either
 * merges the change into a caller-supplied map or raises the reservation event at once. When an
 * expiration date changes and a system rule allows it, updateExpirationDateForSameReservationID
 * calls updateReservation again with a zero change for each sibling row. getReservation and
 * readPOs fill the caller's list or the shared YFS_INVENTORY_MAIN_STRUCT from queries built here.
 */
package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ReservationDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state; every method works only on its arguments, the database and the shared
 * log category.
 */
public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager,
		YFSDatabaseTypes, YFSConsts, YFSAPILiterals,
		YFSErrors, YFSTransactionEvents, YFSRulesDefn {
	/**
	 * Shared logger whose timers are started in several methods and always stopped in finally
	 * blocks, so an exception still closes the timer.
	 */
	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSAvailabilityManagerImpl.class);

		/**
		 * dChangeQty is a signed delta added to the stored quantity. Example: stored 5 and delta
		 * -7 gives -2, which is clamped to 0, so the row is deleted and the change is still
		 * published with -7. If no row matches, only a positive delta inserts one. A null
		 * rsrvPublishData makes every change raise its event at once; otherwise changes collect in
		 * that map.
		 */
		public void updateReservation(YFSContext oEnv,
				YFS_Inventory_Reservation oAdjustReservation,
				double dChangeQty, boolean bIgnoreReservationDate,
				boolean bIgnorePAD, YFS_INVENTORY_MAIN_STRUCT oInv,
				Map rsrvPublishData) {
			cat.beginTimer("updateReservation");
			try {       // boolean flag to indicate whether expdate needs to be synched across all
				        // reservations with the same reservation id.
				YFS_Inventory_Reservation oUpdateReservation = null;
				boolean bChanceToSynchExpDate = false;
				String sKey="";
				// A keyless adjustment is matched to an existing row by its other attributes; a
				// keyed one is used directly, and no attribute lookup is done.
				if (YFCUtils.isVoid(oAdjustReservation
						.getInventory_Reservation_Key())){
				YFS_Inventory_Reservation oTempReservation = checkExistingReservation(
					oEnv, oAdjustReservation, "", true, bIgnoreReservationDate, false, bIgnorePAD,
					oInv);
				if(oTempReservation != null)
					sKey = oTempReservation.getInventory_Reservation_Key();
				}
				else{
					sKey = oAdjustReservation.getInventory_Reservation_Key();
				}
				// The row is re-read by primary key, so the delta is added to the stored quantity
				// rather than to the caller's copy of it.
				if (!YFCUtils.isVoid(sKey))
					
					oUpdateReservation = YFS_Inventory_ReservationDBHome
						.getInstance().selectWithPKForUpdWait(oEnv, sKey);
				if (oUpdateReservation != null) {
					oUpdateReservation.setQuantity(oUpdateReservation
							.getQuantity()
							+ dChangeQty);
					// Check whether the exp date is different
					if(!oUpdateReservation.getExpiration_Date().equals(oAdjustReservation.getExpiration_Date()))
						bChanceToSynchExpDate = true;
					// The stored expiration date is always overwritten by the adjustment's date,
					// so the flag set just above is the only record of whether it actually
					// changed.
					oUpdateReservation.setExpiration_Date(oAdjustReservation
							.getExpiration_Date());
					if (YFCDoubleUtils.lessThan(oUpdateReservation.getQuantity(), 0))
						// A negative reserved quantity is clamped to zero.
						oUpdateReservation.setQuantity(0);

					// A row brought to zero is removed but still reported, so listeners see the
					// reservation disappear along with the size of the change.
					if (YFCDoubleUtils.equals(oUpdateReservation.getQuantity(), 0.0)) {
						oUpdateReservation.delete();
						putRsrvDataToMapOrRaiseEvent(oEnv,oInv,oUpdateReservation,dChangeQty,rsrvPublishData);
					}
					else {
						// A null availability date on the adjustment leaves the stored date alone.
						// With bIgnorePAD and a stored date, the date only moves later: stored day
						// 10 and adjustment day 12 becomes day 12, but adjustment day 8 keeps day
						// 10.
						if (oAdjustReservation.getProduct_Availability_Date() != null) {
							if (bIgnorePAD && oUpdateReservation.getProduct_Availability_Date() != null) {
								if (oAdjustReservation
										.getProduct_Availability_Date().after(
												oUpdateReservation
														.getProduct_Availability_Date())) {
									oUpdateReservation
											.setProduct_Availability_Date(oAdjustReservation
													.getProduct_Availability_Date());
								}
							} else {
								oUpdateReservation
										.setProduct_Availability_Date(oAdjustReservation
												.getProduct_Availability_Date());
							}
						}
						oUpdateReservation.update();
						putRsrvDataToMapOrRaiseEvent(oEnv,oInv,oUpdateReservation,dChangeQty,rsrvPublishData);
					}
				} else {
					// When no row exists, a zero or negative delta does nothing and publishes
					// nothing.
					if (YFCDoubleUtils.greaterThan(dChangeQty, 0)) {
						YFS_Inventory_Reservation oInsertReservation = YFS_Inventory_Reservation
								.newInstance(oEnv);
						// The copy brings over the adjustment's attributes, and the quantity is
						// then replaced so the new row holds exactly the delta.
						oInsertReservation.copyFrom(oAdjustReservation);
						oInsertReservation.setQuantity(dChangeQty);
						oInsertReservation
								.setProduct_Availability_Date(oAdjustReservation
										.getProduct_Availability_Date());
						oInsertReservation.insert();
						putRsrvDataToMapOrRaiseEvent(oEnv,oInv,oInsertReservation,dChangeQty,rsrvPublishData);
						// A newly inserted row always counts as a changed expiration date, so its
						// siblings with the same reservation id are checked too.
						bChanceToSynchExpDate = true;
					}
				}
				// Change the exp date of other reservations with the same reservation id
				if(bChanceToSynchExpDate && !YFCCommon.equals(oAdjustReservation.getAttribute("CalledForExpDateSynch"), "Y")){
					YFCDataBuf ruleBuf = new YFCDataBuf();
					ruleBuf.append("EnterpriseCode",
							YCPFactory.getInstance().getOrganization(oEnv,
									oAdjustReservation.getOwner_Key())
									.getInventory_Organization_Code());
					String sSynchExpirationDateForResID = YFSRuleManager
							.getSystemRules(oEnv, ruleBuf, "INVENTORY", "SYNCH_EXPIRATION_DATE_FOR_RESERVATION_ID");
					if (YFCCommon.equals(sSynchExpirationDateForResID, "Y"))
						updateExpirationDateForSameReservationID(oEnv,oAdjustReservation.getReservation_Id(),oAdjustReservation.getOwner_Key(),oAdjustReservation.getExpiration_Date(),oInv,rsrvPublishData);
				}
			} finally {
				cat.endTimer("updateReservation");
			}
		}

		/**
		 * Does nothing unless the RESERVATION_CHANGE event of INVENTORY_CHANGE needs raising. Item
		 * identity comes from the inventory item row when oInv is null, from oInv's inventory item
		 * when present, and otherwise from oInv's plain fields. The map key joins item, UOM,
		 * product class and organization: item "A", UOM "EA", empty class and organization "O"
		 * give "A::EA::::O".
		 */
		public void putRsrvDataToMapOrRaiseEvent(YFSContext oEnv,
				YFS_INVENTORY_MAIN_STRUCT oInv,
				YFS_Inventory_Reservation oRsrv, double dChangeQty, Map rsrvPublishData) {
			String sKey ="";
			String sOrgCode = "";
			String sItemID ="";
			String sUOM ="";
			String sPC = "";
			YFCElement eventTemplate = null;

			YFSEventManager oEventManager = new YFSEventManager();
			if(oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_CHANGE", "RESERVATION_CHANGE")){
				// A missing template throws here, so the reservation write that led to this call
				// fails with it.
				eventTemplate = getEventTemplate(oEnv, "INVENTORY_CHANGE", "RESERVATION_CHANGE");
				if (oInv == null) {
					YFS_Inventory_Item oInvItem = YFS_Inventory_ItemDBHome.getInstance().selectWithPK(oEnv, oRsrv.getInventory_Item_Key());
					if(!YFCCommon.isVoid(oInvItem)){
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

				sKey= sItemID+"::"+sUOM+"::"+sPC+"::"+sOrgCode;
				String sItems = "Items";
				YFCDocument docPublishData = YFCDocument.createDocument(sItems);
				YFCElement eItemsElem = docPublishData.getDocumentElement();
				String sItem = "Item";
				YFCElement eItemElem = eItemsElem.createChild(sItem);
				boolean includeAll = false;
				YFCElement eTemplateItemElem = null;
				YFCElement eTemplateRsrvChangesElem = null;
				YFCElement eTemplateRsrvElem = null;
				YFCElement eReservationElem = null;

				// With no template, or a template Item element that is missing or has no
				// attributes, all four Item attributes are written; otherwise only those the
				// template Item names.
				if(eventTemplate==null){
					includeAll = true;
				} else {
					eTemplateItemElem = eventTemplate.getChildElement("Item");
					if(eTemplateItemElem != null) {
						eTemplateRsrvChangesElem = eTemplateItemElem.getChildElement("ReservationChanges");
						if(eTemplateRsrvChangesElem != null) {
							eTemplateRsrvElem = eTemplateRsrvChangesElem.getChildElement("Reservation");
						}
					}
				}
				Map amap = (eTemplateItemElem == null) ? null : eTemplateItemElem.getAttributes();
				if(amap == null || amap.size() == 0)
					includeAll = true;
				if(includeAll || eTemplateItemElem.hasAttribute("OrganizationCode"))
					eItemElem.setAttribute("OrganizationCode", sOrgCode);
				if(includeAll || eTemplateItemElem.hasAttribute("ItemID"))
					eItemElem.setAttribute("ItemID", sItemID);
				if(includeAll || eTemplateItemElem.hasAttribute("UnitOfMeasure"))
					eItemElem.setAttribute("UnitOfMeasure", sUOM);
				if(includeAll || eTemplateItemElem.hasAttribute("ProductClass"))
					eItemElem.setAttribute("ProductClass", sPC);

				eItemsElem.appendChild(eItemElem);
				String sAvailSummChanges = "ReservationChanges";
				YFCElement eChangesElem = eItemElem.createChild(sAvailSummChanges);

				// A Reservation element is built only when the template has
				// Item/ReservationChanges/Reservation; without it the published Item carries an
				// empty ReservationChanges element.
				if(!YFCCommon.isVoid(eTemplateRsrvElem)) {
					// The row is rendered into a new document through the template and then
					// imported into the changes element.
					eReservationElem = oRsrv.getXML(YFCDocument.createDocument(), eTemplateRsrvElem, "Reservation");
					if(includeAll || eTemplateRsrvElem.hasAttribute("ChangeInQuantity"))
						eReservationElem.setAttribute("ChangeInQuantity", dChangeQty);
					// Demand fields are added only when oInv is given; sibling synch calls pass
					// null, so their entries lack them. A missing ship date falls back to today's
					// database date, and a missing cancel date falls back to the high date.
					if(oInv!=null){
						if(includeAll || eTemplateRsrvElem.hasAttribute("DemandShipDate"))
							if(oInv.tRequiredShipDate == null)
								eReservationElem.setAttribute("DemandShipDate", oEnv.getDBDate().getYDate());
							else
								eReservationElem.setAttribute("DemandShipDate", oInv.tRequiredShipDate);
						if(includeAll || eTemplateRsrvElem.hasAttribute("DemandCancelDate"))
							if(oInv.tRequiredCancelDate == null)
								eReservationElem.setAttribute("DemandCancelDate", YDate.getHighDate());
							else
								eReservationElem.setAttribute("DemandCancelDate", oInv.tRequiredCancelDate);
						if(includeAll || eTemplateRsrvElem.hasAttribute("SegmentType"))
							eReservationElem.setAttribute("SegmentType", oInv.sSegmentType);
						if(includeAll || eTemplateRsrvElem.hasAttribute("DemandReference"))
							eReservationElem.setAttribute("DemandReference", "");
					}
				}
				if(eReservationElem != null)
					eChangesElem.importNode(eReservationElem);
				// The first change for a key stores the new Item element. Later changes import
				// their Reservation into the stored Item's first child, its ReservationChanges,
				// and the new Item is dropped. Publishing the collected map is then left to the
				// caller; without a map the event is raised now, keyed by EnterpriseCode.
				if(rsrvPublishData != null) {
					if(rsrvPublishData.containsKey(sKey)) {
						eItemElem = (YFCElement)rsrvPublishData.get(sKey);
						eChangesElem = eItemElem.getFirstChildElement();
						if(eChangesElem != null && eReservationElem != null)
							eChangesElem.importNode(eReservationElem);
					}
					rsrvPublishData.put(sKey, eItemElem);
				} else {
					Map mapKeyData = new HashMap();
					mapKeyData.put("EnterpriseCode", sOrgCode);
					oEventManager.raiseEvent(oEnv, mapKeyData, docPublishData, "INVENTORY_CHANGE", "RESERVATION_CHANGE", null);
				}
			}
		}


	/**
	 * Reads the event template with an empty parameter map and returns its root element; a missing
	 * template raises YFS10379 with the transaction and event ids.
	 */
	private YFCElement getEventTemplate(YFSContext oEnv, String sTranID,
			String sEventID) {
		YFCDocument templateDoc = YCPTemplateManager.getInstance()
				.getEventTemplate(oEnv, sTranID, sEventID, new HashMap());
		if (templateDoc == null) {
			YFCException ex = new YFCException("YFS10379");
			ex.setAttribute("TransactionId", sTranID);
			ex.setAttribute("EventId", sEventID);
			throw ex;
		}

		YFCElement eTemplate = templateDoc.getDocumentElement();
		return eTemplate;
	}

	/*
	 * Called to synch the exp date across all reservation
	 * with the same reservation id
	 */
	private void updateExpirationDateForSameReservationID(YFSContext oEnv,
			String sReservationID, String sOwnerKey,
			YTimestamp oExpirationDate, YFS_INVENTORY_MAIN_STRUCT oInv,
			Map rsrvPublishData) {

		// Find the reservations with the same Reservation ID and owner that expire earlier. Set the exp date as sent
		PLTQueryBuilder bldr =  getInventoryReservationListWC(oEnv, sReservationID, sOwnerKey, oExpirationDate);
		// Integer.MAX_VALUE lets every matching sibling be read without a row cap.
		List oInvReservationList = YFS_Inventory_ReservationDBHome.getInstance()
				.listWithWhere(oEnv, bldr, Integer.MAX_VALUE);

		Iterator oIter = oInvReservationList.iterator();
		YFS_Inventory_Reservation oAdjustReservation;
		while (oIter.hasNext()) {
			oAdjustReservation = (YFS_Inventory_Reservation) oIter.next();
			// Each sibling gets the new date and a zero delta, so only its date changes. The
			// marker is set before the call to block another synch and cleared afterwards.
			oAdjustReservation.setExpiration_Date(oExpirationDate);
			oAdjustReservation.setAttribute("CalledForExpDateSynch", "Y");
			updateReservation(oEnv, oAdjustReservation,0,false,false,null, rsrvPublishData);
			oAdjustReservation.setAttribute("CalledForExpDateSynch", "");
		}
	}

	/**
	 * A void reservation id or owner key becomes a blank comparison, and a non-void owner key is
	 * handed to getQueryForAllSellers. The strict "<" on EXPIRATION_DATE means dates only move
	 * later: with a new date of day 20, a sibling on day 15 is updated but one on day 25 is left
	 * alone.
	 */
	PLTQueryBuilder getInventoryReservationListWC(YFSContext oEnv,
			String sReservationID, String sOwnerKey, YTimestamp oExpirationDate) {

		PLTQueryBuilder qBldr = new PLTQueryBuilder(
				YFS_Inventory_ReservationDBHome.getInstance());
		if(!YFCUtils.isVoid(sReservationID))
			qBldr.appendString("RESERVATION_ID", "=", sReservationID);
		else
			qBldr.append(" RESERVATION_ID = ' '");
		if(!YFCUtils.isVoid(sOwnerKey))
			getQueryForAllSellers(oEnv, qBldr, sOwnerKey);
		else
			qBldr
					.appendAND()
					.appendString("OWNER_KEY", "=", sOwnerKey);
		qBldr.appendAND().appendYDate("EXPIRATION_DATE", "<", oExpirationDate);
		return qBldr;
	}

	/**
	 * Copies the arguments into a new struct; fields with no matching parameter, such as the
	 * inventory item key, keep their defaults.
	 */
	@Override
	public YFS_INVENTORY_MAIN_STRUCT getInvMainStruct(YFSContext oEnv,
			String sItemId, String sUOM, String sProductClass, String sSegment,
			String sSegmentType, String sShipNode, YDate tRequiredShipDate,
			String sItemOrganizationCode,
			YFS_Organization oItemOrganization, String sOrganizationCode,
			YFS_Organization oOrganization) {
		YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
		oInv.sItemId = sItemId;
		oInv.sProductClass = sProductClass;
		oInv.sUOM = sUOM;
		oInv.sSegment = sSegment;
		oInv.sSegmentType = sSegmentType;
		oInv.sShipNode = sShipNode;
		oInv.tRequiredShipDate = tRequiredShipDate;
		oInv.sItemOrganizationCode = sItemOrganizationCode;
		oInv.sOrganizationCode = sOrganizationCode;
		oInv.oOrganization = oOrganization;
		oInv.oItemOrganization = oItemOrganization;
		return oInv;
	}

	// *****************************************************************************************************************
	// Read in list of POs for the item
	// *****************************************************************************************************************
	private static void readPOs(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("readPOs");
		if (YFCLogManager.verboseEnabled)
			cat.verbose(oInv.sItemId + " : " + oInv.sProductClass + " : "
					+ oInv.sUOM + " : " + oInv.sShipNode);

		try {
			String sFunctionName = "getATPForItem";
			PLTQueryBuilder qBldr = new PLTQueryBuilder();

			// Truncating today to its start lets SHIP_BY_DATE >= today keep supply whose ship-by
			// date is later today.
			YDate tToday = oEnv.getDBDate().getYDate();
			tToday.setBeginOfDay();

			// oInv.sInventoryItemKey must already be set; every other filter is optional and
			// skipped when void.
			qBldr.appendString("INVENTORY_ITEM_KEY", "=",
					oInv.sInventoryItemKey);

			if (!YFCUtils.isVoid(oInv.sShipNode))
				qBldr.appendAND().appendString("SHIPNODE_KEY", "=", oInv.sShipNode);

			if (!YFCCommon.isVoid(oInv.tFromETADate))
				qBldr.appendAND().appendYDate("ETA", ">=", oInv.tFromETADate);

			if (!YFCCommon.isVoid(oInv.tToETADate))
				qBldr.appendAND().appendYDate("ETA", "<=", oInv.tToETADate);

			// Supply rows with the low date as ETA are excluded whatever ETA range was given.
			qBldr.appendAND().appendYDate("ETA", "<>", YFCDate.LOW_DATE);
			qBldr.appendAND().appendYDate("SHIP_BY_DATE", ">=", tToday);

			// The plain clause selects detail supply, and a copy with GROUP BY selects summarized
			// supply. Both go with the ordering and the positive-quantity condition to
			// readSupplyListUnionSummarizedSupplyAddnl, whose result replaces oInv.colSupply.
			PLTQueryBuilder sSupplyWhereClause = qBldr;
			PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(
					qBldr)
					.appendGroupBy("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, "
							+ "SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, "
							+ "SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");

			String sOrderByClause = "ORDER BY SHIPNODE_KEY, ETA,SHIP_BY_DATE";
			String sQtyConditionInSupplyWhereClause = "QUANTITY > 0";

			oInv.colSupply = readSupplyListUnionSummarizedSupplyAddnl(oEnv,
					oInv, sSupplyWhereClause, sSupplyAddnlWhereClause,
					sOrderByClause, sQtyConditionInSupplyWhereClause);

		} finally {
			cat.endTimer("readPOs");
		}
	}

	// *****************************************************************************************************************
	// Read in list of Reservations for the item
	// *****************************************************************************************************************
	public void getReservation(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,List InvReservationList) {
		cat.beginTimer("getReservation");
		if (YFCLogManager.verboseEnabled)
			cat.verbose(oInv.sItemId + " : " + oInv.sProductClass + " : " + oInv.sUOM + " : " + oInv.sSegment);
		try {

			// Item details are resolved first; rows are read only when that leaves
			// oInv.oInventoryItem set, and otherwise the list stays as it was.
			setItemDetails(oEnv, oInv);

			if (oInv.oInventoryItem != null) {
				PLTQueryBuilder bldr = getInventoryReservationListForStructWC(oEnv, oInv);
				List	colInvReservation = new ArrayList();
				colInvReservation =YFS_Inventory_ReservationDBHome.getInstance().listWithWhere(oEnv, bldr, Integer.MAX_VALUE);
				// Matches are appended without clearing, so the caller's list can gather
				// reservations from several calls.
				for (int i = 0; i < colInvReservation.size(); i++) {
					YFS_Inventory_Reservation oReservation = (YFS_Inventory_Reservation) colInvReservation.get(i);
					InvReservationList.add(oReservation);
				}
			}
		} finally {
			cat.endTimer("getReservation");
		}

	}

	/**
	 * Each optional filter is added only when its field is non-void. A void organization code
	 * matches blank owner keys, the two dates must match exactly, and rows with zero quantity are
	 * always excluded.
	 */
	PLTQueryBuilder getInventoryReservationListForStructWC(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {

		PLTQueryBuilder qBldr = new PLTQueryBuilder(
				YFS_Inventory_ReservationDBHome.getInstance());

		qBldr.appendString("INVENTORY_ITEM_KEY", "=",oInv.sInventoryItemKey);
		if(!YFCUtils.isVoid(oInv.sReservationId))
			qBldr.appendAND().appendString("RESERVATION_ID", "=", oInv.sReservationId);

		if(!YFCUtils.isVoid(oInv.sShipNode))
			qBldr.appendAND().appendString("SHIPNODE_KEY", "=", oInv.sShipNode);

		if(!YFCUtils.isVoid(oInv.sDemandType))
			qBldr.appendAND().appendString("DEMAND_TYPE", "=", oInv.sDemandType);

		if(!YFCUtils.isVoid(oInv.sSegment))
			qBldr.appendAND().appendString("SEGMENT", "=", oInv.sSegment);

		if(!YFCUtils.isVoid(oInv.sOrganizationCode))
			getQueryForAllSellers(oEnv, qBldr, oInv.sOrganizationCode);
		else
			qBldr
					.append(" AND OWNER_KEY = ' '");

		if(oInv.tRequiredShipDate != null)
			qBldr.appendAND().appendYDate("SHIP_DATE", "=", oInv.tRequiredShipDate);

		if(oInv.tMinShipByDate != null)
			qBldr.appendAND().appendYDate("MIN_SHIP_BY_DATE", "=", oInv.tMinShipByDate);

		qBldr.append(" AND QUANTITY > 0 ");

		return qBldr;
	}




}
