// Stand-in for the host platform: entity of table YFS_ORDER_LINE.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Order_HeaderDBHome;
import com.pelmevel.shared.dbclasses.YFS_Order_Kit_LineDBHome;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.List;

public class YFS_Order_Line extends YFCEntity<YFS_Order_Line> {

    private YFS_Order_Header oOrder;
    private List<YFS_Order_Kit_Line> lKitLineList;

    public static String getTableCode() {
        return "YFS_ORDER_LINE";
    }

    public String getDelivery_Method() {
        return getStringValue("DELIVERY_METHOD");
    }

    public void setDelivery_Method(String value) {
        setValue("DELIVERY_METHOD", value);
    }

    public String getItem_Id() {
        return getStringValue("ITEM_ID");
    }

    public void setItem_Id(String value) {
        setValue("ITEM_ID", value);
    }

    public String getKit_Code() {
        return getStringValue("KIT_CODE");
    }

    public void setKit_Code(String value) {
        setValue("KIT_CODE", value);
    }

    public YFS_Order_Header getOrder() {
        if (oOrder == null && getStringValue("ORDER_HEADER_KEY") != null) {
            oOrder = YFS_Order_HeaderDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("ORDER_HEADER_KEY"));
        }
        return oOrder;
    }

    public void setOrder(YFS_Order_Header value) {
        oOrder = value;
    }

    public boolean isOrderLoaded() {
        return oOrder != null;
    }

    public String getOrder_Line_Key() {
        return getStringValue("ORDER_LINE_KEY");
    }

    public void setOrder_Line_Key(String value) {
        setValue("ORDER_LINE_KEY", value);
    }

    public String getPrime_Line_No() {
        return getStringValue("PRIME_LINE_NO");
    }

    public void setPrime_Line_No(String value) {
        setValue("PRIME_LINE_NO", value);
    }

    public String getProduct_Class() {
        return getStringValue("PRODUCT_CLASS");
    }

    public void setProduct_Class(String value) {
        setValue("PRODUCT_CLASS", value);
    }

    public String getSub_Line_No() {
        return getStringValue("SUB_LINE_NO");
    }

    public void setSub_Line_No(String value) {
        setValue("SUB_LINE_NO", value);
    }

    public double getUnit_Cost() {
        return getDoubleValue("UNIT_COST");
    }

    public void setUnit_Cost(double value) {
        setValue("UNIT_COST", value);
    }

    public double getUnit_Price() {
        return getDoubleValue("UNIT_PRICE");
    }

    public void setUnit_Price(double value) {
        setValue("UNIT_PRICE", value);
    }

    public String getUom() {
        return getStringValue("UOM");
    }

    public void setUom(String value) {
        setValue("UOM", value);
    }

    public List<YFS_Order_Kit_Line> getKitLineList() {
        if (lKitLineList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("ORDER_LINE_KEY", "=", getStringValue("ORDER_LINE_KEY"));
            lKitLineList = YFS_Order_Kit_LineDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lKitLineList;
    }

    public void setKitLineList(List<YFS_Order_Kit_Line> value) {
        lKitLineList = value;
    }

    public boolean isKitLineListLoaded() {
        return lKitLineList != null;
    }
}
