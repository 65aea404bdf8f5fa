// Stand-in for the host platform: an item as known in one organization and its cross reference in another.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.dbi.YFS_Organization;

public class YFSItemXrefStruct {
    public String sOrganizationCode;
    public YFS_Organization oOrganization;
    public String sItemId;
    public String sUOM;
    public String sProductClass;
    public String sXrefOrganizationCode;
    public YFS_Organization oXrefOrganization;
    public String sXrefItemId;
    public String sXrefUOM;
    public String sXrefProductClass;
}
