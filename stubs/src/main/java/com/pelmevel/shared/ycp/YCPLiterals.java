// Stand-in for the host platform: YCPLiterals.
package com.pelmevel.shared.ycp;

public interface YCPLiterals {
}
