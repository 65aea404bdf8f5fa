// Stand-in for the host platform: one error entry (code, description, more info) added to a YFCException.
package com.pelmevel.yfc.util;

public class YFCErrorDetails implements java.io.Serializable {
    private final String errorCode;
    private final String errorDescription;
    private final String moreInfo;

    public YFCErrorDetails(String errorCode) {
        this(errorCode, null);
    }

    public YFCErrorDetails(String errorCode, String moreInfo) {
        this(errorCode, YFCException.describe(errorCode), moreInfo);
    }

    public YFCErrorDetails(String errorCode, String errorDescription, String moreInfo) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.moreInfo = moreInfo;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getMoreInfo() {
        return moreInfo;
    }

    void appendXML(StringBuilder sb) {
        sb.append("<Error");
        YFCException.attr(sb, "ErrorCode", errorCode);
        YFCException.attr(sb, "ErrorDescription", errorDescription);
        if (moreInfo != null) {
            YFCException.attr(sb, "ErrorMoreInfo", moreInfo);
        }
        sb.append("/>");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendXML(sb);
        return sb.toString();
    }
}
