/*
 * Creates a CloudPartitionClient for a partition, passing the context, partition info, notifier,
 * initial offset and db/table filter straight through. Construction also initializes the DRC
 * client, so its exceptions surface from create.
 */
package com.aliyun.drc.clusterclient.impl;

import com.aliyun.drc.clusterclient.ClusterContext;
import com.aliyun.drc.clusterclient.message.ClusterMessage;
import com.taobao.drc.clusterclient.MessageNotifier;
import com.taobao.drc.clusterclient.PartitionClient;
import com.taobao.drc.clusterclient.PartitionClientFactory;
import com.taobao.drc.clusterclient.clustermanager.PartitionInfo;

public class CloudPartitionClientFactory implements PartitionClientFactory<ClusterContext, MessageNotifier<ClusterMessage>> {

    @Override
    public PartitionClient create(ClusterContext context, PartitionInfo partitionInfo, MessageNotifier<ClusterMessage> notifier, String initOffset, String filterDbTable) throws Exception {
        return new CloudPartitionClient(context, partitionInfo, notifier, initOffset, filterDbTable);
    }
}
