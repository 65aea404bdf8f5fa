// Stand-in for the host platform: entity of table YFS_ORGANIZATION.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Person_InfoDBHome;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Sourcing_ConfigDBHome;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.List;

public class YFS_Organization extends YFCEntity<YFS_Organization> {

    private YFS_Sourcing_Config oSourcing_Config;
    private YFS_Person_Info oContactPersonInfo;

    public static String getTableCode() {
        return "YFS_ORGANIZATION";
    }

    public static YFS_Organization newInstance() {
        return (YFS_Organization) YFS_OrganizationDBHome.getInstance().newEntity();
    }

    public String getCapacity_Kept_Externally() {
        return getStringValue("CAPACITY_KEPT_EXTERNALLY");
    }

    public void setCapacity_Kept_Externally(String value) {
        setValue("CAPACITY_KEPT_EXTERNALLY", value);
    }

    public String getCapacity_Organization_Code() {
        return getStringValue("CAPACITY_ORGANIZATION_CODE");
    }

    public void setCapacity_Organization_Code(String value) {
        setValue("CAPACITY_ORGANIZATION_CODE", value);
    }

    public String getCatalog_Organization_Code() {
        return getStringValue("CATALOG_ORGANIZATION_CODE");
    }

    public void setCatalog_Organization_Code(String value) {
        setValue("CATALOG_ORGANIZATION_CODE", value);
    }

    public String getDefault_Distribution_Rule_Id() {
        return getStringValue("DEFAULT_DISTRIBUTION_RULE_ID");
    }

    public void setDefault_Distribution_Rule_Id(String value) {
        setValue("DEFAULT_DISTRIBUTION_RULE_ID", value);
    }

    public String getInventory_Kept_Externally() {
        return getStringValue("INVENTORY_KEPT_EXTERNALLY");
    }

    public void setInventory_Kept_Externally(String value) {
        setValue("INVENTORY_KEPT_EXTERNALLY", value);
    }

    public String getInventory_Organization_Code() {
        return getStringValue("INVENTORY_ORGANIZATION_CODE");
    }

    public void setInventory_Organization_Code(String value) {
        setValue("INVENTORY_ORGANIZATION_CODE", value);
    }

    public String getInventory_Published() {
        return getStringValue("INVENTORY_PUBLISHED");
    }

    public void setInventory_Published(String value) {
        setValue("INVENTORY_PUBLISHED", value);
    }

    public String getIs_Sourcing_Kept() {
        return getStringValue("IS_SOURCING_KEPT");
    }

    public void setIs_Sourcing_Kept(String value) {
        setValue("IS_SOURCING_KEPT", value);
    }

    public String getIs_Supply_Demand_Kept_Externally() {
        return getStringValue("IS_SUPPLY_DEMAND_KEPT_EXTERNALLY");
    }

    public void setIs_Supply_Demand_Kept_Externally(String value) {
        setValue("IS_SUPPLY_DEMAND_KEPT_EXTERNALLY", value);
    }

    public String getLocale_Code() {
        return getStringValue("LOCALE_CODE");
    }

    public void setLocale_Code(String value) {
        setValue("LOCALE_CODE", value);
    }

    public String getOrganization_Code() {
        return getStringValue("ORGANIZATION_CODE");
    }

    public void setOrganization_Code(String value) {
        setValue("ORGANIZATION_CODE", value);
    }

    public String getOrganization_Key() {
        return getStringValue("ORGANIZATION_KEY");
    }

    public void setOrganization_Key(String value) {
        setValue("ORGANIZATION_KEY", value);
    }

    public String getPrimary_Enterprise_Key() {
        return getStringValue("PRIMARY_ENTERPRISE_KEY");
    }

    public void setPrimary_Enterprise_Key(String value) {
        setValue("PRIMARY_ENTERPRISE_KEY", value);
    }

    public YFS_Sourcing_Config getSourcing_Config() {
        if (oSourcing_Config == null && getStringValue("ORGANIZATION_KEY") != null) {
            oSourcing_Config = YFS_Sourcing_ConfigDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("ORGANIZATION_KEY"));
        }
        return oSourcing_Config;
    }

    public void setSourcing_Config(YFS_Sourcing_Config value) {
        oSourcing_Config = value;
    }

    public boolean isSourcing_ConfigLoaded() {
        return oSourcing_Config != null;
    }

    public String getSupply_Kept_Externally() {
        return getStringValue("SUPPLY_KEPT_EXTERNALLY");
    }

    public void setSupply_Kept_Externally(String value) {
        setValue("SUPPLY_KEPT_EXTERNALLY", value);
    }

    public String getXref_Alias_Type() {
        return getStringValue("XREF_ALIAS_TYPE");
    }

    public void setXref_Alias_Type(String value) {
        setValue("XREF_ALIAS_TYPE", value);
    }

    public String getXref_Organization_Code() {
        return getStringValue("XREF_ORGANIZATION_CODE");
    }

    public void setXref_Organization_Code(String value) {
        setValue("XREF_ORGANIZATION_CODE", value);
    }

    public YFS_Person_Info getContactPersonInfo() {
        if (oContactPersonInfo == null && getStringValue("CONTACT_ADDRESS_KEY") != null) {
            oContactPersonInfo = YFS_Person_InfoDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("CONTACT_ADDRESS_KEY"));
        }
        return oContactPersonInfo;
    }

    public void setContactPersonInfo(YFS_Person_Info value) {
        oContactPersonInfo = value;
    }

    public boolean isContactPersonInfoLoaded() {
        return oContactPersonInfo != null;
    }

    private List<YFS_Ship_Node> lShipNodeList;

    // The ship nodes the organization owns.
    public List<YFS_Ship_Node> getShipNodeList() {
        if (lShipNodeList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("OWNER_KEY", "=", getOrganization_Key());
            lShipNodeList = YFS_Ship_NodeDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lShipNodeList;
    }

    // An enterprise is its own primary enterprise.
    public boolean isEnterprise() {
        return getOrganization_Key() != null && getOrganization_Key().equals(getPrimary_Enterprise_Key());
    }

    public boolean isSeller() {
        return "Y".equals(getStringValue("IS_SELLER"));
    }
}
