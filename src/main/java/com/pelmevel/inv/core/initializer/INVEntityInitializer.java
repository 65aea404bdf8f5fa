/*
 * Registers the inventory module's entity APIs, endpoints, ship-node extender and, when
 * configured, a before-commit capacity extension. initialize first builds a name-to-API map in
 * populateEntityMap, where each entry pairs a DB home singleton with its Impl class, and hands the
 * whole map to YCPEntityApi in one call. It then refreshes endpoints from the database, attaches
 * the ship-node extender, and registers the extension point if the property is set. A static flag,
 * set only after every step has finished, makes later calls return at once, so one completed run
 * is all that takes effect.
 */
package com.pelmevel.inv.core.initializer;

import com.pelmevel.inv.business.resourcepool.INVNetCapacityChangeEPImpl;
import com.pelmevel.inv.customdb.YFS_Atp_RulesImpl;
import com.pelmevel.inv.customdb.YFS_Classification_Consumption_Pattern_DetailImpl;
import com.pelmevel.inv.customdb.YFS_Classification_Consumption_Pattern_HeaderImpl;
import com.pelmevel.inv.customdb.YFS_Cost_Factor_GroupImpl;
import com.pelmevel.inv.customdb.YFS_Cost_Factor_Group_DtlImpl;
import com.pelmevel.inv.customdb.YFS_Distribution_RuleImpl;
import com.pelmevel.inv.customdb.YFS_Global_Serial_NumImpl;
import com.pelmevel.inv.customdb.YFS_Inv_Avail_Safety_FactorImpl;
import com.pelmevel.inv.customdb.YFS_Inv_Node_TypeImpl;
import com.pelmevel.inv.customdb.YFS_Inventory_ActivityImpl;
import com.pelmevel.inv.customdb.YFS_Inventory_AlertsImpl;
import com.pelmevel.inv.customdb.YFS_Inventory_AuditImpl;
import com.pelmevel.inv.customdb.YFS_Inventory_ConsiderationsImpl;
import com.pelmevel.inv.customdb.YFS_Inventory_Demand_TypeImpl;
import com.pelmevel.inv.customdb.YFS_Inventory_Monitor_RulesImpl;
import com.pelmevel.inv.customdb.YFS_Inventory_Node_ControlImpl;
import com.pelmevel.inv.customdb.YFS_Inventory_Ownership_Transfer_RecordImpl;
import com.pelmevel.inv.customdb.YFS_Inventory_ReservationImpl;
import com.pelmevel.inv.customdb.YFS_Inventory_Supply_TypeImpl;
import com.pelmevel.inv.customdb.YFS_Item_Consumption_Pattern_DetailImpl;
import com.pelmevel.inv.customdb.YFS_Item_Consumption_Pattern_HeaderImpl;
import com.pelmevel.inv.customdb.YFS_Item_Node_VelocityImpl;
import com.pelmevel.inv.customdb.YFS_Item_Node_Velocity_DumpImpl;
import com.pelmevel.inv.customdb.YFS_Item_Ship_NodeImpl;
import com.pelmevel.inv.customdb.YFS_Item_Status_RulesImpl;
import com.pelmevel.inv.customdb.YFS_Node_CostImpl;
import com.pelmevel.inv.customdb.YFS_Res_PoolImpl;
import com.pelmevel.inv.customdb.YFS_Res_Pool_AttrImpl;
import com.pelmevel.inv.customdb.YFS_Res_Pool_Capcty_OverrideImpl;
import com.pelmevel.inv.customdb.YFS_Res_Pool_Dow_CapctyImpl;
import com.pelmevel.inv.customdb.YFS_Res_Pool_ItemImpl;
import com.pelmevel.inv.customdb.YFS_Res_Pool_RegionImpl;
import com.pelmevel.inv.customdb.YFS_Res_Pool_Service_SkillImpl;
import com.pelmevel.inv.customdb.YFS_Service_ResourceImpl;
import com.pelmevel.inv.customdb.YFS_Service_Resource_EfficiencyImpl;
import com.pelmevel.inv.customdb.YFS_Service_Resource_UserImpl;
import com.pelmevel.inv.customdb.YFS_Service_SlotImpl;
import com.pelmevel.inv.customdb.YFS_Service_Slot_GroupImpl;
import com.pelmevel.inv.customdb.YFS_Status_Inventory_TypesImpl;
import com.pelmevel.inv.endpoints.entity.INVEntityEndpointUtil;
import com.pelmevel.shared.dbclasses.YFS_Atp_RulesDBHome;
import com.pelmevel.shared.dbclasses.YFS_Classification_Consumption_Pattern_DetailDBHome;
import com.pelmevel.shared.dbclasses.YFS_Classification_Consumption_Pattern_HeaderDBHome;
import com.pelmevel.shared.dbclasses.YFS_Cost_Factor_GroupDBHome;
import com.pelmevel.shared.dbclasses.YFS_Cost_Factor_Group_DtlDBHome;
import com.pelmevel.shared.dbclasses.YFS_Distribution_RuleDBHome;
import com.pelmevel.shared.dbclasses.YFS_Global_Serial_NumDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inv_Avail_Safety_FactorDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inv_Node_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ActivityDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_AlertsDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_AuditDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ConsiderationsDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Monitor_RulesDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Ownership_Transfer_RecordDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ReservationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Item_Consumption_Pattern_DetailDBHome;
import com.pelmevel.shared.dbclasses.YFS_Item_Consumption_Pattern_HeaderDBHome;
import com.pelmevel.shared.dbclasses.YFS_Item_Node_VelocityDBHome;
import com.pelmevel.shared.dbclasses.YFS_Item_Node_Velocity_DumpDBHome;
import com.pelmevel.shared.dbclasses.YFS_Item_Ship_NodeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Item_Status_RulesDBHome;
import com.pelmevel.shared.dbclasses.YFS_Node_CostDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_AttrDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Capcty_OverrideDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Dow_CapctyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_RegionDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Service_SkillDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_ResourceDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_Resource_EfficiencyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_Resource_UserDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_SlotDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_Slot_GroupDBHome;
import com.pelmevel.shared.dbclasses.YFS_Status_Inventory_TypesDBHome;
import com.pelmevel.ycp.core.YCPEntityApi;
import com.pelmevel.ycp.core.YCPExtensionPointRegistry;
import com.pelmevel.ycp.customdb.YFS_Ship_NodeImpl;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.entityapi.YFCEntityApiImpl;
import com.pelmevel.yfc.mdm.YFCModuleInitializer;
import com.pelmevel.yfc.util.YFCConfigurator;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements YFCModuleInitializer so it can be run as a module initializer. Its only state is the
 * static guard below, so separate instances share that guard.
 */
public class INVEntityInitializer implements YFCModuleInitializer {

	/**
	 * Shared by all instances and set to true only on the last line of initialize. If initialize
	 * throws before that line, the flag stays false and a later call repeats every step from the
	 * start.
	 */
	private static boolean _initialized = false;

	@Override
	public void initialize() {
		// Once a full run has completed, further calls do nothing, so the entity map, the extender
		// and the extension point are not added again by this class.
		if(_initialized) {
			return;
		}
		// Raw Map whose keys are entity names as Strings and whose values are YFCEntityApiImpl
		// instances. It is filled completely before being passed on, so every entry reaches
		// YCPEntityApi in a single addEntityApis call.
		Map oMap = new HashMap();
		populateEntityMap(oMap);
		YCPEntityApi.addEntityApis(oMap);

		// Endpoints are refreshed before the extender and the extension point are set up. This
		// call is not wrapped in a try, so an exception from it ends initialize with _initialized
		// still false.
		initializeEndpoints();
		initializeShipNode();
		YCPExtensionPointRegistry epr = YCPExtensionPointRegistry.getInstance();
		// The extension is added only when yfs.persitCapacityAdjustments is true. The property
		// defaults to false, so with no setting no before-commit hook is registered. The key is
		// spelled exactly as the configuration must spell it.
		if(YFCConfigurator.getInstance().getBooleanProperty("yfs.persitCapacityAdjustments", false)) {
			// A new INVNetCapacityChangeEPImpl is attached under the name
			// YFSContext.BEFORE_COMMIT, once per completed initialize because of the guard.
			epr.registerExtension("YFSContext.BEFORE_COMMIT", new INVNetCapacityChangeEPImpl());
		}
		// Set last so that the flag marks only a run in which every step returned normally.
		_initialized = true;
	}

	/**
	 * Passes a new INVShipNodeExtender to the static addExtender of YFS_Ship_NodeImpl. Because of
	 * the guard in initialize, this class adds it once per completed run.
	 */
	private void initializeShipNode() {
		YFS_Ship_NodeImpl.addExtender(new INVShipNodeExtender());
		
	}

	/**
	 * Reloads endpoint definitions through the shared INVEntityEndpointUtil.INSTANCE. This class
	 * keeps nothing from the call.
	 */
	private void initializeEndpoints() {
		INVEntityEndpointUtil.INSTANCE.refreshEndpointsFromDBSync();

	}

	/**
	 * Fills the given map with one YFCEntityApiImpl per entity name. Each is built from the
	 * matching DBHome singleton, cast to YFCEntityDBHome, together with the Impl class the API
	 * works with. Because it is a Map, a key put twice keeps only the value of its last put.
	 */
	private void populateEntityMap(Map entityMap) {
		// All entries share one try block. If any getInstance call or cast fails, the entries put
		// before it stay in the map and every later one is skipped. The exception is only printed,
		// so initialize still goes on to register the partial map.
		try {
			// Each key is the entity name the API is registered under and does not have to match
			// the table name. For example, Serial maps to YFS_Global_Serial_Num and
			// CapacityPerSlot to YFS_Res_Pool_Dow_Capcty.
			entityMap.put("InventoryAlerts", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Inventory_AlertsDBHome.getInstance(), YFS_Inventory_AlertsImpl.class));
			entityMap.put("AtpRules", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Atp_RulesDBHome.getInstance(), YFS_Atp_RulesImpl.class));
			entityMap.put("DistributionRule", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Distribution_RuleDBHome.getInstance(), YFS_Distribution_RuleImpl.class));
			entityMap.put("InventoryAudit", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Inventory_AuditDBHome.getInstance(), YFS_Inventory_AuditImpl.class));
			entityMap.put("InventoryConsiderations", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Inventory_ConsiderationsDBHome.getInstance(), YFS_Inventory_ConsiderationsImpl.class));
			entityMap.put("InventoryDemandType", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Inventory_Demand_TypeDBHome.getInstance(), YFS_Inventory_Demand_TypeImpl.class));
			entityMap.put("InventoryMonitorRules", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Inventory_Monitor_RulesDBHome.getInstance(), YFS_Inventory_Monitor_RulesImpl.class));
			entityMap.put("InventorySupplyType", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Inventory_Supply_TypeDBHome.getInstance(), YFS_Inventory_Supply_TypeImpl.class));
			// This entry uses YFS_Item_Ship_NodeImpl from the inventory customdb package. It is a
			// different class from YFS_Ship_NodeImpl, which initializeShipNode extends.
			entityMap.put("ItemShipNode", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Item_Ship_NodeDBHome.getInstance(), YFS_Item_Ship_NodeImpl.class));
			entityMap.put("ItemStatusRules", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Item_Status_RulesDBHome.getInstance(), YFS_Item_Status_RulesImpl.class));
			entityMap.put("StatusInventoryTypes", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Status_Inventory_TypesDBHome.getInstance(), YFS_Status_Inventory_TypesImpl.class));
			// The resource-pool entries draw on the YFS_Res_Pool_* homes. These include the pool
			// itself and its attributes, items, regions and service skills, plus the capacity
			// override and per-slot capacity tables further down.
			entityMap.put("ResourcePool", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Res_PoolDBHome.getInstance(), YFS_Res_PoolImpl.class));
			entityMap.put("ResourcePoolAttribute", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Res_Pool_AttrDBHome.getInstance(), YFS_Res_Pool_AttrImpl.class));
			entityMap.put("ResPoolItem", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Res_Pool_ItemDBHome.getInstance(), YFS_Res_Pool_ItemImpl.class));
			entityMap.put("ResPoolRegion", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Res_Pool_RegionDBHome.getInstance(), YFS_Res_Pool_RegionImpl.class));
			entityMap.put("Serial", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Global_Serial_NumDBHome.getInstance(), YFS_Global_Serial_NumImpl.class));
			entityMap.put("ServiceSlotGroup", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Service_Slot_GroupDBHome.getInstance(), YFS_Service_Slot_GroupImpl.class));
			entityMap.put("ServiceSlot", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Service_SlotDBHome.getInstance(), YFS_Service_SlotImpl.class));
			entityMap.put("ServiceResourceEfficiency", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Service_Resource_EfficiencyDBHome.getInstance(), YFS_Service_Resource_EfficiencyImpl.class));
			entityMap.put("InventoryNodeControl", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Inventory_Node_ControlDBHome.getInstance(), YFS_Inventory_Node_ControlImpl.class));
			entityMap.put("ResPoolServiceSkill", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Res_Pool_Service_SkillDBHome.getInstance(), YFS_Res_Pool_Service_SkillImpl.class));
			entityMap.put("CostFactorGroup", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Cost_Factor_GroupDBHome.getInstance(), YFS_Cost_Factor_GroupImpl.class));
			entityMap.put("CostFactorGroupDetail", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Cost_Factor_Group_DtlDBHome.getInstance(), YFS_Cost_Factor_Group_DtlImpl.class));
			entityMap.put("InventoryActivity", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Inventory_ActivityDBHome.getInstance(), YFS_Inventory_ActivityImpl.class));
			entityMap.put("ServiceResource", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Service_ResourceDBHome.getInstance(), YFS_Service_ResourceImpl.class));
			entityMap.put("ServiceResourceUser", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Service_Resource_UserDBHome.getInstance(), YFS_Service_Resource_UserImpl.class));
			entityMap.put("InvAvailSafetyFactor", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Inv_Avail_Safety_FactorDBHome.getInstance(), YFS_Inv_Avail_Safety_FactorImpl.class));
			entityMap.put("InventoryNodeType", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Inv_Node_TypeDBHome.getInstance(), YFS_Inv_Node_TypeImpl.class));
			entityMap.put("InvAvailSafetyFactor", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Inv_Avail_Safety_FactorDBHome.getInstance(), YFS_Inv_Avail_Safety_FactorImpl.class));
			entityMap.put("InventoryReservation", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Inventory_ReservationDBHome.getInstance(), YFS_Inventory_ReservationImpl.class));
			// CapacityOverride and CapacityPerSlot are also resource-pool tables, but their keys
			// do not use the ResPool prefix seen in ResPoolItem and ResPoolRegion. Callers must
			// use the names exactly as written here.
			entityMap.put("CapacityOverride", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Res_Pool_Capcty_OverrideDBHome.getInstance(), YFS_Res_Pool_Capcty_OverrideImpl.class));
			entityMap.put("CapacityPerSlot", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Res_Pool_Dow_CapctyDBHome.getInstance(), YFS_Res_Pool_Dow_CapctyImpl.class));
			entityMap.put("InventoryOwnershipTransferRecord", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance(), YFS_Inventory_Ownership_Transfer_RecordImpl.class));
			// Consumption patterns come in item and classification variants, and each variant is
			// registered as a separate header entity and detail entity.
			entityMap.put("ItemConsumptionPatternHeader", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Item_Consumption_Pattern_HeaderDBHome.getInstance(), YFS_Item_Consumption_Pattern_HeaderImpl.class));
			entityMap.put("ItemConsumptionPatternDetail", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Item_Consumption_Pattern_DetailDBHome.getInstance(), YFS_Item_Consumption_Pattern_DetailImpl.class));
			entityMap.put("ClassificationConsumptionPatternHeader", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Classification_Consumption_Pattern_HeaderDBHome.getInstance(), YFS_Classification_Consumption_Pattern_HeaderImpl.class));
			entityMap.put("ClassificationConsumptionPatternDetail", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Classification_Consumption_Pattern_DetailDBHome.getInstance(), YFS_Classification_Consumption_Pattern_DetailImpl.class));
			// The velocity dump and the velocity tables get separate APIs over their own DB homes.
			entityMap.put("ItemNodeVelocityDump", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Item_Node_Velocity_DumpDBHome.getInstance(), YFS_Item_Node_Velocity_DumpImpl.class));
			entityMap.put("ItemNodeVelocity", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Item_Node_VelocityDBHome.getInstance(), YFS_Item_Node_VelocityImpl.class));
			entityMap.put("NodeCost", new YFCEntityApiImpl((YFCEntityDBHome) YFS_Node_CostDBHome.getInstance(), YFS_Node_CostImpl.class));
		} catch (Exception ex) {
			// The exception is printed to standard error and neither rethrown nor returned. The
			// caller therefore cannot tell that some entries were left out of the map.
			ex.printStackTrace();
		}

	}

}
