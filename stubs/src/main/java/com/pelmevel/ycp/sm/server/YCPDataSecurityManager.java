// Stand-in for the host platform: which enterprises a user may see.
package com.pelmevel.ycp.sm.server;

import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_User;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCFactory;

import java.util.ArrayList;
import java.util.List;

public class YCPDataSecurityManager {
    private static final YCPDataSecurityManager INSTANCE = new YCPDataSecurityManager();

    public static YCPDataSecurityManager getInstance() {
        return INSTANCE;
    }

    /** The user's organization and its primary enterprise (when different); empty for an unknown user. */
    public List<String> getDataSecurityEnterprises(YFSContext ctx, String userId) {
        List<String> l = new ArrayList<String>();
        YFS_User u = YSCFactory.getCache(ctx).getUser(ctx, userId, false);
        Object orgCode = u == null ? null : u.getValue("ORGANIZATION_KEY");
        if (orgCode == null) {
            return l;
        }
        String code = String.valueOf(orgCode).trim();
        l.add(code);
        YFS_Organization org = YCPFactory.getInstance().getOrganization(ctx, code, false);
        Object ent = org == null ? null : org.getValue("PRIMARY_ENTERPRISE_KEY");
        if (ent != null && !l.contains(String.valueOf(ent).trim()) && String.valueOf(ent).trim().length() > 0) {
            l.add(String.valueOf(ent).trim());
        }
        return l;
    }
}
