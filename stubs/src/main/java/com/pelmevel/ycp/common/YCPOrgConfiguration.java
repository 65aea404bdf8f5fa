// Stand-in for the host platform: the organizations whose configuration an organization uses, in order.
package com.pelmevel.ycp.common;

import java.util.ArrayList;
import java.util.List;

public class YCPOrgConfiguration {
    private final List orgList;
    private final String entity;

    public YCPOrgConfiguration(String entity, List orgList) {
        this.entity = entity;
        this.orgList = orgList == null ? new ArrayList() : orgList;
    }

    public List getOrgList() {
        return orgList;
    }

    public String getEntity() {
        return entity;
    }
}
