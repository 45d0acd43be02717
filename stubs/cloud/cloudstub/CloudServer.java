// Stands in for the app's cloud servers (brand config CloudServerURL and CloudServerNewURL) on 127.0.0.1.
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The main API answers POST form requests whose field "json" holds the request object; /access/* takes plain
 * fields. Every answer is HTTP 200 with a JSON object carrying error_code, as the app expects. restProtected/*
 * needs the session cookie set by rest/securityLogin, else error 1001. Media, payment and link pages are GET.
 */
public class CloudServer {
    /** An app error code, answered as {"error_code":code}. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super("error " + code, null, false, false);
            this.code = code;
        }
    }

    /** One request: its JSON or form fields, the signed-in account, the server's base URL as the caller sees it. */
    class Call {
        JsonObject in = new JsonObject();
        Map<String, String> form = new HashMap<>();
        CloudState.Account acc;
        String base, setCookie;

        long l(String k) {
            return in.has(k) ? Json.l(in, k) : form.containsKey(k) ? Long.parseLong(form.get(k)) : 0;
        }

        int i(String k) {
            return (int) l(k);
        }

        String s(String k) {
            return in.has(k) ? Json.s(in, k) : form.getOrDefault(k, "");
        }

        boolean b(String k) {
            return Json.b(in, k);
        }

        String me() {
            return acc.email.toLowerCase();
        }

        /** A device of the signed-in account by device_hwid; 4000 if it has none. */
        CloudState.Device device() {
            CloudState.Device d = state.devices.get(l("device_hwid"));
            if (d == null || !d.owner.equals(me())) throw new Fail(4000);
            return d;
        }

        /** The Satel panel behind the caller's device; 4200 if none is configured. */
        CloudState.Panel panelFor() {
            CloudState.Device d = device();
            if (d.panel == null) throw new Fail(4200);
            return d.panel;
        }

        /** A camera the account owns (or, with shared, one shared with it); 4000 otherwise. */
        CloudState.Camera camera(long id, boolean shared) {
            CloudState.Camera c = state.cameras.get(id);
            if (c != null && c.device.owner.equals(me())) return c;
            if (c != null && shared) for (CloudState.Share s : state.shares) if (s.cameraId == id && s.email.equalsIgnoreCase(acc.email)) return c;
            throw new Fail(4000);
        }

        /** A folder of the signed-in account; 3001 otherwise. */
        CloudState.Group group(long id) {
            CloudState.Group g = state.groups.get(id);
            if (g == null || !g.owner.equals(me())) throw new Fail(3001);
            return g;
        }
    }

    interface Handler {
        JsonObject handle(Call c) throws Exception;
    }

    /** A GET page: the path's parts after the prefix; answers {content type, body}. */
    interface Page {
        Object[] serve(Call c, String[] parts) throws Exception;
    }

    public final CloudState state;
    final Map<String, Handler> routes = new HashMap<>();
    final Map<String, Page> pages = new HashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private ExecutorService pool;

    public CloudServer(CloudState state) {
        this.state = state;
        new AccountApi(this);
        new TreeApi(this);
        new CameraApi(this);
        new DeviceApi(this);
        new FirmwareApi(this);
    }

    /** Starts listening on 127.0.0.1 on each distinct port (0 picks a free one). */
    public CloudServer start(int... ports) throws IOException {
        pool = Executors.newCachedThreadPool();
        for (int port : ports) {
            if (port != 0 && servers.stream().anyMatch(s -> s.getAddress().getPort() == port)) continue;
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.createContext("/", this::exchange);
            s.setExecutor(pool);
            s.start();
            servers.add(s);
        }
        return this;
    }

    public int port(int index) {
        return servers.get(index).getAddress().getPort();
    }

    public void stop() {
        for (HttpServer s : servers) s.stop(0);
        servers.clear();
        if (pool != null) pool.shutdownNow();
    }

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
        Call c = new Call();
        c.base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        byte[] body;
        String type = "application/json";
        int status = 200;
        try {
            if (ex.getRequestMethod().equals("GET")) {
                String[] parts = path.split("/");
                if (ex.getRequestURI().getRawQuery() != null) fields(c, ex.getRequestURI().getRawQuery());
                Page p = pages.get(parts[0]);
                if (p == null) throw new Fail(404);
                Object[] r;
                synchronized (state) {
                    r = p.serve(c, parts);
                }
                type = (String) r[0];
                body = (byte[]) r[1];
            } else {
                body = CloudState.GSON.toJson(post(ex, path, c)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = 404;
            body = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        } catch (Exception e) {
            status = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (c.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", "SESSIONID=" + c.setCookie + "; Path=/; HttpOnly");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    private JsonObject post(HttpExchange ex, String path, Call c) throws IOException {
        Handler h = routes.get(path);
        if (h == null) throw new Fail(404);
        fields(c, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonObject out;
        try {
            if (c.form.containsKey("json")) c.in = JsonParser.parseString(c.form.get("json")).getAsJsonObject();
            synchronized (state) {
                if (path.startsWith("restProtected/")) {
                    c.acc = state.account(state.sessions.get(cookie(ex, "SESSIONID")));
                    if (c.acc == null) throw new Fail(1001);
                }
                out = h.handle(c);
            }
        } catch (Fail f) {
            out = new JsonObject();
            out.addProperty("error_code", f.code);
        } catch (RuntimeException e) { // unreadable or missing parameters
            System.out.println("[cloud] " + path + ": " + e);
            out = new JsonObject();
            out.addProperty("error_code", 2001);
        } catch (Exception e) {
            System.out.println("[cloud] " + path + ": " + e);
            out = new JsonObject();
            out.addProperty("error_code", 2000);
        }
        if (!out.has("error_code")) out.addProperty("error_code", 0);
        System.out.println("[cloud] " + path + " -> " + out.get("error_code"));
        return out;
    }

    /** Form or query fields (a=1&b=2) into the call's form. */
    private static void fields(Call c, String text) {
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) c.form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        return null;
    }

    static JsonObject ok() {
        return new JsonObject();
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Starts the server: --port N (CloudServerURL, default 18080), --new-port N (CloudServerNewURL, default 18081;
     * the same port serves both), --seed file.json, --account email:password (an activated account).
     * System properties cloud.port, cloud.newPort, cloud.seed and cloud.account do the same.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        opt.put("port", System.getProperty("cloud.port", "18080"));
        opt.put("new-port", System.getProperty("cloud.newPort", "18081"));
        opt.put("seed", System.getProperty("cloud.seed", ""));
        opt.put("account", System.getProperty("cloud.account", ""));
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        CloudState state = new CloudState();
        if (!opt.get("seed").isEmpty()) state.seed(Path.of(opt.get("seed")));
        for (String acc : opt.get("account").split(",")) {
            int colon = acc.indexOf(':');
            if (colon > 0) state.addAccount(acc.substring(0, colon), acc.substring(colon + 1), true);
        }
        CloudServer server = new CloudServer(state).start(Integer.parseInt(opt.get("port")), Integer.parseInt(opt.get("new-port")));
        for (int i = 0; i < server.servers.size(); i++) System.out.println("[cloud] listening on http://127.0.0.1:" + server.port(i) + "/");
    }
}

/** Lenient readers of request JSON: a missing or null key reads as 0, "" or false. */
final class Json {
    static JsonElement get(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e;
    }

    static long l(JsonObject o, String k) {
        JsonElement e = get(o, k);
        return e == null ? 0 : e.getAsLong();
    }

    static int i(JsonObject o, String k) {
        return (int) l(o, k);
    }

    static String s(JsonObject o, String k) {
        JsonElement e = get(o, k);
        return e == null ? "" : e.getAsString();
    }

    static boolean b(JsonObject o, String k) {
        JsonElement e = get(o, k);
        return e != null && e.getAsBoolean();
    }

    static List<Long> longs(JsonObject o, String k) {
        List<Long> r = new ArrayList<>();
        JsonElement e = get(o, k);
        if (e != null) for (JsonElement x : e.getAsJsonArray()) r.add(x.getAsLong());
        return r;
    }

    static JsonArray array(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object x : items) a.add(x instanceof JsonElement ? (JsonElement) x : CloudState.GSON.toJsonTree(x));
        return a;
    }
}
