/*
 * Routes adjustInventory through the compatibility layer without changing any document. Template,
 * input and output are returned as given. callApi runs INVApiImpl.adjustInventory on the input's
 * underlying DOM document and wraps the result back into a YFCDocument.
 */
package com.pelmevel.inv.compatibility.ver55.api;

import com.pelmevel.inv.api.INVApiImpl;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.bcsupport.YCPBCApiSupport;
import com.pelmevel.yfc.dom.YFCDocument;

import org.w3c.dom.Document;

public class INVAdjustInventory55sp2To70sp3 extends YCPBCApiSupport {

	@Override
	public YFCDocument convertTemplate(YFSContext oCtx, YFCDocument prevTemplate) {
		//No conversion needed for Template
		return prevTemplate;
	}
	
	@Override
	public YFCDocument convertOutput(YFSContext oCtx, YFCDocument apiOutXML, YFCDocument prevTemplateXML, YFCDocument modTemplateXML) {
		//No conversion needed for Output XML
		return apiOutXML;
	}

	@Override
	public YFCDocument convertInput(YFSContext oCtx, YFCDocument prevInXML) {
		return prevInXML;
	}

	@Override
	public YFCDocument callApi(YFSContext oCtx, YFCDocument inXML, YFCDocument origInXML) {
		//Call the 7.0 api.
		Document ret = new INVApiImpl().adjustInventory(oCtx, inXML.getDocument());
		// A null API result stays null instead of being wrapped, so callers of callApi must handle
		// a null return.
		if(ret != null){
			return YFCDocument.getDocumentFor(ret);
		}
		return null;
	}

	@Override
	public String getApiName(){
		return "adjustInventory";
	}
}
