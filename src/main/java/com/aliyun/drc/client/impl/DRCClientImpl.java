/*
 * initService, addDataFilter and usePublicIp store settings in config; startService runs serve on
 * a new thread that reads them and keeps the current ServerProxy in a field. stopService, suspend
 * and resume act from other threads through the volatile flags and the lock monitor, so settings
 * belong before startService.
 */
package com.aliyun.drc.client.impl;

import com.aliyun.drc.client.DRCClient;
import com.aliyun.drc.client.DRCClientException;
import com.aliyun.drc.client.DataFilter;
import com.aliyun.drc.client.Listener;
import com.aliyun.drc.client.message.DataMessage;
import com.aliyun.drc.client.message.ErrorMessage;
import com.aliyun.drc.client.message.Message;
import com.aliyun.drc.client.message.MonitorMessage;
import com.aliyun.drc.client.message.RedirectMessage;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs one subscription on its own thread: finds the store through the cluster managers, reads
 * its messages and hands them to the listeners. A failure ends the thread after handleException.
 */
public class DRCClientImpl implements DRCClient {

    private final DRCConfig config;
    private final ClusterManagers managers;
    /**
     * Copy-on-write so addListener is allowed while serve iterates.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final Object lock = new Object();
    private volatile boolean stopped;
    private volatile boolean suspended;
    /**
     * Volatile so stopService, on another thread, sees and closes the proxy serve is using,
     * including one swapped in after a redirect.
     */
    private volatile ServerProxy server;
    private Thread thread;

    public DRCClientImpl(Properties properties) {
        this.config = new DRCConfig(properties);
        this.managers = new ClusterManagers(properties.getProperty("manager.host"));
    }

    @Override
    public void addDataFilter(DataFilter filter) {
        config.setDataFilter(filter);
    }

    @Override
    public void usePublicIp() {
        config.setUsePublicIp();
    }

    @Override
    public void initService(String user, String topic, String password, Checkpoint checkpoint, String blackList) {
        config.init(user, topic, password, checkpoint, blackList);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public Thread startService() {
        // A new thread per call; before initService the topic is null, naming it
        // "drc-client-null".
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "drc-client-" + config.getDbname());
        thread.start();
        return thread;
    }

    private void serve() {
        // Read once, so a writer.type change after start has no effect; the flag goes to every
        // getResponse call.
        boolean binary = config.isBinaryFormat();
        MessageId messageId = new MessageId(config.getDbname());
        try {
            server = managers.findStore(config);
            while (!stopped) {
                Message message = server.getResponse(binary);
                // Checked after a message arrives: that message is held until resume, and dropped
                // by the break below if stop came meanwhile.
                waitWhileSuspended();
                if (stopped) {
                    break;
                }
                if (!binary) {
                    messageId.meet(message.getId());
                }
                // A listener that throws ends the loop; the exception then goes to every
                // listener's handleException.
                if (message instanceof DataMessage) {
                    for (Listener listener : listeners) {
                        listener.notify((DataMessage) message);
                    }
                } else if (message instanceof MonitorMessage) {
                    MonitorMessage monitor = (MonitorMessage) message;
                    for (Listener listener : listeners) {
                        listener.notifyRuntimeLog(monitor.getLevel(), monitor.getLog());
                    }
                } else if (message instanceof RedirectMessage) {
                    // Close the old proxy before asking the managers for another, and restart
                    // message id tracking from the topic.
                    server.close();
                    server = managers.findClusterManager(config, (RedirectMessage) message);
                    if (server == null) {
                        throw new DRCClientException("No cluster manager takes the redirected request");
                    }
                    messageId.reset(config.getDbname());
                } else if (message instanceof ErrorMessage) {
                    throw new DRCClientException(((ErrorMessage) message).getError());
                }
            }
        } catch (Exception e) {
            // Once stopService has set stopped, the exception is not reported to listeners.
            if (!stopped) {
                for (Listener listener : listeners) {
                    listener.handleException(e);
                }
            }
        } finally {
            if (server != null) {
                server.close();
            }
        }
    }

    private void waitWhileSuspended() throws InterruptedException {
        synchronized (lock) {
            // The loop guards against spurious wakeups and ends when stopService sets stopped.
            while (suspended && !stopped) {
                lock.wait();
            }
        }
    }

    @Override
    public void stopService() throws InterruptedException {
        stopped = true;
        // Wakes a serve thread parked in waitWhileSuspended so it sees stopped and exits.
        resume();
        if (server != null) {
            server.close();
        }
        // Skipped when a listener calls stop on the serve thread, which would otherwise join
        // itself forever.
        if (thread != null && thread != Thread.currentThread()) {
            thread.join();
        }
    }

    @Override
    public void suspend() {
        // Only a flag; serve pauses when it next returns from getResponse, not at once.
        suspended = true;
    }

    @Override
    public void resume() {
        synchronized (lock) {
            // Cleared under the lock with notifyAll so a waiter cannot miss the change between its
            // check and its wait.
            suspended = false;
            lock.notifyAll();
        }
    }
}
