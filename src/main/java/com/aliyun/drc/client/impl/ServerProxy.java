/*
 * Drives one streaming session against a server and also offers one-shot query helpers. Instance
 * methods collect form parameters on an HttpHandler, send them once, then pull messages, returning
 * any message pushed back through setResponse before reading the stream. Each static helper builds
 * its own HTTP client, sends a GET or POST, maps the JSON body onto a response type with Jackson,
 * and shuts the client down in a finally block. It throws when the response reports failure.
 */
package com.aliyun.drc.client.impl;

import com.aliyun.drc.client.DRCClientException;
import com.aliyun.drc.client.HttpBadResponseException;
import com.aliyun.drc.client.message.Message;
import com.aliyun.drc.utils.NetUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class ServerProxy {

    private String url; //cm url
    private HttpHandler handler;
    /**
     * FIFO queue of pushed-back messages that getResponse hands out before reading any more from
     * the handler.
     */
    private final Queue<Message> priorMessages;

    ServerProxy(String url, DRCConfig drcConfig) {
        this.url = url;
        this.handler = new HttpHandler(this.url, drcConfig.getUseHTTPS());
        priorMessages = new LinkedList<Message>();
    }

    void setSocketTimeout(int timeout) {
        this.handler.setSocketTimeout(timeout);
    }

    void setConnectionTimeout(int timeout) {
        this.handler.setConnectionTimeout(timeout);
    }

    final void addParam(String key, String value) {
        this.handler.addFormParam(key, value);
    }

    final void addParams(Map<String, String> props) {
        for (Map.Entry<String, String> kv : props.entrySet()) {
            addParam(kv.getKey(), kv.getValue());
        }
    }

    /**
     * Matches names ignoring case and scans the whole list even after a match; duplicate names
     * still give true.
     */
    final boolean hasRequired(String parameterName) {
        boolean found = false;
        for (NameValuePair param : this.handler.getFormParams()) {
            if (param.getName().equalsIgnoreCase(parameterName)) {
                found = true;
            }
        }
        return found;
    }

    final String getUrl() {
        return url;
    }

    /**
     * true sends a URL-encoded form body, false sends the unescaped name=value text.
     */
    final void sendRequest(boolean decorated) throws HttpBadResponseException, IOException {
        if (decorated) {
            this.handler.sendEncodedRequest();
        } else {
            this.handler.sendPlainRequest();
        }
    }

    /**
     * A null from the handler becomes DRCClientException rather than being returned, so callers
     * get either a message or an exception.
     */
    final Message getResponse(boolean usebinary) throws IOException, DRCClientException {
        Message priorMessage = priorMessages.poll();
        if (priorMessage != null) {
            return priorMessage;
        }
		if (usebinary) {
			priorMessage = this.handler.recvDRCPBinaryResponse();
		} else {
			priorMessage = this.handler.recvDRCPResponse();
		}
		if (priorMessage == null) {
			throw new DRCClientException("Get null message, server may shutdown.");
		}
		return priorMessage;
    }

    /**
     * LinkedList.offer always succeeds, so this returns true and the message is returned by the
     * next getResponse after any earlier pushed-back ones.
     */
    final boolean setResponse(Message message) {
        return priorMessages.offer(message);
    }

    /**
     * Returns true only when the first line of the status page equals the expected text; any
     * exception, including one from a missing first line, yields false, and the client is shut
     * down either way.
     */
    public static final boolean askIfCm(String url) {
        HttpClient client = new DefaultHttpClient();
        String composedUrl = url + "/status.taobao";
        HttpGet method = new HttpGet(composedUrl);
        try {
            HttpResponse resp = client.execute(method);
            BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
            String line = reader.readLine();
            if (!line.equals("success & ok")) {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            client.getConnectionManager().shutdown();
        }
        return true;

    }

    /**
     * String.valueOf turns a null consumer or password into the text null before URL-encoding; an
     * unsuccessful reply becomes DRCClientException carrying its code and message.
     */
    public static final TokenResp askToken(String url, String consumer, String password)
            throws ClientProtocolException, IOException, HttpBadResponseException, DRCClientException {
        HttpClient client = new DefaultHttpClient();
        String composedUrl = url + "/auth?consumer=" + URLEncoder.encode(String.valueOf(consumer), "UTF-8")
                + "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8");
        HttpGet method = new HttpGet(composedUrl);
        TokenResp response;
        try {
            HttpResponse resp = client.execute(method);
            ObjectMapper mapper = new ObjectMapper();
            response = mapper.readValue(resp.getEntity().getContent(), TokenResp.class);
        } finally {
            client.getConnectionManager().shutdown();
        }
        if (!response.getIsSuccess()) {
            throw new DRCClientException(response.getErrCode() + ":" + response.getErrMsg());
        }
        return response;
    }

    /**
     * db and token go into the URL unencoded; zero topics is accepted, but more than one throws
     * and lists them.
     */
    public static final TopicsResp askTopics(String url, String db, String token)
            throws ClientProtocolException, IOException, HttpBadResponseException, DRCClientException {
        HttpClient client = new DefaultHttpClient();
        String composedUrl = url + "/list/" + db + "?token=" + token;
        HttpGet method = new HttpGet(composedUrl);
        TopicsResp response;
        try {
            HttpResponse resp = client.execute(method);
            ObjectMapper mapper = new ObjectMapper();
            response = mapper.readValue(resp.getEntity().getContent(), TopicsResp.class);
        } finally {
            client.getConnectionManager().shutdown();
        }
        if (!response.getIsSuccess()) {
            throw new DRCClientException(response.getErrCode() + ":" + response.getErrMsg());
        }
        if (response.getTopics().size() > 1) {
            throw new DRCClientException(db + " matches subtopics more than 1: " + response.getTopics());
        }
        return response;
    }

    /**
     * Follows the same request, parse and check pattern as askToken, with the topic appended to
     * the URL unencoded.
     */
    public static final TypeResp askTopicType(String url, String topic)
            throws ClientProtocolException, IOException, DRCClientException {
        HttpClient client = new DefaultHttpClient();
        String composedUrl = url + "/topic/query" + "?topic=" + topic;
        HttpGet method = new HttpGet(composedUrl);
        TypeResp response;
        try {
            HttpResponse resp = client.execute(method);
            ObjectMapper mapper = new ObjectMapper();
            response = mapper.readValue(resp.getEntity().getContent(), TypeResp.class);
        } finally {
            client.getConnectionManager().shutdown();
        }
        if (!response.getIsSuccess()) {
            throw new DRCClientException(response.getErrCode() + ":" + response.getErrMsg());
        }
        return response;
    }

    /**
     * Posts the token, checkpoint, filter and optional publicIp flag as a UTF-8 form, and reports
     * failure as HttpBadResponseException instead of DRCClientException.
     */
    public static final StoreResp askStore(String url, String subTopic, String token, DRCConfig drcConfig)
            throws IOException, HttpBadResponseException, DRCClientException {
        Checkpoint checkpoint = new Checkpoint(drcConfig.getCheckpoint());
        HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url + "/storehost/" + subTopic);
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        nvps.add(new BasicNameValuePair("token", token));
        String cpStr = checkpoint.toString();
        // The -1 limit keeps trailing empty fields. When the first field is four dotted digit
        // groups, it is replaced by NetUtils.ipToLong's value and the string is rebuilt from
        // exactly six fields, dropping any beyond the sixth; fewer than six fields then throws
        // ArrayIndexOutOfBoundsException.
        String[] cpArray = cpStr.split(":", -1);
        String ip = cpArray[0];
        if (!StringUtils.isEmpty(ip) && ip.matches("^\\d+\\.\\d+\\.\\d+\\.\\d+")) {
            long l = NetUtils.ipToLong(ip);
            cpStr = l + ":" + cpArray[1] + ":" + cpArray[2] + ":" + cpArray[3] + ":" + cpArray[4] + ":" + cpArray[5];
        }
        nvps.add(new BasicNameValuePair("checkpoint", cpStr));
        // The filter text is URL-encoded as ISO-8859-1 here and then form-encoded again by the
        // entity, so it is sent escaped twice.
        nvps.add(new BasicNameValuePair("filter", URLEncoder.encode(drcConfig.getDataFilter().toString(), "ISO-8859-1")));
        if (drcConfig.isUsePublicIp()) {
            nvps.add(new BasicNameValuePair("publicIp", "true"));
        }
        httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF8"));

        StoreResp response;
        try {
            HttpResponse resp = client.execute(httpPost);
            ObjectMapper mapper = new ObjectMapper();
            response = mapper.readValue(resp.getEntity().getContent(), StoreResp.class);
        } finally {
            client.getConnectionManager().shutdown();
        }
        if (!response.getIsSuccess()) {
            throw new HttpBadResponseException(response.getErrCode(), response.getErrMsg());
        }
        return response;
    }

    final void close() {
        this.handler.close();
    }
}
