// Stand-in for the host platform: holds entities indexed by named keys.
package com.ibm.afc.collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YFSEntityHolder<T> {

    private final Map<String, Map<Object, List<T>>> indexes = new HashMap<>();

    /** Indexes the entity under keyName = value; an entity may be put under several keys. */
    public void put(T entity, String keyName, Object value) {
        indexes.computeIfAbsent(keyName, k -> new HashMap<>())
                .computeIfAbsent(value, v -> new ArrayList<>())
                .add(entity);
    }

    /** The entities put under keyName = value, in the order they were put; empty if none. */
    public List<T> selectWithKey(String keyName, Object value) {
        Map<Object, List<T>> index = indexes.get(keyName);
        List<T> list = index == null ? null : index.get(value);
        return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
    }
}
