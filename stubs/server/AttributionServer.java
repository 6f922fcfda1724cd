// Stand-in for the attribution server: POST <INIT_URL> answers first-open, POST <EVENT_URL>/event
// takes events. Run: java -cp <classes and org.json> server.AttributionServer PORT
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AttributionServer {
    private final HttpServer http;
    private final Set<String> appInstanceIds = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> eventTokens = Collections.synchronizedSet(new HashSet<>());
    /** Each request as "path body", in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private AttributionServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static AttributionServer start(int port) throws IOException {
        return new AttributionServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(path + " " + body);
        int status = 200;
        String reply;
        try {
            JSONObject request = new JSONObject(body);
            JSONObject data = path.endsWith("/event") ? event(request) : firstOpen(request);
            reply = new JSONObject().put("code", 0).put("message", "success").put("data", data).toString();
        } catch (JSONException malformed) {
            status = 400;
            reply = "{\"code\":400,\"message\":\"malformed JSON\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject firstOpen(JSONObject request) throws JSONException {
        String appInstanceId = request.optString("appInstanceId", "");
        String token = request.optString("attributionToken", "").trim();
        boolean organic = token.isEmpty();
        JSONObject data = new JSONObject()
                .put("appInstanceId", appInstanceId)
                .put("attributionToken", token)
                .put("clickId", organic ? "" : "clk_" + Integer.toHexString(token.hashCode()))
                .put("attributionMethod", organic ? "organic" : "token")
                .put("organic", organic)
                .put("idempotentReplay", !appInstanceIds.add(appInstanceId));
        for (String key : new String[] {"appId", "campaignId", "campaignCode"}) {
            String value = request.optString(key, "").trim();
            if (!value.isEmpty()) {
                data.put(key, value);
            }
        }
        return data;
    }

    private JSONObject event(JSONObject request) throws JSONException {
        String eventToken = request.optString("eventToken", "");
        return new JSONObject()
                .put("eventName", request.optString("eventName", ""))
                .put("eventToken", eventToken)
                .put("idempotentReplay", !eventTokens.add(eventToken));
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("attribution server stand-in on 127.0.0.1:" + args[0]);
    }
}
