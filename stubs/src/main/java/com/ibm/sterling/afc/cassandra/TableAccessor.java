// Stand-in for the host platform: reads and writes the entities of one class in their Cassandra table.
package com.ibm.sterling.afc.cassandra;

import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.LocalDate;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.TableMetadata;
import com.datastax.driver.core.querybuilder.Delete;
import com.datastax.driver.core.querybuilder.Insert;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.ibm.sterling.afc.cassandra.meta.Schema;
import com.ibm.sterling.afc.cassandra.meta.TableDef;
import com.ibm.sterling.afc.cassandra.options.Options;
import com.ibm.sterling.afc.cassandra.options.delete.DeleteOptionsForUnbatched;
import com.ibm.sterling.afc.cassandra.options.upsert.UpsertOptionsForUnbatched;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The table is the one named like the entity's relational table; its columns hold the entity
 * values of the columns they stand for (see TableDef.Attrs). Fails when Cassandra is not configured.
 */
public class TableAccessor<T> {

    private final Class<T> entityClass;

    public TableAccessor(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    private YFCEntityDBHome home() {
        return YFCEntityDBHome.findHomeFor(entityClass);
    }

    TableDef getTableDef() {
        return Schema.getInstance().getTableDefForName(home().getTableName());
    }

    public List<T> selectWithWhere(YFCDBContext ctx, WhereClause<T> where, Options.SelectOptions opts) {
        return selectWithWhere(ctx, where, Integer.MAX_VALUE, opts);
    }

    /** At most maxRows entities matching the where clause (which may name columns out of the key). */
    @SuppressWarnings("unchecked")
    public List<T> selectWithWhere(YFCDBContext ctx, WhereClause<T> where, int maxRows, Options.SelectOptions opts) {
        TableDef td = getTableDef();
        String cql = "SELECT * FROM " + td.getKeyspace() + "." + td.getTableName() + where.getCql()
                + (maxRows < Integer.MAX_VALUE ? " LIMIT " + maxRows : "") + " ALLOW FILTERING";
        Statement stmt = new SimpleStatement(cql, where.getValues().toArray()).setConsistencyLevel(opts.getConsistency());
        List<T> result = new ArrayList<>();
        for (Row row : CassandraSessionManager.getSession().execute(stmt)) {
            if (where.getNullColumns().stream().anyMatch(c -> !row.isNull(c))) {
                continue;
            }
            YFCEntity<?> entity = home().newEntity();
            for (ColumnDefinitions.Definition def : row.getColumnDefinitions()) {
                entity.setValue(td.getAttrs().getEntityColForCol(def.getName()), fromCassandraValue(row.getObject(def.getName())));
            }
            entity.setNewRecord(false);
            result.add((T) entity);
        }
        return result;
    }

    /** Writes every column of the table that the entity has a value for (text in a timestamp column as its date). */
    public void saveNoTran(YFCDBContext ctx, YFCEntity<?> entity, UpsertOptionsForUnbatched<?> opts) {
        TableDef td = getTableDef();
        TableMetadata tm = CassandraSessionManager.getSession().getCluster().getMetadata().getKeyspace(td.getKeyspace())
                .getTable(td.getTableName());
        Insert insert = QueryBuilder.insertInto(td.getKeyspace(), td.getTableName());
        for (String column : td.getAttrs().getColumns()) {
            Object value = entity.getValue(td.getAttrs().getEntityColForCol(column));
            if (value instanceof String && tm.getColumn(column.toLowerCase()).getType().equals(DataType.timestamp())) {
                value = YTimestamp.newTimestamp((String) value);
            }
            if (value != null) {
                insert.value(column.toLowerCase(), PLTCassandraDataStore.toCassandraValue(value));
            }
        }
        if (opts.getTTL() > 0) {
            insert.using(QueryBuilder.ttl(opts.getTTL()));
        }
        insert.setConsistencyLevel(opts.getConsistency());
        run(ctx, insert, opts);
    }

    /** Deletes the row with the key (partition and clustering columns) of the entity. */
    public void deleteNoTran(YFCDBContext ctx, YFCEntity<?> entity, DeleteOptionsForUnbatched opts) {
        TableDef td = getTableDef();
        Delete delete = QueryBuilder.delete().from(td.getKeyspace(), td.getTableName());
        List<String> keys = new ArrayList<>(td.getAttrs().getPartitionKeyColumns());
        keys.addAll(td.getAttrs().getClusteringColumns());
        for (String column : keys) {
            delete.where(QueryBuilder.eq(column, PLTCassandraDataStore.toCassandraValue(entity.getValue(td.getAttrs().getEntityColForCol(column)))));
        }
        delete.setConsistencyLevel(opts.getConsistency());
        run(ctx, delete, opts);
    }

    /** Deletes the rows matching the where clause. */
    public void deleteNoTran(YFCDBContext ctx, WhereClause<T> where, DeleteOptionsForUnbatched opts) {
        TableDef td = getTableDef();
        Statement stmt = new SimpleStatement("DELETE FROM " + td.getKeyspace() + "." + td.getTableName() + where.getCql(),
                where.getValues().toArray()).setConsistencyLevel(opts.getConsistency());
        run(ctx, stmt, opts);
    }

    private static void run(YFCDBContext ctx, Statement stmt, Options<?> opts) {
        switch (opts.getWhen()) {
        case BEFORE_COMMIT:
            CassandraStore.getCommitListener(ctx).doBeforeCommit(stmt);
            break;
        case AFTER_COMMIT:
            CassandraStore.getCommitListener(ctx).doAfterCommitAsync(CassandraSessionManager.getSession(), stmt, null);
            break;
        default:
            CassandraSessionManager.getSession().execute(stmt);
        }
    }

    private static Object fromCassandraValue(Object value) {
        if (value instanceof Date) {
            return YTimestamp.newTimestamp((Date) value);
        }
        if (value instanceof LocalDate) {
            return YDate.newDate(((LocalDate) value).getMillisSinceEpoch());
        }
        return value;
    }
}
