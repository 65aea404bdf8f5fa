// Stand-in for the host platform: base of the API version converters (old input -> API -> old output).
package com.pelmevel.ycp.bcsupport;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dom.YFCDocument;

import org.w3c.dom.Document;

public abstract class YCPBCApiSupport {
    public abstract String getApiName();

    public abstract YFCDocument convertTemplate(YFSContext ctx, YFCDocument prevTemplate);

    public abstract YFCDocument convertInput(YFSContext ctx, YFCDocument prevInXML);

    public abstract YFCDocument callApi(YFSContext ctx, YFCDocument inXML, YFCDocument origInXML);

    public abstract YFCDocument convertOutput(YFSContext ctx, YFCDocument apiOutXML, YFCDocument prevTemplateXML,
            YFCDocument modTemplateXML);

    /** Converts the input, calls the API and converts its output back, as the platform does for an old version's call. */
    public Document execute(YFSContext ctx, Document input) {
        // The call runs as the API's own program (the audit columns hold 40 characters, too few for a class name).
        if (ctx.getProgId() != null && ctx.getProgId().length() > 40) {
            ctx.setProgId(getApiName());
        }
        YFCDocument orig = YFCDocument.getDocumentFor(input);
        YFCDocument in = convertInput(ctx, YFCDocument.getDocumentFor(orig.toString()));
        YFCDocument prevTemplate = YCPTemplateManager.getInstance().getAPITemplate(ctx, getApiName(), null, null);
        YFCDocument modTemplate = convertTemplate(ctx, prevTemplate);
        // The API runs with the converted template.
        ctx.setTxnObject(YCPTemplateManager.ENTITY_TEMPLATE + getApiName(), modTemplate);
        YFCDocument out = callApi(ctx, in, orig);
        if (out == null) {
            return null;
        }
        YFCDocument converted = convertOutput(ctx, out, prevTemplate, modTemplate);
        return converted == null ? null : converted.getDocument();
    }
}
