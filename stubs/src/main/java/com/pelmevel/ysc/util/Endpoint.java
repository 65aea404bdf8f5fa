// Stand-in for the host platform: base of the data-store-specific access classes.
package com.pelmevel.ysc.util;

public abstract class Endpoint {
    protected Endpoint() {
    }

    /** The value rounded to the given number of decimals, as counters of the data store hold it. */
    protected static double getCounterDouble(double value, int decimals) {
        return java.math.BigDecimal.valueOf(value).setScale(decimals, java.math.RoundingMode.HALF_UP).doubleValue();
    }
}
