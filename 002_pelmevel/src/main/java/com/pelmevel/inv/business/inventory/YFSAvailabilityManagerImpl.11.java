package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Inv_Node_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item_Node_Defn;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSSegmentType;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_DATE_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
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
import java.util.Iterator;
import java.util.List;

public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts,
		YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn, INVRuleDefn {

	private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);

	/**
	 * This method handles item on-hand safety factor
	 */
	private void handleItemOnhandSafetyFactorQty(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		// Adds one dummy on-hand demand per eligible node (and per tag and segment where they
		// apply), so that safety stock is held back from on-hand supply.
		if (oInv.bApplyOnhandSafetyFactor && oInv.oItem != null) {
			Iterator oNodeIter;
			String sNodeKey;
			Iterator oTagIter;
			YFS_Inventory_Tag oInvTag;
			Iterator segmentTypeItr;
			Collection segments;
			Iterator segmentItr;
			String sSegment;

			Collection colNodeKeys = getReqShipNodeSet(oEnv, oInv, true);
			if (colNodeKeys == null)
				return;

			// preloading
			oInv.oItem.preloadSafetFactorForItemNodeDef(colNodeKeys);

			double dOnhandSafetyFactorQty = 0.0;
			// Getting Item defined onhandsafty factor
			Double dItemSFQty = oInv.oItem.getOnhand_Safety_Factor_Qty("DeliveryMethod", oInv.colDeliveryMethod);
			YFS_Item_Node_Defn itemNodeDefn = null;

			oNodeIter = colNodeKeys.iterator();
			while (oNodeIter.hasNext()) {
				sNodeKey = (String) oNodeIter.next();
				itemNodeDefn = getItemNodeDefn(oEnv, oInv.oItem, sNodeKey);
				if (!YFCCommon.isVoid(itemNodeDefn)) {
					// A node-level percentage without a node-level quantity skips the node, even
					// when the item defines a quantity. The item quantity is used as a fallback
					// only when the node defines neither.
					if (YFCCommon.isVoid(itemNodeDefn.getOnhand_Safety_Factor_Qty("DeliveryMethod",
							oInv.colDeliveryMethod))
							&& (!YFCCommon.isVoid(itemNodeDefn.getOnhand_Safety_Factor_Pct("DeliveryMethod",
									oInv.colDeliveryMethod)) || YFCCommon.isVoid(dItemSFQty)))
						continue;
				} else if (YFCCommon.isVoid(dItemSFQty)) {
					// With no item-node definition, only the item-level quantity can apply, so
					// without it this node gets no demand.
					continue;
				}

				// A node-level quantity takes precedence over the item-level one. The checks above
				// ensure that one of the two is always set here.
				if (!YFCCommon.isVoid(itemNodeDefn)
						&& !YFCCommon.isVoid(itemNodeDefn.getOnhand_Safety_Factor_Qty("DeliveryMethod", oInv.colDeliveryMethod)))
					dOnhandSafetyFactorQty = itemNodeDefn.getOnhand_Safety_Factor_Qty("DeliveryMethod", oInv.colDeliveryMethod);
				else if (!YFCCommon.isVoid(dItemSFQty))
					dOnhandSafetyFactorQty = dItemSFQty;

				YFS_Ship_Node oNode = YCPFactory.getInstance().getShipNode(oEnv, sNodeKey);
				YFS_Inv_Node_Type oInvNodeType = YFSRuleManager.getInvNodeType(oEnv, oNode.getNode_Type(),
						oInv.oInventoryOrganization.getOrganization_Code());
				// Nodes whose node type has no inventory node type record, or has
				// Apply_Onhand_Safety_Factor "N", get no safety-factor demand.
				if ((oInvNodeType != null) && ((oInvNodeType == null) || (!YFCCommon.equals(
						oInvNodeType.getApply_Onhand_Safety_Factor(), "N")))) {
					// A separate demand per tag is created only when there are at least two tags
					// and one of them has an attribute. Otherwise the demand carries no tag filter
					// and relies on sInventoryTagKey alone.
					if (oInv.colTagFilterCriteria != null && oInv.colTagFilterCriteria.size() > 1
							&& isAtlestOneTagIsNonEmpty(oInv.colTagFilterCriteria)) {
						oTagIter = oInv.colTagFilterCriteria.iterator();
						while (oTagIter.hasNext()) {
							oInvTag = (YFS_Inventory_Tag) oTagIter.next();
							if (oInv.mSegmentMap != null) {
								segmentTypeItr = oInv.mSegmentMap.keySet().iterator();
								while (segmentTypeItr.hasNext()) {
									String sSegmentType = (String) segmentTypeItr.next();
									segments = (Collection) oInv.mSegmentMap.get(sSegmentType);
									if (segments != null) {
										segmentItr = segments.iterator();
										while (segmentItr.hasNext()) {
											sSegment = (String) segmentItr.next();
											constructAndAddDemandForSafetyFactorQty(oEnv, oInv, dOnhandSafetyFactorQty,
													sNodeKey, oInvTag, sSegmentType, sSegment);
										}
									} else {
										// A segment type mapped to null gets one demand with a
										// null segment.
										constructAndAddDemandForSafetyFactorQty(oEnv, oInv, dOnhandSafetyFactorQty, sNodeKey,
												oInvTag, sSegmentType, null);
									}
								}
							} else {
								constructAndAddDemandForSafetyFactorQty(oEnv, oInv, dOnhandSafetyFactorQty, sNodeKey,
										oInvTag, oInv.sSegmentType, oInv.sSegment);
							}
						}
					} else {
						if (oInv.mSegmentMap != null && oInv.mSegmentMap.size() > 0) {
							segmentTypeItr = oInv.mSegmentMap.keySet().iterator();
							while (segmentTypeItr.hasNext()) {
								String sSegmentType = (String) segmentTypeItr.next();
								segments = (Collection) oInv.mSegmentMap.get(sSegmentType);
								if (segments != null) {
									segmentItr = segments.iterator();
									while (segmentItr.hasNext()) {
										sSegment = (String) segmentItr.next();
										constructAndAddDemandForSafetyFactorQty(oEnv, oInv, dOnhandSafetyFactorQty, sNodeKey,
												null, sSegmentType, sSegment);
									}
								} else {
									constructAndAddDemandForSafetyFactorQty(oEnv, oInv, dOnhandSafetyFactorQty, sNodeKey, null,
											sSegmentType, null);
								}
							}
						} else {
							constructAndAddDemandForSafetyFactorQty(oEnv, oInv, dOnhandSafetyFactorQty, sNodeKey, null,
									oInv.sSegmentType, oInv.sSegment);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false for an empty list.
	 */
	private boolean isAtlestOneTagIsNonEmpty(List colTags) {
		boolean bResult = false;
		YFS_Inventory_Tag oInvTag;
		Iterator oTagIter;
		oTagIter = colTags.iterator();
		while (oTagIter.hasNext()) {
			oInvTag = (YFS_Inventory_Tag) oTagIter.next();
			if (!oInvTag.areAllAttributesEmpty())
				bResult = true;
		}
		return bResult;
	}

	private YFS_Inventory_Demand constructAndAddDemandForSafetyFactorQty(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
			double dQty, String sNodeKey, YFS_Inventory_Tag oInvTag, String sSegmentType, String sSegment) {
		cat.debug("Adding dummy demand:  On-hand safety factor = " + dQty + ": Node = " + sNodeKey + ": SegmentType = "
				+ sSegmentType + ": Segment = " + sSegment + ": InvTagKey = " + oInv.sInventoryTagKey);

		YFS_Inventory_Demand oNewDemand = YFS_Inventory_Demand.newInstance(oEnv);
		// The safety factor is held only against on-hand supply, never against future supply.
		oNewDemand.setCanOnlyAllocateAgainstOnhandSupply(true);

		// Default the demand type when none is given
		if (YFCUtils.isVoid(oInv.sDemandType))
			oInv.sDemandType = "OPEN_ORDER";
		oNewDemand.setDemand_Type(oInv.sDemandType);
		oNewDemand.setQuantity(dQty);
		oNewDemand.setDistributionRuleId(oInv.sDistributionRuleId);
		oNewDemand.setOwner_Key(oInv.sOrganizationCode);
		oNewDemand.setInventory_Item_Key(oInv.sInventoryItemKey);
		// Setting the Item Data from the Passed in InvStruct for the new demand.
		setInvItemDtlsForDemand(oInv, oNewDemand);
		oNewDemand.setShipnode_Key(sNodeKey);
		// This attribute marks the demand as a safety-factor demand rather than a real order
		// demand.
		oNewDemand.setAttribute("sDemandForSafetyFactor", "Y");
		oNewDemand.setInventory_Tag_Key(oInv.sInventoryTagKey);

		// Adding Only One tag from Attr.Srch.Crt.
		if (oInvTag != null) {
			List colTagFilterCriteria = new ArrayList();
			colTagFilterCriteria.add(oInvTag);
			oNewDemand.addTagFilterCriteria(colTagFilterCriteria);
		}

		oNewDemand.setSegment(sSegment);
		oNewDemand.setSegment_Type(sSegmentType);
		// The demand is dated today on the database clock and never cancels, so it stays within
		// every consumption window.
		oNewDemand.setDemand_Ship_Date(oEnv.getDBDate().getYDate());
		oNewDemand.setDemand_Cancel_Date(YDate.getHighDate());

		List colDemandType = getDemandTypeList(oEnv, oInv);
		oNewDemand.setDemandTypeDefn(colDemandType);

		fillDemandData(oEnv, oInv, oNewDemand);
		// The demand is inserted at the head of the list, so within its priority matchSupplyDemand
		// consumes supply for it before real demands. Successive calls end up in reverse order of
		// creation.
		oInv.colDemand.add(0, oNewDemand);
		return oNewDemand;
	}

	/**
	 * Node sources in order of precedence: the single ship node, the explicit key list, the
	 * sourcing rule nodes, and then every ship node when doGetAllNodes is set. If none of these
	 * applies, the result is empty.
	 */
	protected Collection getReqShipNodeSet(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean doGetAllNodes) {

		Collection colNodeKeys = new ArrayList();
		if (!YFCUtils.isVoid(oInv.sShipNode)) {
			// With Inventory Node Control considered and the future supply of the control
			// node not used, a control node is not added to the node key set.
			if (oInv.bConsiderInventoryNodeControl && !oInv.bUseFutureSupplyOfInvControlNode) {
				// A single ship node that is itself a control node yields an empty set.
				if (!oInv.colInvNodeControlNodes.contains(oInv.sShipNode)) {
					colNodeKeys = new ArrayList();
					colNodeKeys.add(oInv.sShipNode);
				}
			} else {
				colNodeKeys = new ArrayList();
				colNodeKeys.add(oInv.sShipNode);
			}
		} else if (oInv.colShipNodeKeys != null && oInv.colShipNodeKeys.size() > 0) {
			colNodeKeys.addAll(oInv.colShipNodeKeys);
		} else if (oInv.b45VersionATPCalc == false && oInv.bAcrossAllDistributionRule == false) {
			YFSSourcingStruct oSourcingStruct = getInstance().getSourcingStructForOrganization(oEnv, oInv,
					oInv.sOrganizationCode, oInv.sDistributionRuleId);
			if (oSourcingStruct.mapShipNodeInternal != null) {
				colNodeKeys.addAll(oSourcingStruct.mapShipNodeInternal.keySet());
			}
		} else if (oInv.bAcrossAllDistributionRule && doGetAllNodes == true) {
			// Integer.MAX_VALUE removes the row limit, so every ship node is loaded.
			List lShipNode = YFS_Ship_NodeDBHome.getInstance().listWithWhere(oEnv, new PLTQueryBuilder(false),
					Integer.MAX_VALUE);
			Iterator<YFS_Ship_Node> i = lShipNode.iterator();
			while (i.hasNext()) {
				YFS_Ship_Node oShipNode = i.next();
				colNodeKeys.add(oShipNode.getShipnode_Key());
			}
		}
		// When "Consider Inventory Node Control" is checked, the supply of nodes under
		// Inventory Node Control is not considered, so the inventory control nodes are
		// removed from the set.
		if ((oInv.bConsiderInventoryNodeControl && !oInv.colInvNodeControlNodes.isEmpty())
				&& !oInv.bUseFutureSupplyOfInvControlNode) {
			colNodeKeys.removeAll(oInv.colInvNodeControlNodes);
		}

		return colNodeKeys;
	}

	/**
	 * Two supplies match on these nine fields only. Quantity, ship node, dates and tags are not
	 * compared.
	 */
	private boolean compareInvSupplyObjects(YFS_Inventory_Supply obj1, YFS_Inventory_Supply obj2) {
		cat.beginTimer("compareInvSupplyObjects");
		try {
			if (!YFCCommon.equals(obj1.getInventory_Item_Key(), (obj2.getInventory_Item_Key()))
					|| !YFCCommon.equals(obj1.getOwner_Key(), obj2.getOwner_Key())
					|| !YFCCommon.equals(obj1.getSupply_Type(), obj2.getSupply_Type())
					|| !YFCCommon.equals(obj1.getSegment(), obj2.getSegment())
					|| !YFCCommon.equals(obj1.getSegment_Type(), obj2.getSegment_Type())
					|| !YFCCommon.equals(obj1.getSupply_Reference_Type(), obj2.getSupply_Reference_Type())
					|| !YFCCommon.equals(obj1.getSupply_Reference(), obj2.getSupply_Reference())
					|| !YFCCommon.equals(obj1.getAvailability_Type(), obj2.getAvailability_Type())
					|| !YFCCommon.equals(obj1.getSupply_Line_Reference(), obj2.getSupply_Line_Reference())) {
				return false;
			}

			return true;

		} finally {
			cat.endTimer("compareInvSupplyObjects");
		}

	}

	/**
	 * Matches the demands against the supplies, priority by priority, and notes
	 * when unsegmented inventory is to be considered on the next pass.
	 */
	private void matchSupplyDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {

		cat.beginTimer("matchSupplyDemand");
		if (cat.isVerboseEnabled()) {
			cat.verbose(" : " + oInv);
		}

		try {

			Iterator itr;

			// Only priorities 1 to 3 are matched. A demand with any other priority never consumes
			// supply here.
			for (int iPriority = 1; iPriority <= 3; iPriority++) {
				itr = oInv.colDemand.iterator();

				while (itr.hasNext()) {
					YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) itr.next();

					if (oDemand.getDemandPriority(oEnv) == iPriority
							&& YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0)) {

						// FEFO does backward and forward matching in one call. Otherwise backward
						// matching runs first, and forward matching only for what is left.
						if (YFCCommon.equals(oInv.sConsiderFEFOMatching, "Y")) {

							processSpecificDemand(oEnv, oInv, oDemand, 3);

						} else {

							processSpecificDemand(oEnv, oInv, oDemand, 1);

							if (YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0)) {
								processSpecificDemand(oEnv, oInv, oDemand, 2);
							}
						}
					}

					// This check runs for every demand on every priority pass, whatever its
					// priority or remaining quantity. Once the flag is set, it stays set.
					if (oInv.bUseEnhancedSegmentBasedAllocation && oInv.bConsiderUnsegmentedInventory == false) {
						if (!YFCCommon.isVoid(oDemand.getSegment_Type())) {
							String sSegmentType = oDemand.getSegment_Type();
							YFSSegmentType oSegmentType = new YFSSegmentType(oEnv, sSegmentType, oInv.sOrganizationCode);
							if (oSegmentType.getConsiderUnsegmentedInventory()) {
								cat.debug("Demand for segment type " + sSegmentType
										+ ", which can consume unsegmented inventory. "
										+ "Considering unsegmented inventory on next pass.");
								oInv.bConsiderUnsegmentedInventory = true;
							}
						}
						if (!YFCCommon.isVoid(oDemand.getSegmentMap())) {
							Iterator i = oDemand.getSegmentMap().keySet().iterator();
							while ((oInv.bConsiderUnsegmentedInventory == false) && (i.hasNext())) {
								String sSegmentType = (String) i.next();
								YFSSegmentType oSegmentType = new YFSSegmentType(oEnv, sSegmentType, oInv.sOrganizationCode);
								if (oSegmentType.getConsiderUnsegmentedInventory()) {
									cat.debug("Demand for segment type " + sSegmentType
											+ ", which can consume unsegmented inventory. "
											+ "Considering unsegmented inventory on next pass.");
									oInv.bConsiderUnsegmentedInventory = true;
								}
							}
						}
					}

				}
			}

		} finally {
			cat.endTimer("matchSupplyDemand");
		}

		return;

	}

	private boolean considerDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand) {

		cat.beginTimer("considerDemand");
		if (cat.isVerboseEnabled()) {
			cat.verbose(" : " + oInv);
		}

		try {

			// Ignore communicated demands at external supply nodes when the rule says so
			if (oInv.bIgnoreCommunicatedDemand && oDemand.isCommunicatedDemand(oEnv)
					&& oInv.colExternalSupplyNodeKeys != null
					&& oInv.colExternalSupplyNodeKeys.contains(oDemand.getShipnode_Key()))
				return false;

			if (!oDemand.PromisedDemand(oEnv)) {
				if (oInv.bIgnoreUnpromised)
					return false;
				else
					return true;
			}

			// While promised demand is ignored, allocated demand is still counted.
			if (oInv.bIgnorePromised == true) {
				if (!oDemand.Allocated(oEnv))
					return false;
			}

			return true;

		} finally {
			cat.endTimer("considerDemand");
		}
	}

	private void processSpecificDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand,
			int iDirection) {

		cat.beginTimer("processSpecificDemand");
		if (cat.isVerboseEnabled()) {
			cat.verbose(" : " + oInv);
		}

		try {

			// FEFO matching is also subject to this filter.
			if (!considerDemand(oEnv, oInv, oDemand)) {
				return;
			}

			// FEFO matching handles the dates itself, so the date index below is not used for it.
			if (YFCCommon.equals(oInv.sConsiderFEFOMatching, "Y")) {
				processSpecificDemandConsiderFEFOMatching(oEnv, oInv, oDemand, iDirection);
				return;
			}

			// Index 0 is the earliest supply date, which is what the earliest-ETA cases use.
			int iDateIndex = 0;
			boolean bIsIBANodeControlled = isNodeIBAControlled(oInv, oDemand.getShipnode_Key());

			// Pick the supply date to start matching from: the earliest one, or the one
			// closest to the demand date
			if (oInv.bMatchEarliestETASupply) {
				cat.debug("1. Matching demand against supply base on the earliest ETA.");
			} else if (bIsIBANodeControlled && !oDemand.isTestRun()) {
				if (bIsIBANodeControlled) {
					if (oInv.bMatchNearestETASupplyForIBA) {
						cat.debug("Matching demand against supply base on the closet ETA.");
						iDateIndex = findSupplyDateLTE(oEnv, oInv.colSupplyDates, oDemand.getAdjustedDemandDate());
					} else {
						cat.debug("Matching demand against supply base on the earliest ETA.");
					}
				}
			} else {
				cat.debug("Matching demand against supply base on the closet ETA.");
				iDateIndex = findSupplyDateLTE(oEnv, oInv.colSupplyDates, oDemand.getAdjustedDemandDate());
			}

			// Direction 4 tries only the supply date at iDateIndex, and only if that date is not
			// before the backward consumption date.
			if (iDirection == 4) {

				if (iDateIndex >= 0 && iDateIndex < oInv.colSupplyDates.size()) {
					YFS_INVENTORY_DATE_STRUCT oSupplyDate = (YFS_INVENTORY_DATE_STRUCT) oInv.colSupplyDates.get(iDateIndex);
					if ((oSupplyDate.tDate.gte(oDemand.getBackwardConsumptionDate()))) {
						processSpecificDemandForASupplyDate(oEnv, oInv, oDemand, oSupplyDate.iStart, oSupplyDate.iEnd);
					}
				}

				return;
			}

			// Walks toward earlier dates. An index of -1 skips this walk entirely.
			if (iDirection == 1 || iDirection == 3) {

				for (int i = iDateIndex; (i >= 0 && i < oInv.colSupplyDates.size())
						&& (YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0)); i--) {
					YFS_INVENTORY_DATE_STRUCT oSupplyDate = (YFS_INVENTORY_DATE_STRUCT) oInv.colSupplyDates.get(i);
					// The walk ends at the first date before the backward consumption date, so
					// older dates are never tried.
					if (!(oSupplyDate.tDate.gte(oDemand.getBackwardConsumptionDate()))) {
						break;
					}
					processSpecificDemandForASupplyDate(oEnv, oInv, oDemand, oSupplyDate.iStart, oSupplyDate.iEnd);
				}

			}

			// give a whack at future dates
			if ((YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0))
					&& (iDirection == 2 || iDirection == 3)) {

				// Starts one after the index, so an index of -1 begins at date 0. Dates after the
				// forward consumption date are skipped, not matched.
				for (int i = iDateIndex + 1; (i >= 0 && i < oInv.colSupplyDates.size())
						&& (YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0)); i++) {

					YFS_INVENTORY_DATE_STRUCT oSupplyDate = (YFS_INVENTORY_DATE_STRUCT) oInv.colSupplyDates.get(i);
					if ((oSupplyDate.tDate.lte(oDemand.getForwardConsumptionDate()))) {
						processSpecificDemandForASupplyDate(oEnv, oInv, oDemand, oSupplyDate.iStart, oSupplyDate.iEnd);
					}
				}
			}
		} finally {
			cat.endTimer("processSpecificDemand");
		}

		return;

	}

	private boolean isNodeIBAControlled(YFS_INVENTORY_MAIN_STRUCT oInv, String sNode) {
		// With no IBA node set for the item, no node counts as IBA-controlled.
		if (oInv.colIBARequiredNodesForItem == null) {
			return false;
		}
		if (oInv.colIBARequiredNodesForItem.contains(sNode)) {
			return true;
		} else {
			return false;
		}
	}

}
