// Stand-in for the host platform: an allocation segment type of an organization (a common code of type ALLOC_SEG_TYPE).
package com.pelmevel.shared.inv;

import com.pelmevel.shared.dbi.YFS_Common_Code;
import com.pelmevel.shared.dbi.YFS_Common_Code_Attribute;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfs.common.YFSRuleManager;

import java.util.List;

public class YFSSegmentType {
    public static final String CODE_TYPE = "ALLOC_SEG_TYPE";
    private final String sSegmentType;
    private boolean bConsiderUnsegmentedInventory;

    /** Reads the segment type's common code of the organization. */
    public YFSSegmentType(YFSContext oEnv, String sSegmentType, String sOrganizationCode) {
        this.sSegmentType = sSegmentType;
        List codes = YFSRuleManager.getCommonCodeList(oEnv, CODE_TYPE, sOrganizationCode);
        if (codes != null && sSegmentType != null) {
            for (Object o : codes) {
                YFS_Common_Code code = (YFS_Common_Code) o;
                if (sSegmentType.equals(code.getCode_Value())) {
                    bConsiderUnsegmentedInventory = "Y".equals(attributeValue(code, "ConsiderUnsegmentedInventory"));
                    break;
                }
            }
        }
    }

    /** Value of the common code's attribute, null when the code has no such attribute. */
    private static String attributeValue(YFS_Common_Code code, String sName) {
        YFS_Common_Code_Attribute attr = code.getCommonCodeAttribute(sName);
        return attr == null ? null : attr.getValue();
    }

    public String getSegmentType() {
        return sSegmentType;
    }

    /** True when demands of this segment type may consume unsegmented inventory. */
    public boolean getConsiderUnsegmentedInventory() {
        return bConsiderUnsegmentedInventory;
    }
}
