package com.pelmevel.inv.business;
import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ReservationDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVReserveInventoryItemComparator;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.util.YFCConsts;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSFieldSizes;
import com.pelmevel.yfs.util.YFSStatusDefns;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YFSXMLAPI
    implements
        YFSErrors,
        YFSAPILiterals,
        YFCConsts,
        YFSConsts,
        YFSStatusDefns,
        YFSTransactionEvents,
        YFSFieldSizes,
        Comparator {

  private YFCDataBuf primaryPaymentBuf      = new YFCDataBuf();
  private YFCDataBuf primaryPaymentColBuf   = new YFCDataBuf();
  private List       colOutStruct           = new ArrayList();
  private List       colSecondaryPaymentBuf = new ArrayList();
  private List       colSecondaryPaymentColBuf = new ArrayList();
  private List       aOrderLine             = new ArrayList();
  private List       aOrderInstruct         = new ArrayList();
  private List       aOrderLineInstruct     = new ArrayList();
  private List       aOrderReference        = new ArrayList();
  private List       aOrderLineReference    = new ArrayList();
  private List       aOrderLine_PIShipTo    = new ArrayList();
  private List       aOrderLine_PIMarkFor   = new ArrayList();
  private List       aKitLinesBuf           = new ArrayList();

  private List       aOrderCharges          = new ArrayList();
  private List       aOrderTaxes            = new ArrayList();
  private List       aOrderLineCharges      = new ArrayList();
  private List       aOrderLineTaxes        = new ArrayList();

  private boolean    xmlParserInitialized;
  private static YFCLogCategory cat                    = YFCLogCategory.instance(YFSXMLAPI.class);

  public YFSXMLAPI(YFSXMLAPI oCopy) {
    cat.debug("YFSXMLAPI");
  }

  @SuppressWarnings("unused")
  private void removeHouseKeepingFields(YFCElement oElem) {

    oElem.removeAttribute("Createprogid");
    oElem.removeAttribute("Createts");
    oElem.removeAttribute("Createuserid");
    oElem.removeAttribute("Lockid");
    oElem.removeAttribute("Modifyprogid");
    oElem.removeAttribute("Modifyts");
    oElem.removeAttribute("Modifyuserid");

  }

  
  private YFCElement getShipNodeXML(YFSContext oEnv, YFCDocument doc, YFCElement shipNodeTemplate, String shipNodeKey) {
	  YFS_Ship_Node oShipNode= YSCFactory.getInstance().getShipNode(oEnv,
              shipNodeKey);
          if (oShipNode != null) {

            return oShipNode.getXML(doc, shipNodeTemplate);

          }else{
              return null;
          }
  }
  
  
  public void reserveItemInventoryList(YFSContext oEnv, YFCDocument inDoc,
      YFCDocument outDoc, YFCDocument errDoc) {

    cat.beginTimer("reserveItemInventoryList");
    if (cat.isVerboseEnabled())
      cat.verbose("Parameters: " + YFCLogUtil.toString(inDoc) + " : "
          + YFCLogUtil.toString(outDoc) + " : " + YFCLogUtil.toString(errDoc));
    try {

      YFCNode rootNode = null;
      rootNode = (YFCNode) inDoc.getDocumentElement();

      YFCElement outElem = outDoc.createElement("ReserveItemInventoryList");
      outDoc.appendChild(outElem);

      Set colReservationID = new HashSet();
      boolean bIgnoreCapacityUpdate = false;
      // Validation runs first so every child is checked and every ReservationID collected before
      // any reservation is touched; a bad child anywhere aborts the whole list.
      validationForReserveItemInventoryList(oEnv, rootNode, colReservationID);
      YFCElement rootElem = (YFCElement) rootNode;

      // With TotalDemand="Y" the input is treated as a full snapshot: existing reservations for
      // the given IDs are merged into inDoc before consolidation, and the whole call is skipped
      // when a stored reservation is not older than PublishedTime.
      if (rootElem.hasAttribute("TotalDemand") && YFCCommon.equals(rootElem.getAttribute("TotalDemand"), "Y")) {
        // A false return means the snapshot is stale; the method returns with an empty
        // ReserveItemInventoryList and no reservation or capacity change.
        if(!appendExistingInventoryReservations(oEnv, inDoc, rootElem, colReservationID)) {
          return;
        }

        // Check if we can avoid persisting Capacity Adjustments
        bIgnoreCapacityUpdate = rootElem.getBooleanAttribute("IgnoreCapacityUpdate",false);
      }

      // Lines sharing the same key are netted into one element, so the per-item loop sees at most
      // one request per distinct key.
      Map<String,YFCElement> items = consolidateItems(rootElem);

      List<YFCElement> values = new ArrayList<YFCElement>(items.values());
      // The HashMap order is arbitrary; sorting gives a fixed processing order for the per-item
      // reservations.
      Collections.sort(values, new INVReserveInventoryItemComparator());

      for( YFCElement childItem : values ) {
        YFCDocument childInDoc = YFCDocument.createDocument();
        YFCElement childInElem = (YFCElement) childInDoc
            .createElement("ReserveItemInventory");
        childInDoc.appendChild(childInElem);

        childInElem.setAttributes(childItem.getAttributes());
        // Root attributes are applied after the item's own, so a root value overrides the same
        // attribute on the item.
        childInElem.setAttributes(rootElem.getAttributes());

        YFCElement tagElem = (YFCElement) childItem.getChildElement("Tag");
        if (!YFCObject.isVoid(tagElem)) {
          childInElem.createChild("Tag");
          childInElem.getChildElement("Tag").setAttributes(
              tagElem.getAttributes());
        }

        if (rootElem.hasAttribute("TotalDemand") && YFCCommon.equals(rootElem.getAttribute("TotalDemand"), "Y")) {
          // In total-demand mode an item without DemandType is skipped and produces no output
          // entry.
          if (YFCCommon.isVoid(childInElem.getAttribute("DemandType")))
            continue;

          // For total demand, if both the cancel and reserve
          // quantities < 0, then synchronize demand expiration date only.
          if (YFCDoubleUtils.lessThan(childInElem.getDoubleAttribute("QtyToBeCancelled"), 0.0) && YFCDoubleUtils.lessThan(childInElem.getDoubleAttribute("QtyToBeReserved"), 0.0))
            childInElem.setAttribute("SynchDemandExpirationDateOnly", "Y");

          // Set explicitly because the root copy above may carry TotalDemand in a form other than
          // "Y" only when it was "Y"; this keeps each child flagged and stamps it with the
          // snapshot time.
          childInElem.setAttribute("TotalDemand", "Y");
          childInElem.setAttribute(
                  "ReservationTS", rootElem.getAttribute("PublishedTime"));
        }

        if (cat.isDebugEnabled())
          cat.debug(childInElem.toString());

        YFCDocument childOutDoc = YFCDocument.createDocument();
        childOutDoc.setLocale(oEnv.getYFCLocale());
        reserveItemInventory(oEnv, childInDoc, childOutDoc, errDoc, false);
        YFCElement childOutElem = (YFCElement) childOutDoc
            .getDocumentElement();
        populateOutputForReserveInventoryItems(outElem, childOutElem);
      }

      // Capacity adjustments cached during the loop are flushed once here, not per item; they are
      // skipped when the caller asked to ignore them or the yfs.persitCapacityAdjustments property
      // is on.
      if (!bIgnoreCapacityUpdate && !YFCConfigurator.getInstance().getBooleanProperty("yfs.persitCapacityAdjustments",false)) {
        INVFactory.getCache(oEnv).persistCachedResPoolConsmptnDtls(oEnv);
      }
    } finally {
      cat.endTimer("reserveItemInventoryList");

    }

  }

  /**
   * Loads the stored reservations for the collected IDs, adds them to the cache and appends them
   * to inDoc as extra input lines; returns false when the input is older than what is stored.
   */
  private boolean appendExistingInventoryReservations(YFSContext ctx,
      YFCDocument inDoc, YFCElement rootElem, Set colReservationID) {

    cat.beginTimer("appendExistingInventoryReservations");
    try {

      PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)
              YFS_Inventory_ReservationDBHome
              .getInstance());

      List<YFS_Inventory_Reservation> colReservation = new ArrayList<YFS_Inventory_Reservation>();

      // colReservationID may hold a null or repeated IDs; duplicates collapse because it is a Set.
      qBldr.appendStringForIN(
              "RESERVATION_ID",
              (String[]) colReservationID.toArray(new String[colReservationID
                  .size()]));

      // When inventory items are not locked by the hot SKU manager, the rows are locked in a fixed
      // column order instead, so concurrent callers take locks in the same sequence.
      if (!YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments) {
        qBldr.appendOrderBy("INVENTORY_ITEM_KEY, SHIPNODE_KEY, SHIP_DATE, DEMAND_TYPE, SEGMENT, SEGMENT_TYPE");
        YFS_Inventory_ReservationDBHome.getInstance().selectWithWhere(ctx,qBldr, true, true);
      }
      // Integer.MAX_VALUE means no row limit: every matching reservation is loaded.
      colReservation = YFS_Inventory_ReservationDBHome
          .getInstance().listWithWhere(ctx, qBldr, Integer.MAX_VALUE);
      if (colReservation != null && colReservation.size() > 0) {

        // Only the first row's timestamp is compared; the order depends on the ORDER BY applied
        // only in the non-hot-SKU branch.
        YFS_Inventory_Reservation oReservation = colReservation.get(0);

        // Existing reservations at or after the published time: skip this input
        if (YFCDateUtils.GTE(oReservation.getReservation_Time_Stamp(),
            rootElem.getYTimestampAttribute("PublishedTime"), true))
          return false;

        Iterator reservationIterator = colReservation.iterator();
        while (reservationIterator.hasNext()) {
          YFS_Inventory_Reservation oTempReservation = (YFS_Inventory_Reservation) reservationIterator
              .next();
          if (!YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments) {
            oTempReservation.setLocked(true);
          }
          INVFactory.getCache(ctx).addReservationToCache(oTempReservation);
          // Appending to inDoc adds children under the root, so they are consolidated with the
          // caller's lines in the next step.
          oTempReservation.generateInputXML(ctx, inDoc);
        }
      }
    } finally {
      cat.endTimer("appendExistingInventoryReservations");

    }

    return true;
  }

  /**
   * Copies a fixed set of attributes and the Tag from one child result into a new
   * ReserveItemInventory entry under the list output.
   */
  private void populateOutputForReserveInventoryItems(YFCElement outElement,
      YFCElement childOutElem) {

    cat.beginTimer("populateOutputForReserveInventoryItems");
    YFCElement tempElement = (YFCElement) outElement
        .createChild("ReserveItemInventory");

    if (childOutElem.hasAttribute("DemandType"))
      tempElement.setAttribute("DemandType", childOutElem
          .getAttribute("DemandType"));

    if (childOutElem.hasAttribute("ExpirationDate"))
      tempElement.setAttribute("ExpirationDate", childOutElem
          .getAttribute("ExpirationDate"));

    if (childOutElem.hasAttribute("ItemID"))
      tempElement.setAttribute("ItemID", childOutElem.getAttribute("ItemID"));

    if (childOutElem.hasAttribute("MinShipByDate"))
      tempElement.setAttribute("MinShipByDate", childOutElem
          .getAttribute("MinShipByDate"));

    if (childOutElem.hasAttribute("ProductClass"))
      tempElement.setAttribute("ProductClass", childOutElem
          .getAttribute("ProductClass"));

    if (childOutElem.hasAttribute("QtyToBeCancelled"))
      tempElement.setAttribute("QtyToBeCancelled", childOutElem
          .getAttribute("QtyToBeCancelled"));

    if (childOutElem.hasAttribute("CancelledQty"))
      tempElement.setAttribute("CancelledQty", childOutElem
          .getAttribute("CancelledQty"));

    if (childOutElem.hasAttribute("QtyToBeReserved"))
      tempElement.setAttribute("QtyToBeReserved", childOutElem
          .getAttribute("QtyToBeReserved"));

    if (childOutElem.hasAttribute("ReservedQty"))
      tempElement.setAttribute("ReservedQty", childOutElem
          .getAttribute("ReservedQty"));

    if (childOutElem.hasAttribute("ReservationID"))
      tempElement.setAttribute("ReservationID", childOutElem
          .getAttribute("ReservationID"));

    if (childOutElem.hasAttribute("ReservationPool"))
      tempElement.setAttribute("ReservationPool", childOutElem
          .getAttribute("ReservationPool"));

    if (childOutElem.hasAttribute("ReservationPoolType"))
      tempElement.setAttribute("ReservationPoolType", childOutElem
          .getAttribute("ReservationPoolType"));

    if (childOutElem.hasAttribute("ShipDate"))
      tempElement.setAttribute("ShipDate", childOutElem
          .getAttribute("ShipDate"));

    if (childOutElem.hasAttribute("ShipNode"))
      tempElement.setAttribute("ShipNode", childOutElem
          .getAttribute("ShipNode"));

    if (childOutElem.hasAttribute("IsShipNodeRequired"))
      tempElement.setAttribute("IsShipNodeRequired", childOutElem
          .getAttribute("IsShipNodeRequired"));

    if (childOutElem.hasAttribute("UnitOfMeasure"))
      tempElement.setAttribute("UnitOfMeasure", childOutElem
          .getAttribute("UnitOfMeasure"));

    // The attribute name is spelt SynchDemandExprirationDateOnly here, unlike the
    // SynchDemandExpirationDateOnly set on the input.
    if (childOutElem.hasAttribute("SynchDemandExprirationDateOnly"))
      tempElement.setAttribute("SynchDemandExprirationDateOnly", childOutElem
          .getAttribute("SynchDemandExprirationDateOnly"));

    if (childOutElem.hasAttribute("ReservationStatus"))
      tempElement.setAttribute("ReservationStatus", childOutElem
          .getAttribute("ReservationStatus"));

    YFCElement childTagElem = (YFCElement) childOutElem
        .getChildElement("Tag");
    if (!YFCObject.isVoid(childTagElem)) {
      YFCElement tempTag = (YFCElement) tempElement
          .createChild("Tag");
      if (childTagElem.hasAttribute("BatchNo"))
        tempTag.setAttribute("BatchNo", childTagElem
            .getAttribute("BatchNo"));

      if (childTagElem.hasAttribute("LotNumber"))
        tempTag.setAttribute("LotNumber", childTagElem
            .getAttribute("LotNumber"));

      if (childTagElem.hasAttribute("RevisionNo"))
        tempTag.setAttribute("RevisionNo", childTagElem
            .getAttribute("RevisionNo"));
    }

    // Root-level flags are taken from the first child output that has them
    if (!outElement.hasAttribute("ApplyFutureSafetyFactor")
        && childOutElem.hasAttribute("ApplyFutureSafetyFactor"))
      outElement.setAttribute("ApplyFutureSafetyFactor", childOutElem
          .getAttribute("ApplyFutureSafetyFactor"));

    if (!outElement.hasAttribute("ApplyOnhandSafetyFactor")
        && childOutElem.hasAttribute("ApplyOnhandSafetyFactor"))
      outElement.setAttribute("ApplyOnhandSafetyFactor", childOutElem
          .getAttribute("ApplyOnhandSafetyFactor"));

    if (!outElement.hasAttribute("CheckInventory")
        && childOutElem.hasAttribute("CheckInventory"))
      outElement.setAttribute("CheckInventory", childOutElem
          .getAttribute("CheckInventory"));

    if (childOutElem.hasAttribute("ItemOrganizationCode"))
      tempElement.setAttribute("ItemOrganizationCode", childOutElem
          .getAttribute("ItemOrganizationCode"));

    if (childOutElem.hasAttribute("OrganizationCode"))
      tempElement.setAttribute("OrganizationCode", childOutElem
          .getAttribute("OrganizationCode"));

    // Like the other root-level flags, only the first child value is kept.
    if (!outElement.hasAttribute("ReserveIfPartial")
        && childOutElem.hasAttribute("ReserveIfPartial"))
      outElement.setAttribute("ReserveIfPartial", childOutElem
          .getAttribute("ReserveIfPartial"));

    cat.endTimer("populateOutputForReserveInventoryItems");
  }

  /**
   * Groups children by generateKey and nets their quantities into the first element seen for each
   * key; that element is modified in place.
   */
  private Map<String, YFCElement> consolidateItems(YFCElement rootElem) {

    Map<String, YFCElement> map = new HashMap<String, YFCElement>();

    for (YFCElement child : rootElem.getChildren()) {

      String sKey = generateKey(child);
      if (map.containsKey(sKey)) {
        YFCElement elem = map.get(sKey);

        // Missing quantities read as 0.0. Example: reserve 5 plus reserve 3 with cancel 10 gives
        // qty -2, stored as QtyToBeCancelled 2 with no QtyToBeReserved.
        double qtyToBeCancelled = elem.getDoubleAttribute("QtyToBeCancelled") + child.getDoubleAttribute("QtyToBeCancelled");
        double qtyToBeReserved = elem.getDoubleAttribute("QtyToBeReserved") + child.getDoubleAttribute("QtyToBeReserved");
        double qty = qtyToBeReserved - qtyToBeCancelled;

        // A net of exactly zero is kept as QtyToBeReserved 0.
        if( YFCDoubleUtils.greaterThanEqualTo(qty,0.0) ) {
          elem.removeAttribute("QtyToBeCancelled");
          elem.setAttribute("QtyToBeReserved", qty);
        } else {
          elem.setAttribute("QtyToBeCancelled", Math.abs(qty));
          elem.removeAttribute("QtyToBeReserved");
        }
      } else {
        map.put(sKey, child);
      }
    }

    return map;
  }

  /**
   * Builds a pipe-separated key from the attributes that identify one demand line; absent
   * attributes become empty fields, so absent and empty compare equal.
   */
  private String generateKey( YFCElement child ) {

    StringBuilder sKey = new StringBuilder();

    sKey.append(child.getAttribute("OrganizationCode","")).append('|')
      .append(child.getAttribute("ItemID","")).append('|')
      .append(child.getAttribute("UnitOfMeasure","")).append('|')
      .append(child.getAttribute("ProductClass","")).append('|')
      .append(child.getAttribute("ReservationID","")).append('|')
      .append(child.getAttribute("ShipNode","")).append('|')
      .append(child.getAttribute("ShipDate","")).append('|')
      .append(child.getAttribute("DemandType","")).append('|')
      .append(child.getAttribute("ExpirationDate","")).append('|')
      .append(child.getAttribute("MinShipByDate","")).append('|')
      .append(child.getAttribute("ReservationPool","")).append('|')
      .append(child.getAttribute("ReservationPoolType","")).append('|')
      .append(child.getAttribute("StartDate","")).append('|')
      .append(child.getAttribute("NodeControlType", "")).append('|')
      .append(child.getAttribute("InvPictureIncorrectTillDate", "")).append('|');

    YFCElement tempTag = (YFCElement) child.getChildElement("Tag");

    if (!YFCObject.isVoid(tempTag)) {
      // Tag values are trimmed, so values differing only in surrounding spaces share a key; an
      // element with no Tag gets no tag fields, which differs from a Tag with all three empty.
      sKey.append(tempTag.getAttribute("BatchNo","").trim()).append('|')
        .append(tempTag.getAttribute("LotNumber","").trim()).append('|')
        .append(tempTag.getAttribute("RevisionNo","").trim()).append('|');
    }

    return sKey.toString();

  }

  /**
   * Checks the root name, that every child is a ReserveItemInventory with non-negative quantities
   * and a ShipNode when required, and collects each ReservationID.
   */
  private void validationForReserveItemInventoryList(YFSContext oEnv,
      YFCNode rootNode, Set colReservationID) {

    YFCElement childElem;

    cat.beginTimer("validationForReserveItemInventoryList");
    if (cat.isVerboseEnabled())
      cat.verbose("Parameters:" + YFCLogUtil.toString(rootNode));
    try {
      if (rootNode.getNodeType() != 1
          || !YFCUtils
              .equals(rootNode.getNodeName(), "ReserveItemInventoryList")) {
        YFCException ex = new YFCException("YFS10013");
        ex.setAttribute("Expected Root Node ", "ReserveItemInventoryList");
        ex.setAttribute(" Actually received Node ", rootNode.getNodeName());

        throw ex;
      }

      for (YFCElement childNode : ((YFCElement) rootNode)
          .getChildren()) {
        if (childNode.getNodeType() == 1
            && YFCUtils.equals((childElem = (YFCElement) childNode)
                .getNodeName(), "ReserveItemInventory")) {
          // Negative quantities are rejected; zero passes despite the message text.
          if (YFCDoubleUtils.lessThan(childElem.getDoubleAttribute("QtyToBeCancelled"), 0.0)) {
            YFCException ex = new YFCException("YFS10102");
            ex.setAttribute("ReservationID", childElem
                .getAttribute("ReservationID"));
            ex
                .setAttribute("ItemID", childElem
                    .getAttribute("ItemID"));
            ex.setAttribute("QtyToBeCancelled", childElem
                .getAttribute("QtyToBeCancelled"));
            // The second setAttribute replaces the QtyToBeCancelled value set just above with the
            // localized message.
            ex.setAttribute("QtyToBeCancelled", YFSSystem.getString(oEnv
                .getYFCLocale(), "Should_be_greater_than_0.0"));

            throw ex;
          }

          if (YFCDoubleUtils.lessThan(childElem.getDoubleAttribute("QtyToBeReserved"), 0.0)) {
            YFCException ex = new YFCException("YFSI100271");
            ex.setAttribute("ReservationID", childElem
                .getAttribute("ReservationID"));
            ex
                .setAttribute("ItemID", childElem
                    .getAttribute("ItemID"));
            ex.setAttribute("QtyToBeReserved", childElem
                .getAttribute("QtyToBeReserved"));
            ex.setAttribute("QtyToBeReserved", YFSSystem.getString(oEnv
                .getYFCLocale(), "Should_be_greater_than_0.0"));

            throw ex;
          }

          // A missing IsShipNodeRequired counts as true, so ShipNode is mandatory unless the flag
          // says otherwise.
          boolean bIsShipNodeRequired = (childElem.hasAttribute( "IsShipNodeRequired")) ?
                  childElem.getBooleanAttribute("IsShipNodeRequired") : true;

          if (bIsShipNodeRequired && YFCUtils.isVoid(childElem.getAttribute("ShipNode"))) {
            YFCException ex = new YFCException("YFS10013");
            ex.setAttribute("ReservationID", childElem
                .getAttribute("ReservationID"));
            ex
                .setAttribute("ItemID", childElem
                    .getAttribute("ItemID"));
            ex.setAttribute("ShipNode", childElem
                .getAttribute("ShipNode"));
            ex.setAttribute("IsShipNodeRequired", childElem
                .getAttribute("IsShipNodeRequired"));
            throw ex;
          }

          colReservationID.add(childElem.getAttribute("ReservationID"));
        } else {
          // Any non-element node or differently named child fails the whole request.
          YFCException ex = new YFCException("YFS10013");
          ex.setAttribute("Expected Root Node ", "ReserveItemInventory");
          ex.setAttribute(" Actually received Node ", childNode.getNodeName());
          throw ex;
        }
      }

    } finally {
      cat.endTimer("validationForReserveItemInventoryList");
    }
  }
}
