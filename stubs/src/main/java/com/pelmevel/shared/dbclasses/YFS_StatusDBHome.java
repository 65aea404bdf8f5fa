// Stand-in for the host platform: home of table YFS_STATUS.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Status;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_StatusDBHome extends YFCEntityDBHome<YFS_Status, YFS_Status> {

    private static final YFS_StatusDBHome instance = new YFS_StatusDBHome();

    public static YFS_StatusDBHome getInstance() {
        return instance;
    }

    protected YFS_StatusDBHome() {
        super("YFS_STATUS", new String[] { "STATUS_KEY" }, YFS_Status.class);
    }
}
