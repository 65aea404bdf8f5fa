package com.pelmevel.inv.business.inventory;
import com.pelmevel.inv.business.inventory.costing.YFSInventoryCostManager;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVInventoryEventDataManager;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.business.cache.YSCRuleCacheManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.List;
import java.util.Map;

public class YFSInventoryUpdateImpl implements YFSInventoryUpdate, YFSDatabaseTypes, YFSConsts, YFSAPILiterals,
				YFSErrors, YFSTransactionEvents, YFSRulesDefn, INVRuleDefn {
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryUpdateImpl.class);

	/*
	 * Fills the inventory update structure from an input Inventory element: item, quantity, adjustment type,
	 * audit references, the supplies and tags to adjust, and the validation flags.
	 */
	@Override
	public void fillUpdateStructFromElement(YFSContext oEnv, YFCElement tmpElement, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
		YFS_INVENTORY_MAIN_STRUCT oInv = null;
		oInv = this.getInvStruct(oEnv, tmpElement.getAttribute("ShipNode"), tmpElement.getAttribute("OrganizationCode"), tmpElement);
		stUpd.oInv = oInv;

		// The ValidateItem attribute, when passed, overrides the enterprise rule.
		if (!YFCCommon.isVoid(tmpElement.getAttribute("ValidateItem"))) {
			if (YFCCommon.equals(tmpElement.getAttribute("ValidateItem"), "Y"))
				stUpd.bCheckValidateItemRule = true;
			else
				stUpd.bCheckValidateItemRule = false;
		} else {
			YFCDataBuf ruleBuf = new YFCDataBuf();
			ruleBuf.append("EnterpriseCode", oInv.oOrganization.getInventory_Organization_Code());
			String sValidateItem = YSCRuleCacheManager.getInstance().getRuleValue(oEnv, ruleBuf, "INVENTORY", "VALIDATE_ITEM_DURING_ADJUST_INVENTORY");
			stUpd.bCheckValidateItemRule = YFCCommon.equals(sValidateItem, "Y");
		}

		stUpd.bRemoveInventoryNodeControl = tmpElement.getBooleanAttribute("RemoveInventoryNodeControl");
		// Only the value "A" makes node-control removal unconditional; the plain boolean read
		// above applies only when availability is not external.
		stUpd.bRemoveInventoryNodeControlAlways = !YFCObject.isVoid(tmpElement.getAttribute("RemoveInventoryNodeControl"))
						&& tmpElement.getAttribute("RemoveInventoryNodeControl").equalsIgnoreCase("A");
		stUpd.dQuantity = tmpElement.getDoubleAttribute("Quantity");

		stUpd.sAdjustmentType = tmpElement.getAttribute("AdjustmentType");

		// Any other adjustment type, including a void one, is rejected here before any supply or
		// tag is built.
		if (!(YFCUtils.equals(stUpd.sAdjustmentType, "ADJUSTMENT")) && !(YFCUtils.equals(stUpd.sAdjustmentType, "RECEIPT"))
						&& !(YFCUtils.equals(stUpd.sAdjustmentType, "SHIPMENT")) && !(YFCUtils.equals(stUpd.sAdjustmentType, "RETURN"))
						&& !(YFCUtils.equals(stUpd.sAdjustmentType, "TRNSFROWNERSHIP"))
						&& !(YFCUtils.equals(stUpd.sAdjustmentType, "ABSOLUTE"))) {

			YFCException ex = new YFCException("YFS10385", "Adjustment Type is not valid");
			ex.setAttribute("AdjustmentType", stUpd.sAdjustmentType);
			throw (ex);
		}

		stUpd.sShipNode = tmpElement.getAttribute("ShipNode");

		// Availability is optional, but when passed it must be INFINITE or TRACK.
		if (!YFCCommon.isVoid(tmpElement.getAttribute("Availability")) && !YFCCommon.equals("INFINITE", tmpElement.getAttribute("Availability"))
						&& !YFCCommon.equals("TRACK", tmpElement.getAttribute("Availability"))) {
			YFCException ex = new YFCException("YFS10190");
			ex.setAttribute("Availability", tmpElement.getAttribute("Availability"));
			throw (ex);
		}
		boolean bUseHotSKUFeature = tmpElement.getBooleanAttribute("UseHotSKUFeature", false);
		// Hot-SKU mode never applies to INFINITE availability; in every other case locking stays
		// on.
		if (bUseHotSKUFeature && !YFCCommon.equals(tmpElement.getAttribute("Availability"), "INFINITE")) {
			// if a hot sku is being adjusted, we just update the supply
			// instead of locking and unlocking each and every record
			stUpd.oInv.bAlwaysLocks = false;
			cat.debug("oInv.bAlwaysLocks = false");
		}
		else
		{
			stUpd.oInv.bAlwaysLocks = true;
			cat.debug("oInv.bAlwaysLocks = true");
		}

		stUpd.sOriginalProductClass = tmpElement.getAttribute("OriginalProductClass");

		if (tmpElement.hasAttribute("TranCode") && YFCCommon.equals(tmpElement.getAttribute("TranCode"), "PRMS"))
			stUpd.sTranCode = "PRMS";
		else
			stUpd.sTranCode = "ADJ";

		stUpd.lSequenceNo = tmpElement.getLongAttribute("SequenceNo");
		stUpd.sAccountNo = tmpElement.getAttribute("AccountNo");
		stUpd.sAuditReference1 = tmpElement.getAttribute("Reference_1");
		stUpd.sAuditReference2 = tmpElement.getAttribute("Reference_2");
		stUpd.sAuditReference3 = tmpElement.getAttribute("Reference_3");
		stUpd.sAuditReference4 = tmpElement.getAttribute("Reference_4");
		stUpd.sAuditReference5 = tmpElement.getAttribute("Reference_5");

		stUpd.sReasonCode = tmpElement.getAttribute("ReasonCode");
		stUpd.sReasonText = tmpElement.getAttribute("ReasonText");

		stUpd.sSupplyReference = tmpElement.getAttribute("FromSupplyReference");
		stUpd.sSupplyLineReference = tmpElement.getAttribute("FromSupplyLineReference");
		stUpd.sSupplyReferenceType = tmpElement.getAttribute("FromSupplyReferenceType");
		stUpd.sCurrency = tmpElement.getAttribute("Currency");
		stUpd.dUnitCost = tmpElement.getDoubleAttribute("UnitCost");

		stUpd.sCostReference = tmpElement.getAttribute("CostReference");

		// Tag validation defaults to on and is turned off only by an explicit
		// ValidateTagInformation value.
		stUpd.bValidateTagInfo = true;

		if (!YFCCommon.isVoid(tmpElement.getAttribute("ValidateTagInformation"))) {
			stUpd.bValidateTagInfo = tmpElement.getBooleanAttribute("ValidateTagInformation");
		}

		YFS_Inventory_Supply oToSupply = YFS_Inventory_Supply.newInstance(oEnv);
		YFS_Inventory_Supply oFromSupply = YFS_Inventory_Supply.newInstance(oEnv);
		YFS_Inventory_Tag oToTag = YFS_Inventory_Tag.newInstance(oEnv);
		YFS_Inventory_Tag oFromTag = YFS_Inventory_Tag.newInstance(oEnv);

		oToSupply.setSupply_Type(tmpElement.getAttribute("SupplyType"));
		// A supply type is mandatory; the onhand check further down looks up its definition.
		if (YFCUtils.isVoid(oToSupply.getSupply_Type())) {
			throw new YFCException("YFSI10006", "Supply Type is blanks");
		}
		oToSupply.setAvailability_Type(tmpElement.getAttribute("Availability"));
		oToSupply.setShipnode_Key(tmpElement.getAttribute("ShipNode"));
		oToSupply.setSegment(tmpElement.getAttribute("Segment"));
		oToSupply.setSegment_Type(tmpElement.getAttribute("SegmentType"));
		oToSupply.setShip_By_Date(tmpElement.getYDateAttribute("ShipByDate"));
		oToSupply.setEta(tmpElement.getYDateAttribute("ETA"));				
		
		oToSupply.setIsTrackedAgainstVelocity(tmpElement.getBooleanAttribute("UpdateVelocity",false)); 
		
		oToTag.setLot_Number(tmpElement.getAttribute("LotNumber"));
		oToTag.setLot_Attribute1(tmpElement.getAttribute("LotAttribute1"));
		oToTag.setLot_Attribute2(tmpElement.getAttribute("LotAttribute2"));
		oToTag.setLot_Attribute3(tmpElement.getAttribute("LotAttribute3"));
		oToTag.setLot_Manufacture_Date(tmpElement.getYDateAttribute("ManufacturingDate"));
		oToTag.setLot_Key_Reference(tmpElement.getAttribute("LotKeyReference"));

		// Lot and Tag child elements are applied after the flat Lot attributes, so their values
		// take precedence.
		YFCElement lotElement = tmpElement.getChildElement("Lot");
		if (lotElement != null)
			oToTag.setAttributes(lotElement);
		YFCElement tagElement = tmpElement.getChildElement("Tag");
		if (tagElement != null)
			oToTag.setAttributes(tagElement);

		oFromTag.setTag_Number(tmpElement.getAttribute("FromLotNumber"));
		YFCElement fromTagElement = tmpElement.getChildElement("FromTag");
		if (fromTagElement != null)
			oFromTag.setAttributes(fromTagElement);

		oFromSupply.setShipnode_Key(tmpElement.getAttribute("ShipNode"));
		oFromSupply.setSegment(tmpElement.getAttribute("FromSegment"));
		oFromSupply.setSegment_Type(tmpElement.getAttribute("FromSegmentType"));
		oFromSupply.setSupply_Type(tmpElement.getAttribute("FromSupplyType"));
		oFromSupply.setShip_By_Date(tmpElement.getYDateAttribute("FromShipByDate"));
		oFromSupply.setEta(tmpElement.getYDateAttribute("FromETA"));

		// ABSOLUTE ignores the From* supply and tag and keeps the quantity's sign, because the
		// quantity is the target level, not a delta.
		if (YFCUtils.equals(stUpd.sAdjustmentType, "ABSOLUTE")) {
			if (!YFCUtils.isVoid(oToSupply.getSupply_Type()))
				stUpd.oPassedToSupply = oToSupply;
			// A tag is passed only when at least one of its attributes is set, so an untagged
			// adjustment leaves the tag slot null.
			if (!oToTag.areAllAttributesEmpty())
				stUpd.oPassedToTagInfo = oToTag;
		} else {
			// if quantity < 0, the passed supply and tag become the ones to reduce
			// and quantity is set to -1 * quantity
			if (stUpd.dQuantity >= 0.0) {
				if (!YFCUtils.isVoid(oToSupply.getSupply_Type()))
					stUpd.oPassedToSupply = oToSupply;
				if (!oToTag.areAllAttributesEmpty())
					stUpd.oPassedToTagInfo = oToTag;
				if (!YFCUtils.isVoid(oFromSupply.getSupply_Type()))
					stUpd.oPassedFromSupply = oFromSupply;
				if (!oFromTag.areAllAttributesEmpty())
					stUpd.oPassedFromTagInfo = oFromTag;
			} else {
				// A negative quantity moves the passed "to" supply and tag into the "from" slots
				// and drops any From* supply or tag. Example: Quantity -5 with SupplyType set
				// becomes a reduction of 5 from that supply.
				if (!YFCUtils.isVoid(oToSupply.getSupply_Type()))
					stUpd.oPassedFromSupply = oToSupply;
				if (!oToTag.areAllAttributesEmpty())
					stUpd.oPassedFromTagInfo = oToTag;
				stUpd.dQuantity = -1.0 * stUpd.dQuantity;
			}
		}

		getKeysFromXML(oEnv, stUpd, tmpElement);

		// If the Ship Node is integrated with DCM in real time, onhand supply
		// may not be modified unless the caller is performing a transfer of
		// ownership; otherwise an error is thrown.

		// find if we are updating any onhand supply
		boolean bOnhandSupply = false;
		// Only the "to" supply type is checked first; the From supply type decides only when the
		// "to" type is not onhand.
		YFS_Inventory_Supply_Type oType = INVInventoryConfigHolder.getInstance(oEnv).getSupplyDefinition(oEnv, oToSupply.getSupply_Type());
		if (YFCCommon.equals(oType.getOnhand_Supply(), "Y"))
			{
				bOnhandSupply = true;
			}
		else if (!YFCUtils.isVoid(oFromSupply.getSupply_Type())) {
			oType = INVInventoryConfigHolder.getInstance(oEnv).getSupplyDefinition(oEnv, oFromSupply.getSupply_Type());
			if (YFCCommon.equals(oType.getOnhand_Supply(), "Y")) {
				bOnhandSupply = true;
			}
		}
		if (!YFCCommon.isVoid(stUpd.sShipNode)) {
			YFS_Ship_Node oSN = INVInventoryConfigHolder.getInstance(oEnv).getShipNodeDefinition(oEnv, stUpd.sShipNode);
			if (oSN != null) {
				// A node whose inventory type is INFINITE forces locking when no Availability was
				// passed, overriding the hot-SKU choice made earlier.
				if (YFCCommon.isVoid(tmpElement.getAttribute("Availability")) && YFCCommon.equals(oSN.getInventorytype(), "INFINITE")) {
					stUpd.oInv.bAlwaysLocks = true;
					cat.debug("oInv.bAlwaysLocks = true");
				}
				// Real-time DCM nodes reject onhand changes unless ownership is being transferred;
				// isTransferOwnership must already be set here, so getKeysFromXML has to run
				// before this check.
				if (YFCCommon.equals(oSN.getDcm_Integration_Real_Time(), "Y") && bOnhandSupply && !stUpd.isTransferOwnership) {
					YFCException ex = new YFCException("INV10034");
					ex.setAttribute("ShipNode", stUpd.sShipNode);
					ex.setAttribute("ItemID", stUpd.oInv.sItemId);
					ex.setAttribute("UnitOfMeasure", stUpd.oInv.sUOM);
					ex.setAttribute("OrganizationCode", stUpd.oInv.sOrganizationCode);
					throw (ex);
				}
				// ABSOLUTE with no Availability takes the node's inventory type. This runs after
				// oPassedToSupply was assigned, so it changes that same supply object.
				if (YFCUtils.equals(stUpd.sAdjustmentType, "ABSOLUTE") && YFCCommon.isVoid(tmpElement.getAttribute("Availability"))) {
					oToSupply.setAvailability_Type(oSN.getInventorytype());

				}
			}
		}

	}

	/*
	 * Main Method that actually updates the Inventory
	 */
	@Override
	public void adjustInventory(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
		boolean isExceptionRaised = false;
		INVSupplyChangeListEventManager supplyChangeListEvent = null;
		try {
			if (YFCUtils.isVoid(stUpd.sAdjustmentType)) {
				throw new YFCException("YFS10267", "");
			}

			// enter() is paired with exit() in the finally block, so the supply-change event is
			// raised even when the adjustment throws.
			supplyChangeListEvent = INVSupplyChangeListEventManager.getInstance(oEnv).enter();
			setItemAndTagConsiderations(oEnv, stUpd);

			List colReducedSupplyList = null;
			List colIncreasedSupplyList = null;
			double dAbsQty = 0.0;
			double dChangeQty = 0.0;			
			YFS_Inventory_Supply oUpdatedSupply = null;
			// For ABSOLUTE, updateSupplyForAbsQty leaves the signed delta in dQuantity; it is
			// saved as dChangeQty and dQuantity is made positive for costing and audit. Example:
			// level 10 set to 4 gives dChangeQty -4 and dQuantity 4.
			if (YFCUtils.equals(stUpd.sAdjustmentType, "ABSOLUTE")) {
				dAbsQty = stUpd.dQuantity;
				setAdjustmentTypeIntoUpdateStruct(oEnv, stUpd);
				oUpdatedSupply = updateSupplyForAbsQty(oEnv, stUpd);
				dChangeQty = stUpd.dQuantity;
				if (YFCDoubleUtils.lessThan(dChangeQty, 0.0)) {
					stUpd.dQuantity = -1.0 * dChangeQty;
				}
			} else {
				// The reduction runs before the increase, and its result is handed to
				// increaseSupply so the increase can use what was reduced.
				if (stUpd.oPassedFromSupply != null) {
					colReducedSupplyList = reduceSupply(oEnv, stUpd);
					if (stUpd.bRemoveInventoryNodeControlAlways) {
						deleteNodeControlForSupply(oEnv, stUpd.oPassedFromSupply);
					}
				}
				if (stUpd.oPassedToSupply != null) {
					// The && binds before ||: removal happens with the flag set and availability
					// not external, or whenever the "always" flag is set.
					if (stUpd.bRemoveInventoryNodeControl && !stUpd.oInv.bExternalAvailability || stUpd.bRemoveInventoryNodeControlAlways) {
						deleteNodeControlForSupply(oEnv, stUpd.oPassedToSupply);
					}
					colIncreasedSupplyList = increaseSupply(oEnv, stUpd, colReducedSupplyList);
				}
			}
			boolean bFromUpdates = false;
			boolean bToUpdates = false;
			if (colReducedSupplyList != null && colReducedSupplyList.size() > 0) {
				bFromUpdates = true;
			}
			if (colIncreasedSupplyList != null && colIncreasedSupplyList.size() > 0) {
				bToUpdates = true;
			}

			// Costing, consuming-org updates and audit run only when some supply actually changed;
			// an ABSOLUTE that leaves the level unchanged skips them all.
			if (bFromUpdates || bToUpdates || !YFCDoubleUtils.equal(dChangeQty, 0.0)) {
				String sEnterpriseKey = stUpd.oInv.oInventoryOrganization.getPrimary_Enterprise_Key();

				// Ownership transfers skip costing entirely.
				if (!stUpd.isTransferOwnership) {
					if (INVInventoryConfigHolder.getInstance(oEnv).hasAverageCostingRule(oEnv, sEnterpriseKey)) {

						boolean bFromRequires = requiresCostUpdate(oEnv, stUpd, stUpd.oPassedFromSupply);
						boolean bToRequires = requiresCostUpdate(oEnv, stUpd, stUpd.oPassedToSupply);
						// Cost is recorded only when exactly one side needs it; a move between two
						// costed supplies, or two uncosted ones, leaves cost unchanged.
						if ((bFromRequires && !bToRequires) || (!bFromRequires && bToRequires)) {
							if (bFromRequires && bFromUpdates) {
								INVInventoryEventDataManager oInvEventDataMrg = INVFactory.getInstance().getINVEventDataManager();
								Map mapKeyData = oInvEventDataMrg.getInventoryChangeKeyData(oEnv, stUpd, stUpd.oPassedFromSupply, stUpd.dQuantity);
								YFCDataBuf bufKeyData = new YFCDataBuf(mapKeyData);
								YFSInventoryCostManager.processInventoryCost(oEnv, stUpd, sEnterpriseKey, getFromCostUpdateType(oEnv, stUpd),
												bufKeyData, true);
							}
							// An increase is posted as a receipt (false, or sign 1); a negative
							// ABSOLUTE delta on the "to" supply is posted as an issue (true, or
							// sign -1).
							if (bToRequires && (bToUpdates || YFCDoubleUtils.greaterThan(dChangeQty, 0.0))) {
								INVInventoryEventDataManager oInvEventDataMrg = INVFactory.getInstance().getINVEventDataManager();
								Map mapKeyData = oInvEventDataMrg.getInventoryChangeKeyData(oEnv, stUpd, stUpd.oPassedToSupply, stUpd.dQuantity);
								YFCDataBuf bufKeyData = new YFCDataBuf(mapKeyData);
								YFSInventoryCostManager.processInventoryCost(oEnv, stUpd, sEnterpriseKey, getToCostUpdateType(oEnv, stUpd), bufKeyData,
												false);
							} else if (bToRequires && YFCDoubleUtils.lessThan(dChangeQty, 0.0)) {
								INVInventoryEventDataManager oInvEventDataMrg = INVFactory.getInstance().getINVEventDataManager();
								Map mapKeyData = oInvEventDataMrg.getInventoryChangeKeyData(oEnv, stUpd, stUpd.oPassedToSupply, stUpd.dQuantity);
								YFCDataBuf bufKeyData = new YFCDataBuf(mapKeyData);
								YFSInventoryCostManager.processInventoryCost(oEnv, stUpd, sEnterpriseKey, getToCostUpdateType(oEnv, stUpd), bufKeyData,
												true);
							}
						}
					}
					// Average and FIFO rules are checked independently, so an enterprise with both
					// records both kinds of cost.
					if (INVInventoryConfigHolder.getInstance(oEnv).hasFIFOCostingRule(oEnv, sEnterpriseKey)) {
						boolean bFromRequires = requiresCostUpdate(oEnv, stUpd, stUpd.oPassedFromSupply);
						boolean bToRequires = requiresCostUpdate(oEnv, stUpd, stUpd.oPassedToSupply);
						if ((bFromRequires && !bToRequires) || (!bFromRequires && bToRequires)) {
							if (bFromRequires && bFromUpdates) {

								YFSInventoryCost.recordCostAdjustment(oEnv, stUpd, getFromCostUpdateType(oEnv, stUpd), stUpd.oPassedFromSupply, -1);
							}
							if (bToRequires && (bToUpdates || YFCDoubleUtils.greaterThan(dChangeQty, 0.0))) {
								YFSInventoryCost.recordCostAdjustment(oEnv, stUpd, getToCostUpdateType(oEnv, stUpd), stUpd.oPassedToSupply, 1);
							} else if (bToRequires && YFCDoubleUtils.lessThan(dChangeQty, 0.0)) {
								YFSInventoryCost.recordCostAdjustment(oEnv, stUpd, getToCostUpdateType(oEnv, stUpd), stUpd.oPassedToSupply, -1);
							}
						}
					}
				}
				// After completing all kind of inventory updates, update the consuming
				// orgs
				// for the entire supply chain if necessary.
				if (stUpd.oInv != null && stUpd.oInv.oOrganization != null) {
					updateInventoryForConsumingOrgs(oEnv, stUpd.oInv.oOrganization.getInventory_Organization_Code(), stUpd.oInv.sItemId,
									stUpd.oInv.sUOM, stUpd.oInv.sProductClass);
				}
				// ABSOLUTE audits the single updated supply; other types audit the reduced and
				// increased lists.
				if (YFCCommon.equals(stUpd.sAdjustmentType, "ABSOLUTE")) {
					if (!YFCDoubleUtils.equals(dChangeQty, 0.0) && !YFCCommon.isVoid(oUpdatedSupply)) {
						logAuditForSupply(oEnv, stUpd, oUpdatedSupply, false);
					}
				} else {
					logAudit(oEnv, stUpd, bFromUpdates, bToUpdates, colReducedSupplyList, colIncreasedSupplyList);
				}
			}

		}
		finally {
			if (supplyChangeListEvent != null) {
				// The event is raised only when exit() reports it can be, since calls may be
				// nested.
				if (supplyChangeListEvent.exit().canRaiseEvent(oEnv)) {
					supplyChangeListEvent.raiseEvent(oEnv);
				}

			}
		}
	}
};
