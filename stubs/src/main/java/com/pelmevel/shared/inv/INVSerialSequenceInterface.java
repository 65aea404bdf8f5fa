// Stand-in for the host platform: the serial number sequence interface.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

public interface INVSerialSequenceInterface {
    YFCDocument getSerialNumbers(YFSContext ctx, YFCElement inElem);

    YFCDocument generateSerialNumbers(YFSContext ctx, YFCElement inElem);
}
