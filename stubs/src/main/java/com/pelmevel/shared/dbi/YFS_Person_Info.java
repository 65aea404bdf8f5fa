// Stand-in for the host platform: entity of table YFS_PERSON_INFO.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Person_InfoDBHome;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Person_Info extends YFCEntity<YFS_Person_Info> {

    public static String getTableCode() {
        return "YFS_PERSON_INFO";
    }

    public static YFS_Person_Info newInstance() {
        return (YFS_Person_Info) YFS_Person_InfoDBHome.getInstance().newEntity();
    }

    public String getCountry() {
        return getStringValue("COUNTRY");
    }

    public void setCountry(String value) {
        setValue("COUNTRY", value);
    }

    public String getPerson_Info_Key() {
        return getStringValue("PERSON_INFO_KEY");
    }

    public void setPerson_Info_Key(String value) {
        setValue("PERSON_INFO_KEY", value);
    }
}
