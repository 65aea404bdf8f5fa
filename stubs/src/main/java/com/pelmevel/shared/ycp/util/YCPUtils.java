// Stand-in for the host platform: small platform utilities.
package com.pelmevel.shared.ycp.util;

import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfs.core.YFSSystem;

import org.w3c.dom.Document;

public class YCPUtils {
    private YCPUtils() {
    }

    /** A new document whose root is a copy of the element. */
    public static Document getNewDocumentFor(YFCElement elem) {
        return YFCDocument.getDocumentFor(elem.toString()).getDocument();
    }

    public static Document getNewDocumentFor(YFCDocument doc) {
        return YFCDocument.getDocumentFor(doc.toString()).getDocument();
    }

    /** Test mode is set by the property yfs.testmode (Y or true). */
    public static boolean isTestMode() {
        String v = YFSSystem.getProperty("yfs.testmode");
        return v != null && ("Y".equalsIgnoreCase(v.trim()) || "true".equalsIgnoreCase(v.trim()));
    }
}
