/*
 * Specializes the default partition implementation for Checkpoint and exposes it through the
 * Partition interface.
 */
package com.aliyun.drc.clusterclient.partition;

import com.aliyun.drc.clusterclient.ClusterContext;
import com.taobao.drc.clusterclient.clustermanager.PartitionInfo;
import com.taobao.drc.clusterclient.impl.DefaultPartitionImpl;

public class CloudPartitionImpl extends DefaultPartitionImpl<Checkpoint> implements Partition{

    public CloudPartitionImpl(ClusterContext context,PartitionInfo partitionInfo){
        // The context supplies the cap on buffered records still waiting for acknowledgement.
        super(partitionInfo,context.getMaxCountOfBufferedRecordsNotAcked());
    }
}
