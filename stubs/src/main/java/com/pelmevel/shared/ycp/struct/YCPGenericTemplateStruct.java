// Stand-in for the host platform: the output template an extension point sees.
package com.pelmevel.shared.ycp.struct;

import com.pelmevel.yfc.dom.YFCElement;

public class YCPGenericTemplateStruct {
    private YFCElement templateElement;

    public YFCElement getTemplateElement() {
        return templateElement;
    }

    public void setTemplateElement(YFCElement templateElement) {
        this.templateElement = templateElement;
    }
}
