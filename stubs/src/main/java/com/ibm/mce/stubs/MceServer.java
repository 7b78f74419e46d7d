package com.ibm.mce.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the SDK's server, on localhost: it serves the URLs the SDK builds, keeps what it is
 * sent and answers from that.
 */
public class MceServer {
    private static final Pattern REGISTRATION = Pattern.compile("/3\\.0/registration/gcm/([^/]+)");

    /**
     * The channels it registered, by channel id.
     */
    public final Map<String, JSONObject> channels = new ConcurrentHashMap<>();
    private final HttpServer server;

    public MceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        JSONObject answer = null;
        try {
            Matcher m = REGISTRATION.matcher(path);
            if (m.matches() && method.equals("POST")) {
                answer = register(m.group(1), new JSONObject(body));
            } else if (m.matches() && method.equals("PUT")) {
                answer = updateRegistration(new JSONObject(body));
            }
        } catch (Exception e) {
            send(exchange, 400, "{}");
            return;
        }
        if (answer == null) {
            send(exchange, 404, "{}");
        } else {
            send(exchange, 200, answer.toString());
        }
    }

    private JSONObject register(String appKey, JSONObject device) throws JSONException {
        String userId = UUID.randomUUID().toString();
        String channelId = UUID.randomUUID().toString();
        JSONObject channel = new JSONObject(device.toString());
        channel.put("appKey", appKey).put("userId", userId).put("channelId", channelId);
        channels.put(channelId, channel);
        return new JSONObject().put("userId", userId).put("channelId", channelId);
    }

    private JSONObject updateRegistration(JSONObject device) throws JSONException {
        JSONObject channel = channels.get(device.optString("channelId"));
        if (channel == null) {
            return null;
        }
        for (Iterator<String> keys = device.keys(); keys.hasNext(); ) {
            String key = keys.next();
            channel.put(key, device.get(key));
        }
        return new JSONObject();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
