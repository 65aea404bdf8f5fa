package com.pelmevel.inv.business.inventory.hotsku;

import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.omp.promising.YFSPromiseSupply;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.ysc.util.YSCLeastRecentlyUsedMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tracks items that showed long lock times ("hot SKUs"). The map is keyed by item id, and each key
 * holds a list of entries told apart by organization, UOM and product class. The static fields are
 * tuning settings read by this class and by the item objects.
 */
public class YFSAvailHotSkuManager {
	
	private static YFCLogCategory cat = YFCLogCategory
	.instance(YFSAvailHotSkuManager.class);
	
	/**
	 * Values are Lists. The map itself is synchronized, but iterating it or changing the lists
	 * relies on the synchronized methods below.
	 */
	private Map itemMap = Collections.synchronizedMap(new HashMap());
	public static int minTrackingWindowCountForKeepingAsHotSKU = 3;
	
	//No of second lock time to qualify the SKu as abnormal
	public static double secondsToClassifyAsAbnormalTime = 0.5;
	
	//No of abnormal lock to mark the SKU as hot sku
	public static int numberOfAbnormalLocksForSwitchToHotSKU = 1;
	
	//Tracking time window
	public static double windowTimeInMinutes = 20.0; 

	//Retention time
	public static double itemMapPurgeLeadTime = 10.0; 

	//Multiply by request qty to calculate a minimum qty
	public static double qtyMultiplier = 30.0; 

	//Multiply by request qty to calculate a minimum qty
	public static double highRequestQtyMultiplier = 2.0; 

	//Maximum number of hot item records. Exceeding this number will cause error and existing records may have to deleted
	public static int iMaxItemMapSize = 1000;
	
	//when set to true, extra messages are logged at info level
	public static boolean bShowExtraMessagesAsInfo = false; 
	
	//Set the flag to true to enable the hot SKU feature
	public static boolean bUseHotSKUFeature=false;
	
	//Set the flag to true to enable granular locking
	public static boolean useGranularLockingForItem=false;
	
	//Set the flag to true to enable the time out locking
	public static boolean bUseTimeOutLocking=false;
	
	//If set inventory will be registered on lock timeout also
	//But the availability will be marked as dirty.
	public static boolean bRegisterDirtyAvailabilityOnLockTimeout=false;	
	
	//Number of attempts. The sleep is distributed among the attempt	
	public static int iNumberOfLockWithNoWaitAttemptsWithinTheAbnormalTime=3;
	
	//List of items that are not locked
	public Collection<String> skipLockInventoryItemList = new HashSet<String>();
	
	//whether the availability is to be consolidated across nodes or not?
	public static boolean useAvailabilityAcrossNodes=false;
	
	//when true, the optimistic hot SKU manager is used
	public static boolean bUseOptimisticLockAvoidance=false;
	
	//If true, inventory would be considered as not available on lock timeout
	public static boolean bAssumeUnavailableInventoryOnLockTimeout=false;
	
	//This flag determines whether inventory needs to locked during inventory update
	public static boolean bLockInventoryItemDuringInventoryAdjustments = true;
	
	//If true, inventory is updated after the API output
	public static boolean bUpdateInventoryAfterAPIOutput=false;
	
	private static YFSAvailHotSkuManager _instance = null;
	
	/**
	 * Lazy singleton without synchronization, so concurrent first calls may build more than one
	 * instance. bUseOptimisticLockAvoidance must be set before the first call, because it picks
	 * the subclass only once.
	 */
	public static YFSAvailHotSkuManager getInstance() {
		if (_instance == null) {
			if (bUseOptimisticLockAvoidance )
				_instance = new INVOptimisticHotSkuManager();
			else
				_instance = new YFSAvailHotSkuManager();
		}
		
		return _instance;
	}
	
	protected YFSAvailHotSkuManager() { }
	public void initializeHotItemMap() {
		// A purge lead time of zero selects a map bounded by least-recent use. Any other value
		// gives a plain map cleaned by age in createHotItemInMap.
		if (itemMapPurgeLeadTime == 0) {
			itemMap = Collections.synchronizedMap(new YSCLeastRecentlyUsedMap(iMaxItemMapSize));	
		} else {
			itemMap = Collections.synchronizedMap(new HashMap(iMaxItemMapSize));	
		}
	}
	
	/**
	 * This method is deprecated. Use the method which takes YFS_INVENTORY_MAIN_STRUCT as argument
	 * @deprecated
	 */
	@Deprecated
	public boolean doesItemNeedToBeLocked(String InventoryOrg, String itemId,
			String uom, String pc, Collection nodes,
			String node, YDate startDate, YDate endDate, 
			double requestQty, String sDemandType, YDate minShipByDate) {
	
		// Always requests a lock.
		return true;		
	}
	
	/**
	 * Checks whether the inventory item has to be locked. Items not in the hot item map are always locked.
	 */
	public boolean doesItemNeedToBeLocked(YFS_INVENTORY_MAIN_STRUCT oInv, Collection<String> nodes, String sDemandType) {
		// A blank demand type is normalized to a single space, so lookups by demand type use a
		// consistent key. registerAvailability and isAvailabilityRegistered apply the same rule.
		if (YFCCommon.isVoid(sDemandType)) {
			sDemandType=" "; 
		}	
		
		YFSAvailHotSKUItem hotItem = getHotItemFromMap(oInv.oInventoryItem.getOrganization_Code(),
				 oInv.oInventoryItem.getItem_Id(),
				 oInv.oInventoryItem.getUom(), 
				 oInv.oInventoryItem.getProduct_Class());
		if (hotItem == null) {
			logExtraMessage(null, null, "Lock required. ", oInv.oInventoryItem.getOrganization_Code(), ':',
					oInv.oInventoryItem.getItem_Id(), ':',
					oInv.oInventoryItem.getUom(), ':',
					oInv.oInventoryItem.getProduct_Class(),
					" not in HotItemMap");		
			return true; //not in the list of hot items. 
		} 
		
		return hotItem.doesItemNeedToBeLocked(nodes,null,oInv.tRequiredShipDate.getYDate(), oInv.dRequiredQty, sDemandType,oInv.tMinShipByDate);
		
	}
	
	public boolean isAvailabilityRegistered(String InventoryOrg, String itemId,
			String uom, String pc, Collection<String> colNodes,
			String node, YDate startDate, String sDemandType) {

		if (YFCCommon.isVoid(sDemandType)) {
			sDemandType = " ";
		}

		YFSAvailHotSKUItem hotItem = getHotItemFromMap(InventoryOrg, itemId,
				uom, pc);
		
		if (hotItem == null) { //not a hot item yet
			return false;
		} else { //hot item. So check where the availability is updated
			return hotItem.isAvailabilityRegistered(colNodes, node, startDate, sDemandType);
		}
	}	
	
	public void removeHotItemFromMap(String InventoryOrg, String itemId,
			String uom, String pc) {
		// Locks on the instance, the same monitor used by the synchronized finder and creator
		// methods.
		synchronized (this) {
			List hotItems = (List) itemMap.get(itemId);
			if (hotItems == null) {
				return;
			}
			Iterator hotItemIter = hotItems.iterator();
			while (hotItemIter.hasNext()) {
				YFSAvailHotSKUItem hotItem = (YFSAvailHotSKUItem) hotItemIter
						.next();
				if (YFCUtils.equals(hotItem.getInvenotryOrg(), InventoryOrg)
						&& YFCUtils.equals(hotItem.getItemId(), itemId)
						&& YFCUtils.equals(hotItem.getProductClass(), pc)
						&& YFCUtils.equals(hotItem.getUom(), uom)) {
					hotItemIter.remove();
				}
			}
			if (hotItems.size() == 0) {
				// Drops the key once its list is empty, so that map size counts only live item
				// ids.
				itemMap.remove(itemId);
			}
		}
	}

	/**
	 * All four keys must match. The null handling of the comparisons follows YFCUtils.equals.
	 */
	protected final synchronized YFSAvailHotSKUItem getHotItemFromMap(
			String InventoryOrg, String itemId, String uom, String pc) {
		List hotItems = (List) itemMap.get(itemId);
		if (hotItems == null) {
			return null;
		}
		for (int i = 0; i < hotItems.size(); i++) {
			YFSAvailHotSKUItem hotItem = (YFSAvailHotSKUItem) hotItems.get(i);
			if (YFCUtils.equals(hotItem.getInvenotryOrg(), InventoryOrg)
					&& YFCUtils.equals(hotItem.getItemId(), itemId)				
					&& YFCUtils.equals(hotItem.getProductClass(), pc)
					&& YFCUtils.equals(hotItem.getUom(), uom)) {
				return hotItem;
			}
		}
		return null;
	}
	
	
	public void registerLockTime(String InventoryOrg, String itemId,
					String uom, String pc, double lockSeconds) {

		//skip registration if only a transient locking happened 
		if (YFCDoubleUtils.lessThan(lockSeconds,secondsToClassifyAsAbnormalTime)) {
			return;
		}
		
		YFSAvailHotSKUItem hotItem = getAndCreateHotItem(InventoryOrg, itemId, uom, pc);
		if (hotItem != null) {		
			hotItem.registerAbnormalLockTime(lockSeconds);				
		} else {
			logExtraMessage(null, null, "HotIemMap size exceeded. Lock time not registered for ", itemId, ':', uom, ':', pc);
		}		

		
	}

	protected final synchronized YFSAvailHotSKUItem createHotItemInMap(String InventoryOrg, String itemId, String uom, String pc) {

		// The limit counts item-id keys, not individual entries. A value of zero or less disables
		// it.
		if (iMaxItemMapSize >0 && itemMap.size() >= iMaxItemMapSize) {
			logExtraMessage(null, null, "hotsku.ItemMap has reached its maximum size of : ", iMaxItemMapSize, ". Trying to cleanup the map..");
			//try to cleanup old references
			Iterator keyIter = itemMap.keySet().iterator();
			while (keyIter.hasNext()) {
				String sItemId = (String) keyIter.next();
				List hotItems = (List)itemMap.get(sItemId);

				if (hotItems != null) {
					Iterator hotItemIter = hotItems.iterator();
					while (hotItemIter.hasNext()) {
						YFSAvailHotSKUItem hotItem = (YFSAvailHotSKUItem) hotItemIter.next();
						if (hotItem != null) {
							YFSAvailHotSKUWindow currentWindow = hotItem.getCurrWindow();
							if (currentWindow != null &&
									currentWindow.getWindowStartTimestamp() != null) {
								YFCDate oCurrentDate =YFCDateUtils.getCurrentDate(true);			
								// Sets the cutoff to now minus the purge lead time in whole
								// minutes. With 10.0, entries whose current window started more
								// than 10 minutes ago are removed.
								YFCDateUtils.addMinutes(oCurrentDate,(int)(-1.0*itemMapPurgeLeadTime));
								if (oCurrentDate.gt(currentWindow.getWindowStartTimestamp(),false)) {
									hotItemIter.remove();
								}
							} else { //no actual current window
								// Entries with no current window or no window start are always
								// purged.
								hotItemIter.remove();										
							}
						}
					}
					if (hotItems.size() == 0 && itemMap.containsKey(sItemId)) {
						keyIter.remove();
					}
				}
			}
			logExtraMessage(null, null, "ItemMap size after cleanup is: " ,itemMap.size());
			// If cleanup freed nothing, the method returns null. Callers must handle this, and
			// registerLockTime does so by logging.
			if (itemMap.size() >= iMaxItemMapSize) {	
				cat.error("HotSKU has reached the item map size " + "yfs.hotsku.maxItemMapSizeInMemory = " + iMaxItemMapSize + " and system could not clean up the map.");
				return null;
			}
		}		
		List hotItems = (List) itemMap.get(itemId);
		if (hotItems == null) {
			hotItems = new ArrayList();
			itemMap.put(itemId, hotItems);			
		}			
		
		YFSAvailHotSKUItem hotItem = new YFSAvailHotSKUItem();
		hotItem.setInvenotryOrg(InventoryOrg);		
		hotItem.setItemId(itemId);
		hotItem.setUom(uom);
		hotItem.setProductClass(pc);
		hotItems.add(hotItem);
		if(!bUseOptimisticLockAvoidance)
			logExtraMessage(hotItem,null,"is now a hot SKU candidate." );
		return hotItem;				
	}
	
	public void registerAvailability(YFS_INVENTORY_MAIN_STRUCT oInv, 
			Collection<YFSPromiseSupply> avail, 
			String sDemandType, 
			Collection<String> colInquiredNodes,
			YDate currDate) {
		
		cat.debug("trying to register availability for %s||%s||%s||%s||",
				 oInv.oInventoryItem.getItem_Id(),
				 oInv.oInventoryItem.getUom(), 
				 oInv.oInventoryItem.getProduct_Class(), sDemandType);
		
		if (YFCCommon.isVoid(sDemandType)) {
			sDemandType=" "; 
		}			
		
		YFSAvailHotSKUItem hotItem = getHotItemFromMap(oInv.oInventoryItem.getOrganization_Code(),
									 oInv.oInventoryItem.getItem_Id(),
									 oInv.oInventoryItem.getUom(), 
									 oInv.oInventoryItem.getProduct_Class());
		if (hotItem == null) {
			cat.debug("Availability not registered for %s:%s:%s:%s",
					   oInv.oInventoryItem.getOrganization_Code(),
					   oInv.oInventoryItem.getItem_Id(),
					   oInv.oInventoryItem.getUom(), 
					   oInv.oInventoryItem.getProduct_Class());
		} else {
			hotItem.registerAvailability(avail, sDemandType, colInquiredNodes,currDate);
		}
	}
	
	public boolean useUpdateModeForInventoryTables(String InventoryOrg, String itemId, String uom,String pc) {
		if (!bLockInventoryItemDuringInventoryAdjustments) {
			logExtraMessage(null, null, "Lock not required. Locking not required for inventory updates.");
			return false;
		}	
		
		YFSAvailHotSKUItem hotItem = getHotItemFromMap(InventoryOrg, itemId, uom, pc);
		
		// An organization whose IsAvailabilityExternal property is "Y" never uses update mode,
		// even for hot items.
		String sAvailaExternal = YFSSystem.getProperty(InventoryOrg+".IsAvailabilityExternal");
		if(!YFCCommon.isVoid(sAvailaExternal)&&sAvailaExternal.equals("Y")){
			logExtraMessage(null, null, "useUpdateModeForInventoryTables:Availability is external so not locking");
			return false;
		}
		
		if (hotItem == null) {
			logExtraMessage(null, null, "Lock required. ", itemId, ':', uom, ':', pc, " not in HotItemMap");
			return true;
		} else {
			return hotItem.doWorkInUpdateModeForInventoryTables();
		}
	}
	
	//*********TEST PURPOSE ONLY METHODS *****
	
	public Map onlyTestMode_getItemMap() {
		return this.itemMap;
	}
	
	// utility methods
	public static boolean isLogExtraEnabled() {
		if (cat.isDebugEnabled() || bShowExtraMessagesAsInfo) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void logExtraMessage(YFSAvailHotSKUItem item, YFSAvailHotSKUNode node, Object ... oMessage) {
		if (YFSAvailHotSkuManager.isLogExtraEnabled()) {
			StringBuffer sb = new StringBuffer();
			if (item != null) {
				sb.append(item);
			}
			
			if (node != null) {
				if (sb.length() >0) sb.append(":");
				sb.append("Node:").append(node.getNode());
			}
			
			sb.append(" ");
			for (Object oSingleMessage : oMessage) {
				sb.append(oSingleMessage);				
			}		
			
			// Extra messages go to info only when debug and verbose are both off. Otherwise they
			// stay at debug, so they are not logged twice at a higher level.
			if (bShowExtraMessagesAsInfo && !cat.isDebugEnabled() && !cat.isVerboseEnabled()) {
				cat.info(sb.toString());
			} else {
				cat.debug(sb.toString());				
			}

		}
	}
	
	public long getSleepTimeInMSWhenLockNoWaitFails() {
		//sleep time between the lock attempts within the abnormal time
		return (long)(secondsToClassifyAsAbnormalTime*1000/(iNumberOfLockWithNoWaitAttemptsWithinTheAbnormalTime - 1));
	}
	
	
	public Collection<String> getSkipLockInventoryItemList() {
		return skipLockInventoryItemList;
	}
	public void setSkipLockInventoryItemList(HashSet<String> skipLockInventoryItemList) {
		this.skipLockInventoryItemList = skipLockInventoryItemList;
	}
	
	protected YFSAvailHotSKUItem getAndCreateHotItem(YFS_INVENTORY_MAIN_STRUCT oInv) {
		return getAndCreateHotItem(
				oInv.oInventoryItem.getOrganization_Code(), 
				oInv.oInventoryItem.getItem_Id(),
				oInv.oInventoryItem.getUom(), 
				oInv.oInventoryItem.getProduct_Class());
	}
	
	/**
	 * Not atomic as a whole. Two threads can both miss the lookup and each create an entry for the
	 * same key.
	 */
	protected YFSAvailHotSKUItem getAndCreateHotItem(String sInventoryOrg, String sItemId, String sUom, String sProdClass) {
		YFSAvailHotSKUItem oHotItem = getHotItemFromMap(sInventoryOrg, sItemId, sUom, sProdClass);
		if (oHotItem == null) {
			oHotItem = createHotItemInMap(sInventoryOrg, sItemId, sUom, sProdClass);
		}
		
		return oHotItem;
	}
}
