// Stand-in for the host platform: common helpers (void checks, equality, string compare, date formats).
package com.pelmevel.yfc.util;

import java.text.SimpleDateFormat;

import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;

public class YFCCommon extends YFCObject {
    public static final String APP_FORMAT = "yyyyMMddHHmmss";
    public static final String XML_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static boolean isStringVoid(String s) {
        return isVoid(s);
    }

    /** Sign of the comparison (-1, 0, 1); null sorts as the empty string. */
    public static int compareStrings(String a, String b) {
        int c = (a == null ? "" : a).compareTo(b == null ? "" : b);
        return c < 0 ? -1 : (c > 0 ? 1 : 0);
    }

    /** The date in the given format; empty for a null date. */
    public static String getFormattedTimeStamp(String format, YDate d) {
        return d == null ? "" : d.getString(format);
    }

    public static String getFormattedTimeStamp(String format, java.util.Date d) {
        return d == null ? "" : new SimpleDateFormat(format).format(d);
    }

    /** A SQL literal for the timestamp, in the Oracle form the given SQL uses. */
    public static String formatTimestampForSQL(YDate d) {
        if (d == null) {
            return "NULL";
        }
        return "TO_DATE('" + d.getString(APP_FORMAT) + "','YYYYMMDDHH24MISS')";
    }
}
