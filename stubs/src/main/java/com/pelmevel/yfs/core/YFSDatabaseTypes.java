// Stand-in for the host platform: database type codes.
package com.pelmevel.yfs.core;

import com.pelmevel.yfc.dblayer.YFCDatabaseTypes;

public interface YFSDatabaseTypes extends YFCDatabaseTypes {
}
