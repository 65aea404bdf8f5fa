// Stand-in for the host platform: orders the items of a multi-item reservation by item, unit of measure and product class.
package com.pelmevel.shared.inv;

import com.pelmevel.yfc.dom.YFCElement;

import java.util.Comparator;

public class INVReserveInventoryItemComparator implements Comparator<YFCElement> {
    private static final String[] ATTRS = {"ItemID", "UnitOfMeasure", "ProductClass"};

    public int compare(YFCElement a, YFCElement b) {
        for (String attr : ATTRS) {
            int c = nvl(a.getAttribute(attr)).compareTo(nvl(b.getAttribute(attr)));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static String nvl(String s) {
        return s == null ? "" : s;
    }
}
