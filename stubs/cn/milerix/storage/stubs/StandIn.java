/*
 * Runs a JDK HttpServer on localhost with this object as the handler for one context. handle
 * merges the URL query parameters with an urlencoded form body, where a form value wins on a
 * repeated name. It then passes the merged parameters to the subclass's serve, turns any exception
 * into a 500 reply carrying the exception text, and closes the exchange whether or not serve
 * succeeded. The static helpers work on maps keyed by normalized absolute paths, with "/" as the
 * root.
 */
package cn.milerix.storage.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Base of the two REST stand-ins in stubs/: serves one handler on a loopback port, hands it the
 * query and form parameters, and writes its replies. Requests run one at a time on the server's
 * own thread, so the stand-ins keep their state in plain collections.
 */
public abstract class StandIn implements HttpHandler {

    /** Serves this stand-in at http://localhost:port/contextPath. */
    public void start(int port, String contextPath) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(contextPath, this);
        server.start();
    }

    protected abstract void serve(HttpExchange ex, Map<String, String> params) throws Exception;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = new HashMap<String, String>();
            for (NameValuePair kv : URLEncodedUtils.parse(ex.getRequestURI(), StandardCharsets.UTF_8)) {
                params.put(kv.getName(), kv.getValue());
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                for (NameValuePair kv : URLEncodedUtils.parse(body, StandardCharsets.UTF_8)) {
                    params.put(kv.getName(), kv.getValue());
                }
            }
            serve(ex, params);
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject error = new JSONObject();
            error.put("message", e.toString());
            reply(ex, 500, error);
        } finally {
            ex.close();
        }
    }

    /** The path and every key beneath it, parents before their contents. */
    protected static List<String> tree(Map<String, ?> entries, String path) {
        List<String> keys = new ArrayList<String>();
        for (String key : entries.keySet()) {
            if (key.equals(path) || key.startsWith(path.endsWith("/") ? path : path + "/")) {
                keys.add(key);
            }
        }
        return keys;
    }

    protected static String normalize(String path) {
        String p = String.valueOf(path).replaceAll("/+", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    protected static String parent(String path) {
        int i = path.lastIndexOf('/');
        return i <= 0 ? "/" : path.substring(0, i);
    }

    protected static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    protected static long number(JSONObject entry, String field) {
        return ((Number) entry.get(field)).longValue();
    }

    /** Sorts by key, ties in the order the entries were made (by idField), reversed for "desc". */
    protected static void sort(List<JSONObject> list, Comparator<JSONObject> key, String idField, String order) {
        Collections.sort(list, key.thenComparingLong(e -> Long.parseLong(e.get(idField).toString())));
        if ("desc".equals(order)) {
            Collections.reverse(list);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    protected static void reply(HttpExchange ex, int status, Object json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        reply(ex, status, JSONValue.toJSONString(json).getBytes(StandardCharsets.UTF_8));
    }

    protected static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
