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
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEntityDBHome;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Extension point run before a catalog item is deleted; it throws to block the delete while the
 * item still has a nonzero supply quantity in any inventory organization tied to the item's
 * catalog organization.
 */
public class INVCatalogBeforeDeleteItemEP implements YCPExtension {

	private static YFCLogCategory cat = YFCLogCategory
	.instance(INVCatalogBeforeDeleteItemEP.class);
	public void contribute(YFSContext oEnv, String extensionPoint, Object context){
		// The context object must be a YCMItemStruct; any other type fails here with a
		// ClassCastException.
		beforeDeleteItem(oEnv, (YCMItemStruct)context);
	}
	/**
	 * Process before deleting item record.  Checks if the item in catalog is present in some inventory organization, validates that the qty
	 * of the item is zero.
	 * @param oEnv
	 * @param struct
	 */
	private void beforeDeleteItem(YFSContext oEnv, YCMItemStruct struct){
		YFS_Item item = struct.getItem();
		String itemId = item.getItem_Id();
		String uom = item.getUom();
		String catOrgCode = item.getOrganization_Code();
		
		// One catalog organization can serve several inventory organizations, so supply is checked
		// across every organization in this list.
		String[] inventoryOrgList = getDistinctInventoryOrgListFromCatalogOrg(oEnv, catOrgCode);
		
		PLTQueryBuilder builder = new PLTQueryBuilder();
		builder.appendWHERE();
		// Joins supply to inventory item, and inventory item to the catalog item by item ID and
		// UOM, so only supply for this exact item and unit is selected.
		builder.append("YFS_INVENTORY_SUPPLY.INVENTORY_ITEM_KEY = YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY")
		.appendAND();
		builder.appendStringForIN("YFS_INVENTORY_ITEM.ORGANIZATION_CODE", inventoryOrgList)
		.appendAND();
		builder.append("YFS_INVENTORY_ITEM.ITEM_ID = YFS_ITEM.ITEM_ID")
		.appendAND();
		builder.append("YFS_INVENTORY_ITEM.UOM = YFS_ITEM.UOM")
		.appendAND();
		builder.appendString("YFS_ITEM.ITEM_ID", "=", itemId)
		.appendAND();
		builder.appendString("YFS_ITEM.ORGANIZATION_CODE", "=", catOrgCode)
		.appendAND();
		builder.appendString("YFS_ITEM.UOM", "=", uom);
		
		// DISTINCT returns each differing quantity value once rather than one row per supply
		// record.
		StringBuffer aWhereClause = new StringBuffer("SELECT DISTINCT YFS_INVENTORY_SUPPLY.QUANTITY FROM YFS_INVENTORY_SUPPLY, YFS_INVENTORY_ITEM, YFS_ITEM ");
		aWhereClause.append(builder.getReadableWhereClause(true));
		checkItemDeletable(oEnv, aWhereClause.toString());
	}
	
	/**
	 * This method fetches all inventory orgs associated with a catalog org
	 * @param env
	 * @param catOrgCode
	 */
	private String[] getDistinctInventoryOrgListFromCatalogOrg(YFSContext env, String catOrgCode) {
		PLTQueryBuilder pltQryBuilder = new PLTQueryBuilder();
		StringBuffer aWhereClause = new StringBuffer(" SELECT DISTINCT YFS_ORGANIZATION.INVENTORY_ORGANIZATION_CODE FROM YFS_ORGANIZATION ");
		pltQryBuilder.appendWHERE();
		pltQryBuilder.appendString("CATALOG_ORGANIZATION_CODE", "=", catOrgCode);
		List<String> inventoryOrgList = new ArrayList<String>();
		aWhereClause.append(pltQryBuilder.getReadableWhereClause(true));
		Statement stmt = null;

		try {
			// The connection is taken for the organization entity, so the lookup runs on the
			// database that holds YFS_ORGANIZATION.
			stmt =  YSCExecuteSqlUtil.getConnectionForEntity(env, YFS_OrganizationDBHome.getInstance()).createStatement();
			ResultSet oRs = stmt.executeQuery(aWhereClause.toString());
			while(oRs.next()){
				inventoryOrgList.add(oRs.getString(1));
			}
			// Returns an empty array when no organization names this catalog organization.
			return (String[])inventoryOrgList.toArray(new String[inventoryOrgList.size()]);
		} catch (SQLException ex) {
			// SQL failures are rethrown as YFCDBException carrying the query text, so the failing
			// statement appears in the error.
			YFCDBException dbex =  YFSEntityDBHome.getYFCException(env,ex, env.getDBType(), null);
			dbex.setSqlStatement(aWhereClause.toString());
			throw dbex;
		}
		finally {
			// Runs on both return and throw so the statement is always closed.
			YFSEntityDBHome.closeStatement(stmt);
		}
	}

	/**
	 * Executes the sqlQuery that checks the quantity of item.  
	 * If the quantity value is not zero, i.e. the item is present in inventory, a yfc exception is thrown since
	 * the item cannot be deleted while it exists in the inventory.
	 * @param oCtx
	 * @param sQuery
	 */
	private void checkItemDeletable(YFSContext oCtx, String sQuery) {
		ResultSet oRs = null;
		Statement stmt = null;
		// Stays zero when the query returns no rows, so an item with no supply records passes the
		// check.
		double quantity = 0;
		try {
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(oCtx, YFS_Inventory_SupplyDBHome.getInstance()).createStatement();

			cat.sqldebug("Executing sql [" + sQuery + "]");
			oRs = stmt.executeQuery(sQuery);
			// each returned quantity is checked until a nonzero one is found
			while (quantity == 0 && oRs.next())
			{
				quantity = oRs.getDouble(1);
			}
			// Exact comparison against zero: any positive or negative quantity blocks deletion.
			if(quantity!=0){
				throw new YFCException("INV80_041");
			}
		} catch (SQLException ex) {
			YFCDBException dbex =  YFSEntityDBHome.getYFCException(oCtx,
					ex, oCtx.getDBType(), null);
			dbex.setSqlStatement(sQuery);
			throw dbex;
		} finally {
			YFSEntityDBHome.closeStatement(stmt);
		}
	}
}
