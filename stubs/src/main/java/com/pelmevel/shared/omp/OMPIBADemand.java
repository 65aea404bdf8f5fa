// Stand-in for the host platform: a demand the inventory balancing (IBA) process works on.
package com.pelmevel.shared.omp;

public interface OMPIBADemand {
    String getOrder_Line_Key();
}
