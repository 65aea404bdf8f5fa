// Stand-in for the host platform: home of table YFS_PROCESS_TYPE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Process_Type;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Process_TypeDBHome extends YFCEntityDBHome<YFS_Process_Type, YFS_Process_Type> {

    private static final YFS_Process_TypeDBHome instance = new YFS_Process_TypeDBHome();

    public static YFS_Process_TypeDBHome getInstance() {
        return instance;
    }

    protected YFS_Process_TypeDBHome() {
        super("YFS_PROCESS_TYPE", new String[] { "PROCESS_TYPE_KEY" }, YFS_Process_Type.class);
    }
}
