// Stand-in for the host platform: home of table YFS_CLASSIFICATION_PURPOSE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Classification_Purpose;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Classification_PurposeDBHome extends YFCEntityDBHome<YFS_Classification_Purpose, YFS_Classification_Purpose> {

    private static final YFS_Classification_PurposeDBHome instance = new YFS_Classification_PurposeDBHome();

    public static YFS_Classification_PurposeDBHome getInstance() {
        return instance;
    }

    protected YFS_Classification_PurposeDBHome() {
        super("YFS_CLASSIFICATION_PURPOSE", new String[] { "CLASSIFICATION_PURPOSE_KEY" }, YFS_Classification_Purpose.class);
    }
}
