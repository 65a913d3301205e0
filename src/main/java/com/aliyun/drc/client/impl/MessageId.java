/*
 * Checks that message ids seen for one task arrive consecutively starting at 0, failing on any gap
 * or repeat.
 */
package com.aliyun.drc.client.impl;

import com.aliyun.drc.client.DRCClientException;

public class MessageId {

    private String taskname;
    private long id = -1;

    public MessageId(String taskname) {
        this.taskname = taskname;
    }

    /**
     * If the last id was 4, meet(6) throws, expecting 5; reset restores -1, so the next id must be
     * 0.
     */
    public void meet(long id) throws DRCClientException {
        if (this.id != id - 1) {
            throw new DRCClientException(
                    "Task " + taskname + " get unordered message, " + "expected message id: " + (this.id + 1)
                            + " but real is " + id);
        }
        this.id = id;
    }

    public void reset(String taskname) {
        this.id = -1;
        this.taskname = taskname;
    }
}
