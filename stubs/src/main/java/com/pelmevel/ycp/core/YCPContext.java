// Stand-in for the host platform: the platform's concrete per-call context.
package com.pelmevel.ycp.core;

import com.pelmevel.shared.ycp.YFSContext;

import java.sql.Connection;

public class YCPContext extends YFSContext {
    public YCPContext(Connection conn, String userId, String progId) {
        super(conn, userId, progId);
    }

    /** Opens the stand-in database for the user and program. */
    public YCPContext(String userId, String progId) {
        super(userId, progId);
    }
}
