/*
 * Replaces the shared inventory item database home with one whose prepared statements carry a
 * query timeout taken from the hot SKU abnormal-time threshold. getInstance hands out the static
 * instance, and setInstance swaps it for every later caller. The constructor loads the attribute
 * map resource stored next to the base home class.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCDoubleUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class YFS_Inventory_ItemDBHomeEx extends YFS_Inventory_ItemDBHome
{
	private static YFCLogCategory cat = YFCLogCategory.instance(YFS_Inventory_ItemDBHomeEx.class);
	protected static YFS_Inventory_ItemDBHomeEx 	_instance				= new YFS_Inventory_ItemDBHomeEx(); 

    public static void setInstance(YFS_Inventory_ItemDBHomeEx val)
    {
        _instance = val;
    }
    
	public static YFS_Inventory_ItemDBHome getInstance()
	{
		return _instance;
	}
	
	protected YFS_Inventory_ItemDBHomeEx() {
		loadAttributes(YFS_Inventory_ItemDBHome.class.getResourceAsStream("YFS_Inventory_ItemAttributeMap.ser"));		
	}

    protected PreparedStatement prepareCall(YFCDBContext ctx, String sql) throws SQLException
    {
    	PreparedStatement pstmt = super.prepareCall(ctx,sql);
		// Query timeout is the hot SKU abnormal-time threshold, rounded up to whole seconds
		int iQueryTimeout = (int)YFSAvailHotSkuManager.secondsToClassifyAsAbnormalTime;
		// A threshold of 2.5 casts to 2, which is less, so 3 is used, while 3.0 stays 3. Anything
		// above 0 and under 1 becomes 1, and 0 gives a JDBC timeout of zero, meaning no limit.
		if(YFCDoubleUtils.lessThan(iQueryTimeout, YFSAvailHotSkuManager.secondsToClassifyAsAbnormalTime))
			iQueryTimeout += 1;
		
		logHotSkuExtraMessage("Setting the query time out to: " + iQueryTimeout + " sec.");
		pstmt.setQueryTimeout(iQueryTimeout);
		return pstmt;
	}
    private void logHotSkuExtraMessage(String sMessage){
		if (YFSAvailHotSkuManager.bShowExtraMessagesAsInfo && !YFSAvailHotSkuManager.bDebugEnable && !YFCLogManager.verboseEnabled)
			cat.info(sMessage);
		else 
			cat.debug(sMessage);
	}

}
