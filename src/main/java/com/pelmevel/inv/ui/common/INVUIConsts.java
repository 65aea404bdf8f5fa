/*
 * Holds the string constants that the inventory UI shares: the common-code types, the names of the
 * distribution rule list elements, a deletion flag attribute and the form identifiers.
 */
package com.pelmevel.inv.ui.common;

/**
 * Constants used by the inventory UI.
 */
public interface INVUIConsts {
	
	/**
	 * Sent as the CodeType both when group rules are managed or deleted and when they are listed
	 * with getCommonCodeList; the node type works the same way.
	 */
	public static final String INV_GROUP_DISTRIBUTION_RULE_CODE_TYPE = "DIST_GRP_LVL_MTR";
	public static final String INV_NODE_DISTRIBUTION_RULE_CODE_TYPE = "NODE_LVL_MTR";
	/**
	 * Each returned CommonCodeList element is renamed to this name or the node list name.
	 */
	public static final String INV_GROUP_DISTRIBUTION_RULE_LIST = "GroupDistributionRuleList";
	public static final String INV_NODE_DISTRIBUTION_RULE_LIST = "NodeDistributionRuleList";
	public static final String INV_GROUP_DISTRIBUTION_RULES = "GroupDistributionRules";
	public static final String INV_NODE_DISTRIBUTION_RULES = "NodeDistributionRules";
	public static final String INV_MONITOR_DISTRIBUTION_GROUP = "MonitorDistributionGroup";
	/**
	 * When this boolean attribute is set on a subscribed DistributionRule, that rule is sent with
	 * Action "Delete".
	 */
	public static final String INV_DELETED_COMMON_CODE = "DeletedCommonCode";
	public static final String INV_GROUP_DISTRIBUTION_RULE_SUBSCRIPTION_FORM_ID = "YIN110";
	public static final String INV_NODE_DISTRIBUTION_RULE_SUBSCRIPTION_FORM_ID = "YIN120";
	public static final String INV_MONITOR_DISTRIBUTION_GROUP_FORM_ID = "YIN100";

}
