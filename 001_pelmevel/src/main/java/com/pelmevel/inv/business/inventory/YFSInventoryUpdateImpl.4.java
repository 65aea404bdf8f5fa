package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Item_Tag;
import com.pelmevel.shared.dbi.YFS_Order_Line_Schedule;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCErrorDetails;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.yfs.japi.ue.YFSGetTagNoUE;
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
import java.util.Set;

public class YFSInventoryUpdateImpl
    implements YFSInventoryUpdate, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents,
               YFSRulesDefn {

  /**
   * Writes one value onto elem as an attribute named sName, choosing the setter by the value's
   * runtime class, with YTimestamp tested before YDate. A Long goes through the same double setter
   * as a Double. Any other value, including null, reaches the String branch, so a value of another
   * type would fail the cast with a ClassCastException.
   */
  private void setAttributeOnElement(Object x, String sName, YFCElement elem) {
    if (x instanceof YTimestamp) {
      elem.setDateTimeAttribute(sName, (YTimestamp)x);
    } else if (x instanceof YDate) {
      elem.setDateAttribute(sName, (YDate)x);
    } else if (x instanceof Double) {
      elem.setDoubleAttribute(sName, (Double)x);
    } else if (x instanceof Long) {
      elem.setDoubleAttribute(sName, ((Long)x).longValue());
    } else {
      elem.setAttribute(sName, (String)x);
    }
  }

  /**
   * Uses the same type dispatch as setAttributeOnElement, but writes a Name/Value pair onto elem.
   * The tag attribute name becomes Name and the value is written under the fixed attribute Value,
   * which is how getUniqueIdentifiersForItemTag fills each TagAttribute child.
   */
  private void setNameValueOnElement(Object x, String sName, YFCElement elem) {
    elem.setAttribute("Name", sName);

    if (x instanceof YTimestamp) {
      elem.setDateTimeAttribute("Value", (YTimestamp)x);
    } else if (x instanceof YDate) {
      elem.setDateAttribute("Value", (YDate)x);
    } else if (x instanceof Double) {
      elem.setDoubleAttribute("Value", (Double)x);
    } else if (x instanceof Long) {
      elem.setDoubleAttribute("Value", ((Long)x).longValue());
    } else {
      elem.setAttribute("Value", (String)x);
    }
  }

  /**
   * Stores the value in oMap under sName. Every branch does the same put, since the casts only
   * narrow the static type. A null value is stored as null, which is how
   * getUniqueIdentifiersForItemTag records missing unique attributes for its error.
   */
  private void putAttributeInMap(Object x, String sName, Map oMap) {
    if (x instanceof YTimestamp) {
      oMap.put(sName, (YTimestamp)x);
    } else if (x instanceof YDate) {
      oMap.put(sName, (YDate)x);
    } else if (x instanceof Double) {
      oMap.put(sName, (Double)x);
    } else if (x instanceof Long) {
      oMap.put(sName, (Long)x);
    } else {
      oMap.put(sName, (String)x);
    }
  }

  /**
   * Copies onto elem each tag attribute that the item's tag settings mark "01" or "02" and that
   * oTagCriteria holds a non-null value for. A name starting with "Extn_" goes onto the Extn child
   * instead, under its bare name; for example, Extn_Color becomes attribute Color of Extn. Without
   * an item, or without tag settings on the item, nothing is written.
   */
  public void setTagAttributesOnXML(YFSContext oEnv, YFCEntity oTagCriteria, YFCElement elem, YFS_Item oItem) {
    if (oItem != null) {
      YFS_Item_Tag oItemTag = oItem.getInventoryTagAttributes();

      if (oItemTag != null) {
        Set attrNames = YFS_Item_Tag.getXMLAttributeNames();
        Iterator i = attrNames.iterator();

        while (i.hasNext()) {
          String sName = (String)i.next();

          if (YFCCommon.equals(oItemTag.getAttrForXMLName(sName), "01")
              || YFCCommon.equals(oItemTag.getAttrForXMLName(sName), "02")) {
            Object x = oTagCriteria.getAttrForXMLName(sName);

            if (x != null) {
              if (sName.startsWith("Extn_")) {
                YFCElement eExtnElem = elem.getChildElement("Extn", true);
                // substring(5) drops the five characters of "Extn_", so the extension attribute is
                // written under its bare name.
                sName = sName.substring(5);
                this.setAttributeOnElement(x, sName, eExtnElem);
              } else {
                this.setAttributeOnElement(x, sName, elem);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Runs setTagAttributesOnXML first, then fills in every other inventory tag attribute that has a
   * non-null value in oTagCriteria. Names already on elem, or for extension names already on the
   * Extn child, are skipped, so values written by the first pass are never overwritten.
   */
  public void setInvTagAttributesOnXML(YFSContext oEnv, YFCEntity oTagCriteria, YFCElement elem, YFS_Item oItem) {
    this.setTagAttributesOnXML(oEnv, oTagCriteria, elem, oItem);

    Set attrNames = YFS_Inventory_Tag.getXMLAttributeNames();
    Iterator i = attrNames.iterator();

    while (i.hasNext()) {
      String sName = (String)i.next();

      // This check uses the full name, prefix included, so for an extension name it looks at elem
      // itself; the real duplicate check for those names is the one on the Extn child further
      // down.
      if (!elem.hasAttribute(sName)) {
        Object x = oTagCriteria.getAttrForXMLName(sName);

        if (x != null) {
          if (sName.startsWith("Extn_")) {
            YFCElement eExtnElem = elem.getChildElement("Extn", true);
            sName = sName.substring(5);

            if (!eExtnElem.hasAttribute(sName))
              this.setAttributeOnElement(x, sName, eExtnElem);
          } else {
            this.setAttributeOnElement(x, sName, elem);
          }
        }
      }
    }
  }

  /**
   * Entity counterpart of setTagAttributesOnXML: it copies each attribute marked "01" or "02" from
   * the criteria onto oTagObject. Extension names keep their prefix here, because both entities
   * are addressed by XML name.
   */
  public void setTagAttributesOnObject(YFSContext oEnv, YFCEntity oTagCriteria, YFCEntity oTagObject, YFS_Item oItem) {
    if (oItem != null) {
      YFS_Item_Tag oItemTag = oItem.getInventoryTagAttributes();

      if (oItemTag != null) {
        Set attrNames = YFS_Item_Tag.getXMLAttributeNames();
        Iterator i = attrNames.iterator();

        while (i.hasNext()) {
          String sName = (String)i.next();

          // Skips values that YFCObject.isVoid reports as void, not only nulls, so this can copy
          // fewer attributes than the XML version does.
          if ((YFCCommon.equals(oItemTag.getAttrForXMLName(sName), "01")
              || YFCCommon.equals(oItemTag.getAttrForXMLName(sName), "02"))
              && !YFCObject.isVoid(oTagCriteria.getAttrForXMLName(sName))) {
            oTagObject.setAttrForXMLName(sName, oTagCriteria.getAttrForXMLName(sName));
          }
        }
      }
    }
  }

  /**
   * Works in two steps: it first derives a tag number from the criteria and the item, then looks
   * up the tag row by that number within the given inventory item.
   */
  public YFS_Inventory_Tag getTagRecordFromCriteria(YFSContext oEnv, YFS_Inventory_Tag oTagCriteria, YFS_Item oItem,
      String sInventoryItemKey) {
    String sTagNo = this.getTagNoFromCriteria(oEnv, oTagCriteria, oItem);
    YFS_Inventory_Tag oInvTag = this.getTagRecordFromTagNo(oEnv, sTagNo, sInventoryItemKey);

    return oInvTag;
  }

  /**
   * Selects a single inventory tag row using the where clause built by getInventoryTagWC. What it
   * returns when no row matches is up to selectWithWhere.
   */
  public YFS_Inventory_Tag getTagRecordFromTagNo(YFSContext oEnv, String sTagNumber, String sInventoryItemKey) {
    PLTQueryBuilder bldr = this.getInventoryTagWC(sTagNumber, sInventoryItemKey);
    YFS_Inventory_Tag retVal = YFS_Inventory_TagDBHome.getInstance().selectWithWhere(oEnv, bldr);

    return retVal;
  }

  @SuppressWarnings("unchecked")
  PLTQueryBuilder getInventoryTagWC(String sTagNumber, String sInventoryItemKey) {
    PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_TagDBHome.getInstance());
    bldr.appendString("TAG_NUMBER", "=", sTagNumber);
    bldr.appendAND().appendString("INVENTORY_ITEM_KEY", "=", sInventoryItemKey);

    return bldr;
  }

  /**
   * Collects the names of attributes whose item tag value is "01". A null oItemTag gives an empty
   * list rather than null.
   */
  private List getUsedAndNonUniqueIdentifiersForItemTag(YFSContext oEnv, YFS_Item_Tag oItemTag) {
    List<String> colRetList = new ArrayList<String>();

    if (oItemTag != null) {
      Set attrNames = YFS_Item_Tag.getXMLAttributeNames();
      Iterator i = attrNames.iterator();

      while (i.hasNext()) {
        String sName = (String)i.next();

        if (YFCCommon.equals(oItemTag.getAttrForXMLName(sName), "01"))
          colRetList.add(sName);
      }
    }

    return colRetList;
  }

  @SuppressWarnings("unchecked")
  private int getUniqueIdentifiersForItemTag(YFSContext oEnv, YFS_Item_Tag oItemTag, YFCEntity oTagCriteria,
      YFCElement root, String sTagControlFlag) {
    int iCount = 0;
    YFCElement elem = null;
    YFCElement extnAttrs = null;
    Map<String, String> colVoidAttributesMap = null;
    YFCElement extnAttr = null;
    Set attrNames = YFS_Item_Tag.getXMLAttributeNames();
    Iterator i = attrNames.iterator();

    while (i.hasNext()) {
      String sName = (String)i.next();

      if (YFCCommon.equals(oItemTag.getAttrForXMLName(sName), "02")) {
        Object oValue = oTagCriteria.getAttrForXMLName(sName);
        if (YFCCommon.isVoid(oValue)) {
          // The map is created only on the first void value, so a non-null map after the loop
          // means at least one unique attribute was missing.
          if (colVoidAttributesMap == null) {
            colVoidAttributesMap = new HashMap<String, String>();
          }
          if (sName.startsWith("Extn_")) {
            this.putAttributeInMap(oValue, sName.substring(5), colVoidAttributesMap);
          } else {
            this.putAttributeInMap(oValue, sName, colVoidAttributesMap);
          }
        }
        if (sName.startsWith("Extn_")) {
          if (extnAttrs == null) {
            // Created only once, so all extension attributes share one ExtendedTagAttributes
            // parent.
            extnAttrs = root.createChild("ExtendedTagAttributes");
          }
          extnAttr = extnAttrs.createChild("TagAttribute");
          this.setNameValueOnElement(oValue, sName.substring(5), extnAttr);
        } else {
          elem = root.createChild("TagAttribute");
          this.setNameValueOnElement(oValue, sName, elem);
        }
        iCount++;
      }
    }

    // Missing unique tag attributes are an error, except for chained order schedules or tag control "S"
    if (colVoidAttributesMap != null && (!((Object)oTagCriteria instanceof YFS_Order_Line_Schedule)
        || !((YFS_Order_Line_Schedule)(Object)oTagCriteria).isOfChainedOrder())
        && !YFCCommon.equals(sTagControlFlag, "S")) {
      // The exception carries the missing names and their void values. It is thrown only after the
      // loop, so root already holds every TagAttribute child when it is raised.
      YFCException ex = new YFCException("INV10029");
      ex.setAttributes((Map)colVoidAttributesMap);
      throw ex;
    }

    return iCount;
  }

  /**
   * Puts EnterpriseCode into the user exit parameters before fetching the exit, then returns the
   * tag number the exit computes from the document. With no exit configured it returns an empty
   * string. A YFSUserExitException is wrapped in a YFCException that carries error YFS10310 for
   * getTagNo.
   */
  private static String callGetTagNoUserExit(YFSContext oEnv, YFCDocument oDoc, String org) {
    try {
      oEnv.setUEParam("EnterpriseCode", org);
      YFSGetTagNoUE ue = (YFSGetTagNoUE)oEnv.getUserExit("yfs.ue.getTagNo.class");
      if (ue == null) {
        return "";
      }
      return ue.getTagNo(oEnv.getEnvironment(), oDoc.getDocument());
    } catch (YFSUserExitException e) {
      YFCException ex = new YFCException(e);
      YFCErrorDetails oError = new YFCErrorDetails("YFS10310", "getTagNo");
      throw ex.addError(oError);
    }
  }

  /**
   * Builds the inventory key from the element's ItemID, ProductClass and UnitOfMeasure. The
   * organization is taken from the first of these that is set: OrganizationCode, then
   * InventoryOrganizationCode, then the ship node owner's key, then sItemOrganization. For
   * example, with neither organization attribute set and a ship node given, the organization is
   * the node owner's key. The item organization then defaults to that same code when
   * sItemOrganization is void.
   */
  public YFS_INVENTORY_MAIN_STRUCT getInvStruct(YFSContext oEnv, String sShipNode, String sItemOrganization,
      YFCElement eElement) {
    YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
    oInv.sItemId = eElement.getAttribute("ItemID");
    oInv.sProductClass = eElement.getAttribute("ProductClass");
    oInv.sUOM = eElement.getAttribute("UnitOfMeasure");
    oInv.sOrganizationCode = eElement.getAttribute("OrganizationCode");
    oInv.sShipNode = sShipNode;
    oInv.sItemOrganizationCode = sItemOrganization;

    if (YFCUtils.isVoid(oInv.sOrganizationCode)) {
      oInv.sOrganizationCode = eElement.getAttribute("InventoryOrganizationCode");
    }
    if (YFCUtils.isVoid(oInv.sOrganizationCode)) {
      if (!YFCUtils.isVoid(sShipNode)) {
        // Use the organization that owns the ship node.
        YFS_Ship_Node oShipNode = YFSAvailabilityManagerImpl.getInstance().getShipNode(oEnv, oInv, sShipNode);
        oInv.sOrganizationCode = oShipNode.getOwner_Key();
      } else {
        oInv.sOrganizationCode = sItemOrganization;
      }
    }
    if (YFCUtils.isVoid(oInv.sItemOrganizationCode)) {
      oInv.sItemOrganizationCode = oInv.sOrganizationCode;
    }
    // Looked up only after both organization codes are settled, since the struct itself is passed
    // to the lookup. When no inventory item is found, the key is set to an empty string rather
    // than left null.
    oInv.oInventoryItem = YFSAvailabilityManagerImpl.getInstance().getInventoryItem(oEnv, oInv);

    if (oInv.oInventoryItem != null) {
      oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();
    } else {
      oInv.sInventoryItemKey = "";
    }
    oInv.sSegment = eElement.getAttribute("Segment");
    oInv.sSegmentType = eElement.getAttribute("SegmentType");
    return oInv;
  }

  /**
   * Prepares an update before supply and demand change. In order, it resolves the inventory item,
   * loads item details, optionally validates the item, locks, reads the monitor rules, resolves
   * the ship node, derives the item flags, applies the from and to supply defaults, and reads the
   * IBA rule. The supply defaults depend on bExpirationControl, which is set earlier in this
   * method only when item details were found.
   */
  public void setItemAndTagConsiderations(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
    YFS_INVENTORY_MAIN_STRUCT oInv = stUpd.oInv;
    oInv.oInventoryItem = YFSAvailabilityManagerImpl.getInstance().getInventoryItem(oEnv, oInv);

    if (oInv.oInventoryItem != null) {
      oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();
    } else {
      oInv.sInventoryItemKey = "";
    }

    // Item details come from the organization item cross reference on oInv, not from the struct's
    // own item fields.
    oInv.oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode,
        oInv.oInventoryOrgItemXref.sItemId, oInv.oInventoryOrgItemXref.sProductClass, oInv.oInventoryOrgItemXref.sUOM);

    if (stUpd.bCheckValidateItemRule) {
      this.validateItem(oEnv, oInv);
    }

    // Lock the inventory item before its supply and demand are updated
    INVFactory.getInstance().getAvailabilityManager().lockInventoryItemForSupplyDemandUpdate(oEnv, oInv, stUpd);

    // Read the Monitor Rules
    readMonitorRulesBasedOnRules(oEnv, oInv);

    // Get the Ship Node
    stUpd.oShipNode = YFSAvailabilityManagerImpl.getInstance().getShipNode(oEnv, stUpd.oInv, stUpd.sShipNode);

    // With no ship node the update stops here with YFS10048, before any tag or supply defaults are
    // applied.
    if (stUpd.oShipNode == null) {
      throw new YFCException("YFS10048", "");
    }
    if (oInv.oItem != null) {
      // When tag capture is not required for this ship node, the flag is forced to "N", so the
      // item's own tag control flag no longer applies.
      if (oInv.oItem.isTagCaptureRequired(7, stUpd.oShipNode, null)) {
        stUpd.sTagControlFlag = oInv.oItem.getTag_Control_Flag();
      } else {
        stUpd.sTagControlFlag = "N";
      }
      // A Time_Sensitive value of "Y", in any letter case, turns on expiration control. This
      // decides whether the ship-by dates are kept, defaulted or replaced in the from and to
      // supply defaults.
      if ("Y".equalsIgnoreCase(oInv.oItem.getTime_Sensitive()))
        stUpd.bExpirationControl = true;
      else
        stUpd.bExpirationControl = false;
    }
    // Defaults apply only to a supply record that has a supply type. Its tag info, if present,
    // first gets the inventory item key resolved above.
    if (stUpd.oPassedFromSupply != null && !YFCUtils.isVoid(stUpd.oPassedFromSupply.getSupply_Type())) {
      if (stUpd.oPassedFromTagInfo != null)
        stUpd.oPassedFromTagInfo.setInventory_Item_Key(oInv.sInventoryItemKey);
      this.setDefaultsForSupplyRecord(oEnv, stUpd, stUpd.oPassedFromSupply, stUpd.oPassedFromTagInfo, oInv.oItem);
      // Now do from supply dependent defaults
      setFromSupplyDefaults(oEnv, stUpd);
    }

    // Same handling as for the from supply. The to side's shelf-life defaulting uses the ETA of
    // the to supply record.
    if (stUpd.oPassedToSupply != null && !YFCUtils.isVoid(stUpd.oPassedToSupply.getSupply_Type())) {
      if (stUpd.oPassedToTagInfo != null)
        stUpd.oPassedToTagInfo.setInventory_Item_Key(oInv.sInventoryItemKey);
      this.setDefaultsForSupplyRecord(oEnv, stUpd, stUpd.oPassedToSupply, stUpd.oPassedToTagInfo, oInv.oItem);
      // Now do To supply dependent defaults
      setToSupplyDefaults(oEnv, stUpd);
    }
    // Run last, after all the defaults, and it only sets a flag on oInv.
    readUseIBARules(oEnv, oInv);
  }

  /**
   * Sets bUseIBARule when the installation rule USE_IBA for the organization is "Y". It never
   * clears the flag, so a value that is already true stays true.
   */
  private void readUseIBARules(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
    YFCDataBuf oDataBuf = new YFCDataBuf();
    oDataBuf.append("EnterpriseCode", oInv.sOrganizationCode);
    String sUseIBA = YFSRuleManager.getSystemRules(oEnv, oDataBuf, "INSTALLATION", "USE_IBA");
    if (YFCCommon.equals(sUseIBA, "Y")) {
      oInv.bUseIBARule = true;
    }
  }

  /**
   * Checks only when the rule VALIDATE_ITEM_DURING_ADJUST_INVENTORY is "Y" for the inventory
   * organization. A missing item fails with INV10007, reported with the cross reference values
   * since there is no item to read them from. Kit code "LK" fails with INV75_001 and kit code
   * "BUNDLE" with INV79_001. Otherwise the method returns without effect.
   */
  public void validateItem(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
    YFCDataBuf ruleBuf = new YFCDataBuf();
    ruleBuf.append("EnterpriseCode", oInv.oOrganization.getInventory_Organization_Code());
    String sValidateItem = YFSRuleManager.getSystemRules(oEnv, ruleBuf, "INVENTORY",
        "VALIDATE_ITEM_DURING_ADJUST_INVENTORY");

    if (YFCCommon.equals(sValidateItem, "Y")) {
      if (oInv.oItem == null) {
        YFCException ex = new YFCException("INV10007");
        ex.setAttribute("ItemID", oInv.oInventoryOrgItemXref.sItemId);
        ex.setAttribute("OrganizationCode", oInv.oInventoryOrgItemXref.sOrganizationCode);
        ex.setAttribute("UnitOfMeasure", oInv.oInventoryOrgItemXref.sUOM);
        throw ex;
      } else if (YFCCommon.equals(oInv.oItem.getKit_Code(), "LK")) {
        YFCException ex = new YFCException("INV75_001");
        ex.setAttribute("ItemID", oInv.oItem.getItem_Id());
        ex.setAttribute("OrganizationCode", oInv.oItem.getOrganization_Code());
        ex.setAttribute("UnitOfMeasure", oInv.oItem.getUom());
        ex.setAttribute("KitCode", oInv.oItem.getKit_Code());
        throw ex;
      } else if (YFCCommon.equals(oInv.oItem.getKit_Code(), "BUNDLE")) {
        YFCException ex = new YFCException("INV79_001");
        ex.setAttribute("ItemID", oInv.oItem.getItem_Id());
        ex.setAttribute("OrganizationCode", oInv.oItem.getOrganization_Code());
        ex.setAttribute("UnitOfMeasure", oInv.oItem.getUom());
        ex.setAttribute("KitCode", oInv.oItem.getKit_Code());
        throw ex;
      }
    }
  }

  /**
   * Reports only whether that same validation rule is "Y" for the given organization; it examines
   * no item.
   */
  public boolean validateItem(YFSContext oEnv, String sInventoryOrganization) {
    YFCDataBuf ruleBuf = new YFCDataBuf();
    ruleBuf.append("EnterpriseCode", sInventoryOrganization);
    String sValidateItem = YFSRuleManager.getSystemRules(oEnv, ruleBuf, "INVENTORY",
        "VALIDATE_ITEM_DURING_ADJUST_INVENTORY");

    if (YFCCommon.equals(sValidateItem, "Y")) {
      return true;
    }
    return false;
  }

  /**
   * For a time-sensitive item whose from supply has no ship-by date, it stores in
   * bFEFOUpdateAllowed whether FEFO updates are allowed. If they are not and the supply type is
   * on-hand, it throws YFSI10008. For an item that is not time-sensitive, the ship-by date is
   * always overwritten with the high date.
   */
  private static void setFromSupplyDefaults(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
    if (stUpd.bExpirationControl) {
      if (stUpd.oPassedFromSupply.getShip_By_Date() == null) {
        // The assignment inside the condition stores the FEFO result on stUpd and tests it in one
        // step.
        if (!(stUpd.bFEFOUpdateAllowed = YFSInventoryUpdateImpl.getInstance().FEFOUpdatesAllowed(oEnv, stUpd))) {
          if ("Y".equalsIgnoreCase(stUpd.oPassedFromSupply.getSupplyTypeDefn(oEnv, false).getOnhand_Supply())) {
            throw new YFCException("YFSI10008", "");
          }
        }
      }
    } else {
      stUpd.oPassedFromSupply.setShip_By_Date(YDate.getHighDate());
    }
  }

  /**
   * For an item that is not time-sensitive, the to supply always gets a fixed ship-by date parsed
   * in APP_FORMAT. A time-sensitive item with no ship-by date gets its shelf-life date computed
   * from the supply's ETA. An existing ship-by date is kept.
   */
  private static void setToSupplyDefaults(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
    if (!stUpd.bExpirationControl) // If Time-Sensitive is No
    {
      stUpd.oPassedToSupply
          .setShip_By_Date((YFCDate)YFCUtils.StringToTimestamp(YFCUtils.APP_FORMAT, "25000101000000"));
    } else if (stUpd.oPassedToSupply.getShip_By_Date() == null) {
      stUpd.oPassedToSupply.setShip_By_Date(getInstance().getShelfLifeDate(oEnv, stUpd,
          stUpd.oPassedToSupply.getEta()));
    }
  }
}
