package com.aliyuncs.exceptions;

/**
 * Stand-in for the cloud SDK's client exception, which can't be had here: a failed request with
 * the error code and message the API replied.
 */
public class ClientException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String errCode;

    public ClientException(String errCode, String errMsg) {
        super(errCode + ": " + errMsg);
        this.errCode = errCode;
    }

    public String getErrCode() {
        return errCode;
    }
}
