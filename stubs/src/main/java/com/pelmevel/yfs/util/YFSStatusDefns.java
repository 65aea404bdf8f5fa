// Stand-in for the host platform: constants YFSStatusDefns.
package com.pelmevel.yfs.util;

public interface YFSStatusDefns {
}
