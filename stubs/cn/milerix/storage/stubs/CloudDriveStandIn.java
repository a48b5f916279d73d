/*
 * Answers the REST calls under rest/2.0/pcs/ from two in-memory maps. entries holds one JSON
 * record per file or folder, keyed by normalized full path in sorted order, so tree() yields a
 * folder before its contents. contents holds bytes for files only, so a key found in entries but
 * not in contents is a folder. serve picks the action from the method parameter, except that any
 * path ending in /quota reports the summed file sizes against CAPACITY. New records take
 * increasing fs_id numbers, which list uses to break sort ties; moves rename records in place,
 * while copies build new ones through add.
 */
package cn.milerix.storage.stubs;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minidev.json.JSONObject;

import org.apache.commons.fileupload.MultipartStream;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the cloud drive's REST API that BaiduPanClient calls: rest/2.0/pcs/file with
 * "method" upload, download, list, search, delete, mkdir, move, copy or meta, and
 * rest/2.0/pcs/quota with method=info. It keeps files and folders in memory by full path, and
 * makes the missing parent folders of what it adds. An error is an error status with
 * {"error_code", "error_msg"}.
 */
public class CloudDriveStandIn extends StandIn {

    /** The capacity that quota reports: 2 GiB. */
    static final long CAPACITY = 2L << 30;

    private final Map<String, JSONObject> entries = new TreeMap<String, JSONObject>();
    private final Map<String, byte[]> contents = new HashMap<String, byte[]>();
    private long nextId = 1;

    @Override
    protected void serve(HttpExchange ex, Map<String, String> q) throws Exception {
        String method = String.valueOf(q.get("method"));
        String path = normalize(q.get("path"));
        if (ex.getRequestURI().getPath().endsWith("/quota")) {
            long used = 0;
            for (byte[] data : contents.values()) {
                used += data.length;
            }
            JSONObject quota = new JSONObject();
            quota.put("quota", CAPACITY);
            quota.put("used", used);
            reply(ex, 200, quota);
            return;
        }
        switch (method) {
        case "upload":
            upload(ex, normalize(q.get("dir") + "/" + q.get("filename")), "newcopy".equals(q.get("ondup")));
            return;
        case "mkdir":
            if (entries.containsKey(path)) {
                error(ex, 409, "file already exists: " + path);
            } else {
                reply(ex, 200, add(path, null));
            }
            return;
        case "list":
        case "search":
            listOrSearch(ex, q, method.equals("search"));
            return;
        case "move":
        case "copy":
            moveOrCopy(ex, normalize(q.get("from")), normalize(q.get("to")), method.equals("move"));
            return;
        case "download":
        case "meta":
        case "delete":
            if (!entries.containsKey(path)) {
                error(ex, 404, "file does not exist: " + path);
            } else if (method.equals("meta")) {
                reply(ex, 200, listReply(Collections.singletonList(entries.get(path))));
            } else if (method.equals("delete")) {
                for (String key : tree(entries, path)) {
                    entries.remove(key);
                    contents.remove(key);
                }
                reply(ex, 200, new JSONObject());
            } else if (contents.containsKey(path)) {
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                reply(ex, 200, contents.get(path));
            } else {
                error(ex, 400, "a folder cannot be downloaded: " + path);
            }
            return;
        default:
            error(ex, 400, "unsupported method: " + method);
        }
    }

    /** Stores the multipart part "file" at path; with newCopy an existing name gets "(n)" added. */
    private void upload(HttpExchange ex, String path, boolean newCopy) throws Exception {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] data = null;
        if (type.contains("boundary=")) {
            byte[] boundary = type.substring(type.indexOf("boundary=") + 9).getBytes(StandardCharsets.ISO_8859_1);
            MultipartStream parts = new MultipartStream(ex.getRequestBody(), boundary, 4096, null);
            for (boolean more = parts.skipPreamble(); more; more = parts.readBoundary()) {
                boolean file = parts.readHeaders().contains("name=\"file\"");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                parts.readBodyData(out);
                if (file) {
                    data = out.toByteArray();
                }
            }
        }
        if (data == null) {
            error(ex, 400, "no multipart part \"file\"");
            return;
        }
        int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
        String stem = path.substring(0, dot);
        String extension = path.substring(dot);
        for (int n = 1; newCopy && entries.containsKey(path); n++) {
            path = stem + "(" + n + ")" + extension;
        }
        reply(ex, 200, add(path, data));
    }

    private void listOrSearch(HttpExchange ex, Map<String, String> q, boolean search) throws Exception {
        String dir = normalize(q.get("dir"));
        if (!dir.equals("/") && (!entries.containsKey(dir) || contents.containsKey(dir))) {
            error(ex, 404, "folder does not exist: " + dir);
            return;
        }
        boolean recursive = search && "true".equals(q.get("re"));
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (String key : tree(entries, dir)) {
            boolean child = !key.equals(dir) && parent(key).equals(dir);
            if (search ? (child || recursive && !key.equals(dir)) && name(key).contains(q.get("wd")) : child) {
                found.add(entries.get(key));
            }
        }
        if (!search) {
            sort(found, "name".equals(q.get("by")) ? Comparator.comparing(e -> name((String) e.get("path")))
                    : Comparator.comparingLong(e -> number(e, "size".equals(q.get("by")) ? "size" : "mtime")), "fs_id", q.get("order"));
            if (q.get("limit") != null) {
                String[] limit = q.get("limit").split("-");
                int start = Math.min(Integer.parseInt(limit[0]), found.size());
                found = found.subList(start, Math.max(start, Math.min(Integer.parseInt(limit[1]), found.size())));
            }
        }
        reply(ex, 200, listReply(found));
    }

    /** A folder moves or is copied with all that it holds; "to" must not exist yet. */
    private void moveOrCopy(HttpExchange ex, String from, String to, boolean move) throws Exception {
        if (!entries.containsKey(from)) {
            error(ex, 404, "file does not exist: " + from);
            return;
        }
        if (entries.containsKey(to) || to.startsWith(from + "/")) {
            error(ex, 409, "cannot " + (move ? "move " : "copy ") + from + " to " + to);
            return;
        }
        for (String key : tree(entries, from)) {
            String target = to + key.substring(from.length());
            if (move) {
                addParents(target);
                JSONObject entry = entries.remove(key);
                entry.put("path", target);
                entries.put(target, entry);
                if (contents.containsKey(key)) {
                    contents.put(target, contents.remove(key));
                }
            } else {
                add(target, contents.get(key));
            }
        }
        reply(ex, 200, entries.get(to));
    }

    /** Adds a file, or a folder when data is null, with the folders missing above it. */
    private JSONObject add(String path, byte[] data) throws Exception {
        addParents(path);
        long now = System.currentTimeMillis() / 1000;
        JSONObject entry = new JSONObject();
        entry.put("path", path);
        entry.put("fs_id", nextId++);
        entry.put("isdir", data == null ? 1 : 0);
        entry.put("size", data == null ? 0L : (long) data.length);
        entry.put("ctime", now);
        entry.put("mtime", now);
        if (data != null) {
            entry.put("md5", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))));
            contents.put(path, data);
        }
        entries.put(path, entry);
        return entry;
    }

    private void addParents(String path) throws Exception {
        String parent = parent(path);
        if (!parent.equals("/") && !entries.containsKey(parent)) {
            add(parent, null);
        }
    }

    private static JSONObject listReply(List<JSONObject> list) {
        JSONObject reply = new JSONObject();
        reply.put("list", list);
        return reply;
    }

    private static void error(HttpExchange ex, int status, String message) throws Exception {
        JSONObject error = new JSONObject();
        error.put("error_code", status);
        error.put("error_msg", message);
        reply(ex, status, error);
    }
}
