package com.pelmevel.yfs.japi.ue;

import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;

import org.w3c.dom.Document;

/**
 * 
 * This interface defines the user exit for retrieving additional supply data from external sources.
 */
public interface INVGetExternalSupplyUE {
	/**
	 * Implementations return the external supply as a new document; errors should surface as
	 * YFSUserExitException.
	 */
	public Document getExternalSupply(YFSEnvironment env, Document inDoc) throws YFSUserExitException;
}
