// Stand-in for the host platform: binds values into prepared statements.
package com.pelmevel.yfc.dblayer;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class YFCPSHelper {
    /** Binds a string for the attribute's column: void as a single space. */
    public static void setStringIntoPS(YFCDBContext ctx, PreparedStatement ps, int pos, YFCEntityDBHome.Attribute attr, String value) throws SQLException {
        ps.setString(pos, YFCEntityDBHome.fixDBStringForPS(value, false));
    }
}
