// Stand-in for the host platform: home of table YFS_DOCUMENT_TYPE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Document_Type;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Document_TypeDBHome extends YFCEntityDBHome<YFS_Document_Type, YFS_Document_Type> {

    private static final YFS_Document_TypeDBHome instance = new YFS_Document_TypeDBHome();

    public static YFS_Document_TypeDBHome getInstance() {
        return instance;
    }

    protected YFS_Document_TypeDBHome() {
        super("YFS_DOCUMENT_TYPE", new String[] { "DOCUMENT_TYPE" }, YFS_Document_Type.class);
    }
}
