/*
 * Singleton database home for inventory item rows whose prepareCall override attaches a query
 * timeout to each statement it prepares, taking that timeout from the hot-SKU manager's
 * abnormal-time threshold in seconds.
 */
package com.pelmevel.inv.customdb;

import com.sterlingcommerce.woodstock.util.frame.colony.ColonyPool;
import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.util.YFCDoubleUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class YFS_Inventory_ItemDBHomeEx
	extends YFS_Inventory_ItemDBHome
{

	/**
	 * Created eagerly; setInstance replaces the shared instance, and getInstance returns it typed
	 * as the base home.
	 */
	protected static YFS_Inventory_ItemDBHomeEx _instance = new YFS_Inventory_ItemDBHomeEx();

	public static void setInstance(YFS_Inventory_ItemDBHomeEx val)
	{
		_instance = val;
	}

	public static YFS_Inventory_ItemDBHome getInstance()
	{
		return _instance;
	}

	protected YFS_Inventory_ItemDBHomeEx()
	{
		loadAttributes(YFS_Inventory_ItemDBHome.class.getResourceAsStream("YFS_Inventory_ItemAttributeMap.ser"));
	}

	/**
	 * Build the SQL query timeout parameter in here
	 */
	protected PreparedStatement prepareCall(YFCDBContext ctx,
		ColonyPool pool,
		String sql)
		throws SQLException
	{
		PreparedStatement pstmt = super.prepareCall(ctx,pool,sql);
		// Round the abnormal-time threshold up to whole seconds
		int iQueryTimeout = (int)YFSAvailHotSkuManager.secondsToClassifyAsAbnormalTime;
		// A threshold of 2.3 casts to 2, and 2 is less than 2.3, so the timeout becomes 3. A
		// threshold of 4.0 stays 4.
		if(YFCDoubleUtils.lessThan(iQueryTimeout, YFSAvailHotSkuManager.secondsToClassifyAsAbnormalTime))
			iQueryTimeout = iQueryTimeout + 1;
		YFSAvailHotSkuManager.logExtraMessage(null,
				null,
				"Setting the query time out to: ",
				iQueryTimeout,
				" sec.");
		// Under JDBC, a timeout of 0 means no limit, so a threshold of 0 leaves the statement
		// unbounded.
		pstmt.setQueryTimeout(iQueryTimeout);
		return pstmt;
	}
}
