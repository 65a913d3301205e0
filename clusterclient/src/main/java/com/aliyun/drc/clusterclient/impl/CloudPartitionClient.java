/*
 * Runs one DRC MySQL client for one partition of a cluster subscription. The constructor builds
 * the client from a copy of the cluster properties plus the partition's table mapping. It then
 * registers a data filter and a listener adapter that feeds records into the partition, the notify
 * controller and the notifier, and initializes the client from the initial offset. start launches
 * the client's service thread and close stops it and joins; offset and getMetrics read state held
 * by the partition and the notify controller. clientThread stays set after close, so an instance
 * can be started only once.
 */
package com.aliyun.drc.clusterclient.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.aliyun.drc.client.DRCClient;
import com.aliyun.drc.client.DRCClientFactory;
import com.aliyun.drc.client.DataFilter;
import com.aliyun.drc.client.DataFilterBase;
import com.aliyun.drc.clusterclient.ClusterContext;
import com.aliyun.drc.clusterclient.message.ClusterMessage;
import com.aliyun.drc.clusterclient.partition.Checkpoint;
import com.aliyun.drc.clusterclient.partition.CloudPartitionImpl;
import com.taobao.drc.clusterclient.MessageNotifier;
import com.taobao.drc.clusterclient.NotifyController;
import com.taobao.drc.clusterclient.PartitionClient;
import com.taobao.drc.clusterclient.clustermanager.PartitionInfo;
import com.taobao.drc.clusterclient.partition.IPartition;
import com.taobao.drc.clusterclient.util.Time;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudPartitionClient implements PartitionClient<Checkpoint> {

    private static final Logger logger = LoggerFactory.getLogger(CloudPartitionClient.class);

    private final ClusterContext context;

    private final PartitionInfo partitionInfo;

    private final MessageNotifier<ClusterMessage> notifier;

    private final String initOffset;

    private final NotifyController<ClusterMessage> notifyController;

    private final CloudPartitionImpl partition;

    private final DRCClient client;

    private Thread clientThread;

    private String filterDbTable;

    public CloudPartitionClient(ClusterContext context, PartitionInfo partitionInfo, MessageNotifier<ClusterMessage> notifier, String initOffset, String filterDbTable) throws Exception {
        this.context = context;
        this.partitionInfo = partitionInfo;
        this.notifier = notifier;
        this.initOffset = initOffset;

        notifyController = new NotifyController<ClusterMessage>(Time.SYSTEM);
        partition = new CloudPartitionImpl(context, partitionInfo);

        Properties properties = new Properties();

        // Copies into a fresh Properties so the meta mapping added below goes only to this
        // partition's client and leaves the context's own properties unchanged.
        properties.putAll(context.getProperties());

        if (partitionInfo.getTables() != null && !partitionInfo.getTables().isEmpty()) {
            //tables info to json string
            properties.setProperty(ClusterContext.TAG_META_MAPPING, JSON.toJSONString(partitionInfo.getTables(), SerializerFeature.SortField));
        }

        client = DRCClientFactory.create(DRCClientFactory.Type.MYSQL, properties);
        // Must be assigned before initClient, because parseDataFilter reads it.
        this.filterDbTable = filterDbTable;

        initClient();
    }

    private void initClient() throws Exception {
        // The network mode, filter and listener are set before initService; the credentials come
        // from the cluster context and the topic from the partition.
        if (context.isUsePublicIp()) {
            client.usePublicIp();
        }
        client.addDataFilter(parseDataFilter());
        client.addListener(new CloudClientListenerAdapter(partition, notifyController, notifier, context.getDataType()));
        client.initService(
                context.getAppGroupUserName(),
                partitionInfo.getTopic(),
                context.getAppGroupPassword(),
                parseCheckpoint(initOffset),
                null);
    }

    /**
     * Parses the offset string through the partition-aware Checkpoint and copies over only the
     * fields it found (server id, position, timestamp, record id), leaving the others at the DRC
     * client's defaults.
     */
    private com.aliyun.drc.client.impl.Checkpoint parseCheckpoint(String offset) {
        Checkpoint checkpoint = new Checkpoint(offset, partition);
        com.aliyun.drc.client.impl.Checkpoint drcClientCheckpoint = new com.aliyun.drc.client.impl.Checkpoint();
        if (checkpoint.getInstance() != null) {
            drcClientCheckpoint.setServerId(checkpoint.getInstance());
        }
        if (checkpoint.getFilePosition() != null) {
            drcClientCheckpoint.setPosition(checkpoint.getFilePosition());
        }
        if (checkpoint.getTimestamp() != null) {
            drcClientCheckpoint.setTimestamp(checkpoint.getTimestamp());
        }
        if (checkpoint.getId() != null) {
            drcClientCheckpoint.setRecordId(checkpoint.getId());
        }
        return drcClientCheckpoint;
    }

    private DataFilterBase parseDataFilter() {
        // A non-empty explicit db/table filter replaces the partition's own filter; only the
        // filter derived from the partition is logged.
        if (StringUtils.isNotEmpty(filterDbTable)) {
            return new DataFilter(filterDbTable);
        } else {
            //get filter string
            final String filterStr = partitionInfo.makeFilterString();

            logger.info("CloudPartitionClient Filter for partition [{}][{}][{}]: [{}]", context.getAppGuid(), context.getAppGroup(), partitionInfo.getPartition(), filterStr);
            return new DataFilter(filterStr);
        }


    }

    public void start() throws IOException {
        if (clientThread != null) {
            throw new IllegalStateException("Client for partition [" + partitionInfo + "] has already started");
        } else {
            try {
                // startService returns the thread running the client; storing it marks this
                // instance as started.
                clientThread = client.startService();
                clientThread.setName("DTS-DRCClient-" + partition.getName() + "-Thread");
                // Errors that escape that thread are only logged, so isActive is the way to notice
                // that it died.
                clientThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        logger.error(t.getName() + ", " + e.toString());
                    }
                });
            } catch (IOException e) {
                // An IOException passes through unchanged; any other failure is wrapped in
                // IllegalStateException.
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public boolean isActive() {
        // False before start and after the service thread has ended.
        return (clientThread != null && clientThread.isAlive());
    }

    public String offset() {
        if (client != null) {
            // Reports the partition's current checkpoint as a string, or null when it has none
            // yet.
            Checkpoint checkpoint = partition.getCheckpoint();
            if (checkpoint != null) {
                return checkpoint.toString();
            }
        }
        return null;
    }

    public NotifyController getNotifyController() {
        return notifyController;
    }

    public IPartition<Checkpoint> getPartition() {
        return partition;
    }

    public void close() throws IOException {
        // A client that was never started has nothing to stop.
        if (clientThread == null) {
            return;
        } else {
            try {
                client.stopService();
                // Waits with no time limit for the service thread to finish after stopService.
                clientThread.join();
            } catch (IOException e) {
                logger.error("Failed to stop client", e);
                throw e;
            } catch (Exception e) {
                logger.error("Failed to stop client", e);
                throw new IllegalStateException(e);
            }
        }
    }

    public Map<String, Object> getMetrics() {
        // The TreeMap sorts the output by key; when a key is present in both maps, the notify
        // controller's value overwrites the partition's.
        Map<String, Object> map = new TreeMap<String, Object>();
        map.putAll(partition.getMetrics());
        map.putAll(notifyController.getMetrics());
        return map;
    }
}
