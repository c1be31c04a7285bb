// Stand-in for the servers the app talks to: its own backend (NetworkConstants.BASE_URL), Google
// Directions, the spellchecker, the S3 bucket and the link shortener. None of them can be had here, so this one small
// HTTP server on 127.0.0.1 answers them all, computed from the state loaded from
// stubs/backend/seed.json (backend endpoints: BackendRoutes). start() points the app's base-URL
// settings (system properties) at it.
package com.lorrenix.proapp.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static com.lorrenix.proapp.backend.BackendState.arr;
import static com.lorrenix.proapp.backend.BackendState.num;
import static com.lorrenix.proapp.backend.BackendState.str;

/**
 * Answers every request on one loopback server without checking AWS request signatures or a
 * Directions API key, both of which the real S3 and Google services require, so calls that those
 * services would refuse with an authorization error succeed here.
 */
public final class BackendStandIn {

    /** One received request, in arrival order; header names are lower-case; code is the answer's status. */
    public static final class Recorded {
        public final String method, path, body;
        public final Map<String, String> headers;
        public volatile int code;

        Recorded(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    static final class Req {
        final String method, path;
        final String[] seg;
        final Map<String, String> query = new HashMap<>();
        final Headers headers;
        final byte[] raw;
        String[] p;
        JsonObject tech;
        private JsonObject body;

        Req(HttpExchange x, byte[] raw) {
            method = x.getRequestMethod();
            headers = x.getRequestHeaders();
            this.raw = raw;
            List<String> s = new ArrayList<>();
            for (String part : x.getRequestURI().getRawPath().split("/")) {
                if (!part.isEmpty()) s.add(URLDecoder.decode(part.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
            seg = s.toArray(new String[0]);
            path = String.join("/", s);
            String q = x.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    int i = kv.indexOf('=');
                    query.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                            i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }

        String q(String key) {
            return query.get(key);
        }

        /** The JSON body; an empty body reads as {}. */
        JsonObject body() {
            if (body == null) {
                String s = new String(raw, StandardCharsets.UTF_8).trim();
                body = s.isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
            }
            return body;
        }
    }

    static final class Res {
        final int code;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    static Res json(int code, JsonElement e) {
        return new Res(code, GSON.toJson(e).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** The error body ErrorResponseHelper parses. */
    static Res error(int code, String errorCode, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", errorCode);
        o.addProperty("errorMessage", message);
        JsonArray messages = new JsonArray();
        messages.add(message);
        o.add("messages", messages);
        return json(code, o);
    }

    static Res empty(int code) {
        return new Res(code, new byte[0], null);
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final List<Recorded> RECORDED = new CopyOnWriteArrayList<>();
    private static HttpServer server;
    private static HttpsServer tls;
    private static ExecutorService executor;
    private static int port;
    private static volatile BackendState state;

    /**
     * Loads the seed afresh and clears the recorded requests; starts the server if it is not
     * running, on the port it had before if it can (the app builds its clients once per process).
     * Sets proapp.base_url, proapp.maps_base_url, proapp.spellchecker_base_url and
     * proapp.s3_endpoint to it and returns the backend base URL.
     */
    public static synchronized String start() throws IOException {
        BackendState s = BackendState.load();
        if (server == null) {
            HttpServer srv;
            try {
                srv = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (IOException e) {
                srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            }
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            });
            srv.setExecutor(executor);
            srv.createContext("/", BackendStandIn::handle);
            srv.start();
            server = srv;
            port = srv.getAddress().getPort();
        }
        String origin = "http://127.0.0.1:" + port;
        s.base = origin + "/";
        s.routes = new BackendRoutes(s);
        RECORDED.clear();
        state = s;
        System.setProperty("proapp.base_url", s.base);
        System.setProperty("proapp.maps_base_url", origin + "/maps/");
        System.setProperty("proapp.spellchecker_base_url", origin + "/spellchecker/prod/");
        System.setProperty("proapp.s3_endpoint", origin);
        return s.base;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        if (tls != null) {
            tls.stop(0);
            tls = null;
        }
    }

    /** The live state tree (seed plus changes); lock on it to read it while requests may run. */
    public static JsonObject state() {
        return state.root;
    }

    /** Every request received since start(). */
    public static List<Recorded> requests() {
        return new ArrayList<>(RECORDED);
    }

    /** A stored file (S3 object or uploaded media) by its URL path without the leading "/", or null. */
    public static byte[] object(String path) {
        synchronized (state.root) {
            return state.objects.get(path);
        }
    }

    /**
     * Starts (once) the link shortener's stand-in: https on a port of this machine, with a
     * self-signed certificate for host made by the JDK's keytool, which this JVM is set to trust.
     * host must resolve to this machine. Returns the port.
     */
    public static synchronized int startShortener(String host) throws Exception {
        if (tls == null) {
            Path dir = Files.createTempDirectory("shortener");
            String keys = dir.resolve("keys.p12").toString(), trust = dir.resolve("trust.p12").toString();
            String pass = UUID.randomUUID().toString();
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "tls", "-keyalg", "RSA", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", keys, "-storepass", pass).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore ks = KeyStore.getInstance("PKCS12"), ts = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(keys))) {
                ks.load(in, pass.toCharArray());
            }
            ts.load(null, null);
            ts.setCertificateEntry("tls", ks.getCertificate("tls"));
            try (OutputStream out = Files.newOutputStream(Path.of(trust))) {
                ts.store(out, pass.toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", trust);
            System.setProperty("javax.net.ssl.trustStorePassword", pass);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, pass.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            HttpsServer srv = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            srv.setHttpsConfigurator(new HttpsConfigurator(ctx));
            srv.setExecutor(executor);
            srv.createContext("/", BackendStandIn::handle);
            srv.start();
            tls = srv;
        }
        return tls.getAddress().getPort();
    }

    /** The shortener: GET /<code> answers 302 to the link stored under that code in shortLinks. */
    private static Res shortLink(BackendState s, Req q) {
        JsonObject link = q.seg.length == 1 ? s.find("shortLinks", "code", q.seg[0]) : null;
        if (link == null) return error(404, "not_found", "Unknown link.");
        Res r = empty(302);
        r.headers.put("Location", str(link, "url"));
        return r;
    }

    /** Runs the stand-in on its own: prints the base URL and serves until the process is stopped. */
    public static void main(String[] args) throws Exception {
        System.out.println("backend stand-in: " + start());
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange x) throws IOException {
        try {
            byte[] raw = x.getRequestBody().readAllBytes();
            Req q = new Req(x, raw);
            Map<String, String> headers = new LinkedHashMap<>();
            x.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), String.join(", ", v)));
            Recorded rec = new Recorded(q.method, x.getRequestURI().toString(), Collections.unmodifiableMap(headers),
                    new String(raw, StandardCharsets.UTF_8));
            RECORDED.add(rec);
            Res res;
            BackendState s = state;
            synchronized (s.root) {
                try {
                    res = x instanceof HttpsExchange ? shortLink(s, q) : answer(s, q);
                } catch (BackendRoutes.Fail f) {
                    res = f.res;
                } catch (RuntimeException e) {
                    res = error(400, "bad_request", String.valueOf(e));
                } catch (Exception e) {
                    res = error(500, "server_error", String.valueOf(e));
                }
            }
            rec.code = res.code;
            res.headers.forEach((k, v) -> x.getResponseHeaders().add(k, v));
            if (res.type != null) x.getResponseHeaders().set("Content-Type", res.type);
            boolean noBody = res.body.length == 0 || q.method.equals("HEAD");
            x.sendResponseHeaders(res.code, noBody ? -1 : res.body.length);
            if (!noBody) x.getResponseBody().write(res.body);
        } finally {
            x.close();
        }
    }

    private static Res answer(BackendState s, Req q) throws Exception {
        String first = q.seg.length == 0 ? "" : q.seg[0];
        switch (first) {
            case "api":
            case "tracker":
                String client = q.headers.getFirst("X-Super-Client");
                if (client != null && older(client.substring(client.lastIndexOf(' ') + 1),
                        str(s.root.getAsJsonObject("settings"), "minClientVersion"))) {
                    return error(426, "upgrade_required", "This app version is no longer supported. Please update the app.");
                }
                return s.routes.answer(q, token(q.headers));
            case "maps":
                return directions(s, q);
            case "spellchecker":
                return spellcheck(s, q);
            default:
                return objects(s, q);
        }
    }

    private static boolean older(String version, String min) {
        if (min == null) return false;
        String[] a = version.split("\\."), b = min.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private static int number(String s) {
        String d = s.replaceAll("\\D", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    /** The _super_token value; the app sends back the whole Set-Cookie line it stored. */
    private static String token(Headers h) {
        for (String c : h.getOrDefault("Cookie", List.of())) {
            for (String part : c.split(";")) {
                if (part.trim().startsWith("_super_token=")) return part.trim().substring("_super_token=".length());
            }
        }
        return null;
    }

    // ---- Google Directions: one straight route at a fixed speed ----

    private static Res directions(BackendState s, Req q) {
        double[] o = latLng(q.q("origin")), d = latLng(q.q("destination"));
        JsonObject r = new JsonObject();
        JsonArray routes = new JsonArray();
        r.add("routes", routes);
        // Only "lat,lng" origins and destinations are read, and anything else gives
        // INVALID_REQUEST; Google also takes addresses and place IDs, and answers NOT_FOUND when
        // one cannot be geocoded. The key, mode and waypoints parameters are ignored here, whereas
        // Google answers REQUEST_DENIED without a valid key.
        if (!q.path.equals("maps/api/directions/json") || o == null || d == null) {
            r.addProperty("status", "INVALID_REQUEST");
            return json(200, r);
        }
        // The distance is the great-circle (haversine) length between the two points on a sphere
        // of 6371 km, not the length of a road route as Google computes it. The duration is that
        // length at the seed's speedKmh, not a time from roads or traffic.
        double rad = Math.PI / 180, dLat = (d[0] - o[0]) * rad, dLng = (d[1] - o[1]) * rad;
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(o[0] * rad) * Math.cos(d[0] * rad) * Math.pow(Math.sin(dLng / 2), 2);
        int meters = (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
        double speedKmh = s.root.getAsJsonObject("settings").get("speedKmh").getAsDouble();
        int seconds = (int) Math.round(meters / (speedKmh / 3.6));
        JsonObject leg = new JsonObject(), distance = new JsonObject(), duration = new JsonObject(), line = new JsonObject();
        distance.addProperty("value", meters);
        // The text is always in miles, whereas Google picks metric or imperial text from the units
        // parameter or the origin's region; the value is in meters in both.
        distance.addProperty("text", String.format(Locale.US, "%.1f mi", meters / 1609.344));
        duration.addProperty("value", seconds);
        int minutes = Math.max(1, Math.round(seconds / 60f));
        duration.addProperty("text", minutes + (minutes == 1 ? " min" : " mins"));
        leg.add("distance", distance);
        leg.add("duration", duration);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        // The route has one leg and no steps, and the polyline is the straight line from origin to
        // destination. Google's answer also carries steps, bounds, addresses and other fields that
        // are absent here.
        line.addProperty("points", polyline(o, d));
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        route.add("overview_polyline", line);
        routes.add(route);
        r.addProperty("status", "OK");
        return json(200, r);
    }

    private static double[] latLng(String s) {
        try {
            String[] p = s.split(",");
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Google's encoded polyline format. */
    private static String polyline(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    // ---- spellchecker: the closest seed repair-item names (lower case) by edit distance ----

    private static Res spellcheck(BackendState s, Req q) {
        if (!q.method.equals("POST")) return empty(405);
        JsonObject b = q.body();
        if (q.path.endsWith("/spellcheck_feedback")) {
            JsonObject req = s.find("spellcheckRequests", "request_id", str(b, "request_id"));
            if (req == null) return error(404, "unknown_request", "Unknown request_id.");
            if (!BackendRoutes.has(arr(req, "suggestions"), str(b, "selected_phrase"))) {
                return error(422, "unknown_phrase", "The phrase was not suggested for this request.");
            }
            req.add("selected_phrase", b.get("selected_phrase"));
            JsonObject r = new JsonObject();
            r.addProperty("message", "Feedback recorded.");
            return json(200, r);
        }
        if (!q.path.endsWith("/spellcheck")) return error(404, "not_found", "Unknown path.");
        String phrase = str(b, "phrase");
        if (phrase == null || phrase.isBlank()) return error(422, "phrase_required", "The phrase is empty.");
        List<JsonObject> items = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : BackendState.obj(s.root, "repairItemTaxonomy").entrySet()) {
            leaves(e.getValue().getAsJsonArray(), items);
        }
        String p = phrase.trim().toLowerCase(Locale.ROOT);
        items.sort((x, y) -> Double.compare(score(p, str(y, "name")), score(p, str(x, "name"))));
        JsonObject r = new JsonObject(), req = new JsonObject();
        String id = UUID.randomUUID().toString();
        r.addProperty("request_id", id);
        JsonArray suggestions = new JsonArray();
        for (JsonObject item : items) {
            String name = str(item, "name").toLowerCase(Locale.ROOT);
            if (suggestions.size() == 3 || BackendRoutes.has(suggestions, name)) continue;
            suggestions.add(name);
            int n = suggestions.size();
            r.addProperty("suggestion_" + n, name);
            r.addProperty("frequency_" + n, num(item, "frequency"));
            r.addProperty("score_" + n, score(p, name));
        }
        r.addProperty("has_suggestion", suggestions.size() > 0);
        req.addProperty("request_id", id);
        req.addProperty("phrase", phrase);
        req.add("suggestions", suggestions);
        s.list("spellcheckRequests").add(req);
        return json(200, r);
    }

    private static void leaves(JsonArray items, List<JsonObject> out) {
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("children") && o.getAsJsonArray("children").size() > 0) leaves(o.getAsJsonArray("children"), out);
            else out.add(o);
        }
    }

    /** 1 minus the edit distance over the longer length: 1 for equal strings. */
    private static double score(String phrase, String name) {
        return 1 - (double) distance(phrase, name.toLowerCase(Locale.ROOT)) / Math.max(phrase.length(), name.length());
    }

    private static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            }
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        return prev[b.length()];
    }

    // ---- S3 objects (path style: /<bucket>/<key>) and the media files the backend hands out ----

    private static Res objects(BackendState s, Req q) throws Exception {
        // Buckets are not checked and need not exist; real S3 answers 404 NoSuchBucket for a
        // missing bucket and 403 when the signature does not match.
        switch (q.method) {
            case "PUT":
                String sha = q.headers.getFirst("x-amz-content-sha256"), enc = q.headers.getFirst("Content-Encoding");
                // With aws-chunked uploads the chunk signatures are dropped without being
                // verified, whereas S3 rejects a chunk whose signature does not match.
                boolean chunked = (sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked"));
                byte[] data = chunked ? dechunk(q.raw) : q.raw;
                s.objects.put(q.path, data);
                Res r = empty(200);
                r.headers.put("ETag", "\"" + md5(data) + "\"");
                return r;
            case "GET":
            case "HEAD":
                // A Range header is ignored and the whole object is sent with 200, whereas S3
                // answers 206 with only the requested bytes.
                byte[] o = s.objects.get(q.path);
                // S3's NoSuchKey error body also carries Message, Key and RequestId elements,
                // which this one lacks.
                if (o == null) return new Res(404, "<Error><Code>NoSuchKey</Code></Error>".getBytes(StandardCharsets.UTF_8), "application/xml");
                String name = q.path.toLowerCase(Locale.ROOT);
                // The Content-Type is guessed from the key's extension. S3 instead returns the
                // Content-Type that was given when the object was PUT, and here that header is not
                // stored.
                Res found = new Res(200, o, name.endsWith(".png") ? "image/png" : name.matches(".*\\.jpe?g") ? "image/jpeg"
                        : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
                found.headers.put("ETag", "\"" + md5(o) + "\"");
                return found;
            case "DELETE":
                s.objects.remove(q.path);
                return empty(204);
            default:
                return empty(405);
        }
    }

    /** Undoes the aws-chunked upload encoding: "<hex size>;chunk-signature=…\r\n<data>\r\n" until size 0. */
    private static byte[] dechunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int eol = i;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
            int size = Integer.parseInt(new String(in, i, eol - i, StandardCharsets.US_ASCII).split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(in, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
