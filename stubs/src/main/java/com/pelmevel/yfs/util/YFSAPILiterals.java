// Stand-in for the host platform: API element and attribute names.
package com.pelmevel.yfs.util;

/** The module implements this constant interface but reads none of its constants, so it declares none. */
public interface YFSAPILiterals {
}
