// Stand-in for the host platform: home of table YFS_PERSON_INFO.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Person_InfoDBHome extends YFCEntityDBHome<YFS_Person_Info, YFS_Person_Info> {

    private static final YFS_Person_InfoDBHome instance = new YFS_Person_InfoDBHome();

    public static YFS_Person_InfoDBHome getInstance() {
        return instance;
    }

    protected YFS_Person_InfoDBHome() {
        super("YFS_PERSON_INFO", new String[] { "PERSON_INFO_KEY" }, YFS_Person_Info.class);
    }
}
