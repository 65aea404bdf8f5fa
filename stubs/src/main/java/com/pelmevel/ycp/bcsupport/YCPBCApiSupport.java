// Stand-in for the host platform: YCPBCApiSupport.
package com.pelmevel.ycp.bcsupport;

public abstract class YCPBCApiSupport {
}
