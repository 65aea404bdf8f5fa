// Stand-in for the host platform: the data handed out when a node's inventory control changes.
package com.pelmevel.shared.inv.struct;

import com.pelmevel.yfc.dblayer.YFCDBContext;

public class INVNodeControlStatusStruct {
    private YFCDBContext dbContext;
    private String shipNode;
    private String invOrganizationCode;
    private String enterpriseCode;
    private boolean nodeExcludedFromSourcing;

    public YFCDBContext getDBContext() { return dbContext; }
    public void setDBContext(YFCDBContext ctx) { this.dbContext = ctx; }
    public String getShipNode() { return shipNode; }
    public void setShipNode(String s) { this.shipNode = s; }
    public String getInvOrganizationCode() { return invOrganizationCode; }
    public void setInvOrganizationCode(String s) { this.invOrganizationCode = s; }
    public String getEnterpriseCode() { return enterpriseCode; }
    public void setEnterpriseCode(String s) { this.enterpriseCode = s; }
    public boolean isNodeExcludedFromSourcing() { return nodeExcludedFromSourcing; }
    public void setNodeExcludedFromSourcing(boolean b) { this.nodeExcludedFromSourcing = b; }
}
