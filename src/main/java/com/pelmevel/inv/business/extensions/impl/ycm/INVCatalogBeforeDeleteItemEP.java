package com.pelmevel.inv.business.extensions.impl.ycm;

import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.ycm.struct.YCMItemStruct;
import com.pelmevel.shared.ycp.YCPExtension;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEntityDBHome;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Extension that refuses an item deletion while supply quantity for that item and UOM remains in
 * any inventory organization linked to the item's catalog organization.
 */
public class INVCatalogBeforeDeleteItemEP implements YCPExtension{
	
	private static YFCLogCategory cat = YFCLogCategory.instance(INVCatalogBeforeDeleteItemEP.class);

	/**
	 * Base API enables the configuration of a user hook implementation to use
	 * at this extension point via standard configuration. Configuration is to
	 * specify the Extension Rule value to be the full class name of your custom
	 * user hook class that implements {@link YCPExtension}
	 * 
	 * @param oEnv
	 *            The SmartReach environment object
	 * @param extensionPoint
	 *            The name of this extension point
	 * @param context
	 *            depending on the extension point, this could be a reference to
	 *            an Element or a Java class or other types. This parameter can
	 *            be used to share information with the user implementation via
	 *            any manner you desire.
	 */	
	public void contribute(YFSContext oEnv, String extensionPoint,
			Object context) {
		
		beforeDeleteItem(oEnv, (YCMItemStruct) context);
		
	}
	
	private void beforeDeleteItem(YFSContext oEnv, YCMItemStruct struct) {
		
		// The check is opt-in per delete call; when the struct does not request it, deletion
		// proceeds with no query at all.
		boolean chkOnHand = struct.isCheckInventoryBeforeDelete();
		
		if (!chkOnHand) {
			cat.debug("Skipping the inventory supply check since isCheckInventoryBeforeDelete : "+chkOnHand);
			return;
		}
		
		YFS_Item item = struct.getItem();
		String itemId = item.getItem_Id();
		String uom = item.getUom();
		String catOrgCode = item.getOrganization_Code();
		// An item belongs to one catalog organization, but its supply is recorded under each
		// inventory organization that uses that catalog, so every one of them must be searched.
		String[] inventoryOrgList = getDistinctInventoryOrgListFromCatalogOrg(oEnv, catOrgCode);
						
		PLTQueryBuilder builder = new PLTQueryBuilder();
		builder.appendWHERE();
		// The join ties each supply row to its inventory item so the organization, item ID and UOM
		// filters apply to the supply.
		builder.append("YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY = YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY").appendAND();
		builder.appendStringForIN("YFS_INVENTORY_ITEM.ORGANIZATION_CODE", inventoryOrgList).appendAND();
		builder.appendString("YFS_INVENTORY_ITEM.ITEM_ID", "=", itemId).appendAND();
		builder.appendString("YFS_INVENTORY_ITEM.UOM", "=", uom);
		
		// DISTINCT reduces the result to the set of quantities that occur; the caller reads rows
		// until it finds a nonzero quantity.
		StringBuffer aWhereClause = new StringBuffer("SELECT DISTINCT YFS_INVENTORY_SUPPLY.QUANTITY FROM YFS_INVENTORY_SUPPLY, YFS_INVENTORY_ITEM");
		aWhereClause.append(builder.getReadableWhereClause(true));
		
		checkItemDeletable(oEnv,aWhereClause.toString());		
	}

	/**
	 * Returns each inventory organization code mapped to the given catalog organization, one entry
	 * per distinct code, as an array for the IN filter.
	 */
	private String[] getDistinctInventoryOrgListFromCatalogOrg( YFSContext env, String catOrgCode) {
		
		PLTQueryBuilder pltQryBuilder = new PLTQueryBuilder();
		
		YFS_OrganizationDBHome oODBhome = YFS_OrganizationDBHome.getInstance();
								
		StringBuffer aWhereClause = new StringBuffer(" SELECT DISTINCT YFS_ORGANIZATION.INVENTORY_ORGANIZATION_CODE FROM YFS_ORGANIZATION " );
		pltQryBuilder.appendWHERE();
		pltQryBuilder.appendString("CATALOG_ORGANIZATION_CODE", "=", catOrgCode);
		
		List inventoryOrgList = new ArrayList(); 
		aWhereClause.append(pltQryBuilder.getReadableWhereClause(true));
		Statement stmt = null;
		
		
		try {
			stmt = YSCExecuteSqlUtil.getConnectionForEntity( env, (YFCEntityDBHome) oODBhome).createStatement();
			ResultSet oRs = stmt.executeQuery(aWhereClause.toString());
			while (oRs.next()) {
				inventoryOrgList.add( oRs.getString(1));
			}
			
			return (String[]) inventoryOrgList.toArray(new String[inventoryOrgList
			   						                                    .size()]);
			
		}  catch (SQLException ex) {
			YFCDBException dbex = YFSEntityDBHome.getYFCException(env, ex, env
					.getDBType((YFCEntityDBHome) oODBhome), null);
			dbex.setSqlStatement(aWhereClause.toString());
			throw dbex;
		} finally {
			// Closing the statement here runs on success and on failure alike, so the connection's
			// statement is released even when the query throws.
			YFSEntityDBHome.closeStatement(stmt);
		}
		
	}

	
	
	/**
	 * Check Item is Deletable or not
	 * 
	 * @param oCtx
	 * @param sQuery
	 */
	
	private void checkItemDeletable(YFSContext oCtx, String sQuery) {

		ResultSet oRs = null;
		Statement stmt = null;
		double quantity = 0.0;
		YFS_Inventory_SupplyDBHome oISDBhome = YFS_Inventory_SupplyDBHome.getInstance();

		try {
			
			stmt = YSCExecuteSqlUtil.getConnectionForEntity( oCtx,  (YFCEntityDBHome) oISDBhome).createStatement();
			
			cat.sqldebug("Executing sql ["+sQuery+"]");
			oRs = stmt.executeQuery(sQuery);

			// Returned quantities are read until a nonzero one is found; with no matching supply rows the
			// quantity stays 0.0 and the item counts as deletable.
			while (quantity == 0.0 && oRs.next()) {
				quantity = oRs.getDouble(1);
			}

			// Any nonzero quantity, negative included, blocks the deletion with INV80_041.
			if (quantity != 0.0) {
				throw new YFCException("INV80_041");
			}
			
		} catch (SQLException ex) {
			
			// SQL failures are rethrown as the platform's database exception with the failing
			// statement attached.
			YFCDBException dbex = YFSEntityDBHome.getYFCException(oCtx, ex,
					oCtx.getDBType(oISDBhome), null);
			dbex.setSqlStatement(sQuery);
			throw dbex;
			
		} finally {
			YFSEntityDBHome.closeStatement(stmt);
		}
	}
	
}
