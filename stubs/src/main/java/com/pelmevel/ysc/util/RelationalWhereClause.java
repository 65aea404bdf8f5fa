// Stand-in for the host platform: where clause on the relational database (a PLTQueryBuilder).
package com.pelmevel.ysc.util;

import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class RelationalWhereClause<T> extends AbstractWhereClause<T> {
    public RelationalWhereClause(Class<T> entityClass) {
        super(entityClass);
    }

    /** The conditions as a query builder with bound values. */
    public PLTQueryBuilder getQuery() {
        PLTQueryBuilder q = new PLTQueryBuilder(entityClass == null ? null : YFCEntityDBHome.findHomeFor(entityClass));
        for (Condition c : conditions) {
            q.appendAND();
            if (c.value == null) {
                q.append(c.column).append("=".equals(c.op) ? " IS NULL" : " IS NOT NULL");
            } else if (c.value instanceof YDate) {
                q.appendYDate(c.column, c.op, (YDate) c.value);
            } else if (c.value instanceof Number) {
                q.appendDouble(c.column, c.op, ((Number) c.value).doubleValue());
            } else {
                q.appendString(c.column, c.op, String.valueOf(c.value));
            }
        }
        return q;
    }

    public String toString() {
        return getQuery().getReadableWhereClause();
    }
}
