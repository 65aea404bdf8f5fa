// Stand-in for the host platform: listener called by the database context after commit or rollback.
package com.pelmevel.yfc.dblayer;

public interface YFCPostCommitListener {
    void afterCommit(YFCDBContext ctx, boolean success);
}
