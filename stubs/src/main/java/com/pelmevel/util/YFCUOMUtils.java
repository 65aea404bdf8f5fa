// Stand-in for the host platform: unit of measure checks and conversions (a built-in table of common units).
package com.pelmevel.util;

import java.util.HashMap;
import java.util.Map;

import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCException;

public class YFCUOMUtils {
    /** Unit -> {dimension, factor to the dimension's base unit}. */
    private static final Map<String, Object[]> UNITS = new HashMap<String, Object[]>();

    private static void unit(String dim, double factor, String... names) {
        for (String n : names) {
            UNITS.put(n, new Object[] {dim, factor});
        }
    }

    static {
        unit("COUNT", 1.0, "EACH", "EA", "UNIT", "UNITS", "RELEASE");
        unit("COUNT", 12.0, "DOZ", "DZ");
        unit("WEIGHT", 1.0, "LBS", "LB");
        unit("WEIGHT", 2.2046226218, "KG", "KGS");
        unit("WEIGHT", 0.0022046226218, "G", "GM");
        unit("WEIGHT", 1.0 / 16.0, "OZ");
        unit("VOLUME", 1.0, "CFT", "FT3");
        unit("VOLUME", 1.0 / 1728.0, "CIN", "IN3");
        unit("VOLUME", 35.3146667, "M3", "CBM");
        unit("VOLUME", 0.0353146667, "LTR", "L");
        unit("VOLUME", 0.1336805556, "GAL");
        unit("LENGTH", 1.0, "FT");
        unit("LENGTH", 1.0 / 12.0, "IN");
        unit("LENGTH", 3.280839895, "M");
        unit("LENGTH", 0.03280839895, "CM");
        unit("TIME", 1.0, "HR", "HRS", "HOUR", "HOURS");
        unit("TIME", 1.0 / 60.0, "MIN", "MINS", "MINUTES");
        unit("TIME", 24.0, "DAY", "DAYS");
    }

    private static Object[] find(String uom) {
        return uom == null ? null : UNITS.get(uom.trim().toUpperCase());
    }

    /** A unit of the built-in table, or one listed in property yfs.uom.valid (comma separated). */
    public boolean isValidUOM(Object env, String uom) {
        if (uom == null || uom.trim().length() == 0) {
            return false;
        }
        if (find(uom) != null) {
            return true;
        }
        String extra = YFCConfigurator.getInstance().getProperty("yfs.uom.valid", "");
        for (String s : extra.split(",")) {
            if (s.trim().equalsIgnoreCase(uom.trim())) {
                return true;
            }
        }
        return false;
    }

    /** The quantity in fromUom expressed in toUom; both must be units of the same dimension. */
    public double convertUOM(Object env, String fromUom, String toUom, double qty, String enterpriseCode) {
        if (fromUom != null && fromUom.equalsIgnoreCase(toUom)) {
            return qty;
        }
        Object[] from = find(fromUom);
        Object[] to = find(toUom);
        if (from == null || to == null || !from[0].equals(to[0])) {
            YFCException e = new YFCException("YFC0006", "UOM conversion not defined");
            e.setAttribute("FromUOM", fromUom);
            e.setAttribute("ToUOM", toUom);
            e.setAttribute("EnterpriseCode", enterpriseCode);
            throw e;
        }
        return qty * (Double) from[1] / (Double) to[1];
    }
}
