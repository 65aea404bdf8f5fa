// Stand-in for the host platform: the API client that calls APIs in this process: the module's APIs by reflection
// on com.pelmevel.inv.api.INVApiImpl (method = API name, between the API input and output extension points), and a
// few platform APIs (multiApi, getCommonCodeList, manageCommonCode, deleteItem).
package com.pelmevel.interop.japi;

import com.pelmevel.shared.dbclasses.YFS_ItemDBHome;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycm.struct.YCMItemStruct;
import com.pelmevel.shared.ycp.YCPLookup;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.ycp.core.YCPExtensionPointRegistry;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

public class YIFLocalApi implements YIFApi {
    public static final String API_CLASS = "com.pelmevel.inv.api.INVApiImpl";
    /** Extension points the platform calls around a module API with {apiName, apiInput[, apiOutput]}. */
    public static final String API_INPUT_EP = "YCP_HANDLE_API_INPUT_EP";
    public static final String API_OUTPUT_EP = "YCP_HANDLE_API_OUTPUT_EP";
    /** Extension point the platform's deleteItem calls with the item (YCMItemStruct) before it deletes it. */
    public static final String BEFORE_DELETE_ITEM_EP = "com.pelmevel.ycm.ep.beforeDeleteItem";

    private Object apiImpl;

    private synchronized Object apiImpl() throws ReflectiveOperationException {
        if (apiImpl == null) {
            apiImpl = Class.forName(API_CLASS).getDeclaredConstructor().newInstance();
        }
        return apiImpl;
    }

    /** A context for the env element's userId and progId. */
    public YFSEnvironment createEnvironment(Document envDoc) {
        YFCElement e = YFCDocument.getDocumentFor(envDoc).getDocumentElement();
        return new YCPContext(e.getAttribute("userId"), e.getAttribute("progId"));
    }

    /**
     * Treats the service name as an API name and sends it through invoke, so it reaches only the
     * module's methods and the few built-in APIs; the platform's executeFlow instead runs the
     * configured service flow of that name.
     */
    public Document executeFlow(YFSEnvironment env, String serviceName, Document input) {
        return invoke(env, serviceName, input);
    }

    public Document invoke(YFSEnvironment env, String apiName, Document input) {
        Method m = null;
        Object impl = null;
        try {
            impl = apiImpl();
            for (Method c : impl.getClass().getMethods()) {
                if (c.getName().equals(apiName) && c.getParameterCount() == 2
                        && c.getParameterTypes()[1] == Document.class) {
                    m = c;
                    break;
                }
            }
        } catch (ReflectiveOperationException e) {
            m = null;
        }
        if (m != null) {
            try {
                HashMap<String, Object> epContext = new HashMap<String, Object>();
                epContext.put("apiName", apiName);
                epContext.put("apiInput", input);
                YCPExtensionPointRegistry.getInstance().invokeExtensions((YFSContext) env, API_INPUT_EP, epContext);
                Document out = (Document) m.invoke(impl, env, input);
                epContext.put("apiOutput", out);
                YCPExtensionPointRegistry.getInstance().invokeExtensions((YFSContext) env, API_OUTPUT_EP, epContext);
                return out;
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
                throw new YFCException(t);
            } catch (IllegalAccessException e) {
                throw new YFCException(e);
            }
        }
        YFSContext ctx = (YFSContext) env;
        if ("multiApi".equals(apiName)) {
            return multiApi(ctx, input);
        }
        if ("getCommonCodeList".equals(apiName)) {
            return getCommonCodeList(ctx, input);
        }
        if ("manageCommonCode".equals(apiName)) {
            return manageCommonCode(ctx, input);
        }
        if ("deleteItem".equals(apiName)) {
            return deleteItem(ctx, input);
        }
        YFCException ex = new YFCException("YFC0001");
        ex.setAttribute("ApiName", apiName);
        throw ex;
    }

    /** Runs each API element's Input with the API its Name attribute names; the outputs go under MultiApi/API/Output. */
    Document multiApi(YFSContext ctx, Document input) {
        YFCDocument in = YFCDocument.getDocumentFor(input);
        YFCDocument out = YFCDocument.createDocument("MultiApi");
        for (YFCElement api : in.getDocumentElement().getChildren("API")) {
            YFCElement inputElem = api.getChildElement("Input");
            YFCElement first = inputElem == null ? null : inputElem.getFirstChildElement();
            Document apiIn = first == null ? YFCDocument.createDocument("Input").getDocument()
                    : YFCDocument.getDocumentFor(first.toString()).getDocument();
            Document apiOut = invoke(ctx, api.getAttribute("Name"), apiIn);
            YFCElement o = out.getDocumentElement().createChild("API");
            o.setAttribute("Name", api.getAttribute("Name"));
            YFCElement outElem = o.createChild("Output");
            if (apiOut != null && apiOut.getDocumentElement() != null) {
                outElem.importNode(YFCDocument.getDocumentFor(apiOut).getDocumentElement());
            }
        }
        return out.getDocument();
    }

    /** Deletes the item (ItemID, OrganizationCode, UnitOfMeasure) once the before-delete extensions let it. */
    Document deleteItem(YFSContext ctx, Document input) {
        YFCElement in = YFCDocument.getDocumentFor(input).getDocumentElement();
        YFS_Item item = YCMFactory.getInstance().getItemFactory().getItemDetails(ctx, in.getAttribute("OrganizationCode"),
                in.getAttribute("ItemID"), null, in.getAttribute("UnitOfMeasure"));
        if (item == null) {
            YFCException ex = new YFCException("YFS10001");
            ex.setAttribute("ItemID", in.getAttribute("ItemID"));
            throw ex;
        }
        YCPExtensionPointRegistry.getInstance().invokeExtensions(ctx, BEFORE_DELETE_ITEM_EP, new YCMItemStruct(item, true));
        YFS_ItemDBHome.getInstance().delete(ctx, item);
        return input;
    }

    static YFCEntityDBHome commonCodeHome() {
        return YCPLookup.home("YFS_COMMON_CODE", "COMMON_CODE_KEY", YFCEntity.class);
    }

    /** The common codes of the code type (and organization when given, or the Organization child's inventory organization). */
    Document getCommonCodeList(YFSContext ctx, Document input) {
        YFCElement in = YFCDocument.getDocumentFor(input).getDocumentElement();
        String org = in.getAttribute("OrganizationCode");
        if ((org == null || org.length() == 0) && in.getChildElement("Organization") != null) {
            org = in.getChildElement("Organization").getAttribute("InventoryOrganizationCode");
        }
        YFCDocument out = YFCDocument.createDocument("CommonCodeList");
        for (Object o : YCPLookup.list(ctx, commonCodeHome(), "CODE_TYPE", in.getAttribute("CodeType"),
                "ORGANIZATION_CODE", org == null || org.length() == 0 ? null : org)) {
            YFCElement cc = out.getDocumentElement().createChild("CommonCode");
            Map<String, Object> vals = ((YFCEntity<?>) o).getValues();
            for (Map.Entry<String, Object> v : vals.entrySet()) {
                if (v.getValue() != null) {
                    cc.setAttribute(YFCEntity.toXMLName(v.getKey()), String.valueOf(v.getValue()).trim());
                }
            }
        }
        return out.getDocument();
    }

    /** Creates, changes (Action Manage) or deletes (Action Delete) the common code of the input. */
    Document manageCommonCode(YFSContext ctx, Document input) {
        YFCElement in = YFCDocument.getDocumentFor(input).getDocumentElement();
        YFCEntityDBHome home = commonCodeHome();
        home.getColumns(ctx);
        YFCEntity existing = (YFCEntity) YCPLookup.first(ctx, home, "CODE_TYPE", in.getAttribute("CodeType"),
                "CODE_VALUE", in.getAttribute("CodeValue"), "ORGANIZATION_CODE", in.getAttribute("OrganizationCode"));
        if ("Delete".equals(in.getAttribute("Action"))) {
            if (existing != null) {
                home.delete(ctx, existing);
            }
            return input;
        }
        YFCEntity e = existing != null ? existing : home.newEntity();
        for (Map.Entry<String, String> a : in.getAttributes().entrySet()) {
            String col = YFCEntity.toColumnName(a.getKey());
            if (home.hasColumn(ctx, col) && !YFCEntityDBHome.AUDIT_COLUMNS.contains(col)) {
                e.setValue(col, a.getValue());
            }
        }
        if (existing != null) {
            home.update(ctx, e);
        } else {
            home.insert(ctx, e);
        }
        return input;
    }
}
