/*
 * Fixes the generic partition contract's checkpoint type to Checkpoint.
 */
package com.aliyun.drc.clusterclient.partition;

import com.taobao.drc.clusterclient.partition.IPartition;

public interface Partition extends IPartition<Checkpoint> {
}
