/*
 * A checked exception for partition data that could not be parsed, with the guid, partition and
 * raw bytes in its message.
 */
package com.aliyun.drc.clusterclient.admin;

public class IllegalGuidPartitionDetailFormatException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public IllegalGuidPartitionDetailFormatException(String guid, String partition, byte[] messageBytes) {
        super(String.format("guid: %s partition: %s error: %s", guid, partition, new String(messageBytes)));
    }
}
