// Stand-in for the host platform: the API client interface.
package com.pelmevel.interop.japi;

import com.pelmevel.yfs.japi.YFSEnvironment;

import java.rmi.RemoteException;

import org.w3c.dom.Document;

public interface YIFApi {
    YFSEnvironment createEnvironment(Document envDoc) throws RemoteException;

    /** Calls the API of the name with the input. */
    Document invoke(YFSEnvironment env, String apiName, Document input) throws RemoteException;

    /** Runs the service (flow) of the name with the input. */
    Document executeFlow(YFSEnvironment env, String serviceName, Document input) throws RemoteException;
}
