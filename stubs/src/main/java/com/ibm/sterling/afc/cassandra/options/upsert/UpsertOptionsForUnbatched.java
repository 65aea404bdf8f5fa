// Stand-in for the host platform: options of a single (unbatched) Cassandra save.
package com.ibm.sterling.afc.cassandra.options.upsert;

import com.datastax.driver.core.ConsistencyLevel;
import com.ibm.sterling.afc.cassandra.options.Options;

public class UpsertOptionsForUnbatched<T extends UpsertOp> extends Options<UpsertOptionsForUnbatched<T>> {

    private final UpsertOp op;
    private int ttl;

    public UpsertOptionsForUnbatched(UpsertOp op) {
        this.op = op;
    }

    public UpsertOp getOp() {
        return op;
    }

    /** Seconds after which the written row expires; 0 for never. */
    public UpsertOptionsForUnbatched<T> usingTTL(int seconds) {
        this.ttl = seconds;
        return this;
    }

    public int getTTL() {
        return ttl;
    }

    @Override
    public UpsertOptionsForUnbatched<T> withConsistency(ConsistencyLevel level) {
        return super.withConsistency(level);
    }
}
