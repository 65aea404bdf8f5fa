/*
 * Caches inventory configuration for the life of one transaction: ship nodes, organizations,
 * consumable-organization relationships, supply types, inventory monitor rules, system-rule
 * values, costing-rule flags and event settings. Callers get the per-transaction instance through
 * getInstance, which stores it in the INVTransactionCache, so every lookup made through that cache
 * shares the same maps. Many getters first map the caller's organization to its inventory
 * organization through getOrganizationDefinition. They then look up a key in a map and go to the
 * database, YCPFactory, YFSRuleManager or YFSCostingRules only on a miss. Nothing in this class
 * removes entries, so they last as long as the cached instance.
 */
package com.pelmevel.inv.business.inventory;

import com.ibm.afc.collections.YFSEntityHolder;
import com.pelmevel.inv.business.inventory.costing.YFSCostingRules;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Monitor_RulesDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Org_RelationshipDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TypeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Monitor_Rules;
import com.pelmevel.shared.dbi.YFS_Inventory_Org_Relationship;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.INVTransactionSingleton;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSEventManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The constructor is private, so the INVTransactionSingleton contract is met only through
 * getInstance, which keeps one instance per transaction cache.
 */
public class INVInventoryConfigHolder implements INVTransactionSingleton {

    /**
     * Creates the holder lazily and registers it on the context's transaction cache. Later calls
     * against the same cache return that object, so everything it has already cached is reused.
     */
    public static INVInventoryConfigHolder getInstance(YFSContext ctx) {
        INVTransactionCache cache = INVFactory.getCache(ctx);
        INVInventoryConfigHolder instance = (INVInventoryConfigHolder) cache
                .getTransactionSingleton(INVInventoryConfigHolder.class);
        if (instance == null) {
            instance = new INVInventoryConfigHolder();
            cache.registerTransactionSingleton(INVInventoryConfigHolder.class,
                    instance);
        }
        return instance;
    }

    private INVInventoryConfigHolder() {
    }

    /**
     * Read-through cache keyed by node key; a void key fails the assertion with YFS10151. A node
     * that YCPFactory cannot find throws YFS10048 and is not stored, so a later call for it
     * queries again.
     */
    public YFS_Ship_Node getShipNodeDefinition(YFSContext ctx, String nodeKey) {
        YFCObject.assertThat(!YFCObject.isVoid(nodeKey), "YFS10151");

        YFS_Ship_Node shipNode = shipnodes.get(nodeKey);
        if (shipNode == null) {
            shipNode = YCPFactory.getInstance().getShipNode(ctx, nodeKey);
            if (shipNode == null)
                throw new YFCException("YFS10048", nodeKey);
            shipnodes.put(nodeKey, shipNode);
        }
        return shipNode;
    }

    /**
     * Same read-through pattern as ship nodes, keyed by organization code. A void code and an
     * unknown organization both fail with YFS10395, and failures are not cached.
     */
    public YFS_Organization getOrganizationDefinition(YFSContext ctx,
            String orgCode) {
        YFCObject.assertThat(!YFCObject.isVoid(orgCode), "YFS10395");

        YFS_Organization organization = organizations
                .get(orgCode);
        if (organization == null) {
            organization = YCPFactory.getInstance().getOrganization(ctx,
                    orgCode);
            if (organization == null)
                throw new YFCException("YFS10395", orgCode);
            organizations.put(orgCode, organization);
        }
        return organization;
    }

    /**
     * Relationships are cached by the organization's inventory organization code, not by the code
     * passed in, so organizations that share an inventory organization share one entry. Whatever
     * listWithWhere returns is stored; a non-null list, even an empty one, stops further queries
     * for that inventory organization.
     */
    public List<YFS_Inventory_Org_Relationship> getConsumableOrgs(
            YFSContext ctx, String orgCode) {
        YFS_Organization organization = getOrganizationDefinition(ctx, orgCode);

        if (consumableOrgs == null)
            consumableOrgs = new HashMap<String, List<YFS_Inventory_Org_Relationship>>();

        List<YFS_Inventory_Org_Relationship> list = consumableOrgs
                .get(organization.getInventory_Organization_Code());

        if (list == null) {
            PLTQueryBuilder query = new PLTQueryBuilder(
                    (YFCEntityDBHome) YFS_Inventory_Org_RelationshipDBHome.getInstance());
            query.appendString("CONSUMABLE_INVENTORY_ORG", "=", organization
                    .getInventory_Organization_Code());
            list = YFS_Inventory_Org_RelationshipDBHome
                    .getInstance().listWithWhere(ctx, query,
                            Integer.MAX_VALUE);
            consumableOrgs.put(organization.getInventory_Organization_Code(), list);
        }
        return list;
    }

    /**
     * The first call loads every supply type (the 1=1 condition selects all rows) into
     * supplyTypeHolder, indexed by SupplyType. Every later call searches only that holder and
     * never queries again.
     */
    public YFS_Inventory_Supply_Type getSupplyDefinition(YFSContext ctx,
            String supplyType) {
        YFCObject.assertThat(!YFCObject.isVoid(supplyType), "YFSI10006");
        if (supplyTypeHolder == null) {
            supplyTypeHolder = new YFSEntityHolder();
            YFS_Inventory_Supply_TypeDBHome dbHome = YFS_Inventory_Supply_TypeDBHome
                    .getInstance();
            PLTQueryBuilder query = new PLTQueryBuilder((YFCEntityDBHome) dbHome);
            query.append("1=1");
            List<YFS_Inventory_Supply_Type> inventorySupplyTypes = dbHome
                    .listWithWhere(ctx, query, Integer.MAX_VALUE);
            for (YFS_Inventory_Supply_Type inventorySupplyType : inventorySupplyTypes)
                supplyTypeHolder.put(inventorySupplyType, "SupplyType",
                        inventorySupplyType.getSupply_Type());
        }

        List<YFS_Inventory_Supply_Type> list = supplyTypeHolder
                .selectWithKey("SupplyType", supplyType);
        YFS_Inventory_Supply_Type oSupplyType;
        // An unknown supply type gets an in-memory default built with newInstance. Its key and
        // type both equal the requested code; it needs no costing, retains the reference, is not
        // on-hand and does not trigger item-based allocation. It is put into the holder, so later
        // lookups of that code return this same object.
        if (list == null || list.size() == 0) {
            oSupplyType = YFS_Inventory_Supply_Type.newInstance(ctx);
            oSupplyType.setInventory_Supply_Type_Key(supplyType);
            oSupplyType.setSupply_Type(supplyType);
            oSupplyType.setCosting_Required("N");
            oSupplyType.setRetain_Reference("Y");
            oSupplyType.setOnhand_Supply("N");
            oSupplyType.setTrigger_Item_Based_Allocation("N");
            supplyTypeHolder.put(oSupplyType, "SupplyType", supplyType);
        } else {
            oSupplyType = list.get(0);
        }
        return oSupplyType;
    }

    public void loadInventoryMonitorRuleDefinitions(YFSContext ctx,
            Set<String> organizations) {
        // This condition is never true, so the preload is disabled.
        if ("abc".equals("def")) {
            Set<String> allOrganizations = new HashSet<String>();
            for (String orgCode : organizations) {
                YFS_Organization organization = getOrganizationDefinition(ctx,
                        orgCode);
                allOrganizations.add(organization.getInventory_Organization_Code());
                allOrganizations.add(organization.getCapacity_Organization_Code());
                allOrganizations.add(organization.getOrganization_Code());
            }

            Set<String> columnsToIndex = new HashSet<String>();
            columnsToIndex.add("InventoryMonitorRule");
            columnsToIndex.add("InventoryMonitorRulesKey");

            YFS_Inventory_Monitor_RulesDBHome dbHome = YFS_Inventory_Monitor_RulesDBHome
                    .getInstance();
            PLTQueryBuilder query = new PLTQueryBuilder((YFCEntityDBHome) dbHome);
            query.appendString("INVENTORY_MONITOR_RULE_TYPE", "=", "EVENT");
            if (organizations != null && organizations.size() > 0) {
                query.appendAND();
                query.appendStringForIN("ORGANIZATION_CODE", allOrganizations
                        .toArray(new String[allOrganizations.size()]));
            }

            dbHome.indexedListWithWhereWithoutHKFields(ctx, query,
                    Integer.MAX_VALUE, columnsToIndex);
        }
    }

    /**
     * A void rule id returns null at once. Otherwise the result is cached under
     * organizationCode|ruleId, so ORG1 with RULE1 gives the key ORG1|RULE1. YFSRuleManager fills a
     * new rule object, taking the enterprise from the EnterpriseCode entry in the buffer.
     */
    public YFS_Inventory_Monitor_Rules getInventoryMonitorRuleDefinition(
            YFSContext ctx, String organizationCode, String ruleId) {
        if (YFCObject.isVoid(ruleId))
            return null;
        if (inventoryMonitorRules == null)
            inventoryMonitorRules = new HashMap();

        String key = organizationCode + "|" + ruleId;
        YFS_Inventory_Monitor_Rules monitorRule = inventoryMonitorRules
                .get(key);
        if (monitorRule == null) {
            YFCDataBuf InBuf = new YFCDataBuf();
            InBuf.append("EnterpriseCode", organizationCode);
            monitorRule = YFS_Inventory_Monitor_Rules.newInstance(ctx);
            try {
                YFSRuleManager.getInventoryMonitorRules(ctx, InBuf, ruleId,
                        monitorRule);
            } catch (YFCException ex) {
                // A failed rule lookup returns null and is not cached, so the next call for the
                // same key retries it.
                return null;
            }

            inventoryMonitorRules.put(key, monitorRule);
        }

        return monitorRule;
    }

    /**
     * Caches the INVENTORY / VALIDATE_ITEM_DURING_ADJUST_INVENTORY system rule in localStorage for
     * each inventory organization. The key joins the inventory org code, the group and the rule
     * name with no separator: INV1 gives INV1INVENTORYVALIDATE_ITEM_DURING_ADJUST_INVENTORY. Only
     * the value Y yields true.
     */
    public boolean validateItemDuringAdjustInventory(YFSContext ctx,
            String organizationCode) {
        String inventoryOrgCode = getOrganizationDefinition(ctx,
                organizationCode).getInventory_Organization_Code();

        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(inventoryOrgCode).append("INVENTORY").append(
                "VALIDATE_ITEM_DURING_ADJUST_INVENTORY");
        String key = keyBuilder.toString();
        // Because the check uses containsKey rather than a null test, a null rule value is cached
        // too and is not fetched again.
        if (!localStorage.containsKey(key)) {
            YFCDataBuf ruleBuf = new YFCDataBuf();
            ruleBuf.append("EnterpriseCode", inventoryOrgCode);
            String sValidateItem = YFSRuleManager.getSystemRules(ctx, ruleBuf,
                    "INVENTORY", "VALIDATE_ITEM_DURING_ADJUST_INVENTORY");
            localStorage.put(key, sValidateItem);
        }
        return YFCObject.equals("Y", localStorage.get(key));
    }

    /**
     * Same pattern for the INVENTORY / USE_REALTIME_ATP_MONITOR rule; only the stored value Y
     * yields true.
     */
    public boolean isRealTimeMonitorEnabled(YFSContext ctx,
            String organizationCode) {
        String inventoryOrgCode = getOrganizationDefinition(ctx,
                organizationCode).getInventory_Organization_Code();

        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(inventoryOrgCode).append("INVENTORY").append(
                "USE_REALTIME_ATP_MONITOR");
        String key = keyBuilder.toString();
        if (!localStorage.containsKey(key)) {
            YFCDataBuf ruleBuf = new YFCDataBuf();
            ruleBuf.append("EnterpriseCode", inventoryOrgCode);
            String realTimeMonitorEnabled = YFSRuleManager.getSystemRules(ctx,
                    ruleBuf, "INVENTORY", "USE_REALTIME_ATP_MONITOR");
            localStorage.put(key, realTimeMonitorEnabled);
        }
        return YFCObject.equals("Y", localStorage.get(key));
    }

    /**
     * Returns the raw ORDER / DEFAULT_INV_MON_RULE value, which callers can pass as a rule id to
     * getInventoryMonitorRuleDefinition. Whatever the rule manager returns, null included, is
     * cached.
     */
    public String getDefaultItemInventoryMonitoringRule(YFSContext ctx,
            String organizationCode) {
        String inventoryOrgCode = getOrganizationDefinition(ctx,
                organizationCode).getInventory_Organization_Code();

        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(inventoryOrgCode).append("ORDER").append(
                "DEFAULT_INV_MON_RULE");
        String key = keyBuilder.toString();
        if (!localStorage.containsKey(key)) {
            YFCDataBuf ruleBuf = new YFCDataBuf();
            ruleBuf.append("EnterpriseCode", inventoryOrgCode);
            String ruleId = YFSRuleManager.getSystemRules(ctx, ruleBuf, "ORDER",
                    "DEFAULT_INV_MON_RULE");
            localStorage.put(key, ruleId);
        }
        return localStorage.get(key);
    }

    /**
     * Node-level counterpart of the item default rule. It is read from ORDER /
     * DEFAULT_NODE_LEVEL_INV_MON_RULE and cached under its own key.
     */
    public String getDefaultNodeInventoryMonitoringRule(YFSContext ctx,
            String organizationCode) {
        String inventoryOrgCode = getOrganizationDefinition(ctx,
                organizationCode).getInventory_Organization_Code();

        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(inventoryOrgCode).append("ORDER").append(
                "DEFAULT_NODE_LEVEL_INV_MON_RULE");
        String key = keyBuilder.toString();
        if (!localStorage.containsKey(key)) {
            YFCDataBuf ruleBuf = new YFCDataBuf();
            ruleBuf.append("EnterpriseCode", inventoryOrgCode);
            String ruleId = YFSRuleManager.getSystemRules(ctx, ruleBuf, "ORDER",
                    "DEFAULT_NODE_LEVEL_INV_MON_RULE");
            localStorage.put(key, ruleId);
        }
        return localStorage.get(key);
    }

    /**
     * Caches INSTALLATION / USE_IBA for each inventory organization; only Y yields true.
     */
    public boolean isIBARuleEnabled(YFSContext ctx, String organizationCode) {
        String inventoryOrgCode = getOrganizationDefinition(ctx,
                organizationCode).getInventory_Organization_Code();

        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(inventoryOrgCode).append("INSTALLATION").append(
                "USE_IBA");
        String key = keyBuilder.toString();
        if (!localStorage.containsKey(key)) {
            YFCDataBuf ruleBuf = new YFCDataBuf();
            ruleBuf.append("EnterpriseCode", inventoryOrgCode);

            String sUseIBA = YFSRuleManager.getSystemRules(ctx, ruleBuf,
                    "INSTALLATION", "USE_IBA");
            localStorage.put(key, sUseIBA);
        }
        return YFCObject.equals(localStorage.get(key), "Y");
    }

    /**
     * Costing flags are cached per primary enterprise, not per organization. The caller's
     * organization is mapped to its inventory organization, and that organization's primary
     * enterprise key is read. The YFSCostingRules answer is then stored as Y or N under
     * AverageCostingRule followed by that key.
     */
    public boolean hasAverageCostingRule(YFSContext ctx, String organizationCode) {
        String inventoryOrgCode = getOrganizationDefinition(ctx,
                organizationCode).getInventory_Organization_Code();
        // The inventory organization must itself resolve here; otherwise getOrganizationDefinition
        // throws YFS10395.
        String primaryEnterprise = getOrganizationDefinition(ctx,
                inventoryOrgCode).getPrimary_Enterprise_Key();

        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append("AverageCostingRule").append(primaryEnterprise);
        String key = keyBuilder.toString();
        if (!localStorage.containsKey(key)) {
            if (YFSCostingRules.getInstance().hasAverageCostingRule(ctx,
                    primaryEnterprise))
                localStorage.put(key, "Y");
            else
                localStorage.put(key, "N");
        }
        return YFCObject.equals(localStorage.get(key), "Y");
    }

    /**
     * FIFO counterpart; its FIFOCostingRule key prefix keeps it apart from the average-costing
     * flag for the same enterprise.
     */
    public boolean hasFIFOCostingRule(YFSContext ctx, String organizationCode) {
        String inventoryOrgCode = getOrganizationDefinition(ctx,
                organizationCode).getInventory_Organization_Code();
        String primaryEnterprise = getOrganizationDefinition(ctx,
                inventoryOrgCode).getPrimary_Enterprise_Key();

        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append("FIFOCostingRule").append(primaryEnterprise);
        String key = keyBuilder.toString();
        if (!localStorage.containsKey(key)) {
            if (YFSCostingRules.getInstance().hasFIFOCostingRule(ctx,
                    primaryEnterprise))
                localStorage.put(key, "Y");
            else
                localStorage.put(key, "N");
        }
        return YFCObject.equals(localStorage.get(key), "Y");
    }

    /**
     * Caches YFSEventManager's answer for each transactionId|eventId pair, so each pair is checked
     * once per transaction. For example, the supply change list event uses the key
     * INVENTORY_CHANGE|SUPPLY_CHANGE_LIST.
     */
    public boolean isRaiseEventReqd(YFSContext ctx, String transactionId,
            String eventId) {
        if (eventConfiguration == null)
            eventConfiguration = new HashMap();

        String key = transactionId + "|" + eventId;
        Boolean bool = eventConfiguration.get(key);
        if (bool == null) {
            YFSEventManager oEventManager = new YFSEventManager();

            bool = new Boolean(oEventManager.isRaiseEventReqd(ctx,
                    transactionId, eventId));

            eventConfiguration.put(key, bool);
        }

        return bool.booleanValue();
    }

    /**
     * Shared store for string rule values and Y/N flags. Keys from different methods stay apart
     * through their rule group and name or their costing prefix.
     */
    private HashMap<String, String> localStorage = new HashMap();
    private HashMap<String, YFS_Ship_Node> shipnodes = new HashMap();
    private HashMap<String, YFS_Organization> organizations = new HashMap();
    /**
     * Created on first use, as are supplyTypeHolder, consumableOrgs and eventConfiguration below.
     */
    private HashMap<String, YFS_Inventory_Monitor_Rules> inventoryMonitorRules;
    private YFSEntityHolder<YFS_Inventory_Supply_Type> supplyTypeHolder;
    private HashMap<String, List<YFS_Inventory_Org_Relationship>> consumableOrgs;
    private HashMap<String, Boolean> eventConfiguration;

}
