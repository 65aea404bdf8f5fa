// Stand-in for the host platform: a list of XML nodes (a snapshot taken when it is made).
package com.pelmevel.yfc.dom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class YFCNodeList<T extends YFCNode> implements Iterable<T> {
    private final List<T> nodes;

    public YFCNodeList(List<T> nodes) {
        this.nodes = nodes == null ? new ArrayList<T>() : nodes;
    }

    public int getLength() {
        return nodes.size();
    }

    public T item(int i) {
        return i >= 0 && i < nodes.size() ? nodes.get(i) : null;
    }

    public Iterator<T> iterator() {
        return nodes.iterator();
    }
}
