// Stand-in for the app's REST backend, which can't be had here. A small working replacement on the
// JDK's HTTP server: it serves every method of app.zenratro.service.ApiService at the paths that
// interface declares, from backend-data.json (users, companies, languages, style, menus, screens,
// records), plus the logo, icon, print and file pages the app opens. Listens on 127.0.0.1 only.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers the app over HTTP on the loopback address from backend-data.json, which is loaded once,
 * and keeps every change to records, sessions, locks and keys only in memory. GET serves
 * class-path files under Content/ and, through random one-off keys, print pages and stored
 * documents. POST bodies are parsed as JSON; apart from the login calls, each needs a Token found
 * in the sessions map. Those calls then run, under the server's lock, through a fixed switch, the
 * Actions table, save for one-segment paths, or Screens for tab layouts. Each reply comes in one
 * envelope whose HasError, not the HTTP status, carries a refusal.
 */
public final class BackendServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final JsonObject data;
    private final Screens screens;
    private final String version;
    // Kept while the server runs: sessions by token, devices and record locks by user, stored files
    // by document path, and the one-off keys of the print and viewer pages handed out.
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Map<String, Integer>> devices = new HashMap<>();
    private final Map<String, String> locks = new HashMap<>();
    private final Map<String, String> files = new HashMap<>();
    private final Map<String, String> viewerKeys = new HashMap<>();
    private final Map<String, JsonObject[]> printKeys = new HashMap<>();

    private record Session(JsonObject user, int companyId) {
        String userCode() {
            return Screens.str(user, "UserCode");
        }
    }

    /** A refusal that goes back inside the envelope (HasError true). */
    static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private BackendServer(int port) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/server/backend-data.json")) {
            if (in == null) throw new IOException("server/backend-data.json is not on the class path");
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        if (data.has("Files"))
            data.getAsJsonObject("Files").entrySet().forEach(e -> files.put(e.getKey(), e.getValue().getAsString()));
        screens = new Screens(data, files);
        version = Screens.str(data, "Version");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl());
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            try {
                route(exchange);
            } catch (JsonParseException e) {
                sendJson(exchange, 400, envelope(null, 400, "The request body is not JSON: " + e.getMessage()));
            } catch (RuntimeException e) {
                sendJson(exchange, 500, envelope(null, 500, "Server error: " + e));
            }
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        // The app joins "/Content/..." to an address ending in "/", so a path may start with "//",
        // which java.net.URI would read as an authority: split the raw target by hand.
        String target = exchange.getRequestURI().toString();
        int q = target.indexOf('?');
        String rawQuery = q < 0 ? null : target.substring(q + 1);
        String path = URLDecoder.decode((q < 0 ? target : target.substring(0, q)).replaceAll("/+", "/").replaceFirst("^/", ""), StandardCharsets.UTF_8);
        if ("GET".equals(exchange.getRequestMethod())) {
            get(exchange, path);
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "POST or GET only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonElement parsed = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        JsonObject body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        if (path.equals("api/Licance/GetLicanceServer")) {
            // A licence server that never grants one: an HTTP refusal, which the app reports as an error.
            JsonObject refusal = new JsonObject();
            refusal.addProperty("ErrorCode", 403);
            refusal.addProperty("ErrorMessage", "No licence is registered for " + Screens.str(body, "ApiServerAddress"));
            sendJson(exchange, 403, refusal);
            return;
        }
        Map<String, String> query = query(rawQuery);
        if (path.contains("?")) {
            // A service path with its own query ("WorkOrder/GetList?State=1") reaches here escaped as %3F.
            query.putAll(query(path.substring(path.indexOf('?') + 1)));
            path = path.substring(0, path.indexOf('?'));
        }
        JsonElement result;
        try {
            synchronized (this) {
                result = envelope(post(path, query, body), 0, null);
            }
        } catch (Refused refused) {
            result = envelope(null, refused.code, refused.getMessage());
        }
        sendJson(exchange, 200, result);
    }

    private JsonObject envelope(JsonElement result, int errorCode, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("HasError", message != null);
        if (message != null) o.addProperty("ErrorMessage", message);
        o.addProperty("ErrorCode", errorCode);
        o.addProperty("StatusCode", message == null ? 200 : errorCode);
        o.addProperty("Version", version);
        if (result != null) o.add("Result", result);
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty())
                    out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return out;
    }

    private static void sendJson(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /** Static files under Content/, printed forms under Print/, stored documents under Files/. */
    private void get(HttpExchange exchange, String path) throws IOException {
        byte[] body = null;
        String type = "application/octet-stream";
        if (path.startsWith("Content/") && !path.contains("..")) {
            try (InputStream in = BackendServer.class.getResourceAsStream("/server/" + path)) {
                if (in != null) body = in.readAllBytes();
            }
            type = contentType(path);
            if (path.equals("Content/asset-map.html") && body != null) body = assetMap(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("Print/")) {
            JsonObject[] printed;
            synchronized (this) {
                printed = printKeys.get(path.substring(6));
            }
            if (printed != null) {
                body = printPage(printed[0], printed[1]).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            }
        } else if (path.startsWith("Files/")) {
            String base64;
            synchronized (this) {
                String docPath = viewerKeys.get(path.substring(6));
                base64 = docPath == null ? null : files.get(docPath);
                type = docPath == null ? type : contentType(docPath);
            }
            if (base64 != null) body = Base64.getMimeDecoder().decode(base64);
        }
        if (body == null) send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        else send(exchange, 200, type, body);
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    /** The asset map page with one row per Asset record: its code, name and first coordinates; a tap picks it. */
    private synchronized String assetMap(String page) {
        StringBuilder rows = new StringBuilder();
        for (JsonObject asset : Screens.list(screens.module("Asset"), "Records")) {
            String code = escape(Screens.text(asset.get("Code")));
            List<JsonObject> at = Screens.list(asset, "Coordinates");
            rows.append("<li onclick=\"Android.setAsset('").append(code).append("')\">").append(code).append(' ')
                    .append(escape(Screens.text(asset.get("Name"))));
            if (!at.isEmpty()) rows.append(": ").append(Screens.str(at.get(0), "Latitude")).append(", ").append(Screens.str(at.get(0), "Longitude"));
            rows.append("</li>\n");
        }
        return page.replace("{Assets}", rows);
    }

    private static String printPage(JsonObject form, JsonObject record) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(Screens.text(record.get("Code")))).append("</title></head><body><h1>")
                .append(escape(Screens.text(form.get("Text")))).append("</h1><table>");
        for (Map.Entry<String, JsonElement> e : record.entrySet())
            if (!e.getValue().isJsonArray())
                html.append("<tr><th>").append(escape(e.getKey())).append("</th><td>").append(escape(Screens.text(e.getValue()))).append("</td></tr>");
        return html.append("</table></body></html>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- the API ----

    private JsonElement post(String path, Map<String, String> query, JsonObject body) {
        switch (path) {
            case "api/Login/GetStringMap": return data.get("Languages");
            case "api/Login/GetApplicationStyle": return withBaseUrl(data.get("ApplicationStyle"));
            case "api/Login/GetCompanies": return data.get("Companies");
            case "api/Login/UserLogin": return login(body);
            case "api/Login/ForgotMyPassword": return forgotPassword(body);
            default:
        }
        Session session = session(body);
        String user = session.userCode();
        switch (path) {
            case "api/Menu/GetMenu": {
                JsonObject byModule = data.getAsJsonObject("Menus").getAsJsonObject(String.valueOf(Screens.intOr(body, "Type", 1)));
                String module = Screens.str(body, "Module") == null ? "" : Screens.str(body, "Module");
                return byModule == null || !byModule.has(module) ? new JsonArray() : withBaseUrl(byModule.get(module));
            }
            case "api/UserDevice/AddOrUpdateUserDevice": {
                int status = Screens.intOr(body, "Status", 1);
                devices.computeIfAbsent(user, u -> new HashMap<>()).put(require(body, "DeviceId"), status);
                return GSON.toJsonTree(status == 1 ? "Notifications are on for this device." : "Notifications are off for this device.");
            }
            case "api/UserDevice/GetUserDeviceStatus":
                return GSON.toJsonTree(devices.getOrDefault(user, Map.of()).getOrDefault(require(body, "DeviceId"), 0) == 1);
            case "api/Record/GetRecordLockStatus": {
                // Sent when the app leaves a record: true if another user holds it; otherwise
                // the caller's lock (taken when the record's screen was opened) is released.
                String key = require(body, "PageName") + "/" + Screens.intOr(body, "RecordId", 0);
                String holder = locks.get(key);
                if (user.equals(holder)) locks.remove(key);
                return GSON.toJsonTree(holder != null && !holder.equals(user));
            }
            case "api/Record/ValidateRecord": {
                // Marks the user's notifications read; true if any was unread.
                boolean changed = false;
                for (JsonObject n : screens.matching("Notification", List.of(), user))
                    if (!Screens.value(n.get("IsRead")).equals("true")) {
                        n.add("IsRead", screens.module("Notification").get("Read").deepCopy());
                        changed = true;
                    }
                return GSON.toJsonTree(changed);
            }
            case "api/File/GetFile": {
                String base64 = files.get(require(body, "DocumentPath"));
                if (base64 == null) throw new Refused(404, "No document at " + Screens.str(body, "DocumentPath"));
                JsonObject result = new JsonObject();
                result.addProperty("DocumentBase64", base64);
                return result;
            }
            default:
        }
        JsonObject action = data.getAsJsonObject("Actions").getAsJsonObject(path);
        if (action != null) return action(Screens.str(action, "Kind"), action, body, session);
        if (!path.contains("/")) return save(path, body);
        if (screens.service(path) == null) throw new Refused(404, "Unknown service path " + path);
        JsonArray tabs = screens.tabs(path, body, query, user);
        // Opening one record locks it for this user (key: page name = first path segment, id).
        if (Screens.intOr(body, "Id", 0) > 0) locks.putIfAbsent(path.split("/")[0] + "/" + Screens.intOr(body, "Id", 0), user);
        JsonObject checkedOut = screens.record(Screens.str(screens.service(path), "Module"), Screens.intOr(body, "Id", 0));
        if (checkedOut != null && flag(body, "CheckoutProgress")) {
            // A record checked out for offline work stays locked, marked offline, until it is matched back.
            checkedOut.addProperty("Locked", "1");
            checkedOut.addProperty("OfflineMode", "1");
        }
        return tabs;
    }

    private JsonElement withBaseUrl(JsonElement e) {
        return JsonParser.parseString(e.toString().replace("{BaseUrl}", baseUrl()));
    }

    private JsonObject login(JsonObject body) {
        int companyId = Screens.intOr(body, "CompanyId", 0);
        String userId = Screens.str(body, "UserId"), password = Screens.str(body, "Password");
        boolean google = Screens.intOr(body, "AuthenticationType", 0) == 1;
        JsonObject user = null;
        for (JsonObject u : Screens.list(data, "Users"))
            if (userId != null && userId.equalsIgnoreCase(Screens.str(u, google ? "Email" : "UserCode"))) user = u;
        boolean passwordOk = google ? password != null && !password.isBlank()
                : user != null && Screens.str(user, "Password").equals(password);
        if (user == null || !passwordOk) throw new Refused(401, "The user name or password is wrong.");
        if (!user.getAsJsonArray("Companies").contains(GSON.toJsonTree(companyId)))
            throw new Refused(403, Screens.str(user, "Name") + " may not use this company.");
        for (JsonObject company : Screens.list(data, "Companies"))
            if (google && Screens.intOr(company, "Value", 0) == companyId && Screens.intOr(company, "GoogleAuthenticationMode", 0) != 1)
                throw new Refused(403, "Google sign-in is not enabled for this company.");
        return newSession(user, companyId);
    }

    private JsonObject newSession(JsonObject user, int companyId) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(token, new Session(user, companyId));
        JsonObject result = new JsonObject();
        result.addProperty("LoginUserCode", Screens.str(user, "UserCode"));
        result.addProperty("LoginUserName", Screens.str(user, "Name"));
        result.add("OfflineModeAuthorization", user.get("OfflineModeAuthorization"));
        result.addProperty("Version", version);
        result.addProperty("Token", token);
        return result;
    }

    private Session session(JsonObject body) {
        Session session = sessions.get(Screens.str(body, "Token"));
        if (session == null) throw new Refused(401, "Your session has ended. Please log in again.");
        return session;
    }

    private static boolean flag(JsonObject body, String key) {
        return body.has(key) && body.get(key).isJsonPrimitive() && body.get(key).getAsBoolean();
    }

    private static String require(JsonObject body, String key) {
        String value = Screens.str(body, key);
        if (value == null || value.isEmpty()) throw new Refused(400, key + " is missing.");
        return value;
    }

    private JsonObject forgotPassword(JsonObject body) {
        JsonObject result = new JsonObject();
        JsonObject user = null;
        for (JsonObject u : Screens.list(data, "Users"))
            if (Screens.str(u, "UserCode").equalsIgnoreCase(String.valueOf(Screens.str(body, "UserCode")))) user = u;
        boolean ok = user != null && user.getAsJsonArray("Companies").contains(GSON.toJsonTree(Screens.intOr(body, "CompanyId", 0)));
        String email = ok ? Screens.str(user, "Email") : "";
        result.addProperty("Status", ok);
        result.addProperty("Message", !ok ? "No user " + Screens.str(body, "UserCode") + " in this company."
                : Screens.intOr(body, "SendingType", 0) == 0 ? "A new password was sent to " + email.charAt(0) + "***" + email.substring(email.indexOf('@')) + "."
                : "A new password was sent to the phone of " + Screens.str(user, "UserCode") + ".");
        return result;
    }

    private JsonElement action(String kind, JsonObject action, JsonObject body, Session session) {
        String module = Screens.str(action, "Module");
        switch (kind) {
            case "ControllerLogin": {
                JsonObject delegation = found(module, Screens.intOr(body, "Id", 0));
                String owner = Screens.str(screens.module(module), "OwnerProperty");
                if (owner != null && !session.userCode().equals(Screens.value(delegation.get(owner))))
                    throw new Refused(403, "This delegation is not yours.");
                for (JsonObject u : Screens.list(data, "Users"))
                    if (Screens.str(u, "UserCode").equals(Screens.value(delegation.get("UserCode")))) return newSession(u, session.companyId());
                throw new Refused(404, "The delegate user does not exist.");
            }
            case "ChangeState": {
                JsonObject record = found(module, Screens.intOr(body, "WorkOrderId", 0));
                String state = String.valueOf(Screens.intOr(body, "Statu", -1));
                String stateText = Screens.str(action.getAsJsonObject("States"), state);
                if (stateText == null) throw new Refused(400, "Unknown state " + state + ".");
                JsonObject pair = new JsonObject();
                pair.addProperty("Value", state);
                pair.addProperty("Text", stateText);
                record.add(Screens.str(action, "Property"), pair);
                if (body.has("Location") && !body.get("Location").isJsonNull()) record.add("LastLocation", body.get("Location"));
                JsonObject result = new JsonObject();
                result.addProperty("Message", Screens.text(record.get("Code")) + " is now " + stateText + ".");
                result.addProperty("Status", true);
                return result;
            }
            case "Print": {
                JsonObject record = found(module, Screens.intOr(body, "RecordId", 0));
                JsonObject form = screens.record("PrintForm", Screens.intOr(body, "FormValue", 0));
                String key = key();
                printKeys.put(key, new JsonObject[]{form != null ? form : action, record});
                JsonObject result = new JsonObject();
                result.addProperty("PreparedFormUrl", "Print/" + key);
                return result;
            }
            case "CallBack": {
                // A form's callback service: the posted form comes back with the fields named in
                // Fill taken from the record its Source field points at.
                JsonArray tabs = body.has("Tabs") && body.get("Tabs").isJsonArray() ? body.getAsJsonArray("Tabs").deepCopy() : new JsonArray();
                JsonObject source = null;
                for (JsonObject field : Screens.fields(tabs))
                    if (Screens.str(action, "Source").equals(Screens.str(field, "Name")))
                        source = screens.record(module, Screens.intOr(Screens.obj(field, "Control"), "Value", 0));
                JsonObject fill = action.getAsJsonObject("Fill");
                for (JsonObject field : Screens.fields(tabs))
                    if (source != null && fill.has(String.valueOf(Screens.str(field, "Name")))) {
                        String v = Screens.text(source.get(Screens.str(fill, Screens.str(field, "Name"))));
                        Screens.obj(field, "Control").addProperty("Value", v);
                        Screens.obj(field, "Control").addProperty("Text", v);
                    }
                return tabs;
            }
            case "FileUrl": {
                String docPath = require(body, "DocumentPath");
                if (!files.containsKey(docPath)) throw new Refused(404, "No document at " + docPath);
                String key = key();
                viewerKeys.put(key, docPath);
                JsonObject result = new JsonObject();
                result.addProperty("ViewerFileUrl", baseUrl() + "Files/" + key);
                return result;
            }
            case "OfflineDetail": {
                JsonObject result = new JsonObject();
                String formPath = Screens.str(action, "FormPath"), typesPath = Screens.str(action, "TypesPath");
                // The forms are kept under the list the add popup picks a type from.
                result.addProperty("AddButtonServicePath", typesPath);
                JsonArray forms = new JsonArray();
                for (JsonObject type : screens.matching(Screens.str(screens.service(typesPath), "Module"), List.of(), null)) {
                    JsonObject request = new JsonObject();
                    request.add("WorkOrderTypeId", type.get("Id"));
                    JsonObject form = new JsonObject();
                    form.add("DetailFormTemplate", screens.tabs(formPath, request, Map.of(), null));
                    form.addProperty("WorkOrderTypeCode", Screens.text(type.get("Code")));
                    form.addProperty("WorkOrderTypeDescription", Screens.text(type.get("Text")));
                    form.add("WorkOrderTypeId", type.get("Id"));
                    forms.add(form);
                }
                result.add("DetailForms", forms);
                result.add("EmptyListTemplate", screens.emptyTabs(Screens.str(action, "ListPath"), new JsonObject()));
                return result;
            }
            default:
                throw new Refused(500, "Unknown action " + kind);
        }
    }

    private JsonObject found(String module, int id) {
        JsonObject record = screens.record(module, id);
        if (record == null) throw new Refused(404, "No " + module + " record " + id + ".");
        return record;
    }

    private static String key() {
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** addOrUpdateRecord / updateRecordById: path is the module. Answers AddOrUpdateResultModel. */
    private JsonObject save(String module, JsonObject body) {
        JsonObject m = screens.module(module);
        if (m == null) throw new Refused(404, "Unknown module " + module);
        List<String> missing = Screens.missingRequired(body);
        if (!missing.isEmpty()) throw new Refused(422, "Please fill in: " + String.join(", ", missing));
        int id = Screens.intOr(body, "Id", 0);
        JsonObject record = id > 0 ? found(module, id) : null;
        boolean created = record == null;
        if (created) {
            int next = 1;
            for (JsonElement r : m.getAsJsonArray("Records")) next = Math.max(next, r.getAsJsonObject().get("Id").getAsInt() + 1);
            record = m.has("Defaults") ? m.getAsJsonObject("Defaults").deepCopy() : new JsonObject();
            record.addProperty("Id", next);
            m.getAsJsonArray("Records").add(record);
        }
        Screens.store(body, record, module, files);
        // The state the module's lists show follows the code the form saved (ApproveState 5: "Approved").
        JsonObject states = m.getAsJsonObject("States");
        String stateText = states == null ? null : Screens.str(states.getAsJsonObject("Texts"), Screens.value(record.get(Screens.str(states, "Property"))));
        if (stateText != null) record.addProperty(Screens.str(states, "Shows"), stateText);
        if (flag(body, "OfflineMode")) {
            // Matched back from offline work: the checkout lock ends.
            record.addProperty("Locked", "0");
            record.addProperty("OfflineMode", "0");
        }
        String code = Screens.text(record.get("Code"));
        if (code.isEmpty()) {
            code = Screens.str(m, "ReferencePrefix") == null ? String.valueOf(record.get("Id")) : String.format("%s%04d", Screens.str(m, "ReferencePrefix"), record.get("Id").getAsInt());
            record.addProperty("Code", code);
        }
        if (m.has("TextOf")) {
            // The label lists and pickers show ("P-101 Feed pump") is made of the properties the module names.
            StringBuilder text = new StringBuilder();
            for (JsonElement p : m.getAsJsonArray("TextOf")) text.append(' ').append(Screens.text(record.get(p.getAsString())));
            record.addProperty("Text", text.toString().trim());
        }
        JsonObject result = new JsonObject();
        result.addProperty("ReferanceNumber", code);
        result.addProperty("Message", code + (created ? " was created." : " was saved."));
        result.addProperty("Status", true);
        result.addProperty("Logout", false);
        return result;
    }
}
