// Stand-in for the host platform: home of table YFS_STATUS_AUDIT.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Status_Audit;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Status_AuditDBHome extends YFCEntityDBHome<YFS_Status_Audit, YFS_Status_Audit> {

    private static final YFS_Status_AuditDBHome instance = new YFS_Status_AuditDBHome();

    public static YFS_Status_AuditDBHome getInstance() {
        return instance;
    }

    protected YFS_Status_AuditDBHome() {
        super("YFS_STATUS_AUDIT", new String[] { "STATUS_AUDIT_KEY" }, YFS_Status_Audit.class);
    }
}
