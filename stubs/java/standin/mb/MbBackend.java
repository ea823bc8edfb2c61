// Stand-in for the mobile backend that com.calralix.cloud.mb talks to: files, objects and users (auth data, session tokens) kept in memory, served on loopback.
package standin.mb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Under /2013-09-01/: files/{name} (POST multipart upload, GET bytes, PUT fields, DELETE),
 * files?where=..., classes/{class}[/{objectId}] and users[/{objectId}] (POST, GET, PUT, DELETE,
 * ?where=...). POST users with {"authData": {service: {"id", "access_token"}}} logs in the user
 * holding that id or signs one up, and returns a session token; PUT users/{id} with authData links
 * (a value) or unlinks (null) a service and needs that user's session token. Every request needs
 * the application key header. Errors are {"code": "E...", "error": message}.
 */
public final class MbBackend {

    private static final String API = "/2013-09-01/";
    private static final Pattern NAME = Pattern.compile("; name=\"([^\"]*)\"");
    private static final Pattern TYPE = Pattern.compile("(?i)content-type: *(\\S+)");

    private final HttpServer server;
    private final Map<String, JSONObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> fileData = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> classes = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();

    private MbBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves on the loopback port given, or on a free one for 0. */
    public static MbBackend start(int port) throws IOException {
        return new MbBackend(port);
    }

    /** The address to give NCMB.initialize. */
    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static final class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** An answer: status, body and its content type. */
    private static Object[] reply(int status, Object body) {
        return new Object[] {status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json"};
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object[] answer;
        try {
            answer = route(exchange);
        } catch (Failure f) {
            answer = reply(f.status, "{\"code\":" + JSONObject.quote(f.code) + ",\"error\":" + JSONObject.quote(f.getMessage()) + "}");
        } catch (JSONException | RuntimeException e) {
            answer = reply(400, "{\"code\":\"E400001\",\"error\":\"Bad request.\"}");
        }
        byte[] body = (byte[]) answer[1];
        exchange.getResponseHeaders().set("Content-Type", (String) answer[2]);
        exchange.sendResponseHeaders((Integer) answer[0], body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object[] route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getRawPath();
        if (!path.startsWith(API)) {
            throw new Failure(404, "E404001", "No such API.");
        }
        // Only the header's presence is checked, so any value is accepted, and no signature or
        // timestamp header is verified, whereas the real mobile backend authenticates each request
        // with a signature computed from the client key and rejects requests whose signature does
        // not match.
        if (exchange.getRequestHeaders().getFirst("X-MB-Application-Key") == null) {
            throw new Failure(401, "E401001", "Application key is missing.");
        }
        String[] parts = path.substring(API.length()).split("/");
        String method = exchange.getRequestMethod();
        String token = exchange.getRequestHeaders().getFirst("X-MB-Session-Token");
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            body = out.toByteArray();
        }
        if (parts[0].equals("files")) {
            if (parts.length == 1 && method.equals("GET")) {
                return find(files.values(), query);
            }
            if (parts.length == 2) {
                return file(method, decode(parts[1]), body, exchange.getRequestHeaders().getFirst("Content-Type"));
            }
        } else if (parts[0].equals("users") && parts.length <= 2) {
            return objects("user", parts.length == 2 ? parts[1] : null, method, token, body, query);
        } else if (parts[0].equals("classes") && (parts.length == 2 || parts.length == 3)) {
            return objects(parts[1], parts.length == 3 ? parts[2] : null, method, token, body, query);
        }
        throw new Failure(404, "E404001", "No such API.");
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private Object[] file(String method, String name, byte[] body, String contentType) throws JSONException {
        JSONObject record = files.get(name);
        if (method.equals("POST")) {
            if (record != null) {
                throw new Failure(409, "E409001", "Duplicated fileName.");
            }
            Map<String, String[]> parts = multipart(body, contentType);
            String[] file = parts.remove("file");
            if (file == null) {
                throw new Failure(400, "E400002", "The file part is missing.");
            }
            byte[] bytes = file[1].getBytes(StandardCharsets.ISO_8859_1);
            record = new JSONObject();
            for (Map.Entry<String, String[]> part : parts.entrySet()) {
                String text = new String(part.getValue()[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                record.put(part.getKey(), text.startsWith("{") ? new JSONObject(text) : text);
            }
            String now = now();
            record.put("fileName", name).put("mimeType", file[0] != null ? file[0] : "application/octet-stream")
                    .put("fileSize", bytes.length).put("createDate", now).put("updateDate", now);
            files.put(name, record);
            fileData.put(name, bytes);
            return reply(201, new JSONObject().put("fileName", name).put("createDate", now));
        }
        if (record == null) {
            throw new Failure(404, "E404001", "No such file.");
        }
        switch (method) {
            case "GET":
                return new Object[] {200, fileData.get(name), record.getString("mimeType")};
            case "PUT":
                JSONObject changes = json(body);
                changes.remove("fileName");
                merge(record, changes);
                return reply(200, new JSONObject().put("updateDate", record.getString("updateDate")));
            case "DELETE":
                files.remove(name);
                fileData.remove(name);
                return reply(200, "{}");
            default:
                throw new Failure(405, "E405001", "Method not allowed.");
        }
    }

    private Object[] objects(String className, String id, String method, String token, byte[] body,
                             Map<String, String> query) throws JSONException {
        Map<String, JSONObject> store = classes.computeIfAbsent(className, k -> new LinkedHashMap<>());
        boolean users = className.equals("user");
        if (id == null) {
            if (method.equals("GET")) {
                return find(store.values(), query);
            }
            if (!method.equals("POST")) {
                throw new Failure(405, "E405001", "Method not allowed.");
            }
            if (users) {
                return logIn(store, json(body));
            }
            JSONObject record = merge(new JSONObject(), json(body));
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            store.put(id, record.put("objectId", id).put("createDate", record.getString("updateDate")));
            return reply(201, new JSONObject().put("objectId", id).put("createDate", record.getString("createDate")));
        }
        JSONObject record = store.get(id);
        if (record == null) {
            throw new Failure(404, "E404001", "No such object.");
        }
        if (users && !method.equals("GET") && !id.equals(sessions.get(token))) {
            throw new Failure(401, "E401002", "The session token is not this user's.");
        }
        switch (method) {
            case "GET":
                return reply(200, record);
            case "PUT":
                JSONObject changes = json(body);
                JSONObject answer = new JSONObject();
                if (users && changes.has("authData")) {
                    link(store, record, changes.getJSONObject("authData"));
                    answer.put("authData", record.getJSONObject("authData"));
                    changes.remove("authData");
                }
                merge(record, changes);
                return reply(200, answer.put("updateDate", record.getString("updateDate")));
            case "DELETE":
                store.remove(id);
                sessions.values().remove(id);
                return reply(200, "{}");
            default:
                throw new Failure(405, "E405001", "Method not allowed.");
        }
    }

    /** Logs in the user holding the one service's id, or signs one up (201), with a new session. */
    private Object[] logIn(Map<String, JSONObject> users, JSONObject body) throws JSONException {
        JSONObject authData = body.optJSONObject("authData");
        if (authData == null || authData.length() != 1) {
            throw new Failure(400, "E400003", "authData of one service is required.");
        }
        String service = authData.keys().next();
        JSONObject account = checked(authData.opt(service));
        JSONObject user = owner(users, service, account.getString("id"));
        int status = 200;
        if (user == null) {
            status = 201;
            user = merge(new JSONObject(), body);
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            users.put(id, user.put("objectId", id).put("createDate", user.getString("updateDate")));
        } else {
            user.getJSONObject("authData").put(service, account);
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user.getString("objectId"));
        return reply(status, new JSONObject(user.toString()).put("sessionToken", session));
    }

    /** Links each service given a value and unlinks each given null. */
    private void link(Map<String, JSONObject> users, JSONObject user, JSONObject changes) throws JSONException {
        JSONObject authData = user.optJSONObject("authData");
        if (authData == null) {
            user.put("authData", authData = new JSONObject());
        }
        for (Iterator<String> services = changes.keys(); services.hasNext(); ) {
            String service = services.next();
            if (changes.isNull(service)) {
                authData.remove(service);
                continue;
            }
            JSONObject account = checked(changes.get(service));
            JSONObject owner = owner(users, service, account.getString("id"));
            if (owner != null && owner != user) {
                throw new Failure(409, "E409001", "The account is linked to another user.");
            }
            authData.put(service, account);
        }
    }

    private static JSONObject checked(Object account) {
        if (!(account instanceof JSONObject) || ((JSONObject) account).optString("id").isEmpty()
                || ((JSONObject) account).optString("access_token").isEmpty()) {
            throw new Failure(400, "E400003", "authData needs an id and an access_token.");
        }
        return (JSONObject) account;
    }

    private static JSONObject owner(Map<String, JSONObject> users, String service, String id) {
        for (JSONObject user : users.values()) {
            JSONObject authData = user.optJSONObject("authData");
            JSONObject account = authData != null ? authData.optJSONObject(service) : null;
            if (account != null && id.equals(account.optString("id"))) {
                return user;
            }
        }
        return null;
    }

    /** {"results": [...]}: records whose fields equal every field of ?where=, at most ?limit=. */
    private static Object[] find(Collection<JSONObject> records, Map<String, String> query) throws JSONException {
        JSONObject where = new JSONObject(query.getOrDefault("where", "{}"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        JSONArray results = new JSONArray();
        for (JSONObject record : records) {
            boolean match = results.length() < limit;
            // Each where field matches only when its text equals the record's field text, so
            // operator objects such as {"$gt": 5} or {"$in": [...]} are compared as literal JSON
            // text and match almost nothing, whereas the real mobile backend evaluates these query
            // operators.
            for (Iterator<String> keys = where.keys(); match && keys.hasNext(); ) {
                String key = keys.next();
                match = String.valueOf(where.get(key)).equals(String.valueOf(record.opt(key)));
            }
            if (match) {
                results.put(record);
            }
        }
        return reply(200, new JSONObject().put("results", results));
    }

    /** Applies a body's fields; {"__op": "Delete"} removes one. Sets updateDate. */
    private static JSONObject merge(JSONObject record, JSONObject changes) throws JSONException {
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = changes.get(key);
            if (value instanceof JSONObject && "Delete".equals(((JSONObject) value).optString("__op"))) {
                record.remove(key);
            } else if (!key.equals("objectId") && !key.equals("createDate")) {
                record.put(key, value);
            }
        }
        return record.put("updateDate", now());
    }

    private static JSONObject json(byte[] body) throws JSONException {
        return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    /** Part name to {content type or null, content as ISO-8859-1 text}. */
    private static Map<String, String[]> multipart(byte[] body, String contentType) {
        if (contentType == null || !contentType.contains("boundary=")) {
            throw new Failure(400, "E400002", "A multipart body is required.");
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String[]> parts = new HashMap<>();
        for (int i = text.indexOf(boundary), next; i >= 0; i = next + 2) {
            int head = i + boundary.length() + 2;
            next = text.indexOf("\r\n" + boundary, head);
            if (next < 0) {
                break;
            }
            int split = text.indexOf("\r\n\r\n", head);
            String headers = text.substring(head, split);
            Matcher name = NAME.matcher(headers);
            Matcher type = TYPE.matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), new String[] {type.find() ? type.group(1) : null, text.substring(split + 4, next)});
            }
        }
        return parts;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
