// Stand-in for the host platform: the output templates of APIs, events and user exits.
package com.pelmevel.ycp.core;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Templates are registered here or read from the classpath (/templates/api/NAME.xml,
 * /templates/event/TRANSACTION.EVENT.xml, /templates/ue/NAME.xml). Where none is configured the
 * template is an empty root element, which means the whole output.
 */
public class YCPTemplateManager {
    private static final YCPTemplateManager INSTANCE = new YCPTemplateManager();
    public static final String ENTITY_TEMPLATE = "YCPTemplateManager.EntityTemplate.";

    private final Map<String, YFCDocument> templates = new HashMap<String, YFCDocument>();

    public static YCPTemplateManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerAPITemplate(String apiName, YFCDocument template) {
        templates.put("api/" + apiName, template);
    }

    public synchronized void registerEventTemplate(String transactionId, String eventId, YFCDocument template) {
        templates.put("event/" + transactionId + "." + eventId, template);
    }

    public synchronized void registerUserExitTemplate(String userExit, YFCDocument template) {
        templates.put("ue/" + userExit, template);
    }

    /** The configured template (a copy), or null when none is configured. */
    private synchronized YFCDocument find(String key) {
        YFCDocument t = templates.get(key);
        if (t == null) {
            InputStream in = YCPTemplateManager.class.getResourceAsStream("/templates/" + key + ".xml");
            if (in != null) {
                t = YFCDocument.parse(in);
                templates.put(key, t);
            }
        }
        return t == null ? null : YFCDocument.getDocumentFor(t.toString());
    }

    private static YFCDocument wholeOutput(String rootName) {
        return YFCDocument.createDocument(rootName);
    }

    /** A template set on the context for this API (by setEntityTemplate or the caller), else the configured one. */
    public YFCDocument getTemplateDocument(YFSContext ctx, String apiName, YFCDocument inDoc) {
        Object o = ctx == null ? null : ctx.getTxnObject(ENTITY_TEMPLATE + apiName);
        if (o instanceof YFCDocument) {
            return (YFCDocument) o;
        }
        YFCDocument t = find("api/" + apiName);
        if (t == null) {
            String root = inDoc != null && inDoc.getDocumentElement() != null ? inDoc.getDocumentElement().getTagName()
                    : apiName;
            t = wholeOutput(root);
        }
        return t;
    }

    public YFCDocument getTemplateDocument(YFSContext ctx, String apiName, Document inDoc) {
        return getTemplateDocument(ctx, apiName, inDoc == null ? null : YFCDocument.getDocumentFor(inDoc));
    }

    /** The API's output template; where none is configured, the root of the output document (or the API name), whole. */
    public YFCDocument getAPITemplate(YFSContext ctx, String apiName, Object outDoc, Object params) {
        Object o = ctx == null ? null : ctx.getTxnObject(ENTITY_TEMPLATE + apiName);
        if (o instanceof YFCDocument) {
            return (YFCDocument) o;
        }
        YFCDocument t = find("api/" + apiName);
        if (t == null) {
            String root = apiName;
            if (outDoc instanceof Document && ((Document) outDoc).getDocumentElement() != null) {
                root = ((Document) outDoc).getDocumentElement().getTagName();
            } else if (outDoc instanceof YFCDocument && ((YFCDocument) outDoc).getDocumentElement() != null) {
                root = ((YFCDocument) outDoc).getDocumentElement().getTagName();
            }
            t = wholeOutput(root);
        }
        return t;
    }

    /** The event's template; where none is configured, an empty root named after the event (whole output). */
    public YFCDocument getEventTemplate(YFSContext ctx, String transactionId, String eventId, Object keyData) {
        YFCDocument t = find("event/" + transactionId + "." + eventId);
        return t != null ? t : wholeOutput(eventId == null ? "Event" : toElementName(eventId));
    }

    /** The user exit's input template; where none is configured, an empty root (whole output). */
    public YFCDocument getUserExitTemplate(YFSContext ctx, String userExit) {
        YFCDocument t = find("ue/" + userExit);
        return t != null ? t : wholeOutput("UserExit");
    }

    /** Makes the template of the API the one the entity API uses on this context. */
    public void setEntityTemplate(YFSContext ctx, String apiName, Object inDoc, String entityApiName) {
        YFCDocument t = find("api/" + apiName);
        if (t != null) {
            ctx.setTxnObject(ENTITY_TEMPLATE + entityApiName, t);
        } else {
            ctx.removeTxnObject(ENTITY_TEMPLATE + entityApiName);
        }
    }

    /** The template setEntityTemplate made current for the entity API; null for the whole output. */
    public YFCDocument getEntityTemplate(YFSContext ctx, String entityApiName) {
        Object o = ctx.getTxnObject(ENTITY_TEMPLATE + entityApiName);
        return o instanceof YFCDocument ? (YFCDocument) o : null;
    }

    private static String toElementName(String id) {
        StringBuilder sb = new StringBuilder();
        boolean up = true;
        for (char c : id.toCharArray()) {
            if (c == '_' || c == '.' || c == ' ') {
                up = true;
                continue;
            }
            sb.append(up ? Character.toUpperCase(c) : Character.toLowerCase(c));
            up = false;
        }
        return sb.length() == 0 ? "Event" : sb.toString();
    }
}
