/*
 * Holds one ship-by date and its quantity; the node creates it at zero and adds in every supply
 * whose ship window covers the date.
 */
package com.pelmevel.inv.business.inventory.hotsku;

import com.pelmevel.yfc.date.YDate;

public class YFSAvailHotSKUShipByDate {

	private YDate shipByDate = null;
	private double availQty = 0.0;
	
	public YDate getShipByDate() {
		return shipByDate;
	}
	public double getAvailQty() {
		return availQty;
	}	
	
	public void setShipByDate(YDate date) {
		shipByDate = date;
	}
	public void setAvailQty(double d) {
		availQty = d;
	}
	
	@Override
	public String toString() {
		return "ShipByDate=" + shipByDate.getString() + " : Availability=" + availQty;
	}
}
