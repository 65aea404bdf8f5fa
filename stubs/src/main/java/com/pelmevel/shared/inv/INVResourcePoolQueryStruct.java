// Stand-in for the host platform: the criteria of a resource pool list query.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.dbi.YFS_Person_Info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class INVResourcePoolQueryStruct {
    private String baseWhereClause;
    private String callingOrgCode;
    private String capacityOrgCode;
    private String capacityUom;
    private String itemGroupCode;
    private String serviceItemId;
    private String serviceItemIdQryType;
    private String supervisorId;
    private boolean considerNonSupervisedRes;
    private boolean updateMode;
    private int maxRecords = Integer.MAX_VALUE;
    private Integer prefetchDataDaysAllowed;
    private YFS_Person_Info shipToPersonInfo;
    private final List nodeKeys = new ArrayList();
    private final List providerOrgKeys = new ArrayList();
    private final Set serviceSkills = new HashSet();
    private final Set schemaSet = new HashSet();
    private Map regionObjMap = new HashMap();

    public String getBaseWhereClause() { return baseWhereClause; }
    public void setBaseWhereClause(String s) { this.baseWhereClause = s; }
    public String getCallingOrgCode() { return callingOrgCode; }
    public void setCallingOrgCode(String s) { this.callingOrgCode = s; }
    public String getCapacityOrgCode() { return capacityOrgCode; }
    public void setCapacityOrgCode(String s) { this.capacityOrgCode = s; }
    public String getCapacityUom() { return capacityUom; }
    public void setCapacityUom(String s) { this.capacityUom = s; }
    public String getItemGroupCode() { return itemGroupCode; }
    public void setItemGroupCode(String s) { this.itemGroupCode = s; }
    public String getServiceItemId() { return serviceItemId; }
    public void setServiceItemId(String s) { this.serviceItemId = s; }
    public String getServiceItemIdQryType() { return serviceItemIdQryType; }
    public void setServiceItemIdQryType(String s) { this.serviceItemIdQryType = s; }
    public String getSupervisorId() { return supervisorId; }
    public void setSupervisorId(String s) { this.supervisorId = s; }
    public boolean getConsiderNonSupervisedRes() { return considerNonSupervisedRes; }
    public void setConsiderNonSupervisedRes(boolean b) { this.considerNonSupervisedRes = b; }
    public boolean isUpdateMode() { return updateMode; }
    public void setUpdateMode(boolean b) { this.updateMode = b; }
    public int getMaxRecords() { return maxRecords; }
    public void setMaxRecords(int i) { this.maxRecords = i; }
    /** Days of capacity data read ahead with the pools; null reads none. */
    public Integer getPrefetchDataDaysAllowed() { return prefetchDataDaysAllowed; }
    public void setPrefetchDataDaysAllowed(Integer i) { this.prefetchDataDaysAllowed = i; }
    public YFS_Person_Info getShipToPersonInfo() { return shipToPersonInfo; }
    public void setShipToPersonInfo(YFS_Person_Info p) { this.shipToPersonInfo = p; }
    public List getNodeKeys() { return nodeKeys; }
    public List getProviderOrgKeys() { return providerOrgKeys; }
    public Set getServiceSkills() { return serviceSkills; }
    public void addServiceSkills(Set skills) {
        if (skills != null) {
            serviceSkills.addAll(skills);
        }
    }
    public Set getSchemaSet() { return schemaSet; }
    public void addSchemaKey(String s) {
        if (s != null) {
            schemaSet.add(s);
        }
    }
    public Map getRegionObjMap() { return regionObjMap; }
    public void setRegionObjMap(Map m) { this.regionObjMap = m; }
}
