/*
 * Passes getATP through unchanged: template, input and output are returned as received. callApi
 * hands the input's DOM document to a new INVApiImpl and wraps the returned Document as a
 * YFCDocument.
 */
package com.pelmevel.inv.compatibility.ver55.api;

import com.pelmevel.inv.api.INVApiImpl;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.bcsupport.YCPBCApiSupport;
import com.pelmevel.yfc.dom.YFCDocument;

import org.w3c.dom.Document;

public class INVGetATP55To70 extends YCPBCApiSupport {

	@Override
	public YFCDocument convertTemplate(YFSContext oCtx, YFCDocument prevTemplate) {
		//No conversion needed for Getting ATP
		return prevTemplate;
	}

	@Override
	public YFCDocument convertInput(YFSContext oCtx, YFCDocument prevInXML) {
		//No conversion needed for Getting ATP
		return prevInXML;
	}

	@Override
	public YFCDocument callApi(YFSContext oCtx, YFCDocument inXML, YFCDocument origInXML) {
		INVApiImpl api = new INVApiImpl();
		Document ret = api.getATP(oCtx, inXML.getDocument());
		// Unlike the sp2 adapters, the result is wrapped with no null check, so whatever
		// getDocumentFor does with a null Document applies here.
		return YFCDocument.getDocumentFor(ret);
	}

	@Override
	public YFCDocument convertOutput(YFSContext oCtx, YFCDocument apiOutXML, YFCDocument prevTemplateXML, YFCDocument modTemplateXML) {
		//No conversion needed for Getting ATP
		return apiOutXML;
	}
	
	@Override
	public String getApiName(){
		return "getATP";
	}
}
