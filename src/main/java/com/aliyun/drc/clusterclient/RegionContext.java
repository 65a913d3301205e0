package com.aliyun.drc.clusterclient;

/**
 * The region and the access key that the route request is sent with.
 */
public class RegionContext {

    private final String regionId;
    private final String accessKeyId;
    private final String accessKeySecret;

    public RegionContext(String regionId, String accessKeyId, String accessKeySecret) {
        this.regionId = regionId;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }
}
