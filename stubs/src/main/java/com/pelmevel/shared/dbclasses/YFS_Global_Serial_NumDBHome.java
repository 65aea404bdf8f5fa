// Stand-in for the host platform: home of table YFS_GLOBAL_SERIAL_NUM.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Global_Serial_Num;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Global_Serial_NumDBHome extends YFCEntityDBHome<YFS_Global_Serial_Num, YFS_Global_Serial_Num> {

    private static final YFS_Global_Serial_NumDBHome instance = new YFS_Global_Serial_NumDBHome();

    public static YFS_Global_Serial_NumDBHome getInstance() {
        return instance;
    }

    protected YFS_Global_Serial_NumDBHome() {
        super("YFS_GLOBAL_SERIAL_NUM", new String[] { "GLOBAL_SERIAL_KEY" }, YFS_Global_Serial_Num.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Global_Serial_NumImpl"));
        setXMLName("SHIPNODE_KEY", "ShipNode");
    }
}
