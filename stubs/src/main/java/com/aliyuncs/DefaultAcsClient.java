package com.aliyuncs;

import com.aliyuncs.exceptions.ClientException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for the cloud SDK's client, which can't be had here. It sends a request as a plain HTTP
 * GET to the endpoint that the system property "aliyuncs.endpoint" names (default
 * http://127.0.0.1:18070, the route API stand-in), with the region and access key as query
 * parameters. A 200 reply is read into the request's response class; any other carries
 * {"Code":..,"Message":..} and is thrown as a ClientException.
 */
public class DefaultAcsClient {

    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String regionId;
    private final String accessKeyId;
    private final String accessKeySecret;

    public DefaultAcsClient(String regionId, String accessKeyId, String accessKeySecret) {
        this.regionId = regionId;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }

    public <T> T getAcsResponse(RpcAcsRequest<T> request) throws ClientException {
        CloseableHttpClient client = HttpClients.createDefault();
        try {
            URIBuilder uri = new URIBuilder(System.getProperty("aliyuncs.endpoint", "http://127.0.0.1:18070"));
            uri.addParameter("RegionId", regionId);
            uri.addParameter("AccessKeyId", accessKeyId);
            uri.addParameter("AccessKeySecret", accessKeySecret);
            for (Map.Entry<String, String> parameter : request.getQueryParameters().entrySet()) {
                uri.addParameter(parameter.getKey(), parameter.getValue());
            }
            CloseableHttpResponse response = client.execute(new HttpGet(uri.build()));
            try {
                String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (response.getStatusLine().getStatusCode() != 200) {
                    JsonNode error = mapper.readTree(body);
                    throw new ClientException(error.path("Code").asText(), error.path("Message").asText());
                }
                return mapper.readValue(body, request.getResponseClass());
            } finally {
                response.close();
            }
        } catch (IOException e) {
            throw new ClientException("SDK.ServerUnreachable", e.toString());
        } catch (URISyntaxException e) {
            throw new ClientException("SDK.InvalidEndpoint", e.toString());
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
                // nothing left to release
            }
        }
    }
}
