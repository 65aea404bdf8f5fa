// Stand-in for the host platform: whether an upsert writes a new row or updates an existing one.
package com.ibm.sterling.afc.cassandra.options.upsert;

public enum UpsertOp {
    INSERT,
    UPDATE
}
