/*
 * Background poll thread that keeps this client's partitions in step with the cluster manager.
 * Every pollPeriod milliseconds it registers as idle and gets back the partitions assigned to it.
 * It then asks ClientCluster to start any it does not hold and to stop held ones that are no
 * longer listed. For the rest it sends a heartbeat and commits the acked checkpoint. The pool map,
 * keyed by partition name, is also changed by ClientCluster through addPartition and remove. init
 * must run before start, and guid, ip and seq must be set before partitions are added.
 */
package com.aliyun.drc.clusterclient.partition;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.drc.clusterclient.RegionContext;
import com.aliyun.drc.clusterclient.impl.ClientCluster;
import com.aliyun.drc.clustermanager.ClusterManager;
import com.aliyun.drc.clustermanager.Register;
import com.aliyun.drc.clustermanager.RegisteredInfo;
import com.aliyun.drc.regionmanager.RegionRouter;
import com.aliyun.drc.regionmanager.RegionRouterInfo;
import com.aliyun.drc.client.utils.CipherUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartitionPool extends Thread {

    private static Logger logger = LoggerFactory.getLogger(PartitionPool.class);

    /**
     * Volatile because shutdown sets it from another thread while run reads it.
     */
    private volatile boolean exited;
    private String guid;
    private String group;
    private String ip;
    private String seq;
    private Register register;
    private final ClientCluster cluster;

    /**
     * Defaults to 10000 ms; it is read on each loop pass, so a change applies from the next sleep.
     */
    private int pollPeriod = 10000;

    /**
     * The sleep is not interrupted, so join may wait up to one poll period plus a final keepAlive.
     */
    public void shutdown() throws InterruptedException{
        exited = true;
        join();
    }

    public void setGuid(String guid){
        this.guid = guid;
    }

    public final String getGuid(){
        return guid;
    }

    public void setGroup(String group){
        this.group = group;
    }

    public final String getGroup(){
        return group;
    }

    public void setIp(String ip){
        this.ip = ip;
    }

    public final String getIp(){
        return ip;
    }

    public void setPollPeriod(int period){
        this.pollPeriod = period;
    }

    public int getPollPeriod(){
        return pollPeriod;
    }

    private Map<String, Partition> pool;
    private RegionRouter regionRouter;
    private RegionRouterInfo regionRouterInfo;

    public PartitionPool(RegionContext context,ClientCluster cluster) {
        this.cluster = cluster;
        this.pool = new ConcurrentHashMap<String, Partition>();
        this.regionRouter = new RegionRouter(context);
    }

    public void init() throws Exception {
        // Looked up by guid, so setGuid must come first.
        regionRouterInfo = regionRouter.getRegionRouterInfo(guid);
        if(regionRouterInfo == null) {
            logger.error("region router info is null,guid:" + guid);
            return;
        }
        ClusterManager cm = new ClusterManager(regionRouterInfo.getClusterUrl());
        // One register is shared by all partitions, which receive it in addPartition.
        register = new Register(cm);
        cluster.setRegionRouterInfo(regionRouterInfo);
    }

    /**
     * Called from ClientCluster.doStart; copies the shared values so that the partition can send
     * heartbeats and commits on its own.
     */
    public void addPartition(Partition partition) throws Exception {
        partition.setClientCluster(cluster);
        partition.setRegister(register);
        partition.setRegionRouterInfo(regionRouterInfo);
        partition.setGuid(guid);
        partition.setIp(ip);
        partition.setSeq(seq);
        pool.put(partition.getName(), partition);
    }

    /**
     * Registers this client as idle, starts newly assigned partitions, stops partitions no longer
     * assigned, and sends heartbeat and commit for the rest.
     * @throws Exception
     */
    public void keepAlive() throws Exception {
        Map<String, String> props = new HashMap<String, String>();
        List<NameValuePair> query = new ArrayList<NameValuePair>();
        query.add(new BasicNameValuePair("ts", String.valueOf(System.currentTimeMillis())));
        query.add(new BasicNameValuePair("group", regionRouterInfo.getConsumerGroup()));
        query.add(new BasicNameValuePair("guid", guid));
        query.add(new BasicNameValuePair("ip", ip));
        query.add(new BasicNameValuePair("seq", seq));
        query.add(new BasicNameValuePair("consumer", regionRouterInfo.getUsername()));
        query.add(new BasicNameValuePair("password", regionRouterInfo.getPassword()));
        query.add(new BasicNameValuePair("maxconns", "10240"));
        String token =  CipherUtils.encrypt(URLEncodedUtils.format(query, Charset.defaultCharset()));
        props.put("token", token);
        // The returned data is an array of assignment objects, each carrying the partition name,
        // topic, tables and offset that doStart reads.
        RegisteredInfo registeredInfo = register.registerClientAsIdle(props);
        List<String> list = new ArrayList<String>();
        // If registration fails, the list stays empty, so the loop below stops every held
        // partition.
        if(registeredInfo.getIsSuccess()){
            JSONArray jsonArray = registeredInfo.getData();
            if(jsonArray.size() > 0){
                for(Object o : jsonArray){
                    JSONObject partitionObject = new JSONObject((Map)o);
                    String partition = partitionObject.getJSONObject("partition").getString("name");
                    // Held partitions are not restarted. doStart puts a new one into the pool, so
                    // the loop below also sends it a heartbeat in the same pass. For example,
                    // holding p1 and p2 with p2 and p3 assigned starts p3, stops p1, and sends
                    // heartbeats to p2 and p3.
                    if(pool.get(partition)==null){
                        logger.info("start new partition: " +partitionObject.toJSONString());
                        cluster.doStart(partitionObject);
                    }
                    list.add(partition);
                }
            }
        }
        if(!pool.isEmpty()) {
            Iterator<Map.Entry<String, Partition>> iterator = pool.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String, Partition> entry = iterator.next();
                if(!list.contains(entry.getKey())) {
                    // The entry is removed through the iterator first; the remove inside doStop
                    // then finds nothing, and ConcurrentHashMap iteration tolerates both removals.
                    iterator.remove();
                    cluster.doStop(entry.getKey());
                }else {
                    entry.getValue().sendHeartbeat();
                    // The commit follows the heartbeat; an exception from it ends this pass,
                    // leaving the remaining partitions for the next one.
                    entry.getValue().forceActAsConsumed();
                }
            }

        }else {
            logger.info("client partition is empty,wait partition balance");
        }
    }

    public void run() {
        // Sleeps before each poll, so the first keepAlive runs one period after start. An
        // interrupt ends the loop; other errors are logged and the poll is retried next period.
        while (!exited) {
            try {
                Thread.sleep(pollPeriod);
                this.keepAlive();
            } catch (InterruptedException e) {
                logger.warn("Partition pool thread interrupted");
                exited = true;
            } catch (Exception e) {
                logger.error("keep alive error",e);
            }
        }
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    /**
     * Called by ClientCluster.doStop.
     */
    public void remove(String partition) {
        pool.remove(partition);
    }
}
