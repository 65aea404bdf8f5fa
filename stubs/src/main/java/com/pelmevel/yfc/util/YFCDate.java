// Stand-in for the host platform: a plain date value (the kind of YDate the platform creates).
package com.pelmevel.yfc.util;

import com.pelmevel.yfc.date.YDate;

public class YFCDate extends YDate {

    public YFCDate(long millis) {
        super(millis);
    }

    /** Now; with the time of day kept when withTime is true, else the start of today. */
    public YFCDate(boolean withTime) {
        super(withTime ? System.currentTimeMillis() : startOfDay(System.currentTimeMillis()));
    }

    public YFCDate() {
        this(false);
    }

    /** Parses the date forms YDate.parse accepts (for example yyyyMMddHHmmss). */
    public YFCDate(String s) {
        super(YDate.fromString(s).getTime());
    }

    public YFCDate(java.util.Date d) {
        super(d.getTime());
    }
}
