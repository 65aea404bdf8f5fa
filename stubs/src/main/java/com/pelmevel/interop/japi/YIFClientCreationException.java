// Stand-in for the host platform: the API client could not be created.
package com.pelmevel.interop.japi;

public class YIFClientCreationException extends Exception {
    public YIFClientCreationException(String message) {
        super(message);
    }

    public YIFClientCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
