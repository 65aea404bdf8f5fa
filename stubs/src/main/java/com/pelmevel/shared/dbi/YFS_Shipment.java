// Stand-in for the host platform: entity of table YFS_SHIPMENT.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Shipment extends YFCEntity<YFS_Shipment> {

    public static String getTableCode() {
        return "YFS_SHIPMENT";
    }

    public String getShipment_Key() {
        return getStringValue("SHIPMENT_KEY");
    }

    public void setShipment_Key(String value) {
        setValue("SHIPMENT_KEY", value);
    }

    public String getShipment_No() {
        return getStringValue("SHIPMENT_NO");
    }

    public void setShipment_No(String value) {
        setValue("SHIPMENT_NO", value);
    }
}
