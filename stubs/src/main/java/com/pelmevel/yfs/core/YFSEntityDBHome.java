// Stand-in for the host platform: home base of the platform's entities.
package com.pelmevel.yfs.core;

import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFSEntityDBHome<B, E> extends YFCEntityDBHome<B, E> {
    /** Text placed after SELECT/UPDATE in the given SQL (optimizer hints); none here. */
    public static final String YANTRA_IDENTIFIER = "";

    protected YFSEntityDBHome(String tableName, String[] primaryKeyColumns, Class entityClass) {
        super(tableName, primaryKeyColumns, entityClass);
    }

    protected YFSEntityDBHome() {
    }
}
