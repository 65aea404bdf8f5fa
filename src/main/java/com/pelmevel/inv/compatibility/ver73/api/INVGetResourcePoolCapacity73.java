/*
 * Adapts the getResourcePoolCapacity API to an older input layout. convertInput builds a person
 * info child from the root's ServicedZipCode and ServicedCountryCode attributes when no such child
 * exists. callApi passes the document's DOM to INVApiImpl, while output and template are returned
 * unchanged.
 */
package com.pelmevel.inv.compatibility.ver73.api;

import com.pelmevel.inv.api.INVApiImpl;
import com.pelmevel.shared.dbclasses.YFS_Person_InfoDBHome;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.bcsupport.YCPBCApiSupport;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;

import org.w3c.dom.Document;

public class INVGetResourcePoolCapacity73 extends YCPBCApiSupport {

	/**
	 * The result is wrapped back into a YFCDocument; a null from INVApiImpl yields null here
	 * rather than an empty document.
	 */
	public YFCDocument callApi(YFSContext oCtx, YFCDocument inXML, YFCDocument origInXML) {
		INVApiImpl oImpl = new INVApiImpl();
		Document oDoc = oImpl.getResourcePoolCapacity(oCtx, inXML.getDocument());
		if (oDoc != null)
			return  YFCDocument.getDocumentFor(oDoc);

		return null;
	}

	public YFCDocument convertInput(YFSContext oCtx, YFCDocument prevInXML) {
		if (prevInXML != null) {
			YFCElement oElement = prevInXML.getDocumentElement();
			// An existing person info child is kept as it is, so the serviced attributes are
			// copied only when the caller sent no such child. The root attributes stay in place
			// either way.
			if (oElement.getChildElement(YFS_Person_InfoDBHome.getInstance().getXMLName()) == null)
			   moveAttributesToPersonInfoXMLNode(oElement);
		}
		return prevInXML;
	}

    // Copies the serviced zip and country attributes into a new person info child element.
    private void moveAttributesToPersonInfoXMLNode(YFCElement e) {
    	if (e != null) {
            String sZip = e.getAttribute("ServicedZipCode"),
        			sCountry = e.getAttribute("ServicedCountryCode");
        	// A child is created only if at least one value is non-void; for example,
        	// ServicedZipCode="12345" alone yields a child with only ZipCode set.
        	if (YFCCommon.isVoid(sZip) == false || YFCCommon.isVoid(sCountry) == false) {
        		YFCElement ePI = e.createChild(YFS_Person_InfoDBHome.getInstance().getXMLName());
        		if (YFCCommon.isVoid(sZip) == false)
        			ePI.setAttribute("ZipCode", sZip);
        		if (YFCCommon.isVoid(sCountry) == false)
        			ePI.setAttribute("Country", sCountry);
        	}
    	}
    }

	public YFCDocument convertOutput(YFSContext oCtx, YFCDocument apiOutXML, YFCDocument prevTemplateXML, YFCDocument modTemplateXML) {
		return apiOutXML;
	}

	public YFCDocument convertTemplate(YFSContext oCtx, YFCDocument prevTemplate) {
		return prevTemplate;
	}

	public String getApiName() {
		return "getResourcePoolCapacity";
	}
}
