package com.pelmevel.inv.business;
import com.pelmevel.inv.business.inventory.YFS_ATP;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVInventoryNodeControlManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCConsts;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSFieldSizes;
import com.pelmevel.yfs.util.YFSStatusDefns;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Node;

public class YFSXMLAPI implements
	YFSErrors,
	YFSAPILiterals,
	YFCConsts,
	YFSConsts,
	YFSStatusDefns,
	YFSTransactionEvents,
	YFSFieldSizes, Comparator {
	private static YFCLogCategory cat = YFCLogCategory
		.instance(YFSXMLAPI.class);
	
	public void processReserveItemInventory(
		YFSContext oEnv,
		YFCDocument inDoc,
		YFCNode rootNode,
		YFCDocument outDoc) {
		cat.beginTimer("processReserveItemInventory");
		if (cat.isVerboseEnabled()) {
			cat.verbose("Parameters:"
				+ YFCLogUtil.toString(inDoc)
				+ ":"
				+ YFCLogUtil.toString(rootNode)
				+ ":"
				+ YFCLogUtil.toString(outDoc));
		}
		try {
			String partialFlag = new String();
			YFS_INVENTORY_MAIN_STRUCT oInv =
				new YFS_INVENTORY_MAIN_STRUCT();
				
			if (rootNode.getNodeType() != Node.ELEMENT_NODE
				|| !YFCUtils.equals(
					rootNode.getNodeName(),
					"ReserveItemInventory")) {
				YFCException ex =
					new YFCException("YFS10013");
				ex.setAttribute(
					"Expected Root Node ",
					"ReserveItemInventory");
				ex.setAttribute(
					" Actually received Node ",
					rootNode.getNodeName());
				ex.setAttribute(
					"YFSXMLAPI",
					"processReserveItemInventory");
				throw ex;
			}
			setInvFromElement(oInv, (YFCElement) rootNode);
			if (((YFCElement) rootNode).hasAttribute("ReservationPool")) {
				oInv.sSegment =
					((YFCElement) rootNode).getAttribute("ReservationPool");
			}
			if (((YFCElement) rootNode).hasAttribute("ReservationPoolType")) {
				oInv.sSegmentType =
					((YFCElement) rootNode).getAttribute("ReservationPoolType");
			}
			YTimestamp tToday =
				YTimestamp.newTimestamp(
					oEnv.getDBDate());
			tToday.setBeginOfDay();

			// PRMS integration calls (TotalDemand or DemandUpdateOnlyMode) skip the past ship date check
			boolean bPRMSIntegrationCall =
				YFCCommon.equals(((YFCElement) rootNode).getAttribute("TotalDemand"), "Y")
					|| YFCCommon.equals(((YFCElement) rootNode).getAttribute("DemandUpdateOnlyMode"), "Y");
			if (oInv.tRequiredShipDate != null) {
				// The ship date is compared against the start of today, so any time on the current
				// day passes. A date before today fails unless this is a TotalDemand or
				// DemandUpdateOnlyMode call.
				if (!oInv.tRequiredShipDate.gte(tToday)
					&& !bPRMSIntegrationCall) {
					YFCException ex =
						new YFCException("YFSI10013");
					ex.setAttribute(
						"ShipDate",
						oInv
							.tRequiredShipDate
							.getString());
					ex.setAttribute(
						"YFSXMLAPI",
						"processReserveItemInventory");
					throw ex;
				}
			} else {
				// When no ship date is given it defaults to the start of today's database date, so
				// the past-date check never fails for it.
				oInv.tRequiredShipDate = tToday;
			}

			// Only these integration calls may supply their own ReservationTS.
			if (bPRMSIntegrationCall) {
				oInv.oReservationTS =
					((YFCElement) rootNode).getYTimestampAttribute(
						"ReservationTS");
			}
			oInv.dRequiredQty =
				((YFCElement) rootNode).getDoubleAttribute("QtyToBeReserved");
			partialFlag = ((YFCElement) rootNode).getAttribute("ReserveIfPartial");
			String checkInventoryFlag = ((YFCElement) rootNode).getAttribute("CheckInventory");
			String checkCapacityFlag = ((YFCElement) rootNode).getAttribute("CheckCapacity");
			String synchExpDateFlag = ((YFCElement) rootNode).getAttribute("SynchDemandExpirationDateOnly");
			oInv.reserveExpirationDate = ((YFCElement) rootNode).getYTimestampAttribute("ExpirationDate");
			// Both safety factors default on. Only an explicit "N" on ApplyOnhandSafetyFactor or
			// ApplyFutureSafetyFactor turns them off, and updateInvStructForBlankShipNode may also
			// turn them off.
			oInv.bApplyOnhandSafetyFactor = true;
			oInv.bApplyFutureSafetyFactor = true;

			if (YFCCommon.equals(synchExpDateFlag, "Y")) {
				oInv.bSynchDemandExpDateOnly = true;
			}

			// A negative quantity is always rejected. Zero is allowed only when just the demand
			// expiration date is synched.
			if (YFCDoubleUtils.lessThan(oInv.dRequiredQty, 0.0)
				|| (YFCDoubleUtils.equals(oInv.dRequiredQty, 0.0) && !oInv
					.bSynchDemandExpDateOnly)) {
				throw new YFCException("YFS10402");
			}

			if ("Y"
				.equalsIgnoreCase(partialFlag)) {
				oInv.bReserveIfPartial = true;
			}
	
			// Inventory is checked unless the flag is explicitly "N". Capacity is checked only
			// when its flag is explicitly "Y".
			if ("N"
				.equalsIgnoreCase(checkInventoryFlag)) {
				oInv.bCheckInventory = false;
			}

			if ("Y".equalsIgnoreCase(checkCapacityFlag)) {
				oInv.bCheckCapacity = true;
			}

			if (YFCCommon.equals("N", ((YFCElement) rootNode).getAttribute("ApplyOnhandSafetyFactor"))) {
				oInv.bApplyOnhandSafetyFactor = false;
			}

			if (YFCCommon.equals("N", ((YFCElement) rootNode).getAttribute("ApplyFutureSafetyFactor"))) {
				oInv.bApplyFutureSafetyFactor = false;
			}

			// Only an explicit "N" suppresses the exception on failure; a missing attribute keeps
			// the default.
			if (YFCCommon.equals("N", ((YFCElement) rootNode).getAttribute("ThrowException"))) {
				oInv.bNotThrowExceptionOnFailure = true;
			}

			// Must run after all the input flags are read. When no ship node is required it forces
			// CheckInventory, both safety factors and node control off, overriding what the input
			// asked for.
			updateInvStructForBlankShipNode(oInv);

			YFS_Inventory_Tag oToTag =
				YFS_Inventory_Tag.newInstance(oEnv);
			YFCElement tempTagElem = ((YFCElement) rootNode).getChildElement("Tag");
			if (!YFCObject.isVoid(tempTagElem)) {
				oToTag.setAttributes(tempTagElem);
			}
			// A Tag child with every attribute empty is treated as no tag, so no tag filter is
			// applied.
			if (!oToTag.areAllAttributesEmpty()) {
				oInv.oTag = oToTag;
				oInv.oTagFilterCriteria = oToTag;
			}

			// True when ConsiderInventoryNodeControl is passed in the input XML as N or Y
			boolean bConsiderInvNodeCtrlPassedInInxml = YFCCommon.equals("N",
				((YFCElement) rootNode).getAttribute("ConsiderInventoryNodeControl")) || YFCCommon.equals("Y",
					((YFCElement) rootNode).getAttribute("ConsiderInventoryNodeControl"));
			// The flag says whether the caller passed ConsiderInventoryNodeControl as Y or N. The
			// reservation manager is chosen by the inventory item organization.
			INVFactory.getInstance().getReservationManager(oEnv,
				oInv.getInvItemOrg()).reserveItemInventory(oEnv, oInv,
					null, bConsiderInvNodeCtrlPassedInInxml);
			// The output root comes from createOutReserveXMLBuf. The later handleCancellations
			// call reuses it and only adds to it.
			createOutReserveXMLBuf(oInv, "1000", partialFlag, outDoc);
			YFCElement outRoot = outDoc.getDocumentElement();
			outRoot.setAttribute("CheckInventory", oInv.bCheckInventory);
			outRoot.setAttribute("IsShipNodeRequired", oInv.bIsShipNodeRequired);
		} finally {
			cat.endTimer("processReserveItemInventory");
		}		
	}

	/**
	 * This function updates the oInv attributes such that they
	 * behave as if check inventory is set to N.
	 * @param oInv
	 */
	private void updateInvStructForBlankShipNode(YFS_INVENTORY_MAIN_STRUCT oInv) {
		// Applies only when the caller said a ship node is not required. The node collections are
		// reset to empty or null so no node-specific supply or rules apply.
		if (!oInv.bIsShipNodeRequired) {
			oInv.bCheckInventory = false;
			oInv.bAcrossAllDistributionRule = false;
			oInv.bApplyFutureInvPercentage = false;
			oInv.bUseFutureSupplyOfInvControlNode = false;
			oInv.bApplyFutureSafetyFactor = false;
			oInv.bApplyOnhandSafetyFactor = false;
			oInv.bBeyondATPHorizon = false;
			oInv.bConsiderInventoryNodeControl = false;
			oInv.bUpdateDemandForIBA = false;
			oInv.colAllocatableNodes = null;
			oInv.colIBARequiredNodesForItem = null;
			oInv.colInvNodeControlNodes = new ArrayList();
			oInv.colItemShipNode = null;
			oInv.colShipNode = new ArrayList();
			oInv.colShipNodeKeys = null;
			oInv.oNodeLevelInvMonitorRule = null;
			oInv.mOnhandSupplyTypeSafetyFactorPct = new HashMap();
			oInv.mFutureSupplyTypeSafetyFactorPct = new HashMap();
		}
	}
	public void reserveItemInventory(
		YFSContext oEnv,
		YFCDocument inDoc,
		YFCDocument outDoc,
		YFCDocument errDoc,
		boolean bPersitConsumptions) {
		cat.beginTimer("reserveItemInventory");
		if (cat.isVerboseEnabled()) {
			cat.verbose("Parameters:"
				+ YFCLogUtil.toString(inDoc)
				+ ":"
				+ YFCLogUtil.toString(outDoc)
				+ ":"
				+ YFCLogUtil.toString(errDoc));
		}
		YFCNode rootNode = null;

		rootNode = inDoc.getDocumentElement();
//Input Validation checks

		validationForReserveItemInventory(oEnv,rootNode);

//Input Validation checks ends

	manageInventoryNodeControl(oEnv, rootNode);

	// Reservation runs only for a positive QtyToBeReserved or when only the demand expiration date
	// is synched; a missing or zero quantity goes straight to cancellation. A negative quantity is
	// also skipped here, so the YFS10402 check in processReserveItemInventory does not see it.
	if (inDoc
		.getDocumentElement()
		.getDoubleAttribute(
			"QtyToBeReserved")
		> 0
		|| YFCCommon.equals(inDoc
			.getDocumentElement()
			.getAttribute(
				"SynchDemandExpirationDateOnly"), "Y")) {
		processReserveItemInventory(
			oEnv,
			inDoc,
			rootNode,
			outDoc);
	}

	// Cancellation is skipped entirely in synch-expiration-date mode. Otherwise it runs after the
	// reservation, so both can be done in one call and write to the same output document.
	if (!YFCCommon.equals(inDoc
		.getDocumentElement()
		.getAttribute("SynchDemandExpirationDateOnly"), "Y")) {
	// Cancel any quantity passed in QtyToBeCancelled
	handleCancellations(
		oEnv,
		inDoc,
		inDoc.getDocumentElement(),
		outDoc);
	}

	// Skipped when the yfs.persitCapacityAdjustments property is true (default false); reservation
	// pool consumption details are then not persisted from the cache here even if the caller
	// asked.
	if (bPersitConsumptions && !YFCConfigurator.getInstance()
		.getBooleanProperty("yfs.persitCapacityAdjustments", false)) {
		INVFactory.getCache(oEnv).persistCachedResPoolConsmptnDtls(oEnv);
	}
	cat.endTimer("reserveItemInventory");
	return;
}

/*
 * If Inventory Node Control is set, update or create it with 
 * InvPictureIncorrectTillDate, NodeControlType & StartDate.
 */
private void manageInventoryNodeControl(YFSContext oEnv,
	YFCNode rootNode) {
	cat.beginTimer("manageInventoryNodeControl");
	try {
		YFCElement rootElem = (YFCElement) rootNode;
		YTimestamp tStartDate = rootElem.getYTimestampAttribute("StartDate");
		YTimestamp tInvPictureIncorrectTillDate = rootElem
			.getYTimestampAttribute("InvPictureIncorrectTillDate");
		// All three of StartDate, InvPictureIncorrectTillDate and NodeControlType must be present;
		// otherwise node control is left untouched.
		if (YFCCommon.isVoid(tStartDate) || YFCCommon.isVoid(tInvPictureIncorrectTillDate)
			|| YFCCommon.isVoid(rootElem.getAttribute("NodeControlType"))) {
			return;
		}
		YFS_Organization org =
			YCPFactory.getInstance().getOrganization(oEnv,
				rootElem.getAttribute("OrganizationCode"));
		INVInventoryNodeControlManager oInvNodeCtrlMrg =
			INVFactory.getInstance().getInventoryNodeControlManager();
		YFS_Inventory_Node_Control oInvNodeCtrl =
			oInvNodeCtrlMrg.getInventoryNodeControl(oEnv,
				org.getInventory_Organization_Code(), rootElem.getAttribute("ShipNode"),
				rootElem.getAttribute("ItemID"), rootElem.getAttribute("UnitOfMeasure"),
				rootElem.getAttribute("ProductClass"));

		// Set on the record whether or not it is saved.
		oInvNodeCtrl.setInventoryPictureCorrect(false);
		// The record is written only when it is new or its incorrect-till date changed. Repeating
		// a call with the same date leaves StartDate and NodeControlType as they were.
		if ((oInvNodeCtrl.isNewRecord())
			|| !(oInvNodeCtrl.getInv_Picture_Incorrect_Till_Date().equals(tInvPictureIncorrectTillDate))) {
			oInvNodeCtrl.setStart_Date(tStartDate);
			oInvNodeCtrl.setNode_Control_Type(rootElem.getAttribute("NodeControlType"));
			oInvNodeCtrl.setInv_Picture_Incorrect_Till_Date(tInvPictureIncorrectTillDate);
			oInvNodeCtrlMrg.manageInventoryNodeControl(oEnv, oInvNodeCtrl);
		} else {
			return;
		}
	} finally {
		cat.endTimer("manageInventoryNodeControl");
	}		
}

	private void validationForReserveItemInventory(
		YFSContext oEnv,
		YFCNode rootNode) {
		cat.beginTimer("validationForReserveItemInventory");
		if (cat.isVerboseEnabled()) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(rootNode));
		}
		try {
			// root node chek
			if (rootNode.getNodeType() != Node.ELEMENT_NODE
				|| !YFCUtils.equals(
					rootNode.getNodeName(),
					"ReserveItemInventory")) {
				YFCException ex =
					new YFCException("YFS10013");
				ex.setAttribute(
					"Expected Root Node ",
					"ReserveItemInventory");
				ex.setAttribute(
					" Actually received Node ",
					rootNode.getNodeName());
				throw ex;
			}

			YFCElement root = (YFCElement)rootNode;
			// Qty to be reserved or qty to be cancelled is mandatory unless the
			// synch exp date flag is set.
			boolean bSyncDemandExpirationDateOnly = root.hasAttribute("SynchDemandExpirationDateOnly")
				? root.getBooleanAttribute("SynchDemandExpirationDateOnly") : false;
			// At least one of QtyToBeReserved or QtyToBeCancelled must be present, unless only the
			// expiration date is being synched.
			if (!bSyncDemandExpirationDateOnly && YFCUtils.isVoid(root.getAttribute("QtyToBeReserved"))
				&& YFCUtils.isVoid(root.getAttribute("QtyToBeCancelled"))) {
				YFCException ex =
					new YFCException("YFS10416");
				throw ex;
			}

			// ShipNode is mandatory. Must be a valid ShipNode
			// if
			// IsShipNodeRequired
			// attribute is not defined or set to YES.
			// If set to NO, then ShipNode (if passed) must be
			// valid,
			// else ShipNode validation is skipped. 
			boolean bIsShipNodeRequired = root.hasAttribute("IsShipNodeRequired")
				? root.getBooleanAttribute("IsShipNodeRequired")
				: true;
			String sShipNode = root.getAttribute("ShipNode");
			if (bIsShipNodeRequired) {
				if (YFCUtils.isVoid(sShipNode)) {
					YFCException ex =
						new YFCException("YFS10049");
					throw ex;
				}
				YFS_Ship_Node oShipNode =
					YFS_Ship_NodeDBHome.getInstance().selectWithPK(
						oEnv,
						sShipNode);
				if (oShipNode == null) {
					throw new YFCException("YFS10048", sShipNode);
				}
			} else {
				if (!YFCUtils.isVoid(sShipNode)) {
					YFS_Ship_Node oShipNode =
						YFS_Ship_NodeDBHome.getInstance().selectWithPK(
							oEnv,
							sShipNode);
					if (oShipNode == null) {
						throw new YFCException("YFS10048", sShipNode);
					}
				}
			}

		} finally {
			cat.endTimer("validationForReserveItemInventory");
		}
		return;
	}

	private void handleCancellations(
		YFSContext oEnv,
		YFCDocument inDoc,
		YFCElement root,
		YFCDocument outDoc) {
		cat.beginTimer("handleCancellations");
		if (cat.isVerboseEnabled()) {
			cat.verbose("Parameters:"
				+ YFCLogUtil.toString(inDoc)
				+ ":"
				+ YFCLogUtil.toString(root)
				+ ":"
				+ YFCLogUtil.toString(outDoc));
		}
		try {
			YFCElement outputRoot = outDoc.getDocumentElement();
			// When reservation was skipped, this builds an empty output root so the cancellation
			// fields always have a place to go.
			if (outputRoot == null) {
				outputRoot =
					outDoc.createElement("ReserveItemInventory");
				outputRoot.setAttribute(
					"ReservationStatus",
					"");
				outputRoot.setAttribute(
					"ReserveIfPartial",
					"");
				outputRoot.setQtyAttribute("QtyToBeReserved", 0.0);
				outputRoot.setQtyAttribute("ReservedQty", 0.0);
				outDoc.appendChild(outputRoot);
			}

			double qtyCancelled = root.getDoubleAttribute("QtyToBeCancelled");
			// A zero or negative cancel quantity is reported as zero and no cancellation is done.
			if (qtyCancelled <= 0) {
				// Cancel Qty is 0. We dont need to call the cancel part
				outputRoot.setQtyAttribute("CancelledQty", 0.0);
				outputRoot.setQtyAttribute("QtyToBeCancelled", 0.0);
				return;
			}

			YFCDocument tempInDoc =
				YFCDocument.createDocument("CancelReservation");
			tempInDoc.setLocale(inDoc.getLocale());
			YFCElement tempRoot = tempInDoc.getDocumentElement();

			// add qty to be canceled and item, etc
			tempRoot.setAttributes(root.getAttributes());
			YFCElement tempTagElem = inDoc.getDocumentElement().getChildElement(
				"Tag");
			if (!YFCObject.isVoid(tempTagElem)) {
				tempRoot.createChild(
					"Tag").setAttributes(tempTagElem.getAttributes());
			}

			YFCDocument tempOutDoc = YFCDocument.createDocument();
			tempOutDoc.setLocale(oEnv.getYFCLocale());

			processCancelReservation(
				oEnv,
				tempInDoc,
				tempRoot,
				tempOutDoc);
			YFCElement tempoutRoot = tempOutDoc.getDocumentElement();

			// The cancellation output attributes overwrite any attributes of the same name already
			// written by the reservation.
			outputRoot.setAttributes(tempoutRoot.getAttributes());
			outputRoot.setQtyAttribute(
				"CancelledQty",
				tempoutRoot.getDoubleAttribute("CancelledQty"));
			outputRoot.setQtyAttribute(
				"QtyToBeCancelled",
				tempoutRoot.getDoubleAttribute("QtyToBeCancelled"));

		} finally {
			cat.endTimer("handleCancellations");
		}
		return;
	}

	/**
	 * This method does:- flushes out everything in the
	 * out inventory structure as item attribute in the
	 * output XML.
	 * 
	 * @param aElm
	 * @param outInvStruct
	 */	
	private void addItemAttribute(
		YFSContext oEnv,
		YFCElement aElm,
		YFS_INVENTORY_MAIN_STRUCT outInvStruct) {
		cat.beginTimer("addItemAttribute");
		if (cat.isVerboseEnabled()) {
			cat.verbose("Parameters:"
				+ YFCLogUtil.toString(aElm)
				+ ":"
				+ YFCLogUtil.toString(outInvStruct));
		}
		try {
			appendStandardItemAttrFromInv(
				aElm,
				outInvStruct,
				null);
			// AvailableQty is removed from the standard attributes because availability is
			// reported as AvailableToSell from the first ATP entry.
			aElm.removeAttribute("AvailableQty");
			if (outInvStruct.oItem != null) {
				aElm.setAttribute(
					"Description",
					outInvStruct.oItem.getDescription());
				aElm.setAttribute(
					"ShortDescription",
					outInvStruct.oItem.getShort_Description());
			} else {
				aElm.setAttribute(
					"Description",
					outInvStruct.sDescription);
				aElm.setAttribute(
					"ShortDescription",
					outInvStruct.sShortDescription);
			}

			aElm.setAttribute(
				"LeadTime",
				outInvStruct.iLeadTime);
			aElm.setIntAttribute(
				"ProcessingTime",
				(int) outInvStruct.oAtpRule.getProcessing_Time());
			aElm.setIntAttribute(
				"AdvanceNotificationTime",
				(int) outInvStruct.oAtpRule.getAdvance_Notification_Time());
			aElm.setAttribute(
				"PeriodicalLength",
				outInvStruct.iPeriodicalLength);
			aElm.setAttribute(
				"EndDate",
				outInvStruct.tDemandEndDate);
			// Assumes colATP holds at least one entry and oAtpRule is set; this method does not
			// check either.
			aElm.setQtyAttribute(
				"AvailableToSell",
				((YFS_ATP) outInvStruct.colATP.get(0)).dAvailable);
			aElm.setQtyAttribute(
				"TotalExpiredSupply",
				outInvStruct.dTotalExpiredSupply);
			//	Update ShipNode & OrganizationCode as per ATP output 
			aElm.setAttribute(
				"ShipNode",
				outInvStruct.sShipNode);
			aElm.setAttribute(
				"OrganizationCode",
				outInvStruct.sOrganizationCode);
			String sInvOrg = "";
			//	InventoryOrganization
			if (!YFCCommon.isVoid(outInvStruct.oInventoryItem)) {
				sInvOrg = outInvStruct.oInventoryItem.getOrganization_Code();
			} else if (!YFCCommon.isVoid(outInvStruct.oOrganization)) {
				sInvOrg = outInvStruct.oOrganization.getInventory_Organization_Code();
			} else {
				// When there is neither an inventory item nor an organization, this falls back to
				// the OrganizationCode set just above from the ATP output.
				sInvOrg = aElm.getAttribute("OrganizationCode");
			}
			aElm.setAttribute("InventoryOrganization", sInvOrg);
			aElm.setAttribute(
				"CalculateProjectedOnhandQty",
				outInvStruct.sCalculateProjectedOnhandQty);
			YFS_ATP oATP = (YFS_ATP) outInvStruct.colATP.get(0);
			String tracked = "Y";
			// Infinite supply is reported as not tracked.
			if (oATP.bInfiniteSupply) {
				tracked = "N";
			}
			aElm.setAttribute("TrackedEverywhere", tracked);
			if (outInvStruct.oItem != null) {
				aElm.setAttribute("TagControl", outInvStruct.oItem.getTag_Control_Flag());
				aElm.setAttribute("TimeSensitive",outInvStruct.oItem.getTime_Sensitive());
			} else {
				aElm.setAttribute("TagControl","N");
				aElm.setAttribute("TimeSensitive","N");
			}
			aElm.setAttribute("ConsiderAllSegments", outInvStruct.bConsiderAllSegments);
			// When all segments are considered, Segment and SegmentType are written as blank
			// rather than left out.
			if (outInvStruct.bConsiderAllSegments) {
				aElm.setAttribute("Segment", "");
				aElm.setAttribute("SegmentType", "");
			} else {
				aElm.setAttribute("Segment", outInvStruct.sSegment);
				aElm.setAttribute("SegmentType", outInvStruct.sSegmentType);
			}
		} finally {
			cat.endTimer("addItemAttribute");
		}

	}

	private YFCDataBuf orderBuf = new YFCDataBuf();
	private YFCDataBuf order_PIShipTo = new YFCDataBuf();
	private YFCDataBuf order_PIBillTo = new YFCDataBuf();
	private YFCDataBuf order_PIMarkFor = new YFCDataBuf();
	private YFCDataBuf order_PIContact = new YFCDataBuf();
	private YFCDataBuf creditCardBuf = new YFCDataBuf();

}
