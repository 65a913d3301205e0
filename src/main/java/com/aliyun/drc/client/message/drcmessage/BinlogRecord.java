/*
 * Decodes one binlog row record from a var-area message. parse lets VarAreaMessage read the whole
 * message, then decodes its element 0 as a fixed header of flags, id, timestamp, encoding and
 * offsets; the getters later follow those offsets back into the message to read names, values and
 * keys on demand. The header length chooses between an older and a newer field order, and the
 * header version adds trailing fields. parse also reads and updates the inherited txEnd and
 * begin-timestamp fields, and getFieldList builds the column fields lazily and keeps them in the
 * inherited fields list.
 */
package com.aliyun.drc.client.message.drcmessage;

import com.aliyun.drc.client.enums.DBType;
import com.aliyun.drc.client.message.ByteString;
import com.aliyun.drc.client.message.DataMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class BinlogRecord extends DataMessage.Record {

    private static final String DEFAULT_ENCODING = "ASCII";
    private final static String SEP = System.getProperty("line.separator");

    private static final int OLD_VERSION_2_HEADER_LEN = 88;
    private static final int NEW_VERSION_2_HEADER_LEN = 96;

    private static final int VERSION_3_HEADER_LEN = 104;

    /**
     * Header values, all -1 until parse runs. Offsets are positions inside the message body read
     * as unsigned ints, so an all-ones value is 4294967295 and turns into -1 under the (int) casts
     * used below to mean absent.
     */
    private int m_brVersion = -1;
    private int m_srcType = -1;
    private int m_op = -1;
    private int m_lastInLogevent = -1;
    private long m_srcCategory = -1;
    private long m_id = -1;
    private long m_timestamp = -1;
    private long m_encoding = -1;
    private long m_instanceOffset = -1;
    private long m_timemarkOffset = -1;
    private long m_dbNameOffset = -1;
    private long m_tbNameOffset = -1;
    private long m_colNamesOffset = -1;
    private long m_colTypesOffset = -1;
    private long m_fileNameOffset = -1;
    private long m_fileOffset = -1;
    private long m_oldColsOffset = -1;
    private long m_newColsOffset = -1;
    private long m_pkValOffset = -1;
    private long m_pkKeysOffset = -1;
    private long m_ukColsOffset = -1;
    private long m_filterRuleValOffset = -1;
    private long m_tailOffset = -1;
    private long m_colsEncsOffset = -1;

    /**
     * Parsed message that every getter reads from; the same instance is reused by each parse call.
     */
    private VarAreaMessage message = new VarAreaMessage();

    public BinlogRecord() {
        this.fields = new ArrayList<DataMessage.Record.Field>();
    }

    @Override
    public byte[] getRawData() {
        return message.getRawData();
    }

    @Override
    public void parse(byte[] data) throws IOException {
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
        parse(is);
    }

    public void parse(DataInputStream is) throws IOException {
        message.parse(is);

        // Element 0 is the header, read as a list of byte values and copied into a byte array so
        // it can be decoded field by field.
        List<Integer> bytes = message.getArray(0);
        byte[] bytesArray = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); ++i) {
            bytesArray[i] = (byte) bytes.get(i).intValue();
        }
        // The header length tells which field layout follows
        boolean isOldVersion2 = false;
        // With four-byte ints and eight-byte longs, the fields up to colTypes take 52 bytes; the
        // old order adds five ints (72) and the new one an int, two longs and two ints (80); pk
        // keys and uk cols add 8 (80 or 88); colsEncs adds 8 when version is above 1 (88 or 96);
        // version 3 adds two ints (104).
        switch (bytes.size()) {
            case OLD_VERSION_2_HEADER_LEN:
                isOldVersion2 = true;
                break;
            case NEW_VERSION_2_HEADER_LEN:
            case VERSION_3_HEADER_LEN:
                break;

            default:
                throw new IOException("Parsed bytes header size not recogonized: " + bytes.size());
        }

        DataInputStream hs = new DataInputStream(new ByteArrayInputStream(bytesArray));

        m_brVersion = hs.readUnsignedByte();
        m_srcType = hs.readUnsignedByte();
        m_op = hs.readUnsignedByte();
        m_lastInLogevent = hs.readUnsignedByte();
        m_srcCategory = CIOUtil.readUnsignedInt(hs);
        m_id = CIOUtil.readLong(hs);
        m_timestamp = CIOUtil.readLong(hs);
        m_encoding = CIOUtil.readUnsignedInt(hs);
        m_instanceOffset = CIOUtil.readUnsignedInt(hs);
        m_timemarkOffset = CIOUtil.readUnsignedInt(hs);
        m_dbNameOffset = CIOUtil.readUnsignedInt(hs);
        m_tbNameOffset = CIOUtil.readUnsignedInt(hs);
        m_colNamesOffset = CIOUtil.readUnsignedInt(hs);
        m_colTypesOffset = CIOUtil.readUnsignedInt(hs);
        // The newer order moves pkVal ahead of the file fields and reads those two as signed
        // longs.
        if (!isOldVersion2) {
            m_pkValOffset = CIOUtil.readUnsignedInt(hs);
            m_fileNameOffset = CIOUtil.readLong(hs);
            m_fileOffset = CIOUtil.readLong(hs);
            // Only -1 and non-negative values are accepted for these two.
            if (m_fileNameOffset < -1 || m_fileOffset < -1) {
                throw new IOException("f: " + m_fileNameOffset + " and o: " + m_fileOffset + " should both be signed integer");
            }
            m_oldColsOffset = CIOUtil.readUnsignedInt(hs);
            m_newColsOffset = CIOUtil.readUnsignedInt(hs);
        } else {
            m_fileNameOffset = CIOUtil.readUnsignedInt(hs);
            m_fileOffset = CIOUtil.readUnsignedInt(hs);
            m_oldColsOffset = CIOUtil.readUnsignedInt(hs);
            m_newColsOffset = CIOUtil.readUnsignedInt(hs);
            m_pkValOffset = CIOUtil.readUnsignedInt(hs);
        }

        m_pkKeysOffset = CIOUtil.readUnsignedInt(hs);
        m_ukColsOffset = CIOUtil.readUnsignedInt(hs);

        // Versions 2 and 3 carry colsEncs; otherwise it stays -1, getByteStringList returns null
        // for it, and getFieldList falls back to the record encoding.
        if (m_brVersion > 1) {
            m_colsEncsOffset = CIOUtil.readLong(hs);
        }

        if (m_brVersion == 3) {
            m_filterRuleValOffset = CIOUtil.readUnsignedInt(hs);
            m_tailOffset = CIOUtil.readUnsignedInt(hs);
        }

        this.timestamp = Long.toString(m_timestamp);

        DataMessage.Record.Type type = DataMessage.Record.Type.valueOf(m_op);

        // BEGIN starts a transaction at this record's timestamp and clears txEnd.
        if (type == DataMessage.Record.Type.BEGIN) {
            gloalTxBeginTimestamp = timestamp;
            txEnd = false;
        }

        // A record that follows a COMMIT or ROLLBACK without its own BEGIN also starts a new
        // transaction, at its own timestamp.
        if (txEnd) {
            gloalTxBeginTimestamp = timestamp;
        }

        txBeginTimestamp = gloalTxBeginTimestamp;

        // Set only after txBeginTimestamp is copied, so the closing record still carries its own
        // transaction's begin timestamp.
        if (type == DataMessage.Record.Type.COMMIT || type == Type.ROLLBACK) {
            txEnd = true;
        }

    }

    public int getVersion() {
        return m_brVersion;
    }

    @Override
    public DBType getDbType() {
        // Source type 0 is MYSQL and 1 is OCEANBASE; any other value maps to UNKNOWN.
        switch (m_srcType) {
            case 0:
                return DBType.MYSQL;
            case 1:
                return DBType.OCEANBASE;
            default:
                return DBType.UNKNOWN;
        }
    }

    @Override
    public boolean isQueryBack() {
        // Only category 1 counts as query-back; the int cast keeps the low 32 bits of the unsigned
        // value.
        switch ((int) m_srcCategory) {
            case 0:
                return false;
            case 1:
                return true;
            case 2:
                return false;
            case 3:
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean isFirstInLogevent() {
        // True when the fourth header byte equals 1.
        return m_lastInLogevent == 1;
    }

    @Override
    public void mergeFrom(DataInputStream is) throws IOException {
        parse(is);
    }

    @Override
    public Type getOpt() {
        // Decoded again from the stored op byte on each call.
        return DataMessage.Record.Type.valueOf(m_op);
    }

    @Override
    public String getId() {
        return Long.toString(m_id);
    }

    @Override
    public String getDbname() {
        try {
            // An all-ones offset casts to -1 and yields null; decoding errors are printed and also
            // give null.
            if ((int) m_dbNameOffset < 0) {
                return null;
            }
            return message.getString((int) m_dbNameOffset, DEFAULT_ENCODING);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public final String getTablename() {
        // Same null rules as getDbname, applied to the table name offset.
        try {
            if ((int) m_tbNameOffset < 0) {
                return null;
            }
            return message.getString((int) m_tbNameOffset, DEFAULT_ENCODING);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getCheckpoint() {
        // Joined as fileOffset@fileNameOffset, so values 1200 and 3 give "1200@3".
        return m_fileOffset + "@" + m_fileNameOffset;
    }

    @Override
    @Deprecated
    public String getMetadataVersion() {
        return "0";
    }

    @Override
    public String getServerId() {
        try {
            // Same null rules as getDbname, applied to the instance offset.
            if ((int) m_instanceOffset < 0) {
                return null;
            }
            return message.getString((int) m_instanceOffset, DEFAULT_ENCODING);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<ByteString> getFirstPKValue() {
        try {
            // Raw primary key values, or null when the offset is absent or decoding fails.
            if ((int) m_pkValOffset < 0) {
                return null;
            }
            return message.getByteStringList((int) m_pkValOffset);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getPrimaryKeys() {
        try {
            if ((int) m_pkKeysOffset < 0) {
                return "";
            }

            @SuppressWarnings("unchecked")
            List<Integer> pks = message.getArray((int) m_pkKeysOffset);
            List<ByteString> names = message.getByteStringList(m_colNamesOffset);
            StringBuilder pkKeyName = new StringBuilder();
            if (pks != null) {
                for (int idx : pks) {
                    if (pkKeyName.length() != 0) {
                        pkKeyName.append(",");
                    }
                    pkKeyName.append(names.get(idx).toString(DEFAULT_ENCODING));
                }
            }
            return pkKeyName.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String getUniqueColNames() {
        try {
            if ((int) m_ukColsOffset < 0) {
                return "";
            }

            @SuppressWarnings("unchecked")
            List<Integer> uks = message.getArray((int) m_ukColsOffset);
            List<ByteString> names = message.getByteStringList(m_colNamesOffset);
            StringBuilder ukKeyName = new StringBuilder();
            if (uks != null) {
                for (int idx : uks) {
                    if (ukKeyName.length() != 0) {
                        ukKeyName.append(",");
                    }
                    ukKeyName.append(names.get(idx).toString(DEFAULT_ENCODING));
                }
            }
            return ukKeyName.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public int getFieldCount() {
        // Counts fields, not columns: a record with both old and new values yields two fields per
        // column.
        return getFieldList().size();
    }

    @Override
    public List<DataMessage.Record.Field> getFieldList() {
        // A non-empty list is returned as cached; an empty one is rebuilt on every call, including
        // after a failed build.
        if (!fields.isEmpty()) {
            return fields;
        }

        // If any of the four core sections is absent, the list stays empty.
        if ((int) m_colNamesOffset < 0 || (int) m_colTypesOffset < 0
                || (int) m_oldColsOffset < 0 || (int) m_newColsOffset < 0) {
            return fields;
        }

        try {
            List<ByteString> names = message.getByteStringList(m_colNamesOffset);
            @SuppressWarnings("unchecked")
            List<Integer> types = message.getArray((int) m_colTypesOffset);
            List<ByteString> oldValues = message.getByteStringList(m_oldColsOffset);
            List<ByteString> newValues = message.getByteStringList(m_newColsOffset);
            // Record-level encoding, used for every column when no per-column encoding list
            // exists.
            String encoding = message.getString((int) m_encoding, DEFAULT_ENCODING);
            List<ByteString> colEncs = message.getByteStringList(m_colsEncsOffset);

            @SuppressWarnings("unchecked")
            List<Integer> pks = null;
            // pks stays null unless the offset is positive, and then ispk is false for every
            // column.
            if ((int) m_pkKeysOffset > 0) {
                pks = message.getArray((int) m_pkKeysOffset);
            }
            fields = new ArrayList<DataMessage.Record.Field>();
            // Names, types, value lists and encodings are read in parallel by column index i.
            for (int i = 0, size = names.size(); i < size; ++i) {
                boolean ispk = false;
                int type = types.get(i);
                if (pks != null) {
                    ispk = pks.contains(i);
                }

                String realEncoding = encoding;
                // Per-column encodings replace the record encoding one column at a time.
                if (colEncs != null) {
                    realEncoding = colEncs.get(i).toString(DEFAULT_ENCODING);
                    // An empty encoding marks a binary column; a BLOB keeps it and stays binary
                    if (realEncoding.isEmpty() && type != DataMessage.Record.Field.Type.BLOB.ordinal()) {
                        realEncoding = DEFAULT_ENCODING;
                    }
                }

                // A BLOB column with a charset is treated as text
                if (!realEncoding.isEmpty() && (type == DataMessage.Record.Field.Type.BLOB.ordinal())) {
                    type = DataMessage.Record.Field.Type.STRING.ordinal();
                }

                // For each column the old-value field is added before the new-value field, so N
                // columns with both lists give 2N fields in that interleaved order.
                if (oldValues != null) {
                    fields.add(new Field(names.get(i).toString(DEFAULT_ENCODING), type, realEncoding, oldValues.get(i), ispk));
                }

                if (newValues != null) {
                    fields.add(new Field(names.get(i).toString(DEFAULT_ENCODING), type, realEncoding, newValues.get(i), ispk));
                }
            }

        } catch (IOException e) {
            // The partial list is cleared so callers never see a half-built field list.
            e.printStackTrace();
            fields.clear();
        }
        return fields;
    }

    @SuppressWarnings("unchecked")
    public List<Long> getTimemarks() throws IOException {
        // Raw cast; the actual element class depends on the array's type byte.
        return message.getArray((int) m_timemarkOffset);
    }

    @Override
    public String getTraceId() throws IOException {
        // The trace id is the third entry of the filter-rule list; fewer than three entries or a
        // null third entry gives null.
        List<ByteString> list = message.getByteStringList(m_filterRuleValOffset);
        if (list == null || list.size() == 0 || list.size() < 3 || list.get(2) == null) {
            return null;
        } else {
            return list.get(2).toString();
        }
    }

    @Override
    public String getThreadId() throws IOException {
        // Needs at least four entries; [0x10,0x27,0,0] gives 16 + 39*256 = 10000.
        List<Integer> list = message.getArray((int) m_tailOffset);
        if (list == null || list.size() == 0) {
            return null;
        } else {
            // Little-endian thread id from the first four tail bytes
            long threadId = 0;
            threadId += list.get(0);
            threadId += (long) list.get(1) << 8;
            threadId += (long) list.get(2) << 16;
            threadId += (long) list.get(3) << 24;

            return String.valueOf(threadId);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {

    }

    /**
     * Deserialization rebuilds the record by parsing the var-area bytes straight from the object
     * stream.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        parse(new DataInputStream(in));
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("type:" + getOpt()).append(SEP);
        builder.append("record_id:" + getId()).append(SEP);
        builder.append("db:" + getDbname()).append(SEP);
        builder.append("tb:" + getTablename()).append(SEP);
        builder.append("serverId:" + getServerId()).append(SEP);
        builder.append("checkpoint:" + getCheckpoint()).append(SEP);
        builder.append("primary_value:" + getPrimaryKeys()).append(SEP);
        builder.append("unique_keys:" + getUniqueColNames()).append(SEP);
        builder.append(SEP);
        // Called for its side effect of filling fields, because the loop below reads that list
        // directly.
        getFieldList();
        for (Field field : fields) {
            builder.append(field.toString());
        }
        builder.append(SEP);
        return builder.toString();
    }
}
