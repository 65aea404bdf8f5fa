// Stand-in for the host platform: generic database entity holding its column values.
package com.pelmevel.yfc.dblayer;

import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;

import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.sterlingcommerce.woodstock.util.frame.colony.ColonyPool;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class YFCEntity<T> extends com.pelmevel.yfc.core.YFCObject implements Cloneable, java.io.Serializable {
    protected Map<String, Object> values = new LinkedHashMap<String, Object>();
    private Map<String, Map<String, Object>> checkpoints = new HashMap<String, Map<String, Object>>();
    private transient YFCEntityDBHome home;
    private transient YFCDBContext ctx;
    private boolean fromDB;
    /** Values as last read from or written to the database. */
    private Map<String, Object> dbValues = new HashMap<String, Object>();
    /** Other objects kept with the entity (not columns). */
    private Map<String, Object> attributes = new HashMap<String, Object>();
    protected transient PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);
    private transient ColonyPool resolvedPool;

    public YFCEntity() {
    }

    public YFCEntityDBHome getDBHomeInstance() {
        if (home == null) home = YFCEntityDBHome.findHomeFor(getClass());
        return home;
    }

    public void setDBHomeInstance(YFCEntityDBHome h) {
        home = h;
    }

    public YFCDBContext getDBContext() {
        return ctx;
    }

    public void setDBContext(YFCDBContext ctx) {
        this.ctx = ctx;
    }

    public void insert() {
        getDBHomeInstance().generateKey(ctx, this);
        insertNoKeyGen();
    }

    public void update() {
        getDBHomeInstance().update(ctx, this);
    }

    public void delete() {
        getDBHomeInstance().delete(ctx, this);
    }

    public boolean isFromDB() {
        return fromDB;
    }

    void setFromDB(boolean b) {
        fromDB = b;
        if (b) dbValues = new HashMap<String, Object>(values);
    }

    public boolean isNewRecord() {
        return !fromDB;
    }

    public boolean hasChanged() {
        return !getChangedAttributes().isEmpty();
    }

    /** Value of the attribute as last read from or written to the database (a time kept as text as the YTime its getter gives). */
    public Object getOldValue(String attrName) {
        String c = col(attrName);
        Object v = dbValues.get(c);
        boolean time = YFCEntityDBHome.accessorTypes(getClass()).get(c.replace("_", "")) == com.pelmevel.yfc.date.YTime.class;
        return time && v instanceof String ? fromXML((String) v, com.pelmevel.yfc.date.YTime.class) : v;
    }

    /** Attributes (XML names) changed since the entity was read or written. */
    public Set<String> getChangedAttributes() {
        return changedSince(fromDB ? dbValues : new HashMap<String, Object>());
    }

    /** Attributes loaded from the database, as bits in the order of the table's columns. */
    public BitSet getLoadedFlags() {
        BitSet b = new BitSet();
        YFCEntityDBHome h = getDBHomeInstance();
        if (h == null) return b;
        int i = 0;
        for (Object a : h.getAttributes()) {
            if (dbValues.containsKey(((YFCEntityDBHome.Attribute) a).getColumnName())) b.set(i);
            i++;
        }
        return b;
    }

    /** Forgets what was loaded with the entity (related objects, checkpoints) but keeps the values. */
    public void reset() {
        checkpoints.clear();
        attributes.clear();
    }

    public String getTableName() {
        YFCEntityDBHome h = getDBHomeInstance();
        return h == null ? null : h.getTableName();
    }

    /** The primary key value (key values joined with '|' for a composite key). */
    public String getPrimaryKey() {
        YFCEntityDBHome h = getDBHomeInstance();
        if (h == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String k : h.getPrimaryKeyColumns()) {
            if (sb.length() > 0) sb.append('|');
            sb.append(getValue(k));
        }
        return sb.toString();
    }

    public ColonyPool getResolvedPool() {
        return resolvedPool != null ? resolvedPool : ColonyPool.DEFAULT;
    }

    public void setResolvedPool(ColonyPool pool) {
        resolvedPool = pool;
    }

    /** A copy of the entity with the same values and state. */
    public T getNewCopy() {
        return (T) clone();
    }

    public void createCheckPoint(String name) {
        setCheckpoint(name);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        if (l != null) propertySupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertySupport.removePropertyChangeListener(l);
    }

    /** XML name of the entity: the class name without YFS_/INV_ and '_' (YFS_Inventory_Item -> InventoryItem). */
    public String getXMLName() {
        YFCEntityDBHome h = getDBHomeInstance();
        if (h != null) return h.getXMLName();
        return YFCEntityDBHome.xmlNameOfClass(getClass());
    }

    public YFCElement getXML(YFCDocument doc, YFCElement template) {
        return getXML(doc, template, template != null ? template.getTagName() : getXMLName());
    }

    /**
     * The entity as an element: the attributes the template names (all columns when there is no
     * template or it names none), with their XML names.
     */
    public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
        YFCElement e = doc.createElement(elementName != null ? elementName : getXMLName());
        getMyXML(e, template);
        return e;
    }

    /** As above; bRecursive asks for the template's related children too, and a stand-in entity holds no relations. */
    public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName, boolean bRecursive) {
        return getXML(doc, template, elementName);
    }

    /** Writes the entity's own attributes (those the template names, or all) on the element. */
    protected void getMyXML(YFCElement e, YFCElement template) {
        Map<String, String> wanted = template == null ? null : template.getAttributes();
        boolean all = wanted == null || wanted.isEmpty();
        if (all) {
            for (Map.Entry<String, Object> v : values.entrySet()) setXMLAttribute(e, xml(v.getKey()), v.getValue());
        } else {
            YFCEntityDBHome h = getDBHomeInstance();
            for (String a : wanted.keySet()) {
                String col = h != null ? h.getColumnName(a) : toColumnName(a);
                if (values.containsKey(col)) setXMLAttribute(e, a, values.get(col));
            }
        }
    }

    private String dbAction;

    /** The action the input asked for ("Action" or "Operation" attribute: Create, Modify, Delete, Manage). */
    public String getDBAction() {
        return dbAction;
    }

    public void setDBAction(String action) {
        dbAction = action;
    }

    /**
     * Reads the element's attributes into the columns they name (typed as the entity's getters);
     * returns a copy of the entity as it was before.
     */
    public T readXML(YFCElement element) {
        T before = (T) clone();
        if (element == null) return before;
        YFCEntityDBHome h = getDBHomeInstance();
        Map<String, Class<?>> types = YFCEntityDBHome.accessorTypes(getClass());
        YFCDBContext c = getDBContext() != null ? getDBContext() : YFCDBContext.current();
        if (h != null && c != null) h.getColumns(c);
        for (Map.Entry<String, String> a : element.getAttributes().entrySet()) {
            String name = a.getKey();
            if ("Action".equals(name) || "Operation".equals(name)) {
                dbAction = a.getValue();
                continue;
            }
            String col = h != null ? h.getColumnName(name) : toColumnName(name);
            Class<?> t = types.get(col.replace("_", ""));
            boolean isColumn = t != null || (h != null && h.knowsColumn(col));
            if (!isColumn || YFCEntityDBHome.AUDIT_COLUMNS.contains(col)) continue;
            java.lang.reflect.Method setter = h != null && h.knowsColumn(col) ? setterOf(getClass(), col) : null;
            if (setter == null) {
                setValue(col, fromXML(a.getValue(), t));
                continue;
            }
            // Through the entity's setter, as the platform's readXML does (an entity may check the value there).
            try {
                setter.invoke(this, fromXML(a.getValue(), setter.getParameterTypes()[0]));
            } catch (java.lang.reflect.InvocationTargetException ex) {
                if (ex.getCause() instanceof RuntimeException) throw (RuntimeException) ex.getCause();
                throw new RuntimeException(ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
        }
        return before;
    }

    /** The entity's one-argument setter of the column (setItem_Id for ITEM_ID) taking a type fromXML gives, or null. */
    static java.lang.reflect.Method setterOf(Class<?> c, String col) {
        String want = "SET" + col.replace("_", "").toUpperCase();
        java.util.List<Class<?>> types = java.util.Arrays.asList(String.class, double.class, Double.class, int.class,
                Integer.class, long.class, Long.class, YTimestamp.class, YDate.class, com.pelmevel.yfc.date.YTime.class);
        for (java.lang.reflect.Method m : c.getMethods()) {
            if (m.getParameterCount() == 1 && m.getName().replace("_", "").toUpperCase().equals(want)
                    && types.contains(m.getParameterTypes()[0]) && m.getDeclaringClass() != YFCEntity.class) {
                return m;
            }
        }
        return null;
    }

    static Object fromXML(String v, Class<?> t) {
        if (t == null || t == String.class || v == null) return v;
        String s = v.trim();
        if (t == double.class || t == Double.class) return s.length() == 0 ? Double.valueOf(0) : Double.valueOf(s);
        if (t == int.class || t == Integer.class) return s.length() == 0 ? Integer.valueOf(0) : Integer.valueOf((int) Double.parseDouble(s));
        if (t == long.class || t == Long.class) return s.length() == 0 ? Long.valueOf(0) : Long.valueOf((long) Double.parseDouble(s));
        if (t == YTimestamp.class) return s.length() == 0 ? null : YTimestamp.newTimestamp(s);
        if (YDate.class.isAssignableFrom(t)) return s.length() == 0 ? null : YDate.newDate(s);
        if (t == com.pelmevel.yfc.date.YTime.class) return s.length() == 0 ? null : com.pelmevel.yfc.date.YTime.getYTime(s);
        return v;
    }

    /** Copies the column values of another entity (audit columns excepted). */
    public void copyFrom(YFCEntity<?> other) {
        if (other == null) return;
        for (Map.Entry<String, Object> v : other.values.entrySet()) {
            if (!YFCEntityDBHome.AUDIT_COLUMNS.contains(v.getKey())) setValue(v.getKey(), v.getValue());
        }
    }

    /** Sets the columns named by the element's attributes. */
    public void setAttributes(YFCElement element) {
        readXML(element);
    }

    /** Writes the entity's attributes on the element. */
    public void setAttributes(YFCDBContext ctx, YFCElement element) {
        getMyXML(element, null);
    }

    public void setNewRecord(boolean isNew) {
        if (isNew) {
            fromDB = false;
            dbValues = new HashMap<String, Object>();
        } else {
            setFromDB(true);
        }
    }

    /** True when the attribute differs from the checkpoint ("" means the values read from the database). */
    public boolean hasAttributeChanged(String checkpoint, String attrName) {
        String c = col(attrName);
        Map<String, Object> m = checkpoint == null || checkpoint.length() == 0 ? dbValues : checkpoints.get(checkpoint);
        Object old = m == null ? null : m.get(c);
        Object now = values.get(c);
        return old == null ? now != null : !old.equals(now);
    }

    // Lifecycle: the home calls these before it writes the row; subclasses add checks.
    protected void beforeInsert() {
    }

    protected void beforeUpdate() {
    }

    protected void beforeDelete() {
    }

    public void insertNoKeyGen() {
        getDBHomeInstance().insertNoKeyGen(ctx, this);
    }

    /**
     * Before a write, an empty key column of a loaded related row (isXLoaded() and getX(), such as
     * AssignedToResourcePool for ASSIGNED_TO_RESOURCE_POOL_KEY) takes that row's key.
     */
    private void fillRelationKeys() {
        YFCEntityDBHome h = getDBHomeInstance();
        if (h == null) {
            return;
        }
        for (java.lang.reflect.Method m : getClass().getMethods()) {
            String n = m.getName();
            if (m.getParameterCount() != 0 || !n.startsWith("is") || !n.endsWith("Loaded") || n.endsWith("ListLoaded")) {
                continue;
            }
            String rel = n.substring(2, n.length() - 6);
            String col = toColumnName(rel) + "_KEY";
            if (!h.hasColumn(ctx, col) || (getValue(col) != null && String.valueOf(getValue(col)).trim().length() > 0)) {
                continue;
            }
            try {
                if (!Boolean.TRUE.equals(m.invoke(this))) {
                    continue;
                }
                Object o = getClass().getMethod("get" + rel).invoke(this);
                if (o instanceof YFCEntity && ((YFCEntity<?>) o).getDBHomeInstance() != null) {
                    String[] pk = ((YFCEntity<?>) o).getDBHomeInstance().getPrimaryKeyColumns();
                    if (pk.length == 1 && ((YFCEntity<?>) o).getValue(pk[0]) != null) {
                        setValue(col, ((YFCEntity<?>) o).getValue(pk[0]));
                    }
                }
            } catch (ReflectiveOperationException ex) {
                continue;
            }
        }
    }

    /** An empty column of this row that is a key column of the parent (RESOURCE_POOL_KEY of a range) takes the parent's key. */
    private void fillParentKeys(YFCEntity<?> parent) {
        YFCEntityDBHome h = getDBHomeInstance();
        YFCEntityDBHome ph = parent.getDBHomeInstance();
        if (h == null || ph == null) {
            return;
        }
        for (String k : ph.getPrimaryKeyColumns()) {
            Object v = getValue(k);
            if (h.hasColumn(ctx, k) && (v == null || String.valueOf(v).trim().length() == 0) && parent.getValue(k) != null) {
                setValue(k, parent.getValue(k));
            }
        }
    }

    private static final ThreadLocal<Set<Object>> WRITING = ThreadLocal.withInitial(
        () -> java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>()));

    /**
     * Writes the entity (a new one is inserted, one read from the database updated), then the new and changed rows
     * of its related lists that are loaded (isXListLoaded() and getXList()).
     */
    public void updateRecursive() {
        if (!WRITING.get().add(this)) {
            return;
        }
        try {
            fillRelationKeys();
            if (isNewRecord()) {
                insert();
            } else {
                update();
            }
            for (java.lang.reflect.Method m : getClass().getMethods()) {
                String n = m.getName();
                if (m.getParameterCount() != 0 || !n.startsWith("is") || !n.endsWith("ListLoaded")) {
                    continue;
                }
                try {
                    if (!Boolean.TRUE.equals(m.invoke(this))) {
                        continue;
                    }
                    Object list = getClass().getMethod("get" + n.substring(2, n.length() - 6)).invoke(this);
                    if (!(list instanceof java.util.List)) {
                        continue;
                    }
                    for (Object o : new java.util.ArrayList<Object>((java.util.List<?>) list)) {
                        if (o instanceof YFCEntity && (((YFCEntity<?>) o).isNewRecord() || ((YFCEntity<?>) o).hasChanged())) {
                            ((YFCEntity<?>) o).fillParentKeys(this);
                            ((YFCEntity<?>) o).updateRecursive();
                        }
                    }
                } catch (NoSuchMethodException | IllegalAccessException ex) {
                    continue;
                } catch (java.lang.reflect.InvocationTargetException ex) {
                    if (ex.getCause() instanceof RuntimeException) throw (RuntimeException) ex.getCause();
                    throw new RuntimeException(ex.getCause());
                }
            }
        } finally {
            WRITING.get().remove(this);
        }
    }

    public void deleteRecursive() {
        delete();
    }

    protected static void setXMLAttribute(YFCElement e, String name, Object v) {
        if (v == null) return;
        if (v instanceof YTimestamp) e.setAttribute(name, (YTimestamp) v);
        else if (v instanceof YDate) e.setAttribute(name, (YDate) v);
        else if (v instanceof Double || v instanceof Float) e.setAttribute(name, ((Number) v).doubleValue());
        else if (v instanceof Long) e.setAttribute(name, ((Long) v).longValue());
        else if (v instanceof Integer) e.setAttribute(name, ((Integer) v).intValue());
        else e.setAttribute(name, String.valueOf(v).trim());
    }

    public Object getValue(String column) {
        return values.get(column.toUpperCase());
    }

    public void setValue(String column, Object value) {
        String c = column.toUpperCase();
        Object old = values.put(c, value);
        if (propertySupport != null) propertySupport.firePropertyChange(new PropertyChangeEvent(this, c, old, value));
    }

    public Map<String, Object> getValues() {
        return values;
    }

    protected String getStringValue(String column) {
        Object v = getValue(column);
        return v == null ? null : String.valueOf(v);
    }

    protected double getDoubleValue(String column) {
        Object v = getValue(column);
        if (v == null) return 0;
        if (v instanceof Number) return ((Number) v).doubleValue();
        String s = String.valueOf(v).trim();
        return s.length() == 0 ? 0 : Double.parseDouble(s);
    }

    protected int getIntValue(String column) {
        return (int) Math.round(getDoubleValue(column));
    }

    protected long getLongValue(String column) {
        return Math.round(getDoubleValue(column));
    }

    protected YDate getDateValue(String column) {
        return YFCDBValues.toYDate(getValue(column), false);
    }

    protected com.pelmevel.yfc.util.YFCDate getYFCDateValue(String column) {
        Object v = getValue(column);
        if (v == null || v instanceof com.pelmevel.yfc.util.YFCDate) return (com.pelmevel.yfc.util.YFCDate) v;
        YDate d = YFCDBValues.toYDate(v, false);
        return d == null ? null : new com.pelmevel.yfc.util.YFCDate(d.getTime());
    }

    protected YTimestamp getTimestampValue(String column) {
        return (YTimestamp) YFCDBValues.toYDate(getValue(column), true);
    }

    /** Column of an XML attribute name (through the home's names when the home is known). */
    protected String col(String attrName) {
        YFCEntityDBHome h = getDBHomeInstance();
        return h != null ? h.getColumnName(attrName) : toColumnName(attrName);
    }

    /** XML attribute name of a column (through the home's names when the home is known). */
    protected String xml(String column) {
        YFCEntityDBHome h = getDBHomeInstance();
        return h != null ? h.getXMLName(column) : toXMLName(column);
    }

    /** Column name for an XML attribute name: InventoryItemKey -> INVENTORY_ITEM_KEY, ItemID -> ITEM_ID. */
    public static String toColumnName(String attrName) {
        if (attrName == null) return null;
        if (attrName.indexOf('_') >= 0 || attrName.equals(attrName.toUpperCase())) return attrName.toUpperCase();
        StringBuilder sb = new StringBuilder();
        int n = attrName.length();
        for (int i = 0; i < n; i++) {
            char c = attrName.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                char p = attrName.charAt(i - 1);
                boolean nextLower = i + 1 < n && Character.isLowerCase(attrName.charAt(i + 1));
                if (!Character.isUpperCase(p) || nextLower) sb.append('_');
            }
            sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }

    /** XML attribute name for a column: INVENTORY_ITEM_KEY -> InventoryItemKey. */
    public static String toXMLName(String column) {
        StringBuilder sb = new StringBuilder();
        for (String part : column.toLowerCase().split("_")) {
            if (part.length() == 0) continue;
            if (part.equals("id")) sb.append("ID");
            else sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    public Object getAttrForXMLName(String attrName) {
        return getValue(col(attrName));
    }

    public void setAttrForXMLName(String attrName, Object value) {
        setValue(col(attrName), value);
    }

    // Checkpoints: named snapshots of the values, to tell old values and changed attributes.
    public void setCheckpoint(String name) {
        checkpoints.put(name, new HashMap<String, Object>(values));
    }

    public boolean hasCheckpoint(String name) {
        return checkpoints.containsKey(name);
    }

    public void removeCheckpoint(String name) {
        checkpoints.remove(name);
    }

    public Object getOldValue(String checkpoint, String attrName) {
        Map<String, Object> m = checkpoint == null || checkpoint.length() == 0 ? dbValues : checkpoints.get(checkpoint);
        return m == null ? null : m.get(col(attrName));
    }

    public Set<String> getChangedAttributes(String checkpoint) {
        return changedSince(checkpoints.get(checkpoint));
    }

    /** Changed attributes since the checkpoint, as the filter keeps them. */
    public Set<String> getRelevantChangedAttributes(String checkpoint, RelevantFilter filter) {
        Set<String> all = getChangedAttributes(checkpoint);
        return filter == null ? all : filter.getRelevantChangedAttributes(all, this);
    }

    private Set<String> changedSince(Map<String, Object> m) {
        Set<String> changed = new HashSet<String>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object old = m == null ? null : m.get(e.getKey());
            boolean same = old == null ? e.getValue() == null : old.equals(e.getValue());
            if (!same) changed.add(xml(e.getKey()));
        }
        return changed;
    }

    public boolean isHouseKeepingField(String attrName) {
        return YFCEntityDBHome.AUDIT_COLUMNS.contains(col(attrName));
    }

    public Object clone() {
        try {
            YFCEntity<?> e = (YFCEntity<?>) super.clone();
            e.values = new LinkedHashMap<String, Object>(values);
            e.checkpoints = new HashMap<String, Map<String, Object>>(checkpoints);
            e.dbValues = new HashMap<String, Object>(dbValues);
            e.attributes = new HashMap<String, Object>(attributes);
            e.propertySupport = new PropertyChangeSupport(e);
            return e;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public String toString() {
        return getClass().getSimpleName() + values;
    }
}
