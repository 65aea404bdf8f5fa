// Stand-in for the host platform: constants YFSErrors.
package com.pelmevel.yfs.util;

public interface YFSErrors {
}
