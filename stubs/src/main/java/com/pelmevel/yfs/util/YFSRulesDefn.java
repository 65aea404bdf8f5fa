// Stand-in for the host platform: constants YFSRulesDefn.
package com.pelmevel.yfs.util;

public interface YFSRulesDefn {
}
