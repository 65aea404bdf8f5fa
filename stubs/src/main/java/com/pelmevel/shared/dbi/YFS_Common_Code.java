// Stand-in for the host platform: entity of table YFS_COMMON_CODE.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Common_Code_AttributeDBHome;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Common_Code extends YFCEntity<YFS_Common_Code> {

    public static String getTableCode() {
        return "YFS_COMMON_CODE";
    }

    public String getCode_Value() {
        return getStringValue("CODE_VALUE");
    }

    public void setCode_Value(String value) {
        setValue("CODE_VALUE", value);
    }

    public YFS_Common_Code_Attribute getCommonCodeAttribute(String sName) {
        PLTQueryBuilder qry = new PLTQueryBuilder(false);
        qry.appendString("COMMON_CODE_KEY", "=", getStringValue("COMMON_CODE_KEY"));
        qry.appendAND().appendString("ATTRIBUTE_NAME", "=", sName);
        return YFS_Common_Code_AttributeDBHome.getInstance().selectWithWhere(getDBContext(), qry);
    }
}
