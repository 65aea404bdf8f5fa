package com.pelmevel.inv.compatibility.ver50.api;

import com.pelmevel.inv.compatibility.ver55.api.INVGetLotList55sp2To70sp3;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.bcsupport.YCPBCApiSupport;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.util.YFCCommon;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Backward compatibility support for getLotList.
 *   LotList/Lot --> TagList/Tag
 *   Lot/InventoryLotKey --> Tag/InventoryTagKey
 */
public class INVGetLotList50sp2To70sp3 extends YCPBCApiSupport {

	/** 
	 * This is a API specific transformation of template. LotList is renamed
	 * to TagList and its Lot child to Tag.
	 * @param oCtx - The context of the BCSupport transformation
	 * @param prevTemplate - The template that has been transformed by BCSupport to this version
	 * @return The template modified for this API 
	 */	
	public YFCDocument convertTemplate(YFSContext oCtx, YFCDocument prevTemplate) {
		if ( prevTemplate == null ) return null;
		YFCElement root = prevTemplate.getDocumentElement();
		if ( root == null ) return prevTemplate;
		// rename LotList --> TagList
		root = renameElement( root, "TagList");
	
		// Lot --> Tag, Lot/InventoryLotKey --> Tag/InventoryTagKey
		renameLotToTag(root.getChildElement("Lot"));
		return prevTemplate;
	}	
	
	/** 
	 * This is a API specific transformation of Output. The root is renamed
	 * to LotList and its Tag children to Lot.
	 * @param oCtx - The context of the BCSupport transformation
	 * @param apiOutXML - The output document retrieved from this API
	 * @param prevTemplateXML - The template version to transform from 
	 * @param modTemplateXML - The template to which apiOutXML must be transformed
	 * @return The transformed output document 
	 */	
	public YFCDocument convertOutput(YFSContext oCtx, YFCDocument apiOutXML, YFCDocument prevTemplateXML, YFCDocument modTemplateXML) {
		
		if ( apiOutXML == null ) return null;
		YFCElement root = apiOutXML.getDocumentElement();
		if ( root == null ) return apiOutXML;
		// TagList --> LotList
		root = renameElement( root, "LotList");

		// Tag --> Lot, Tag/InventoryTagKey --> Lot/InventoryLotKey
		YFCIterable children = root.getChildren();
		while ( ((Iterator) children).hasNext() ) {
			YFCElement child = (YFCElement) ((Iterator) children).next();
			// Every direct child is passed to the rename, but only children named Tag are renamed.
			renameTagToLot(child);
		}
		return apiOutXML;
	}	
	
	/** 
	 * This is a API specific transformation of Input document. The root Lot
	 * is renamed to Tag.
	 * @param oCtx - The context of the BCSupport transformation
	 * @param prevInXML - The input document that has been transformed to this version
	 * @return The input document customized for this API 
	 */	
	public YFCDocument convertInput(YFSContext oCtx, YFCDocument prevInXML) {
		// rename Lot to Tag
		renameRoot(prevInXML, "Tag");
		// rename InventoryLotKey to 	InventoryTagKey		
		if( prevInXML != null ) {
			YFCElement root = prevInXML.getDocumentElement();
			if ( root != null ) {
				if ( root.hasAttribute("InventoryLotKey") ) {
					root.setAttribute("InventoryTagKey", root.getAttribute("InventoryLotKey"));
				}
			}
		}
		return prevInXML;
	}	

	
	public YFCDocument callApi(YFSContext oCtx, YFCDocument inXML, YFCDocument origInXML) {
		Document ret = new INVGetLotList55sp2To70sp3().execute(oCtx, inXML.getDocument());
		if ( ret != null ) return YFCDocument.getDocumentFor(ret);
		return null;
	}

	public String getApiName() {
		return "getLotList";
	}

	static YFCElement renameTagToLot(YFCElement elem) {
		return renameLotOrTag(elem, "Tag", "Lot");		
	}

	static YFCElement renameLotToTag(YFCElement elem) {
		return renameLotOrTag(elem, "Lot", "Tag");		
	}
	
	
	/**
	 * Renames elem only when it is named fromName, for example Lot to Tag with InventoryLotKey
	 * copied to InventoryTagKey while the old key is also kept. Returns the replacement element,
	 * or elem unchanged otherwise.
	 */
	static YFCElement renameLotOrTag(YFCElement elem, String fromName, String toName) {
		if ( elem != null && YFCCommon.equals(elem.getTagName(), fromName) ) {
			String fromKey = "Inventory" + fromName + "Key";
			String toKey = "Inventory" + toName + "Key";
			elem = renameElement(elem, toName);
		    if ( elem.hasAttribute(fromKey)) {
		    	elem.setAttribute(toKey, elem.getAttribute(fromKey));		    	
		    }			
		}
		return elem;
	}

    static void renameRoot(YFCDocument doc, String toName) {
    	if ( doc == null)
    		return;
    	YFCElement root = doc.getDocumentElement();
    	renameElement( root, toName);    	
    }	

    // rename the element. Note that original element is removed and not returned.
    static YFCElement renameElement(YFCElement root, String toName) {
    	if ( root == null ) {
    		return null;
    	}
    	if ( root.getTagName().equals(toName) ) {
    		return root;
    	}
    	YFCElement newRoot = root.getOwnerDocument().createElement(toName);
    	// clone the attributes
    	Map map = root.getAttributes();
    	newRoot.setAttributes(map);
    	// clone the children nodes
    	YFCNodeList children = root.getChildNodes();
    	int len = children.getLength();
    	for(int i=0;i<len; i++) {
    		YFCNode node = children.item(i);
    		if ( node == null)
    			continue;
    		YFCNode newNode = node.cloneNode(true);
    		newRoot.appendChild(newNode);
    	}
    	YFCElement parent = root.getParentElement();
    	if ( parent == null) {
    		YFCDocument doc = root.getOwnerDocument();
        	doc.removeChild(root); // it'll remove associated children too in process
        	doc.appendChild(newRoot); // Now has new root    		
    	} else {
    		// The new element is inserted before the old one is removed, so it keeps the original
    		// position among its siblings.
    		parent.insertBefore(newRoot, root);
    		parent.removeChild(root);
    		
    	}
    	return newRoot;
    }
    
    /**
     * Runs convertOutput on a sample TagList without a context and prints the LotList result.
     */
    public static void main(String[] args) throws Exception {
    	
    	String xml = "<TagList attr=''>" +
    			"   <Tag Num='4' InventoryTagKey='1234'>" +
    			"     <SubItem Num='4.1'/>" +
    			"     <SubItem Num='4.2'/>" +    		    			
    			"  </Tag>" +
    			"   <Tag Num='5' InventoryTagKey='4321'>" +
    			"     <SubItem Num='5.1'/>" +
    			"     <SubItem Num='5.2'/>" +     			    			    			
    			"  </Tag>" +
    			"   <Tag/>" +    			    			
    			"</TagList>";    	
    	YFCDocument doc = YFCDocument.parse(xml);
    	doc = new INVGetLotList50sp2To70sp3().convertOutput(null, doc, null, null);
    	    	
    	System.out.println(doc.getString());
    	
    	
    }    
}
