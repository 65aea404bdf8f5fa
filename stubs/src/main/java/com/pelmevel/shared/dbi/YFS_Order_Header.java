// Stand-in for the host platform: entity of table YFS_ORDER_HEADER.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.yfc.dblayer.YFCEntity;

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
}
