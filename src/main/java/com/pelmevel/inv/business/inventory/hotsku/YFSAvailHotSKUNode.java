/*
 * Keeps one ship node's availability for a hot item: a node-level quantity and date, plus optional
 * per-ship-by-date buckets. resetColShipByDateAvail creates or zeroes buckets from a supply
 * collection, and registerShipByDateAvail then adds each supply's quantity into the buckets inside
 * its ship window. getAvailQtyForDate picks the bucket that answers a request. availDate must be
 * set before either supply pass, since both compare against it, and registerShipByDateAvail does
 * nothing until a reset has created the bucket list.
 */
package com.pelmevel.inv.business.inventory.hotsku;

import com.pelmevel.shared.omp.promising.YFSPromiseSupply;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.log.YFCLogCategory;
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
	 * Null means no ship-by-date buckets exist, and getAvailQtyForDate then answers with availQty
	 * alone.
	 */
	private List colShipByDateAvail = null;
	private boolean isInfinite = false;

	public YDate getAvailDate() {
		return this.availDate;
	}

	public double getAvailQty() {
		return this.availQty;
	}

	public String getNode() {
		return this.node;
	}

	public void setAvailDate(YDate date) {
		this.availDate = date;
	}

	public void setAvailQty(double qty) {
		this.availQty = qty;
	}

	public void setNode(String nodeName) {
		this.node = nodeName;
	}

	public List getColShipByDateAvail() {
		return this.colShipByDateAvail;
	}

	public void setColShipByDateAvail(List list) {
		this.colShipByDateAvail = list;
	}

	public void resetColShipByDateAvail(Collection colAvail) {
		Iterator availIter = colAvail.iterator();
		while (availIter.hasNext()) {
			YFSPromiseSupply oAvail = (YFSPromiseSupply) availIter.next();

			// The flag is set before the filters below, so a supply skipped later can still mark
			// the node infinite; nothing in this class clears it again.
			if (oAvail.isTrackedSupply() == false || oAvail.isUnplannedSupply() == true) {
				this.setInfinite(true);
			}

			// Supplies whose last ship date is the high date never get a bucket of their own.
			if (oAvail.getLastShipDate().equals(YDate.getHighDate())) {
				continue;
			}

			// Only supplies whose last ship date falls strictly after availDate take part.
			if (this.availDate.gte(oAvail.getLastShipDate())) {
				continue;
			}

			//Node equality check
			if (!YFCCommon.equals(getNode(), oAvail.getShipnode_Key())) {
				continue;
			}

			if (this.colShipByDateAvail == null) {
				this.colShipByDateAvail = new ArrayList();
			}

			boolean found = false;
			Iterator sbdIter = this.colShipByDateAvail.iterator();
			while (sbdIter.hasNext()) {
				YFSAvailHotSKUShipByDate oSBDAvail = (YFSAvailHotSKUShipByDate) sbdIter.next();

				//reset counters of ShipByDates on or after the incoming last ship date
				if (oSBDAvail.getShipByDate().gte(oAvail.getLastShipDate())) {
					// Every bucket dated on or after the incoming date is zeroed, so
					// registerShipByDateAvail can sum it again from zero; earlier buckets keep
					// their quantity.
					oSBDAvail.setAvailQty(0);
				}

				//check for existence of ShipByDate
				if (oSBDAvail.getShipByDate().equals(oAvail.getLastShipDate())) {
					found = true;
				}
			}

			// A bucket is added only when no bucket has this date yet and the supply's window has
			// opened by availDate, so each date appears at most once.
			if (!found && oAvail.getFirstShipDate().lte(this.getAvailDate())) {
				YFSAvailHotSKUShipByDate oSBDAvail = new YFSAvailHotSKUShipByDate();
				oSBDAvail.setShipByDate(oAvail.getLastShipDate());
				this.colShipByDateAvail.add(oSBDAvail);
			}
		}
	}

	public void registerShipByDateAvail(Collection colAvail) {
		if (this.colShipByDateAvail == null) {
			return;
		}

		Iterator availIter = colAvail.iterator();
		while (availIter.hasNext()) {
			YFSPromiseSupply oAvail = (YFSPromiseSupply) availIter.next();

			if (oAvail.isTrackedSupply() == false || oAvail.isUnplannedSupply() == true) {
				this.setInfinite(true);
			}

			//only supplies whose ship window spans the availability date
			if (this.availDate.gte(oAvail.getLastShipDate())) {
				continue;
			}
			// Together with the check above, this keeps supplies whose window contains availDate,
			// with the last ship date strictly after it.
			if (oAvail.getFirstShipDate().after(this.availDate)) {
				continue;
			}

			//Node equality check
			if (!YFCCommon.equals(getNode(), oAvail.getShipnode_Key())) {
				continue;
			}

			Iterator sbdIter = this.colShipByDateAvail.iterator();
			while (sbdIter.hasNext()) {
				YFSAvailHotSKUShipByDate oSBDAvail = (YFSAvailHotSKUShipByDate) sbdIter.next();
				//check if ShipByDate falls within the supply's ship window
				if (oSBDAvail.getShipByDate().lte(oAvail.getLastShipDate())
						&& oSBDAvail.getShipByDate().gte(oAvail.getFirstShipDate())) {
					// A supply adds to every bucket within its inclusive window. For a supply from
					// the 1st to the 10th with quantity 5, a bucket dated the 5th gains 5 and one
					// dated the 12th gains nothing.
					oSBDAvail.setAvailQty(oAvail.getAvailableQty() + oSBDAvail.getAvailQty());
				}
			}
		}
	}

	/**
	 * Picks the earliest bucket on or after reqDate, and on or after minShipByDate when that is
	 * given. With buckets on the 5th (qty 3) and the 12th (qty 8), a reqDate of the 6th returns 8.
	 * A reqDate of the 1st picks the 5th, the earliest bucket, so availQty is returned instead. If
	 * buckets exist but none qualifies, the result is 0.
	 */
	public double getAvailQtyForDate(YDate reqDate, YDate minShipByDate) {
		if (this.colShipByDateAvail == null) {
			return this.availQty;
		}

		YFSAvailHotSkuManager.logExtraMessage(null, this, this);

		double dRetQty = 0.0;
		YDate closestValidShipByDate = YDate.getHighDate();

		YDate earliestShipByDate = YDate.getHighDate();

		Iterator sbdIter = this.colShipByDateAvail.iterator();
		while (sbdIter.hasNext()) {
			YFSAvailHotSKUShipByDate oSBDAvail = (YFSAvailHotSKUShipByDate) sbdIter.next();

			if (earliestShipByDate.after(oSBDAvail.getShipByDate())) {
				earliestShipByDate = oSBDAvail.getShipByDate();
			}

			//check if ShipByDate is on or after RequiredShipDate
			if (!oSBDAvail.getShipByDate().gte(reqDate))
				continue;

			//check if ShipByDate is the closest available one
			if (!oSBDAvail.getShipByDate().before(closestValidShipByDate))
				continue;

			if (minShipByDate == null) {
				closestValidShipByDate = oSBDAvail.getShipByDate();
				dRetQty = oSBDAvail.getAvailQty();
			} else {
				//check if ShipByDate is on or after the minShipByDate
				if (oSBDAvail.getShipByDate().gte(minShipByDate)) {
					closestValidShipByDate = oSBDAvail.getShipByDate();
					dRetQty = oSBDAvail.getAvailQty();
				}
			}
		}

		YFSAvailHotSkuManager.logExtraMessage(null, this,
				"Closest valid ShipByDate = " + closestValidShipByDate.getString() +
						" : Earliest ShipByDate = " + earliestShipByDate.getString());

		// Both dates stay at the high date when the list is empty, so an empty list also falls
		// back to availQty.
		if (closestValidShipByDate.equals(earliestShipByDate)) {
			return this.availQty;
		} else {
			return dRetQty;
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("AvailableDate=" + this.availDate.getString() + " : Availability=" + this.availQty);
		if (this.colShipByDateAvail != null) {
			Iterator sbdIter = this.colShipByDateAvail.iterator();
			while (sbdIter.hasNext()) {
				YFSAvailHotSKUShipByDate oSBDAvail = (YFSAvailHotSKUShipByDate) sbdIter.next();
				sb.append("\n\t" + oSBDAvail.toString());
			}
		}
		return sb.toString();
	}

	public boolean isInfinite() {
		return this.isInfinite;
	}

	public void setInfinite(boolean isInfinite) {
		this.isInfinite = isInfinite;
	}
}
