package com.pelmevel.inv.business.inventory.hotsku;

import com.pelmevel.shared.omp.promising.YFSPromiseSupply;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCDoubleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents an item that can be hot or cold
 */
public class YFSAvailHotSKUItem {
	/**
	 * Tracks whether one item (org, item, uom, product class) is hot, using two time windows of
	 * request and slow-lock counts plus cached per-node availability.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailHotSKUItem.class);
	
	// DB keys and not owned by the object
	private String invenotryOrg = "";
	private String itemId = "";
	private String uom = "";
	private String productClass = "";

	private boolean currentlyHot = false;
	private YFSAvailHotSKUWindow prevWindow = null;
	private YFSAvailHotSKUWindow currWindow = null;

	// map of demand type, node and availability details
	private Map nodeAvailability = Collections.synchronizedMap(new HashMap());
	private YTimestamp lastAvailabilityUpdateTime = null;

	private double movingAverageOfRequests = 0.0;
	private int totalRequests = 0;

	/**
	 * If the item is not hot this returns true, and the caller locks as usual.
	 */
	public boolean doesItemNeedToBeLocked(Collection nodes, String node, YDate startDate, double requestQty, String sDemandType, YDate minShipByDate)
	{
		// All window and average updates happen under the object lock so concurrent callers see
		// consistent counts.
		synchronized(this)
		{
			checkAndResetWindows();

			currWindow.incrementRequestCount();

			// update the moving average of requests 
			if ( requestQty > 0.0 ) {
				// Running mean over positive requests only; with an average of 4 over 3 requests
				// and a new request of 8, it becomes (4*3+8)/4 = 5.
				movingAverageOfRequests = ( movingAverageOfRequests * totalRequests + requestQty ) / (totalRequests + 1);
				totalRequests++;			
			}

			// if item is cold, don't lock in the sourcing mode. Lock in update mode
			// if the item is requiring removal, then remove the item from the hashmap			
			if ( !currentlyHot ) 
			{
				if (checkIfRequiresRemovalFromMap() )
				{
					// we turned the item cold. Remove it from the hot SKU map
					YFSAvailHotSkuManager.getInstance().removeHotItemFromMap(getInvenotryOrg(),getItemId(),getUom(),getProductClass());
					cat.debug("Removed Item: " + invenotryOrg+":"+itemId+":"+uom+":"+productClass + " from Hot SKU map.");
				}
				// Cold items always return true so the caller locks as usual; the removal step
				// only drops the entry from the shared map.
				return true;
			}

			// hot item. Need to evaluate to lock or not  - return false if no nodes are given
			if ( currentlyHot && ( (nodes == null || nodes.size() == 0 )  && YFCUtils.isVoid(node) ) ) 
			{				
				cat.debug("No Node(s) Given for Item: " + invenotryOrg+":"+itemId+":"+uom+":"+productClass );			
				return false; 
			}

			// if only one node is given check with that node at hand
			if ( !YFCUtils.isVoid(node) ) {
				
				if ( doesNodeNeedToBeLocked(node,startDate,requestQty,sDemandType,minShipByDate) )
					return true;
				else
					return false;
			}
			
			// check at all nodes 
			for (Iterator i =  nodes.iterator(); i.hasNext();) 
			{
					String s = (String) i.next();
					if (doesNodeNeedToBeLocked(s, startDate, requestQty, sDemandType,minShipByDate))
						return true;
			}
			return false;
		}
	}

	
	private void checkAndResetWindows() {
		
		// Timestamp windowTimeInMinutes ago; a current window that started before it has expired
		// and is rotated.
		YTimestamp resetTrackingWindow = YTimestamp.newTimestamp(null, (int) (-1.0 * YFSAvailHotSkuManager.windowTimeInMinutes * 60 ));
		if ( currWindow ==  null || resetTrackingWindow.after(currWindow.getWindowStartTimestamp() )) 
		{
			
			 YFSAvailHotSKUWindow savedPrevWindow = prevWindow;
			
			prevWindow = currWindow;
			currWindow = new YFSAvailHotSKUWindow();
			currWindow.setWindowStartTimestamp(YTimestamp.newTimestamp());
			cat.debug(" Reset window for Item: " + invenotryOrg+":"+itemId+":"+uom+":"+productClass );
			cat.debug(" Current window: startTime:" + currWindow.getWindowStartTimestamp().getString());
			
			// The cold check needs two full past windows, so it is skipped until two rotations
			// have happened.
			if (  savedPrevWindow == null || prevWindow == null )
				return;
			
			cat.debug(" Previous window: StartTime:" + prevWindow.getWindowStartTimestamp().getString());
			cat.debug(" \t\t\t     TotalRequests:" + prevWindow.getTotalRequests() );
			cat.debug(" \t\t\t     AbnormalLockCount:" + prevWindow.getAbnormalLockCount() );
			cat.debug(" Saved Previous window: StartTime:" + savedPrevWindow.getWindowStartTimestamp().getString());
			cat.debug(" \t\t\t           TotalRequests:" + savedPrevWindow.getTotalRequests() );
			cat.debug(" \t\t\t           AbnormalLockCount:" + savedPrevWindow.getAbnormalLockCount() );

			// Turns cold only if both past windows are below the request threshold and below the
			// slow-lock threshold.
			if ( savedPrevWindow.getTotalRequests() < 
					YFSAvailHotSkuManager.minTrackingWindowCountForKeepingAsHotSKU
					&&
					prevWindow.getTotalRequests() <
					YFSAvailHotSkuManager.minTrackingWindowCountForKeepingAsHotSKU
					                &&
					savedPrevWindow.getAbnormalLockCount() <
					                YFSAvailHotSkuManager.numberOfAbnormalLocksForSwitchToHotSKU 
					                && 
					                prevWindow.getAbnormalLockCount() <
					                YFSAvailHotSkuManager.numberOfAbnormalLocksForSwitchToHotSKU )
			{
						currentlyHot = false;
						cat.info("Turning Item: [" + invenotryOrg+":"+itemId+":"+uom+":"+productClass + "] into a cold SKU as total requests in last 2 windows were :" + savedPrevWindow.getTotalRequests() + " and " +  prevWindow.getTotalRequests() );
						cat.info("Also total locks over threshold limits were restricted to:"+ savedPrevWindow.getAbnormalLockCount() +" and " +  prevWindow.getAbnormalLockCount() );
			}


		}
	}

	/**
	 * Get the availability from the time interval hashmap stored.
	 */
	private boolean doesNodeNeedToBeLocked(String node, YDate startDate, double requestQty, String sDemandType, YDate minShipByDate)
	{		
		// no availability at all, so check further in the regular path
		Map mDemandTypeNodAvailMap = (Map)nodeAvailability.get(sDemandType);
		// DemandType doesn't exist
		if (mDemandTypeNodAvailMap == null) 
		{
			cat.debug("No Availability for DemandType: " + sDemandType + " for Item: " + invenotryOrg+":"+itemId+":"+uom+":"+productClass );
			return true;
		}
		List nodeAvailList = (List)mDemandTypeNodAvailMap.get(node);

		// node doesn't exist
		if ( nodeAvailList == null ) 
		{
			cat.debug("No Availability for Node: " + node + " for Item: " + invenotryOrg+":"+itemId+":"+uom+":"+productClass );
			return true;
		}
		
		double maxAvail = 0.0;
		double minQtyReqForNotLocking = 0.0;
		
		// The no-lock threshold is the larger of average*qtyMultiplier and
		// request*highRequestQtyMultiplier; with average 5, multiplier 3, request 2, high
		// multiplier 4, that is max(15, 8) = 15.
		if (YFCDoubleUtils.greaterThan(movingAverageOfRequests  * YFSAvailHotSkuManager.qtyMultiplier,requestQty * YFSAvailHotSkuManager.highRequestQtyMultiplier))
			minQtyReqForNotLocking  = movingAverageOfRequests * YFSAvailHotSkuManager.qtyMultiplier;
		else 
			minQtyReqForNotLocking  = requestQty * YFSAvailHotSkuManager.highRequestQtyMultiplier;

		StringBuffer sMessage = new StringBuffer();
		
		sMessage.append("[ Item: " + invenotryOrg+":"+itemId+":"+uom+":"+productClass + "  Hot SKU Information. ]\n");
		sMessage.append("  Minimum quantity required for locking is: " + minQtyReqForNotLocking + " \n");
		sMessage.append("  MovingAverage is: " + movingAverageOfRequests + " \n");
		sMessage.append("  Total Number of Requests is: " + totalRequests + " \n");
		sMessage.append("  Requested qty is: " + requestQty );
		sMessage.append("  Demand Type is: " + sDemandType);
		sMessage.append("  Requested date is: "+ startDate.getString());
		if(minShipByDate!=null)
			sMessage.append("  MinShipByDate is: "+ minShipByDate.getString());
		else
			sMessage.append("  MinShipByDate is: "+ "null");	
		logExtraMessage(sMessage.toString());

		YFSAvailHotSKUNode hotNode = null;
		YFSAvailHotSKUNode maxAvailDateHotNode = null;
		YDate maxAvailDate = YDate.getLowDate();
		
		// find the node that has availability on the max date that is less than fulfillmentDate
		for	(int i = 0; i < nodeAvailList.size(); i++) 
		{
			 hotNode = (YFSAvailHotSKUNode)nodeAvailList.get(i);

			 if ( hotNode.getAvailDate().lte(startDate) && hotNode.getAvailDate().after(maxAvailDate) ) {
				 maxAvailDateHotNode = hotNode;
				 maxAvailDate = hotNode.getAvailDate();
			 }
		}

		// Contribute the minshipByDate to the startDate check for minimum lock requirements		
		if ( maxAvailDateHotNode != null )
		{
			double dAvailQty = maxAvailDateHotNode.getAvailQtyForDate(startDate,minShipByDate);
			sMessage = new StringBuffer();
			sMessage.append("  Found Available Quantity: " + dAvailQty + " At Node: " + maxAvailDateHotNode.getNode() + " Req Date: " + startDate.getString());	
			if(minShipByDate!=null)
				sMessage.append(" MinShipByDate is: "+ minShipByDate.getString());
			else
				sMessage.append(" MinShipByDate is: "+ "null");			
			logExtraMessage(sMessage.toString());
			
			// if the availability is more than the quantity required for not locking then don't lock
			if (dAvailQty > minQtyReqForNotLocking) {
				cat.debug("  Node availability is more than minQtyReqForNotLocking, do not need to lock.");		
				return false;
			}								
		
			// required because 0.0 > 0.0 is false -- We don't need to lock for non-available items. Also, minShipByAvail should be greater than 0.0
			if ( dAvailQty <= 0.0 && minShipByDate == null )
				return false;
		}

		// Any case not proven safe by cached availability falls back to locking.
		return true; // default returns true -- that we need to lock all cases for DB hits
	}
	
	/**
	 * A cold item is removed only once it has a previous window, that is after at least one
	 * rotation.
	 */
	private boolean checkIfRequiresRemovalFromMap() {

		if ( !isCurrentlyHot() && getPrevWindow() != null )
			return true;

		return false;
	}

	public void registerAbnormalLockTime(double lockSeconds) {

		synchronized (this) {

			// Locks shorter than secondsToClassifyAsAbnormalTime do not count and do not rotate
			// windows.
			if (YFCDoubleUtils.lessThan(lockSeconds, YFSAvailHotSkuManager.secondsToClassifyAsAbnormalTime)) {
				return;
			}

			checkAndResetWindows();

			currWindow.incrementAbnormalLockcount();

			// Reaching the slow-lock count within one window makes the item hot right away,
			// without waiting for rotation.
			if (currWindow.getAbnormalLockCount() >= YFSAvailHotSkuManager.numberOfAbnormalLocksForSwitchToHotSKU) {
				currentlyHot = true;
				cat.info("Turning/retaining Item: [" + invenotryOrg+":"+itemId+":"+uom+":"+productClass + "] into a hot sku as abnormal lock count has increased now to:" + currWindow.getAbnormalLockCount());

			}
		}
	}

	@SuppressWarnings("unchecked")
	public void registerAvailability(Collection avail, YDate endDate,String sDemandType, List colInquiredNodes, YDate currDate) {

		synchronized (this) {

			// Contains DemandType key and value is map
			// Map DemandType : value is another map with shipNode, availability list

			if (!nodeAvailability.containsKey(sDemandType))
				nodeAvailability.put(sDemandType, new HashMap());

			// DemandType map
			Map mDemandTypeNodeAvailabilityMap = (Map) nodeAvailability.get(sDemandType);

			// for each SKUAvailability Node
			for (Iterator i = avail.iterator(); i.hasNext();) {

				YFSPromiseSupply availability = (YFSPromiseSupply) i.next();

				// if map corresponding to the DemandType doesn't contain Node
				if (!mDemandTypeNodeAvailabilityMap.containsKey(availability.getShipnode_Key())) 
					mDemandTypeNodeAvailabilityMap.put(availability.getShipnode_Key(),new ArrayList(4));

				List nodeAvailList = (List) mDemandTypeNodeAvailabilityMap.get(availability.getShipnode_Key());
				
				boolean found = false;				
				// An existing entry dated on or after the supply's first ship date has its
				// quantity reset to 0.0 before quantities are added again below.
				for (int j = 0; j < nodeAvailList.size(); j++) {
					YFSAvailHotSKUNode hsn = (YFSAvailHotSKUNode) nodeAvailList.get(j);
					if (hsn.getAvailDate().gte(availability.getFirstShipDate())) {
						// re-initialize the available qty to 0.0, as this is a
						// new entry for this date, as older entries would come here
						hsn.setAvailQty(0.0);
						//Reset collection on SKUAvailability for unlimited inventory call
						if ( !availability.getLastShipDate().equals(YDate.getHighDate()))
							hsn.resetColShipByDateAvail(avail);
						found = true;
					}
				}

				if (!found) {
					// create a new node availability
					YFSAvailHotSKUNode hsn = new YFSAvailHotSKUNode();
					hsn.setNode(availability.getShipnode_Key());
					hsn.setAvailDate(availability.getFirstShipDate());
					//Reset collection on SKUAvailability for unlimited inventory call
					hsn.resetColShipByDateAvail(avail);
					nodeAvailList.add(hsn);
				}
			}
			// all items might not get back the promise on availability / error (some times the response
			// comes without items for which availability is looked for). So init the set of nodes with 0.0
			for (Iterator i = colInquiredNodes.iterator(); i.hasNext();) {

				String sShipNodeKey = (String) i.next();

				// If DemandTypeMap contains the shipnode, continue
				if (mDemandTypeNodeAvailabilityMap.containsKey(sShipNodeKey))
					continue;

				// Provide empty availability
				List nodeAvailList = new ArrayList();
				// hsn = hotSKUNode
				YFSAvailHotSKUNode hsn = new YFSAvailHotSKUNode();
				hsn.setNode(sShipNodeKey);
				hsn.setAvailQty(0.0);
				hsn.setAvailDate(currDate);
				nodeAvailList.add(hsn);
				cat.debug("Adding Empty nodeAvailList against the ShipNode : " + sShipNodeKey + " , for DemandType : " + sDemandType);
				mDemandTypeNodeAvailabilityMap.put(sShipNodeKey, nodeAvailList);

			}

			// add the available quantity to the entries whose date falls within the supply's ship dates
			for (Iterator i = avail.iterator(); i.hasNext();) {
				YFSPromiseSupply availability = (YFSPromiseSupply) i.next();

				List nodeAvailList = (List) mDemandTypeNodeAvailabilityMap.get(availability.getShipnode_Key());

				for (int j = 0; j < nodeAvailList.size(); j++) {
					YFSAvailHotSKUNode hsn = (YFSAvailHotSKUNode) nodeAvailList.get(j);
					if (hsn.getAvailDate().gte(availability.getFirstShipDate()) && hsn.getAvailDate().lte(availability.getLastShipDate())) {
						//If the available quantity is 0.0 for the date, register the ShipbyDateAvail for all the dates in collection for this Node
						if(YFCDoubleUtils.equals(hsn.getAvailQty(), 0.0))
						{
							// Ship-by-date data is not registered when the last ship date is the
							// high date.
							if ( !availability.getLastShipDate().equals(YDate.getHighDate()))
									hsn.registerShipByDateAvail(avail);
						}
						hsn.setAvailQty(availability.getAvailableQty()	+ hsn.getAvailQty());
					}
				}
			}
		}

	}

	public boolean doWorkInUpdateModeForInventoryTables() {

		synchronized (this) {

			checkAndResetWindows();
			
			currWindow.incrementRequestCount();

			// Hot items skip the database update work; cold items always do it, whether or not
			// they are also removed from the map.
			if ( currentlyHot )
				return false; // skip DB updates and back paths--including
			// sync'ing with the main
			// TXN

			// check if the item requires removal from the map and if so do 
			// return true. 
			if (checkIfRequiresRemovalFromMap() )
			{
				// we turned the item cold. Remove it from the hot SKU map
				YFSAvailHotSkuManager.getInstance().removeHotItemFromMap(getInvenotryOrg(),getItemId(),getUom(),getProductClass());
				return true; // do work in update now
			}

			return true;
		}
	}

	public boolean isItemMarkedAsHot() {
		return currentlyHot;
	}

	public boolean isCurrentlyHot() {
		return currentlyHot;
	}

	public YTimestamp getLastAvailabilityUpdateTime() {
		return lastAvailabilityUpdateTime;
	}

	public double getMovingAverageOfRequests() {
		return movingAverageOfRequests;
	}

	public int getTotalRequests() {
		return totalRequests;
	}

	public YFSAvailHotSKUWindow getCurrWindow() {
		return currWindow;
	}

	public YFSAvailHotSKUWindow getPrevWindow() {
		return prevWindow;
	}

	public String getInvenotryOrg() {
		return invenotryOrg;
	}

	public String getItemId() {
		return itemId;
	}

	public String getProductClass() {
		return productClass;
	}

	public String getUom() {
		return uom;
	}

	public void setInvenotryOrg(String string) {
		invenotryOrg = string;
	}

	public void setItemId(String string) {
		itemId = string;
	}

	public void setProductClass(String string) {
		productClass = string;
	}

	public void setUom(String string) {
		uom = string;
	}
	private Map getNodeAvailabilityForTesting() {
		return nodeAvailability;
	}
	
	private void logExtraMessage(String sMessage)
	{
		// Extra messages go to info only when that option is on and neither debug nor verbose
		// logging is enabled; otherwise they go to debug.
		if(YFSAvailHotSkuManager.bShowExtraMessagesAsInfo && !YFSAvailHotSkuManager.bDebugEnable && !YFCLogManager.verboseEnabled )
			cat.info(sMessage);
		else
			cat.debug(sMessage);
	}
}
