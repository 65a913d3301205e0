/*
 * Enumerates the database kinds the client distinguishes, plus an UNKNOWN value.
 */
package com.aliyun.drc.client.enums;

public enum DBType {
    MYSQL,
    OCEANBASE,
    
    UNKNOWN
}
