/*
 * Public ClusterClient that forwards calls to a DefaultClusterClientImpl built from the given
 * RegionContext. The exceptions are askFor, which always throws, and listener registration by
 * class name, which instantiates the class reflectively before forwarding.
 */
package com.aliyun.drc.clusterclient;

import com.aliyun.drc.clusterclient.impl.DefaultClusterClientImpl;

import java.util.List;

public class DefaultClusterClient implements ClusterClient {
    /**
     * All client state lives in this implementation object, created once per client.
     */
    private DefaultClusterClientImpl defaultClusterClientImpl;

    public DefaultClusterClient(RegionContext regionContext) {
        this.defaultClusterClientImpl = new DefaultClusterClientImpl(regionContext);
    }

    @Override
    public void askFor(String target) throws Exception {
        // Every request for an arbitrary target fails here, so callers must go through askForGUID.
        throw new Exception("ask for any target not supported yet");
    }

    @Override
    public void askForGUID(String guid) throws Exception {
        defaultClusterClientImpl.ask(guid);
    }

    @Override
    public void start() throws Exception {
        defaultClusterClientImpl.start();
    }

    @Override
    public void waitForStop(long timeLimitInSec) throws InterruptedException {
        defaultClusterClientImpl.waitForStop(timeLimitInSec);
    }

    @Override
    public void stop() throws Exception {
        defaultClusterClientImpl.stop();
    }

    @Override
    public void addConcurrentListener(ClusterListener listener) {
        defaultClusterClientImpl.addConcurrentListener(listener);
    }

    @Override
    public List<ClusterListener> getConcurrentListeners() {
        return defaultClusterClientImpl.getConcurrentListeners();
    }

    public void suspend() {
        defaultClusterClientImpl.suspend();
    }

    public void resume() {
        defaultClusterClientImpl.resume();
    }

    @Override
    public void addConcurrentListener(String clusterListenerName) throws InstantiationException,
            IllegalAccessException, ClassNotFoundException {
        // The named class needs an accessible no-argument constructor. A class that is not a
        // ClusterListener fails the cast with ClassCastException before anything is registered.
        ClusterListener listener = (ClusterListener) Class.forName(clusterListenerName).newInstance();
        this.addConcurrentListener(listener);
    }
}
