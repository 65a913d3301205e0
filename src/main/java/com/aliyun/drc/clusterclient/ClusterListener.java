/*
 * Base for consumers of ClusterMessage batches that also tracks the partitions feeding them.
 * notifyWithoutHeartbeat calls the subclass notify, hands any exception to noException and starts
 * an occupancy timer. setNotifiedPartition reads that timer together with the partition count kept
 * by the add and remove methods. It returns a 10 ms wait once one partition has been served for 2
 * seconds running while more than one partition is registered.
 */
package com.aliyun.drc.clusterclient;

import com.aliyun.drc.clusterclient.impl.DrcClientListener;
import com.aliyun.drc.clusterclient.message.ClusterMessage;
import com.aliyun.drc.clusterclient.partition.Partition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ClusterListener {

    private final static long maxOccupyTimeConsecutiveInMs = 2 * 1000;
    private final static long defaultWaitTimeToAvoidCompete = 10; // 10ms
    /**
     * Start in ms of the current partition's consecutive run; 0 means not yet started, and -1
     * means timing is off because at most one partition is registered.
     */
    private long beginTime;
    private AtomicInteger count = new AtomicInteger(0);

    private Partition lastNotifiedPartition;

    private List<Partition> listenedPartitions = new ArrayList<Partition>();
    private List<DrcClientListener> listeners = new ArrayList<DrcClientListener>();

    public abstract void notify(List<ClusterMessage> msgList) throws Exception;

    public abstract void noException(Exception t);

    public synchronized void notifyWithoutHeartbeat(List<ClusterMessage> msgList) throws Exception {
        // Only a cleared timer (0) is restarted, so the -1 set for a single partition keeps timing
        // off.
        if (this.beginTime == 0) {
            this.beginTime = System.currentTimeMillis();
        }
        try {
            notify(msgList);
        } catch (Exception t) {
            noException(t);
        }
    }

    /**
     *  返回值为等待竞争的时间。
     *  只监听一个分区的情况下，返回值是0，代表不等待。
     *  监听多个分区时，同一分区连续占用超过2秒后返回10ms，让其他分区有机会竞争。
     * @param currPartition
     * @return 需要等待的毫秒数
     */
    public long setNotifiedPartition(Partition currPartition) {
        if (count.longValue() <= 1) {
            this.beginTime = -1;
            return 0;
        }
        // Example: partition A notified at 1000 ms sets beginTime to 1000; a later call for A at
        // 3100 ms sees 2100 >= 2000, returns 10 and clears the timer so the next notify restarts
        // it.
        if (beginTime > 0 && this.lastNotifiedPartition != null && this.lastNotifiedPartition == currPartition) {
            long currTime = System.currentTimeMillis();
            if (currTime - beginTime >= maxOccupyTimeConsecutiveInMs) {
                this.beginTime = 0;
                return defaultWaitTimeToAvoidCompete;
            } else {
                return 0;
            }
        } else {
            // A different partition, or a timer that is not running, just records the partition
            // and clears the timer.
            this.lastNotifiedPartition = currPartition;
            this.beginTime = 0;
            return 0L;
        }
    }

    public final Partition getLastNotifiedPartition() {
        return this.lastNotifiedPartition;
    }

    /**
     * setNotifiedPartition需要知道listenedPartition的数量，以决定是否让多个分区竞争。
     */
    public synchronized void addListenedParition(DrcClientListener listener, Partition partition) {
        this.listeners.add(listener);
        this.listenedPartitions.add(partition);
        this.count.incrementAndGet();
    }

    public synchronized void removeListenedPartition(DrcClientListener listener, Partition partition) {
        this.listeners.remove(listener);
        this.listenedPartitions.remove(partition);
        this.count.decrementAndGet();
    }

    final synchronized List<Partition> getListenedPartitions() {
        return this.listenedPartitions;
    }

    public synchronized long getSmallestHeartbeatTimeInSecAmongAllPartititons() {
        // Starts from the sentinel 0xFFFFFFFF; if no non-null partition lowers it, the result is
        // 0.
        long smallestTime = 0xFFFFFFFFL;
        for (Partition partition : getListenedPartitions()) {
            if (partition == null) {
                continue;
            } else {
                if (smallestTime > partition.getHeartbeatTimeInSec()) {
                    smallestTime = partition.getHeartbeatTimeInSec();
                }
            }
        }
        if (smallestTime == 0xFFFFFFFFL) {
            smallestTime = 0;
        }
        return smallestTime;
    }
}
