// Stand-in for the app backend's data (the real backend can't be had here): the seed file's JSON
// trees, changed by the requests. Keys starting with "_" are the stand-in's own and are never sent.
package com.lorrenix.proapp.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BackendState {
    // Seed times relative to the load: "@ts:<days>T<HH:mm>" and "@now:<hours>h" give epoch seconds,
    // "@date:<days>" a yyyy-MM-dd day, so slots and appointments stay in the future.
    private static final Pattern TS = Pattern.compile("@ts:([+-]?\\d+)T(\\d\\d):(\\d\\d)");
    private static final Pattern NOW = Pattern.compile("@now:([+-]?\\d+)h");
    private static final Pattern DATE = Pattern.compile("@date:([+-]?\\d+)");

    final JsonObject root;
    /** Session token -> technician id. */
    final Map<String, Integer> sessions = new HashMap<>();
    /** Stored files by URL path (no leading "/"): S3 objects, temp and dispatch media. */
    final Map<String, byte[]> objects = new LinkedHashMap<>();
    /** The stand-in's own URL, ending in "/". */
    String base;
    BackendRoutes routes;

    private BackendState(JsonObject root) {
        this.root = root;
    }

    static BackendState load() throws IOException {
        String file = System.getProperty("proapp.seed", "stubs/backend/seed.json");
        return new BackendState(resolve(JsonParser.parseString(Files.readString(Path.of(file)))).getAsJsonObject());
    }

    private static JsonElement resolve(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (String k : new ArrayList<>(o.keySet())) o.add(k, resolve(o.get(k)));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, resolve(a.get(i)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            LocalDate today = LocalDate.now(zone());
            Matcher m;
            if ((m = TS.matcher(s)).matches()) {
                return new JsonPrimitive(today.plusDays(Integer.parseInt(m.group(1)))
                        .atTime(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))).atZone(zone()).toEpochSecond());
            }
            if ((m = NOW.matcher(s)).matches()) return new JsonPrimitive(now() + 3600L * Integer.parseInt(m.group(1)));
            if ((m = DATE.matcher(s)).matches()) return new JsonPrimitive(today.plusDays(Integer.parseInt(m.group(1))).toString());
        }
        return e;
    }

    static ZoneId zone() {
        return TimeZone.getDefault().toZoneId();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The app's "yyyy-MM-dd'T'HH:mm:ss" local times as epoch seconds. */
    static long epoch(String localDateTime) {
        return LocalDateTime.parse(localDateTime.substring(0, 19)).atZone(zone()).toEpochSecond();
    }

    static String today() {
        return LocalDate.now(zone()).toString();
    }

    // ---- JSON access ----

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int num(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static JsonArray arr(JsonObject o, String k) {
        if (!(o.get(k) instanceof JsonArray)) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    static JsonObject obj(JsonObject o, String k) {
        if (!(o.get(k) instanceof JsonObject)) o.add(k, new JsonObject());
        return o.getAsJsonObject(k);
    }

    JsonArray list(String name) {
        return arr(root, name);
    }

    List<JsonObject> all(String list, String key, Object value) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : list(list)) {
            if (String.valueOf(value).equals(str(e.getAsJsonObject(), key))) r.add(e.getAsJsonObject());
        }
        return r;
    }

    JsonObject find(String list, String key, Object value) {
        List<JsonObject> r = all(list, key, value);
        return r.isEmpty() ? null : r.get(0);
    }

    int nextId(String list) {
        int max = 1000;
        for (JsonElement e : list(list)) max = Math.max(max, num(e.getAsJsonObject(), "id"));
        return max + 1;
    }

    JsonObject dispatch(String cn) {
        return find("dispatches", "confirmationNumber", cn);
    }

    JsonObject estimate(String cn) {
        return find("estimates", "_cn", cn);
    }

    JsonObject technician(int id) {
        return find("technicians", "id", id);
    }

    static boolean can(JsonObject technician, String permission) {
        return technician != null && arr(technician, "permissions").contains(new JsonPrimitive(permission));
    }

    /** Dispatches the given technician works on, or all assigned ones for view_jobs.all. */
    boolean visible(JsonObject dispatch, JsonObject technician) {
        return dispatch.has("_technicianId") && technician != null
                && (num(dispatch, "_technicianId") == num(technician, "id") || can(technician, "view_jobs.all"));
    }

    String url(String objectPath) {
        return base + objectPath;
    }

    // ---- views: what the app is sent ----

    /** Deep copy without the stand-in's own keys and without passwords. */
    static JsonElement clean(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject r = new JsonObject();
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                if (!m.getKey().startsWith("_") && !m.getKey().equals("password")) r.add(m.getKey(), clean(m.getValue()));
            }
            return r;
        }
        if (e.isJsonArray()) {
            JsonArray r = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) r.add(clean(x));
            return r;
        }
        return e;
    }

    JsonArray cleanAll(List<JsonObject> list) {
        JsonArray r = new JsonArray();
        for (JsonObject o : list) r.add(clean(o));
        return r;
    }

    JsonObject technicianView(JsonObject t) {
        JsonObject v = (JsonObject) clean(t);
        JsonObject servicer = root.getAsJsonObject("servicer");
        v.addProperty("servicerId", num(servicer, "id"));
        v.addProperty("servicerName", str(servicer, "name"));
        return v;
    }

    JsonObject dispatchView(JsonObject d) {
        JsonObject v = (JsonObject) clean(d);
        obj(v, "cashOutOfferData"); // the backend always sends these two, possibly empty
        obj(v, "servicerCostInfo");
        JsonObject t = d.has("_technicianId") ? technician(num(d, "_technicianId")) : null;
        if (t != null) v.add("technician", technicianView(t));
        JsonObject s = find("subscriptions", "id", num(d, "_subscriptionId"));
        if (s != null) {
            JsonObject sub = new JsonObject();
            for (String k : new String[]{"id", "startDate", "periodStart"}) sub.add(k, s.get(k));
            v.add("subscription", sub);
        }
        return v;
    }

    JsonArray dispatchViews(List<JsonObject> dispatches) {
        JsonArray r = new JsonArray();
        for (JsonObject d : dispatches) r.add(dispatchView(d));
        return r;
    }
}
