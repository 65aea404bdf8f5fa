/*
 * Keeps one ship node's availability for a hot SKU: a date, a quantity and an optional list of
 * per-ship-by-date quantities. resetColShipByDateAvail builds or zeros the entries from supplies,
 * then registerShipByDateAvail adds supply quantities into them, so reset must run first; register
 * does nothing while the list is null. getAvailQtyForDate reads the result, falling back to the
 * node's own quantity.
 */
package com.pelmevel.inv.business.inventory.hotsku;

import com.pelmevel.shared.omp.promising.YFSPromiseSupply;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class YFSAvailHotSKUNode {
	
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailHotSKUNode.class);

	private String node = "";
	private YDate availDate = null;
	private double availQty = 0.0;
	/**
	 * Null means no ship-by-date breakdown, and getAvailQtyForDate then returns availQty
	 * unchanged.
	 */
	private List colShipByDateAvail = null;
		
	public YDate getAvailDate() {
		return availDate;
	}
	public double getAvailQty() {
		return availQty;
	}	
	public String getNode() {
		return node;
	}
	public void setAvailDate(YDate date) {
		availDate = date;
	}
	public void setAvailQty(double d) {
		availQty = d;
	}
	public void setNode(String string) {
		node = string;
	}
	/**
	 * @return Returns the colShipByDateAvail.
	 */
	public List getColShipByDateAvail() {
		return colShipByDateAvail;
	}
	/**
	 * @param colShipByDateAvail The colShipByDateAvail to set.
	 */
	public void setColShipByDateAvail(List colShipByDateAvail) {
		this.colShipByDateAvail = colShipByDateAvail;
	}
	
	/**
	 * Needs availDate set, since it is compared with each supply that is not at the high date;
	 * only this node's supplies whose last ship date falls after availDate count.
	 */
	public void resetColShipByDateAvail(Collection colAvail) {
		Iterator j = colAvail.iterator();
		while (j.hasNext()) {
			YFSPromiseSupply oAvail = (YFSPromiseSupply) j.next();
			if (oAvail.getLastShipDate().equals(YDate.getHighDate()) == true)
				continue;
			if (availDate.gte(oAvail.getLastShipDate()) == true)
				continue;
			if (YFCCommon.equals(this.getNode(), oAvail.getShipnode_Key()) != true)
				continue;
			if (this.colShipByDateAvail == null)
				this.colShipByDateAvail = new ArrayList();
			boolean found = false;
			for (Iterator i = this.colShipByDateAvail.iterator(); i.hasNext();) {
				YFSAvailHotSKUShipByDate oSBDAvail = (YFSAvailHotSKUShipByDate) i.next();
				// Entries on or after this supply's last ship date are zeroed so register can
				// refill them, and an entry dated exactly that date blocks a duplicate.
				if (oSBDAvail.getShipByDate().gte(oAvail.getLastShipDate())) {
					oSBDAvail.setAvailQty(0);
				}
				if (oSBDAvail.getShipByDate().equals(oAvail.getLastShipDate())) { found = true; }
			}
			// A new zero-quantity entry is added only when the supply is already shippable by
			// availDate.
			if ((!found) && (oAvail.getFirstShipDate().lte(this.getAvailDate())))  {
				YFSAvailHotSKUShipByDate oSBDAvail = new YFSAvailHotSKUShipByDate();
				oSBDAvail.setShipByDate(oAvail.getLastShipDate());
				this.colShipByDateAvail.add(oSBDAvail);
			}			
		}
	}
	
	public void registerShipByDateAvail(Collection colAvail) {
		if (this.colShipByDateAvail == null) return;
		Iterator j = colAvail.iterator();
		while (j.hasNext()) {
			YFSPromiseSupply oAvail = (YFSPromiseSupply) j.next();
			if (availDate.gte(oAvail.getLastShipDate()) == true)
				continue;
			if (oAvail.getFirstShipDate().after(availDate) == true)
				continue;
			if (YFCCommon.equals(this.getNode(), oAvail.getShipnode_Key()) != true)
				continue;
			// Each supply adds its quantity to every entry inside its first-to-last ship window,
			// so overlaps sum: 5 over [D1,D3] plus 3 over [D2,D3] gives the D3 entry 8.
			for (Iterator i = this.colShipByDateAvail.iterator(); i.hasNext();) {
				YFSAvailHotSKUShipByDate oSBDAvail = (YFSAvailHotSKUShipByDate) i.next();
				if (oSBDAvail.getShipByDate().lte(oAvail.getLastShipDate()) && 
					oSBDAvail.getShipByDate().gte(oAvail.getFirstShipDate())) {
					oSBDAvail.setAvailQty(oAvail.getAvailableQty() + oSBDAvail.getAvailQty());
				}
			}
		}
	}
	
	public double getAvailQtyForDate(YDate reqDate, YDate minShipByDate) {
		if (this.colShipByDateAvail == null)
			return this.availQty;
		logExtraMessage(this.toString());
		double dRetQty = 0.0;
		YDate closestValidShipByDate = YDate.getHighDate();
		YDate earliestShipByDate = YDate.getHighDate();
		// Picks the earliest entry on or after reqDate, and on or after minShipByDate when given,
		// while tracking the earliest entry overall.
		for (Iterator i = this.colShipByDateAvail.iterator(); i.hasNext();) {
			YFSAvailHotSKUShipByDate oSBDAvail = (YFSAvailHotSKUShipByDate) i.next();
			if (earliestShipByDate.after(oSBDAvail.getShipByDate()))
				earliestShipByDate = oSBDAvail.getShipByDate();				
			if (!oSBDAvail.getShipByDate().gte(reqDate))
				continue;
			if (!oSBDAvail.getShipByDate().before(closestValidShipByDate))
				continue;
			if (minShipByDate == null) {
				closestValidShipByDate = oSBDAvail.getShipByDate();
				dRetQty = oSBDAvail.getAvailQty();
			} else if (oSBDAvail.getShipByDate().gte(minShipByDate)) {
				closestValidShipByDate = oSBDAvail.getShipByDate();
				dRetQty = oSBDAvail.getAvailQty();
			} 
			
		}
		logExtraMessage("Closest valid ShipByDate = "
				+ closestValidShipByDate.getString() + " : Earliest ShipByDate = "
				+ earliestShipByDate.getString());
		// When the chosen entry is the earliest one, the node's availQty wins: entries D1=5 and
		// D2=8 with reqDate between them give 8, while reqDate on or before D1 gives availQty.
		// With no match closestValidShipByDate stays at the high date, so 0 is returned unless the
		// earliest entry is also there, as with an empty list.
		if (closestValidShipByDate.equals(earliestShipByDate)) { return this.availQty; }
		return dRetQty;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("AvailableDate=" + availDate.getString() + " : Availability=" + availQty);
		if (this.colShipByDateAvail != null) {
			for (Iterator i = this.colShipByDateAvail.iterator(); i.hasNext();) {
				YFSAvailHotSKUShipByDate oSBDAvail = (YFSAvailHotSKUShipByDate) i.next();
				sb.append("\n\t" + oSBDAvail.toString());
			}
		}
		return sb.toString();
	}
	
	/**
	 * Info is used only when the info switch is on and neither the debug flag nor verbose logging
	 * is enabled; otherwise debug.
	 */
	private void logExtraMessage(String sMessage){
		if(YFSAvailHotSkuManager.bShowExtraMessagesAsInfo == true){ 
			if(YFSAvailHotSkuManager.bDebugEnable == false && YFCLogManager.verboseEnabled == false){ 				
				YFSAvailHotSKUNode.cat.info(sMessage); 
			} 
			else { 				 				
				YFSAvailHotSKUNode.cat.debug(sMessage); 
			} 
		}
		else { 				 				
			YFSAvailHotSKUNode.cat.debug(sMessage); 
		} 
	}

}
