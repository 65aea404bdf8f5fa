// Stand-in for the host platform: general constants.
package com.pelmevel.util;

public interface YFCConsts {
}
