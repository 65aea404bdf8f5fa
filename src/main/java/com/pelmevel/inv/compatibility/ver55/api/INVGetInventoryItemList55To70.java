/*
 * Passes getInventoryItemList through without conversion of template, input or output. callApi
 * runs INVApiImpl.getInventoryItemList on the input's DOM document and wraps the answer as a
 * YFCDocument.
 */
package com.pelmevel.inv.compatibility.ver55.api;

import com.pelmevel.inv.api.INVApiImpl;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.bcsupport.YCPBCApiSupport;
import com.pelmevel.yfc.dom.YFCDocument;

import org.w3c.dom.Document;

public class INVGetInventoryItemList55To70 extends YCPBCApiSupport {

	@Override
	public YFCDocument convertTemplate(YFSContext oCtx, YFCDocument prevTemplate) {
		return prevTemplate;
	}

	@Override
	public YFCDocument convertInput(YFSContext oCtx, YFCDocument prevInXML) {
		return prevInXML;
	}

	@Override
	public YFCDocument callApi(YFSContext oCtx, YFCDocument inXML, YFCDocument origInXML) {
		INVApiImpl api = new INVApiImpl();
		Document ret = api.getInventoryItemList(oCtx, inXML.getDocument());
		// There is no null guard before wrapping, so a null Document from the API goes straight
		// into getDocumentFor.
		return YFCDocument.getDocumentFor(ret);
	}

	@Override
	public YFCDocument convertOutput(YFSContext oCtx, YFCDocument apiOutXML, YFCDocument prevTemplateXML, YFCDocument modTemplateXML) {
		return apiOutXML;
	}
	
	@Override
	public String getApiName(){
		return "getInventoryItemList";
	}
}
