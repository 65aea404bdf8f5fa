// Stand-in for the host platform: picks the data store of an entity and makes where clauses for it.
package com.pelmevel.ysc.util;

import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class UnifiedStatements {
    static String tableOf(Class<?> entityClass) {
        YFCEntityDBHome h = YFCEntityDBHome.findHomeFor(entityClass);
        return h == null ? null : h.getTableName();
    }

    public static AbstractWhereClause.DBType dbTypeForRead(YFCDBContext ctx, Class<?> entityClass, boolean single) {
        return DataStoreDeterminer.getDBType(ctx, tableOf(entityClass), false);
    }

    public static AbstractWhereClause.DBType dbTypeForWrite(YFCDBContext ctx, Class<?> entityClass) {
        return DataStoreDeterminer.getDBType(ctx, tableOf(entityClass), true);
    }

    public static <T> AbstractWhereClause<T> forReadFrom(YFCDBContext ctx, Class<T> entityClass, boolean single) {
        return new RelationalWhereClause<T>(entityClass);
    }

    public static <T> AbstractWhereClause<T> forWriteTo(YFCDBContext ctx, Class<T> entityClass) {
        return new RelationalWhereClause<T>(entityClass);
    }

    public static <T> AbstractWhereClause<T> forWriteTo(YFCDBContext ctx, Class<T> entityClass, boolean single) {
        return new RelationalWhereClause<T>(entityClass);
    }
}
