// Stand-in for the host platform: listener called by the database context before commit.
package com.pelmevel.yfc.dblayer;

import java.sql.SQLException;

public interface YFCDBContextListener {
    void beforeCommit(YFCDBContext ctx) throws SQLException;
}
