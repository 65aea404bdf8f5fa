/*
 * Caches the full list of inventory demand type records as one JVM-wide entry. A private
 * constructor and the static INSTANCE give a single shared cache, which is reached through
 * accessCache(); instance() gives that same object to the base class. On a miss,
 * retrieveNullableValue loads every row, so each key resolves to the same list.
 */
package com.pelmevel.inv.core.jvmcache.entity.inventory.considerations;

import com.google.common.base.Optional;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_TypeBase;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_TypeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Type;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfs.common.jvmcache.YFSJVMCache;
import com.pelmevel.yfs.common.jvmcache.entity.YFSEntityCollectionJVMCache;

import java.util.Collection;
import java.util.List;

public class YFSInventoryDemandTypeAllJVMCache 
    extends YFSEntityCollectionJVMCache<YFSContext, String, YFS_Inventory_Demand_TypeBase, YFS_Inventory_Demand_Type, List<YFS_Inventory_Demand_Type>> {
    
    private static final String CACHE_NAME = "YFS_Inventory_Demand_Type ALL JVM";

    private YFSInventoryDemandTypeAllJVMCache() {
        
    }

    private static final YFSInventoryDemandTypeAllJVMCache INSTANCE = new YFSInventoryDemandTypeAllJVMCache();

    public static YFSInventoryDemandTypeAllJVMCache accessCache() {
        return INSTANCE;
    }

    @Override public String getUniqueCacheName() {
        return CACHE_NAME;
    }

    @Override protected YFSJVMCache<YFSContext, String, Optional<List<YFS_Inventory_Demand_Type>>> instance() {
        return INSTANCE;
    }
    
    /**
     * One entry suffices because all keys yield the identical list.
     */
    @Override public int getMaximumSize() {
        return 1;
    }
    
    @Override protected YFCEntityDBHome<YFS_Inventory_Demand_TypeBase, YFS_Inventory_Demand_Type> getEntityDBHome() {
        // The raw cast fits the DB home to the declared generic return type.
        return (YFCEntityDBHome) YFS_Inventory_Demand_TypeDBHome.getInstance();
    }

    @Override protected Collection<YFCEntityDBHome> getCacheChangeRelatedEntityDBHomes() {
        return null;
    }
    
    @Override protected List<YFS_Inventory_Demand_Type> retrieveNullableValue(YFSContext ctx, String key) {
        // The key is ignored; an empty query builder with an Integer.MAX_VALUE limit lists all
        // rows.
        return getEntityDBHome().listWithWhere(ctx, new PLTQueryBuilder(false), Integer.MAX_VALUE);
    }

}
