package com.aliyun.drc.client.message;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Text body: one line, the error the store reports.
 */
public class ErrorMessage extends Message {

    private String error;

    public String getError() {
        return error;
    }

    @Override
    public void mergeFrom(DataInputStream reader) throws IOException {
        error = reader.readLine();
    }
}
