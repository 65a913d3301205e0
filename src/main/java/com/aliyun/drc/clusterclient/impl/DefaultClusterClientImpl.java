/*
 * Entry point that wires a partition pool to a client cluster and drives their lifecycle: ask sets
 * the guid, listeners are added, start launches the pool's poll thread, and stop, suspend and
 * resume act on that thread and the clients.
 */
package com.aliyun.drc.clusterclient.impl;

import com.aliyun.drc.clusterclient.ClusterListener;
import com.aliyun.drc.clusterclient.RegionContext;
import com.aliyun.drc.clusterclient.partition.PartitionPool;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;

public class DefaultClusterClientImpl {
    private final ClientCluster cluster = new ClientCluster();
    private final PartitionPool partitions;
    private String guid;
    private List<ClusterListener> listeners = new ArrayList<ClusterListener>();

    public DefaultClusterClientImpl(RegionContext regionContext) {
        partitions = new PartitionPool(regionContext,cluster);
    }

    /**
     * Must be called before start, because init looks up the region router info by this guid.
     */
    public void ask(String guid) throws Exception {
        this.guid = guid;
        partitions.setGuid(guid);
    }

    public void start() throws Exception {
        // ip and seq are set first because addPartition copies them into every partition; seq is a
        // fresh random 16-character string on each start.
        partitions.setIp(InetAddress.getLocalHost().getHostAddress());
        partitions.setSeq(RandomStringUtils.randomAlphanumeric(16));
        // At least one listener is required, because the cluster assigns a listener to each
        // started partition.
        if (listeners.isEmpty()) throw new Exception("no listeners registered");
        // The cluster gets the pool and the listeners before the poll thread starts, since the
        // first keepAlive may call doStart.
        cluster.setPartitions(partitions);
        cluster.setListeners(listeners);
        cluster.startClientThreadMonitor();
        partitions.init();
        partitions.start();
    }

    public void waitForStop(long timeLimitInSec) throws InterruptedException {
        // Converts seconds to milliseconds, so 30 waits up to 30000 ms; 0 waits with no limit, as
        // Thread.join(0) does.
        partitions.join(timeLimitInSec * 1000);
    }

    /**
     * The poll thread is joined first, so its last keepAlive commits the acks and any partition it
     * starts is stopped with the others.
     */
    public void stop() throws Exception {
        partitions.shutdown();
        cluster.shutdown();
    }

    public void addConcurrentListener(ClusterListener listener) {
        listeners.add(listener);
    }

    public List<ClusterListener> getConcurrentListeners() {
        return listeners;
    }

    public final String getGuid(){
        return guid;
    }

    public void resume() {
        cluster.resumeClient();
    }

    public void suspend() {
        cluster.suspendClient();
    }
}
