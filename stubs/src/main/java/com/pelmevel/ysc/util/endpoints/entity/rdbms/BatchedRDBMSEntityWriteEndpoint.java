// Stand-in for the host platform: base of the write endpoints that store entities in the relational database.
package com.pelmevel.ysc.util.endpoints.entity.rdbms;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.ysc.util.endpoints.entity.EntityWriteEndpoint;

public abstract class BatchedRDBMSEntityWriteEndpoint<T> implements EntityWriteEndpoint<T> {

    private final Class<T> entityClass;

    protected BatchedRDBMSEntityWriteEndpoint(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<T> getEntityClass() {
        return entityClass;
    }

    /** Inserts the entity into its table, in the transaction of ctx. */
    protected void insert(YFSContext ctx, T entity) {
        YFCEntity<?> oEntity = (YFCEntity<?>) entity;
        oEntity.getDBHomeInstance().insert(ctx, oEntity);
    }
}
