// Stand-in for the host platform: home of table YFS_ORGANIZATION.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_OrganizationDBHome extends YFCEntityDBHome<YFS_Organization, YFS_Organization> {

    private static final YFS_OrganizationDBHome instance = new YFS_OrganizationDBHome();

    public static YFS_OrganizationDBHome getInstance() {
        return instance;
    }

    protected YFS_OrganizationDBHome() {
        super("YFS_ORGANIZATION", new String[] { "ORGANIZATION_KEY" }, YFS_Organization.class);
    }
}
