// Stand-in for the host platform: log helpers (level checks, printable form of documents and objects).
package com.pelmevel.yfc.log;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCNode;

public class YFCLogUtil {
    private static boolean on(Level l) {
        return Logger.getLogger("com.pelmevel").isLoggable(l);
    }

    public static boolean isVerboseEnabled() {
        return on(YFCLogCategory.VERBOSE);
    }

    public static boolean isDebugEnabled() {
        return on(YFCLogCategory.DEBUG);
    }

    public static boolean isSqldebugEnabled() {
        return on(YFCLogCategory.SQLDEBUG);
    }

    public static boolean isTimerEnabled() {
        return on(YFCLogCategory.TIMER);
    }

    /** XML text for documents and nodes, String.valueOf for anything else. */
    public static String toString(Object o) {
        if (o instanceof org.w3c.dom.Document) {
            return YFCDocument.getDocumentFor((org.w3c.dom.Document) o).getString();
        }
        if (o instanceof YFCNode) {
            return ((YFCNode) o).getString();
        }
        return String.valueOf(o);
    }
}
