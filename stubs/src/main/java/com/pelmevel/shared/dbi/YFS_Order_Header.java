// Stand-in for the host platform: entity of table YFS_ORDER_HEADER.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Document_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Order_LineDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.inv.struct.INVDateNodeEligibilityStruct;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCDBValues;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.HashMap;
import java.util.Map;

public class YFS_Order_Header extends YFCEntity<YFS_Order_Header> {

    private YFS_Organization oSellerOrganization;

    public static String getTableCode() {
        return "YFS_ORDER_HEADER";
    }

    public String getBuyer_Organization_Code() {
        return getStringValue("BUYER_ORGANIZATION_CODE");
    }

    public void setBuyer_Organization_Code(String value) {
        setValue("BUYER_ORGANIZATION_CODE", value);
    }

    public String getChain_Type() {
        return getStringValue("CHAIN_TYPE");
    }

    public void setChain_Type(String value) {
        setValue("CHAIN_TYPE", value);
    }

    public String getCurrency() {
        return getStringValue("CURRENCY");
    }

    public void setCurrency(String value) {
        setValue("CURRENCY", value);
    }

    public String getDocument_Type() {
        return getStringValue("DOCUMENT_TYPE");
    }

    public void setDocument_Type(String value) {
        setValue("DOCUMENT_TYPE", value);
    }

    public String getEnterprise_Code() {
        return getStringValue("ENTERPRISE_CODE");
    }

    public void setEnterprise_Code(String value) {
        setValue("ENTERPRISE_CODE", value);
    }

    public String getEnterprise_Key() {
        return getStringValue("ENTERPRISE_KEY");
    }

    public void setEnterprise_Key(String value) {
        setValue("ENTERPRISE_KEY", value);
    }

    public String getOrder_Header_Key() {
        return getStringValue("ORDER_HEADER_KEY");
    }

    public void setOrder_Header_Key(String value) {
        setValue("ORDER_HEADER_KEY", value);
    }

    public String getOrder_No() {
        return getStringValue("ORDER_NO");
    }

    public void setOrder_No(String value) {
        setValue("ORDER_NO", value);
    }

    public String getSeller_Organization_Code() {
        return getStringValue("SELLER_ORGANIZATION_CODE");
    }

    public void setSeller_Organization_Code(String value) {
        setValue("SELLER_ORGANIZATION_CODE", value);
    }

    public YFS_Organization getSellerOrganization() {
        if (oSellerOrganization == null && getStringValue("SELLER_ORGANIZATION_CODE") != null) {
            oSellerOrganization = YFS_OrganizationDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("SELLER_ORGANIZATION_CODE"));
        }
        return oSellerOrganization;
    }

    public void setSellerOrganization(YFS_Organization value) {
        oSellerOrganization = value;
    }

    public boolean isSellerOrganizationLoaded() {
        return oSellerOrganization != null;
    }

    private YFS_Document_Type oDocument;

    public String getTransactionId() {
        return getStringValue("TRANSACTION_ID");
    }

    public String getConfirmDraftOrderTranId(YFCDBContext ctx) {
        return "CONFIRM_DRAFT_ORDER." + getDocument_Type();
    }

    public YFS_Document_Type getDocument(YFCDBContext ctx, boolean bRefresh) {
        if ((oDocument == null || bRefresh) && getDocument_Type() != null) {
            oDocument = YFS_Document_TypeDBHome.getInstance().selectWithPK(ctx, getDocument_Type());
        }
        return oDocument;
    }

    private String getDocumentClassification() {
        YFS_Document_Type doc = getDocument(getDBContext(), false);
        return doc == null ? null : doc.getDocumentClassification();
    }

    // Purchase and transfer orders bring inventory in; return orders are returns.
    public boolean isInbound() {
        String s = getDocumentClassification();
        return "PurchaseOrder".equals(s) || "TransferOrder".equals(s);
    }

    public boolean isReturn() {
        return "ReturnOrder".equals(getDocumentClassification());
    }

    // The line by its key, or else by its prime and sub line numbers within this order.
    public YFS_Order_Line getOrderLine(YFCDBContext ctx, String sOrderLineKey, long lPrimeLineNo, long lSubLineNo) {
        if (sOrderLineKey != null && sOrderLineKey.trim().length() > 0) {
            return YFS_Order_LineDBHome.getInstance().selectWithPK(ctx, sOrderLineKey);
        }
        PLTQueryBuilder qry = new PLTQueryBuilder(false);
        qry.appendString("ORDER_HEADER_KEY", "=", getOrder_Header_Key());
        qry.appendAND().appendLong("PRIME_LINE_NO", "=", lPrimeLineNo);
        qry.appendAND().appendLong("SUB_LINE_NO", "=", lSubLineNo);
        return YFS_Order_LineDBHome.getInstance().selectWithWhere(ctx, qry);
    }

    // Delivery lines of the order, each with the date and node (date + node key) of its quantity.
    public Map<String, INVDateNodeEligibilityStruct> getDateNodeCombinationsEligibleForResourcePoolConsumption() {
        PLTQueryBuilder qry = new PLTQueryBuilder(false);
        qry.appendString("ORDER_HEADER_KEY", "=", getOrder_Header_Key());
        Map<String, INVDateNodeEligibilityStruct> m = new HashMap<String, INVDateNodeEligibilityStruct>();
        for (YFS_Order_Line oLine : YFS_Order_LineDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE)) {
            Object oNode = oLine.getValue("SHIPNODE_KEY");
            YDate oDate = YFCDBValues.toYDate(oLine.getValue("REQ_DELIVERY_DATE"), false);
            if (!"DEL".equals(oLine.getValue("DELIVERY_METHOD")) || oNode == null || oDate == null) continue;
            INVDateNodeEligibilityStruct s = new INVDateNodeEligibilityStruct();
            s.orderLineKey = oLine.getOrder_Line_Key();
            s.deliveryMethod = "DEL";
            s.releaseLogicalKey = oDate.getYDate() + String.valueOf(oNode);
            Object oQty = oLine.getValue("ORDERED_QTY");
            s.dateNodeKeysEligibleForResourcePoolConsumption.put(oDate.getYDate() + String.valueOf(oNode),
                    oQty instanceof Number ? ((Number) oQty).doubleValue() : 0.0);
            m.put(s.orderLineKey, s);
        }
        return m.isEmpty() ? null : m;
    }
}
