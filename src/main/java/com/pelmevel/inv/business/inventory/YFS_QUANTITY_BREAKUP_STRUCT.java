package com.pelmevel.inv.business.inventory;

import java.util.ArrayList;
import java.util.List;

/**
 * This is used internally by the Inventory Engine to keep a quantity breakup information.
 * For example, demands would like to know from where their quantity came from. This information
 * is kept in the dQuantity and sType fields. For supply, it is used to keep information such
 * as Available Quantity of ONHAND type.
 */
public class YFS_QUANTITY_BREAKUP_STRUCT 
{
	/**
	 *
	 * Such as ONHAND, INTRANSIT etc.
	 * By using this field, a demand can identify from where was it's
	 * availability really came from.
	 */
	public String sType;
	/**
	 * For merged breakups this is the running total of all quantities added for the same key.
	 */
	public double dQuantity;
	public List colObjects = new ArrayList();
	public double dAvailableQty = 0.0;
	/**
	 * These stay empty strings when the breakup was added with a void organization or item key.
	 */
	public String sOrganizationCode = "";
	public String sInventoryItemKey = "";
}
