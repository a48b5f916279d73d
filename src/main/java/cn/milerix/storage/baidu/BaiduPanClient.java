/*
 * Wraps the PCS REST endpoints under apiHost for uploading, downloading, listing, searching,
 * deleting, creating folders, moving, copying, and reading metadata and quota. Each public
 * operation checks that an access token is set before any request, then builds a list of query
 * parameters and sends it through the one shared HttpHelper. Every remote path sent is appRoot
 * joined directly with the caller's path. JSON responses are turned into FileEntry or User objects
 * by private parsers that read numbers through getAsLong. Failures reach the caller as
 * GeneApiException, with other exceptions wrapped by their message only.
 */
package cn.milerix.storage.baidu;

import cn.milerix.storage.FileEntry;
import cn.milerix.storage.GeneApiException;
import cn.milerix.storage.User;
import cn.milerix.storage.http.HttpHelper;
import cn.milerix.storage.http.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BaiduPanClient {

    private static final String TAG = "JavaPCS";
    private static final Log logger = LogFactory.getLog(BaiduPanClient.class);

    public static final String VERSION = "1.1";
    public static final long MAX_UPLOAD_SIZE = 1073741824;
    public static final String ORDER_BY_TIME = "time";
    public static final String ORDER_BY_NAME = "name";
    public static final String ORDER_BY_SIZE = "size";
    public static final String ORDER_DESC = "desc";
    public static final String ORDER_SC = "sc";

    /**
     * Base URL that must end in a slash, since endpoint paths such as rest/2.0/pcs/file are
     * appended without one; the three-argument constructor replaces it.
     */
    private String apiHost = "https://pcs.baidu.com/";
    /**
     * While null, assertAuthenticated rejects every operation; otherwise it is sent as the
     * access_token parameter on each request.
     */
    private String accessToken = null;
    /**
     * Prefix concatenated in front of every remote path with no separator added, so appRoot
     * "/apps/demo" and path "/a.txt" give "/apps/demo/a.txt"; a null root would become the text
     * "null".
     */
    private String appRoot = null;
    /**
     * One helper instance shared by every call on this client; the constructor switches it to SSL.
     */
    private HttpHelper httpHelper = new HttpHelper();

    public BaiduPanClient(String accessToken, String appRoot) {
        this.accessToken = accessToken;
        this.appRoot = appRoot;
        // Matches the https default host; a custom host from the other constructor keeps SSL on as
        // well.
        httpHelper.setSsl(true);
    }

    public BaiduPanClient(String apiHost, String accessToken, String appRoot) {
        this(accessToken, appRoot);
        // Set after delegating, so token, root and SSL are already in place and only the host
        // changes.
        this.apiHost = apiHost;
    }

    /**
     * 上传文件
     */
    public FileEntry uploadFile(String localPath, String remoteDir, String remoteName) throws GeneApiException {
        this.assertAuthenticated();
        if (null != logger)
            logger.info("upload " + localPath + " to " + remoteDir + " / " + remoteName);

        String url = apiHost + "rest/2.0/pcs/file";
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("method", "upload"));
        params.add(new BasicNameValuePair("access_token", this.accessToken));
        // The target folder and file name travel separately as dir and filename, and ondup is
        // fixed to newcopy with no way for callers to change it.
        params.add(new BasicNameValuePair("dir", appRoot + remoteDir));
        params.add(new BasicNameValuePair("filename", remoteName));
        params.add(new BasicNameValuePair("ondup", "newcopy"));

        try {
            // All parameters go in the URL query string; the request body carries only the local
            // file under the form field "file".
            url = HttpHelper.buildGetUrl(url, params);
            String resp = this.httpHelper.doUpload(url, "file", new File(localPath), null);
            // The parsed entry has path, md5, size and times, but no fileName, fs_id or directory
            // flag.
            return parseUploadResult(resp);
        } catch (GeneApiException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            throw new GeneApiException(e.getMessage());
        }
    }

    /**
     * 下载文件
     */

    public void downloadToFile(String remotePath, String localPath) throws GeneApiException {
        this.assertAuthenticated();
        if (null != logger)
            logger.info("download " + remotePath + " to " + localPath);

        String url = apiHost + "rest/2.0/pcs/file";
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("method", "download"));
        params.add(new BasicNameValuePair("access_token", this.accessToken));
        params.add(new BasicNameValuePair("path", appRoot + remotePath));

        try {
            url = HttpHelper.buildGetUrl(url, params);
            // Nothing is returned, so success is signalled only by the absence of an exception.
            httpHelper.doGetToFile(url, localPath);
        } catch (GeneApiException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            throw new GeneApiException(e.getMessage());
        }
    }


    /**
     * 个人信息配额使用量
     */
    public User quota() throws GeneApiException {
        this.assertAuthenticated();
        if (null != logger)
            logger.info("quota ");
        try {
            String url = apiHost + "rest/2.0/pcs/quota";
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("method", "info"));
            params.add(new BasicNameValuePair("access_token", this.accessToken));
            // Here doGet takes the parameter list itself, unlike upload and download, which build
            // the query URL first.
            String resp = httpHelper.doGet(url, params);
            return parseQuotaInfo(resp);
        } catch (Exception e) {
            logger.error(e);
            throw new GeneApiException(e.getMessage());
        }
    }

    /**
     * 列出远程目录
     */
    public List<FileEntry> list(String remoteDir) throws GeneApiException {
        // Orders by time, descending, and asks for the range 0 to 100, sent as "0-100".
        return list(remoteDir, ORDER_BY_TIME, ORDER_DESC, 0, 100);
    }

    /**
     * 列出远程目录
     */
    public List<FileEntry> list(String remoteDir, String orderBy, String sortOrder, int limit_start, int limit_end) throws GeneApiException {

        this.assertAuthenticated();
        if (null != logger)
            logger.info("list " + remoteDir);

        try {
            String url = apiHost + "rest/2.0/pcs/file";
            // Sent as start-end, so limit_start 20 and limit_end 40 produce "20-40"; neither bound
            // is checked here.
            String limit = limit_start + "-" + limit_end;
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("method", "list"));
            params.add(new BasicNameValuePair("access_token", this.accessToken));
            params.add(new BasicNameValuePair("dir", appRoot + remoteDir));
            // orderBy and sortOrder are passed through as given; the ORDER_ constants are provided
            // for these two values.
            params.add(new BasicNameValuePair("by", orderBy));
            params.add(new BasicNameValuePair("order", sortOrder));
            params.add(new BasicNameValuePair("limit", limit));

            String responseBody = httpHelper.doGet(url, params);
            return parseArrayFromJsonString(responseBody);
        } catch (Exception e) {
            logger.error(e);
            throw new GeneApiException(e.getMessage());
        }
    }

    /**
     * 查询目录下相关文件
     */
    public List<FileEntry> search(String remoteDir, String keyword, boolean recursive) throws GeneApiException {

        this.assertAuthenticated();
        if (null != logger)
            logger.info("search " + remoteDir + " for " + keyword);

        try {
            String url = apiHost + "rest/2.0/pcs/file";
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("method", "search"));
            params.add(new BasicNameValuePair("access_token", this.accessToken));
            params.add(new BasicNameValuePair("dir", appRoot + remoteDir));
            params.add(new BasicNameValuePair("wd", keyword));
            // The flag is sent as the text "true" or "false".
            params.add(new BasicNameValuePair("re", Boolean.toString(recursive)));

            String responseBody = httpHelper.doGet(url, params);
            return parseArrayFromJsonString(responseBody);
        } catch (Exception e) {
            logger.error(e);
            throw new GeneApiException(e.getMessage());
        }
    }

    /**
     * 删除远程文件
     */
    public void delete(String remotePath) throws GeneApiException {
        if (null != logger)
            logger.info("delete " + remotePath);
        this.assertAuthenticated();
        try {
            String url = apiHost + "rest/2.0/pcs/file";
            List<NameValuePair> qs_params = new ArrayList<NameValuePair>();

            qs_params.add(new BasicNameValuePair("method", "delete"));
            qs_params.add(new BasicNameValuePair("access_token", this.accessToken));
            qs_params.add(new BasicNameValuePair("path", appRoot + remotePath));

            // The helper's response is not read, so only an exception from the helper reports
            // failure.
            httpHelper.doPostQuery(url, qs_params);
        } catch (Exception e) {
            logger.error(e);
            throw new GeneApiException(e.getMessage());
        }
    }

    /**
     * 远程新建目录
     */
    public void mkdir(String remotePath) throws GeneApiException {
        if (null != logger)
            logger.info("mkdir " + remotePath);
        this.assertAuthenticated();
        try {
            String url = apiHost + "rest/2.0/pcs/file";
            List<NameValuePair> qs_params = new ArrayList<NameValuePair>();

            qs_params.add(new BasicNameValuePair("method", "mkdir"));
            qs_params.add(new BasicNameValuePair("access_token", this.accessToken));
            qs_params.add(new BasicNameValuePair("path", appRoot + remotePath));

            // As with delete, the result is ignored and only an exception marks failure.
            httpHelper.doPostQuery(url, qs_params);
        } catch (Exception e) {
            logger.error(e);
            throw new GeneApiException(e.getMessage());
        }
    }

    /**
     * Move and copy share moveOrCopy and differ only in the method value sent.
     */
    public void move(String remoteFromPath, String remoteToPath) throws GeneApiException {
        this.moveOrCopy(remoteFromPath, remoteToPath, "move");
    }

    public void copy(String remoteFromPath, String remoteToPath) throws GeneApiException {
        this.moveOrCopy(remoteFromPath, remoteToPath, "copy");
    }

    /**
     * 复制或移动云端文件
     */
    private void moveOrCopy(String from, String to, String method) throws GeneApiException {
        this.assertAuthenticated();
        try {
            String url = apiHost + "rest/2.0/pcs/file";
            List<NameValuePair> qs_params = new ArrayList<NameValuePair>();

            qs_params.add(new BasicNameValuePair("method", method));
            qs_params.add(new BasicNameValuePair("access_token", this.accessToken));
            // Both ends get appRoot prepended, so a move or copy always stays inside the same
            // root.
            qs_params.add(new BasicNameValuePair("from", appRoot + from));
            qs_params.add(new BasicNameValuePair("to", appRoot + to));
            httpHelper.doPostQuery(url, qs_params);
        } catch (Exception e) {
            logger.error(e);
            throw new GeneApiException(e.getMessage());
        }
    }


    /**
     * Returns a list because the response's list array is parsed the same way as a directory
     * listing.
     */
    public List<FileEntry> meta(String path) throws GeneApiException {
        this.assertAuthenticated();
        try {
            String url = apiHost + "rest/2.0/pcs/file";
            List<NameValuePair> qs_params = new ArrayList<NameValuePair>();
            qs_params.add(new BasicNameValuePair("method", "meta"));
            qs_params.add(new BasicNameValuePair("access_token", this.accessToken));
            qs_params.add(new BasicNameValuePair("path", appRoot + path));
            String resp = httpHelper.doGet(url, qs_params);
            return parseArrayFromJsonString(resp);
        } catch (Exception e) {
            logger.error(e);
            throw new GeneApiException(e.getMessage());
        }
    }


    /**
     * Checks only that a token is present, not that the server accepts it.
     */
    private void assertAuthenticated() throws GeneApiException {
        if (accessToken == null)
            throw new GeneApiException("no access_token set");
    }

    /**
     * Missing numeric fields become 0 through getAsLong, and any parse or cast failure becomes
     * GeneApiException with the raw body in its message.
     */
    private FileEntry parseUploadResult(String responseBody) throws GeneApiException {
        JSONObject obj = null;
        try {
            FileEntry entry = new FileEntry();
            obj = JsonUtils.jsonParseObjct(responseBody);
            entry.setPath((String) obj.get("path"));
            entry.setMd5((String) obj.get("md5"));
            entry.setSize(getAsLong(obj, "size"));
            entry.setCreateTime(getAsLong(obj, "ctime"));
            entry.setUpdateTime(getAsLong(obj, "mtime"));
            return entry;
        } catch (Exception e) {
            e.printStackTrace();
            throw new GeneApiException("error on parse Quoat response " + responseBody);
        }
    }

    /**
     * Fills only quota and used; each defaults to 0 when absent from the response.
     */
    private User parseQuotaInfo(String responseBody) throws GeneApiException {
        JSONObject obj = null;
        try {
            User info = new User();
            obj = JsonUtils.jsonParseObjct(responseBody);
            info.setStorageQuota(getAsLong(obj, "quota"));
            info.setStorageUsed(getAsLong(obj, "used"));
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            throw new GeneApiException("error on parse Quoat response " + responseBody);
        }

    }

    /**
     * The lazy prefix lets the final group take everything after the last slash: "/apps/x/b.txt"
     * gives "b.txt", "b.txt" gives itself, and "/apps/x/" gives an empty name; since the dot does
     * not match line breaks, a path containing one fails to match and throws.
     */
    private String basename(String path) {
        final Pattern BASENAME = Pattern.compile(".*?([^/]*)$");
        Matcher matcher = BASENAME.matcher(path);
        if (matcher.matches()) {
            return matcher.group(1);
        } else {
            throw new IllegalArgumentException("Can't parse " + path);
        }
    }

    /**
     * Numbers convert directly and strings are parsed in base 16, so "1a" gives 26; a missing
     * field, null or any other type yields 0, and text that is not hex throws
     * NumberFormatException, which each calling parser turns into GeneApiException.
     */
    private static Long getAsLong(JSONObject obj, String name) {
        Object val = obj.get(name);
        Long ret = 0L;
        if (val != null) {
            if (val instanceof Number) {
                ret = ((Number) val).longValue();
            } else if (val instanceof String) {
                ret = Long.valueOf((String) val, 16);
            }
        }
        return ret;
    }

    private List<FileEntry> parseArrayFromJsonString(String responseBody) throws GeneApiException {
        JSONObject rst;
        try {
            // The cast assumes the top level is a JSON object; a ClassCastException is not caught
            // here but by the public method that called in.
            rst = (JSONObject) new JSONParser().parse(responseBody);
        } catch (ParseException e) {
            e.printStackTrace();
            throw new GeneApiException("ParseException on parse FileList " + responseBody);
        }

        // If the response has no list key, rawList is null and the loop throws, which list, search
        // and meta turn into GeneApiException.
        JSONArray rawList = (JSONArray) rst.get("list");
        ArrayList<FileEntry> list = new ArrayList<FileEntry>();
        // Entries keep the server's array order; each item must be a JSON object or the cast
        // fails.
        for (Object item : rawList) {
            FileEntry entry = fromJsonObject((JSONObject) item);
            list.add(entry);
        }
        return list;
    }

    private FileEntry fromJsonObject(JSONObject obj) throws GeneApiException {
        try {
            FileEntry entry = new FileEntry();
            entry.setPath((String) obj.get("path"));
            // The file name is derived from the path just stored rather than read from the
            // response.
            entry.setFileName(basename(entry.getPath()));
            entry.setMd5((String) obj.get("md5"));
            // fs_id passes through getAsLong and back to decimal text, so numeric 123 stays "123"
            // while a string value is read as hex first.
            entry.setFileObjectId(getAsLong(obj, "fs_id").toString());
            // Only isdir equal to 1 marks a directory; 0, a missing field or any other value means
            // a file.
            entry.setDir(getAsLong(obj, "isdir") == 1);
            entry.setSize(getAsLong(obj, "size"));
            entry.setUpdateTime(getAsLong(obj, "mtime"));
            entry.setCreateTime(getAsLong(obj, "ctime"));
            return entry;
        } catch (Exception e) {
            e.printStackTrace();
            // The raw item is put in the message so a failing entry can be identified.
            throw new GeneApiException("ParseException on " + obj.toString());
        }
    }


}
