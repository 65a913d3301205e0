package com.aliyun.drc.client.impl;

/**
 * Where a subscription starts: a timestamp (epoch seconds), or a binlog position "offset@file"
 * with the id "ip:port" of the server it belongs to. The record id is that of the last record
 * consumed.
 */
public class Checkpoint {

    private String serverId;
    private String position;
    private String timestamp;
    private String recordId;

    public Checkpoint() {
    }

    public Checkpoint(Checkpoint checkpoint) {
        this.serverId = checkpoint.serverId;
        this.position = checkpoint.position;
        this.timestamp = checkpoint.timestamp;
        this.recordId = checkpoint.recordId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    /**
     * Six ':'-separated fields, "ip:port:file:offset:timestamp:recordId", absent ones empty.
     */
    @Override
    public String toString() {
        String[] server = split(serverId, ":");
        String[] pos = split(position, "@");
        return server[0] + ":" + server[1] + ":" + pos[1] + ":" + pos[0] + ":" + text(timestamp) + ":" + text(recordId);
    }

    private static String[] split(String value, String separator) {
        String[] parts = text(value).split(separator, 2);
        return parts.length == 2 ? parts : new String[] {parts[0], ""};
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
