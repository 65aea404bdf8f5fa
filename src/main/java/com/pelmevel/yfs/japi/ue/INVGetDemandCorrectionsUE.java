/*
 * Declares a one-method contract that turns the environment and an input DOM Document into a
 * result Document.
 */
package com.pelmevel.yfs.japi.ue;

import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;

import org.w3c.dom.Document;

public interface INVGetDemandCorrectionsUE {

    /**
     * Failures are reported by throwing YFSUserExitException.
     */
    public Document getDemandCorrections(YFSEnvironment yfsEnvironment,
            Document inputDoc) throws YFSUserExitException;
}
