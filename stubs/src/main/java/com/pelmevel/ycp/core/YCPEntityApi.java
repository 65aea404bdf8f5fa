// Stand-in for the host platform: dispatches entity API names (listX, getX, createX, modifyX, manageX, deleteX) to the entity APIs.
package com.pelmevel.ycp.core;

import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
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
            YFCEntityApiImpl impl = entities.get(entityName);
            return impl != null ? impl : platformEntityApi(entityName);
        }
    }

    /** The platform's own entities (Organization, ShipNode), served from their tables by the generic entity API. */
    private YFCEntityApiImpl platformEntityApi(String entityName) {
        YFCEntityDBHome home = "Organization".equals(entityName) ? YFS_OrganizationDBHome.getInstance()
            : "ShipNode".equals(entityName) ? YFS_Ship_NodeDBHome.getInstance() : null;
        if ("IBASequenceHeader".equals(entityName) || "IBASequenceDetail".equals(entityName)) {
            // The item based allocation sequences: headers (SequenceNo of an organization) and their details.
            String table = "IBASequenceHeader".equals(entityName) ? "YFS_IBA_SEQUENCE_HEADER" : "YFS_IBA_SEQUENCE_DETAIL";
            home = new YFCEntityDBHome(table, new String[] { table.substring(4) + "_KEY" }, null) {
                {
                    setXMLName("IBA_SEQUENCE_HEADER_KEY", "IBASequenceHeaderKey");
                    setXMLName("IBA_SEQUENCE_DETAIL_KEY", "IBASequenceDetailKey");
                }

                /** A header goes with its details. */
                @Override
                public void delete(YFCDBContext ctx, YFCEntity obj) {
                    if ("YFS_IBA_SEQUENCE_HEADER".equals(getTableName())) {
                        PLTQueryBuilder q = new PLTQueryBuilder();
                        q.appendString("IBA_SEQUENCE_HEADER_KEY", "=", String.valueOf(obj.getValue("IBA_SEQUENCE_HEADER_KEY")));
                        getEntityApi("IBASequenceDetail").getDBHome().deleteWithWhere(ctx, q);
                    }
                    super.delete(ctx, obj);
                }
            };
            home.setEntityClass(YFCEntity.class);
        }
        if (home == null) {
            return null;
        }
        try {
            YFCEntityApiImpl impl = new YFCEntityApiImpl(home, home.getEntityClass());
            impl.setEntityName(entityName);
            entities.put(entityName, impl);
            return impl;
        } catch (NoSuchMethodException e) {
            throw new YFCException(e);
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
