/*
 * Stands in for the analytics SDK's tracking server (com.brarizo.mobile, custom host paths): the
 * handshake that assigns a device gid, the event batches the SDK uploads, and recommendations
 * computed from the stored events. It listens on 127.0.0.1 and keeps everything in memory.
 */
package tracking;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TrackingServer {

    private final HttpServer server;
    private final Set<String> gids = new HashSet<>();
    private final List<JSONObject> events = new ArrayList<>();

    private TrackingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/probes/2.0/config/UserAction", ex -> answer(ex, this::handshake));
        server.createContext("/probes/2.0/multiInput/UserAction", ex -> answer(ex, this::multi));
        server.createContext("/rec", ex -> answer(ex, this::rec));
        server.start();
    }

    /** Starts the server; port 0 takes a free one. */
    public static TrackingServer start(int port) throws IOException {
        return new TrackingServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the SDK's host setting (the "bfd_host" preference or Configuration.setHost). */
    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The events received so far, each with the appkey and gid of its batch. */
    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(events);
    }

    private interface Action {
        JSONArray run(JSONObject body);
    }

    private void answer(HttpExchange ex, Action action) throws IOException {
        JSONArray result;
        int status = 200;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            JSONObject body = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            if (body == null || body.getString("appkey") == null || body.getString("appkey").isEmpty()) {
                result = JSON.parseArray("[1,\"invalid appkey\"]");
            } else {
                synchronized (this) {
                    result = action.run(body);
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            result = JSON.parseArray("[1,\"bad request\"]");
        }
        byte[] bytes = result.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** [0, msg, config]: keeps a known gid or assigns one, and asks for every event at once. */
    private JSONArray handshake(JSONObject body) {
        String gid = body.getString("gid");
        if (gid == null || !gids.contains(gid)) {
            gid = UUID.randomUUID().toString().replace("-", "");
            gids.add(gid);
        }
        JSONObject config = new JSONObject();
        config.put("gid", gid);
        config.put("mReportPolicy", "by_realtime");
        JSONArray result = JSON.parseArray("[0,\"ok\"]");
        result.add(config);
        return result;
    }

    /** Stores a batch; the gid must come from a handshake. */
    private JSONArray multi(JSONObject body) {
        if (!gids.contains(body.getString("gid"))) {
            return JSON.parseArray("[1,\"unknown gid\"]");
        }
        JSONArray requests = body.getJSONArray("requests");
        for (int i = 0; i < requests.size(); i++) {
            JSONObject event = requests.getJSONObject(i);
            event.put("appkey", body.getString("appkey"));
            event.put("gid", body.getString("gid"));
            events.add(event);
        }
        return JSON.parseArray("[0,\"ok\"]");
    }

    /**
     * [0, msg, rid, items]: the item ids ("iid") of this appkey's stored events, most frequent first,
     * without the item the request is about.
     */
    private JSONArray rec(JSONObject body) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject event : events) {
            String iid = event.getString("iid");
            if (iid != null && event.getString("appkey").equals(body.getString("appkey"))
                    && !iid.equals(body.getString("iid"))) {
                counts.merge(iid, 1, Integer::sum);
            }
        }
        List<String> items = new ArrayList<>(counts.keySet());
        items.sort((a, b) -> counts.get(b) - counts.get(a));
        JSONArray result = JSON.parseArray("[0,\"ok\"]");
        result.add(UUID.randomUUID().toString().replace("-", ""));
        result.add(new JSONArray(new ArrayList<Object>(items)));
        return result;
    }
}
