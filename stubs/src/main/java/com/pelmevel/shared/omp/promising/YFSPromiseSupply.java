// Stand-in for the host platform: a supply as promising sees it.
package com.pelmevel.shared.omp.promising;

import com.pelmevel.yfc.date.YDate;

public interface YFSPromiseSupply {
    boolean isTrackedSupply();

    boolean isUnplannedSupply();

    double getAvailableQty();

    YDate getFirstShipDate();

    YDate getLastShipDate();

    String getShipnode_Key();
}
