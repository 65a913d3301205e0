/*
 * Traces the min of CheckpointLinkedList as values are put, removed out of order and pushed as
 * heartbeats.
 */
package com.aliyun.drc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CheckpointLinkedListTest {

    @Test
    public void minMovesOnlyWhenTheOldestGoesOrNothingIsPending() {
        CheckpointLinkedList<Long> list = new CheckpointLinkedList<Long>();
        list.putElementCheckpointQueue(1L);
        list.putElementCheckpointQueue(2L);
        list.putElementCheckpointQueue(3L);
        list.removeElementFromCheckpointQueue(2L);
        // Removing 2 while the older 1 is pending leaves no min. Removing 1 then gives 1, and a
        // heartbeat while 3 is still pending leaves the min at 1.
        assertNull(list.getMin());
        list.removeElementFromCheckpointQueue(1L);
        assertEquals(Long.valueOf(1), list.getMin());
        list.pushHeartBeatElement(10L);
        assertEquals(Long.valueOf(1), list.getMin());
        list.removeElementFromCheckpointQueue(3L);
        assertEquals(Long.valueOf(3), list.getMin());
        list.pushHeartBeatElement(11L);
        assertEquals(Long.valueOf(11), list.getMin());
    }
}
