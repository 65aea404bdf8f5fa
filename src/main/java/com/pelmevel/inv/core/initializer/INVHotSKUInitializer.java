/*
 * Reads hot-SKU tuning properties once at module start-up and copies them into static settings on
 * YFSAvailHotSkuManager, which the inventory code then reads. initialize() hands off to a single
 * static method that walks the properties in a fixed order. Once every value is set, it builds the
 * manager's hot item map and, if extra logging is on, logs the resulting settings. Some options
 * are read only when the feature is on, and they can register an inventory update driver with the
 * extension point registry.
 */
package com.pelmevel.inv.core.initializer;

import com.pelmevel.inv.business.inventory.INVUpdateInventoryWithoutLockDriver;
import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.ycp.core.YCPExtensionPointRegistry;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.mdm.YFCModuleInitializer;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfs.core.YFSSystem;

import java.util.HashSet;

/**
 The purpose of this Initializer class is to read the system properties for the purpose of controlling HOTSku settings.
*/
public class INVHotSKUInitializer implements YFCModuleInitializer{

	/**
	 * Logger for this class; it is used only for the start-up debug line.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(INVHotSKUInitializer.class);

	@Override
	public void initialize() {
		// All the work is static, so calling initialize more than once just reassigns the same
		// manager fields, but it can register the extension drivers again.
		initializeHotSKUManagerParameters();
	}

	/**
	 * Each property that is absent or empty leaves the manager's current value alone. The Y/N
	 * flags here can only be switched on, never forced off.
	 */
	private static void initializeHotSKUManagerParameters() {
		cat.debug("Initializing Hot SKU Manager Parameters...");
		String sProp = YFSSystem.getProperty("yfs.hotsku.useHotSKUFeature");
		if ((!(YFCCommon.isVoid(sProp))) && YFCCommon.equals(sProp, "Y")){
			YFSAvailHotSkuManager.bUseHotSKUFeature = true;
		}
		sProp = YFSSystem.getProperty("yfs.hotsku.useTimeOutLocking");
		if ((!(YFCCommon.isVoid(sProp))) && YFCCommon.equals(sProp, "Y")){
			YFSAvailHotSkuManager.bUseTimeOutLocking = true;
		}
		sProp = YFSSystem.getProperty("yfs.hotsku.registerAvailabilityOnLockTimeout");
		if ((!(YFCCommon.isVoid(sProp))) && YFCCommon.equals(sProp, "Y")){
			YFSAvailHotSkuManager.bRegisterDirtyAvailabilityOnLockTimeout = true;
		}
		sProp = YFSSystem.getProperty("yfs.hotsku.numRequestsInTrackingWindowToKeepAsHotSku");
		if (!(YFCCommon.isVoid(sProp))){
			// Integer.parseInt throws NumberFormatException on text that is not a whole number, so
			// a bad value stops the rest of the initialization.
			YFSAvailHotSkuManager.minTrackingWindowCountForKeepingAsHotSKU  = Integer.parseInt(sProp);
		}
		
		sProp = YFSSystem.getProperty("yfs.hotsku.numberOfAbnormalLocksForSwitchToHotSKU");
		if (!(YFCCommon.isVoid(sProp))){
			YFSAvailHotSkuManager.numberOfAbnormalLocksForSwitchToHotSKU  = Integer.parseInt(sProp);
		}

		sProp = YFSSystem.getProperty("yfs.hotsku.qtyMultiplier");
		if (!(YFCCommon.isVoid(sProp))){
			// Double.parseDouble likewise throws on text that is not a number. Values such as
			// "1.5" are accepted.
			YFSAvailHotSkuManager.qtyMultiplier  = Double.parseDouble(sProp);
		}
		
		sProp = YFSSystem.getProperty("yfs.hotsku.secondsToClassifyAsAbnormalTime");
		if (!(YFCCommon.isVoid(sProp))){
			YFSAvailHotSkuManager.secondsToClassifyAsAbnormalTime  = Double.parseDouble(sProp);
		}
		
		sProp = YFSSystem.getProperty("yfs.hotsku.windowTimeInMinutes");
		if (!(YFCCommon.isVoid(sProp))){
			YFSAvailHotSkuManager.windowTimeInMinutes  = Double.parseDouble(sProp);
		}
		
		sProp = YFSSystem.getProperty("yfs.hotsku.highRequestQuantityMultiplier");
		if (!(YFCCommon.isVoid(sProp))){
			YFSAvailHotSkuManager.highRequestQtyMultiplier = Double.parseDouble(sProp);
		}
		
		sProp = YFSSystem.getProperty("yfs.hotsku.maxItemMapSizeInMemory");
		if (!(YFCCommon.isVoid(sProp))){
			YFSAvailHotSkuManager.iMaxItemMapSize = Integer.parseInt(sProp);
		}
		
		sProp = YFSSystem.getProperty("yfs.hotsku.itemMapPurgeLeadTime");
		if (!(YFCCommon.isVoid(sProp))){
			YFSAvailHotSkuManager.itemMapPurgeLeadTime = Double.parseDouble(sProp);
		}
		
		
		// The key with a capital H is checked first. The lower-case key is used only when it is
		// absent or empty.
		sProp = YFSSystem.getProperty("yfs.Hotsku.useAvailabilityAcrossNodes");
		if(YFCCommon.isVoid(sProp))
			sProp = YFSSystem.getProperty("yfs.hotsku.useAvailabilityAcrossNodes");
		if ((!(YFCCommon.isVoid(sProp))) && YFCCommon.equals(sProp, "Y")){
			YFSAvailHotSkuManager.useAvailabilityAcrossNodes = true;
		}
		
		sProp = YFSSystem.getProperty("yfs.hotsku.skipLockInventoryitemList");
		if(!YFCCommon.isVoid(sProp)){
			// The value is split on commas with no trimming, so "A, B" stores "A" and " B".
			// Repeated item IDs collapse into one entry in the set.
			String[] itemList = sProp.split(",");
			HashSet<String> list = new HashSet<String>();
			for(int i = 0; i < itemList.length; i++) {
				 list.add(itemList[i]);
			}
			YFSAvailHotSkuManager.getInstance().setSkipLockInventoryItemList(list);
		}
		
		sProp = YFSSystem.getProperty("yfs.hotsku.showExtraMessagesAsInfo");
		if ((!(YFCCommon.isVoid(sProp))) && YFCCommon.equals(sProp, "Y")){
			YFSAvailHotSkuManager.bShowExtraMessagesAsInfo = true;
		}
		
		// These five options are read only when the hot-SKU feature is on. When it is off, the
		// manager keeps whatever values it already had.
		if(YFSAvailHotSkuManager.bUseHotSKUFeature){
			YFSAvailHotSkuManager.bUseOptimisticLockAvoidance = YFCConfigurator.getInstance().getBooleanProperty("yfs.hotsku.lockOnlyOnLowAvailability", false);	
			YFSAvailHotSkuManager.useGranularLockingForItem = YFCConfigurator.getInstance().getBooleanProperty("yfs.hotsku.useGranularLockingForItem", false);
			YFSAvailHotSkuManager.bAssumeUnavailableInventoryOnLockTimeout =  YFCConfigurator.getInstance().getBooleanProperty("yfs.hotsku.assumeUnavailableOnLockTimeout", false);	
			YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments = YFCConfigurator.getInstance().getBooleanProperty("yfs.hotsku.lockItemOnInventoryChanges", true);
			YFSAvailHotSkuManager.bUpdateInventoryAfterAPIOutput = YFCConfigurator.getInstance().getBooleanProperty("yfs.hotsku.updateInventoryAfterAPIOutput", true);	
			// The drivers are registered only when items are not locked during inventory changes.
			// The before-commit hook is always registered then, and the API-output hook only if
			// updateInventoryAfterAPIOutput is also true. Each registration uses its own driver
			// instance.
			if(!YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments){
				if(YFSAvailHotSkuManager.bUpdateInventoryAfterAPIOutput){
					YCPExtensionPointRegistry.getInstance().registerExtension("YCP_HANDLE_API_OUTPUT_EP", (new INVUpdateInventoryWithoutLockDriver()));
				}
				YCPExtensionPointRegistry.getInstance().registerExtension("YFSContext.BEFORE_COMMIT", (new INVUpdateInventoryWithoutLockDriver()));
			}
		}
		
		
		// The map is built after every setting above has been assigned, so anything it reads sees
		// the configured values.
		YFSAvailHotSkuManager.getInstance().initializeHotItemMap();
		
		// The lock-with-no-wait attempt count is read after this block, so it is never included in
		// this log output.
		if( YFSAvailHotSkuManager.isLogExtraEnabled() ){
			YFSAvailHotSkuManager.logExtraMessage(null, null, "Hot Sku Settings");
			YFSAvailHotSkuManager.logExtraMessage(null, null, "yfs.hotsku.useHotSKUFeature", '=', YFSAvailHotSkuManager.bUseHotSKUFeature);
			YFSAvailHotSkuManager.logExtraMessage(null, null, "yfs.hotsku.useTimeOutLocking", '=', YFSAvailHotSkuManager.bUseTimeOutLocking);
			YFSAvailHotSkuManager.logExtraMessage(null, null, "yfs.hotsku.registerAvailabilityOnLockTimeout", '=', YFSAvailHotSkuManager.bRegisterDirtyAvailabilityOnLockTimeout);
			YFSAvailHotSkuManager.logExtraMessage(null, null, "yfs.hotsku.numRequestsInTrackingWindowToKeepAsHotSku", '=', YFSAvailHotSkuManager.minTrackingWindowCountForKeepingAsHotSKU);
			YFSAvailHotSkuManager.logExtraMessage(null, null, "yfs.hotsku.numberOfAbnormalLocksForSwitchToHotSKU", '=', YFSAvailHotSkuManager.numberOfAbnormalLocksForSwitchToHotSKU);
			YFSAvailHotSkuManager.logExtraMessage(null, null, "yfs.hotsku.qtyMultiplier", '=', YFSAvailHotSkuManager.qtyMultiplier);
			YFSAvailHotSkuManager.logExtraMessage(null, null, "yfs.hotsku.secondsToClassifyAsAbnormalTime", '=', YFSAvailHotSkuManager.secondsToClassifyAsAbnormalTime);
			YFSAvailHotSkuManager.logExtraMessage(null, null, "yfs.hotsku.windowTimeInMinutes", '=', YFSAvailHotSkuManager.windowTimeInMinutes);
			YFSAvailHotSkuManager.logExtraMessage(null, null, "yfs.hotsku.highRequestQuantityMultiplier", '=', YFSAvailHotSkuManager.highRequestQtyMultiplier);
			YFSAvailHotSkuManager.logExtraMessage(null, null, "yfs.hotsku.maxItemMapSizeInMemory", '=', YFSAvailHotSkuManager.iMaxItemMapSize);
			YFSAvailHotSkuManager.logExtraMessage(null, null, "yfs.hotsku.itemMapPurgeLeadTime", '=', YFSAvailHotSkuManager.itemMapPurgeLeadTime);
			YFSAvailHotSkuManager.logExtraMessage(null, null, "yfs.hotsku.useAvailabilityAcrossNodes", '=', YFSAvailHotSkuManager.useAvailabilityAcrossNodes);
			YFSAvailHotSkuManager.logExtraMessage(null, null, "yfs.hotsku.skipLockInventoryitemList", '=', YFSAvailHotSkuManager.getInstance().getSkipLockInventoryItemList());
			YFSAvailHotSkuManager.logExtraMessage(null, null, "yfs.hotsku.showExtraMessagesAsInfo", '=', YFSAvailHotSkuManager.bShowExtraMessagesAsInfo);
			YFSAvailHotSkuManager.logExtraMessage(null, null, "yfs.hotsku.lockOnlyOnLowAvailability", '=', YFSAvailHotSkuManager.bUseOptimisticLockAvoidance);
			YFSAvailHotSkuManager.logExtraMessage(null, null, "yfs.hotsku.assumeUnavailableOnLockTimeout", '=', YFSAvailHotSkuManager.bAssumeUnavailableInventoryOnLockTimeout);
			YFSAvailHotSkuManager.logExtraMessage(null, null, "yfs.hotsku.lockItemOnInventoryChanges", '=', YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments);
		}
		
		
		
		sProp = YFSSystem.getProperty("yfs.hotsku.NumberOfLockWithNoWaitAttempts");
		if (!(YFCCommon.isVoid(sProp))){
			// The count is raised to at least 2: "1" gives 2, and "5" gives 5.
			YFSAvailHotSkuManager.iNumberOfLockWithNoWaitAttemptsWithinTheAbnormalTime = Integer.parseInt(sProp)>2?Integer.parseInt(sProp):2;
		}
	}
}
