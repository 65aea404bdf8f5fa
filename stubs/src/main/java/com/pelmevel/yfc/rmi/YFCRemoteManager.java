// Stand-in for the host platform: this server instance's identity.
package com.pelmevel.yfc.rmi;

public class YFCRemoteManager {
    private static final YFCRemoteManager CURRENT = new YFCRemoteManager();

    public static YFCRemoteManager getCurrentInstance() {
        return CURRENT;
    }

    /** System property yfs.server.id, else the host name. */
    public String getServerId() {
        String id = System.getProperty("yfs.server.id");
        if (id != null && id.length() > 0) {
            return id;
        }
        try {
            return java.net.InetAddress.getLocalHost().getHostName();
        } catch (java.net.UnknownHostException e) {
            return "localhost";
        }
    }
}
