// Stand-in for the host platform: raises transaction events; the stand-in logs them instead of sending them.
package com.pelmevel.yfs.core;

import com.pelmevel.shared.ycp.YFSContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class YFSEventManager {
    private static final Logger LOG = Logger.getLogger(YFSEventManager.class.getName());
    private static final List<String> RAISED = Collections.synchronizedList(new ArrayList<String>());

    public YFSEventManager() {
    }

    /** Events are wanted unless the system property yfs.events.disabled is true. */
    public boolean isRaiseEventReqd(YFSContext ctx, String transactionId, String eventId) {
        return !Boolean.getBoolean("yfs.events.disabled");
    }

    public boolean raiseEvent(YFSContext ctx, Object keyData, Object data, String transactionId, String eventId,
            String shipNode) {
        if (!isRaiseEventReqd(ctx, transactionId, eventId)) {
            return false;
        }
        String msg = "Event " + transactionId + "." + eventId + " node=" + shipNode + " key=" + keyData
                + " data=" + toText(data);
        RAISED.add(transactionId + "." + eventId);
        LOG.info(msg);
        return true;
    }

    public void doAction(YFSContext ctx, Object keyData, Object data, String transactionId, String actionCode,
            String shipNode, boolean bIgnoreErrors) {
        String msg = "Action " + actionCode + " for " + transactionId + " node=" + shipNode + " key=" + keyData
                + " data=" + toText(data);
        RAISED.add(transactionId + ":" + actionCode);
        LOG.info(msg);
    }

    /** The events raised so far in this JVM, as TRANSACTION.EVENT names. */
    public static List<String> getRaisedEvents() {
        synchronized (RAISED) {
            return new ArrayList<String>(RAISED);
        }
    }

    private static String toText(Object data) {
        if (data instanceof org.w3c.dom.Document) {
            return com.pelmevel.yfc.dom.YFCDocument.getDocumentFor((org.w3c.dom.Document) data).toString();
        }
        return String.valueOf(data);
    }
}
