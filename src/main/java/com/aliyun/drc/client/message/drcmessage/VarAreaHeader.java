package com.aliyun.drc.client.message.drcmessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The header in front of each binary record: an unsigned int (little-endian) message size that
 * counts these four bytes and the body after them.
 */
public class VarAreaHeader {

    public static class MsgHeader {
        private long messageSize;

        public long getMessageSize() {
            return messageSize;
        }
    }

    private final MsgHeader msgHeader = new MsgHeader();
    private final byte[] rawData = new byte[4];

    public void parseFrom(DataInputStream is) throws IOException {
        is.readFully(rawData);
        msgHeader.messageSize = CIOUtil.readUnsignedInt(new DataInputStream(new ByteArrayInputStream(rawData)));
    }

    public MsgHeader getMsgHeader() {
        return msgHeader;
    }

    public byte[] getRawData() {
        return rawData;
    }
}
