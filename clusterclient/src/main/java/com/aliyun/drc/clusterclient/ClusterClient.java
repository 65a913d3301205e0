/*
 * Contract for a cluster subscription client: give it a GUID, cluster address, listeners and a
 * data filter, then start it and wait for or request a stop.
 */
package com.aliyun.drc.clusterclient;

import java.util.List;

public interface ClusterClient {


    void askForGUID(String guid) throws Exception;


    void askForCluserAddress(String address) throws Exception;


    void start() throws Exception;


    void waitForStop(long timeLimitInSec) throws InterruptedException;


    void stop() throws Exception;


    void addConcurrentListener(ClusterListener listener);


    void addConcurrentListener(String className) throws InstantiationException, IllegalAccessException, ClassNotFoundException;


    List<ClusterListener> getConcurrentListeners();

    void addDataFilter(String dataFilter);
}
