package com.pelmevel.inv.business.inventory.hotsku;

import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCDoubleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 	This class manages the HotSKU concept for callers that call getAvailability or do other operations.
 * 	A singleton class so that the HotSKU is item based.
 *
 */
public class YFSAvailHotSkuManager {
	
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailHotSkuManager.class);
	
	/** Hot SKU candidate items keyed by item id. Items are added when an abnormal lock time is registered.
	 * When the map reaches iMaxItemMapSize, stale entries are purged. **/
	private Map itemMap = Collections.synchronizedMap(new HashMap());	
	
	/** This is a valid hotSKU candidate item. An item object is kept for a period of time, until then its called
	 * abnormally or not. If the probability of getting called within 'Abnormal Time' is high, its removed. Otherwise
	 * it is maintained to see if the item goes off the hot item queue itself. It can be otherwise before the minimum 
	 * count is hit.
	 */
	public static int minTrackingWindowCountForKeepingAsHotSKU = 3;
	
	/** An abnormal lock time is considered if the lock time is exceeding this value. This is introduced to make
	 * sure you don't consider locks for deadlock treatment. There could be lock contention in small proportion, but
	 * not much so its a continuous issue. 
	 */ 
	public static double secondsToClassifyAsAbnormalTime = 0.5;
	
	/** If lock time exceeds an abnormal time, then how many times a peak abnormality needs to be hit 
	 * for an item to become a candidate for hotSKU. 
	 */
	public static int numberOfAbnormalLocksForSwitchToHotSKU = 1;
	
	/** The time interval we need to look at within an item to see if abnormal transactions are hit. 
	 * Note: This is an approx time. Each item entry will be treated as a window hit of this time. 
	 */
	public static double windowTimeInMinutes = 20;

	/** The time in minutes an item's current window must have been started before the item can be purged
	 * when the map has reached its maximum size. This ensures that there is enough time for refreshing or
	 * swapping in hotSKU items.
	 */
	public static double itemMapPurgeLeadTime = 10;
	
	/** This is the multiplying factor to find out if an item is going to be called within the 
	 * qtyMultiplier * windowTime minutes. If this value is low, then you can safely stick with setting
	 * the above time limits.
	 */
	public static double qtyMultiplier = 30;

	public static double highRequestQtyMultiplier = 2;
	
	/** The maximum size of memory for the repository of hot sku items. This is an estimation of the kind of
	 * active items that is used in a peak period.
	 */
	public static int iMaxItemMapSize = 1000;
	
	/** For Debugging. If true, any extra messages will be logged as info rather than debug. This can help in debugging
	 * during a perf test or such.
	 */
	
	public static boolean bShowExtraMessagesAsInfo = false;
	public static boolean bDebugEnable = false; 

	public static boolean bUseHotSKUFeature = false; 

	public static boolean bUseTimeOutLocking = false;
	public static int iNumberOfLockWithNoWaitAttemptsWithinTheAbnormalTime = 3; 
	
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static YFSAvailHotSkuManager _instance = new YFSAvailHotSkuManager();
	
	/** instance
	 * The singleton object of the HotSKU manager. This will be used by many other threads to access this object.
	 * @return YFSAvailHotSkuManager Instance of the hot sku manager.
	 */
	public static YFSAvailHotSkuManager getInstance() {		
		return _instance;
	}

	private YFSAvailHotSkuManager() {
		// The constructor overwrites the static flag, so any value set before class loading is
		// lost.
		bDebugEnable = YFCLogManager.isLevelEnabled(10000);
	}
	
	/** doesItemNeedToBeLocked
	 * Decides whether the item has to be locked for this request. Items that are not hot SKU candidates
	 * are always locked; otherwise the decision is delegated to the hot SKU item.
	 * @return true if the item needs to be locked
	 */	
	public boolean doesItemNeedToBeLocked(String InventoryOrg, String itemId, String uom, String pc, Collection nodes, String node, 
															YDate startDate, YDate endDate, double requestQty, String sDemandType, YDate minShipByDate) {		
		// A blank demand type becomes a single space, so lookups further on always get a non-empty
		// key.
		if (YFCCommon.isVoid(sDemandType)) sDemandType = " ";
		YFSAvailHotSKUItem hotItem = getHotItemFromMap(InventoryOrg, itemId, uom, pc);
		// An item that is not a candidate is always locked.
		if (hotItem == null) {	return true; }
		return hotItem.doesItemNeedToBeLocked(nodes, node, startDate, requestQty, sDemandType, minShipByDate);		
	}	
	
	public void removeHotItemFromMap(String InventoryOrg, String itemId, String uom, String pc) {
		synchronized (this) {
			// The map is keyed by item id only; each list holds one entry per organization, UOM
			// and product class combination.
			List o = (List) itemMap.get(itemId);
			if (o == null) {
				return;
			} 
			Iterator i = o.iterator(); 
			while(i.hasNext()) { 
				YFSAvailHotSKUItem hotItem = (YFSAvailHotSKUItem) i.next(); 
				if (YFCUtils.equals(hotItem.getInvenotryOrg(), InventoryOrg) && 
					YFCUtils.equals(hotItem.getItemId(), itemId) && 
					YFCUtils.equals(hotItem.getProductClass(), pc) &&
					YFCUtils.equals(hotItem.getUom(), uom)) {
					i.remove();					
				}				
			}
			// The key is dropped once its list is empty, so map size counts item ids that still
			// have at least one entry.
			if (o.size() == 0) {
				itemMap.remove(itemId);
			}
		}		
	}
	
	private YFSAvailHotSKUItem getHotItemFromMap(String InventoryOrg, String itemId, String uom, String pc) {
		// Synchronizes on the manager, not only the synchronized map, because the lists inside the
		// map are plain ArrayLists.
		synchronized (this) {
			List o = (List) itemMap.get(itemId);			
			if (o == null) {
				return null;
			} else {
				for (int i = 0;i < o.size();i++) {
					YFSAvailHotSKUItem hotItem = (YFSAvailHotSKUItem) o.get(i); 
					if (YFCUtils.equals(hotItem.getInvenotryOrg(), InventoryOrg) && 
						YFCUtils.equals(hotItem.getItemId(), itemId) && 
						YFCUtils.equals(hotItem.getProductClass(), pc) &&
						YFCUtils.equals(hotItem.getUom(), uom))
							return hotItem;
				}
			}
			return null;
		}		
	}
	
	/** Register Lock time is called when the performance metric of an item/key based operation is retrieved.
	 *	Lock times below secondsToClassifyAsAbnormalTime are ignored. Otherwise the item is made a hot SKU
	 *	candidate, if it is not one already, and the abnormal lock time is registered on it.
	 * @param lockSeconds the time in seconds spent waiting for the lock
	 */
	public void registerLockTime(String InventoryOrg, String itemId, String uom, String pc, double lockSeconds) {
		// Exactly the threshold counts as abnormal; only shorter lock times are ignored.
		if (YFCDoubleUtils.lessThan(lockSeconds, secondsToClassifyAsAbnormalTime)) {
			return;
		}
		
		YFSAvailHotSKUItem hotItem = getHotItemFromMap(InventoryOrg, itemId, uom, pc);		
		// Lookup and create are separate locked steps, so two threads can both create an entry for
		// the same key.
		if (hotItem == null) { hotItem = createHotItemInMap(InventoryOrg, itemId, uom, pc);	} 
		// Creation returns null when the map stays full, and then the lock time is dropped.
		if (hotItem != null) {
			hotItem.registerAbnormalLockTime(lockSeconds);
		}
	}
	
	private YFSAvailHotSKUItem createHotItemInMap(String InventoryOrg, String itemId, String uom, String pc) {		
		synchronized (this) {
			// The purge runs only at capacity and removes entries whose current window started
			// more than itemMapPurgeLeadTime minutes ago. Entries without a window are never
			// purged here.
			if (itemMap.size() >= iMaxItemMapSize) {
				logExtraMessage(" hotsku.ItemMap has reached its maximum size of : " + iMaxItemMapSize + ". Trying to cleanup the map..");			
				for (Iterator i = itemMap.keySet().iterator(); i.hasNext();) {
					String sItemId = (String) i.next();
					List o = (List) itemMap.get(sItemId);
					if (o == null) continue;
					for (Iterator j = o.iterator();j.hasNext();) { 
						YFSAvailHotSKUItem hotItem = (YFSAvailHotSKUItem) j.next(); 
						if (hotItem == null) continue;						
						YFSAvailHotSKUWindow currentWindow = hotItem.getCurrWindow();
				
						if ((currentWindow != null) && (currentWindow.getWindowStartTimestamp() != null)) {
							YFCDate oCurrentDate = YFCDateUtils.getCurrentDate(true);
							// The cast to int truncates, so a lead time of 10.7 subtracts 10
							// minutes.
							YFCDateUtils.addMinutes(oCurrentDate, (int) (-1.0 * itemMapPurgeLeadTime));
							if (oCurrentDate.gt(currentWindow.getWindowStartTimestamp(), false)) {
								j.remove();
							}
						}
					}
					if (o.size() == 0) {
						// Removing through the key-set iterator avoids a concurrent modification
						// error while looping over the map.
						if (itemMap.containsKey(sItemId)) {
							i.remove();
						}					
					}
				}
				logExtraMessage("ItemMap size after cleanup is: " + itemMap.size());
			}
		
			// Still full after the purge, so no new candidate is admitted.
			if (itemMap.size() >= iMaxItemMapSize) {
				cat.error("HotSKU has reached the item map size yfs.hotsku.maxItemMapSizeInMemory = " + iMaxItemMapSize + " and system could not clean up the map.");
				return null;
			}
			List o = (List) itemMap.get(itemId);
			if (o == null) {
				o = new ArrayList();
				itemMap.put(itemId, o);
			}
			YFSAvailHotSKUItem hotItem = new YFSAvailHotSKUItem();
			hotItem.setInvenotryOrg(InventoryOrg);
			hotItem.setItemId(itemId);
			hotItem.setUom(uom);
			hotItem.setProductClass(pc);
			o.add(hotItem);
			logExtraMessage("[ Item: " + InventoryOrg + ":" + itemId + ":" + uom + ":" + pc + " is now a hot SKU candidate. ]");
			return hotItem;
		}
	}

	/** Register Availability is called when a getAvailability transaction is issued. This helps in determining
	 *	if the number of inquiries on this item is actually a matter of concern and whether it needs to be
	 *	using the hotSKU mechanism. Nothing is registered for items that are not hot SKU candidates.
	 */
	public void registerAvailability(String InventoryOrg, String itemId, 
			String uom, String pc, Collection avail, String sDemandType, List colInquiredNodes, YDate currDate) {		
		if (YFCCommon.isVoid(sDemandType)) sDemandType = " ";		
		YFSAvailHotSKUItem hotItem = getHotItemFromMap(InventoryOrg, itemId, uom, pc);
		if (hotItem == null) { return; }		
		// Availability is recorded only for existing candidates; this call never creates one.
		hotItem.registerAvailability(avail, null, sDemandType, colInquiredNodes, currDate);		
	}
	
	public boolean useUpdateModeForInventoryTables(String InventoryOrg, String itemId, 
			String uom, String pc) {
		YFSAvailHotSKUItem hotItem = getHotItemFromMap(InventoryOrg, itemId, uom, pc);
		// A non-candidate always uses update mode.
		if (hotItem == null) { return true; }
		return hotItem.doWorkInUpdateModeForInventoryTables();
	}
	
	/**This method is meant for Testing purposes.
	 * 
	 * @return the map of hot SKU candidate items
	 */
	public Map onlyTestMode_getItemMap() {
		return itemMap;
	}

	private void logExtraMessage(String sMessage) {
		if (bShowExtraMessagesAsInfo == true) {
			if (bDebugEnable == false && YFCLogManager.verboseEnabled == false) {
				cat.info(sMessage);	
			} else {
				cat.debug(sMessage);
			}			
		} else {
			cat.debug(sMessage);
		}
	}
	
	public long getSleepTimeInMSWhenLockNoWaitFails() {
		// Sleep in milliseconds between no-wait lock attempts. With 0.5 s and 3 attempts it is 500
		// / 2 = 250. An attempt count of 1 divides a double by zero, giving infinity, which casts
		// to Long.MAX_VALUE.
		return (long) ((secondsToClassifyAsAbnormalTime * 1000) / (iNumberOfLockWithNoWaitAttemptsWithinTheAbnormalTime -1));
	}
	

}
