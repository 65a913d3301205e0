/*
 * Declares a cluster client that is asked for a target or GUID, started, stopped or awaited within
 * a time limit, suspended and resumed, and given ClusterListener instances directly or by class
 * name.
 */
package com.aliyun.drc.clusterclient;

import java.util.List;

public interface ClusterClient {
    void askFor(String target) throws Exception;

    void askForGUID(String guid) throws Exception;

    void start() throws Exception;

    void waitForStop(long timeLimitInSec) throws InterruptedException;

    void stop() throws Exception;

    void addConcurrentListener(ClusterListener clusterListener);

    void addConcurrentListener(String canonicalListenerImpl) throws InstantiationException, IllegalAccessException, ClassNotFoundException;

    List<ClusterListener> getConcurrentListeners();

    void suspend();
    void resume();
}
