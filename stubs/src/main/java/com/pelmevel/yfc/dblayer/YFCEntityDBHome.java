// Stand-in for the host platform: generic home of a table (select, list, count, insert, update, delete, batches).
package com.pelmevel.yfc.dblayer;

import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dom.YFCElement;
import com.sterlingcommerce.woodstock.util.frame.colony.ColonyPool;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class YFCEntityDBHome<B, E> extends com.pelmevel.yfc.core.YFCObject {
    public static final Set<String> AUDIT_COLUMNS = new HashSet<String>(Arrays.asList(
        "CREATETS", "MODIFYTS", "CREATEUSERID", "MODIFYUSERID", "CREATEPROGID", "MODIFYPROGID", "LOCKID"));

    private static final Map<Class<?>, YFCEntityDBHome<?, ?>> HOMES = new ConcurrentHashMap<Class<?>, YFCEntityDBHome<?, ?>>();
    private static final String BATCH_KEY = "YFCEntityDBHome.batches";

    /** A column of the table with its XML attribute name. */
    public static class Attribute {
        private final String name;
        private final String columnName;
        private final int sqlType;
        private final int size;

        public Attribute(String name, String columnName, int sqlType, int size) {
            this.name = name;
            this.columnName = columnName;
            this.sqlType = sqlType;
            this.size = size;
        }

        public String getName() {
            return name;
        }

        public String getXMLName() {
            return name;
        }

        public String getColumnName() {
            return columnName;
        }

        public int getSqlType() {
            return sqlType;
        }

        public int getSize() {
            return size;
        }

        public boolean isChar() {
            return sqlType == java.sql.Types.CHAR || sqlType == java.sql.Types.NCHAR;
        }

        public String toString() {
            return name + "(" + columnName + ")";
        }
    }

    protected String tableName;
    protected String[] primaryKeyColumns;
    protected Class entityClass;
    protected Class implClass;
    private volatile Map<String, Attribute> columns;

    protected YFCEntityDBHome(String tableName, String[] primaryKeyColumns, Class entityClass) {
        this.tableName = tableName == null ? null : tableName.toUpperCase();
        this.primaryKeyColumns = primaryKeyColumns == null ? new String[0] : primaryKeyColumns;
        this.entityClass = entityClass;
        if (entityClass != null) HOMES.put(entityClass, this);
    }

    protected YFCEntityDBHome() {
    }

    /** The home registered for an entity class (or one of its superclasses). */
    public static YFCEntityDBHome findHomeFor(Class<?> c) {
        for (int pass = 0; pass < 2; pass++) {
            for (Class<?> k = c; k != null && k != YFCEntity.class; k = k.getSuperclass()) {
                YFCEntityDBHome<?, ?> h = HOMES.get(k);
                if (h != null) return h;
                if (pass == 1) loadHomeClass(k);
            }
        }
        return null;
    }

    /** Loads the home class of an entity class by name (it registers itself when created). */
    private static void loadHomeClass(Class<?> k) {
        String n = k.getSimpleName();
        if (n.endsWith("Impl")) n = n.substring(0, n.length() - 4);
        if (n.endsWith("Base")) n = n.substring(0, n.length() - 4);
        try {
            Class<?> h = Class.forName("com.pelmevel.shared.dbclasses." + n + "DBHome", true, k.getClassLoader());
            h.getMethod("getInstance").invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            // no home of that name
        }
    }

    public void setEntityClass(Class implClass) {
        this.implClass = implClass;
        if (implClass != null) HOMES.put(implClass, this);
    }

    private boolean implLookedUp;

    /**
     * The class rows are created as: the registered implementation, else the one the configuration
     * names (system property yfs.entity.impl.<TABLE>), else <Entity>Impl in the module's or the
     * platform's customdb package when it extends the entity, else the entity class.
     */
    public Class getEntityClass() {
        if (implClass == null && !implLookedUp && entityClass != null) {
            implLookedUp = true;
            String n = entityClass.getSimpleName();
            if (n.endsWith("Base")) n = n.substring(0, n.length() - 4);
            String[] names = { System.getProperty("yfs.entity.impl." + tableName),
                "com.pelmevel.inv.customdb." + n + "Impl", "com.pelmevel.ycp.customdb." + n + "Impl" };
            for (String cn : names) {
                if (cn == null) continue;
                try {
                    Class<?> c = Class.forName(cn, true, entityClass.getClassLoader());
                    if (entityClass.isAssignableFrom(c) && implClass == null) {
                        setEntityClass(c);
                        break;
                    }
                } catch (ClassNotFoundException | LinkageError e) {
                    // not configured
                }
            }
        }
        return implClass != null ? implClass : entityClass;
    }

    /** A new, empty entity of the registered class. */
    public YFCEntity newEntity() {
        try {
            YFCEntity e = (YFCEntity) getEntityClass().getDeclaredConstructor().newInstance();
            e.setDBHomeInstance(this);
            return e;
        } catch (ReflectiveOperationException ex) {
            throw new YFCDBException("Cannot create entity " + getEntityClass() + ": " + ex, ex);
        }
    }

    protected YFCEntity newEntity(YFCDBContext ctx) {
        YFCEntity e = newEntity();
        e.setDBContext(ctx);
        return e;
    }

    /** Kept for homes that load an attribute map: columns come from the database here. */
    protected void loadAttributes(InputStream in) {
        try {
            if (in != null) in.close();
        } catch (java.io.IOException e) {
            // nothing to read
        }
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableCode() {
        return tableName;
    }

    public String getSQLComment() {
        return "";
    }

    public String getIndexHint() {
        return "";
    }

    public String[] getPrimaryKeyColumns() {
        return primaryKeyColumns;
    }

    public String[] getPrimaryKeyAttrNames() {
        String[] r = new String[primaryKeyColumns.length];
        for (int i = 0; i < r.length; i++) r[i] = getXMLName(primaryKeyColumns[i]);
        return r;
    }

    /** XML names that differ from the column's plain form, for every table (UOM is UnitOfMeasure). */
    private static final Map<String, String> DEFAULT_XML_NAMES = new java.util.HashMap<String, String>();
    static {
        DEFAULT_XML_NAMES.put("UOM", "UnitOfMeasure");
        DEFAULT_XML_NAMES.put("DISTRIBUTION_RULE_ID", "DistributionRuleId");
    }

    /** XML names of this table's columns that differ from the plain form (column -> XML name). */
    private final Map<String, String> xmlNames = new java.util.HashMap<String, String>();

    /** Declares the XML attribute name of a column (e.g. SHIPNODE_KEY -> ShipNode). */
    protected void setXMLName(String column, String xmlName) {
        xmlNames.put(column.toUpperCase(), xmlName);
        if (columns != null && columns.containsKey(column.toUpperCase())) {
            Attribute a = columns.get(column.toUpperCase());
            columns.put(a.getColumnName(), new Attribute(xmlName, a.getColumnName(), a.getSqlType(), a.getSize()));
        }
    }

    public String getColumnName(String xmlName) {
        if (xmlName == null) return null;
        for (Map.Entry<String, String> e : xmlNames.entrySet()) {
            if (e.getValue().equalsIgnoreCase(xmlName)) return e.getKey();
        }
        for (Map.Entry<String, String> e : DEFAULT_XML_NAMES.entrySet()) {
            if (e.getValue().equalsIgnoreCase(xmlName) && (columns == null || columns.containsKey(e.getKey()))) return e.getKey();
        }
        Attribute a = columns == null ? null : findAttribute(xmlName);
        return a != null ? a.getColumnName() : YFCEntity.toColumnName(xmlName);
    }

    public String getXMLName(String column) {
        String c = column.toUpperCase();
        String x = xmlNames.get(c);
        if (x != null) return x;
        x = DEFAULT_XML_NAMES.get(c);
        return x != null ? x : YFCEntity.toXMLName(c);
    }

    private Attribute findAttribute(String xmlName) {
        Attribute a = columns.get(YFCEntity.toColumnName(xmlName));
        if (a != null) return a;
        for (Attribute x : columns.values()) {
            if (x.getName().equalsIgnoreCase(xmlName) || x.getColumnName().replace("_", "").equalsIgnoreCase(xmlName)) return x;
        }
        return null;
    }

    public Attribute getAttribute(String xmlName) {
        if (columns != null) {
            Attribute a = findAttribute(xmlName);
            if (a != null) return a;
        }
        return new Attribute(xmlName, getColumnName(xmlName), java.sql.Types.VARCHAR, 0);
    }

    public Attribute[] getAttributes() {
        return columns == null ? new Attribute[0] : columns.values().toArray(new Attribute[0]);
    }

    /** The attribute of a column, or null when the table's columns are not read yet or it has none. */
    public Attribute getAttributeForColumnName(String column) {
        return columns == null || column == null ? null : columns.get(column.toUpperCase());
    }

    /** True when the column is known to be one of the table's (columns read from the database). */
    public boolean knowsColumn(String column) {
        return columns != null && columns.containsKey(column.toUpperCase());
    }

    public boolean isUniqueKey(String xmlName) {
        String c = YFCEntity.toColumnName(xmlName);
        for (String k : primaryKeyColumns) if (k.equalsIgnoreCase(c)) return true;
        return false;
    }

    /** Columns with a default in the schema: a new row that leaves them unset gets it. */
    private final Set<String> defaultedColumns = new HashSet<String>();

    /** Columns of the table from the database's metadata (read once). */
    public Map<String, Attribute> getColumns(YFCDBContext ctx) {
        if (columns == null) {
            synchronized (this) {
                if (columns == null) {
                    Map<String, Attribute> m = new LinkedHashMap<String, Attribute>();
                    try (ResultSet rs = getConnection(ctx).getMetaData().getColumns(null, null, tableName, null)) {
                        while (rs.next()) {
                            String c = rs.getString("COLUMN_NAME").toUpperCase();
                            m.put(c, new Attribute(getXMLName(c), c, rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE")));
                            if (rs.getString("COLUMN_DEF") != null) defaultedColumns.add(c);
                        }
                    } catch (SQLException e) {
                        throw getYFCException(ctx, e, YFCDatabaseTypes.ORACLE, tableName);
                    }
                    if (m.isEmpty()) throw new YFCDBException("Table " + tableName + " not found in the database");
                    columns = m;
                }
            }
        }
        return columns;
    }

    public boolean hasColumn(YFCDBContext ctx, String column) {
        return getColumns(ctx).containsKey(column.toUpperCase());
    }

    protected Connection getConnection(YFCDBContext ctx) {
        return ctx.getConnection();
    }

    protected PreparedStatement prepareCall(YFCDBContext ctx, String sql) throws SQLException {
        return prepareCall(ctx, getPool(ctx), sql);
    }

    /** Prepares a statement on the connection of the pool (the context's connection here). */
    protected PreparedStatement prepareCall(YFCDBContext ctx, ColonyPool pool, String sql) throws SQLException {
        ctx.setLastColonyPool(pool);
        PreparedStatement ps = getConnection(ctx).prepareStatement(sql);
        if (ctx.getLockTimeoutForUpdate() > 0) ps.setQueryTimeout(ctx.getLockTimeoutForUpdate());
        return ps;
    }

    /** The pool holding this table: the one database of the stand-in. */
    public ColonyPool getPool(YFCDBContext ctx) {
        return ColonyPool.DEFAULT;
    }

    /** A statement for a select list, fetching at most maxRows rows. */
    public Statement createStatementForList(YFCDBContext ctx, int maxRows) {
        try {
            ctx.setLastColonyPool(getPool(ctx));
            Statement st = getConnection(ctx).createStatement();
            if (maxRows > 0 && maxRows < Integer.MAX_VALUE) st.setMaxRows(maxRows);
            return st;
        } catch (SQLException e) {
            throw getYFCException(ctx, e, YFCDatabaseTypes.ORACLE, tableName);
        }
    }

    /** XML name of the entity, from the entity class name (YFS_Inventory_Item -> InventoryItem). */
    public String getXMLName() {
        return xmlNameOfClass(entityClass != null ? entityClass : getClass());
    }

    public static String xmlNameOfClass(Class<?> c) {
        String n = c.getSimpleName();
        if (n.endsWith("DBHome")) n = n.substring(0, n.length() - 6);
        if (n.endsWith("Impl")) n = n.substring(0, n.length() - 4);
        if (n.endsWith("Base")) n = n.substring(0, n.length() - 4);
        if (n.startsWith("YFS_") || n.startsWith("INV_")) n = n.substring(4);
        return n.replace("_", "");
    }

    /** A new entity of this table for the context. */
    public YFCEntity newEntityInstance(YFCDBContext ctx) {
        return newEntity(ctx);
    }

    /** A new key for the table (same as getUniqueKey). */
    public String getKey(YFCDBContext ctx, String tableName) {
        return getUniqueKey(ctx, tableName);
    }

    // Caching of tables: the stand-in does not cache rows; listeners are kept and told of changes.
    private final List<Object> cacheChangeListeners = new java.util.concurrent.CopyOnWriteArrayList<Object>();

    public boolean isBeingCached() {
        return Boolean.getBoolean("yfs.dbcache." + tableName);
    }

    public void registerCacheChangeListener(Object listener) {
        if (listener != null) cacheChangeListeners.add(listener);
    }

    public List<Object> getCacheChangeListeners() {
        return cacheChangeListeners;
    }

    /** Rows of history tables are written always; true suppresses the operation for the context. */
    protected boolean suppressHistory(YFCDBContext ctx, String operation) {
        return Boolean.TRUE.equals(ctx.getTxnObject("SuppressHistory." + tableName));
    }

    /** Rows per batch before it is written (system property yfs.db.batchsize, default 100). */
    protected int getBatchSize(YFCDBContext ctx) {
        return Integer.getInteger("yfs.db.batchsize", 100).intValue();
    }

    /** Sets the audit columns of a new row. */
    protected void setDefaults(YFCDBContext ctx, B obj) {
        stampAudit(ctx, (YFCEntity) obj, true);
    }

    /** After an insert: the row now matches the database. */
    protected void postInsert(YFCDBContext ctx, B obj) {
        YFCEntity e = (YFCEntity) obj;
        e.setDBContext(ctx);
        e.setDBHomeInstance(this);
        e.setFromDB(true);
    }

    /** Child rows hanging off the entity: none are kept here. */
    protected void updateHangoffRecursive(YFCDBContext ctx, B obj) {
    }

    /** Data security extensions of the entity's table, registered as "<table>.<event>" transaction objects. */
    protected void invokeDataSecurityExtensions(YFCDBContext ctx, String event, YFCEntity e) {
        Object ext = ctx.getTxnObject("DataSecurity." + tableName + "." + event);
        if (ext instanceof java.util.function.Consumer) ((java.util.function.Consumer<YFCEntity>) ext).accept(e);
    }

    /** When true, the data security extensions and BEFORE/AFTER extension points are not called. */
    public static boolean DISABLE_EXTENSIONS = Boolean.getBoolean("yfs.db.disableExtensions");

    /** A key attribute as it is stored: void as a single space. */
    protected String fixKeyAttribute(String value) {
        return fixDBStringForPS(value, false);
    }

    /** The statement with its bound values written in (for messages); parenthesised values when asked. */
    protected String getFullSQL(String sql, Object[] binds, boolean withValues) {
        if (!withValues || binds == null) return sql;
        PLTQueryBuilder q = new PLTQueryBuilder(sql);
        q.getBindValues().addAll(Arrays.asList(binds));
        return q.getReadableWhereClause();
    }

    /** Void strings of a new row become a single space. */
    protected void setStringDefaults(B obj) {
        YFCEntity e = (YFCEntity) obj;
        Map<String, Class<?>> types = accessorTypes(e.getClass());
        for (Map.Entry<String, Class<?>> t : types.entrySet()) {
            if (t.getValue() != String.class) continue;
            Attribute a = columns == null ? null : findByCompactName(t.getKey());
            if (a != null && e.getValue(a.getColumnName()) == null) e.setValue(a.getColumnName(), " ");
        }
    }

    /** Empty numbers of a new row become 0. */
    protected void setNumberDefaults(B obj) {
        YFCEntity e = (YFCEntity) obj;
        Map<String, Class<?>> types = accessorTypes(e.getClass());
        for (Map.Entry<String, Class<?>> t : types.entrySet()) {
            Class<?> c = t.getValue();
            Object zero = c == double.class ? (Object) Double.valueOf(0) : c == int.class ? (Object) Integer.valueOf(0)
                : c == long.class ? (Object) Long.valueOf(0) : null;
            if (zero == null) continue;
            Attribute a = columns == null ? null : findByCompactName(t.getKey());
            if (a != null && e.getValue(a.getColumnName()) == null) e.setValue(a.getColumnName(), zero);
        }
    }

    private Attribute findByCompactName(String compact) {
        for (Attribute a : columns.values()) {
            if (a.getColumnName().replace("_", "").equals(compact)) return a;
        }
        return null;
    }

    /** After an insert: nothing is pending on the row any more. */
    protected void resetFlagsPostInsert(B obj) {
        ((YFCEntity) obj).setFromDB(true);
    }

    private static final com.pelmevel.yfc.log.YFCLogCategory SQL_LOG = com.pelmevel.yfc.log.YFCLogCategory.instance(YFCEntityDBHome.class);

    /** Logs a statement that the home runs. */
    protected void sqlLog(String sql) {
        SQL_LOG.sqldebug(sql);
    }

    /** Facts for rule evaluation about this table: none are needed here. */
    protected void addFacts(YFCDBContext ctx) {
    }

    // ---------------------------------------------------------------- keys

    /** A new unique key from the sequence SEQ_YFS_TABLE_KEY. */
    public String getUniqueKey(YFCDBContext ctx, String tableCode) {
        return ctx.getNewKey();
    }

    public String getUniqueKey(YFCDBContext ctx) {
        return ctx.getNewKey();
    }

    /** Fills empty primary key columns with new keys; true when a key was made. */
    public boolean generateKey(YFCDBContext ctx, YFCEntity e) {
        boolean made = false;
        for (String k : primaryKeyColumns) {
            Object v = e.getValue(k);
            if (v == null || String.valueOf(v).trim().length() == 0) {
                Attribute a = getColumns(ctx).get(k.toUpperCase());
                if (a != null && isNumeric(a.getSqlType())) e.setValue(k, Double.valueOf(ctx.getNextDBSeqNo()));
                else e.setValue(k, ctx.getNewKey());
                made = true;
            }
        }
        return made;
    }

    static boolean isNumeric(int t) {
        switch (t) {
            case java.sql.Types.NUMERIC: case java.sql.Types.DECIMAL: case java.sql.Types.INTEGER:
            case java.sql.Types.BIGINT: case java.sql.Types.SMALLINT: case java.sql.Types.TINYINT:
            case java.sql.Types.DOUBLE: case java.sql.Types.FLOAT: case java.sql.Types.REAL:
                return true;
            default:
                return false;
        }
    }

    static boolean isString(int t) {
        switch (t) {
            case java.sql.Types.CHAR: case java.sql.Types.VARCHAR: case java.sql.Types.NCHAR:
            case java.sql.Types.NVARCHAR: case java.sql.Types.LONGVARCHAR: case java.sql.Types.CLOB:
                return true;
            default:
                return false;
        }
    }

    private final Set<String> nullableColumns = new HashSet<String>();

    /** A string column whose void value is stored as NULL (not a single space), as the platform's nullable keys are. */
    protected void setNullable(String column) {
        nullableColumns.add(column);
    }

    /** Value to write for a column: void strings as a single space (NULL in a nullable column). */
    protected Object dbValue(Attribute a, Object v) {
        if (isString(a.getSqlType())) {
            if (v == null || (nullableColumns.contains(a.getColumnName()) && String.valueOf(v).trim().length() == 0)) {
                return nullableColumns.contains(a.getColumnName()) ? null : " ";
            }
            if (!(v instanceof String)) v = String.valueOf(v);
            return fixDBStringForPS((String) v, false);
        }
        if (isNumeric(a.getSqlType()) && v instanceof String) {
            String s = ((String) v).trim();
            return s.length() == 0 ? null : Double.valueOf(s);
        }
        return v;
    }

    // ---------------------------------------------------------------- reading

    /** Fills an entity from the current row of a result set (columns matched by name). */
    public YFCEntity getObjectFromRS(YFCDBContext ctx, ResultSet rs, YFCEntity e) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Map<String, Class<?>> types = accessorTypes(e.getClass());
        // A select of another table's rows (e.g. YFS_INVENTORY_SUPPLY_ADDNL read as supplies) fills all columns.
        boolean ownTableRead = false;
        for (int i = 1; i <= md.getColumnCount() && !ownTableRead; i++) {
            ownTableRead = tableName != null && tableName.equalsIgnoreCase(md.getTableName(i));
        }
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String c = md.getColumnLabel(i).toUpperCase();
            // In a join, only this table's columns (and computed ones) belong to the entity.
            String table = md.getTableName(i);
            if (ownTableRead && table != null && table.length() > 0 && !table.equalsIgnoreCase(tableName)) continue;
            Class<?> t = types.get(c.replace("_", ""));
            if (t == null && isNumeric(md.getColumnType(i)) && md.getScale(i) == 0 && md.getPrecision(i) > 0) {
                t = md.getPrecision(i) <= 9 ? Integer.class : Long.class;
            }
            e.setValue(c, asType(YFCDBValues.read(rs, i, md.getColumnType(i)), t));
        }
        e.setDBContext(ctx);
        e.setDBHomeInstance(this);
        e.setFromDB(true);
        if (ctx != null && ctx.getAuditor() != null) e.addPropertyChangeListener(ctx.getAuditor());
        return e;
    }

    private static final Map<Class<?>, Map<String, Class<?>>> ACCESSOR_TYPES = new ConcurrentHashMap<Class<?>, Map<String, Class<?>>>();

    /** Return types of the entity's getters, keyed by column name without '_' (getItem_Id -> ITEMID). */
    static Map<String, Class<?>> accessorTypes(Class<?> c) {
        Map<String, Class<?>> m = ACCESSOR_TYPES.get(c);
        if (m == null) {
            m = new java.util.HashMap<String, Class<?>>();
            for (java.lang.reflect.Method k : c.getMethods()) {
                String n = k.getName();
                if (n.startsWith("get") && n.length() > 3 && k.getParameterCount() == 0) {
                    m.putIfAbsent(n.substring(3).replace("_", "").toUpperCase(), k.getReturnType());
                }
            }
            ACCESSOR_TYPES.put(c, m);
        }
        return m;
    }

    /** A value read from the database in the type of the entity's getter (int, long, YDate ...). */
    static Object asType(Object v, Class<?> t) {
        if (v == null || t == null) return v;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (t == int.class || t == Integer.class) return Integer.valueOf((int) Math.round(n.doubleValue()));
            if (t == long.class || t == Long.class) return Long.valueOf(Math.round(n.doubleValue()));
            if (t == String.class) {
                double d = n.doubleValue();
                return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
            }
            return v;
        }
        if (v instanceof YDate && YDate.class.isAssignableFrom(t) && !t.isInstance(v)) {
            long ms = ((YDate) v).getTime();
            if (t == com.pelmevel.yfc.util.YFCDate.class) return new com.pelmevel.yfc.util.YFCDate(ms);
            if (t == YTimestamp.class) return YTimestamp.newTimestamp(ms);
        }
        return v;
    }

    public YFCEntity getObjectFromRS(YFCDBContext ctx, ResultSet rs) throws SQLException {
        return getObjectFromRS(ctx, rs, newEntity());
    }

    public String getSelectStmt(Set columns, boolean distinct) {
        StringBuilder sb = new StringBuilder("SELECT ");
        if (distinct) sb.append("DISTINCT ");
        if (columns == null || columns.isEmpty()) sb.append(tableName).append(".*");
        else {
            boolean first = true;
            for (Object c : columns) {
                if (!first) sb.append(", ");
                sb.append(tableName).append('.').append(getColumnName(String.valueOf(c)));
                first = false;
            }
        }
        return sb.append(" FROM ").append(tableName).append(' ').toString();
    }

    public String getSelectStmt(Set columns) {
        return getSelectStmt(columns, false);
    }

    /** The where clause text with "WHERE" in front when the builder needs one. */
    protected String whereText(PLTQueryBuilder q) {
        if (q == null) return "";
        String t = q.getWhereClause().trim();
        if (t.length() == 0) return "";
        String u = t.toUpperCase();
        // A clause that opens with "," names further tables of the FROM list and brings its own WHERE.
        if (u.startsWith("WHERE ") || u.startsWith("ORDER BY") || u.startsWith("GROUP BY") || u.startsWith(",")) return " " + t;
        if (u.startsWith("AND ")) t = t.substring(4);
        else if (u.startsWith("OR ")) t = t.substring(3);
        return " WHERE " + t;
    }

    protected String whereText(String where) {
        if (where == null) return "";
        return whereText(new PLTQueryBuilder(where));
    }

    /** Runs a select with bound values and adds the rows (up to maxRows) to the list. */
    protected void listEntitiesWithSelectPS(YFCDBContext ctx, String select, List aList, int startRow, int numRecords, Object[] binds) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            getColumns(ctx);
            sqlLog(select);
            ps = prepareCall(ctx, select);
            if (numRecords > 0 && numRecords < Integer.MAX_VALUE) ps.setMaxRows(numRecords + Math.max(startRow, 0));
            if (binds != null) for (int i = 0; i < binds.length; i++) YFCDBValues.bind(ps, i + 1, binds[i]);
            rs = ps.executeQuery();
            int row = 0;
            while (rs.next()) {
                if (row++ < startRow) continue;
                aList.add(getObjectFromRS(ctx, rs));
                if (numRecords > 0 && aList.size() >= numRecords) break;
            }
        } catch (SQLException e) {
            YFCDBException ex = getYFCException(ctx, e, YFCDatabaseTypes.ORACLE, tableName);
            ex.setSqlStatement(select);
            throw ex;
        } finally {
            closeResultSet(rs);
            closeStatement(ps);
        }
    }

    protected List<E> listWithSQL(YFCDBContext ctx, String sql, Object[] binds, int maxRows) {
        List<E> l = new ArrayList<E>();
        listEntitiesWithSelectPS(ctx, sql, l, 0, maxRows, binds);
        return l;
    }

    public List<E> listWithWhere(YFCDBContext ctx, PLTQueryBuilder q, int maxRows) {
        return listWithSQL(ctx, getSelectStmt(null, false) + whereText(q), bindsOf(q), maxRows);
    }

    public List<E> listWithWhere(YFCDBContext ctx, PLTQueryBuilder q) {
        return listWithWhere(ctx, q, Integer.MAX_VALUE);
    }

    public List<E> listWithWhere(YFCDBContext ctx, PLTQueryBuilder q, int maxRows, Set columns) {
        return listWithSQL(ctx, getSelectStmt(columns, false) + whereText(q), bindsOf(q), maxRows);
    }

    public List<E> listWithWhere(YFCDBContext ctx, String where, int maxRows) {
        return listWithSQL(ctx, getSelectStmt(null, false) + whereText(where), null, maxRows);
    }

    public List<E> listWithWhere(YFCDBContext ctx, String where) {
        return listWithWhere(ctx, where, Integer.MAX_VALUE);
    }

    public List<E> listWithWhere(YFCDBContext ctx, StringBuffer where, int maxRows) {
        return listWithWhere(ctx, where.toString(), maxRows);
    }

    public List<E> listWithWhere(YFCDBContext ctx, PLTQueryBuilder q, List out, int maxRows) {
        listEntitiesWithSelectPS(ctx, getSelectStmt(null, false) + whereText(q), out, 0, maxRows, bindsOf(q));
        return out;
    }

    public List<E> listWithWhere(YFCDBContext ctx, PLTQueryBuilder q, String orderBy, List out, int maxRows) {
        String ob = orderBy == null || orderBy.trim().length() == 0 ? "" : " ORDER BY " + orderBy;
        listEntitiesWithSelectPS(ctx, getSelectStmt(null, false) + whereText(q) + ob, out, 0, maxRows, bindsOf(q));
        return out;
    }

    /** Page of rows: startRow rows skipped, then up to numRecords. */
    public List<E> listWithWhere(YFCDBContext ctx, PLTQueryBuilder q, String orderBy, List out, int startRow, int numRecords) {
        String ob = orderBy == null || orderBy.trim().length() == 0 ? "" : " ORDER BY " + orderBy;
        listEntitiesWithSelectPS(ctx, getSelectStmt(null, false) + whereText(q) + ob, out, startRow, numRecords, bindsOf(q));
        return out;
    }

    public SCIndexedEntityList<E> indexedListWithWhere(YFCDBContext ctx, PLTQueryBuilder q, int maxRows, Set columns, Set<String> xmlNamesToIndex) {
        SCIndexedEntityListImpl<E> l = new SCIndexedEntityListImpl<E>(xmlNamesToIndex);
        listEntitiesWithSelectPS(ctx, getSelectStmt(columns, false) + whereText(q), l, 0, maxRows, bindsOf(q));
        return l;
    }

    public SCIndexedEntityList<E> indexedListWithWhere(YFCDBContext ctx, PLTQueryBuilder q, int maxRows, Set<String> xmlNamesToIndex) {
        return indexedListWithWhere(ctx, q, maxRows, null, xmlNamesToIndex);
    }

    /** As indexedListWithWhere, reading all columns but the audit columns. */
    public SCIndexedEntityList<E> indexedListWithWhereWithoutHKFields(YFCDBContext ctx, PLTQueryBuilder q, int maxRows, Set<String> xmlNamesToIndex) {
        Set<String> cols = new java.util.LinkedHashSet<String>();
        for (Attribute a : getColumns(ctx).values()) {
            if (!AUDIT_COLUMNS.contains(a.getColumnName())) cols.add(a.getName());
        }
        return indexedListWithWhere(ctx, q, maxRows, cols, xmlNamesToIndex);
    }

    /** ORDER BY text from an OrderBy element: Attribute children with Name and Desc="Y". */
    public String getOrderByClause(YFCElement orderBy) {
        if (orderBy == null) return "";
        StringBuilder sb = new StringBuilder();
        for (YFCElement a : orderBy.getChildren("Attribute")) {
            String name = a.getAttribute("Name");
            if (name == null || name.length() == 0) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(getColumnName(name));
            if ("Y".equals(a.getAttribute("Desc"))) sb.append(" DESC");
        }
        return sb.toString();
    }

    /** Conditions from the element's attributes; "<Attr>QryType" names the operator (EQ, FLIKE, LIKE, GT, GE, LT, LE, NE). */
    public YFCQueryBuilder.EntityNode getWhereClauseNodePS(YFCDBContext ctx, YFCElement element) {
        YFCQueryBuilder.EntityNode node = new YFCQueryBuilder.EntityNode(this);
        if (element == null) return node;
        Map<?, ?> attrs = element.getAttributes();
        for (Map.Entry<?, ?> a : attrs.entrySet()) {
            String name = String.valueOf(a.getKey());
            if (name.endsWith("QryType")) continue;
            String col = getColumnName(name);
            if (!hasColumn(ctx, col)) continue;
            String v = a.getValue() == null ? "" : String.valueOf(a.getValue());
            if (v.length() == 0) continue;
            Object qt = attrs.get(name + "QryType");
            node.addCondition(col, sqlOperator(qt == null ? "EQ" : String.valueOf(qt)), v);
        }
        // A child element naming a related row (<ServiceResource> for getServiceResource()) selects the rows whose key
        // column (SERVICE_RESOURCE_KEY) holds the key of a related row matching the child's attributes.
        for (YFCElement child : element.getChildren()) {
            String col = YFCEntity.toColumnName(child.getTagName()) + "_KEY";
            if (child.getAttributes().isEmpty() || !hasColumn(ctx, col)) continue;
            YFCEntityDBHome rel;
            try {
                rel = findHomeFor((entityClass != null ? entityClass : getClass()).getMethod("get" + child.getTagName()).getReturnType());
            } catch (NoSuchMethodException ex) {
                continue;
            }
            if (rel == null || rel.getPrimaryKeyColumns().length != 1) continue;
            rel.getColumns(ctx);
            StringBuilder keys = new StringBuilder();
            for (Object r : rel.listWithWhere(ctx, rel.getWhereClausePS(child), Integer.MAX_VALUE)) {
                keys.append(keys.length() == 0 ? "" : ",").append(((YFCEntity<?>) r).getValue(rel.getPrimaryKeyColumns()[0]));
            }
            node.addCondition(col, "IN", keys.toString());
        }
        return node;
    }

    static String sqlOperator(String qryType) {
        String t = qryType == null ? "EQ" : qryType.trim().toUpperCase();
        if (t.equals("GT")) return ">";
        if (t.equals("GE")) return ">=";
        if (t.equals("LT")) return "<";
        if (t.equals("LE")) return "<=";
        if (t.equals("NE")) return "<>";
        if (t.equals("LIKE") || t.equals("FLIKE")) return "LIKE";
        return "=";
    }

    /** Adds one condition of an XML query (value, operator as QryType) to the builder. */
    public static void addCondition(PLTQueryBuilder q, String value, String toValue, String qryType, String column,
                                    String type, boolean caseInsensitive, boolean b2, boolean b3, Object extra) {
        String t = qryType == null || qryType.length() == 0 ? "EQ" : qryType.trim().toUpperCase();
        if (t.equals("VOID") || t.equals("ISNULL")) {
            q.appendAND().appendVoid(column);
            return;
        }
        if (t.equals("NOTVOID") || t.equals("NOTNULL")) {
            q.appendAND().append("(" + column + " IS NOT NULL AND " + column + " <> ' ')");
            return;
        }
        if (value == null || value.length() == 0) return;
        if (t.equals("BETWEEN")) {
            q.appendAND().appendString(column, ">=", value);
            if (toValue != null && toValue.length() > 0) q.appendAND().appendString(column, "<=", toValue);
            return;
        }
        String op = sqlOperator(t);
        String v = t.equals("FLIKE") || t.equals("LIKE") ? value + "%" : value;
        if ("Number".equalsIgnoreCase(type) || "Double".equalsIgnoreCase(type) || "Integer".equalsIgnoreCase(type)) {
            q.appendAND().appendDouble(column, op, Double.parseDouble(value));
        } else {
            q.appendAND().appendString(column, op, v);
        }
    }

    public List<E> listAll(YFCDBContext ctx) {
        return listWithWhere(ctx, new PLTQueryBuilder(false), Integer.MAX_VALUE);
    }

    private static Object[] bindsOf(PLTQueryBuilder q) {
        return q == null ? null : q.getBindValues().toArray();
    }

    protected YFCEntity selectEntityWithWhereClausePS_Internal(YFCDBContext ctx, String where, boolean forUpd, boolean wait, Set columns, Object[] binds) {
        String sql = getSelectStmt(columns, false) + whereText(where) + (forUpd ? " FOR UPDATE" : "");
        List l = new ArrayList();
        listEntitiesWithSelectPS(ctx, sql, l, 0, 1, binds);
        return l.isEmpty() ? null : (YFCEntity) l.get(0);
    }

    public E selectEntityWithWhereClause(YFCDBContext ctx, PLTQueryBuilder q, boolean forUpd, boolean wait, Set columns) {
        return (E) selectEntityWithWhereClausePS_Internal(ctx, q.getWhereClause(), forUpd, wait, columns, bindsOf(q));
    }

    public E selectEntityWithWhereClause(YFCDBContext ctx, PLTQueryBuilder q, boolean forUpd, boolean wait) {
        return selectEntityWithWhereClause(ctx, q, forUpd, wait, null);
    }

    public E selectWithWhere(YFCDBContext ctx, PLTQueryBuilder q) {
        return selectEntityWithWhereClause(ctx, q, false, false, null);
    }

    public E selectWithWhere(YFCDBContext ctx, PLTQueryBuilder q, boolean forUpd, boolean wait) {
        return selectEntityWithWhereClause(ctx, q, forUpd, wait, null);
    }

    public E selectWithWhere(YFCDBContext ctx, PLTQueryBuilder q, Set columns) {
        return selectEntityWithWhereClause(ctx, q, false, false, columns);
    }

    public E selectWithWhere(YFCDBContext ctx, String where) {
        return (E) selectEntityWithWhereClausePS_Internal(ctx, where, false, false, null, null);
    }

    protected PLTQueryBuilder pkQuery(Object[] keys) {
        if (keys.length != primaryKeyColumns.length) {
            throw new YFCDBException("Table " + tableName + " has " + primaryKeyColumns.length + " key columns, got " + keys.length);
        }
        PLTQueryBuilder q = new PLTQueryBuilder(this);
        for (int i = 0; i < keys.length; i++) {
            q.appendAND();
            Object k = keys[i];
            if (k instanceof String) q.appendString(primaryKeyColumns[i], "=", (String) k);
            else q.append(primaryKeyColumns[i] + " = ").append(YFCDBValues.toLiteral(k));
        }
        return q;
    }

    public E selectWithPK(YFCDBContext ctx, Object... keys) {
        return selectEntityWithWhereClause(ctx, pkQuery(keys), false, false, null);
    }

    public E selectWithPKForUpd(YFCDBContext ctx, Object... keys) {
        return selectEntityWithWhereClause(ctx, pkQuery(keys), true, false, null);
    }

    public E selectWithPKForUpdWait(YFCDBContext ctx, Object... keys) {
        return selectEntityWithWhereClause(ctx, pkQuery(keys), true, true, null);
    }

    /** Columns other than the primary key that name one row (e.g. the organization and the rule id). */
    private String[] uniqueKeyColumns = new String[0];

    protected void setUniqueKeyColumns(String... columns) {
        uniqueKeyColumns = columns;
    }

    /** Selects by the primary key, else by the unique key, else by the non-empty attributes of the element. */
    public E selectWithKey(YFCDBContext ctx, YFCElement element) {
        PLTQueryBuilder q = getWhereClausePS(ctx, element, true);
        if (!q.hasQueryAdded()) return null;
        return selectWithWhere(ctx, q);
    }

    /** Where clause with one condition per attribute of the element that names a column. */
    public PLTQueryBuilder getWhereClausePS(YFCElement element) {
        return getWhereClausePS(null, element, false);
    }

    protected PLTQueryBuilder getWhereClausePS(YFCDBContext ctx, YFCElement element, boolean keysFirst) {
        PLTQueryBuilder q = new PLTQueryBuilder(this);
        q.conditionsOnly = true;
        if (element == null) return q;
        Map<?, ?> attrs = element.getAttributes();
        if (keysFirst) {
            Map<String, String> byColumn = new java.util.HashMap<String, String>();
            for (Map.Entry<?, ?> a : attrs.entrySet()) {
                if (a.getValue() != null) byColumn.put(getColumnName(String.valueOf(a.getKey())), String.valueOf(a.getValue()));
            }
            boolean allKeys = primaryKeyColumns.length > 0;
            for (String k : primaryKeyColumns) {
                String v = byColumn.get(k.toUpperCase());
                if (v == null || v.trim().length() == 0) allKeys = false;
            }
            if (allKeys) {
                for (String k : primaryKeyColumns) q.appendAND().appendString(k, "=", byColumn.get(k.toUpperCase()));
                return q.dropLeadingJoin();
            }
            // Else the table's unique key (the other columns that name one row), when the element gives all of it.
            boolean allUnique = uniqueKeyColumns.length > 0;
            for (String k : uniqueKeyColumns) {
                String v = byColumn.get(k);
                if (v == null || v.trim().length() == 0) allUnique = false;
            }
            if (allUnique) {
                for (String k : uniqueKeyColumns) q.appendAND().appendString(k, "=", byColumn.get(k));
                return q.dropLeadingJoin();
            }
        }
        for (Map.Entry<?, ?> a : attrs.entrySet()) {
            String name = String.valueOf(a.getKey());
            if (name.endsWith("QryType")) continue;
            String col = getColumnName(name);
            if (!isQueryColumn(ctx, col)) continue;
            String v = a.getValue() == null ? null : String.valueOf(a.getValue());
            if (v == null || v.length() == 0) continue;
            Object qt = attrs.get(name + "QryType");
            Attribute at = getAttributeForColumnName(col);
            String type = at != null && isNumeric(at.getSqlType()) ? "Number" : "String";
            addCondition(q, v, null, qt == null ? "EQ" : String.valueOf(qt), col, type, false, false, false, null);
        }
        return q.dropLeadingJoin();
    }

    /** True when the column belongs to the table (its columns, or the entity's getters before they are read). */
    private boolean isQueryColumn(YFCDBContext ctx, String col) {
        if (ctx == null) ctx = YFCDBContext.current();
        if (ctx != null) return hasColumn(ctx, col);
        if (columns != null) return columns.containsKey(col);
        return entityClass != null && accessorTypes(entityClass).containsKey(col.replace("_", ""));
    }

    public int countWithWhere(YFCDBContext ctx, PLTQueryBuilder q) {
        return count(ctx, "SELECT COUNT(*) FROM " + tableName + whereText(q), bindsOf(q));
    }

    public int countWithWhere(YFCDBContext ctx, String where) {
        return count(ctx, "SELECT COUNT(*) FROM " + tableName + whereText(where), null);
    }

    public int countWithWhereRS(YFCDBContext ctx, PLTQueryBuilder q) {
        return countWithWhere(ctx, q);
    }

    public int countWithWhereRS(YFCDBContext ctx, String where) {
        return countWithWhere(ctx, where);
    }

    protected int count(YFCDBContext ctx, String sql, Object[] binds) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            sqlLog(sql);
            ps = prepareCall(ctx, sql);
            if (binds != null) for (int i = 0; i < binds.length; i++) YFCDBValues.bind(ps, i + 1, binds[i]);
            rs = ps.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            YFCDBException ex = getYFCException(ctx, e, YFCDatabaseTypes.ORACLE, tableName);
            ex.setSqlStatement(sql);
            throw ex;
        } finally {
            closeResultSet(rs);
            closeStatement(ps);
        }
    }

    // ---------------------------------------------------------------- writing

    protected int executeUpdate(YFCDBContext ctx, String sql, List<Object> binds) {
        PreparedStatement ps = null;
        try {
            sqlLog(sql);
            ps = prepareCall(ctx, sql);
            if (binds != null) for (int i = 0; i < binds.size(); i++) YFCDBValues.bind(ps, i + 1, binds.get(i));
            return ps.executeUpdate();
        } catch (SQLException e) {
            YFCDBException ex = getYFCException(ctx, e, YFCDatabaseTypes.ORACLE, tableName);
            ex.setSqlStatement(sql);
            throw ex;
        } finally {
            closeStatement(ps);
        }
    }

    /** Sets the audit columns of a row about to be written. */
    protected void stampAudit(YFCDBContext ctx, YFCEntity e, boolean insert) {
        // Whole seconds, as the database date (Oracle DATE columns).
        long ms = System.currentTimeMillis();
        YTimestamp now = YTimestamp.newTimestamp(ms - ms % 1000L);
        if (insert) {
            if (e.getValue("CREATETS") == null) e.setValue("CREATETS", now);
            if (e.getValue("CREATEUSERID") == null) e.setValue("CREATEUSERID", ctx.getUserId());
            if (e.getValue("CREATEPROGID") == null) e.setValue("CREATEPROGID", ctx.getProgId());
            e.setValue("LOCKID", Integer.valueOf(0));
        }
        e.setValue("MODIFYTS", now);
        e.setValue("MODIFYUSERID", ctx.getUserId());
        e.setValue("MODIFYPROGID", ctx.getProgId());
    }

    protected String insertSQL(YFCDBContext ctx, YFCEntity e, List<Object> binds) {
        StringBuilder cols = new StringBuilder();
        StringBuilder qs = new StringBuilder();
        for (Attribute a : getColumns(ctx).values()) {
            Object v = e.getValue(a.getColumnName());
            if (v == null && (!isString(a.getSqlType()) || defaultedColumns.contains(a.getColumnName()))) continue;
            if (cols.length() > 0) {
                cols.append(", ");
                qs.append(", ");
            }
            cols.append(a.getColumnName());
            qs.append('?');
            binds.add(dbValue(a, v));
        }
        return "INSERT INTO " + tableName + " (" + cols + ") VALUES (" + qs + ")";
    }

    public void insert(YFCDBContext ctx, B obj) {
        generateKey(ctx, (YFCEntity) obj);
        insertNoKeyGen(ctx, obj);
    }

    public void insertNoKeyGen(YFCDBContext ctx, B obj) {
        YFCEntity e = (YFCEntity) obj;
        if (e.getDBContext() == null) e.setDBContext(ctx);
        e.beforeInsert();
        stampAudit(ctx, e, true);
        getColumns(ctx);
        setNumberDefaults(obj);
        List<Object> binds = new ArrayList<Object>();
        executeUpdate(ctx, insertSQL(ctx, e, binds), binds);
        e.setDBContext(ctx);
        e.setDBHomeInstance(this);
        e.setFromDB(true);
    }

    protected PLTQueryBuilder pkQueryOf(YFCEntity e) {
        Object[] keys = new Object[primaryKeyColumns.length];
        for (int i = 0; i < keys.length; i++) keys[i] = e.getValue(primaryKeyColumns[i]);
        return pkQuery(keys);
    }

    protected String updateSQL(YFCDBContext ctx, YFCEntity e, List<Object> binds) {
        StringBuilder set = new StringBuilder();
        Set<String> pk = new HashSet<String>();
        for (String k : primaryKeyColumns) pk.add(k.toUpperCase());
        for (Attribute a : getColumns(ctx).values()) {
            String c = a.getColumnName();
            if (pk.contains(c) || c.equals("CREATETS") || c.equals("CREATEUSERID") || c.equals("CREATEPROGID")) continue;
            if (!e.getValues().containsKey(c) && !AUDIT_COLUMNS.contains(c)) continue;
            if (set.length() > 0) set.append(", ");
            if (c.equals("LOCKID")) {
                set.append("LOCKID = NVL(LOCKID, 0) + 1");
                continue;
            }
            set.append(c).append(" = ?");
            binds.add(dbValue(a, e.getValue(c)));
        }
        PLTQueryBuilder where = pkQueryOf(e);
        binds.addAll(where.getBindValues());
        return "UPDATE " + tableName + " SET " + set + whereText(where);
    }

    public void update(YFCDBContext ctx, B obj) {
        YFCEntity e = (YFCEntity) obj;
        if (e.getDBContext() == null) e.setDBContext(ctx);
        e.beforeUpdate();
        stampAudit(ctx, e, false);
        List<Object> binds = new ArrayList<Object>();
        String sql = updateSQL(ctx, e, binds);
        if (executeUpdate(ctx, sql, binds) == 0) {
            YFCDBException ex = new YFCDBException("No row of " + tableName + " with key " + e.getPrimaryKey() + " to update");
            ex.setSqlStatement(sql);
            throw ex;
        }
        Object l = e.getValue("LOCKID");
        e.setValue("LOCKID", Integer.valueOf((l instanceof Number ? ((Number) l).intValue() : 0) + 1));
        e.setFromDB(true);
    }

    protected void update(YFCDBContext ctx, B obj, Long newLockid) {
        update(ctx, obj);
    }

    public int updateWithWhere(YFCDBContext ctx, B obj, PLTQueryBuilder q, boolean forceLockid) {
        YFCEntity e = (YFCEntity) obj;
        stampAudit(ctx, e, false);
        StringBuilder set = new StringBuilder();
        List<Object> binds = new ArrayList<Object>();
        for (Attribute a : getColumns(ctx).values()) {
            String c = a.getColumnName();
            if (!e.getValues().containsKey(c) || isUniqueKey(a.getName()) || c.equals("LOCKID")) continue;
            if (set.length() > 0) set.append(", ");
            set.append(c).append(" = ?");
            binds.add(dbValue(a, e.getValue(c)));
        }
        set.append(", LOCKID = NVL(LOCKID, 0) + 1");
        binds.addAll(q.getBindValues());
        return executeUpdate(ctx, "UPDATE " + tableName + " SET " + set + whereText(q), binds);
    }

    public void delete(YFCDBContext ctx, B obj) {
        ((YFCEntity) obj).beforeDelete();
        PLTQueryBuilder where = pkQueryOf((YFCEntity) obj);
        executeUpdate(ctx, "DELETE FROM " + tableName + whereText(where), where.getBindValues());
    }

    public void delete(YFCDBContext ctx, B obj, boolean deleteHangoff) {
        delete(ctx, obj);
    }

    public int deleteWithWhere(YFCDBContext ctx, PLTQueryBuilder q) {
        return executeUpdate(ctx, "DELETE FROM " + tableName + whereText(q), q.getBindValues());
    }

    public int deleteWithWhere(YFCDBContext ctx, String where) {
        return executeUpdate(ctx, "DELETE FROM " + tableName + whereText(where), null);
    }

    public int deleteWithWhere(YFCDBContext ctx, StringBuffer where) {
        return deleteWithWhere(ctx, where.toString());
    }

    // ---------------------------------------------------------------- batches

    /** Pending batch rows of this context, per home, in the order added. */
    private static Map<YFCEntityDBHome, List<Object[]>> batches(YFCDBContext ctx) {
        Map<YFCEntityDBHome, List<Object[]>> m = (Map<YFCEntityDBHome, List<Object[]>>) ctx.getTxnObject(BATCH_KEY);
        if (m == null) {
            m = new LinkedHashMap<YFCEntityDBHome, List<Object[]>>();
            ctx.setTxnObject(BATCH_KEY, m);
        }
        return m;
    }

    private void addBatch(YFCDBContext ctx, String op, Object obj) {
        List<Object[]> l = batches(ctx).get(this);
        if (l == null) {
            l = new ArrayList<Object[]>();
            batches(ctx).put(this, l);
        }
        l.add(new Object[] { op, obj });
    }

    public void addToBatch(YFCDBContext ctx, YFCEntity obj) {
        addBatch(ctx, "U", obj);
    }

    public void addToBatchForInsert(YFCDBContext ctx, YFCEntity obj) {
        generateKey(ctx, obj);
        addBatch(ctx, "I", obj);
    }

    public void insert(YFCDBContext ctx, YFCEntity obj) {
        insert(ctx, (B) obj);
    }

    public void update(YFCDBContext ctx, YFCEntity obj) {
        update(ctx, (B) obj);
    }

    public void delete(YFCDBContext ctx, YFCEntity obj) {
        delete(ctx, (B) obj);
    }

    public void addToBatch(YFCDBContext ctx, B obj) {
        addBatch(ctx, "U", obj);
    }

    public void addToBatchForInsert(YFCDBContext ctx, B obj) {
        generateKey(ctx, (YFCEntity) obj);
        addBatch(ctx, "I", obj);
    }

    public void addToBatchForDelete(YFCDBContext ctx, B obj) {
        addBatch(ctx, "D", obj);
    }

    public void addToBatchRecursive(YFCDBContext ctx, B obj) {
        addToBatch(ctx, obj);
    }

    public void addToBatchForDeleteRecursive(YFCDBContext ctx, B obj) {
        addToBatchForDelete(ctx, obj);
    }

    /** Writes the pending batch rows of this home. */
    public void executeBatch(YFCDBContext ctx) {
        List<Object[]> l = batches(ctx).remove(this);
        if (l == null) return;
        for (Object[] op : l) {
            B obj = (B) op[1];
            if ("I".equals(op[0])) insertNoKeyGen(ctx, obj);
            else if ("U".equals(op[0])) update(ctx, obj);
            else delete(ctx, obj);
        }
    }

    public void executeBatch(YFCDBContext ctx, YFCEntity anEntity) {
        executeBatch(ctx);
    }

    /** Forgets the pending batch rows of the context (rollback). */
    public static void discardBatches(YFCDBContext ctx) {
        ctx.removeTxnObject(BATCH_KEY);
    }

    /** Writes the pending batch rows of every home of the context (before commit). */
    public static void executeAllBatches(YFCDBContext ctx) {
        Map<YFCEntityDBHome, List<Object[]>> m = (Map<YFCEntityDBHome, List<Object[]>>) ctx.getTxnObject(BATCH_KEY);
        if (m == null) return;
        for (YFCEntityDBHome h : new ArrayList<YFCEntityDBHome>(m.keySet())) h.executeBatch(ctx);
    }

    // ---------------------------------------------------------------- statics

    public static void closeStatement(Statement st) {
        try {
            if (st != null) st.close();
        } catch (SQLException e) {
            // closing only
        }
    }

    public static void closeResultSet(ResultSet rs) {
        try {
            if (rs != null) rs.close();
        } catch (SQLException e) {
            // closing only
        }
    }

    /** Doubles single quotes, for values written inside SQL string literals. */
    public static String fixDBString(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    /** Value to bind for a string column: void becomes a single space. */
    public static String fixDBStringForPS(String s) {
        return fixDBStringForPS(s, false);
    }

    public static String fixDBStringForPS(String s, boolean trim) {
        if (s == null || s.length() == 0) return " ";
        if (trim) {
            String t = s.trim();
            return t.length() == 0 ? " " : t;
        }
        return s;
    }

    /** Escapes LIKE wildcards. */
    public static String escapeSqlReservedChars(String s) {
        if (s == null) return null;
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /** Timestamp literal for SQL run as text. */
    public static String formatTimestamp(YDate d) {
        return YFCDBValues.toLiteral(d);
    }

    public static YFCDBException getYFCException(YFCDBContext ctx, SQLException ex, int dbType, String tableCode) {
        YFCDBException e = new YFCDBException(ex.getMessage(), ex);
        e.setTableCode(tableCode);
        return e;
    }

    public static void resetIsolationLevel(YFCDBContext ctx) {
        ctx.setIsolationLevel(java.sql.Connection.TRANSACTION_READ_COMMITTED, null);
    }

    public static void setIsolationLevelUncommited(YFCDBContext ctx) {
        ctx.setIsolationLevel(java.sql.Connection.TRANSACTION_READ_UNCOMMITTED, null);
    }

    public void setStringIntoPS(YFCDBContext ctx, Object pool, PreparedStatement ps, int pos, String value, boolean trim, boolean isChar) throws SQLException {
        ps.setString(pos, fixDBStringForPS(value, trim));
    }
}
