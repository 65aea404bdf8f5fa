/*
 * Applies inventory demand changes to the capacity consumption records of resource pools at a ship
 * node, and answers resource-pool list and availability requests by delegating to other classes.
 * handleCapacityAllocation finds the pools that match the demand's node, item and delivery
 * methods. For each pool it picks the consumption record through getResPoolConsumptionDetails and
 * hands the cache a signed adjustment keyed by the pool's capacity unit of measure. Pools measured
 * in RELEASE units move by at most one unit per record in each pass, so a release counts once
 * whatever its quantity. Reductions for reservations on slotted pools only use records already
 * stored in the database, found with a where clause built from every key of a cached record.
 */
package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ReservationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Consmptn_DtlsDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Order_Header;
import com.pelmevel.shared.dbi.YFS_Order_Line;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Consmptn_Dtls;
import com.pelmevel.shared.dbi.YFS_Service_Slot;
import com.pelmevel.shared.inv.INVCapacityManager;
import com.pelmevel.shared.inv.INVConstants;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVNodeCapacityAdjustmentStruct;
import com.pelmevel.shared.inv.INVResourcePoolQueryStruct;
import com.pelmevel.shared.inv.YFSInventoryStatusStruct;
import com.pelmevel.shared.inv.YFSResourcePoolAttributeCommon;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.struct.INVDateNodeEligibilityStruct;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.omp.promising.YFSPromiseResourcePoolAvail;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCTimeZone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class INVCapacityManagerImpl implements INVCapacityManager {

	private static YFCLogCategory cat = YFCLogCategory.instance(INVCapacityManagerImpl.class);

	/**
	 * Shared instance, built eagerly and returned by getInstance. The constructor is public, so
	 * other instances can exist, and the class keeps no instance state.
	 */
	private static INVCapacityManagerImpl _instance = new INVCapacityManagerImpl();

	public static INVCapacityManagerImpl getInstance() {
		return _instance;
	}

	public INVCapacityManagerImpl() {
		cat.debug("INVCapacityManagerImpl.<begin>");
	}

	/**
	 * Uses a new INVGetResourcePoolList for each call. The finally block closes the timer even
	 * when the query throws.
	 */
	@Override
	public List getResourcePoolList(YFSContext oEnv, INVResourcePoolQueryStruct queryStruct) {
		cat.beginTimer("getResourcePoolList");
		try {
			INVGetResourcePoolList oResPoolList = new INVGetResourcePoolList();
			return oResPoolList.getResourcePoolList(oEnv, queryStruct);

		} finally {
			cat.endTimer("getResourcePoolList");
		}
	}

	/**
	 * Returns a fresh INVResPoolDateCapacity on each call, typed as the promising availability
	 * interface. Nothing is cached here.
	 */
	public YFSPromiseResourcePoolAvail getResPoolAvail() {
		cat.beginTimer("getResPoolAvail");
		try {
			INVResPoolDateCapacity oCapacity = new INVResPoolDateCapacity();
			return oCapacity;
		} finally {
			cat.endTimer("getResPoolAvail");
		}
	}

	/**
	 * Only packs its arguments into an INVNodeCapacityAdjustmentStructImpl, the struct type that
	 * handleCapacityAllocation reads. No lookup or check happens here.
	 */
	public INVNodeCapacityAdjustmentStruct getNodeCapacityAdjustmentStruct(YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oAdjustDemand,
			double dChangeQty, YFSInventoryStatusStruct oInvStatusStruct, boolean bPromisingCallMade, YTimestamp consumptionDate) {
		INVNodeCapacityAdjustmentStruct struct = new INVNodeCapacityAdjustmentStructImpl(oInv, oAdjustDemand, dChangeQty, oInvStatusStruct,
				bPromisingCallMade, consumptionDate);
		return struct;
	}

	/**
	 * Returns true when at least one consumption record was given to the cache for adjustment.
	 * Returns false when there is no ship node, when the demand is neither promised nor allocated,
	 * or when no pool yielded a record. The timer is ended by hand on both exits.
	 */
	@Override
	public boolean handleCapacityAllocation(YFSContext oEnv, INVNodeCapacityAdjustmentStruct struct) {
		cat.beginTimer("handleCapacityAllocation");
		boolean isConsumptionCreated = false;
		String sShipNode = struct.getShipNode();

		if (YFCCommon.isVoid(sShipNode)) {
			cat.debug("No ship node");
			cat.endTimer("handleCapacityAllocation");
			return isConsumptionCreated;
		}

		// some useful local data
		double dAdjustQty = struct.getInventoryAdjustmentQuantity();
		String orderLineKey = struct.getOrderLineKey();

		YFS_Order_Header oOrder = OMPFactory.getCache(oEnv).getOrderHeader(oEnv, struct.getOrderHeaderKey(), null, null, null, null);
		YFS_Order_Line oLine = null;
		if (!YFCCommon.isVoid(orderLineKey)) {
			oLine = (YFS_Order_Line) oOrder.getOrderLine(oEnv, orderLineKey, 0, 0);
		}

		// The line's delivery method is added to the struct's delivery methods before the pool
		// search, so findInventoryResourcePools filters pools by it. Without a line the set may
		// stay empty, and the filter then falls back to SHP.
		if ((oLine != null) && (oLine.getDelivery_Method() != null)) {
			struct.getInventoryMainStruct().colDeliveryMethod.add(oLine.getDelivery_Method());
		}

		YFS_Inventory_Demand oNewDemand = struct.getInventoryDemand();

		// Capacity is only adjusted for promised or allocated demands
		if (oNewDemand.PromisedDemand(oEnv) || oNewDemand.Allocated(oEnv)) {
			Collection<YFS_Res_Pool> colResPool = findInventoryResourcePools(oEnv, struct.getInventoryMainStruct(), sShipNode);

			YFS_Res_Pool_Consmptn_Dtls existingCapacity = null;
			Iterator<YFS_Res_Pool> iter = colResPool.iterator();
			while (iter.hasNext()) {
				YFS_Res_Pool oResPool = iter.next();
				// Delivery methods this pool covers. They are used only when a RELEASE reduction
				// must decide whether other order lines share the pool.
				List<String> dmValues = oResPool.getResourcePoolAttributeValuesList("DeliveryMethod");

				// Do this only for the main ship node.
				if (!YFCCommon.equals(oResPool.getNode_Key(), sShipNode)) {
					continue;
				}
				// Each pool gets a fresh map, so it holds only this pool's single entry from
				// capacity UOM to quantity.
				Map<String, Double> mAvailCapMap = new HashMap<String, Double>();
				existingCapacity = null;

				// A reservation ID takes priority over the order line. A zero adjustment, or a
				// demand with neither key, leaves existingCapacity null, so the pool is skipped.
				if (!YFCCommon.isVoid(struct.getReservationID())) {
					cat.debug("Adjusting Res Pool Capacity Consumption for reservation id %s", struct.getReservationID());
					existingCapacity = getResPoolConsumptionDetails(oEnv, struct, existingCapacity, oResPool, null);
				} else if (!YFCCommon.isVoid(orderLineKey)) {
					cat.debug("Adjusting Res Pool Capacity Consumption for order header key=%s", struct.getOrderHeaderKey());

					String sOrderReleaseKey = "";
					// Only RELEASE pools key their consumption by order release. Other pools pass
					// an empty release key.
					if (YFCCommon.equals(oResPool.getCapacity_Uom(), "RELEASE")) {
						sOrderReleaseKey = struct.getOrderReleaseKey();
						cat.debug("Specifically for Order Release=%s", sOrderReleaseKey);
					}

					// A reduction on a RELEASE pool outside a promising call fetches the record
					// only when isInvCapacityReductionRequiredForOrderLine returns true. Otherwise
					// existingCapacity stays null and the consumed capacity is left as it is.
					if (YFCDoubleUtils.lessThan(dAdjustQty, 0.0)) {
						if (struct.isPromisingCalledForResourcePool()) {
							existingCapacity = getResPoolConsumptionDetails(oEnv, struct, existingCapacity, oResPool, sOrderReleaseKey);
						} else if (!YFCCommon.equals(oResPool.getCapacity_Uom(), "RELEASE")) {
							existingCapacity = getResPoolConsumptionDetails(oEnv, struct, existingCapacity, oResPool, sOrderReleaseKey);
						} else if (isInvCapacityReductionRequiredForOrderLine(oEnv, struct, struct.getConsumptionDate(), sShipNode, dmValues)) {
							existingCapacity = getResPoolConsumptionDetails(oEnv, struct, existingCapacity, oResPool, sOrderReleaseKey);
						}
					} else if (YFCDoubleUtils.greaterThan(dAdjustQty, 0.0)) {
						existingCapacity = getResPoolConsumptionDetails(oEnv, struct, existingCapacity, oResPool, sOrderReleaseKey);
					}
				}

				if (existingCapacity != null) {
					if (cat.isDebugEnabled()) {
						cat.debug("existingCapacity.isNew=" + existingCapacity.isNewRecord());
						cat.debug("existingCapacity Start and End TimeStamp :" + existingCapacity.getStartTimestamp() + " - "
								+ existingCapacity.getEndTimestamp());
						cat.debug("Adjusted quantity is " + dAdjustQty);
						cat.debug("existingCapacity.CurrentCapacity=" + existingCapacity.getCurrentCapacity());
						cat.debug("existingCapacity.AdjustCapacity=" + existingCapacity.getAdjustCapacity(oResPool.getCapacity_Uom()));
					}
					if (YFCDoubleUtils.greaterThan(dAdjustQty, 0.0)) {
						// increase capacity
						if (YFCCommon.equals(oResPool.getCapacity_Uom(), "RELEASE")) {
							// A release consumes one unit whatever its quantity. For example,
							// adding 5 against a record whose current capacity is 0 adds 1, while
							// a record already at 2 gets 0.
							if (YFCDoubleUtils.equals(existingCapacity.getCurrentCapacity(), 0.0)) {
								dAdjustQty = 1.0D;
							} else {
								dAdjustQty = 0.0D;
							}

							cat.debug("RELEASE capacity UOM caused dAdjustQty to be " + dAdjustQty);
						}

						mAvailCapMap = setAvailableCapacities(oEnv, existingCapacity, dAdjustQty, mAvailCapMap);

						INVFactory.getCache(oEnv).adjustCachedResPoolConsmptnDtls(oEnv, existingCapacity, mAvailCapMap, 1);
						isConsumptionCreated = true;
					} else {

						// decrease capacity
						if (YFCCommon.equals(oResPool.getCapacity_Uom(), "RELEASE")) {
							// If the reservation itself still has a positive quantity, or the
							// database holds other positive reservations with the same ID, node,
							// ship date and demand type, the release capacity is left alone and
							// this pool is skipped.
							if (((struct.getInventoryReservation() != null) && YFCDoubleUtils.greaterThan(struct.getInventoryReservation().getQuantity(),
									0.0)) || (getSimilarReservationsForConsmptn(oEnv, struct.getInventoryMainStruct()).size() > 0)) {
								cat.debug(" Reservation still exist, capacity RELEASE unchanged ");
								// we should not mess with capacity for any
								// existing reservation
								continue;
							}

							// bIsUpdated marks a record already reduced by one while this object
							// lives. A marked record with non-zero current capacity gets 0.
							// Otherwise, a record whose RELEASE adjust capacity is not negative is
							// reduced by 1 and marked, and one with a negative adjust capacity
							// gets 0.
							if (!YFCDoubleUtils.equals(existingCapacity.getCurrentCapacity(), 0.0)
									&& (YFCDoubleUtils.equals(existingCapacity.getCurrentCapacity(), 0.0) || existingCapacity.bIsUpdated)) {
								dAdjustQty = 0.0D;
							} else if (!YFCDoubleUtils.lessThan(existingCapacity.getAdjustCapacity("RELEASE"), 0.0)) {
								dAdjustQty = -1.0D;
								existingCapacity.bIsUpdated = true;
							} else {
								dAdjustQty = 0.0D;
							}
							cat.debug("RELEASE capacity UOM caused dAdjustQty to be " + dAdjustQty);
						}

						mAvailCapMap = setAvailableCapacities(oEnv, existingCapacity, dAdjustQty, mAvailCapMap);

						INVFactory.getCache(oEnv).adjustCachedResPoolConsmptnDtls(oEnv, existingCapacity, mAvailCapMap, 1);
						isConsumptionCreated = true;
					}
				}
				mAvailCapMap.clear();
			}
		}
		cat.endTimer("handleCapacityAllocation");
		return isConsumptionCreated;
	}

	/**
	 * Finds the consumption record for one pool. It comes from the INVFactory cache, or from the
	 * database for reservation reductions on slotted pools. existingCapacity is only the fallback
	 * result and comes back unchanged when nothing matches.
	 */
	private YFS_Res_Pool_Consmptn_Dtls getResPoolConsumptionDetails(YFSContext oEnv, INVNodeCapacityAdjustmentStruct struct,
			YFS_Res_Pool_Consmptn_Dtls existingCapacity, YFS_Res_Pool oResPool, String sOrderReleaseKey) {

		cat.debug("Checking Capacity for Consumption Date : " + struct.getConsumptionDate());

		// When true, a slot matches only if the consumption time is strictly after the slot's
		// start. When false, a time at or after the start matches.
		final boolean bConsiderSlotEndTime = YFCConfigurator.getInstance().getBooleanProperty("yfs.nodecapacity.considerSlotEndTime", false);

		String rpTimeZone = oResPool.getTimezone();

		if (!YFCCommon.isVoid(oResPool.getService_Slot_Group_Id())) {
			List slotList = oResPool.getServiceSlotGroup().getServiceSlotList();
			// Reversed so the loops below visit the slots from the end of the list backwards. The
			// first slot in that order whose start the consumption time has reached is the one
			// taken.
			Collections.reverse(slotList);

			// Anything other than a reservation reduction is matched by clock time against slot
			// starts. Reservation reductions take the stored-record search in the else branch.
			if (YFCCommon.isVoid(struct.getReservationID()) || !(struct.getInventoryAdjustmentQuantity() < 0)) {
				YTimestamp tConsumptionDateTS = struct.getConsumptionDate();

				// With the node-locale option, the consumption timestamp is converted to the
				// pool's time zone before its date and time are compared with slot starts.
				if (YFCConfigurator.getInstance().getBooleanProperty("yfs.useNodeLocaleTimeForCapacityCheck", false)) {
					tConsumptionDateTS = YFCTimeZone.getTimeZoneTimestamp(struct.getConsumptionDate(), rpTimeZone);
				}

				cat
						.debug("Adjusting Capacity for Consumption Date for Timezone " + rpTimeZone + " " + tConsumptionDateTS);

				Iterator iter = slotList.iterator();
				while (iter.hasNext()) {
					YFS_Service_Slot slot = (YFS_Service_Slot) iter.next();

					// Example without the end-time option, with slots listed as 08:00 then 12:00
					// and so visited as 12:00 then 08:00. A consumption at 10:30 fails 12:00 and
					// matches 08:00, so the record for that day and the 08:00 slot is returned.
					if (bConsiderSlotEndTime && YTime.newTime(tConsumptionDateTS.getYTime()).gt(slot.getStart_Time())) {
						cat.debug("Adjusting Res Pool Capacity Consumption for reservation id " + struct.getReservationID());
						existingCapacity = INVFactory.getCache(oEnv).getResPoolConsmptnDtlsFromCachedList(oEnv,
								oResPool.getResource_Pool_Key(), null, null, tConsumptionDateTS.getYDate(), slot.getStart_Time(), slot.getEnd_Time(),
								struct.getReservationID(), struct.getOrderHeaderKey(), null, sOrderReleaseKey, null, 0L, null, false, false);
						return existingCapacity;
					}

					else if (!bConsiderSlotEndTime && YTime.newTime(tConsumptionDateTS.getYTime()).gte(slot.getStart_Time())) {
						cat.debug("Adjusting Res Pool Capacity Consumption for reservation id " + struct.getReservationID());
						existingCapacity = INVFactory.getCache(oEnv).getResPoolConsmptnDtlsFromCachedList(oEnv,
								oResPool.getResource_Pool_Key(), null, null, tConsumptionDateTS.getYDate(), slot.getStart_Time(), slot.getEnd_Time(),
								struct.getReservationID(), struct.getOrderHeaderKey(), null, sOrderReleaseKey, null, 0L, null, false, false);
						return existingCapacity;

					} else if (YFCConfigurator.getInstance().getBooleanProperty("yfs.useDefaultCapctyConsmptnSlotDtls", false)) {
						// Created the record with default slot details
						existingCapacity = INVFactory.getCache(oEnv).getResPoolConsmptnDtlsFromCachedList(oEnv, oResPool.getResource_Pool_Key(),
								null, null, tConsumptionDateTS.getYDate(), slot.getStart_Time(), slot.getEnd_Time(), struct.getReservationID(),
								struct.getOrderHeaderKey(), null, sOrderReleaseKey, null, 0L, null, false, false);
					}
				}

				// If no slot matched, this is the caller's value. With the default-details option
				// it is instead the record for the last slot visited, which is the first slot in
				// the original list.
				return existingCapacity;
			} else {

				// A sorted set, so the consumption date and its date in the pool's time zone
				// collapse into one entry when equal, and the candidates are tried latest first.
				TreeSet<YDate> relevantConsumptionDateSet = new TreeSet<YDate>();

				cat.debug("Adjusting Capacity for Reservation_ID = %s; Quantity : %s ;  Consumption Date %s ; Timezone  %s",
						struct.getReservationID(), struct.getInventoryAdjustmentQuantity(), rpTimeZone, struct.getConsumptionDate());

				relevantConsumptionDateSet.add(struct.getConsumptionDate().getYDate());

				// Also consider the consumption date in the resource pool's time zone
				if (YFCConfigurator.getInstance().getBooleanProperty("yfs.useNodeLocaleTimeForCapacityCheck", false)) {
					relevantConsumptionDateSet.add(YFCTimeZone.getTimeZoneTimestamp(struct.getConsumptionDate(), rpTimeZone).getYDate());
				}

				//check for the relevant records
				YFS_Res_Pool_Consmptn_Dtls existingCapacityonDate = null;
				Iterator dateIterator = relevantConsumptionDateSet.descendingIterator();
				while (dateIterator.hasNext()) {
					YDate oDate = (YDate) dateIterator.next();
					Iterator iter = slotList.iterator();
					while (iter.hasNext()) {
						YFS_Service_Slot slot = (YFS_Service_Slot) iter.next();
						
						// The cached record is keyed by reservation only and serves as a template
						// for the database lookup. Only a record that already exists in the table
						// is returned.
						existingCapacityonDate = INVFactory.getCache(oEnv).getResPoolConsmptnDtlsFromCachedList(oEnv,
								oResPool.getResource_Pool_Key(), null, null, oDate, slot.getStart_Time(), slot.getEnd_Time(),
								struct.getReservationID(), null, null, null, null, 0L, null, false, false);
						
						YFS_Res_Pool_Consmptn_Dtls oExistingConsmptnDtlsonDate = getExistingConsmptnDtls(oEnv, existingCapacityonDate);
						if (oExistingConsmptnDtlsonDate != null) {
							cat.debug("Capacity Consumption Details Found for Reservation_ID = %s ;  Consumption Date %s ; Timezone  %s",
									struct.getReservationID(), rpTimeZone, oDate);
							return oExistingConsmptnDtlsonDate;
						}
					}
				}

			}
		} else if (!YFCCommon.isVoid(struct.getReservationID())) {
			// Pools without slots use one whole-day window from INVConstants. The record is keyed
			// by reservation ID when one is present, otherwise by order header and release.
			cat.debug("Adjusting Res Pool Capacity Consumption for reservation id " + struct.getReservationID());
			existingCapacity = INVFactory.getCache(oEnv).getResPoolConsmptnDtlsFromCachedList(oEnv, oResPool.getResource_Pool_Key(), null, null,
					struct.getConsumptionDate().getYDate(), INVConstants.INV_INVENTORY_NODE_CAPACITY_START_TIME,
					INVConstants.INV_INVENTORY_NODE_CAPACITY_END_TIME, struct.getReservationID(), null, null, sOrderReleaseKey, null, 0L, null, false,
					false);
		} else {
			existingCapacity = INVFactory.getCache(oEnv).getResPoolConsmptnDtlsFromCachedList(oEnv, oResPool.getResource_Pool_Key(), null, null,
					struct.getConsumptionDate().getYDate(), INVConstants.INV_INVENTORY_NODE_CAPACITY_START_TIME,
					INVConstants.INV_INVENTORY_NODE_CAPACITY_END_TIME, null, struct.getOrderHeaderKey(), null, sOrderReleaseKey, null, 0L, null,
					false, false);
		}
		// Reservation reductions that find no stored record also end here, returning the caller's
		// value.
		return existingCapacity;
	}

	/**
	 * Returns the positive-quantity reservations that share the demand's reservation ID, ship
	 * node, required ship date and demand type. The result is empty when the ID, node or date is
	 * missing. The row limit of Integer.MAX_VALUE puts no practical cap on the list.
	 */
	private List<YFS_Inventory_Reservation> getSimilarReservationsForConsmptn(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {

		List<YFS_Inventory_Reservation> reservationList = new ArrayList<YFS_Inventory_Reservation>();
		if (YFCUtils.isVoid(oInv.sReservationId) || YFCUtils.isVoid(oInv.sShipNode) || (oInv.tRequiredShipDate == null)) {
			// cannot retrieve previous reservation
			return reservationList;
		}

		PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_ReservationDBHome.getInstance());
		qBldr.appendString("RESERVATION_ID", "=", oInv.sReservationId);
		qBldr.appendAND().appendString("SHIPNODE_KEY", "=", oInv.sShipNode);
		qBldr.appendAND().appendYDate("SHIP_DATE", "=", oInv.tRequiredShipDate);
		qBldr.appendAND().appendString("DEMAND_TYPE", "=", oInv.sDemandType);
		qBldr.append(" AND QUANTITY > 0 ");
		reservationList = YFS_Inventory_ReservationDBHome.getInstance().listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);

		return reservationList;
	}

	/**
	 * Stores the quantity under the capacity UOM of the record's own pool and returns the same map
	 * the caller passed in.
	 */
	private Map setAvailableCapacities(YFSContext oCtx, YFS_Res_Pool_Consmptn_Dtls existingCap, double dQty, Map<String, Double> mAvailCapMap) {

		YFS_Res_Pool oResPool = existingCap.getResPoolCapctyConsmptn().getResourcePool();
		mAvailCapMap.put(oResPool.getCapacity_Uom(), new Double(dQty));

		return mAvailCapMap;
	}

	/**
	 * Queries the pools at the ship node using the seller organization's capacity organization,
	 * the enterprise as calling organization, the item's group (PROD when there is no item) and
	 * the item ID as service item. Non-supervised pools are included. The result is then narrowed
	 * to the demand's delivery methods.
	 */
	private java.util.Collection<YFS_Res_Pool> findInventoryResourcePools(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sShipNode) {
		cat.beginTimer("findInventoryResourcePools");
		Set<String> nodeSet = new HashSet<String>();
		INVResourcePoolQueryStruct queryStruct = new INVResourcePoolQueryStruct();
		Collection<YFS_Res_Pool> resourcePool = null;
		if (!YFCCommon.isVoid(sShipNode)) {
			nodeSet.add(sShipNode);
		}

		YFS_Organization oSellerOrganization = YCPFactory.getCache(oEnv).getOrganization(oEnv, oInv.sOrganizationCode);

		queryStruct.setCapacityOrgCode(oSellerOrganization.getCapacity_Organization_Code());
		queryStruct.setCallingOrgCode(oInv.sEnterpriseCode);
		queryStruct.setShipToPersonInfo(null);
		if (oInv.oItem != null) {
			queryStruct.setItemGroupCode(oInv.oItem.getItem_Group_Code());
		} else {
			// Default to the product item group code
			queryStruct.setItemGroupCode("PROD");
		}
		queryStruct.setServiceItemId(oInv.sItemId);
		queryStruct.getNodeKeys().addAll(nodeSet);
		queryStruct.setSupervisorId(null);
		queryStruct.setConsiderNonSupervisedRes(true);

		// Goes through the capacity manager obtained from INVFactory rather than calling this
		// object directly.
		resourcePool = INVFactory.getInstance().getCapacityManager().getResourcePoolList(oEnv, queryStruct);
		resourcePool = filterResourcePoolsByDeliveryMethods(resourcePool, oInv.colDeliveryMethod);
		cat.endTimer("findInventoryResourcePools");
		return resourcePool;
	}

	private java.util.Collection<YFS_Res_Pool> filterResourcePoolsByDeliveryMethods(Collection<YFS_Res_Pool> resourcePool,
			Collection<String> colDeliveryMethod) {
		// A void or empty method list is replaced by a new set holding SHP. The caller's
		// collection is left unchanged, and pools are filtered as shipping.
		if (YFCCommon.isVoid(colDeliveryMethod) || (colDeliveryMethod.size() == 0)) {
			colDeliveryMethod = new HashSet<String>();
			colDeliveryMethod.add("SHP");
		}
		return YFSResourcePoolAttributeCommon.filterResourcePoolsByAttribute(resourcePool, "DeliveryMethod",
				colDeliveryMethod);
	}

	/**
	 * Returns true, meaning release capacity may be reduced, when the order has no eligibility
	 * map, when the line is missing from it, or when no other line of the same release is eligible
	 * for this date and node. Returns false when this line is still eligible. It also returns
	 * false when another eligible line shares the release, unless that line's delivery method
	 * differs from this line's, is a valid pool delivery method and is not in dmValues.
	 */
	private boolean isInvCapacityReductionRequiredForOrderLine(YFSContext oEnv, INVNodeCapacityAdjustmentStruct struct, YTimestamp oDate,
			String sShipnodeKey, List<String> dmValues) {
		try {
			cat.beginTimer("isInvCapacityReductionRequired");

			// The date's text followed directly by the node key, with no separator. The
			// eligibility lookups below compare this string as it is.
			String dateNodeKey = oDate.getYDate() + sShipnodeKey;

			boolean bResPoolConsumptionRequired = false;

			YFS_Order_Header oOrder = OMPFactory.getCache(oEnv).getOrderHeader(oEnv, struct.getOrderHeaderKey(), null, null, null, null);

			Map<String, INVDateNodeEligibilityStruct> dateNodeEligibilityMap = oOrder.getDateNodeCombinationsEligibleForResourcePoolConsumption();

			/** if null, no line requires consumption on resource pool, return **/
			if (dateNodeEligibilityMap == null || !dateNodeEligibilityMap.containsKey(struct.getOrderLineKey())) {
				return true;
			}

			INVDateNodeEligibilityStruct currentLineDateNodeEligibilityStruct = dateNodeEligibilityMap.get(struct.getOrderLineKey());

			/** Order Line has got proper quantity from right node for respective date. **/
			if (currentLineDateNodeEligibilityStruct.dateNodeKeysEligibleForResourcePoolConsumption.containsKey(dateNodeKey)) {
				if (cat.isDebugEnabled()) {
					cat.debug("Line (" + currentLineDateNodeEligibilityStruct.orderLineKey + ") has enough quantity");
				}
				bResPoolConsumptionRequired = true;
				return !bResPoolConsumptionRequired;
			}

			/** Order Line has got inadequate quantity from wrong node for respective date. **/
			String currentLineReleaseLogicalKey = currentLineDateNodeEligibilityStruct.releaseLogicalKey;

			/** Iterate over all lines and release quantities to find other too needing same date nodes **/
			Set<String> orderLineKeys = dateNodeEligibilityMap.keySet();
			// The loop stops at the first other line that still needs the same date-node key.
			for (String otherOrderLineKey : orderLineKeys) {

				if (bResPoolConsumptionRequired) {
					break;
				}

				if (YFCCommon.equals(otherOrderLineKey, currentLineDateNodeEligibilityStruct.orderLineKey)) {
					continue;
				}

				INVDateNodeEligibilityStruct otherLineDateNodeEligibilityStruct = dateNodeEligibilityMap.get(otherOrderLineKey);

				// Skip lines whose delivery method differs, is a valid resource pool
				// delivery method and is not covered by this resource pool
				if (!YFCCommon.equals(currentLineDateNodeEligibilityStruct.deliveryMethod, otherLineDateNodeEligibilityStruct.deliveryMethod)) {
					if (YFSResourcePoolAttributeCommon.getValidResourcePoolAttributeValues("DeliveryMethod").contains(
							otherLineDateNodeEligibilityStruct.deliveryMethod)) {
						if (!dmValues.contains(otherLineDateNodeEligibilityStruct.deliveryMethod)) {
							// Do not net off the quantity from both the resource pools.
							continue;
						}
					}
				}

				String otherLineReleaseLogicalKey = otherLineDateNodeEligibilityStruct.releaseLogicalKey;

				// Lines with a different release logical key never block the reduction.
				if (!YFCCommon.equals(currentLineReleaseLogicalKey, otherLineReleaseLogicalKey)) {
					continue;
				}

				if (otherLineDateNodeEligibilityStruct.dateNodeKeysEligibleForResourcePoolConsumption.containsKey(dateNodeKey)) {
					if (cat.isDebugEnabled())
						cat.debug("Another line (" + otherLineDateNodeEligibilityStruct.orderLineKey + ") has same quantity in a release for line ("
								+ currentLineDateNodeEligibilityStruct.orderLineKey + ")");
					bResPoolConsumptionRequired = true;
				}

			}

			return !bResPoolConsumptionRequired;
		} finally {
			cat.endTimer("isInvCapacityReductionRequired");
		}
	}

	/**
	 * Returns the stored row that matches every key of the cached record. The caller treats null
	 * as no stored match.
	 */
	private YFS_Res_Pool_Consmptn_Dtls getExistingConsmptnDtls(YFSContext oEnv, YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls) {
		PLTQueryBuilder bldr = getExistingConsmptnDtlWC(oConsmptnDtls);
		return YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().selectWithWhere(oEnv, bldr);

	}

	/**
	 * Builds a where clause from each key of the record. Void keys are matched against a
	 * single-space value, except the release key, which uses appendVoid, and the pool consumption
	 * key, which is left out of the clause when void.
	 */
	PLTQueryBuilder getExistingConsmptnDtlWC(YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls) {
		PLTQueryBuilder bldr = new PLTQueryBuilder((YFCEntityDBHome) YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance()); 
		if (!YFCCommon.isVoid(oConsmptnDtls.getReservation_ID()))
		{
			bldr.appendString("RESERVATION_ID", "=", oConsmptnDtls.getReservation_ID());
		}
		else
		{
			// Every later condition starts with AND, so this first condition is always written,
			// either as an equality or as the blank match.
			bldr.append(" RESERVATION_ID = ' '"); 
		}
		if (!YFCCommon.isVoid(oConsmptnDtls.getOrder_Line_Key()))
		{
			bldr.appendAND().appendString("ORDER_LINE_KEY", "=",
					oConsmptnDtls.getOrder_Line_Key());
		}
		else
		{
			bldr.append(" AND ORDER_LINE_KEY = ' '"); 
		}
			
		if (!YFCCommon.isVoid(oConsmptnDtls.getOrder_Header_Key()))
		{
			bldr.appendAND().appendString("ORDER_HEADER_KEY", "=",
					oConsmptnDtls.getOrder_Header_Key());
		}
		else
		{
			bldr.append(" AND ORDER_HEADER_KEY = ' '");	
		}
		if (!YFCCommon.isVoid(oConsmptnDtls.getOrder_Release_Key()))
		{
			bldr.appendAND().appendString("ORDER_RELEASE_KEY", "=",
					oConsmptnDtls.getOrder_Release_Key());
		}
		else
		{
			bldr.appendAND().appendVoid("ORDER_RELEASE_KEY");
		}	
			
		if (!YFCCommon.isVoid(oConsmptnDtls.getWork_Order_Key()))
		{
			bldr.appendAND().appendString("WORK_ORDER_KEY", "=",
					oConsmptnDtls.getWork_Order_Key());
		}
		else
		{
			bldr.append(" AND WORK_ORDER_KEY = ' '");
		}
			
		if (!YFCCommon.isVoid(Long.toString(oConsmptnDtls.getAppt_Seq())))
		{
			bldr.appendAND().appendLong("APPT_SEQ", "=", oConsmptnDtls.getAppt_Seq());
		}
		else
		{
			bldr.append(" AND APPT_SEQ = 0");
		}
		
		if (!YFCCommon.isVoid(oConsmptnDtls.getRes_Pool_Capcty_Consmptn_Key()))
		{
			bldr.appendAND().appendString("RES_POOL_CAPCTY_CONSMPTN_KEY",
					"=", oConsmptnDtls.getRes_Pool_Capcty_Consmptn_Key());
		}
		return bldr;
	}
}
