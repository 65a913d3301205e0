package com.aliyun.drc.clusterclient.impl;

/**
 * What a guid's listener gets: DML records only, or all of them.
 */
public enum DataTypeEnum {
    DML,
    ALL
}
