// Stand-in for the host platform: home of table YFS_REGION_SCHEMA.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Region_Schema;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Region_SchemaDBHome extends YFCEntityDBHome<YFS_Region_Schema, YFS_Region_Schema> {

    private static final YFS_Region_SchemaDBHome instance = new YFS_Region_SchemaDBHome();

    public static YFS_Region_SchemaDBHome getInstance() {
        return instance;
    }

    protected YFS_Region_SchemaDBHome() {
        super("YFS_REGION_SCHEMA", new String[] { "REGION_SCHEMA_KEY" }, YFS_Region_Schema.class);
    }
}
