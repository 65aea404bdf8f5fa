// Stand-in for the host platform: the endpoints of one kind of data, one per data store.
package com.pelmevel.ysc.util;

public class Endpoints<T extends Endpoint> {
    private final T cassandraEndpoint;
    private final T relationalEndpoint;
    private final T bothEndpoint;

    protected Endpoints(T cassandraEndpoint, T relationalEndpoint, T bothEndpoint) {
        this.cassandraEndpoint = cassandraEndpoint;
        this.relationalEndpoint = relationalEndpoint;
        this.bothEndpoint = bothEndpoint;
    }

    public T getEndpoint(AbstractWhereClause.DBType dbType) {
        if (dbType == AbstractWhereClause.DBType.CASSANDRA) return cassandraEndpoint;
        if (dbType == AbstractWhereClause.DBType.CASSANDRA_AND_RELATIONAL) return bothEndpoint;
        return relationalEndpoint;
    }
}
