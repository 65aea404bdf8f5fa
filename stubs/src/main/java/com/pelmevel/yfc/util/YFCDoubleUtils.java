// Stand-in for the host platform: double comparisons with a small tolerance.
package com.pelmevel.yfc.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class YFCDoubleUtils {
    public static final double EPSILON = 0.00001;

    public static boolean equal(double a, double b) {
        return Math.abs(a - b) < EPSILON;
    }

    public static boolean equals(double a, double b) {
        return equal(a, b);
    }


    public static boolean greaterThan(double a, double b) {
        return a - b >= EPSILON;
    }


    public static boolean greaterThanEqualTo(double a, double b) {
        return a - b > -EPSILON;
    }


    public static boolean lessThan(double a, double b) {
        return b - a >= EPSILON;
    }


    public static boolean lessThanEqualTo(double a, double b) {
        return b - a > -EPSILON;
    }


    public static double max(double a, double b) {
        return Math.max(a, b);
    }

    public static double min(double a, double b) {
        return Math.min(a, b);
    }

    /** Rounded half up to the given number of decimals. */
    public static double roundOff(double d, int decimals) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return d;
        }
        return new BigDecimal(Double.toString(d)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    public static double roundOff(double d) {
        return roundOff(d, 2);
    }
}
