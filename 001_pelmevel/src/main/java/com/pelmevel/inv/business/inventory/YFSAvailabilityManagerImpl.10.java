/*
 * Supports inventory availability for an item by preparing and adjusting its supply and demand
 * lists. getInventorySupplyListWC builds the supply query and its sort order, and
 * processExpandSupplyForTag then swaps plain supply records for tagged ones that share their ETA,
 * ship-by date and node. removeOnhandSupplyForCtrlNodeAndCalSupplyWithSafetyFactorPercentage drops
 * or shrinks supply by safety factor percentages. handleItemOnhandSafetyFactorQty instead reserves
 * a fixed item safety quantity by adding on-hand-only placeholder demands per node. All of these
 * read flags from the shared YFS_INVENTORY_MAIN_STRUCT and change its colSupply, colDemand and
 * sDemandType in place.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Inv_Node_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn {
	/**
	 * Class logger; most methods here also use it to time their work with beginTimer/endTimer
	 * pairs.
	 */
	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSAvailabilityManagerImpl.class);

	/**
	 * Copies the caller's where clause into qBldr, narrows it to the keys of mInvTagMap when that
	 * map has entries, and sets the sort order. With an empty map no tag filter is added. The FEFO
	 * flag puts SHIP_BY_DATE first; otherwise ETA leads, and SHIPNODE_KEY is always the last key.
	 */
	static void getInventorySupplyListWC(YFS_INVENTORY_MAIN_STRUCT oInv, Map mInvTagMap, PLTQueryBuilder sWhereClause, PLTQueryBuilder qBldr) {
		qBldr.appendQueryBuilder(sWhereClause);

		if (mInvTagMap.size() > 0) {
			qBldr.appendAND();

			// Build up the In clause here...
			qBldr.appendStringForIN("INVENTORY_TAG_KEY", (String[]) mInvTagMap
					.keySet().toArray(new String[mInvTagMap.keySet().size()]));
		}

		if (YFCCommon.equals(oInv.sConsiderFEFOMatching, "Y")) {
			qBldr.appendOrderBy(" ORDER BY SHIP_BY_DATE, ETA, SHIPNODE_KEY");
		} else {
			qBldr.appendOrderBy(" ORDER BY ETA, SHIP_BY_DATE, SHIPNODE_KEY");
		}
	}


	

	/**
	 * Moves tagged supply into oInv.colSupply by subtracting each matching tagged record from the
	 * plain record it covers. Example: a plain record of 10 matched by tagged records of 4 and
	 * then 6 becomes 6, is then removed, and both tagged records are appended. Each tagged record
	 * used is removed from colInvSupplyList, so it can be matched only once.
	 */
	private static void processExpandSupplyForTag(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colInvSupplyList) {
		cat.beginTimer("processExpandSupplyForTag");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose(" : " + oInv);
		}
		try {
			// The size is taken once, so records appended during the loop lie past this bound and
			// are never treated as plain supply.
			int iSupplyListSize = oInv.colSupply.size();
		
			boolean bChangeOccuredInList = false;

			for (int i = 0; i < iSupplyListSize; i++) {
				YFS_Inventory_Supply oInvSupply = (YFS_Inventory_Supply) oInv.colSupply
						.get(i);

				// Tagged records are compared in list order; the loop stops at the first one whose
				// ETA, ship-by date or node differs, so only the leading run sharing those three
				// values can match.
				for (int i2 = 0; i2 < colInvSupplyList.size(); i2++) {
					YFS_Inventory_Supply oInvSupplyWithTag = (YFS_Inventory_Supply) colInvSupplyList
							.get(i2);

					// no chance of inventory matching in query
					if (
						!oInvSupply.getEta().equals(oInvSupplyWithTag.getEta())
						||
						!oInvSupply.getShip_By_Date().equals(oInvSupplyWithTag.getShip_By_Date())
						||
						!YFCCommon.equals(oInvSupply.getShipnode_Key(),oInvSupplyWithTag.getShipnode_Key())
						) {
						break;
					}

					if (compareInvSupplyObjects(oInvSupply, oInvSupplyWithTag)) {
						double dToReplaceQty = oInvSupply.getQuantity()
								- oInvSupplyWithTag.getQuantity();
						// An exact cover replaces the plain record, unless its availability type
						// is INFINITE; such a record is never removed and keeps the difference as
						// its quantity.
						if (YFCCommon.equals(dToReplaceQty, 0.0)
								&& !YFCCommon.equals(
										oInvSupply.getAvailability_Type(),
										"INFINITE")) {
							// now this record can be replaced lets replace the
							// record
							oInv.colSupply.remove(i);
							// Lowering both the bound and i keeps the next pass on the record that
							// slid into slot i after the removal.
							iSupplyListSize--;
							i--;
							oInv.colSupply.add(oInvSupplyWithTag);

							colInvSupplyList.remove(oInvSupplyWithTag);
							bChangeOccuredInList = true;
							break;
						} else {
							oInvSupply.setQuantity(dToReplaceQty);
							oInv.colSupply.add( oInvSupplyWithTag);
							colInvSupplyList.remove(oInvSupplyWithTag);
							
							
							// The current tagged record was removed, so stepping i2 back makes the
							// next pass read the record that moved into its slot.
							i2--;
							bChangeOccuredInList = true;
						}
					}
				}
			}

			// re-sort the supply list when records were added or replaced
			if (bChangeOccuredInList) {
				// Appending at the end breaks the order, so the list is sorted again with the same
				// FEFO choice as the query.
				sortColSupply(oInv);
			}

		}finally{

			cat.endTimer("processExpandSupplyForTag");
		}
	}


	
	/**
	 * Sorts colSupply with INVSupplyFEFOComparator when FEFO matching is on; otherwise it uses the
	 * natural order of the supply records.
	 */
	private static void sortColSupply(YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("sortColSupply");
	
			if (YFCCommon.equals(oInv.sConsiderFEFOMatching, "Y")) {
				Collections.sort(oInv.colSupply, new INVSupplyFEFOComparator());
			} else {
				Collections.sort(oInv.colSupply);
			}
		
		cat.endTimer("sortColSupply");
	}
	/**
	 * Walks colSupply once and handles each record by its supply type. On-hand supply at an
	 * inventory control node is removed when only that node's future supply should count. Other
	 * on-hand supply gets the on-hand percentage, and all non-on-hand supply gets the future
	 * percentage. Each percentage applies only when both the struct flag and the node type allow
	 * it.
	 */
	private static void removeOnhandSupplyForCtrlNodeAndCalSupplyWithSafetyFactorPercentage(
			YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("removeOnhandSupplyForCtrlNodeAndCalSupplyWithSafetyFactorPercentage");
		try {
			Iterator i = oInv.colSupply.iterator();
			while (i.hasNext()) {
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) i.next();

				YFS_Inventory_Supply_Type oType = oSupply
						.getSupplyTypeDefn(oEnv, false);

				if (YFCCommon.equals(oType.getOnhand_Supply(), "Y")) {
					// drop on-hand supply of an inventory control node when
					// only its future supply is to be used
					if (oInv.bConsiderInventoryNodeControl
							&& oInv.bUseFutureSupplyOfInvControlNode
							&& oInv.colInvNodeControlNodes.contains(oSupply
									.getShipnode_Key())) {
						// Removing through the iterator keeps the walk over colSupply valid.
						i.remove();
						continue;
					}
					// just in case if it not ctrl node.
					// apply onhand safety factor.
					if (oInv.bApplyOnhandSafetyFactor && nodeTypeReqApplyOnhandSafetyFactor(oEnv,oInv,oSupply)) {
						applyOnhandSafetyFactorPercentageToSupply(oEnv,oInv,oSupply);
					}

				} 
				else {
					
					if (oInv.bApplyFutureSafetyFactor && nodeTypeReqApplyFutureSafetyFactor(oEnv,oInv,oSupply)) {
						applyFutureSafetyFactorPercentageToSupply(oEnv,oInv,oSupply);
					}

				}
			}
		
	
		
		
		} finally {
			cat
					.endTimer("removeOnhandSupplyForCtrlNodeAndCalSupplyWithSafetyFactorPercentage");
		}
	}


	/**
	 * Looks up the supply's ship node and its inventory node type for the inventory organization.
	 * The result is true only when a node type is found and its on-hand safety flag is exactly
	 * "Y"; a missing node type gives false.
	 */
	private static boolean nodeTypeReqApplyOnhandSafetyFactor(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
			YFS_Inventory_Supply oSupply) {
		//check for apply Onhand safety factor at node level
		YFS_Ship_Node oNode = YCPFactory.getInstance().getShipNode(oEnv, oSupply
				.getShipnode_Key());
		YFS_Inv_Node_Type oInvNodeType = YFSRuleManager.getInvNodeType(oEnv, oNode.getNode_Type(),
																				oInv.oInventoryOrganization.getOrganization_Code());
		if (oInvNodeType != null) {
			
			// apply safety factor
			if (YFCCommon.equals("Y", oInvNodeType.getApply_Onhand_Safety_Factor())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same lookup as the on-hand check, but reads the node type's future safety flag; a missing
	 * node type or any value other than "Y" gives false.
	 */
	private static boolean nodeTypeReqApplyFutureSafetyFactor(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
			YFS_Inventory_Supply oSupply) {
		//check for apply Future safety factor at node level
		YFS_Ship_Node oNode = YCPFactory.getInstance().getShipNode(oEnv, oSupply
				.getShipnode_Key());
		YFS_Inv_Node_Type oInvNodeType = YFSRuleManager.getInvNodeType(oEnv, oNode.getNode_Type(),
																				oInv.oInventoryOrganization.getOrganization_Code());
		if (oInvNodeType != null) {
			
			// apply safety factor
			if (YFCCommon.equals("Y", oInvNodeType.getApply_Future_Safety_Factor())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Picks the on-hand percentage to apply. Without an item, the supply-type map decides. With an
	 * item and no item safety quantity, the item percentage wins, but only if the map has an entry
	 * for this supply type; otherwise the map decides. An item with a safety quantity is not
	 * reduced here; handleItemOnhandSafetyFactorQty handles it with demands.
	 */
	private static void applyOnhandSafetyFactorPercentageToSupply(
			YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply) {
		//apply onhand safety factor at item level
		if (oInv.oItem == null) {
			getAndApplySaftyFactorPctForSupplyType(
					oInv.mOnhandSupplyTypeSafetyFactorPct, oSupply);
		} else if (oInv.oItem.getOnhand_Safety_Factor_Qty() == null) {
				if (oInv.oItem.getOnhand_Safety_Factor_Pct() != null) {
					if(oInv.mOnhandSupplyTypeSafetyFactorPct != null)
					{	
						// The map value is only checked for null here; the amount taken off comes
						// from the item percentage.
						Double oSafetyFactorPct = (Double)oInv.mOnhandSupplyTypeSafetyFactorPct.get(oSupply.getSupply_Type());
						if(oSafetyFactorPct!=null) {
							cat.debug("Applying Item's Onhand Safety Factor Percentage: " + oInv.oItem.getOnhand_Safety_Factor_Pct().toString());
							applySaftyFactorPecentageToSupply(oInv.oItem.getOnhand_Safety_Factor_Pct(), oSupply);
						}
					}
				} else {
					
					//apply onhand safety factor at supply type level
					getAndApplySaftyFactorPctForSupplyType(
							oInv.mOnhandSupplyTypeSafetyFactorPct, oSupply);
				}
			}
		
	}
	/**
	 * Does nothing when the map is null or has no entry for the supply's type, because the null
	 * percentage is passed on.
	 */
	private static void getAndApplySaftyFactorPctForSupplyType(Map mSupplyTypeSafetyFactorPct, YFS_Inventory_Supply oSupply){
		if (mSupplyTypeSafetyFactorPct == null) {
			return;
		}
		Double oSafetyFactorPct = (Double)mSupplyTypeSafetyFactorPct.get(oSupply.getSupply_Type());
		applySaftyFactorPecentageToSupply(oSafetyFactorPct, oSupply);
	}
	
	/**
	 * Lowers the supply quantity by the given percentage of itself; a null percentage leaves it
	 * unchanged.
	 */
	private static void applySaftyFactorPecentageToSupply(Double oSafetyFactorPct,YFS_Inventory_Supply oSupply){
		if(oSafetyFactorPct==null){
			return;
		}
		double dSafetyFactorQty = oSupply.getQuantity()
													* (oSafetyFactorPct.doubleValue() / 100.00);
		
		// If decimal quantities are not allowed, then
		// the safety factor qty is rounded up to the
		// next whole number, i.e. 1.5 returns 2.
		if (!YFCDocument.isDoubleQuantity()) {
			// Whenever rounding lands below the exact amount, one is added, so the amount is never
			// rounded down. For example, 10% of 12 is 1.2, which ends as 2 and leaves 10.
			double dRoundOffQty = YFCDoubleUtils.roundOff(
					dSafetyFactorQty, 0);
			if (YFCDoubleUtils.lessThan(dRoundOffQty, dSafetyFactorQty))
				dRoundOffQty += 1.0;
			dSafetyFactorQty = dRoundOffQty;
		}
		cat.debug("Applying safety factor percentage of "
				+ oSafetyFactorPct.doubleValue() + " = "
				+ dSafetyFactorQty
				+ " to supply (SupplyType = "
				+ oSupply.getSupply_Type()+ ") with quantity "+oSupply.getQuantity());
		oSupply.setQuantity(oSupply.getQuantity()
				- dSafetyFactorQty);
	}
	/**
	 * Mirrors the on-hand version for future supply, but has no item quantity case. The item's
	 * future percentage is used when set, gated by a supply-type map entry; otherwise the
	 * supply-type map decides, and with no item only the map is used.
	 */
	private static void applyFutureSafetyFactorPercentageToSupply(
			YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply) {
		
		//apply future safety factor at item level
		
		if (oInv.oItem == null) {
			getAndApplySaftyFactorPctForSupplyType(
					oInv.mFutureSupplyTypeSafetyFactorPct, oSupply);
		} else if (oInv.oItem.getFuture_Safety_Factor_Pct() != null) {
			if(oInv.mFutureSupplyTypeSafetyFactorPct != null) {
				Double oSafetyFactorPct = (Double)oInv.mFutureSupplyTypeSafetyFactorPct.get(oSupply.getSupply_Type());
				if(oSafetyFactorPct!=null) {
					cat.debug("Applying Item's Future Safety Factor Percentage: " + oInv.oItem.getFuture_Safety_Factor_Pct().toString());
					applySaftyFactorPecentageToSupply(oInv.oItem.getFuture_Safety_Factor_Pct(), oSupply);
				}
			}
		} else {
			//apply future safety factor at supply type level
			getAndApplySaftyFactorPctForSupplyType(
					oInv.mFutureSupplyTypeSafetyFactorPct, oSupply);
		}
		
	}
	/**
	 * Reserves the item's fixed on-hand safety quantity by adding placeholder demands. It runs
	 * only when the on-hand safety flag is set, an item is present and that item has a safety
	 * quantity. For each required node whose node type is found and not set to "N", it adds one
	 * demand per tag and segment pair, each for the full quantity. Two tags and one segment type
	 * with three segments give six demands per node.
	 */
	private static void handleItemOnhandSafetyFactorQty(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {

		if (
		// if the safety factor checkbox is on and item
		// onhand safety factor qty is specified, then add
		// dummy demands
		((oInv.bApplyOnhandSafetyFactor && (oInv.oItem != null && (oInv.oItem == null || oInv.oItem
				.getOnhand_Safety_Factor_Qty() != null))) == false)) {
			return;
		}

		double dOnhandSafetyFactorQty = oInv.oItem
				.getOnhand_Safety_Factor_Qty().doubleValue();

		// Passing true lets the across-all-distribution-rule case load every ship node.
		Collection colNodeKeys = getReqShipNodeSet(oEnv, oInv, true);

		if (colNodeKeys == null) {
			return;
		}

		for (Iterator oNodeIter = colNodeKeys.iterator(); oNodeIter.hasNext();) {

			String sNodeKey = (String) oNodeIter.next();
			YFS_Ship_Node oNode = YCPFactory.getInstance().getShipNode(oEnv,sNodeKey);
			YFS_Inv_Node_Type oInvNodeType = YFSRuleManager.getInvNodeType(oEnv, oNode.getNode_Type(),
					oInv.oInventoryOrganization.getOrganization_Code());
			
			if(oInvNodeType != null && (oInvNodeType == null || (!YFCCommon.equals(oInvNodeType.getApply_Onhand_Safety_Factor() ,"N")))) {
			
			// Demands are split by tag only when there is more than one tag criterion and at least
			// one has an attribute set; otherwise each demand carries no tag filter.
			if (
				( oInv.colTagFilterCriteria != null && 
					oInv.colTagFilterCriteria.size() > 1  && isAtlestOneTagIsNonEmpty(oInv.colTagFilterCriteria) )) {
					
				for (Iterator oTagIter = oInv.colTagFilterCriteria.iterator(); oTagIter.hasNext();) {
					YFS_Inventory_Tag oInvTag = (YFS_Inventory_Tag) oTagIter.next();
					
					// A segment type with a null collection still gets one demand with no segment;
					// an empty map or empty collection produces no demand for it.
					if (oInv.mSegmentMap != null) {
					
						for(Iterator segmentTypeItr= oInv.mSegmentMap.keySet().iterator(); segmentTypeItr.hasNext();) {
							String sSegmentType = (String) segmentTypeItr.next();
							Collection segments = (Collection) oInv.mSegmentMap.get(sSegmentType);
							if(segments != null) {
								for(Iterator segmentItr = segments.iterator(); segmentItr.hasNext();) {
								String sSegment = (String) segmentItr.next();
								constructAndAddDemandForSafetyFactorQty(oEnv, oInv,
										dOnhandSafetyFactorQty, sNodeKey, oInvTag, sSegmentType, sSegment);
								}
							} else {
								constructAndAddDemandForSafetyFactorQty(oEnv, oInv,
										dOnhandSafetyFactorQty, sNodeKey, oInvTag,sSegmentType, null);
							}
						}
					} else {
								constructAndAddDemandForSafetyFactorQty(oEnv,
							oInv, dOnhandSafetyFactorQty, sNodeKey, oInvTag, oInv.sSegmentType,
							oInv.sSegment);
					}
				
				}
			} else {
				
				//By this time only thing left is to take care of segments to add the demands
				if (oInv.mSegmentMap != null) {
				
					for(Iterator segmentTypeItr= oInv.mSegmentMap.keySet().iterator(); segmentTypeItr.hasNext();) {
						String sSegmentType = (String) segmentTypeItr.next();
						Collection segments = (Collection) oInv.mSegmentMap.get(sSegmentType);
						if(segments != null) {
							for(Iterator segmentItr = segments.iterator(); segmentItr.hasNext();) {
								String sSegment = (String) segmentItr.next();
								constructAndAddDemandForSafetyFactorQty(oEnv, oInv,
										dOnhandSafetyFactorQty, sNodeKey, null, sSegmentType, sSegment);
							}
						} else {
								constructAndAddDemandForSafetyFactorQty(oEnv, oInv,
										dOnhandSafetyFactorQty, sNodeKey, null,sSegmentType, null);
						}
					}
				} else {
					constructAndAddDemandForSafetyFactorQty(oEnv, oInv,
								dOnhandSafetyFactorQty, sNodeKey, null, oInv.sSegmentType, oInv.sSegment);
				}
				
				
			}
		}
		}
	}
	/**
	 * Checks every tag without stopping early and reports whether any has an attribute set; an
	 * empty list gives false.
	 */
	private static boolean isAtlestOneTagIsNonEmpty(List colTags) {
		boolean bResult = false;
		
		
		for (Iterator oTagIter = colTags.iterator(); oTagIter.hasNext();) {
			YFS_Inventory_Tag oInvTag = (YFS_Inventory_Tag) oTagIter.next();
			if(!oInvTag.areAllAttributesEmpty()) {
			bResult= true;
		}
		}
		return bResult ;
	}

	/**
	 * Builds one demand for the given node, tag and segment that may allocate only against on-hand
	 * supply, adds it to oInv.colDemand and returns it.
	 */
	private static YFS_Inventory_Demand constructAndAddDemandForSafetyFactorQty(
			YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, double dQty,
			String sNodeKey, YFS_Inventory_Tag oInvTag, String sSegmentType, String sSegment) {
		// Adding the dummy demand to the demand collection
		cat.debug("Adding dummy demand: " + " On-hand safety factor = "
				+ dQty + ": Node = " + sNodeKey + ": SegmentType = "
				+ sSegmentType + ": Segment = "
				+ sSegment + ": InvTagKey = " + oInv.sInventoryTagKey);

		YFS_Inventory_Demand oNewDemand = YFS_Inventory_Demand
				.newInstance(oEnv);

		// mark that this is a on hand safety factor dummy
		// demand.
		oNewDemand.setCanOnlyAllocateAgainstOnhandSupply(true);

		// Defaulting writes back into the struct, so later demands and any later reader of
		// oInv.sDemandType see OPEN_ORDER.
		if (YFCUtils.isVoid(oInv.sDemandType)) {
			oInv.sDemandType = "OPEN_ORDER";
		}
		oNewDemand.setDemand_Type(oInv.sDemandType);

		oNewDemand.setQuantity(dQty);

		oNewDemand.setDistributionRuleId(oInv.sDistributionRuleId);
		oNewDemand.setOwner_Key(oInv.sOrganizationCode);
		oNewDemand.setInventory_Item_Key(oInv.sInventoryItemKey);
		oNewDemand.setShipnode_Key(sNodeKey);
		oNewDemand.setInventory_Tag_Key(oInv.sInventoryTagKey);
		if (oInvTag != null) {
			List colTagFilterCriteria = new ArrayList();
			colTagFilterCriteria.add(oInvTag);
			// The tag is wrapped in a one-element list, so the demand is filtered by this tag
			// alone.
			oNewDemand.addTagFilterCriteria(colTagFilterCriteria);
		}
		oNewDemand.setSegment(sSegment);
		oNewDemand.setSegment_Type(sSegmentType);

		// Starting at the database date and ending at the high date makes the demand hold the
		// quantity from now on, with no end.
		oNewDemand.setDemand_Ship_Date(oEnv.getDBDate().getYDate());
		oNewDemand.setDemand_Cancel_Date(YDate.getHighDate());

		// Set Demand Type List
		List colDemandType = getDemandTypeList(oEnv, oInv, "");
		oNewDemand.setDemandTypeDefn(colDemandType);

		// Fill Demand Data
		fillDemandData(oEnv, oInv, oNewDemand);
		// Inserting at index 0 puts the placeholder ahead of the demands already in the list.
		oInv.colDemand.add(0, oNewDemand);
		
		return oNewDemand;
	}

	/**
	 * Picks the candidate node keys by precedence: the single requested node, then the explicit
	 * node list, then the all-nodes case, then the nodes of the organization's distribution rule.
	 * Inventory control nodes are then removed. The shown paths return an empty collection, never
	 * null, when nothing applies.
	 */
	private static Collection getReqShipNodeSet(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, boolean doGetAllNodes) {
		Collection colNodeKeys = new ArrayList();
		YFSSourcingStruct oSourcingStruct;

		if (!YFCUtils.isVoid(oInv.sShipNode)) {
			if (oInv.bConsiderInventoryNodeControl) {

				// A requested node that is itself a control node gives an empty result.
				if (!oInv.colInvNodeControlNodes.contains(oInv.sShipNode)) {
					colNodeKeys = new ArrayList();
					colNodeKeys.add(oInv.sShipNode);
				}
			} else {
				colNodeKeys = new ArrayList();
				colNodeKeys.add(oInv.sShipNode);
			}
		} else if (oInv.colShipNodeKeys != null
				&& oInv.colShipNodeKeys.size() > 0) {
			colNodeKeys.addAll(oInv.colShipNodeKeys);
		} else if (oInv.b45VersionATPCalc || oInv.bAcrossAllDistributionRule) {

			// The 4.5 calculation flag alone, or across-all without doGetAllNodes, leaves the
			// collection empty.
			if (oInv.bAcrossAllDistributionRule && doGetAllNodes) {

				// need to get all the ship nodes.
				List lShipNode = YFS_Ship_NodeDBHome.getInstance()
						.listWithWhere(oEnv, new PLTQueryBuilder(false), Integer.MAX_VALUE);
				for (Iterator<YFS_Ship_Node> i = lShipNode.iterator(); i.hasNext();) {
					YFS_Ship_Node oShipNode = i.next();
					colNodeKeys.add(oShipNode.getShipnode_Key());
				}
			}
		} else {
			// pick up the nodes from the distribution rule
			oSourcingStruct = YFSAvailabilityManagerImpl.getInstance()
					.getSourcingStructForOrganization(oEnv, oInv,
							oInv.sOrganizationCode, oInv.sDistributionRuleId);

			if (oSourcingStruct.mapShipNodeInternal != null) {
				colNodeKeys.addAll(oSourcingStruct.mapShipNodeInternal.keySet());
			}
		}

		// Remove all the inventory node control nodes. atp will be attempted
		// only for the other nodes.
		if (oInv.bConsiderInventoryNodeControl
				&& !oInv.colInvNodeControlNodes.isEmpty()) {
			colNodeKeys.removeAll(oInv.colInvNodeControlNodes);
		}

		return colNodeKeys;

	}
}
