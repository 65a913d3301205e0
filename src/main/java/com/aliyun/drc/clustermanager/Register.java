/*
 * Posts string parameter maps to paths under the cluster manager's address and maps the JSON reply
 * body with Jackson onto a CommittedInfo or RegisteredInfo object. Idle and active registration
 * share one private helper and differ only in the path they post to.
 */
package com.aliyun.drc.clustermanager;

import com.aliyun.drc.httpclient.HttpClient;
import com.aliyun.drc.httpclient.HttpResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class Register {

    private ClusterManager clusterManager;

    public Register(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    /**
     * Each call builds a fresh HttpClient and ObjectMapper; if the reply body cannot be read as a
     * CommittedInfo, readValue throws an IOException.
     */
    public CommittedInfo commit(Map<String, String> params) throws IllegalStateException, IOException {
        HttpClient httpClient = new HttpClient();
        HttpResponse response = httpClient.post(clusterManager.getAddress() + "/client/commit", params);
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(response.getString(), CommittedInfo.class);
    }

    public RegisteredInfo registerClientAsIdle(Map<String, String> params) throws Exception {
        return registerClient("/client/register", params);
    }

    /**
     * Active clients go through the heartbeat path, not the register path, yet get the same
     * RegisteredInfo reply.
     */
    public RegisteredInfo registerClientAsActive(Map<String, String> params) throws Exception {
        return registerClient("/client/heartbeat", params);
    }

    private RegisteredInfo registerClient(String url, Map<String, String> params) throws Exception {
        HttpClient httpClient = new HttpClient();
        HttpResponse response = httpClient.post(clusterManager.getAddress() + url, params);
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(response.getString(), RegisteredInfo.class);
    }

}
