/*
 * Callback that ThreadMonitor runs once a monitored thread has ended.
 */
package com.aliyun.drc.util;

public interface AbnormalThreadHook {

    void notifyThreadFailed(Thread t);
}
