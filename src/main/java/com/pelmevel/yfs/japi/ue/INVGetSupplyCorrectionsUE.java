/*
 * Declares a one-method contract that takes the environment and an input DOM Document and returns
 * a Document.
 */
package com.pelmevel.yfs.japi.ue;

import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;

import org.w3c.dom.Document;

public interface INVGetSupplyCorrectionsUE {

    /**
     * Implementations report errors by throwing YFSUserExitException.
     */
    public Document getSupplyCorrections(YFSEnvironment yfsEnvironment,
            Document inputDoc) throws YFSUserExitException;
}
