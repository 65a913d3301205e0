/*
 * Runs the cluster client against the servers StandInServers starts, relying on the data they hold
 * for job_guid, pair_guid and broken_guid. One test starts DefaultClusterClient twice to see that
 * acks carry over a restart. Two tests build a PartitionPool without a poll thread and call
 * keepAlive by hand as other clients register or a partition fails. Two drive the listeners
 * directly. The Recorder listener keeps the messages, acks and partition starts that the tests
 * assert on.
 */
package com.aliyun.drc.clusterclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.drc.StandInServers;
import com.aliyun.drc.client.message.Builder;
import com.aliyun.drc.client.message.DataMessage;
import com.aliyun.drc.client.utils.CipherUtils;
import com.aliyun.drc.clusterclient.impl.ClientCluster;
import com.aliyun.drc.clusterclient.impl.DrcClientListener;
import com.aliyun.drc.clusterclient.message.ClusterMessage;
import com.aliyun.drc.clusterclient.partition.Partition;
import com.aliyun.drc.clusterclient.partition.PartitionImpl;
import com.aliyun.drc.clusterclient.partition.PartitionPool;
import com.aliyun.drc.httpclient.HttpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClusterClientTest {

    /**
     * Every client these tests build uses this one region and key pair.
     */
    private static final RegionContext REGION = new RegionContext("test", "test-key", "test-secret");

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandInServers.start();
    }

    /** Keeps the messages, acks the first rows with a table, and counts each partition's starts. */
    private static class Recorder extends ClusterListener {
        /**
         * The lists are copy-on-write because messages arrive while the test thread iterates them,
         * as messageOf does.
         */
        final List<ClusterMessage> messages = new CopyOnWriteArrayList<ClusterMessage>();
        final List<String> acked = new CopyOnWriteArrayList<String>();
        /**
         * The test awaits this latch; with a count of 0, nothing is ever acked.
         */
        final CountDownLatch rowsToAck;
        final Map<String, AtomicInteger> starts = new ConcurrentHashMap<String, AtomicInteger>();

        Recorder(int rowsToAck) {
            this.rowsToAck = new CountDownLatch(rowsToAck);
        }

        @Override
        public void notify(List<ClusterMessage> msgList) {
            for (ClusterMessage message : msgList) {
                messages.add(message);
                DataMessage.Record record = message.getRecord();
                // Only rows with a table name are acked, and only until the latch reaches zero, so
                // the acks are the first such rows in delivery order, each recorded like "INSERT
                // shop.orders".
                if (record.getTablename() != null && rowsToAck.getCount() > 0) {
                    message.ackAsConsumed();
                    acked.add(record.getOpt() + " " + record.getDbname() + "." + record.getTablename());
                    rowsToAck.countDown();
                }
            }
        }

        @Override
        public void noException(Exception t) {
        }

        @Override
        public synchronized void addListenedParition(DrcClientListener listener, Partition partition) {
            // Calls through first so the base class still tracks the partition; a count of 2 for a
            // name then marks a restart.
            super.addListenedParition(listener, partition);
            starts.putIfAbsent(partition.getName(), new AtomicInteger());
            starts.get(partition.getName()).incrementAndGet();
        }

        List<String> listened() {
            List<String> names = new ArrayList<String>();
            for (Partition partition : getListenedPartitions()) {
                names.add(partition.getName());
            }
            Collections.sort(names);
            return names;
        }

        /**
         * Polls every 100 ms for up to 100 rounds, about 10 seconds, and returns the earliest
         * recorded message of that partition.
         */
        ClusterMessage messageOf(String partition) throws InterruptedException {
            for (int i = 0; i < 100; i++) {
                for (ClusterMessage message : messages) {
                    if (message.getPartition().getName().equals(partition)) {
                        return message;
                    }
                }
                Thread.sleep(100);
            }
            throw new AssertionError("no message of " + partition);
        }
    }

    private static DefaultClusterClient start(Recorder recorder) throws Exception {
        DefaultClusterClient client = new DefaultClusterClient(REGION);
        client.askForGUID("job_guid");
        client.addConcurrentListener(recorder);
        // The pool is reached through the private fields defaultClusterClientImpl and partitions
        // by name, so renaming either breaks this helper. Its poll period is set to 1000 before
        // start, so the client runs with it.
        Field impl = DefaultClusterClient.class.getDeclaredField("defaultClusterClientImpl");
        impl.setAccessible(true);
        Field partitions = impl.getType().getDeclaredField("partitions");
        partitions.setAccessible(true);
        ((PartitionPool) partitions.get(impl.get(client))).setPollPeriod(1000);
        client.start();
        return client;
    }

    @Test(timeout = 60000)
    public void recordsArriveTheAcksAreCommittedAndARestartResumesAfterThem() throws Exception {
        Recorder first = new Recorder(2);
        DefaultClusterClient client = start(first);
        assertTrue(first.rowsToAck.await(20, TimeUnit.SECONDS));
        // the client runs on, so this returns after its limit
        client.waitForStop(1);
        client.stop();
        client.waitForStop(0);
        assertEquals(Arrays.asList("INSERT shop.orders", "INSERT shop.items"), first.acked);

        // A new client on the same guid must start after the acked rows, so its first row with a
        // table is the UPDATE. This holds only if the first client's acks reached the server
        // before it stopped.
        Recorder second = new Recorder(1);
        client = start(second);
        assertTrue(second.rowsToAck.await(20, TimeUnit.SECONDS));
        client.stop();
        assertEquals(Arrays.asList("UPDATE shop.orders"), second.acked);
    }

    /** Sets up a client (ip 127.0.0.1, seq "a") as DefaultClusterClientImpl does, without its poll thread. */
    private static PartitionPool pool(String guid, Recorder recorder) throws Exception {
        ClientCluster cluster = new ClientCluster();
        PartitionPool pool = new PartitionPool(REGION, cluster);
        pool.setGuid(guid);
        pool.setIp("127.0.0.1");
        pool.setSeq("a");
        cluster.setPartitions(pool);
        cluster.setListeners(Arrays.<ClusterListener>asList(recorder));
        // Nothing polls this pool, so each test calls keepAlive itself to fetch the assignment and
        // start or stop partitions.
        pool.init();
        return pool;
    }

    private static void register(String guid, String group, String ip) throws Exception {
        // Registers one more client of the group with the manager, sending group, guid, ip, seq b
        // and the consumer's login as one encrypted query token.
        Map<String, String> form = Collections.singletonMap("token", CipherUtils.encrypt("ts=1&group=" + group
                + "&guid=" + guid + "&ip=" + ip + "&seq=b&consumer=tester&password=secret&maxconns=10240"));
        new HttpClient().post(StandInServers.MANAGER + "/client/register", form);
    }

    @Test
    public void aPartitionLeavingTheAssignmentOrRefusedACommitIsStopped() throws Exception {
        Recorder recorder = new Recorder(0);
        PartitionPool pool = pool("pair_guid", recorder);
        pool.keepAlive();
        assertEquals(Arrays.asList("p0", "p1"), recorder.listened());
        // Waits until p1 has delivered, so what follows stops a partition that is already running.
        recorder.messageOf("p1");

        // a second client comes and gets p1
        register("pair_guid", "pair_group", "127.0.0.2");
        pool.keepAlive();
        // After the second client registers, one keepAlive is enough to stop p1 here.
        assertEquals(Arrays.asList("p0"), recorder.listened());
        // The first pause lets messages already under way from p1 arrive; only the messages
        // counted after it must all come from p0.
        Thread.sleep(1500);
        int messages = recorder.messages.size();
        Thread.sleep(1500);
        for (ClusterMessage message : recorder.messages.subList(messages, recorder.messages.size())) {
            assertEquals("p0", message.getPartition().getName());
        }

        // a third one sorts first and gets p0, so the commit of p0 is answered with 401
        register("pair_guid", "pair_group", "127.0.0.0");
        ClusterMessage message = recorder.messageOf("p0");
        // No keepAlive runs after this registration, so the stop below can come only from the
        // refused heartbeat and commit.
        message.ackAsConsumed();
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        // System.err is captured to check the log lines, and it is restored in finally even if a
        // call throws.
        System.setErr(new PrintStream(logged, true));
        try {
            message.getPartition().sendHeartbeat();
            message.getPartition().forceActAsConsumed();
        } finally {
            System.setErr(err);
        }
        assertEquals(Collections.emptyList(), recorder.listened());
        // both refusals are logged, without the consumer's password
        assertTrue(logged.toString(), logged.toString().contains("sending heartbeat") && logged.toString().contains("sending commit"));
        assertFalse(logged.toString(), logged.toString().contains("secret"));
    }

    @Test
    public void aFailingClientStopsOnlyItsPartitionAndTheNextKeepAliveStartsItAgain() throws Exception {
        Recorder recorder = new Recorder(0);
        PartitionPool pool = pool("broken_guid", recorder);
        pool.keepAlive();
        // Waits up to about 10 seconds for the failing client's partition to be stopped, leaving
        // at most one partition listened.
        for (int i = 0; i < 100 && recorder.listened().size() > 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList("p0"), recorder.listened());
        recorder.messageOf("p0");

        pool.keepAlive();
        // The second keepAlive leaves the running p0 alone and starts only p1 again, which is its
        // second start.
        assertEquals(1, recorder.starts.get("p0").get());
        assertEquals(2, recorder.starts.get("p1").get());
    }

    @Test
    public void oneOfSeveralPartitionsYieldsAfterTwoSeconds() throws Exception {
        Recorder recorder = new Recorder(0);
        Partition a = new PartitionImpl("a");
        recorder.addListenedParition(null, a);
        // With one listened partition, setNotifiedPartition gives 0; adding a second partition and
        // calling notifyWithoutHeartbeat still leave it at 0.
        assertEquals(0, recorder.setNotifiedPartition(a));
        recorder.addListenedParition(null, new PartitionImpl("b"));
        assertEquals(0, recorder.setNotifiedPartition(a));
        recorder.notifyWithoutHeartbeat(new ArrayList<ClusterMessage>());
        assertEquals(0, recorder.setNotifiedPartition(a));
        // Sleeps just past two seconds, after which the same call gives 10.
        Thread.sleep(2100);
        assertEquals(10, recorder.setNotifiedPartition(a));
    }

    @Test
    public void dmlModeDropsDdlAndHeartbeatsSetThePartitionsTime() throws Exception {
        String records = "record_type:DDL\ndb:shop\ntable:orders\nfield_count:0\n\n"
                + "record_type:INSERT\ndb:shop\ntable:orders\nfield_count:0\n\n"
                + "record_type:HEARTBEAT\ntimestamp:1600000099\nfield_count:0\n\n";
        Builder builder = new Builder();
        // One data message of three records: a DDL, an INSERT and a HEARTBEAT that has no table
        // and a timestamp of 1600000099.
        DataMessage message = (DataMessage) builder.build(new DataInputStream(new ByteArrayInputStream(
                ("message_id:0\nmessage_type:100\n\n3\n" + records).getBytes("UTF-8"))));
        Recorder dml = new Recorder(0);
        DrcClientListener listener = new DrcClientListener(dml, null, "dml");
        Partition partition = new PartitionImpl("p0");
        listener.setPartition(partition);
        listener.notify(message);
        // Two of the three records reach the listener and the INSERT comes first, so dml mode
        // drops the DDL record.
        assertEquals(2, dml.messages.size());
        assertEquals(DataMessage.Record.Type.INSERT, dml.messages.get(0).getRecord().getOpt());
        // The heartbeat record's timestamp becomes the partition's heartbeat time in seconds.
        assertEquals(1600000099L, partition.getHeartbeatTimeInSec());

        Recorder all = new Recorder(0);
        listener = new DrcClientListener(all, null, "all");
        listener.setPartition(partition);
        listener.notify(message);
        assertEquals(3, all.messages.size());
    }
}
