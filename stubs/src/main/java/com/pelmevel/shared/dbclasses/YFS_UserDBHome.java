// Stand-in for the host platform: home of table YFS_USER.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_User;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_UserDBHome extends YFCEntityDBHome<YFS_User, YFS_User> {

    private static final YFS_UserDBHome instance = new YFS_UserDBHome();

    public static YFS_UserDBHome getInstance() {
        return instance;
    }

    protected YFS_UserDBHome() {
        super("YFS_USER", new String[] { "USER_KEY" }, YFS_User.class);
    }

    public YFS_User selectWithLoginID(YFCDBContext ctx, String sLoginId) {
        PLTQueryBuilder qry = new PLTQueryBuilder(false);
        qry.appendString("LOGINID", "=", sLoginId);
        return selectWithWhere(ctx, qry);
    }
}
