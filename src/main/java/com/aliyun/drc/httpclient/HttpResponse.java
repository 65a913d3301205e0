/*
 * Holds a post's complete response body as one string.
 */
package com.aliyun.drc.httpclient;

public class HttpResponse {

    private final String body;

    public HttpResponse(String body) {
        this.body = body;
    }

    public String getString() {
        return body;
    }
}
