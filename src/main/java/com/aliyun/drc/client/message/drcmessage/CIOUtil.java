/*
 * Reads little-endian values from a DataInputStream, whose own reads are big-endian, by reversing
 * the bytes of each read. The unsigned forms widen the signed result and mask it. readString calls
 * readByteString, which reads the byte count first and then exactly that many bytes, so a stream
 * that ends too soon fails with EOFException from readFully.
 */
package com.aliyun.drc.client.message.drcmessage;

import com.aliyun.drc.client.message.ByteString;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Little-endian reads for the binary format. A string is an unsigned int byte count, then the
 * bytes.
 */
public class CIOUtil {

    public static String readString(DataInputStream in, String encoding) throws IOException {
        return readByteString(in).toString(encoding);
    }

    public static ByteString readByteString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[(int) readUnsignedInt(in)];
        in.readFully(bytes);
        return new ByteString(bytes, 0, bytes.length);
    }

    public static long readUnsignedInt(DataInputStream in) throws IOException {
        // Example: the bytes FF FF FF FF give the int -1, and the mask turns that into 4294967295.
        return readInt(in) & 0xFFFFFFFFL;
    }

    public static int readInt(DataInputStream in) throws IOException {
        // Example: the bytes 01 00 00 00 give 0x01000000 when read big-endian, and 1 once
        // reversed.
        return Integer.reverseBytes(in.readInt());
    }

    public static long readLong(DataInputStream in) throws IOException {
        return Long.reverseBytes(in.readLong());
    }

    public static short readShort(DataInputStream in) throws IOException {
        return Short.reverseBytes(in.readShort());
    }

    public static int readUnsignedShort(DataInputStream in) throws IOException {
        return readShort(in) & 0xFFFF;
    }
}
