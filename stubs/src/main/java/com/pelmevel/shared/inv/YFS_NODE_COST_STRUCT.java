// Stand-in for the host platform: a node's cost for an effective period.
package com.pelmevel.shared.inv;

import com.pelmevel.yfc.date.YDate;

public class YFS_NODE_COST_STRUCT {
    public double calculatedCost;
    public String sCostCurrency;
    public String sOrganizationCode;
    public String sNode;
    public YDate effectiveStartDate;
    public YDate effectiveEndDate;
}
