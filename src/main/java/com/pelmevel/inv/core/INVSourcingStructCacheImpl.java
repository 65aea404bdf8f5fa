/*
 * Caches sourcing structs per organization and distribution rule in a synchronized
 * least-recently-used map, and falls back to the cache object from INVFactory when a request gets
 * nothing from this map. A struct is computed and stored only when the rule has no
 * YFS_Item_Ship_Node records for the owner with an item id other than the ALL item id. The
 * instance listens for changes to cached YFS_Item_Ship_Node records and clears the whole map on
 * any change. When those records are not cached, caching is turned off and every call goes to the
 * fallback.
 */
package com.pelmevel.inv.core;

import com.pelmevel.inv.business.YFSItemShipNodeManager;
import com.pelmevel.shared.dbclasses.YFS_Item_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVSourcingStructCache;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.common.YCPConfigurationManager;
import com.pelmevel.ycp.common.YCPOrgConfiguration;
import com.pelmevel.yfc.cache.CacheChangeEvent;
import com.pelmevel.yfc.cache.CacheChangeListener;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ysc.util.YSCLeastRecentlyUsedMap;

import java.util.Collections;
import java.util.Map;

public class INVSourcingStructCacheImpl implements INVSourcingStructCache, CacheChangeListener {

    private static final YFCLogCategory LOG = YFCLogCategory.instance(INVSourcingStructCacheImpl.class);

    /**
     * The synchronized wrapper makes single get, put and clear calls atomic; the check-then-fill
     * steps in the lookups also hold the instance lock.
     */
    private Map<String, YFSSourcingStruct> mapCache = Collections.synchronizedMap(new YSCLeastRecentlyUsedMap());
    private boolean bCachingEnabled = true;

    private static INVSourcingStructCacheImpl instance = null;

    public static INVSourcingStructCacheImpl getInstance() {
        if (instance == null) {
            instance = new INVSourcingStructCacheImpl();
        }
        return instance;
    }

    /**
     * The object registers itself as a listener only when YFS_Item_Ship_Node records are cached;
     * in that case cacheChanged is what keeps entries current.
     */
    public INVSourcingStructCacheImpl() {
        // The static reference points to the most recently created instance.
        instance = this;
        if (YFS_Item_Ship_NodeDBHome.getInstance().isBeingCached()) {
            YFS_Item_Ship_NodeDBHome.getInstance().registerCacheChangeListener(this);
            if (LOG.isDebugEnabled()) {
                LOG.debug("YFS_Item_Ship_Node has been registered with INVSourcingStructCacheImpl.");
            }
        }
        else {
            // Item ship node records are not cached, so sourcing structs are not cached either.
            this.bCachingEnabled = false;
        }
    }

    public YFSSourcingStruct getSourcingStructForDistributionRuleForMonitoring(YFSContext oEnv,
            String sOrganization, String sDistributionRuleId, String sItemId, String sUOM, 
            String sProductClass, String sItemOrganization) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("getSourcingStructForDistributionRuleForMonitoring");
        }
        // Results are cached only when no non-ALL item YFS_Item_Ship_Node records exist
        // for the distribution rule.
        YFSSourcingStruct oSourcingStruct = null;

        if (this.bCachingEnabled) {
            YFS_Organization oOrganization = null;
            // A void rule id falls back to the organization's default rule.
            if (YFCCommon.isVoid(sDistributionRuleId)) {
                oOrganization = YCPFactory.getInstance().getOrganization(oEnv, sOrganization);
                sDistributionRuleId = oOrganization.getDefault_Distribution_Rule_Id();
            }

            // This second fallback can run only after the organization lookup above, because it
            // needs the rule id to be void both before and after that lookup; it takes the default
            // rule of the first organization returned for the YFS_DISTRIBUTION_RULE configuration.
            if (YFCCommon.isVoid(sDistributionRuleId)) {
                YCPOrgConfiguration orgConfig = YCPConfigurationManager.getInstance()
                        .getOrganizationListWithEntity(oEnv, oOrganization.getOrganization_Code(),
                                "", "", "", "YFS_DISTRIBUTION_RULE", "", "");
                if (orgConfig != null && orgConfig.getOrgList() != null
                        && orgConfig.getOrgList().size() > 0) {
                    YFS_Organization configOrg = (YFS_Organization) orgConfig.getOrgList().get(0);
                    sDistributionRuleId = configOrg.getDefault_Distribution_Rule_Id();
                }
            }
            // The key joins the trimmed organization, rule id and item organization with no
            // separator. Example: "ORG1", "R2" and "IORG" give "ORG1R2IORG".
            String sKey = "";
            // Item id, UOM and product class are not part of the key, so every item with the same
            // organization, rule and item organization shares one entry.
            if (sOrganization != null) {
                sKey += sOrganization.trim();
            }
            if (sDistributionRuleId != null) {
                sKey += sDistributionRuleId.trim();
            }
            if (sItemOrganization != null) {
                sKey += sItemOrganization.trim();
            }

            // Holding the instance lock across the lookup, the count query and the store means
            // only one thread computes a missing entry at a time.
            synchronized (this) {
                oSourcingStruct = this.getObjectFromCache(sKey);
                if (oSourcingStruct == null) {
                    PLTQueryBuilder query = new PLTQueryBuilder((YFCEntityDBHome) YFS_Item_Ship_NodeDBHome
                            .getInstance(), true);
                    query.appendString("DISTRIBUTION_RULE_ID", "=",
                            sDistributionRuleId);
                    query.appendAND().appendString("OWNER_KEY", "=", sOrganization);
                    query.appendAND().appendString("ITEM_ID", "<>",
                            YFSItemShipNodeManager.getALLItemId());
                    // Any non-ALL item record for this rule and owner skips both computing and
                    // caching, leaving oSourcingStruct null for the fallback below.
                    if (YFS_Item_Ship_NodeDBHome.getInstance().countWithWhere(oEnv, query) == 0) {
                        oSourcingStruct = YFSItemShipNodeManager
                                .getSourcingStructForDistributionRule(oEnv, sOrganization,
                                        sDistributionRuleId, sItemId, sUOM, sProductClass,
                                        sItemOrganization);
                        this.addObjectToCache(sKey, oSourcingStruct);
                    }
                }
            }
        }

        // Reached when caching is off, when the key was missing and not cacheable, or when the
        // computed struct was null.
        if (oSourcingStruct == null) {
            oSourcingStruct = INVFactory.getCache(oEnv)
                    .getSourcingStructForDistributionRuleForMonitoring(oEnv, sOrganization,
                            sDistributionRuleId, sItemId, sUOM, sProductClass, sItemOrganization);
        }

        return oSourcingStruct;
    }

    public YFSSourcingStruct getSourcingStructForOrganization(YFSContext oEnv,String sOrganization,String sDistributionRuleId, 
    		String sItemId, String sUOM, String sProductClass, String sItemOrganizationCode) {

    	LOG.beginTimer("getSourcingStructForOrganization");
        YFSSourcingStruct oSourcingStruct = null;

        // Mirrors the monitoring lookup, except that the rule id has no configuration fallback and
        // the keys carry a "gSrcStrucOrg" prefix that the monitoring keys lack.
        if (this.bCachingEnabled) {
            if (YFCCommon.isVoid(sDistributionRuleId)) {
                YFS_Organization oOrganization = YCPFactory.getInstance().getOrganization(oEnv, sOrganization);
                sDistributionRuleId = oOrganization.getDefault_Distribution_Rule_Id();
            }

            String sKey = "gSrcStrucOrg";
            if (sOrganization != null) {
                sKey += sOrganization.trim();
            }
            if (sDistributionRuleId != null) {
                sKey += sDistributionRuleId.trim();
            }
            if (sItemOrganizationCode != null) {
            	sKey += sItemOrganizationCode.trim();
            }
            synchronized (this) {
                oSourcingStruct = this.getObjectFromCache(sKey);
                if (oSourcingStruct == null) {
                    PLTQueryBuilder query = new PLTQueryBuilder((YFCEntityDBHome) YFS_Item_Ship_NodeDBHome
                            .getInstance(), true);
                    query.appendString("DISTRIBUTION_RULE_ID", "=",
                            sDistributionRuleId);
                    query.appendAND().appendString("OWNER_KEY", "=", sOrganization);
                    query.appendAND().appendString("ITEM_ID", "<>",
                            YFSItemShipNodeManager.getALLItemId());
                    if (YFS_Item_Ship_NodeDBHome.getInstance().countWithWhere(oEnv, query) == 0) {
                        oSourcingStruct = YFSItemShipNodeManager.getSourcingStructForOrganization(oEnv, sOrganization,
                	               sDistributionRuleId, sItemId, sUOM, sProductClass, sItemOrganizationCode);
                        this.addObjectToCache(sKey, oSourcingStruct);
                    }
                }
            }
        }

        if (oSourcingStruct == null) {
            oSourcingStruct = INVFactory.getCache(oEnv).
            	getSourcingStructForOrganization(oEnv, sOrganization, sDistributionRuleId, sItemId, sUOM, sProductClass, sItemOrganizationCode);
        }
        
        LOG.endTimer("getSourcingStructForOrganization");
        return oSourcingStruct;
    }
    
    private void addObjectToCache(String sKey, YFSSourcingStruct o) {
        this.mapCache.put(sKey, o);
    }

    private YFSSourcingStruct getObjectFromCache(String sKey) {
        return this.mapCache.get(sKey);
    }
    
    /**
     * Clears every entry, not only those tied to the changed record, so the next lookups recompute
     * them.
     */
    public void cacheChanged(CacheChangeEvent event){
        this.mapCache.clear();
    }

}
