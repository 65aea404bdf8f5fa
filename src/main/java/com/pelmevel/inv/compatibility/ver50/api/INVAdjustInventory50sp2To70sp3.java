package com.pelmevel.inv.compatibility.ver50.api;

import com.pelmevel.inv.compatibility.ver55.api.INVAdjustInventory55sp2To70sp3;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.bcsupport.YCPBCApiSupport;
import com.pelmevel.yfc.dom.YFCDocument;

import org.w3c.dom.Document;

/**
 * Backward compatibility support for adjustInventory. Template, input and output
 * are passed through unchanged; the call is delegated to the 5.5 SP2 support class.
 */
public class INVAdjustInventory50sp2To70sp3 extends YCPBCApiSupport {
	
	/** 
	 * This is a API specific transformation of Input template.
	 * @param oCtx - The context of the BCSupport transformation
	 * @param prevTemplate - The template that has been transformed by BCSupport to this version
	 * @return The template, returned unchanged.
	 */
	public YFCDocument convertTemplate(YFSContext oCtx, YFCDocument prevTemplate) {

		return prevTemplate;
	}

	/** 
	 * This is a API specific transformation of Output. The output
	 * is returned unchanged.
	 * @param oCtx - The context of the BCSupport transformation
	 * @param apiOutXML - The output document retrieved from this API
	 * @param prevTemplateXML - The template version to transform from 
	 * @param modTemplateXML - The template to which apiOutXML must be transformed
	 * @return The output document 
	 */	
	public YFCDocument convertOutput(YFSContext oCtx, YFCDocument apiOutXML, YFCDocument prevTemplateXML, YFCDocument modTemplateXML) {
		return apiOutXML;
	}

	/** 
	 * This is a API specific transformation of Input document. The input
	 * is returned unchanged.
	 * @param oCtx - The context of the BCSupport transformation
	 * @param prevInXML - The input document that has been transformed to this version
	 * @return The input document 
	 */	
	public YFCDocument convertInput(YFSContext oCtx, YFCDocument prevInXML) {
		return prevInXML;
	}
	
	/**
	 * Delegates to the 5.5 SP2 support class, which performs the rest of the version chain; a null
	 * result stays null instead of being wrapped.
	 */
	public YFCDocument callApi(YFSContext oCtx, YFCDocument inXML, YFCDocument origInXML) {
		Document ret = new INVAdjustInventory55sp2To70sp3().execute(oCtx, inXML.getDocument());
		if ( ret != null ) return YFCDocument.getDocumentFor(ret);
		return null;
	}
	
	public String getApiName() {
		// This name identifies which API this compatibility class supports.
		return "adjustInventory";
	}

}
