// Stand-in for the host platform: home of table YFS_COMMON_CODE_ATTRIBUTE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Common_Code_Attribute;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Common_Code_AttributeDBHome extends YFCEntityDBHome<YFS_Common_Code_Attribute, YFS_Common_Code_Attribute> {

    private static final YFS_Common_Code_AttributeDBHome instance = new YFS_Common_Code_AttributeDBHome();

    public static YFS_Common_Code_AttributeDBHome getInstance() {
        return instance;
    }

    protected YFS_Common_Code_AttributeDBHome() {
        super("YFS_COMMON_CODE_ATTRIBUTE", new String[] { "COMMON_CODE_ATTRIBUTE_KEY" }, YFS_Common_Code_Attribute.class);
    }
}
