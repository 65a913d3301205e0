package com.aliyuncs;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the cloud SDK's RPC request, which can't be had here: an action of a product's API
 * version with its query parameters, sent by DefaultAcsClient.
 */
public abstract class RpcAcsRequest<T> {

    private final String product;
    private final String version;
    private final String actionName;
    private final Map<String, String> queryParameters = new LinkedHashMap<String, String>();

    public RpcAcsRequest(String product, String version, String actionName) {
        this.product = product;
        this.version = version;
        this.actionName = actionName;
    }

    public void putQueryParameter(String name, Object value) {
        queryParameters.put(name, String.valueOf(value));
    }

    Map<String, String> getQueryParameters() {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("Product", product);
        parameters.put("Version", version);
        parameters.put("Action", actionName);
        parameters.putAll(queryParameters);
        return parameters;
    }

    public abstract Class<T> getResponseClass();
}
