// Stand-in for the host platform: database error.
package com.pelmevel.yfc.dblayer;

import com.pelmevel.yfc.util.YFCException;

import java.sql.SQLException;

public class YFCDBException extends YFCException {
    public static final String DB_ERROR = "YFC_DB_ERROR";
    private String sqlStatement;
    private String tableCode;

    public YFCDBException() {
        super(DB_ERROR);
    }

    public YFCDBException(String description) {
        super((Throwable) null, DB_ERROR, description);
    }

    public YFCDBException(Exception cause) {
        super(cause, DB_ERROR, cause == null ? null : cause.getMessage());
    }

    public YFCDBException(String description, Exception cause) {
        super(cause, DB_ERROR, description);
    }

    public SQLException getSqlException() {
        return getCause() instanceof SQLException ? (SQLException) getCause() : null;
    }

    public SQLException getSQLException() {
        return getSqlException();
    }

    public void setSqlStatement(String sql) {
        this.sqlStatement = sql;
        setAttribute("SqlStatement", sql);
    }

    public String getSqlStatement() {
        return sqlStatement;
    }

    public void setTableCode(String tableCode) {
        this.tableCode = tableCode;
        if (tableCode != null) setAttribute("TableCode", tableCode);
    }

    public String getTableCode() {
        return tableCode;
    }

    public String getMessage() {
        String m = getErrorDescription();
        return sqlStatement == null ? m : m + " [SQL: " + sqlStatement + "]";
    }
}
