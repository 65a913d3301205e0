package com.aliyun.drc.client;

/**
 * Tables to subscribe to, as "db.table|db.table|"; '*' matches any name.
 */
public class DataFilter {

    private final String filter;

    public DataFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public String toString() {
        return filter;
    }
}
