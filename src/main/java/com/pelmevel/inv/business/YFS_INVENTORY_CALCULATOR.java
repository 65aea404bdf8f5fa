/*
 * Holds a date string, a quantity and a package-visible early ship date.
 */
package com.pelmevel.inv.business;

public class YFS_INVENTORY_CALCULATOR 
{
	public String sDate;
	public double dQty;
	
	String sEarlyShipDate;
}
