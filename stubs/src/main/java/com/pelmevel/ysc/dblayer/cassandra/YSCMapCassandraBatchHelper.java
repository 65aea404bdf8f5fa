// Stand-in for the host platform: entities collected for one write to a Cassandra map table.
package com.pelmevel.ysc.dblayer.cassandra;

import com.pelmevel.yfc.dblayer.BatchHelper;

import java.util.List;

/** Entities to write, in the order added; the home tells inserts from updates by the entities themselves. */
public class YSCMapCassandraBatchHelper<T> extends BatchHelper<T> {

    public void addToBatchUpdate(T entity) {
        add(entity);
    }

    public void addToBatchInsert(T entity) {
        add(entity);
    }

    public List<T> getEntities() {
        return getEntries();
    }
}
