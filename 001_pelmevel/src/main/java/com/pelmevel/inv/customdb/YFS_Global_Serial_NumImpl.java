/*
 * Extends a serial number record's XML output and loads its inventory item on demand. getXML calls
 * the before-hook extensions with the template, renders through the superclass and then adds "Old"
 * elements. It returns whatever the after-hook struct hands back. The "Old" elements are built
 * from an "OldSerialObject" attribute holding an earlier serial record, and only when some tag in
 * the template starts with "Old". getInventory_Item fetches the item from the inventory cache the
 * first time it is needed.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Global_Serial_Num;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ycp.struct.YCPGenericOutputStruct;
import com.pelmevel.shared.ycp.struct.YCPGenericTemplateStruct;
import com.pelmevel.ycp.core.YCPExtensionPointRegistry;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.Iterator;

/**
 * This class is defined for extending the class level additions to Global Serial Number object
 */
public class YFS_Global_Serial_NumImpl extends YFS_Global_Serial_Num {

    public YFS_Global_Serial_NumImpl () {
        super();
    }

    @Override
    public YFCElement getXML(YFCDocument oDoc, YFCElement oTemplate, String sRootName)  {
		YCPExtensionPointRegistry epr = YCPExtensionPointRegistry.getInstance();
		YFSContext oEnv =  (YFSContext) getDBContext();

		// EP_HOOK :com.pelmevel.yim.ep.YFS_Global_Serial_Num.beforeGetXml
		YCPGenericTemplateStruct templateStruct = new YCPGenericTemplateStruct();
		
		templateStruct.setTemplateElement(oTemplate);
		// Extensions receive the template element before the superclass renders from it.
		epr.invokeExtensions(oEnv,"com.pelmevel.yim.ep.YFS_Global_Serial_Num.beforeGetXml", templateStruct);		
		YFCElement retval = super.getXML(oDoc, oTemplate, sRootName);
		// This runs before the after-hook, so those extensions see the added Old elements.
		massageGetXMLOutput(oDoc, retval, oTemplate, sRootName);
		
		// EP_HOOK :com.pelmevel.yim.ep.YFS_Global_Serial_Num.afterGetXml
		YCPGenericOutputStruct outputStruct = new YCPGenericOutputStruct();
		outputStruct.setOutputElement(retval);
		epr = YCPExtensionPointRegistry.getInstance();
		epr.invokeExtensions(oEnv, "com.pelmevel.yim.ep.YFS_Global_Serial_Num.afterGetXml", outputStruct);
		// The caller gets the struct's massaged element, not retval directly.
		YFCElement outputElement = outputStruct.getMassagedOutputElement();
		return outputElement;
    }
    
	private void massageGetXMLOutput(YFCDocument oDoc, YFCElement retval, YFCElement template, String sRootName)
	{
		YFS_Global_Serial_Num oOldSerial = (YFS_Global_Serial_Num)this.getAttribute("OldSerialObject");
		// A null template, or one with no tag starting with "Old", leaves the output as the
		// superclass built it.
		if(template == null || !oldValuesRequired(template))
			return;

		YFCElement tempOldSerialElem = template.getChildElement("OldSerial");
		
		// The old record is rendered with the template's OldSerial element, and only its
		// attributes are copied onto a new OldSerial child. Any nested elements of that rendering
		// are dropped.
		if(tempOldSerialElem != null && oOldSerial != null) {
			YFCElement oldSerialElem = retval.createChild("OldSerial");
			YFCElement dummySerialElem = oOldSerial.getXML(oDoc, tempOldSerialElem, "Serial" );
			oldSerialElem.setAttributes(dummySerialElem.getAttributes());
		}

		YFCElement tempInvItemElem = template.getChildElement("InventoryItem");
		if(tempInvItemElem != null && oOldSerial != null) {
			YFCElement tempOldInvItemElem = tempInvItemElem.getChildElement("OldInventoryItem");
	
			if(tempOldInvItemElem != null && oOldSerial.getInventory_Item() != null) {
				// Each old sub-object is nested under the matching child of the output, here
				// InventoryItem, mirroring where its Old element sits in the template.
				YFCElement oldInvItemElem = retval.getChildElement("InventoryItem", true).createChild("OldInventoryItem");
				YFCElement dummyInvElem = oOldSerial.getInventory_Item().getXML(oDoc, tempOldInvItemElem, "InventoryItem" );
				oldInvItemElem.setAttributes(dummyInvElem.getAttributes());
			}
		}	

		YFCElement tempTagDtlElem = template.getChildElement("TagDetail");
		if(tempTagDtlElem != null && oOldSerial != null) {
			YFCElement tempOldTagDtlElem = tempTagDtlElem.getChildElement("OldTagDetail");
	
			if(tempOldTagDtlElem != null && oOldSerial.getInventory_Tag() != null) {
				YFCElement oldTagDtlElem = retval.getChildElement("TagDetail", true).createChild("OldTagDetail");
				YFCElement dummyTagElem = oOldSerial.getInventory_Tag().getXML(oDoc, tempOldTagDtlElem, "TagDetail" );
				oldTagDtlElem.setAttributes(dummyTagElem.getAttributes());
	
				// The tag's Extn child is copied one level deep, attributes only.
				YFCElement dummyExtnTagElem = dummyTagElem.getChildElement("Extn");
				if(dummyExtnTagElem != null) {
					YFCElement oldExtnTagElem = oldTagDtlElem.createChild("Extn");
					oldExtnTagElem.setAttributes(dummyExtnTagElem.getAttributes());
				}
			}
		}	
	}	
	
	/**
	 * Searches depth-first and returns true as soon as any tag, the root included, starts with
	 * "Old". For example, Serial > InventoryItem > OldInventoryItem returns true.
	 */
	private boolean oldValuesRequired(YFCElement template)
	{
		boolean bOldValuesRequired = false;
		if(template != null) {
			if(template.getTagName().startsWith("Old")) {
				return true;
			}
			for(Iterator itr = (Iterator) template.getChildren(); itr.hasNext(); ) {
				YFCElement outChildElem = (YFCElement)itr.next();
				if(oldValuesRequired(outChildElem))
					return true;
			}
		}
		
		return bOldValuesRequired;
	}			
    /**
	 * Loads the inventory item through the cache when it has not been loaded yet.
	 * @return Inventory_Item
	 */
	@Override
	public YFS_Inventory_Item getInventory_Item() {
		// A void key returns null without touching the cache.
		if(isVoid(super.getInventory_Item_Key()))
			return null;
				
		YFSContext oEnv = (YFSContext)getDBContext();
		// The cache is asked only once; after that the superclass's loaded item is reused.
		if(!super.isInventory_ItemLoaded()) {
			super.setInventory_Item(INVFactory.getCache(oEnv).getInventoryItem(oEnv, getInventory_Item_Key()));
		}
		return super.getInventory_Item();
	}    
	
}
