package com.aliyun.drc.client;

import com.aliyun.drc.client.message.DataMessage;

public interface Listener {

    void notify(DataMessage message) throws Exception;

    void notifyRuntimeLog(String level, String log) throws Exception;

    /**
     * Called once when the subscription fails; the client's thread then ends.
     */
    void handleException(Exception e);
}
