package com.pelmevel.inv.business.inventory;

import com.pelmevel.inv.endpoints.entity.DemandWriteEndpoint;
import com.pelmevel.inv.endpoints.entity.INVEntityEndpointUtil;
import com.pelmevel.inv.endpoints.entity.SupplyWriteEndpoint;
import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.ycp.YCPExtension;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Driver used when inventory items are not locked during inventory adjustments
 * (yfs.hotsku.lockItemOnInventoryChanges=N). It is enabled from the start, so every insert, update
 * and delete of the adjustment is held in the driver instead of being written at once.
 * <p>
 * Because the inventory item is not locked, two transactions may adjust the same supply or demand
 * row at the same time. Such rows are therefore never rewritten with the quantity this transaction
 * read: only the change in quantity since the row was read (its "CheckpointInsert" checkpoint) is
 * added to the row, through the supply and demand write endpoints
 * (QUANTITY = QUANTITY + change).
 * <p>
 * Everything held is written at the end of the transaction: an instance is registered at the
 * "YCP_HANDLE_API_OUTPUT_EP" extension point (once the API output is built) and at
 * "YFSContext.BEFORE_COMMIT", and there flushes the driver of the transaction. Flushing late keeps
 * the supply and demand rows locked for as short a time as possible.
 */
public class INVUpdateInventoryWithoutLockDriver extends INVMassAdjustInventoryDriver implements YCPExtension {

	private static YFCLogCategory cat = YFCLogCategory.instance(INVUpdateInventoryWithoutLockDriver.class);

	/**
	 * Checkpoint holding the values of a supply or demand as it was read from the database.
	 */
	private static final String CHECKPOINT = "CheckpointInsert";

	/**
	 * For each DB home whose rows are updated by quantity change, the attributes stored in fixed
	 * width CHAR columns (the keys). The endpoints bind these values as CHAR values.
	 */
	public static final Map<YFCEntityDBHome, Set<String>> mapEntityAttributeIsChar = new HashMap<YFCEntityDBHome, Set<String>>();

	static {
		mapEntityAttributeIsChar.put(YFS_Inventory_SupplyDBHome.getInstance(), new HashSet<String>(Arrays.asList(
				"InventorySupplyKey", "InventoryItemKey", "InventoryTagKey", "ShipnodeKey")));
		mapEntityAttributeIsChar.put(YFS_Inventory_DemandDBHome.getInstance(), new HashSet<String>(Arrays.asList(
				"InventoryDemandKey", "InventoryItemKey", "InventoryTagKey", "ShipnodeKey", "OwnerKey")));
	}

	/**
	 * Supplies and demands read from the database and changed in this transaction, each once, in
	 * the order they were first changed.
	 */
	private List<YFS_Inventory_Supply> supplyUpdates = new ArrayList<YFS_Inventory_Supply>();

	private List<YFS_Inventory_Demand> demandUpdates = new ArrayList<YFS_Inventory_Demand>();

	/**
	 * Creates an enabled driver. The instances registered at the extension points only flush the
	 * driver of the transaction they are called for.
	 */
	@SuppressWarnings("deprecation")
	public INVUpdateInventoryWithoutLockDriver() {
		super();
		enable();
	}

	/**
	 * The supply found is the one the adjustment changes; its values as read are kept, unless
	 * they already are, so that only the change made in this transaction is written.
	 */
	@Override
	public YFS_Inventory_Supply checkExistingInventorySupply(YFSContext ctx, YFS_Inventory_Supply oSupply,
			PLTQueryBuilder whereClause) {
		YFS_Inventory_Supply oExistingSupply = super.checkExistingInventorySupply(ctx, oSupply, whereClause);
		keepValuesAsRead(oExistingSupply);
		return oExistingSupply;
	}

	/**
	 * Same as {@link #checkExistingInventorySupply(YFSContext, YFS_Inventory_Supply, PLTQueryBuilder)}
	 * for demands.
	 */
	@Override
	protected YFS_Inventory_Demand getExistingInventoryDemandFromCache(YFSContext oEnv, YFS_Inventory_Demand oDemand,
			PLTQueryBuilder qryInventoryDemand) {
		YFS_Inventory_Demand oExistingDemand = super.getExistingInventoryDemandFromCache(oEnv, oDemand, qryInventoryDemand);
		keepValuesAsRead(oExistingDemand);
		return oExistingDemand;
	}

	/**
	 * A supply read from the database is held for a quantity change update; a supply not yet in
	 * the database (or without a read checkpoint) goes to the batch as usual.
	 */
	@Override
	public void updateInventorySupply(YFSContext ctx, YFS_Inventory_Supply oSupply) {
		if (!isUpdatedByQuantityChange(oSupply)) {
			super.updateInventorySupply(ctx, oSupply);
			return;
		}
		addOnce(supplyUpdates, oSupply);
		addOrReplaceCachedInventorySupplyRecord(oSupply);
	}

	/**
	 * A deleted supply needs no quantity change any more.
	 */
	@Override
	public void deleteInventorySupply(YFSContext ctx, YFS_Inventory_Supply oSupply) {
		for (Iterator<YFS_Inventory_Supply> i = supplyUpdates.iterator(); i.hasNext();) {
			if (i.next() == oSupply) {
				i.remove();
			}
		}
		super.deleteInventorySupply(ctx, oSupply);
	}

	/**
	 * Same as {@link #updateInventorySupply(YFSContext, YFS_Inventory_Supply)} for demands.
	 */
	@Override
	protected void updateInventoryDemand(YFSContext oEnv, YFS_Inventory_Demand oUpdateDemand) {
		if (!isUpdatedByQuantityChange(oUpdateDemand)) {
			super.updateInventoryDemand(oEnv, oUpdateDemand);
			return;
		}
		addOnce(demandUpdates, oUpdateDemand);
		manageExistingInventoryDemandCacheMapWith(oUpdateDemand);
	}

	/**
	 * Called at the API output and before commit: writes what the driver of this transaction
	 * holds. Nothing is done when the transaction has no driver of this kind.
	 */
	public void contribute(YFSContext oEnv, String extensionPoint, Object contextObject) {
		INVTransactionCache cache = (INVTransactionCache) INVFactory.getCache(oEnv);
		Object driver = cache.getTransactionSingleton(INVMassAdjustInventoryDriver.class);
		if (driver instanceof INVUpdateInventoryWithoutLockDriver) {
			cat.debug("Writing held inventory changes at " + extensionPoint);
			((INVUpdateInventoryWithoutLockDriver) driver).saveHeldChanges(oEnv);
		}
	}

	/**
	 * Writes the held deletes, inserts and updates, then the quantity changes of the supplies and
	 * demands, and removes the driver from the transaction so that later adjustments in the same
	 * transaction start a new one.
	 */
	private void saveHeldChanges(YFSContext ctx) {
		cat.beginTimer("saveHeldChanges");
		try {
			postProcessAdjustInventory(ctx);
			YFS_Inventory_DemandDBHome.getInstance().executeBatch(ctx);
			if (!supplyUpdates.isEmpty()) {
				for (SupplyWriteEndpoint endpoint : INVEntityEndpointUtil.INSTANCE.supplyWriteEndpoints()) {
					endpoint.saveSupplyUpdates(ctx, supplyUpdates);
				}
				checkpoint(supplyUpdates);
			}
			if (!demandUpdates.isEmpty()) {
				for (DemandWriteEndpoint endpoint : INVEntityEndpointUtil.INSTANCE.demandWriteEndpoints()) {
					endpoint.saveDemandUpdates(ctx, demandUpdates);
				}
				checkpoint(demandUpdates);
			}
			supplyUpdates.clear();
			demandUpdates.clear();
			reset(ctx);
		} finally {
			cat.endTimer("saveHeldChanges");
		}
	}

	/**
	 * Logs an update by quantity change: the SQL, the row, the change in quantity and the values
	 * of the other changed attributes.
	 */
	public static void sqlDebug(YFSContext ctx, String sql, YFCEntity<?> oEntity, double dChangeInQuantity,
			Collection<String> changedAttrs) {
		if (!cat.isSqldebugEnabled()) {
			return;
		}
		StringBuilder sb = new StringBuilder("Update by quantity change: ").append(sql);
		sb.append(" [").append(oEntity.getTableName()).append(" ").append(oEntity.getPrimaryKey());
		sb.append(", change in quantity=").append(dChangeInQuantity);
		for (String sAttr : changedAttrs) {
			sb.append(", ").append(sAttr).append("=").append(oEntity.getAttrForXMLName(sAttr));
		}
		sb.append(", user=").append(ctx.getUserID()).append(", program=").append(ctx.getProgID()).append("]");
		cat.sqldebug(sb.toString());
	}

	/**
	 * A row is updated by quantity change when it is in the database and its quantity as read is
	 * known.
	 */
	private static boolean isUpdatedByQuantityChange(YFCEntity<?> oEntity) {
		return !oEntity.isNewRecord() && oEntity.getOldValue(CHECKPOINT, "Quantity") != null;
	}

	/**
	 * Only a row read from the database gets its values as read; a row inserted in this
	 * transaction is written whole.
	 */
	private static void keepValuesAsRead(YFCEntity<?> oEntity) {
		if (oEntity != null && !oEntity.isNewRecord() && !oEntity.hasCheckpoint(CHECKPOINT)) {
			oEntity.createCheckPoint(CHECKPOINT);
		}
	}

	/**
	 * After a quantity change is written, the written values become the values as read, so a
	 * second flush in the same transaction only writes later changes.
	 */
	private static void checkpoint(List<? extends YFCEntity<?>> entities) {
		for (YFCEntity<?> oEntity : entities) {
			oEntity.createCheckPoint(CHECKPOINT);
		}
	}

	private static <T> void addOnce(List<T> list, T entity) {
		for (T held : list) {
			if (held == entity) {
				return;
			}
		}
		list.add(entity);
	}
}
