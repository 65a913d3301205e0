package com.aliyun.drc.client;

import com.aliyun.drc.client.impl.Checkpoint;

/**
 * A client that subscribes to one topic's change stream. Set the filter and listeners, call
 * initService, then startService runs the subscription on a thread of its own.
 */
public interface DRCClient {

    void addDataFilter(DataFilter filter);

    void usePublicIp();

    /**
     * @param user      consumer name sent to the cluster manager and the store
     * @param topic     topic (or database name) to subscribe to
     * @param password  consumer password
     * @param checkpoint where the stream starts: a timestamp, or a position with its server id
     * @param blackList tables to leave out, null for none
     */
    void initService(String user, String topic, String password, Checkpoint checkpoint, String blackList);

    void addListener(Listener listener);

    Thread startService();

    /**
     * Ends the subscription and waits for its thread, unless called from that thread.
     */
    void stopService() throws InterruptedException;

    void suspend();

    void resume();
}
