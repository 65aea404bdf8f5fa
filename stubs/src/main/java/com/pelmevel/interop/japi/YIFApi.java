// Stand-in for the host platform: YIFApi.
package com.pelmevel.interop.japi;

public interface YIFApi {
}
