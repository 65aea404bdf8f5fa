// Stand-in for the host platform: home of table YFS_ORDER_LINE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Order_Line;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Order_LineDBHome extends YFCEntityDBHome<YFS_Order_Line, YFS_Order_Line> {

    private static final YFS_Order_LineDBHome instance = new YFS_Order_LineDBHome();

    public static YFS_Order_LineDBHome getInstance() {
        return instance;
    }

    protected YFS_Order_LineDBHome() {
        super("YFS_ORDER_LINE", new String[] { "ORDER_LINE_KEY" }, YFS_Order_Line.class);
    }
}
