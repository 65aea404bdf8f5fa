// Stand-in for the host platform: YIFClientCreationException.
package com.pelmevel.interop.japi;

public class YIFClientCreationException extends Exception {
}
