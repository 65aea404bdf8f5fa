/*
 * Public holder of a segment name with its total, promised and unpromised quantities.
 */
package com.pelmevel.inv.business.inventory;

public class YFSSegment{
	public String sSegment;
	public double dQuantity;	
	public double dPromisedQty, dUnpromisedQty;
}
