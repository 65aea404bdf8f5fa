package com.pelmevel.inv.compatibility.ver50.api;

import com.pelmevel.inv.compatibility.ver55.api.INVGetReservation55sp2To70sp3;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.bcsupport.YCPBCApiSupport;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;

import org.w3c.dom.Document;

/**
 * Backward compatibility support for getReservation. Copies LotKey to TagKey
 * in the template and TagKey back to LotKey in the output.
 */
public class INVGetReservation50sp2To70sp3 extends YCPBCApiSupport {

	/**
	 * This is a API specific transformation of Input template. LotKey of each
	 * ItemReservation is copied to TagKey.
	 * 
	 * @param oCtx
	 *            - The context of the BCSupport transformation
	 * @param prevTemplate
	 *            - The template that has been transformed by BCSupport to this
	 *            version
	 * @return The template, modified for this API.
	 */
	public YFCDocument convertTemplate(YFSContext oCtx, YFCDocument prevTemplate) {

		convertItemReservations(prevTemplate, "Lot", "Tag");
		return prevTemplate;
	}

	/**
	 * This is a API specific transformation of Output. TagKey of each
	 * ItemReservation is copied to LotKey.
	 * 
	 * @param oCtx
	 *            - The context of the BCSupport transformation
	 * @param apiOutXML
	 *            - The output document retrieved from this API
	 * @param prevTemplateXML
	 *            - The template version to transform from
	 * @param modTemplateXML
	 *            - The template to which apiOutXML must be transformed
	 * @return The transformed output document
	 */
	public YFCDocument convertOutput(YFSContext oCtx,
			YFCDocument apiOutXML, YFCDocument prevTemplateXML,
			YFCDocument modTemplateXML) {
		
		convertItemReservations(apiOutXML, "Tag", "Lot");
		return apiOutXML;
	}

	/**
	 * This is a API specific transformation of Input document. The input is
	 * returned unchanged.
	 * 
	 * @param oCtx
	 *            - The context of the BCSupport transformation
	 * @param prevInXML
	 *            - The input document that has been transformed to this version
	 * @return The input document
	 */
	public YFCDocument convertInput(YFSContext oCtx, YFCDocument prevInXML) {
		
		// No need to do anything.
		return prevInXML;
	}
	
	public YFCDocument callApi(YFSContext oCtx, YFCDocument inXML, YFCDocument origInXML) {
		Document ret = new INVGetReservation55sp2To70sp3().execute(oCtx, inXML.getDocument());
		if ( ret != null ) return YFCDocument.getDocumentFor(ret);
		return null;
	}

	/**
	 * Copies fromElemName+"Key" to toElemName+"Key" on every ItemReservation at any depth; the
	 * original attribute is kept.
	 */
	static void convertItemReservations(YFCDocument doc, String fromElemName, String toElemName) {
		if ( doc == null)
			return;
		YFCElement root = doc.getDocumentElement();
		if ( root == null)
			return;
		
	    YFCNodeList lst = root.getElementsByTagName("ItemReservation");
	    String fromKey = fromElemName+"Key";
	    String toKey = toElemName+"Key";
	    for(int i=0;i<lst.getLength();i++) {
	    	YFCElement elem = (YFCElement) lst.item(i);
	    	if ( elem == null)
	    		continue;
	    	if ( elem.hasAttribute(fromKey)) {
	    		elem.setAttribute(toKey, elem.getAttribute(fromKey));
	    	}
	    }
	}

	public String getApiName() {
		return "getReservation";
	}
}
