/*
 * Contract for one assigned partition. The pool supplies the cluster, register, router info, guid,
 * ip and seq. The partition then reports liveness through sendHeartbeat, keeps the latest
 * acknowledged record through ackAsConsumed and commits it with forceActAsConsumed.
 */
package com.aliyun.drc.clusterclient.partition;

import com.aliyun.drc.client.message.DataMessage;
import com.aliyun.drc.clusterclient.impl.ClientCluster;
import com.aliyun.drc.clustermanager.Register;
import com.aliyun.drc.regionmanager.RegionRouterInfo;

public interface Partition {
    public String getName();
    public void setClientCluster(ClientCluster cluster);
    public void setRegister(Register register);
    public void setGuid(String guid);
    public String getGuid();
    public void setTopic(String topic);
    public void setIp(String ip);
    public void setSeq(String seq);
    public void sendHeartbeat();
    public void setHeartbeatTimeInSec(long t);
    public long getHeartbeatTimeInSec();
    public void ackAsConsumed(DataMessage.Record record);
    public void forceActAsConsumed() throws Exception;
    void setRegionRouterInfo(RegionRouterInfo regionRouterInfo);
}
