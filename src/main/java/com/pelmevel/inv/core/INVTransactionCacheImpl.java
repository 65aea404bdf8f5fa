/*
 * Keeps database records and derived lookups for one inventory transaction, so repeated lookups
 * return the same in-memory object instead of re-reading rows. Keyed records such as items,
 * serials, tags, shipments, node costs, reservations, sourcing structs, node-control lists and
 * singletons go through the inherited getObjectFromCache/addObjectToCache table-and-key store.
 * Many are stored under both a business key and the primary key, so either lookup finds the same
 * instance. Resource pools, service resources and consumption details live in private lists that
 * are scanned linearly. Consumption details collect capacity adjustments during the transaction,
 * and persistCachedResPoolConsmptnDtls writes them to the database in one sorted pass, which must
 * run before clear. A negative-lookup list remembers consumption-detail searches that found
 * nothing, so the database is not asked again.
 */
package com.pelmevel.inv.core;

import com.pelmevel.inv.business.YFSItemShipNodeManager;
import com.pelmevel.inv.business.inventory.INVConsumptionDetailsComparator;
import com.pelmevel.inv.business.inventory.activity.INVNetActivityChangeMap;
import com.pelmevel.inv.business.inventory.db.endpoint.nodecontrol.NodeControlEndpoints;
import com.pelmevel.inv.business.resourcepool.INVManageCapacityReservation;
import com.pelmevel.inv.business.resourcepool.INVResourceUtils;
import com.pelmevel.shared.dbclasses.YFS_Global_Serial_NumDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Item_Node_CostDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Pending_AdjDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ReservationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ShipmentDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Capcty_ConsmptnDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Consmptn_DtlsDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_ResourceDBHome;
import com.pelmevel.shared.dbi.YFS_Global_Serial_Num;
import com.pelmevel.shared.dbi.YFS_Inventory_Activity;
import com.pelmevel.shared.dbi.YFS_Inventory_Audit;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Item_Node_Cost;
import com.pelmevel.shared.dbi.YFS_Inventory_Pending_Adj;
import com.pelmevel.shared.dbi.YFS_Inventory_Receipt;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Inventory_Shipment;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Addnl;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Consmptn;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Consmptn_Dtls;
import com.pelmevel.shared.dbi.YFS_Service_Resource;
import com.pelmevel.shared.dbi.YFS_Service_Slot;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.INVTransactionSingleton;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.common.YCPConfigurationManager;
import com.pelmevel.ycp.common.YCPOrgConfiguration;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfc.util.YFCTimeZone;
import com.pelmevel.yfc.util.YFCTransactionCacheImpl;
import com.pelmevel.yfs.core.YFSEventManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Adds inventory-specific lists and maps on top of the generic table/key store of the superclass.
 * Every field below starts as null and is created on first use. No member is synchronized, so an
 * instance must not be shared between threads without outside locking.
 */
public class INVTransactionCacheImpl extends YFCTransactionCacheImpl implements INVTransactionCache
{

    /**
     * Membership set of "org:item:uom:productClass" keys. The stored value is always "Y", and only
     * containsKey is ever consulted.
     */
    private HashMap mapUnlockItem = null;
    /**
     * Resource pools loaded by primary key. getResourcePool scans this list by key before it goes
     * to the database, so lookup cost grows with the number of pools touched in the transaction.
     */
    private List colResourcePoolList = null;
    /**
     * Service resources loaded either by primary key or by pool key plus resource ID. Both
     * getServiceResource overloads share this list, so a resource loaded by one overload also
     * satisfies the other.
     */
    private List colServiceResourceList = null;
    /**
     * Consumption details read from the database or newly created. They carry pending capacity
     * adjustments until persistCachedResPoolConsmptnDtls writes them. Every entry is expected to
     * hold a capacity-consumption object, because the search and persist code dereference it
     * without a null check.
     */
    private List colConsumptionDetailList = null;

    /**
     * Net demand/supply activity changes, built with the context of the first
     * updateActivityQuantity call. clear() sets this back to null, so the next call builds a fresh
     * map with its own context.
     */
    private INVNetActivityChangeMap mapNetActivityChange = null;

    //Store Key information for records with no corrosponding rows in the db.
    private List colNotFoundConsumptionDetailList = null;

    /**
     * Used for debug and verbose logging and for timing the sourcing-struct lookup and the persist
     * pass.
     */
    private YFCLogCategory cat = YFCLogCategory.instance(INVTransactionCacheImpl.class);

    /*
     * Name used to create the collection/table type in the cache used to store transaction singletons
     */
    private static final String INV_TRANSACTION_SINGLETON = "INV_TRANSACTION_SINGLETON";

    /**
     * Does nothing, because every collection is created lazily on first use.
     */
    public INVTransactionCacheImpl()
    {
        
    }
    
    /*
     * [Framework Method]
     *
     * Clears all cache. This should be called only after changes have persisted while closing the transaction.
     * If clear is called before persist, the data is lost.
     */
    
    public void clear()
    {
        // The superclass clears its table/key entries first. Then the private collections are
        // emptied rather than nulled, so the lazy-creation checks later find empty lists and reuse
        // them. Any consumption-detail adjustments not yet persisted are lost here.
        super.clear();
        
        if( mapUnlockItem != null )    mapUnlockItem.clear();
        if( colResourcePoolList != null )    colResourcePoolList.clear();
        if( colServiceResourceList != null )    colServiceResourceList.clear();
        if( colConsumptionDetailList != null )    colConsumptionDetailList.clear();
        if( colNotFoundConsumptionDetailList != null )    colNotFoundConsumptionDetailList.clear();
        // The activity map is dropped entirely rather than emptied, because its constructor binds
        // a context and the next transaction has to supply its own.
        if( mapNetActivityChange != null ) {
            mapNetActivityChange = null;
        }
    }
    
    /**
     * Answers whether setItemInUnlockItemCache has recorded this item during the transaction. The
     * key trims each part and joins the parts with ':', so (" ORG1", "ITEM1 ", "EA", "GOOD")
     * becomes "ORG1:ITEM1:EA:GOOD". A null argument throws NullPointerException at trim().
     */
    public boolean isItemInUnlockItemCache(String sInventoryOrg, String sItemId, String sUOM,
                                    String sProductClass)
    {
        if (mapUnlockItem == null)
        {
            // The map is created even on a pure lookup. An empty map simply answers false.
            mapUnlockItem = new HashMap();
        }
        String sKey = sInventoryOrg.trim() + ":" + sItemId.trim()
            + ":" + sUOM.trim() + ":" + sProductClass.trim();
        return mapUnlockItem.containsKey(sKey);
    }

    /**
     * Records the item under the same trimmed, colon-joined key that isItemInUnlockItemCache
     * checks, so the two methods have to keep the same key format. Null arguments throw at trim().
     */
    public void setItemInUnlockItemCache(String sInventoryOrg, String sItemId, String sUOM,
            String sProductClass)
    {
        if (mapUnlockItem == null)
        {
            mapUnlockItem = new HashMap();
        }

        String sKey = sInventoryOrg.trim() + ":" + sItemId.trim()
            + ":" + sUOM.trim() + ":" + sProductClass.trim();
        // A repeated key leaves the existing entry alone. The value is always "Y", so a second put
        // would change nothing anyway.
        if (mapUnlockItem.containsKey(sKey) == false)
        {
            mapUnlockItem.put(sKey, "Y");
        }

    }

    /* (non-Javadoc)
     * @see com.pelmevel.shared.inv.INVTransactionCache#getSourcingStructForOrganization(com.pelmevel.shared.ycp.YFSContext, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public YFSSourcingStruct getSourcingStructForOrganization(YFSContext oEnv,
            String sOrganization, String sDistributionRuleId, String sItemId,
            String sUOM, String sProductClass, String sItemOrganization)
    {
        // The struct is cached in table "SourcingStruct" under a key built from all six lookup
        // values, so the manager call runs only once per distinct combination in the transaction.
        // The timer is ended only on normal return.
        cat.beginTimer("getSourcingStructForOrganization");
        YFS_Organization oOrganization = null;
        //If the distribution rule is not passed in or if it is void, then go and fetch the
        //default distribution rule on the organization
        if(YFCCommon.isVoid(sDistributionRuleId))
        {
            // A void rule is replaced by the organization's default rule before the key is built.
            // A call without a rule and a call that passes that same default rule therefore share
            // one cache entry.
            oOrganization = YCPFactory.getInstance().getOrganization(oEnv, sOrganization);
            sDistributionRuleId = oOrganization.getDefault_Distribution_Rule_Id();
        }
        // The parts are appended with no separator, and null parts are skipped. For example, org
        // "ORG1", rule "R1", item "I1", uom "EA", class "GOOD" and a null item org give
        // "ORG1R1I1EAGOOD".
        String sKey = "";
        if (sOrganization != null)
            sKey = sKey + sOrganization.trim();
        if (sDistributionRuleId != null)
            sKey = sKey + sDistributionRuleId.trim();
        if (sItemId != null)
            sKey = sKey + sItemId.trim();
        if (sUOM != null)
            sKey = sKey + sUOM.trim();
        if (sProductClass != null)
            sKey = sKey + sProductClass.trim();
        if (sItemOrganization != null)
            sKey = sKey + sItemOrganization.trim();

        Object dbObj = this.getObjectFromCache("SourcingStruct", sKey);
        YFSSourcingStruct oSourcingStruct = null;
        if (dbObj != null)
        {
            oSourcingStruct = (YFSSourcingStruct) dbObj;
        }
        // On a miss the struct is computed by YFSItemShipNodeManager and stored. A null result
        // reads back as null on the next call, so it is computed again instead of being
        // remembered.
        if (oSourcingStruct == null)
        {
            oSourcingStruct = YFSItemShipNodeManager.getSourcingStructForOrganization(
                oEnv, sOrganization, sDistributionRuleId, sItemId,
                sUOM, sProductClass, sItemOrganization);
            this.addObjectToCache("SourcingStruct", sKey, oSourcingStruct);
        }
        cat.endTimer("getSourcingStructForOrganization");
        return oSourcingStruct;
    }
    
    /**
     * Uses the same "SourcingStruct" table and the same key format as
     * getSourcingStructForOrganization, so whichever method runs first for a given combination
     * fills the entry that the other one then returns. The value is computed here by
     * getSourcingStructForDistributionRule, and no timer is recorded.
     */
    public YFSSourcingStruct getSourcingStructForDistributionRuleForMonitoring(YFSContext oEnv,
            String sOrganization, String sDistributionRuleId, String sItemId,
            String sUOM, String sProductClass, String sItemOrganization)
    {
    	YFS_Organization oOrganization = null;
        //If the distribution rule is not passed in or if it is void, then go and fetch the
        //default distribution rule on the organization
        if(YFCCommon.isVoid(sDistributionRuleId))
        {
            oOrganization = YCPFactory.getInstance().getOrganization(oEnv, sOrganization);
            sDistributionRuleId = oOrganization.getDefault_Distribution_Rule_Id();
            
            // If no default rule on this organization, search the rule from its hierarchical tree.
            if (YFCCommon.isVoid(sDistributionRuleId)) {
	            // The organization has no default rule, so its hierarchy is searched through the
	            // configuration manager for the "YFS_DISTRIBUTION_RULE" entity. The first
	            // organization returned supplies the rule. If the list is null or empty, the rule
	            // stays void and the key is built without it.
	            YCPOrgConfiguration orgConfig = YCPConfigurationManager.getInstance().getOrganizationListWithEntity(oEnv, oOrganization.getOrganization_Code(), "", "", "", "YFS_DISTRIBUTION_RULE", "", "");
	    		if (orgConfig != null && orgConfig.getOrgList() != null && orgConfig.getOrgList().size() > 0) {
	    			YFS_Organization configOrg = (YFS_Organization) orgConfig.getOrgList().get(0);
	    			sDistributionRuleId = configOrg.getDefault_Distribution_Rule_Id();
	    		}
            }
        }
        // The key is built exactly as in getSourcingStructForOrganization: trimmed parts with no
        // separator and null parts skipped.
        String sKey = "";
        if (sOrganization != null)
            sKey = sKey + sOrganization.trim();
        if (sDistributionRuleId != null)
            sKey = sKey + sDistributionRuleId.trim();
        if (sItemId != null)
            sKey = sKey + sItemId.trim();
        if (sUOM != null)
            sKey = sKey + sUOM.trim();
        if (sProductClass != null)
            sKey = sKey + sProductClass.trim();
        if (sItemOrganization != null)
            sKey = sKey + sItemOrganization.trim();

        Object dbObj = this.getObjectFromCache("SourcingStruct", sKey);
        YFSSourcingStruct oSourcingStruct = null;
        if (dbObj != null)
        {
            oSourcingStruct = (YFSSourcingStruct) dbObj;
        }
        if (oSourcingStruct == null)
        {
        	// On a miss the struct is resolved against the distribution rule and stored for later
        	// calls in this transaction.
        	oSourcingStruct = YFSItemShipNodeManager.getSourcingStructForDistributionRule(
                    oEnv, sOrganization, sDistributionRuleId, sItemId,
                    sUOM, sProductClass, sItemOrganization);
            this.addObjectToCache("SourcingStruct", sKey, oSourcingStruct);
        }
    	
        return oSourcingStruct;
    }

    /**
     * Adds an inventory item object to the cache. 
     * 
     * @param inventoryItem
     */
    public void addInventoryItem(final YFSContext ctx, final YFS_Inventory_Item inventoryItem, final boolean isLocked)
    {

        // A null item is ignored. The item is stored under its business key
        // item|uom|productClass|org from prepKey and under its primary key, so getInventoryItem by
        // either key returns this same instance.
        if (inventoryItem != null) {
            String key = prepKey(inventoryItem.getItem_Id(), inventoryItem.getUom(), inventoryItem.getProduct_Class(), inventoryItem.getOrganization_Code());
            addObjectToCache(YFS_Inventory_Item.getTableCode(), key, inventoryItem);
            // add by primary key for later access
            addObjectToCache(YFS_Inventory_Item.getTableCode(), inventoryItem.getInventory_Item_Key(), inventoryItem);
            // Locked items are also stored in a separate "<tableCode>LOCK" table. Locked lookups
            // read only that table, while unlocked lookups read the plain table, which holds every
            // item added here whether locked or not.
            if ( isLocked ) {
                addObjectToCache(YFS_Inventory_Item.getTableCode() + "LOCK", key, inventoryItem);
                // add by primary key for later access
                addObjectToCache(YFS_Inventory_Item.getTableCode() + "LOCK", inventoryItem.getInventory_Item_Key(), inventoryItem);
            }
        }
    }

    /**
     * Use this to retrieve an inventory item when only the Inventory_Item_Key is known. 
     * Otherwise, use getInventoryItemWithLock. This gives you an unlocked inventory item.
     *  
     * @param oEnv
     * @param sInventoryItemKey
     * @return
     */
    public YFS_Inventory_Item getInventoryItem(YFSContext oEnv, String sInventoryItemKey) {
        // Returns an unlocked item for the primary key. Any cached copy is reused, including one
        // that was read with a lock.
        return getInventoryItem(oEnv, sInventoryItemKey, false, false);
    }

    public YFS_Inventory_Item getInventoryItemWithLock(final YFSContext oEnv, String sInventoryItemKey, final boolean bWait) {
        // Returns the item after taking a row lock, unless a locked copy is already cached. bWait
        // selects the waiting form of the lock query.
        return getInventoryItem(oEnv, sInventoryItemKey, true, bWait);
    }

    /**
     * Checks the table that matches the lock mode, then reads the database and caches the result.
     * An item first read unlocked is not in the LOCK table, so a later locked request goes to the
     * database for a locked read and then stores the row again in both tables.
     */
    private YFS_Inventory_Item getInventoryItem(final YFSContext oEnv, String sInventoryItemKey, final boolean bLock, final boolean bWait) {

//      Locked lookups use the locked pool, unlocked lookups use the plain pool.
        
        YFS_Inventory_Item obj = null;
        
        if ( bLock ) obj = (YFS_Inventory_Item) getObjectFromCache(YFS_Inventory_Item.getTableCode() + "LOCK", sInventoryItemKey);
        else     obj = (YFS_Inventory_Item) getObjectFromCache(YFS_Inventory_Item.getTableCode(), sInventoryItemKey);
                
        if (!YFCObject.isNull(obj)) {
            return obj;
        }

        // The three database calls differ only in locking: selectWithPKForUpdWait when waiting is
        // requested, selectWithPKForUpd for a locked read without waiting, and selectWithPK for a
        // plain read.
        if (bLock) {
            if (bWait)
                obj = YFS_Inventory_ItemDBHome.getInstance().selectWithPKForUpdWait(oEnv, sInventoryItemKey);
            else
                obj = YFS_Inventory_ItemDBHome.getInstance().selectWithPKForUpd(oEnv, sInventoryItemKey);
        } else {
            obj = YFS_Inventory_ItemDBHome.getInstance().selectWithPK(oEnv, sInventoryItemKey);
        }

        // It is really important that we add this to the cache even though this is non-locked.
        // Otherwise, we won't get the same item on the next lookup.
        if (null != obj) {
            // bLock is passed through, so a locked read also lands in the LOCK table and later
            // locked requests find it without another query.
            addInventoryItem(oEnv, obj, bLock);
        }

        return obj;
    }

    /**
     * Looks up by business key in the plain table only, so an item cached earlier by primary-key
     * lookup is found here too, because addInventoryItem stored it under both keys. A database hit
     * is cached as unlocked.
     */
    public YFS_Inventory_Item getInventoryItem(final YFSContext oEnv, final String sItemId, final String sUOM, final String sProductClass, final String sOrganizationCode) {
        String key = prepKey(sItemId, sUOM, sProductClass, sOrganizationCode);
        YFS_Inventory_Item obj = (YFS_Inventory_Item) getObjectFromCache(YFS_Inventory_Item.getTableCode(), key);
        if (!YFCObject.isNull(obj)) {
            return obj;
        }
        PLTQueryBuilder bldr = getInventoryItemWC(sItemId, sUOM, sProductClass, sOrganizationCode);
        obj = YFS_Inventory_ItemDBHome.getInstance().selectWithWhere(oEnv, bldr);
        if (null != obj) {
            addInventoryItem(oEnv, obj, false);
        }

        return obj;

    }
    
    /**
     * Matches on all four business columns joined by AND, each value passed through fixDBString.
     * Package-private so the query can be built on its own without running it.
     */
    PLTQueryBuilder getInventoryItemWC(String sItemId, String sUOM, String sProductClass, String sOrganizationCode) {
        PLTQueryBuilder bldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_ItemDBHome.getInstance());
        bldr.appendString("ITEM_ID", "=", YFS_Inventory_ItemDBHome.fixDBString(sItemId));
        bldr.appendAND().appendString("UOM", "=", YFS_Inventory_ItemDBHome.fixDBString(sUOM));
        bldr.appendAND().appendString("PRODUCT_CLASS", "=", YFS_Inventory_ItemDBHome.fixDBString(sProductClass));
        bldr.appendAND().appendString("ORGANIZATION_CODE", "=", YFS_Inventory_ItemDBHome.fixDBString(sOrganizationCode));
        return bldr;
    }

    /**
     * Generate a single key from an ordered list of objects.
     * Note that void values are left out, so the difference between 
     * ' ', '', and null is not retained.
     *
     * @param o1
     * @param o2
     * @param o3
     * @param o4
     * @return
     */
    private String prepKey(final Object o1, final Object o2, final Object o3, final Object o4) {
        // The result always has four slots separated by three '|' characters, even when slots are
        // empty. For example, ("I1", null, "EA", "") gives "I1||EA|". Callers that build the same
        // key from different sources must pass the parts in the same order.
        StringBuffer key = new StringBuffer();
        if (!YFCObject.isVoid(o1)) key.append(o1);
        key.append("|");
        if (!YFCObject.isVoid(o2)) key.append(o2);
        key.append("|");
        if (!YFCObject.isVoid(o3)) key.append(o3);
        key.append("|");
        if (!YFCObject.isVoid(o4)) key.append(o4);
        return key.toString();
    }

    /**
     * The same cached node-control lookup as the ON_HOLD variant, but for node-control type
     * "IDLE_ASSET".
     */
    public List getInventoryNodeControlNodesForIdleAsset(final YFSContext oEnv, final String sOrganizationCode,
            final String sItemID, final String sUOM, final String sProductClass) {
        
        return getInventoryNodeControlNodesForItem(oEnv, sOrganizationCode, sItemID, sUOM, sProductClass, "IDLE_ASSET");
                
    }

    
    /* (non-Javadoc)
     * @see com.pelmevel.shared.inv.INVTransactionCache#getInventoryNodeControlNodesForItem(com.pelmevel.shared.ycp.YFSContext, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public List getInventoryNodeControlNodesForItem(final YFSContext oEnv, final String sOrganizationCode,
            final String sItemID, final String sUOM, final String sProductClass) {
        
        // Fixes the node-control type to "ON_HOLD".
        return getInventoryNodeControlNodesForItem(oEnv, sOrganizationCode, sItemID, sUOM, sProductClass, "ON_HOLD");
        
    }
    
    /**
     * Caches the endpoint result per organization, control type and item triple in the
     * "InventoryNodeControlNodes" table for the length of the transaction.
     */
    private List getInventoryNodeControlNodesForItem(final YFSContext oEnv, final String sOrganizationCode,
            final String sItemID, final String sUOM, final String sProductClass, final String sNodeControlType) {
        
//      here we will cache on a per transaction basis.
        String sKey = "";
        // The control type is part of the key, so ON_HOLD and IDLE_ASSET results for the same item
        // are kept apart. As elsewhere, the parts are joined without a separator and null parts
        // are skipped.
        if (sOrganizationCode != null) sKey = sKey + sOrganizationCode.trim();
        if (sNodeControlType != null) sKey = sKey + sNodeControlType.trim();
        if (sItemID != null) sKey = sKey + sItemID.trim();
        if (sUOM != null) sKey = sKey + sUOM.trim();
        if (sProductClass != null) sKey = sKey + sProductClass.trim();

        Object dbObj = this.getObjectFromCache("InventoryNodeControlNodes", sKey);
        List colNodes = null;
        if (dbObj != null)
            colNodes = (List) dbObj;
        // Any non-null list is cached, including an empty one, so a "no nodes" answer is not
        // queried again. Only a null result leads to a repeat query on the next call.
        if (colNodes == null) {
        	colNodes = getInventoryNodeControlNodes(oEnv, sOrganizationCode, sItemID, sUOM, sProductClass, sNodeControlType);
            this.addObjectToCache("InventoryNodeControlNodes", sKey, colNodes);
        }
        return colNodes;
    }
    
    private List getInventoryNodeControlNodes(final YFSContext oEnv, final String sOrganizationCode,
    		final String sItemID, final String sUOM, final String sProductClass, final String sNodeControlType) {
    	// Kept as a separate method so that the caching wrapper and the endpoint call stay apart.
    	return NodeControlEndpoints.getInventoryNodeControlNodes(oEnv, sOrganizationCode, sItemID, sUOM,
                sProductClass, sNodeControlType);
    }
    

    /*
      (non-Javadoc)
     * [Framework Method]
     * @see com.pelmevel.shared.inv.INVTransactionCache#getResPoolConsmptnDtlsForReservationID(com.pelmevel.shared.ycp.YFSContext, java.lang.String)
     */
    public YFS_Res_Pool_Consmptn_Dtls getResPoolConsmptnDtlsForReservationID(
            final YFSContext oEnv, final String sReservationID)
    {
        // Looks in three stages: details already cached, then keys recorded as absent, then the
        // database. The first cached detail with an equal reservation ID wins.
        if (colConsumptionDetailList != null) {
            Iterator i = colConsumptionDetailList.iterator();
            while (i.hasNext()) {
                YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls)i.next();
                if (YFCCommon.equals(oConsmptnDtls.getReservation_ID(), sReservationID))
                {
                    return oConsmptnDtls;
                }
            }
        }
        // The entries here are placeholders holding only the search key. A match means an earlier
        // database read found nothing, so null is returned without querying again.
        if (colNotFoundConsumptionDetailList != null)            
        {
            //Check for records already looked for in DB and not found
            Iterator i = colNotFoundConsumptionDetailList.iterator();
            while (i.hasNext()) {
                YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls)i.next();
                if (YFCCommon.equals(oConsmptnDtls.getReservation_ID(), sReservationID))
                {
                    return null;
                }
            }
        }
        // A database hit is enriched with its pool and resource and cached. A miss is remembered
        // as a placeholder carrying only the reservation ID.
        PLTQueryBuilder bldr = getResPoolConsmptnDtlsForReservationIDWC(sReservationID);
        YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls =
            YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().selectWithWhere(oEnv, bldr);
        if(oConsmptnDtls!=null)
        {
            addConsmptnDtlsToList(oEnv, oConsmptnDtls);
        }
        else
        {
            createAndAddConsmptnDtlsToNotFoundList(oEnv, sReservationID, null, null, 0);
        }
        return oConsmptnDtls;
    }

    PLTQueryBuilder getResPoolConsmptnDtlsForReservationIDWC(String sReservationID) {
    	PLTQueryBuilder bldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance());
		bldr.appendString("RESERVATION_ID", "=", sReservationID);
		return bldr;
	}

	/**
	 * Before a detail is cached, resolves the pool and service resource objects on its capacity
	 * consumption, so later code can call getResourcePool on it without another lookup.
	 * getResourcePool throws when the pool key is not in the database. A service resource that is
	 * not found is simply left unset. Every call appends, so a detail passed twice appears twice.
	 */
	private void addConsmptnDtlsToList(final YFSContext oEnv, final YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls)
    {
        if( (oConsmptnDtls.getResPoolCapctyConsmptn()) != null )
        {
            String sResPoolKey = oConsmptnDtls.getResPoolCapctyConsmptn().getResource_Pool_Key();
            String sServResID = oConsmptnDtls.getResPoolCapctyConsmptn().getService_Resource_ID();
            if(!YFCCommon.isVoid(sResPoolKey))
            {
                YFS_Res_Pool oResPool = getResourcePool(oEnv, sResPoolKey);
                oConsmptnDtls.getResPoolCapctyConsmptn().setResourcePool(oResPool);
            }
            if(!YFCCommon.isVoid(sServResID))
            {
                YFS_Service_Resource oServRes = getServiceResource(oEnv, sResPoolKey, sServResID);
                if(oServRes != null)
                    oConsmptnDtls.getResPoolCapctyConsmptn().setServiceResource(oServRes);
            }
        }
        if (colConsumptionDetailList == null) {
            colConsumptionDetailList = new ArrayList();
        }
        colConsumptionDetailList.add(oConsmptnDtls);

    }
    /*
      (non-Javadoc)
     * [Framework Method]
     * @see com.pelmevel.shared.inv.INVTransactionCache#getResourcePool(com.pelmevel.shared.ycp.YFSContext, java.lang.String)
     */
    public YFS_Res_Pool getResourcePool(YFSContext oEnv, String sResourcePoolKey) {

        // Scans the cached list by primary key, then reads the database and caches the result.
        // This method never returns null.
        if( colResourcePoolList != null )
        {
            Iterator i = colResourcePoolList.iterator();
            while( i.hasNext() )
            {
                YFS_Res_Pool oResPool = (YFS_Res_Pool) i.next();
                if( YFCCommon.equals( oResPool.getResource_Pool_Key(), sResourcePoolKey ) )
                    return oResPool;
            }
        }

        YFS_Res_Pool oResPool = YFS_Res_PoolDBHome.getInstance().selectWithPK( oEnv, sResourcePoolKey );

        if( oResPool != null ) {
            if( colResourcePoolList == null )
                colResourcePoolList = new ArrayList();
            colResourcePoolList.add( oResPool );
            return oResPool;
        }

        // Reached only when no database row exists. It throws a YFCException with code INV10014
        // and the requested key as the ResourcePoolKey attribute.
        YFCException oEx = new YFCException( "INV10014" );
        oEx.setAttribute( "ResourcePoolKey", sResourcePoolKey );
        throw oEx;
    }

    /*
      (non-Javadoc)
     * [Framework Method]
     * @see com.pelmevel.shared.inv.INVTransactionCache#getServiceResource(com.pelmevel.shared.ycp.YFSContext, java.lang.String)
     */
    public YFS_Service_Resource getServiceResource(YFSContext oEnv, String sServiceResourceKey) {

        // Same pattern as getResourcePool, keyed by service resource key. When no row exists it
        // throws code INV71_6 with the ServiceResourceKey attribute instead of returning null.
        if( colServiceResourceList != null )
        {
            Iterator i = colServiceResourceList.iterator();
            while( i.hasNext() )
            {
                YFS_Service_Resource oServRes = (YFS_Service_Resource) i.next();
                if( YFCCommon.equals( oServRes.getService_Resource_Key(), sServiceResourceKey ) )
                    return oServRes;
            }
        }

        YFS_Service_Resource oServRes =
            YFS_Service_ResourceDBHome.getInstance().selectWithPK( oEnv, sServiceResourceKey );

        if( oServRes != null ) {
            if( colServiceResourceList == null )
                colServiceResourceList = new ArrayList();

            colServiceResourceList.add( oServRes );
            return oServRes;
        }

        YFCException oEx = new YFCException( "INV71_6" );
        oEx.setAttribute( "ServiceResourceKey", sServiceResourceKey );
        throw oEx;
    }

    /*
     * (non-Javadoc)
     * [Framework Method]
     * @see com.pelmevel.shared.inv.INVTransactionCache#getServiceResource(com.pelmevel.shared.ycp.YFSContext, java.lang.String, java.lang.String)
     */
    public YFS_Service_Resource getServiceResource(YFSContext oEnv, String sResourcePoolKey,
            String sServiceResourceID)
    {
        // Matches on both pool key and resource ID. Unlike the key-based overload, a missing row
        // returns null instead of throwing, and only a non-null result is cached.
        if( colServiceResourceList != null )
        {
            Iterator i = colServiceResourceList.iterator();
            while( i.hasNext() )
            {
                YFS_Service_Resource oServRes = (YFS_Service_Resource) i.next();
                if( YFCCommon.equals( oServRes.getResource_Pool_Key(), sResourcePoolKey ) && 
                    YFCCommon.equals( oServRes.getService_Resource_ID(), sServiceResourceID ) )
                    return oServRes;
            }
        }
        PLTQueryBuilder bldr = getServiceResourceWC(sResourcePoolKey, sServiceResourceID);
        YFS_Service_Resource oServRes =
            YFS_Service_ResourceDBHome.getInstance().selectWithWhere(oEnv, bldr);

        if(oServRes!=null)
        {
            if(colServiceResourceList == null)
                colServiceResourceList = new ArrayList();
            colServiceResourceList.add(oServRes);
        }

        return oServRes;
    }
    
    /**
     * Filters on RESOURCE_POOL_KEY and SERVICE_RESOURCE_ID joined by AND, with the values passed
     * unmodified.
     */
    PLTQueryBuilder getServiceResourceWC(String sResourcePoolKey, 
    		String sServiceResourceID) {
    	PLTQueryBuilder bldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Service_ResourceDBHome.getInstance());
		bldr.appendString("RESOURCE_POOL_KEY", "=", sResourcePoolKey);
		bldr.appendAND().appendString("SERVICE_RESOURCE_ID", "=", sServiceResourceID);
		return bldr;
	}

    public YFS_Res_Pool_Consmptn_Dtls getResPoolConsmptnDtlsForOrderLine(YFSContext oEnv,
            String sOrderLineKey)
    {
        // Same three-stage lookup as the reservation-ID variant, keyed by order line. A database
        // miss is remembered as a placeholder carrying only the order line key.
        if (colConsumptionDetailList != null) {
            Iterator i = colConsumptionDetailList.iterator();
            while (i.hasNext()) {
                YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls)i.next();
                if (YFCCommon.equals(oConsmptnDtls.getOrder_Line_Key(), sOrderLineKey))
                {
                    return oConsmptnDtls;
                }
            }
        }
        if (colNotFoundConsumptionDetailList != null)            
        {
            Iterator i = colNotFoundConsumptionDetailList.iterator();
            while (i.hasNext()) {
                YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls)i.next();
                if (YFCCommon.equals(oConsmptnDtls.getOrder_Line_Key(), sOrderLineKey))
                {
                    return null;
                }
            }
        }
        PLTQueryBuilder bldr = getResPoolConsmptnDtlsForOrderLineWC(sOrderLineKey);
        YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls =
            YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().selectWithWhere(oEnv, bldr);
        if(oConsmptnDtls!=null)
        {
            addConsmptnDtlsToList(oEnv, oConsmptnDtls);
        }
        else
        {
            createAndAddConsmptnDtlsToNotFoundList(oEnv, null, sOrderLineKey, null, 0);
        }
        return oConsmptnDtls;
    }

    PLTQueryBuilder getResPoolConsmptnDtlsForOrderLineWC(String sOrderLineKey) {
    	PLTQueryBuilder bldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance());
		bldr.appendString("ORDER_LINE_KEY", "=", sOrderLineKey);
		return bldr;
	}

    public YFS_Res_Pool_Consmptn_Dtls getResPoolConsmptnDtlsForWorkOrderAppt(YFSContext oEnv,
            String sWorkOrderKey, long lApptSeq)
    {
        // Matches on work order key plus exact appointment sequence, so work order W with sequence
        // 1 and W with sequence 2 are separate entries, both in the cache and in the absent list.
        if (colConsumptionDetailList != null) {
            Iterator i = colConsumptionDetailList.iterator();
            while (i.hasNext()) {
                YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls)i.next();
                if (YFCCommon.equals(oConsmptnDtls.getWork_Order_Key(), sWorkOrderKey) &&
                    oConsmptnDtls.getAppt_Seq() == lApptSeq)
                {
                    return oConsmptnDtls;
                }
            }
        }
        if (colNotFoundConsumptionDetailList != null)            
        {
            Iterator i = colNotFoundConsumptionDetailList.iterator();
            while (i.hasNext()) {
                YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls)i.next();
                if (YFCCommon.equals(oConsmptnDtls.getWork_Order_Key(), sWorkOrderKey) &&
                    oConsmptnDtls.getAppt_Seq() == lApptSeq)
                {
                    return null;
                }
            }
        }
        PLTQueryBuilder bldr = getResPoolConsmptnDtlsForWorkOrderApptWC(sWorkOrderKey, lApptSeq);
        YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls =
            YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().selectWithWhere(oEnv, bldr);
        if(oConsmptnDtls!=null)
        {
            addConsmptnDtlsToList(oEnv, oConsmptnDtls);
        }
        else
        {
            // The placeholder records both the work order key and the sequence, because the
            // absent-list check at the top compares both.
            createAndAddConsmptnDtlsToNotFoundList(oEnv, null, null, sWorkOrderKey, lApptSeq);
        }
        return oConsmptnDtls;
    }
    
    /**
     * The sequence is bound with appendLong, so it is compared as a number and not as text.
     */
    PLTQueryBuilder getResPoolConsmptnDtlsForWorkOrderApptWC(String sWorkOrderKey, long lApptSeq) {
    	PLTQueryBuilder bldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance());
		bldr.appendString("WORK_ORDER_KEY", "=", sWorkOrderKey);
		bldr.appendAND().appendLong("APPT_SEQ", "=", lApptSeq);
		return bldr;
	}

    public List getResPoolConsmptnDtlsForConsumptionDate(YFSContext oEnv,
            YDate yConsumptionDate)
    {
        // Collects cached details whose capacity consumption has the requested date. The method
        // returns as soon as at least one matches; the database is queried only when the cache
        // holds none for that date.
        List consmptnDtlsList = new ArrayList();
        if( colConsumptionDetailList != null )
        {
            cat.verbose("No of Cached ConsumptionDetails : " +colConsumptionDetailList.size() );
            Iterator i = colConsumptionDetailList.iterator();
            while( i.hasNext() )
            {
                YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) i.next();
                if( YFCCommon.equals( oConsmptnDtls.getResPoolCapctyConsmptn().getConsumption_Date(),
                    yConsumptionDate ) )
                {
                    consmptnDtlsList.add( oConsmptnDtls );
                }
            }
            if(  consmptnDtlsList.size() > 0 )
                return consmptnDtlsList;
        }
        PLTQueryBuilder bldr = getResPoolConsmptnDtlListWC(yConsumptionDate);

        // listWithWhere fills the same list that was built for cached matches. At this point that
        // list is empty, so the result holds only database rows. Each row is then cached with its
        // pool and resource resolved.
        YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().listWithWhere(oEnv, bldr, consmptnDtlsList, Integer.MAX_VALUE);
        for(int i=0;i<consmptnDtlsList.size();i++)
        {
            YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls =
                (YFS_Res_Pool_Consmptn_Dtls)consmptnDtlsList.get(i);
            if(oConsmptnDtls!=null)
            {
                addConsmptnDtlsToList(oEnv, oConsmptnDtls);
            }
        }
        return consmptnDtlsList;
    }

    /**
     * Selects details through a subquery on their capacity-consumption rows, because the
     * consumption date lives on the capacity-consumption table and not on the detail.
     */
    PLTQueryBuilder getResPoolConsmptnDtlListWC(YDate yConsumptionDate) {
        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance());

        qBldr.append(" WHERE RES_POOL_CAPCTY_CONSMPTN_KEY IN (");
        qBldr.append(" SELECT RES_POOL_CAPCTY_CONSMPTN_KEY FROM YFS_RES_POOL_CAPCTY_CONSMPTN WHERE ");
        qBldr.appendYDate("CONSUMPTION_DATE","=", yConsumptionDate);
        qBldr.append(" )");

        return qBldr;
    }

    /*
      (non-Javadoc)
     * [Framework Method]
     * @see com.pelmevel.shared.inv.INVTransactionCache#getResPoolConsmptnDtlsFromCachedList(com.pelmevel.shared.ycp.YFSContext, java.lang.String, java.lang.String, java.lang.String, com.pelmevel.yfc.date.YDate, com.pelmevel.yfc.date.YTime, com.pelmevel.yfc.date.YTime, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, long, java.lang.String, boolean, boolean)
     */
    public YFS_Res_Pool_Consmptn_Dtls getResPoolConsmptnDtlsFromCachedList( 
            final YFSContext oEnv, String sResPoolKey, String sResourceID, String sResourceKey,
            YDate consumptionDate, YTime startTime, YTime endTime,
            String sReservationID, String sOrderHeaderKey, String sOrderLineKey, String sOrderReleaseKey,
            String sWorkOrderKey, long lApptSeq, String sWorkOrderApptKey, 
            boolean isSlotBased, boolean isOverriddenCapacity)
    {
        // Turns a date plus start and end times into timestamps and delegates to the timestamp
        // overload. Both timestamps stay null unless the date and both times are present, and null
        // timestamps make the later search ignore times.
        YTimestamp startTimeStamp = null;
        YTimestamp endTimeStamp = null;
        if(!((YFCCommon.isVoid(consumptionDate)) || (YFCCommon.isVoid(startTime)) ||( YFCCommon.isVoid(endTime))))
        {
         startTimeStamp = YTimestamp.newTimestamp(consumptionDate,startTime);
         // if an appointments end time is before its start time, time is carried over to the next consumption date
         if (endTime.lt(startTime)) {
           YDate nextDay = YDate.newDate(consumptionDate,1);
           endTimeStamp = YTimestamp.newTimestamp(nextDay,endTime);
         } else {         // otherwise consumption date and end consumption date is the same
           endTimeStamp = YTimestamp.newTimestamp(consumptionDate,endTime);
         }

         // The times are read as being in the pool's time zone and converted to the install time
         // zone. The timestamp overload converts them back with the pool's zone, so a pool key
         // that cannot be found throws here.
         if( !YFCCommon.isVoid( sResPoolKey ) )
         {
             YFS_Res_Pool oResPool = getResourcePool(oEnv,sResPoolKey);
             startTimeStamp = YFCTimeZone.getInstallTimestamp(startTimeStamp,oResPool.getTimezone());
             endTimeStamp = YFCTimeZone.getInstallTimestamp(endTimeStamp,oResPool.getTimezone());
         }

        }
        return getResPoolConsmptnDtlsFromCachedList(oEnv, sResPoolKey, sResourceID, sResourceKey,
            startTimeStamp, endTimeStamp, sReservationID, sOrderHeaderKey, sOrderLineKey,
            sOrderReleaseKey, sWorkOrderKey, lApptSeq, sWorkOrderApptKey, isSlotBased, 
            isOverriddenCapacity);
    }
    
    /**
     * Returns the cached detail matching the given keys and times, or creates and caches a new
     * one. A detail that already exists is returned unchanged, so isSlotBased and
     * isOverriddenCapacity affect only newly created details.
     */
    public YFS_Res_Pool_Consmptn_Dtls getResPoolConsmptnDtlsFromCachedList(final YFSContext oEnv,
            String sResPoolKey, String sResourceID, String sResourceKey, YTimestamp startTS,
            YTimestamp endTS, String sReservationID, String sOrderHeaderKey, String sOrderLineKey,
            String sOrderReleaseKey, String sWorkOrderKey, long lApptSeq, String sWorkOrderApptKey,
            boolean isSlotBased, boolean isOverriddenCapacity )

    {
        YTimestamp startTimestampInRPTZ = null;
        YTimestamp endTimestampInRPTZ = null;
        // Times are converted into the pool's time zone only when both are present and a pool key
        // is given. Without a pool key they are used as passed.
        if(!((YFCCommon.isVoid(startTS)) || ( YFCCommon.isVoid(endTS) )))
        {
            if( !YFCCommon.isVoid( sResPoolKey ) )
            {
                YFS_Res_Pool oResPool = getResourcePool( oEnv, sResPoolKey );
                startTimestampInRPTZ = YFCTimeZone.getTimeZoneTimestamp( startTS,
                    oResPool.getTimezone() );
                endTimestampInRPTZ = YFCTimeZone.getTimeZoneTimestamp( endTS,
                    oResPool.getTimezone() );
            }
            else
            {
                startTimestampInRPTZ = startTS;
                endTimestampInRPTZ = endTS;
            }
        }
        String sIsSlotBased = isSlotBased ? "Y" : "N";
        YFS_Res_Pool_Consmptn_Dtls oExistingConsmptnDtls = 
            searchInConsmptnDtlsList( oEnv, sResPoolKey, sResourceID,
                sResourceKey, startTimestampInRPTZ, endTimestampInRPTZ, sReservationID,
                sOrderHeaderKey, sOrderLineKey, sOrderReleaseKey, sWorkOrderKey, lApptSeq );

        if( oExistingConsmptnDtls != null )
        {
            return oExistingConsmptnDtls;
        }
        // A new detail is appended to the cached list here. addConsmptnDtlsToList resolves the
        // pool and resource objects that the persist pass later reads.
        YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = createNewResPoolConsmptnDtls( oEnv, sResPoolKey,
            sResourceID, sResourceKey, startTimestampInRPTZ, endTimestampInRPTZ, sReservationID,
            sOrderHeaderKey, sOrderLineKey, sOrderReleaseKey, sWorkOrderKey, lApptSeq,
            sWorkOrderApptKey, isSlotBased, isOverriddenCapacity );
        addConsmptnDtlsToList( oEnv, oConsmptnDtls );
        return oConsmptnDtls;
    }
    
    /**
     * Returns the first cached detail that matches. A void argument acts as a wildcard for pool
     * key, resource key, resource ID, reservation, order header, order line and work order, and
     * for each timestamp. The order release key is compared even when void. A cached detail with
     * sequence ≤ 0 matches any requested sequence; otherwise the sequences must be equal, so a
     * cached 0 matches a request for 3, while a cached 2 matches only 2.
     */
    private YFS_Res_Pool_Consmptn_Dtls searchInConsmptnDtlsList( final YFSContext oEnv,
            String sResPoolKey, String sResourceID, String sResourceKey,
            YTimestamp startTimestampInRPTZ, YTimestamp endTimestampInRPTZ, String sReservationID,
            String sOrderHeaderKey, String sOrderLineKey, String sOrderReleaseKey,
            String sWorkOrderKey, long lApptSeq ) 
    {
        if( colConsumptionDetailList != null )
        {
            Iterator i = colConsumptionDetailList.iterator();
            while( i.hasNext() )
            {
                YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) i.next();
                if( ( YFCCommon.isVoid( sResPoolKey ) ||
                      YFCCommon.equals( oConsmptnDtls.getResPoolCapctyConsmptn().getResource_Pool_Key(),
                                        sResPoolKey ) ) && 
                    ( YFCCommon.isVoid( sResourceKey ) || 
                      YFCCommon.equals( oConsmptnDtls.getResPoolCapctyConsmptn().getService_Resource_Key(),
                                        sResourceKey ) ) && 
                    ( YFCCommon.isVoid( sResourceID ) || 
                      YFCCommon.equals( oConsmptnDtls.getResPoolCapctyConsmptn().getService_Resource_ID(),
                                        sResourceID ) ) && 
                    ( YFCCommon.isVoid( sReservationID ) ||
                      YFCCommon.equals( oConsmptnDtls.getReservation_ID(),
                                        sReservationID ) ) && 
                    ( YFCCommon.isVoid( sOrderHeaderKey ) ||
                      YFCCommon.equals( oConsmptnDtls.getOrder_Header_Key(),
                                        sOrderHeaderKey ) ) && 
                    ( YFCCommon.isVoid( sOrderLineKey ) ||
                      YFCCommon.equals( oConsmptnDtls.getOrder_Line_Key(),
                                        sOrderLineKey ) ) && 
                    YFCCommon.equals( oConsmptnDtls.getOrder_Release_Key(),
                                      sOrderReleaseKey ) && 
                    ( YFCCommon.isVoid( sWorkOrderKey ) ||
                      YFCCommon.equals( oConsmptnDtls.getWork_Order_Key(),
                                        sWorkOrderKey ) ) && 
                    ( oConsmptnDtls.getAppt_Seq() <= 0 || 
                      oConsmptnDtls.getAppt_Seq() == lApptSeq )&& 
                    ( YFCCommon.isVoid( startTimestampInRPTZ ) ||
                      startTimestampInRPTZ.equals( oConsmptnDtls.getStartTimestampInRPTimeZone() ) ) && 
                    ( YFCCommon.isVoid( endTimestampInRPTZ ) ||
                      endTimestampInRPTZ.equals( oConsmptnDtls.getEndTimestampInRPTimeZone() ) ) )
                {
                    cat.debug("Found matching consumption details key " + 
                        oConsmptnDtls.getRes_Pool_Consmptn_Dtls_Key() );
                    return oConsmptnDtls;
                }
            }
        } else {
            // The list is only created once something is cached, so a null list means nothing has
            // been cached yet in this transaction.
            cat.debug("Consumption details missing in cache.");
        }
        return null;
    }
    
    /**
     * Builds an unsaved detail, copying every key and both flags, and links it to an existing
     * capacity-consumption row for the same pool, resource and time window, or to a new one that
     * is not yet saved. Nothing is written to the database here; the persist pass does that.
     */
    private YFS_Res_Pool_Consmptn_Dtls createNewResPoolConsmptnDtls( final YFSContext oEnv,
            String sResPoolKey, String sResourceID, String sResourceKey,
            YTimestamp startTimestampInRPTZ, YTimestamp endTimestampInRPTZ, String sReservationID,
            String sOrderHeaderKey, String sOrderLineKey, String sOrderReleaseKey,
            String sWorkOrderKey, long lApptSeq, String sWorkOrderApptKey, boolean isSlotBased,
            boolean isOverriddenCapacity )
    {
        
        // Consumption detail not in cache, create and add.
        YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls =
            YFS_Res_Pool_Consmptn_Dtls.newInstance( oEnv );
        oConsmptnDtls.setReservation_ID( sReservationID );
        oConsmptnDtls.setOrder_Header_Key( sOrderHeaderKey );
        oConsmptnDtls.setOrder_Line_Key( sOrderLineKey );
        oConsmptnDtls.setOrder_Release_Key( sOrderReleaseKey );
        oConsmptnDtls.setWork_Order_Key( sWorkOrderKey );
        oConsmptnDtls.setAppt_Seq( lApptSeq );
        oConsmptnDtls.setWork_Order_Appt_Key( sWorkOrderApptKey );
        if (isSlotBased)
            oConsmptnDtls.setIs_Slot_Based("Y");
        else
            oConsmptnDtls.setIs_Slot_Based("N");
        if (isOverriddenCapacity)
            oConsmptnDtls.setCapacity_Overridden("Y");
        else
            oConsmptnDtls.setCapacity_Overridden("N");

        // Allow slot based consumption only when CAN_USE_FOR_APPT is Y in the service slot
        YFS_Res_Pool oResPool = getResourcePool(oEnv, sResPoolKey);
        // The time parts of both timestamps are read directly, and the pool is loaded through
        // getResourcePool, which throws when the key is not found. The slot returned for the
        // window is then read without a null check.
        YFS_Service_Slot oServiceSlot = oResPool.getServiceSlot(oEnv, startTimestampInRPTZ.getYTime(),
        		endTimestampInRPTZ.getYTime());
        // A slot-based detail is rejected when the matching service slot has Can_Use_For_Appt "N".
        // The exception, with code INV80_002, carries the keys that identify the detail and the
        // pool.
        if ( (YFCCommon.equals(oConsmptnDtls.getIs_Slot_Based(), "Y")) &&
                (YFCCommon.equals(oServiceSlot.getCan_Use_For_Appt(), "N")) )  
        {

            YFCException ex = new YFCException( "INV80_002" );
            ex.setAttribute( "IsSlotBased", oConsmptnDtls.getIs_Slot_Based() );
            ex.setAttribute( "CapacityMaintainAtResourceLevel", oResPool.getCap_Maintain_At_Resource_Level() );
            ex.setAttribute( "ResourcePoolKey", sResPoolKey);
            ex.setAttribute( "ReservationId", oConsmptnDtls.getReservation_ID() );
            ex.setAttribute( "OrderHeaderKey", oConsmptnDtls.getOrder_Header_Key() );
            ex.setAttribute( "OrderLineKey", oConsmptnDtls.getOrder_Line_Key() );
            ex.setAttribute( "WorkOrderKey", oConsmptnDtls.getWork_Order_Key() );
            ex.setAttribute( "WorkOrderApptKey", oConsmptnDtls.getWork_Order_Appt_Key() );
            throw ex;
        }
        // Reuses the capacity-consumption row already stored for the same pool, resource and time
        // window, so several details can point at one row.
        PLTQueryBuilder blr = getExistingConsmptnWC(sResPoolKey, sResourceKey,  
                startTimestampInRPTZ, endTimestampInRPTZ );
        YFS_Res_Pool_Capcty_Consmptn oCapConsmtpn = getExistingConsmptn( oEnv, blr );
        
        // No stored row exists, so a new one gets a unique key from the database home. When the
        // times are void, its date and times are set from the null-timestamp value, the same value
        // that getExistingConsmptnWC searches for.
        if( oCapConsmtpn == null ) {
            oCapConsmtpn = YFS_Res_Pool_Capcty_Consmptn.newInstance( oEnv );
            oCapConsmtpn.setRes_Pool_Capcty_Consmptn_Key(YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance().getUniqueKey(oEnv,
                                                    YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance().getTableName()));
            if( (YFCCommon.isVoid(startTimestampInRPTZ) ) || (YFCCommon.isVoid( endTimestampInRPTZ )) ) {
                oCapConsmtpn.setConsumption_Date(YTimestamp.getNullTimestamp().getYDate());
                oCapConsmtpn.setStart_Time(YTimestamp.getNullTimestamp().getYTime());
                oCapConsmtpn.setEnd_Time(YTimestamp.getNullTimestamp().getYTime());
            } else {
                oCapConsmtpn.setConsumption_Date( startTimestampInRPTZ.getYDate()  );
                oCapConsmtpn.setStart_Time( startTimestampInRPTZ.getYTime() );
                oCapConsmtpn.setEnd_Time( endTimestampInRPTZ.getYTime() );
            }
            oCapConsmtpn.setResource_Pool_Key(sResPoolKey);
            oCapConsmtpn.setService_Resource_Key(sResourceKey);
            oCapConsmtpn.setService_Resource_ID(sResourceID);

        }

        // The link is set on both sides: the detail holds the capacity row key and object, and the
        // capacity row lists the detail.
        oConsmptnDtls.setRes_Pool_Capcty_Consmptn_Key( oCapConsmtpn.getRes_Pool_Capcty_Consmptn_Key() );
        oCapConsmtpn.addConsumptionDetail( oConsmptnDtls );
        oConsmptnDtls.setResPoolCapctyConsmptn( oCapConsmtpn );
        cat.debug( "Creating new resource pool consumption details for Order(" + sOrderHeaderKey +
                   ") Line(" + sOrderLineKey + ") Release(" +
                   sOrderReleaseKey + ") ResPool(" + sResPoolKey + ") Date(" + startTimestampInRPTZ +
                   ")" );
        return oConsmptnDtls;
    }

    /**
     * Returns a single matching row, or null when none is found.
     */
    private YFS_Res_Pool_Capcty_Consmptn getExistingConsmptn(final YFSContext oEnv, PLTQueryBuilder bldr) {
        return YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance().selectWithWhere(oEnv, bldr);

    }

    /**
     * A void pool key is matched against the blank literal ' ', and the service resource key
     * filter is added only when set. The date and times come from the start timestamp, except the
     * end time, which comes from the end timestamp. Void timestamps are matched against the
     * null-timestamp date and times.
     */
    PLTQueryBuilder getExistingConsmptnWC(String ResPoolKey, String sServiceResKey, 
    		YTimestamp oStartDate, YTimestamp oEndDate ) {
        PLTQueryBuilder bldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance());
        if(!YFCCommon.isVoid(ResPoolKey)) bldr.appendString("RESOURCE_POOL_KEY", "=", ResPoolKey);
        else bldr.append(" RESOURCE_POOL_KEY = ' '");
        
        if(!YFCCommon.isVoid(sServiceResKey)) {
            bldr.appendAND().appendString("SERVICE_RESOURCE_KEY","=",sServiceResKey);
        }
        if( (YFCCommon.isVoid(oStartDate) ) || (YFCCommon.isVoid(oEndDate)) ) {
            bldr.appendAND().appendYDate("CONSUMPTION_DATE", "=", YTimestamp.getNullTimestamp().getYDate());
            bldr.appendAND().appendDatatype("START_TIME", "=", YTimestamp.getNullTimestamp().getYTime(),"YTime");
            bldr.appendAND().appendDatatype("END_TIME", "=",YTimestamp.getNullTimestamp().getYTime(), "YTime");
        } else {
            bldr.appendAND().appendYDate("CONSUMPTION_DATE","=", oStartDate.getYDate() );
            bldr.appendAND().appendDatatype("START_TIME", "=", oStartDate.getYTime(),"YTime");
            bldr.appendAND().appendDatatype("END_TIME", "=",oEndDate.getYTime(), "YTime" );
        }

        return bldr;
    }

    /**
     * Applies the adjustments with a factor of 1, meaning they are added as given.
     */
    public YFS_Res_Pool_Consmptn_Dtls adjustCachedResPoolConsmptnDtls(final YFSContext oEnv,
            YFS_Res_Pool_Consmptn_Dtls oAdjustingConsmptnDtls, Map mAdjustCapMap)
    {
        //Search with proper ResPoolKey if existing, or with Reservation Id, Order Line Key
        //OR Order + Release key being populated.
        //If not found, then throw error. No updates should happen without insert.
        return adjustCachedResPoolConsmptnDtls(oEnv, oAdjustingConsmptnDtls, mAdjustCapMap, 1);
    }

    /**
     * Adds factor times each amount in mAdjustCapMap to the cached detail that matches the
     * adjusting detail's own fields, then returns a clone. The adjusting detail must carry a
     * capacity consumption, because its pool and resource fields are read from it.
     */
    public YFS_Res_Pool_Consmptn_Dtls adjustCachedResPoolConsmptnDtls(final YFSContext oEnv,
            final YFS_Res_Pool_Consmptn_Dtls oAdjustingConsmptnDtls, final Map mAdjustCapMap, int adjustmentFactor)
    {
    	YFS_Res_Pool_Consmptn_Dtls oExistingConsmptnDtls = searchInConsmptnDtlsList( oEnv, 
                oAdjustingConsmptnDtls.getResPoolCapctyConsmptn().getResource_Pool_Key(), 
                oAdjustingConsmptnDtls.getResPoolCapctyConsmptn().getService_Resource_ID(),
                oAdjustingConsmptnDtls.getResPoolCapctyConsmptn().getService_Resource_Key(),
                oAdjustingConsmptnDtls.getStartTimestampInRPTimeZone(), 
                oAdjustingConsmptnDtls.getEndTimestampInRPTimeZone(),
                oAdjustingConsmptnDtls.getReservation_ID(),
                oAdjustingConsmptnDtls.getOrder_Header_Key(),
                oAdjustingConsmptnDtls.getOrder_Line_Key(),            
                oAdjustingConsmptnDtls.getOrder_Release_Key(),
                oAdjustingConsmptnDtls.getWork_Order_Key(),
                oAdjustingConsmptnDtls.getAppt_Seq() );

        // Code INV71_7 means no matching detail is cached. Adjustments are applied only to details
        // that this cache already holds.
        if( oExistingConsmptnDtls == null ) {
            YFCException oEx = new YFCException( "INV71_7" );
            throw oEx;
        }
        
        // The map is keyed by capacity UOM. A void value counts as 0. Example: existing adjustment
        // for "EA" is 2.0, map value is 3.0, factor is -1, so the new adjustment is 2.0 + (-3.0) =
        // -1.0.
        Iterator iter = mAdjustCapMap.keySet().iterator();
    	while(iter.hasNext())
    	{
            String sUom = (String)iter.next();
            double dAdjustCap = 0.0;
            if(!YFCObject.isVoid(mAdjustCapMap.get(sUom)))
            {
                // Map values must be Double, otherwise the cast throws ClassCastException.
                dAdjustCap = ((Double)mAdjustCapMap.get(sUom)).doubleValue()*adjustmentFactor;
            }
            if (YFCLogUtil.isVerboseEnabled()) {
	            cat.verbose("#####UOM||AdjustCapFromMap are: "+sUom+"||"+dAdjustCap);
	            cat.verbose("#####oExistingConsmptnDtls.getAdjustCapacity(sUom): "+oExistingConsmptnDtls.getAdjustCapacity(sUom));
                cat.verbose("#####Setting adjustCap as:"+(oExistingConsmptnDtls.getAdjustCapacity(sUom)+dAdjustCap));
            }
            oExistingConsmptnDtls.setAdjustCapacity(oExistingConsmptnDtls.getAdjustCapacity(sUom)+dAdjustCap, sUom);
        }
        
        // The adjusted instance stays in the cache for the persist pass, and the caller receives a
        // clone of it.
        return (YFS_Res_Pool_Consmptn_Dtls) oExistingConsmptnDtls.clone();
    }

    /*
      (non-Javadoc)
     * [Framework Method]
     * @see com.pelmevel.shared.inv.INVTransactionCache#persistCachedResPoolConsmptnDtls(com.pelmevel.shared.ycp.YFSContext)
     */
    public void persistCachedResPoolConsmptnDtls(YFSContext oEnv)
    {
        // Nothing has been cached, so there is nothing to write.
        if( colConsumptionDetailList == null)
            return;
        
        cat.beginTimer("persistCachedResPoolConsmptnDtls");

        // The external capacity-change event check runs once for the whole pass and not for each
        // detail.
        YFSEventManager oEventManager = new YFSEventManager();
        boolean bRaiseExCapChangeEvent = oEventManager.isRaiseEventReqd( oEnv, 
            "CAPACITY_CHANGE", "EXTERNAL_CAPACITY_CHANGE");

        // Maps provider organization code to a map of pool to a list of detail clones. It is
        // filled inside the loop and used for a single external event after the loop.
        Map mProviderOrgResPoolCapMap = new HashMap();

        INVConsumptionDetailsComparator oComparator = new INVConsumptionDetailsComparator();
        if (cat.isDebugEnabled())
        {
            cat.debug("Before sort colConsumptionDetailList:");
            cat.debug(colConsumptionDetailList);
        }
        //Sort the list to make sure deletes happen before updates. Updates in turn should happen before inserts.
        Collections.sort(colConsumptionDetailList, oComparator);
        if (cat.isDebugEnabled())
        {
            cat.debug("After sort colConsumptionDetailList:");
            cat.debug(colConsumptionDetailList);
            cat.debug("Sorted consumption details. Only showing IsNew, OrderHeader, Release, CurrentCapacityy");

            Iterator i = colConsumptionDetailList.iterator();
            while (i.hasNext()) {
                YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls =
                    (YFS_Res_Pool_Consmptn_Dtls) i.next();
                    
                cat.debug(
                    oConsmptnDtls.isNewRecord() 
                    + "," + oConsmptnDtls.getOrder_Header_Key()
                    + "," + oConsmptnDtls.getOrder_Release_Key()
                    + "," + oConsmptnDtls.getCurrentCapacity()
                    );
            } 
        }

        // An explicit iterator is used so that details can be removed from the cached list while
        // it is being walked.
        Iterator i = colConsumptionDetailList.iterator();
        while( i.hasNext() ) {
          YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) i.next();
          YFS_Res_Pool_Capcty_Consmptn oCapConsmptn = oConsmptnDtls.getResPoolCapctyConsmptn();
          
          // The pool is fetched through the factory's cache. The rules below read its capacity UOM
          // and capacity attribute names.
          YFS_Res_Pool oResPool = INVFactory.getCache(oEnv).getResourcePool(oEnv,  oCapConsmptn.getResource_Pool_Key());
          
          // Reads the current detail row from the database by its identifying columns, not from
          // the cache, so changes made by other transactions since caching are seen.
          YFS_Res_Pool_Consmptn_Dtls oExistingConsmptnDtls = getExistingConsmptnDtls(oEnv, oConsmptnDtls);
          if (oExistingConsmptnDtls != null)
          {
            oExistingConsmptnDtls.getResPoolCapctyConsmptn(); // dont really need it
            
          }
          // A detail whose adjustments are all zero is left untouched and stays in the list.
          if (!hasCapacitiesToAdjust(oConsmptnDtls)) {
              continue;
          }
                      
          // A detail that has no database row and any negative adjustment is dropped from the list
          // and never inserted.
          if (oExistingConsmptnDtls == null && isAnyCapacityNegative(oConsmptnDtls)) {
            i.remove();
            continue;
          }
          // if this is an existing release based consumption detail, and the adjust-capacity is greater than
          // 0, never update the consumption record, but only the capacity.
          // Just having a reservation in unscheduled queue should not destroy the appointment
          if (oExistingConsmptnDtls != null &&
            YFCCommon.equals(oResPool.getCapacity_Uom(), "RELEASE") &&
            YFCDoubleUtils.greaterThan(oConsmptnDtls.getAdjustCapacity("RELEASE"), 0.0))
          {
            // Because this skips the clearing at the end of the loop body, the detail keeps its
            // pending adjustments.
            continue;      // goto next consumption detail as we do not want to update the consumption detail record
          }          
          // Add capacity consumed per resource to consumption map. The capacity consumed against the resource
          // needs to be raised in the self contained or external event.
          YFS_Organization oProviderOrg = YCPFactory.getCache(oEnv).getOrganization(oEnv,
                          oCapConsmptn.getResourcePool().getProvider_Organization_Code());
          // Copies are collected only when the provider organization keeps capacity externally and
          // the event is configured.
          if( YFCCommon.equals(oProviderOrg.getCapacity_Kept_Externally(), "Y") && bRaiseExCapChangeEvent ){
              addConsmptnDtlsToExternalCapMap(mProviderOrgResPoolCapMap, oCapConsmptn.getResourcePool(), 
                      oConsmptnDtls);
          }

          // The shared capacity-consumption row is adjusted first, using a map of capacity XML
          // name to adjustment. The returned row may have a different key from the one the detail
          // held before.
          YFS_Res_Pool_Capcty_Consmptn oUpdatedCapConsmptn = INVManageCapacityReservation
          .adjustResPoolCapConsumption(oEnv, oCapConsmptn,
              getCapacityMapForCapConsumption(oConsmptnDtls));
          if (oUpdatedCapConsmptn != null)
          {
            // The returned row gets the pool and resource objects already resolved, so code that
            // reads getResourcePool from this detail later still works.
            oUpdatedCapConsmptn.setResourcePool( oConsmptnDtls.getResPoolCapctyConsmptn().getResourcePool());
            oUpdatedCapConsmptn.setServiceResource( oConsmptnDtls.getResPoolCapctyConsmptn().getServiceResource());
            oConsmptnDtls.setResPoolCapctyConsmptn( oUpdatedCapConsmptn );
            oConsmptnDtls.setRes_Pool_Capcty_Consmptn_Key( oUpdatedCapConsmptn
                .getRes_Pool_Capcty_Consmptn_Key() );
            if (oExistingConsmptnDtls != null &&
              !YFCCommon.equals(oExistingConsmptnDtls.getRes_Pool_Capcty_Consmptn_Key(), oUpdatedCapConsmptn.getRes_Pool_Capcty_Consmptn_Key()))
            {
              // The database detail points to a different capacity row, so it is treated as
              // missing and the insert path is taken.
              oExistingConsmptnDtls = null;  // Not the same. This is a bad cache entry. Don't use it
            }
          }
          // This snapshot is the "before/after" source handed to raiseFreedOrFilledEventIfRequired
          // at the end of each iteration.
          YFS_Res_Pool_Consmptn_Dtls oConsumptionPriorToUpdate = YFS_Res_Pool_Consmptn_Dtls.newInstance(oEnv);
          if (oExistingConsmptnDtls == null)
          {            
            oConsumptionPriorToUpdate.copyFrom(oConsmptnDtls);    // creating a check point first copies everything. We will throw some in later
            oConsumptionPriorToUpdate.createCheckPoint("Initial");
            oConsumptionPriorToUpdate.setResPoolCapctyConsmptn(oConsmptnDtls.getResPoolCapctyConsmptn());
            try
            {
              // For an insert, each capacity attribute is set to the full adjustment, because
              // there is no stored value to add to. The snapshot is copied again so that it
              // carries the values being inserted on top of its checkpoint.
              setAdjustedCapacityOnConsmptnDtls( oResPool, oConsmptnDtls);
              oConsumptionPriorToUpdate.copyFrom(oConsmptnDtls);
              oConsmptnDtls.insert();
            }
            catch (YFCDBException e)
            {
                        // There is a potential race condition. This means that during the time of checking, another
                        // insert came and created the record

              oExistingConsmptnDtls = getExistingConsmptnDtls(oEnv, oConsmptnDtls);
              if (oExistingConsmptnDtls == null)  throw e; // the insert failed for a different reason
              
                        // if the record existed after we finished inserting, there was a race condition. Perform an
                        // update
                        YFS_Res_Pool_Consmptn_Dtls oUpdateConsmptnDtls = updateConsumptionDtls(oEnv, oResPool,
                                                oExistingConsmptnDtls, oConsmptnDtls, oConsumptionPriorToUpdate);
                        // The merged row dropped to zero and was deleted, so the detail is removed
                        // from the list and the rest of this iteration is skipped.
                        if (oUpdateConsmptnDtls == null) {    // no capacity left
                          i.remove();
                          continue;     // go to the next consumption detail
                        }
            }
          }
          else      // existing consumption detail
          {
            // The snapshot copies the stored row before the checkpoint is taken, so the checkpoint
            // reflects the database state before this update.
            oConsumptionPriorToUpdate.copyFrom(oExistingConsmptnDtls);
            oConsumptionPriorToUpdate.setResPoolCapctyConsmptn(oExistingConsmptnDtls.getResPoolCapctyConsmptn());
            oConsumptionPriorToUpdate.createCheckPoint("Initial");
            YFS_Res_Pool_Consmptn_Dtls oUpdateConsmptnDtls = updateConsumptionDtls(oEnv, oResPool,
                oExistingConsmptnDtls, oConsmptnDtls, oConsumptionPriorToUpdate);
            if (oUpdateConsmptnDtls == null) {    // no capacity left
              // The stored row reached zero and was deleted, or had disappeared, so the detail is
              // removed from the cached list. The event is still raised below using the snapshot.
              i.remove();
            }
          }
          oConsmptnDtls.setAdjustCapacityMap(new HashMap());    //clear any adjustment as the adjustment for this record is complete
          oConsmptnDtls.bIsUpdated = false;                    // consumption record is persisted already
          
          // The event helper takes a collection of pools, so the single pool is wrapped in one.
          Collection<YFS_Res_Pool> colResourcePools = new ArrayList<>();
          colResourcePools.add(oResPool);
          
          //raise FILLED/FREED events if needed.
          
          INVResourceUtils.raiseFreedOrFilledEventIfRequired(oEnv, oConsumptionPriorToUpdate, colResourcePools);          
        }
        
        // One external event covers every provider organization collected during the loop.
        if( mProviderOrgResPoolCapMap.size() > 0 )
            INVResourceUtils.raiseExternalCapacityEvent( oEnv, mProviderOrgResPoolCapMap );
        
        // An exception inside the loop leaves this timer unended.
        cat.endTimer("persistCachedResPoolConsmptnDtls");
    }

    /**
     * True as soon as one of the pool's capacity UOMs has a non-zero adjustment. A pool with no
     * capacity UOMs yields false, which makes the persist pass skip the detail.
     */
    private boolean hasCapacitiesToAdjust(YFS_Res_Pool_Consmptn_Dtls oConsDtls) {
        YFS_Res_Pool oResPool = oConsDtls.getResPoolCapctyConsmptn().getResourcePool();
        Iterator iter = oResPool.getCapacityUOMList().iterator();
        while (iter.hasNext()) {
            final String sUOM = (String) iter.next();
            double dCurrentCap = oConsDtls.getAdjustCapacity(sUOM);
            if (!YFCDoubleUtils.equals(dCurrentCap, 0.0)) {
                // existance of one implies true
                return true;
            }
        }
        return false;
    }
    
    /**
     * True as soon as any capacity UOM of the pool has a negative adjustment. It is used only for
     * details that have no database row yet.
     */
    private boolean isAnyCapacityNegative(YFS_Res_Pool_Consmptn_Dtls oConsDtls) {
        YFS_Res_Pool oResPool = oConsDtls.getResPoolCapctyConsmptn().getResourcePool();
        Iterator iter = oResPool.getCapacityUOMList().iterator();
        while (iter.hasNext()) {
            final String sUOM = (String) iter.next();
            double dCurrentCap = oConsDtls.getAdjustCapacity(sUOM);
            if (YFCDoubleUtils.lessThan(dCurrentCap, 0.0)) {
                // existance of one implies true
                return true;
            }
        }
        return false;
    }
    
    /**
     * Overwrites every capacity attribute of the detail with the adjustment for its UOM rather
     * than adding to it. It is used only on the insert path, where there is no stored value to add
     * to.
     */
    private void setAdjustedCapacityOnConsmptnDtls(YFS_Res_Pool oResPool, YFS_Res_Pool_Consmptn_Dtls oConsDtls) {
      Iterator iter = oResPool.getConsmptnDtlCapacityXMLNames().iterator();
      while (iter.hasNext()) {
        final String sConsDtlXMLName = (String)iter.next();

        oConsDtls.setAttrForXMLName( sConsDtlXMLName, new Double(oConsDtls.getAdjustCapacity(
          oResPool.getUOMForConsmptnDtlXMLName(sConsDtlXMLName))));
      }  
        
    }
    
    /*
     * This function uses the adjustment values stored on the consumption details object and
     * creates a capacity consumption map with these values.
     */
    private Map getCapacityMapForCapConsumption(YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls)
    {
        // Create a capacity consumption map
        Map mConsmptnMap = new HashMap();
        // Get Resource Pool from the consumption detail
        YFS_Res_Pool oResPool = oConsmptnDtls.getResPoolCapctyConsmptn().getResourcePool();
        // Get a list of UOM's for the pool
        Iterator iter = oResPool.getCapacityUOMList().iterator();
        // Go through the UoM's and get the consumed capacity from the consumption details
        // and map that to the consumption XML Name for the UOM
        while (iter.hasNext()) {
            // The UOM is translated to the capacity-consumption XML name used as the map key. For
            // example, UOM "EA" with an adjustment of 2.5 becomes an entry mapping the name for
            // "EA" to 2.5.
            final String sUOM = (String) iter.next();
            final String sCapConsXMLName = oResPool.getCapConsmptnXMLNameForUOM(sUOM);
            mConsmptnMap.put(sCapConsXMLName,
                              new Double(oConsmptnDtls.getAdjustCapacity(sUOM)));
        }
        return mConsmptnMap;
    }

    /**
     * Always queries the database, never the cached list.
     */
    private YFS_Res_Pool_Consmptn_Dtls getExistingConsmptnDtls(final YFSContext oEnv,
        YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls)
    {
        PLTQueryBuilder bldr = getExistingConsmptnDtlWC(oConsmptnDtls);
        return YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().selectWithWhere(oEnv, bldr);
    }
    
    /**
     * Every identifying column is always constrained. A void value is matched against the blank
     * literal ' ', except the release key, which uses appendVoid. The capacity-consumption key is
     * added only when set, so details under different capacity rows stay apart.
     */
    PLTQueryBuilder getExistingConsmptnDtlWC(YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls) {
        PLTQueryBuilder bldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance());
        if(!YFCCommon.isVoid(oConsmptnDtls.getReservation_ID())) {
            bldr.appendString("RESERVATION_ID", "=", oConsmptnDtls.getReservation_ID());
        } else bldr.append(" RESERVATION_ID = ' '");
        
        if(!YFCCommon.isVoid(oConsmptnDtls.getOrder_Line_Key())) {
            bldr.appendAND().appendString("ORDER_LINE_KEY", "=", oConsmptnDtls.getOrder_Line_Key());
        } else bldr.append(" AND ORDER_LINE_KEY = ' '");

        if(!YFCCommon.isVoid(oConsmptnDtls.getOrder_Header_Key())) {
            bldr.appendAND().appendString("ORDER_HEADER_KEY", "=", oConsmptnDtls.getOrder_Header_Key());
        } else bldr.append(" AND ORDER_HEADER_KEY = ' '");

        if(!YFCCommon.isVoid(oConsmptnDtls.getOrder_Release_Key())) {
            bldr.appendAND().appendString("ORDER_RELEASE_KEY", "=", oConsmptnDtls.getOrder_Release_Key());
        } else bldr.appendAND().appendVoid("ORDER_RELEASE_KEY");

        if(!YFCCommon.isVoid(oConsmptnDtls.getWork_Order_Key())) {
            bldr.appendAND().appendString("WORK_ORDER_KEY", "=", oConsmptnDtls.getWork_Order_Key());
        } else bldr.append(" AND WORK_ORDER_KEY = ' '");

        if(!YFCCommon.isVoid(Long.toString(oConsmptnDtls.getAppt_Seq()))) {
            bldr.appendAND().appendLong("APPT_SEQ", "=",oConsmptnDtls.getAppt_Seq());
        } else bldr.append(" AND APPT_SEQ = 0");

        if(!YFCCommon.isVoid(oConsmptnDtls.getRes_Pool_Capcty_Consmptn_Key())) {
            bldr.appendAND().appendString("RES_POOL_CAPCTY_CONSMPTN_KEY", "=",oConsmptnDtls.getRes_Pool_Capcty_Consmptn_Key());
        }
        return bldr;
    }

    /**
     * Stores a clone of the detail, not the cached instance, under provider organization code and
     * then pool. The first detail for an organization creates the inner map; later ones append to
     * the pool's list, creating that list when needed.
     */
    private static void addConsmptnDtlsToExternalCapMap(Map mProviderOrgResPoolCapMap, YFS_Res_Pool oResourcePool,
            YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls) {

        List colConsmptnDtlsList = null;
        YFS_Res_Pool_Consmptn_Dtls oCopyConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) oConsmptnDtls.clone();
        if( mProviderOrgResPoolCapMap.containsKey(oResourcePool.getProvider_Organization_Code() ) ) {
            Map mExRPCapMap = (Map) mProviderOrgResPoolCapMap.get(
                    oResourcePool.getProvider_Organization_Code() );
            colConsmptnDtlsList = (List) mExRPCapMap.get( oResourcePool );
            if( colConsmptnDtlsList == null )
                colConsmptnDtlsList = new ArrayList();
            colConsmptnDtlsList.add( oCopyConsmptnDtls );
            mExRPCapMap.put( oResourcePool, colConsmptnDtlsList );
        }
        else {
            Map mExRPCapMap = new HashMap();
            colConsmptnDtlsList = new ArrayList();
            colConsmptnDtlsList.add( oCopyConsmptnDtls );
            mExRPCapMap.put( oResourcePool, colConsmptnDtlsList );
            mProviderOrgResPoolCapMap.put( oResourcePool.getProvider_Organization_Code(), mExRPCapMap );
        }

    }

    /**
     * Locks the stored row and adds the adjustments to it, clamping each capacity at zero.
     * Example: stored 5 plus adjustment -7 gives 0; stored 5 plus 2 gives 7. If every capacity
     * ends at zero, the row is deleted and null is returned. Otherwise both flags are copied, the
     * row is updated, and the caller's detail is synced to it. The event snapshot always receives
     * the final state.
     */
    private static YFS_Res_Pool_Consmptn_Dtls updateConsumptionDtls(YFSContext oEnv, YFS_Res_Pool oResPool,
                YFS_Res_Pool_Consmptn_Dtls oExistingConsmptnDtls, YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls, 
                YFS_Res_Pool_Consmptn_Dtls oEventConsmptnDtls)
    {
        YFS_Res_Pool_Consmptn_Dtls oUpdateConsmptnDtls = YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().selectWithPKForUpdWait(oEnv, oExistingConsmptnDtls.getRes_Pool_Consmptn_Dtls_Key());
        // The row vanished between the earlier read and this lock, so the event snapshot is set to
        // zero capacity and null tells the caller to drop the detail.
        if (oUpdateConsmptnDtls == null) {    // this can happen when records are deleted at the same time as we are updating.
          // set the capacity to 0 for the event
          oEventConsmptnDtls.setCapacity(0.0);
          return null;
        }
        boolean bAreAllCapacitiesZeroed = true;
        Iterator iter = oResPool.getConsmptnDtlCapacityXMLNames().iterator();
        while (iter.hasNext()) {
          final String sConsDtlXMLName = (String) iter.next();
          double dUpdateCapacity = oConsmptnDtls.getAdjustCapacity( oResPool.getUOMForConsmptnDtlXMLName(sConsDtlXMLName));
          // add the capacity post locking
          if ( !YFCObject.isVoid(oUpdateConsmptnDtls.getAttrForXMLName (sConsDtlXMLName))) {
            // Stored capacity attributes are unboxed as Double, so a stored value of another type
            // throws ClassCastException.
            dUpdateCapacity += (Double) oUpdateConsmptnDtls.getAttrForXMLName (sConsDtlXMLName);
          }
          // set the capacity for the unit of measure record to 0 if the record is negative
          if ( YFCDoubleUtils.greaterThan(dUpdateCapacity, 0.0) ) {
            bAreAllCapacitiesZeroed = false;
          } else {
            dUpdateCapacity = 0.0;
          }
         oUpdateConsmptnDtls.setAttrForXMLName (sConsDtlXMLName, new Double(dUpdateCapacity));
        }
        if (bAreAllCapacitiesZeroed) {
          oEventConsmptnDtls.copyFrom(oUpdateConsmptnDtls);       // first copy all the data
          oUpdateConsmptnDtls.delete();
          return null;      // no reason to update this
        }
        oUpdateConsmptnDtls.setCapacity_Overridden(oConsmptnDtls.getCapacity_Overridden());
        oUpdateConsmptnDtls.setIs_Slot_Based(oConsmptnDtls.getIs_Slot_Based());
        oEventConsmptnDtls.copyFrom(oUpdateConsmptnDtls);       // at this point you wil have a full copy into the event object. As this is the updated object
        oUpdateConsmptnDtls.update();
        oConsmptnDtls.copyFrom(oUpdateConsmptnDtls);  //synchronize the consumption details. Same PK
        return oUpdateConsmptnDtls;
    }

    /**
     * Replaces only the slot-based and capacity-overridden flags on the matching cached detail,
     * then returns a clone. The capacity adjustments are left unchanged.
     */
    public YFS_Res_Pool_Consmptn_Dtls updateCachedResPoolConsmptnDtls(final YFSContext oEnv,
            YFS_Res_Pool_Consmptn_Dtls oAdjustingConsmptnDtls)
    {
        //Search with proper ResPoolKey if existing, or with Reservation Id, Order Line Key 
        //OR Order + Release key being populated.
        //If not found, then throw error. No updates should happen without insert.
        YFS_Res_Pool_Consmptn_Dtls oExistingConsmptnDtls = searchInConsmptnDtlsList( oEnv, 
                oAdjustingConsmptnDtls.getResPoolCapctyConsmptn().getResource_Pool_Key(), 
                oAdjustingConsmptnDtls.getResPoolCapctyConsmptn().getService_Resource_ID(),
                oAdjustingConsmptnDtls.getResPoolCapctyConsmptn().getService_Resource_Key(),
                oAdjustingConsmptnDtls.getStartTimestampInRPTimeZone(), 
                oAdjustingConsmptnDtls.getEndTimestampInRPTimeZone(),
                oAdjustingConsmptnDtls.getReservation_ID(),
                oAdjustingConsmptnDtls.getOrder_Header_Key(),
                oAdjustingConsmptnDtls.getOrder_Line_Key(),            
                oAdjustingConsmptnDtls.getOrder_Release_Key(),
                oAdjustingConsmptnDtls.getWork_Order_Key(),
                oAdjustingConsmptnDtls.getAppt_Seq() );

        // As in adjustCachedResPoolConsmptnDtls, code INV71_7 means no matching detail is cached.
        if( oExistingConsmptnDtls == null ) {
            YFCException oEx = new YFCException( "INV71_7" );
            throw oEx;
        }
        oExistingConsmptnDtls.setIs_Slot_Based(oAdjustingConsmptnDtls.getIs_Slot_Based());
        oExistingConsmptnDtls.setCapacity_Overridden(oAdjustingConsmptnDtls.getCapacity_Overridden());
        return (YFS_Res_Pool_Consmptn_Dtls) oExistingConsmptnDtls.clone();
    }

    /**
     * Tries the cache first, then the database. A row found in the database is added to the
     * serial-number table before it is returned.
     */
    public YFS_Global_Serial_Num getGlobalSerialNum(final YFSContext oEnv, String sGlobalSerialKey, String sInventoryItemKey, String sSerialNo)
    {
        YFS_Global_Serial_Num obj = getGlobalSerialNumFromCache(oEnv, sGlobalSerialKey, sInventoryItemKey, sSerialNo);
        if (null != obj) {
            return obj;
        }
        PLTQueryBuilder bldr = getGlobalSerialNumWC(sGlobalSerialKey, sInventoryItemKey, sSerialNo);
        obj = YFS_Global_Serial_NumDBHome.getInstance().selectWithWhere(oEnv, bldr);
        String key;
        if ( null != obj) {
            key = prepKey(obj.getInventory_Item(), obj.getSerial_No(), "", "");
            
            addObjectToCache(YFS_Global_Serial_Num.getTableCode(), key, obj);
            addObjectToCache(YFS_Global_Serial_Num.getTableCode(), obj.getGlobal_Serial_Key(), obj);
        }
        return obj;
    }

    /**
     * A given global serial key takes precedence. Otherwise the query matches inventory item key
     * and serial number.
     */
    PLTQueryBuilder getGlobalSerialNumWC(String sGlobalSerialKey, String sInventoryItemKey,
            String sSerialNo) {
        PLTQueryBuilder bldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Global_Serial_NumDBHome.getInstance());
    	if (!YFCObject.isVoid(sGlobalSerialKey)) bldr.appendString("GLOBAL_SERIAL_KEY", "=", sGlobalSerialKey);
    	else {
    		bldr.appendString("INVENTORY_ITEM_KEY", "=", sInventoryItemKey);
    		bldr.appendAND().appendString("SERIAL_NO", "=", sSerialNo);
    	}
    	return bldr;
	}
	/**
	 * Only tries the cache when a global key is given, or when both item key and serial are given.
	 * The global key is looked up first, as "KEY|||", then the pair, as "ITEMKEY|SERIAL||". Null
	 * means no entry was found or the arguments were insufficient.
	 */
	public YFS_Global_Serial_Num getGlobalSerialNumFromCache(YFSContext oEnv, String sGlobalSerialKey, String sInventoryItemKey, String sSerialNo)
	{
	        YFS_Global_Serial_Num obj = null;
	        if ((!YFCObject.isVoid(sInventoryItemKey) && !YFCObject.isVoid(sSerialNo)) ||
	                 !YFCObject.isVoid(sGlobalSerialKey)) {
	            String key = "";
	            if (!YFCObject.isVoid(sGlobalSerialKey)) {
	                key = prepKey(sGlobalSerialKey,"","","");
	                obj = (YFS_Global_Serial_Num) getObjectFromCache(YFS_Global_Serial_Num.getTableCode(), key);
	                if (!YFCObject.isNull(obj)) {
	                    return obj;
	                }
	            }
	            if (!YFCObject.isVoid(sInventoryItemKey) && !YFCObject.isVoid(sSerialNo)) {
	                key = prepKey(sInventoryItemKey,sSerialNo,"","");
	                obj = (YFS_Global_Serial_Num) getObjectFromCache(YFS_Global_Serial_Num.getTableCode(), key);
	                if (!YFCObject.isNull(obj)) {
	                    return obj;
	                }
	            }
	        }
	        return obj;
	}

    /**
     * Stores the serial under prepKey forms of its primary key and of item key plus serial, the
     * same forms that getGlobalSerialNumFromCache builds. A key that is already present keeps its
     * earlier object.
     */
    public void addGlobalSerialNumToCache(YFSContext oEnv, YFS_Global_Serial_Num oSerial)
    {
            String sPK = prepKey( oSerial.getGlobal_Serial_Key(), "", "", "" );
            String sUK = prepKey( oSerial.getInventory_Item_Key(), oSerial.getSerial_No(), "", "" );

            if ( this.getObjectFromCache(YFS_Global_Serial_Num.getTableCode(), sPK) == null )
                    this.addObjectToCache( YFS_Global_Serial_Num.getTableCode(), sPK, oSerial );

            if ( this.getObjectFromCache(YFS_Global_Serial_Num.getTableCode(), sUK) == null )
                    this.addObjectToCache( YFS_Global_Serial_Num.getTableCode(), sUK, oSerial );
    }
    
    /**
     * The placeholder holds only the search keys. It goes to the absent list and not to the
     * consumption-detail list, so the persist pass never sees it.
     */
    private void createAndAddConsmptnDtlsToNotFoundList(YFSContext oEnv,
            String sReservationID,
            String sOrderLineKey,
            String sWorkOrderKey,
            long lApptSeq)
    {
        if(cat.isDebugEnabled())
        {
            cat.debug("Did not find consumption dtls in DB. Adding to the not found list: " + 
                    YFCEntityDBHome.fixDBString(sReservationID) + "::" + 
                    YFCEntityDBHome.fixDBString(sOrderLineKey) + "::" + 
                    YFCEntityDBHome.fixDBString(sWorkOrderKey) + "::" + 
                    String.valueOf(lApptSeq));
        }
        
        // Only the fields that the three absent-list searches compare are set.
        YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls =
            YFS_Res_Pool_Consmptn_Dtls.newInstance( oEnv );
        oConsmptnDtls.setReservation_ID( sReservationID );
        oConsmptnDtls.setOrder_Line_Key( sOrderLineKey );
        oConsmptnDtls.setWork_Order_Key( sWorkOrderKey );
        oConsmptnDtls.setAppt_Seq( lApptSeq );
        
        if( colNotFoundConsumptionDetailList == null )
        {
            colNotFoundConsumptionDetailList = new ArrayList();
        }
        
        colNotFoundConsumptionDetailList.add(oConsmptnDtls);
    }
    /**
     * The two-argument form asks for a locked read.
     */
    public YFS_Inventory_Item_Node_Cost getInventoryItemNodeCost(final YFSContext oEnv, String sInvItemKey, String sShipNode)
    {
        return getInventoryItemNodeCost(oEnv, sInvItemKey, sShipNode, true);
    }
    
    /**
     * Returns the cached record suitable for the requested lock mode, otherwise reads the
     * database, passing bLock for both lock flags of selectWithWhere, and caches what it finds
     * under the same mode.
     */
    public YFS_Inventory_Item_Node_Cost getInventoryItemNodeCost(final YFSContext oEnv, String sInvItemKey, String sShipNode, boolean bLock)
    {
        YFS_Inventory_Item_Node_Cost obj = getInventoryItemNodeCostFromCache(oEnv, sInvItemKey, sShipNode, bLock);
        if (!YFCObject.isNull(obj)) {
            return obj;
        }
        
        PLTQueryBuilder bldr = getInventoryItemNodeCostWC(sInvItemKey, sShipNode);
        obj = YFS_Inventory_Item_Node_CostDBHome.getInstance().selectWithWhere(oEnv, bldr, bLock, bLock);
        if (null != obj) {
            addInventoryItemNodeCostRecord(oEnv, obj, bLock);
        }
        return obj;
    }

	/**
	 * A record cached as locked, under key "item|node||", serves both lock modes. An unlocked one,
	 * under "item|node|NO_LOCK|", is returned only when bLock is false, so a locked request never
	 * receives an unlocked copy. Both arguments are trimmed, so null throws NullPointerException.
	 */
	public YFS_Inventory_Item_Node_Cost getInventoryItemNodeCostFromCache(YFSContext oEnv,
			String sInvItemKey, String sShipNode, boolean bLock) {
		// Lock statement, if not, the most up to date value may not be there.
        String key = prepKey(sInvItemKey.trim(), sShipNode.trim(), null, null);
        YFS_Inventory_Item_Node_Cost oLockedObjInCache = (YFS_Inventory_Item_Node_Cost)
        	getObjectFromCache( YFS_Inventory_Item_Node_Cost.getTableCode(), key);
        if (!YFCObject.isNull(oLockedObjInCache)) {
            if (cat.isDebugEnabled()) {
                cat.debug("InventoryItemNodeCost " + key + " exists in cache");
            }
            return oLockedObjInCache;
        }
        if (!bLock) {
            key = prepKey(sInvItemKey.trim(), sShipNode.trim(), "NO_LOCK", null);
            YFS_Inventory_Item_Node_Cost oUnlockedObj = (YFS_Inventory_Item_Node_Cost)
            	getObjectFromCache( YFS_Inventory_Item_Node_Cost.getTableCode(), key);
            if (null != oUnlockedObj) {
                if (cat.isDebugEnabled()) {
                    cat.debug("InventoryItemNodeCost " + key + " exists in cache");
                }
            }
            return oUnlockedObj;
        }
		return null;
	}
    
    /**
     * Matches INVENTORY_ITEM_KEY and SHIPNODE_KEY joined by AND.
     */
    private static PLTQueryBuilder getInventoryItemNodeCostWC(String sInvItemKey,
			String sShipNode) {
		StringBuffer sSqlStmt = new StringBuffer();
	    sSqlStmt.append(" WHERE INVENTORY_ITEM_KEY='" + sInvItemKey + "'");
	    sSqlStmt.append(" AND SHIPNODE_KEY='" + sShipNode + "'");
	    PLTQueryBuilder bldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_Item_Node_CostDBHome.getInstance());
	    bldr.appendWHERE().appendString("INVENTORY_ITEM_KEY", "=" , sInvItemKey);
	    bldr.appendAND().appendString("SHIPNODE_KEY", "=" , sShipNode);
	    return bldr;
	}

	/**
	 * Looks up by primary key in the cache, then reads the database without a lock and caches what
	 * it finds.
	 */
	public YFS_Inventory_Pending_Adj getInventoryPendingAdj(final YFSContext oEnv, String sAdjustmentKey)
    {
        YFS_Inventory_Pending_Adj obj = (YFS_Inventory_Pending_Adj)
            getObjectFromCache(YFS_Inventory_Pending_Adj.getTableCode(), sAdjustmentKey);
        if (!YFCObject.isNull(obj)) {
            return obj;
        }
        
        // Don't Lock because there's very slim chance that it'll be modified
        obj = YFS_Inventory_Pending_AdjDBHome.getInstance().selectWithPK(oEnv, sAdjustmentKey);
        if (null != obj) {
            addInventoryPendingAdjRecord(oEnv, obj);
        }
        return obj;
        
    }

    /**
     * Looks up by primary key. A database hit is cached under both its primary key and item|tag
     * key.
     */
    public YFS_Inventory_Tag getInventoryTag(final YFSContext oEnv, String sInventoryTagKey)
    {
        YFS_Inventory_Tag obj = (YFS_Inventory_Tag)
            getObjectFromCache(YFS_Inventory_Tag.getTableCode(), sInventoryTagKey);
        if (!YFCObject.isNull(obj)) {
            return obj;
        }
        
        // Don't Lock because there's very slim chance that it'll be modified
        obj = YFS_Inventory_TagDBHome.getInstance().selectWithPK(oEnv, sInventoryTagKey);
        if (null != obj) {
            addInventoryTagRecord(oEnv, obj);
        }
        return obj;
    }
    
    /**
     * The cache key is "itemKey|tagNumber||", the same form that addInventoryTagRecord stores, so
     * a tag loaded by primary key is found here too.
     */
    public YFS_Inventory_Tag getInventoryTag(final YFSContext oEnv, String sTagNumber, String sInventoryItemKey)
    {
        String key = prepKey(sInventoryItemKey, sTagNumber, null, null);
        YFS_Inventory_Tag obj = (YFS_Inventory_Tag) getObjectFromCache(YFS_Inventory_Tag.getTableCode(), key);
        if (!YFCObject.isNull(obj)) {
            return obj;
        }

        PLTQueryBuilder bldr = getInventoryTagWC(sTagNumber, sInventoryItemKey);
        obj = YFS_Inventory_TagDBHome.getInstance().selectWithWhere(oEnv, bldr);

        if (null != obj) {
            addInventoryTagRecord(oEnv, obj);
        }
        return obj;

    }

    private static PLTQueryBuilder getInventoryTagWC(String sTagNumber, String sInventoryItemKey ) {
        PLTQueryBuilder bldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_TagDBHome.getInstance());
        bldr.appendString("TAG_NUMBER", "=", sTagNumber);
        bldr.appendAND().appendString("INVENTORY_ITEM_KEY", "=", sInventoryItemKey);
        return bldr;
    }

    /**
     * Reads the database with a waiting row lock, so a shipment obtained this way is locked for
     * the rest of the transaction.
     */
    public YFS_Inventory_Shipment getInventoryShipment(final YFSContext oEnv, String sInvShipmentKey)
    {
        YFS_Inventory_Shipment obj = (YFS_Inventory_Shipment)
            getObjectFromCache(YFS_Inventory_Shipment.getTableCode(), sInvShipmentKey);
        if (!YFCObject.isNull(obj)) {
            return obj;
        }
        
        obj = YFS_Inventory_ShipmentDBHome.getInstance().selectWithPKForUpdWait(oEnv, sInvShipmentKey);
        
        if (null != obj) {
            addInventoryShipmentRecord(oEnv, obj);
        }
        return obj;
    }

    /**
     * Reads the reservation by key through a where builder and caches it under its reservation
     * key.
     */
    public YFS_Inventory_Reservation getInventoryReservation(final YFSContext oEnv,
            String sInventoryReservationKey)
    {
        // Check if the reservation exists in the transaction cache
        YFS_Inventory_Reservation oReservation = (YFS_Inventory_Reservation)
            getObjectFromCache(YFS_Inventory_Reservation.getTableCode(),
                sInventoryReservationKey);

        if (oReservation != null) {
            return oReservation;
        }
               
        // If the reservation is not in the cache, retrieve it from the database
        cat.debug("Inventory Reservation not currently in cache:"+sInventoryReservationKey);        
        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_Inventory_ReservationDBHome.getInstance());
        qBldr.appendString("INVENTORY_RESERVATION_KEY","=",sInventoryReservationKey);
        oReservation =
            YFS_Inventory_ReservationDBHome.getInstance().selectWithWhere( oEnv, qBldr );

        if (oReservation != null) {
            addReservationToCache(oReservation);
        }

        return oReservation;
    }

    /**
     * Returns whether anything was stored. Only a null reservation yields false.
     */
    public boolean addReservationToCache(YFS_Inventory_Reservation oReservation)
    {     
        if (oReservation != null) {
            addObjectToCache(YFS_Inventory_Reservation.getTableCode(),
                    oReservation.getInventory_Reservation_Key(), oReservation);
            return true;
        }
        return false;
    }
    
    /**
     * Changes Demand or Supply
     * @param ctx
     * @param sOrgCode
     * @param sInventoryItemKey
     * @param sShipNodeKey
     * @param dQty
     */
    public void updateActivityQuantity(YFSContext ctx, String sOrgCode, 
    		String sInventoryItemKey, String sShipNodeKey, Double dQty, YDate demandOrSupplyChgDate)
    {
        cat.debug("updateActivityQuantity: OrgCode=" + sOrgCode + ", InvItemKey=" + sInventoryItemKey + ", ShipNode=" + sShipNodeKey + ", Quantity=" + dQty + ", DemandOrSupplyChgDate=" + demandOrSupplyChgDate);
		// The map is built with the context of the first call. Later calls reuse it whatever
		// context they pass, until clear() resets it.
		if(mapNetActivityChange == null)
		{
			mapNetActivityChange = new INVNetActivityChangeMap(ctx);
		}
		// How repeated entries for the same org, item and node are combined is decided by
		// INVNetActivityChangeMap.
		mapNetActivityChange.put(sOrgCode, sInventoryItemKey, sShipNodeKey, dQty, demandOrSupplyChgDate);     
    }
    
	/**
	 * The cache key is item|node|tranType|. The date filter applies only to the database read.
	 * Only the first matching row is fetched and cached.
	 */
	public YFS_Inventory_Shipment getInventoryShipment(final YFSContext oEnv, String sInventoryItemKey,
            String sShipNode, String sAdjustmentType)
    {
        String key = prepKey(sInventoryItemKey, sShipNode, sAdjustmentType, null);
        YFS_Inventory_Shipment obj = (YFS_Inventory_Shipment) getObjectFromCache(YFS_Inventory_Shipment.getTableCode(), key);
        if (!YFCObject.isNull(obj)) {
            return obj;
        }

        PLTQueryBuilder qBldr = getInventoryShipmentWC(oEnv, sInventoryItemKey, sShipNode, sAdjustmentType);
        List retVal = YFS_Inventory_ShipmentDBHome.getInstance().listWithWhere(oEnv, qBldr, 1);
        if (retVal != null && retVal.size() > 0) {
            obj = (YFS_Inventory_Shipment) retVal.get(0);
            addInventoryShipmentRecord(oEnv, obj);
        }
        return obj;

    }

    /**
     * Restricts TRAN_DATE to the day of the database's current date.
     */
    private static PLTQueryBuilder getInventoryShipmentWC(final YFSContext oEnv,
                                                          String sInventoryItemKey, String sShipNode, String sAdjustmentType) {
        PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_ShipmentDBHome.getInstance());
        qBldr.appendYDate("TRAN_DATE", "=", YDate.newDate(oEnv.getDBDate().getTime()));
        qBldr.appendAND().appendString("INVENTORY_ITEM_KEY", "=", sInventoryItemKey);
        qBldr.appendAND().appendString("SHIPNode_KEY", "=", sShipNode);
        qBldr.appendAND().appendString("TRAN_TYPE", "=", sAdjustmentType);
        return qBldr;
    }

    public void addInventoryItemNodeCostRecord(final YFSContext ctx, YFS_Inventory_Item_Node_Cost oItemNodeCost) {
        addInventoryItemNodeCostRecord(ctx, oItemNodeCost, true);
    }

    /**
     * An unlocked record gets the NO_LOCK marker in its key so locked lookups never return it.
     * Only locked records are also stored under their primary key.
     */
    public void addInventoryItemNodeCostRecord(final YFSContext ctx, YFS_Inventory_Item_Node_Cost oItemNodeCost, boolean bLock) {
        if (oItemNodeCost != null) {            
            String key = prepKey(oItemNodeCost.getInventory_Item_Key(), oItemNodeCost.getShipnode_Key(), (bLock)?null:"NO_LOCK", null);
            addObjectToCache(YFS_Inventory_Item_Node_Cost.getTableCode(), key, oItemNodeCost);
            if (bLock) addObjectToCache(YFS_Inventory_Item_Node_Cost.getTableCode(), oItemNodeCost.getInventory_Item_Node_Cost_Key(), oItemNodeCost);
        }
    }
    
    /**
     * Stored only under its primary key. A null argument is ignored.
     */
    public void addInventorySupplyAdditionalRecord(final YFSContext ctx, YFS_Inventory_Supply_Addnl oSupplyAddnl) {
        if (oSupplyAddnl != null) {
            addObjectToCache(YFS_Inventory_Supply_Addnl.getTableCode(), oSupplyAddnl.getInventory_Supply_Addnl_Key(), oSupplyAddnl);
        }
    }

    /**
     * Stored under item|tag and under the primary key, so both getInventoryTag overloads find the
     * same instance.
     */
    public void addInventoryTagRecord(final YFSContext ctx, YFS_Inventory_Tag oInvTag) {
        if (oInvTag != null) {
            String key = prepKey(oInvTag.getInventory_Item_Key(), oInvTag.getTag_Number(), null, null);
            addObjectToCache(YFS_Inventory_Tag.getTableCode(), key, oInvTag);
            addObjectToCache(YFS_Inventory_Tag.getTableCode(), oInvTag.getInventory_Tag_Key(), oInvTag);
        }
    }

    /**
     * Stored only under the activity key. A null argument is ignored.
     */
    public void addInventoryActivityRecord(final YFSContext ctx, YFS_Inventory_Activity oInvAct) {
        if (oInvAct != null) {
            addObjectToCache(YFS_Inventory_Activity.getTableCode(), oInvAct.getInventory_Activity_Key(), oInvAct);
        }
    }

    /**
     * Stored only under the receipt key. A null argument is ignored.
     */
    public void addInventoryReceiptRecord(final YFSContext ctx, YFS_Inventory_Receipt oInvReceipt) {
        if (oInvReceipt != null) {
            addObjectToCache(YFS_Inventory_Receipt.getTableCode(), oInvReceipt.getInventory_Receipt_Key(), oInvReceipt);
        }
    }

    /**
     * Stored under item|node|tranType, the key used by the four-argument getInventoryShipment, and
     * under the primary key used by the two-argument form.
     */
    public void addInventoryShipmentRecord(final YFSContext ctx, YFS_Inventory_Shipment oInvShipment) {
        if (oInvShipment != null) {
            String key = prepKey(oInvShipment.getInventory_Item_Key(), oInvShipment.getShipnode_Key(), oInvShipment.getTran_Type(), null);
            addObjectToCache(YFS_Inventory_Shipment.getTableCode(), key, oInvShipment);
            addObjectToCache(YFS_Inventory_Shipment.getTableCode(), oInvShipment.getInventory_Shipment_Key(), oInvShipment);
        }
    }

    /**
     * Stored under the primary key, which is the key getInventoryPendingAdj looks up.
     */
    public void addInventoryPendingAdjRecord(final YFSContext ctx, YFS_Inventory_Pending_Adj oInvPendingAdj) {
        if (oInvPendingAdj != null) {
            addObjectToCache(YFS_Inventory_Pending_Adj.getTableCode(), oInvPendingAdj.getInventory_Pending_Adj_Key(), oInvPendingAdj);
        }
    }

    /**
     * Stored only under the audit key. A null argument is ignored.
     */
    public void addInventoryAuditRecord(final YFSContext ctx, YFS_Inventory_Audit oInventoryAudit) {
        if (oInventoryAudit != null) {
            addObjectToCache(YFS_Inventory_Audit.getTableCode(), oInventoryAudit.getInventory_Audit_Key(), oInventoryAudit);
        }
    }
    
    /**
     * Uses the inventory item key as the table name and the ship node key as the entry key, with
     * the quantity as the value. A null item key is skipped.
     */
    public void addNetDemandChangeRecord( final YFSContext ctx, String invItemKey, String shipNodeKey, Double qty ) {
        if (invItemKey != null) addObjectToCache(invItemKey, shipNodeKey, qty);
    }
    
    /**
     * Singletons are kept in one table keyed by class name, so there is at most one instance per
     * class. The cast is unchecked and relies on registerTransactionSingleton storing a matching
     * instance.
     */
    public <T extends INVTransactionSingleton> T getTransactionSingleton(final Class<T> clazz) {
    	return (T) super.getObjectFromCache(INV_TRANSACTION_SINGLETON, clazz.getName());
    }
    
    /**
     * Stored under the class name that getTransactionSingleton looks up.
     */
    public <T extends INVTransactionSingleton> void registerTransactionSingleton(final Class<T> clazz, final T instance) {
    	super.addObjectToCache(INV_TRANSACTION_SINGLETON, clazz.getName(), instance);
    }
    
    /**
     * Clears just this class's entry from the singleton table.
     */
    public <T extends INVTransactionSingleton> void removeTransactionSingleton(final Class<T> clazz) {
    	super.clear(INV_TRANSACTION_SINGLETON, clazz.getName());
    }
    
    /**
     * Clears the whole singleton table and leaves the other cached tables intact.
     */
    public void removeTransactionSingletons() {
    	super.clear(INV_TRANSACTION_SINGLETON);
    }
    
}
