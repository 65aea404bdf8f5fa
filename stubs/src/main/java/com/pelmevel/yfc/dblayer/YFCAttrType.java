// Stand-in for the host platform: a bound value of a statement with its column.
package com.pelmevel.yfc.dblayer;

public class YFCAttrType {
    public String colName;
    public Object value;
    public String xmlName;

    public YFCAttrType(String colName, Object value) {
        this.colName = colName;
        this.value = value;
    }

    public YFCAttrType(String xmlName, String colName, Object value) {
        this.xmlName = xmlName;
        this.colName = colName;
        this.value = value;
    }

    public String toString() {
        return colName + "=" + value;
    }
}
