// Stand-in for the host platform: statements kept for one batch.
package com.pelmevel.yfc.dblayer;

import java.util.ArrayList;
import java.util.List;

public class BatchHelper<T> {
    protected final List<T> entries = new ArrayList<T>();

    public void add(T entry) {
        entries.add(entry);
    }

    public List<T> getEntries() {
        return entries;
    }

    public int size() {
        return entries.size();
    }

    public void clear() {
        entries.clear();
    }
}
