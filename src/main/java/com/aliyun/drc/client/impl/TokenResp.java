/*
 * Reply that adds only a token to the common success and error fields.
 */
package com.aliyun.drc.client.impl;

public class TokenResp extends CmResp {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
