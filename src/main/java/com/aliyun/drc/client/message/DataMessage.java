package com.aliyun.drc.client.message;

import com.aliyun.drc.client.enums.DBType;
import com.aliyun.drc.client.message.drcmessage.BinlogRecord;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A batch of records.
 * <p>
 * Text body: a line with the number of records, then each record as {@link Record#mergeFrom}
 * reads it. In the binary format each message holds one {@link BinlogRecord}.
 */
public class DataMessage extends Message {

    private final List<Record> records = new ArrayList<Record>();

    public List<Record> getRecordList() {
        return records;
    }

    @Override
    public void mergeFrom(DataInputStream reader) throws IOException {
        String count = reader.readLine();
        if (count == null) {
            throw new IOException("Data message ends early");
        }
        for (int i = Integer.parseInt(count); i > 0; i--) {
            Record record = new Record();
            record.mergeFrom(reader);
            records.add(record);
        }
    }

    public void mergeFromBinary(DataInputStream reader) throws IOException {
        BinlogRecord record = new BinlogRecord();
        record.mergeFrom(reader);
        records.add(record);
    }

    /**
     * One change. A record of the text format is this class itself; its layout:
     * <ul>
     * <li>attribute lines "key:value", split at the first ':', up to an empty line: record_type
     * (a {@link Type} name), record_id, db, table, timestamp (epoch seconds), checkpoint
     * (position "offset@file"), server_id ("ip:port"), db_type (a {@link DBType} name), primary and
     * unique (column names, ','-separated), trace_id, thread_id, metadata_version, query_back,
     * first_in_logevent (true or false), field_count; any may be left out but field_count;</li>
     * <li>field_count fields, each a line "name:type:encoding:primary:length" (type the
     * {@link Field.Type} ordinal, primary true or false), then length bytes of value and a '\n';
     * length -1 is a null value.</li>
     * </ul>
     * An update holds each column twice, its old value, then its new one.
     */
    public static class Record {

        /** Begin timestamp of the transaction being read, shared by the records that follow. */
        protected static String gloalTxBeginTimestamp = "0";
        protected static boolean txEnd = true;

        protected List<Field> fields = new ArrayList<Field>();
        protected String timestamp;
        protected String txBeginTimestamp;
        private final Map<String, String> attributes = new HashMap<String, String>();

        public enum Type {
            INSERT, UPDATE, DELETE, REPLACE, HEARTBEAT, BEGIN, COMMIT, ROLLBACK, DDL;

            /** The binary format's operation code is the ordinal. */
            public static Type valueOf(int value) {
                return values()[value];
            }
        }

        public static class Field {

            /** The binary format's column type code is the ordinal; STRING (15) is text. */
            public enum Type {
                INT8, INT16, INT24, INT32, INT64, DECIMAL, FLOAT, DOUBLE, NULL, TIMESTAMP, DATE, TIME,
                DATETIME, YEAR, BIT, STRING, BLOB
            }

            private final String name;
            private final int type;
            private final String encoding;
            private final ByteString value;
            private final boolean primary;

            public Field(String name, int type, String encoding, ByteString value, boolean primary) {
                this.name = name;
                this.type = type;
                this.encoding = encoding;
                this.value = value;
                this.primary = primary;
            }

            public String getFieldname() {
                return name;
            }

            public Type getType() {
                return Type.values()[type];
            }

            public String getEncoding() {
                return encoding;
            }

            /** Null for a SQL NULL. */
            public ByteString getValue() {
                return value;
            }

            public boolean isPrimary() {
                return primary;
            }

            @Override
            public String toString() {
                String text;
                try {
                    text = value == null ? null : value.toString(encoding);
                } catch (UnsupportedEncodingException e) {
                    text = value.toString();
                }
                return name + ":" + text + System.getProperty("line.separator");
            }
        }

        public void mergeFrom(DataInputStream is) throws IOException {
            String line;
            while ((line = is.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    throw new IOException("Parse record attribute " + line + " error");
                }
                attributes.put(line.substring(0, colon), line.substring(colon + 1));
            }
            if (line == null || attributes.get("field_count") == null) {
                throw new IOException("Record ends early");
            }
            timestamp = attributes.get("timestamp");
            for (int i = Integer.parseInt(attributes.get("field_count")); i > 0; i--) {
                String[] header = String.valueOf(is.readLine()).split(":");
                if (header.length != 5) {
                    throw new IOException("Parse field " + header[0] + " error");
                }
                int length = Integer.parseInt(header[4]);
                ByteString value = null;
                if (length >= 0) {
                    byte[] bytes = new byte[length];
                    is.readFully(bytes);
                    value = new ByteString(bytes, 0, length);
                }
                is.readByte();
                fields.add(new Field(header[0], Integer.parseInt(header[1]), header[2], value,
                        Boolean.parseBoolean(header[3])));
            }
        }

        public void parse(byte[] data) throws IOException {
            mergeFrom(new DataInputStream(new ByteArrayInputStream(data)));
        }

        /** Text records keep no raw bytes. */
        public byte[] getRawData() {
            return null;
        }

        public Type getOpt() {
            return Type.valueOf(attributes.get("record_type"));
        }

        public String getId() {
            return attributes.get("record_id");
        }

        public String getDbname() {
            return attributes.get("db");
        }

        public String getTablename() {
            return attributes.get("table");
        }

        /** Epoch seconds. */
        public String getTimestamp() {
            return timestamp;
        }

        /** The binlog position, "offset@file". */
        public String getCheckpoint() {
            return attributes.get("checkpoint");
        }

        public String getServerId() {
            return attributes.get("server_id");
        }

        public DBType getDbType() {
            String type = attributes.get("db_type");
            return type == null ? DBType.UNKNOWN : DBType.valueOf(type);
        }

        public String getPrimaryKeys() {
            return attributes.containsKey("primary") ? attributes.get("primary") : "";
        }

        public String getUniqueColNames() {
            return attributes.containsKey("unique") ? attributes.get("unique") : "";
        }

        public String getTraceId() throws IOException {
            return attributes.get("trace_id");
        }

        public String getThreadId() throws IOException {
            return attributes.get("thread_id");
        }

        public String getMetadataVersion() {
            return attributes.get("metadata_version");
        }

        public boolean isQueryBack() {
            return Boolean.parseBoolean(attributes.get("query_back"));
        }

        public boolean isFirstInLogevent() {
            return Boolean.parseBoolean(attributes.get("first_in_logevent"));
        }

        public int getFieldCount() {
            return getFieldList().size();
        }

        public List<Field> getFieldList() {
            return fields;
        }
    }
}
