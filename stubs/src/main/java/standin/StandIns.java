package standin;

import com.aliyun.drc.client.utils.CipherUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Stand-in servers for the ones the library talks to, which can't be had here, in one process on
 * 127.0.0.1: the route API (port 18070), the cluster manager (18080), the store (18090) and a real
 * ZooKeeper server (2181). They serve the guids, users and topics of a JSON data file; see
 * stubs/sample-data.json for its layout.
 * <p>
 * Usage: StandIns DATA_FILE
 */
public class StandIns {

    static final int ROUTE_PORT = 18070;
    static final int MANAGER_PORT = 18080;
    static final int STORE_PORT = 18090;
    static final int ZOOKEEPER_PORT = 2181;
    static final String HOST = "127.0.0.1";
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final ObjectMapper mapper = new ObjectMapper();

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: StandIns DATA_FILE");
            System.exit(2);
        }
        start(new File(args[0]));
        System.out.println("stand-ins serve " + args[0] + ": route API http://" + HOST + ":" + ROUTE_PORT
                + ", cluster manager http://" + HOST + ":" + MANAGER_PORT + ", store http://" + HOST + ":"
                + STORE_PORT + ", ZooKeeper " + HOST + ":" + ZOOKEEPER_PORT);
    }

    /** Starts every stand-in on the data of the file. */
    public static void start(File dataFile) throws Exception {
        JsonNode data = mapper.readTree(dataFile);
        File zkDir = Files.createTempDirectory("standin-zk").toFile();
        ServerCnxnFactory zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress(HOST, ZOOKEEPER_PORT), 100);
        zkFactory.startup(new ZooKeeperServer(zkDir, zkDir, 2000));
        Store store = new Store(data);
        serve(ROUTE_PORT, new RouteApi(data));
        serve(MANAGER_PORT, new ClusterManager(data, store));
        serve(STORE_PORT, store);
    }

    private static void serve(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 50);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The URL's query and, for a POST, the form of the body. */
    static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new HashMap<String, String>();
        URI uri = exchange.getRequestURI();
        if (uri.getRawQuery() != null) {
            parameters.putAll(decode(uri.getRawQuery()));
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            parameters.putAll(decode(new String(readAll(exchange), UTF8)));
        }
        return parameters;
    }

    /** A form-encoded query as a map; a name without '=' has the value "". */
    static Map<String, String> decode(String query) {
        Map<String, String> values = new HashMap<String, String>();
        for (NameValuePair pair : URLEncodedUtils.parse(query, UTF8)) {
            values.put(pair.getName(), pair.getValue() == null ? "" : pair.getValue());
        }
        return values;
    }

    /** What CipherUtils.encrypt made of a form-encoded query, or null when it is not such a token. */
    static Map<String, String> decodeToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        String query = CipherUtils.decrypt(token);
        return query.contains("=") ? decode(query) : null;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = exchange.getRequestBody().read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        return body.toByteArray();
    }

    static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = (body instanceof String ? (String) body : mapper.writeValueAsString(body)).getBytes(UTF8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** A cluster manager reply: isSuccess, errCode, errMsg and the given fields. */
    static Map<String, Object> result(int errCode, String errMsg) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("isSuccess", errCode == 0);
        result.put("errCode", errCode);
        result.put("errMsg", errMsg);
        return result;
    }
}
