/*
 * Cluster manager reply that adds a store address and a token to the common success and error
 * fields.
 */
package com.aliyun.drc.client.impl;

public class StoreResp extends CmResp {

    /** "ip:port" */
    private String store;
    private String token;

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
