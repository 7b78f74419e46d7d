/*
 * Answers the SDK's HTTP calls on a localhost port from in-memory maps that tests read and change
 * directly. handle reads the body, ungzipping it when Content-Encoding says gzip, and routes by
 * path and method to registration, registration update, phone home, inbox sync, location sync,
 * events or attributes. It replies 200 with the handler's JSON, 404 when nothing matched or the
 * handler returned null, and 400 when parsing or a handler throws. Its inbox sync token is only
 * the count of messages already sent. Phone home is answered from the held channel, deletedUsers
 * and phoneHomeFrequencyHours.
 */
package com.ibm.mce.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
    private static final Pattern CHANNEL = Pattern.compile("/3\\.0/apps/[^/]+/users/[^/]+/channels/([^/]+)/(admin|inbox/sync|locations/sync|events)");
    private static final Pattern ATTRIBUTES = Pattern.compile("/3\\.0/apps/[^/]+/users/([^/]+)(/channels/([^/]+))?/attributes");

    /**
     * The channels it registered, by channel id.
     */
    public final Map<String, JSONObject> channels = new ConcurrentHashMap<>();
    /**
     * The attributes it holds, by user id and by channel id: key to {"type", "value"}.
     */
    public final Map<String, JSONObject> attributes = new ConcurrentHashMap<>();
    /**
     * The users that a run deleted; phone home reports them so.
     */
    public final Set<String> deletedUsers = ConcurrentHashMap.newKeySet();
    /**
     * Each user's inbox messages, oldest first.
     */
    public final Map<String, JSONArray> inbox = new ConcurrentHashMap<>();
    /**
     * The phone home interval that phone home answers.
     */
    public volatile long phoneHomeFrequencyHours;
    /**
     * The events it was sent, oldest first.
     */
    public final JSONArray events = new JSONArray();
    /**
     * Its locations, first read from locations.json, by id.
     */
    public final Map<String, JSONObject> locations = new ConcurrentHashMap<>();
    private final Map<String, Long> deletedLocations = new ConcurrentHashMap<>();
    private volatile long locationsVersion = System.currentTimeMillis();
    private final HttpServer server;

    public MceServer(int port) throws IOException, JSONException {
        try (InputStream in = MceServer.class.getResourceAsStream("/locations.json")) {
            JSONArray all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("locations");
            for (int i = 0; i < all.length(); i++) {
                locations.put(all.getJSONObject(i).getString("locationId"), all.getJSONObject(i));
            }
        }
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
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            Matcher m = REGISTRATION.matcher(path);
            if (m.matches() && method.equals("POST")) {
                answer = register(m.group(1), request);
            } else if (m.matches() && method.equals("PUT")) {
                answer = updateRegistration(request);
            } else if ((m = CHANNEL.matcher(path)).matches() && m.group(2).equals("admin")) {
                answer = phoneHome(m.group(1));
            } else if (m.matches() && m.group(2).equals("inbox/sync")) {
                answer = syncInbox(m.group(1), request);
            } else if (m.matches() && m.group(2).equals("locations/sync")) {
                answer = syncLocations(request);
            } else if (m.matches()) {
                JSONArray sent = request.getJSONArray("events");
                synchronized (events) {
                    for (int i = 0; i < sent.length(); i++) {
                        events.put(sent.get(i));
                    }
                }
                answer = new JSONObject();
            } else if ((m = ATTRIBUTES.matcher(path)).matches()) {
                answer = attributes(m.group(3) != null ? m.group(3) : m.group(1), method, request);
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

    /**
     * Answers from the channel it holds; an unknown channel is reported so, and a channel without
     * a registration id as unregistered.
     */
    private JSONObject phoneHome(String channelId) throws JSONException {
        JSONObject channel = channels.get(channelId);
        JSONObject answer = new JSONObject().put("phoneHomeFrequencyHours", phoneHomeFrequencyHours);
        if (channel == null) {
            return answer.put("channelState", "unknown");
        }
        String userId = channel.getString("userId");
        return answer.put("registrationState", channel.optString("registrationId").isEmpty() ? "unregistered" : "registered")
                .put("deviceToken", channel.optString("registrationId"))
                .put("userState", deletedUsers.contains(userId) ? "deleted" : "active")
                .put("channelState", "active")
                .put("userId", userId)
                .put("channelId", channelId);
    }

    /**
     * The user's messages after the last sync token, which counts the messages already sent.
     */
    private JSONObject syncInbox(String channelId, JSONObject request) throws JSONException {
        JSONObject channel = channels.get(channelId);
        if (channel == null) {
            return null;
        }
        JSONArray all = inbox.getOrDefault(channel.getString("userId"), new JSONArray());
        int from = request.isNull("lastSync") ? 0 : Integer.parseInt(request.getString("lastSync"));
        JSONArray messages = new JSONArray();
        for (int i = from; i < all.length(); i++) {
            messages.put(all.get(i));
        }
        if (!request.isNull("statusUpdates")) {
            channel.put("inboxStatusUpdates", request.get("statusUpdates"));
        }
        return new JSONObject().put("messages", messages).put("lastSync", String.valueOf(all.length()));
    }

    /**
     * Adds or replaces a location; syncs after this send it.
     */
    public void putLocation(JSONObject location) throws JSONException {
        locations.put(location.getString("locationId"), location);
        locationsVersion = System.currentTimeMillis();
    }

    /**
     * Removes a location; syncs after this report its id as deleted.
     */
    public void deleteLocation(String id) {
        locations.remove(id);
        locationsVersion = System.currentTimeMillis();
        deletedLocations.put(id, locationsVersion);
    }

    /**
     * The locations within the requested radius of the requested point (custom locations have
     * none and always come), and the ids deleted since the caller's last sync. A caller already
     * at the current version gets just that version.
     */
    private JSONObject syncLocations(JSONObject request) throws JSONException, ParseException {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        long version = locationsVersion;
        JSONObject answer = new JSONObject().put("lastSynced", iso.format(new Date(version)));
        String lastSynced = request.getString("lastSynced");
        long since = lastSynced.equals("null") ? 0 : iso.parse(lastSynced).getTime();
        if (since == version) {
            return answer;
        }
        JSONArray found = new JSONArray();
        for (JSONObject location : locations.values()) {
            if (!location.has("latitude") || distance(request.getDouble("latitude"), request.getDouble("longitude"),
                    location.getDouble("latitude"), location.getDouble("longitude")) <= request.getDouble("radius")) {
                found.put(location);
            }
        }
        JSONArray deleted = new JSONArray();
        for (Map.Entry<String, Long> entry : deletedLocations.entrySet()) {
            if (entry.getValue() > since) {
                deleted.put(entry.getKey());
            }
        }
        return answer.put("locations", found).put("deletedLocationIds", deleted);
    }

    /**
     * The great-circle distance between two points, in meters.
     */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /**
     * PUT adds or replaces the given attributes, POST replaces them all, DELETE removes the given keys.
     */
    private JSONObject attributes(String owner, String method, JSONObject request) throws JSONException {
        JSONObject held = method.equals("POST") ? new JSONObject() : attributes.getOrDefault(owner, new JSONObject());
        if (method.equals("DELETE")) {
            JSONArray keys = request.getJSONArray("keys");
            for (int i = 0; i < keys.length(); i++) {
                held.remove(keys.getString(i));
            }
        } else {
            JSONArray given = request.getJSONArray("attributes");
            for (int i = 0; i < given.length(); i++) {
                JSONObject attribute = given.getJSONObject(i);
                held.put(attribute.getString("key"), new JSONObject().put("type", attribute.getString("type"))
                        .put("value", attribute.get("value")));
            }
        }
        attributes.put(owner, held);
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
