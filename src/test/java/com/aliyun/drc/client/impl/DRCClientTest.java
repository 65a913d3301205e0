/*
 * Drives DRCClient end to end against the servers that StandInServers starts, in both the text
 * format and the binary one ("writer.type" set to "data"). Each test builds and starts a client
 * through subscribe. A Collector listener gathers the records and releases its latch on the first
 * heartbeat or the first failure; awaitCaughtUp then stops the client. The tests cover suspend and
 * resume, start by timestamp and by position, table filters, failures, redirects, message-id order
 * and the database-type lookup across several managers.
 */
package com.aliyun.drc.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.drc.StandInServers;
import com.aliyun.drc.client.DRCClient;
import com.aliyun.drc.client.DRCClientException;
import com.aliyun.drc.client.DRCClientFactory;
import com.aliyun.drc.client.DataFilter;
import com.aliyun.drc.client.Listener;
import com.aliyun.drc.client.enums.DBType;
import com.aliyun.drc.client.message.DataMessage;
import com.aliyun.drc.client.message.drcmessage.BinlogRecord;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class DRCClientTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        // StandInServers.start keeps a flag, so the servers start once per JVM and later classes
        // reuse them.
        StandInServers.start();
    }

    /** Takes the records until the first heartbeat, which comes once the store has sent its rows. */
    private static class Collector implements Listener {
        /**
         * Written from the listener callbacks while the test thread reads it, which is why a
         * copy-on-write list is used.
         */
        final List<DataMessage.Record> records = new CopyOnWriteArrayList<DataMessage.Record>();
        final AtomicInteger heartbeats = new AtomicInteger();
        /**
         * The first heartbeat or failure opens the latch; later countDown calls do nothing.
         */
        final CountDownLatch caughtUp = new CountDownLatch(1);
        volatile Exception failure;
        DRCClient client;

        @Override
        public void notify(DataMessage message) {
            for (DataMessage.Record record : message.getRecordList()) {
                // Heartbeats are only counted, so rows() never lists them.
                if (record.getOpt() == DataMessage.Record.Type.HEARTBEAT) {
                    heartbeats.incrementAndGet();
                    caughtUp.countDown();
                } else {
                    records.add(record);
                }
            }
        }

        @Override
        public void notifyRuntimeLog(String level, String log) {
        }

        @Override
        public void handleException(Exception e) {
            // Opening the latch on a failure lets awaitCaughtUp return in failure tests too.
            failure = e;
            caughtUp.countDown();
        }

        /** "OP db.table name=value ..." for each record. */
        List<String> rows() throws Exception {
            List<String> rows = new ArrayList<String>();
            for (DataMessage.Record record : records) {
                // BEGIN and COMMIT carry no database or table, which gives "BEGIN null.null".
                StringBuilder row = new StringBuilder(record.getOpt() + " " + record.getDbname() + "." + record.getTablename());
                for (DataMessage.Record.Field field : record.getFieldList()) {
                    row.append(" ").append(field.getFieldname()).append("=")
                            .append(field.getValue() == null ? null : field.getValue().toString(field.getEncoding()));
                }
                rows.add(row.toString());
            }
            return rows;
        }

        Collector awaitCaughtUp() throws Exception {
            assertTrue("no heartbeat came", caughtUp.await(20, TimeUnit.SECONDS));
            // Stopping here keeps the record list fixed while the assertions run.
            client.stopService();
            return this;
        }
    }

    private static Collector subscribe(String managers, boolean binary, String topic, String password, String filter,
            Checkpoint checkpoint) {
        Properties properties = new Properties();
        properties.setProperty("manager.host", managers);
        if (binary) {
            // Without this property the client uses the text format.
            properties.setProperty("writer.type", "data");
        }
        Collector collector = new Collector();
        collector.client = DRCClientFactory.create(DRCClientFactory.Type.MYSQL, properties);
        collector.client.addDataFilter(new DataFilter(filter));
        collector.client.addListener(collector);
        collector.client.initService("tester", topic, password, checkpoint, null);
        collector.client.startService();
        return collector;
    }

    /**
     * A checkpoint holding only a timestamp; "0" delivers every row of the topic.
     */
    private static Checkpoint timestamp(String timestamp) {
        Checkpoint checkpoint = new Checkpoint();
        checkpoint.setTimestamp(timestamp);
        return checkpoint;
    }

    private static Collector subscribe(boolean binary, String topic, String filter, Checkpoint checkpoint) {
        return subscribe(StandInServers.MANAGER, binary, topic, "secret", filter, checkpoint);
    }

    @Test
    public void bothFormatsDeliverTheSameRowsAndTheClientSuspendsResumesAndStops() throws Exception {
        Collector text = subscribe(false, "orders_topic", "shop.*|", timestamp("0"));
        // The wait is done by hand instead of with awaitCaughtUp, because the client must keep
        // running for suspend and resume.
        assertTrue(text.caughtUp.await(20, TimeUnit.SECONDS));
        text.client.suspend();
        // This pause lets heartbeats already on their way arrive before the baseline is taken. The
        // next 2000 ms must add none, and after resume at least one must come.
        Thread.sleep(1500);
        int heartbeats = text.heartbeats.get();
        Thread.sleep(2000);
        assertEquals(heartbeats, text.heartbeats.get());
        text.client.resume();
        Thread.sleep(2500);
        assertTrue(text.heartbeats.get() > heartbeats);
        text.awaitCaughtUp();

        Collector binary = subscribe(true, "orders_topic", "shop.*|", timestamp("0")).awaitCaughtUp();
        assertTrue(binary.records.get(0) instanceof BinlogRecord);
        // An UPDATE lists each column twice, the old value first and then the new one.
        assertEquals(Arrays.asList("BEGIN null.null", "INSERT shop.orders id=1 item=tea", "COMMIT null.null",
                "INSERT shop.items sku=T-1", "UPDATE shop.orders id=1 id=1 item=tea item=caf\u00e9",
                "DDL shop.orders ddl=ALTER TABLE orders ADD note TEXT", "DELETE shop.orders id=1 item=null"), text.rows());
        // Both formats must match row for row, including the accented value decoded with each
        // field's encoding.
        assertEquals(text.rows(), binary.rows());
    }

    @Test
    public void aBinaryColumnWithoutACharsetStaysABlob() throws Exception {
        DataMessage.Record record = subscribe(true, "blob_topic", "files.*|", timestamp("0")).awaitCaughtUp().records.get(0);
        // Index 1 is the record's second column.
        assertEquals(DataMessage.Record.Field.Type.BLOB, record.getFieldList().get(1).getType());
    }

    @Test
    public void startsByPositionAndByTimestamp() throws Exception {
        DataMessage.Record update = subscribe(true, "orders_topic", "shop.*|", timestamp("1600000020")).awaitCaughtUp().records.get(0);
        assertEquals(DataMessage.Record.Type.UPDATE, update.getOpt());

        Checkpoint position = new Checkpoint();
        // This start point uses only the update's checkpoint and server id, with no timestamp.
        position.setPosition(update.getCheckpoint());
        position.setServerId(update.getServerId());
        List<DataMessage.Record> records = subscribe(false, "orders_topic", "shop.*|", position).awaitCaughtUp().records;
        // Three records are the update, the DDL and the delete. The first id matching the update's
        // shows that the start position is included.
        assertEquals(3, records.size());
        assertEquals(update.getId(), records.get(0).getId());
    }

    @Test
    public void theFilterKeepsOnlyTheTablesItNames() throws Exception {
        List<String> rows = subscribe(false, "orders_topic", "shop.items|", timestamp("0")).awaitCaughtUp().rows();
        // BEGIN and COMMIT pass this filter because they name no table.
        assertEquals(Arrays.asList("BEGIN null.null", "COMMIT null.null", "INSERT shop.items sku=T-1"), rows);
    }

    @Test
    public void failuresReachHandleException() throws Exception {
        // A wrong password gets a 403 from the manager.
        assertFailure(subscribe(StandInServers.MANAGER, false, "orders_topic", "wrong", "shop.*|", timestamp("0")), "403");
        assertFailure(subscribe(false, "no_topic", "shop.*|", timestamp("0")), "no topic matches");
        // the store itself, asked without a token of the manager's, answers with an error message
        assertFailure(subscribe("http://127.0.0.1:18090/orders_topic", false, "orders_topic", "secret", "shop.*|",
                timestamp("0")), "bad token");
    }

    private static void assertFailure(Collector collector, String message) throws Exception {
        // This returns even on failure, because handleException opens the latch.
        collector.awaitCaughtUp();
        assertTrue(collector.failure instanceof DRCClientException);
        assertTrue(collector.failure.getMessage(), collector.failure.getMessage().contains(message));
        assertTrue(collector.records.isEmpty());
    }

    @Test
    public void aRedirectIsFollowedToTheClusterManager() throws Exception {
        // The store answers with a redirect, and the client follows it to the cluster manager.
        Collector collector = subscribe(false, "moved_topic", "crm.*|", timestamp("0")).awaitCaughtUp();
        assertEquals(null, collector.failure);
        assertEquals(Arrays.asList("INSERT crm.leads id=9"), collector.rows());
    }

    @Test
    public void anOutOfOrderTextMessageIdFails() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back.
        HttpServer store = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        store.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // After the first line come two monitor messages (type 200), each made of
                // attribute lines, a blank line and the level and log lines. Their ids are 0 and
                // 2, so id 1 is missing.
                byte[] body = ("2.0\nmessage_id:0\nmessage_type:200\n\nINFO\nfirst\n"
                        + "message_id:2\nmessage_type:200\n\nINFO\nthird\n").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        store.start();
        try {
            String url = "http://127.0.0.1:" + store.getAddress().getPort() + "/orders_topic";
            assertFailure(subscribe(url, false, "orders_topic", "secret", "shop.*|", timestamp("0")), "expected message id: 1");
        } finally {
            store.stop(0);
        }
    }

    @Test
    public void theDatabaseTypeComesFromTheFirstManagerThatAnswers() throws Exception {
        // Addresses are separated by ';'. The first one is expected not to answer, so every answer
        // comes from the second.
        ClusterManagers managers = new ClusterManagers("http://127.0.0.1:1;" + StandInServers.MANAGER);
        assertEquals(DBType.MYSQL, managers.getDatabaseType(config("orders_topic")));
        assertEquals(DBType.OCEANBASE, managers.getDatabaseType(config("crm_topic")));
        assertEquals(DBType.UNKNOWN, managers.getDatabaseType(config("legacy_topic")));
        try {
            // With neither address answering, the lookup has to throw a DRCClientException that
            // carries a message.
            new ClusterManagers("http://127.0.0.1:1;http://127.0.0.1:2").getDatabaseType(config("orders_topic"));
            fail();
        } catch (DRCClientException e) {
            assertFalse(e.getMessage().isEmpty());
        }
    }

    private static DRCConfig config(String topic) {
        DRCConfig config = new DRCConfig(new Properties());
        config.init("tester", topic, "secret", null, null);
        return config;
    }
}
