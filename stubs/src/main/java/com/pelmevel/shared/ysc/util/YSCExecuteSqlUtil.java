// Stand-in for the host platform: helpers for SQL that the module runs itself.
package com.pelmevel.shared.ysc.util;

import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

import java.sql.Connection;

public class YSCExecuteSqlUtil {
    /** The connection that holds the entity's table: the context's connection. */
    public static Connection getConnectionForEntity(YFCDBContext ctx, YFCEntityDBHome home) {
        return ctx.getConnection();
    }

    public static Connection getConnectionForEntity(YFCDBContext ctx, Object home) {
        return ctx.getConnection();
    }

    /** SQL expression of a new key: prefix, SYSDATE as YYMMDDHH24MISS and the next SEQ_YFS_TABLE_KEY value. */
    public static String getUniqueKeyFunctionsForSQL(YFCDBContext ctx, YFCEntityDBHome home) {
        return "'" + YSCMultiSchemaHelper.getPrimaryKeyPrefix(ctx)
            + "'||TO_CHAR(SYSDATE,'YYMMDDHH24MISS')||TO_CHAR(SEQ_YFS_TABLE_KEY.NEXTVAL)";
    }

    public static String getUniqueKeyFunctionsForSQL(YFCDBContext ctx, Object home) {
        return getUniqueKeyFunctionsForSQL(ctx, (YFCEntityDBHome) null);
    }
}
