/*
 * Reserves and cancels item inventory through the integration manager from SIVFactory, and also
 * honours reservations the superclass keeps in the order-management tables whenever
 * considerGIVDataForBC returns true. Both cancellation and order creation start by collecting
 * existing reservations into a ReservationHolder. The collection order is a pre-migration OMS
 * record first, then an IV reservation found by id, or, if none is found by id, the IV
 * reservations found by reference whose constraints match. Cancellation walks these records in
 * that order, cancelling OMS records through the superclass and patching or deleting IV ones.
 * Order creation consumes the records against the required quantity, creates one delta IV
 * reservation for any shortfall, and records every piece in oInv.mReservationStruct.
 */
package com.pelmevel.inv.business.inventory.iv.reservation;

import com.pelmevel.inv.business.inventory.reservation.YFSReservationManagerImpl;
import com.pelmevel.inv.customdb.YFS_Inventory_ReservationImpl;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVReservationStruct;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.siv.SIVFactory;
import com.pelmevel.shared.siv.SIVIntegrationUtil;
import com.pelmevel.shared.siv.reservations.ReservationQtyTrackProxy;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Uses call out APIs to reserve. Stores information on reservation related to OM specific constraints.
 */
public class IVReservationManagerPhase24Impl extends YFSReservationManagerImpl {

  /**
   * Shared by both nested classes; every beginTimer name in this class is closed by an endTimer
   * with the same name, mostly inside finally blocks.
   */
  private static YFCLogCategory cat = YFCLogCategory.instance(IVReservationManagerPhase24Impl.class);

  @Override
  public String getDefaultDemandTypeForReservation() {
    // Falls back to OPEN_ORDER when the property is not set; it reads the same key as
    // getDefaultDemandTypeForReserveOrder, so the two defaults always agree.
    return SIVIntegrationUtil.fetchProp(null, "reservations.demandType.default", "OPEN_ORDER");

  }

  @Override
  public String getDefaultDemandTypeForReserveOrder() {
    return SIVIntegrationUtil.fetchProp(null, "reservations.demandType.default", "OPEN_ORDER");
  }

  @Override
  public void setPartialReservationOptions(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bAllowPartial,
                                           boolean bDontThrowErrorOnFailure) {
    // createReservation reads these two flags: when both are false, any partial result raises an
    // exception.
    oInv.bReserveIfPartial = bAllowPartial;
    oInv.bNotThrowExceptionOnFailure = bDontThrowErrorOnFailure;
  }

  @Override
  public void updateReservation(YFSContext oEnv, YFS_Inventory_Reservation oAdjustReservation, double dChangeQty,
                                boolean bIgnoreReservationDate, boolean bIgnorePAD, YFS_INVENTORY_MAIN_STRUCT oInv,
                                Map rsrvPublishData) {
    cat.beginTimer("updateReservation");
    try {
      // This class's own isDemandUpdateOnlyMode returns false, so here control reaches
      // createReservation unless a subclass overrides it.
      if (oInv != null && isDemandUpdateOnlyMode(oInv)) {
        return;
      }
      // A zero or negative change makes createReservation return null without any external call,
      // so this override only adds quantity; the ignore flags and rsrvPublishData are not used.
      createReservation(oEnv, oAdjustReservation, dChangeQty, oInv);
    } finally {
      cat.endTimer("updateReservation");
    }
  }

  @Override
  public void cancelReservation(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
    cat.beginTimer("cancelReservationInternal");
    try {
      validateBeforeCancel(oEnv, oInv);

      // One availability manager is fetched here and shared by item filling, the per-record
      // cancellation and the post-cancel demand structure.
      YFSAvailabilityManager availMgr = INVFactory.getInstance().getAvailabilityManager(oEnv, oInv.getInvItemOrg());

      // fill missing item data based on item id
      fillItemDataForCancellation(oEnv, oInv, availMgr);
      // The tag is resolved before any cancelling because it is passed to every cancelReservedQty
      // call and to the new demand structure.
      YFS_Inventory_Tag oInvTag = setTagDetails(oEnv, oInv);
      double dToCancelQty = oInv.dToCancelQty;

      // code works if qtyToCancel is -1
      ReservationHolder existingReservations = getExistingReservations(oEnv, oInv, dToCancelQty);

      double totalQtyAvailable = existingReservations.getTotalQty();
      if (cat.isDebugEnabled()) {
        cat.debug("Total quantity found for matching existing reservations:" + totalQtyAvailable);
      }

      // Clamps the request to what was found: asking for 10 when 6 are held cancels 6, and -1 with
      // 6 held also cancels 6.
      if ((dToCancelQty == -1 || YFCDoubleUtils.greaterThan(dToCancelQty, totalQtyAvailable)) && !isDemandUpdateOnlyMode(oInv)) {
        dToCancelQty = totalQtyAvailable;
      }

      // Covers the case where nothing was found: the zero is recorded as the cancelled quantity
      // and no external call or demand rebuild happens.
      if (!YFCDoubleUtils.greaterThan(dToCancelQty, 0)) {
        // we don't have anything to cancel
        oInv.dCanceledQty = dToCancelQty;
        if (cat.isDebugEnabled()) {
          cat.debug("No quantity to cancel");
        }
        return;
      }

      // it is fine to reduce the quantity of reservations left to cancel even in demand update
      // only mode as the extra demand will be added as part of the post cancel demand structure
      double dRemainingQtyToCancel = dToCancelQty;
      double qtyOMSGIVResCancelled = 0;
      // Records come in holder order, OMS first. With 8 to cancel, an OMS record of 5 and an IV
      // record of 6, the OMS record is cancelled fully and the IV one is patched from 6 to 3.
      for (ReservationRecord res : existingReservations.getReservations()) {
        double qtyCancelled = cancelReservedQty(oEnv, res, oInv, availMgr, oInvTag, dRemainingQtyToCancel);
        dRemainingQtyToCancel -= qtyCancelled;
        // The OMS part is counted separately because only that quantity gets the superclass demand
        // adjustment below.
        qtyOMSGIVResCancelled = res.type == ReservationRecord.OMSGIV ? qtyOMSGIVResCancelled + qtyCancelled : qtyOMSGIVResCancelled;
        if (dRemainingQtyToCancel <= 0) {
          break;
        }
      }

      // The demand structure is rebuilt only after all cancellations, so it reflects the reduced
      // reservations.
      oInv.oNewDemand = createNewDemandStructPostCancellation(oEnv, oInv, availMgr, oInvTag);

      if (qtyOMSGIVResCancelled > 0) {
        // the super implementation makes the demand adjustments; the override in this class is a no-op
        super.makeDemandAdjustments(oEnv, oInv, -1 * qtyOMSGIVResCancelled);
      }


      // The event receives the clamped quantity, not the originally requested one.
      raiseExternamDemandChangeEventIfNeeded(oEnv, oInv, dToCancelQty);
      // The IBA trigger uses the ship node of the OMS item reservation, so it is skipped when
      // there is none.
      if (oInv.oItemReservation != null) {
        // trigger IBA run for item
        availMgr.triggerIBARunRequiredIfNeeded(oEnv, oInv, oInv.oItemReservation.getShipnode_Key());
      }

      // we are simply returning the qty requested to be cancelled
      oInv.dCanceledQty = dToCancelQty;
    } finally {

      cat.endTimer("cancelReservationInternal");
    }
  }

  /**
   * Empty body, so nothing is added to rsrvPublishData and no event is raised by this override.
   */
  @Override
  public void putRsrvDataToMapOrRaiseEvent(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Reservation oRsrv, double dChangeQty, Map rsrvPublishData) {

  }

  /**
   * cancelReservation bypasses this override by calling super.makeDemandAdjustments explicitly for
   * the OMS-side quantity.
   */
  @Override
  protected void makeDemandAdjustments(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, double dChangedQty) {
    // No - op
  }

  @Override
  protected boolean isDemandUpdateOnlyMode(YFS_INVENTORY_MAIN_STRUCT oInv) {
    // A fixed false, so cancellation always clamps to the found quantity and updateReservation
    // always proceeds.
    return false;
  }

  @Override
  protected boolean isSyncExpirationDateOnly(YFS_INVENTORY_MAIN_STRUCT oInv) {
    return false;
  }

  @Override
  protected YTimestamp getFallbackExpirationTime(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
    // No fallback expiration time is supplied.
    return null;
  }

  @Override
  protected void setDeliveryMethodForReservation(YFS_INVENTORY_MAIN_STRUCT oInv,
                                                 YFS_Inventory_Reservation oReservation) {
    // Defaults to SHP before the superclass copies the method onto the reservation; the default is
    // added to oInv's own collection, so later calls see it too.
    if (oInv.colDeliveryMethod.isEmpty()) {
      oInv.colDeliveryMethod.add("SHP");
    }
    super.setDeliveryMethodForReservation(oInv, oReservation);
  }

  /**
   * This function assumes that node, item key has been set in the reservation object
   *
   * Requires a quantity to create reservation for.
   */
  private ReservationRecord createReservation(YFSContext oEnv, YFS_Inventory_Reservation oAdjustReservation,
                                      double dChangeQty, YFS_INVENTORY_MAIN_STRUCT oInv) {
    cat.beginTimer("createReservation");
    try {
      // Non-positive quantities return null with oInv untouched; callers must allow for a null
      // result.
      if (!YFCDoubleUtils.greaterThan(dChangeQty, 0)) {
        return null;
      }
      // The requested quantity is written onto the request object itself, overwriting any value it
      // held.
      oAdjustReservation.setQuantity(dChangeQty);

      ReservationQtyTrackProxy reservationOutput = SIVFactory.getInstance().getIntegrationManager().createReservation(oEnv, oAdjustReservation, oInv);
      // A null response is treated as nothing reserved rather than as an error.
      double reservedQty = reservationOutput == null ? 0 : reservationOutput.getTrackedQty().doubleValue();
      if (cat.isDebugEnabled()) {
        cat.debug("Obtained reservation for quantity:" + reservedQty + "/" + dChangeQty + " for ship node:" + oAdjustReservation.getShipnode_Key() + " for " +
                "item identifier:" + oInv.getInvItemIdentifier());
      }

      // The allocated quantity is what IV actually reserved, not what was asked for; this requires
      // oNewDemand to have been set by the caller.
      oInv.oNewDemand.setAllocatedQty(reservedQty);
      oInv.reserveExpirationDate = oAdjustReservation.getExpiration_Date();

      // if we are not allowed to reserve partial or suppress exceptions, throw an error
      if (!oInv.bReserveIfPartial && !oInv.bNotThrowExceptionOnFailure && reservedQty != dChangeQty) {
        throwNotReservedException(oInv);
      }
      // An IVRef record is returned even when the reserved quantity is 0.
      return new ReservationRecord(reservedQty, ReservationRecord.IVRef, reservationOutput);
    } finally {
      cat.endTimer("createReservation");
    }

  }

  private double cancelReservedQty(YFSContext oEnv, ReservationRecord res, YFS_INVENTORY_MAIN_STRUCT oInv,
      YFSAvailabilityManager availMgr, YFS_Inventory_Tag oInvTag, double qtyToCancel) {
    cat.beginTimer("cancelReservedQty");
    try {
      // Returns 0 without any call, so the caller's remaining quantity is unchanged.
      if (res.reservedQty == 0 || qtyToCancel == 0) {
        return 0;
      }
      // A record never gives more than it holds: asking for 8 from a record of 5 cancels 5.
      if (qtyToCancel > res.reservedQty) {
        qtyToCancel = res.reservedQty;
      }
      // OMS records are reduced through the superclass with a negative change, bIgnorePAD set to
      // true and no publish map.
      if (res.type == ReservationRecord.OMSGIV) {
        if (cat.isDebugEnabled()) { cat.debug("cancelling pre migration OMS reservation " + res.omsReservation + " for qty:" + qtyToCancel); }
        // make the cancellation in OMS
        super.updateReservation(oEnv, res.omsReservation, -1 * qtyToCancel, oInv.bIgnoreReservationDate, true, oInv, null);
        return qtyToCancel;
      }

      // A partial cancel patches the record to its new absolute quantity; for example, a record of
      // 6 with 2 cancelled is patched to 4.
      if (qtyToCancel < res.reservedQty) {
        // patch method
        String resId = res.reservationDetails.getReservationOutput().getReservationId();
        double newQty = res.reservedQty - qtyToCancel;
        if (cat.isDebugEnabled()) {
          cat.debug("Patching IV reservation with Id:" + resId + " with qty (" + res.reservedQty + "->" + newQty + ")");
        }
        SIVFactory.getInstance().getIntegrationManager().patchReservation(oEnv, resId, newQty);
        return qtyToCancel;
      }
      // delete
      String resId = res.reservationDetails.getReservationOutput().getReservationId();
      if (cat.isDebugEnabled()) {
        cat.debug("Deleting IV reservation with Id:" + resId + ". Current Qty:" + res.reservedQty);
      }
      SIVFactory.getInstance().getIntegrationManager().deleteReservation(oEnv, resId);
      return qtyToCancel;
    } finally {
      cat.endTimer("cancelReservedQty");
    }
  }

  private ReservationHolder getExistingReservations(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
      double maxRequestedQty) {
    cat.beginTimer("getExistingReservations");
    try {
      ReservationHolder existingReservations = new ReservationHolder();

      if (cat.isDebugEnabled()) {
        cat.debug("total quantity requested:" + maxRequestedQty);
      }

      // The OMS record is added first so that both cancellation and consumption use it before any
      // IV reservation.
      ReservationRecord preMigrationQtyRes = getPreviousReservationsFromOMSBeforeMigrationIfNeeded(oEnv, oInv);
      if (preMigrationQtyRes != null) {
        existingReservations.add(preMigrationQtyRes);
      }

      // If the OMS record alone covers a bounded request, IV is not queried: a request of 4 with 5
      // held in OMS returns only that record.
      if (maxRequestedQty != -1 && preMigrationQtyRes != null
          && preMigrationQtyRes.reservedQty >= maxRequestedQty) {
        return existingReservations;
      }

      ReservationRecord qtyByIdRes = getPreviousReservationsFromIVById(oEnv, oInv);

      // a reservation found by id skips the lookup by reference
      if (qtyByIdRes != null) {
        existingReservations.add(qtyByIdRes);
        return existingReservations;
      }

      // Reached only when no reservation was found by id; the holder total then sums the OMS
      // record and every matching reference record.
      List<ReservationRecord> qtyByRefResList = getPreviousReservationsFromIVByReference(oEnv, oInv);
      existingReservations.addAll(qtyByRefResList);

      return existingReservations;
    } finally {
      cat.endTimer("getExistingReservations");
    }

  }

  /**
   * Migration logic helper
   */
  private ReservationRecord getPreviousReservationsFromOMSBeforeMigrationIfNeeded(YFSContext oEnv,
      YFS_INVENTORY_MAIN_STRUCT oInv) {
    cat.beginTimer("getPreviousReservationsFromOMSBeforeMigrationIfNeeded");
    try {
      // When the integration manager does not ask for GIV data, no OMS lookup is made at all.
      if (SIVFactory.getInstance().getIntegrationManager().considerGIVDataForBC() == false) {
        return null;
      }
      if (cat.isDebugEnabled()) { cat.debug("Checking for matching reservation in OMS with reservation id:" + oInv.sReservationId); }
      double preMigrationQty = super.getPreviousReservationQty(oEnv, oInv);
      if (cat.isDebugEnabled()) { cat.debug("existing pre-migration reserved qty: " + preMigrationQty); }
      if (preMigrationQty > 0) {
        if (cat.isDebugEnabled()) { cat.debug("Found matching reservation in OMS with reservation id:" + oInv.sReservationId + " with qty:" + preMigrationQty); }
        // The record carries oInv.oItemReservation, which is the object later passed to
        // super.updateReservation for cancelling or consuming.
        return new ReservationRecord(preMigrationQty, ReservationRecord.OMSGIV, oInv.oItemReservation);
      } else {
        if (cat.isDebugEnabled()) { cat.debug("Found no matching reservation in OMS with reservation id:" + oInv.sReservationId); }
        return null;
      }
    } finally {
      cat.endTimer("getPreviousReservationsFromOMSBeforeMigrationIfNeeded");
    }

  }


  private ReservationRecord getPreviousReservationsFromIVById(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {

    cat.beginTimer("getPreviousReservationsFromIVById");
    try {
      ReservationQtyTrackProxy
          reservationOutput = SIVFactory.getInstance().getIntegrationManager().getReservationById(oEnv, oInv.sReservationId);
      // A missing response counts as 0, and only a positive quantity produces an IVId record.
      double reservedQty = reservationOutput == null ? 0 : reservationOutput.getTrackedQty().doubleValue();
      if (cat.isDebugEnabled()) {
        cat.debug("Obtained reservation qty from IV:" + reservedQty + " for id:" + oInv.sReservationId);
      }
      if (reservedQty > 0) {
        ReservationRecord existingResObj = new ReservationRecord(reservedQty, ReservationRecord.IVId, reservationOutput);
        if (cat.isDebugEnabled()) {
          cat.debug("Found matching reservation by id:" + oInv.sReservationId + " with qty:" + reservedQty);
        }
        return existingResObj;
      } else {
        if (cat.isDebugEnabled()) {
          cat.debug("Found no matching reservation by id:" + oInv.sReservationId);
        }
      }
      return null; // no reservations found
    } finally {
      cat.endTimer("getPreviousReservationsFromIVById");
    }

  }

  private List<ReservationRecord> getPreviousReservationsFromIVByReference(YFSContext oEnv,
      YFS_INVENTORY_MAIN_STRUCT oInv) {
    cat.beginTimer("getPreviousReservationsFromIVByReference");
    try {
      List<ReservationRecord> retList = new ArrayList<>();

      List<ReservationQtyTrackProxy>
          reservationOutput = SIVFactory.getInstance().getIntegrationManager().getReservationsByReference(oEnv, oInv.sReservationId);

      // Returns an empty list, never null, so addAll in the caller can run without a check.
      if (reservationOutput == null || reservationOutput.size() <= 0) {
        // no reservations found
        return retList;
      }

      double tempTotalQty = 0;
      for (ReservationQtyTrackProxy resOut : reservationOutput) {
        // Null entries count as 0 and so are dropped by the positive check below.
        double reservedQty = resOut == null ? 0 : resOut.getTrackedQty().doubleValue();
        if (cat.isDebugEnabled()) {
          cat.debug("Obtained reservation qty from IV:" + resOut + " for reference:" + oInv.sReservationId);
        }
        if (reservedQty > 0) {
          ReservationRecord existingResObj = new ReservationRecord(reservedQty, ReservationRecord.IVRef, resOut);
          // Only reservations whose item, product class, UOM, node, segment and segment type all
          // match are kept; tempTotalQty is used only for the log line.
          if (existingResObj.matchIVRes(oInv)) { // if inventory constraints match
            tempTotalQty += reservedQty;
            retList.add(existingResObj);
          }
        }
      }

      if (cat.isDebugEnabled()) {
        cat.debug("Found " + retList.size() + " matching reservations by ref:" + oInv.sReservationId + " with total qty:"
            + tempTotalQty);
      }
      return retList;
    } finally {
      cat.endTimer("getPreviousReservationsFromIVByReference");
    }

  }

  @Override
  public void reserveItemInventoryForOrderCreate(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
    cat.beginTimer("reserveItemIventoryForOrderCreate");
    if (cat.isVerboseEnabled()) {
      cat.verbose(": " + oInv);
    }
    try {
      YFSAvailabilityManager availMgr = INVFactory.getInstance().getAvailabilityManager(oEnv, oInv.getInvItemOrg());
      // Item details must be set before the demand structure is built from oInv.
      availMgr.setItemDetails(oEnv, oInv);

      if (YFCUtils.isVoid(oInv.sDemandType)) {
        oInv.sDemandType = getDefaultDemandTypeForReserveItemInventoryForOrderCreate();
      }

      // define a new demand structure
      oInv.oNewDemand = availMgr.constructDemandFromInput(oEnv, oInv, oInv.sDemandType);

      // get all the past reservation + quantity associated
      ReservationHolder reservations = getExistingReservations(oEnv, oInv, -1);
      double dAvailableFromOldReservation = reservations.getTotalQty();

      double dNewAvailableQty = 0;

      // cap the quantity picked up from old reservations at the required qty
      if (YFCDoubleUtils.greaterThan(dAvailableFromOldReservation, oInv.dRequiredQty)) {
        dAvailableFromOldReservation = oInv.dRequiredQty;
      }

      // make the updates to the system
      updatesForOrderCreation(oEnv, oInv, reservations, oInv.dRequiredQty, dAvailableFromOldReservation,
          dNewAvailableQty);

      // Sums every entry in the map, including those just added for consumed and delta
      // reservations.
      double reservdQty = 0;
      if (oInv.mReservationStruct.values() != null) {
        for (Iterator i = oInv.mReservationStruct.values().iterator(); i.hasNext(); ) {
          INVReservationStruct oStruct = (INVReservationStruct) i.next();
          reservdQty += oStruct.dQuantity;
        }
      }

      // set the demand quantity to be allocated in one shot
      oInv.oNewDemand.setQuantity(oInv.dRequiredQty - reservdQty);

      updateReservedQuantity(oInv, reservdQty);
    } finally {
      cat.endTimer("reserveItemIventoryForOrderCreate");
    }

  }

  private List<ReservationRecord> consumeReservations(ReservationHolder reservationHolder, double dOrderedQty) {
    cat.beginTimer("consumeReservations");
    try {
      List<ReservationRecord> consumedReservations = new ArrayList<>();
      double leftToFulfill = dOrderedQty;
      // The iterator restarts at the first record. Records are changed in place: consumed quantity
      // is reservedQty minus availableQty.
      reservationHolder.resetIterator();
      while (reservationHolder.hasNext() && leftToFulfill > 0) {
        ReservationRecord reservationRecord = reservationHolder.getNextReservationRecord();
        // Records already used up are skipped.
        if (reservationRecord.availableQty <= 0) {
          continue;
        }
        // For example, needing 8 from records of 5 and 6 leaves the first at 0 available and the
        // second at 3, having taken 5 and 3.
        if (reservationRecord.availableQty >= leftToFulfill) {
          reservationRecord.availableQty = reservationRecord.availableQty - leftToFulfill;
          leftToFulfill = 0;
        } else {
          leftToFulfill = leftToFulfill - reservationRecord.availableQty;
          reservationRecord.availableQty = 0;
        }
        // Only records that gave some quantity are returned, in holder order.
        consumedReservations.add(reservationRecord);
      }
      return consumedReservations;
    } finally {
      cat.endTimer("consumeReservations");
    }
  }

  private void updatesForOrderCreation(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
                                       ReservationHolder reservationHolder, double dOrderedQty, double dOldReserved, double dNewReserved) {
    cat.beginTimer("updatesForOrderCreation");
    if (cat.isVerboseEnabled()) {
      cat.verbose(": " + oInv);
    }
    try {

      // A null holder returns before the demand type is set.
      if (reservationHolder == null) {
        return;
      }

      List<ReservationRecord>
          lConsumedReservations = consumeReservations(reservationHolder, dOrderedQty);

      if (cat.isVerboseEnabled()) {
        cat.verbose("List of reservations to be consumed:" + lConsumedReservations);
      }
      // we now need to figure out a way to update the consumed reservations
      for (ReservationRecord reservationRecord : lConsumedReservations) {

        // The consumed amount is taken off the OMS reservation as a negative change through the
        // superclass.
        if (reservationRecord.type == ReservationRecord.OMSGIV) {
          if (cat.isVerboseEnabled()) {
            cat.debug("Consuming " + (reservationRecord.reservedQty - reservationRecord.availableQty) + " from OMS " +
                "reservation"); 
          }
          // if the OM is the reservation owner being consumed
          super.updateReservation(oEnv, reservationRecord.omsReservation,
              -1 * (reservationRecord.reservedQty - reservationRecord.availableQty), oInv.bIgnoreReservationDate, true, oInv, null);
        } else {
          if (cat.isVerboseEnabled()) {
            cat.debug("Consuming " + (reservationRecord.reservedQty - reservationRecord.availableQty) + " from IV " +
                "reservation"); 
          }
          // if IV is the reservation holder being consumed
          SIVFactory.getCache(oEnv).getReservationTrackingManager().addIVReservation(oEnv, oInv.getInvItemOrg(),
              reservationRecord.reservationDetails, oInv.tRequiredShipDate.getYDate());

        }

        // Only the consumed part of the record is added to the reservation map.
        populateReservationStructWithReservation(oInv,
            reservationRecord.reservedQty - reservationRecord.availableQty, reservationRecord);
      }

      // the only point we need to make an external call is to call IV with the delta
      if (dOrderedQty > dOldReserved) {
        YFS_Inventory_Reservation
            additionalRes = getDeltaReservation(oEnv, oInv, dOrderedQty - dOldReserved);
        boolean oldReserveIfPartial = oInv.bReserveIfPartial;
        boolean oldNotThrowExceptionOnFailure = oInv.bNotThrowExceptionOnFailure;

        // Both flags are forced to true so that a partial delta keeps the reused reservations
        // instead of throwing.
        try {
          // if you could not reserve additional, the reservations for previous quantity would still be there
          oInv.bReserveIfPartial = true;
          oInv.bNotThrowExceptionOnFailure = true;
          ReservationRecord deltaIVReservation = createReservation(oEnv, additionalRes, dOrderedQty - dOldReserved, oInv);
          // A delta record is never available for consumption, and its reservedQty may be below
          // the delta if IV reserved only part of it.
          deltaIVReservation.availableQty = 0;

          // Only the newly reserved delta is added to dQtyReserved; reused quantities are not
          // added here.
          oInv.dQtyReserved += deltaIVReservation.reservedQty;
          populateReservationStructWithReservation(oInv,deltaIVReservation.reservedQty, deltaIVReservation);
          // once the reservation has been created add it to the tracking structure
          SIVFactory.getCache(oEnv).getReservationTrackingManager().addIVReservation(oEnv, oInv.getInvItemOrg(),
              deltaIVReservation.reservationDetails, oInv.tRequiredShipDate.getYDate());

          if (cat.isVerboseEnabled()) {
            cat.debug("Created reservation with difference qty " + deltaIVReservation) ;
          }
        } finally {
          // restore the original values back
          oInv.bReserveIfPartial = oldReserveIfPartial;
          oInv.bNotThrowExceptionOnFailure = oldNotThrowExceptionOnFailure;
        }

      }
      // The demand type is set only after all reservations are recorded.
      oInv.oNewDemand.setDemand_Type(oInv.sDemandType);
    } finally {
      cat.endTimer("updatesForOrderCreation");
    }
  }

  private YFS_Inventory_Reservation getDeltaReservation(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, double qty) {
    cat.beginTimer("getDeltaReservation");
    // The request is built from oInv's order-line values; createReservation sets the quantity on
    // it again before calling IV.
    YFS_Inventory_Reservation additionalRes = new YFS_Inventory_ReservationImpl();
    additionalRes.setDemand_Type(oInv.sDemandType);
    additionalRes.setReservation_Id(oInv.sReservationId);
    additionalRes.setSegment(oInv.sSegment);
    additionalRes.setSegment_Type(oInv.sSegmentType);
    additionalRes.setDelivery_Method(oInv.orderLineDeliveryMethod);
    additionalRes.setShipnode_Key(oInv.sShipNode);
    additionalRes.setQuantity(qty);
    cat.endTimer("getDeltaReservation");
    return additionalRes;
  }

  private void populateReservationStructWithReservation(YFS_INVENTORY_MAIN_STRUCT oInv, double dOldReserved,
      ReservationRecord reservationRecord) {
    cat.beginTimer("populateReservationStructWithReservation");
    try {
      String sKey = "";
      // Returns the Key to be used in the mReservationStruct.
      sKey = getReservationMapKey(null, oInv.sReservationId, oInv.tRequiredShipDate.getYDate(), oInv.sInventoryTagKey, oInv.tMinShipByDate);
      INVReservationStruct oNewStruct = new INVReservationStruct();
      populateReservationStruct(null, oInv, oNewStruct, reservationRecord);
      if (oInv.mReservationStruct != null) {
        if (oInv.mReservationStruct.containsKey(sKey)) {
          INVReservationStruct oStruct = (INVReservationStruct) oInv.mReservationStruct.get(sKey);
          // The dOldReserved argument is the quantity being added, not an earlier total.
          oStruct.dQuantity = oStruct.dQuantity + dOldReserved;
        } else {
          oNewStruct.dQuantity = dOldReserved;
          oInv.mReservationStruct.put(sKey, oNewStruct);
        }
      } else {
        // The map is created on first use, so oInv.mReservationStruct is non-null after this
        // method.
        Map oNewMap = new HashMap();
        oInv.mReservationStruct = oNewMap;
        oNewStruct.dQuantity = dOldReserved;
        oInv.mReservationStruct.put(sKey, oNewStruct);

      }
      if (cat.isVerboseEnabled()) {
        cat.debug("Current reservation Structure: "+oInv.mReservationStruct);
      }
    } finally {
      cat.endTimer("populateReservationStructWithReservation");
    }
  }

  protected void populateReservationStruct(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
                                           INVReservationStruct oNewStruct, ReservationRecord reservationRecord) {
    cat.beginTimer("populateReservationStruct");
    try {
      // OMS records are filled by the superclass. IV records copy their fields straight from oInv,
      // with the owner taken from orderEnterpriseKey.
      if(reservationRecord.type == ReservationRecord.OMSGIV) {
        // if reservation record is of OM type populate accordingly
        super.populateReservationStruct(oEnv, oInv, oNewStruct);
      } else {
        // if record is of IV type
        oNewStruct.sItemId = oInv.sItemId;
        oNewStruct.sProductClass = oInv.sProductClass;
        oNewStruct.sReservationId = oInv.sReservationId;
        oNewStruct.sSegment = oInv.sSegment;
        oNewStruct.sSegmentType = oInv.sSegmentType;
        oNewStruct.sShipNodekey = oInv.sShipNode;
        oNewStruct.sTagNumber = oInv.sTagNumber;
        oNewStruct.sUOM = oInv.sUOM;

        oNewStruct.sDemandType = oInv.sDemandType;
        oNewStruct.sOwnerKey = oInv.orderEnterpriseKey;
        oNewStruct.oInv = oInv;
      }

    } finally {
      cat.endTimer("populateReservationStruct");
    }
  }

  /**
   * Keeps records in insertion order. The total sums reservedQty, so consumption through
   * availableQty does not lower it.
   */
  private static class ReservationHolder {
    List<ReservationRecord> existingReservations = new ArrayList<>();
    double totalQtyAcrossReservations = 0;
    /**
     * Starts as null: resetIterator must be called before hasNext or getNextReservationRecord.
     */
    Iterator iterator = null;

    private void add(ReservationRecord eR) {
      existingReservations.add(eR);
      totalQtyAcrossReservations += eR.reservedQty;
    }

    private void addAll(List<ReservationRecord> eRs) {
      for (ReservationRecord eR : eRs) {
        add(eR);
      }
    }

    private double getTotalQty() {
      return totalQtyAcrossReservations;
    }

    private List<ReservationRecord> getReservations() {
      return existingReservations;
    }

    void resetIterator() {
      iterator = existingReservations.iterator();
    }

    boolean hasNext() {
      return iterator.hasNext();
    }

    ReservationRecord getNextReservationRecord() {
      return iterator.hasNext() ? (ReservationRecord )iterator.next() : null;
    }

  }


  /**
   * This is a class which packages the type of reservation coming from which system.
   */
  private static class ReservationRecord {

    /**
     * Type codes: OMS pre-migration, IV by reference and IV by id. Cancellation and consumption
     * only distinguish OMSGIV from the other two.
     */
    static final int OMSGIV = 0;
    static final int IVRef = 1;
    static final int IVId = 2;

    /**
     * reservedQty stays fixed, while availableQty starts equal to it and is lowered only by
     * consumeReservations or, for delta records, set to 0.
     */
    private final double reservedQty;
    private double availableQty;
    private final int type;
    private ReservationQtyTrackProxy reservationDetails;
    private YFS_Inventory_Reservation omsReservation;

    /**
     * IV details are kept only for the two IV types; for an OMSGIV type they stay null.
     */
    private ReservationRecord(double qty, int type, ReservationQtyTrackProxy details) {
      this.type = type;
      this.reservedQty = qty;
      this.availableQty = qty;
      if(type == IVRef || type == IVId) {
        this.reservationDetails = details;
      }
    }

    /**
     * The OMS object is kept only for OMSGIV records.
     */
    private ReservationRecord(double qty, int type, YFS_Inventory_Reservation omsReservationDbObj) {
      this.type = type;
      this.reservedQty = qty;
      this.availableQty = qty;
      if (type == OMSGIV) {
        this.omsReservation = omsReservationDbObj;
      }
    }

    /**
     * Fields are compared in a fixed order, and the first mismatch is logged and ends the check;
     * reservationDetails must be non-null.
     */
    private boolean matchIVRes(YFS_INVENTORY_MAIN_STRUCT oInv) {
      boolean match = true;
      String resId = reservationDetails.getReservationOutput().getReservationId();
      String inpVal = oInv.getInvItemId();
      String resVal = reservationDetails.getReservationOutput().getItemId();

      match = equal(resVal,inpVal);
      if (!match) {
        logMismatch(resId + " ITEMID", inpVal, resVal);
        return false;
      }

      inpVal = oInv.getInvItemPC();
      resVal = reservationDetails.getReservationOutput().getProductClass();


      match = equal(resVal,inpVal);
      if (!match) {
        logMismatch(resId + " PRODUCT CLASS", inpVal, resVal);
        return false;
      }

      inpVal = oInv.getInvItemUOM();
      resVal = reservationDetails.getReservationOutput().getUnitOfMeasure();

      match = equal(resVal,inpVal);
      if (!match) {
        logMismatch(resId + " UOM", inpVal, resVal);
        return false;
      }

      inpVal = oInv.sShipNode;
      resVal = reservationDetails.getReservationOutput().getShipNode();

      match = equal(resVal,inpVal);
      if (!match) {
        logMismatch(resId + " SHIPNODE", inpVal, resVal);
        return false;
      }

      inpVal = oInv.sSegment;
      resVal = reservationDetails.getReservationOutput().getSegment();

      match = equal(resVal,inpVal);
      if (!match) {
        logMismatch(resId + " SEGMENT", inpVal, resVal);
        return false;
      }

      inpVal = oInv.sSegmentType;
      resVal = reservationDetails.getReservationOutput().getSegmentType();

      match = equal(resVal,inpVal);
      if (!match) {
        logMismatch(resId + " SEGMENT TYPE", inpVal, resVal);
        return false;
      }

      return true;
    }

    /**
     * The field name passed in already includes the reservation id, so a log line identifies both.
     */
    private void logMismatch(String fieldName, String inputVal, String resVal) {
      if (cat.isDebugEnabled()) {
        cat.debug(fieldName + " does not match. Input:[" + inputVal + "], Reservation:[" + resVal + "]");
      }
    }

    private static boolean equal(Object one, Object two) { return YFCCommon.equals(one, two); }

    @Override
    public String toString() {
      return "type: " + type + "|reservedQty: " + reservedQty + "|availableQty: " + availableQty +"|IV reservation:" + reservationDetails + "|OM reservation:" + omsReservation;
    }
  }

  @Override
  public boolean isSettingDeliveryMethodRequiredForReservation() {
    // Pairs with setDeliveryMethodForReservation above, which makes sure a delivery method exists
    // by defaulting to SHP.
    return true;
  }
}
