// Stand-in for the host platform: the environment handed to APIs, agents and user exits.
package com.pelmevel.yfs.japi;

public interface YFSEnvironment {
    String getUserId();

    String getProgId();

    Object getTxnObject(Object key);

    void setTxnObject(Object key, Object value);
}
