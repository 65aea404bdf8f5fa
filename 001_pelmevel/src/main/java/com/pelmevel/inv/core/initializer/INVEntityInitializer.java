/*
 * Builds the inventory module's table of entity APIs and hands it to YCPEntityApi in one call when
 * the module is initialized. initialize creates an empty HashMap, and populateEntityMap fills it
 * with one YFCEntityApiImpl per entity name, each pairing a DBHome singleton with its Impl class.
 * Only then is the filled map passed to YCPEntityApi.addEntityApis. The map is local, so nothing
 * is shared between calls, and each call to initialize builds fresh wrapper objects and registers
 * them again.
 */
package com.pelmevel.inv.core.initializer;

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
import com.pelmevel.inv.customdb.YFS_Item_Ship_NodeImpl;
import com.pelmevel.inv.customdb.YFS_Item_Status_RulesImpl;
import com.pelmevel.inv.customdb.YFS_Res_PoolImpl;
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
import com.pelmevel.shared.dbclasses.YFS_Item_Ship_NodeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Item_Status_RulesDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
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
import com.pelmevel.yfc.entityapi.YFCEntityApiImpl;
import com.pelmevel.yfc.mdm.YFCModuleInitializer;

import java.util.HashMap;
import java.util.Map;

/**
 * <H3>Logical Purpose of Class</H3>
 * <p/>
 * <p><b>Role and Usage</b>
 * <ul>
 * <li>The class initializes the Entity APIs for INV module</li>
 * </ul></p>
 */

public class INVEntityInitializer implements YFCModuleInitializer {

    /**
     * Entry point called by the module initialization framework; the map must be fully populated
     * before addEntityApis runs, because registration happens once with whatever the map holds at
     * that moment.
     */
    public void initialize() {
        // The map is raw and untyped: keys are String entity names and values are YFCEntityApiImpl
        // instances. Being a HashMap, it does not keep the order of the puts below.
        Map oMap = new HashMap();
        populateEntityMap(oMap);
        // Registers all collected entries with YCPEntityApi in a single call, after population has
        // finished.
        YCPEntityApi.addEntityApis(oMap);
    }

    /**
     * Adds one entry per entity name to the given map, changing it in place; it returns nothing
     * and reports failure only through the stack trace printed in the catch block.
     */
    private void populateEntityMap(Map entityMap) {
        // Every put shares this single try, so an exception from any getInstance call or
        // YFCEntityApiImpl constructor skips all remaining puts. The map then holds only the
        // entries added before the failure, and initialize still registers that partial map.
        try {
            // Each key is the name the entity API is registered under. Each value binds the
            // table's DBHome singleton to its Impl class, which is passed as a Class object rather
            // than an instance.
            entityMap.put("AtpRules", new YFCEntityApiImpl(YFS_Atp_RulesDBHome.getInstance(), YFS_Atp_RulesImpl.class));

            entityMap.put("DistributionRule", new YFCEntityApiImpl(
                    YFS_Distribution_RuleDBHome.getInstance(), YFS_Distribution_RuleImpl.class));

            entityMap.put("InventoryAlerts", new YFCEntityApiImpl(
                    YFS_Inventory_AlertsDBHome.getInstance(), YFS_Inventory_AlertsImpl.class));

            entityMap.put("InventoryAudit", new YFCEntityApiImpl(
                    YFS_Inventory_AuditDBHome.getInstance(), YFS_Inventory_AuditImpl.class));

            entityMap.put("InventoryConsiderations", new YFCEntityApiImpl(
                    YFS_Inventory_ConsiderationsDBHome.getInstance(), YFS_Inventory_ConsiderationsImpl.class));

            entityMap.put("InventoryDemandType", new YFCEntityApiImpl(
                    YFS_Inventory_Demand_TypeDBHome.getInstance(), YFS_Inventory_Demand_TypeImpl.class));

            entityMap.put("InventoryMonitorRules", new YFCEntityApiImpl(
                    YFS_Inventory_Monitor_RulesDBHome.getInstance(), YFS_Inventory_Monitor_RulesImpl.class));

            entityMap.put("InventorySupplyType", new YFCEntityApiImpl(
                    YFS_Inventory_Supply_TypeDBHome.getInstance(), YFS_Inventory_Supply_TypeImpl.class));

            entityMap.put("ItemShipNode", new YFCEntityApiImpl(
                    YFS_Item_Ship_NodeDBHome.getInstance(), YFS_Item_Ship_NodeImpl.class));

			entityMap.put("ItemStatusRules", new YFCEntityApiImpl(
			        YFS_Item_Status_RulesDBHome.getInstance(), YFS_Item_Status_RulesImpl.class));
            
            entityMap.put("StatusInventoryTypes", new YFCEntityApiImpl(
                    YFS_Status_Inventory_TypesDBHome.getInstance(), YFS_Status_Inventory_TypesImpl.class));

            // Resource pool entries: the pool itself plus its item and region tables here, and its
            // service skill, capacity override and per-slot capacity tables further down, each
            // under its own name.
            entityMap.put("ResourcePool", new YFCEntityApiImpl(
                    YFS_Res_PoolDBHome.getInstance(), YFS_Res_PoolImpl.class));
            
            entityMap.put("ResPoolItem", new YFCEntityApiImpl(
                    YFS_Res_Pool_ItemDBHome.getInstance(), YFS_Res_Pool_ItemImpl.class));

            entityMap.put("ResPoolRegion", new YFCEntityApiImpl(
                    YFS_Res_Pool_RegionDBHome.getInstance(), YFS_Res_Pool_RegionImpl.class));

            // The key here is "Serial", not a name formed from the table class, so lookups must
            // use this exact string.
            entityMap.put("Serial", new YFCEntityApiImpl(
                    YFS_Global_Serial_NumDBHome.getInstance(), YFS_Global_Serial_NumImpl.class));

            // Service slot group and service slot are separate entries with distinct keys and
            // separate DBHome/Impl pairs.
            entityMap.put("ServiceSlotGroup", new YFCEntityApiImpl(
                    YFS_Service_Slot_GroupDBHome.getInstance(), YFS_Service_Slot_GroupImpl.class));

            entityMap.put("ServiceSlot", new YFCEntityApiImpl(
                    YFS_Service_SlotDBHome.getInstance(), YFS_Service_SlotImpl.class));

            entityMap.put("ServiceResourceEfficiency", new YFCEntityApiImpl(
                    YFS_Service_Resource_EfficiencyDBHome.getInstance(), YFS_Service_Resource_EfficiencyImpl.class));

            entityMap.put("InventoryNodeControl", new YFCEntityApiImpl(
                    YFS_Inventory_Node_ControlDBHome.getInstance(), YFS_Inventory_Node_ControlImpl.class));

            entityMap.put("ResPoolServiceSkill", new YFCEntityApiImpl(
                    YFS_Res_Pool_Service_SkillDBHome.getInstance(), YFS_Res_Pool_Service_SkillImpl.class));

            // Header and detail tables, such as the cost factor group and its detail here, get
            // independent entries; this map sets up no link between them.
            entityMap.put("CostFactorGroup", new YFCEntityApiImpl(
                    YFS_Cost_Factor_GroupDBHome.getInstance(), YFS_Cost_Factor_GroupImpl.class));

            entityMap.put("CostFactorGroupDetail", new YFCEntityApiImpl(
                    YFS_Cost_Factor_Group_DtlDBHome.getInstance(), YFS_Cost_Factor_Group_DtlImpl.class));

            entityMap.put("InventoryActivity", new YFCEntityApiImpl(
                    YFS_Inventory_ActivityDBHome.getInstance(), YFS_Inventory_ActivityImpl.class));

            // Service resource and service resource user are registered next to each other, each
            // with its own DBHome and Impl class.
            entityMap.put("ServiceResource", new YFCEntityApiImpl(
                    YFS_Service_ResourceDBHome.getInstance(), YFS_Service_ResourceImpl.class));

            entityMap.put("ServiceResourceUser", new YFCEntityApiImpl(
                    YFS_Service_Resource_UserDBHome.getInstance(), YFS_Service_Resource_UserImpl.class));


			// From here on the same pattern holds: a key string, DBHome.getInstance() and the
			// matching Impl class. Adding an entity means adding one more put of this form inside
			// the try.
			entityMap.put("InvAvailSafetyFactor", new YFCEntityApiImpl(
                    YFS_Inv_Avail_Safety_FactorDBHome.getInstance(), YFS_Inv_Avail_Safety_FactorImpl.class));

			entityMap.put("InventoryNodeType", new YFCEntityApiImpl(
                    YFS_Inv_Node_TypeDBHome.getInstance(), YFS_Inv_Node_TypeImpl.class));

			entityMap.put("InvAvailSafetyFactor", new YFCEntityApiImpl(
                    YFS_Inv_Avail_Safety_FactorDBHome.getInstance(), YFS_Inv_Avail_Safety_FactorImpl.class));

			entityMap.put("InventoryReservation", new YFCEntityApiImpl(
                    YFS_Inventory_ReservationDBHome.getInstance(), YFS_Inventory_ReservationImpl.class));

			// These two keys, CapacityOverride and CapacityPerSlot, do not repeat the underlying
			// table class names, so lookups must use these strings.
			entityMap.put("CapacityOverride", new YFCEntityApiImpl(
	                YFS_Res_Pool_Capcty_OverrideDBHome.getInstance(), YFS_Res_Pool_Capcty_OverrideImpl.class));

			entityMap.put("CapacityPerSlot", new YFCEntityApiImpl(
					YFS_Res_Pool_Dow_CapctyDBHome.getInstance(), YFS_Res_Pool_Dow_CapctyImpl.class));

			entityMap.put("InventoryOwnershipTransferRecord", new YFCEntityApiImpl(
					YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance(), YFS_Inventory_Ownership_Transfer_RecordImpl.class));

			// Consumption pattern tables come as header/detail pairs for both item and
			// classification, four entries in all.
			entityMap.put("ItemConsumptionPatternHeader", new YFCEntityApiImpl(
	                YFS_Item_Consumption_Pattern_HeaderDBHome.getInstance(), YFS_Item_Consumption_Pattern_HeaderImpl.class));

			entityMap.put("ItemConsumptionPatternDetail", new YFCEntityApiImpl(
	                YFS_Item_Consumption_Pattern_DetailDBHome.getInstance(), YFS_Item_Consumption_Pattern_DetailImpl.class));

			entityMap.put("ClassificationConsumptionPatternHeader", new YFCEntityApiImpl(
	                YFS_Classification_Consumption_Pattern_HeaderDBHome.getInstance(), YFS_Classification_Consumption_Pattern_HeaderImpl.class));

			entityMap.put("ClassificationConsumptionPatternDetail", new YFCEntityApiImpl(
	                YFS_Classification_Consumption_Pattern_DetailDBHome.getInstance(), YFS_Classification_Consumption_Pattern_DetailImpl.class));

        } catch (Exception ex) {
            // The exception is printed and swallowed, so initialize goes on to register the map
            // and no error reaches its caller.
            ex.printStackTrace();
        }
    }
}
