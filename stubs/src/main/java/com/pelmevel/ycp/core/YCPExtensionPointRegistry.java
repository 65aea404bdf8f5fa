// Stand-in for the host platform: keeps the extensions registered per extension point and calls them.
package com.pelmevel.ycp.core;

import com.pelmevel.shared.ycp.YCPExtension;
import com.pelmevel.shared.ycp.YFSContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class YCPExtensionPointRegistry {
    private static final YCPExtensionPointRegistry INSTANCE = new YCPExtensionPointRegistry();

    private final Map<String, List<Object>> extensions = new LinkedHashMap<String, List<Object>>();

    public static YCPExtensionPointRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void registerExtension(String name, Object impl) {
        List<Object> list = extensions.get(name);
        if (list == null) {
            list = new ArrayList<Object>();
            extensions.put(name, list);
        }
        list.add(impl);
    }

    public synchronized void unregisterExtension(String name, Object impl) {
        List<Object> list = extensions.get(name);
        if (list != null) {
            list.remove(impl);
        }
    }

    public synchronized List<Object> getExtensions(String name) {
        List<Object> list = extensions.get(name);
        return list == null ? new ArrayList<Object>() : new ArrayList<Object>(list);
    }

    public boolean hasExtensions(String name) {
        return !getExtensions(name).isEmpty();
    }

    /** Calls every extension registered under the name, in registration order. */
    public void invokeExtensions(YFSContext env, String name, Object contextObject) {
        for (Object ext : getExtensions(name)) {
            if (ext instanceof YCPExtension) {
                ((YCPExtension) ext).contribute(env, name, contextObject);
            } else {
                invokeByName(ext, env, name, contextObject);
            }
        }
    }

    private static void invokeByName(Object ext, YFSContext env, String name, Object contextObject) {
        for (Method m : ext.getClass().getMethods()) {
            if (m.getName().equals("contribute") && m.getParameterCount() == 3) {
                try {
                    m.invoke(ext, env, name, contextObject);
                    return;
                } catch (java.lang.reflect.InvocationTargetException e) {
                    Throwable t = e.getCause();
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                    throw new RuntimeException(t);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalStateException("Extension " + ext.getClass().getName() + " at " + name
                + " has no contribute(YFSContext, String, Object) method");
    }
}
