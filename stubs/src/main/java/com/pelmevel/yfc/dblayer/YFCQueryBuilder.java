// Stand-in for the host platform: where clause from an entity's XML (attributes and their QryType).
package com.pelmevel.yfc.dblayer;

import java.util.ArrayList;
import java.util.List;

public class YFCQueryBuilder {
    /** One condition: column, operator and value. */
    public static class Condition {
        public final String column;
        public final String op;
        public final String value;

        public Condition(String column, String op, String value) {
            this.column = column;
            this.op = op;
            this.value = value;
        }
    }

    /** The conditions on one entity's table. */
    public static class EntityNode {
        private final YFCEntityDBHome home;
        private final List<Condition> conditions = new ArrayList<Condition>();

        public EntityNode(YFCEntityDBHome home) {
            this.home = home;
        }

        public YFCEntityDBHome getDBHome() {
            return home;
        }

        public List<Condition> getConditions() {
            return conditions;
        }

        public void addCondition(String column, String op, String value) {
            conditions.add(new Condition(column, op, value));
        }
    }

    public PLTQueryBuilder getWhereClausePS(EntityNode node) {
        PLTQueryBuilder q = new PLTQueryBuilder(node == null ? null : node.getDBHome());
        if (node == null) return q;
        String table = node.getDBHome() == null ? null : node.getDBHome().getTableName();
        for (Condition c : node.getConditions()) {
            String col = table == null ? c.column : table + "." + c.column;
            q.appendAND();
            if ("LIKE".equals(c.op)) q.appendString(col, "LIKE", c.value + "%");
            else if ("IN".equals(c.op)) q.appendStringForIN(col, c.value.length() == 0 ? new String[0] : c.value.split(","));
            else q.appendString(col, c.op, c.value);
        }
        return q;
    }
}
