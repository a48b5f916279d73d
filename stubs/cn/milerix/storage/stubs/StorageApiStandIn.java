/*
 * Serves the endpoints after /rest/ from per-user maps of path to JSON record. Every request,
 * login included, needs an Access-Token header equal to some accessToken in users.json, which the
 * constructor reads once. Type 0 marks a folder and any other type a file. A record's path holds
 * its parent ending in "/", and its id is a decimal string from one counter shared by all users.
 * register gives each new file an object in objects under the same id, and the record points to it
 * by fileObjectId; a replacement keeps the old record id but gets a new object. Refusals still go
 * out as HTTP 200, with the code in statusCode.
 */
package cn.milerix.storage.stubs;

import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the project's storage REST API that GaStorageUtils calls: form POSTs to
 * user/login and file/mkdir, list, delete, meta, object, mkfile, upload/flow, move and copy. It
 * keeps, per userId, a tree of folders and files in memory by full path, "/" being the root
 * folder, and a file object for each registered file. Users log in against stubs/users.json, and
 * a request whose Access-Token header is no user's accessToken there is refused.
 * file/upload/flow sends no userId, so its file goes to the tree of its groupName. With
 * checkStorage, mkfile looks for filePath in HDFS. A refusal is {"statusCode" other than 1,
 * "message"}.
 */
public class StorageApiStandIn extends StandIn {

    private final JSONArray users;
    private final Map<String, Map<String, JSONObject>> trees = new HashMap<String, Map<String, JSONObject>>();
    private final Map<Long, JSONObject> objects = new HashMap<Long, JSONObject>();
    private long nextId = 1;

    public StorageApiStandIn() throws Exception {
        try (FileReader reader = new FileReader("stubs/users.json")) {
            users = (JSONArray) JSONValue.parseWithException(reader);
        }
    }

    @Override
    protected void serve(HttpExchange ex, Map<String, String> p) throws Exception {
        String endpoint = ex.getRequestURI().getPath().substring("/rest/".length());
        boolean knownToken = false;
        for (Object item : users) {
            knownToken |= ((JSONObject) item).get("accessToken").equals(ex.getRequestHeaders().getFirst("Access-Token"));
        }
        if (!knownToken) {
            refuse(ex, 401, "invalid access token");
            return;
        }
        if (endpoint.equals("user/login")) {
            for (Object item : users) {
                JSONObject user = (JSONObject) item;
                if (user.get("userName").equals(p.get("userName")) && user.get("password").equals(p.get("password"))) {
                    JSONObject reply = new JSONObject();
                    reply.put("id", user.get("id"));
                    reply.put("userName", user.get("userName"));
                    ok(ex, reply);
                    return;
                }
            }
            refuse(ex, 401, "wrong user name or password");
            return;
        }
        String userId = p.containsKey("userId") ? p.get("userId") : p.get("groupName");
        if (!trees.containsKey(userId)) {
            trees.put(userId, new TreeMap<String, JSONObject>());
        }
        Map<String, JSONObject> files = trees.get(userId);
        String path = normalize(p.get("path"));
        JSONObject found = files.get(path);
        switch (endpoint) {
        case "file/mkdir":
            if (found != null || path.equals("/")) {
                refuse(ex, 409, "path exists: " + path);
            } else if (!isFolder(files, parent(path))) {
                refuse(ex, 404, "no such folder: " + parent(path));
            } else {
                files.put(path, entry(userId, path, 0));
                ok(ex, new JSONObject(files.get(path)));
            }
            return;
        case "file/list":
            if (!isFolder(files, path)) {
                refuse(ex, 404, "no such folder: " + path);
                return;
            }
            List<JSONObject> children = new ArrayList<JSONObject>();
            for (String key : tree(files, path)) {
                if (!key.equals(path) && parent(key).equals(path)) {
                    children.add(files.get(key));
                }
            }
            sort(children, "name".equals(p.get("by")) ? Comparator.comparing(e -> (String) e.get("name"))
                    : Comparator.comparingLong(e -> number(e, "size".equals(p.get("by")) ? "size" : "updateTime")), "id", p.get("order"));
            reply(ex, 200, children);
            return;
        case "file/mkfile":
            register(ex, files, userId, path, Integer.parseInt(p.get("type")), p);
            return;
        case "file/upload/flow":
            String type = String.valueOf(p.get("fileType"));
            p.put("userGroup", p.get("groupName"));
            register(ex, files, userId, normalize(path + "/" + p.get("name")), type.matches("[1-9][0-9]{0,8}") ? Integer.parseInt(type) : 1, p);
            return;
        case "file/move":
        case "file/copy":
            moveOrCopy(ex, files, normalize(p.get("from")), normalize(p.get("to")), endpoint.equals("file/move"));
            return;
        }
        if (found == null) {
            refuse(ex, 404, "no such path: " + path);
        } else if (endpoint.equals("file/meta")) {
            ok(ex, new JSONObject(found));
        } else if (endpoint.equals("file/delete")) {
            List<String> removed = tree(files, path);
            files.keySet().removeAll(removed);
            ok(ex, data(removed.size()));
        } else if (endpoint.equals("file/object") && found.get("fileObjectId") != null) {
            ok(ex, data(objects.get(Long.valueOf((String) found.get("fileObjectId")))));
        } else {
            refuse(ex, 400, "cannot serve " + endpoint + " for " + path);
        }
    }

    /** Registers the file at path with a new file object; an existing file is kept unless replace. */
    private void register(HttpExchange ex, Map<String, JSONObject> files, String userId, String path, int type,
            Map<String, String> p) throws Exception {
        JSONObject existing = files.get(path);
        if (!isFolder(files, parent(path))) {
            refuse(ex, 404, "no such folder: " + parent(path));
        } else if (existing != null && (!"true".equals(p.get("replace")) || number(existing, "type") == 0)) {
            refuse(ex, 409, "path exists: " + path);
        } else if ("true".equals(p.get("checkStorage")) && !FileSystem.get(new Configuration()).exists(new Path(p.get("filePath")))) {
            refuse(ex, 404, "not in storage: " + p.get("filePath"));
        } else {
            JSONObject entry = entry(userId, path, type);
            JSONObject object = new JSONObject();
            object.put("id", Long.valueOf((String) entry.get("id")));
            for (String field : new String[] {"createTime", "updateTime", "createTimeStr", "updateTimeStr", "userId"}) {
                object.put(field, entry.get(field));
            }
            for (String field : new String[] {"filePath", "md5", "userGroup", "permission", "depot"}) {
                object.put(field, p.get(field));
            }
            object.put("size", Long.parseLong(p.get("size")));
            objects.put((Long) object.get("id"), object);
            entry.put("fileObjectId", entry.get("id"));
            for (String field : new String[] {"md5", "size", "userGroup", "permission"}) {
                entry.put(field, object.get(field));
            }
            if (existing != null) {
                entry.put("id", existing.get("id"));
            }
            files.put(path, entry);
            ok(ex, data(entry));
        }
    }

    /** A folder moves or is copied with all that it holds; a copy's files share their file objects. */
    private void moveOrCopy(HttpExchange ex, Map<String, JSONObject> files, String from, String to, boolean move)
            throws Exception {
        if (!files.containsKey(from)) {
            refuse(ex, 404, "no such path: " + from);
        } else if (files.containsKey(to) || to.equals("/") || to.startsWith(from + "/")) {
            refuse(ex, 409, "path exists: " + to);
        } else if (!isFolder(files, parent(to))) {
            refuse(ex, 404, "no such folder: " + parent(to));
        } else {
            for (String key : tree(files, from)) {
                String target = to + key.substring(from.length());
                JSONObject entry = move ? files.remove(key) : new JSONObject(files.get(key));
                entry.put("path", target.substring(0, target.lastIndexOf('/') + 1));
                entry.put("name", name(target));
                if (!move) {
                    entry.put("id", String.valueOf(nextId++));
                }
                files.put(target, entry);
            }
            ok(ex, new JSONObject(files.get(to)));
        }
    }

    private JSONObject entry(String userId, String path, int type) {
        long now = System.currentTimeMillis();
        String nowStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now));
        JSONObject entry = new JSONObject();
        entry.put("id", String.valueOf(nextId++));
        entry.put("path", path.substring(0, path.lastIndexOf('/') + 1));
        entry.put("name", name(path));
        entry.put("type", type);
        entry.put("size", 0L);
        entry.put("createTime", now);
        entry.put("updateTime", now);
        entry.put("createTimeStr", nowStr);
        entry.put("updateTimeStr", nowStr);
        entry.put("userId", userId);
        return entry;
    }

    private static boolean isFolder(Map<String, JSONObject> files, String path) {
        return path.equals("/") || files.containsKey(path) && number(files.get(path), "type") == 0;
    }

    private static JSONObject data(Object value) {
        JSONObject reply = new JSONObject();
        reply.put("data", value);
        return reply;
    }

    private static void ok(HttpExchange ex, JSONObject reply) throws Exception {
        reply.put("statusCode", 1);
        reply(ex, 200, reply);
    }

    private static void refuse(HttpExchange ex, int statusCode, String message) throws Exception {
        JSONObject reply = new JSONObject();
        reply.put("statusCode", statusCode);
        reply.put("message", message);
        reply(ex, 200, reply);
    }
}
