// Stand-in for the host platform: the context object handed to every API, agent and user exit (one per call).
package com.pelmevel.shared.ycp;

import com.pelmevel.ycp.core.YCPExtensionPointRegistry;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfc.util.YFCLocale;
import com.pelmevel.yfc.util.YFCTransactionCacheImpl;
import com.sterlingcommerce.woodstock.util.frame.colony.ColonyPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class YFSContext extends YFCDBContext implements YFSEnvironment {
    public static final String BEFORE_COMMIT = "YFSContext.BEFORE_COMMIT";

    /** Transaction cache class per module, created on first use (the platform's configuration). */
    private static final Map<String, String> CACHE_CLASSES = new HashMap<String, String>();
    static {
        CACHE_CLASSES.put("INV", "com.pelmevel.inv.core.INVTransactionCacheImpl");
    }

    private final Map<String, Object> userExits = new HashMap<String, Object>();
    private final Map<String, Object> ueParams = new HashMap<String, Object>();
    private final Map<String, Object> transactionCaches = new LinkedHashMap<String, Object>();
    private YFCLocale locale = YFCLocale.getDefaultLocale();
    private boolean rollbackSafe = true;
    private boolean dataSecurityExtensionDisabled;
    private boolean configTransaction;
    private String apiName;
    private int batchSize = 1000;
    private final java.util.Set<String> dirtyCaches = new java.util.LinkedHashSet<String>();

    public YFSContext(Connection conn, String userId, String progId) {
        super(conn, userId, progId);
    }

    public YFSContext(String userId, String progId) {
        this(YFCDBContext.openConnection(), userId, progId);
    }

    public YFSEnvironment getEnvironment() {
        return this;
    }

    /** Registers a transaction cache class for a module (used by getTransactionCache). */
    public static void registerTransactionCacheClass(String module, String className) {
        synchronized (CACHE_CLASSES) {
            CACHE_CLASSES.put(module, className);
        }
    }

    /** The module's transaction cache of this context, created by class name on first use. */
    public Object getTransactionCache(String module) {
        Object cache = transactionCaches.get(module);
        if (cache == null) {
            String cls;
            synchronized (CACHE_CLASSES) {
                cls = CACHE_CLASSES.get(module);
            }
            if (cls == null) {
                return null;
            }
            try {
                cache = Class.forName(cls).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create transaction cache " + cls, e);
            }
            transactionCaches.put(module, cache);
        }
        return cache;
    }

    public void setTransactionCache(String module, Object cache) {
        transactionCaches.put(module, cache);
    }

    /** Prefixes of the transaction objects the platform's factories keep per transaction. */
    private static final String[] TXN_CACHE_PREFIXES = { "YCPFactory.", "YCMFactory.", "OMPFactory.", "SIVFactory.",
        "VASFactory.", "YSCFactory.", "YFSRuleManager." };

    /** The transaction caches (and the factories' per-transaction objects) are dropped once the transaction ends. */
    protected void clearTransactionCaches() {
        for (Object c : transactionCaches.values()) {
            if (c instanceof YFCTransactionCacheImpl) {
                ((YFCTransactionCacheImpl) c).clear();
            }
        }
        transactionCaches.clear();
        java.util.Iterator<Object> it = getTxnObjects().keySet().iterator();
        while (it.hasNext()) {
            Object k = it.next();
            if (k instanceof String) {
                for (String p : TXN_CACHE_PREFIXES) {
                    if (((String) k).startsWith(p)) {
                        it.remove();
                        break;
                    }
                }
            }
        }
    }

    /** The before-commit extensions run first, then the connection commits; the transaction's caches are dropped. */
    @Override
    public void commit() throws SQLException {
        YCPExtensionPointRegistry.getInstance().invokeExtensions(this, BEFORE_COMMIT, this);
        super.commit();
        clearTransactionCaches();
        rollbackSafe = true;
    }

    @Override
    public void rollback() {
        super.rollback();
        clearTransactionCaches();
        rollbackSafe = true;
    }

    /** User exits the platform is configured with (for every context): name -> implementation or class name. */
    private static final Map<String, Object> CONFIGURED_USER_EXITS = new HashMap<String, Object>();
    /** The module's user exit proxy; the implementation of a user exit is called through it when it fits. */
    public static final String UE_PROXY_CLASS = "com.pelmevel.inv.api.INVUserExitProxy";

    /** Configures a user exit (object or class name) for every context, e.g. "yfs.ue.getTagNo.class". */
    public static void registerUserExit(String name, Object impl) {
        synchronized (CONFIGURED_USER_EXITS) {
            if (impl == null) {
                CONFIGURED_USER_EXITS.remove(name);
            } else {
                CONFIGURED_USER_EXITS.put(name, impl);
            }
        }
    }

    /** Registers a user exit implementation (object or class name) on this context only. */
    public void setUserExit(String name, Object impl) {
        if (impl == null) {
            userExits.remove(name);
        } else {
            userExits.put(name, impl);
        }
    }

    /**
     * The user exit registered under the name: on this context, else configured for the platform, else
     * named by the system property of that name (a class name is instantiated). The implementation is
     * handed out wrapped in the module's user exit proxy when the proxy implements all its interfaces.
     * None registered gives null: callers take their default path.
     */
    public Object getUserExit(String name) {
        Object ue = userExits.get(name);
        if (ue != null) {
            return ue;
        }
        synchronized (CONFIGURED_USER_EXITS) {
            ue = CONFIGURED_USER_EXITS.get(name);
        }
        if (ue == null) {
            String cls = System.getProperty(name);
            if (cls != null && cls.trim().length() > 0) {
                ue = cls.trim();
            }
        }
        if (ue == null) {
            return null;
        }
        if (ue instanceof String) {
            try {
                ue = Class.forName((String) ue).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create user exit " + name + ": " + ue, e);
            }
        }
        ue = wrapInProxy(ue);
        userExits.put(name, ue);
        return ue;
    }

    private static Object wrapInProxy(Object impl) {
        Class<?> proxyClass;
        try {
            proxyClass = Class.forName(UE_PROXY_CLASS);
        } catch (ClassNotFoundException e) {
            return impl;
        }
        if (proxyClass.isInstance(impl)
                || !com.pelmevel.ycp.core.ue.YCPUEDefaultImpl.class.isAssignableFrom(proxyClass)) {
            return impl;
        }
        for (Class<?> c = impl.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (!i.isAssignableFrom(proxyClass)) {
                    return impl;
                }
            }
        }
        try {
            com.pelmevel.ycp.core.ue.YCPUEDefaultImpl proxy = (com.pelmevel.ycp.core.ue.YCPUEDefaultImpl) proxyClass
                    .getDeclaredConstructor().newInstance();
            proxy.setActualInstance(impl);
            return proxy;
        } catch (ReflectiveOperationException e) {
            return impl;
        }
    }

    public boolean isUserExitImplemented(String name) {
        return getUserExit(name) != null;
    }

    public void setUEParam(String key, Object value) {
        ueParams.put(key, value);
    }

    public Object getUEParam(String key) {
        return ueParams.get(key);
    }

    public Map<String, Object> getUEParams() {
        return ueParams;
    }

    public YFCLocale getYFCLocale() {
        return locale;
    }

    public void setYFCLocale(YFCLocale locale) {
        this.locale = locale;
    }

    /** False once custom code ran in this transaction, so it may not be retried. */
    public boolean isRollbackSafe() {
        return rollbackSafe;
    }

    public void setRollbackSafe(boolean rollbackSafe) {
        this.rollbackSafe = rollbackSafe;
    }

    public boolean isDataSecurityExtensionDisabled() {
        return dataSecurityExtensionDisabled;
    }

    public void setDataSecurityExtensionDisabled(boolean disabled) {
        this.dataSecurityExtensionDisabled = disabled;
    }

    /** True while a configuration (master data) transaction runs. */
    public boolean isConfigTransaction() {
        return configTransaction;
    }

    public void setConfigTransaction(boolean configTransaction) {
        this.configTransaction = configTransaction;
    }

    /** Rows per batched statement. */
    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        if (batchSize > 0) {
            this.batchSize = batchSize;
        }
    }

    /** Records that the named cache (e.g. a home's class name) holds stale data after this transaction. */
    public void markCacheDirty(String cacheName) {
        dirtyCaches.add(cacheName);
    }

    public java.util.Set<String> getDirtyCaches() {
        return new java.util.LinkedHashSet<String>(dirtyCaches);
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    /** The stand-in has one database, so every table lives in the default pool. */
    public ColonyPool getLastColonyPool() throws SQLException {
        return ColonyPool.DEFAULT;
    }

    public ColonyPool getPoolResolver() throws SQLException {
        return ColonyPool.DEFAULT;
    }

    /** The database's cursor sharing setting; the stand-in database has none. */
    public String getCursorSharing() {
        return System.getProperty("yfs.db.cursorSharing");
    }

    /** A yyyyMMddHHmmss date-time as the text the database compares with date columns. */
    public String getDateTimeStrForEmbedSQLs(String yyyyMMddHHmmss) {
        String s = yyyyMMddHHmmss == null ? "" : yyyyMMddHHmmss.trim();
        while (s.length() < 14) {
            s = s + "0";
        }
        return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8) + " " + s.substring(8, 10)
                + ":" + s.substring(10, 12) + ":" + s.substring(12, 14);
    }
}
