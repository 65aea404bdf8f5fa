// Stand-in for the host platform: schema helpers (one schema here).
package com.pelmevel.shared.ysc.util;

import com.pelmevel.yfc.dblayer.YFCDBContext;

import java.lang.reflect.Constructor;
import java.sql.Connection;

public class YSCMultiSchemaHelper {
    public static boolean isMultiSchemaEnabled(YFCDBContext ctx) {
        return Boolean.getBoolean("yfs.multischema.enabled");
    }

    public static String getPrimaryKeyPrefix(YFCDBContext ctx) {
        return ctx.getPrimaryKeyPrefix();
    }

    /** All entities live in the one schema of the stand-in database. */
    public static boolean areEntitiesOnInSameSchema(Object... entitiesOrHomes) {
        return true;
    }

    public static class ConnectionHelper {
        /**
         * A new context of the same class on a new connection, for work committed on its own.
         * Returns { new context, name of the caller }.
         */
        public static Object[] getNewContext(YFCDBContext ctx, String callerName) {
            Connection c = YFCDBContext.openConnection();
            try {
                Constructor<?> k = ctx.getClass().getConstructor(Connection.class, String.class, String.class);
                Object n = k.newInstance(c, ctx.getUserId(), ctx.getProgId());
                return new Object[] { n, callerName };
            } catch (ReflectiveOperationException e) {
                try {
                    c.close();
                } catch (java.sql.SQLException ignore) {
                    // the connection was not used
                }
                throw new IllegalStateException("Cannot create a context of " + ctx.getClass() + ": " + e, e);
            }
        }

        /** Ends the use of a context made by getNewContext; the caller commits and closes it. */
        public static void removePartitionFromContext(Object[] pair, String callerName) {
            if (pair != null && pair.length > 1 && callerName != null && !callerName.equals(pair[1])) {
                throw new IllegalStateException("Context of " + pair[1] + " released by " + callerName);
            }
        }
    }
}
