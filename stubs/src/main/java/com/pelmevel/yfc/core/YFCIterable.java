// Stand-in for the host platform: an iterator over nodes that is also usable in a for-each loop.
package com.pelmevel.yfc.core;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class YFCIterable<T> implements Iterator<T>, Iterable<T> {
    private final List<T> items;
    private int next;

    public YFCIterable(List<T> items) {
        this.items = items;
    }

    public boolean hasNext() {
        return next < items.size();
    }

    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return items.get(next++);
    }

    public Iterator<T> iterator() {
        return this;
    }
}
