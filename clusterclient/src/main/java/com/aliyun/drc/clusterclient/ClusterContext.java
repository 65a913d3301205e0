/*
 * Cluster settings built on the base context. The constructor turns off DrcNet and binary mode and
 * caps unacknowledged buffered records at 8192 and the notify queue at 4096. These setters run
 * after the base constructor, so they set these values last. dataType is an extra field the
 * partition client passes to its listener adapter.
 */
package com.aliyun.drc.clusterclient;

import com.taobao.drc.clusterclient.BaseClusterContext;

import java.util.Properties;

public class ClusterContext extends BaseClusterContext {

    /**
     * Property key under which each partition client stores its tables as a JSON string.
     */
    public static final String TAG_META_MAPPING = "meta.mapping";

    static final int DEFAULT_MAX_COUNT_OF_BUFFERED_RECORDS_NOT_ACKED = 8192;

    static final int DEFAULT_MAX_SIZE_OF_NOTIFY_MESSAGE_QUEUE = 4096;

    private String dataType;

    public ClusterContext() {
        this(new Properties());
    }

    public ClusterContext(Properties properties) {
        super(properties);

        setUseDrcNet(false);
        setUseBinary(false);
        setMaxCountOfBufferedRecordsNotAcked(DEFAULT_MAX_COUNT_OF_BUFFERED_RECORDS_NOT_ACKED);
        setMaxSizeOfNotifyMessageQueue(DEFAULT_MAX_SIZE_OF_NOTIFY_MESSAGE_QUEUE);
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

}
