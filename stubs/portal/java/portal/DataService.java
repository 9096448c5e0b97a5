/*
 * Keeps each class's records in memory in insertion order, so nothing outlasts the object and
 * queries return the oldest records first. Both query and batch are synchronized and use the same
 * matches, compare and same helpers, so a where clause and a PUT's query select records by the
 * same rules. A limit of 0 or less returns every match after skip. Each batch request is handled
 * on its own: a failed PUT adds an error entry and later requests still run, and a PUT changes
 * only the first matching record.
 */
package portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cloud-sync DataService (a Parse-like REST store) used by the sync/* classes, kept in memory.
 * GET classes/&lt;Class&gt;?where=&amp;skip=&amp;limit= answers {"results":[...]}; POST batch takes
 * {"requests":[{method, path, body}]} and answers {"responses":[{"success":{...}}|{"error":{...}}]}.
 * The store stamps every saved record with syncTime = now in seconds, which is what the app's
 * download window ({"syncTime":{"$gt":last,"$lte":now}}) selects on.
 */
final class DataService {
    private final Map<String, List<JsonObject>> classes = new LinkedHashMap<>();

    synchronized String query(String className, String where, int skip, int limit) {
        JsonObject condition = where == null || where.isEmpty() ? new JsonObject() : JsonParser.parseString(where).getAsJsonObject();
        JsonArray results = new JsonArray();
        int seen = 0;
        for (JsonObject record : classes.getOrDefault(className, List.of())) {
            if (!matches(record, condition)) {
                continue;
            }
            if (seen++ < skip) {
                continue;
            }
            if (limit > 0 && results.size() >= limit) {
                break;
            }
            results.add(record.deepCopy());
        }
        JsonObject reply = new JsonObject();
        reply.add("results", results);
        return reply.toString();
    }

    synchronized String batch(String body) {
        JsonArray requests = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("requests");
        JsonArray responses = new JsonArray();
        for (JsonElement element : requests) {
            JsonObject request = element.getAsJsonObject();
            String method = request.get("method").getAsString();
            String path = request.get("path").getAsString();
            String className = path.substring(path.lastIndexOf('/') + 1);
            JsonObject reqBody = request.getAsJsonObject("body");
            JsonObject response = new JsonObject();
            if ("POST".equalsIgnoreCase(method)) {
                response.add("success", create(className, reqBody));
            } else if ("PUT".equalsIgnoreCase(method)) {
                JsonObject done = update(className, reqBody);
                if (done != null) {
                    response.add("success", done);
                } else {
                    response.add("error", error(101, "object not found for update"));
                }
            } else {
                response.add("error", error(107, "unsupported method " + method));
            }
            responses.add(response);
        }
        JsonObject reply = new JsonObject();
        reply.add("responses", responses);
        return reply.toString();
    }

    private JsonObject create(String className, JsonObject body) {
        JsonObject record = body == null ? new JsonObject() : body.deepCopy();
        String objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        String now = Instant.now().toString();
        record.addProperty("objectId", objectId);
        record.addProperty("createdAt", now);
        record.addProperty("updatedAt", now);
        record.addProperty("syncTime", System.currentTimeMillis() / 1000);
        classes.computeIfAbsent(className, k -> new ArrayList<>()).add(record);
        JsonObject success = new JsonObject();
        success.addProperty("objectId", objectId);
        success.addProperty("createdAt", now);
        return success;
    }

    /** PUT body: {"query":{"updateTime":{"$lt":t},"objectId":id},"update":{...}}; null when nothing matches. */
    private JsonObject update(String className, JsonObject body) {
        JsonObject query = body.has("query") ? body.getAsJsonObject("query") : new JsonObject();
        JsonObject changes = body.has("update") ? body.getAsJsonObject("update") : body;
        for (JsonObject record : classes.getOrDefault(className, List.of())) {
            if (!matches(record, query)) {
                continue;
            }
            for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
                if (!e.getKey().equals("objectId")) {
                    record.add(e.getKey(), e.getValue());
                }
            }
            String now = Instant.now().toString();
            record.addProperty("updatedAt", now);
            record.addProperty("syncTime", System.currentTimeMillis() / 1000);
            JsonObject success = new JsonObject();
            success.addProperty("objectId", record.get("objectId").getAsString());
            success.addProperty("updatedAt", now);
            return success;
        }
        return null;
    }

    /** Equality, or an object of $gt, $gte, $lt, $lte, $ne, $in per key. */
    private static boolean matches(JsonObject record, JsonObject condition) {
        for (Map.Entry<String, JsonElement> c : condition.entrySet()) {
            JsonElement actual = record.get(c.getKey());
            JsonElement wanted = c.getValue();
            if (wanted.isJsonObject()) {
                for (Map.Entry<String, JsonElement> op : wanted.getAsJsonObject().entrySet()) {
                    if (!compare(actual, op.getKey(), op.getValue())) {
                        return false;
                    }
                }
            } else if (actual == null || !same(actual, wanted)) {
                return false;
            }
        }
        return true;
    }

    private static boolean compare(JsonElement actual, String op, JsonElement value) {
        switch (op) {
            case "$ne":
                return actual == null || !same(actual, value);
            case "$in":
                for (JsonElement v : value.getAsJsonArray()) {
                    if (actual != null && same(actual, v)) {
                        return true;
                    }
                }
                return false;
            default:
                if (actual == null || !isNumber(actual) || !isNumber(value)) {
                    return false;
                }
                double a = actual.getAsDouble();
                double b = value.getAsDouble();
                switch (op) {
                    case "$gt": return a > b;
                    case "$gte": return a >= b;
                    case "$lt": return a < b;
                    case "$lte": return a <= b;
                    default: return false;
                }
        }
    }

    private static boolean same(JsonElement a, JsonElement b) {
        if (isNumber(a) && isNumber(b)) {
            return a.getAsDouble() == b.getAsDouble();
        }
        return a.equals(b) || (a.isJsonPrimitive() && b.isJsonPrimitive() && a.getAsString().equals(b.getAsString()));
    }

    private static boolean isNumber(JsonElement e) {
        return e.isJsonPrimitive() && ((JsonPrimitive) e).isNumber();
    }

    private static JsonObject error(int code, String text) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("error", text);
        return error;
    }
}
