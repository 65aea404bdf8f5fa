// Stand-in for the host platform: generic data handed to inventory extension points.
package com.pelmevel.shared.inv.struct;

public class YIMInventoryGenericStruct {
    private String nodeKey;
    private String purposeForTransactionLock;

    public String getNodeKey() { return nodeKey; }
    public void setNodeKey(String s) { this.nodeKey = s; }
    public String getPurposeForTransactionLock() { return purposeForTransactionLock; }
    public void setPurposeForTransactionLock(String s) { this.purposeForTransactionLock = s; }
}
