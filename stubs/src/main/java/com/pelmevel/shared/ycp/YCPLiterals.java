// Stand-in for the host platform: literals of the platform core.
package com.pelmevel.shared.ycp;

/** The module implements this constant interface but reads none of its constants, so it declares none. */
public interface YCPLiterals {
}
