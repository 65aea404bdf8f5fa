// Stand-in for the host platform: home of table YFS_COMMON_CODE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Common_Code;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Common_CodeDBHome extends YFCEntityDBHome<YFS_Common_Code, YFS_Common_Code> {

    private static final YFS_Common_CodeDBHome instance = new YFS_Common_CodeDBHome();

    public static YFS_Common_CodeDBHome getInstance() {
        return instance;
    }

    protected YFS_Common_CodeDBHome() {
        super("YFS_COMMON_CODE", new String[] { "COMMON_CODE_KEY" }, YFS_Common_Code.class);
    }
}
