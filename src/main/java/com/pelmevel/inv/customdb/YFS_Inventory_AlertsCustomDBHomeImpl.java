/*
 * Adds a DELIVERY_METHOD filter to an alert query. For "SHP" it matches SHP or a void delivery
 * method, grouped in parentheses so the OR stays inside the AND; any other value needs an exact
 * match.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_AlertsCustomDBHome;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;

public class YFS_Inventory_AlertsCustomDBHomeImpl implements YFS_Inventory_AlertsCustomDBHome {

	public void appendDeliveryMethodToQuery(PLTQueryBuilder query, String deliveryMethod) {
		if (YFCObject.equals(deliveryMethod, "SHP")) {
			query.appendAND().appendOpenParenthesis().appendString("DELIVERY_METHOD", "=", deliveryMethod);
			query.appendOR().appendVoid("DELIVERY_METHOD");
			query.appendCloseParenthesis();
		} else {
			query.appendAND().appendString("DELIVERY_METHOD", "=", deliveryMethod);
		}
	}

}
