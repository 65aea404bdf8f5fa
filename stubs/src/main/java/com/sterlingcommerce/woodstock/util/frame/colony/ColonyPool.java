// Stand-in for the host platform: the database pool (colony) that a table's rows live in.
package com.sterlingcommerce.woodstock.util.frame.colony;

import java.io.Serializable;

public class ColonyPool implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The single pool of the stand-in: every table lives in the one database. */
    public static final ColonyPool DEFAULT = new ColonyPool("DEFAULT", "TRANSACTION", "DEFAULT");

    private final String poolId;
    private final String tableType;
    private final String colony;

    public ColonyPool(String poolId, String tableType, String colony) {
        this.poolId = poolId;
        this.tableType = tableType;
        this.colony = colony;
    }

    public String getPoolId() {
        return poolId;
    }

    public String getTableType() {
        return tableType;
    }

    public String getColony() {
        return colony;
    }

    @Override
    public String toString() {
        return "ColonyPool[" + poolId + "," + tableType + "," + colony + "]";
    }
}
