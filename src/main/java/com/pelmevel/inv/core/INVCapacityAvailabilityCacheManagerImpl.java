/*
 * Keeps an in-memory copy of capacity availability rows, grouped by resource pool id, and
 * refreshes it incrementally from the database. Each timer run opens its own context.
 * loadMissingData then reads only rows whose MODIFYTS is later than the highest modify timestamp
 * seen so far, and addToCache merges them in: it either updates the capacity figures of a matching
 * entry or appends a new entry. getCapacityAvailabilityResourcePools answers lookups from the same
 * map, filtering each pool's entries on five fields. The pool map and the high-water timestamp
 * live on the single shared instance, so the timer thread and request callers both use them.
 */
package com.pelmevel.inv.core;

import com.pelmevel.inv.business.inventory.db.endpoint.capacityavailability.CapacityAvailabilityEndpoints;
import com.pelmevel.shared.dbi.YFS_Capacity_Availability;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.inv.INVCapacityAvailability;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ycp.util.YCPUtils;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.statistics.YFCThreadLocalRegistry;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.ysc.util.AbstractWhereClause;
import com.pelmevel.ysc.util.UnifiedStatements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class INVCapacityAvailabilityCacheManagerImpl extends TimerTask
{
    private static YFCLogCategory LOG = YFCLogCategory.instance(INVCapacityAvailabilityCacheManagerImpl.class);
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares one cache.
     */
    private static INVCapacityAvailabilityCacheManagerImpl instance = new INVCapacityAvailabilityCacheManagerImpl();

    public static INVCapacityAvailabilityCacheManagerImpl getInstance()
    {
        return instance;
    }

    /**
     * Snapshot of one capacity availability row. The identity fields (organization, node, pool,
     * UOM, item group, purpose, delivery method, date, start and end time) are fixed at
     * construction. Only the three capacity figures and tsModified change afterwards, through
     * updateData.
     */
    protected class INVCapacityAvailabiltyCacheData implements INVCapacityAvailability
    {

        private String sCapacityOrgCode = null;
        private String sNodeKey = null;
        private String sResourcePoolId = null;
        private String sCapacityUOM = null;
        private String sItemGroupCode = null;
        private String sPurpose = null;
        private String sDeliveryMethod = null;
        private YDate dateAvailable = null;
        private YTime timeStart = null;
        private YTime timeEnd = null;
        private double dAvailCapacity = 0.0d;
        private double dTotalStandardCapacity = 0.0d;
        private double dTotalSupplementalCapacity = 0.0d;

        public YTimestamp tsModified = null;

        INVCapacityAvailabiltyCacheData(YFS_Capacity_Availability oCapacity)
        {
            sCapacityOrgCode = oCapacity.getCapacity_Organization_Code();
            sNodeKey = oCapacity.getNode_Key();
            sResourcePoolId = oCapacity.getResource_Pool_Id();
            sCapacityUOM = oCapacity.getCapacity_Uom();
            sItemGroupCode = oCapacity.getItem_Group_Code();
            sPurpose = oCapacity.getPurpose();
            sDeliveryMethod = oCapacity.getDelivery_Method();
            dateAvailable = oCapacity.getAvailable_Date();
            timeStart = oCapacity.getStart_Time();
            timeEnd = oCapacity.getEnd_Time();
            // The mutable fields are filled through updateData, so a new entry and a refreshed
            // entry take their figures the same way.
            updateData(oCapacity);
        }

        void updateData(YFS_Capacity_Availability oCapacity)
        {
            dAvailCapacity = oCapacity.getAvailable_Capacity();
            dTotalStandardCapacity = oCapacity.getTotal_Standard_Capacity();
            dTotalSupplementalCapacity = oCapacity.getTotal_Supplement_Capacity();
            tsModified = oCapacity.getModifyts();

        }

        /**
         * Compares the identity fields only, never the capacity figures or the modify timestamp. A
         * re-read row whose quantities changed therefore matches its existing entry and updates it
         * instead of being added as a duplicate. The end time, start time and date of this entry
         * are dereferenced directly, so they must be non-null.
         */
        public boolean equals(INVCapacityAvailability oCapacity)
        {
            boolean bRes = false;
            bRes = timeEnd.equals(oCapacity.getEnd_Time())
                    && timeStart.equals(oCapacity.getStart_Time()) 
                    && dateAvailable.equals(oCapacity.getAvailable_Date())
                    
                    && YFCCommon.equals(sResourcePoolId, oCapacity.getResource_Pool_Id())
                    && YFCCommon.equals(sNodeKey, oCapacity.getNode_Key())
                    && YFCCommon.equals(sDeliveryMethod, oCapacity.getDelivery_Method())
                    
                    && YFCCommon.equals(sCapacityUOM, oCapacity.getCapacity_Uom())
                    && YFCCommon.equals(sItemGroupCode, oCapacity.getItem_Group_Code())
                    && YFCCommon.equals(sPurpose, oCapacity.getPurpose())
                    && YFCCommon.equals(sCapacityOrgCode, oCapacity.getCapacity_Organization_Code());
            return bRes;
        }

        public String getCapacity_Organization_Code()
        {
            return sCapacityOrgCode;
        }

        public String getNode_Key()
        {
            return sNodeKey;
        }

        public String getResource_Pool_Id()
        {
            return sResourcePoolId;
        }

        public String getCapacity_Uom()
        {
            return sCapacityUOM;
        }

        public String getItem_Group_Code()
        {
            return sItemGroupCode;
        }

        public String getPurpose()
        {
            return sPurpose;
        }

        public String getDelivery_Method()
        {
            return sDeliveryMethod;
        }

        public YDate getAvailable_Date()
        {
            return dateAvailable;
        }

        public YTime getStart_Time()
        {
            return timeStart;
        }

        public YTime getEnd_Time()
        {
            return timeEnd;
        }

        public double getAvailable_Capacity()
        {
            return dAvailCapacity;
        }

        public double getTotal_Standard_Capacity()
        {
            return dTotalStandardCapacity;
        }

        public double getTotal_Supplement_Capacity()
        {
            return dTotalSupplementalCapacity;
        }
    }

    /**
     * Maps a resource pool id to that pool's entries. CopyOnWriteArrayList lets lookups iterate a
     * list while addToCache appends to it.
     */
    private ConcurrentHashMap<String, Collection<INVCapacityAvailabiltyCacheData>> cachePools = new ConcurrentHashMap<String, Collection<INVCapacityAvailabiltyCacheData>>();
    /**
     * High-water mark of modify timestamps already loaded. It starts at the low timestamp, so the
     * first load reads every row.
     */
    private YTimestamp tsMaxAcrossNodes = YTimestamp.getLowTimestamp();

    /**
     * For each incoming row, finds or creates the list for its pool id, scans it linearly with the
     * identity equals, and then updates the match or appends a new entry. Example: pool P1 holds
     * an entry for date D, 08:00–12:00, with 5 available. A row with the same keys and 3 available
     * changes that entry to 3, while a row for 12:00–16:00 is appended as a second entry.
     */
    protected void addToCache(Collection<YFS_Capacity_Availability> colAvailability)
    {
        LOG.beginTimer("addToCache");
        LOG.debug("Adding/replacing %s records into cache", colAvailability.size());
        for (YFS_Capacity_Availability base : colAvailability)
        {
            INVCapacityAvailabiltyCacheData dataMatched = null;
            Collection<INVCapacityAvailabiltyCacheData> colCachedData = cachePools.get(base.getResource_Pool_Id());
            if (colCachedData == null)
            {
                colCachedData = new CopyOnWriteArrayList<INVCapacityAvailabiltyCacheData>();
                cachePools.put(base.getResource_Pool_Id(), colCachedData);
            }
            for (INVCapacityAvailabiltyCacheData dataTested : colCachedData)
            {
                if (dataTested.equals(base))
                {
                    dataMatched = dataTested;
                    break;
                }
            }

            if (null == dataMatched)
            {
                dataMatched = new INVCapacityAvailabiltyCacheData(base);
                colCachedData.add(dataMatched);
            }
            else
            {
                dataMatched.updateData(base);
            }

            // Raises the high-water mark when this row's modify timestamp is later, so the next
            // load asks only for newer rows.
            if (YFCDateUtils.GT(base.getModifyts(), tsMaxAcrossNodes, true))
            {
                tsMaxAcrossNodes = base.getModifyts();
            }
        }
        LOG.endTimer("addToCache");
    }

    /**
     * Returns, for each requested pool, the cached entries that belong to it. A pool with no
     * matching entries is absent from the map rather than mapped to an empty list. The returned
     * objects are the live cache entries, so later updateData calls show through in them.
     */
    public Map<YFS_Res_Pool, Collection<INVCapacityAvailability>> getCapacityAvailabilityResourcePools(YFSContext ctx, Collection<YFS_Res_Pool> colResourcePools)
    {
        LOG.beginTimer("getCapacityAvailabilityResourcePools");

        // In test mode the cache is reset and reloaded synchronously, so each call reflects the
        // current database without waiting for the timer.
        if (YCPUtils.isTestMode())
        {
            cachePools.clear();
            tsMaxAcrossNodes = YTimestamp.getLowTimestamp();
            loadMissingData(ctx); // we need to populate the cache if in test mode
        }
        // find all capacity availability records that match with each resource pool
        Map<YFS_Res_Pool, Collection<INVCapacityAvailability>> mapResult = new HashMap<YFS_Res_Pool, Collection<INVCapacityAvailability>>();

        for (YFS_Res_Pool oResPool : colResourcePools)
        {
            Collection<INVCapacityAvailabiltyCacheData> colCachedPoolData = cachePools.get(oResPool.getResource_Pool_Id());
            if (null != colCachedPoolData)
            {
                // Now find all data that match oResPool
                for (INVCapacityAvailabiltyCacheData data : colCachedPoolData)
                {
                    // The pool-id bucket alone is not enough: entries sharing a pool id can differ
                    // in node, item group, purpose or organization.
                    if (isDataValidForPool(data, oResPool))
                    {
                        Collection<INVCapacityAvailability> colReturnData = mapResult.get(oResPool);
                        if (null == colReturnData)
                        {
                            colReturnData = new ArrayList<INVCapacityAvailability>();
                            mapResult.put(oResPool, colReturnData);
                        }
                        colReturnData.add(data);
                    }
                }
            }
        }
        LOG.endTimer("getCapacityAvailabilityResourcePools");
        return mapResult;
    }

    protected void loadMissingData(YFSContext ctx)
    {
        LOG.beginTimer("loadMissingData");
        AbstractWhereClause<YFS_Capacity_Availability> whereCapacity = UnifiedStatements.forReadFrom(ctx, YFS_Capacity_Availability.class, false);
        // The comparison is strictly greater, so rows stamped exactly at the mark are not fetched
        // again. Each run therefore reads only changes made since the last one.
        whereCapacity.whereGreaterThan("MODIFYTS", tsMaxAcrossNodes);
        Collection<YFS_Capacity_Availability> listCapacity = CapacityAvailabilityEndpoints.listCapacityAvailability(ctx, whereCapacity, null);

        addToCache(listCapacity);
        LOG.endTimer("loadMissingData");
    }

    /**
     * Ignores UOM, delivery method, date and times, so every time slot of a matching pool is
     * returned.
     */
    protected boolean isDataValidForPool(INVCapacityAvailability data, YFS_Res_Pool oResPool)
    {
        // The data belongs to the pool when these 5 fields match
        return (YFCCommon.equals(data.getResource_Pool_Id(), oResPool.getResource_Pool_Id())
                && YFCCommon.equals(data.getNode_Key(), oResPool.getNode_Key())
                && YFCCommon.equals(data.getItem_Group_Code(), oResPool.getItem_Group_Code())
                && YFCCommon.equals(data.getPurpose(), oResPool.getPurpose())
                && YFCCommon.equals(data.getCapacity_Organization_Code(), oResPool.getCapacity_Organization_Code()));
    }

    /**
     * Returns null when the context cannot be built; the failure is only logged, so callers must
     * check for null.
     */
    private YFSContext createContext()
    {
        YFSContext ctx = null;

        LOG.debug("Making a connection");

        try
        {
            ctx = new YCPContext(YFCThreadLocalRegistry.getInstance().getUserId(), "INVCapacityAvailabilityCacheManager");

            ctx.setDataSecurityExtensionDisabled(true);

            ctx.setProgID("INVCapacityAvailabilityCacheManager");
        }
        catch (Exception ex)
        {
            LOG.warn("INVCapacityAvailabilityCacheManager could not establish a connection.");
            LOG.debug(ex);
        }
        return ctx;
    }

    /**
     * Timer entry point. If no context could be made the run does nothing, and the finally block
     * closes the context even when the load throws.
     */
    public void run()
    {
        YFSContext ctx = createContext();
        if (null != ctx)
        {
            try
            {
                loadMissingData(ctx);
            }
            finally
            {
                ctx.close();
            }
        }
    }
}
