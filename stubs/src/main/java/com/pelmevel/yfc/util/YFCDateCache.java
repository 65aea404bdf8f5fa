// Stand-in for the host platform: cache of dates computed as a base date plus days.
package com.pelmevel.yfc.util;

import java.util.HashMap;
import java.util.Map;

import com.pelmevel.yfc.date.YDate;

public class YFCDateCache {
    private final Map<String, YDate> cache = new HashMap<String, YDate>();

    /** The date for the text (any form YDate reads). */
    public YDate getDate(String text) {
        String key = "S|" + text;
        YDate d = cache.get(key);
        if (d == null) {
            d = YDate.newDate(text);
            cache.put(key, d);
        }
        return d == null ? null : (YDate) d.clone();
    }

    /** The date the given number of days after the given date. */
    public YDate getDate(YDate base, int days) {
        String key = base.getTime() + "|" + days;
        YDate d = cache.get(key);
        if (d == null) {
            d = YDate.newDate(base, days);
            cache.put(key, d);
        }
        return (YDate) d.clone();
    }
}
