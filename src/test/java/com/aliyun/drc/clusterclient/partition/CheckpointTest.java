/*
 * Writes a Checkpoint from a parsed record and parses the text back, then checks that empty parts
 * of an offset read as null.
 */
package com.aliyun.drc.clusterclient.partition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.aliyun.drc.client.message.DataMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class CheckpointTest {

    @Test
    public void readsBackWhatARecordWrote() throws Exception {
        DataMessage.Record record = new DataMessage.Record();
        record.mergeFrom(new DataInputStream(new ByteArrayInputStream(("record_type:INSERT\nrecord_id:12\n"
                + "timestamp:1700000300\ncheckpoint:4096@3\nserver_id:10.0.0.5:3306\nfield_count:0\n\n").getBytes())));
        String offset = new Checkpoint(record).toString();
        // The record's checkpoint 4096@3 becomes file 3, then position 4096, placed after the
        // instance and before the timestamp and record id.
        assertEquals("10.0.0.5:3306:3:4096:1700000300:12", offset);

        Checkpoint read = new Checkpoint(offset);
        // The instance keeps its own colon, so parsing cannot simply split at every colon.
        assertEquals("10.0.0.5:3306", read.getInstance());
        assertEquals("4096@3", read.getFilePosition());
        assertEquals("1700000300", read.getTimestamp());
        assertEquals("12", read.getId());
        assertEquals(offset, read.toString());
    }

    @Test
    public void leavesAbsentFieldsNull() {
        // The six parts are host, port, file, position, timestamp and id, and all but the
        // timestamp are empty.
        Checkpoint read = new Checkpoint("::::1700000000:");
        assertNull(read.getInstance());
        assertNull(read.getFilePosition());
        assertNull(read.getId());
        assertEquals("1700000000", read.getTimestamp());
    }
}
