// Stand-in for the host platform: home of table YFS_WORK_ORDER.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Work_Order;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Work_OrderDBHome extends YFCEntityDBHome<YFS_Work_Order, YFS_Work_Order> {

    private static final YFS_Work_OrderDBHome instance = new YFS_Work_OrderDBHome();

    public static YFS_Work_OrderDBHome getInstance() {
        return instance;
    }

    protected YFS_Work_OrderDBHome() {
        super("YFS_WORK_ORDER", new String[] { "WORK_ORDER_KEY" }, YFS_Work_Order.class);
    }
}
