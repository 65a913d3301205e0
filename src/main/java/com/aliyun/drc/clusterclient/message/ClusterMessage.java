/*
 * Pairs one change record with the partition it came from so a consumer can acknowledge it.
 * ackAsConsumed only records the checkpoint in the partition; the poll thread commits it later.
 * The partition must be set before acknowledging.
 */
package com.aliyun.drc.clusterclient.message;

import com.aliyun.drc.client.message.DataMessage;
import com.aliyun.drc.clusterclient.partition.Partition;

public class ClusterMessage {
    private Partition partition;
    private DataMessage.Record record;

    public ClusterMessage(DataMessage.Record record){
        this.record = record;
    }

    public void setPartition(Partition partition){
        this.partition = partition;
    }

    public Partition getPartition(){
        return partition;
    }

    public void setRecord(DataMessage.Record record){
        this.record = record;
    }

    public DataMessage.Record getRecord(){
        return record;
    }

    public void ackAsConsumed() {
        partition.ackAsConsumed(record);
    }

}
