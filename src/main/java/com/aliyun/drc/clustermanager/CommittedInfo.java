package com.aliyun.drc.clustermanager;

import com.aliyun.drc.client.impl.CmResp;

/**
 * Reply to a commit.
 */
public class CommittedInfo extends CmResp {
}
