/*
 * Creates inventory activity records from an InventoryActivityList XML document by loading it into
 * an activity collection, writing the collection to the database and returning the collection's
 * resulting XML as a W3C document.
 */
package com.pelmevel.inv.business.inventory.activity;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.japi.YFSEnvironment;

import org.w3c.dom.Document;

public class INVInventoryActivityManager {
	// This method creates InventoryActivityList
	public Document createInventoryActivityList(YFSEnvironment env, Document inDoc)  {
		// A null document, a void root or any other root tag fails with error code YFS10363 before
		// any database work.
		if(inDoc == null || YFCCommon.isVoid(inDoc.getDocumentElement()) || !inDoc.getDocumentElement().getTagName().equals("InventoryActivityList")) {
			throw new YFCException("YFS10363");
		}
		
		YFCElement root = YFCDocument.getDocumentFor(inDoc).getDocumentElement();
		YFS_Inventory_Activity_Collection collection = YFS_Inventory_Activity_Collection.newInstance((YFSContext)env);

		collection.readXML(root);
		collection.performDBOperations();
		YFCDocument outDoc = collection.getXML(null).getOwnerDocument();
		return outDoc.getDocument();
	}
}
