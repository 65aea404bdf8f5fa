// Stand-in for the host platform: reads the configured rules (YFS_RULES and the rule tables) from the database.
package com.pelmevel.yfs.common;

import com.pelmevel.shared.dbclasses.YFS_Atp_RulesDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inv_Node_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Monitor_RulesDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Region_SchemaDBHome;
import com.pelmevel.shared.dbclasses.YFS_RulesDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_Slot_GroupDBHome;
import com.pelmevel.shared.dbi.YFS_Allocation_Rule;
import com.pelmevel.shared.dbi.YFS_Atp_Rules;
import com.pelmevel.shared.dbi.YFS_Common_Code;
import com.pelmevel.shared.dbi.YFS_Inv_Node_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Monitor_Rules;
import com.pelmevel.shared.dbi.YFS_Region_Schema;
import com.pelmevel.shared.dbi.YFS_Service_Slot_Group;
import com.pelmevel.shared.ycp.YCPLookup;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.StringHolder;

public class YFSRuleManager {
    public static final String DEFAULT_ORG = "DEFAULT";

    /** Defaults the project's code names for rules it reads (used when no row holds the rule). */
    private static final Map<String, String> DEFAULTS = new HashMap<String, String>();
    static {
        DEFAULTS.put("FEFO_ALLOWED", "N");
        DEFAULTS.put("SALES_COST_LEVEL", "02");
    }

    static YFCEntityDBHome getCommonCodeHome() {
        return YCPLookup.home("YFS_COMMON_CODE", "COMMON_CODE_KEY", YFS_Common_Code.class);
    }

    static YFCEntityDBHome getAllocationRuleHome() {
        return YCPLookup.home("YFS_ALLOCATION_RULE", "ALLOCATION_RULE_KEY", YFS_Allocation_Rule.class);
    }

    static YFCEntityDBHome getUomHome() {
        return YCPLookup.home("YFS_ITEM_UOM_MASTER", "ITEM_UOM_MASTER_KEY", YFCEntity.class);
    }

    /** The organization a rule lookup is for: EnterpriseCode, else OrganizationCode, else DEFAULT. */
    static String orgOf(YFCDataBuf buf) {
        String org = null;
        if (buf != null) {
            org = buf.getValue("EnterpriseCode");
            if (isVoid(org)) {
                org = buf.getValue("OrganizationCode");
            }
        }
        return isVoid(org) ? DEFAULT_ORG : org.trim();
    }

    /** The value of the rule for the organization, else for DEFAULT; null when no row holds it. */
    public static String getRuleValue(YFSContext ctx, String orgCode, String ruleName) {
        String cacheKey = "YFSRuleManager.Rule." + orgCode + "." + ruleName;
        Object cached = ctx.getTxnObject(cacheKey);
        if (cached != null) {
            return cached == NONE ? null : (String) cached;
        }
        String value = null;
        YFCEntity row = (YFCEntity) YCPLookup.first(ctx, YFS_RulesDBHome.getInstance(), "ORGANIZATION_CODE", orgCode,
                "RULE_SET_FIELD_NAME", ruleName);
        if (row == null && !DEFAULT_ORG.equals(orgCode)) {
            row = (YFCEntity) YCPLookup.first(ctx, YFS_RulesDBHome.getInstance(), "ORGANIZATION_CODE", DEFAULT_ORG,
                    "RULE_SET_FIELD_NAME", ruleName);
        }
        if (row != null && row.getValue("RULE_SET_VALUE") != null) {
            value = String.valueOf(row.getValue("RULE_SET_VALUE")).trim();
        } else {
            value = DEFAULTS.get(ruleName);
        }
        ctx.setTxnObject(cacheKey, value == null ? NONE : value);
        return value;
    }

    private static final String NONE = new String("<none>");

    public static String getSystemRules(YFSContext ctx, YFCDataBuf buf, String ruleSet, String ruleName) {
        return getRuleValue(ctx, orgOf(buf), ruleName);
    }

    /** As above, the value put in the holder (null when no row holds the rule and the code names no default). */
    public static void getSystemRules(YFSContext ctx, YFCDataBuf buf, String ruleSet, String ruleName, StringHolder value) {
        value.value = getRuleValue(ctx, orgOf(buf), ruleName);
    }

    public static YFS_Atp_Rules getATPRules(YFSContext ctx, YFCDataBuf buf, String atpRuleId) {
        YFS_Atp_Rules rule = (YFS_Atp_Rules) YCPLookup.first(ctx, YFS_Atp_RulesDBHome.getInstance(), "ORGANIZATION_CODE",
                orgOf(buf), "ATP_RULE_ID", atpRuleId);
        if (rule == null) {
            rule = (YFS_Atp_Rules) YCPLookup.first(ctx, YFS_Atp_RulesDBHome.getInstance(), "ORGANIZATION_CODE",
                    DEFAULT_ORG, "ATP_RULE_ID", atpRuleId);
        }
        if (rule == null) {
            YFCException ex = new YFCException("YFS10064");
            ex.setAttribute("AtpRuleId", atpRuleId);
            throw ex;
        }
        return rule;
    }

    public static YFS_Allocation_Rule getAllocationRule(YFSContext ctx, YFCDataBuf buf, String allocationRuleId) {
        YFS_Allocation_Rule rule = (YFS_Allocation_Rule) YCPLookup.first(ctx, getAllocationRuleHome(),
                "ORGANIZATION_CODE", orgOf(buf), "ALLOCATION_RULE_ID", allocationRuleId);
        if (rule == null) {
            rule = (YFS_Allocation_Rule) YCPLookup.first(ctx, getAllocationRuleHome(), "ORGANIZATION_CODE", DEFAULT_ORG,
                    "ALLOCATION_RULE_ID", allocationRuleId);
        }
        return rule;
    }

    /** Fills the given monitor rule with the row of the rule id; an unknown rule is an error. */
    public static void getInventoryMonitorRules(YFSContext ctx, YFCDataBuf buf, String ruleId,
            YFS_Inventory_Monitor_Rules target) {
        YFCEntity row = (YFCEntity) YCPLookup.first(ctx, YFS_Inventory_Monitor_RulesDBHome.getInstance(),
                "ORGANIZATION_CODE", orgOf(buf), "INVENTORY_MONITOR_RULE", ruleId);
        if (row == null) {
            row = (YFCEntity) YCPLookup.first(ctx, YFS_Inventory_Monitor_RulesDBHome.getInstance(),
                    "ORGANIZATION_CODE", DEFAULT_ORG, "INVENTORY_MONITOR_RULE", ruleId);
        }
        if (row == null) {
            YFCException ex = new YFCException("YFS10070");
            ex.setAttribute("InventoryMonitorRuleId", ruleId);
            throw ex;
        }
        for (Map.Entry<String, Object> e : ((Map<String, Object>) row.getValues()).entrySet()) {
            target.setValue(e.getKey(), e.getValue());
        }
    }

    /** The common codes of the type for the organization, else for DEFAULT. */
    public static List getCommonCodeList(YFSContext ctx, String codeType, String orgCode) {
        List l = YCPLookup.list(ctx, getCommonCodeHome(), "CODE_TYPE", codeType, "ORGANIZATION_CODE",
                isVoid(orgCode) ? DEFAULT_ORG : orgCode);
        if (l.isEmpty() && !DEFAULT_ORG.equals(orgCode)) {
            l = YCPLookup.list(ctx, getCommonCodeHome(), "CODE_TYPE", codeType, "ORGANIZATION_CODE", DEFAULT_ORG);
        }
        return l;
    }

    public static YFS_Inv_Node_Type getInvNodeType(YFSContext ctx, String nodeType, String orgCode) {
        if (isVoid(nodeType)) {
            return null;
        }
        YFS_Inv_Node_Type t = (YFS_Inv_Node_Type) YCPLookup.first(ctx, YFS_Inv_Node_TypeDBHome.getInstance(),
                "ORGANIZATION_CODE", orgCode, "NODE_TYPE", nodeType);
        if (t == null) {
            t = (YFS_Inv_Node_Type) YCPLookup.first(ctx, YFS_Inv_Node_TypeDBHome.getInstance(), "ORGANIZATION_CODE",
                    DEFAULT_ORG, "NODE_TYPE", nodeType);
        }
        return t;
    }

    /** The unit of measure row of the type; null when the unit is not defined. */
    public static Object getItemUOMMaster(YFSContext ctx, String uom, String itemGroupCode, String uomType,
            String orgCode) {
        if (isVoid(uom)) {
            return null;
        }
        Object o = YCPLookup.first(ctx, getUomHome(), "UOM", uom, "UOM_TYPE", uomType, "ORGANIZATION_CODE", orgCode);
        if (o == null) {
            o = YCPLookup.first(ctx, getUomHome(), "UOM", uom, "UOM_TYPE", uomType, "ORGANIZATION_CODE", DEFAULT_ORG);
        }
        return o;
    }

    /** The key of the region schema the organization uses for the purpose. */
    public static String getRegionSchemaKey(YFSContext ctx, String orgCode, String purpose, String itemGroupCode) {
        String rule = "RESOURCE_POOL".equals(purpose) ? "REGION_SCHEMA_FOR_RESOURCE_POOL" : "REGION_SCHEMA_FOR_" + purpose;
        String name = getRuleValue(ctx, isVoid(orgCode) ? DEFAULT_ORG : orgCode, rule);
        if (isVoid(name)) {
            return null;
        }
        return getRegionSchemaKey(ctx, orgCode, name);
    }

    /** The key of the region schema with the name (the organization's, else DEFAULT's). */
    public static String getRegionSchemaKey(YFSContext ctx, String orgCode, String regionSchemaName) {
        YFS_Region_Schema s = (YFS_Region_Schema) YCPLookup.first(ctx, YFS_Region_SchemaDBHome.getInstance(),
                "ORGANIZATION_CODE", orgCode, "REGION_SCHEMA_NAME", regionSchemaName);
        if (s == null) {
            s = (YFS_Region_Schema) YCPLookup.first(ctx, YFS_Region_SchemaDBHome.getInstance(), "ORGANIZATION_CODE",
                    DEFAULT_ORG, "REGION_SCHEMA_NAME", regionSchemaName);
        }
        return s == null || s.getValue("REGION_SCHEMA_KEY") == null ? null
                : String.valueOf(s.getValue("REGION_SCHEMA_KEY")).trim();
    }

    public static YFS_Service_Slot_Group getServiceSlotGroup(YFSContext ctx, String orgCode, String slotGroupId) {
        if (isVoid(slotGroupId)) {
            return null;
        }
        YFS_Service_Slot_Group g = (YFS_Service_Slot_Group) YCPLookup.first(ctx,
                YFS_Service_Slot_GroupDBHome.getInstance(), "ORGANIZATION_KEY", orgCode, "SERVICE_SLOT_GROUP_ID",
                slotGroupId);
        if (g == null) {
            g = (YFS_Service_Slot_Group) YCPLookup.first(ctx, YFS_Service_Slot_GroupDBHome.getInstance(),
                    "ORGANIZATION_KEY", DEFAULT_ORG, "SERVICE_SLOT_GROUP_ID", slotGroupId);
        }
        return g;
    }

    /** Supply type -> safety factor percentage (Double) of the organization's supply types. */
    public static Map getSupplyTypeSafetyFactorPercentageMap(YFSContext ctx, YFCDataBuf buf, boolean bFuture) {
        Map<String, Double> map = new HashMap<String, Double>();
        List rows = YCPLookup.list(ctx, YFS_Inventory_Supply_TypeDBHome.getInstance(), "ORGANIZATION_CODE", orgOf(buf));
        for (Object o : rows) {
            YFCEntity row = (YFCEntity) o;
            Object pct = row.getValue(bFuture ? "FUTURE_SAFETY_FACTOR_PCT" : "ONHAND_SAFETY_FACTOR_PCT");
            Object type = row.getValue("SUPPLY_TYPE");
            if (pct != null && type != null) {
                map.put(String.valueOf(type).trim(), Double.valueOf(String.valueOf(pct)));
            }
        }
        return map;
    }

    /** "Y" when the organization keeps its availability outside (property or rule). */
    public static String isAvailabilityMaintainedExternally(YFSContext ctx, String orgCode) {
        String prop = System.getProperty(orgCode + ".IsAvailabilityExternal");
        if (prop != null) {
            return prop;
        }
        String v = getRuleValue(ctx, isVoid(orgCode) ? DEFAULT_ORG : orgCode, "IS_AVAILABILITY_MAINTAINED_EXTERNALLY");
        return v == null ? "N" : v;
    }

    private static boolean isVoid(String s) {
        return s == null || s.trim().length() == 0;
    }
}
