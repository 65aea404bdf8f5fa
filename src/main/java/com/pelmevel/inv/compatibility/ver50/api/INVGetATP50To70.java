package com.pelmevel.inv.compatibility.ver50.api;

import com.pelmevel.inv.compatibility.ver55.api.INVGetATP55To70;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.bcsupport.YCPBCApiSupport;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

/**
 * Backward compatibility support for getATP. Copies the TagControl attribute of
 * the output Item element to LotControl.
 */
public class INVGetATP50To70 extends YCPBCApiSupport {

	/**
	 * This is a API specific transformation of Input template.
	 * 
	 * @param oCtx
	 *            - The context of the BCSupport transformation
	 * @param prevTemplate
	 *            - The template that has been transformed by BCSupport to this
	 *            version
	 * @return The template, returned unchanged.
	 */
	public YFCDocument convertTemplate(YFSContext oCtx,
			YFCDocument prevTemplate) {
		return prevTemplate;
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
		return prevInXML;
	}

	/**
	 * This is a API specific transformation of Output. The TagControl
	 * attribute of the Item element is copied to LotControl.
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

		YFCElement root = apiOutXML.getDocumentElement();
		// Each level is checked for null so a template that trims the output to no root or no Item
		// passes through untouched.
		if (root != null) {
			// get <Item> element
			YFCElement eItem = root.getChildElement("Item");
			if (eItem != null) {
				String lotNum = eItem.getAttribute("TagControl");
				// LotControl is added alongside TagControl, not in place of it, so both attributes
				// appear in the output.
				if (lotNum != null) {
					eItem.setAttribute("LotControl", lotNum);
				}
			}
		}
		return apiOutXML;
	}

	public YFCDocument callApi(YFSContext oCtx,
			YFCDocument inXML, YFCDocument origInXML) {

		INVGetATP55To70 api55 = new INVGetATP55To70();
		// Unlike the other support classes here, the result is wrapped without a null check.
		return YFCDocument.getDocumentFor(api55.execute(oCtx,inXML.getDocument()));
	}

	public String getApiName() {
		return "getATP";
	}

}
