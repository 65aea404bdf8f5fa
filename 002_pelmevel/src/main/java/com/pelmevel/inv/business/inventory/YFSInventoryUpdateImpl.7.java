package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVInventoryEventDataManager;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ycp.util.YCPUtils;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

public class YFSInventoryUpdateImpl implements YFSInventoryUpdate, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn,
             INVRuleDefn {
  private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryUpdateImpl.class);


  /**
   * IBA is triggered only when the IBA rule is on, both the item and the node allow IBA, and the
   * supply type is configured to trigger item based allocation.
   */
  private void triggerIBARunRequiredIfNeeded(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oAdjustSupply){
    if (oInv.bUseIBARule){
      if (isIBAAllowed(oEnv,oInv.oItem,oAdjustSupply.getShipnode_Key())){
        YFS_Inventory_Supply_Type supplyType = INVInventoryConfigHolder.getInstance(oEnv).getSupplyDefinition(oEnv,oAdjustSupply.getSupply_Type());
        if (YFCCommon.equals(supplyType.getTrigger_Item_Based_Allocation(),"Y"))
        {
        	OMPFactory.getInstance().getIBATriggerManager().triggerIBARunRequired(oEnv,oInv.oInventoryItem.getOrganization_Code(),oInv.oInventoryItem.getItem_Id(),oInv.oInventoryItem.getUom(),oInv.oInventoryItem.getProduct_Class(),oAdjustSupply.getShipnode_Key());
        }
      }
    }
  }
  /**
   * A null item counts as allowed, so only the node setting decides in that case. Any value other
   * than "Y", including null, means not allowed.
   */
  private boolean isIBAAllowed(YFSContext oEnv, YFS_Item oItem, String sNodeKey) {
    if ((oItem == null) || (YFCCommon.equals(oItem.getIs_IBA_Allowed(),"Y"))){
      // Either the item is null or allowed
    }else{
      cat.debug("Item is not allowed for IBA. ItemID:" + oItem.getItem_Id() + " UOM:" + oItem.getUom());
      return false;
    }
    YFS_Ship_Node oNode = INVInventoryConfigHolder.getInstance(oEnv).getShipNodeDefinition(oEnv,sNodeKey);
    if (YFCCommon.equals(oNode.getIs_IBA_Allowed(),"Y")){
      //Node Allowed
    }else{
      cat.debug("Node " + sNodeKey + " is not allowed for IBA.");
      return false;
    }
    return true;
  }
  public void resetInventoryCalender(YFSContext oEnv, String sItemId, String sUOM, String sProductClass, String sShipNodeKey, YDate tFirstAvailableDate, double dQuantityAvailable, String sAvailableReference) {
    cat.beginTimer("resetInventoryCalender");
    try{
      if (cat.isVerboseEnabled()) {
        cat.verbose(sItemId + " : " + sProductClass + " : " + sUOM + " : " + sShipNodeKey + " : " + tFirstAvailableDate);
      }
     
    
      YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
      oInv.sItemId = sItemId;
      oInv.sProductClass = sProductClass;
      oInv.sUOM = sUOM;
      oInv.sShipNode = sShipNodeKey;
      // The item organization code starts empty and the organization is taken from the ship node
      // owner; the item lookup is expected to fill oInventoryOrgItemXref, which the later steps
      // read.
      oInv.sItemOrganizationCode = "";
      YFS_Ship_Node oShipNode = INVInventoryConfigHolder.getInstance(oEnv).getShipNodeDefinition(oEnv,sShipNodeKey);
      oInv.sOrganizationCode = oShipNode.getOwner_Key();
    
      oInv.oInventoryItem = YFSAvailabilityManagerImpl.getInstance().getInventoryItem(oEnv, oInv);
      if (oInv.oInventoryItem != null) {
        // INFO supply records at this node with an ETA on or before the first available date are
        // deleted from both the supply table and its additional table before the new INFO record
        // is written, so stale entries in either table do not remain next to it.
        PLTQueryBuilder sSQLStmt = resetInventoryCalenderWhereClause(YFS_Inventory_SupplyDBHome.getInstance().getTableCode(), sShipNodeKey,
            tFirstAvailableDate, oInv);

        PLTQueryBuilder sSQLStmt2 = resetInventoryCalenderWhereClause(YFS_Inventory_Supply_AddnlDBHome.getInstance().getTableCode(), sShipNodeKey,
            tFirstAvailableDate, oInv);
        Statement stmt = null;
        try {
          // Both deletes run on the connection used for the supply entity, so they belong to the
          // same transaction as the supply update that follows.
          stmt = (YSCExecuteSqlUtil.getConnectionForEntity(oEnv, (YFCEntityDBHome) YFS_Inventory_SupplyDBHome.getInstance())).createStatement();
          stmt.executeUpdate(sSQLStmt.getReadableWhereClause(true));
          stmt.executeUpdate(sSQLStmt2.getReadableWhereClause(true));
        } catch (SQLException ex) {
          throw new YFCException(ex);
        } finally {
          YFSDBHome.closeStatement(stmt);
        }
      } else {
        // With no inventory item and internally kept availability the item row is created here;
        // with external availability oInventoryItem stays null and the supply is written without
        // an item key.
        if (!oInv.bExternalAvailability) {
          oInv.oInventoryItem = insertInventoryItem(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode, oInv.oInventoryOrgItemXref.sItemId, oInv.oInventoryOrgItemXref.sUOM,
              oInv.oInventoryOrgItemXref.sProductClass);
        }
      }

      YFS_Inventory_Supply oSupply = YFS_Inventory_Supply.newInstance(oEnv);
      if (oInv.oInventoryItem != null) {
        oSupply.setInventory_Item_Key(oInv.oInventoryItem.getInventory_Item_Key());
      }

      oSupply.setShipnode_Key(sShipNodeKey);
      oSupply.setEta(tFirstAvailableDate);
      // The high date as ship-by date leaves this INFO supply with no upper bound on when it can
      // be consumed.
      oSupply.setShip_By_Date(com.pelmevel.yfc.date.YDate.getHighDate());
      oSupply.setSupply_Type("INFO");
      oSupply.setSupply_Reference(sAvailableReference);
      oInv.oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode, oInv.oInventoryOrgItemXref.sItemId,
          oInv.oInventoryOrgItemXref.sProductClass, oInv.oInventoryOrgItemXref.sUOM);
      readMonitorRulesBasedOnRules(oEnv, oInv);
      // The quantity is recorded with the INFINITE availability type and replaces the INFO records
      // removed above.
      updateSupply(oEnv, oSupply, dQuantityAvailable, "INFINITE", oInv.bLock, oInv,true);
    }finally{
      cat.endTimer("resetInventoryCalender");
    }
  }



  /**
   * Builds a DELETE limited to one inventory item, the INFO supply type, one ship node and ETA on
   * or before the given date. oInv.oInventoryItem must be non-null.
   */
  private PLTQueryBuilder resetInventoryCalenderWhereClause(String sTableCode, String sShipNodeKey, YDate tFirstAvailableDate, YFS_INVENTORY_MAIN_STRUCT oInv) {
    PLTQueryBuilder qBldr = new PLTQueryBuilder(false);

    qBldr.append(" DELETE FROM ").append(sTableCode).appendWHERE();
    qBldr.appendString("INVENTORY_ITEM_KEY", "=", oInv.oInventoryItem.getInventory_Item_Key());
    qBldr.appendAND().appendString("SUPPLY_TYPE", "=", "INFO");
    qBldr.appendAND().appendString("SHIPNODE_KEY", "=", sShipNodeKey);
    qBldr.appendAND().appendYDate("ETA", "<=", tFirstAvailableDate);

    return qBldr;
  }

  @Override
  public YFS_Inventory_Item insertInventoryItem(YFSContext oEnv, String sOrganizationCode, String sItemId, String sUOM, String sProductClass) {
	
    // When availability is maintained externally no inventory item row is created and null is
    // returned, so callers must tolerate a null item.
    if (YFSAvailabilityManagerImpl.getInstance().isAvailabilityExternallyMaintained(oEnv, sOrganizationCode)) {
      return null;
    }
    YFS_Inventory_Item oInventoryItem = YFS_Inventory_Item.newInstance(oEnv);
    oInventoryItem.setOrganization_Code(sOrganizationCode);
    oInventoryItem.setItem_Id(sItemId);
    oInventoryItem.setProduct_Class(sProductClass);
    oInventoryItem.setUom(sUOM);

  
    try {
      oInventoryItem.insert();
    } catch (YFCDBException e) {
      oInventoryItem = INVFactory.getInstance().getAvailabilityManager(oEnv, sOrganizationCode).readInventoryItem(oEnv, sOrganizationCode, sItemId, sUOM, sProductClass);
      if (oInventoryItem != null) {
        oInventoryItem = YFS_Inventory_ItemDBHome.getInstance().selectWithPKForUpdWait(oEnv, oInventoryItem.getInventory_Item_Key());
      }
      if (oInventoryItem == null) {
        throw e;
      }
    }
    return oInventoryItem;
  }

  private YFS_Inventory_Item insertInventoryItem(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
    String sOrganizationCode = oInv.oInventoryOrgItemXref.sOrganizationCode;

    if (YFSAvailabilityManagerImpl.getInstance().isAvailabilityExternallyMaintained(oEnv, sOrganizationCode)) {
      return null;
    }

    String sItemId = oInv.oInventoryOrgItemXref.sItemId;
    String sUOM = oInv.oInventoryOrgItemXref.sUOM;
    String sProductClass = oInv.oInventoryOrgItemXref.sProductClass;
    YFS_Inventory_Item oInventoryItem = YFS_Inventory_Item.newInstance(oEnv);
    oInventoryItem.setOrganization_Code(sOrganizationCode);
    oInventoryItem.setItem_Id(sItemId);
    oInventoryItem.setProduct_Class(sProductClass);
    oInventoryItem.setUom(sUOM);
   
    try {
      oInventoryItem.insert();
    } catch (YFCDBException e) {
      oInventoryItem = INVFactory.getInstance().getAvailabilityManager(oEnv, sOrganizationCode).readInventoryItem(oEnv, sOrganizationCode, sItemId, sUOM, sProductClass);
      if (oInventoryItem != null) {
        oInv.oInventoryItem = oInventoryItem;
        YFSAvailabilityManagerImpl.getInstance().lockInventoryItemForSupplyDemandUpdate(oEnv, oInv, null);
      }
      if (oInventoryItem == null) {
        throw e;
      }
    }
    return oInventoryItem;
  }
  

  public void adjustDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sDemandType, double dChangeQty) {
    oInv.oNewDemand = YFSAvailabilityManagerImpl.getInstance().constructDemandFromInput(oEnv, oInv, sDemandType);
    adjustDemand(oEnv, oInv, oInv.oNewDemand, dChangeQty);
  }

  @Override
  public void adjustDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oAdjustDemand, double dChangeQty) {
    oInv.oInventoryItem = YFSAvailabilityManagerImpl.getInstance().getInventoryItem(oEnv, oInv);

    oInv.oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode, oInv.oInventoryOrgItemXref.sItemId,
        oInv.oInventoryOrgItemXref.sProductClass, oInv.oInventoryOrgItemXref.sUOM);

    // A missing item is created, which already locks it when the insert collides; an existing item
    // is locked here unless the demand update is for IBA or availability is external.
    if ((oInv.oInventoryItem == null) && (!oInv.bExternalAvailability)) {
      oInv.oInventoryItem = insertInventoryItem(oEnv, oInv);
    } else if (!oInv.bUpdateDemandForIBA && !oInv.bExternalAvailability) {
      YFSAvailabilityManagerImpl.getInstance().lockInventoryItemForSupplyDemandUpdate(oEnv, oInv, null);
    }
    // With external availability there is no item key to stamp and monitor rules are not read.
    if (!oInv.bExternalAvailability) {
      oAdjustDemand.setInventory_Item_Key(oInv.oInventoryItem.getInventory_Item_Key());
      readMonitorRulesBasedOnRules(oEnv, oInv);
    }
    if (!YFCUtils.isVoid(oInv.sTagNumber)) {
      // An empty string is passed as the item key when there is no inventory item, as happens with
      // external availability.
      YFS_Inventory_Tag oTempTag = getTagRecordFromTagNo(oEnv, oInv.sTagNumber, oInv.oInventoryItem != null ? oInv.oInventoryItem.getInventory_Item_Key() : "");
      if (oTempTag != null) {
        oInv.oTag = oTempTag;
        oInv.sInventoryTagKey = oInv.oTag.getInventory_Tag_Key();
      } else {
        // An unknown tag number is inserted as a new tag on the current item, except under
        // external availability, where the demand keeps whatever tag key oInv already held.
        if (!oInv.bExternalAvailability) {
          oInv.oTag.setInventory_Item_Key(oInv.oInventoryItem.getInventory_Item_Key());
          oInv.oTag.insert();
          oInv.sInventoryTagKey = oInv.oTag.getInventory_Tag_Key();
        }
      }
    }
    oAdjustDemand.setInventory_Tag_Key(oInv.sInventoryTagKey);
    oAdjustDemand.setTag(oInv.oTag);
    // The change event is raised before the demand row is updated, so the published data reflects
    // the state before the change.
    raiseDemandChangeEventIfRequired(oEnv, oInv, oAdjustDemand, dChangeQty);
    updateDemand(oEnv, oInv, oAdjustDemand, dChangeQty);
  }

  protected void raiseDemandChangeEventIfRequired(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand, double dChangeQty){
    YFSEventManager oEventManager = new YFSEventManager();
    // Event data is built only when a listener is configured for INVENTORY_CHANGE / DEMAND_CHANGE,
    // which skips the cost otherwise.
    if (oEventManager.isRaiseEventReqd(oEnv,"INVENTORY_CHANGE","DEMAND_CHANGE")){
      INVInventoryEventDataManager oInvEventDataMrg = INVFactory.getInstance().getINVEventDataManager();
      Map mapKeyData= oInvEventDataMrg.getDemandChangeKeyData(oEnv,oInv,oDemand,dChangeQty);
      YFCElement ePublishData = oInvEventDataMrg.getDemandChangePublishedData(oEnv, oInv,oDemand,dChangeQty,"INVENTORY_CHANGE","DEMAND_CHANGE");
      oEventManager.raiseEvent(oEnv,mapKeyData,YCPUtils.getNewDocumentFor(ePublishData),"INVENTORY_CHANGE","DEMAND_CHANGE",oDemand.getShipnode_Key());
    }
  }
  
}
