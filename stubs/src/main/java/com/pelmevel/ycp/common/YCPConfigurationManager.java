// Stand-in for the host platform: configuration inheritance (an organization uses its own configuration, else its
// primary enterprise's, else the hub's).
package com.pelmevel.ycp.common;

import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

import java.util.ArrayList;
import java.util.List;

public class YCPConfigurationManager {
    private static final YCPConfigurationManager INSTANCE = new YCPConfigurationManager();

    public static YCPConfigurationManager getInstance() {
        return INSTANCE;
    }

    /** The organization, its primary enterprise and DEFAULT, those that exist, in that order. */
    List<YFS_Organization> configurationOrgs(YFSContext ctx, String orgCode) {
        List<YFS_Organization> l = new ArrayList<YFS_Organization>();
        List<String> codes = new ArrayList<String>();
        YFS_Organization org = YCPFactory.getInstance().getOrganization(ctx, orgCode, false);
        if (org != null) {
            l.add(org);
            codes.add(String.valueOf(org.getValue("ORGANIZATION_CODE")).trim());
            Object ent = org.getValue("PRIMARY_ENTERPRISE_KEY");
            if (ent != null && !codes.contains(String.valueOf(ent).trim())) {
                YFS_Organization e = YCPFactory.getInstance().getOrganization(ctx, String.valueOf(ent).trim(), false);
                if (e != null) {
                    l.add(e);
                    codes.add(String.valueOf(ent).trim());
                }
            }
        }
        if (!codes.contains("DEFAULT")) {
            YFS_Organization hub = YCPFactory.getInstance().getOrganization(ctx, "DEFAULT", false);
            if (hub != null) {
                l.add(hub);
            }
        }
        return l;
    }

    public YCPOrgConfiguration getOrganizationListWithEntity(YFSContext ctx, String orgCode, String documentType,
            String processType, String applicationCode, String entity, String arg7, String arg8) {
        return new YCPOrgConfiguration(entity, configurationOrgs(ctx, orgCode));
    }

    /** ORGANIZATION_CODE (or OWNER_KEY) IN (the organizations whose configuration the organization uses). */
    public PLTQueryBuilder getWhereClauseForConfigTablesPS(YFSContext ctx, String orgCode, String documentType,
            String processType, String applicationCode, YFCEntityDBHome home) {
        PLTQueryBuilder q = new PLTQueryBuilder(home);
        List<String> codes = new ArrayList<String>();
        for (YFS_Organization o : configurationOrgs(ctx, orgCode)) {
            codes.add(String.valueOf(o.getValue("ORGANIZATION_CODE")).trim());
        }
        if (codes.isEmpty() && orgCode != null) {
            codes.add(orgCode);
        }
        if (!codes.isEmpty()) {
            // The table's organization column: its OWNER_KEY where it has one (YFS_ITEM_SHIP_NODE), else ORGANIZATION_CODE.
            boolean byOwner = home != null && home.hasColumn(ctx, "OWNER_KEY");
            q.appendStringForIN(byOwner ? "OWNER_KEY" : "ORGANIZATION_CODE", codes);
        }
        return q;
    }
}
