// Stand-in for the host platform: calls the extensions registered for a named extension point.
package com.pelmevel.yfc.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPExtensionPointRegistry;

/** Shares its registrations with YCPExtensionPointRegistry. */
public class YFCExtensionPointRegistry {
    private static final YFCExtensionPointRegistry INSTANCE = new YFCExtensionPointRegistry();

    public static YFCExtensionPointRegistry getInstance() {
        return INSTANCE;
    }

    public void registerExtension(String name, Object impl) {
        YCPExtensionPointRegistry.getInstance().registerExtension(name, impl);
    }

    public boolean isImplemented(String name) {
        return YCPExtensionPointRegistry.getInstance().hasExtensions(name);
    }

    /** Calls contribute(context, name, object) on each extension registered under the name. */
    public void invokeExtensions(Object ctx, String name, Object contextObject) {
        if (ctx instanceof YFSContext) {
            YCPExtensionPointRegistry.getInstance().invokeExtensions((YFSContext) ctx, name, contextObject);
            return;
        }
        for (Object ext : YCPExtensionPointRegistry.getInstance().getExtensions(name)) {
            Method target = null;
            for (Method m : ext.getClass().getMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (m.getName().equals("contribute") && p.length == 3 && (ctx == null || p[0].isInstance(ctx))) {
                    target = m;
                    break;
                }
            }
            if (target == null) {
                throw new IllegalStateException("Extension " + ext.getClass().getName() + " at " + name
                        + " cannot take a context of type " + (ctx == null ? "null" : ctx.getClass().getName()));
            }
            try {
                target.invoke(ext, ctx, name, contextObject);
            } catch (InvocationTargetException e) {
                YFCException.throwException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
