// Stand-in for the host platform: entity of table YFS_USER.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_User extends YFCEntity<YFS_User> {

    public static String getTableCode() {
        return "YFS_USER";
    }

    public String getOrganization_Key() {
        return getStringValue("ORGANIZATION_KEY");
    }

    public void setOrganization_Key(String value) {
        setValue("ORGANIZATION_KEY", value);
    }

    public String getUsername() {
        return getStringValue("USERNAME");
    }

    public void setUsername(String value) {
        setValue("USERNAME", value);
    }

    // A node user belongs to a ship node: NODE_KEY is set.
    public boolean isNodeUser() {
        String s = getStringValue("NODE_KEY");
        return s != null && s.trim().length() > 0;
    }
}
