package com.pelmevel.inv.business.inventory;
import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Item_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSInventoryMatchStruct;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCInventoryOrgRelationshipStruct;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YFSAvailabilityManagerImpl
  implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn, INVRuleDefn
{
  private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);
  private static Integer MAX_REALLOCATION_COUNT = null;

  protected void reallocateForAddnlItemsVMI(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand)
  {
    
    // Relocation is needed only for tag-keyed or tag-filtered requests, for a struct that is
    // itself among the consumable structs, or when additional items exist.
    if ( (!YFCCommon.isVoid(oInv.sInventoryTagKey)) || ((oInv.colTagFilterCriteria != null) && (oInv.colTagFilterCriteria.size() > 0) && (!((YFS_Inventory_Tag)oInv.colTagFilterCriteria.get(0)).areAllAttributesEmpty())) || ((oInv.consumableInventoryStructList.size() > 0) && (oInv.consumableInventoryStructList.contains(oInv))) || (!oInv.colAdditionalInvItems.isEmpty()))
    {
      // The relocation path reads the demand's inventory item, so it defaults to this struct's
      // item.
      if (YFCCommon.isVoid(oDemand.getInvItem()))
      {
        oDemand.setInvItem(oInv.oInventoryItem);
      }
      freeUpSupplyForDemandByRelocation(oEnv, oInv, oDemand);
    }
  }

  private void freeUpSupplyForDemandByRelocation(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand)
  {
    // Turns on the reallocation counter check at 166 for the relocations below.
    oInv.bFreeingUpReqTagSupplies = true;
    Iterator i = oInv.colSupply.iterator();
    while (i.hasNext()) {
      YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)i.next();
      // Only supplies of a valid type, with matching attributes and a positive soft-assigned
      // quantity, are freed.
      if ((!validSupplyType(oEnv, oInv, oSupply, oDemand)) || 
        (!validAttributeMatch(oEnv, oInv, oSupply, oDemand)) || 
        (!YFCDoubleUtils.greaterThan(oSupply.getSoftAssignedQty(), 0.0D)))
        continue;
      if (cat.isDebugEnabled()) {
        cat.debug("Freeing Supply = " + oSupply.toString());
      }

      oInv.iReallocationCounter = 0;
      freeUpSupplyByRelocation(oEnv, oInv, oSupply, oDemand);
    }

    oInv.bFreeingUpReqTagSupplies = false;
    // Runs after the flag is cleared, so counting does not apply to it.
    YFSAvailabilityManagerImpl.getInstance().addDemandsFromOtherOrganizations(oInv);
  }

  private void addDemandsFromOtherOrganizations(YFS_INVENTORY_MAIN_STRUCT oInv)
  {
    // Only when this struct's item belongs to a different organization than the consuming struct's
    // item.
    if ((oInv.consumableInventoryStructList.size() > 0) && (!YFCCommon.isVoid(oInv.oInventoryItem)) && (!YFCCommon.isVoid(oInv.consumingInventoryStruct.oInventoryItem)) && (!oInv.oInventoryItem.getOrganization_Code().equals(oInv.consumingInventoryStruct.oInventoryItem.getOrganization_Code())))
    {
      Iterator i = oInv.colSupply.iterator();
      while (i.hasNext()) {
        YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)i.next();
        List colMatchedDemand = oSupply.getColMatchedDemand();
        for (int index = 0; index < colMatchedDemand.size(); index++) {
          YFSInventoryMatchStruct oMatchRecord = (YFSInventoryMatchStruct)colMatchedDemand.get(index);
          YFS_Inventory_Demand oMatchedDemand = oMatchRecord.oMatchedDemand;

          // Skips demands of this organization and those already present, so colDemand gets no
          // duplicates.
          if ((oMatchedDemand.getInvItem().getOrganization_Code().equals(oInv.oInventoryItem.getOrganization_Code())) || (oInv.colDemand.contains(oMatchedDemand))) continue;
          cat.debug("Matched demand being pushed" + oMatchedDemand);
          oInv.colDemand.add(oMatchedDemand);
          cat.debug("Matched demand being pushed to organization" + oInv.sOrganizationCode);
        }

      }

    }
  }

  private double freeUpSupplyByRelocation(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply, YFS_Inventory_Demand oDemand)
  {
    List colMatchedDemand = oSupply.getColMatchedDemand();
    double dTotalRelocated = 0.0D;

    for (int i = 0; i < colMatchedDemand.size(); i++) {
      YFSInventoryMatchStruct oMatchRecord = (YFSInventoryMatchStruct)colMatchedDemand.get(i);
      YFS_Inventory_Demand oMatchedDemand = oMatchRecord.oMatchedDemand;

      if (!harderDemand(oEnv, oDemand, oMatchedDemand, oInv)) {
        continue;
      }
      double dMovedTemp = oMatchRecord.dQuantity;

      // The matched quantity is taken off the demand's allocation first, so processSpecificDemand
      // sees it as unallocated and tries to place it elsewhere. The allocation is restored at 154.
      oMatchedDemand.setAllocatedQty(oMatchedDemand.getAllocatedQty() - dMovedTemp);
      double dOldAllocatedQty = oMatchedDemand.getAllocatedQty();
      if (oInv.consumableInventoryStructList.size() > 0)
      {
        YSCInventoryOrgRelationshipStruct vmiStructToProcess = null;
        int size = oInv.relationMappingListOfStructs.size();
        for (int index = 0; index < size; index++) {
          YSCInventoryOrgRelationshipStruct vmiStruct = (YSCInventoryOrgRelationshipStruct)oInv.relationMappingListOfStructs.get(index);
          // Uses the first relationship whose consuming organization is the matched demand's
          // organization.
          if (vmiStruct.sConsumingInventoryOrg.equals(oMatchedDemand.getInvItem().getOrganization_Code()))
          {
            vmiStructToProcess = vmiStruct;
            break;
          }
        }

        // Relocates only if this struct's organization is consumable by that organization.
        if ((!YFCCommon.isVoid(vmiStructToProcess)) && (vmiStructToProcess.consumableOrgList.contains(oInv.oInventoryItem.getOrganization_Code())))
        {
          List consumableStructList = vmiStructToProcess.oInv.consumableInventoryStructList;

          List listOrderingPriorityOfRelocation = setStructPriorityForRelocation(oInv, consumableStructList);
          for (int iIndex = 0; iIndex < listOrderingPriorityOfRelocation.size();
             iIndex++) {
            YFS_INVENTORY_MAIN_STRUCT structWhereExcessDemandBeingPassed = (YFS_INVENTORY_MAIN_STRUCT)listOrderingPriorityOfRelocation.get(iIndex);
            processSpecificDemand(oEnv, structWhereExcessDemandBeingPassed, oMatchedDemand, 4);

            // Stops trying further structs once the demand is fully covered.
            if (YFCDoubleUtils.equals(oMatchedDemand.getRemainingQty(), 0.0D)) {
              break;
            }
          }
        }
      }
      else {
        processSpecificDemand(oEnv, oInv, oMatchedDemand, 3);
      }
      // Relocated amount is the allocation gained during processSpecificDemand. For example, with
      // a match of 5 and an allocation of 8: it drops to 3, rises to 6, so 3 was relocated. The
      // allocation is then reset to 3 + 5 = 8 before deAllocateQty is given the 3.
      double dRelocated = oMatchedDemand.getAllocatedQty() - dOldAllocatedQty;
      oMatchedDemand.setAllocatedQty(dOldAllocatedQty + dMovedTemp);
      // Caps the relocated amount at the matched quantity, so no more is released from this record
      // than it holds.
      if (YFCDoubleUtils.greaterThan(dRelocated, dMovedTemp)) {
        dRelocated = dMovedTemp;
      }
      deAllocateQty(oEnv, oInv, oMatchRecord, dRelocated);
      dTotalRelocated += dRelocated;
      // Only when the whole matched quantity moved and no consumable structs are involved. In the
      // consumable case the index always advances.
      if ((YFCDoubleUtils.greaterThanEqualTo(dRelocated, oMatchRecord.dQuantity)) && (oInv.consumableInventoryStructList.size() <= 0))
      {
        // step back so the same index is looked at again
        i--;
      }

      if (oInv.bFreeingUpReqTagSupplies) {
        oInv.iReallocationCounter += 1;
        // The limit scales with the supply count. The default of 1000 with 3 supplies stops after
        // the 3001st relocation. The counter is reset per supply at 74, so it bounds revisits of
        // one index via 163 when freeing tag supplies.
        if (oInv.iReallocationCounter > getMaxReallocationCount() * oInv.colSupply.size())
        {
          StringBuilder sb = new StringBuilder("MAX_REALLOCATION_REACHED");
          sb.append(" InventoryItemKey: ").append(oInv.sInventoryItemKey);
          sb.append(" OrganizationCode: ").append(oInv.sOrganizationCode);
          sb.append(" ItemID: ").append(oInv.sItemId);
          sb.append(" UOM: ").append(oInv.sUOM);
          sb.append(" PC: ").append(oInv.sProductClass);
          sb.append(" InventoryTagKey: " + oInv.sInventoryTagKey);
          sb.append(" OrderReference: " + oInv.sOrderReference);
          sb.append(" RelocatedQty Check (").append(dRelocated).append(") vs Actual (").append(dRelocated).append(')');
          sb.append(" MatchedDemandQty Check (").append(oMatchRecord.dQuantity).append(") vs Actual (").append(oMatchRecord.dQuantity).append(')');
          cat.info(sb.toString());
          // Returns early, leaving later match records of this supply untouched.
          return dTotalRelocated;
        }
      }
    }

    return dTotalRelocated;
  }

  /**
   * Read once and cached in a static for all instances. A missing or empty property gives 1000. A
   * non-numeric value makes Integer.valueOf throw NumberFormatException.
   */
  private int getMaxReallocationCount()
  {
    if (MAX_REALLOCATION_COUNT == null)
    {
      String sPropLimit = YFSSystem.getProperty("yfs.availability.tagReallocationLimit");
      if (!YFCCommon.isVoid(sPropLimit))
      {
        MAX_REALLOCATION_COUNT = Integer.valueOf(sPropLimit);
      } else {
        MAX_REALLOCATION_COUNT = Integer.valueOf(1000);
      }
    }
    return MAX_REALLOCATION_COUNT.intValue();
  }

  /**
   * Sorts the caller's list in place by noOfInvOrgRelationships, ascending. Structs with zero
   * relationships are dropped. The first struct in the caller's inventory organization goes last.
   * For example, A(1), B(2), C(3) with B as caller gives A, C, B.
   */
  private List setStructPriorityForRelocation(YFS_INVENTORY_MAIN_STRUCT oInv, List consumableStructList)
  {
    Collections.sort(consumableStructList, new Comparator() {
        @Override
        public int compare(Object firstStruct, Object secondStruct) {
          int firstRelationships = ((YFS_INVENTORY_MAIN_STRUCT)firstStruct).noOfInvOrgRelationships;
          int secondRelationships = ((YFS_INVENTORY_MAIN_STRUCT)secondStruct).noOfInvOrgRelationships;
          return new Integer(firstRelationships).compareTo(new Integer(secondRelationships));
        }
      });
    List orderOfStructsForRelocationList = new ArrayList();
    Map structPrioritizationMap = new HashMap();
    int iKey = 0;
    boolean bCallerStructFound = false;
    YFS_INVENTORY_MAIN_STRUCT callerStruct = null;
    for (int i = 0; i < consumableStructList.size(); i++) {
      YFS_INVENTORY_MAIN_STRUCT structWhereExcessDemandBeingPassed = (YFS_INVENTORY_MAIN_STRUCT)consumableStructList.get(i);
      if (structWhereExcessDemandBeingPassed.noOfInvOrgRelationships == 0) continue;
      if ((!bCallerStructFound) && 
        (YFCUtils.equals(structWhereExcessDemandBeingPassed.oInventoryOrganization.getOrganization_Code(), oInv.oInventoryOrganization.getOrganization_Code())))
      {
        callerStruct = structWhereExcessDemandBeingPassed;
        bCallerStructFound = true;
        continue;
      }
      // Keys run 1..iKey in sorted order, and the caller takes iKey + 1.
      iKey++;
      int m = iKey;
      structPrioritizationMap.put(new Integer(m), structWhereExcessDemandBeingPassed);
    }

    int lastKey = iKey + 1;
    structPrioritizationMap.put(new Integer(lastKey), callerStruct);
    for (int index = 0; index < lastKey; index++) {
      if (structPrioritizationMap.keySet().contains(new Integer(index + 1))) {
        orderOfStructsForRelocationList.add((YFS_INVENTORY_MAIN_STRUCT)structPrioritizationMap.get(new Integer(index + 1)));
      }
    }
    return orderOfStructsForRelocationList;
  }

  protected List createInfiniteSupplyForDate(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YDate newDate)
  {
    List colReturnedSupply = new ArrayList();
    // When inventory is assumed unavailable, an empty list is returned.
    if (!oInv.bAssumeUnavailableInventory) {
      Set shipNodeKeys = new HashSet();
      // Node source in order of preference: the single ship node, then the explicit node list,
      // then the nodes of the sourcing struct.
      if (!YFCUtils.isVoid(oInv.sShipNode))
      {
        shipNodeKeys.add(oInv.sShipNode);
      }
      else if ((oInv.colShipNodeKeys != null) && (oInv.colShipNodeKeys.size() > 0)) {
        shipNodeKeys.addAll(oInv.colShipNodeKeys);
      }
      else {
        YFSSourcingStruct oSourcingStruct = YFSAvailabilityManagerImpl.getInstance().getSourcingStructForOrganization(oEnv, oInv, oInv.sOrganizationCode, oInv.sDistributionRuleId);
        if (oSourcingStruct.mapShipNodeInternal != null) {
          shipNodeKeys.addAll(oSourcingStruct.mapShipNodeInternal.keySet());
        }
      }
      YDate tHorizonDate = null;
      Iterator i = shipNodeKeys.iterator();
      while (i.hasNext()) {
        String sShipNode = (String)i.next();
        if (!oInv.mapNodeHorizonDate.isEmpty()) {
          tHorizonDate = (YDate)oInv.mapNodeHorizonDate.get(sShipNode);
        }
        // Infinite supply starts the day after the node's horizon, and the node is skipped when
        // newDate falls before that day. Without a horizon, it starts the day after the demand end
        // date.
        if (!YFCCommon.isVoid(tHorizonDate)) {
          tHorizonDate = YDate.newDate(tHorizonDate, 1);
          if (newDate.before(tHorizonDate))
            continue;
        }
        else {
          tHorizonDate = YDate.newDate(oInv.tDemandEndDate, 1);
        }
        // Inventory node control nodes get no infinite supply.
        if (oInv.colInvNodeControlNodes.contains(sShipNode)) continue;

        List colSupply = constructSupplyListFromShipNode(oEnv, oInv, sShipNode, tHorizonDate);
        colReturnedSupply.addAll(colSupply);
      }
    }

    return colReturnedSupply;
  }

  private void makeAllocatableMapFromDistribution(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv)
  {
    // Both lists are rebuilt from scratch, with one supply per item ship node in sourcing order.
    oInv.colSupply = new ArrayList();
    oInv.colAllocatableNodes = new ArrayList();
    YFS_Inventory_Supply oSupply = null;
    YFS_Item_Ship_Node oItemShipNode = null;

    YFSSourcingStruct oSourcingStruct = YFSAvailabilityManagerImpl.getInstance().getSourcingStructForOrganization(oEnv, oInv, oInv.sOrganizationCode, oInv.sDistributionRuleId);

    for (int i = 0; i < oSourcingStruct.colItemShipNode.size(); i++) {
      oItemShipNode = (YFS_Item_Ship_Node)oSourcingStruct.colItemShipNode.get(i);
      oSupply = constructSupplyFromShipNode(oEnv, oInv, oItemShipNode.getShipnode_Key(), null);
      fillSupplyPriority(oEnv, oSupply, oSourcingStruct.colItemShipNode);
      addSupplyForAllocate(oEnv, oInv, oInv.colAllocatableNodes, oSupply);
      oInv.colSupply.add(oSupply);
    }
  }

  @Deprecated
  public void lockInventoryItem(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv)
  {
    lockInventoryItemForAvailabilityCheck(oEnv, oInv);
  }

  @Override
  public void lockInventoryItemForAvailabilityCheck(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv)
  {
    cat.beginTimer("lockInventoryItemForAvailabilityCheck");
    try {
      if (oInv.oInventoryItem != null)
      {
        boolean bLock = true;
        boolean bRegisterLock = true;
        Collection<String> colShipNodes = new HashSet<>(0);

        // With Hot SKU off, bLock stays true, so the item is locked without registering the lock
        // time.
        if (YFSAvailHotSkuManager.bUseHotSKUFeature)
        {
          // Tag-controlled items that do not use Hot SKU for tags are locked, but the lock is not
          // registered.
          if ((isValidTagControlledItem(oInv.oItem)) && (!useHotSKUForTagForRetrivingAvail(oEnv, oInv)))
          {
            YFSAvailHotSkuManager.logExtraMessage(null, null, "Lock Required. Not using Hot SKU logic for while retrieving availability for tag-controlled item.");
            bRegisterLock = false;
          }
          else
          {
            YFSAvailHotSkuManager.logExtraMessage(null, null, "Using Hot SKU logic for while retrieving availability.");

            // An item already in the unlock cache is never locked again in this transaction.
            if (!((INVTransactionCache)oEnv.getTransactionCache("INV")).isItemInUnlockItemCache(oInv.oInventoryItem.getOrganization_Code(), oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getUom(), oInv.oInventoryItem.getProduct_Class()))
            {
              if (oInv.bAssumeUnavailableInventory) {
                cat.debug("Previous lock attempt determined to assume no inventory. Thus not locking %s:%s:%s:%s.", new Object[] { oInv.oInventoryItem.getOrganization_Code(), oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getUom(), oInv.oInventoryItem.getProduct_Class() });

                bLock = false;
              } else if ((oInv.oItem != null) && (YFCCommon.equals(oInv.oItem.getAssume_Infinite_Inventory(), "Y")))
              {
                YFSAvailHotSkuManager.logExtraMessage(null, null, new Object[] { "Item has  infinite inventory hence not locking ", oInv.oItem.getItem_Id(), ":", oInv.oItem.getUom() });

                bLock = false;
              }
              else if (YFCDoubleUtils.lessThan(YFSAvailHotSkuManager.qtyMultiplier, 0.0D)) {
                bLock = false;
                bRegisterLock = false;
                YFSAvailHotSkuManager.logExtraMessage(null, null, new Object[] { "Lock Not Required ; Quantity Multipler is -ve ", oInv.oInventoryItem.getItem_Id(), ":", oInv.oInventoryItem.getUom() });
              }
              else
              {
                if (oInv.colShipNodeKeys != null) {
                  colShipNodes.addAll(oInv.colShipNodeKeys);
                }
                if (!YFCCommon.isVoid(oInv.sShipNode)) {
                  colShipNodes.add(oInv.sShipNode);
                }
                bLock = YFSAvailHotSkuManager.getInstance().doesItemNeedToBeLocked(oInv, colShipNodes, oInv.sDemandType);
              }

            }
            else
              bLock = false;
          }
        }
        else {
          bRegisterLock = false;
        }

        // Granular node locking replaces the item lock, never registers, and is taken at most once
        // per struct.
        if ((YFSAvailHotSkuManager.useGranularLockingForItem) && (bLock))
        {
          cat.debug("Granular Item Node Lock required ");
          bRegisterLock = false;
          if (!oInv.bGranularLockAttained)
          {
            lockInvItemNodeLock(oEnv, oInv, colShipNodes, oInv.sDemandType);
          }

        }
        else if (bLock)
          lockInvItemAndRegisterTime(oEnv, oInv, bRegisterLock, false, null);
        else if (!YFSAvailHotSkuManager.bUseOptimisticLockAvoidance)
        {
          cat.debug("Optmistic Lock Avoidance not used. Adding item to unlock transaction cache.");

          ((INVTransactionCache)oEnv.getTransactionCache("INV")).setItemInUnlockItemCache(oInv.oInventoryItem.getOrganization_Code(), oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getUom(), oInv.oInventoryItem.getProduct_Class());
        }

      }
      else if (!oInv.bExternalAvailability) {
        oInv.oInventoryItem = INVFactory.getInstance().getInventoryUpdate(oEnv, oInv.getInvItemOrg()).insertInventoryItem(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode, oInv.oInventoryOrgItemXref.sItemId, oInv.oInventoryOrgItemXref.sUOM, oInv.oInventoryOrgItemXref.sProductClass);
        oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();
      }
    }
    finally {
      cat.endTimer("lockInventoryItemForAvailabilityCheck"); } 
  }

  private boolean isValidTagControlledItem(YFS_Item oItem) {
    // Both "Y" and "S" count as tag controlled. A null item does not.
    if ((oItem != null) && ((YFCCommon.equals(oItem.getTag_Control_Flag(), "Y")) || (YFCCommon.equals(oItem.getTag_Control_Flag(), "S"))))
    {
      return true;
    }
    return false;
  }
}
