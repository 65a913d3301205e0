/*
 * Resolves a semicolon-separated list of cluster manager addresses and uses them to find a data
 * store, then opens a connection to that store. Each configured address is expanded by NsLooker
 * into manager URLs, which are tried in order. getDatabaseType and findClusterManager skip past
 * failing managers, while findStore rethrows DRCClientException at once and moves past other
 * exceptions until the last candidate. connectStore builds the store URL, possibly rewriting the
 * host through the config's address mapping, then attaches token, checkpoint, filter and
 * credential parameters before sending the request. The only state is the array of split
 * addresses, fixed at construction.
 */
package com.aliyun.drc.client.impl;

import com.aliyun.drc.client.DRCClientException;
import com.aliyun.drc.client.HttpBadResponseException;
import com.aliyun.drc.client.enums.DBType;
import com.aliyun.drc.client.message.RedirectMessage;
import com.aliyun.drc.client.utils.CipherUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ClusterManagers {

    /**
     * Each entry may resolve to several manager URLs through NsLooker.
     */
    private final String[] primUrls;
    private static final String DELM = ";";
    
    public ClusterManagers(String urls){
        // An input of "a;b" gives two entries; String.split drops trailing empty strings, so "a;"
        // gives one, and a null argument throws NullPointerException.
        primUrls = urls.split(DELM);
    }
    
    /**
     * Each manager is asked for a token, then the database's topics, then the type of the first
     * topic. The first manager where all three calls succeed supplies the answer. Each failure's
     * text is appended to builder, so the final exception carries every collected error.
     */
    public DBType getDatabaseType(DRCConfig config) throws DRCClientException, UnknownHostException, MalformedURLException {
        StringBuilder builder = new StringBuilder();
        for (String url : primUrls) {
            TokenResp t;
            TopicsResp p;
            TypeResp tr;
            // The lookup is outside any try, so an exception from it leaves the method at once
            // instead of moving to the next address.
            String[] managerUrls = NsLooker.getInstance().performNSLookup(url);
            for (String managerUrl : managerUrls) {
                try {
                    t = ServerProxy.askToken(managerUrl, config.getGroupName(), config.getIdentification());
                } catch (Exception e) {
                    builder.append(e.toString());
                    continue;
                }
                try {
                    p = ServerProxy.askTopics(managerUrl, config.getDbname(), t.getToken());
                } catch (Exception e) {
                    builder.append(e.toString());
                    continue;
                }
                try {
                    // Only the first topic is used; an empty topic list throws inside this try and
                    // counts as a failure for this manager.
                    tr = ServerProxy.askTopicType(managerUrl, p.getTopics().get(0));
                } catch (Exception e) {
                    builder.append(e.toString());
                    continue;
                }
                return tr.getDatabaseType();
            }
        }
        // Also reached with an empty message when no address resolves to any manager URL.
        throw new DRCClientException("Get exception from all cluster managers because " + builder.toString());
    }
    
    public ServerProxy findStore(DRCConfig config) throws Exception {
        if (primUrls.length == 1) {
            String url = primUrls[0];
            URL parsedUrl = new URL(url);
            if (parsedUrl.getPath().length() > 1 && !ServerProxy.askIfCm(url)) {
                return connectStore(url, "20", config);
            }
        }
        
        if(config != null){
            // Every name from getPersists must have a value, otherwise the search stops before any
            // manager is contacted.
            for(String persist:config.getPersists()){
                if(config.getParam(persist) == null){
                    throw new DRCClientException("Required parameter "+persist+" is not given");
                }
            }
        }
        
        // Tracks the position in primUrls so that only the last address's failure is rethrown.
        int index = -1;
        for (String url : primUrls) {
            index++;
            String[] managerUrls = null;
            try {
                managerUrls = NsLooker.getInstance().performNSLookup(url);
                int managerIndex = -1;
                for (String managerUrl : managerUrls) {
                    try {
                        managerIndex++;
                        List<NameValuePair> query = new ArrayList<NameValuePair>();
                        // The token is rebuilt for each manager from the current time, consumer
                        // and password, form-encoded and then encrypted.
                        query.add(new BasicNameValuePair("ts","" + System.currentTimeMillis()));
                        query.add(new BasicNameValuePair("consumer",config.getGroupName()));
                        query.add(new BasicNameValuePair("password", config.getIdentification()));
                        String token = CipherUtils.encrypt(URLEncodedUtils.format(query, Charset.defaultCharset()));
                        TopicsResp p = ServerProxy.askTopics(managerUrl, config.getDbname(), token);
                        StoreResp s = ServerProxy.askStore(managerUrl, p.getTopics().get(0), token, config);
                        // Connects with the store address and store token from askStore and the
                        // first topic from askTopics.
                        return connectStore(s.getStore(), p.getTopics().get(0), s.getToken(), config);
                    } catch (DRCClientException nonretryExc) {
                        throw nonretryExc;
                    } catch (Exception retryExp) {
                        // Other exceptions move on to the next manager; only the last manager's
                        // exception reaches the outer catch. With two addresses of two managers
                        // each, a failure on address 1, manager 2 passes to the outer catch, which
                        // tries address 2; a failure on address 2, manager 2 reaches the caller.
                        if (managerIndex + 1 == managerUrls.length) {
                            throw retryExp;
                        }
                    }
                }
            } catch (DRCClientException nonretryExp) {
                throw nonretryExp;         
            } catch (Exception e){
                if (index + 1 == primUrls.length) {
                    throw e;
                }
            }
        }
        // Reached when the last address resolves to no manager URLs, so neither loop returns or
        // throws.
        throw new DRCClientException("Failed to recognize addresses of cluster manager: " + Arrays.toString(primUrls));
    }
   
    public ServerProxy connectStore(String addr,String subTopic,String token,DRCConfig config) throws Exception{
        String mappedAddr,storeUrl;
        mappedAddr = config.getMappedIpPort(addr);
        if(mappedAddr == null){
            String[] ipport = addr.split(":");
            // The address must contain exactly one colon.
            if(ipport.length != 2){
                throw new DRCClientException("Store addr "+addr+" not ip:port");
            }
            mappedAddr = config.getMappedIpPort(ipport[0]);
            if(mappedAddr == null){
                mappedAddr = ipport[0];
            }
            storeUrl = (config.getUseHTTPS() ? "https://" : "http://") + mappedAddr +":"+ipport[1]+"/"+subTopic;
      
        }else{
            // A mapped whole address already supplies host and port.
            storeUrl = (config.getUseHTTPS() ? "https://" : "http://") + mappedAddr + "/"+subTopic;
        }
        return connectStore(storeUrl,token,config);
    }
    
    /**
     * Timeouts and all parameters are set before sendRequest(true), which is the last step.
     */
    public ServerProxy connectStore(String storeUrl,String token,DRCConfig config) throws Exception{
        ServerProxy server = new ServerProxy(storeUrl, config);
        server.setSocketTimeout(config.getSocketTimeout());
        server.setConnectionTimeout(config.getConnectionTimeout());
        server.addParam("token", token);
        Checkpoint checkpoint = config.getCheckpoint();
        // A nonempty timestamp takes precedence; a position also sends the server id; with
        // neither, the method throws before any request.
        if ( checkpoint.getTimestamp() != null && !checkpoint.getTimestamp().isEmpty()) {
            server.addParam("checkpoint", checkpoint.getTimestamp());
        } else if (checkpoint.getPosition() != null) {
            server.addParam("checkpoint", checkpoint.getPosition());
            server.addParam("serverid", checkpoint.getServerId());
        } else {
            throw new DRCClientException("Wrong checkpoint: " + checkpoint.toString());
        }
        int num = config.getNumOfRecordsPerBatch();
        // Zero or a negative value leaves the threshold parameter out.
        if(num > 0) server.addParam("writer.threshold", Integer.toString(num));
        if (config.isBinaryFormat()) server.addParam("writer.type", "data");
        if (config.getBlackList() != null) {
            server.addParam("filter.blacklist", config.getBlackList());
        }
        server.addParam("filter.conditions", config.getDataFilter().toString());
        server.addParam("username",config.getGroupName());
        server.addParam("password", config.getIdentification());
        server.addParam("group", config.getGroup());
        server.addParam("subGroup", config.getSubGroup());
        if (config.isDrcMarkWorking()) {
            server.addParam("filter.drcmark", config.getDRCMark());
            // A mark starting with "!" turns the alithreadid filter off, any other mark turns it
            // on.
            if (config.getDRCMark().startsWith("!")) {
                server.addParam("filter.alithreadid", "off");
            } else {
                server.addParam("filter.alithreadid", "on");
            }
        }
        // The txn filter is sent only to disable it.
        if (!config.isTxnMarkRequired()) server.addParam("filter.txn", "false");
        if (config.isUseCaseSensitive()) server.addParam("casesensitive", "true");
        if (config.isTrimLongType()) server.addParam("filter.longtype", "true");
        server.sendRequest(true);
        return server;
    }
    
    /**
     * Find cluster manager to compute message
     * @param config
     * @param msg
     * @return null if failed to find suitable cluster manager
     */
    public ServerProxy findClusterManager(DRCConfig config, RedirectMessage msg) throws HttpBadResponseException{
        ServerProxy server = null;
        String[] managerUrls = null;
        for (String url : primUrls) {
            try {
                managerUrls = NsLooker.getInstance().performNSLookup(url);
                for (String managerUrl : managerUrls) {
                    server = new ServerProxy(managerUrl, config);
                    // A missing required parameter throws HttpBadResponseException, which the
                    // outer catch below absorbs. That skips this address's remaining managers and
                    // moves on, so the method returns null instead of throwing.
                    for(String parameterName : msg.getRequires()){
                        String value = config.getParam(parameterName);
                        if(value != null){
                            server.addParam(parameterName, value);
                        }else{
                            throw new HttpBadResponseException(HttpStatus.SC_BAD_REQUEST,"Required parameter "+parameterName+" cannot be provided by client ");
                        }
                    }
                    for(String parameterName : msg.getOptional()){
                        String value = config.getParam(parameterName);
                        if(value != null){
                            server.addParam(parameterName, value);
                        }
                    }
                    // A failed send discards this proxy and tries the next manager URL.
                    try {
                        server.sendRequest(true);
                        return server;
                    } catch (Exception e) {
                        server = null;
                        continue;
                    }
                }
            } catch (Exception e){
                continue;
            }
        }
        return null;
    }
}
