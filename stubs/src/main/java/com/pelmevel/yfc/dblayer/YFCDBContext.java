// Stand-in for the host platform: database context holding the JDBC connection and its transaction.
package com.pelmevel.yfc.dblayer;

import com.pelmevel.yfc.date.YTimestamp;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YFCDBContext implements YFCDatabaseTypes {
    public static final String DEFAULT_URL = "jdbc:h2:file:./target/db/inventory;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";

    protected Connection conn;
    protected String userId;
    protected String progId;
    private final Map<Object, Object> txnObjects = new HashMap<Object, Object>();
    private final Map<Object, Object> mapForBatchUpdate = new HashMap<Object, Object>();
    private final List<YFCDBContextListener> listeners = new ArrayList<YFCDBContextListener>();
    private final List<YFCPostCommitListener> postCommitListeners = new ArrayList<YFCPostCommitListener>();
    private int lockTimeoutForUpdate = 0;
    private java.beans.PropertyChangeListener auditor;
    private com.sterlingcommerce.woodstock.util.frame.colony.ColonyPool lastColonyPool;

    /** The context of the call running on this thread (one per call). */
    private static final ThreadLocal<YFCDBContext> CURRENT = new ThreadLocal<YFCDBContext>();

    public YFCDBContext(Connection conn, String userId, String progId) {
        this.conn = conn;
        this.userId = userId;
        this.progId = progId;
        CURRENT.set(this);
    }

    static YFCDBContext current() {
        return CURRENT.get();
    }

    protected YFCDBContext() {
    }

    /** Opens the stand-in database (system property yfs.db.url), creating the schema when missing. */
    public static Connection openConnection() {
        String url = System.getProperty("yfs.db.url", DEFAULT_URL);
        try {
            Connection c = DriverManager.getConnection(url, System.getProperty("yfs.db.user", "sa"),
                System.getProperty("yfs.db.password", ""));
            c.setAutoCommit(false);
            // Column names of the platform's tables that are keywords of H2 (system property yfs.db.nonKeywords).
            String nonKeywords = System.getProperty("yfs.db.nonKeywords", "VALUE");
            if (nonKeywords.trim().length() > 0) {
                try (Statement st = c.createStatement()) {
                    st.execute("SET NON_KEYWORDS " + nonKeywords);
                }
            }
            // One thread at a time creates the schema: agents' timers may open the same new database.
            synchronized (YFCDBContext.class) {
                if (!tableExists(c, "YFS_INVENTORY_ITEM")) {
                    runSchema(c);
                }
            }
            return c;
        } catch (SQLException e) {
            throw new YFCDBException("Cannot open database " + url + ": " + e.getMessage(), e);
        }
    }

    static boolean tableExists(Connection c, String table) throws SQLException {
        try (ResultSet rs = c.getMetaData().getTables(null, null, table, null)) {
            return rs.next();
        }
    }

    /** Runs the classpath resource /schema.sql on the connection and commits. */
    public static void runSchema(Connection c) throws SQLException {
        InputStream in = YFCDBContext.class.getResourceAsStream("/schema.sql");
        if (in == null) throw new YFCDBException("Resource /schema.sql not found");
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            org.h2.tools.RunScript.execute(c, r);
            c.commit();
        } catch (java.io.IOException e) {
            throw new YFCDBException(e.getMessage(), e);
        }
    }

    public Connection getConnection() {
        if (conn == null) conn = openConnection();
        return conn;
    }

    public Connection getDBConnection() {
        return getConnection();
    }

    public void setConnection(Connection c) {
        this.conn = c;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserID() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getProgId() {
        return progId;
    }

    public String getProgID() {
        return progId;
    }

    public void setProgID(String progId) {
        this.progId = progId;
    }

    public void setProgId(String progId) {
        this.progId = progId;
    }

    /**
     * Each overload gives ORACLE, whatever it is passed. In this stub that is a fixed value,
     * whereas the platform's context reports the type of the database it is connected to.
     */
    public int getDBType() {
        return ORACLE;
    }

    public int getDBType(YFCEntityDBHome home) {
        return ORACLE;
    }

    public int getDBType(String tableCode) {
        return ORACLE;
    }

    /** The database's current time. */
    public YTimestamp getDBDate() {
        try (Statement st = getConnection().createStatement();
             ResultSet rs = st.executeQuery("SELECT CURRENT_TIMESTAMP FROM DUAL")) {
            rs.next();
            // As Oracle's SYSDATE: whole seconds.
            long ms = rs.getTimestamp(1).getTime();
            return YTimestamp.newTimestamp(ms - Math.floorMod(ms, 1000L));
        } catch (SQLException e) {
            throw new YFCDBException(e.getMessage(), e);
        }
    }

    public String getSysdateLiteral() {
        return "SYSDATE";
    }

    /** Next value of the key sequence SEQ_YFS_TABLE_KEY. */
    public long getNextDBSeqNo() {
        return getNextDBSeqNo("SEQ_YFS_TABLE_KEY");
    }

    public long getNextDBSeqNo(String sequence) {
        try (Statement st = getConnection().createStatement();
             ResultSet rs = st.executeQuery("SELECT " + sequence + ".NEXTVAL FROM DUAL")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new YFCDBException(e.getMessage(), e);
        }
    }

    /** A new primary key: prefix, yyMMddHHmmss and the next value of SEQ_YFS_TABLE_KEY. */
    public String getNewKey() {
        String ts = new java.text.SimpleDateFormat("yyMMddHHmmss").format(new java.util.Date());
        return getPrimaryKeyPrefix() + ts + getNextDBSeqNo();
    }

    public String getPrimaryKeyPrefix() {
        return System.getProperty("yfs.db.keyprefix", "20");
    }

    // Transaction objects.
    public Object getTxnObject(Object key) {
        return txnObjects.get(key);
    }

    public void setTxnObject(Object key, Object value) {
        txnObjects.put(key, value);
    }

    public Object removeTxnObject(Object key) {
        return txnObjects.remove(key);
    }

    public Map<Object, Object> getTxnObjects() {
        return txnObjects;
    }

    public Map getMapForBatchUpdate() {
        return mapForBatchUpdate;
    }

    public void addListener(YFCDBContextListener l) {
        listeners.add(l);
    }

    public void removeListener(YFCDBContextListener l) {
        listeners.remove(l);
    }

    public void addPostCommitListener(YFCPostCommitListener l) {
        postCommitListeners.add(l);
    }

    public void removePostCommitListener(YFCPostCommitListener l) {
        postCommitListeners.remove(l);
    }

    /** Runs pending batches and before-commit listeners; called by commit. */
    protected void beforeCommit() throws SQLException {
        YFCEntityDBHome.executeAllBatches(this);
        for (YFCDBContextListener l : new ArrayList<YFCDBContextListener>(listeners)) {
            l.beforeCommit(this);
        }
    }

    public void commit() throws SQLException {
        boolean ok = false;
        try {
            beforeCommit();
            if (conn != null) conn.commit();
            ok = true;
        } finally {
            afterTransaction(ok);
        }
    }

    public void rollback() {
        try {
            mapForBatchUpdate.clear();
            YFCEntityDBHome.discardBatches(this);
            if (conn != null) conn.rollback();
        } catch (SQLException e) {
            throw new YFCDBException(e.getMessage(), e);
        } finally {
            afterTransaction(false);
        }
    }

    private void afterTransaction(boolean success) {
        List<YFCPostCommitListener> ls = new ArrayList<YFCPostCommitListener>(postCommitListeners);
        postCommitListeners.clear();
        listeners.clear();
        for (YFCPostCommitListener l : ls) {
            l.afterCommit(this, success);
        }
    }

    public void close() {
        try {
            if (conn != null && !conn.isClosed()) conn.close();
        } catch (SQLException e) {
            throw new YFCDBException(e.getMessage(), e);
        } finally {
            conn = null;
        }
    }

    // Isolation level: state is the previous JDBC isolation level.
    public Object getIsolationLevelState() {
        try {
            return Integer.valueOf(getConnection().getTransactionIsolation());
        } catch (SQLException e) {
            throw new YFCDBException(e.getMessage(), e);
        }
    }

    public void setIsolationLevel(int level, int[] dbTypes) {
        try {
            getConnection().setTransactionIsolation(level);
        } catch (SQLException e) {
            throw new YFCDBException(e.getMessage(), e);
        }
    }

    public void setIsolationLevel(int level) {
        setIsolationLevel(level, null);
    }

    public void resetIsolationLevelState(Object state) {
        if (state instanceof Integer) setIsolationLevel(((Integer) state).intValue(), null);
    }

    /** Listener told of every change of the entities read through this context (none unless set). */
    public java.beans.PropertyChangeListener getAuditor() {
        return auditor;
    }

    public void setAuditor(java.beans.PropertyChangeListener auditor) {
        this.auditor = auditor;
    }

    /** The pool of the last statement prepared through this context. */
    public com.sterlingcommerce.woodstock.util.frame.colony.ColonyPool getLastColonyPool() throws SQLException {
        return lastColonyPool;
    }

    public void setLastColonyPool(com.sterlingcommerce.woodstock.util.frame.colony.ColonyPool pool) {
        this.lastColonyPool = pool;
    }

    public int getLockTimeoutForUpdate() {
        return lockTimeoutForUpdate;
    }

    public void setLockTimeoutForUpdate(int seconds) {
        lockTimeoutForUpdate = seconds;
    }
}
