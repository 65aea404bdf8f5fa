package com.pelmevel.yfs.japi.ue;

import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;

import org.w3c.dom.Document;

/**
 * Unlike the other exits here, this one returns a plain String rather than a document; failures
 * surface as YFSUserExitException.
 */
public interface YFSGetTagNoUE {
	
	/**
	 * Returns the tag no for the record described by the input document.
	 */
	public String getTagNo(YFSEnvironment yefs, Document inXML) throws YFSUserExitException;

}
