// Stand-in for the app backend's endpoints (the real backend can't be had here): the route table of
// every call in the app's *WS interfaces, each answered from and applied to BackendState.
package com.lorrenix.proapp.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorrenix.proapp.backend.BackendStandIn.Req;
import com.lorrenix.proapp.backend.BackendStandIn.Res;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import static com.lorrenix.proapp.backend.BackendStandIn.error;
import static com.lorrenix.proapp.backend.BackendStandIn.json;
import static com.lorrenix.proapp.backend.BackendState.arr;
import static com.lorrenix.proapp.backend.BackendState.can;
import static com.lorrenix.proapp.backend.BackendState.clean;
import static com.lorrenix.proapp.backend.BackendState.now;
import static com.lorrenix.proapp.backend.BackendState.num;
import static com.lorrenix.proapp.backend.BackendState.obj;
import static com.lorrenix.proapp.backend.BackendState.str;
import static com.lorrenix.proapp.backend.BackendState.today;

/**
 * Routes each request through a table of method, path split into segments, and handler, filled by
 * the constructor and searched in that order, so the first entry with the same method and segment
 * count whose fixed segments all match wins. Every request except the login POST first needs a
 * token that BackendState.sessions maps to a technician; otherwise it answers 401. Segments
 * written as "*" are collected in order into q.p. The handler's result is turned into an answer: a
 * Res as it is, null as 204, a JsonElement as 200. A path with no match answers 404. Handlers read
 * and change the shared BackendState. They stop early by throwing Fail, which holds its error
 * answer and is built without a stack trace.
 */
final class BackendRoutes {
    interface H {
        /** A JsonElement answers 200, null answers 204, a Res is sent as it is. */
        Object run(Req q) throws Exception;
    }

    /** Ends a request with the given answer. */
    static final class Fail extends RuntimeException {
        final Res res;

        Fail(Res res) {
            super(null, null, false, false);
            this.res = res;
        }
    }

    static Fail fail(int code, String errorCode, String message) {
        return new Fail(error(code, errorCode, message));
    }

    /** Servicer statuses that belong to the job history (dispatches?completed=true). */
    private static final Set<String> HISTORY = Set.of("servicer_work_completed", "servicer_payment_review",
            "servicer_payment_pending", "servicer_pending_withdrawal", "servicer_paid", "canceled");
    private static final Set<String> PO_PENDING = Set.of("pending_servicer_confirmation", "pending_shipping_for_rebuild", "return_requested");

    private final BackendState s;
    private final List<Object[]> table = new ArrayList<>();

    BackendRoutes(BackendState s) {
        this.s = s;
        session();
        dispatches();
        jobRequests();
        estimates();
        purchaseOrders();
        others();
    }

    private void on(String method, String path, H h) {
        table.add(new Object[]{method, path.split("/"), h});
    }

    Res answer(Req q, String token) throws Exception {
        if (!(q.method.equals("POST") && q.path.equals("api/web/sessions"))) {
            Integer id = token == null ? null : s.sessions.get(token);
            q.tech = id == null ? null : s.technician(id);
            if (q.tech == null) return error(401, "unauthorized", "Your session has expired. Please log in again.");
        }
        for (Object[] r : table) {
            String[] pat = (String[]) r[1];
            if (!r[0].equals(q.method) || pat.length != q.seg.length) continue;
            List<String> params = new ArrayList<>();
            boolean match = true;
            for (int i = 0; i < pat.length && match; i++) {
                if (pat[i].equals("*")) params.add(q.seg[i]);
                else match = pat[i].equals(q.seg[i]);
            }
            if (!match) continue;
            q.p = params.toArray(new String[0]);
            Object o = ((H) r[2]).run(q);
            return o instanceof Res ? (Res) o : o == null ? BackendStandIn.empty(204) : json(200, (JsonElement) o);
        }
        return error(404, "not_found", "No endpoint " + q.method + " /" + q.path);
    }

    // ---- helpers ----

    static boolean has(JsonArray a, Object value) {
        for (JsonElement e : a) if (!e.isJsonNull() && e.getAsString().equals(String.valueOf(value))) return true;
        return false;
    }

    private static JsonObject message(String text) {
        JsonObject m = new JsonObject();
        m.addProperty("message", text);
        return m;
    }

    private static void setStatus(JsonObject d, String status, String servicerStatus) {
        d.addProperty("status", status);
        d.addProperty("servicerStatus", servicerStatus);
    }

    private JsonObject dispatch(Req q) {
        JsonObject d = s.dispatch(q.p[0]);
        if (d == null) throw fail(404, "dispatch_not_found", "Dispatch " + q.p[0] + " was not found.");
        return d;
    }

    /** The estimate of dispatch p[0]; with checkId, p[1] must be its id. */
    private JsonObject estimate(Req q, boolean checkId) {
        JsonObject e = s.estimate(q.p[0]);
        if (e == null || checkId && !q.p[1].equals(str(e, "id"))) throw fail(404, "estimate_not_found", "No estimate for " + q.p[0] + ".");
        return e;
    }

    private String newSession(JsonObject t) {
        String token = UUID.randomUUID().toString().replace("-", "");
        s.sessions.put(token, num(t, "id"));
        return "_super_token=" + token + "; Path=/; HttpOnly";
    }

    /** Adds an appointment for the dispatch and moves its times there. */
    private JsonObject appointment(JsonObject d, String starting, String ending) {
        if (starting == null || ending == null) throw fail(422, "time_required", "Start and end are required.");
        long start = BackendState.epoch(starting), end = BackendState.epoch(ending);
        if (end <= start) throw fail(422, "invalid_time", "The end must be after the start.");
        JsonObject a = new JsonObject();
        a.addProperty("id", s.nextId("appointments"));
        a.addProperty("_cn", str(d, "confirmationNumber"));
        a.addProperty("starting", start);
        a.addProperty("ending", end);
        s.list("appointments").add(a);
        d.addProperty("starting", start);
        d.addProperty("ending", end);
        return a;
    }

    private void closeReminders(JsonObject d) {
        for (JsonObject r : s.all("reminders", "_cn", str(d, "confirmationNumber"))) r.addProperty("active", false);
        d.addProperty("hasActiveReminder", false);
    }

    private void complete(JsonObject d) {
        setStatus(d, "completed", "servicer_work_completed");
        d.addProperty("_completedAt", now());
        closeReminders(d);
    }

    /** Back to the status before going en route. */
    private static void restore(JsonObject d) {
        if (d.has("_statusBefore")) {
            setStatus(d, d.remove("_dispatchStatusBefore").getAsString(), d.remove("_statusBefore").getAsString());
        } else {
            setStatus(d, "upcoming_appointment", "servicer_upcoming_appointment");
        }
    }

    private static String tempPrefix(String cn) {
        return "dispatches/temp_media/" + cn + "/";
    }

    /** Stores a file under prefix with a name not yet taken there; returns that name. */
    private String store(String prefix, String name, String base64) {
        if (base64 == null || name == null || name.isBlank()) throw fail(422, "file_required", "File name and data are required.");
        String n = name.replace('/', '_');
        for (int i = 1; s.objects.containsKey(prefix + n); i++) n = i + "_" + name.replace('/', '_');
        s.objects.put(prefix + n, Base64.getMimeDecoder().decode(base64));
        return n;
    }

    /** An uploaded temp file named in an estimate becomes a dispatch file; returns its URL. */
    private String keep(String cn, String name) {
        if (name.startsWith("http")) return name;
        byte[] temp = s.objects.remove(tempPrefix(cn) + name);
        if (temp != null) s.objects.put("media/" + cn + "/" + name, temp);
        return s.objects.containsKey("media/" + cn + "/" + name) ? s.url("media/" + cn + "/" + name) : name;
    }

    private JsonArray files(String cn, boolean audio) {
        JsonArray r = new JsonArray();
        for (String path : s.objects.keySet()) {
            if (path.contains("/" + cn + "/") && !path.startsWith("dispatches/temp_media/")
                    && path.matches(".*\\.(mp3|m4a|aac|3gp)") == audio) r.add(s.url(path));
        }
        return r;
    }

    /** Names from the root down to the repair item, or null. */
    private static List<String> levels(JsonArray items, int id) {
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            if (num(o, "taxonomyRepairItemId") == id) return new ArrayList<>(List.of(str(o, "name")));
            List<String> below = o.has("children") ? levels(o.getAsJsonArray("children"), id) : null;
            if (below != null) {
                below.add(0, str(o, "name"));
                return below;
            }
        }
        return null;
    }

    private static void ids(JsonArray items, Set<String> out) {
        for (JsonElement e : items) {
            out.add(str(e.getAsJsonObject(), "taxonomyRepairItemId"));
            if (e.getAsJsonObject().has("children")) ids(e.getAsJsonObject().getAsJsonArray("children"), out);
        }
    }

    private static int total(JsonObject e) {
        int t = 0;
        if (e.has("formBasedEstimate") && e.get("formBasedEstimate").getAsBoolean()) {
            for (JsonElement x : arr(e, "repairItems")) {
                JsonObject r = x.getAsJsonObject();
                t += num(r, "quantity") * num(r, "materialPrice") + num(r, "labor") + num(r, "taxes");
            }
            return t;
        }
        for (JsonElement x : arr(e, "parts")) t += num(x.getAsJsonObject(), "quantity") * num(x.getAsJsonObject(), "price");
        return t + num(e, "servicerLabor") + num(e, "servicerTaxes");
    }

    /**
     * Estimates within the taxonomy's upper limit are approved at once, others wait for review, as
     * do those whose servicer says they can't solve the issue.
     */
    private static void decide(JsonObject d, JsonObject e, int labor, int parts, int taxes) {
        JsonElement limit = obj(d, "newTaxonomy").get("upperLimit");
        boolean approved = (limit == null || limit.isJsonNull() || labor + parts + taxes <= limit.getAsInt())
                && !"false".equals(str(e, "canSolveIssue"));
        e.addProperty("status", approved ? "accepted" : "waiting");
        e.addProperty("updatedAt", now());
        if (approved) {
            JsonObject decision = new JsonObject();
            decision.addProperty("status", "approved");
            decision.addProperty("decisionOption", "Covered by Super");
            decision.addProperty("CreatedAt", today());
            decision.addProperty("approvedAt", today());
            e.add("dispatchEstimateDecision", decision);
            setStatus(d, "service_resolution", "servicer_awaiting_completion_confirmation");
        } else {
            e.remove("dispatchEstimateDecision");
            setStatus(d, "approvals_review", "servicer_approvals_review");
        }
        JsonObject cost = new JsonObject();
        cost.addProperty("labor", labor);
        cost.addProperty("miscellaneous", 0);
        cost.addProperty("parts", parts);
        cost.addProperty("taxes", taxes);
        d.add("servicerCostInfo", cost);
        d.addProperty("hasNewEstimationData", true);
    }

    private JsonObject subscription(String id) {
        JsonObject sub = s.find("subscriptions", "id", id);
        if (sub == null) throw fail(404, "subscription_not_found", "Subscription " + id + " was not found.");
        return sub;
    }

    private static JsonArray covered(JsonObject sub, String key, String taxonomyId) {
        JsonArray r = new JsonArray();
        for (JsonElement e : arr(sub, key)) {
            JsonObject i = e.getAsJsonObject();
            if (taxonomyId == null || !i.has("_taxonomyIds") || has(i.getAsJsonArray("_taxonomyIds"), taxonomyId)) r.add(clean(i));
        }
        return r;
    }

    /** Changes the listed items of purchase order p[1] (of estimate p[0]) that are in one of the allowed statuses. */
    private JsonArray changeItems(Req q, Set<String> allowed, String status, BiConsumer<JsonObject, JsonObject> change) {
        JsonObject po = s.find("purchaseOrders", "id", q.p[1]);
        if (po == null || !q.p[0].equals(str(po, "_estimateId"))) throw fail(404, "purchase_order_not_found", "Purchase order " + q.p[1] + " was not found.");
        JsonObject b = q.body();
        JsonArray ids = arr(b, "purchaseOrderItemIds"), r = new JsonArray();
        if (ids.size() == 0) throw fail(422, "items_required", "Select at least one item.");
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement id : ids) {
            JsonObject item = null;
            for (JsonElement e : arr(po, "items")) if (id.getAsString().equals(str(e.getAsJsonObject(), "id"))) item = e.getAsJsonObject();
            if (item == null) throw fail(404, "item_not_found", "Item " + id + " is not on this purchase order.");
            if (!allowed.contains(str(item, "status"))) throw fail(422, "invalid_item_status", "Item " + id + " is " + str(item, "status") + ".");
            items.add(item);
        }
        for (JsonObject item : items) {
            item.addProperty("status", status);
            item.addProperty("updatedAt", now());
            change.accept(obj(item, "logistic"), b);
            r.add(clean(item));
        }
        return r;
    }

    private static String day(String dateTime) {
        if (dateTime == null || dateTime.length() < 10) throw fail(422, "date_required", "A date is required.");
        return dateTime.substring(0, 10);
    }

    // ---- TechnicianWS ----

    private void session() {
        on("POST", "api/web/sessions", q -> {
            JsonObject b = q.body(), t = null;
            for (JsonElement e : s.list("technicians")) {
                if (String.valueOf(str(e.getAsJsonObject(), "email")).equalsIgnoreCase(str(b, "login"))) t = e.getAsJsonObject();
            }
            if (t == null || !Objects.equals(str(t, "password"), str(b, "password")) || !"technician".equals(str(b, "role"))) {
                return error(401, "invalid_credentials", "Wrong e-mail or password.");
            }
            JsonObject servicer = s.root.getAsJsonObject("servicer").deepCopy();
            servicer.add("technician", s.technicianView(t));
            Res r = json(200, servicer);
            r.headers.put("Set-Cookie", newSession(t));
            return r;
        });
        on("GET", "api/web/technician/technicians", q -> {
            JsonArray r = new JsonArray();
            for (JsonElement e : s.list("technicians")) {
                // for assignment: who can receive jobs; otherwise who may use the app
                if (can(e.getAsJsonObject(), "true".equals(q.q("forAssignment")) ? "jobs.receive" : "mobile_app.use")) r.add(s.technicianView(e.getAsJsonObject()));
            }
            return r;
        });
        on("GET", "api/web/technician/me", q -> s.technicianView(q.tech));
        on("POST", "api/web/technicians/*/sessions", q -> {
            JsonObject t = s.technician(Integer.parseInt(q.p[0]));
            if (t == null) throw fail(404, "technician_not_found", "Technician " + q.p[0] + " was not found.");
            Res r = json(200, s.technicianView(t));
            r.headers.put("Set-Cookie", newSession(t));
            return r;
        });
        on("PUT", "api/web/technician", q -> {
            String name = str(q.body(), "name"), phone = str(q.body(), "phone");
            if (name != null && name.isBlank()) throw fail(422, "name_required", "The name can't be empty.");
            if (name != null) q.tech.addProperty("name", name.trim());
            if (phone != null) q.tech.addProperty("phone", phone);
            return s.technicianView(q.tech);
        });
    }

    // ---- DispatchWS, TrackingWS, CancellationRequestWS ----

    private void dispatches() {
        on("GET", "api/web/technicians/*/dispatches", q -> {
            JsonObject t = s.technician(Integer.parseInt(q.p[0]));
            if (t == null) throw fail(404, "technician_not_found", "Technician " + q.p[0] + " was not found.");
            boolean completed = "true".equals(q.q("completed"));
            List<JsonObject> r = new ArrayList<>();
            for (JsonElement e : s.list("dispatches")) {
                JsonObject d = e.getAsJsonObject();
                if (s.visible(d, t) && HISTORY.contains(str(d, "servicerStatus")) == completed) r.add(d);
            }
            return s.dispatchViews(r);
        });
        on("GET", "api/web/technician/dispatches/*", q -> s.dispatchView(dispatch(q)));
        on("PUT", "api/web/dispatches/*/complete", q -> {
            JsonObject d = dispatch(q);
            String st = str(d, "servicerStatus");
            if (HISTORY.contains(st) || Set.of("cancellation_review", "procurement_review", "order_placed", "servicer_not_assigned").contains(st)) {
                throw fail(422, "cannot_complete", "This job can't be completed now.");
            }
            complete(d);
            return s.dispatchView(d);
        });
        on("GET", "api/web/technician/dispatches_reminders/dispatch/*", q -> {
            dispatch(q);
            List<JsonObject> r = new ArrayList<>();
            for (JsonObject m : s.all("reminders", "_cn", q.p[0])) if (m.get("active").getAsBoolean()) r.add(m);
            return s.cleanAll(r);
        });
        on("GET", "api/web/technician/dispatches/*/appointments", q -> {
            dispatch(q);
            List<JsonObject> r = s.all("appointments", "_cn", q.p[0]);
            r.sort(Comparator.comparingInt((JsonObject a) -> num(a, "id")).reversed());
            return s.cleanAll(r);
        });
        on("POST", "api/web/technician/dispatches/*/set_appointment_time", q -> {
            JsonObject d = dispatch(q), b = q.body();
            if (HISTORY.contains(str(d, "servicerStatus"))) throw fail(422, "invalid_status", "This job is closed.");
            JsonObject a = appointment(d, str(b, "starting"), str(b, "ending"));
            for (String k : new String[]{"appointmentType", "technicianId", "subscriberContactedAndAgreed"}) if (b.has(k)) a.add(k, b.get(k));
            if (!d.has("_technicianId")) d.addProperty("_technicianId", num(b, "technicianId"));
            d.remove("currentAppointmentStatus");
            setStatus(d, "upcoming_appointment", "servicer_upcoming_appointment");
            return clean(a);
        });
        on("POST", "api/web/technician/dispatches/*/appointment/*/response", q -> {
            JsonObject d = dispatch(q), b = q.body(), a = null;
            for (JsonObject x : s.all("appointments", "_cn", q.p[0])) if (q.p[1].equals(str(x, "id"))) a = x;
            if (a == null) throw fail(404, "appointment_not_found", "Appointment " + q.p[1] + " was not found.");
            String answer = String.valueOf(str(b, "answer"));
            switch (answer) {
                case "job_completed":
                    complete(d);
                    break;
                case "new_appointment":
                    appointment(d, str(b, "starting"), str(b, "ending")).addProperty("appointmentType", "manual");
                    setStatus(d, "upcoming_appointment", "servicer_upcoming_appointment");
                    break;
                case "tech_call":
                case "super_call":
                    break;
                default:
                    throw fail(422, "invalid_answer", "Unknown answer " + answer + ".");
            }
            a.addProperty("_answer", answer);
            closeReminders(d);
            return message("Answer " + answer + " saved for appointment " + q.p[1] + ".");
        });
        on("PATCH", "api/web/technician/dispatch/*/estimate/immediate_fix", q -> {
            estimate(q, false).add("_immediateFix", q.body().get("immediateFix"));
            return message("Immediate fix answer saved.");
        });
        on("POST", "api/web/technician/on_location/dispatch/*", q -> {
            dispatch(q).add("_onLocation", q.body().get("onLocation"));
            return message("On location answer saved.");
        });
        on("GET", "api/web/technician/problem_report_answers/*", q -> {
            JsonObject d = dispatch(q), r = new JsonObject();
            r.add("answers", clean(arr(d, "_answers")));
            r.add("images", clean(arr(d, "_images")));
            return r;
        });
        on("GET", "tracker/*/coordinates", q -> {
            JsonObject d = dispatch(q), r = new JsonObject();
            if (!d.has("_lat")) throw fail(404, "no_coordinates", "No coordinates for " + q.p[0] + ".");
            r.add("lat", d.get("_lat"));
            r.add("lng", d.get("_lng"));
            r.addProperty("status", str(d, "servicerStatus"));
            r.addProperty("message", "destination");
            r.addProperty("timestamp", now());
            r.addProperty("eta", num(d, "_eta"));
            return r;
        });
        on("PUT", "api/web/dispatches/*/en_route", q -> {
            JsonObject d = dispatch(q), b = q.body();
            String st = str(d, "servicerStatus");
            if (HISTORY.contains(st) || "servicer_not_assigned".equals(st)) throw fail(422, "invalid_status", "This job can't be set en route.");
            if (!"servicer_on_the_way".equals(st)) {
                d.addProperty("_statusBefore", st);
                d.addProperty("_dispatchStatusBefore", str(d, "status"));
            }
            setStatus(d, "servicer_on_the_way", "servicer_on_the_way");
            d.add("_trackingEnabled", b.get("tracking_enabled"));
            d.addProperty("_eta", num(b, "eta"));
            return s.dispatchView(d);
        });
        on("PUT", "api/web/dispatches/*/arrived", q -> {
            JsonObject d = dispatch(q);
            if (s.estimate(q.p[0]) == null) {
                d.remove("_statusBefore");
                setStatus(d, "awaiting_estimate", "servicer_estimate_needed");
            } else if ("servicer_on_the_way".equals(str(d, "servicerStatus"))) {
                restore(d);
            }
            d.addProperty("_eta", 0);
            d.addProperty("_trackingEnabled", false);
            d.addProperty("_arrivedAt", now());
            return s.dispatchView(d);
        });
        on("PUT", "api/web/dispatches/*/cancel_tracking", q -> {
            JsonObject d = dispatch(q);
            if ("servicer_on_the_way".equals(str(d, "servicerStatus"))) restore(d);
            d.addProperty("_trackingEnabled", false);
            return s.dispatchView(d);
        });
        on("POST", "api/web/technician/dispatch_cancel_request", q -> {
            JsonObject b = q.body(), d = s.find("dispatches", "id", num(b, "problemReportId"));
            if (d == null) throw fail(404, "dispatch_not_found", "Dispatch " + num(b, "problemReportId") + " was not found.");
            if (str(b, "dispatchCancelRequestType") == null) throw fail(422, "reason_required", "Please select a reason.");
            for (JsonObject c : s.all("cancellationRequests", "problemReportId", num(d, "id"))) {
                if (c.get("active").getAsBoolean() && str(c, "approved") == null) throw fail(422, "request_pending", "A cancellation request is already pending.");
            }
            JsonObject c = new JsonObject();
            c.addProperty("id", s.nextId("cancellationRequests"));
            c.addProperty("problemReportId", num(d, "id"));
            c.add("dispatchCancelRequestType", b.get("dispatchCancelRequestType"));
            c.add("description", b.get("description"));
            c.addProperty("active", true);
            c.addProperty("decisionSeen", false);
            c.addProperty("_createdAt", now());
            s.list("cancellationRequests").add(c);
            d.addProperty("_statusBeforeCancel", str(d, "servicerStatus"));
            d.addProperty("servicerStatus", "cancellation_review");
            return clean(c);
        });
        on("GET", "api/web/technician/dispatch_cancel_request", q -> {
            List<JsonObject> l = s.all("cancellationRequests", "problemReportId", q.q("problemReportId"));
            return l.isEmpty() ? null : clean(l.get(l.size() - 1));
        });
        on("POST", "api/web/technician/dispatch_cancel_request/seen", q -> {
            JsonObject c = cancellation(q);
            if (str(c, "approved") == null) throw fail(422, "not_decided", "The request has no decision yet.");
            c.addProperty("decisionSeen", true);
            return clean(c);
        });
        on("POST", "api/web/technician/dispatch_cancel_request/cancel", q -> {
            JsonObject c = cancellation(q), d = s.find("dispatches", "id", num(c, "problemReportId"));
            if (!c.get("active").getAsBoolean() || str(c, "approved") != null) throw fail(422, "not_pending", "The request is no longer pending.");
            c.addProperty("active", false);
            if (d != null && d.has("_statusBeforeCancel")) d.add("servicerStatus", d.remove("_statusBeforeCancel"));
            return clean(c);
        });
    }

    private JsonObject cancellation(Req q) {
        JsonObject c = s.find("cancellationRequests", "id", num(q.body(), "dispatchCancelRequestId"));
        if (c == null) throw fail(404, "request_not_found", "Cancellation request was not found.");
        return c;
    }

    // ---- JobRequestWS ----

    private JsonObject jobRequestView(JsonObject j) {
        JsonObject v = (JsonObject) clean(j);
        v.add("dispatch", s.dispatchView(s.dispatch(str(j, "_cn"))));
        return v;
    }

    private void jobRequests() {
        on("GET", "api/web/technician/servicer_job_requests", q -> {
            JsonArray r = new JsonArray();
            for (JsonElement e : s.list("jobRequests")) if (!e.getAsJsonObject().has("status")) r.add(jobRequestView(e.getAsJsonObject()));
            return r;
        });
        on("PUT", "api/web/technician/servicer_job_requests/*", q -> {
            JsonObject j = s.find("jobRequests", "id", q.p[0]);
            if (j == null) throw fail(404, "job_request_not_found", "Job request " + q.p[0] + " was not found.");
            JsonObject b = q.body(), d = s.dispatch(str(j, "_cn"));
            if (j.has("status") || j.has("expiresAt") && j.get("expiresAt").getAsLong() < now()) {
                throw fail(422, "job_request_expired", "This job is no longer available.");
            }
            String status = String.valueOf(str(b, "status"));
            if (status.equals("Accepted")) {
                JsonObject t = s.technician(num(b, "technicianId"));
                if (t == null || !can(t, "jobs.receive")) throw fail(422, "technician_required", "Please select a technician.");
                JsonObject a = appointment(d, str(b, "starting"), str(b, "ending"));
                a.addProperty("appointmentType", "job_request");
                a.add("appointmentInventoryId", b.get("appointmentInventoryId"));
                d.addProperty("_technicianId", num(t, "id"));
                setStatus(d, "upcoming_appointment", "servicer_upcoming_appointment");
            } else if (status.equals("Declined")) {
                JsonObject reason = b.get("declineReason") instanceof JsonObject ? b.getAsJsonObject("declineReason") : null;
                if (reason == null || str(reason, "reason") == null) throw fail(422, "reason_required", "Please select a reason.");
                j.add("declineReason", reason);
                d.addProperty("status", "declined");
            } else {
                throw fail(422, "invalid_status", "Unknown status " + status + ".");
            }
            j.addProperty("status", status);
            j.addProperty("answeredAt", now());
            JsonObject r = new JsonObject();
            for (String k : new String[]{"id", "status", "requestedAt", "automationType"}) if (j.has(k)) r.add(k, j.get(k));
            return r;
        });
    }

    // ---- EstimateWS: estimates, parts, media ----

    private void estimates() {
        on("GET", "api/web/technician/dispatch/*/estimate", q -> clean(estimate(q, false)));
        on("POST", "api/web/technician/dispatch_estimates", q -> {
            String cn = str(q.body(), "confirmationNumber");
            if (s.dispatch(cn) == null) throw fail(404, "dispatch_not_found", "Dispatch " + cn + " was not found.");
            JsonObject e = s.estimate(cn);
            if (e == null) {
                e = new JsonObject();
                e.addProperty("id", s.nextId("estimates"));
                e.addProperty("_cn", cn);
                e.addProperty("status", "new");
                e.addProperty("formBasedEstimate", false);
                e.addProperty("servicerLabor", 0);
                e.addProperty("servicerTaxes", 0);
                e.add("parts", new JsonArray());
                e.addProperty("createdAt", now());
                e.addProperty("updatedAt", now());
                s.list("estimates").add(e);
            }
            return clean(e);
        });
        on("PUT", "api/web/technician/dispatch/*/estimate", q -> {
            JsonObject e = estimate(q, false), d = dispatch(q), b = q.body();
            for (String k : new String[]{"servicerNote", "servicerLabor", "servicerTaxes", "phoneNumber", "canSolveIssue", "canSolveIssueNotes", "outOfPocketExist"}) {
                if (b.has(k)) e.add(k, b.get(k));
            }
            int labor = num(e, "servicerLabor"), taxes = num(e, "servicerTaxes");
            decide(d, e, labor, total(e) - labor - taxes, taxes);
            return clean(e);
        });
        H submit = q -> {
            JsonObject d = dispatch(q), b = q.body(), e = s.estimate(q.p[0]);
            String cn = q.p[0];
            if (q.method.equals("POST") && e != null) throw fail(422, "estimate_exists", "An estimate was already submitted for this job.");
            if (q.method.equals("PUT") && e == null) throw fail(404, "estimate_not_found", "No estimate for " + cn + ".");
            JsonArray items = b.get("repairItems") instanceof JsonArray ? b.getAsJsonArray("repairItems") : new JsonArray();
            if (items.size() == 0) throw fail(422, "repair_items_required", "Add at least one repair item.");
            if (e == null) {
                e = new JsonObject();
                e.addProperty("id", s.nextId("estimates"));
                e.addProperty("_cn", cn);
                e.addProperty("createdAt", now());
                s.list("estimates").add(e);
            }
            int nextItem = 1, labor = 0, taxes = 0, parts = 0;
            for (JsonElement x : s.list("estimates")) for (JsonElement r : arr(x.getAsJsonObject(), "repairItems")) nextItem = Math.max(nextItem, num(r.getAsJsonObject(), "id") + 1);
            JsonArray out = new JsonArray();
            for (JsonElement x : items) {
                JsonObject r = x.getAsJsonObject(), o = new JsonObject();
                o.addProperty("id", num(r, "id") > 0 ? num(r, "id") : nextItem++);
                if (str(r, "repairItemId") != null) {
                    o.add("repairItemId", r.get("repairItemId"));
                    JsonElement tree = obj(s.root, "repairItemTaxonomy").get(str(d, "taxonomyId"));
                    List<String> names = tree == null ? null : levels(tree.getAsJsonArray(), num(r, "repairItemId"));
                    if (names != null) {
                        JsonObject lv = new JsonObject();
                        for (int i = 0; i < names.size(); i++) lv.addProperty("level" + (i + 1), names.get(i));
                        o.add("repairItemLevels", lv);
                    }
                } else {
                    o.add("customRepairItem", r.get("customRepairItem"));
                }
                for (String k : new String[]{"materialPrice", "quantity", "labor", "taxes", "partNumber"}) if (r.has(k)) o.add(k, r.get(k));
                labor += num(r, "labor");
                taxes += num(r, "taxes");
                parts += num(r, "quantity") * num(r, "materialPrice");
                out.add(o);
            }
            e.add("repairItems", out);
            e.addProperty("formBasedEstimate", true);
            e.addProperty("servicerLabor", labor);
            e.addProperty("servicerTaxes", taxes);
            e.add("estimateQuestions", b.get("estimateQuestions") instanceof JsonArray ? b.get("estimateQuestions") : new JsonArray());
            Map<String, JsonElement> questionOf = new HashMap<>();
            for (JsonElement x : arr(b, "problemReportPhotoData")) {
                questionOf.put(str(x.getAsJsonObject(), "imageName"), x.getAsJsonObject().get("taxonomyEstimateQuestionId"));
            }
            JsonArray images = new JsonArray(), media = new JsonArray(), voice = new JsonArray();
            for (JsonElement x : arr(b, "images")) {
                String url = keep(cn, x.getAsString());
                JsonObject m = new JsonObject(), info = new JsonObject();
                if (questionOf.containsKey(x.getAsString())) info.add("taxonomyDispatchEstimateQuestionId", questionOf.get(x.getAsString()));
                m.addProperty("URL", url);
                m.add("DispatchMedia", info);
                images.add(url);
                media.add(m);
            }
            for (JsonElement x : arr(b, "voiceMemos")) voice.add(keep(cn, x.getAsString()));
            e.add("images", images);
            e.add("dispatchMedia", media);
            e.add("voiceMemos", voice);
            s.objects.keySet().removeIf(k -> k.startsWith(tempPrefix(cn)));
            decide(d, e, labor, parts, taxes);
            return clean(e);
        };
        on("POST", "api/web/technician/dispatch/*/form_based_estimate", submit);
        on("PUT", "api/web/technician/dispatch/*/form_based_estimate", submit);
        on("POST", "api/web/technician/dispatch/*/estimate/*/parts", q -> {
            JsonObject e = estimate(q, true), part = q.body();
            int id = 0;
            for (JsonElement x : arr(e, "parts")) id = Math.max(id, num(x.getAsJsonObject(), "id"));
            part.addProperty("id", id + 1);
            arr(e, "parts").add(part);
            e.addProperty("updatedAt", now());
            return part.deepCopy();
        });
        on("PUT", "api/web/technician/dispatch/*/estimate/*/parts/*", q -> {
            JsonObject part = part(q);
            for (Map.Entry<String, JsonElement> m : q.body().entrySet()) if (!m.getKey().equals("id")) part.add(m.getKey(), m.getValue());
            return part.deepCopy();
        });
        on("DELETE", "api/web/technician/dispatch/*/estimate/*/parts/*", q -> {
            JsonObject part = part(q);
            arr(estimate(q, true), "parts").remove(part);
            return part;
        });
        on("GET", "api/web/technician/dispatch/*/estimate/*/parts", q -> arr(estimate(q, true), "parts").deepCopy());
        on("GET", "api/web/technician/dispatch_estimate_questions", q -> {
            JsonObject all = obj(s.root, "estimateQuestions");
            JsonElement r = all.has(q.q("taxonomyId")) ? all.get(q.q("taxonomyId")) : all.get("*");
            return r == null ? new JsonObject() : clean(r);
        });
        on("GET", "api/web/technician/repair-item-taxonomy/*", q -> {
            JsonElement r = obj(s.root, "repairItemTaxonomy").get(q.p[0]);
            return r == null ? new JsonArray() : clean(r);
        });
        on("GET", "api/web/technician/servicer_agreed_repair_item_pricing/agreed_pricing/dispatches/*", q -> {
            JsonElement tree = obj(s.root, "repairItemTaxonomy").get(str(dispatch(q), "taxonomyId"));
            Set<String> ids = new HashSet<>();
            if (tree != null) ids(tree.getAsJsonArray(), ids);
            JsonObject map = new JsonObject(), r = new JsonObject();
            for (Map.Entry<String, JsonElement> m : obj(s.root, "agreedPricing").entrySet()) if (ids.contains(m.getKey())) map.add(m.getKey(), clean(m.getValue()));
            JsonArray ignored = new JsonArray();
            for (JsonElement x : s.list("multipleRepairIgnoredIds")) if (ids.contains(x.getAsString())) ignored.add(x);
            r.add("appliedPricingMap", map);
            r.add("multipleRepairIgnoredIds", ignored);
            return r;
        });
        on("GET", "api/web/technician/dispatch/*/estimate-costs", q -> {
            JsonObject e = estimate(q, false), r = new JsonObject();
            int total = total(e), po = 0, oop = num(e, "_oopCost");
            for (JsonObject p : s.all("purchaseOrders", "_estimateId", str(e, "id"))) {
                for (JsonElement x : arr(p, "items")) {
                    JsonObject i = x.getAsJsonObject();
                    if (!"canceled".equals(str(i, "status"))) po += num(i.getAsJsonObject("payment"), "amount") * num(i.getAsJsonObject("payment"), "quantity");
                }
            }
            JsonObject decision = e.get("dispatchEstimateDecision") instanceof JsonObject ? e.getAsJsonObject("dispatchEstimateDecision") : null;
            r.addProperty("estimateId", num(e, "id"));
            r.addProperty("totalCost", total);
            r.addProperty("servicerCost", Math.max(0, total - po));
            r.addProperty("totalCoveredCost", decision != null && "approved".equals(str(decision, "status")) ? total - oop : 0);
            r.addProperty("oopCost", oop);
            r.addProperty("poCost", po);
            return r;
        });
        on("POST", "api/web/technician/dispatch/*/images", q -> {
            String cn = str(dispatch(q), "confirmationNumber"), prefix = "media/" + cn + "/";
            String name = store(prefix, str(q.body(), "imageFileName"), str(q.body(), "image")), url = s.url(prefix + name);
            JsonObject e = s.estimate(cn), r = new JsonObject();
            if (e != null) {
                JsonObject m = new JsonObject();
                m.addProperty("URL", url);
                m.add("DispatchMedia", new JsonObject());
                arr(e, "images").add(url);
                arr(e, "dispatchMedia").add(m);
            }
            r.addProperty("imageName", name);
            r.addProperty("URL", url);
            return r;
        });
        on("POST", "api/web/technician/dispatch/*/temp_media", q -> {
            dispatch(q);
            JsonArray r = new JsonArray();
            for (JsonElement f : arr(q.body(), "files")) r.add(store(tempPrefix(q.p[0]), str(f.getAsJsonObject(), "name"), str(f.getAsJsonObject(), "data")));
            if (r.size() == 0) throw fail(422, "files_required", "No files were sent.");
            return r;
        });
        on("DELETE", "api/web/technician/dispatch/*/temp_media/*", q -> {
            if (s.objects.remove(tempPrefix(q.p[0]) + q.p[1]) == null) throw fail(404, "file_not_found", "File " + q.p[1] + " was not found.");
            return null;
        });
        on("POST", "api/web/technician/dispatch/*/temp_media/start_session", q -> {
            dispatch(q).addProperty("_mediaSessionStartedAt", now());
            s.objects.keySet().removeIf(k -> k.startsWith(tempPrefix(q.p[0])));
            return null;
        });
        on("GET", "api/web/technician/dispatches/*/images", q -> files(q.p[0], false));
        on("GET", "api/web/technician/dispatches/*/voice_memos", q -> files(q.p[0], true));
        on("POST", "api/web/technician/ocr", q -> {
            String path = String.valueOf(str(q.body(), "path"));
            byte[] image = s.objects.get(path);
            if (image == null) throw fail(404, "image_not_found", "The image was not found.");
            String[] parts = path.split("/");
            JsonObject d = parts.length > 1 ? s.dispatch(parts[parts.length - 2]) : null, r = new JsonObject();
            r.addProperty("serialId", "SN" + BackendStandIn.md5(image).substring(0, 10).toUpperCase());
            if (d != null) {
                r.add("modelType", d.get("model"));
                String age = String.valueOf(str(d, "age")).replaceAll("\\D+", " ").trim();
                if (!age.isEmpty()) r.addProperty("applianceAge", Integer.parseInt(age.split(" ")[0]));
            }
            return r;
        });
        on("POST", "api/web/technician/ai_analytics/dispatch_estimate_speech_to_text", q -> {
            JsonObject b = q.body();
            if (s.find("estimates", "id", num(b, "dispatchEstimateId")) == null) throw fail(404, "estimate_not_found", "Estimate was not found.");
            b.addProperty("_technicianId", num(q.tech, "id"));
            s.list("aiAnalytics").add(b);
            return null;
        });
    }

    private JsonObject part(Req q) {
        for (JsonElement x : arr(estimate(q, true), "parts")) if (q.p[2].equals(str(x.getAsJsonObject(), "id"))) return x.getAsJsonObject();
        throw fail(404, "part_not_found", "Part " + q.p[2] + " was not found.");
    }

    private void purchaseOrders() {
        on("GET", "api/web/technician/purchase_orders_for_confirmation", q -> {
            JsonArray r = new JsonArray();
            for (JsonElement x : s.list("purchaseOrders")) {
                JsonObject po = x.getAsJsonObject(), d = s.dispatch(str(po, "dispatchConfirmationNumber"));
                boolean pending = false;
                for (JsonElement i : arr(po, "items")) pending |= PO_PENDING.contains(str(i.getAsJsonObject(), "status"));
                if (pending && d != null && s.visible(d, q.tech)) r.add(clean(po));
            }
            return r;
        });
        on("GET", "api/web/technician/estimate/*/procurement/purchase_order", q -> s.cleanAll(s.all("purchaseOrders", "_estimateId", q.p[0])));
        on("POST", "api/web/technician/estimate/*/procurement/purchase_order/*/items/confirm", q ->
                changeItems(q, Set.of("pending_servicer_confirmation", "pending_shipping_for_rebuild"), "servicer_confirmed", (l, b) -> {
                    if (str(b, "deliveryOutcome") == null) throw fail(422, "outcome_required", "Select a delivery outcome.");
                    l.addProperty("obtainedAt", day(str(b, "obtainedAt")));
                    l.add("deliveryOutcome", b.get("deliveryOutcome"));
                    l.add("deliveryOutcomeAdditionalComment", b.get("additionalComment"));
                    l.addProperty("servicerConfirmed", true);
                    l.addProperty("confirmedAt", today());
                    l.addProperty("technicianId", str(q.tech, "id"));
                }));
        on("POST", "api/web/technician/estimate/*/procurement/purchase_order/*/items/shipping", q ->
                changeItems(q, Set.of("pending_shipping_for_rebuild"), "returned", (l, b) -> {
                    l.addProperty("_shippedAt", day(str(b, "shippedAt")));
                    l.add("_shippingComment", b.get("shippingAdditionalComment"));
                }));
    }

    // ---- PushNotificationWS, SubscriptionWS, TaxonomyWS ----

    private void others() {
        on("POST", "api/web/technician/push_tokens", q -> {
            JsonObject b = q.body();
            if (str(b, "token") == null || str(b, "token").isEmpty()) throw fail(422, "token_required", "The token is empty.");
            s.list("pushTokens").remove(s.find("pushTokens", "token", str(b, "token")));
            b.addProperty("_technicianId", num(q.tech, "id"));
            s.list("pushTokens").add(b);
            return message("Push token registered.");
        });
        on("PUT", "api/web/technician/push_tokens", q -> {
            JsonObject b = q.body(), t = s.find("pushTokens", "token", str(b, "token"));
            if (t == null) throw fail(404, "token_not_found", "The push token is not registered.");
            if (str(b, "newToken") == null) throw fail(422, "token_required", "The new token is empty.");
            t.add("token", b.get("newToken"));
            t.add("appVersion", b.get("appVersion"));
            return message("Push token updated.");
        });
        on("DELETE", "api/web/technician/push_tokens", q -> {
            JsonObject t = s.find("pushTokens", "token", q.q("token"));
            if (t == null) throw fail(404, "token_not_found", "The push token is not registered.");
            s.list("pushTokens").remove(t);
            return message("Push token revoked.");
        });
        on("GET", "api/web/technician/subscriptions/*/service_contract/initial_contract", q -> {
            JsonElement c = subscription(q.p[0]).get("initialContract");
            if (c == null) throw fail(404, "contract_not_found", "No initial contract.");
            return clean(c);
        });
        on("GET", "api/web/technician/subscriptions/*/subscriptions_plan_optional_coverage_items", q ->
                covered(subscription(q.p[0]), "optionalCoveredItems", null));
        on("GET", "api/web/technician/plan_covered_items/subscriptions/*/taxonomies/*", q ->
                covered(subscription(q.p[0]), "planCoveredItems", q.p[1]));
        on("GET", "api/web/technician/subscriptions_plan_optional_coverage_items/subscriptions/*/taxonomies/*", q ->
                covered(subscription(q.p[0]), "optionalCoveredItems", q.p[1]));
    }
}
