// Stand-in for the host platform: cached home of table YFS_RULES (rows are read through the plain home).
package com.pelmevel.shared.dbclasses;

public class YFS_RulesDBCacheHome extends YFS_RulesDBHome {

    private static final YFS_RulesDBCacheHome instance = new YFS_RulesDBCacheHome();

    public static YFS_RulesDBCacheHome getInstance() {
        return instance;
    }

    protected YFS_RulesDBCacheHome() {
    }
}
