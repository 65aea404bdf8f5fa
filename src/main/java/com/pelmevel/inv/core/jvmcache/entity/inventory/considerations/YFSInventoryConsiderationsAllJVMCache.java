/*
 * Caches the full list of inventory consideration records as one JVM-wide entry. A private
 * constructor and the static INSTANCE give a single shared cache, which is reached through
 * accessCache(); instance() hands that same object to the base class. On a miss,
 * retrieveNullableValue loads every row, so each key resolves to the same list.
 */
package com.pelmevel.inv.core.jvmcache.entity.inventory.considerations;

import com.google.common.base.Optional;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ConsiderationsBase;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ConsiderationsDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Considerations;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfs.common.jvmcache.YFSJVMCache;
import com.pelmevel.yfs.common.jvmcache.entity.YFSEntityCollectionJVMCache;

import java.util.Collection;
import java.util.List;

public class YFSInventoryConsiderationsAllJVMCache 
     extends YFSEntityCollectionJVMCache<YFSContext, String, YFS_Inventory_ConsiderationsBase, YFS_Inventory_Considerations, List<YFS_Inventory_Considerations>> {
    
    private static final String CACHE_NAME = "YFS_Inventory_Considerations ALL JVM";

    private YFSInventoryConsiderationsAllJVMCache() {
        
    }

    private static final YFSInventoryConsiderationsAllJVMCache INSTANCE = new YFSInventoryConsiderationsAllJVMCache();

    public static YFSInventoryConsiderationsAllJVMCache accessCache() {
        return INSTANCE;
    }

    @Override public String getUniqueCacheName() {
        return CACHE_NAME;
    }

    /**
     * Returns the singleton so the base class works on the one shared cache rather than a new
     * object.
     */
    @Override protected YFSJVMCache<YFSContext, String, Optional<List<YFS_Inventory_Considerations>>> instance() {
        return INSTANCE;
    }
    
    @Override public int getMaximumSize() {
        // A single entry is enough because every key produces the same full list.
        return 1;
    }
    
    @Override protected YFCEntityDBHome<YFS_Inventory_ConsiderationsBase, YFS_Inventory_Considerations> getEntityDBHome() {
        // The raw cast adapts the DB home to the declared generic return type.
        return (YFCEntityDBHome) YFS_Inventory_ConsiderationsDBHome.getInstance();
    }

    @Override protected Collection<YFCEntityDBHome> getCacheChangeRelatedEntityDBHomes() {
        return null;
    }
    
    @Override protected List<YFS_Inventory_Considerations> retrieveNullableValue(YFSContext ctx, String key) {
        // The key is unused; an empty query builder with Integer.MAX_VALUE as the limit lists
        // every row.
        return getEntityDBHome().listWithWhere(ctx, new PLTQueryBuilder(false), Integer.MAX_VALUE);
    }

}
