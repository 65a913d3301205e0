/*
 * Holds the state of one partition: its identity, its last acknowledged checkpoint and the last
 * heartbeat time seen in the stream. sendHeartbeat and forceActAsConsumed each build a URL-encoded
 * query, encrypt it into a token and send it through the register. The first marks this client
 * active on the partition, and the second commits the checkpoint. Acks from consumer threads and
 * commits from the poll thread are serialized by the object lock. The setters called by
 * PartitionPool.addPartition must run before any heartbeat or commit.
 */
package com.aliyun.drc.clusterclient.partition;

import com.aliyun.drc.client.message.DataMessage;
import com.aliyun.drc.clusterclient.impl.ClientCluster;
import com.aliyun.drc.clustermanager.CommittedInfo;
import com.aliyun.drc.clustermanager.Register;
import com.aliyun.drc.clustermanager.RegisteredInfo;
import com.aliyun.drc.regionmanager.RegionRouterInfo;
import com.aliyun.drc.client.utils.CipherUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartitionImpl implements Partition {

    private static Logger logger = LoggerFactory.getLogger(PartitionImpl.class);

    /**
     * Zero means no heartbeat record has been seen yet.
     */
    private static final long invalidHeartbeatTime = 0L;

    private String guid;
    private String ip;
    private String seq;
    private String partition;
    private String topic;
    /**
     * Null until the first ack; after that it is kept and never cleared.
     */
    private Checkpoint checkpoint;
    private Register register;
    private ClientCluster cluster;
    private RegionRouterInfo regionRouterInfo;
    private long heartbeatTime = invalidHeartbeatTime;

    public PartitionImpl(String name) {
        this.partition = name;
    }

    @Override
    public void setClientCluster(ClientCluster cluster){
        this.cluster = cluster;
    }

    @Override
    public void setRegister(Register register){
        this.register = register;
    }

    public void setGuid(String guid){
        this.guid = guid;
    }

    public final String getGuid(){
        return guid;
    }

    public void setTopic(String topic){
        this.topic = topic;
    }

    public void setIp(String ip){
        this.ip = ip;
    }

    /**
     * Errors are logged, not thrown, so in keepAlive a failed heartbeat still lets the commit for
     * this partition run.
     */
    public void sendHeartbeat(){
        try {
            Map<String, String> props = new HashMap<String,String>();
            List<NameValuePair> query = new ArrayList<NameValuePair>();
            query.add(new BasicNameValuePair("ts", String.valueOf(System.currentTimeMillis())));
            query.add(new BasicNameValuePair("group", regionRouterInfo.getConsumerGroup()));
            query.add(new BasicNameValuePair("guid", guid));
            query.add(new BasicNameValuePair("ip", ip));
            query.add(new BasicNameValuePair("seq", seq));
            query.add(new BasicNameValuePair("consumer", regionRouterInfo.getUsername()));
            query.add(new BasicNameValuePair("password", regionRouterInfo.getPassword()));
            query.add(new BasicNameValuePair("partition", partition));
            query.add(new BasicNameValuePair("topic", topic));
            // The query is encoded with the platform default charset and then encrypted; only the
            // resulting token goes into the request properties.
            String token = CipherUtils.encrypt(URLEncodedUtils.format(query, Charset.defaultCharset()));
            props.put("token", token);
            RegisteredInfo response = register.registerClientAsActive(props);
            // A failed response is only logged; the partition stays in the pool.
            if(!response.getIsSuccess()){
                logger.warn("Get error #" + response.getErrCode() + " " + response.getErrMsg() + " when sending heartbeat: guid=" + guid + ", partition=" + partition);
            }
        }catch (Exception e){
            logger.error(e.getMessage(),e);
        }
    }

    public String getPartition(){
        return this.partition;
    }

    @Override
    public synchronized void ackAsConsumed(DataMessage.Record record) {
        if(checkpoint == null){
            this.checkpoint = new Checkpoint(record);
        }else{
            this.checkpoint.setCheckpoint(record);
        }
    }

    @Override
    public synchronized void forceActAsConsumed() throws Exception{
        // Nothing is committed before the first ack; after that, each poll re-sends the current
        // checkpoint even if no new ack arrived.
        if(checkpoint == null){
            return;
        }
        Map<String, String> props = new HashMap<String,String>();
        List<NameValuePair> query = new ArrayList<NameValuePair>();
        query.add(new BasicNameValuePair("ts", String.valueOf(System.currentTimeMillis())));
        query.add(new BasicNameValuePair("group", regionRouterInfo.getConsumerGroup()));
        query.add(new BasicNameValuePair("guid", guid));
        query.add(new BasicNameValuePair("ip", ip));
        query.add(new BasicNameValuePair("seq", seq));
        query.add(new BasicNameValuePair("consumer", regionRouterInfo.getUsername()));
        query.add(new BasicNameValuePair("password",regionRouterInfo.getPassword()));
        query.add(new BasicNameValuePair("partition", partition));
        // The offset is the checkpoint's string form; doStart reads an assignment's "offset" back
        // with new Checkpoint(String).
        query.add(new BasicNameValuePair("offset", checkpoint.toString()));
        String token = CipherUtils.encrypt(URLEncodedUtils.format(query, Charset.defaultCharset()));
        props.put("token", token);
        logger.info("sending partition commit,checkpoint:" + checkpoint.toString());
        // An exception here propagates to keepAlive and ends that poll pass.
        CommittedInfo response = register.commit(props);
        if(!response.getIsSuccess()){
            logger.warn("Get error #" + response.getErrCode() + " " + response.getErrMsg() + " when sending commit: guid=" + guid + ", partition=" + partition + ", offset=" + checkpoint);
            // Only these two error codes stop the partition locally; other failures are just
            // logged.
            if(response.getErrCode() == 401 || response.getErrCode() == 443){
                cluster.doStop(partition);
            }
        }
    }

    @Override
    public void setRegionRouterInfo(RegionRouterInfo regionRouterInfo) {
        this.regionRouterInfo = regionRouterInfo;
    }

    @Override
    public String getName() {
        return partition;
    }

    @Override
    public void setHeartbeatTimeInSec(long heartbeat) {
        this.heartbeatTime = heartbeat;
    }

    @Override
    public long getHeartbeatTimeInSec() {
        return heartbeatTime;
    }

    @Override
    public boolean equals(Object partitionImpl){
        // Equality and hash use only the partition name, matching the name-keyed maps.
        return ((PartitionImpl)partitionImpl).getPartition().equals(partition);
    }

    @Override
    public int hashCode() { return partition.hashCode(); }

    @Override
    public void setSeq(String seq) {
        this.seq = seq;
    }
}
