// Replaces the Elasticsearch server, which can't be had: a small HTTP server on this machine that answers the
// requests the log service's REST client sends (create an index, index documents in bulk, search with a bool query of
// ranges, wildcards and terms, sort, size and search_after, and the total), doing the work on the documents it holds.
// A scenario starts it with: call kd.bos.standin.ElasticsearchServer start <port> (0: any free port; the port is shown).
package kd.bos.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ElasticsearchServer {
    private static HttpServer server;
    /** index, then document id, then the document. */
    private static final Map<String, Map<String, JSONObject>> INDICES = new LinkedHashMap<>();
    private static long ids;

    private ElasticsearchServer() {
    }

    /** Starts a server with no index, on the loopback address; gives its port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        INDICES.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ElasticsearchServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(Database.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        int status = 200;
        Object answer;
        try {
            String last = path[path.length - 1];
            if ("_bulk".equals(last)) {
                answer = bulk(path.length > 1 ? path[0] : null, body);
            } else if ("_search".equals(last)) {
                answer = search(path.length > 1 ? path[0] : null, JSON.parseObject(body.isEmpty() ? "{}" : body));
            } else if (path.length == 1 && !last.isEmpty() && "PUT".equals(exchange.getRequestMethod())) {
                answer = createIndex(last);
            } else {
                // Only _bulk, _search and PUT of a new index are answered. Other requests
                // Elasticsearch serves, such as getting a document, _count or deleting an index,
                // get a 400 here.
                throw new Refusal(400, "illegal_argument_exception", "the stand-in does not answer "
                        + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            }
        } catch (Refusal e) {
            status = e.status;
            answer = error(e.status, e.type, e.getMessage());
        } catch (RuntimeException e) {
            // Any other failure, such as a body that is not JSON, becomes a 400 parsing_exception,
            // whatever type Elasticsearch would report.
            status = 400;
            answer = error(400, "parsing_exception", String.valueOf(e.getMessage()));
        }
        byte[] bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final int status;
        private final String type;

        Refusal(int status, String type, String reason) {
            super(reason);
            this.status = status;
            this.type = type;
        }
    }

    private static JSONObject error(int status, String type, String reason) {
        JSONObject cause = new JSONObject(true);
        cause.put("type", type);
        cause.put("reason", reason);
        JSONObject error = new JSONObject(true);
        error.put("root_cause", new JSONArray(java.util.Collections.singletonList(cause)));
        error.put("type", type);
        error.put("reason", reason);
        JSONObject answer = new JSONObject(true);
        answer.put("error", error);
        answer.put("status", status);
        return answer;
    }

    private static JSONObject createIndex(String name) {
        if (INDICES.containsKey(name)) {
            throw new Refusal(400, "resource_already_exists_exception", "index [" + name + "] already exists");
        }
        INDICES.put(name, new LinkedHashMap<>());
        JSONObject answer = new JSONObject(true);
        answer.put("acknowledged", true);
        answer.put("shards_acknowledged", true);
        answer.put("index", name);
        return answer;
    }

    /** Pairs of lines: the action ({"index": {"_index", "_id"}}) and the document; an index is made on first write. */
    private static JSONObject bulk(String pathIndex, String body) {
        JSONArray items = new JSONArray();
        String[] lines = body.split("\n");
        // Every action is handled as an index of the document on the next line. Elasticsearch's
        // delete has no document line, and its create and update act differently.
        for (int i = 0; i + 1 < lines.length; i += 2) {
            JSONObject action = JSON.parseObject(lines[i]);
            String kind = action.keySet().iterator().next();
            JSONObject meta = action.getJSONObject(kind);
            String index = meta.getString("_index") != null ? meta.getString("_index") : pathIndex;
            // A missing _id becomes a zero-padded counter, where Elasticsearch generates a random
            // id.
            String id = meta.getString("_id") != null ? meta.getString("_id") : String.format("%020d", ++ids);
            INDICES.computeIfAbsent(index, k -> new LinkedHashMap<>()).put(id, JSON.parseObject(lines[i + 1]));
            JSONObject shards = new JSONObject(true);
            shards.put("total", 1);
            shards.put("successful", 1);
            shards.put("failed", 0);
            JSONObject result = new JSONObject(true);
            result.put("_index", index);
            result.put("_type", meta.getString("_type") == null ? "_doc" : meta.getString("_type"));
            result.put("_id", id);
            result.put("_version", 1);
            // A write to an existing id replaces the document but still answers created and
            // version 1, where Elasticsearch would answer updated with a raised version.
            result.put("result", "created");
            result.put("_shards", shards);
            result.put("_seq_no", ids);
            result.put("_primary_term", 1);
            result.put("status", 201);
            JSONObject item = new JSONObject(true);
            item.put(kind, result);
            items.add(item);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("took", 1);
        answer.put("errors", false);
        answer.put("items", items);
        return answer;
    }

    /** The matching documents of the indexes (all when none is named), sorted, after search_after, at most size. */
    private static JSONObject search(String indexCsv, JSONObject request) {
        List<String> names = new ArrayList<>();
        if (indexCsv == null || "_all".equals(indexCsv)) {
            names.addAll(INDICES.keySet());
        } else {
            for (String name : indexCsv.split(",")) {
                // Names are taken literally: a pattern such as logs-* is not expanded as
                // Elasticsearch would expand it, and is refused as a missing index.
                if (!INDICES.containsKey(name)) {
                    throw new Refusal(404, "index_not_found_exception", "no such index [" + name + "]");
                }
                names.add(name);
            }
        }
        JSONObject query = request.getJSONObject("query");
        List<Object[]> found = new ArrayList<>();
        for (String name : names) {
            for (Map.Entry<String, JSONObject> doc : INDICES.get(name).entrySet()) {
                if (query == null || matches(query, doc.getKey(), doc.getValue())) {
                    found.add(new Object[] {name, doc.getKey(), doc.getValue()});
                }
            }
        }
        List<String> sortFields = new ArrayList<>();
        List<Boolean> descending = new ArrayList<>();
        for (Object s : request.getJSONArray("sort") == null ? new JSONArray() : request.getJSONArray("sort")) {
            String field = s instanceof String ? (String) s : ((JSONObject) s).keySet().iterator().next();
            JSONObject spec = s instanceof String ? null : ((JSONObject) s).getJSONObject(field);
            sortFields.add(field);
            descending.add(spec != null && "desc".equals(spec.getString("order")));
        }
        Comparator<Object[]> order = (a, b) -> compareKeys(sortKey(sortFields, a), sortKey(sortFields, b).toArray(), descending);
        found.sort(order);
        JSONArray after = request.getJSONArray("search_after");
        JSONArray hits = new JSONArray();
        int size = request.getInteger("size") == null ? 10 : request.getInteger("size");
        for (Object[] doc : found) {
            List<Object> key = sortKey(sortFields, doc);
            if (hits.size() >= size || after != null && compareKeys(key, after.toArray(), descending) <= 0) {
                continue;
            }
            JSONObject hit = new JSONObject(true);
            hit.put("_index", doc[0]);
            hit.put("_type", "_doc");
            hit.put("_id", doc[1]);
            // _score is always null, even without a sort, where Elasticsearch gives each hit a
            // score.
            hit.put("_score", null);
            hit.put("_source", doc[2]);
            hit.put("sort", key);
            hits.add(hit);
        }
        JSONObject hitsPart = new JSONObject(true);
        hitsPart.put("total", found.size());
        hitsPart.put("max_score", null);
        hitsPart.put("hits", hits);
        JSONObject shards = new JSONObject(true);
        shards.put("total", names.size());
        shards.put("successful", names.size());
        shards.put("skipped", 0);
        shards.put("failed", 0);
        JSONObject answer = new JSONObject(true);
        answer.put("took", 1);
        answer.put("timed_out", false);
        answer.put("_shards", shards);
        answer.put("hits", hitsPart);
        return answer;
    }

    private static List<Object> sortKey(List<String> fields, Object[] doc) {
        List<Object> key = new ArrayList<>();
        for (String field : fields) {
            key.add("_id".equals(field) ? doc[1] : ((JSONObject) doc[2]).get(field));
        }
        return key;
    }

    /** Compares sort keys field by field, each in its order; a missing value comes last. */
    private static int compareKeys(List<Object> key, Object[] other, List<Boolean> descending) {
        for (int i = 0; i < key.size(); i++) {
            Object a = key.get(i);
            Object b = other[i];
            if (a == null || b == null) {
                if (a != b) {
                    return a == null ? 1 : -1;
                }
                continue;
            }
            int c = compare(a, b);
            if (c != 0) {
                return descending.get(i) ? -c : c;
            }
        }
        return 0;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        // Values that are not both numbers compare as text, so a date range works only when stored
        // dates and bounds share a sortable text form. Elasticsearch parses dates by the field's
        // mapping.
        return a.toString().compareTo(b.toString());
    }

    /** The queries the client builds: bool (must, filter, should, must_not), range, wildcard, term, match_all. */
    private static boolean matches(JSONObject query, String id, JSONObject doc) {
        String kind = query.keySet().iterator().next();
        JSONObject spec = query.getJSONObject(kind);
        switch (kind) {
            case "match_all":
                return true;
            case "bool":
                return bool(spec, id, doc);
            case "range":
            case "wildcard":
            case "term":
                String field = spec.keySet().iterator().next();
                Object value = "_id".equals(field) ? id : doc.get(field);
                Object condition = spec.get(field);
                return value != null && leaf(kind, condition instanceof JSONObject ? (JSONObject) condition : null, condition, value);
            default:
                throw new IllegalArgumentException("no [query] registered for [" + kind + "]");
        }
    }

    private static boolean bool(JSONObject spec, String id, JSONObject doc) {
        for (String must : new String[] {"must", "filter"}) {
            for (Object q : clauses(spec, must)) {
                if (!matches((JSONObject) q, id, doc)) {
                    return false;
                }
            }
        }
        for (Object q : clauses(spec, "must_not")) {
            if (matches((JSONObject) q, id, doc)) {
                return false;
            }
        }
        JSONArray should = clauses(spec, "should");
        // Only a whole number is read here; a percentage, which Elasticsearch accepts, fails the
        // request.
        int minimum = spec.get("minimum_should_match") != null ? Integer.parseInt(spec.getString("minimum_should_match"))
                : clauses(spec, "must").isEmpty() && clauses(spec, "filter").isEmpty() && !should.isEmpty() ? 1 : 0;
        int matched = 0;
        for (Object q : should) {
            if (matches((JSONObject) q, id, doc)) {
                matched++;
            }
        }
        return matched >= minimum;
    }

    private static JSONArray clauses(JSONObject spec, String key) {
        Object value = spec.get(key);
        return value == null ? new JSONArray() : value instanceof JSONArray ? (JSONArray) value
                : new JSONArray(java.util.Collections.singletonList(value));
    }

    private static boolean leaf(String kind, JSONObject spec, Object condition, Object value) {
        switch (kind) {
            case "range":
                Object from = spec.containsKey("gte") || spec.containsKey("gt") ? spec.get(spec.containsKey("gte") ? "gte" : "gt") : spec.get("from");
                Object to = spec.containsKey("lte") || spec.containsKey("lt") ? spec.get(spec.containsKey("lte") ? "lte" : "lt") : spec.get("to");
                boolean lower = spec.containsKey("gte") || !spec.containsKey("gt") && !Boolean.FALSE.equals(spec.get("include_lower"));
                boolean upper = spec.containsKey("lte") || !spec.containsKey("lt") && !Boolean.FALSE.equals(spec.get("include_upper"));
                return (from == null || (lower ? compare(value, from) >= 0 : compare(value, from) > 0))
                        && (to == null || (upper ? compare(value, to) <= 0 : compare(value, to) < 0));
            case "wildcard":
                String pattern = spec == null ? condition.toString() : spec.getString(spec.containsKey("wildcard") ? "wildcard" : "value");
                StringBuilder regex = new StringBuilder();
                for (char c : pattern.toCharArray()) {
                    // A backslash is matched literally here, while Elasticsearch treats it as an
                    // escape in a wildcard pattern.
                    regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
                }
                return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value.toString()).matches();
            default:
                // A term compares the whole stored value, since nothing is analysed, where
                // Elasticsearch matches a text field's tokens.
                Object wanted = spec == null ? condition : spec.get("value");
                return compare(value, wanted) == 0;
        }
    }
}
