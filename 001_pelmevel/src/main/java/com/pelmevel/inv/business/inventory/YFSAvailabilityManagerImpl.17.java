/*
 * Reserves and cancels inventory for an item at a ship node, keeping reservation rows and demand
 * totals in step. Every public entry point reads and rewrites one shared
 * YFS_INVENTORY_MAIN_STRUCT, so later steps depend on fields that earlier steps filled in or
 * defaulted, such as oNewDemand, sDemandType, sOrganizationCode and reserveExpirationDate. A
 * reservation runs in this order: validate the input, set the item details, build a demand, lock,
 * check availability, write the reservation, then adjust the demand by the same quantity. A
 * cancellation follows the same shape with negative quantities, capped at what the earlier
 * reservation still holds.
 */
package com.pelmevel.inv.business.inventory;
import com.pelmevel.inv.business.YFS_INVENTORY_CALCULATOR;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ReservationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Monitor_Rules;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The class implements several constant interfaces, so error codes and literals from them can be
 * used here without qualification.
 */
public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn {

	private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);

	/**
	 * A reservation is all or nothing unless bReserveIfPartial is set, and any failure is reported
	 * by throwing YFCException rather than by a return value; rsrvPublishData is handed to
	 * updateReservation unchanged.
	 */
	public void reserveItemInventory(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, Map rsrvPublishData) {
		if (YFCUtils.isVoid(oInv.sReservationId)) {
			YFCException yex = new YFCException("YFS10262");
			yex.setAttribute("Error", YFSSystem.getString(oEnv, "Reservation_Id_is_Blanks"));
			throw yex;
		}

		if (YFCUtils.isVoid(oInv.sShipNode)) {	
			YFCException yex = new YFCException("YFS10151");
			yex.setAttribute("Error", YFSSystem.getString(oEnv, "Ship_Node_is_Blanks"));
			throw yex;
		}
		
		// Item details are set on oInv before the demand is built, because
		// constructDemandFromInput copies the item and organization fields from oInv.
		setItemDetails(oEnv, oInv);
		
		// The default demand type is written back to oInv, so constructReservationFromInput later
		// stores the same type on the reservation row.
		if (YFCUtils.isVoid(oInv.sDemandType)) {
			oInv.sDemandType = "RESERVED";
		}

		oInv.oNewDemand = YFSAvailabilityManagerImpl.getInstance().constructDemandFromInput(oEnv, oInv, oInv.sDemandType);
		// The lock is taken after the demand exists but before the availability check, so the
		// check and the later reservation write happen while that lock is held.
		lockInventoryItem(oEnv, oInv);
		
		// With checking on, the availability check sets the allocated quantity and the product
		// availability date on the demand; with checking off, the only check is that the ship node
		// exists, and the full requested quantity is treated as allocated.
		if (oInv.bCheckInventory == true) {
			cat.debug("Checking inventory...");
			checkAvailabilityForADemand(oEnv, oInv, oInv.oNewDemand);
			oInv.tProdAvailDate = oInv.oNewDemand.getProductAvailabilityDate();
		} else {
			if (!YFCUtils.isVoid(oInv.sShipNode)) {
				YFS_Ship_Node oShipNode = YFS_Ship_NodeDBHome.getInstance().selectWithPK(oEnv, oInv.sShipNode);
				if (oShipNode == null) {					
					throw new YFCException("YFS10048", oInv.sShipNode);
				}
			} 
			oInv.oNewDemand.setAllocatedQty(oInv.oNewDemand.getQuantity());
		}
		
		// Example: 10 requested, 6 allocated and 4 remaining reserves 6 only when partial
		// reservation is allowed, and otherwise fails with YFS10265. With 0 allocated the request
		// always fails, even when partial reservation is allowed.
		if((oInv.bReserveIfPartial == true || YFCDoubleUtils.lessThanEqualTo(oInv.oNewDemand.getRemainingQty(), 0.0))
			&& YFCDoubleUtils.greaterThan(oInv.oNewDemand.getAllocatedQty(), 0.0))
		{
			// On an inventory control node, a reservation passes only when future supply is
			// allowed and a required ship date is given that differs from the DB date. A null
			// date, or today's date, throws INV10033_55SP1 with the item's cross-reference
			// details.
			if (oInv.colInvNodeControlNodes.contains(oInv.sShipNode)) {
				if (!oInv.bUseFutureSupplyOfInvControlNode) {
					YFCException yex = new YFCException( "INV10033_55SP1");
					yex.setAttribute("ShipNode", oInv.sShipNode);
					yex.setAttribute("OrganizationCode", oInv.oInventoryOrgItemXref.sOrganizationCode);
					yex.setAttribute("ItemID", oInv.oInventoryOrgItemXref.sItemId);
					yex.setAttribute("UnitOfMeasure", oInv.oInventoryOrgItemXref.sUOM);
					yex.setAttribute("ProductClass", oInv.oInventoryOrgItemXref.sProductClass);
					throw yex;
				} else if (oInv.tRequiredShipDate != null && !oEnv.getDBDate().getYDate().equals(oInv.tRequiredShipDate)) {
					// Future demand on an inventory control node is allowed.
				} else {
					YFCException yex = new YFCException( "INV10033_55SP1");
					yex.setAttribute("ShipNode", oInv.sShipNode);
					yex.setAttribute("OrganizationCode", oInv.oInventoryOrgItemXref.sOrganizationCode);
					yex.setAttribute("ItemID", oInv.oInventoryOrgItemXref.sItemId);
					yex.setAttribute("UnitOfMeasure", oInv.oInventoryOrgItemXref.sUOM);
					yex.setAttribute("ProductClass", oInv.oInventoryOrgItemXref.sProductClass);
					throw yex;
				}
			}
			// The reservation row and the demand are both moved by the allocated quantity, not the
			// requested one, so the two totals stay equal.
			YFS_Inventory_Reservation oReservation = constructReservationFromInput(oEnv, oInv);
			updateReservation(oEnv, oReservation, oInv.oNewDemand.getAllocatedQty(), oInv.bIgnoreReservationDate, true, oInv, rsrvPublishData);
			YFSInventoryUpdateImpl.getInstance().adjustDemand(oEnv, oInv, oInv.oNewDemand, oInv.oNewDemand.getAllocatedQty());
			oInv.dQtyReserved = oInv.oNewDemand.getAllocatedQty();
			// Monitoring runs only for checked reservations whose ship date is not later than
			// tDemandEndDate.
			if (!oInv.oNewDemand.getDemand_Ship_Date().after(oInv.tDemandEndDate) && oInv.bCheckInventory) {
				monitorInventory(oEnv, oInv);
			}
		} else {
			// dQtyReserved is cleared before the throw, so a caller that catches the exception
			// still sees zero reserved.
			oInv.dQtyReserved = 0.0;
			YFCException yex = new YFCException( "YFS10265");
			yex.setAttribute("Error", "Insufficient Quantity for Reservation");
			throw yex;
		}
	}

	/**
	 * Builds the ATP table on oInv, looks up the item's monitoring rule, and raises a
	 * current-inventory alert if that rule calls for one.
	 */
	private static void monitorInventory(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		// Building the ATP table may replace the current demand, so it is restored afterwards.
		YFS_Inventory_Demand oTempDemand = oInv.oNewDemand;
		buildATPTable(oEnv, oInv);
		YFS_Inventory_Monitor_Rules oInvMonitorRule = YFSAvailabilityMonitor.getMonitoringRule(oEnv, oInv.oItem);
		YFSAvailabilityMonitor.raiseCurrentInvAlertIfRequired(oEnv, oInv.oInventoryItem,  oInvMonitorRule, oInv);
		oInv.oNewDemand = oTempDemand;
	}

	/**
	 * Cancels up to oInv.dToCancelQty from an existing reservation and reports the amount actually
	 * cancelled in oInv.dCanceledQty. Example: a request for 8 against a reservation holding 5
	 * cancels 5. When nothing is held, no row is touched and dCanceledQty is 0.
	 */
	public void cancelReservation(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		if (YFCUtils.isVoid(oInv.sReservationId)) {
			YFCException yex = new YFCException( "YFS10262");
			yex.setAttribute("Error", YFSSystem.getString(oEnv, "Reservation_Id_is_Blanks"));
			throw yex;
		}
		
		setItemDetails(oEnv, oInv);
		
		if (YFCUtils.isVoid(oInv.sDemandType)) {
			oInv.sDemandType = "RESERVED";
		}
		// The lock comes before the previous reservation quantity is read, so the cap below is
		// computed while the lock is held.
		lockInventoryItemForSupplyDemandUpdate(oEnv, oInv, null);

		double dAvailableFromOldReservation = getPreviousReservationQty(oEnv, oInv);
		double dToCancelQty = oInv.dToCancelQty;
		if (YFCDoubleUtils.greaterThan(dToCancelQty, dAvailableFromOldReservation)) {
			dToCancelQty = dAvailableFromOldReservation;
		}
		// This branch reads oInv.oItemReservation, so that reservation must be set whenever a
		// positive quantity is available to cancel.
		if (YFCDoubleUtils.greaterThan(dToCancelQty, 0.0)) {
			updateReservation(oEnv, oInv.oItemReservation, -1.0 * dToCancelQty, oInv.bIgnoreReservationDate, true, oInv, null);
			oInv.oNewDemand = YFSAvailabilityManagerImpl.getInstance().constructDemandFromInput(oEnv, oInv, oInv.sDemandType);
			// Negative deltas reduce the reservation, the demand and the external demand event by
			// the same amount.
			YFSInventoryUpdateImpl.getInstance().adjustDemand(oEnv, oInv, oInv.oNewDemand,-1.0 * dToCancelQty);
			INVInventoryEventDataManagerImpl.getInstance().raiseExternalDemandChangeEventIfNeeded(oEnv, oInv, oInv.oNewDemand, -1.0 * dToCancelQty);
			// IBA is triggered for the node stored on the reservation, not for oInv.sShipNode.
			triggerIBARunRequiredIfNeeded(oEnv, oInv, oInv.oItemReservation.getShipnode_Key());
		}
		oInv.dCanceledQty = dToCancelQty;
	}

	/**
	 * Asks for an IBA run on the inventory item at sNode only when the caller enabled the IBA rule
	 * and both the item and the node allow IBA.
	 */
	private void triggerIBARunRequiredIfNeeded(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, String sNode) {
		if(oInv.bUseIBARule && isIBAAllowed(oEnv, oInv.oItem, sNode)) {
			OMPFactory.getInstance().getIBATriggerManager().triggerIBARunRequired(oEnv,
					oInv.oInventoryItem.getOrganization_Code(), oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getUom(),
					oInv.oInventoryItem.getProduct_Class(), sNode);
		}
	}

	/**
	 * A null item skips the item check, so the result then depends only on the node's
	 * Is_IBA_Allowed flag being "Y".
	 */
	private boolean isIBAAllowed(YFSContext oEnv, YFS_Item oItem, String sNodeKey) {
		if(oItem != null && !YFCCommon.equals(oItem.getIs_IBA_Allowed(), "Y")) {
			cat.debug("Item is not allowed for IBA. ItemID:" + oItem.getItem_Id() + " UOM:" + oItem.getUom());
			return false;
		}
		YFS_Ship_Node oNode = YCPFactory.getInstance().getShipNode(oEnv, sNodeKey);
		if(!YFCCommon.equals(oNode.getIs_IBA_Allowed(), "Y")) {
			cat.debug("Node " + sNodeKey + " is not allowed for IBA.");
			return false;
		}
		return true;
	}

	/**
	 * Builds an unsaved reservation from oInv. When no expiration is given, it also writes the
	 * defaulted expiration date back to oInv.
	 */
	private static YFS_Inventory_Reservation constructReservationFromInput(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		YFS_Inventory_Reservation oReservation = YFS_Inventory_Reservation.newInstance(oEnv);
		oReservation.setInventory_Item_Key(oInv.oInventoryItem.getInventory_Item_Key());
		oReservation.setSegment(oInv.sSegment);
		oReservation.setReservation_Id(oInv.sReservationId);
		oReservation.setOwner_Key(oInv.sOrganizationCode);
		oReservation.setDemand_Type(oInv.sDemandType);
		oReservation.setInventory_Tag_Key(oInv.sInventoryTagKey);

		if(oInv.sShipNode != null && !YFCUtils.isVoid(oInv.sShipNode)) {
			oReservation.setShipnode_Key(oInv.sShipNode);
		}
		
		// Without a required ship date, the reservation is dated to the DB date.
		if (oInv.tRequiredShipDate == null) 
			oReservation.setShip_Date(oEnv.getDBDate().getYDate());
		else 
			oReservation.setShip_Date(oInv.tRequiredShipDate);		

		// Default the expiration time when none was given
		if (oInv.reserveExpirationDate == null) {
			YFCDataBuf ruleBuf = new YFCDataBuf();
			ruleBuf.append("EnterpriseCode", oInv.oOrganization.getInventory_Organization_Code());
			// The rule value is read as hours. Example: "24" becomes 24 * 60 * 60 = 86400 seconds
			// added to the DB timestamp, while "0" or a negative value means the reservation never
			// expires (high timestamp). A value that is not numeric makes Double.parseDouble throw
			// NumberFormatException.
			String sDefaultResExpTime = YFSRuleManager.getSystemRules(oEnv, ruleBuf , "INVENTORY", "DEFAULT_RESERVATION_EXPIRATION_TIME");
			double dDefResExpTimeInHours = Double.parseDouble(sDefaultResExpTime);

			// Add the default reservation expiration time to the current date time when no expiration time is selected
			if (YFCDoubleUtils.greaterThan(dDefResExpTimeInHours, 0.0)) {
				oInv.reserveExpirationDate = YTimestamp.newTimestamp(oEnv.getDBDate(), (int) (dDefResExpTimeInHours * 60 * 60));
			} else {
				oInv.reserveExpirationDate = YTimestamp.getHighTimestamp();
			}
		}
		
		// set the expiration date
		oReservation.setExpiration_Date(oInv.reserveExpirationDate);

		oReservation.setMin_Ship_By_Date(oInv.tMinShipByDate);
		oReservation.setProduct_Availability_Date(oInv.tProdAvailDate);
		
		return oReservation;
	}

	/**
	 * Builds a demand marked as a test run from oInv. A missing ship date becomes the DB date and
	 * a missing cancel date becomes the high date. As a side effect it fills oInv.tToday if that
	 * was empty.
	 */
	@Override
	public YFS_Inventory_Demand constructDemandFromInput(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sDemandType) {
		
		YFS_Inventory_Demand oNewDemand = YFS_Inventory_Demand.newInstance(oEnv);
		oNewDemand.setDemand_Type(sDemandType);

		oNewDemand.setDistributionRuleId(oInv.sDistributionRuleId);

		if (oInv.colShipNodeKeys != null) {
			oNewDemand.addShipNodeKeys(oInv.colShipNodeKeys);
		}

		if (oInv.colTagFilterCriteria != null) {
			oNewDemand.addTagFilterCriteria(oInv.colTagFilterCriteria);
		}	
		
		if (oInv.tRequiredShipDate == null) 
			oNewDemand.setDemand_Ship_Date(oEnv.getDBDate().getYDate());
		else 
			oNewDemand.setDemand_Ship_Date(oInv.tRequiredShipDate);		
		
		if (oInv.tRequiredCancelDate == null)
			oNewDemand.setDemand_Cancel_Date(YDate.getHighDate());
		else 
			oNewDemand.setDemand_Cancel_Date(oInv.tRequiredCancelDate);	
		
		oNewDemand.setMin_Ship_By_Date(oInv.tMinShipByDate);
		oNewDemand.setOwner_Key(oInv.sOrganizationCode);
		oNewDemand.setShipnode_Key(oInv.sShipNode);
		
		if (oInv.mSegmentMap != null) {
			oNewDemand.addSegmentToMap(oInv.mSegmentMap);
		}
		oNewDemand.setSegment(oInv.sSegment);
		oNewDemand.setSegment_Type(oInv.sSegmentType);
		oNewDemand.setConsiderAllSegments(oInv.bConsiderAllSegments);
		oNewDemand.setQuantity(oInv.dRequiredQty);
		oNewDemand.setInventory_Item_Key(oInv.sInventoryItemKey);
		oNewDemand.setInventory_Tag_Key(oInv.sInventoryTagKey);
		oNewDemand.setTestRun(true);

		if (oInv.tToday == null) {
			oInv.tToday = oEnv.getDBDate().getYDate();
		}
		
		// The demand type definitions are looked up with an empty string as the third argument and
		// attached to the demand.
		List colDemandType = getDemandTypeList(oEnv, oInv, "");
		oNewDemand.setDemandTypeDefn(colDemandType);

		return oNewDemand;
	}	

	@Override
	public YFS_Inventory_Item getInventoryItem(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		// When no item organization is given, the ordering organization is used.
		if (YFCUtils.isVoid(oInv.sItemOrganizationCode)) {
			oInv.sItemOrganizationCode = oInv.sOrganizationCode;
		}

		oInv.oOrganization = getOrganization(oEnv, oInv, oInv.sOrganizationCode);
		oInv.oInventoryOrganization = getOrganization(oEnv, oInv, oInv.oOrganization.getInventory_Organization_Code());
		oInv.oInventoryOrgItemXref = YFSItemXrefManager.getItemXref(oEnv, oInv.sItemOrganizationCode , oInv.sItemId,
			oInv.sUOM, oInv.sProductClass, oInv.oOrganization.getInventory_Organization_Code(), 
			oInv.oInventoryOrganization);

		return readInventoryItem(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode , oInv.oInventoryOrgItemXref.sItemId, 
			oInv.oInventoryOrgItemXref.sUOM, oInv.oInventoryOrgItemXref.sProductClass);
	}

	@Override
	public YFS_Inventory_Item readInventoryItem(YFSContext oEnv, String sOrganizationCode, String sItemId, 
		String sUOM, String sProductClass)	{
		YFS_Inventory_Item oInvItem = null;
                oInvItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, sItemId, sUOM, sProductClass, sOrganizationCode);
		return oInvItem;
        }

	@Override
	public YFS_Inventory_Item getInventoryItem(YFSContext oEnv, String sInventoryItemKey) {
	        YFS_Inventory_Item oInvItem = null;
                oInvItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, sInventoryItemKey);
		return oInvItem;
	}

	@Override
	public YFS_Inventory_Tag getInventoryTag(YFSContext oEnv, String sInventoryTagKey) {
	        YFS_Inventory_Tag oInvTag = null;
		oInvTag = YFS_Inventory_TagDBHome.getInstance().selectWithPK(oEnv, sInventoryTagKey);
		return oInvTag;
	}
	
	/**
	 * Spreads the required quantity over the ATP buckets in their list order and records one
	 * calculator entry for each bucket that allocates anything. Example: 10 required, with bucket
	 * 1 allocating 4 and bucket 2 allocating 6, gives entries (4, date 1) and (6, date 2); the
	 * loop then stops because nothing remains. When it returns, oInv.oNewDemand holds the last
	 * demand it processed.
	 */
	private static void getRequiredQtyList(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("getRequiredQtyList");
		
		try {
	        double dTotalRemaining = oInv.dRequiredQty;
        	oInv.colInventoryCalc = new ArrayList();
	        if(YFCUtils.isVoid(oInv.sDemandType)) {
        	    oInv.sDemandType = "OPEN_ORDER";
       		}
       	 
			for (int i = 0; i < oInv.colATP.size() && 
				YFCDoubleUtils.greaterThan(dTotalRemaining, 0.0); i++) {
				YFS_ATP oATP = (YFS_ATP) oInv.colATP.get(i);

				// A fresh demand for each bucket is dated at that bucket's start and asks only for
				// what is still unallocated.
				oInv.oNewDemand = YFSAvailabilityManagerImpl.getInstance().constructDemandFromInput(oEnv, oInv, oInv.sDemandType);
				oInv.oNewDemand.setDemand_Ship_Date(oATP.tStartDate);
				oInv.oNewDemand.setQuantity(dTotalRemaining);
				fillDemandData(oEnv, oInv, oInv.oNewDemand);
				processSpecificDemand(oEnv, oInv, oInv.oNewDemand, 1);
		
				if (YFCDoubleUtils.greaterThan(oInv.oNewDemand.getAllocatedQty(), 0.0)) {
					YFS_INVENTORY_CALCULATOR tempCalc = new YFS_INVENTORY_CALCULATOR();
					tempCalc.dQty = oInv.oNewDemand.getAllocatedQty();
					tempCalc.sDate = oATP.sStartDate;
					oInv.colInventoryCalc.add(tempCalc);
					dTotalRemaining -= oInv.oNewDemand.getAllocatedQty();
				}
			}
		} finally {
			cat.endTimer("getRequiredQtyList");
		}
	}

	/**
	 * Finds an existing reservation that matches oCheckReservation and optionally locks its row
	 * with select-for-update-wait. It returns null when the query finds no rows.
	 */
	private static YFS_Inventory_Reservation checkExistingReservation(YFSContext oEnv, 
			YFS_Inventory_Reservation oCheckReservation, String sEnterpriseKey,
			boolean bIgnoreExpDate, boolean bIgnoreReservationDate, boolean bLock, 
			boolean bIgnorePAD, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("checkExistingReservation");
        if(YFCLogManager.verboseEnabled)
			cat.verbose(" : " + oCheckReservation);
		
        try {
			YFS_Inventory_Reservation oInventoryReservation = null;
			List colOutputInventoryReservation = new ArrayList();
			PLTQueryBuilder bldr = getExistingInventoryReservationListWC(oEnv, 
					oCheckReservation, sEnterpriseKey, bIgnoreExpDate, 
					bIgnoreReservationDate, bIgnorePAD, oInv);
			colOutputInventoryReservation =
				YFS_Inventory_ReservationDBHome.getInstance().listWithWhere(oEnv, bldr, 1);
            
			if (colOutputInventoryReservation.size() > 0)
			{
				double dReservationQuantity = 0;
				YFS_Inventory_Reservation oReservation = null;
				Iterator i = colOutputInventoryReservation.iterator();
				while (i.hasNext()) {
					oReservation = (YFS_Inventory_Reservation)i.next();
					// A reservation with the same owner wins at once. Otherwise the row with the
					// largest positive quantity is kept; for example, rows of 3 and 7 give 7. Each
					// time a larger row is chosen, that row's owner is copied into oInv and into
					// its current demand.
					if (!YFCUtils.isVoid(oCheckReservation.getOwner_Key()) 
							&& YFCUtils.equals(oCheckReservation.getOwner_Key(), oReservation.getOwner_Key())) {
						oInventoryReservation = oReservation;
						break;
					} else if (YFCDoubleUtils.greaterThan(oReservation.getQuantity(), dReservationQuantity)) {
						dReservationQuantity = oReservation.getQuantity();
						oInventoryReservation = oReservation;
			
						if (oInv != null) {
							oInv.sOrganizationCode =  oInventoryReservation.getOwner_Key();
							if (oInv.oNewDemand != null) {
								oInv.oNewDemand.setOwner_Key(oInv.sOrganizationCode);
							}
						}
					}
				}
                        
				// The chosen row is locked only after the search, so the row that gets locked is
				// the one being returned.
				if (bLock) {
					cat.debug("Locking Reservation: " + oInventoryReservation.getInventory_Reservation_Key());
					YFS_Inventory_ReservationDBHome.getInstance().selectWithPKForUpdWait(oEnv, oInventoryReservation.getInventory_Reservation_Key());
				}
			}

			return oInventoryReservation;
		} finally {
			cat.endTimer("checkExistingReservation");
		}
	}
}
