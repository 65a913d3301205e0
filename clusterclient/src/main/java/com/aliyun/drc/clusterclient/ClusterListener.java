/*
 * Base type for user listeners that receive ClusterMessage records from the client.
 */
package com.aliyun.drc.clusterclient;

import com.aliyun.drc.clusterclient.message.ClusterMessage;
import com.taobao.drc.clusterclient.MessageListener;

public abstract class ClusterListener implements MessageListener<ClusterMessage> {
}
