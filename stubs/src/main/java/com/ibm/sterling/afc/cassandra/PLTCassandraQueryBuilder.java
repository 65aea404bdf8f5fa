// Stand-in for the host platform: query builder that also records its conditions per column, for Cassandra homes.
package com.ibm.sterling.afc.cassandra;

import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Besides the where clause, keeps for each column the operators used and their values, so that a
 * Cassandra home can rebuild the query for its own table. Virtual columns (such as
 * ITEM_IDENTIFIER, the partition key) are recorded only: the relational table has no such column.
 */
public class PLTCassandraQueryBuilder extends PLTQueryBuilder {

    public static final String PARTITION_COLUMN = "ITEM_IDENTIFIER";

    private final boolean staticStatement;
    private String orderBy;
    private final Map<String, Map<String, List<String>>> attrOpValues = new HashMap<>();
    private final Map<String, Map<String, Object>> virtualColOpValues = new HashMap<>();

    public PLTCassandraQueryBuilder(YFCEntityDBHome home) {
        super(home);
        this.staticStatement = false;
    }

    public PLTCassandraQueryBuilder(YFCEntityDBHome home, boolean whereByDefault) {
        this(home, whereByDefault, false);
    }

    /** A static statement reads one partition with one query instead of one query per partition in parallel. */
    public PLTCassandraQueryBuilder(YFCEntityDBHome home, boolean whereByDefault, boolean staticStatement) {
        super(home, whereByDefault);
        this.staticStatement = staticStatement;
    }

    public boolean isStaticStatement() {
        return staticStatement;
    }

    @Override
    public PLTQueryBuilder appendString(String column, String op, String value) {
        record(column, op, Arrays.asList(value));
        return super.appendString(column, op, value);
    }

    @Override
    public PLTQueryBuilder appendStringForIN(String column, String[] values) {
        record(column, "IN", values == null ? new ArrayList<String>() : Arrays.asList(values));
        return super.appendStringForIN(column, values);
    }

    @Override
    public PLTQueryBuilder appendOrderBy(String orderByColumns) {
        orderBy = (orderBy == null ? "ORDER BY " : orderBy + ", ") + orderByColumns;
        return super.appendOrderBy(orderByColumns);
    }

    /** The order by clause given ("ORDER BY ..."), or null. */
    public String getOrderBy() {
        return orderBy;
    }

    /** Records a condition on a virtual column: value is a String for "=" and a Collection for "IN". */
    public PLTCassandraQueryBuilder appendVirtualColumn(String column, String op, Object value) {
        Map<String, Object> ops = virtualColOpValues.computeIfAbsent(column.toUpperCase(), c -> new LinkedHashMap<>());
        if ("IN".equals(op)) {
            @SuppressWarnings("unchecked")
            Collection<String> values = (Collection<String>) ops.computeIfAbsent(op, o -> new ArrayList<String>());
            values.addAll((Collection<String>) value);
        } else {
            ops.put(op, value);
        }
        return this;
    }

    /** Operator to value of the conditions on a virtual column, in the order added; empty if none. */
    public Map<String, Object> getVirtualColOpValueMapForColumn(String column) {
        Map<String, Object> ops = virtualColOpValues.get(column.toUpperCase());
        return ops == null ? new LinkedHashMap<String, Object>() : ops;
    }

    /** Operator to values of the conditions on a column, in the order added; empty if none. */
    public Map<String, List<String>> getAttrOpValueMapForColumn(String column) {
        Map<String, List<String>> ops = attrOpValues.get(bareColumn(column));
        return ops == null ? new LinkedHashMap<String, List<String>>() : ops;
    }

    /** The partition keys (item identifiers) the query is restricted to. */
    @SuppressWarnings("unchecked")
    public Collection<String> getPartitionIdentifiers() {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Object> e : getVirtualColOpValueMapForColumn(PARTITION_COLUMN).entrySet()) {
            if ("IN".equals(e.getKey())) {
                ids.addAll((Collection<String>) e.getValue());
            } else if ("=".equals(e.getKey()) && e.getValue() != null) {
                ids.add(String.valueOf(e.getValue()));
            }
        }
        return ids;
    }

    private void record(String column, String op, List<String> values) {
        attrOpValues.computeIfAbsent(bareColumn(column), c -> new LinkedHashMap<>())
                .computeIfAbsent(op.trim().toUpperCase(), o -> new ArrayList<>())
                .addAll(values);
    }

    private static String bareColumn(String column) {
        int dot = column.lastIndexOf('.');
        return (dot < 0 ? column : column.substring(dot + 1)).trim().toUpperCase();
    }
}
