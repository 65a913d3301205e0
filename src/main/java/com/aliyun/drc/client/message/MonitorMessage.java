package com.aliyun.drc.client.message;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Text body: two lines, the log level, then the log text.
 */
public class MonitorMessage extends Message {

    private String level;
    private String log;

    public String getLevel() {
        return level;
    }

    public String getLog() {
        return log;
    }

    @Override
    public void mergeFrom(DataInputStream reader) throws IOException {
        level = reader.readLine();
        log = reader.readLine();
    }
}
