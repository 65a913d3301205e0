package standin;

import com.aliyun.drc.client.message.DataMessage.Record.Field;
import com.aliyun.drc.client.message.DataMessage.Record.Type;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a record of the binary format as VarAreaHeader, VarAreaMessage and BinlogRecord read it:
 * the size header, then a body of items, the first the 96-byte record header (version 2) as an
 * array of unsigned bytes, the others strings, string arrays and byte arrays that the header
 * points at by their offsets in the body. Everything is little-endian.
 */
class BinaryRecord {

    private static final int STRING = 0x0B;
    private static final int STRING_ARRAY = 0x1B;
    private static final int UINT8_ARRAY = 0x12;
    private static final int HEADER_LENGTH = 96;
    private static final long NONE = 0xFFFFFFFFL;

    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    static byte[] write(JsonNode topic, Type op, JsonNode row, long id, long timestamp, boolean ob) {
        BinaryRecord record = new BinaryRecord();
        record.body.write(new byte[5 + HEADER_LENGTH], 0, 5 + HEADER_LENGTH);
        List<String> names = new ArrayList<String>();
        List<Integer> types = new ArrayList<Integer>();
        List<Integer> primary = new ArrayList<Integer>();
        List<String> olds = new ArrayList<String>();
        List<String> news = new ArrayList<String>();
        List<String> encodings = new ArrayList<String>();
        for (JsonNode column : row.path("columns")) {
            if (column.path("primary").asBoolean()) {
                primary.add(names.size());
            }
            names.add(column.path("name").asText());
            types.add(Field.Type.valueOf(column.path("type").asText()).ordinal());
            olds.add(Store.value(op, column, true));
            news.add(Store.value(op, column, false));
            // a binary column has no charset
            encodings.add(column.path("type").asText().equals("BLOB") ? "" : "UTF-8");
        }
        List<String> none = new ArrayList<String>();
        ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        header.put((byte) 2).put((byte) (ob ? 1 : 0)).put((byte) op.ordinal()).put((byte) 0);
        header.putInt(0).putLong(id).putLong(timestamp);
        header.putInt((int) record.string("UTF-8"));
        header.putInt((int) record.string(topic.path("instance").asText()));
        header.putInt((int) NONE);
        header.putInt((int) (row.has("table") ? record.string(row.path("db").asText()) : NONE));
        header.putInt((int) (row.has("table") ? record.string(row.path("table").asText()) : NONE));
        boolean columns = !names.isEmpty();
        header.putInt((int) (columns ? record.strings(names) : NONE));
        header.putInt((int) (columns ? record.bytes(types) : NONE));
        header.putInt((int) NONE);
        header.putLong(Store.FILE).putLong(Store.offset(id));
        header.putInt((int) (columns ? record.strings(op == Type.UPDATE || op == Type.DELETE ? olds : none) : NONE));
        header.putInt((int) (columns ? record.strings(op == Type.DELETE ? none : news) : NONE));
        header.putInt((int) (primary.isEmpty() ? NONE : record.bytes(primary)));
        header.putInt((int) NONE);
        header.putLong(columns ? record.strings(encodings) : -1);

        byte[] bytes = record.body.toByteArray();
        ByteBuffer.wrap(bytes, 0, 5).order(ByteOrder.LITTLE_ENDIAN).put((byte) UINT8_ARRAY).putInt(HEADER_LENGTH);
        System.arraycopy(header.array(), 0, bytes, 5, HEADER_LENGTH);
        ByteBuffer message = ByteBuffer.allocate(4 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(4 + bytes.length).put(bytes);
        return message.array();
    }

    /** Writes a string item; returns its offset. */
    private long string(String value) {
        byte[] bytes = value.getBytes(StandIns.UTF8);
        return item(ByteBuffer.allocate(5 + bytes.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) STRING).putInt(bytes.length).put(bytes));
    }

    /** Writes a string array item, each value NUL-terminated and a null one empty; returns its offset. */
    private long strings(List<String> values) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteBuffer head = ByteBuffer.allocate(5 + 4 * (values.size() + 1)).order(ByteOrder.LITTLE_ENDIAN);
        head.put((byte) STRING_ARRAY).putInt(values.size()).putInt(0);
        for (String value : values) {
            if (value != null) {
                byte[] bytes = value.getBytes(StandIns.UTF8);
                data.write(bytes, 0, bytes.length);
                data.write(0);
            }
            head.putInt(data.size());
        }
        long offset = item(head);
        body.write(data.toByteArray(), 0, data.size());
        return offset;
    }

    /** Writes an array item of unsigned bytes; returns its offset. */
    private long bytes(List<Integer> values) {
        ByteBuffer item = ByteBuffer.allocate(5 + values.size()).order(ByteOrder.LITTLE_ENDIAN);
        item.put((byte) UINT8_ARRAY).putInt(values.size());
        for (int value : values) {
            item.put((byte) value);
        }
        return item(item);
    }

    private long item(ByteBuffer item) {
        long offset = body.size();
        body.write(item.array(), 0, item.position());
        return offset;
    }
}
