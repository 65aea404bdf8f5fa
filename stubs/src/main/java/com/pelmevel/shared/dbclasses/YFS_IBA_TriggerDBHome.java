// Stand-in for the host platform: home of table YFS_IBA_TRIGGER.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_IBA_Trigger;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_IBA_TriggerDBHome extends YFCEntityDBHome<YFS_IBA_Trigger, YFS_IBA_Trigger> {

    private static final YFS_IBA_TriggerDBHome instance = new YFS_IBA_TriggerDBHome();

    public static YFS_IBA_TriggerDBHome getInstance() {
        return instance;
    }

    protected YFS_IBA_TriggerDBHome() {
        super("YFS_IBA_TRIGGER", new String[] { "IBA_TRIGGER_KEY" }, YFS_IBA_Trigger.class);
    }
}
