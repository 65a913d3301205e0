/*
 * Sends a single form POST to a fixed URL and then reads the response body in one of four ways: as
 * a raw stream, as parsed messages, as binary-log messages, or as byte chunks. Form parameters and
 * timeouts are set first. Then sendEncodedRequest or sendPlainRequest stores the response once
 * checkResponse has seen its status. The receive methods share one lazily opened DataInputStream,
 * so whichever is called first opens the body, and later calls continue reading where the previous
 * one stopped.
 */
package com.aliyun.drc.client.impl;

import com.aliyun.drc.client.DRCClientException;
import com.aliyun.drc.client.HttpBadResponseException;
import com.aliyun.drc.client.message.Builder;
import com.aliyun.drc.client.message.Message;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;

public class HttpHandler {

    private final String       url;
    private String             urlEncoding;
    private final List<NameValuePair> formParams;
    private HttpClient httpClient;
    /**
     * Set by sendRequest; the receive methods throw DRCClientException if it is still null when
     * they first need the body.
     */
    private HttpResponse       httpResponse;
    //used for DRCP protocol
    //user will get a message reader after send a request
    private DataInputStream inStream;
    private Message message;
    private Builder builder;
    /**
     * Stays "2.0" unless recvDRCPResponse is the method that opens the stream and replaces it with
     * the body's first line.
     */
    private String protocolVersion;
    
    /**
     * Both timeouts are in seconds and are multiplied by 1000 in sendRequest, so the default 120
     * becomes 120000 milliseconds.
     */
    private int socketTimeout = 120; //seconds
    private int connectionTimeout = CONNECTION_TIMEOUT; //seconds

    private static final int BUFFSIZE = 131072;
    /**
     * Reused by recv for every read; recv copies out only the bytes actually read, so callers
     * never receive this array itself.
     */
    private final byte[] buffer = new byte[BUFFSIZE];

    private static final int CONNECTION_TIMEOUT = 120;

    HttpHandler(String urlString, boolean useHTTPS) {
        urlEncoding = "UTF-8";
        this.url = urlString;
        this.formParams = new ArrayList<NameValuePair>();
        this.builder = new Builder();
        this.protocolVersion = "2.0"; //default is read from message
        if(useHTTPS){
        	initHTTPSClient();
        }else{
            this.httpClient = new DefaultHttpClient();
        }
    }

	/**
	 * Registers plain sockets for http and TLS sockets built from the default SSL context for
	 * https, then builds a pooling client on that registry; any failure while setting up TLS is
	 * rethrown unchecked as RuntimeException.
	 */
	private void initHTTPSClient() {
		RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();  
		ConnectionSocketFactory plainSF = new PlainConnectionSocketFactory();
		registryBuilder.register("http", plainSF);
		try {
			// 使用系统默认的信任库和主机名校验
			SSLContext sslContext = SSLContexts.createDefault();
			LayeredConnectionSocketFactory sslSF = new SSLConnectionSocketFactory(sslContext);
			registryBuilder.register("https", sslSF);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Registry<ConnectionSocketFactory> registry = registryBuilder.build();
		// 设置连接管理器
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(registry);
		// 构建客户端
		this.httpClient = HttpClientBuilder.create().setConnectionManager(connManager).build();
	}

	final String getProtocolVersion() {
		return this.protocolVersion;
	}
	
    final String getUrl() {
        return url;
    }

    final void addFormParam(String param, String value) {
        formParams.add(new BasicNameValuePair(param, value));
    }

	/**
	 * Returns the live list, so lookups by callers see every parameter added so far, including
	 * duplicates.
	 */
	final List<NameValuePair> getFormParams() {
		return this.formParams;
	}

    final void setUrlEncoding(String encoding) {
        this.urlEncoding = encoding;
    }

    final String getUrlEncoding() {
        return this.urlEncoding;
    }

    void setSocketTimeout(int timeout) {
        this.socketTimeout = timeout;
    }

    void setConnectionTimeout(int timeout) {
        this.connectionTimeout = timeout;
    }
    
    private void sendRequest(StringEntity entity) throws ClientProtocolException, IOException, HttpBadResponseException {
        HttpPost method = new HttpPost(url);
        method.getParams().setParameter("http.socket.timeout", socketTimeout * 1000);
        method.getParams().setParameter("http.connection.timeout", connectionTimeout * 1000);
        method.setEntity(entity);
        // The response is stored before it is checked, so even when checkResponse throws,
        // recvResponse still returns the rejected response.
        this.httpResponse = httpClient.execute(method);
        checkResponse(this.httpResponse);
    }

    /**
     * Parameters are form-encoded with urlEncoding, which is UTF-8 unless setUrlEncoding changed
     * it.
     */
    void sendEncodedRequest() throws IOException, HttpBadResponseException {
        sendRequest(new UrlEncodedFormEntity(this.formParams, urlEncoding));
    }

    /**
     * Joins parameters as name=value pairs separated by ampersands, with no escaping; for a=1 and
     * b=2 the body is a=1&b=2, and with no parameters it is empty.
     */
    void sendPlainRequest() throws IOException, HttpBadResponseException {
        StringBuilder builder = new StringBuilder();
        for (NameValuePair pair : formParams) {
            builder.append(pair.getName() + "=" + pair.getValue());
            builder.append("&");
        }
        // Drops the trailing ampersand left by the loop; the length check avoids deleting from an
        // empty builder.
        if (builder.length() != 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        sendRequest(new StringEntity(builder.toString()));
    }

    HttpResponse recvResponse() {
        return httpResponse;
    }

    /**
     * Opens the body lazily; if the response has no entity, the stream stays null and null is
     * returned.
     */
    InputStream recvInputStream() throws IOException, DRCClientException {
        if (inStream == null) {
            if (httpResponse == null) {
                throw new DRCClientException("HttpHanlder can not find http response and inputStream.");
            }
            HttpEntity responseEntity = httpResponse.getEntity();
            if (responseEntity != null) {
                inStream = new DataInputStream(responseEntity.getContent());
            }
        }
        return inStream;
    }

	/**
	 * On the call that opens the stream, the first line of the body is read as the protocol
	 * version before any message is built; if another receive method opened the stream first, that
	 * line is left for the builder instead.
	 */
	Message recvDRCPResponse() throws IOException, DRCClientException {
		if (inStream == null) {
			if (httpResponse == null) {
				throw new DRCClientException("HttpHanlder can not find http response and inputStream.");
			}
			HttpEntity responseEntity = httpResponse.getEntity();
			if (responseEntity != null) {
				inStream = new DataInputStream(responseEntity.getContent());
				this.protocolVersion = inStream.readLine();
			}
		}
		message = builder.build(inStream);
		return message;
	}

    /**
     * Opens the stream the same lazy way as recvDRCPResponse but reads no version line, and the
     * builder parses the binary format.
     */
    Message recvDRCPBinaryResponse() throws IOException, DRCClientException {
        if (inStream == null) {
            if (httpResponse == null) {
                throw new DRCClientException("HttpHanlder can not find http response and inputStream.");
            }
            HttpEntity responseEntity = httpResponse.getEntity();
            if (responseEntity != null) {
                inStream = new DataInputStream(responseEntity.getContent());
            }
        }
        message = builder.buildBinaryBinlog(inStream);
        return message;
    }

    /**
     * Returns at most 131072 bytes per call, sized to what one read returned, which may be fewer;
     * null signals the end of the stream.
     */
    byte[] recv() throws IOException, DRCClientException {
        if (inStream == null) {
            if (httpResponse == null) {
                throw new DRCClientException("HttpHanlder can not find http response and inputStream.");
            }
            HttpEntity responseEntity = httpResponse.getEntity();
            if (responseEntity != null) {
                inStream = new DataInputStream(responseEntity.getContent());
            }
        }
        int readBytes;
        if ((readBytes = inStream.read(buffer, 0, BUFFSIZE)) != -1) {
            byte[] data = new byte[readBytes];
            System.arraycopy(buffer, 0, data, 0, readBytes);
            return data;
        } else {
            return null;
        }
    }

    /**
     * Shutting down the connection manager releases all connections held by this client, so the
     * handler is not reused after this.
     */
    final void close() {
        if (httpClient != null) {
            this.httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Only 200 passes. 400 and 201 to 211 read the whole body line by line and put it into the
     * exception text, with the lines joined without separators. 403, 404 and 500 get fixed text,
     * and any other code is reported as unexpected.
     */
    void checkResponse(HttpResponse response) throws HttpBadResponseException, IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        switch (statusCode) {
        case 400:
        case 201:
        case 202:
        case 203:
        case 204:
        case 205:
        case 206:
        case 207:
        case 208:
        case 209:
        case 210:
        case 211:
        	InputStream in = response.getEntity().getContent();
        	BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        	String line = null;
        	StringBuilder builder = new StringBuilder();
        	while ((line = reader.readLine()) != null) {
        		builder.append(line);
        	}
        	throw new HttpBadResponseException(statusCode, "HTTP response code: " + statusCode + " " + builder.toString());
        case 200:
        	break;
        case 403:
        	throw new HttpBadResponseException(statusCode, "HTTP response code: " + statusCode + " Forbidden.");
        case 404:
        	throw new HttpBadResponseException(statusCode, "HTTP response code: " + statusCode + " Not Found.");
        case 500:
        	throw new HttpBadResponseException(statusCode, "HTTP response code: " + statusCode + " Internal Error.");
        default:
        	throw new HttpBadResponseException(statusCode, "HTTP response code: " + statusCode + " Unexpected" + " code.");
        }
    }
}
