package com.aliyun.drc.clustermanager;

public class ClusterManager {

    private final String address;

    public ClusterManager(String url) {
        this.address = url;
    }

    /** The manager's base URL, that the API paths are appended to. */
    public String getAddress() {
        return address;
    }
}
