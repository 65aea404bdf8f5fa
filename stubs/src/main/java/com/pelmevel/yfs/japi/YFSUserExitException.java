// Stand-in for the host platform: the exception a user exit throws.
package com.pelmevel.yfs.japi;

public class YFSUserExitException extends Exception {
    private String errorCode;
    private String errorDescription;

    public YFSUserExitException() {
        super();
    }

    public YFSUserExitException(String message) {
        super(message);
    }

    public YFSUserExitException(String message, Throwable cause) {
        super(message, cause);
    }

    public YFSUserExitException(Throwable cause) {
        super(cause);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDescription() {
        return errorDescription != null ? errorDescription : getMessage();
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
