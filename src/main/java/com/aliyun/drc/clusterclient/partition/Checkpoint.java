package com.aliyun.drc.clusterclient.partition;

import com.aliyun.drc.client.message.DataMessage;

/**
 * A partition's checkpoint: the last record acked, committed as its toString and handed back in
 * later assignments as the offset that Checkpoint(String) reads.
 */
public class Checkpoint extends com.aliyun.drc.client.impl.Checkpoint {

    /**
     * Reads the six fields "ip:port:file:offset:timestamp:recordId" of toString; empty ones stay
     * null.
     */
    public Checkpoint(String offset) {
        String[] fields = offset.split(":", -1);
        setServerId(join(fields[0], fields[1], ":"));
        setPosition(join(fields[3], fields[2], "@"));
        setTimestamp(join(fields[4], "", ""));
        setRecordId(join(fields[5], "", ""));
    }

    public Checkpoint(DataMessage.Record record) {
        setCheckpoint(record);
    }

    public void setCheckpoint(DataMessage.Record record) {
        setServerId(record.getServerId());
        setPosition(record.getCheckpoint());
        setTimestamp(record.getTimestamp());
        setRecordId(record.getId());
    }

    public String getInstance() {
        return getServerId();
    }

    public String getFilePosition() {
        return getPosition();
    }

    /** Null when absent. */
    public String getId() {
        return getRecordId();
    }

    private static String join(String first, String second, String separator) {
        if (second.isEmpty()) {
            return first.isEmpty() ? null : first;
        }
        return first + separator + second;
    }
}
