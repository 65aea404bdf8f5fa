// Stand-in for the host platform: the platform services' per-transaction cache.
package com.pelmevel.shared.ysc;

import com.pelmevel.shared.dbclasses.YFS_UserDBHome;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.shared.dbi.YFS_Region;
import com.pelmevel.shared.dbi.YFS_User;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YCPLookup;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class YSCTransactionCache {
    private final Map<String, YFS_User> users = new HashMap<String, YFS_User>();

    public String getSystemRules(YFSContext ctx, YFCDataBuf buf, String ruleSet, String ruleName) {
        return YFSRuleManager.getSystemRules(ctx, buf, ruleSet, ruleName);
    }

    public YFS_Organization getOrganization(YFSContext ctx, String orgCode, boolean bThrowIfNotFound) {
        return YCPFactory.getInstance().getOrganization(ctx, orgCode, bThrowIfNotFound);
    }

    /** The user with the login id; null (or an error when asked) when there is none. */
    public YFS_User getUser(YFSContext ctx, String loginId, boolean bThrowIfNotFound) {
        YFS_User u = users.get(loginId);
        if (u == null) {
            u = (YFS_User) YCPLookup.first(ctx, YFS_UserDBHome.getInstance(), "LOGINID", loginId);
            if (u != null) {
                users.put(loginId, u);
            }
        }
        if (u == null && bThrowIfNotFound) {
            YFCException ex = new YFCException("YFS10007");
            ex.setAttribute("Loginid", loginId);
            throw ex;
        }
        return u;
    }

    static YFCEntityDBHome regionHome() {
        return YCPLookup.home("YFS_REGION", "REGION_KEY", YFS_Region.class);
    }

    /**
     * For each region schema: the regions of the schema the address lies in (a region named like the
     * address's country, state, city or zip code).
     */
    public Map getRegionMap(YFSContext ctx, YFS_Person_Info shipTo, List schemaKeys, boolean bIncludeParents) {
        Map<Object, Collection> map = new LinkedHashMap<Object, Collection>();
        if (schemaKeys == null) {
            return map;
        }
        List<String> names = new ArrayList<String>();
        if (shipTo != null) {
            for (String col : new String[] { "COUNTRY", "STATE", "CITY", "ZIP_CODE" }) {
                Object v = shipTo.getValue(col);
                if (v != null && String.valueOf(v).trim().length() > 0) {
                    names.add(String.valueOf(v).trim());
                }
            }
        }
        for (Object schemaKey : schemaKeys) {
            List<YFCEntity> regions = new ArrayList<YFCEntity>();
            for (String name : names) {
                for (Object r : YCPLookup.list(ctx, regionHome(), "REGION_SCHEMA_KEY", String.valueOf(schemaKey),
                        "REGION_NAME", name)) {
                    regions.add((YFCEntity) r);
                }
            }
            map.put(schemaKey, regions);
        }
        return map;
    }
}
