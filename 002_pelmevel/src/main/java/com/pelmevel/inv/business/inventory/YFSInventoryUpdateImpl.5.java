package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.business.cache.YSCRuleCacheManager;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSEntityDBHome;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class YFSInventoryUpdateImpl implements YFSInventoryUpdate,YFSDatabaseTypes,YFSConsts,YFSAPILiterals,YFSErrors,YFSTransactionEvents,YFSRulesDefn,INVRuleDefn
{
    
    private static YFCLogCategory cat		= YFCLogCategory.instance(YFSInventoryUpdateImpl.class);
    
    /**
     * 
     * This method is used to get and set item details and also tags associated with the supplies. 
     * @param oEnv
     * @param stUpd
     */
    public void setItemAndTagConsiderations(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd)
    {
        cat.beginTimer("setItemAndTagConsiderations");

  
             YFS_INVENTORY_MAIN_STRUCT oInv =  stUpd.oInv;
           //get the inventory item for the inventory struct
           oInv.oInventoryItem = YFSAvailabilityManagerImpl.getInstance().getInventoryItem(oEnv, oInv);		
            // An empty key rather than null lets later isVoid checks treat a missing inventory
            // item uniformly.
            if ( oInv.oInventoryItem != null)
            {
                oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();
            }
            else
            {
                oInv.sInventoryItemKey = "";
                  
            }
             
            //Fetch the item details based on the item id and org code
            
                oInv.oItem = YCMFactory
                        .getInstance()
                        .getItemFactory()
                        .getItemDetails(oEnv,
                                          oInv.oInventoryOrgItemXref.sOrganizationCode,
                                          oInv.oInventoryOrgItemXref.sItemId,
                                          oInv.oInventoryOrgItemXref.sProductClass,
                                          oInv.oInventoryOrgItemXref.sUOM);
                
           // If rule is enabled then we validate if the item exists in the item table
                
						if ( stUpd.bCheckValidateItemRule)                 
            		validateItem(oEnv,oInv);

                
   
            // Locks the inventory item before any supply or demand defaults are read, so later
            // steps in this call see the locked record; it runs even when the item lookup returned
            // nothing.
            INVFactory.getInstance().getAvailabilityManager(oEnv,oInv.sOrganizationCode).lockInventoryItemForSupplyDemandUpdate(oEnv,oInv, stUpd);  
              
            
             /*
              * Monitor rules are read only when availability is not external
              */
            
              if ( !oInv.bExternalAvailability )
                  readMonitorRulesBasedOnRules(oEnv,oInv);				
            
          
            
            stUpd.oShipNode =  YFSAvailabilityManagerImpl.getInstance().getShipNode(oEnv,stUpd.oInv,stUpd.sShipNode);  
            // Ship node resolution must succeed before tag control is evaluated, since tag capture
            // rules depend on the node.
            if ( stUpd.oShipNode == null)
                   throw new YFCException("YFS10048","");  
            
            
            if( oInv.oItem != null )
            {
                // When tag capture is not required at this node the flag is forced to N, disabling
                // tag resolution and tag validation below.
                if(oInv.oItem.isTagCaptureRequired(7, stUpd.oShipNode,null))
                {
                    stUpd.sTagControlFlag = oInv.oItem.getTag_Control_Flag();
                }
                else
                    stUpd.sTagControlFlag = "N";
            
                
                if ("Y".equalsIgnoreCase(oInv.oItem.getTime_Sensitive()))
                    stUpd.bExpirationControl = true;
                else
                    stUpd.bExpirationControl = false;
            }
           
            
            
            // A supply without a supply type is skipped entirely: no defaults, no validation.
            if (stUpd.oPassedFromSupply != null && !YFCUtils.isVoid(stUpd.oPassedFromSupply.getSupply_Type()))
            {
               // The tag must carry the inventory item key before getAndUpdateTagDetails resolves
               // it inside setDefaultsForSupplyRecord; a void key is passed through when no
               // inventory item was found.
               if(stUpd.oPassedFromTagInfo!=null) {
                     stUpd.oPassedFromTagInfo.setInventory_Item_Key(oInv.sInventoryItemKey);
               }
                // Defaults and validation run before the from/to specific ship-by rules, because
                // those rules read the ETA that setDefaultsForSupplyRecord may overwrite.
                setDefaultsForSupplyRecord(oEnv, stUpd,stUpd.oPassedFromSupply, stUpd.oPassedFromTagInfo, oInv.oItem);
                setFromSupplyDefaults(oEnv, stUpd);
            }
            if (stUpd.oPassedToSupply != null && !YFCUtils.isVoid(stUpd.oPassedToSupply.getSupply_Type()))
            {
                if(stUpd.oPassedToTagInfo!=null) {
                    stUpd.oPassedToTagInfo.setInventory_Item_Key(oInv.sInventoryItemKey);
                }
                setDefaultsForSupplyRecord(oEnv, stUpd,stUpd.oPassedToSupply, stUpd.oPassedToTagInfo, oInv.oItem);
                setToSupplyDefaults(oEnv, stUpd);
            }
             
            
            // use IBA rules if they are enabled for the organization
            readUseIBARules (oEnv,oInv);
		
		
        cat.endTimer("setItemAndTagConsiderations");
    }
    private void readUseIBARules (YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv)
    {
        // IBA rules are never applied with external availability, and the flag is only ever set
        // true here, never reset.
        if (INVInventoryConfigHolder.getInstance(oEnv).isIBARuleEnabled(oEnv,oInv.sOrganizationCode) &&
                !oInv.bExternalAvailability)
        {
            oInv.bUseIBARule = true;
        }
    }
    public void validateItem(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv)
    {
                
                if ( oInv.oItem == null )
                {
                    YFCException ex = new YFCException("INV10007");
                    ex.setAttribute("ItemID", oInv.oInventoryOrgItemXref.sItemId);
                    ex.setAttribute("OrganizationCode", oInv.oInventoryOrgItemXref.sOrganizationCode);
                    ex.setAttribute("UnitOfMeasure", oInv.oInventoryOrgItemXref.sUOM);
                    throw ex;
                }
               
                //Kit and bundle items cannot exist in inventory
                if ( YFCCommon.equals(oInv.oItem.getKit_Code(),"LK") )
                {
    								YFCException ex = new YFCException("INV75_001");
    								ex.setAttribute("ItemID", oInv.oItem.getItem_Id());
    								ex.setAttribute("OrganizationCode", oInv.oItem.getOrganization_Code());
    								ex.setAttribute("UnitOfMeasure", oInv.oItem.getUom());
    								ex.setAttribute("KitCode",oInv.oItem.getKit_Code());
    								throw ex;
                }
                if ( YFCCommon.equals(oInv.oItem.getKit_Code(),"BUNDLE") ){
    								YFCException ex = new YFCException("INV79_001");
    								ex.setAttribute("ItemID", oInv.oItem.getItem_Id());
    								ex.setAttribute("OrganizationCode", oInv.oItem.getOrganization_Code());
    								ex.setAttribute("UnitOfMeasure", oInv.oItem.getUom());
    								ex.setAttribute("KitCode", oInv.oItem.getKit_Code());
    								throw ex;
                }
                
    }
    
    public boolean  validateItem(YFSContext oEnv,String sInventoryOrganization)
    {   //true only if VALIDATE_ITEM_DURING_ADJUST_INVENTORY = Y
        YFCDataBuf  ruleBuf = new YFCDataBuf();
        ruleBuf.append("EnterpriseCode", sInventoryOrganization);
        String sValidateItem = YSCRuleCacheManager.getInstance().getRuleValue(oEnv, ruleBuf, "INVENTORY", "VALIDATE_ITEM_DURING_ADJUST_INVENTORY"); 
        // Any value other than exactly Y, including null when the rule is unset, yields false.
        if (YFCCommon.equals(sValidateItem,"Y"))
            return true;
        else 
            return false;
    }
     /**
     * 
     * This method is used to set the fromSupply defaults , if not set
     * @param oEnv
     * @param stUpd
     */
     private void setFromSupplyDefaults(YFSContext oEnv,YFS_INVENTORY_UPDATE_STRUCT stUpd)
    {
        // For time-sensitive items a from-supply without a ship-by date is accepted only when the
        // FEFO_ALLOWED rule is Y or the supply type is not on-hand; an on-hand supply with no
        // ship-by date and FEFO off fails with YFSI10008.
        if(stUpd.bExpirationControl){
            if (stUpd.oPassedFromSupply.getShip_By_Date() == null) {
                stUpd.bFEFOUpdateAllowed =FEFOUpdatesAllowed(oEnv,stUpd);
                if (!stUpd.bFEFOUpdateAllowed) {
                    YFS_Inventory_Supply_Type supplyType = INVInventoryConfigHolder
                            .getInstance(oEnv).getSupplyDefinition(oEnv,
                                    stUpd.oPassedFromSupply
                                            .getSupply_Type());
                    // getSupplyDefinition is assumed to return a definition for every supply type
                    // that reaches here; a null would fail on getOnhand_Supply.
                    if ("Y".equalsIgnoreCase(supplyType
                            .getOnhand_Supply())) {
                        throw new YFCException("YFSI10008",
                                "");
                    }
                }
            }
        }else{
            stUpd.oPassedFromSupply.setShip_By_Date(YDate.getHighDate());
        }
         
    }
  
    /**
     * 
     * This method is used to set the toSupply defaults , if not set
     * @param oEnv
     * @param stUpd
     */
     private static void setToSupplyDefaults(YFSContext oEnv,YFS_INVENTORY_UPDATE_STRUCT stUpd)
    {
        
       // Without expiration control every to-supply gets the fixed far-future ship-by date
       // 2500-01-01, so ship-by dates never order such supplies; the from-supply gets
       // YDate.getHighDate() instead.
       if (!stUpd.bExpirationControl)
            stUpd.oPassedToSupply.setShip_By_Date(
                    (YFCDate) YFCUtils.StringToTimestamp(YFCUtils.APP_FORMAT, "25000101000000"));
        else
        {
            if (stUpd.oPassedToSupply.getShip_By_Date() == null) {
                // A missing ship-by date is derived from the supply ETA plus the item's default
                // expiration days; an existing date is kept as passed.
                stUpd.oPassedToSupply.setShip_By_Date(getInstance().getShelfLifeDate(oEnv, stUpd,stUpd.oPassedToSupply.getEta()));
            }
        }
    }
     /**
     * Sets the defaults of a supply record and validates it.
     * @param oEnv
     * @param stUpd
     * @param oSupply
     * @param oTag
     * @param oItem 
     */
    public void  setDefaultsForSupplyRecord(YFSContext oEnv,YFS_INVENTORY_UPDATE_STRUCT stUpd, 
    		                                YFS_Inventory_Supply oSupply, YFS_Inventory_Tag oTag,YFS_Item oItem )
    {
         
          // Taken from the looked-up inventory item; if that is null the supply keeps whatever key
          // it carried, and the check below rejects a void key.
          if(stUpd.oInv.oInventoryItem!=null)
              oSupply.setInventory_Item_Key(stUpd.oInv.oInventoryItem.getInventory_Item_Key());
            
          oSupply.setShipnode_Key(stUpd.sShipNode);
          /*
           * If the supply record has tag details then we fetch the tag for the given number
           */
          
          cat.debug("stUpd.sTagControlFlag: " + stUpd.sTagControlFlag);
          cat.debug("oTag: " + oTag);
          // Tags are resolved only for tag control flags Y and S and only when tag details were
          // passed; with any other flag the supply keeps whatever tag fields it already had.
          if( ( YFCCommon.equals(stUpd.sTagControlFlag,"Y") || YFCCommon.equals(stUpd.sTagControlFlag,"S") ) && oTag != null) {
                oSupply.setTag(getAndUpdateTagDetails(oEnv, oTag,oItem, stUpd.oInv.bLock));
            
                if (oSupply.getTag() != null)
                {
                    oSupply.setInventory_Tag_Key(oSupply.getTag().getInventory_Tag_Key());
                    oSupply.setTag_Number(oSupply.getTag().getTag_Number());
                }
                cat.debug("oSupply.getTag(): " + oSupply.getTag());
                
                if(oSupply.getTag() != null) {
                    cat.debug("oSupply.getTag().getTag_Number(): " + oSupply.getTag().getTag_Number());
                }
          }  
          
          cat.debug("stUpd.sTagControlFlag: " + stUpd.sTagControlFlag);
          cat.debug("stUpd.bValidateTagInfo: " + stUpd.bValidateTagInfo);
          
          // Only flag Y with tag validation on demands a tag number; flag S may leave the tag
          // unresolved.
          if ( YFCCommon.equals(stUpd.sTagControlFlag,"Y") &&  stUpd.bValidateTagInfo && ( oSupply.getTag() == null || YFCUtils.isVoid(oSupply.getTag().getTag_Number()) ) )        
                throw new YFCException("YFSI10004");           
         
        // Set the Default ETA date for onhand supply types
          YFS_Inventory_Supply_Type oSupplyType =INVInventoryConfigHolder.getInstance(oEnv).getSupplyDefinition(oEnv, oSupply.getSupply_Type());
          // On-hand supplies always get the alternate low date as ETA, overwriting any ETA passed
          // in, so they sort before all future supplies.
          if("Y".equalsIgnoreCase(oSupplyType.getOnhand_Supply()))
                oSupply.setEta(YDate.getAlternateLowDate());
          
          // If the supply type retains reference, default the missing reference details
          if("Y".equalsIgnoreCase(oSupplyType.getRetain_Reference()))
            {
                if ( YFCUtils.isVoid(oSupply.getSupply_Reference_Type()) )
                    oSupply.setSupply_Reference_Type(stUpd.sSupplyReferenceType);
                if ( YFCUtils.isVoid(oSupply.getSupply_Reference()) )
                    oSupply.setSupply_Reference(stUpd.sSupplyReference);
                if ( YFCUtils.isVoid(oSupply.getSupply_Line_Reference()) )
                    oSupply.setSupply_Line_Reference(stUpd.sSupplyLineReference);
            }
          else
          {
              //For those supply types which do not retain reference, clear the reference details
              oSupply.setSupply_Reference_Type("");
              // Supply types that do not retain references have all three reference fields
              // blanked, even when the caller supplied them.
              oSupply.setSupply_Reference("");
              oSupply.setSupply_Line_Reference("");
          }
            
            // Ship node and ETA are checked after defaulting, so a supply type that is not on-hand
            // must arrive with its own ETA.
            if( YFCUtils.isVoid( oSupply.getShipnode_Key() )  )
                throw new YFCException("YFS10151","");
                
            if (oSupply.getEta()==null) {
                throw new YFCException("YFS10407", "");
            }
            // With external availability there may be no inventory item record, so the item key
            // check is skipped.
            if ( !stUpd.oInv.bExternalAvailability )
            {   // inv item is mandatory as the supply can happen only for an inv item record
               if (YFCUtils.isVoid(oSupply.getInventory_Item_Key())) {
                    YFCException ex = new YFCException("YFS10001");
                    ex.setAttribute("Inventory_Item_Key", oSupply.getInventory_Item_Key());
                    throw ex;
               }
            }
    }
    
    
     /**
     * 
     * This method is used to find out the shelf life date of a tag
     * @param oEnv
     * @param stUpd
     * @param tDate
     * @return
     */
    public YDate getShelfLifeDate(YFSContext oEnv,YFS_INVENTORY_UPDATE_STRUCT stUpd, YDate tDate)
    {
        // Without an item there is no expiration period, so the shelf-life date is the high date.
        if (stUpd.oInv.oItem == null)
            return  YDate.getHighDate();
        
        YDate tShelfLife;
        // A low-date ETA means the supply has no real arrival date, so shelf life counts from the
        // database date instead. Example: DB date 1 March with 30 default expiration days gives 31
        // March.
        if ( tDate.equals(YDate.getLowDate()))
            tShelfLife  =YDate.newDate(oEnv.getDBDate().getTime());
        else
            tShelfLife = YDate.newDate(tDate,0);

        // The expiration days are narrowed to int before being added as days.
        return YDate.newDate(tShelfLife,(int)stUpd.oInv.oItem.getDefault_Expiration_Days());
        
    }
    
    public boolean FEFOUpdatesAllowed(YFSContext oEnv,YFS_INVENTORY_UPDATE_STRUCT stUpd) {
        String sValue = null;
        YFCDataBuf  Inbuf = new YFCDataBuf();
        Inbuf.append("EnterpriseCode", stUpd.oInv.oOrganization.getInventory_Organization_Code());
        try {
            sValue = YFSRuleManager.getSystemRules(oEnv, Inbuf, "INVENTORY", "FEFO_ALLOWED");
        } catch (YFCException e) {
            // Any rule lookup failure is treated as N, so FEFO updates are then refused instead of
            // the error propagating.
            sValue = "N";
        }
        return "Y".equalsIgnoreCase(sValue);
    }
      /**
     * 
     * This method is used to find the existing supply record in the system
     * @param oEnv
     * @param oSupply
     * @return
     */
    public YFS_Inventory_Supply checkExistingSupply(YFSContext oEnv,YFS_Inventory_Supply oSupply)
    {
      
         INVMassAdjustInventoryDriver massInvDriver=  INVMassAdjustInventoryDriver.getInstance(oEnv);
         PLTQueryBuilder sWhere = getWhereClauseForSupply(oEnv,oSupply, false);
         // Both branches receive the same where clause built without aggregation; the direct read
         // copies quantity into total quantity so callers can read total quantity either way.
         if ( !massInvDriver.isEnabled() )
          {
              YFS_Inventory_Supply oNewSupply = YFS_Inventory_SupplyDBHome.getInstance().selectWithWhere(oEnv,sWhere);
              if ( !YFCCommon.isVoid(oNewSupply)) {
                  /*
                   * For compatability with massInvDriver setting TotalQty on supply object
                   */
                  oNewSupply.setTotalQty(oNewSupply.getQuantity());                  
              }
              return oNewSupply;
          }
          else {
              return massInvDriver.checkExistingInventorySupply(oEnv, oSupply, sWhere);
          }
       }
    
    /**
     * This method is used to get the list of supplies that satisfies the 
     * criteria which is passed  from property bag and group by those 
     * @param oEnv
     * @param oSupply
     * @return
     */
    public List selectSupplyForCriteria (
        YFSContext          oEnv,
        YFS_Inventory_Supply oSupply) {

        List tempList = new ArrayList();
        PLTQueryBuilder sWhere = getWhereClauseForSupply(oEnv, oSupply, true);
        PLTQueryBuilder sSupplyWhereClause	= sWhere;
        //group by all of them which are group by
        PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(sWhere)
                .appendGroupBy("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
        	
        String sOrderByClause = "SHIP_BY_DATE";
        tempList = YFSAvailabilityManagerImpl.getInstance().readSupplyListUnionSummarizedSupplyAddnl(oEnv, null, sSupplyWhereClause, sSupplyAddnlWhereClause, sOrderByClause,null);
        return tempList;
    }
    /**
     * This method is used to get the list of addnl supplies that satisfies the 
     * criteria which are passed in property bag.
     * This method does only select * from addnl. It does not do any union
     * with supply if a record does not exists in addnl for the select on feed.
     *  
     * if the bSumAndGroupBy is set to true then we will sum and group by those 
     * columns which are set on PLTQueryBuilder. 
     * @param oEnv
     * @param oSupply
     * @param bSumAndGroupBy
     * @return
     */
    public List getAddnlSupplyForCriteria (YFSContext oEnv,YFS_Inventory_Supply oSupply, boolean bSumAndGroupBy)
    {
         List tempList = new ArrayList();
         // A null supply yields an empty list rather than an error.
         if ( oSupply != null )
         {
            
            PLTQueryBuilder sWhere = getWhereClauseForSupply(oEnv, oSupply, true);
            if ( bSumAndGroupBy )
            {	//If sum and groupby clause are passed then return the summed quantities per group
            	// This group-by text carries its own GROUP BY keyword, unlike the one in
            	// selectSupplyForCriteria, and the SELECT list below must name the same columns so
            	// each row is one summed group.
            	sWhere.appendGroupBy("GROUP BY INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
            	PLTQueryBuilder selectBldr = new PLTQueryBuilder(false);
            	// The summed column is aliased QUANTITY so getObjectFromRS can map each grouped
            	// row into a supply object like a normal row.
            	selectBldr.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER +" SUM(QUANTITY) QUANTITY, "+"INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
            	selectBldr.append(" FROM " + "YFS_INVENTORY_SUPPLY_ADDNL");
            	selectBldr.appendQueryBuilder(sWhere);
            	return getSupplyAddnlList(oEnv, selectBldr);
            }
            else
            {
              	// Integer.MAX_VALUE means no row limit on the unsummed read.
              	tempList = YFS_Inventory_Supply_AddnlDBHome.getInstance().listWithWhere(oEnv, sWhere,Integer.MAX_VALUE);
            }
         }
      return tempList;
    }
    
    private List getSupplyAddnlList (YFSContext oEnv, PLTQueryBuilder selectBldr)
    {
        cat.beginTimer("getSupplyAddnlList");
        List colRetList = new ArrayList();
        Statement stmt = null;
        try {
            stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,YFS_Inventory_Supply_AddnlDBHome.getInstance()
                    ).createStatement();

            cat.sqldebug("Executing SQL: " + selectBldr.getReadableWhereClause());
            // The query runs as the readable statement text with values inlined, not through a
            // prepared statement.
            ResultSet rs = stmt.executeQuery(selectBldr
                    .getReadableWhereClause(true));
            
            while (rs.next()) {
                YFS_Inventory_Supply oNewSuppply = YFS_Inventory_Supply
                        .newInstance(oEnv);
                // Rows from the additional table are mapped with the supply DB home, so both
                // tables must share the selected column names.
                YFS_Inventory_SupplyDBHome.getInstance().getObjectFromRS(
                        oEnv, rs, oNewSuppply);
                colRetList.add(oNewSuppply);
                
           }
            rs.close();
        } catch (Exception ex) {
            // Any failure, including SQL errors, is wrapped in YFCException; the statement is
            // closed and the timer ended in every case.
            throw new YFCException(ex);
        } finally {
            cat.endTimer("getSupplyAddnlList");
            YFSDBHome.closeStatement(stmt);
        }
        return colRetList;
    }
  
}
