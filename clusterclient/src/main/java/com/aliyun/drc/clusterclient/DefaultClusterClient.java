/*
 * Collects settings and listeners, then in start builds a cluster context, either the one given or
 * one resolved from a region, and hands everything to DefaultClusterClientImpl with the cloud
 * partition client factory. The fields set by askForGUID, askForCluserAddress and addDataFilter
 * are read only inside start, so they take effect only if called before it. start, stop and
 * listener changes synchronize on the instance. After stop, started is false and start can build a
 * fresh consumer.
 */
package com.aliyun.drc.clusterclient;

import com.aliyun.drc.clusterclient.impl.CloudPartitionClientFactory;
import com.aliyun.drc.clusterclient.message.ClusterMessage;
import com.aliyun.drc.regionmanager.RegionRouter;
import com.taobao.drc.clusterclient.impl.DefaultClusterClientImpl;
import com.taobao.drc.clusterclient.partition.PartitionStateChangeListener;
import com.taobao.drc.clusterclient.util.ManifestUtils;

import java.util.ArrayList;
import java.util.List;

public class DefaultClusterClient implements ClusterClient {

    /**
     * After construction exactly one of regionContext and clusterContext is non-null; when
     * regionContext is set, start replaces clusterContext with the routed one.
     */
    private final RegionContext regionContext;

    private volatile ClusterContext clusterContext;

    private volatile String guid;

    private volatile String specialClusterAddress;

    private final List<ClusterListener> messageListeners;

    private final List<PartitionStateChangeListener> partitionStateChangeListeners;

    private volatile DefaultClusterClientImpl<ClusterContext, ClusterMessage, ClusterListener, CloudPartitionClientFactory> consumer;

    private volatile boolean started;

    private String filterDbTable;

    /**
     * Uses the given context as is; start never consults a region router for it.
     */
    public DefaultClusterClient(ClusterContext clusterContext){
        messageListeners = new ArrayList<ClusterListener>();
        partitionStateChangeListeners = new ArrayList<PartitionStateChangeListener>();

        started = false;

        if (clusterContext == null) {
            throw new NullPointerException("DefaultClusterClient ClusterContext is null");
        }
        this.regionContext = null;
        this.clusterContext = clusterContext;

        this.specialClusterAddress = null;
        this.guid = null;
    }

    /**
     * Defers building the cluster context to start, where the region is routed using guid and the
     * special address.
     */
    public DefaultClusterClient(RegionContext region) {
        messageListeners = new ArrayList<ClusterListener>();
        partitionStateChangeListeners = new ArrayList<PartitionStateChangeListener>();

        started = false;

        if (region == null) {
            throw new NullPointerException("DefaultClusterClient RegionContext is null");
        }
        this.regionContext = region;
        this.clusterContext = null;

        this.specialClusterAddress = null;
        this.guid = null;
    }

    @Override
    public void askForGUID(final String guid) throws Exception {
        this.guid = guid;
    }

    @Override
    public void askForCluserAddress(String addr) throws Exception {
        specialClusterAddress = addr;
    }

    @Override
    public void start() throws Exception {
        synchronized (this) {
            if (started) {
                throw new IllegalStateException("The client has already been started");
            }

            // Routing runs on every start, so a restart after stop resolves the region again.
            if (regionContext != null) {
                RegionRouter router = new RegionRouter();
                clusterContext = router.getRegionRouterInfo(regionContext, guid, specialClusterAddress);
            }
            // An app GUID already in the context wins; guid only fills a missing one and stays
            // null if askForGUID was never called.
            if (clusterContext.getAppGuid() == null) {
                clusterContext.setAppGuid(guid);
            }
            // The listeners and the filter are read at this point; the listener list object itself
            // is passed in, not a new list.
            consumer = new DefaultClusterClientImpl<ClusterContext, ClusterMessage, ClusterListener, CloudPartitionClientFactory>(
                    clusterContext,
                    new CloudPartitionClientFactory(),
                    messageListeners,
                    partitionStateChangeListeners,
                    ManifestUtils.getVersion(getClass()),
                    filterDbTable);

            consumer.start();

            // Set only after consumer.start returns; if that throws, started stays false and start
            // can be tried again.
            started = true;
        }
    }

    @Override
    public void waitForStop(long timeLimitInSec) throws InterruptedException {
        // Not under the monitor, so stop can run while this waits; consumer is volatile.
        if (consumer != null) {
            consumer.waitForStop(timeLimitInSec);
        }
    }

    @Override
    public void stop() throws Exception {
        synchronized (this) {
            // A stop before any start only resets started.
            if (consumer != null) {
                consumer.stop();
            }
            started = false;
        }
    }

    @Override
    public void addConcurrentListener(ClusterListener listener) {
        synchronized (this) {
            messageListeners.add(listener);
        }
    }

    @Override
    public void addConcurrentListener(String className) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        synchronized (this) {
            // The class must be a ClusterListener with an accessible no-argument constructor;
            // otherwise a reflection exception or ClassCastException is thrown.
            addConcurrentListener((ClusterListener) Class.forName(className).newInstance());
        }
    }

    @Override
    public List<ClusterListener> getConcurrentListeners() {
        synchronized (this) {
            // Returns the live internal list, not a copy.
            return messageListeners;
        }
    }

    @Override
    public void addDataFilter(String filterDbTable) {
        this.filterDbTable = filterDbTable;
    }
}
