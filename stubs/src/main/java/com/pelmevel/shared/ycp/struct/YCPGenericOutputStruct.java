// Stand-in for the host platform: the output an extension point sees; it may replace it.
package com.pelmevel.shared.ycp.struct;

import com.pelmevel.yfc.dom.YFCElement;

public class YCPGenericOutputStruct {
    private YFCElement outputElement;
    private YFCElement massagedOutputElement;

    public YFCElement getOutputElement() {
        return outputElement;
    }

    public void setOutputElement(YFCElement outputElement) {
        this.outputElement = outputElement;
    }

    public void setMassagedOutputElement(YFCElement massaged) {
        this.massagedOutputElement = massaged;
    }

    /** The element an extension put in place of the output, else the output itself. */
    public YFCElement getMassagedOutputElement() {
        return massagedOutputElement != null ? massagedOutputElement : outputElement;
    }
}
