// Stand-in for the company server's mobile API (/v1/mobile/...), which cannot be had here: a small
// HTTP server on 127.0.0.1 with its state in memory, seeded from stubs/server/seed.json, written from
// what the app sends and reads. Every answer is computed from that state. JDK + org.json only.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileApiStub {
    private static final String PREFIX = "/v1/mobile";
    private static final double ROAD_FACTOR = 1.3;
    private static final double SPEED_METERS_PER_SECOND = 40 / 3.6;

    /** A trip as the server keeps it: its public data, its documents in stop order and its visits. */
    private static final class Trip {
        String driver;
        JSONObject data;
        final List<JSONObject> documents = new ArrayList<>();
        final List<JSONObject> visits = new ArrayList<>();
    }

    private interface Action {
        JSONObject run() throws JSONException;
    }

    /** An HTTP status with its JSON text (null for 204). Kept as text so replays never change. */
    private record Answer(int status, String body) {}

    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    private final File seed;
    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private JSONArray drivers;
    private final Map<String, Trip> trips = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();          // token -> account_id
    private final Map<String, Answer> operations = new HashMap<>();        // operation_id -> first answer
    private final Map<String, JSONObject> reservations = new HashMap<>();  // client_id -> reservation
    private final Map<String, byte[]> photos = new HashMap<>();            // photo id -> bytes
    private final Map<Long, JSONObject> results = new HashMap<>();         // delivery id -> result body
    private int nextId;
    private boolean routingConfigured = true;

    public MobileApiStub() {
        this(new File("stubs/server/seed.json"));
    }

    public MobileApiStub(File seed) {
        this.seed = seed;
    }

    /** Starts on the given port (0 = any free port) with fresh state from the seed; returns the port. */
    public int start(int port) throws IOException, JSONException {
        load();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public int start() throws IOException, JSONException {
        return start(0);
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Without a routing service, /routing/matrix answers 503 ROUTING_NOT_CONFIGURED. */
    public void setRoutingConfigured(boolean configured) {
        routingConfigured = configured;
    }

    /** "METHOD /path" of every request handled, in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public static void main(String[] args) throws Exception {
        MobileApiStub stub = new MobileApiStub();
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(stub.getBaseUrl());
    }

    private void load() throws IOException, JSONException {
        JSONObject root = new JSONObject(Files.readString(seed.toPath()));
        drivers = root.getJSONArray("drivers");
        trips.clear(); sessions.clear(); operations.clear(); reservations.clear(); photos.clear();
        results.clear(); requests.clear(); nextId = 0; routingConfigured = true;
        JSONArray list = root.getJSONArray("trips");
        for (int i = 0; i < list.length(); i++) {
            JSONObject data = list.getJSONObject(i);
            Trip trip = new Trip();
            trip.driver = (String) data.remove("account_id");
            JSONArray stops = (JSONArray) data.remove("stops");
            JSONArray visits = (JSONArray) data.remove("visits");
            trip.data = data;
            // The seed groups documents by stop; each document carries its stop's identity.
            for (int s = 0; s < stops.length(); s++) {
                JSONObject stop = stops.getJSONObject(s);
                JSONArray documents = stop.getJSONArray("documents");
                for (int d = 0; d < documents.length(); d++) {
                    JSONObject document = documents.getJSONObject(d);
                    document.put("trip_id", data.getString("id"))
                            .put("assembly_sequence", data.getString("assembly_sequence"))
                            .put("stop_id", stop.getString("stop_id"))
                            .put("recipient", stop.getJSONObject("recipient"));
                    if (!document.has("finished")) document.put("finished", false);
                    trip.documents.add(document);
                }
            }
            for (int v = 0; visits != null && v < visits.length(); v++) trip.visits.add(visits.getJSONObject(v));
            trips.put(data.getString("id"), trip);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        Answer answer;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (!path.startsWith(PREFIX + "/")) throw new ApiError(404, "NOT_FOUND");
            answer = route(exchange, method, path.substring(PREFIX.length()), body);
        } catch (ApiError e) {
            answer = error(e.status, e.getMessage());
        } catch (JSONException e) {
            answer = error(400, "VALIDATION_ERROR");
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = new Answer(500, "{\"code\":\"INTERNAL_ERROR\"}");
        }
        byte[] bytes = answer.body() == null ? new byte[0] : answer.body().getBytes(StandardCharsets.UTF_8);
        if (answer.body() != null) exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer route(HttpExchange exchange, String method, String path, JSONObject body) throws JSONException {
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (post && path.equals("/auth/login")) return login(exchange, body);
        String token = sessionToken(exchange);
        String account = token == null ? null : sessions.get(token);
        if (account == null) throw new ApiError(401, "LOGIN_REQUIRED");
        if (post && path.equals("/auth/logout")) {
            sessions.remove(token);
            return new Answer(204, null);
        }
        if (post && path.equals("/routing/matrix")) {
            if (!routingConfigured) throw new ApiError(503, "ROUTING_NOT_CONFIGURED");
            return ok(matrix(body));
        }
        String[] p = path.split("/"); // "", "trips", id, ...
        if (p.length < 2 || !p[1].equals("trips")) throw new ApiError(404, "NOT_FOUND");
        if (get && p.length == 2) {
            JSONArray list = new JSONArray();
            for (Trip t : trips.values()) if (t.driver.equals(account)) list.put(t.data);
            return ok(list);
        }
        Trip trip = trip(account, p[2]);
        if (get && p.length == 3) {
            return new Answer(200, new JSONObject().put("complete", true).put("data", trip.data)
                    .put("deliveries", new JSONArray(trip.documents)).put("visits", new JSONArray(trip.visits)).toString());
        }
        if (get && p.length == 4 && p[3].equals("order")) return ok(order(trip, exchange.getRequestURI().getQuery()));
        if (post && p.length == 4 && p[3].equals("start")) return once(body, () -> startTrip(trip, body));
        if (post && p.length == 4 && p[3].equals("finish")) return once(body, () -> finish(trip));
        if (post && p.length == 5 && p[3].equals("photos") && p[4].equals("batch")) return ok(photoBatch(trip, body));
        if (post && p.length == 6 && p[3].equals("stops") && p[5].equals("check-in")) {
            return once(body, () -> checkIn(trip, document(trip, p[4]), body));
        }
        if (post && p.length == 6 && p[3].equals("stops") && p[5].equals("check-out")) {
            return once(body, () -> checkOut(trip, document(trip, p[4]), body));
        }
        if (post && p.length == 6 && p[3].equals("documents") && p[5].equals("result")) {
            return once(body, () -> result(trip, document(trip, p[4]), body));
        }
        throw new ApiError(404, "NOT_FOUND");
    }

    private Answer login(HttpExchange exchange, JSONObject body) throws JSONException {
        String company = body.optString("company"), user = body.optString("user"), password = body.optString("password");
        if (company.isBlank() || user.isBlank() || password.isBlank()) throw new ApiError(400, "VALIDATION_ERROR");
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject driver = drivers.getJSONObject(i);
            if (driver.getString("company").equals(company) && driver.getString("user").equals(user)
                    && driver.getString("password").equals(password)) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, driver.getString("account_id"));
                exchange.getResponseHeaders().add("Set-Cookie", "connect.sid=" + token + "; Path=/; HttpOnly");
                return ok(new JSONObject().put("account_id", driver.getString("account_id"))
                        .put("name", driver.getString("name")).put("image", driver.optString("image")));
            }
        }
        throw new ApiError(401, "INVALID_CREDENTIALS");
    }

    private JSONObject order(Trip trip, String query) throws JSONException {
        int known = -1;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("order_revision=")) known = Integer.parseInt(pair.substring("order_revision=".length()));
        }
        int current = trip.data.getInt("order_revision");
        JSONObject data = new JSONObject().put("trip_id", trip.data.getString("id")).put("order_revision", current);
        if (known >= current) return data.put("unchanged", true);
        // Stops in the trip's current order, each with its documents and their delivery_sequence.
        Map<String, JSONArray> stops = new LinkedHashMap<>();
        for (JSONObject document : trip.documents) {
            JSONArray documents = stops.get(document.getString("stop_id"));
            if (documents == null) stops.put(document.getString("stop_id"), documents = new JSONArray());
            documents.put(new JSONObject().put("id", document.getLong("id")).put("delivery_sequence", document.get("delivery_sequence")));
        }
        JSONArray list = new JSONArray();
        for (JSONArray documents : stops.values()) list.put(new JSONObject().put("documents", documents));
        return data.put("unchanged", false).put("stops", list);
    }

    private JSONObject startTrip(Trip trip, JSONObject body) throws JSONException {
        JSONObject data = trip.data;
        if (body.getInt("expected_revision") != data.getInt("revision")) throw new ApiError(409, "REVISION_CONFLICT");
        for (Trip t : trips.values()) {
            if (t != trip && t.driver.equals(trip.driver) && t.data.getString("state").equals("in_progress")) {
                throw new ApiError(409, "TRIP_ALREADY_IN_PROGRESS");
            }
        }
        if (!data.getString("state").equals("preparing")) throw new ApiError(409, "TRIP_NOT_PREPARING");
        data.put("state", "in_progress").put("revision", data.getInt("revision") + 1);
        return data;
    }

    private JSONObject checkIn(Trip trip, JSONObject document, JSONObject body) throws JSONException {
        requireInProgress(trip);
        for (JSONObject visit : trip.visits) {
            if (visit.getString("state").equals("open")) throw new ApiError(409, "VISIT_ALREADY_OPEN");
            if (stopOf(trip, visit).equals(document.getString("stop_id"))) throw new ApiError(409, "STOP_ALREADY_VISITED");
        }
        JSONObject visit = new JSONObject().put("id", "vis-" + (++nextId)).put("anchor_delivery_id", document.getLong("id"))
                .put("state", "open").put("opened_at", body.optString("occurred_at", now()))
                .put("check_in_automatic", body.optBoolean("automatic"));
        trip.visits.add(visit);
        return visit;
    }

    private JSONObject checkOut(Trip trip, JSONObject document, JSONObject body) throws JSONException {
        JSONObject visit = null;
        for (JSONObject v : trip.visits) {
            if (v.getString("state").equals("open") && stopOf(trip, v).equals(document.getString("stop_id"))) visit = v;
        }
        if (visit == null) throw new ApiError(409, "VISIT_NOT_OPEN");
        visit.put("state", "closed").put("completed_at", body.optString("occurred_at", now()))
                .put("check_out_automatic", body.optBoolean("automatic"));
        return visit;
    }

    private JSONArray photoBatch(Trip trip, JSONObject body) throws JSONException {
        JSONArray list = body.getJSONArray("photos");
        if (list.length() == 0) throw new ApiError(400, "VALIDATION_ERROR");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject photo = list.getJSONObject(i);
            String clientId = photo.getString("client_id");
            JSONObject reservation = reservations.get(clientId);
            if (reservation == null) {
                document(trip, String.valueOf(photo.getLong("delivery_id")));
                byte[] bytes;
                try {
                    bytes = Base64.getDecoder().decode(photo.getString("photo_base64"));
                } catch (IllegalArgumentException e) {
                    throw new ApiError(400, "PHOTO_INVALID");
                }
                if (bytes.length == 0 || bytes.length != photo.getLong("size_bytes")
                        || !sha256(bytes).equalsIgnoreCase(photo.getString("sha256"))) {
                    throw new ApiError(400, "PHOTO_INVALID");
                }
                String id = "ph-" + (++nextId);
                photos.put(id, bytes);
                reservation = new JSONObject().put("client_id", clientId).put("id", id).put("state", "uploaded");
                reservations.put(clientId, reservation);
            }
            answer.put(reservation);
        }
        return answer;
    }

    private JSONObject result(Trip trip, JSONObject document, JSONObject body) throws JSONException {
        requireInProgress(trip);
        if (document.getBoolean("finished")) throw new ApiError(409, "DOCUMENT_ALREADY_FINISHED");
        int outcomes = (body.has("executed") ? 1 : 0) + (body.has("non_executed") ? 1 : 0) + (body.has("canceled") ? 1 : 0);
        if (outcomes != 1) throw new ApiError(400, "VALIDATION_ERROR");
        for (String part : new String[] {"receiver", "executed", "non_executed"}) {
            JSONObject value = body.optJSONObject(part);
            if (value != null && value.has("photo_id")) requirePhoto(value.getString("photo_id"));
        }
        JSONArray extra = body.optJSONArray("additional_photo_ids");
        for (int i = 0; extra != null && i < extra.length(); i++) requirePhoto(extra.getString(i));
        results.put(document.getLong("id"), body);
        document.put("finished", true);
        return document;
    }

    private JSONObject finish(Trip trip) throws JSONException {
        requireInProgress(trip);
        for (JSONObject document : trip.documents) {
            if (!document.getBoolean("finished")) throw new ApiError(409, "DOCUMENTS_PENDING");
        }
        trip.data.put("state", "closed").put("revision", trip.data.getInt("revision") + 1);
        return trip.data;
    }

    /** Road distance (great circle × ROAD_FACTOR) and time at a fixed speed, sources 0..n by destinations 1..n. */
    private JSONObject matrix(JSONObject body) throws JSONException {
        JSONArray locations = body.getJSONArray("locations");
        if (locations.length() < 2) throw new ApiError(400, "VALIDATION_ERROR");
        JSONArray distances = new JSONArray(), durations = new JSONArray();
        for (int i = 0; i < locations.length(); i++) {
            JSONArray distanceRow = new JSONArray(), durationRow = new JSONArray();
            for (int j = 1; j < locations.length(); j++) {
                double meters = greatCircle(locations.getJSONArray(i), locations.getJSONArray(j)) * ROAD_FACTOR;
                distanceRow.put(Math.round(meters));
                durationRow.put(Math.round(meters / SPEED_METERS_PER_SECOND));
            }
            distances.put(distanceRow);
            durations.put(durationRow);
        }
        return new JSONObject().put("distances", distances).put("durations", durations);
    }

    /** Haversine distance in meters between two [longitude, latitude] points. */
    private static double greatCircle(JSONArray a, JSONArray b) throws JSONException {
        double lat1 = Math.toRadians(a.getDouble(1)), lat2 = Math.toRadians(b.getDouble(1));
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.getDouble(0) - a.getDouble(0));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    /** Runs an operation once per operation_id: the same id again gets the first answer, errors included. */
    private Answer once(JSONObject body, Action action) throws JSONException {
        String operation = body.optString("operation_id");
        if (!operation.isEmpty() && operations.containsKey(operation)) return operations.get(operation);
        Answer answer;
        try {
            answer = ok(action.run());
        } catch (ApiError e) {
            answer = error(e.status, e.getMessage());
        }
        if (!operation.isEmpty()) operations.put(operation, answer);
        return answer;
    }

    private Trip trip(String account, String id) {
        Trip trip = trips.get(id);
        if (trip == null || !trip.driver.equals(account)) throw new ApiError(404, "NOT_FOUND");
        return trip;
    }

    private static JSONObject document(Trip trip, String id) throws JSONException {
        for (JSONObject document : trip.documents) if (String.valueOf(document.getLong("id")).equals(id)) return document;
        throw new ApiError(404, "NOT_FOUND");
    }

    private static String stopOf(Trip trip, JSONObject visit) throws JSONException {
        return document(trip, String.valueOf(visit.getLong("anchor_delivery_id"))).getString("stop_id");
    }

    private static void requireInProgress(Trip trip) throws JSONException {
        if (!trip.data.getString("state").equals("in_progress")) throw new ApiError(409, "TRIP_NOT_IN_PROGRESS");
    }

    private void requirePhoto(String id) {
        if (!photos.containsKey(id)) throw new ApiError(422, "PHOTO_NOT_FOUND");
    }

    private static String sessionToken(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                if (part.trim().startsWith("connect.sid=")) return part.trim().substring("connect.sid=".length());
            }
        }
        return null;
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        return Instant.now().toString();
    }

    private static Answer ok(Object data) throws JSONException {
        return new Answer(200, new JSONObject().put("data", data).toString());
    }

    private static Answer error(int status, String code) {
        return new Answer(status, "{\"code\":" + JSONObject.quote(code) + "}");
    }
}
