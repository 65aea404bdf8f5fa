// Stand-in for the host platform: an order line's inventory status change (the order keys it concerns).
package com.pelmevel.shared.inv;

public class YFSInventoryStatusStruct {
    public String sOrderHeaderKey;
    public String sOrderLineKey;
    public String sFromOrderReleaseKey;
    public String sToOrderReleaseKey;

    public String getOrderHeaderKey() { return sOrderHeaderKey; }
    public void setOrderHeaderKey(String s) { this.sOrderHeaderKey = s; }
    public String getOrderLineKey() { return sOrderLineKey; }
    public void setOrderLineKey(String s) { this.sOrderLineKey = s; }
}
