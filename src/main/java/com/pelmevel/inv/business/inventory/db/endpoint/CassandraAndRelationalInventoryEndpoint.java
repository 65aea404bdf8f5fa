/*
 * Writes inventory velocity and supply data to both a Cassandra endpoint and a relational
 * endpoint, while every read method throws a YFCException. Each write goes to the relational
 * endpoint first and the Cassandra endpoint second, so an exception from the relational call means
 * the Cassandra call never runs. Velocity and supply keys are generated before the split so both
 * stores get the same key. The velocity methods hand Cassandra a copy taken before the relational
 * save.
 */
package com.pelmevel.inv.business.inventory.db.endpoint;

import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Item_Node_VelocityDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Item_Node_Velocity;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;

import java.util.Collection;
import java.util.List;

public class CassandraAndRelationalInventoryEndpoint extends InventoryEndpoint {

	private final CassandraInventoryEndpoint cassandraEndpoint;
	
	private final RelationalInventoryEndpoint relationalEndpoint;

	/**
	 * Package-private, so instances come from code in this package that supplies both delegate
	 * endpoints.
	 */
	CassandraAndRelationalInventoryEndpoint(CassandraInventoryEndpoint cassandraEndpoint, RelationalInventoryEndpoint relationalEndpoint) {
		this.cassandraEndpoint = cassandraEndpoint;
		this.relationalEndpoint = relationalEndpoint;
	}
	

	@Override
	protected YFS_Item_Node_Velocity selectCurrentPeak(YFSContext ctx, String inventoryItemKey, String sItemID,
			String sUOM, String sProductClass, String sOrgCode, String shipNode, YDate date) {
		// The three read overrides throw the same exception, so callers must read through a
		// single-store endpoint.
		throw new YFCException("Cannot read from both DBs.");
	}


	@Override
	protected List<YFS_Item_Node_Velocity> getVelocitiesToFindPeaksInWindowFromDB(YFSContext ctx, String inventoryItemKey,
			String sItemID, String sUOM, String sProductClass, String sOrgCode, String nodeKey, int winDays) {
		throw new YFCException("Cannot read from both DBs.");
	}


	@Override
	protected Iterable<YFS_Item_Node_Velocity> getItemNodeVelocityList(YFSContext ctx, YFCElement velocityXML) {
		throw new YFCException("Cannot read from both DBs.");
	}
	
	
	
	@Override
	protected void saveNewPeakNoTran(YFSContext ctx, YFS_Item_Node_Velocity velocity) {
		// Assigning the key here, before either save, makes the relational row and the Cassandra
		// copy carry the same key.
		if (YFCCommon.isStringVoid(velocity.getItem_Node_Velocity_Key())) {
			velocity.setItem_Node_Velocity_Key(
					YFS_Item_Node_VelocityDBHome.getInstance().getKey(ctx, velocity.getTableName()));
		}
		// The copy is taken before the relational save, so it holds the velocity's state from
		// before that call.
		YFS_Item_Node_Velocity cassCopy = velocity.getNewCopy();
		// Read before the relational call, so the branch follows the record's new state as it was
		// passed in.
		boolean newRecord = velocity.isNewRecord();
		relationalEndpoint.saveNewPeakNoTran(ctx, velocity);
		if (newRecord) {
			// Product class is first set to a different value and then to the real one, so the
			// last setter call replaces a different value rather than assigning the same one
			// again.
			cassCopy.setProduct_Class("DummyForEquals");
			cassCopy.setProduct_Class(velocity.getProduct_Class());
			cassCopy.setItem_Id(velocity.getItem_Id());
			cassCopy.setUom(velocity.getUom());
			// For new records, the key and identity fields are copied from the original again
			// after the relational save.
			cassCopy.setItem_Node_Velocity_Key(velocity.getItem_Node_Velocity_Key());
			cassCopy.setOrganization_Code(velocity.getOrganization_Code());
			cassCopy.setInventory_Item_Key(velocity.getInventory_Item_Key());
		}
		cassandraEndpoint.saveNewPeakNoTran(ctx, cassCopy);
	}


	
	@Override
	protected void manageVelocityNoTran(YFSContext ctx, YFS_Item_Node_Velocity velocity) {
		// Follows the same key, copy and re-copy steps as saveNewPeakNoTran, for the manage path
		// of both endpoints.
		if (YFCCommon.isStringVoid(velocity.getItem_Node_Velocity_Key())) {
			velocity.setItem_Node_Velocity_Key(
					YFS_Item_Node_VelocityDBHome.getInstance().getKey(ctx, velocity.getTableName()));
		}
		YFS_Item_Node_Velocity cassCopy = velocity.getNewCopy();
		boolean newRecord = velocity.isNewRecord();
		relationalEndpoint.manageVelocityNoTran(ctx, velocity);
		if (newRecord) {
			cassCopy.setProduct_Class("DummyForEquals");
			cassCopy.setProduct_Class(velocity.getProduct_Class());
			cassCopy.setItem_Id(velocity.getItem_Id());
			cassCopy.setUom(velocity.getUom());
			cassCopy.setItem_Node_Velocity_Key(velocity.getItem_Node_Velocity_Key());
			cassCopy.setOrganization_Code(velocity.getOrganization_Code());
			cassCopy.setInventory_Item_Key(velocity.getInventory_Item_Key());
		}
		cassandraEndpoint.manageVelocityNoTran(ctx, cassCopy);
	}

	@Override
	protected void deleteVelocitiesNoTran(YFSContext ctx, Collection<YFS_Item_Node_Velocity> velocitiesToDelete) {
		// The same collection goes to both endpoints, relational first.
		relationalEndpoint.deleteVelocitiesNoTran(ctx, velocitiesToDelete);
		cassandraEndpoint.deleteVelocitiesNoTran(ctx, velocitiesToDelete);
	}
	
	
	@Override
	protected void saveNewSupplyNoTran(YFSContext ctx, YFS_Inventory_Supply supply) {
		// As with velocities, the supply key is generated once so both stores use it.
		if (YFCCommon.isStringVoid(supply.getInventory_Supply_Key())) {
			 supply.setInventory_Supply_Key(
					YFS_Inventory_SupplyDBHome.getInstance().getKey(ctx, supply.getTableName()));
		}
		relationalEndpoint.saveNewSupplyNoTran(ctx, supply);
		// Unlike the velocity paths, Cassandra receives the same supply instance after the
		// relational save, not a copy.
		cassandraEndpoint.saveNewSupplyNoTran(ctx, supply);
	}

	@Override
	protected void savePartitionQuantityDeltas(YFSContext ctx, Collection<? extends YFCEntity<?>> partitions) {
		relationalEndpoint.savePartitionQuantityDeltas(ctx, partitions);
		cassandraEndpoint.savePartitionQuantityDeltas(ctx, partitions);
	}
	
	@Override
	protected void deleteSupplies(YFSContext ctx, Collection<YFS_Inventory_Supply> supplies) {
		relationalEndpoint.deleteSupplies(ctx, supplies);
		cassandraEndpoint.deleteSupplies(ctx, supplies);
	}

}
