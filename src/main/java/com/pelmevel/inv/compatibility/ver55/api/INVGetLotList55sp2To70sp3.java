/*
 * Passes getLotList straight to INVApiImpl.getLotList without changing template, input or output.
 * callApi unwraps the input to its DOM document, calls the API and rewraps the answer as a
 * YFCDocument.
 */
package com.pelmevel.inv.compatibility.ver55.api;

import com.pelmevel.inv.api.INVApiImpl;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.bcsupport.YCPBCApiSupport;
import com.pelmevel.yfc.dom.YFCDocument;

import org.w3c.dom.Document;

public class INVGetLotList55sp2To70sp3 extends YCPBCApiSupport {

	@Override
	public YFCDocument convertTemplate(YFSContext oCtx, YFCDocument prevTemplate) {
		return prevTemplate;
	}

	@Override
	public YFCDocument convertOutput(YFSContext oCtx, YFCDocument apiOutXML, YFCDocument prevTemplateXML, YFCDocument modTemplateXML) {
		return apiOutXML;
	}

	@Override
	public YFCDocument convertInput(YFSContext oCtx, YFCDocument prevInXML) {
		return prevInXML;
	}

	@Override
	public YFCDocument callApi(YFSContext oCtx, YFCDocument inXML, YFCDocument origInXML) {
		//Call the 7.0 api.
		Document ret = new INVApiImpl().getLotList(oCtx, inXML.getDocument());
		// A null Document from getLotList is returned as null, so callers must allow for a missing
		// result.
		if(ret != null){
			return YFCDocument.getDocumentFor(ret);
		}
		return null;
	}

	@Override
	public String getApiName(){
		return "getLotList";
	}
}
