// Stand-in for the host platform: entity of table YFS_DOCUMENT_TYPE.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Document_Type extends YFCEntity<YFS_Document_Type> {

    public static String getTableCode() {
        return "YFS_DOCUMENT_TYPE";
    }

    public String getDocumentClassification() {
        return getStringValue("DOCUMENT_CLASSIFICATION");
    }
}
