package com.pelmevel.yfs.japi.ue;

import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;

import org.w3c.dom.Document;

/**
 * Get a serial sequence document.
 */
public interface INVGetSerialSequenceUE {

    /**
     * Get a serial sequence document for the given input document.
     */
    public Document generateSerialSequence(YFSEnvironment yfsEnvironment, Document inputDoc)
            throws YFSUserExitException;
}
