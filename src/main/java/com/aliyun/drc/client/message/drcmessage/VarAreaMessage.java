/*
 * Holds one self-describing binary message. parse reads a header through VarAreaHeader and then
 * the body it announces, keeping both in one byte array. Accessors take an offset into the body,
 * read a type byte there and decode a string, a list of byte strings or a typed numeric array; the
 * type byte's 0x10 bit marks an array and its low four bits the element type, and getString and
 * getByteString also treat 0x20 as null. The decoding accessors throw until a parse has completed.
 */
package com.aliyun.drc.client.message.drcmessage;

import com.aliyun.drc.client.message.ByteString;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class VarAreaMessage {

    /**
     * Set once the body is fully read; every decoding accessor checks it.
     */
    private boolean parsedOK = false;
    private VarAreaHeader header = null;
    private byte[] data = null;
    /**
     * Length of the raw header kept at the front of data; body offsets are shifted by it.
     */
    private int previousBytesLength = 0;
    private int len = 0;
    /**
     * Marks an absent list offset in getByteStringList.
     */
    private static final long MAX_LONG = -1L;

    /**
     * 100 MiB cap on the announced message size.
     */
    private static final int MESSAGE_LENGTH_THRESHOLD = 104857600;

    public byte[] getRawData() {
        return data;
    }

    public void parse(DataInputStream is) throws IOException {
        header = new VarAreaHeader();
        header.parseFrom(is);

        len = (int) header.getMsgHeader().getMessageSize();
        // Sizes of 4 or less, or above the cap, are rejected before any buffer is allocated.
        if (len <= 4 || len > MESSAGE_LENGTH_THRESHOLD) {
            throw new IOException("Header shows message size " + len + " less than 4 or bigger then 100m");
        }

        // The body read below is four bytes shorter than the announced size; size 1004 with a
        // 12-byte raw header gives a 1000-byte body and a 1012-byte data array.
        len = len - 4;

        previousBytesLength = header.getRawData().length;

        // Keep the raw header bytes in front of the body
        data = new byte[len + previousBytesLength];
        for (int i = 0; i < previousBytesLength; ++i) {
            data[i] = header.getRawData()[i];
        }

        // readFully blocks until the whole body arrives and throws EOFException if the stream ends
        // first.
        is.readFully(data, previousBytesLength, len);
        parsedOK = true;
    }

    public DataInputStream getDataInputStream() throws IOException {
        if (data == null) {
            throw new IOException("data[] in VarAreaMessage is null");
        }
        // The stream covers the body only, skipping the header bytes.
        return new DataInputStream(new ByteArrayInputStream(data, previousBytesLength, len));
    }

    public String getString(int offset, String encoding) throws IOException {
        if (!parsedOK) {
            throw new IOException("Message not parsed");
        }

        if (offset < 0) {
            throw new IOException("String offset is negative " + offset);
        }

        // The offset is relative to the body, so the header length is added to it.
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(data,
                offset + previousBytesLength, data.length - offset - previousBytesLength));
        byte t = is.readByte();
        // An array here is an error, the 0x20 flag means null, and anything else is read as a
        // string in the given encoding.
        if ((t & 0x10) != 0) {
            throw new IOException("Get string failed, message data category array");
        } else if ((t & 0x20) != 0) {
            return null;
        } else {
            return CIOUtil.readString(is, encoding);
        }
    }

    public ByteString getByteString(int offset) throws IOException {
        if (!parsedOK) {
            throw new IOException("Message not parsed");
        }

        DataInputStream is = new DataInputStream(new ByteArrayInputStream(data,
                offset + previousBytesLength, data.length - offset - previousBytesLength));
        byte t = is.readByte();
        if ((t & 0x10) != 0) {
            throw new IOException("Get string failed, message data category array");
        } else if ((t & 0x20) != 0) {
            return null;
        } else {
            return CIOUtil.readByteString(is);
        }
    }

    public List<ByteString> getByteStringList(long offset) throws IOException {
        if (!parsedOK) {
            throw new IOException("Message not parsed");
        }

        // -1 means absent, as with colsEncs on records whose version is 1.
        if (offset == MAX_LONG) {
            return null;
        }

        // Offsets beyond the end of the body are rejected before reading.
        if (offset < 0 || offset > data.length - previousBytesLength) {
            throw new IOException("Binary message error: data length: " + data.length + " previous length: " + previousBytesLength + " offset: " + offset);
        }

        int readBytes = 0;
        ByteArrayInputStream bis = new ByteArrayInputStream(data, (int) offset + previousBytesLength,
                data.length - (int) offset - previousBytesLength);
        DataInputStream is = new DataInputStream(bis);
        byte t = is.readByte();
        readBytes += 1;
        // 0x10 marks an array; low nibble 11 means string elements
        if ((t & 0x10) == 0 || (t & 0xF) != 11) {
            throw new IOException("Data type not array or not string");
        }

        long count = CIOUtil.readUnsignedInt(is);
        // An empty list comes back as null, not as an empty list.
        if (count == 0) {
            return null;
        }
        readBytes += 4;
        // available counts the body bytes left after the type byte and count, and the table needs
        // four bytes per offset; with 20 bytes left, count can be at most 4.
        long available = (long) data.length - previousBytesLength - offset - readBytes;
        if (count + 1 > available / 4) {
            throw new IOException("Binary message error: element count " + count + " exceeds remaining data length " + available);
        }
        // count+1 offsets delimit count elements.
        long[] offsets = new long[(int) count + 1];
        for (int i = 0; i < (int) count + 1; ++i) {
            offsets[i] = CIOUtil.readUnsignedInt(is);
            readBytes += 4;
        }
        List<ByteString> lists = new ArrayList<ByteString>();
        for (int i = 0; i < (int) count; ++i) {
            // Equal neighbouring offsets give a null element; otherwise the element starts after
            // the type byte, count and offset table (readBytes) and is one byte shorter than the
            // gap. With count 2, readBytes is 1+4+12=17, and offsets [0,4,4] give a 3-byte element
            // at the list offset+17, then a null.
            if ((int) offsets[i + 1] == (int) offsets[i]) {
                lists.add(null);
            } else {
                lists.add(new ByteString(data, previousBytesLength + (int) offsets[i] + readBytes + (int) offset, (int) offsets[i + 1] - (int) offsets[i] - 1));
            }
        }
        return lists;
    }

    @SuppressWarnings("unchecked")
    List getArray(int offset) throws IOException {
        if (!parsedOK) {
            throw new IOException("Message not parsed");
        }
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(data,
                previousBytesLength + offset, data.length - offset - previousBytesLength));
        byte t = is.readByte();
        if ((t & 0x10) == 0) {
            throw new IOException("Data type not array or not string");
        }
        long count = CIOUtil.readUnsignedInt(is);

        // Count 0 returns null before the element type is checked, so an unknown code with no
        // elements does not throw.
        if (count == 0) {
            return null;
        }

        List lists = null;
        int elementSize = 0;
        Class typeClass = null;

        switch (t & 0x0F) {
            case 1:
                elementSize = 1;
                typeClass = Byte.class;
                lists = new ArrayList<Byte>();
                break;
            case 2:
                elementSize = 1;
                typeClass = Integer.class;
                lists = new ArrayList<Integer>();
                break;
            case 3:
                elementSize = 2;
                typeClass = Short.class;
                lists = new ArrayList<Short>();
                break;
            case 4:
                elementSize = 2;
                typeClass = Integer.class;
                lists = new ArrayList<Integer>();
                break;
            case 5:
                elementSize = 4;
                typeClass = Integer.class;
                lists = new ArrayList<Integer>();
                break;
            case 6:
                elementSize = 4;
                typeClass = Long.class;
                lists = new ArrayList<Long>();
                break;
            case 7:
                elementSize = 8;
                typeClass = Long.class;
                lists = new ArrayList<Long>();
                break;
            case 8:
                elementSize = 8;
                typeClass = BigInteger.class;
                lists = new ArrayList<BigInteger>();
                break;
            default:
                throw new IOException("Unkown type " + t);
        }
        // Elements sit back to back at a fixed width, with no offset table, unlike
        // getByteStringList.
        for (int i = 0; i < (int) count; ++i) {
            switch (elementSize) {
                case 1:
                    if (typeClass == Byte.class) {
                        lists.add(is.readByte());
                    } else if (typeClass == Integer.class) {
                        lists.add(is.readUnsignedByte());
                    }
                    break;
                case 2:
                    if (typeClass == Short.class) {
                        lists.add(CIOUtil.readShort(is));

                    } else if (typeClass == Integer.class) {
                        lists.add(CIOUtil.readUnsignedShort(is));

                    }
                    break;
                case 4:
                    if (typeClass == Integer.class) {
                        lists.add(CIOUtil.readInt(is));
                    } else if (typeClass == Long.class) {
                        lists.add(CIOUtil.readUnsignedInt(is));
                    }
                    break;
                case 8:
                    if (typeClass == Long.class) {
                        lists.add(CIOUtil.readLong(is));
                    } else if (typeClass == BigInteger.class) {
                        throw new IOException("Unsupported unsigned long");
                    }
                    break;
                default:
                    break;
            }
        }

        return lists;
    }
}
