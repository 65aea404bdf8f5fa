// Stand-in for the host platform: dispatches entity API names (listX, getX, createX, modifyX, manageX, deleteX) to the entity APIs.
package com.pelmevel.ycp.core;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.entityapi.YFCEntityApiImpl;
import com.pelmevel.yfc.util.YFCException;

import java.util.HashMap;
import java.util.Map;

public class YCPEntityApi {
    private static final YCPEntityApi INSTANCE = new YCPEntityApi();
    private static final String[] OPERATIONS = { "list", "get", "create", "modify", "change", "manage", "delete" };

    private final Map<String, YFCEntityApiImpl> entities = new HashMap<String, YFCEntityApiImpl>();

    public static YCPEntityApi getInstance() {
        return INSTANCE;
    }

    /** Registers entity APIs by entity name (e.g. "AtpRules" serves listAtpRules, getAtpRules ...). */
    public static void addEntityApis(Map entityMap) {
        synchronized (INSTANCE.entities) {
            for (Object o : entityMap.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                YFCEntityApiImpl impl = (YFCEntityApiImpl) e.getValue();
                impl.setEntityName((String) e.getKey());
                INSTANCE.entities.put((String) e.getKey(), impl);
            }
        }
    }

    public YFCEntityApiImpl getEntityApi(String entityName) {
        synchronized (entities) {
            return entities.get(entityName);
        }
    }

    public YFCDocument invoke(YFSContext ctx, String apiName, YFCDocument inDoc) {
        return invoke(ctx, apiName, inDoc, (YFCElement) null);
    }

    public YFCDocument invoke(YFSContext ctx, String apiName, YFCDocument inDoc, YFCDocument templateDoc) {
        return invoke(ctx, apiName, inDoc, templateDoc == null ? null : templateDoc.getDocumentElement());
    }

    /** Runs the entity API; the template is the one given, else the one set for the API on the context (else whole output). */
    public YFCDocument invoke(YFSContext ctx, String apiName, YFCDocument inDoc, YFCElement template) {
        String op = null;
        for (String o : OPERATIONS) {
            if (apiName.startsWith(o) && apiName.length() > o.length()) {
                op = o;
                break;
            }
        }
        YFCEntityApiImpl impl = op == null ? null : getEntityApi(apiName.substring(op.length()));
        if (impl == null) {
            YFCException ex = new YFCException("YFC0001");
            ex.setAttribute("ApiName", apiName);
            throw ex;
        }
        if (template == null) {
            YFCDocument t = YCPTemplateManager.getInstance().getEntityTemplate(ctx, apiName);
            template = t == null ? null : t.getDocumentElement();
        }
        YFCElement in = inDoc == null ? null : inDoc.getDocumentElement();
        switch (op) {
            case "list":
                return impl.list(ctx, in, template);
            case "get":
                return impl.get(ctx, in, template);
            case "create":
                return impl.create(ctx, in, template);
            case "modify":
            case "change":
                return impl.modify(ctx, in, template);
            case "manage":
                return impl.manage(ctx, in, template);
            default:
                return impl.delete(ctx, in, template);
        }
    }
}
