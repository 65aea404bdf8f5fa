/*
 * Works out and reserves availability for kit items, where a kit counts only as many whole times
 * as every component line can supply. fillParentInv turns each kit line into a child inventory
 * struct that carries a scaled quantity and the parent's settings. The public entry points then
 * build a parent demand and hand it to checkKitAvailabilityForADemand. That method walks ship
 * nodes one at a time and uses findParentQtyForAShipNode to add whole kits to the demand's
 * allocated quantity until it is filled or no node is left. A separate static builder makes the
 * where clause that finds existing reservations matching a given one.
 */
package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ReservationDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Order_Kit_Line;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the availability manager for kits, delegating per-item work such as demand
 * construction, item details and locking to the instance returned by getInstance().
 */
public class YFSAvailabilityManagerImpl
		implements
			YFSAvailabilityManager,
			YFSDatabaseTypes,
			YFSConsts,
			YFSAPILiterals,
			YFSErrors,
			YFSTransactionEvents,
			YFSRulesDefn {
	
	/**
	 * Logger whose timers bracket each public and kit-walk method, so every beginTimer is paired
	 * with endTimer in a finally block.
	 */
	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSAvailabilityManagerImpl.class);
	
	/**
	 * Builds a query for reservations that match oCheckReservation column by column. A void value
	 * is matched against a single-space column value rather than left unfiltered, so a blank field
	 * only matches blank rows.
	 */
	static PLTQueryBuilder getExistingInventoryReservationListWC(
			YFSContext oEnv, YFS_Inventory_Reservation oCheckReservation,
			String sEnterpriseKey, boolean bIgnoreExpDate,
			boolean bIgnoreReservationDate, boolean bIgnorePAD,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		
		PLTQueryBuilder qBldr = new PLTQueryBuilder(
				YFS_Inventory_ReservationDBHome.getInstance());
		
		// add query on Inventory Item Key
		qBldr.appendString("INVENTORY_ITEM_KEY", "=", oCheckReservation
				.getInventory_Item_Key());
		
		// add query on Reservation Id
		if (!YFCUtils.isVoid(oCheckReservation.getReservation_Id())) {
			// Uses appendAND before each later condition because the item key condition above is
			// always present, so every later clause can safely start with AND.
			qBldr.appendAND().appendString("RESERVATION_ID", "=",
					oCheckReservation.getReservation_Id());
		} else {
			qBldr.append(" AND RESERVATION_ID = ' '");
		}
		
		// add query on Segment
		if (!YFCUtils.isVoid(oCheckReservation.getSegment())) {
			qBldr.appendAND().appendString("SEGMENT", "=",
					oCheckReservation.getSegment());
		} else {
			qBldr.append(" AND SEGMENT = ' '");
		}
		
		// add query on Shipnode Key
		if (!YFCUtils.isVoid(oCheckReservation.getShipnode_Key())) {
			qBldr.appendAND().appendString("SHIPNODE_KEY", "=",
					oCheckReservation.getShipnode_Key());
		} else {
			qBldr.append(" AND SHIPNODE_KEY = ' '");
		}
		
		// add query on Owner Key
		if (!YFCUtils.isVoid(oCheckReservation.getOwner_Key())) {
			
			// Match any seller that shares the owner's inventory organization
			getQueryForAllSellers(oEnv, qBldr, oCheckReservation.getOwner_Key());
		} else {
			qBldr.append(" AND OWNER_KEY = ' '");
		}
		
		// add query on Demand Type, only when no order line reference is set
		if (!YFCCommon.isVoid(oInv) && oInv != null
				&& YFCUtils.isVoid(oInv.sOLRReference)
				&& YFCUtils.isVoid(oInv.sOrderLineReference)) {
			if (!YFCUtils.isVoid(oCheckReservation.getDemand_Type())) {
				qBldr.appendAND().appendString("DEMAND_TYPE", "=",
						oCheckReservation.getDemand_Type());
			} else {
				qBldr.append(" AND DEMAND_TYPE = ' '");
			}
		}
		
		// add query on Inventory Tag Key
		if (!YFCUtils.isVoid(oCheckReservation.getInventory_Tag_Key())) {
			qBldr.appendAND().appendString("INVENTORY_TAG_KEY", "=",
					oCheckReservation.getInventory_Tag_Key());
		} else {
			qBldr.append(" AND INVENTORY_TAG_KEY = ' '");
		}
		
		// add query on Ship Date, check for rule on enterprise 
		YDate tShipDate = oCheckReservation.getShip_Date();
		// Defaults to exact ship date matching; the enterprise rule is read only when an
		// enterprise key is supplied.
		String sRuleValue = "Y";
		
		if (!YFCCommon.isVoid(sEnterpriseKey)) {
			YFCDataBuf oDataBuf = new YFCDataBuf();
			oDataBuf.append("EnterpriseCode", sEnterpriseKey);
			sRuleValue = YFSRuleManager.getSystemRules(oEnv, oDataBuf, "ORDER",
					"CONSIDER_RESERVATIONS_WITH_EXACT_DATE");
		}
		
		if (sRuleValue.equals("Y")) {
			qBldr.appendAND().appendYDate("SHIP_DATE", "=", tShipDate);
		} else if (!bIgnoreReservationDate) {
			qBldr.appendAND().appendYDate("SHIP_DATE", "<=", tShipDate);
		}
		
		// add query on Expiration Date
		if (!bIgnoreExpDate) {
			// Drops reservations whose expiration date is not after the current database date.
			qBldr.appendAND().appendYDate("EXPIRATION_DATE", ">",
					oEnv.getDBDate().getYDate());
		}
		
		// add query on Minimum Ship By Date
		if (oCheckReservation.getMin_Ship_By_Date() != null) {
			qBldr.appendAND().appendYDate("MIN_SHIP_BY_DATE", "=",
					oCheckReservation.getMin_Ship_By_Date());
		} else {
			qBldr.append(" AND MIN_SHIP_BY_DATE IS NULL ");
		}
		
		// add query on Product Availability Date
		if (!bIgnorePAD) {
			if (oCheckReservation.getProduct_Availability_Date() != null) {
				qBldr.appendAND().appendYDate("PRODUCT_AVAILABILITY_DATE", "=",
						oCheckReservation.getProduct_Availability_Date());
			} else {
				qBldr.append(" AND PRODUCT_AVAILABILITY_DATE IS NULL ");
			}
		}
		
		// With several matches, the latest ship date comes first.
		qBldr.appendOrderBy("SHIP_DATE DESC"); // newer reservations should be
											   // given priority
		return qBldr;
	}
	
	/**
	 * Appends an OWNER_KEY condition to bldr. It uses an IN list of organization codes for every
	 * seller sharing sSeller's inventory organization, or a plain equality on sSeller when the
	 * organization or its inventory organization code is void.
	 */
	private static void getQueryForAllSellers(YFSContext oEnv,
			PLTQueryBuilder bldr, String sSeller) {
		// Get the inventory organization code of the seller. From the inventory organization code get a list of
		// all sellers mapped to that inventory organization.
		
		// If the seller organization is not found, only this seller is matched
		YFS_Organization oOrganization = YCPFactory.getInstance()
				.getOrganization(oEnv, sSeller);
		if (oOrganization != null) {
			//Initialize a list variable
			List colOrganization = new ArrayList();
			// If the seller org has an inventory organization associated to it
			if (!YFCCommon.isVoid(oOrganization
					.getInventory_Organization_Code())) {
				// Query builder to get a list of all sellers for the corresponding inventory organization
				PLTQueryBuilder qBldr = new PLTQueryBuilder(
						YFS_OrganizationDBHome.getInstance());
				
				// Append query to check for inventory organization code 
				if (YFCCommon.isVoid(oOrganization
						.getInventory_Organization_Code()))
					qBldr
							.append(" INVENTORY_ORGANIZATION_CODE = ' ' ");
				else
					qBldr.appendString("INVENTORY_ORGANIZATION_CODE", "=",
							oOrganization.getInventory_Organization_Code());
				
				// Append query to check for Is seller
				qBldr.appendAND().append(" IS_SELLER = 'Y'");
				
				// Get the list of all sellers for corresponding inventory organization
				colOrganization = YFS_OrganizationDBHome
						.getInstance().listWithWhere(oEnv, qBldr,
								java.lang.Integer.MAX_VALUE);
				
				// Keeps the requesting seller in the IN list even when it is not flagged as a
				// seller itself.
				if (!colOrganization.contains(oOrganization))
					colOrganization.add(oOrganization);
				
				// Append query to check if it is one of the sellers
				if (colOrganization.size() > 0) {
					// The AND is appended here because createOrganizationListInClause writes only
					// the IN condition.
					bldr.appendAND();
					createOrganizationListInClause(colOrganization,
									"OWNER_KEY", bldr);
				} else {
					// No sellers found, just match this seller on OWNER_KEY
					bldr.appendAND().appendString("OWNER_KEY", "=",
							sSeller);
				}
			} else {
				bldr.appendAND().appendString("OWNER_KEY", "=",
						sSeller);
			}
		} else {
			bldr.appendAND().appendString("OWNER_KEY", "=",
					sSeller);
		}
		
	}
	
	/**
	 * Writes "colName IN (...)" over the organization codes of the given organizations, in list
	 * order; an empty list appends nothing.
	 */
	private static void createOrganizationListInClause(List aSet,
			String colName, PLTQueryBuilder bldr) {
		if (aSet.size() > 0) {
			List lOrgCode = new ArrayList();
			
			int numElementsInInClause = 0;
			for (Iterator iter = aSet.iterator(); iter.hasNext();) {
				
				String key = ((YFS_Organization) iter.next())
						.getOrganization_Code();
				
				lOrgCode.add(key);
				
			}
			
			bldr.appendStringForIN(colName, (String[]) lOrgCode
					.toArray(new String[lOrgCode.size()]));
		}
	}
	
	
	/**
	 * Fills oParentDemand for a kit. It first readies a demand for each component with existing
	 * demands applied, then allocates whole kits node by node. Allocated quantity is added to
	 * oParentDemand, so remaining quantity falls as nodes are used.
	 */
	private static void checkKitAvailabilityForADemand(
			YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv,
			YFS_Inventory_Demand oParentDemand) {
		
		cat.beginTimer("checkKitAvailabilityForADemand");
		if (YFCLogManager.verboseEnabled)
			cat.verbose(": " + oParentInv);
		try {
			
			double dFoundQty = 0;
			String sShipNode = "";
			/*
			 * For each component of the parent kit item, create a demand
			 * and then apply the existing demands.
			 */
			int i = 0;
			for (i = 0; i < oParentInv.colChildInv.size(); i++) {
				YFS_INVENTORY_MAIN_STRUCT oChildInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv
						.get(i);
				// Replaces the OPEN_ORDER demand built in populateChildInv with one of the
				// parent's demand type, and copies over the parent's distribution rule, ship node
				// keys and tag filters.
				oChildInv.oNewDemand = getInstance()
						.constructDemandFromInput(oEnv, oChildInv,
								oParentDemand.getDemand_Type());
				oChildInv.oNewDemand.setDistributionRuleId(oParentDemand
						.getDistributionRuleId());
				oChildInv.oNewDemand.addShipNodeKeys(oParentDemand
						.getShipNodeKeys());
				oChildInv.oNewDemand.addTagFilterCriteria(oParentDemand
						.getTagFilterCriteria());
				// A component needed after its demand end date is treated as unlimited, and its
				// supplies are cleared so it never restricts the kit count.
				if (oChildInv.oNewDemand.getDemand_Ship_Date().after(
						oChildInv.tDemandEndDate)) {
					oChildInv.bInfiniteAvailable = true;
					oChildInv.bBeyondATPHorizon = true;
					oChildInv.colSupply = new ArrayList();
				}
				
				/*
				 * Apply existing demands.
				 */
				processExistingDemands(oEnv, oChildInv);
				
				/**
				 * Add demands from other organizations when the parent
				 * inventory is in the consumable inventory list.
				 */
				if(oParentInv.consumableInventoryStructList.size() > 0 && oParentInv.consumableInventoryStructList
						.contains(oParentInv)==true)
				{
					getInstance().addDemandsFromOtherOrganizations(oChildInv);
				}
			}
			/*
			 * Walk the ship nodes until the demand is filled.
			 */
			sShipNode = getNextShipNode(oEnv, oParentInv, sShipNode);
			// Stops when nothing remains to allocate or getNextShipNode returns a void node.
			while (YFCDoubleUtils.greaterThan(oParentDemand.getRemainingQty(),
					0) && !YFCUtils.isVoid(sShipNode)) {
				/*
				 * Find ATP for this shipnode
				 */
				dFoundQty = findParentQtyForAShipNode(oEnv, oParentInv,
						oParentDemand, sShipNode, oParentDemand
								.getRemainingQty());
				for (i = 0; i < oParentInv.colChildInv.size(); i++) {
					YFS_INVENTORY_MAIN_STRUCT oChildInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv
							.get(i);
					/*
					 * reset test quantities of this shipnode's supplies
					 */
					resetTestRun(oEnv, oChildInv, sShipNode);
				}
				
				// Final run with the found quantity, so every component is asked for the same kit
				// count. Example: remaining 10; component A (kit qty 2) gets 14 of 20 → 7 kits; B
				// (kit qty 3) gets 15 of 21 → 5 kits. The trial returns 5, and this call asks A
				// for only 10.
				oParentDemand
						.setAllocatedQty(oParentDemand.getAllocatedQty()
								+ findParentQtyForAShipNode(oEnv, oParentInv,
										oParentDemand, sShipNode, dFoundQty));
				sShipNode = getNextShipNode(oEnv, oParentInv, sShipNode);
			}
			
		} finally {
			cat.endTimer("checkKitAvailabilityForADemand");
		}
	}
	
	/**
	 * With a fixed ship node on the parent, returns it once and then null. Otherwise returns the
	 * smallest ship node key, by YFCUtils.compareStrings, that sorts after sLastShipNode among the
	 * first component's supplies. Supply nodes N1 < N2 < N3 are thus visited in that order, then
	 * null.
	 */
	private static String getNextShipNode(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oParentInv, String sLastShipNode) {
		if (!YFCUtils.isVoid(oParentInv.sShipNode)) {
			if (YFCUtils.isVoid(sLastShipNode))
				return oParentInv.sShipNode;
			else
				return null;
		}
		YFS_INVENTORY_MAIN_STRUCT oChildInv = null;
		if (oParentInv.colChildInv.size() > 0)
			oChildInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv
					.get(0);
		String sMinShipNode = "";
		if (oChildInv != null) {
			for (int i = 0; i < oChildInv.colSupply.size(); i++) {
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oChildInv.colSupply
						.get(i);
				if (YFCUtils.compareStrings(oSupply.getShipnode_Key(),
						sLastShipNode) > 0
						&& (YFCUtils.compareStrings(oSupply.getShipnode_Key(),
								sMinShipNode) < 0 || YFCUtils
								.isVoid(sMinShipNode)))
					sMinShipNode = oSupply.getShipnode_Key();
			}
			// Null ends the walk when no supply node sorts after the last one.
			if (YFCUtils.compareStrings(sMinShipNode, sLastShipNode) > 0)
				return sMinShipNode;
			else
				return null;
		} else
			return null;
	}
	
	/**
	 * Resets test quantities only on supplies at sShipNode; other nodes keep theirs.
	 */
	private static void resetTestRun(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, String sShipNode) {
		for (int i = 0; i < oInv.colSupply.size(); i++) {
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply
					.get(i);
			if (YFCUtils.equals(sShipNode, oSupply.getShipnode_Key()))
				oSupply.resetTestQty();
		}
	}
	
	/**
	 * Copies the parent's request settings into a component struct, scaling the quantity by the
	 * kit line. Example: 4 kits with kit qty 3 require 12 units.
	 */
	private static void populateChildInv(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oParentInv,
			YFS_INVENTORY_MAIN_STRUCT oChildInv, YFS_Order_Kit_Line oKitLine) {
		oChildInv.sItemId = oKitLine.getItem_Id();
		oChildInv.sProductClass = oKitLine.getProduct_Class();
		oChildInv.sUOM = oKitLine.getUom();
		
		oChildInv.sItemOrganizationCode = oParentInv.sItemOrganizationCode;
		oChildInv.sSegment = oParentInv.sSegment;
		oChildInv.sShipNode = oParentInv.sShipNode;
		oChildInv.tRequiredShipDate = oParentInv.tRequiredShipDate;
		oChildInv.tRequiredCancelDate = oParentInv.tRequiredCancelDate;
		oChildInv.dRequiredQty = oParentInv.dRequiredQty
				* oKitLine.getKit_Qty();
		oChildInv.iPeriodicalLength = oParentInv.iPeriodicalLength;
		oChildInv.sReservationId = oParentInv.sReservationId;
		oChildInv.bReserveIfPartial = oParentInv.bReserveIfPartial;
		oChildInv.sOwnerType = oParentInv.sOwnerType;
		oChildInv.sOrganizationCode = oParentInv.sOrganizationCode;
		oChildInv.oOrganization = oParentInv.oOrganization;
		oChildInv.oInventoryOrganization = oParentInv.oInventoryOrganization;
		oChildInv.sDistributionRuleId = oParentInv.sDistributionRuleId;
		oChildInv.tATPDemandEndDate = oParentInv.tATPDemandEndDate;
		
		oChildInv.bIgnoreUnpromised = oParentInv.bIgnoreUnpromised;
		oChildInv.bIgnorePromised = oParentInv.bIgnorePromised;
		
		oChildInv.sDemandType = oParentInv.sDemandType;
		oChildInv.oKitLine = oKitLine;
		// Builds an initial OPEN_ORDER demand. checkKitAvailabilityForADemand later rebuilds it
		// with the parent demand's type.
		oChildInv.oNewDemand = getInstance().constructDemandFromInput(oEnv,
				oChildInv, "OPEN_ORDER");
		/**
		 * Inventory node control settings are taken from the parent item.
		 */
		oChildInv.bConsiderInventoryNodeControl = oParentInv.bConsiderInventoryNodeControl;
		oChildInv.bUseFutureSupplyOfInvControlNode = oParentInv.bUseFutureSupplyOfInvControlNode;
		oChildInv.bPopulateUnmatchedDemand = oParentInv.bPopulateUnmatchedDemand;
		oChildInv.bAllowPartialTagMatch = oParentInv.bAllowPartialTagMatch;
		
		oChildInv.bApplyOnhandSafetyFactor = oParentInv.bApplyOnhandSafetyFactor;
		oChildInv.bApplyFutureSafetyFactor = oParentInv.bApplyFutureSafetyFactor;
		oChildInv.mOnhandSupplyTypeSafetyFactorPct = oParentInv.mOnhandSupplyTypeSafetyFactorPct;
		oChildInv.mFutureSupplyTypeSafetyFactorPct = oParentInv.mFutureSupplyTypeSafetyFactorPct;
	}
	
	/**
	 * Returns the number of whole kits, up to dParentQty, that all components
	 * can supply from the given ship node.
	 */
	private static double findParentQtyForAShipNode(
			YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv,
			YFS_Inventory_Demand oParentDemand, String sShipNode, double dParentQty) {
		
		YFS_Inventory_Demand oTempDemand = YFS_Inventory_Demand
				.newInstance(oEnv);
		// Works on a copy so per-component allocation does not change the parent demand; only the
		// ship node and test run flag are set from the arguments.
		oTempDemand.copyFrom(oParentDemand);
		oTempDemand.setTestRun(oParentDemand.isTestRun());
		oTempDemand.setShipnode_Key(sShipNode);
		double dToAllocateQty = dParentQty;
		double dMaxKitQty = 0;
		for (int i = 0; i < oParentInv.colChildInv.size()
				&& YFCDoubleUtils.greaterThan(dToAllocateQty, 0); i++) {
			YFS_INVENTORY_MAIN_STRUCT oComponentInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv
					.get(i);
			YFS_Order_Kit_Line oKitLine = oComponentInv.oKitLine;
			// Clears the previous component's allocation before this component is tried on the
			// shared copy.
			oTempDemand.resetAllocated();
			if (oComponentInv.bBeyondATPHorizon) {
				dMaxKitQty = dToAllocateQty;
			} else {
				fillDemandData(oEnv, oComponentInv, oTempDemand);
				oTempDemand
						.setQuantity(dToAllocateQty * oKitLine.getKit_Qty());
				processSpecificDemand(oEnv, oComponentInv, oTempDemand,
						1);
				dMaxKitQty = (int)(oTempDemand.getAllocatedQty() / oKitLine.getKit_Qty());
			}
			if (YFCDoubleUtils.lessThan(dMaxKitQty, dToAllocateQty))
				dToAllocateQty = dMaxKitQty;
		}
		
		return dToAllocateQty;
	}

	
	/**
	 * Reserves a kit for order creation, counting earlier reservations first and searching nodes
	 * only for the shortfall. Example: required 10 with 4 already reserved asks for 6; if 5 are
	 * found, dQtyReserved is 9.
	 */
	public void reserveKitItemInventoryForOrderCreate(YFSContext oEnv,
			List colKitItem, YFS_INVENTORY_MAIN_STRUCT oParentInv) {
		
		cat.beginTimer("reserveKitItemInventoryForOrderCreate");
		if (YFCLogManager.verboseEnabled)
			cat.verbose(" : " + oParentInv);
		try {
			if (YFCUtils.isVoid(oParentInv.sDemandType))
				oParentInv.sDemandType = "RSRV_ORDER";
			fillParentInv(oEnv, oParentInv, colKitItem, true);
			double dAvailableFromOldReservation = getKitPreviousReservationQty(
					oEnv, oParentInv);
			double dNewAvailableQty = 0;
			
			// Caps old reservations at the required quantity; 12 reserved against 10 required
			// counts as 10 and no new demand is searched.
			if (YFCDoubleUtils.greaterThan(dAvailableFromOldReservation,
					oParentInv.dRequiredQty))
				dAvailableFromOldReservation = oParentInv.dRequiredQty;
			
			oParentInv.oNewDemand = getInstance().constructDemandFromInput(
					oEnv, oParentInv, oParentInv.sDemandType);
			
			//Called in case required quantity is greater than old reservation quantity
			if (YFCDoubleUtils.greaterThan(oParentInv.dRequiredQty,
					dAvailableFromOldReservation)) {
				oParentInv.oNewDemand.setQuantity(oParentInv.dRequiredQty
						- dAvailableFromOldReservation);
				checkKitAvailabilityForADemand(oEnv, oParentInv,
						oParentInv.oNewDemand);
				dNewAvailableQty = oParentInv.oNewDemand.getAllocatedQty();
			}
				
			updatesForKitOrderCreation(oEnv, oParentInv,
					oParentInv.dRequiredQty,dAvailableFromOldReservation, dNewAvailableQty);
			
			oParentInv.dQtyReserved = dAvailableFromOldReservation
					+ dNewAvailableQty;
		} finally {
			cat.endTimer("reserveKitItemInventoryForOrderCreate");
		}
	}
	
	/**
	 * Rebuilds colChildInv from scratch, one component struct per kit line in the given order.
	 * bLockChild locks each component item through the instance as it is added.
	 */
	public void fillParentInv(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oParentInv, List colKitItem,
			boolean bLockChild) {
		oParentInv.colKitItem = colKitItem;
		oParentInv.colChildInv = new ArrayList();
		for (int i = 0; i < colKitItem.size(); i++) {
			YFS_Order_Kit_Line oKitLine = (YFS_Order_Kit_Line) colKitItem.get(i);
			YFS_INVENTORY_MAIN_STRUCT oChildInv = new YFS_INVENTORY_MAIN_STRUCT();
			populateChildInv(oEnv, oParentInv, oChildInv, oKitLine);
			
			getInstance().setItemDetails(oEnv, oChildInv);
			// For time-sensitive components, oParentInv.oOrderLine must be set, since its minimum
			// ship by date is read here.
			if (oChildInv.oItem != null
					&& YFCCommon.equals(oChildInv.oItem.getTime_Sensitive(),
							"Y")
					&& oParentInv.oOrderLine.getMin_Ship_By_Date() != null)
				oChildInv.tMinShipByDate = oParentInv.oOrderLine
						.getMin_Ship_By_Date().getYDate();
			if (bLockChild) {
				getInstance().lockInventoryItem(oEnv, oChildInv);
			}
			oParentInv.colChildInv.add(oChildInv);
		}
	}

	/**
	 * Computes allocatable kits without prior reservations; the allocated quantity becomes both
	 * the reserved and the available-for-date quantity.
	 */
	public void getKitAllocatableInventory(YFSContext oEnv, List colKitItem,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("getKitAllocatableInventory");
		if (YFCLogManager.verboseEnabled)
			cat.verbose(" : " + oInv);
		try {
			// Runs before the ALLOCATED default below, so components copy the original, possibly
			// void, demand type; their demands are rebuilt later with the parent's type.
			fillParentInv(oEnv, oInv, colKitItem, true);
			if (YFCUtils.isVoid(oInv.sDemandType))
				oInv.sDemandType = "ALLOCATED";
			
			YFS_Inventory_Demand oNewDemand = getInstance()
					.constructDemandFromInput(oEnv, oInv, oInv.sDemandType);
			
			checkKitAvailabilityForADemand(oEnv, oInv, oNewDemand);
			oInv.dQtyReserved = oNewDemand.getAllocatedQty();
			oInv.dAvailableForDateQty = oNewDemand.getAllocatedQty();
			
			// Builds the allocatable map from the supply state left by the node walk, so it must
			// follow checkKitAvailabilityForADemand.
			makeKitAllocatableMapFromSupply(oEnv, oInv, oNewDemand);
		} finally {
			cat.endTimer("getKitAllocatableInventory");
		}
		
	}
}
