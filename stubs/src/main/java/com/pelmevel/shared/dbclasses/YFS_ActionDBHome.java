// Stand-in for the host platform: home of table YFS_ACTION.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Action;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_ActionDBHome extends YFCEntityDBHome<YFS_Action, YFS_Action> {

    private static final YFS_ActionDBHome instance = new YFS_ActionDBHome();

    public static YFS_ActionDBHome getInstance() {
        return instance;
    }

    protected YFS_ActionDBHome() {
        super("YFS_ACTION", new String[] { "ACTION_KEY" }, YFS_Action.class);
    }
}
