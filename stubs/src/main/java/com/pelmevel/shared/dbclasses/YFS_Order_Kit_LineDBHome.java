// Stand-in for the host platform: home of table YFS_ORDER_KIT_LINE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Order_Kit_Line;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Order_Kit_LineDBHome extends YFCEntityDBHome<YFS_Order_Kit_Line, YFS_Order_Kit_Line> {

    private static final YFS_Order_Kit_LineDBHome instance = new YFS_Order_Kit_LineDBHome();

    public static YFS_Order_Kit_LineDBHome getInstance() {
        return instance;
    }

    protected YFS_Order_Kit_LineDBHome() {
        super("YFS_ORDER_KIT_LINE", new String[] { "ORDER_KIT_LINE_KEY" }, YFS_Order_Kit_Line.class);
    }
}
