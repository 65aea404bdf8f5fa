package com.pelmevel.inv.business.inventory;

import com.google.common.base.Optional;
import com.pelmevel.inv.core.jvmcache.entity.inventory.considerations.YFSInventoryDemandTypeAllJVMCache;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TypeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Considerations;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Organization;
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
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Matches inventory demands against supplies held in a YFS_INVENTORY_MAIN_STRUCT. A supply is used
 * only when owner, supply type, attribute and date checks all pass.
 */
public class YFSAvailabilityManagerImpl
    implements
    YFSAvailabilityManager,
    YFSDatabaseTypes,
    YFSConsts,
    YFSAPILiterals,
    YFSErrors,
    YFSTransactionEvents,
    YFSRulesDefn,
    INVRuleDefn {

  private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);

  /**
   * For each supply-by-date group, picks a start index into its supply dates, then walks backward,
   * forward or both, depending on iDirection. Every loop stops as soon as the demand's remaining
   * quantity is no longer above zero. Example: dates [D0, D1, D2] with the adjusted demand date
   * between D1 and D2 gives index 1, so the backward pass visits 1 then 0, and the forward pass
   * visits 2.
   */
  private void processSpecificDemandConsiderFEFOMatching(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand, int iDirection) {
    YFS_INVENTORY_DATE_STRUCT oSBDStruct;
    YFS_INVENTORY_DATE_STRUCT oSupplyDate;
    Iterator oIter;
    int i;
    int iDateIndex;
    cat.beginTimer("processSpecificDemandConsiderFEFOMatching");
    try {
      oIter = oInv.colSupplyDates.iterator();
      while (oIter.hasNext()) {
        oSBDStruct = (YFS_INVENTORY_DATE_STRUCT)oIter.next();

        iDateIndex = 0;

        // For an IBA controlled node outside a test run, the index stays 0, so the backward pass
        // sees only the first date and the forward pass takes the rest in order.
        if (isNodeIBAControlled(oInv, oDemand.getShipnode_Key()) && !oDemand.isTestRun()) {
          cat.debug("Matching demand against supply base on the earliest ETA.");
        } else {
          cat.debug("Matching demand against supply base on the closet ETA.");
          // Returns -1 when no date is on or before the demand date. The backward loop then does
          // nothing and the forward loop starts at 0.
          iDateIndex = findSupplyDateLTE(oEnv, oSBDStruct.colSupplyDates, oDemand.getAdjustedDemandDate());
        }
        // 1 = backward, 2 = forward, 3 = both directions
        if (iDirection == 1 || iDirection == 3) {
          for (i = iDateIndex; i >= 0 && i < oSBDStruct.colSupplyDates.size() && YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0); i--) {
            oSupplyDate = (YFS_INVENTORY_DATE_STRUCT)oSBDStruct.colSupplyDates.get(i);
            // Dates before the backward consumption date are skipped, not treated as the end of
            // the loop.
            if (oSupplyDate.tDate.gte(oDemand.getBackwardConsumptionDate())) {
              processSpecificDemandForASupplyDate(oEnv, oInv, oDemand, oSupplyDate.iStart, oSupplyDate.iEnd);
            }
          }

        }
        // The forward pass runs only if the backward pass left some quantity unfilled.
        if (YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0)) {
          if (iDirection == 2 || iDirection == 3) {
            // Starts one past iDateIndex, so a date the backward pass already handled is not
            // processed again.
            for (i = iDateIndex + 1; i >= 0 && i < oSBDStruct.colSupplyDates.size() && YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0); i++) {
              oSupplyDate = (YFS_INVENTORY_DATE_STRUCT)oSBDStruct.colSupplyDates.get(i);

              if (oSupplyDate.tDate.lte(oDemand.getForwardConsumptionDate())) {
                processSpecificDemandForASupplyDate(oEnv, oInv, oDemand, oSupplyDate.iStart, oSupplyDate.iEnd);
              }
            }
          }
        }
      }
    } finally {
      cat.endTimer("processSpecificDemandConsiderFEFOMatching");
    }
  }

  /**
   * Returns the highest index whose date is on or before tFindDate, scanning from the end. Returns
   * -1 for a null list or when no date qualifies.
   */
  private int findSupplyDateLTE(YFSContext oEnv, List colSupplyDates, YDate tFindDate) {
    if (colSupplyDates == null) {
      return -1;
    }
    for (int i = colSupplyDates.size() - 1; i >= 0; i--) {
      if (((YFS_INVENTORY_DATE_STRUCT)(YFS_INVENTORY_DATE_STRUCT)colSupplyDates.get(i)).tDate
          .lte(tFindDate)) {
        return i;
      }
    }

    return -1;
  }

  /**
   * iStart..iEnd is an inclusive index range into oInv.colSupply. Indexes outside the list are not
   * visited.
   */
  private void processSpecificDemandForASupplyDate(YFSContext oEnv,
      YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand, int iStart, int iEnd) {
    YFS_Inventory_Supply oSupply;

    for (int i = iStart; i <= iEnd && i >= 0 && i < oInv.colSupply.size()
        && YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0); i++) {
      oSupply = (YFS_Inventory_Supply)oInv.colSupply.get(i);

      if (validSupplyDemandMatch(oEnv, oInv, oSupply, oDemand)) {
        allocateDemandToSupply(oEnv, oInv, oSupply, oDemand);
      }
    }
  }

  /**
   * Validates whether the supply and demand objects can be matched together.
   *
   * @param oEnv
   * @param oInv
   * @param oSupply
   * @param oDemand
   * @return boolean
   */
  private boolean validSupplyDemandMatch(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply, YFS_Inventory_Demand oDemand) {

    // The checks short-circuit in this order, so the date check runs only for supply that already
    // passed the others.
    if (validOwnerMatch(oEnv, oInv, oSupply, oDemand) && validSupplyType(oEnv, oInv, oSupply, oDemand) &&
        validAttributeMatch(oEnv, oInv, oSupply, oDemand) && validDateMatch(oEnv, oInv, oSupply, oDemand)) {
      return true;
    }

    return false;
  }

  /**
   * An unassigned demand with no node list matches any supply when shortage is balanced across
   * nodes and unassigned demands are considered. With an across-all distribution rule, any supply
   * matches unless b45VersionATPCalc is set.
   */
  private boolean validOwnerMatch(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
                                  YFS_Inventory_Supply oSupply, YFS_Inventory_Demand oDemand) {
    if(oInv.bBalShortageAcrossNodes && oInv.bConsiderUnassignedDmds &&
            YFCUtils.isVoid(oDemand.getShipnode_Key()) && !oDemand.hasShipNodeList()) {
      cat.debug("Demand is: " + oDemand.toString());
      cat.debug("demand's shipnode key is null, returning true!");
      return true;
    }
    if (oInv.bAcrossAllDistributionRule && !oInv.b45VersionATPCalc) {
      return true;
    }

    boolean bValidSupply = false;

    // Only a demand without a node or node list is limited by sourcing, to the nodes allowed for
    // its owner and distribution rule. Node checks for other demands happen in
    // validAttributeMatch.
    if (YFCUtils.isVoid(oDemand.getShipnode_Key()) && !oDemand.hasShipNodeList()) {
      YFSSourcingStruct oSourcingStruct = getInstance()
          .getSourcingStructForOrganization(oEnv, oInv, oDemand.getOwner_Key(), oDemand.getDistributionRuleId());

      if (oSourcingStruct.canSourceFromNode(oSupply.getShipnode_Key())) {
        bValidSupply = true;
      }
    } else {
      bValidSupply = true;
    }
    return bValidSupply;
  }

  private List getDemandTypeList(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {


    // Loaded once per inventory struct. An empty cache result is stored as an empty list, so later
    // calls return it without reading the cache again.
    if (oInv.colDemandType == null) {
      oInv.colDemandType = (List) ((Optional) YFSInventoryDemandTypeAllJVMCache.accessCache().get(oEnv, "")).or(Collections.emptyList());
    }
    return oInv.colDemandType;
  }

  public List getOnHandSupplyTypeList(YFSContext oEnv) {
    // Reads every on hand supply type from the database on each call, with no row limit.
    PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_Supply_TypeDBHome.getInstance());
    qBldr.appendString("ONHAND_SUPPLY", "=", "Y");
    List colSupplyType = YFS_Inventory_Supply_TypeDBHome.getInstance().listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);
    return colSupplyType;
  }

  public YFS_Ship_Node getShipNode(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sShipNode) {
    YFS_Ship_Node oShipNode = null;

    YFS_Ship_Node oTmpShipNode = null;

    if (oShipNode == null) {
      oShipNode = YCPFactory.getInstance().getShipNode(oEnv, sShipNode);
      if (oShipNode == null)
        throw new YFCException("YFS10048", sShipNode);
      oInv.colShipNode.add(oShipNode);
    }

    return oShipNode;
  }

  @Override
  public YFS_Organization getOrganization(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sOrganization) {
    YFS_Organization oOrganization = null;

    YFS_Organization oTmpOrganization = null;

    for (int i = 0; i < oInv.colOrganization.size(); i++) {
      oTmpOrganization = (YFS_Organization)oInv.colOrganization.get(i);
      if (YFCUtils.equals(oTmpOrganization.getOrganization_Key(), sOrganization)) {
        oOrganization = oTmpOrganization;
        break;
      }
    }

    if (oOrganization == null) {
      oOrganization = (YFS_Organization)INVInventoryConfigHolder.getInstance(oEnv)
              .getOrganizationDefinition(oEnv, sOrganization);
      if (oOrganization == null) {
        // An unknown organization fails with YFS10395, and the code is carried in
        // OrganizationCode.
        YFCException ex = new YFCException("YFS10395");
        ex.setAttribute("OrganizationCode", sOrganization);
        throw ex;
      }
      oInv.colOrganization.add(oOrganization);
    }

    return oOrganization;
  }

  boolean validSupplyType(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply,
      YFS_Inventory_Demand oDemand) {

    // Demand limited to on hand supply needs a supply type not flagged "N" and an entry in the
    // safety factor map. A null map rejects every supply.
    if (oDemand.canOnlyAllocateAgainstOnhandSupply()) {

      if (YFCCommon.equals(oSupply.getSupplyTypeDefn(oEnv,false).getOnhand_Supply(), "N")) {
        return false;
      }

      // Only supply types with an on hand safety factor percentage can be used

      if (oInv.mOnhandSupplyTypeSafetyFactorPct == null) {
        return false;
      }

      Double oSafetyFactorPct = (Double) oInv.mOnhandSupplyTypeSafetyFactorPct.get(oSupply
          .getSupply_Type());

      if (oSafetyFactorPct == null) {
        return false;
      }

    }

    // The supply and demand type pair must be listed in the inventory considerations. An empty
    // list rejects everything.
    boolean bValidSupply = false;
    for (int i = 0; i < oInv.colInventoryConsiderations.size(); i++) {
      YFS_Inventory_Considerations oInvtConsdr = (YFS_Inventory_Considerations)oInv.colInventoryConsiderations.get(i);

      if (YFCUtils.equals(oInvtConsdr.getSupply_Type(), oSupply.getSupply_Type())
          && YFCUtils.equals(oInvtConsdr.getDemand_Type(), oDemand.getDemand_Type())) {

        bValidSupply = true;
        break;
      }
    }

    return bValidSupply;
  }

  private boolean validAttributeMatch(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
                                      YFS_Inventory_Supply oSupply,
                                      YFS_Inventory_Demand oDemand) {


    if (oInv.bMatchShipNodeToSupplyNDemand) {
      cat.debug("Trying to match Ship node on supply and demand");
      // A demand without a ship node is not tied to a node here.
      if (!YFCUtils.isVoid(oDemand.getShipnode_Key()) &&
          !YFCUtils.equals(oSupply.getShipnode_Key(), oDemand.getShipnode_Key())) {
        cat.debug("Returning false coz supply ShipNode and demand ShipNode is not equal");
        return false;
      }
    }

    // A safety factor demand with a node only accepts supply from that same node.
    if (YFCCommon.equals(oDemand.getAttribute("sDemandForSafetyFactor"), "Y")) {

      if (YFCUtils.isVoid(oDemand.getShipnode_Key()) ||
          YFCUtils.equals(oSupply.getShipnode_Key(), oDemand.getShipnode_Key())) {
      } else {
        return false;
      }
    }


    // A persisted supply, one with a supply key, is compared by tag key. Any other supply is
    // compared by tag attributes.
    if (!YFCUtils.isVoid(oDemand.getInventory_Tag_Key())) {
      if (!YFCCommon.isVoid(oSupply.getInventory_Supply_Key())) {
        if (!YFCUtils.equals(oSupply.getInventory_Tag_Key(), oDemand.getInventory_Tag_Key())) {
          cat.debug("Returning false coz supply InvTagKey and demand InvTagKey is not equal");
          return false;
        }
      } else {
        // supply has no supply key thus need to compare the attributes in its tag object
        if (!isSupplyValidForTagAttribs(oSupply, oDemand.getTag())) {
          cat.debug("Returning false coz supply is not valid for tag attribs");
          return false;
        }
      }
    }

    // Skipped entirely when the demand considers all segments.
    if (!oDemand.isConsiderAllSegments() && !isSupplyValidForSegmentAttriibs(oEnv, oSupply, oDemand, oInv.bMatchUnsegmentedSupply)) {
      return false;
    }

    if (oDemand.hasShipNodeList()) {
      Set col = oDemand.getShipNodeKeys();
      if (!col.contains(oSupply.getShipnode_Key())) {
        cat.debug("demand shipnodekey collection does not have the supply shipnodeKey, returning false");
        return false;
      }

    }

    if (oDemand.hasTagFilterCriteria()) {
      cat.debug("demand has tag filter criteria");
      List colTagFilterCriteria = oDemand.getTagFilterCriteria();
      if (!isSupplyValidForTagAttribs(oEnv, oSupply, colTagFilterCriteria, oInv)) {
        cat.debug("returning false coz supply is not valid for tag attribs");
        return false;
      }
    }

    return true;

  }

  /**
   * Null criteria accept any supply. A supply without a tag object fails any criteria.
   */
  private boolean isSupplyValidForTagAttribs(YFS_Inventory_Supply oSupply,
      YFS_Inventory_Tag tagFilterCriteria) {


    YFS_Inventory_Tag oTag;

    oTag = oSupply.getTag();

    if (tagFilterCriteria == null) {
      return true;
    }

    if (oTag == null) {
      return false;
    } else {

      if (oTag.matchesFilterCriteria((tagFilterCriteria))) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * With neither a requested tag key nor filter criteria on oInv, every supply matches. Otherwise
   * the supply must satisfy each one that is set.
   */
  private boolean supplyMatchesRequestedTag(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply) {


    if (!YFCUtils.isVoid(oInv.sInventoryTagKey)) {
      if (!YFCUtils.equals(oSupply.getInventory_Tag_Key(), oInv.sInventoryTagKey)) {
        return false;
      }
    }

    if (oInv.colTagFilterCriteria != null && oInv.colTagFilterCriteria.size() > 0) {
      if (!isSupplyValidForTagAttribs(oEnv, oSupply, oInv.colTagFilterCriteria, oInv)) {
        return false;
      }
    }

    return true;
  }

  private boolean isSupplyValidForSegmentAttriibs(YFSContext oEnv, YFS_Inventory_Supply oSupply, YFS_Inventory_Demand oDemand,
                                                  boolean segBasedAlloc) {

    // Supply marked across all segments matches any demand.
    if (oSupply.isAcrossAllSegments()) {
      return true;
    }

    // Without a segment map, both segment type and segment must be equal. Unsegmented supply is
    // the only exception, and only under segment based allocation.
    if (!oDemand.hasSegmentMap()) {
      if (YFCUtils.equals(oSupply.getSegment_Type(), oDemand.getSegment_Type()) &&
          YFCUtils.equals(oSupply.getSegment(), oDemand.getSegment())) {
        return true;
      }
      else if (segBasedAlloc) {
        // Check if the demand should be allowed against unsegmented supply
        YFSSegmentType oDemandSegmentType = new YFSSegmentType(oEnv, oDemand.getSegment_Type(), oDemand.getOrganization_Code());
        if (oDemandSegmentType.getConsiderUnsegmentedInventory() &&
            YFCUtils.isVoid(oSupply.getSegment_Type()) && YFCUtils.isVoid(oSupply.getSegment())) {
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    } else {
      String segmentType = "";
      segmentType = (YFCUtils.isVoid(oSupply.getSegment_Type())) ? "" : oSupply.getSegment_Type();
      // The segment map is keyed by segment type and looked up with the supply's type trimmed.
      if (!oDemand.getSegmentMap().containsKey(segmentType.trim())) {
        if (segBasedAlloc) {
          // If the supply's type is not a key, only unsegmented supply can still match. That needs
          // at least one of the demand's segment types to consider unsegmented inventory.
          for (String sDemandSegmentType : oDemand.getSegmentMap().keySet()) {
          // Check if the demand being supplied should be allowed against unsegmented supply
            YFSSegmentType oDemandSegmentType = new YFSSegmentType(oEnv, sDemandSegmentType, oDemand.getOrganization_Code());
            if (oDemandSegmentType.getConsiderUnsegmentedInventory() &&
                YFCUtils.isVoid(segmentType) && YFCUtils.isVoid(oSupply.getSegment())) {
              return true;
            }
          }
        }
        return false;
      }
      // Otherwise the supply's segment must appear in the list for that type.
      Collection colTemp = (Collection)oDemand.getSegmentMap().get(segmentType.trim());
      boolean found = false;
      for (Iterator i = colTemp.iterator(); i.hasNext(); ) {
        String tempSegment = (String)i.next();
        if (YFCUtils.equals(tempSegment, oSupply.getSegment())) {
          found = true;
          break;
        }
      }
      return found;
    }
  }

  private static boolean isSupplyValidForTagAttribs(YFSContext oEnv, YFS_Inventory_Supply oSupply,
                                                    List colTagFilterCriteria, YFS_INVENTORY_MAIN_STRUCT oInv) {

    YFS_Inventory_Tag oTag;

    // Supply marked across all tags matches any criteria.
    if (oSupply.isAcrossAllTag()) {
      return true;
    }

    if (YFCUtils.isVoid(oSupply.getInventory_Tag_Key()) && oSupply.getTag() == null) {

      if (colTagFilterCriteria == null || colTagFilterCriteria.size() == 0) {
        return true;
      }

      // At this point we know that the supply does not have a tag,
      // but the demand has tag criteria. However, if there's a filter criteria
      // where all attributes are empty, the supply can be considered
      for (Iterator i = colTagFilterCriteria.iterator(); i.hasNext();) {
        YFS_Inventory_Tag oTagCrit = (YFS_Inventory_Tag)i.next();
        if (oTagCrit.areAllAttributesEmpty()) {
          return true;
        }
      }

      return false;
    }

    // A supply with a tag key but no tag object is rejected.
    oTag = oSupply.getTag();
    if (oTag == null) {
      return false;
    } else {
      boolean bSupplyValid = false;
      // Matching any one criterion is enough. Partial matching is used when oInv allows it.
      for (Iterator i = colTagFilterCriteria.iterator(); i.hasNext();) {
        YFS_Inventory_Tag oTagCrit = (YFS_Inventory_Tag)i.next();
        if (oInv.bAllowPartialTagMatch) {
          if (oTag.matchesPartialFilterCriteria(oInv, oTagCrit)) {
            bSupplyValid = true;
            break;
          }
        } else {
          if (oTag.matchesFilterCriteria(oTagCrit)) {
            bSupplyValid = true;
            break;
          }
        }
      }

      return bSupplyValid;
    }
  }

  private boolean validDateMatch(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
      YFS_Inventory_Supply oSupply, YFS_Inventory_Demand oDemand) {

    // Ship By Date Check
    if (oDemand.Allocated(oEnv)) {
      if (oSupply.getShip_By_Date().before(oDemand.getDemand_Ship_Date()))
        return false;
    } else {
      YDate tTempDate = YDate.newDate(oSupply.getShip_By_Date(), 1);
      if (tTempDate.lte(oDemand.getAdjustedDemandDate())) {
        return false;
      }
    }

    // First Ship Date Check - Backward
    if (oSupply.getFirstShipDate().before(oDemand.getBackwardConsumptionDate())) {
      return false;
    }

    // First Ship Date Check - Forward
    if (oSupply.getFirstShipDate().after(oDemand.getForwardConsumptionDate())) {
      return false;
    }

    // Check for the input - Min Ship By Date
    if (!validShipByDateBasedOnMinShipByDate(oEnv, oSupply, oDemand)) {
      return false;
    }

    return true;
  }

  private boolean validShipByDateBasedOnMinShipByDate(YFSContext oEnv, YFS_Inventory_Supply oSupply, YFS_Inventory_Demand oDemand) {
    // With no minimum ship-by date on the demand, this check always passes.
    if (oDemand.getMin_Ship_By_Date() != null && oSupply.getShip_By_Date().before(oDemand.getMin_Ship_By_Date()))
      return false;
    return true;
  }

  private void allocateDemandToSupply(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply,
                                      YFS_Inventory_Demand oDemand) {

    // While freeing up requested-tag supplies, a tagged supply that matches the requested tag is
    // left unallocated.
    if (oInv.bFreeingUpReqTagSupplies && !YFCCommon.isVoid(oSupply.getInventory_Tag_Key())) {

      if (supplyMatchesRequestedTag(oEnv, oInv, oSupply)) {
        return;
      }
    }

    double dAllocatedQty = oSupply.addDemand(oEnv, oDemand);

    // Only hard demand that is still short tries relocation. Its quantity counts toward the safety
    // and expiry adjustments below.
    if (oDemand.hardDemand() && YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0)) {
      dAllocatedQty += allocateByRelocation(oEnv, oInv, oSupply, oDemand);
    }

    if (YFCCommon.equals((String)oDemand.getAttribute("sDemandForSafetyFactor"), "Y")) {
      // This demand was considered for adjusting the Safety Factor Quantity of the Supply
      oSupply.setSafetyQty(oSupply.getSafetyQty() + dAllocatedQty);
      if (cat.isDebugEnabled())
        cat.debug("SafetyFactorQty in allocateDemandToSupply is   " + oSupply.getSafetyQty());
    }
    if (oDemand.isTestRun()) {
      // A test run does not reduce the total expired supply
      return;
    }

    // Allocating expired supply lowers the expired total. Example: 10 expired, 4 allocated leaves
    // 6.
    if (oSupply.getShip_By_Date().before(oInv.tToday)) {
      oInv.dTotalExpiredSupply -= dAllocatedQty;
    }
  }

}
