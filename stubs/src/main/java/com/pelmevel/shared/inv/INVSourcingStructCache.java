// Stand-in for the host platform: the sourcing struct cache interface.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.ycp.YFSContext;

public interface INVSourcingStructCache {
    YFSSourcingStruct getSourcingStructForDistributionRuleForMonitoring(YFSContext oEnv, String sOrganization, String sDistributionRuleId, String sItemId, String sUOM, String sProductClass, String sItemOrganization);
    YFSSourcingStruct getSourcingStructForOrganization(YFSContext oEnv,String sOrganization,String sDistributionRuleId, String sItemId, String sUOM, String sProductClass, String sItemOrganizationCode);
}
