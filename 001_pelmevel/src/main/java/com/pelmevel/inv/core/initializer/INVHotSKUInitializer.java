/*
 * Reads hot SKU settings from system properties at module initialization and copies them into
 * static fields of YFSAvailHotSkuManager. For each property, a void value leaves the field's
 * existing value untouched. Flags can only be switched to true, and numbers are parsed with
 * Integer.parseInt or Double.parseDouble.
 */
package com.pelmevel.inv.core.initializer;

import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.mdm.YFCModuleInitializer;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfs.core.YFSSystem;

public class INVHotSKUInitializer implements YFCModuleInitializer
{
	private static YFCLogCategory cat = YFCLogCategory.instance(INVHotSKUInitializer.class); 	

	public void initialize()
	{
		initializeHotSKUManagerParameters();
	}	
	
	private static void initializeHotSKUManagerParameters()
	{
		cat.debug("Initializing Hot SKU Manager Parameters...");
		String sProp = null;
		// Only the exact value "Y" turns a flag on; "N", "y" or any other text leaves it as it
		// was, and no branch in this method ever sets a flag to false.
		sProp = YFSSystem.getProperty("yfs.hotsku.useHotSKUFeature");		
		if(!YFCCommon.isVoid(sProp))
		{
			if( YFCCommon.equals(sProp, "Y") )
				YFSAvailHotSkuManager.bUseHotSKUFeature = true;							
		}
		sProp = YFSSystem.getProperty("yfs.hotsku.useTimeOutLocking");		
		if(!YFCCommon.isVoid(sProp))
		{
			if(YFCCommon.equals(sProp, "Y"))
				YFSAvailHotSkuManager.bUseTimeOutLocking = true;						
		}		
		// Integer.parseInt throws NumberFormatException on text such as "5.0" or "abc". Nothing
		// here catches it, so it propagates out of initialize and the properties after this one
		// are not read.
		sProp = YFSSystem.getProperty("yfs.hotsku.numRequestsInTrackingWindowToKeepAsHotSku");		
		if(!YFCCommon.isVoid(sProp))
			YFSAvailHotSkuManager.minTrackingWindowCountForKeepingAsHotSKU = Integer.parseInt(sProp);		
		sProp = YFSSystem.getProperty("yfs.hotsku.numberOfAbnormalLocksForSwitchToHotSKU");		
		if(!YFCCommon.isVoid(sProp))
			YFSAvailHotSkuManager.numberOfAbnormalLocksForSwitchToHotSKU = Integer.parseInt(sProp);		
		// Double properties accept decimal text; for example "1.5" sets qtyMultiplier to 1.5. Like
		// the integer ones, they throw on non-numeric text.
		sProp = YFSSystem.getProperty("yfs.hotsku.qtyMultiplier");		
		if(!YFCCommon.isVoid(sProp))
			YFSAvailHotSkuManager.qtyMultiplier = Double.parseDouble(sProp);	
		sProp = YFSSystem.getProperty("yfs.hotsku.secondsToClassifyAsAbnormalTime");		
		if(!YFCCommon.isVoid(sProp))
			YFSAvailHotSkuManager.secondsToClassifyAsAbnormalTime = Double.parseDouble(sProp);
		
		sProp = YFSSystem.getProperty("yfs.hotsku.windowTimeInMinutes");		
		if(!YFCCommon.isVoid(sProp))
			YFSAvailHotSkuManager.windowTimeInMinutes = Double.parseDouble(sProp);		
		
		sProp = YFSSystem.getProperty("yfs.hotsku.highRequestQuantityMultiplier");		
		if(!YFCCommon.isVoid(sProp))
			YFSAvailHotSkuManager.highRequestQtyMultiplier = Double.parseDouble(sProp);		
		sProp = YFSSystem.getProperty("yfs.hotsku.maxItemMapSizeInMemory");		
		if(!YFCCommon.isVoid(sProp))
			YFSAvailHotSkuManager.iMaxItemMapSize = Integer.parseInt(sProp);		
		sProp = YFSSystem.getProperty("yfs.hotsku.itemMapPurgeLeadTime");		
		if(!YFCCommon.isVoid(sProp))
			YFSAvailHotSkuManager.itemMapPurgeLeadTime = Double.parseDouble(sProp);					
		sProp = YFSSystem.getProperty("yfs.hotsku.showExtraMessagesAsInfo");		
		if(!YFCCommon.isVoid(sProp))
		{
			if(YFCCommon.equals(sProp, "Y"))
				YFSAvailHotSkuManager.bShowExtraMessagesAsInfo = true;
		}	
	}	
}
