// Stand-in for the host platform: base of the user exit proxies (the configured implementation, the steps around
// each call).
package com.pelmevel.ycp.core.ue;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

public class YCPUEDefaultImpl {
    /** The configured implementation the proxy calls. */
    protected Object actualInstance;
    /** True when the user exit is configured as a flow (service) rather than a class. */
    protected boolean useFlow;
    protected String flowName;
    /** True when failures are wrapped by getUserExitException. */
    protected boolean handleException;

    private static final String INVOCATIONS = "YCPUEDefaultImpl.Invocations";

    public YCPUEDefaultImpl() {
    }

    public void setActualInstance(Object actualInstance) {
        this.actualInstance = actualInstance;
    }

    public Object getActualInstance() {
        return actualInstance;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
        this.useFlow = flowName != null;
    }

    public void setHandleException(boolean handleException) {
        this.handleException = handleException;
    }

    /** The context state a user exit may change (its user exit parameters), saved before the call. */
    protected Object preserveStatePreUE(YFSEnvironment env, String userExitName) {
        return env instanceof YFSContext ? new HashMap<String, Object>(((YFSContext) env).getUEParams()) : null;
    }

    /** Puts back the user exit parameters saved before the call. */
    protected void restoreStatePostUE(YFSEnvironment env, Object state) {
        if (env instanceof YFSContext && state instanceof Map) {
            Map<String, Object> params = ((YFSContext) env).getUEParams();
            params.clear();
            params.putAll((Map<String, Object>) state);
        }
    }

    /**
     * Counts the calls of the user exit on the context; more than the limit (property
     * yfs.ue.NAME.maxInvocations) is an error.
     */
    protected void handleLimitedInvocation(YFSEnvironment env, String userExitName) throws YFSUserExitException {
        if (!(env instanceof YFSContext)) {
            return;
        }
        YFSContext ctx = (YFSContext) env;
        Map<String, Integer> counts = (Map<String, Integer>) ctx.getTxnObject(INVOCATIONS);
        if (counts == null) {
            counts = new HashMap<String, Integer>();
            ctx.setTxnObject(INVOCATIONS, counts);
        }
        Integer n = counts.get(userExitName);
        int count = (n == null ? 0 : n.intValue()) + 1;
        counts.put(userExitName, Integer.valueOf(count));
        String limit = YFSSystem.getProperty("yfs.ue." + userExitName + ".maxInvocations");
        if (limit != null && count > Integer.parseInt(limit.trim())) {
            throw new YFSUserExitException("User exit " + userExitName + " called more than " + limit.trim() + " times");
        }
    }

    /** The stand-in takes no lock around a user exit, so there is nothing to release. */
    protected void releaseLock(YFSEnvironment env) {
    }

    /** The stand-in has no flows (services); a user exit configured as a flow fails. */
    protected Document invokeFlow(YFSEnvironment env, Document inDoc) throws YFSUserExitException {
        throw new YFSUserExitException("Flow " + flowName + " cannot run: the stand-in has no services");
    }

    protected YFSUserExitException getUserExitException(Exception e) {
        if (e instanceof YFSUserExitException) {
            return (YFSUserExitException) e;
        }
        return new YFSUserExitException(e.getMessage(), e);
    }

    protected String getString(Document doc) {
        return doc == null ? "null" : YFCDocument.getDocumentFor(doc).toString();
    }

    protected String getString(String s) {
        return String.valueOf(s);
    }

    protected String getString(String name, String[] types, Object[] args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; args != null && i < args.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object a = args[i];
            sb.append(types != null && i < types.length ? types[i] + "=" : "");
            sb.append(a instanceof Document ? getString((Document) a) : String.valueOf(a));
        }
        return sb.append(')').toString();
    }

    @Override
    public String toString() {
        return getClass().getName() + Arrays.asList(actualInstance, flowName);
    }
}
