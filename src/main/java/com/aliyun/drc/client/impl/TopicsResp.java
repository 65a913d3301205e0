/*
 * Reply that adds a list of topic names to the common success and error fields.
 */
package com.aliyun.drc.client.impl;

import java.util.List;

public class TopicsResp extends CmResp {

    private List<String> topics;

    public List<String> getTopics() {
        return topics;
    }

    public void setTopics(List<String> topics) {
        this.topics = topics;
    }
}
