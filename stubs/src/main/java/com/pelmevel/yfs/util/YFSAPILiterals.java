// Stand-in for the host platform: constants YFSAPILiterals.
package com.pelmevel.yfs.util;

public interface YFSAPILiterals {
}
