// Stand-in for the host platform: reads elements by "xml:/Root/Child/..." paths.
package com.pelmevel.ycp.common;

import com.pelmevel.yfc.dom.YFCElement;

public class YCPDomUtils {
    private YCPDomUtils() {
    }

    /** The element the path names, starting at the root given (whose name is the path's first step); null when absent. */
    public static YFCElement getElementForPath(String path, YFCElement root) {
        if (path == null || root == null) {
            return null;
        }
        String p = path.startsWith("xml:") ? path.substring(4) : path;
        if (p.startsWith("/")) {
            p = p.substring(1);
        }
        String[] steps = p.split("/");
        if (steps.length == 0 || !steps[0].equals(root.getTagName())) {
            return null;
        }
        YFCElement cur = root;
        for (int i = 1; i < steps.length && cur != null; i++) {
            if (steps[i].length() == 0 || steps[i].startsWith("@")) {
                break;
            }
            cur = cur.getChildElement(steps[i]);
        }
        return cur;
    }
}
