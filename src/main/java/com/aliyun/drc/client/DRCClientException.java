/*
 * Checked exception that carries only a message, with no cause or code.
 */
package com.aliyun.drc.client;

public class DRCClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public DRCClientException(String message) {
        super(message);
    }
}
