/*
 * Receives record batches from one partition's client and turns them into ClusterMessage objects
 * tagged with that partition. It passes them to its cluster listener, after any pause the listener
 * asks for. A client error stops the partition through ClientCluster.doStop.
 */
package com.aliyun.drc.clusterclient.impl;

import com.aliyun.drc.client.Listener;
import com.aliyun.drc.client.message.DataMessage;
import com.aliyun.drc.clusterclient.ClusterListener;
import com.aliyun.drc.clusterclient.message.ClusterMessage;
import com.aliyun.drc.clusterclient.partition.Partition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrcClientListener implements Listener {

    private static Logger logger = LoggerFactory.getLogger(DrcClientListener.class);

    private Partition partition;
    private ClusterListener clusterListener;
    private ClientCluster clientCluster;
    private DataTypeEnum dataTypeEnum;

    /**
     * Any data type other than exactly "dml" selects ALL, which keeps DDL records.
     */
    public DrcClientListener(ClusterListener clusterListener, ClientCluster clientCluster, String dataType){
        this.clusterListener = clusterListener;
        this.clientCluster = clientCluster;
        if(dataType.equals("dml")){
            dataTypeEnum = DataTypeEnum.DML;
        }else{
            dataTypeEnum = DataTypeEnum.ALL;
        }
    }

    @Override
    public void notify(DataMessage message) throws Exception {
        List<ClusterMessage> messages = new ArrayList<ClusterMessage>();
        // Each record is forwarded unless it is skipped below; heartbeat records also update the
        // partition's heartbeat time.
        for(DataMessage.Record record : message.getRecordList()){
            switch (record.getOpt()){
                case HEARTBEAT:
                    // The heartbeat timestamp is parsed as an int number of seconds.
                    partition.setHeartbeatTimeInSec(Integer.parseInt(record.getTimestamp()));
                    break;
                case DDL:
                    if(dataTypeEnum == DataTypeEnum.DML){
                        // This continue acts on the for loop and drops the DDL record; when ALL is
                        // selected, DDL falls through and is forwarded.
                        continue;
                    }
                default:
                    break;
            }

            ClusterMessage msg = new ClusterMessage(record);
            msg.setPartition(partition);
            messages.add(msg);
        }
        // A batch with no records left is not delivered and causes no pause.
        if(messages.size() == 0){
            return;
        }

        // setNotifiedPartition returns a wait in milliseconds; sleeping here blocks this client's
        // thread, which slows reading of this partition only.
        long needSleepTime = clusterListener.setNotifiedPartition(partition);
        if(needSleepTime > 0){
            TimeUnit.MILLISECONDS.sleep(needSleepTime);
        }

        clusterListener.notifyWithoutHeartbeat(messages);
    }

    @Override
    public void notifyRuntimeLog(String level, String log) throws Exception {
        logger.warn(level + ":" + log);
    }

    @Override
    public void handleException(Exception e) {
        logger.error("", e);
        // doStop removes the partition from the pool, so if the server still assigns it, the next
        // keepAlive calls doStart for it again.
        clientCluster.doStop(partition.getName());
    }

    public ClusterListener getListener(){
        return this.clusterListener;
    }

    /**
     * setPartition must have been called before notify, handleException or this getter is used.
     */
    public String getParitionName(){
        return partition.getName();
    }

    public void setPartition(Partition partition){
        this.partition = partition;
    }

    public Partition getPartition(){
        return this.partition;
    }
}
