// Stand-in for the host platform: SQL where-clause builder with bound values.
package com.pelmevel.yfc.dblayer;

import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PLTQueryBuilder {
    private StringBuilder text = new StringBuilder();
    private List<Object> binds = new ArrayList<Object>();
    private boolean whereByDefault = true;
    private YFCEntityDBHome currentDBHome;
    private String currentTable;
    /** Set on the conditions an entity home builds from XML (getWhereClausePS): read as conditions only, not a WHERE clause. */
    boolean conditionsOnly;

    public PLTQueryBuilder() {
    }

    public PLTQueryBuilder(boolean whereByDefault) {
        this.whereByDefault = whereByDefault;
    }

    public PLTQueryBuilder(YFCEntityDBHome home) {
        this.currentDBHome = home;
    }

    public PLTQueryBuilder(YFCEntityDBHome home, boolean whereByDefault) {
        this.currentDBHome = home;
        this.whereByDefault = whereByDefault;
    }

    public PLTQueryBuilder(PLTQueryBuilder other) {
        this.text.append(other.text);
        this.binds.addAll(other.binds);
        this.whereByDefault = other.whereByDefault;
        this.currentDBHome = other.currentDBHome;
        this.currentTable = other.currentTable;
        this.conditionsOnly = other.conditionsOnly;
    }

    public PLTQueryBuilder(String sql) {
        if (sql != null) text.append(sql);
    }

    public boolean isWhereByDefault() {
        return whereByDefault;
    }

    public PLTQueryBuilder appendWhereByDefault() {
        whereByDefault = true;
        return this;
    }

    public void setCurrentDBHome(YFCEntityDBHome home) {
        currentDBHome = home;
    }

    public YFCEntityDBHome getCurrentDBHome() {
        return currentDBHome;
    }

    /** The table whose columns the following conditions bind values for. */
    public void setCurrentTable(String table) {
        currentTable = table;
    }

    public String getCurrentTable() {
        return currentTable;
    }

    /** The column as written (the current table only tells which table's column a value is bound for). */
    private String col(String column) {
        return column;
    }

    public PLTQueryBuilder append(Object s) {
        text.append(s);
        return this;
    }

    public PLTQueryBuilder append(String s) {
        if (s != null) text.append(s);
        return this;
    }

    public PLTQueryBuilder appendSpace() {
        text.append(' ');
        return this;
    }

    /**
     * True when nothing joins to the left: after "(", WHERE, AND, OR. An empty builder still takes
     * the joining word, since it is often appended to another builder; a home drops a leading one.
     */
    private boolean atClauseStart() {
        String t = text.toString().trim().toUpperCase();
        return t.endsWith("(") || t.endsWith(" WHERE") || t.equals("WHERE")
            || t.endsWith(" AND") || t.equals("AND") || t.endsWith(" OR") || t.equals("OR");
    }

    public PLTQueryBuilder appendAND() {
        if (!atClauseStart()) text.append(" AND ");
        return this;
    }

    public PLTQueryBuilder appendOR() {
        if (!atClauseStart()) text.append(" OR ");
        return this;
    }

    public PLTQueryBuilder appendWHERE() {
        text.append(" WHERE ");
        return this;
    }

    public PLTQueryBuilder appendOpenParenthesis() {
        text.append(" ( ");
        return this;
    }

    public PLTQueryBuilder appendCloseParenthesis() {
        text.append(" ) ");
        return this;
    }

    public PLTQueryBuilder appendOrderBy(String orderBy) {
        text.append(orderBy.trim().toUpperCase().startsWith("ORDER BY") ? " " : " ORDER BY ").append(orderBy);
        return this;
    }

    /** Drops a joining AND/OR at the start, so the conditions can follow a WHERE. */
    PLTQueryBuilder dropLeadingJoin() {
        String t = text.toString().trim();
        String u = t.toUpperCase();
        if (u.startsWith("AND ") || u.startsWith("OR ")) {
            text.setLength(0);
            text.append(' ').append(t.substring(u.startsWith("AND ") ? 4 : 3));
        }
        return this;
    }

    public PLTQueryBuilder appendGroupBy(String groupBy) {
        text.append(groupBy.trim().toUpperCase().startsWith("GROUP BY") ? " " : " GROUP BY ").append(groupBy);
        return this;
    }

    private PLTQueryBuilder cond(String column, String op, Object value) {
        text.append(col(column)).append(' ').append(op).append(" ?");
        binds.add(value);
        return this;
    }

    public PLTQueryBuilder appendString(String column, String op, String value) {
        return cond(column, op, YFCEntityDBHome.fixDBStringForPS(value, false));
    }

    public PLTQueryBuilder appendString(String column, String op, String value, boolean trim) {
        return appendString(column, op, value);
    }

    public PLTQueryBuilder appendYDate(String column, String op, YDate value) {
        return cond(column, op, value);
    }

    public PLTQueryBuilder appendYTimestamp(String column, String op, YTimestamp value) {
        return cond(column, op, timeAsText(column, value));
    }

    public PLTQueryBuilder appendYTimestamp(String column, String op, YDate value) {
        return cond(column, op, timeAsText(column, value));
    }

    /** A time column (START_TIME) holds HH:mm:ss text here: a timestamp compared with it is bound as its time of day. */
    private Object timeAsText(String column, YDate value) {
        String c = column.substring(column.lastIndexOf('.') + 1).toUpperCase();
        YFCEntityDBHome.Attribute a = currentDBHome == null || value == null ? null : currentDBHome.getAttributeForColumnName(c);
        return a != null && YFCEntityDBHome.isString(a.getSqlType()) ? value.getString("HH:mm:ss") : value;
    }

    public PLTQueryBuilder appendInteger(String column, String op, int value) {
        return cond(column, op, Integer.valueOf(value));
    }

    public PLTQueryBuilder appendLong(String column, String op, long value) {
        return cond(column, op, Long.valueOf(value));
    }

    public PLTQueryBuilder appendDouble(String column, String op, double value) {
        return cond(column, op, Double.valueOf(value));
    }

    /** A condition on a value of the named type (YTime: the time of day as HH:mm:ss text). */
    public PLTQueryBuilder appendDatatype(String column, String op, Object value, String type) {
        if (value instanceof YDate) return cond(column, op, value);
        if (value instanceof Number) return cond(column, op, value);
        return cond(column, op, value == null ? null : value.toString());
    }

    public PLTQueryBuilder appendNotVoid(String column) {
        // Void: null, or a single blank for strings (the cast lets date and number columns be compared too).
        text.append("(").append(col(column)).append(" IS NOT NULL AND CAST(").append(col(column)).append(" AS VARCHAR(4000)) <> ' ')");
        return this;
    }

    public PLTQueryBuilder appendStringForNotIN(String column, String[] values) {
        if (values == null || values.length == 0) {
            text.append("1 = 1");
            return this;
        }
        text.append(col(column)).append(" NOT IN (");
        for (int i = 0; i < values.length; i++) {
            text.append(i == 0 ? "?" : ",?");
            binds.add(YFCEntityDBHome.fixDBStringForPS(values[i], false));
        }
        text.append(")");
        return this;
    }

    /** The ORDER BY list of the clause, or null. */
    public String getOrderBy() {
        String t = text.toString();
        int i = t.toUpperCase().lastIndexOf(" ORDER BY ");
        return i < 0 ? null : t.substring(i + 10).trim();
    }

    public PLTQueryBuilder appendVoid(String column) {
        text.append("(").append(col(column)).append(" IS NULL OR CAST(").append(col(column)).append(" AS VARCHAR(4000)) = ' ')");
        return this;
    }

    public PLTQueryBuilder appendStringForIN(String column, Collection<String> values) {
        return appendStringForIN(column, values == null ? new String[0] : values.toArray(new String[0]));
    }

    public PLTQueryBuilder appendStringForIN(String column, String[] values) {
        if (values == null || values.length == 0) {
            text.append("1 = 2");
            return this;
        }
        text.append(col(column)).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            text.append(i == 0 ? "?" : ",?");
            binds.add(YFCEntityDBHome.fixDBStringForPS(values[i], false));
        }
        text.append(")");
        return this;
    }

    /** Appends the other's text and values; a where clause that follows "FROM table [alias]" gets its WHERE. */
    public PLTQueryBuilder appendQueryBuilder(PLTQueryBuilder other) {
        if (other != null) {
            String o = other.text.toString().trim();
            String u = o.toUpperCase();
            if (other.whereByDefault && o.length() > 0 && !u.startsWith("GROUP BY") && !u.startsWith("ORDER BY")
                    && text.toString().trim().toUpperCase().matches("(?s).*\\bFROM\\s+[A-Z0-9_]+(\\s+(?!(WHERE|AND|OR)$)[A-Z0-9_]+)?(\\s*,\\s*[A-Z0-9_]+(\\s+(?!(WHERE|AND|OR)$)[A-Z0-9_]+)?)*")) {
                text.append(" WHERE ").append(u.startsWith("AND ") ? o.substring(4) : u.startsWith("OR ") ? o.substring(3) : o);
            } else {
                text.append(other.text);
            }
            binds.addAll(other.binds);
        }
        return this;
    }

    public boolean hasQueryAdded() {
        return text.toString().trim().length() > 0;
    }

    public void clear() {
        text.setLength(0);
        binds.clear();
    }

    /** The text with "?" markers for the bound values. */
    public String getWhereClause() {
        return text.toString();
    }

    public String getStatement() {
        return text.toString();
    }

    public List<Object> getBindValues() {
        return binds;
    }

    public int getBindCount() {
        return binds.size();
    }

    /** Binds the values into the statement starting at the given position; returns the next position. */
    public int bind(PreparedStatement ps, int start) throws SQLException {
        int pos = start;
        for (Object v : binds) {
            YFCDBValues.bind(ps, pos++, v);
        }
        return pos;
    }

    public String getReadableWhereClause() {
        return getReadableWhereClause(false);
    }

    /** The text with the bound values written inline (quoted and escaped). */
    public String getReadableWhereClause(boolean forExecution) {
        StringBuilder out = new StringBuilder();
        int bi = 0;
        boolean inQuote = false;
        String s = text.toString();
        // A where-by-default clause of bare conditions reads as a WHERE clause ("SELECT ... FROM T " + clause); the
        // conditions a home builds from XML get their WHERE only for execution.
        String head = s.trim().toUpperCase();
        if ((forExecution || !conditionsOnly) && whereByDefault && head.length() > 0
                && !head.matches("(?s)(WHERE|ORDER\\s+BY|GROUP\\s+BY|SELECT|DELETE|UPDATE|INSERT|WITH)\\b.*")) {
            out.append(" WHERE ");
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') inQuote = !inQuote;
            if (c == '?' && !inQuote && bi < binds.size()) {
                out.append(YFCDBValues.toLiteral(binds.get(bi++)));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static void checkForIllegalStrings(String sql) {
        if (sql == null) return;
        String s = sql.replaceAll("'([^']|'')*'", "''");
        if (s.indexOf(';') >= 0 || s.indexOf("--") >= 0) {
            throw new YFCDBException("Illegal string in SQL: " + sql);
        }
    }

    public String toString() {
        return getReadableWhereClause();
    }
}
