package com.aliyun.drc.client.message;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * A view of length bytes of data from offset on; the bytes are not copied.
 */
public class ByteString {

    private final byte[] data;
    private final int offset;
    private final int length;

    public ByteString(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public String toString(String encoding) throws UnsupportedEncodingException {
        return new String(data, offset, length, encoding);
    }

    @Override
    public String toString() {
        return new String(data, offset, length, Charset.forName("UTF-8"));
    }
}
