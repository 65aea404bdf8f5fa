// Stand-in for the host platform: home of table YFS_REGION.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Region;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_RegionDBHome extends YFCEntityDBHome<YFS_Region, YFS_Region> {

    private static final YFS_RegionDBHome instance = new YFS_RegionDBHome();

    public static YFS_RegionDBHome getInstance() {
        return instance;
    }

    protected YFS_RegionDBHome() {
        super("YFS_REGION", new String[] { "REGION_KEY" }, YFS_Region.class);
    }
}
