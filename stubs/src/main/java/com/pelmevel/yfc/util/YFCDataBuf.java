// Stand-in for the host platform: an ordered name/value buffer (event and key data).
package com.pelmevel.yfc.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class YFCDataBuf implements java.io.Serializable {
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public YFCDataBuf() {
    }

    public YFCDataBuf(Map<?, ?> map) {
        if (map != null) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                append(String.valueOf(e.getKey()), e.getValue());
            }
        }
    }

    /** Dates as their XML text, numbers as plain decimals, anything else as its text. */
    public YFCDataBuf append(String name, Object value) {
        String v;
        if (value == null) {
            v = null;
        } else if (value instanceof com.pelmevel.yfc.date.YDate) {
            v = ((com.pelmevel.yfc.date.YDate) value).getString();
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            v = Double.isNaN(d) || Double.isInfinite(d) ? String.valueOf(d) : java.math.BigDecimal.valueOf(d).toPlainString();
        } else {
            v = value.toString();
        }
        return append(name, v);
    }

    public YFCDataBuf append(String name, String value) {
        values.put(name, value);
        return this;
    }

    public YFCDataBuf put(String name, String value) {
        values.put(name, value);
        return this;
    }

    public String getValue(String name) {
        return values.get(name);
    }

    public void clear() {
        values.clear();
    }

    public Map<String, String> getMap() {
        return values;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        return sb.toString();
    }
}
