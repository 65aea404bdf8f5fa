// Stand-in for the host platform: CQL statements collected into one Cassandra batch.
package com.pelmevel.ysc.dblayer.cassandra;

import com.pelmevel.yfc.dblayer.BatchHelper;

public class YSCCassandraBatchHelper extends BatchHelper<String> {

    public void addToBatchUpdate(CharSequence cql) {
        add(statement(cql));
    }

    public void addToBatchInsert(CharSequence cql) {
        add(statement(cql));
    }

    /** One CQL batch of the statements added, in order; the helper is then empty. */
    public StringBuffer finishBatch() {
        StringBuffer sb = new StringBuffer("BEGIN BATCH ");
        for (String cql : getEntries()) {
            sb.append(cql).append("; ");
        }
        sb.append("APPLY BATCH");
        clear();
        return sb;
    }

    private static String statement(CharSequence cql) {
        String s = cql.toString().trim();
        return s.endsWith(";") ? s.substring(0, s.length() - 1) : s;
    }
}
