// Stand-in for the host platform: list of entities with lookup by attribute value.
package com.pelmevel.yfc.dblayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SCIndexedEntityListImpl<T> extends ArrayList<T> implements SCIndexedEntityList<T> {
    private final Set<String> indexedNames;

    public SCIndexedEntityListImpl() {
        this(null);
    }

    public SCIndexedEntityListImpl(Set<String> indexedNames) {
        this.indexedNames = indexedNames;
    }

    public SCIndexedEntityListImpl(Collection<? extends T> c, Set<String> indexedNames) {
        super(c);
        this.indexedNames = indexedNames;
    }

    public Set<String> getIndexedNames() {
        return indexedNames;
    }

    private static Object norm(Object v) {
        if (v == null) return "";
        if (v instanceof Number) return Double.valueOf(((Number) v).doubleValue());
        if (v instanceof String) return ((String) v).trim();
        return v;
    }

    public List<T> getList(String xmlName, Object value) {
        Map<Object, List<T>> idx = new HashMap<Object, List<T>>();
        for (T t : this) {
            Object v = t instanceof YFCEntity ? ((YFCEntity<?>) t).getAttrForXMLName(xmlName) : null;
            List<T> l = idx.get(norm(v));
            if (l == null) {
                l = new ArrayList<T>();
                idx.put(norm(v), l);
            }
            l.add(t);
        }
        List<T> r = idx.get(norm(value));
        return r == null ? new ArrayList<T>() : r;
    }
}
