// Stand-in for the host platform: the capacity availability of a resource pool as promising sees it.
package com.pelmevel.shared.omp.promising;

public interface YFSPromiseResourcePoolAvail {
}
