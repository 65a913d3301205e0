package com.aliyun.drc.client.impl;

import com.aliyun.drc.client.DataFilter;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A client's settings: the factory's properties and what initService, addDataFilter and
 * usePublicIp give. Properties read here: use.https, writer.type ("data" for the binary format),
 * writer.threshold, socket.timeout and connection.timeout (seconds), group, subGroup,
 * filter.drcmark, filter.txn, casesensitive, filter.longtype, and ipmap.ADDR, the address ("ip"
 * or "ip:port") to reach a store at ADDR by.
 * <p>
 * getParam answers a property, or user, password, topic, checkpoint (a timestamp, or a
 * position) and filter.conditions.
 */
public class DRCConfig {

    private final Properties params = new Properties();
    private Checkpoint checkpoint;
    private DataFilter dataFilter;
    private String blackList;
    private boolean usePublicIp;

    public DRCConfig(Properties properties) {
        params.putAll(properties);
    }

    void init(String user, String topic, String password, Checkpoint checkpoint, String blackList) {
        this.checkpoint = checkpoint;
        this.blackList = blackList;
        put("user", user);
        put("topic", topic);
        put("password", password);
        if (checkpoint != null) {
            String timestamp = checkpoint.getTimestamp();
            put("checkpoint", timestamp != null && !timestamp.isEmpty() ? timestamp : checkpoint.getPosition());
        }
    }

    private void put(String name, String value) {
        if (value != null) {
            params.setProperty(name, value);
        }
    }

    void setDataFilter(DataFilter dataFilter) {
        this.dataFilter = dataFilter;
        put("filter.conditions", dataFilter.toString());
    }

    void setUsePublicIp() {
        this.usePublicIp = true;
    }

    public String getParam(String name) {
        return params.getProperty(name);
    }

    /** The parameters that must have a value before a store is looked for. */
    public List<String> getPersists() {
        return Arrays.asList("user", "password", "topic");
    }

    public String getGroupName() {
        return getParam("user");
    }

    public String getIdentification() {
        return getParam("password");
    }

    public String getDbname() {
        return getParam("topic");
    }

    public Checkpoint getCheckpoint() {
        return checkpoint;
    }

    public DataFilter getDataFilter() {
        return dataFilter;
    }

    public String getBlackList() {
        return blackList;
    }

    public boolean isUsePublicIp() {
        return usePublicIp;
    }

    public boolean getUseHTTPS() {
        return Boolean.parseBoolean(getParam("use.https"));
    }

    public boolean isBinaryFormat() {
        return "data".equals(getParam("writer.type"));
    }

    public int getNumOfRecordsPerBatch() {
        return Integer.parseInt(params.getProperty("writer.threshold", "0"));
    }

    public int getSocketTimeout() {
        return Integer.parseInt(params.getProperty("socket.timeout", "120"));
    }

    public int getConnectionTimeout() {
        return Integer.parseInt(params.getProperty("connection.timeout", "120"));
    }

    /** Null when addr is not mapped. */
    public String getMappedIpPort(String addr) {
        return getParam("ipmap." + addr);
    }

    public String getGroup() {
        return getParam("group");
    }

    public String getSubGroup() {
        return getParam("subGroup");
    }

    public boolean isDrcMarkWorking() {
        String mark = getDRCMark();
        return mark != null && !mark.isEmpty();
    }

    public String getDRCMark() {
        return getParam("filter.drcmark");
    }

    public boolean isTxnMarkRequired() {
        return Boolean.parseBoolean(params.getProperty("filter.txn", "true"));
    }

    public boolean isUseCaseSensitive() {
        return Boolean.parseBoolean(getParam("casesensitive"));
    }

    public boolean isTrimLongType() {
        return Boolean.parseBoolean(getParam("filter.longtype"));
    }
}
