/*
 * The handle method checks the topic and the decoded token, then answers errors and redirects as
 * text messages (binary clients get a bare 400 instead) or passes on to stream. The stream method
 * filters the rows by start point, the token's record id, table patterns and transaction markers.
 * It writes them as binary records or as text batches of writer.threshold records, then sends
 * heartbeats each second until a write fails or the thread is interrupted. Each connection gets
 * its own TextStream, whose message ids count up from 0.
 */
package standin;

import com.aliyun.drc.client.message.DataMessage.Record.Field;
import com.aliyun.drc.client.message.DataMessage.Record.Type;
import com.aliyun.drc.client.utils.CipherUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for the store: POST /TOPIC streams the topic's rows from the checkpoint on (a
 * timestamp, or a position "offset@file"), after the record the manager's token names, keeping
 * the tables of filter.conditions less those of filter.blacklist; then a heartbeat record every
 * second while the connection stays open. Text format by default, binary for writer.type=data.
 * The rows of a topic have record ids 1, 2, ... and positions "100@1", "200@1", ...; a topic with
 * "redirect": true sends text clients to the cluster manager.
 */
class Store implements HttpHandler {

    private static final int DATA = 100;
    private static final int MONITOR = 200;
    private static final int REDIRECT = 300;
    private static final int ERROR = 400;

    private final JsonNode data;

    Store(JsonNode data) {
        this.data = data;
    }

    /** The binlog file all of a topic's rows are in. */
    static final long FILE = 1;

    /** The offset in FILE of the row with this record id. */
    static long offset(long id) {
        return id * 100;
    }

    /** The token the manager hands out with this store's address. */
    static String ticket(String consumer, String topic, String checkpoint) {
        return CipherUtils.encrypt("consumer=" + consumer + "&topic=" + topic + "&checkpoint=" + checkpoint);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String topic = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> form = StandIns.parameters(exchange);
        Map<String, String> ticket = StandIns.decodeToken(form.get("token"));
        String error = null;
        if (!data.path("topics").has(topic)) {
            error = "unknown topic " + topic;
        } else if (ticket == null || !topic.equals(ticket.get("topic")) || !String.valueOf(form.get("username")).equals(ticket.get("consumer"))) {
            error = "bad token for topic " + topic;
        }
        boolean binary = "data".equals(form.get("writer.type"));
        if (error != null && binary) {
            StandIns.reply(exchange, 400, error);
            return;
        }
        if (error != null || (!binary && data.path("topics").path(topic).path("redirect").asBoolean())) {
            exchange.sendResponseHeaders(200, 0);
            TextStream out = new TextStream(exchange.getResponseBody());
            if (error != null) {
                out.message(ERROR, (error + "\n").getBytes(StandIns.UTF8));
            } else {
                out.message(REDIRECT, "user,password,topic\ncheckpoint,filter.conditions\n".getBytes(StandIns.UTF8));
            }
            exchange.close();
            return;
        }
        String[] committed = String.valueOf(ticket.get("checkpoint")).split(":", -1);
        stream(exchange, topic, form, committed.length == 6 && !committed[5].isEmpty() ? Long.parseLong(committed[5]) : 0);
    }

    /** Streams the topic's rows from the form's checkpoint on, less those up to record id skipThrough. */
    void stream(HttpExchange exchange, String topicName, Map<String, String> form, long skipThrough) throws IOException {
        JsonNode topic = data.path("topics").path(String.valueOf(topicName));
        boolean binary = "data".equals(form.get("writer.type"));
        String checkpoint = String.valueOf(form.get("checkpoint"));
        boolean byPosition = checkpoint.contains("@");
        long start = Long.parseLong(byPosition ? checkpoint.substring(0, checkpoint.indexOf('@')) : checkpoint);
        boolean caseSensitive = "true".equals(form.get("casesensitive"));
        Pattern tables = tables(form.get("filter.conditions"), caseSensitive);
        Pattern blackList = tables(form.get("filter.blacklist"), caseSensitive);
        boolean txn = !"false".equals(form.get("filter.txn"));
        int threshold = form.get("writer.threshold") == null ? 100 : Integer.parseInt(form.get("writer.threshold"));

        exchange.sendResponseHeaders(200, 0);
        OutputStream body = exchange.getResponseBody();
        TextStream text = binary ? null : new TextStream(body);
        if (!binary) {
            text.message(MONITOR, ("INFO\nstreaming " + topicName + " from " + checkpoint + "\n").getBytes(StandIns.UTF8));
        }
        List<byte[]> batch = new ArrayList<byte[]>();
        long lastId = 0;
        JsonNode rows = topic.path("rows");
        try {
            for (int i = 0; i < rows.size(); i++) {
                JsonNode row = rows.get(i);
                long id = i + 1;
                Type op = Type.valueOf(row.path("op").asText());
                String table = row.path("db").asText() + "." + row.path("table").asText();
                if ((byPosition ? offset(id) : row.path("timestamp").asLong()) < start || id <= skipThrough
                        || (row.has("table") && ((tables != null && !tables.matcher(table).matches())
                                || (blackList != null && blackList.matcher(table).matches())))
                        || (!txn && (op == Type.BEGIN || op == Type.COMMIT || op == Type.ROLLBACK))) {
                    continue;
                }
                lastId = id;
                byte[] record = record(binary, topic, op, row, id, row.path("timestamp").asLong());
                if (binary) {
                    body.write(record);
                } else {
                    batch.add(record);
                    if (batch.size() >= threshold) {
                        text.data(batch);
                    }
                }
            }
            if (!binary) {
                text.data(batch);
            }
            while (true) {
                byte[] heartbeat = record(binary, topic, Type.HEARTBEAT, StandIns.mapper.createObjectNode(), lastId,
                        System.currentTimeMillis() / 1000);
                if (binary) {
                    body.write(heartbeat);
                    body.flush();
                } else {
                    batch.add(heartbeat);
                    text.data(batch);
                }
                Thread.sleep(1000);
            }
        } catch (IOException e) {
            // the client went away
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    /** "db.table|db.table|" with '*' for any name, as one pattern; null for an empty filter. */
    private static Pattern tables(String filter, boolean caseSensitive) {
        List<String> parts = new ArrayList<String>();
        for (String part : (filter == null ? "" : filter).split("\\|")) {
            if (!part.isEmpty()) {
                parts.add(Pattern.quote(part).replace("*", "\\E.*\\Q"));
            }
        }
        return parts.isEmpty() ? null : Pattern.compile(String.join("|", parts), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
    }

    private byte[] record(boolean binary, JsonNode topic, Type op, JsonNode row, long id, long timestamp) throws IOException {
        boolean ob = topic.path("type").asText().matches("(?i)oceanbase|ob");
        return binary ? BinaryRecord.write(topic, op, row, id, timestamp, ob) : textRecord(topic, op, row, id, timestamp, ob);
    }

    /** The column's old value (updates and deletes) or new one (the rest), null for a SQL NULL. */
    static String value(Type op, JsonNode column, boolean old) {
        JsonNode value = column.path(old && op == Type.UPDATE ? "old" : "value");
        return value.isNull() || value.isMissingNode() ? null : value.asText();
    }

    /** A record as DataMessage.Record reads it. */
    private static byte[] textRecord(JsonNode topic, Type op, JsonNode row, long id, long timestamp, boolean ob)
            throws IOException {
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        StringBuilder primary = new StringBuilder();
        int fieldCount = 0;
        for (JsonNode column : row.path("columns")) {
            String name = column.path("name").asText();
            if (column.path("primary").asBoolean()) {
                primary.append(primary.length() == 0 ? "" : ",").append(name);
            }
            for (boolean old : new boolean[] {true, false}) {
                if (old ? op != Type.UPDATE && op != Type.DELETE : op == Type.DELETE) {
                    continue;
                }
                String value = value(op, column, old);
                byte[] bytes = value == null ? new byte[0] : value.getBytes(StandIns.UTF8);
                fields.write((name + ":" + Field.Type.valueOf(column.path("type").asText()).ordinal() + ":UTF-8:"
                        + column.path("primary").asBoolean() + ":" + (value == null ? -1 : bytes.length) + "\n")
                        .getBytes(StandIns.UTF8));
                fields.write(bytes);
                fields.write('\n');
                fieldCount++;
            }
        }
        StringBuilder head = new StringBuilder();
        head.append("record_type:").append(op).append("\nrecord_id:").append(id);
        if (row.has("table")) {
            head.append("\ndb:").append(row.path("db").asText()).append("\ntable:").append(row.path("table").asText());
        }
        head.append("\ntimestamp:").append(timestamp).append("\ncheckpoint:").append(offset(id)).append("@").append(FILE);
        head.append("\nserver_id:").append(topic.path("instance").asText()).append("\ndb_type:").append(ob ? "OCEANBASE" : "MYSQL");
        head.append("\nprimary:").append(primary).append("\nfield_count:").append(fieldCount).append("\n\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.toString().getBytes(StandIns.UTF8));
        fields.writeTo(out);
        return out.toByteArray();
    }

    /** The text format: a protocol version line, then messages with ids from 0. */
    private static class TextStream {
        private final OutputStream out;
        private long id;

        TextStream(OutputStream out) throws IOException {
            this.out = out;
            out.write("2.0\n".getBytes(StandIns.UTF8));
        }

        void message(int type, byte[] body) throws IOException {
            out.write(("message_id:" + id++ + "\nmessage_type:" + type + "\n\n").getBytes(StandIns.UTF8));
            out.write(body);
            out.flush();
        }

        /** Sends the records as one data message, if any, and empties the batch. */
        void data(List<byte[]> records) throws IOException {
            if (records.isEmpty()) {
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write((records.size() + "\n").getBytes(StandIns.UTF8));
            for (byte[] record : records) {
                body.write(record);
            }
            records.clear();
            message(DATA, body.toByteArray());
        }
    }
}
