// Stand-in for the host platform: the getServiceResourceCapacity API interface.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.util.YFCException;

public interface INVGetServiceResourceCapacityImpl {
    YFCDocument getServiceResourceCapacity(YFSContext oEnv, YFCDocument inDoc) throws YFCException;
}
