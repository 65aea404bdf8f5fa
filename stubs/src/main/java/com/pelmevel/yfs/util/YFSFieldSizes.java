// Stand-in for the host platform: field sizes of the platform's columns.
package com.pelmevel.yfs.util;

/** The module implements this constant interface but reads none of its constants, so it declares none. */
public interface YFSFieldSizes {
}
