// Stand-in for the host platform: options of a Cassandra statement (consistency, when it runs).
package com.ibm.sterling.afc.cassandra.options;

import com.datastax.driver.core.ConsistencyLevel;
import com.ibm.sterling.afc.cassandra.options.delete.DeleteOptionsForUnbatched;
import com.ibm.sterling.afc.cassandra.options.upsert.UpsertOp;
import com.ibm.sterling.afc.cassandra.options.upsert.UpsertOptionsForUnbatched;

/**
 * Options are changed in place; each setter returns the same object. A write runs at once, or
 * just before or after the commit of its context.
 */
public class Options<O extends Options<O>> {

    public enum When {
        NOW,
        BEFORE_COMMIT,
        AFTER_COMMIT
    }

    private ConsistencyLevel consistency = ConsistencyLevel.ONE;
    private When when = When.NOW;

    public static SelectOptions forSelect() {
        return new SelectOptions();
    }

    public static UpsertOptionsForUnbatched<UpsertOp> forSaveNew() {
        return new UpsertOptionsForUnbatched<UpsertOp>(UpsertOp.INSERT);
    }

    public static UpsertOptionsForUnbatched<UpsertOp> forSaveUpdated() {
        return new UpsertOptionsForUnbatched<UpsertOp>(UpsertOp.UPDATE);
    }

    public static DeleteOptionsForUnbatched forDelete() {
        return new DeleteOptionsForUnbatched();
    }

    @SuppressWarnings("unchecked")
    public O withConsistency(ConsistencyLevel level) {
        this.consistency = level;
        return (O) this;
    }

    @SuppressWarnings("unchecked")
    public O doBeforeCommit() {
        this.when = When.BEFORE_COMMIT;
        return (O) this;
    }

    @SuppressWarnings("unchecked")
    public O doAfterCommit() {
        this.when = When.AFTER_COMMIT;
        return (O) this;
    }

    public ConsistencyLevel getConsistency() {
        return consistency;
    }

    public When getWhen() {
        return when;
    }

    /** Options of a read. */
    public static class SelectOptions extends Options<SelectOptions> {
    }
}
