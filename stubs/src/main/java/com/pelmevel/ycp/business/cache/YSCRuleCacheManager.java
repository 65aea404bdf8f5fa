// Stand-in for the host platform: rule values, read once per transaction through the rule manager.
package com.pelmevel.ycp.business.cache;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfs.common.YFSRuleManager;

public class YSCRuleCacheManager {
    private static final YSCRuleCacheManager INSTANCE = new YSCRuleCacheManager();

    public static YSCRuleCacheManager getInstance() {
        return INSTANCE;
    }

    /** The rule's value for the organization of the buffer (else DEFAULT); null when no row holds it. */
    public String getRuleValue(YFSContext ctx, YFCDataBuf buf, String ruleSet, String ruleName) {
        return YFSRuleManager.getSystemRules(ctx, buf, ruleSet, ruleName);
    }
}
