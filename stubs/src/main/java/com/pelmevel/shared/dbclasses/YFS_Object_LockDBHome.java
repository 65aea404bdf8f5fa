// Stand-in for the host platform: home of table YFS_OBJECT_LOCK.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Object_Lock;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Object_LockDBHome extends YFCEntityDBHome<YFS_Object_Lock, YFS_Object_Lock> {

    private static final YFS_Object_LockDBHome instance = new YFS_Object_LockDBHome();

    public static YFS_Object_LockDBHome getInstance() {
        return instance;
    }

    protected YFS_Object_LockDBHome() {
        super("YFS_OBJECT_LOCK", new String[] { "OBJECT_LOCK_KEY" }, YFS_Object_Lock.class);
    }
}
