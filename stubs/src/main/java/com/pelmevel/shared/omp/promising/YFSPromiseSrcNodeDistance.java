// Stand-in for the host platform: a source whose distance to a ship-to location promising can ask.
package com.pelmevel.shared.omp.promising;

public interface YFSPromiseSrcNodeDistance {
    double getDistance(Double shipToLatitude, Double shipToLongitude);
}
