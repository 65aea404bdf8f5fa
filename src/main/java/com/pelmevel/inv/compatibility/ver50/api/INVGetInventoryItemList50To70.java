package com.pelmevel.inv.compatibility.ver50.api;

import com.pelmevel.inv.compatibility.ver55.api.INVGetInventoryItemList55To70;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.bcsupport.YCPBCApiSupport;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.dom.YFCNodeList;

import java.util.Map;

/**
 * Backward compatibility support for getInventoryItemList. The template root is
 * renamed to InventoryList and the output root back to InventoryItemList.
 */
public class INVGetInventoryItemList50To70 extends YCPBCApiSupport {

	/**
	 * This is a API specific transformation of Input template. The root
	 * element is renamed to InventoryList.
	 * 
	 * @param oCtx
	 *            - The context of the BCSupport transformation
	 * @param prevTemplate
	 *            - The template that has been transformed by BCSupport to this
	 *            version
	 * @return The template, modified for this API.
	 */
	public YFCDocument convertTemplate(YFSContext oCtx,
			YFCDocument prevTemplate) {
		
		// The template is renamed so that the 5.5 layer receives the root name it expects;
		// convertOutput reverses the rename.
		renameRoot(prevTemplate, "InventoryList");		
				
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
	
	public YFCDocument callApi(YFSContext oCtx,
			YFCDocument inXML, YFCDocument origInXML) {

		INVGetInventoryItemList55To70 api55 = new INVGetInventoryItemList55To70();
		return YFCDocument.getDocumentFor(api55.execute(oCtx,inXML.getDocument()));
	}

	// Restores the previous root element name InventoryItemList.
	public YFCDocument convertOutput(YFSContext oCtx,
			YFCDocument apiOutXML, YFCDocument prevTemplateXML,
			YFCDocument modTemplateXML) {

		renameRoot(apiOutXML, "InventoryItemList");		
				
		return apiOutXML;
	}
	
    /**
     * Replaces the document root with a new element named toName carrying copies of the old root's
     * attributes and child nodes, including comments and text. Does nothing for a null document, a
     * missing root, or a root already named toName.
     */
    private static void renameRoot(YFCDocument doc, String toName) {
    	if ( doc == null)
    		return;
    	YFCElement root = doc.getDocumentElement();
    	if ( root == null) {
    		return;
    	}
    	if ( root.getTagName().equals(toName) ) {
    		return;
    	}
    	YFCElement newRoot = doc.createElement(toName);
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
    		// Deep clones are appended, so the new root holds copies rather than the original
    		// nodes.
    		YFCNode newNode = node.cloneNode(true);
    		newRoot.appendChild(newNode);
    	}
    	// The old root must be removed before the new one is appended, because a document holds
    	// only one root element.
    	doc.removeChild(root); // Now no root
    	doc.appendChild(newRoot); // Now has new root
    }

	public String getApiName() {
		return "getInventoryItemList";
	}  
	
	
    /**
     * Renames the root of a sample document containing nested elements, comments and text, then
     * prints the result.
     */
    public static void main(String[] args) throws Exception {
    	
    	String xml = "<!-- I wonder -->" +
    			"<InventoryItemList SomeAttr='Neat'>" +
    			"  <!-- wow -->" +
    			"   <SubItem Num='4'>" +
    			"     <SubSubItem Num='4.1'/>" +    		
    			"     <SubsItem Num='4.2'>" +
    			"           <E/><F A='b' B='c' C='d'/>" +
    			"     </SubsItem>" +
    			"     <SubItem Num='4.3'/>" +
    			"  </SubItem>" +
    			"   <SubItem Num='3'/>" +    			
    			"   <SubItem Num='2'/>" +
    			"   <SubItem Num='1'/>" +
    			"<!--hi -->" +
    			"ok" +
    			"</InventoryItemList>";    	
    	YFCDocument doc = YFCDocument.parse(xml);
    	renameRoot(doc, "ItemList");    	
    	System.out.println(doc.getString());
    	
    	
    }    	
}
