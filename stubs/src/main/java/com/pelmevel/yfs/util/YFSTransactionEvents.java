// Stand-in for the host platform: constants YFSTransactionEvents.
package com.pelmevel.yfs.util;

public interface YFSTransactionEvents {
}
