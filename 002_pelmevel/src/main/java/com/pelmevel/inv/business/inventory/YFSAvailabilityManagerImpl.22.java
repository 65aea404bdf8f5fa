package com.pelmevel.inv.business.inventory;
import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.inv.core.INVItemNodeVelocityCacheImpl;
import com.pelmevel.shared.dbclasses.INV_Inventory_Item_LockDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.inv.INVDetermineActualInventoryItemInputStruct;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn, INVRuleDefn {

  private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);
  
  //Tries to populate the inv struct if one was not passed in
  //but is required for determining availability.
  private void populateInvStructIfRequired(
      YFSContext ctx,
      INVDetermineActualInventoryItemInputStruct consumption) {
    cat.beginTimer("populateInvStructIfRequired");
    
    if (consumption.oInv == null) {
      cat.debug("Inventory struct doesn't exist... creating");
      consumption.oInv = new YFS_INVENTORY_MAIN_STRUCT();
      // A struct built here exists only to answer availability, so it is marked read-only.
      consumption.oInv.bAvailabilityReadOnlyMode = true;
      consumption.oInv.sItemId = consumption.sItemId;
      consumption.oInv.sUOM = consumption.sUnitOfMeasure;
      consumption.oInv.sProductClass = consumption.sProductClass;
      consumption.oInv.sOrganizationCode = consumption.sInvOrgCode;

      String sInvOrg = consumption.oInv.sOrganizationCode;

      // With externally maintained availability, locking and capacity checks are turned off for
      // this struct.
      if (isAvailabilityExternallyMaintained(ctx, sInvOrg)) {

        consumption.oInv.bLock = false;
        consumption.oInv.bCheckCapacity = false;
        consumption.oInv.bExternalAvailability = true;
      }

      consumption.oInv.sDemandType = consumption.sDemandType;
      consumption.oInv.sShipNode = consumption.sShipNode;
      // dateStart must not be null. Without dateEnd the cancel date falls back to the start date
      // and tATPDemandEndDate is left unset.
      consumption.oInv.tRequiredShipDate = consumption.dateStart.getYTimestamp();
      if (consumption.dateEnd != null) {
        consumption.oInv.tRequiredCancelDate = consumption.dateEnd;
        consumption.oInv.tATPDemandEndDate = consumption.dateEnd;
      }
      else {
        consumption.oInv.tRequiredCancelDate = consumption.dateStart;
      }
      consumption.oInv.bConsiderInventoryNodeControl = true;
      consumption.oInv.bIgnoreUnpromised = true;
      consumption.oInv.bIgnorePromised = true;
      this.setItemDetails(ctx, consumption.oInv);
    }
      
    // A struct passed in by the caller may still lack additional items.
    // determineActualInventoryItemToUse calls isEmpty on this collection right after this method,
    // so it must be loaded here.
    if (consumption.oInv.colAdditionalInvItems == null) {
      cat.debug("Additional inventory items not loaded.");
      this.setItemDetails(ctx, consumption.oInv);
    }
    cat.endTimer("populateInvStructIfRequired");
  }

  /**
   * For the given inventory structure determines which of the item and its
   * additional inventory items fulfill the requested quantity.
   * 
   * @param ctx
   * @param consumption
   * @param dRequestedQuantity
   * @return map of the YFS_INVENTORY_MAIN_STRUCT of an item to the quantity
   *         determined for it. An item without usable supply does not appear
   *         in the result. {@code null} is returned when there are no
   *         additional inventory items, so the item itself should fulfill.
   *         <p>
   *         The map can also contain inventory structures OTHER than the one
   *         passed in.
   */
  @Deprecated
  public Map<YFS_INVENTORY_MAIN_STRUCT, Double> determineActualInventoryItemToUse(
      YFSContext ctx,
      INVDetermineActualInventoryItemInputStruct consumption,
      double dRequestedQuantity) {
    cat.beginTimer("determineActualInventoryItemToUse");
    Map<YFS_INVENTORY_MAIN_STRUCT, Double> mapResults = new HashMap<YFS_INVENTORY_MAIN_STRUCT, Double>();
    
    this.populateInvStructIfRequired(ctx, consumption);
      
    if (consumption.oInv.colAdditionalInvItems.isEmpty()) {
      cat.debug("No additional items needed, therefore itself should fulfill");      
      // Callers must tell null (the item fulfills by itself) apart from an empty map (additional
      // items exist but none has usable supply).
      return null;
    }
    else {
      cat.debug("Additional items found");
      
      //Make sure the supplies are ready to adjust for this path
      if (!consumption.oInv.bIsSupplyDemandPreProcessed) {
        cat.debug("Determining availablity for " +
            "additional items as they haven't been processed yet");
        // Demands are processed only once per struct. The flag keeps repeated calls from
        // processing them again.
        processExistingDemands(ctx, consumption.oInv, false);
      }
      
      //Load them up into a map for easy lookup
      Map<String, YFS_INVENTORY_MAIN_STRUCT> mapItemToMainStruct = new HashMap<String, YFS_INVENTORY_MAIN_STRUCT>();
      Iterator i = consumption.oInv.colAdditionalInvItems.iterator();
      while (i.hasNext()) {
        YFS_INVENTORY_MAIN_STRUCT struct = (YFS_INVENTORY_MAIN_STRUCT) i.next();
        
        mapItemToMainStruct.put(getMapKey(struct), struct);
      }
      //IMPORTANT - Do after load is all done
      mapItemToMainStruct.put(getMapKey(consumption.oInv), consumption.oInv);
      
      //Get all the current supplies for the combined set
      cat.debug("Determining availabile supplies");
      List listSupplies = prepareSupplyListForPromising(ctx, consumption.oInv);
      
      cat.beginTimer("sortActualInventorySupplies");
      // The sort order decides which supplies are used up first, so it must run before the
      // consumption loop.
      Collections.sort(listSupplies, new INVActualInventorySupplyComparator(consumption.oInv));
      cat.endTimer("sortActualInventorySupplies");
      
      //Need to keep track of consumption of each supply
      double dRemaining = dRequestedQuantity;
      Iterator<YFS_Inventory_Supply> iter = listSupplies.iterator();
      // The loop ends once the request is met or the supplies run out, so the totals in the result
      // can be less than dRequestedQuantity.
      while (YFCDoubleUtils.greaterThan(dRemaining, 0) && iter.hasNext()) {
        YFS_Inventory_Supply supply = iter.next();
        // Add to the results if the node matches across the board                
        if (YFCCommon.equals(consumption.sShipNode, supply.getShipnode_Key()) && !YFCCommon.isVoid(supply.getInventory_Item_Key())) {
          // Consumption is tracked per item and supply pair on the input struct, so repeated calls
          // with the same consumption object never hand out the same supply quantity twice.
          String sInventorySupplyConsumptionKey = supply.getInventory_Item_Key() + "::" + supply.getInventory_Supply_Key(); 
          
          // Example: available 10, already consumed 6, still needed 7 gives min(4, 7) = 4. If more
          // was consumed than is available, the result is negative and is skipped below.
          double dConsumed = consumption.amountConsumed(sInventorySupplyConsumptionKey);
          //See how much is left and need to use the min of that and what remains
          double dAvailQty = Math.min(
              supply.getAvailableQty() - dConsumed, dRemaining);
          
          //Some map manipulation
          YFS_INVENTORY_MAIN_STRUCT oInvStruct = (YFS_INVENTORY_MAIN_STRUCT) mapItemToMainStruct.get(getMapKey(supply.getInventory_Item()));
          
          //Add to results only if supply found has quantity available
          if (oInvStruct != null && YFCDoubleUtils.greaterThan(dAvailQty, 0)) {
            //Calculate through the added to for this item
            double dAlreadyProcessedQty = dAvailQty;
            if (mapResults.containsKey(oInvStruct)) {
              dAlreadyProcessedQty += ((Double) mapResults.get(oInvStruct)).doubleValue();
            }
            
            //Adjustments are needed for subsequent calls
            dRemaining -= dAvailQty;
            consumption.addToConsumption(sInventorySupplyConsumptionKey, dAvailQty);
            
            // The value adds up over all supplies of one item. Example: supplies of 3 and 4 for a
            // request of 5 store 3, then 5.
            mapResults.put(oInvStruct, new Double(dAlreadyProcessedQty));
          }
        }
      }
    }
    if (cat.isDebugEnabled()) {
      cat.debug("Results: " + mapResults);
    }
    cat.endTimer("determineActualInventoryItemToUse");
    return mapResults;
  }
  
  //Returns the key used to look up an inventory item in the struct map
  private String getMapKey(YFS_Inventory_Item oInvItem) {
    // Both overloads must build the same format so a supply's item can find its struct. Example:
    // org O1, item I1, UOM EACH, no product class gives "O1::I1::EACH::".
    StringBuffer sKey = new StringBuffer(oInvItem.getOrganization_Code());
    sKey.append("::").append(oInvItem.getItem_Id()).append("::");
    if (!YFCCommon.isVoid(oInvItem.getUom())) {
      sKey.append(oInvItem.getUom());
    }
    sKey.append("::");
    if (!YFCCommon.isVoid(oInvItem.getProduct_Class())) {
      sKey.append(oInvItem.getProduct_Class());
    }
    return sKey.toString();
  }
  
  //Version of the above to handle main struct
  private String getMapKey(YFS_INVENTORY_MAIN_STRUCT oInv) {
    // The organization comes from oInventoryOrganization, not sOrganizationCode, so it must be set
    // before this is called.
    StringBuffer sKey = new StringBuffer(oInv.oInventoryOrganization.getOrganization_Code());
    sKey.append("::").append(oInv.sItemId).append("::");
    if (!YFCCommon.isVoid(oInv.sUOM)) {
      sKey.append(oInv.sUOM);
    }
    sKey.append("::");
    if (!YFCCommon.isVoid(oInv.sProductClass)) {
      sKey.append(oInv.sProductClass);
    }
    return sKey.toString();
  }
  
  private PLTQueryBuilder getOnHandSupplyTypeQry(YFSContext oEnv, boolean onlyOnHand){

    PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
    qBldr.appendOpenParenthesis();
    // Only rows with this exact ETA match. Supply types narrow the match further only when
    // onlyOnHand is true.
    qBldr.appendYDate("ETA", "=", new YFCDate("19000101000000"));
    if (onlyOnHand) {
      qBldr.appendAND();
      String[] supplyTypes = getInventorySupplyTypes(oEnv);
      if (supplyTypes != null && supplyTypes.length != 0) {
        qBldr.appendStringForIN("SUPPLY_TYPE",  supplyTypes);
      }
      else {
        // An IN clause needs at least one value, so this always-false condition keeps the SQL
        // valid and matches no rows.
        qBldr.append(" 1 = 2 ");//no supply types, so nothing matches
      }
    }
    qBldr.appendCloseParenthesis();
    
    return qBldr;
  }
  
  /**
   * Returns no ship nodes in this implementation.
   * @param oEnv
   * @param oInv
   * @return
   */
  public Collection getShipNodesForAvailabilityCheck(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
    
    // Callers must handle null.
    return null;
  }

  /**
   * Determines whether item velocity is tracked for the organization.
   * 
   * @param oEnv
   * @param sOrgCode
   * @return
   */
  public boolean isItemVelocityTracked(YFSContext oEnv, String sOrgCode) {    
    return INVItemNodeVelocityCacheImpl.getInstance().isItemVelocityTracked(oEnv,
        sOrgCode);
  }

  /**
   * Gets the peak velocity of the inventory item at the ship node.
   * 
   * @param oEnv
   * @param sInvItemkey
   * @param sNodeKey
   * @return
   */
  public Double getItemNodeVelocity(YFSContext oEnv, String sInvItemkey, String sNodeKey) {
    return INVItemNodeVelocityCacheImpl.getInstance().getPeakInMaxWindow(oEnv,sInvItemkey,sNodeKey);
  }
  
  
  
  /**
   * Gets the open quantity
   *
   * @param oEnv
   * @param oMainStruct
   * @return
   */
  public Double getOpenQuantityForInventoryStruct(
      YFSContext oEnv, 
      YFS_INVENTORY_MAIN_STRUCT oMainStruct) {    
    this.setItemDetails(oEnv, oMainStruct);

    YFS_Inventory_DemandDBHome oInvDemandDBHome = YFS_Inventory_DemandDBHome.getInstance();
    PLTQueryBuilder qryOpenDemand = new PLTQueryBuilder( (YFCEntityDBHome) oInvDemandDBHome );
    
    // A set, so an item key shared by the consumable list and the additional items is queried
    // once.
    Set<String> lstInventoryItemKey = new HashSet<String>();
    
    lstInventoryItemKey.add(oMainStruct.oInventoryItem.getInventory_Item_Key());
    
    if (!oMainStruct.consumableInventoryStructList.isEmpty()) {
      Iterator<YFS_INVENTORY_MAIN_STRUCT> i = 
        oMainStruct.consumableInventoryStructList.iterator();
      while (i.hasNext()) {
        YFS_INVENTORY_MAIN_STRUCT oConsumableStruct = i.next();
        if (oConsumableStruct.oInventoryItem != null) {
          lstInventoryItemKey.add(oConsumableStruct.oInventoryItem.getInventory_Item_Key());
        }
      }
    }
    
    if (!oMainStruct.colAdditionalInvItems.isEmpty()) {
      for (YFS_INVENTORY_MAIN_STRUCT oSubMainStruct : oMainStruct.colAdditionalInvItems) {
        if (oSubMainStruct.oInventoryItem != null) {
          lstInventoryItemKey.add(oSubMainStruct.oInventoryItem.getInventory_Item_Key());
        }
      }
    }
    
    qryOpenDemand.appendStringForIN(
        oInvDemandDBHome.getColumnName("InventoryItemKey"), 
        lstInventoryItemKey.toArray(new String[lstInventoryItemKey.size()]));
    
    // Only demands without a ship node are summed.
    qryOpenDemand.appendAND().appendVoid(
        oInvDemandDBHome.getColumnName("ShipNode"));
    
    // tATPDemandEndDate must be set, or this line throws. populateInvStructIfRequired leaves it
    // unset when no end date is given.
    qryOpenDemand.appendAND().appendYTimestamp(
        oInvDemandDBHome.getColumnName("DemandShipDate"), "<=", oMainStruct.tATPDemandEndDate.getYTimestamp());
    
    Set<String> colSet = new HashSet<String>();
    // Only the quantity column is fetched, and Integer.MAX_VALUE removes any row limit. The sum is
    // 0 when nothing matches.
    colSet.add(oInvDemandDBHome.getColumnName("Quantity"));

    double dTotalOpenQty = 0D;
    
    for(YFS_Inventory_Demand oDemand : oInvDemandDBHome.listWithWhere(
        oEnv, qryOpenDemand, Integer.MAX_VALUE, colSet)) {
      dTotalOpenQty += oDemand.getQuantity();
    }
    
    return dTotalOpenQty;
  }

  private List pushDemandToItem(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List<YFS_Inventory_Demand> colDemand) {
    
    if (colDemand != null && !colDemand.isEmpty()) {
      Collection colShipNodes = getReqShipNodeSet(oEnv, oInv, false);
      for(Iterator<YFS_Inventory_Demand> iter = colDemand.iterator(); iter.hasNext();) {
        YFS_Inventory_Demand oDemand = iter.next();
        // Demands are removed in place, so the caller's list changes. Either flag keeps every
        // demand. Otherwise, a null node set removes all demands, and a non-null set keeps demands
        // at its nodes and demands without a node.
        if ((colShipNodes == null
            || (!colShipNodes.contains(oDemand.getShipnode_Key())
                && !YFCCommon.isVoid(oDemand.getShipnode_Key())))
            && !oInv.b45VersionATPCalc
            && !oInv.bAcrossAllDistributionRule) {
          iter.remove();
        }
      }
      cat.debug("size of demands after filtering " + colDemand.size());
      return colDemand;
    } 
    else {
      cat.debug("received null or empty demand list. returning it back." + colDemand);
      return colDemand;
    }
  }
  
  private void lockInvItemNodeLock(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, Collection<String> colNodes, String sDemandType) {
    if(cat.isDebugEnabled()) {
      cat.debug("Locking Inventory Item Key=" + oInv.oInventoryItem.getInventory_Item_Key() 
          + ", Org=" + oInv.oInventoryItem.getOrganization_Code() 
          + ", ID=" + oInv.oInventoryItem.getItem_Id() 
          + ", PC=" + oInv.oInventoryItem.getProduct_Class() 
          + ", UOM=" + oInv.oInventoryItem.getUom());
      cat.debug(" For Nodes " + colNodes);
    }
    
    System.currentTimeMillis();
    
    // No-wait locking is used only while the item's failed lock count is below the hot SKU switch
    // threshold. After that, this path waits for the lock.
    if(YFSAvailHotSkuManager.bUseHotSKUFeature && YFSAvailHotSkuManager.bUseTimeOutLocking 
        && YFCDoubleUtils.greaterThan(YFSAvailHotSkuManager.secondsToClassifyAsAbnormalTime,0.0)
        && oInv.iNumFailedAttempsToLockItem < YFSAvailHotSkuManager.numberOfAbnormalLocksForSwitchToHotSKU){ //this is to check whether the item is being locked with no wait or wait till time out

      try{
        YFSAvailHotSkuManager.logExtraMessage(null, null, "Selecting inventory item: ", oInv.oInventoryItem.getInventory_Item_Key(), " with query time out.");
        lockInvItemNodeLockWithNoWait(oEnv,oInv,colNodes,sDemandType);
      }
      catch(YFCDBException e){		        
        // The count stays on the struct, so failures across calls move the item onto the waiting
        // path.
        oInv.iNumFailedAttempsToLockItem++;
        
        YFSAvailHotSkuManager.logExtraMessage(null, null, "Time out occured during lock inventory item and register time for item : ", oInv.oInventoryItem.getInventory_Item_Key(), " :Failed attempt = " + oInv.iNumFailedAttempsToLockItem);
        // The flag is set before rethrowing so the caller can see that the lock failed here.
        if(oInv.bThrowExceptionOnTimeoutLockFailure){
          oInv.bFailedDuringlockInvItemAndRegisterTime = true;
          throw e;
        }
        /*Fall back to locking the inventory item for the availability check*/
        lockInventoryItemForAvailabilityCheck(oEnv, oInv);
      }
    }
    
    else {
      String invItemKey = oInv.oInventoryItem.getInventory_Item_Key();

      YFSAvailHotSkuManager.logExtraMessage(null, null, "Select for update with wait on Item-Node Locks; for: InventoryItemKey ", invItemKey, " Demand Type = ", sDemandType);

      // This differs from the no-wait call only in the fourth argument.
      INV_Inventory_Item_LockDBHome.getInstance().selectEntityWithWhereClause(
          oInv.oInventoryItem.getDBContext(),
          getQueryForInventoryLock(invItemKey, sDemandType, colNodes),
          true,
          true,
          null);
      
      // Set only after the select returns, so an exception leaves the flag unchanged.
      oInv.bGranularLockAttained = true;
    }
  }
  
  /**
   * Locks the specified item with no wait, retrying after a sleep
   * until the configured number of attempts is used up.
   * 
   * @param oEnv
   * @param oInv
   * @param colNodes
   * @param sDemandType
   */
  private void lockInvItemNodeLockWithNoWait(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, 
      Collection<String> colNodes, String sDemandType){
    String invItemKey = oInv.oInventoryItem.getInventory_Item_Key();
    // The query is built once and reused for every attempt.
    PLTQueryBuilder qry =  getQueryForInventoryLock(
        invItemKey,
        sDemandType,
        colNodes);
  
    int iNumberOfAttempt = 1;
    // With a limit below 1 the loop never runs, and the method returns without a lock or an
    // exception.
    while(iNumberOfAttempt <= YFSAvailHotSkuManager.iNumberOfLockWithNoWaitAttemptsWithinTheAbnormalTime){
      try{
        
        INV_Inventory_Item_LockDBHome.getInstance().selectEntityWithWhereClause(
            oInv.oInventoryItem.getDBContext(),
            qry,
            true,
            false,
            null);
        
        oInv.bGranularLockAttained = true;
      return;
      }
      catch(YFCDBException e1){ 
        
        YFSAvailHotSkuManager.logExtraMessage(null, null, "Select for update no wait failed for: Item-Node Locks; for: InventoryItemKey ", invItemKey, " Demand Type = ", sDemandType, " : Number of attempt = ", iNumberOfAttempt);
        
        // The last failed attempt rethrows without sleeping. Earlier failures fall through to the
        // sleep and retry.
        if(iNumberOfAttempt == YFSAvailHotSkuManager.iNumberOfLockWithNoWaitAttemptsWithinTheAbnormalTime){
        YFSAvailHotSkuManager.logExtraMessage(null, null, "Lock InventoryItem-Node Locks with no wait failed for: InventoryItemKey = ", invItemKey, " Demand Type = ", sDemandType, " Nodes ", colNodes);
        throw e1;
        }
      }
      YFSAvailHotSkuManager.logExtraMessage(null, null, "Sleeping for " + YFSAvailHotSkuManager.getInstance().getSleepTimeInMSWhenLockNoWaitFails() , " ms.");
      try{
        // An interrupt only ends this sleep early, and the next attempt still runs.
        Thread.sleep(YFSAvailHotSkuManager.getInstance().getSleepTimeInMSWhenLockNoWaitFails());
      }catch(InterruptedException inte){
        cat.debug("Interruped while sleeping. Will continue");
        cat.verbose(inte);
      }
      iNumberOfAttempt++;
    }
    
  }
  
  private PLTQueryBuilder getQueryForInventoryLock(String invItemKey, String demandType, Collection<String> colNodes) {
    PLTQueryBuilder qry =
      new PLTQueryBuilder((YFCEntityDBHome) INV_Inventory_Item_LockDBHome
          .getInstance(), true);
  qry.appendString("INVENTORY_ITEM_KEY", "=", invItemKey);
  qry.append(" AND  ");
  qry.appendString("DEMAND_TYPE", "=", demandType);
  // colNodes must not be null. An empty collection adds no node filter, so the lock covers every
  // node row for the item and demand type.
  if(colNodes.size() > 0) {
    qry.append(" AND  ");
    qry.appendStringForIN("SHIP_NODE", (String[]) colNodes
        .toArray(new String[colNodes.size()]));
  }
  return qry;
}  
  // END LOCK RELATED MEMBERS

}
