package com.pelmevel.inv.compatibility.ver50.api;

import com.pelmevel.inv.compatibility.ver55.api.INVGetInventorySupply55sp2To70sp3;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.bcsupport.YCPBCApiSupport;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;

import org.w3c.dom.Document;

/**
 * Backward compatibility support for getInventorySupply. Renames Lot to Tag
 * in the template and Tag back to Lot in the output.
 */
public class INVGetInventorySupply50sp2To70sp3 extends YCPBCApiSupport {


	/** 
	 * This is a API specific transformation of template. Lot elements and keys
	 * of each InventorySupply are renamed to Tag.
	 * @param oCtx - The context of the BCSupport transformation
	 * @param prevTemplate - The template that has been transformed by BCSupport to this version
	 * @return The template modified for this API 
	 */	
	public YFCDocument convertTemplate(YFSContext oCtx, YFCDocument prevTemplate) {
    	convertInventorySupplyOutput(prevTemplate, "Lot", "Tag");
		return prevTemplate;
	}	
	
	/** 
	 * This is a API specific transformation of Output. Tag elements and keys
	 * of each InventorySupply are renamed to Lot.
	 * @param oCtx - The context of the BCSupport transformation
	 * @param apiOutXML - The output document retrieved from this API
	 * @param prevTemplateXML - The template version to transform from 
	 * @param modTemplateXML - The template to which apiOutXML must be transformed
	 * @return The transformed output document 
	 */	
	public YFCDocument convertOutput(YFSContext oCtx, YFCDocument apiOutXML, YFCDocument prevTemplateXML, YFCDocument modTemplateXML) {
    	convertInventorySupplyOutput(apiOutXML, "Tag", "Lot");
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
    	
		// No need to do anything
		return prevInXML;
	}

	public YFCDocument callApi(YFSContext oCtx, YFCDocument inXML, YFCDocument origInXML) {
		Document ret = new INVGetInventorySupply55sp2To70sp3().execute(oCtx, inXML.getDocument());
		if ( ret != null ) return YFCDocument.getDocumentFor(ret);
		return null;
	}

	public String getApiName() {
		return "getInventorySupply";
	}

	
	/**
	 * Applies to every InventorySupply element at any depth below the root, not only to direct
	 * children.
	 */
	static void convertInventorySupplyOutput(YFCDocument doc, String fromElemName, String toElemName) {
		if ( doc == null)
			return;
		YFCElement root = doc.getDocumentElement();
		if ( root == null)
			return;
		
	    YFCNodeList lst = root.getElementsByTagName("InventorySupply");
	    for(int i=0;i<lst.getLength();i++) {
	    	YFCElement elem = (YFCElement) lst.item(i);
	    	INVGetLotList50sp2To70sp3.renameLotOrTag(elem.getChildElement(fromElemName), fromElemName, toElemName);
	    	// The old key attribute is kept, so both InventoryLotKey and InventoryTagKey appear on
	    	// the element.
	    	if ( elem.hasAttribute("Inventory" + fromElemName+"Key")) {
	    		elem.setAttribute("Inventory" + toElemName+"Key", elem.getAttribute("Inventory" + fromElemName+"Key"));
	    	}
	    }
	}
    public static void main(String[] args) {
    
    	YFCDocument doc = YFCDocument.getDocumentForXMLFile("C:\\invSupply-out.xml");
    	convertInventorySupplyOutput(doc, "Tag", "Lot");
    	System.out.println(doc.getString());
        
    }
}
