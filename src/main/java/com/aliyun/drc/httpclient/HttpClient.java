/*
 * Sends a form as a URL-encoded UTF-8 POST and returns the whole response body as text in an
 * HttpResponse. Map entries become form pairs in the map's iteration order.
 */
package com.aliyun.drc.httpclient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Posts forms to the cluster manager.
 */
public class HttpClient {

    public HttpResponse post(String url, Map<String, String> form) throws IOException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        // A new client is made for every call and closed in the finally, so no connection outlives
        // a post.
        CloseableHttpClient client = HttpClients.createDefault();
        try {
            CloseableHttpResponse response = client.execute(post);
            try {
                // The body is read completely before the response closes, and the status code is
                // not looked at.
                return new HttpResponse(EntityUtils.toString(response.getEntity(), "UTF-8"));
            } finally {
                response.close();
            }
        } finally {
            client.close();
        }
    }
}
