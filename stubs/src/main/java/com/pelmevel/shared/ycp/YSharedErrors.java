// Stand-in for the host platform: YSharedErrors.
package com.pelmevel.shared.ycp;

public interface YSharedErrors {
}
