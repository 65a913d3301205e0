/*
 * A checked exception for a guid, group or ZooKeeper path that does not exist.
 */
package com.aliyun.drc.clusterclient.admin;

public class GuidNotExistsException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public GuidNotExistsException(String message) {
        super(message);
    }
}
