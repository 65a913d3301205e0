/*
 * Feeds one UTF-8 text stream of four messages to a single Builder. Each build call must return
 * the next message as the class its message_type picks, and null once the stream is spent.
 */
package com.aliyun.drc.client.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BuilderTest {

    @Test
    public void readsEachMessageTypeOfOneTextStream() throws Exception {
        // Each message is key:value header lines, a blank line, then its body. Each field line
        // ends with the byte length of the value line that follows it.
        String stream = "message_id:0\nmessage_type:100\n\n2\n"
                + "record_type:INSERT\nrecord_id:7\ndb:shop\ntable:orders\ntimestamp:1700000000\nfield_count:2\n\n"
                + "id:3:UTF-8:true:2\n42\n" + "note:15:UTF-8:false:-1\n\n"
                + "record_type:UPDATE\ndb:shop\ntable:orders\nfield_count:2\n\n"
                + "note:15:UTF-8:false:3\nold\n" + "note:15:UTF-8:false:4\nn\u00e9w\n"
                + "message_id:1\nmessage_type:200\n\nWARN\nstore is catching up\n"
                + "message_id:2\nmessage_type:400\n\nunknown topic nope\n"
                + "message_id:3\nmessage_type:300\n\nuser,password\ncheckpoint\n";
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream.getBytes("UTF-8")));
        Builder builder = new Builder();

        // The Builder and the stream serve all five reads, so each build must stop exactly at the
        // end of its message.
        DataMessage data = (DataMessage) builder.build(in);
        assertEquals(0, data.getId());
        List<DataMessage.Record> records = data.getRecordList();
        assertEquals(2, records.size());
        DataMessage.Record insert = records.get(0);
        assertEquals(DataMessage.Record.Type.INSERT, insert.getOpt());
        assertEquals("orders", insert.getTablename());
        assertEquals("1700000000", insert.getTimestamp());
        DataMessage.Record.Field id = insert.getFieldList().get(0);
        assertEquals("id", id.getFieldname());
        assertEquals(DataMessage.Record.Field.Type.INT32, id.getType());
        assertTrue(id.isPrimary());
        assertEquals("42", id.getValue().toString("UTF-8"));
        // A length of -1 gives a null value, though an empty value line still follows it in the
        // stream.
        assertNull(insert.getFieldList().get(1).getValue());
        List<DataMessage.Record.Field> update = records.get(1).getFieldList();
        assertEquals("old", update.get(0).getValue().toString("UTF-8"));
        // The length counts bytes: n, é and w take 1, 2 and 1 bytes in UTF-8, so the field
        // declares 4, not 3.
        assertEquals("n\u00e9w", update.get(1).getValue().toString("UTF-8"));

        MonitorMessage monitor = (MonitorMessage) builder.build(in);
        assertEquals("WARN", monitor.getLevel());
        assertEquals("store is catching up", monitor.getLog());
        assertEquals("unknown topic nope", ((ErrorMessage) builder.build(in)).getError());
        RedirectMessage redirect = (RedirectMessage) builder.build(in);
        assertEquals(3, redirect.getId());
        // The first body line splits at commas into the required names, and the second gives the
        // optional ones.
        assertEquals(Arrays.asList("user", "password"), redirect.getRequires());
        assertEquals(Arrays.asList("checkpoint"), redirect.getOptional());
        assertNull(builder.build(in));
    }
}
