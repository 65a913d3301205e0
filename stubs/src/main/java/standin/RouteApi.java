package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the cloud route API: answers drcGuidRouteApi (product Dts, version 2015-06-29) with
 * the guid's cluster manager, consumer group, user, password and data type, when the access key
 * is one of the data's "accessKeys".
 */
class RouteApi implements HttpHandler {

    private final JsonNode data;

    RouteApi(JsonNode data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StandIns.parameters(exchange);
        String secret = data.path("accessKeys").path(String.valueOf(query.get("AccessKeyId"))).asText(null);
        // The secret is compared exactly as it arrives in the query, whereas the public cloud API
        // never receives the secret and instead verifies a request signature computed from it.
        if (secret == null || !secret.equals(query.get("AccessKeySecret"))) {
            error(exchange, 403, "InvalidAccessKeyId", "the access key is not known or its secret is wrong");
        } else if (!"drcGuidRouteApi".equals(query.get("Action")) || !"Dts".equals(query.get("Product"))
                || !"2015-06-29".equals(query.get("Version"))) {
            error(exchange, 400, "InvalidAction", "no action " + query.get("Action") + " in this API");
        } else {
            JsonNode guid = data.path("guids").path(String.valueOf(query.get("guid")));
            if (guid.isMissingNode()) {
                error(exchange, 404, "GuidNotFound", "no route for guid " + query.get("guid"));
                return;
            }
            Map<String, Object> route = new HashMap<String, Object>();
            route.put("clusterUrl", "http://" + StandIns.HOST + ":" + StandIns.MANAGER_PORT);
            route.put("consumerGroup", guid.path("group").asText());
            route.put("username", guid.path("user").asText());
            route.put("password", guid.path("password").asText());
            route.put("dataType", guid.path("dataType").asText("all"));
            route.put("usePublicIp", false);
            StandIns.reply(exchange, 200, route);
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        Map<String, String> error = new HashMap<String, String>();
        error.put("Code", code);
        error.put("Message", message);
        StandIns.reply(exchange, status, error);
    }
}
