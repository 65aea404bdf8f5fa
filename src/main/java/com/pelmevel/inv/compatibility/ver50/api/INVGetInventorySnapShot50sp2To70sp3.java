package com.pelmevel.inv.compatibility.ver50.api;

import com.pelmevel.inv.compatibility.ver55.api.INVGetInventorySnapShot55sp2To70sp3;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.bcsupport.YCPBCApiSupport;
import com.pelmevel.ycp.common.YCPDomUtils;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;

import java.util.Iterator;

import org.w3c.dom.Document;

/**
 * Backward compatibility support for getInventorySnapShot. Renames Lot to Tag
 * in the template and Tag back to Lot in the output.
 */
public class INVGetInventorySnapShot50sp2To70sp3 extends YCPBCApiSupport {

	/** 
	 * This is a API specific transformation of template. Lot elements of the
	 * supply details are renamed to Tag.
	 * @param oCtx - The context of the BCSupport transformation
	 * @param prevTemplate - The template that has been transformed by BCSupport to this version
	 * @return The template modified for this API 
	 */	
	public YFCDocument convertTemplate(YFSContext oCtx, YFCDocument prevTemplate) {
		// Template and output use opposite directions, so the output comes back in the Lot names
		// the template was written in.
		convertInventorySnapshot(prevTemplate, "Lot", "Tag");
		return prevTemplate;
	}	
	
	/** 
	 * This is a API specific transformation of Output. Tag elements of the
	 * supply details are renamed to Lot.
	 * @param oCtx - The context of the BCSupport transformation
	 * @param apiOutXML - The output document retrieved from this API
	 * @param prevTemplateXML - The template version to transform from 
	 * @param modTemplateXML - The template to which apiOutXML must be transformed
	 * @return The transformed output document 
	 */	
	public YFCDocument convertOutput(YFSContext oCtx, YFCDocument apiOutXML, YFCDocument prevTemplateXML, YFCDocument modTemplateXML) {
		
		convertInventorySnapshot(apiOutXML, "Tag", "Lot");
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
		Document ret = new INVGetInventorySnapShot55sp2To70sp3().execute(oCtx, inXML.getDocument());
		if ( ret != null ) return YFCDocument.getDocumentFor(ret);
		return null;
	}

	@Override
	public String getApiName() {
		return "getInventorySnapShot";
	}

	
	/**
	 * Renames the first fromElemName child of each SupplyDetails under each Item of every
	 * /InventorySnapShot/ShipNode, and copies its Inventory key attribute to the new name. Nothing
	 * happens if the ShipNode element is absent.
	 */
	static void convertInventorySnapshot(YFCDocument docInventorySnapShot, String fromElemName, String toElemName) {
		
		if ( docInventorySnapShot == null)
			return;
		YFCElement root = docInventorySnapShot.getDocumentElement();
		YFCElement eShipNode = YCPDomUtils.getElementForPath("xml:/InventorySnapShot/ShipNode", root );
		if ( eShipNode == null ) {
			return;
		}
		YFCIterable shipNodes = root.getChildren();
		while ( ((Iterator) shipNodes).hasNext() ) {
		eShipNode = (YFCElement) ((Iterator) shipNodes).next();
		if ( !YFCCommon.equals("ShipNode", eShipNode.getTagName())) {
			continue;
		}
		YFCIterable children = eShipNode.getChildren();
		while ( ((Iterator) children).hasNext() ) {
			YFCElement eItem = (YFCElement) ((Iterator) children).next();
			if ( !YFCCommon.equals("Item", eItem.getTagName())) {
				// Only Item elements are processed; other children of ShipNode are skipped.
				continue; // only Item elements
			}
			YFCIterable children1 = eItem.getChildren();
			while ( ((Iterator) children1).hasNext() ) {
				YFCElement eSupplyDetails = (YFCElement) ((Iterator) children1).next();
				if ( !YFCCommon.equals("SupplyDetails", eSupplyDetails.getTagName()) ) {
					continue;
				}
				// A SupplyDetails without a matching child passes null, which the rename ignores.
				INVGetLotList50sp2To70sp3.renameLotOrTag(eSupplyDetails.getChildElement(fromElemName), fromElemName, toElemName);
			}
		}
		}
	}	
	
    public static void main(String[] args) {
    
    	// Reads a local sample snapshot file and prints it after converting Tag to Lot.
    	YFCDocument doc = YFCDocument.getDocumentForXMLFile("C:\\invSnapShot-out.xml");
    	convertInventorySnapshot(doc, "Tag", "Lot");
    	
    	System.out.println(doc.getString());
        
    }
}
