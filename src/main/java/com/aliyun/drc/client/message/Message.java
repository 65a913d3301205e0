package com.aliyun.drc.client.message;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One message of the store's stream: its id, its type (100 data, 200 monitor, 300 redirect,
 * 400 error), the attribute lines that preceded it and the body that mergeFrom reads.
 */
public abstract class Message {

    private long id;
    private int type;
    private final Map<String, String> attributes = new HashMap<String, String>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void addAttributes(Map<String, String> attributes) {
        this.attributes.putAll(attributes);
    }

    public abstract void mergeFrom(DataInputStream reader) throws IOException;
}
