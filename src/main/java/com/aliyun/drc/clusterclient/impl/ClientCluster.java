/*
 * Runs one change-stream client per assigned partition and tracks each one under its partition
 * name. doStart builds a client from an assignment object and binds it to a DrcClientListener,
 * which wraps a cluster listener picked in turn. It then starts the client thread and records the
 * client, the thread and the listener in three maps. doStop and notifyThreadFailed undo those
 * records and stop the client. The partition pool and the region router info must be set before
 * doStart runs, because doStart reads both. suspendClient and resumeClient act on running clients,
 * and the flag they set also applies to clients started later.
 */
package com.aliyun.drc.clusterclient.impl;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.drc.client.DRCClient;
import com.aliyun.drc.client.DRCClientFactory;
import com.aliyun.drc.client.DataFilter;
import com.aliyun.drc.clusterclient.ClusterListener;
import com.aliyun.drc.clusterclient.partition.Checkpoint;
import com.aliyun.drc.clusterclient.partition.Partition;
import com.aliyun.drc.clusterclient.partition.PartitionImpl;
import com.aliyun.drc.clusterclient.partition.PartitionPool;
import com.aliyun.drc.regionmanager.RegionRouterInfo;
import com.aliyun.drc.util.AbnormalThreadHook;
import com.aliyun.drc.util.ThreadMonitor;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientCluster implements AbnormalThreadHook {

    private static Logger logger = LoggerFactory.getLogger(ClientCluster.class);

    private String guid;
    /**
     * Volatile because doStart reads it on the poll thread while suspendClient and resumeClient
     * may run on another thread.
     */
    private volatile boolean suspend;

    /**
     * Index of the next listener to hand out; only getNextListener reads or advances it.
     */
    private int listenerIndex = 0;
    private List<ClusterListener> listeners;
    /**
     * All three maps are filled by doStart: two are keyed by partition name, and clientThreadPools
     * maps each client thread back to its partition name so a failed thread can be traced to its
     * client.
     */
    private Map<String, DrcClientListener> clientListeners = new ConcurrentHashMap<String, DrcClientListener>();
    private Map<String, DRCClient> clientPools = new ConcurrentHashMap<String, DRCClient>();
    private Map<Thread, String> clientThreadPools = new ConcurrentHashMap<Thread, String>();

    private PartitionPool partitions;
    private final ThreadMonitor threadMonitor = new ThreadMonitor();
    private RegionRouterInfo regionRouterInfo;

    public final String getGuid(){
        return guid;
    }

    public void setGuid(String guid){
        this.guid = guid;
    }

    public void setListeners(List<ClusterListener> listeners){
        this.listeners = listeners;
    }

    /**
     * Stops each client but leaves the maps filled; an exception from one stopService propagates
     * and ends the loop.
     */
    public void shutdown() throws Exception{
        for(Map.Entry<String, DRCClient> entry : clientPools.entrySet()){
            entry.getValue().stopService();
        }
        logger.info("cluster has been shutdown");
    }

    public void startClientThreadMonitor() {
        threadMonitor.start();
    }

    public void doStart(JSONObject jsonObject) throws Exception{
        // The partition name comes from the nested "partition" object of the assignment; the same
        // name keys all maps and the pool.
        Partition partition = new PartitionImpl(jsonObject.getJSONObject("partition").getString("name"));
        partition.setTopic(jsonObject.getString("topic"));
        ClusterListener clusterListener = getNextListener();
        // The cluster listener is chosen round-robin, and the router's data type decides whether
        // DDL records are passed on.
        DrcClientListener listener = new DrcClientListener(clusterListener, this,regionRouterInfo.getDataType());
        listener.setPartition(partition);

        Properties properties = new Properties();
        properties.put("manager.host",regionRouterInfo.getClusterUrl());
        DRCClient client = DRCClientFactory.create(DRCClientFactory.Type.MYSQL, properties);
        StringBuffer dataFilterStr = new StringBuffer();

        // Only the first entry of "tables" is read; it is split on '|', and each part gets ".*"
        // appended, so "db1|db2" becomes "db1.*|db2.*|".
        String filter = (String) jsonObject.getJSONArray("tables").get(0);
        for(String part : filter.split("\\|")){
            dataFilterStr.append(part).append(".*|");
        }
        client.addDataFilter(new DataFilter(dataFilterStr.toString()));

        // Only the fields present in the stored offset are copied, so any missing field keeps the
        // client checkpoint's default.
        Checkpoint checkpoint = new Checkpoint(jsonObject.getString("offset"));
        com.aliyun.drc.client.impl.Checkpoint drcClientCheckpoint = new com.aliyun.drc.client.impl.Checkpoint();
        if (checkpoint.getInstance() != null) {
            drcClientCheckpoint.setServerId(checkpoint.getInstance());
        }
        if (checkpoint.getFilePosition() != null) {
            drcClientCheckpoint.setPosition(checkpoint.getFilePosition());
        }
        if (checkpoint.getTimestamp() != null) {
            drcClientCheckpoint.setTimestamp(checkpoint.getTimestamp());
        }
        if(checkpoint.getId() != null){
            drcClientCheckpoint.setRecordId(checkpoint.getId());
        }
        // The public-IP choice is made before initService so that it applies when the service is
        // set up.
        if(regionRouterInfo.isUsePublicIp()) client.usePublicIp();
        client.initService(regionRouterInfo.getUsername(), jsonObject.getString("topic"),regionRouterInfo.getPassword(),drcClientCheckpoint, null);
        client.addListener(listener);
        // startService returns the client's thread; the handler set on it only logs uncaught
        // errors.
        Thread t = client.startService();
        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                logger.error(throwable.toString());
            }
        });
        // Checked after start so that a client created while the cluster is suspended is paused
        // like the others.
        if (suspend) {
            client.suspend();
        }
        // Both maps are filled before the thread is handed to the monitor, because
        // notifyThreadFailed looks the thread up in them.
        clientPools.put(partition.getName(),client);
        clientThreadPools.put(t, partition.getName());
        threadMonitor.addMonitoredThread(t,this);

        // addPartition copies guid, ip, seq, register and router info into the partition so that
        // it can send heartbeats and commit.
        partitions.addPartition(partition);
        clusterListener.addListenedParition(listener, partition);

        clientListeners.put(partition.getName(), listener);
    }

    /**
     * Undoes doStart for one partition name. It is called by the poll thread for unassigned
     * partitions, by a listener on a client error, and by a partition after commit error code 401
     * or 443.
     */
    public void doStop(String partition) {
        partitions.remove(partition);

        DrcClientListener removedClientListener = clientListeners.remove(partition);
        removedClientListener.getListener().removeListenedPartition(removedClientListener, removedClientListener.getPartition());

        // The thread entry is found by scanning values with a case-insensitive comparison; only
        // the first match is removed.
        Iterator<Map.Entry<Thread, String>> iterator = clientThreadPools.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<Thread, String> entry = iterator.next();
            if (entry.getValue().equalsIgnoreCase(partition)) {
                iterator.remove();
                break;
            }
        }

        DRCClient client = clientPools.remove(partition);
        if (client != null) {
            try {
                client.stopService();
            } catch (Exception e) {
                logger.error("stop " + partition + " interrupted " + e.getMessage());
            }
        } else {
            // Reached when the client was already removed, for example by notifyThreadFailed.
            logger.warn(partition + " find null client");
        }
    }

    @Override
    public void notifyThreadFailed(Thread t) {
        String ident = clientThreadPools.get(t);
        if(ident != null){
            clientThreadPools.remove(t);
            DRCClient client = clientPools.get(ident);
            if(client != null){
                try{
                    client.stopService();
                }catch (Exception e){
                    logger.error("client error", e);
                }
                clientPools.remove(ident);
            }
        }
    }

    /**
     * Round-robin over the listeners: with three listeners, successive calls return indexes 0, 1,
     * 2, 0.
     */
    private ClusterListener getNextListener() {
        if (listenerIndex >= listeners.size()) listenerIndex = 0;
        return listeners.get(listenerIndex++);
    }

    public void setPartitions(PartitionPool partitions) {
        this.partitions = partitions;
    }

    public void suspendClient() {
        // The flag is set before the loop so that doStart suspends any client started afterwards.
        suspend = true;
        for (Map.Entry<String, DRCClient> entry : clientPools.entrySet()) {
            entry.getValue().suspend();
            logger.info("partition:" +entry.getKey() + ",suspend");
        }
    }

    public void resumeClient() {
        // Clearing the flag first lets clients started afterwards run unsuspended.
        suspend = false;
        for (Map.Entry<String, DRCClient> entry : clientPools.entrySet()) {
            entry.getValue().resume();
            logger.info("partition:" +entry.getKey() + ",resume");
        }
    }

    public void setRegionRouterInfo(RegionRouterInfo regionRouterInfo) {
        this.regionRouterInfo = regionRouterInfo;
    }
}
