// Stand-in for the host platform: YIFClientProperties.
package com.pelmevel.interop.client;

public class YIFClientProperties {
}
