package com.pelmevel.inv.business.inventory.hotsku;

import com.pelmevel.shared.omp.promising.YFSPromiseSupply;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfs.core.YFSSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YFSAvailHotSKUItem {

	static private YFCLogCategory cat = YFCLogCategory.instance(YFSAvailHotSKUItem.class);
	
	private String invenotryOrg= "";
	private String itemId = "";
	private String uom= "";
	private String productClass= "";
	private boolean currentlyHot = false;
	
	private YFSAvailHotSKUWindow prevWindow = null;
	private YFSAvailHotSKUWindow currWindow = null;
	
	private Map nodeAvailability = Collections.synchronizedMap(new HashMap());
	private YTimestamp lastAvailabilityUpdateTime = null;
	private double movingAverageOfRequests = 0;
	private int totalRequests = 0;
	private double availAcrossNodes = 0.0;
	private double highAvailabilityqty ;
	private boolean bAvailInfoNotAvailable = true;

	public synchronized boolean doesItemNeedToBeLocked(Collection nodes, String node, YDate startDate, double requestQty, String sDemandType, YDate minShipByDate) {

		//Increments total number of inventory requests
		incrementRequests(requestQty);

		//for whatever reason if the item is not hot...don't process.
		if (!currentlyHot) {
			//Check if the item requires removal from the hot SKU map.
			if (checkIfRequiresRemovalFromMap()) {
				YFSAvailHotSkuManager.getInstance().removeHotItemFromMap(getInvenotryOrg(),getItemId(), getUom(), getProductClass());
				YFSAvailHotSkuManager.logExtraMessage(this,null,"Lock Required. Cold and removed Item from Hot SKU map.");
			} 
			if (cat.isDebugEnabled()){
				cat.debug(this + " Lock required. Not currently hot.");
			}
			YFSAvailHotSkuManager.logExtraMessage(this,null,"Lock required. Not currently hot Item");
			return true;
		}
		if(currentlyHot && (nodes == null || nodes.size() == 0) && YFCUtils.isVoid(node)){
			// Hot Item but no node is given. Availability can't be checked per node, so no lock is taken.
			YFSAvailHotSkuManager.logExtraMessage(this,null,"Lock not required. Item hot and no Node(s) Given for Item");
			return false;
		}
		
		// If one Node is given prefer that.
		if(!YFCUtils.isVoid(node)){
			if (doesNodeNeedToBeLocked(node, startDate, requestQty, sDemandType, minShipByDate)) {
				return true;
			}else{
				return false;
			}
		}else{
			// These totals are instance fields, not locals. They are rebuilt on each multi-node
			// call by doesNodeNeedToBeLocked, so they must be reset here first or the sums from an
			// earlier request would carry over.
			availAcrossNodes = 0;
			highAvailabilityqty = 0;
			boolean bLockNode = true;
			for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
				String nodeId = (String) iterator.next();
				bLockNode = doesNodeNeedToBeLocked(nodeId, startDate, requestQty, sDemandType, minShipByDate);

				//lock required as per the config and the node availability data.
				if(bLockNode && !YFSAvailHotSkuManager.useAvailabilityAcrossNodes){
					return true;
				}
				//Lock is required since no availabilty information is available.
				if(bAvailInfoNotAvailable){				
					YFSAvailHotSkuManager.logExtraMessage(this,null,"Lock required. No Availability Information found.");
					return true;
				}
				
				//Availability across nodes is good enough. no need to lock.
				if(bLockNode && YFSAvailHotSkuManager.useAvailabilityAcrossNodes && YFCDoubleUtils.greaterThan(availAcrossNodes ,highAvailabilityqty)) {
					YFSAvailHotSkuManager.logExtraMessage(this,null,"Lock not Required. avialAcrossNodes=" + availAcrossNodes + ", Qty For Not locking=" + highAvailabilityqty);
					return false;
				}
			}
				// This check is reached only when the loop finished without returning, so
				// bLockNode holds the last node's result. A zero total means every node that was
				// found reported no availability, and no lock is taken.
				if(!bLockNode && YFSAvailHotSkuManager.useAvailabilityAcrossNodes && YFCDoubleUtils.equals(availAcrossNodes, 0)){
					YFSAvailHotSkuManager.logExtraMessage(this,null,"Lock not Required. availabilityAcrossNode=" + availAcrossNodes + ", Qty For Not locking=" + highAvailabilityqty + ", All Nodes had zero Availability." );
					return false;
				}
			
			if(YFSAvailHotSkuManager.useAvailabilityAcrossNodes && (availAcrossNodes > 0) && YFCDoubleUtils.lessThanEqualTo(availAcrossNodes ,highAvailabilityqty)) {
				// Availability across nodes is low. lock required.
				YFSAvailHotSkuManager.logExtraMessage(this,null,"Lock Required. availabilityAcrossNode=" + availAcrossNodes + ", Qty For Not locking=" + highAvailabilityqty  );
				return true;
			}
			
			if(YFSAvailHotSkuManager.useAvailabilityAcrossNodes && YFCDoubleUtils.greaterThan(availAcrossNodes , 0) && YFCDoubleUtils.greaterThan(availAcrossNodes , highAvailabilityqty)){
				// Availability across nodes is high enough. no lock required.
				YFSAvailHotSkuManager.logExtraMessage(this,null,"Lock not Required. availabilityAcrossNode=" + availAcrossNodes + ", Qty For Not locking=" + highAvailabilityqty  );
				return false;
			}
			
			YFSAvailHotSkuManager.logExtraMessage(this,null,"Lock not required. Availability is high enough.");
			return false;
			
		}
	}

	public synchronized void incrementRequests(double requestQty) {
		checkAndResetWindows();

		//Increment the current window's count.
		currWindow.incrementRequestCount();

		if (requestQty > 0) {
			// Running mean over positive quantities only: with mean 4 over 3 requests and a new
			// request of 8, it becomes (4*3+8)/4 = 5. Zero or negative quantities still count
			// toward the window but leave the mean unchanged.
			movingAverageOfRequests = (movingAverageOfRequests * totalRequests + requestQty) / (totalRequests+1);
			totalRequests++;
		}
	}

	//Check if its time to slide windows.
	private void checkAndResetWindows() {
		// Sets the cutoff to windowTimeInMinutes ago, converted to seconds. For example, 5 minutes
		// gives -300 seconds. A current window that started before the cutoff has expired.
		YTimestamp resetTrackingWindow = YTimestamp.newTimestamp(null, (int)(-1.0 * YFSAvailHotSkuManager.windowTimeInMinutes * 60 ));

		// Each slide drops the older previous window, and the three-way rotation keeps exactly two
		// closed windows available for the cold check. No window is created until the first call,
		// so callers must go through this method before touching currWindow.
		if (currWindow == null || resetTrackingWindow.after(currWindow.getWindowStartTimestamp())) {
			//Save old windows data
			YFSAvailHotSKUWindow savedPrevWindow = prevWindow;

			//Time to reset the windows.
			prevWindow = currWindow;
			currWindow = new YFSAvailHotSKUWindow();
			currWindow.setWindowStartTimestamp(YTimestamp.newTimestamp());

			if(cat.isDebugEnabled()){
				cat.debug(" Reset window for Item: " + this );
				cat.debug(" Current window: startTime:" + currWindow.getWindowStartTimestamp().getString());
			}

			if (savedPrevWindow != null && prevWindow != null) {
				if(cat.isDebugEnabled()){
					cat.debug(" Previous window: StartTime:" + prevWindow.getWindowStartTimestamp().getString());
					cat.debug(" \t\t\t     TotalRequests:" + prevWindow.getTotalRequests());
					cat.debug(" \t\t\t     AbnormalLockCount:" + prevWindow.getAbnormalLockCount());

					cat.debug(" Saved Previous window: StartTime:" + savedPrevWindow.getWindowStartTimestamp().getString());
					cat.debug(" \t\t\t           TotalRequests:" + savedPrevWindow.getTotalRequests());
					cat.debug(" \t\t\t           AbnormalLockCount:" + savedPrevWindow.getAbnormalLockCount());
				}

				// The item turns cold only when both of the last two closed windows stayed under
				// the request threshold and under the abnormal lock threshold. One busy or slow
				// window is enough to keep it hot.
				if (savedPrevWindow.getTotalRequests() < YFSAvailHotSkuManager.minTrackingWindowCountForKeepingAsHotSKU && 
					prevWindow.getTotalRequests() < YFSAvailHotSkuManager.minTrackingWindowCountForKeepingAsHotSKU &&
					savedPrevWindow.getAbnormalLockCount() < YFSAvailHotSkuManager.numberOfAbnormalLocksForSwitchToHotSKU && 
					prevWindow.getAbnormalLockCount() < YFSAvailHotSkuManager.numberOfAbnormalLocksForSwitchToHotSKU){
						currentlyHot = false;
						YFSAvailHotSkuManager.logExtraMessage(this,null,"Turning Item into a cold SKU as total requests in last 2 windows were: ",savedPrevWindow.getTotalRequests()," and ", prevWindow.getTotalRequests());
						YFSAvailHotSkuManager.logExtraMessage(this,null,"Also total locks over threshold limits were restricted to: ",savedPrevWindow.getAbnormalLockCount()," and ", prevWindow.getAbnormalLockCount());
						
					}
			}
		}
	}

	private boolean doesNodeNeedToBeLocked(String node, YDate startDate, double requestQty, String sDemandType, YDate minShipByDate) {

		Map mDemandTypeNodAvailMap = (Map) nodeAvailability.get(sDemandType);
		String sAvailaExternal = YFSSystem.getProperty(invenotryOrg+".IsAvailabilityExternal");
		if (!YFCCommon.isVoid(sAvailaExternal) && sAvailaExternal.equals("Y")) {
			YFSAvailHotSkuManager.logExtraMessage(this,null,"Availability is external so not locking");
			return false;
		}
		//Its possible that the item never had any availability registered
		//for this demand type. Treat this as the item currently having an empty
		//availability and require a lock, unless the item is in the
		//skip lock list.
		if (mDemandTypeNodAvailMap == null) {
			if(YFSAvailHotSkuManager.getInstance().getSkipLockInventoryItemList().contains(itemId)){
				YFSAvailHotSkuManager.logExtraMessage(this,null,"Lock not required. Item has no availability registered and was found in SkipLockInventoryItemList.");
				return false;
			}else{			
				YFSAvailHotSkuManager.logExtraMessage(this,null,"Lock required. No Availability for DemandType: " + sDemandType);
				bAvailInfoNotAvailable = true;
				return true;
			}
		}
		// Clearing the flag here lets a later node's registered data undo a missing result from an
		// earlier node. The caller reads the flag right after each node.
		bAvailInfoNotAvailable = false;
		List nodeAvailList = (List) mDemandTypeNodAvailMap.get(node);
		if (nodeAvailList == null)  {
			YFSAvailHotSkuManager.logExtraMessage(this,null,"Lock required. No Availability for Node: " ,node);
			bAvailInfoNotAvailable = true;
			return true;
		}

		double maxAvail = 0.0; 
		double minQtyReqForNotLocking = getMinimumRequiredForLockAvoidance(requestQty);
		
		if (YFSAvailHotSkuManager.isLogExtraEnabled()) {		
			StringBuffer sMessage = new StringBuffer();
			sMessage.append("Hot SKU Information.\n");
			sMessage.append("  Minimum quantity required for locking is: ").append(minQtyReqForNotLocking).append("\n");
			sMessage.append("  MovingAverage is: ").append(movingAverageOfRequests).append("\n");
			sMessage.append("  Total Number of Requests is: ").append(totalRequests).append("\n");
			sMessage.append("  Requested qty is: ").append(requestQty).append("\n");
			sMessage.append("  Demand Type is: ").append(sDemandType).append("\n");
			if(startDate!=null){
				sMessage.append("  Requested date is: ").append(startDate.getString()).append("\n");
			}
			sMessage.append("  Requested node is: ").append(node).append("\n");
			if(minShipByDate!=null){
				sMessage.append("  MinShipByDate is: ").append(minShipByDate.getString()).append("\n");
			}else{
				sMessage.append("  MinShipByDate is: null\n");
			}
			
			YFSAvailHotSkuManager.logExtraMessage(this,null,sMessage);
		}

		//Find the latest event before this request time
		YFSAvailHotSKUNode maxAvailDateHotNode = null; 
		maxAvailDateHotNode = getHotSkuNode(startDate, nodeAvailList);

		//If an event was found that occured before the request event.
		if (maxAvailDateHotNode != null) {
			
			double dAvailQty = maxAvailDateHotNode.getAvailQtyForDate(startDate,minShipByDate);
			if (YFSAvailHotSkuManager.isLogExtraEnabled()) {
				StringBuffer sMessage = new StringBuffer();
				sMessage.append("Found Available Quantity: " + dAvailQty + " At Node: " + maxAvailDateHotNode.getNode() + " Req Date: " + startDate.getString());
				if(minShipByDate!=null){
					sMessage.append(" MinShipByDate is: " + minShipByDate.getString());
				}else{
					sMessage.append(" MinShipByDate is: null");
				}
				YFSAvailHotSkuManager.logExtraMessage(this,maxAvailDateHotNode,sMessage.toString());
			}

			// Each node's quantity is added to the running total before the per-node decision.
			// highAvailabilityqty takes the threshold of the last node evaluated, but since the
			// threshold depends only on the request, it is the same value for every node.
			if(YFSAvailHotSkuManager.useAvailabilityAcrossNodes ){
				 availAcrossNodes = availAcrossNodes + dAvailQty;
				 highAvailabilityqty = minQtyReqForNotLocking;
			}
			//Found... go with this one for now..
			if (dAvailQty > minQtyReqForNotLocking) {
				//no need to lock if we know of a availability in advance
				YFSAvailHotSkuManager.logExtraMessage(this,maxAvailDateHotNode,"Lock not required. Node availability is more than minQtyReqForNotLocking.");
				return false;
			}else if (dAvailQty <= 0 && minShipByDate == null){
				YFSAvailHotSkuManager.logExtraMessage(this,maxAvailDateHotNode,"Lock not required. Node availablity is 0.");
				return false;
			}
		}

		//Unable to find a node that occured before... hence we can't
		//determine if a lock is required.
		//
		//But if the avail across nodes logic is used, availability is
		//determined after each node, so a lock may be required.
		if(!YFSAvailHotSkuManager.useAvailabilityAcrossNodes){ 
			YFSAvailHotSkuManager.logExtraMessage(this,maxAvailDateHotNode,"Lock required. Availability could not be determined.");

		}else{			
			YFSAvailHotSkuManager.logExtraMessage(this,maxAvailDateHotNode,"Lock may be required. using useAvailabilityAcrossNodes: Availability not high for this node .");
		}

		return true;
	}
	
	
	public double getMinimumRequiredForLockAvoidance(double requestQty){
		//return the quantity thats higher based on request quantity or moving avg.
		if(YFCDoubleUtils.greaterThan(movingAverageOfRequests * YFSAvailHotSkuManager.qtyMultiplier , requestQty * YFSAvailHotSkuManager.highRequestQtyMultiplier)){
			return movingAverageOfRequests * YFSAvailHotSkuManager.qtyMultiplier;
		}else{
			return requestQty * YFSAvailHotSkuManager.highRequestQtyMultiplier;
		}
	}
	
	/**
	 * Returns the entry with the latest availability date that is on or before startDate. A null
	 * startDate always yields null, which the callers treat as having no usable data.
	 */
	private YFSAvailHotSKUNode getHotSkuNode(YDate startDate,
			List nodeAvailList) {
		
		if(startDate==null){
			return null;
		}

		YFSAvailHotSKUNode maxAvailDateHotNode = null;

		YFSAvailHotSKUNode hotNode = null;
		YDate maxAvailDate = YDate.getLowDate();
		
		//finally find the specified date availability
		for (int l = 0; l < nodeAvailList.size(); l++) {
			hotNode = (YFSAvailHotSKUNode) nodeAvailList.get(l);
			cat.debug("hotNode.getAvailDate()  " + hotNode.getAvailDate().getString());
			if (hotNode.getAvailDate().lte(startDate)) {
				//Whichever availability date is closest to the startDate
				//and is before or equal to the start date, pick that.
				if(hotNode.getAvailDate().after(maxAvailDate)){
					maxAvailDateHotNode = hotNode;
					maxAvailDate = hotNode.getAvailDate();
				}
			}
		}
		
		// When no dated entry qualifies, an infinite entry is used instead. Among several infinite
		// entries, a later one replaces the current pick only if its date is on or before both
		// startDate and the current pick's date.
		if(YFCCommon.isVoid(maxAvailDateHotNode)){
			for(int i=0; i< nodeAvailList.size(); i++){
				hotNode = (YFSAvailHotSKUNode) nodeAvailList.get(i);
				if(hotNode.isInfinite()){
					if(YFCCommon.isVoid(maxAvailDateHotNode)){//Can be more than one Infinite
						maxAvailDateHotNode = hotNode;
					}else{
						if(hotNode.getAvailDate().lte(startDate) && hotNode.getAvailDate().lte(maxAvailDateHotNode.getAvailDate())){
							maxAvailDateHotNode = hotNode;
						}
					}
				}
			}
		}
		
		return maxAvailDateHotNode;
	}

	private boolean checkIfRequiresRemovalFromMap() {
		// An item that is cold and has at least one closed window has been through a window slide,
		// so it is dropped from the manager's map. A cold item that has not had a slide yet stays
		// in the map.
		if (!isCurrentlyHot() && getPrevWindow() != null) {
			return true;
		}
		return false;
	}

	public void registerAbnormalLockTime(double lockSeconds) {
		synchronized (this) {
			// Lock times below the configured threshold are ignored entirely. They neither slide
			// the windows nor count toward the hot threshold.
			if (YFCDoubleUtils.lessThan(lockSeconds, YFSAvailHotSkuManager.secondsToClassifyAsAbnormalTime)) {
				//not considered an expensive request.
				return;
			}

			checkAndResetWindows();

			currWindow.incrementAbnormalLockcount();

			// An item turns hot as soon as the current window reaches the threshold. It can turn
			// cold again only through checkAndResetWindows.
			if (currWindow.getAbnormalLockCount() >= YFSAvailHotSkuManager.numberOfAbnormalLocksForSwitchToHotSKU) {

				currentlyHot = true;
				YFSAvailHotSkuManager.logExtraMessage(this,null,"Turning/retaining Item into a hot sku as abnormal lock count has increased now to: ",currWindow.getAbnormalLockCount());

			}
		}
	}

	public void registerAvailability(Collection<YFSPromiseSupply> colAvail, String sDemandType, Collection<String> colInquiredNodes, YDate currDate) {

		synchronized (this) {
			if (!nodeAvailability.containsKey(sDemandType)) {
				nodeAvailability.put(sDemandType, new HashMap());
			}
			Map mDemandTypeNodeAvailabilityMap = (Map) nodeAvailability.get(sDemandType);

			// Starts with every inquired node and removes each one that appears in the supplies.
			// The nodes left over receive a zero entry further down.
			Set<String> setNodesInquiredWithoutInventory = new HashSet(colInquiredNodes);

			//setup a map of shipnode to its availabilities.
			Map<String,List> mNodeAvailMap = new HashMap<String,List>();
			for (Iterator availIterator = colAvail.iterator(); availIterator.hasNext();) {
				YFSPromiseSupply availability = (YFSPromiseSupply) availIterator.next();
				List availList = mNodeAvailMap.get(availability.getShipnode_Key());
				if (YFCCommon.isVoid(availList)){
					availList = new ArrayList();
				}
				availList.add(availability);
				mNodeAvailMap.put(availability.getShipnode_Key(),availList);
				//remove the nodes in which we have availability
				setNodesInquiredWithoutInventory.remove(availability.getShipnode_Key());
			}

			//add the availability information for the nodes in which we have availability
			//we create a list of hotSku nodes for each node.
			for (Iterator shipNodeIterator = mNodeAvailMap.keySet().iterator(); shipNodeIterator.hasNext(); ) {
				String sShipNodeKey = (String)shipNodeIterator.next();

				if (!mDemandTypeNodeAvailabilityMap.containsKey(sShipNodeKey)) {
					mDemandTypeNodeAvailabilityMap.put(sShipNodeKey, new ArrayList(4));
				}
				List nodeAvailList = (List) mDemandTypeNodeAvailabilityMap.get(sShipNodeKey);
				List avaiList = mNodeAvailMap.get(sShipNodeKey);
				if(avaiList == null){
					avaiList = new ArrayList();
				}

				boolean found = false;
				for (Iterator availListIterator = avaiList.iterator(); availListIterator.hasNext();) {
					found = false;
					YFSPromiseSupply availability = (YFSPromiseSupply) availListIterator.next();					
					for (int j = 0; j < nodeAvailList.size(); j++) {
						YFSAvailHotSKUNode hsn =(YFSAvailHotSKUNode) nodeAvailList.get(j);						
						// Existing entries dated on or after this supply's first ship date are
						// zeroed here, so that the merge pass below rebuilds their quantities
						// instead of adding on top of stale values.
						if (hsn.getAvailDate().gte(availability.getFirstShipDate())){
							hsn.setAvailQty(0.0);
							if(!availability.getLastShipDate().equals(YDate.getHighDate())){
								hsn.resetColShipByDateAvail(avaiList);
							}
							found = true;
						}
					}
					// found is reset for each supply, so a supply that matches no existing
					// entry gets a new entry of its own.
					if (!found) {
						YFSAvailHotSKUNode hsn = new YFSAvailHotSKUNode();
						hsn.setNode(availability.getShipnode_Key());
						hsn.setAvailDate(availability.getFirstShipDate());
						if(!availability.getLastShipDate().equals(YDate.getHighDate())){
							hsn.resetColShipByDateAvail(avaiList);
						}
						nodeAvailList.add(hsn);
					}
				}
			}
			//add 0 availability information for the nodes we were inquired but we didn't get any information for
			for (Iterator unlistedNodeIterator = setNodesInquiredWithoutInventory.iterator(); unlistedNodeIterator.hasNext();) {
				String sShipNodeKey = (String) unlistedNodeIterator.next();
				List nodeAvailList = new ArrayList();
				YFSAvailHotSKUNode hsn = new YFSAvailHotSKUNode();
				hsn.setNode(sShipNodeKey);
				hsn.setAvailQty(0.0);
				if(cat.isDebugEnabled()){
					cat.debug("Registered Availability for node (%s)=%s",hsn.getNode(),0.0);
				}
				hsn.setAvailDate(currDate);
				nodeAvailList.add(hsn);
				YFSAvailHotSkuManager.logExtraMessage(this, null, "Adding empty nodeAvailList against the ShipNode : "+ sShipNodeKey + " , for DemandType : "+ sDemandType);
				// This replaces any earlier list for the node, so the node is recorded as having
				// zero availability dated currDate.
				mDemandTypeNodeAvailabilityMap.put(sShipNodeKey, nodeAvailList);
			}

			//lastly merge the availability for the same node.
			for (Iterator shipNodeIterator = mNodeAvailMap.keySet().iterator(); shipNodeIterator.hasNext(); ) {
				String sShipNodeKey = (String)shipNodeIterator.next();

				List nodeAvailList = (List) mDemandTypeNodeAvailabilityMap.get(sShipNodeKey);
				List avaiList = mNodeAvailMap.get(sShipNodeKey);
				if(avaiList == null){
					avaiList = new ArrayList();
				}
				for (Iterator availListIterator = avaiList.iterator(); availListIterator.hasNext();) {
					YFSPromiseSupply availability = (YFSPromiseSupply) availListIterator.next();					
					for (int j = 0; j < nodeAvailList.size(); j++) {
						YFSAvailHotSKUNode hsn =(YFSAvailHotSKUNode) nodeAvailList.get(j);						
						if (hsn.getAvailDate().gte(availability.getFirstShipDate()) && hsn.getAvailDate().lte(availability.getLastShipDate())) {
							if (YFCDoubleUtils.equals(hsn.getAvailQty(),0.0)) {
								if(!availability.getLastShipDate().equals(YDate.getHighDate())){	
									hsn.registerShipByDateAvail(avaiList);
								}
							}
							hsn.setAvailQty(availability.getAvailableQty() + hsn.getAvailQty());
							if(cat.isDebugEnabled()){
								cat.debug("Registered Availability for node (%s)=%s",hsn.getNode(),hsn.getAvailQty());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Every call counts as a request in the current window and can slide the windows, which may
	 * turn the item cold before the check below.
	 */
	public boolean doWorkInUpdateModeForInventoryTables() {
		//Returns false when the item is currently hot, so no update lock is needed.
		//Otherwise returns true; an item that has turned cold is removed from the
		//hot item map first.
		
		synchronized (this) {
			checkAndResetWindows();
			//Increment the current window's count.
			currWindow.incrementRequestCount();

			if (currentlyHot) {
				YFSAvailHotSkuManager.logExtraMessage(this,null,"Update lock not required. Item is currently hot.");
				return false;
			}

			if (checkIfRequiresRemovalFromMap()) {
				//no longer hot
				YFSAvailHotSkuManager.getInstance().removeHotItemFromMap(getInvenotryOrg(),getItemId(), getUom(), getProductClass());
				return true;
			}else{
				return true;
			}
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

	//used only for unit testing.	
	private Map getNodeAvailabilityForTesting() {
		return nodeAvailability;
	}
	
	/**
	 * @return true if the registered Availability for the node on the requested date. false if the Availability is not registered. 
	 */
	public boolean isAvailabilityRegistered(Collection<String> nodes, String node, YDate startDate, String sDemandType) {
		Map mDemandTypeNodAvailMap = (Map) nodeAvailability.get(sDemandType);
		if (mDemandTypeNodAvailMap == null)  {
			return false;
		}
		if(!YFCCommon.isVoid(node)){
			if(mDemandTypeNodAvailMap.get(node) != null){
				return getHotSkuNode(startDate, (List)mDemandTypeNodAvailMap.get(node)) != null;
			}else{
				return false;
			}
		}else if(!YFCCommon.isVoid(nodes)){
			// Every listed node must have an entry on or before startDate, otherwise the result is
			// false. With neither a node nor any nodes given, the result is true.
			for (String sNode : nodes) {
				if(mDemandTypeNodAvailMap.get(sNode) == null) return false;
				if(getHotSkuNode(startDate,(List)mDemandTypeNodAvailMap.get(sNode)) == null) return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Item:").append(getInvenotryOrg()).append(":").append(getItemId()).append(":");
		sb.append(getUom()).append(":").append(getProductClass());
		return sb.toString();
	}
	
}
