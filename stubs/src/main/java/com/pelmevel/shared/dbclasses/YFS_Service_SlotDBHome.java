// Stand-in for the host platform: home of table YFS_SERVICE_SLOT.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Service_Slot;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Service_SlotDBHome extends YFCEntityDBHome<YFS_Service_Slot, YFS_Service_Slot> {

    private static final YFS_Service_SlotDBHome instance = new YFS_Service_SlotDBHome();

    public static YFS_Service_SlotDBHome getInstance() {
        return instance;
    }

    protected YFS_Service_SlotDBHome() {
        super("YFS_SERVICE_SLOT", new String[] { "SERVICE_SLOT_KEY" }, YFS_Service_Slot.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Service_SlotImpl"));
    }
}
