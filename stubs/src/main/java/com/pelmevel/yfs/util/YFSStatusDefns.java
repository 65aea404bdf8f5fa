// Stand-in for the host platform: status codes of the platform.
package com.pelmevel.yfs.util;

/** The module implements this constant interface but reads none of its constants, so it declares none. */
public interface YFSStatusDefns {
}
