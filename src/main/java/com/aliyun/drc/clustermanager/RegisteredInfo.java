package com.aliyun.drc.clustermanager;

import com.alibaba.fastjson.JSONArray;
import com.aliyun.drc.client.impl.CmResp;

/**
 * Reply to a register or heartbeat: data holds the partitions assigned to the client, each
 * {"partition":{"name":..}, "topic":.., "tables":["db1|db2"], "offset":<checkpoint>}.
 */
public class RegisteredInfo extends CmResp {

    private JSONArray data;

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }
}
