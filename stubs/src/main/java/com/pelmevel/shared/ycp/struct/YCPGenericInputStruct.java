// Stand-in for the host platform: the input an extension point sees (it may change it or flag an error).
package com.pelmevel.shared.ycp.struct;

import com.pelmevel.yfc.dom.YFCElement;

public class YCPGenericInputStruct {
    private YFCElement inputElement;
    private boolean error;

    public YFCElement getInputElement() {
        return inputElement;
    }

    public void setInputElement(YFCElement inputElement) {
        this.inputElement = inputElement;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
