// Stand-in for the host platform: the manageCapacityReservation API interface.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;

public interface INVManageCapacityReservationImpl {
    YFCDocument manageCapacityReservation(YFSContext oEnv, YFCDocument inDoc);
}
