/*
 * Declares a resource pool manager class whose only member is a logging category.
 */
package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.yfc.log.YFCLogCategory;

public class INVResourcePoolManager  {

	private static YFCLogCategory cat = YFCLogCategory
			.instance(INVResourcePoolManager.class);

}
