// Stand-in for the host platform: error codes of the catalog.
package com.pelmevel.shared.ycm;

/** The module implements this constant interface but reads none of its constants, so it declares none. */
public interface YCMErrorCodes {
}
