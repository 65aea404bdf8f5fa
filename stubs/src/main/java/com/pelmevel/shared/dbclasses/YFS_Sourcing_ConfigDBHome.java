// Stand-in for the host platform: home of table YFS_SOURCING_CONFIG.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Sourcing_Config;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Sourcing_ConfigDBHome extends YFCEntityDBHome<YFS_Sourcing_Config, YFS_Sourcing_Config> {

    private static final YFS_Sourcing_ConfigDBHome instance = new YFS_Sourcing_ConfigDBHome();

    public static YFS_Sourcing_ConfigDBHome getInstance() {
        return instance;
    }

    protected YFS_Sourcing_ConfigDBHome() {
        super("YFS_SOURCING_CONFIG", new String[] { "ORGANIZATION_KEY" }, YFS_Sourcing_Config.class);
    }
}
