// Stand-in for the host platform: catalog error codes.
package com.pelmevel.shared.ycm;

public interface YCMErrorCodes {
}
