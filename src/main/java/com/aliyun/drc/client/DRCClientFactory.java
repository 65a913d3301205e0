package com.aliyun.drc.client;

import com.aliyun.drc.client.impl.DRCClientImpl;

import java.util.Properties;

public class DRCClientFactory {

    public enum Type {
        MYSQL
    }

    /**
     * "manager.host" names the cluster manager URL(s), ';'-separated; the other properties are
     * read by DRCConfig.
     */
    public static DRCClient create(Type type, Properties properties) {
        return new DRCClientImpl(properties);
    }
}
