/*
 * Supplies, per inventory item and ship node, the peak quantities in the minimum and maximum
 * velocity windows. Each peak is the largest value among the item-node velocity records within a
 * rule-configured number of days. getPeakInMinWindow and getPeakInMaxWindow go through
 * getVelocities, which depending on setCachingIsEnabled either reads a two-level
 * least-recently-used map (item key, then node, then [min peak, max peak]) or queries the database
 * directly. handleCache and cacheChanged drop one item's entries or the whole map. The map lives
 * on the shared singleton instance.
 */
package com.pelmevel.inv.core;

import com.sterlingcommerce.woodstock.util.frame.cache.ICacheHandler;
import com.pelmevel.inv.business.inventory.db.endpoint.InventoryEndpoints;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Item_Node_Velocity;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.yfc.cache.CacheChangeEvent;
import com.pelmevel.yfc.cache.CacheChangeListener;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.statistics.YFCThreadLocalRegistry;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.ysc.util.YSCLeastRecentlyUsedMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class INVItemNodeVelocityCacheImpl implements ICacheHandler, CacheChangeListener {
    private static INVItemNodeVelocityCacheImpl instance = null;
    private static YFCLogCategory cat = YFCLogCategory.instance(INVItemNodeVelocityCacheImpl.class);
    /**
     * MIN and MAX are indexes into the two-element peaks list, matching the order in which
     * getVelocityRecordFromDatabase adds the minimum and then the maximum.
     */
    private static final int MAX = 1;
    private static final int MIN = 0;

    private class INVItemNodeVelocityCacheStruct {
        private Set<String> setColumnsForVelocitySelect = new HashSet<String>();

        public INVItemNodeVelocityCacheStruct() {
            setColumnsForVelocitySelect.add("QuantityInMinWindow");
            setColumnsForVelocitySelect.add("QuantityInMaxWindow");
        }

        /**
         * The outer map is bounded by yfs.itemnodevelocity.cache.size, defaulting to 1000 item
         * keys, and is wrapped as synchronized so concurrent lookups can share it.
         */
        private Map<String, Map<String, List<Double>>> mapInvItemNodeTypeQty = 
            Collections.synchronizedMap(new YSCLeastRecentlyUsedMap(
                YFCConfigurator.getInstance()
                .getLongProperty("yfs.itemnodevelocity.cache.size", 1000L)));
        
        /**
         * On a miss, loadValue fills the entry and the map is read again. When an item has no
         * velocity records, the node is stored with a null value: containsKey is true on later
         * calls, but the null result sends each call to the database. The database is also the
         * fallback if the item is evicted between the load and the second read.
         */
        public List<Double> getValue(YFSContext ctx, String sInventoryItemKey, String sShipNode) {
            List<Double> listMinMax = null;

            Map<String, List<Double>> mapNode = mapInvItemNodeTypeQty.get(sInventoryItemKey);

            if (mapNode == null || !mapNode.containsKey(sShipNode)) {
                loadValue(ctx, sInventoryItemKey, sShipNode);
                mapNode = mapInvItemNodeTypeQty.get(sInventoryItemKey);
            }

            listMinMax = mapNode == null ? null : mapNode.get(sShipNode);

            if (listMinMax == null) {
                listMinMax = getVelocityRecordFromDatabase(ctx, sInventoryItemKey, sShipNode);
            }
            return listMinMax;
        }

        public void removeAll(String sInventoryItemKey) {
            mapInvItemNodeTypeQty.remove(sInventoryItemKey);
        }

        private void loadValue(YFSContext ctx, String sInventoryItemKey, String sShipNode) {
            Map<String, List<Double>> mapNodeQty = null;
            // Locks on the interned item key so concurrent first loads for the same item create
            // only one inner map. The database read happens outside the lock, so two threads may
            // both query the same node and each store its result.
            synchronized (sInventoryItemKey.intern()) {
                mapNodeQty = mapInvItemNodeTypeQty.get(sInventoryItemKey);
                if (mapNodeQty == null) {
                    mapNodeQty = Collections.synchronizedMap(new YSCLeastRecentlyUsedMap());
                    mapInvItemNodeTypeQty.put(sInventoryItemKey, mapNodeQty);
                }
            }
            List<Double> peaks = mapNodeQty.get(sShipNode);
            if (peaks == null) {
                peaks = getVelocityRecordFromDatabase(ctx, sInventoryItemKey, sShipNode);
                mapNodeQty.put(sShipNode, peaks);
            }

        }

        /**
         * Resolves the item, reads DAYS_OF_VELOCITY_FOR_PEAK for its enterprise and parses it with
         * Integer.parseInt, which throws on a non-numeric value. Returns null when no records
         * exist; otherwise returns the column maxima. Example: records (min 4, max 10) and (min 7,
         * max 9) give [7.0, 10.0].
         */
        public List<Double> getVelocityRecordFromDatabase(YFSContext oEnv, String sInvItemKey, String sNodeKey) {
            YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, sInvItemKey);

            YFCDataBuf ruleBuf = new YFCDataBuf();
            ruleBuf.append("EnterpriseCode", oInvItem.getOrganization_Code());

            int iWinDays = Integer.parseInt(YFSRuleManager.getSystemRules(oEnv, ruleBuf, "INVENTORY",
                    "DAYS_OF_VELOCITY_FOR_PEAK"));
            List<YFS_Item_Node_Velocity> oItemNodeVel = InventoryEndpoints
                    .getVelocitiesToFindPeaksInWindowFromDB(oEnv, sInvItemKey, oInvItem.getItem_Id(), oInvItem
                            .getUom(), oInvItem.getProduct_Class(), oInvItem.getOrganization_Code(), sNodeKey,
                            iWinDays);

            if (oItemNodeVel.isEmpty()) {
                return null;
            }

            // start with the first record's quantities
            Double largestMin = oItemNodeVel.get(0).getQuantity_In_Min_Window();
            Double largestMax = oItemNodeVel.get(0).getQuantity_In_Max_Window();

            // A single record keeps its own values. For longer lists the loop also revisits the
            // first record, which cannot change the maxima.
            if (oItemNodeVel.size() > 1) {
                for (YFS_Item_Node_Velocity aVelocity : oItemNodeVel) {

                    if (aVelocity.getQuantity_In_Min_Window() > largestMin) {
                        largestMin = aVelocity.getQuantity_In_Min_Window();
                    }

                    if (aVelocity.getQuantity_In_Max_Window() > largestMax) {
                        largestMax = aVelocity.getQuantity_In_Max_Window();
                    }

                }
            }
            ArrayList<Double> peaks = new ArrayList<Double>(2);
            peaks.add(largestMin);
            peaks.add(largestMax);
            return peaks;
        }

        public boolean contains(String sInventoryItemKey) {
            return mapInvItemNodeTypeQty.containsKey(sInventoryItemKey);
        }

        public void clearAll() {
            mapInvItemNodeTypeQty.clear();
        }
    }

    /**
     * Built lazily on the first call; later calls return the same object and its map.
     */
    public static INVItemNodeVelocityCacheImpl getInstance() {
        if (instance == null)
            instance = new INVItemNodeVelocityCacheImpl();
        return instance;
    }

    private INVItemNodeVelocityCacheStruct oItemNodeStruct = new INVItemNodeVelocityCacheStruct();

    /**
     * Defaults to false, so until setCachingIsEnabled(true) is called every lookup goes to the
     * database and the map stays empty.
     */
    private boolean bCachingEnabled = false;

    private YFSContext createContext() {
        YFSContext ctx = null;

        cat.debug("Making a connection");

        try {
            ctx = new YCPContext(YFCThreadLocalRegistry.getInstance().getUserId(), "SC");

            ctx.setDataSecurityExtensionDisabled(true);

            ctx.setProgID("INVItemVelocityTimer");
        }
        catch (Exception ex) {
            cat.warn(this.getClass().getName() + " could not establish a connection.");
            cat.debug(ex);
        }
        return ctx;
    }

    public void setCachingIsEnabled(boolean b) {
        bCachingEnabled = b;
    }

    /**
     * True only when the CALCULATE_INV_VELOCITY system rule for the organization is exactly "Y".
     */
    public boolean isItemVelocityTracked(YFSContext ctx, String sOrgCode) {
        YFCDataBuf dataBuf = new YFCDataBuf();
        dataBuf.put("OrganizationCode", sOrgCode);
        return YFCCommon.equals("Y", YFSRuleManager.getSystemRules(ctx, dataBuf, "INVENTORY", "CALCULATE_INV_VELOCITY"));
    }

    /**
     * Same pattern as isItemVelocityTracked, reading the CAL_VELOCITY_FOR_MONITOR rule instead.
     */
    public boolean isItemVelocityEnabledForMonitoringItemsOnly(YFSContext ctx, String sOrgCode) {
        YFCDataBuf dataBuf = new YFCDataBuf();
        dataBuf.put("OrganizationCode", sOrgCode);
        return YFCCommon.equals("Y", YFSRuleManager.getSystemRules(ctx, dataBuf, "INVENTORY",
                "CAL_VELOCITY_FOR_MONITOR"));
    }

    /**
     * Acts only on the INVVelocityPeakCache cache name. A key of "InventoryItemKey" removes the
     * item whose key is given in value, if that item is cached. Any other key, including null or
     * void, clears every item.
     */
    public void handleCache(String cacheName, Serializable key, Serializable value, String operation) {
        if (YFCCommon.equals("INVVelocityPeakCache", cacheName)) {
            if (!YFCCommon.isVoid(key) && YFCCommon.equals("InventoryItemKey", key.toString())) {
                if (oItemNodeStruct.contains(value.toString())) {
                    cat.debug("ItemNodeVelocity cache cleared for InventoryItemKey=" + value.toString());
                    oItemNodeStruct.removeAll(value.toString());

                }

            } else {
                cat.warn("ItemNodeVelocity cache cleared for all items.");
                oItemNodeStruct.clearAll();
            }

        }

    }

    public void cacheChanged(CacheChangeEvent oEvent) {
        // Ignores the event's contents and always clears the whole map, because a null key takes
        // the clear-all branch of handleCache.
        handleCache("INVVelocityPeakCache", null, null, null);
    }

    /**
     * The caching flag is read on every call, so switching it takes effect on the next lookup;
     * turning it off does not empty the map.
     */
    private List<Double> getVelocities(YFSContext oEnv, String sInvItemkey, String sNodeKey) {
        if (bCachingEnabled) {
            cat.debug("Fetching from cache");
            return oItemNodeStruct.getValue(oEnv, sInvItemkey, sNodeKey);
        } else {
            cat.debug("Fetching from DB");
            return oItemNodeStruct.getVelocityRecordFromDatabase(oEnv, sInvItemkey, sNodeKey);
        }
    }

    public Double getPeakInMaxWindow(YFSContext oEnv, String sInvItemkey, String sNodeKey) {
        List<Double> peaks = getVelocities(oEnv, sInvItemkey, sNodeKey);
        if (cat.isDebugEnabled() && peaks != null) {
            cat.debug("PeakInMax found to be =" + peaks.get(MAX));
        }
        // Returns null when the item and node have no velocity records in the window.
        return peaks == null ? null : peaks.get(MAX);

    }

    /**
     * Like getPeakInMaxWindow, this reads through the cache only when caching is enabled.
     */
    public Double getPeakInMinWindow(YFSContext ctx, String sInventoryItemKey, String sShipNode) {

        List<Double> peaks = getVelocities(ctx, sInventoryItemKey, sShipNode);
        if (cat.isDebugEnabled() && peaks != null) {
            cat.debug("PeakInMin found to be =" + peaks.get(MIN));
        }
        // Index MIN selects the first element, the largest minimum-window quantity.
        return peaks == null ? null : peaks.get(MIN);
    }

}
