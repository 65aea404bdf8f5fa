// Stand-in for the host platform: conversions between entity values and JDBC values.
package com.pelmevel.yfc.dblayer;

import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;

public final class YFCDBValues {
    private YFCDBValues() {
    }

    public static YDate toYDate(Object v, boolean timestamp) {
        if (v == null) return null;
        if (v instanceof YDate) {
            if (timestamp && !(v instanceof YTimestamp)) return YTimestamp.newTimestamp(((YDate) v).getTime());
            if (!timestamp && v instanceof YTimestamp) return YDate.newDate(((YDate) v).getTime());
            return (YDate) v;
        }
        long millis;
        if (v instanceof java.util.Date) millis = ((java.util.Date) v).getTime();
        else if (v instanceof Number) millis = ((Number) v).longValue();
        else if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.length() == 0) return null;
            return timestamp ? YTimestamp.newTimestamp(s) : YDate.newDate(s);
        } else return null;
        return timestamp ? YTimestamp.newTimestamp(millis) : YDate.newDate(millis);
    }

    /** Value as JDBC wants it. */
    public static Object toJdbc(Object v) {
        if (v instanceof YDate) return new Timestamp(((YDate) v).getTime());
        if (v instanceof java.util.Date && !(v instanceof Timestamp)) return new Timestamp(((java.util.Date) v).getTime());
        if (v instanceof Boolean) return ((Boolean) v).booleanValue() ? "Y" : "N";
        if (v instanceof Character) return String.valueOf(v);
        return v;
    }

    public static void bind(PreparedStatement ps, int pos, Object v) throws SQLException {
        Object j = toJdbc(v);
        if (j == null) ps.setNull(pos, Types.VARCHAR);
        else if (j instanceof String) ps.setString(pos, (String) j);
        else if (j instanceof Timestamp) ps.setTimestamp(pos, (Timestamp) j);
        else if (j instanceof Double || j instanceof Float) ps.setDouble(pos, ((Number) j).doubleValue());
        else if (j instanceof Integer || j instanceof Short || j instanceof Byte) ps.setInt(pos, ((Number) j).intValue());
        else if (j instanceof Long) ps.setLong(pos, ((Number) j).longValue());
        else if (j instanceof BigDecimal) ps.setBigDecimal(pos, (BigDecimal) j);
        else ps.setObject(pos, j);
    }

    /** SQL literal of a value, for SQL run as text. */
    public static String toLiteral(Object v) {
        Object j = toJdbc(v);
        if (j == null) return "NULL";
        if (j instanceof Timestamp) {
            return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Timestamp) j) + "'";
        }
        if (j instanceof Number) {
            if (j instanceof Double || j instanceof Float) return BigDecimal.valueOf(((Number) j).doubleValue()).toPlainString();
            return j.toString();
        }
        return "'" + j.toString().replace("'", "''") + "'";
    }

    /** A column value read from a result set, as entities hold it: String, Double, YTimestamp. */
    public static Object read(ResultSet rs, int col, int sqlType) throws SQLException {
        switch (sqlType) {
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.TIME: {
                Timestamp t = rs.getTimestamp(col);
                return t == null ? null : YTimestamp.newTimestamp(t.getTime());
            }
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL: {
                double d = rs.getDouble(col);
                return rs.wasNull() ? null : Double.valueOf(d);
            }
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB: {
                String s = rs.getString(col);
                return s == null ? null : rtrim(s);
            }
            default: {
                Object o = rs.getObject(col);
                if (o instanceof Number) return Double.valueOf(((Number) o).doubleValue());
                if (o instanceof java.util.Date) return YTimestamp.newTimestamp(((java.util.Date) o).getTime());
                if (o instanceof java.time.temporal.TemporalAccessor) {
                    Timestamp t = rs.getTimestamp(col);
                    return t == null ? null : YTimestamp.newTimestamp(t.getTime());
                }
                if (o instanceof String) return rtrim((String) o);
                return o;
            }
        }
    }

    static String rtrim(String s) {
        int e = s.length();
        while (e > 0 && s.charAt(e - 1) == ' ') e--;
        return s.substring(0, e);
    }
}
