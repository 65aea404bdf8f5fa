/*
 * Maps Lot to Tag on the way into getSupplyDetails and Tag back to Lot on the way out.
 * convertTemplate renames the Lot child of each SupplyDetails element in the template to Tag.
 * callApi passes the input unchanged to the 5.5 adapter's execute. convertOutput renames the Tag
 * child of each SupplyDetails element in the returned document back to Lot. Both renames go
 * through convertSupplyDetails, which edits the given document in place.
 */
package com.pelmevel.inv.compatibility.ver50.api;

import com.pelmevel.inv.compatibility.ver55.api.INVGetSupplyDetails55sp2To70sp3;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.bcsupport.YCPBCApiSupport;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;

import org.w3c.dom.Document;

public class INVGetSupplyDetails50sp2To70sp3 extends YCPBCApiSupport {

	@Override
	public YFCDocument convertTemplate(YFSContext oCtx, YFCDocument prevTemplate) {
		convertSupplyDetails(prevTemplate, "Lot", "Tag");
		return prevTemplate;
	}
	
	@Override
	public YFCDocument convertOutput(YFSContext oCtx, YFCDocument apiOutXML, YFCDocument prevTemplateXML, YFCDocument modTemplateXML) {
		convertSupplyDetails(apiOutXML, "Tag", "Lot");
		return apiOutXML;
	}

	@Override
	public YFCDocument convertInput(YFSContext oCtx, YFCDocument prevInXML) {
		return prevInXML;
	}

	@Override
	public YFCDocument callApi(YFSContext oCtx, YFCDocument inXML, YFCDocument origInXML) {
		// A null result from execute is returned as null rather than wrapped in a YFCDocument.
		Document ret = new INVGetSupplyDetails55sp2To70sp3().execute(oCtx, inXML.getDocument());
		if(ret != null){
			return YFCDocument.getDocumentFor(ret);
		}
		return null;
	}

	@Override
	public String getApiName(){
		return "getSupplyDetails";
	}
	
	/**
	 * Returns at once on a null document or a document without a root. Otherwise, for each
	 * SupplyDetails element under the root, it hands the child that getChildElement returns for
	 * fromElemName to INVGetLotList50sp2To70sp3.renameLotOrTag.
	 */
	static void convertSupplyDetails(YFCDocument doc, String fromElemName, String toElemName){
		if(doc == null){
			return;
		}		
		
		YFCElement root = doc.getDocumentElement();
		if (root == null){
			return;
		}
		
		YFCNodeList lst = root.getElementsByTagName("SupplyDetails");
		for(int i=0; i<lst.getLength(); i++){
			YFCElement elem = (YFCElement) lst.item(i);
			INVGetLotList50sp2To70sp3.renameLotOrTag(elem.getChildElement(fromElemName), fromElemName, toElemName);
		}	
	}
	
	/**
	 * Manual driver that loads a saved output document from a local file, applies the
	 * output-direction rename from Tag to Lot and prints the result.
	 */
	public static void main(String[] args){
		YFCDocument doc = YFCDocument.getDocumentForXMLFile("C:\\invSupplyDetails-out.xml");
		convertSupplyDetails(doc, "Tag", "Lot");
		System.out.println(doc.getString());
	}
}
