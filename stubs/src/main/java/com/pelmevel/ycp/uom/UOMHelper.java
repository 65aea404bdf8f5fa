// Stand-in for the host platform: unit of measure types and conversions.
package com.pelmevel.ycp.uom;

import com.pelmevel.shared.ycp.YCPLookup;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.util.YFCException;

import java.util.HashMap;
import java.util.Map;

public class UOMHelper {
    /** Minutes per time unit. */
    private static final Map<String, Double> MINUTES = new HashMap<String, Double>();
    static {
        MINUTES.put("MIN", 1.0);
        MINUTES.put("MINUTE", 1.0);
        MINUTES.put("MINUTES", 1.0);
        MINUTES.put("HR", 60.0);
        MINUTES.put("HRS", 60.0);
        MINUTES.put("HOUR", 60.0);
        MINUTES.put("HOURS", 60.0);
        MINUTES.put("DAY", 1440.0);
        MINUTES.put("DAYS", 1440.0);
    }

    private static String norm(String uom) {
        return uom == null ? "" : uom.trim().toUpperCase();
    }

    /** The type of the unit: the UOM_TYPE of its YFS_ITEM_UOM_MASTER row, else TIME for time units; null when unknown. */
    public String getUOMTypeForUOM(YFSContext ctx, String uom) {
        if (uom == null || uom.trim().length() == 0) {
            return null;
        }
        Object row = YCPLookup.first(ctx, YCPLookup.home("YFS_ITEM_UOM_MASTER", "ITEM_UOM_MASTER_KEY", YFCEntity.class),
                "UOM", uom.trim());
        if (row != null && ((YFCEntity) row).getValue("UOM_TYPE") != null) {
            return String.valueOf(((YFCEntity) row).getValue("UOM_TYPE")).trim();
        }
        return MINUTES.containsKey(norm(uom)) ? "TIME" : null;
    }

    /** The quantity in the target unit; time units convert by their minutes, other units only to themselves. */
    public double convertUOM(String fromUom, String toUom, double qty, YFSContext ctx) {
        if (norm(fromUom).equals(norm(toUom))) {
            return qty;
        }
        Double from = MINUTES.get(norm(fromUom));
        Double to = MINUTES.get(norm(toUom));
        if (from == null || to == null) {
            YFCException ex = new YFCException("YCP0078");
            ex.setAttribute("FromUnitOfMeasure", fromUom);
            ex.setAttribute("ToUnitOfMeasure", toUom);
            throw ex;
        }
        return qty * from.doubleValue() / to.doubleValue();
    }
}
