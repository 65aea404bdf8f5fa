// Stand-in for the host platform: the generic entity API (list, get, create, change, delete rows from XML attributes).
package com.pelmevel.yfc.entityapi;

import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;

import java.util.List;
import java.util.Map;

public class YFCEntityApiImpl {
    private final YFCEntityDBHome home;
    private final Class implClass;
    private String entityName;

    /** Registers the implementation class on the home: rows read through the home are instances of it. */
    public YFCEntityApiImpl(YFCEntityDBHome home, Class implClass) throws NoSuchMethodException {
        implClass.getConstructor();
        this.home = home;
        this.implClass = implClass;
        home.setEntityClass(implClass);
    }

    public YFCEntityDBHome getDBHome() {
        return home;
    }

    public Class getImplClass() {
        return implClass;
    }

    /** The XML element name of one row (e.g. "AtpRules"); defaults to the table name in XML form. */
    public String getEntityName() {
        if (entityName == null) {
            String t = home.getTableName();
            if (t.startsWith("YFS_") || t.startsWith("INV_")) {
                t = t.substring(4);
            }
            return YFCEntity.toXMLName(t);
        }
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private PLTQueryBuilder where(YFCDBContext ctx, YFCElement in, String extraWhere) {
        home.getColumns(ctx);
        PLTQueryBuilder q = home.getWhereClausePS(in);
        relatedConditions(ctx, in, q);
        if (extraWhere != null && extraWhere.trim().length() > 0) {
            String w = extraWhere.trim();
            String upper = w.toUpperCase();
            if (upper.startsWith("WHERE ")) {
                w = w.substring(6).trim();
                upper = w.toUpperCase();
            }
            if (!q.hasQueryAdded() && upper.startsWith("AND ")) {
                w = w.substring(4);
            } else if (q.hasQueryAdded() && !upper.startsWith("AND ") && !upper.startsWith("OR ")) {
                q.appendAND();
            }
            q.append(" " + w);
        }
        return q;
    }

    /**
     * A child element of the input named after a related entity whose key this table holds (such as InventoryItem
     * for INVENTORY_ITEM_KEY) selects the rows whose key is one of the related rows its attributes select.
     */
    private void relatedConditions(YFCDBContext ctx, YFCElement in, PLTQueryBuilder q) {
        if (in == null) {
            return;
        }
        for (YFCElement child : in.getChildren()) {
            YFCEntityDBHome related = homeOfElement(child.getTagName());
            if (related == null || related == home || related.getPrimaryKeyColumns().length != 1) {
                continue;
            }
            String key = related.getPrimaryKeyColumns()[0];
            related.getColumns(ctx);
            PLTQueryBuilder rq = related.getWhereClausePS(child);
            if (!home.hasColumn(ctx, key) || !rq.hasQueryAdded()) {
                continue;
            }
            q.appendAND().append(" " + home.getTableName() + "." + key + " IN (SELECT " + key + " FROM " + related.getTableName() + " WHERE ");
            q.appendQueryBuilder(rq).append(")");
        }
    }

    /** The home of the entity an element names (InventoryItem: YFS_Inventory_ItemDBHome), or null. */
    private static YFCEntityDBHome homeOfElement(String tag) {
        String name = YFCEntity.toColumnName(tag);
        for (String prefix : new String[] { "YFS_", "INV_" }) {
            StringBuilder cls = new StringBuilder("com.pelmevel.shared.dbclasses.").append(prefix);
            for (String part : name.split("_")) {
                cls.append(part.charAt(0)).append(part.substring(1).toLowerCase()).append('_');
            }
            cls.setLength(cls.length() - 1);
            try {
                return (YFCEntityDBHome) Class.forName(cls.append("DBHome").toString()).getMethod("getInstance").invoke(null);
            } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
                // no home of that name
            }
        }
        // else the home of the entity API of that name (such as the platform's IBASequenceHeader)
        YFCEntityApiImpl impl = com.pelmevel.ycp.core.YCPEntityApi.getInstance().getEntityApi(tag);
        return impl == null ? null : impl.getDBHome();
    }

    private int maxRecords(YFCElement in) {
        int max = in == null ? 0 : in.getIntAttribute("MaximumRecords", 0);
        return max > 0 ? max : Integer.MAX_VALUE;
    }

    /** Rows matching the input's attributes (and the extra where clause), one element each under the output's root. */
    public void list(YFCDBContext ctx, YFCElement in, YFCElement template, YFCDocument outDoc, String extraWhere) {
        List rows = home.listWithWhere(ctx, where(ctx, in, extraWhere), maxRecords(in));
        YFCElement root = outDoc.getDocumentElement();
        if (root == null) {
            root = outDoc.appendChild(outDoc.createElement(template != null ? template.getTagName() : getEntityName() + "List"));
        }
        YFCElement rowTemplate = null;
        if (template != null) {
            rowTemplate = template.getChildElement(getEntityName());
            if (rowTemplate == null) {
                rowTemplate = template.getFirstChildElement();
            }
        }
        String rowName = rowTemplate != null ? rowTemplate.getTagName() : getEntityName();
        for (Object o : rows) {
            YFCEntity e = (YFCEntity) o;
            root.appendChild(e.getXML(outDoc, rowTemplate, rowName));
        }
    }

    public YFCDocument list(YFCDBContext ctx, YFCElement in, YFCElement template) {
        YFCDocument out = YFCDocument.createDocument(template != null ? template.getTagName() : getEntityName() + "List");
        list(ctx, in, template, out, null);
        return out;
    }

    /** The row the input's keys (or attributes) select; an unknown row is an error. */
    public YFCDocument get(YFCDBContext ctx, YFCElement in, YFCElement template) {
        home.getColumns(ctx);
        YFCEntity e = (YFCEntity) home.selectWithKey(ctx, in);
        if (e == null) {
            throw notFound(in);
        }
        YFCDocument out = YFCDocument.createDocument();
        out.appendChild(e.getXML(out, template, rowName(template)));
        return out;
    }

    private YFCException notFound(YFCElement in) {
        YFCException ex = new YFCException("YFC0002");
        ex.setAttribute("Entity", getEntityName());
        if (in != null) {
            ex.setAttributes(in.getAttributes());
        }
        return ex;
    }

    /** Reads the input into the entity through its readXML (where an entity adds its checks and defaults). */
    private void copyAttributes(YFCDBContext ctx, YFCElement in, YFCEntity e) {
        home.getColumns(ctx);
        e.readXML(in);
    }

    /** The element name of one row: the template's, unless it is an empty one (the whole output), which names the entity. */
    private String rowName(YFCElement template) {
        boolean empty = template == null || (template.getAttributes().isEmpty() && template.getFirstChildElement() == null);
        return empty ? getEntityName() : template.getTagName();
    }

    /** Inserts a row with the input's attributes (a new key when the input names none). */
    public YFCDocument create(YFCDBContext ctx, YFCElement in, YFCElement template) {
        YFCEntity e = home.newEntity();
        e.setDBContext(ctx);
        copyAttributes(ctx, in, e);
        e.insert();
        writeChildren(ctx, in, e);
        YFCDocument out = YFCDocument.createDocument();
        out.appendChild(e.getXML(out, template, rowName(template)));
        return out;
    }

    /** Changes the row the input's keys select to the input's attributes. */
    public YFCDocument modify(YFCDBContext ctx, YFCElement in, YFCElement template) {
        home.getColumns(ctx);
        YFCEntity e = (YFCEntity) home.selectWithKey(ctx, in);
        if (e == null) {
            throw notFound(in);
        }
        e.setDBContext(ctx);
        copyAttributes(ctx, in, e);
        e.update();
        writeChildren(ctx, in, e);
        YFCDocument out = YFCDocument.createDocument();
        out.appendChild(e.getXML(out, template, rowName(template)));
        return out;
    }

    /**
     * Writes the rows of the input's child lists (a list element holding elements named after an entity API, such as
     * CostFactorGroupDetailList/CostFactorGroupDetail), each with the parent's key columns its table has.
     */
    private void writeChildren(YFCDBContext ctx, YFCElement in, YFCEntity parent) {
        for (YFCElement list : in.getChildren()) {
            for (YFCElement child : list.getChildren()) {
                YFCEntityApiImpl impl = com.pelmevel.ycp.core.YCPEntityApi.getInstance().getEntityApi(child.getTagName());
                if (impl == null) {
                    continue;
                }
                YFCEntityDBHome childHome = impl.getDBHome();
                childHome.getColumns(ctx);
                for (String k : home.getPrimaryKeyColumns()) {
                    String x = childHome.getXMLName(k);
                    if (childHome.hasColumn(ctx, k) && child.getAttribute(x) == null && parent.getValue(k) != null) {
                        child.setAttribute(x, String.valueOf(parent.getValue(k)));
                    }
                }
                impl.manage(ctx, child, null);
            }
        }
    }

    /** Deletes the selected row when the input's Operation is Delete; else changes it when there is one, else inserts it. */
    public YFCDocument manage(YFCDBContext ctx, YFCElement in, YFCElement template) {
        if (in != null && "Delete".equals(in.getAttribute("Operation"))) {
            return delete(ctx, in, template);
        }
        home.getColumns(ctx);
        Object existing = home.selectWithKey(ctx, in);
        return existing == null ? create(ctx, in, template) : modify(ctx, in, template);
    }

    /** Deletes the row the input's keys select, with its child rows (the entity's deleteRecursive). */
    public YFCDocument delete(YFCDBContext ctx, YFCElement in, YFCElement template) {
        home.getColumns(ctx);
        YFCEntity e = (YFCEntity) home.selectWithKey(ctx, in);
        if (e == null) {
            throw notFound(in);
        }
        e.setDBContext(ctx);
        e.deleteRecursive();
        YFCDocument out = YFCDocument.createDocument(getEntityName());
        out.getDocumentElement().setAttributes(in.getAttributes());
        return out;
    }
}
