// Stand-in for the host platform: home base of the platform's program tables.
package com.pelmevel.yfs.dblaypgm;

import com.pelmevel.yfs.core.YFSEntityDBHome;

public class YFSDBHome<B, E> extends YFSEntityDBHome<B, E> {
    protected YFSDBHome(String tableName, String[] primaryKeyColumns, Class entityClass) {
        super(tableName, primaryKeyColumns, entityClass);
    }

    protected YFSDBHome() {
    }
}
