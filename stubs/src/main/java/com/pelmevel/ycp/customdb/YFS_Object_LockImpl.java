// Stand-in for the host platform: lock rows (YFS_OBJECT_LOCK) that serialize work on a logical object.
package com.pelmevel.ycp.customdb;

import com.pelmevel.shared.dbclasses.YFS_Object_LockDBHome;
import com.pelmevel.shared.dbi.YFS_Object_Lock;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;

public class YFS_Object_LockImpl extends YFS_Object_Lock {
    static {
        YFS_Object_LockDBHome.getInstance().setEntityClass(YFS_Object_LockImpl.class);
    }

    /**
     * Locks the object (table code and two key values) for the transaction of the context: selects
     * its lock row for update, creating it when missing. The row is the lock's handle; deleting it
     * ends the lock.
     */
    public static YFS_Object_Lock lockAndGetRecord(YFCDBContext ctx, String tableCode, String key1, String key2, boolean wait) {
        YFS_Object_LockDBHome home = YFS_Object_LockDBHome.getInstance();
        PLTQueryBuilder q = new PLTQueryBuilder(home);
        q.appendString("TABLE_NAME", "=", tableCode);
        q.appendAND().appendString("KEY_1", "=", key1);
        q.appendAND().appendString("KEY_2", "=", key2);
        YFS_Object_Lock lock = home.selectWithWhere(ctx, q, true, wait);
        if (lock == null) {
            lock = (YFS_Object_Lock) home.newEntity();
            lock.setDBContext(ctx);
            lock.setValue("TABLE_NAME", tableCode);
            lock.setValue("KEY_1", key1);
            lock.setValue("KEY_2", key2);
            home.insert(ctx, lock);
        }
        return lock;
    }

    public static void lockRecord(YFCDBContext ctx, String tableCode, String key1, String key2, boolean wait) {
        lockAndGetRecord(ctx, tableCode, key1, key2, wait);
    }
}
