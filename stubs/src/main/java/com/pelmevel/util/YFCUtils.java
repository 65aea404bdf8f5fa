// Stand-in for the host platform: general string, number and date helpers.
package com.pelmevel.util;

import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.util.YFCCommon;

public class YFCUtils extends YFCCommon {

    /** Pads (or cuts) the string on the right to the given length. */
    public static String RPAD(String s, int len) {
        return pad(s, len, false);
    }

    /** Pads (or cuts) the string on the left to the given length. */
    public static String LPAD(String s, int len) {
        return pad(s, len, true);
    }

    public static String LPAD(String s, char padChar, int len) {
        return pad(s, len, true, padChar);
    }

    public static String RPAD(String s, char padChar, int len) {
        return pad(s, len, false, padChar);
    }

    private static String pad(String s, int len, boolean left) {
        return pad(s, len, left, ' ');
    }

    private static String pad(String s, int len, boolean left, char padChar) {
        String v = s == null ? "" : s;
        if (v.length() >= len) {
            return v.substring(0, len);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = v.length(); i < len; i++) {
            sb.append(padChar);
        }
        return left ? sb + v : v + sb;
    }

    public static YDate StringToTimestamp(String format, String value) {
        if (isVoid(value)) {
            return null;
        }
        try {
            return YDate.fromString(value, format);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("Invalid date " + value + " for format " + format, e);
        }
    }

    public static double doublefromString(String s) {
        return isVoid(s) ? 0.0 : Double.parseDouble(s.trim());
    }

    public static long longfromString(String s) {
        return isVoid(s) ? 0L : (long) Double.parseDouble(s.trim());
    }

    public static int intfromString(String s) {
        return isVoid(s) ? 0 : (int) Double.parseDouble(s.trim());
    }

    public static String stringfromDouble(double d) {
        return java.math.BigDecimal.valueOf(d).toPlainString();
    }

    /** Replaces every occurrence of what with with. */
    public static String replace(String s, String what, String with) {
        if (s == null || what == null || what.length() == 0) {
            return s;
        }
        return s.replace(what, with == null ? "" : with);
    }
}
