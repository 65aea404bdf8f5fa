// Stand-in for the host platform: entity of table YFS_WORK_ORDER.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Work_Order extends YFCEntity<YFS_Work_Order> {

    public static String getTableCode() {
        return "YFS_WORK_ORDER";
    }

    public String getWork_Order_No() {
        return getStringValue("WORK_ORDER_NO");
    }

    public void setWork_Order_No(String value) {
        setValue("WORK_ORDER_NO", value);
    }
}
