// Stand-in for the host platform: list of entities with lookup by attribute value.
package com.pelmevel.yfc.dblayer;

import java.util.List;

public interface SCIndexedEntityList<T> extends List<T> {
    /** The entities whose attribute (XML name) equals the value, in list order. */
    List<T> getList(String xmlName, Object value);
}
