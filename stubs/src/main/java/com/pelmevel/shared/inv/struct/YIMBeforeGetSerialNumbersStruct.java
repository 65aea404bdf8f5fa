// Stand-in for the host platform: what the "before getSerialNumbers" extension point may read and change.
package com.pelmevel.shared.inv.struct;

import com.pelmevel.yfc.dom.YFCElement;

public class YIMBeforeGetSerialNumbersStruct {
    private YFCElement inElem;
    private String query;

    public YFCElement getInElem() { return inElem; }
    public void setInElem(YFCElement e) { this.inElem = e; }
    public String getQuery() { return query; }
    public void setQuery(String q) { this.query = q; }
}
