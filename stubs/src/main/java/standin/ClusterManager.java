package standin;

import static standin.StandIns.decodeToken;
import static standin.StandIns.result;

import com.aliyun.drc.client.utils.CipherUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Stand-in for the cluster manager. It checks users against the data's guids, names the store of a
 * topic, shares a guid's partitions among the clients (ip + seq) that keep registering, and keeps
 * guids and offsets in ZooKeeper: /drc/guids/GUID/PARTITION holds {ds, topic, tables, valid},
 * /drc/offsets/GROUP/GUID/PARTITION/offset holds {gmt, checkpoint: [6 fields]}. A POST to "/" is a
 * subscription redirected from the store, served as the store serves it.
 */
class ClusterManager implements HttpHandler {

    private final JsonNode data;
    private final Store store;
    private final ZooKeeper zk;
    /** guid -> client "ip/seq" -> when it was last heard of */
    private final Map<String, Map<String, Long>> clients = new HashMap<String, Map<String, Long>>();

    ClusterManager(JsonNode data, Store store) throws Exception {
        this.data = data;
        this.store = store;
        final CountDownLatch connected = new CountDownLatch(1);
        zk = new ZooKeeper(StandIns.HOST + ":" + StandIns.ZOOKEEPER_PORT, 10000, new Watcher() {
            @Override
            public void process(WatchedEvent event) {
                if (event.getState() == Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            }
        });
        connected.await(10, TimeUnit.SECONDS);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = StandIns.parameters(exchange);
        try {
            if (path.equals("/status.taobao")) {
                StandIns.reply(exchange, 200, "success & ok\n");
            } else if (path.equals("/") && "POST".equals(exchange.getRequestMethod())) {
                if (!isUser(form.get("user"), form.get("password"))) {
                    StandIns.reply(exchange, 403, "wrong user or password");
                } else {
                    store.stream(exchange, form.get("topic"), form, 0);
                }
            } else if (path.startsWith("/client/")) {
                synchronized (clients) {
                    StandIns.reply(exchange, 200, client(path.substring("/client/".length()), decodeToken(form.get("token"))));
                }
            } else if (path.startsWith("/guid/") || path.startsWith("/offset/")) {
                StandIns.reply(exchange, 200, admin(path, form));
            } else {
                StandIns.reply(exchange, 200, topicRequest(path, form));
            }
        } catch (Exception e) {
            StandIns.reply(exchange, 500, result(500, e.toString()));
        }
    }

    private boolean isUser(String user, String password) {
        for (JsonNode guid : data.path("guids")) {
            if (guid.path("user").asText().equals(user) && guid.path("password").asText().equals(password)) {
                return true;
            }
        }
        return false;
    }

    /** /auth, /list/DB, /topic/query and /storehost/TOPIC. */
    private Map<String, Object> topicRequest(String path, Map<String, String> form) {
        if (path.equals("/auth")) {
            if (!isUser(form.get("consumer"), form.get("password"))) {
                return result(403, "wrong user or password");
            }
            Map<String, Object> reply = result(0, null);
            reply.put("token", CipherUtils.encrypt("ts=" + System.currentTimeMillis() + "&consumer="
                    + form.get("consumer") + "&password=" + form.get("password")));
            return reply;
        }
        if (path.equals("/topic/query")) {
            JsonNode topic = data.path("topics").path(String.valueOf(form.get("topic")));
            if (topic.isMissingNode()) {
                return result(404, "unknown topic " + form.get("topic"));
            }
            Map<String, Object> reply = result(0, null);
            reply.put("type", topic.path("type").asText());
            return reply;
        }
        Map<String, String> token = decodeToken(form.get("token"));
        if (token == null || !isUser(token.get("consumer"), token.get("password"))) {
            return result(403, "wrong user or password");
        }
        String topic = path.substring(path.indexOf('/', 1) + 1);
        if (!data.path("topics").has(topic)) {
            return result(404, "no topic matches " + topic);
        }
        Map<String, Object> reply = result(0, null);
        if (path.startsWith("/list/")) {
            reply.put("topics", Arrays.asList(topic));
        } else if (path.startsWith("/storehost/")) {
            reply.put("store", StandIns.HOST + ":" + StandIns.STORE_PORT);
            reply.put("token", Store.ticket(token.get("consumer"), topic, form.get("checkpoint")));
        } else {
            return result(404, "no such API " + path);
        }
        return reply;
    }

    /** /client/register, /client/heartbeat and /client/commit. */
    private Map<String, Object> client(String action, Map<String, String> token) throws Exception {
        JsonNode guid = token == null ? null : data.path("guids").get(String.valueOf(token.get("guid")));
        if (guid == null) {
            return result(404, "unknown guid");
        }
        if (!guid.path("user").asText().equals(token.get("consumer"))
                || !guid.path("password").asText().equals(token.get("password"))) {
            return result(403, "wrong user or password");
        }
        String guidName = token.get("guid");
        List<String> assigned = assign(guidName, guid, token.get("ip") + "/" + token.get("seq"));
        if (action.equals("register")) {
            List<Map<String, Object>> partitions = new ArrayList<Map<String, Object>>();
            for (String name : assigned) {
                JsonNode partition = guid.path("partitions").path(name);
                Map<String, Object> assignment = new HashMap<String, Object>();
                assignment.put("partition", Collections.singletonMap("name", name));
                assignment.put("topic", partition.path("topic").asText());
                assignment.put("tables", partition.path("tables"));
                assignment.put("offset", offset(token.get("group"), guidName, name));
                partitions.add(assignment);
            }
            Map<String, Object> reply = result(0, null);
            reply.put("data", partitions);
            return reply;
        }
        if (!assigned.contains(token.get("partition"))) {
            return result(401, "partition " + token.get("partition") + " is not assigned to this client");
        }
        if (action.equals("commit")) {
            writeOffset(token.get("group"), guidName, token.get("partition"), token.get("offset"));
        }
        return result(0, null);
    }

    /** Marks the client alive, drops the silent ones and deals the partitions out in turn. */
    private List<String> assign(String guidName, JsonNode guid, String client) {
        Map<String, Long> seen = clients.get(guidName);
        if (seen == null) {
            seen = new TreeMap<String, Long>();
            clients.put(guidName, seen);
        }
        long now = System.currentTimeMillis();
        seen.put(client, now);
        for (Iterator<Long> times = seen.values().iterator(); times.hasNext();) {
            // a client silent for the data's clientTimeoutSeconds (default 20) gets no partitions
            if (now - times.next() > data.path("clientTimeoutSeconds").asLong(20) * 1000) {
                times.remove();
            }
        }
        List<String> live = new ArrayList<String>(seen.keySet());
        List<String> names = new ArrayList<String>();
        Iterator<String> partitions = guid.path("partitions").fieldNames();
        while (partitions.hasNext()) {
            names.add(partitions.next());
        }
        Collections.sort(names);
        List<String> assigned = new ArrayList<String>();
        for (int i = 0; i < names.size(); i++) {
            if (live.get(i % live.size()).equals(client)) {
                assigned.add(names.get(i));
            }
        }
        return assigned;
    }

    /** The committed or set checkpoint of a partition; from the start of the topic when none. */
    private String offset(String group, String guid, String partition) throws Exception {
        byte[] offset = read(offsetPath(group, guid, partition));
        if (offset == null) {
            return "0:0:0:0:0:0";
        }
        List<String> fields = new ArrayList<String>();
        for (JsonNode field : StandIns.mapper.readTree(offset).path("checkpoint")) {
            fields.add(field.asText());
        }
        return String.join(":", fields);
    }

    private static String offsetPath(String group, String guid, String partition) {
        return "/drc/offsets/" + group + "/" + guid + "/" + partition + "/offset";
    }

    private void writeOffset(String group, String guid, String partition, String checkpoint) throws Exception {
        ObjectNode offset = StandIns.mapper.createObjectNode();
        offset.put("gmt", System.currentTimeMillis() / 1000);
        ArrayNode fields = offset.putArray("checkpoint");
        for (String field : checkpoint.split(":", -1)) {
            fields.add(field);
        }
        write(offsetPath(group, guid, partition), StandIns.mapper.writeValueAsBytes(offset));
    }

    /** /guid/load, /guid/setvalid, /guid/cleanguid, /offset/init and /offset/update2. */
    private Map<String, Object> admin(String path, Map<String, String> form) throws Exception {
        if (!Arrays.asList("/guid/load", "/guid/setvalid", "/guid/cleanguid", "/offset/init", "/offset/update2").contains(path)) {
            return result(404, "no such API " + path);
        }
        String guidName = form.get("guid");
        JsonNode guid = data.path("guids").get(String.valueOf(guidName));
        if (guid == null) {
            return result(404, "unknown guid " + guidName);
        }
        String guidPath = "/drc/guids/" + guidName;
        if (path.equals("/guid/cleanguid")) {
            if (read(guidPath) == null) {
                return result(404, "guid " + guidName + " is not loaded");
            }
            delete(guidPath);
            return result(0, null);
        }
        if (path.equals("/guid/setvalid") && read(guidPath) == null) {
            return result(404, "guid " + guidName + " is not loaded");
        }
        String offset = path.equals("/offset/init") ? Long.toString(System.currentTimeMillis() / 1000) : form.get("offset");
        if (path.startsWith("/offset/") && (form.get("group") == null || offset == null || !offset.matches("\\d+"))) {
            return result(400, "guid, group and an offset in epoch seconds are needed");
        }
        Iterator<Map.Entry<String, JsonNode>> partitions = guid.path("partitions").fields();
        while (partitions.hasNext()) {
            Map.Entry<String, JsonNode> partition = partitions.next();
            if (path.startsWith("/offset/")) {
                writeOffset(form.get("group"), guidName, partition.getKey(), "0:0:0:0:" + offset + ":0");
                continue;
            }
            ObjectNode node = StandIns.mapper.createObjectNode();
            String topic = partition.getValue().path("topic").asText();
            node.put("ds", data.path("topics").path(topic).path("instance").asText());
            node.put("topic", topic);
            node.set("tables", partition.getValue().path("tables"));
            node.put("valid", path.equals("/guid/setvalid"));
            write(guidPath + "/" + partition.getKey(), StandIns.mapper.writeValueAsBytes(node));
        }
        return result(0, null);
    }

    private byte[] read(String path) throws Exception {
        try {
            return zk.getData(path, false, null);
        } catch (KeeperException.NoNodeException e) {
            return null;
        }
    }

    /** Sets the node's data, creating it and its parents as needed. */
    private void write(String path, byte[] bytes) throws Exception {
        for (int slash = path.indexOf('/', 1); slash > 0; slash = path.indexOf('/', slash + 1)) {
            try {
                zk.create(path.substring(0, slash), new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException e) {
                // already there
            }
        }
        try {
            zk.create(path, bytes, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            zk.setData(path, bytes, -1);
        }
    }

    private void delete(String path) throws Exception {
        for (String child : zk.getChildren(path, false)) {
            delete(path + "/" + child);
        }
        zk.delete(path, -1);
    }
}
