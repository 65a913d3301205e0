/*
 * Checked exception that keeps an integer code beside its message; getCode returns the code given
 * to the constructor.
 */
package com.aliyun.drc.client;

public class HttpBadResponseException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int code;

    public HttpBadResponseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
