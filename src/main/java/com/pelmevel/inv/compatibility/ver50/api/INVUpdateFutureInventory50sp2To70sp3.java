/*
 * Adapts updateFutureInventory so that only the request is converted. In each SupplyDetails
 * element under the input root, the child named Lot is passed to the shared rename helper to
 * become Tag. The request then goes to the 5.5 adapter's execute. Template and output are returned
 * exactly as given, and a null API result is returned as null rather than wrapped.
 */
package com.pelmevel.inv.compatibility.ver50.api;

import com.pelmevel.inv.compatibility.ver55.api.INVUpdateFutureInventory55sp2To70sp3;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.bcsupport.YCPBCApiSupport;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;

import org.w3c.dom.Document;

public class INVUpdateFutureInventory50sp2To70sp3 extends YCPBCApiSupport {

	@Override
	public YFCDocument convertTemplate(YFSContext oCtx, YFCDocument prevTemplate) {
		//No conversion needed for Template
		return prevTemplate;
	}
	
	@Override
	public YFCDocument convertOutput(YFSContext oCtx, YFCDocument apiOutXML, YFCDocument prevTemplateXML, YFCDocument modTemplateXML) {
		//No conversion needed for Output XML
		return apiOutXML;
	}

	@Override
	public YFCDocument convertInput(YFSContext oCtx, YFCDocument prevInXML) {
		// The helper works on prevInXML itself, and that same object is returned rather than a
		// converted copy.
		convertFutureInventoryInput(prevInXML, "Lot", "Tag");
		return prevInXML;
	}

	@Override
	public YFCDocument callApi(YFSContext oCtx, YFCDocument inXML, YFCDocument origInXML) {
		Document ret = new INVUpdateFutureInventory55sp2To70sp3().execute(oCtx, inXML.getDocument());
		if( ret != null ){
			return YFCDocument.getDocumentFor(ret);
		}
		return null;
	}

	@Override
	public String getApiName(){
		return "updateFutureInventory";
	}
	
	/**
	 * Performs the same walk as convertSupplyDetails in INVGetSupplyDetails50sp2To70sp3. It
	 * returns immediately on a null document or null root. Otherwise it visits each SupplyDetails
	 * element and passes its fromElemName child to INVGetLotList50sp2To70sp3.renameLotOrTag.
	 */
	static void convertFutureInventoryInput(YFCDocument doc, String fromElemName, String toElemName){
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
	 * Manual driver that loads a document from a local file, applies the input-direction rename
	 * from Lot to Tag and prints the outcome.
	 */
	public static void main(String[] args){
		YFCDocument doc = YFCDocument.getDocumentForXMLFile("C:\\invSupply-out.xml");
		convertFutureInventoryInput(doc, "Lot", "Tag");
		System.out.println(doc.getString());
	}
}
