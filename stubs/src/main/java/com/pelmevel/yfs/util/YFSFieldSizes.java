// Stand-in for the host platform: constants YFSFieldSizes.
package com.pelmevel.yfs.util;

public interface YFSFieldSizes {
}
