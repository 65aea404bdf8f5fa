// Stand-in for the host platform: base of the UI back-ends that read and write master data.
package com.pelmevel.ycp.ui.backend;

import com.pelmevel.interop.japi.YIFClientFactory;
import com.pelmevel.shared.dbclasses.YFS_RulesDBHome;
import com.pelmevel.shared.ycp.YCPLookup;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPEntityApi;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;

import org.w3c.dom.Document;

public abstract class YCPGenericMasterData {
    private YFSContext context;

    public void setContext(YFSContext context) {
        // The back-end's program id (the audit columns hold 40 characters): its class's simple name.
        if (context != null && context.getProgId() != null && context.getProgId().length() > 40) {
            context.setProgId(getClass().getSimpleName());
        }
        this.context = context;
    }

    public YFSContext getContext() {
        return context;
    }

    /** Runs an entity API (listX, getX, createX, modifyX, manageX, deleteX). */
    protected YFCDocument invokeAPI(String entityApiName, YFCDocument inDoc) {
        return YCPEntityApi.getInstance().invoke(getContext(), entityApiName, inDoc);
    }

    /** Calls an API (the module's or the platform's) in this process. */
    protected YFCDocument callExternalAPI(String apiName, YFCDocument inDoc) {
        try {
            Document out = YIFClientFactory.getInstance().getLocalApi().invoke(getContext(), apiName,
                    inDoc.getDocument());
            return out == null ? null : YFCDocument.getDocumentFor(out);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new YFCException(e);
        }
    }

    /** Calls the API the input's root names in ExternalAPIName (the attribute is taken off the input). */
    protected YFCDocument getExposedAPI(YFCDocument inDoc) {
        YFCElement root = inDoc.getDocumentElement();
        String api = root.getAttribute("ExternalAPIName");
        if (api == null || api.length() == 0) {
            throw new YFCException("YFC0001");
        }
        root.removeAttribute("ExternalAPIName");
        return callExternalAPI(api, inDoc);
    }

    /** The entity the input's root names, read with the input's keys; null when there is none. */
    protected YFCDocument getModelDocument(YFCDocument inDoc) {
        String entity = inDoc.getDocumentElement().getTagName();
        try {
            YFCDocument model = invokeAPI("get" + entity, inDoc);
            // The master data of the screen the input names: the stand-in keeps none, so it is empty.
            if (inDoc.getDocumentElement().getAttribute("ResourceIDForMasterData") != null
                    && model.getDocumentElement().getChildElement("MasterData") == null) {
                model.getDocumentElement().createChild("MasterData");
            }
            return model;
        } catch (YFCException e) {
            return null;
        }
    }

    /**
     * Deletes the rule (entity API delete+entity) unless a rule setting (YFS_RULES row of the
     * organization with the field name and value the rules input names) still uses it; then the error
     * code is thrown.
     */
    protected YFCDocument deleteRule(String entityName, String errorCode, String ruleValue, YFCDocument rulesInDoc,
            YFCDocument inDoc) {
        YFCElement r = rulesInDoc.getDocumentElement();
        String org = r.getAttribute("OrganizationCode");
        java.util.List used = YCPLookup.list(getContext(), YFS_RulesDBHome.getInstance(), "ORGANIZATION_CODE",
                org == null || org.length() == 0 ? null : org, "RULE_SET_FIELD_NAME", r.getAttribute("RuleSetFieldName"),
                "RULE_SET_VALUE", r.getAttribute("RuleSetValue"));
        if (!used.isEmpty()) {
            YFCException ex = new YFCException(errorCode);
            ex.setAttribute(entityName, ruleValue);
            throw ex;
        }
        return invokeAPI("delete" + entityName, inDoc);
    }

    /** The stand-in keeps no master data in the UI model, so the document is returned as it is. */
    protected YFCDocument refreshMasterData(YFCDocument inDoc) {
        return inDoc;
    }
}
