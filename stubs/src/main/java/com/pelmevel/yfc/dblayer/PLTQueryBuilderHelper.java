// Stand-in for the host platform: makers of query builders.
package com.pelmevel.yfc.dblayer;

public class PLTQueryBuilderHelper {
    public static PLTQueryBuilder createPLTQueryBuilderWithoutWhere() {
        return new PLTQueryBuilder(false);
    }
}
