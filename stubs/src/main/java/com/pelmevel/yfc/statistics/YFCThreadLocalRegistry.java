// Stand-in for the host platform: per-thread values such as the current user id.
package com.pelmevel.yfc.statistics;

import java.util.HashMap;
import java.util.Map;

public class YFCThreadLocalRegistry {
    private static final YFCThreadLocalRegistry INSTANCE = new YFCThreadLocalRegistry();
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static YFCThreadLocalRegistry getInstance() {
        return INSTANCE;
    }

    public void put(String name, Object value) {
        VALUES.get().put(name, value);
    }

    public Object get(String name) {
        return VALUES.get().get(name);
    }

    public void setUserId(String userId) {
        put("UserId", userId);
    }

    /** The user id set on this thread, else the system property yfs.user.id, else "SYSTEM". */
    public String getUserId() {
        Object u = get("UserId");
        return u != null ? u.toString() : System.getProperty("yfs.user.id", "SYSTEM");
    }

    public void clear() {
        VALUES.get().clear();
    }
}
