/*
 * Produces the XML for a global serial number, with extension hooks and old-value details. getXML
 * first passes the template to the beforeGetXml extensions and builds the element through the
 * parent. It then adds audit references and, when the template asks for any Old-prefixed element,
 * the old serial, old inventory item and old tag detail taken from the OldSerialObject attribute.
 * Last, it hands the element to the afterGetXml extensions and returns their massaged element.
 * getInventory_Item loads the related item through the inventory cache the first time it is
 * needed.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Global_Serial_Num;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ycp.struct.YCPGenericOutputStruct;
import com.pelmevel.shared.ycp.struct.YCPGenericTemplateStruct;
import com.pelmevel.ycp.core.YCPExtensionPointRegistry;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.Iterator;
import java.util.Map;

public class YFS_Global_Serial_NumImpl extends YFS_Global_Serial_Num {

	@Override
    public YFCElement getXML(YFCDocument doc, YFCElement template, String nodeName) {
		YCPExtensionPointRegistry epr = YCPExtensionPointRegistry.getInstance();		
        YFSContext oEnv = (YFSContext)getDBContext(); 
		
		//Call into EPR for before XML Output Mapping and passing the template info to it.
        YCPGenericTemplateStruct templateStruct = new YCPGenericTemplateStruct();	
		templateStruct.setTemplateElement(template);
		// Extensions receive the template before the parent uses it to build the element.
		epr.invokeExtensions(oEnv, "com.pelmevel.yim.ep.YFS_Global_Serial_Num.beforeGetXml", templateStruct);
		
		YFCElement retval = super.getXML(doc, template, nodeName);		
				
		massageGetXMLOutput(doc, retval, template, nodeName);
		
		//Let the after-output extensions massage the produced element
		YCPGenericOutputStruct outputStruct = new YCPGenericOutputStruct();		
		outputStruct.setOutputElement(retval);
		epr = YCPExtensionPointRegistry.getInstance();
		epr.invokeExtensions(oEnv, "com.pelmevel.yim.ep.YFS_Global_Serial_Num.afterGetXml", outputStruct);
		// The caller gets whatever element the output struct reports, not retval itself.
		YFCElement outputElement = outputStruct.getMassagedOutputElement();
		return outputElement;
    }

	private void massageGetXMLOutput(YFCDocument doc, YFCElement retval,
			YFCElement template, String nodeName) {

		//Copy the audit references when the template asks for the Audit element.
		YFCElement tempAuditElement = (template!=null?template.getChildElement("Audit"):null);
		Map auditRefs = (Map)getAttribute("AuditReference");
		// Audit data is added only when the template has an Audit child and the AuditReference
		// attribute is set; the true flag asks for the Audit child to be created when missing.
		if (tempAuditElement!=null && auditRefs!=null) {
			YFCElement auditElement = retval.getChildElement("Audit", true);			 
			auditElement.setAttributes(auditRefs);
		}
		
		
				
		YFS_Global_Serial_Num oOldSerial = (YFS_Global_Serial_Num)getAttribute("OldSerialObject");		
		// Without a template, or when no element in it starts with Old, no old values are added.
		if(template==null || !oldValuesRequired(template)) {			
			return;
		}
		
		
		YFCElement tempOldSerialElem = template.getChildElement("OldSerial");
	    // The old serial is rendered under the name Serial using the OldSerial template, and only
	    // its attributes are copied into the new OldSerial child.
	    if(tempOldSerialElem!=null && oOldSerial!=null){	
	    	YFCElement oldSerialElem = retval.createChild("OldSerial");
	        YFCElement dummySerialElem = oOldSerial.getXML(doc, tempOldSerialElem, "Serial");
	        oldSerialElem.setAttributes(dummySerialElem.getAttributes());	            	   
		  }
	    
	    YFCElement tempInvItemElem = template.getChildElement("InventoryItem");
	    if(tempInvItemElem!=null && oOldSerial!=null){
	    	YFCElement tempOldInvItemElem = tempInvItemElem.getChildElement("OldInventoryItem");
	    	if(tempOldInvItemElem!=null){
	    		// OldInventoryItem is written only when the old serial had an inventory item.
	    		if(oOldSerial.getInventory_Item()!=null){			    		
	    			YFCElement oldInvItemElem = retval.getChildElement("InventoryItem", true).createChild("OldInventoryItem");
	    			YFCElement dummyInvElem = oOldSerial.getInventory_Item().getXML(doc, tempOldInvItemElem, "InventoryItem");
	    			oldInvItemElem.setAttributes(dummyInvElem.getAttributes());
	    		}
	    	}
		  }
		
	    YFCElement tempTagDtlElem = template.getChildElement("TagDetail");
		if(tempTagDtlElem!=null && oOldSerial!=null){
			YFCElement tempOldTagDtlElem = tempTagDtlElem.getChildElement("OldTagDetail");
			if(tempOldTagDtlElem!=null){
				// OldTagDetail is written only when the old serial had an inventory tag.
				if(oOldSerial.getInventory_Tag()!=null){
					YFCElement oldTagDtlElem = retval.getChildElement("TagDetail", true).createChild("OldTagDetail");
					YFCElement dummyTagElem = oOldSerial.getInventory_Tag().getXML(doc, tempOldTagDtlElem, "TagDetail");
					oldTagDtlElem.setAttributes(dummyTagElem.getAttributes());
					// From the old tag rendering, only the Extn child is carried over, and only
					// its attributes.
					YFCElement dummyExtnTagElem = dummyTagElem.getChildElement("Extn");
		            if(dummyExtnTagElem!=null){
		                YFCElement oldExtnTagElem = oldTagDtlElem.createChild("Extn");
		                oldExtnTagElem.setAttributes(dummyExtnTagElem.getAttributes());
		            }
				}
			}								
	    }				
				
	}

	//Checks whether the template asks for any element whose name starts with "Old".
	private boolean oldValuesRequired(YFCElement template){
		boolean bOldValuesRequired = false;
		if(template!=null){			
			// The element itself is tested first, so a template rooted at an Old element returns
			// true at once.
			if(template.getTagName().startsWith("Old")){
				return true;
			}else{
				// Depth-first search that stops at the first match; for Serial > TagDetail >
				// OldTagDetail it returns true at the third level.
				for(Iterator outChild = (Iterator) template.getChildren(); outChild.hasNext();){
					YFCElement outChildElem = (YFCElement)outChild.next();
	    			if(oldValuesRequired(outChildElem)){	    				
	    				return true;
	    			}
	    		}
			}			
		}		
		// This line is reached only when nothing matched, so the result is false.
		return bOldValuesRequired;
	}

	public YFS_Inventory_Item getInventory_Item() {
        // A void key means there is no related item, so null is returned without a cache lookup.
        if(isVoid(super.getInventory_Item_Key()))
            return null;
        YFSContext oEnv = (YFSContext)getDBContext();
        // The cache is asked only until the item is loaded; later calls return the item the parent
        // already holds.
        if(!super.isInventory_ItemLoaded())
        	super.setInventory_Item(INVFactory.getCache(oEnv).getInventoryItem(oEnv, getInventory_Item_Key()));
        return super.getInventory_Item();
    }
	
}
