// Stand-in for the host platform: home of table YFS_ORDER_HEADER.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Order_Header;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Order_HeaderDBHome extends YFCEntityDBHome<YFS_Order_Header, YFS_Order_Header> {

    private static final YFS_Order_HeaderDBHome instance = new YFS_Order_HeaderDBHome();

    public static YFS_Order_HeaderDBHome getInstance() {
        return instance;
    }

    protected YFS_Order_HeaderDBHome() {
        super("YFS_ORDER_HEADER", new String[] { "ORDER_HEADER_KEY" }, YFS_Order_Header.class);
    }
}
