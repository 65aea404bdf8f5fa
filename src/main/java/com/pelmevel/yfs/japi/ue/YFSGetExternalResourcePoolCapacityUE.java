package com.pelmevel.yfs.japi.ue;

import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;

import org.w3c.dom.Document;

/**
 * 
 * This interface defines the user exit for retrieving additional capacity data from external sources.
 */
public interface YFSGetExternalResourcePoolCapacityUE {
	/**
	 * Implementations answer with the external capacity as a document built from the input; errors
	 * should be raised as YFSUserExitException.
	 */
	public Document getExternalResourcePoolCapacity(YFSEnvironment env, Document inDoc) throws YFSUserExitException;
}
