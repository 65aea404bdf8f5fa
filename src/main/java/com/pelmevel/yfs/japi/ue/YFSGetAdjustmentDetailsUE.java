/*
 * Declares a single operation that maps the environment and an input DOM Document to a result
 * Document.
 */
package com.pelmevel.yfs.japi.ue;

import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;

import org.w3c.dom.Document;

public interface YFSGetAdjustmentDetailsUE {

    /**
     * Errors are reported by throwing YFSUserExitException.
     */
    public Document getAdjustmentDetails(YFSEnvironment yfsEnvironment,
            Document inputDoc) throws YFSUserExitException;
}
