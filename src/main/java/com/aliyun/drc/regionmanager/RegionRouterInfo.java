package com.aliyun.drc.regionmanager;

import com.aliyun.drc.pop.drcGuidRouteApiResponse;

/**
 * A guid's route: its cluster manager, consumer group and credentials, and whether it takes DML
 * records only ("dml") or all of them.
 */
public class RegionRouterInfo {

    private final drcGuidRouteApiResponse route;

    public RegionRouterInfo(drcGuidRouteApiResponse route) {
        this.route = route;
    }

    public String getClusterUrl() {
        return route.getClusterUrl();
    }

    public String getConsumerGroup() {
        return route.getConsumerGroup();
    }

    public String getUsername() {
        return route.getUsername();
    }

    public String getPassword() {
        return route.getPassword();
    }

    public String getDataType() {
        return route.getDataType();
    }

    public boolean isUsePublicIp() {
        return route.isUsePublicIp();
    }
}
