// Stand-in for the host platform: constants YFSConsts.
package com.pelmevel.yfs.util;

public interface YFSConsts {
}
