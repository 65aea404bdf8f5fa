/*
 * Adapts the getResourcePoolList API to an older input layout. convertInput adds a person info
 * child carrying the zip and country values from the root's ServicedZipCode and
 * ServicedCountryCode attributes, unless that child is already present. callApi hands the
 * document's DOM to INVApiImpl.getResourcePoolList, and the output and template conversions return
 * their input unchanged.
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

public class INVGetResourcePoolList73 extends YCPBCApiSupport {

	/**
	 * A null Document from INVApiImpl gives a null YFCDocument; otherwise the returned DOM is
	 * wrapped without further changes.
	 */
	public YFCDocument callApi(YFSContext oCtx, YFCDocument inXML, YFCDocument origInXML) {
		INVApiImpl oImpl = new INVApiImpl();
		Document oDoc = oImpl.getResourcePoolList(oCtx, inXML.getDocument());
		if (oDoc != null) 
			return YFCDocument.getDocumentFor(oDoc);

		return null;
	}

	public YFCDocument convertInput(YFSContext oCtx, YFCDocument prevInXML) {
		if (prevInXML != null) {
			YFCElement oElement = prevInXML.getDocumentElement();
			// The attribute copy runs only when the root lacks a person info child, so a
			// caller-supplied child is never merged with or overwritten by the serviced
			// attributes.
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
        	// If both ServicedZipCode and ServicedCountryCode are void, no child is added. If only
        	// ServicedCountryCode is set, for example "US", the child gets Country="US" and no
        	// ZipCode.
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
		return "getResourcePoolList";
	}
}
