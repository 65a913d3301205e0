/*
 * Polls every registered thread about once a second and calls its hook once it is no longer alive.
 * Being a daemon, it does not keep the JVM running.
 */
package com.aliyun.drc.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A daemon thread that checks the monitored threads every second and tells a thread's hook once
 * that thread has ended.
 */
public class ThreadMonitor extends Thread {

    private final Map<Thread, AbnormalThreadHook> threads = new ConcurrentHashMap<Thread, AbnormalThreadHook>();

    public ThreadMonitor() {
        super("drc-thread-monitor");
        setDaemon(true);
    }

    /**
     * A thread that has not been started yet is not alive, so it is reported on the next pass.
     */
    public void addMonitoredThread(Thread thread, AbnormalThreadHook hook) {
        threads.put(thread, hook);
    }

    @Override
    public void run() {
        while (true) {
            for (Map.Entry<Thread, AbnormalThreadHook> entry : threads.entrySet()) {
                if (!entry.getKey().isAlive()) {
                    // The entry is removed before the hook runs, so each thread is reported only
                    // once.
                    threads.remove(entry.getKey());
                    entry.getValue().notifyThreadFailed(entry.getKey());
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Interrupting the monitor ends it.
                return;
            }
        }
    }
}
