/*
 * A plain bean for the route reply. RegionRouterInfo wraps one and reads every field through its
 * getters. Until they are set, the string fields are null and usePublicIp is false.
 */
package com.aliyun.drc.pop;

/**
 * Reply to drcGuidRouteApi: where and as whom a guid is consumed.
 */
public class drcGuidRouteApiResponse {

    /**
     * The cluster manager's URL for this guid.
     */
    private String clusterUrl;
    private String consumerGroup;
    private String username;
    private String password;
    /**
     * "dml" means the listener takes DML records only; any other value means it takes all records.
     */
    private String dataType;
    private boolean usePublicIp;

    public String getClusterUrl() {
        return clusterUrl;
    }

    public void setClusterUrl(String clusterUrl) {
        this.clusterUrl = clusterUrl;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public boolean isUsePublicIp() {
        return usePublicIp;
    }

    public void setUsePublicIp(boolean usePublicIp) {
        this.usePublicIp = usePublicIp;
    }
}
