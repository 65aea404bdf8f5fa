package com.pelmevel.inv.compatibility.ver50.api;

import com.pelmevel.inv.compatibility.ver55.api.INVGetInventoryMismatch55sp2To70sp3;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.bcsupport.YCPBCApiSupport;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.Iterator;

import org.w3c.dom.Document;

/**
 * Backward compatibility support for getInventoryMismatch. Renames Lot to Tag
 * on the way in and Tag back to Lot on the way out.
 */
public class INVGetInventoryMismatch50sp2To70sp3 extends YCPBCApiSupport {

	/** 
	 * This is a API specific transformation of Output. The Tag element of
	 * each Item is renamed to Lot.
	 * @param oCtx - The context of the BCSupport transformation
	 * @param apiOutXML - The output document retrieved from this API
	 * @param prevTemplateXML - The template version to transform from 
	 * @param modTemplateXML - The template to which apiOutXML must be transformed
	 * @return The transformed output document 
	 */	
	public YFCDocument convertOutput(YFSContext oCtx, YFCDocument apiOutXML, YFCDocument prevTemplateXML, YFCDocument modTemplateXML) {
		
		// A null output passes through as null, and a document without a root is returned
		// unchanged.
		if ( apiOutXML == null ) return null;
		YFCElement root = apiOutXML.getDocumentElement();
		if ( root == null ) return apiOutXML;
		// for each item do the work
		YFCIterable children = root.getChildren();
		while ( ((Iterator) children).hasNext() ) {
			YFCElement child = (YFCElement) ((Iterator) children).next();
			// Only the first Tag child of each direct Item child of the root is renamed; other
			// children are skipped.
			if ( "Item".equals(child.getTagName()) ) {
				INVGetLotList50sp2To70sp3.renameTagToLot(child.getChildElement("Tag"));
			}
		}
		
		return apiOutXML;
	}
	
	/** 
	 * This is a API specific transformation of template. The Lot element of
	 * the Item is renamed to Tag.
	 * @param oCtx - The context of the BCSupport transformation
	 * @param prevTemplate - The template that has been transformed by BCSupport to this version
	 * @return The template modified for this API 
	 */	
	public YFCDocument convertTemplate(YFSContext oCtx, YFCDocument prevTemplate) {
		
		// Only the first Item under the root and its first Lot child are renamed.
		if ( prevTemplate == null ) return prevTemplate;
		// get <Item> element
		YFCElement root = prevTemplate.getDocumentElement();
		if ( root == null ) {
			return prevTemplate;
		}
		YFCElement eItem = root.getChildElement("Item");
		if ( eItem == null ) {
			return prevTemplate;
		}
		INVGetLotList50sp2To70sp3.renameLotToTag(eItem.getChildElement("Lot"));
		return prevTemplate;
	}	
	
	/** 
	 * This is a API specific transformation of Input document.
	 * @param oCtx - The context of the BCSupport transformation
	 * @param prevInXML - The input document that has been transformed to this version
	 * @return The input document customized for this API 
	 */	
	public YFCDocument convertInput(YFSContext oCtx, YFCDocument prevInXML) {

		// rename Lot to Tag (and InventoryLotKey to InventoryTagKey) in the snapshot supply details
		INVGetInventorySnapShot50sp2To70sp3.convertInventorySnapshot(prevInXML, "Lot", "Tag");
		return prevInXML;
	}
	

	public YFCDocument callApi(YFSContext oCtx, YFCDocument inXML, YFCDocument origInXML) {
		Document ret = new INVGetInventoryMismatch55sp2To70sp3().execute(oCtx, inXML.getDocument());
		if ( ret != null ) return YFCDocument.getDocumentFor(ret);
		return null;
	}

	public String getApiName() {
		return "getInventoryMismatch";
	}

}
