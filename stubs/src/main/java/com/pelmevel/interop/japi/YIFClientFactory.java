// Stand-in for the host platform: YIFClientFactory.
package com.pelmevel.interop.japi;

public class YIFClientFactory {
}
