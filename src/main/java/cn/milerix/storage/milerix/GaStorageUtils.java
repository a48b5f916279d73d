/*
 * Client for a REST file-storage service. Each request method checks that an access token is set,
 * posts form parameters to apiHost plus a fixed endpoint through the shared HttpHelper, and maps
 * the JSON reply to a FileEntry, FileObject or User. Object replies go through parseExecuteResult,
 * which throws when a statusCode other than 1 is present; listings go through
 * parseExecuteArrayResult instead. The File-based mkfile first copies the local file into HDFS via
 * HdfsUtils under a dated random path, then registers it, and deletes that HDFS copy if anything
 * after path generation fails. Exceptions inside the request methods leave them as
 * GeneApiException.
 */
package cn.milerix.storage.milerix;

import cn.milerix.storage.FileEntry;
import cn.milerix.storage.FileObject;
import cn.milerix.storage.GeneApiException;
import cn.milerix.storage.User;
import cn.milerix.storage.http.HttpHelper;
import cn.milerix.storage.http.JsonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GaStorageUtils {
	private static final Log logger = LogFactory.getLog(GaStorageUtils.class);
	public static final String VERSION = "1.0";
	/**
	 * Equals 1,073,741,824 bytes (1 GiB); the product is computed in int arithmetic and fits
	 * because it stays below Integer.MAX_VALUE.
	 */
	public static final long MAX_UPLOAD_SIZE = 1024 * 1024 * 1024;
	/**
	 * Values for the "by" parameter of list; the two-argument list sorts by ORDER_BY_TIME.
	 */
	public static final String ORDER_BY_TIME = "updateTime";
	public static final String ORDER_BY_NAME = "name";
	public static final String ORDER_BY_SIZE = "size";

	/**
	 * Values for the "order" parameter; the two-argument list uses ORDER_DESC, newest first.
	 */
	public static final String ORDER_DESC = "desc";
	public static final String ORDER_ASC = "asc";

	/**
	 * Endpoint names are appended directly to this value, so any replacement base URL must end
	 * with a slash.
	 */
	private String apiHost = "https://api.storage.example/rest/";
	/**
	 * Checked by assertAuthenticated before every request, so a null token makes each request
	 * method fail with "no access_token set" before any HTTP call is made.
	 */
	private String accessToken = null;
	/**
	 * Both constructors replace this helper with one that carries the default headers, so those
	 * headers go out with every request.
	 */
	private HttpHelper httpHelper = new HttpHelper();

	/**
	 * Builds a unique HDFS target as /area/yyyyMMdd/uuid: type 1 picks /pubdata, type 2 picks
	 * /project, and any other value, e.g. 0 or 7, falls through to /user. The day is formatted in
	 * the JVM's default time zone.
	 */
	public static String generateHdfsFilePath(int businessType) {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String path = sdf.format(date);
		if (businessType == 1) {
			return "/pubdata/" + path + "/" + UUID.randomUUID();
		}
		if (businessType == 2) {
			return "/project/" + path + "/" + UUID.randomUUID();
		}
		return "/user/" + path + "/" + UUID.randomUUID();
	}

	/**
	 * Keeps the default apiHost and sends three headers on every call: the token as Access-Token,
	 * a JSON Accept header and a User-Agent ending in VERSION.
	 */
	public GaStorageUtils(String accessToken) {
		this.accessToken = accessToken;

		// create default HTTP headers
		List<NameValuePair> defaultHeaders = new ArrayList<NameValuePair>();

		defaultHeaders.add(new BasicNameValuePair("Access-Token", accessToken));
		defaultHeaders.add(new BasicNameValuePair("Accept", "application/json"));
		defaultHeaders.add(new BasicNameValuePair("User-Agent",
				"MileRix Portal;" + VERSION));
		httpHelper = new HttpHelper(defaultHeaders);
	}

	/**
	 * Same headers as the one-argument constructor, but with a caller-supplied base URL.
	 */
	public GaStorageUtils(String apiHost, String accessToken) {
		this.apiHost = apiHost;
		this.accessToken = accessToken;

		// create default HTTP headers
		List<NameValuePair> defaultHeaders = new ArrayList<NameValuePair>();

		defaultHeaders.add(new BasicNameValuePair("Access-Token", accessToken));
		defaultHeaders.add(new BasicNameValuePair("Accept", "application/json"));
		defaultHeaders.add(new BasicNameValuePair("User-Agent",
				"MileRix Portal;" + VERSION));
		httpHelper = new HttpHelper(defaultHeaders);
	}

	/**
	 * Posts the credentials to user/login and maps the reply; a token must already be set even for
	 * this call. The catch takes every exception, including a GeneApiException from
	 * parseExecuteResult, so only the message survives and the service's status code is dropped.
	 */
	public User login(String userName, String password) throws GeneApiException {
		assertAuthenticated();

		if (null != logger) {
			logger.info("login user ");
		}
		String url = apiHost + "user/login";

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userName", userName));
		params.add(new BasicNameValuePair("password", password));
		logger.debug("userName:" + userName);

		try {
			String resp = httpHelper.doPost(url, params);

			// parseUser reads id and userName from the top level of the reply, not from a data
			// field.
			return parseUser(parseExecuteResult(resp));

		} catch (Exception e) {
			throw new GeneApiException(e.getMessage());
		}
	}

	public List<FileEntry> list(String remoteDir, String userId) throws GeneApiException {
		return list(remoteDir, ORDER_BY_TIME, ORDER_DESC, userId);
	}

	/**
	 * A successful reply must be a bare JSON array, each element of which becomes one FileEntry.
	 */
	public ArrayList<FileEntry> list(String remoteDir, String orderBy,
			String sortOrder, String userId) throws GeneApiException {
		assertAuthenticated();
		logger.debug("list " + remoteDir);
		String url = apiHost + "file/list";

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("path", remoteDir));

		params.add(new BasicNameValuePair("by", orderBy));
		params.add(new BasicNameValuePair("order", sortOrder));
		params.add(new BasicNameValuePair("userId", userId));
		try {
			String responseBody = httpHelper.doPost(url, params);
			return parseFileEntryList(parseExecuteArrayResult(responseBody));
		} catch (GeneApiException e) {
			throw e;
		} catch (Exception e) {
			throw new GeneApiException(e.getMessage());
		}
	}

	/**
	 * Returns the number found in the reply's data field once the status check has passed.
	 */
	public int delete(String remotePath, String userId)
			throws GeneApiException {
		if (null != logger) {
			logger.info("delete " + remotePath);
		}

		assertAuthenticated();

		try {
			String url = apiHost + "file/delete";

			ArrayList<NameValuePair> qs_params = new ArrayList<NameValuePair>();
			qs_params.add(new BasicNameValuePair("path", remotePath));
			qs_params.add(new BasicNameValuePair("userId", userId));

			String resp = httpHelper.doPost(url, qs_params);
			System.out.println(resp);
			JSONObject rst = parseExecuteResult(resp);

			// The long is narrowed to int, so a value beyond the int range would wrap.
			return (int) JsonUtils.getAsLong(rst, "data");
		} catch (GeneApiException e) {
			throw e;
		} catch (Exception e) {
			throw new GeneApiException(e.getMessage());
		}
	}

	/**
	 * Unlike fileObject and the mkfile overloads, this maps the whole reply rather than its data
	 * field, so the entry fields are read from the top level.
	 */
	public FileEntry meta(String remotePath, String userId) throws GeneApiException {
		logger.debug("meta:" + remotePath);
		assertAuthenticated();

		try {
			String url = apiHost + "file/meta";

			ArrayList<NameValuePair> qs_params = new ArrayList<NameValuePair>();
			qs_params.add(new BasicNameValuePair("path", remotePath));
			qs_params.add(new BasicNameValuePair("userId", userId));

			String resp = httpHelper.doPost(url, qs_params);
			JSONObject rst = parseExecuteResult(resp);
			return parseFileEntry(rst);
		} catch (GeneApiException e) {
			throw e;
		} catch (Exception e) {
			throw new GeneApiException(e.getMessage());
		}
	}

	/**
	 * Maps the reply's data field to a FileObject, which describes the stored object behind a
	 * path.
	 */
	public FileObject fileObject(String remotePath, String userId) throws GeneApiException {
		logger.debug("fileObject:" + remotePath);
		assertAuthenticated();

		try {
			String url = apiHost + "file/object";

			ArrayList<NameValuePair> qs_params = new ArrayList<NameValuePair>();
			qs_params.add(new BasicNameValuePair("path", remotePath));
			qs_params.add(new BasicNameValuePair("userId", userId));

			String resp = httpHelper.doPost(url, qs_params);
			JSONObject rst = parseExecuteResult(resp);
			// A reply whose data is missing leaves null here, and the resulting failure in
			// parseFileObject is reported as a GeneApiException.
			JSONObject data = (JSONObject) rst.get("data");
			return parseFileObject(data);
		} catch (GeneApiException e) {
			throw e;
		} catch (Exception e) {
			throw new GeneApiException(e.getMessage());
		}
	}

	/**
	 * Registers a file that is already stored at storagePath.
	 */
	public FileEntry mkfile(int type, String path, String storagePath,
			String md5, Long size, String userGroup, String permission,
			String depot, String userId, boolean checkStorage, boolean replace)
			throws GeneApiException {
		// Registers a file that already sits at storagePath; the caller supplies md5 and size, and
		// nothing is uploaded or cleaned up on failure.
		if (null != logger) {
			logger.info("mkfile " + path);
		}

		assertAuthenticated();

		try {
			String url = apiHost + "file/mkfile";

			ArrayList<NameValuePair> qs_params = new ArrayList<NameValuePair>();
			qs_params.add(new BasicNameValuePair("type", type + ""));
			qs_params.add(new BasicNameValuePair("path", path));
			qs_params.add(new BasicNameValuePair("userId", userId));
			qs_params.add(new BasicNameValuePair("filePath", storagePath));
			qs_params.add(new BasicNameValuePair("md5", md5));
			// String concatenation turns a null size into the text "null".
			qs_params.add(new BasicNameValuePair("size", size + ""));
			// Optional fields are sent only when non-blank; a null or whitespace-only value omits
			// the parameter entirely.
			if (userGroup != null && userGroup.trim().length() > 0) {
				qs_params.add(new BasicNameValuePair("userGroup", userGroup));
			}
			if (permission != null && permission.trim().length() > 0) {
				qs_params.add(new BasicNameValuePair("permission", permission));
			}
			if (depot != null && depot.trim().length() > 0) {
				qs_params.add(new BasicNameValuePair("depot", depot));
			}
			qs_params.add(new BasicNameValuePair("checkStorage", Boolean
					.toString(checkStorage)));
			qs_params.add(new BasicNameValuePair("replace", Boolean
					.toString(replace)));

			String resp = httpHelper.doPost(url, qs_params);
			// The created entry is read from the reply's data field.
			return parseFileEntry((JSONObject) parseExecuteResult(resp).get(
					"data"));
		} catch (GeneApiException e) {
			throw e;
		} catch (Exception e) {
			throw new GeneApiException(e.getMessage());
		}
	}

	/**
	 * Registers an HDFS file under a flow; the md5 sent is the checksum read back from HDFS at
	 * hdfsPath, so the file must already exist there, while the size is taken from the caller.
	 */
	public FileEntry saveFlowFile(String groupName, String name, String path,
			String fileType, String pipeParamId, String flowId,
			String hdfsPath, long fileSize) throws GeneApiException {
		logger.info("saveFlowFile " + path);

		assertAuthenticated();

		try {
			HdfsUtils hdfsUtils = new HdfsUtils();
			String checkSum = hdfsUtils.fileChecksum(hdfsPath);

			String url = apiHost + "file/upload/flow";

			ArrayList<NameValuePair> qs_params = new ArrayList<NameValuePair>();
			qs_params.add(new BasicNameValuePair("groupName", groupName));
			qs_params.add(new BasicNameValuePair("name", name));
			qs_params.add(new BasicNameValuePair("path", path));
			qs_params.add(new BasicNameValuePair("fileType", fileType));
			qs_params.add(new BasicNameValuePair("pipeParamId", pipeParamId));
			qs_params.add(new BasicNameValuePair("flowId", flowId));
			qs_params.add(new BasicNameValuePair("filePath", hdfsPath));
			qs_params.add(new BasicNameValuePair("md5", checkSum));
			qs_params.add(new BasicNameValuePair("size", fileSize + ""));

			String resp = httpHelper.doPost(url, qs_params);
			return parseFileEntry((JSONObject) parseExecuteResult(resp).get(
					"data"));
		} catch (GeneApiException e) {
			throw e;
		} catch (Exception e) {
			throw new GeneApiException(e.getMessage());
		}
	}

	/**
	 * Uploads the file to HDFS and registers it; the HDFS copy is removed
	 * again if registering fails.
	 * 
	 * @param type
	 * @param path
	 * @param userGroup
	 * @param permission
	 * @param depot
	 * @param userId
	 * @param checkStorage
	 * @param replace
	 * @param file
	 * @return
	 * @throws GeneApiException
	 */
	public FileEntry mkfile(int type, String path, String userGroup,
			String permission, String depot, String userId,
			boolean checkStorage, boolean replace, File file)
			throws GeneApiException {
		// Unlike the storagePath overload, this fills filePath, md5 and size itself from the
		// upload.
		if (null != logger) {
			logger.info("mkfile " + path);
		}

		assertAuthenticated();
		// Declared before the try so both catch blocks can remove the uploaded copy.
		HdfsUtils hdfsUtils = new HdfsUtils();
		String hdfsPath = null;
		try {
			// The same type chooses the HDFS area here and is sent to the service below.
			hdfsPath = generateHdfsFilePath(type);
			// Returns the hex checksum of the stored copy, which is registered as md5.
			String checkSum = hdfsUtils.uploadFile(hdfsPath, file);

			String url = apiHost + "file/mkfile";

			ArrayList<NameValuePair> qs_params = new ArrayList<NameValuePair>();
			qs_params.add(new BasicNameValuePair("type", type + ""));
			qs_params.add(new BasicNameValuePair("path", path));
			qs_params.add(new BasicNameValuePair("userId", userId));
			qs_params.add(new BasicNameValuePair("filePath", hdfsPath));
			qs_params.add(new BasicNameValuePair("md5", checkSum));
			// The size is the local file's length in bytes.
			qs_params.add(new BasicNameValuePair("size", file.length() + ""));
			if (userGroup != null && userGroup.trim().length() > 0) {
				qs_params.add(new BasicNameValuePair("userGroup", userGroup));
			}
			if (permission != null && permission.trim().length() > 0) {
				qs_params.add(new BasicNameValuePair("permission", permission));
			}
			if (depot != null && depot.trim().length() > 0) {
				qs_params.add(new BasicNameValuePair("depot", depot));
			}
			qs_params.add(new BasicNameValuePair("checkStorage", Boolean
					.toString(checkStorage)));
			qs_params.add(new BasicNameValuePair("replace", Boolean
					.toString(replace)));

			String resp = httpHelper.doPost(url, qs_params);
			return parseFileEntry((JSONObject) parseExecuteResult(resp).get(
					"data"));
		} catch (GeneApiException e) {
			// Errors from the cleanup are swallowed so the caller sees the original failure; the
			// recursive delete removes whatever was written at hdfsPath.
			try {
				hdfsUtils.delete(hdfsPath, true);
			} catch (Exception ee) {
			}
			throw e;
		} catch (Exception e) {
			try {
				hdfsUtils.delete(hdfsPath, true);
			} catch (Exception ee) {
			}
			throw new GeneApiException(e.getMessage());
		}
	}

	/**
	 * Sends no userGroup, permission or depot, because the full overload omits null values.
	 */
	public FileEntry mkfile(int type, String path, String storagePath,
			String md5, Long size, String userId, boolean checkStorage,
			boolean replace) throws GeneApiException {
		return this.mkfile(type, path, storagePath, md5, size, null, null,
                null, userId, checkStorage, replace);
	}

	/**
	 * The FileEntry built by moveOrCopy is discarded.
	 */
	public void move(String remoteFromPath, String remoteToPath, String userId)
			throws GeneApiException {
		moveOrCopy(remoteFromPath, remoteToPath, userId, "move");
	}

	@Deprecated
	public void copy(String remoteFromPath, String remoteToPath, String userId)
			throws GeneApiException {
		moveOrCopy(remoteFromPath, remoteToPath, userId, "copy");
	}

	/**
	 * move or copy file @from to @to
	 * 
	 * @param from
	 *            from path
	 * @param to
	 *            to path
	 * @param userId
	 * @param method
	 *            {move,copy}
	 * @return
	 * @throws GeneApiException
	 */
	private FileEntry moveOrCopy(String from, String to, String userId,
			String method) throws GeneApiException {

		assertAuthenticated();

		try {
			// The method string becomes the endpoint name, and the callers here pass only "move"
			// or "copy".
			String url = apiHost + "file/" + method;

			ArrayList<NameValuePair> qs_params = new ArrayList<NameValuePair>();
			qs_params.add(new BasicNameValuePair("from", from));
			qs_params.add(new BasicNameValuePair("to", to));
			qs_params.add(new BasicNameValuePair("userId", userId));

			String resp = httpHelper.doPost(url, qs_params);
			// As in meta and mkdir, the whole reply is mapped as the entry.
			return parseFileEntry(parseExecuteResult(resp));
		} catch (GeneApiException e) {
			throw e;
		} catch (Exception e) {
			throw new GeneApiException(e.getMessage());
		}
	}

	/**
	 * Creates the directory entry on the service, not in HDFS.
	 */
	public FileEntry mkdir(String path, String userId) throws GeneApiException {
		assertAuthenticated();

		try {
			String url = apiHost + "file/mkdir";

			ArrayList<NameValuePair> qs_params = new ArrayList<NameValuePair>();
			qs_params.add(new BasicNameValuePair("path", path));
			qs_params.add(new BasicNameValuePair("userId", userId));

			String resp = httpHelper.doPost(url, qs_params);
			return parseFileEntry(parseExecuteResult(resp));
		} catch (GeneApiException e) {
			throw e;
		} catch (Exception e) {
			throw new GeneApiException(e.getMessage());
		}
	}

	/**
	 * Only presence is checked; whether the token is accepted is decided by the service.
	 */
	private void assertAuthenticated() throws GeneApiException {
		if (this.accessToken == null) {
			throw new GeneApiException("no access_token set");
		}

	}

	/**
	 * Maps an upload reply whose timestamps use the ctime and mtime keys; any exception while
	 * reading fields is reported with the raw JSON in the message.
	 */
	private FileEntry parseUploadResult(JSONObject obj) throws GeneApiException {
		try {

			FileEntry entry = new FileEntry();

			entry.setPath((String) obj.get("path"));

			entry.setMd5((String) obj.get("md5"));
			entry.setSize(JsonUtils.getAsLong(obj, "size"));
			entry.setCreateTime(JsonUtils.getAsLong(obj, "ctime"));
			entry.setUpdateTime(JsonUtils.getAsLong(obj, "mtime"));

			return entry;

		} catch (Exception e) {
			e.printStackTrace();
			throw new GeneApiException("error on parse Quoat response "
					+ obj.toJSONString());
		}
	}

	/**
	 * Does no status check of its own; a non-string id or userName raises ClassCastException,
	 * which login wraps.
	 */
	private User parseUser(JSONObject rst) throws GeneApiException {
		User user = new User();
		user.setUserId((String) rst.get("id"));
		user.setUserName((String) rst.get("userName"));
		return user;
	}

	/**
	 * Each element must be a JSON object; an empty array yields an empty list.
	 */
	private ArrayList<FileEntry> parseFileEntryList(JSONArray rawList)
			throws GeneApiException {
		ArrayList<FileEntry> list = new ArrayList<FileEntry>();

		for (Object item : rawList) {
			FileEntry entry = parseFileEntry((JSONObject) item);
			list.add(entry);
		}

		return list;
	}

	private FileEntry parseFromJsonString(JSONObject rst)
			throws GeneApiException {
		// Expects a reply already checked by parseExecuteResult.
		JSONObject data = (JSONObject) rst.get("data");
		return parseFileEntry(data);
	}

	/**
	 * Any cast or conversion error while copying fields is reported together with the full JSON
	 * object.
	 */
	private FileEntry parseFileEntry(JSONObject obj) throws GeneApiException {
		try {

			FileEntry entry = new FileEntry();
			entry.setFileId((String) obj.get("id"));
			entry.setPath((String) obj.get("path"));
			entry.setFileName((String) obj.get("name"));
			entry.setMd5((String) obj.get("md5"));
			entry.setFileObjectId((String) obj.get("fileObjectId"));
			// Type 0 marks a directory; any other number marks a file.
			entry.setDir(JsonUtils.getAsLong(obj, "type") == 0);
			entry.setSize(JsonUtils.getAsLong(obj, "size"));
			entry.setUpdateTime(JsonUtils.getAsLong(obj, "updateTime"));
			entry.setCreateTime(JsonUtils.getAsLong(obj, "createTime"));
			entry.setUpdateTimeStr((String) obj.get("updateTimeStr"));
			entry.setCreateTimeStr((String) obj.get("createTimeStr"));
			// The entry's user name is filled from the userId key.
			entry.setUserName((String) obj.get("userId"));
			entry.setUserGroup((String) obj.get("userGroup"));
			entry.setPermission((String) obj.get("permission"));

			return entry;
		} catch (Exception e) {
			e.printStackTrace();
			throw new GeneApiException("ParseException on " + obj.toString());
		}
	}

	private FileObject parseFileObject(JSONObject obj) throws GeneApiException {
		try {

			FileObject entry = new FileObject();
			// Unlike FileEntry, whose id is kept as a string, the FileObject id is converted to a
			// number.
			entry.setFileObjectId(JsonUtils.getAsLong(obj, "id"));
			entry.setFilePath((String) obj.get("filePath"));
			entry.setMd5((String) obj.get("md5"));
			entry.setSize(JsonUtils.getAsLong(obj, "size"));
			entry.setUpdateTime(JsonUtils.getAsLong(obj, "updateTime"));
			entry.setCreateTime(JsonUtils.getAsLong(obj, "createTime"));
			entry.setUpdateTimeStr((String) obj.get("updateTimeStr"));
			entry.setCreateTimeStr((String) obj.get("createTimeStr"));
			entry.setUserName((String) obj.get("userId"));
			entry.setUserGroup((String) obj.get("userGroup"));
			entry.setPermission((String) obj.get("permission"));
			entry.setDepot((String) obj.get("depot"));

			return entry;
		} catch (Exception e) {
			e.printStackTrace();
			throw new GeneApiException("ParseException on " + obj.toString());
		}
	}

	/**
	 * Demonstration run: log in, create /test, list the root with the default ordering, then
	 * delete /test again, all for one fixed user id.
	 */
	public static void main(String[] args) {

		// The API host comes from the first argument when one is given.
		GaStorageUtils client = args.length > 0 ? new GaStorageUtils(args[0], "<access-token>")
				: new GaStorageUtils("<access-token>");
		User user = client.login("demo.user@mail.example", "<password>");
		System.out.println(user.getUserId());
		client.mkdir("/test", "5c5a8bbb0a2b4bd68a522e64e5b6f392");
		List<FileEntry> list = client.list("/",
				"5c5a8bbb0a2b4bd68a522e64e5b6f392");
		for (FileEntry entry : list) {
			System.out.println(entry.getPath() + entry.getFileName());
		}

		client.delete("/test", "5c5a8bbb0a2b4bd68a522e64e5b6f392");

	}

	/**
	 * A reply without statusCode is accepted as it is; statusCode 1 means success, and any other
	 * code throws with that code and the reply's message, e.g. statusCode 3 with message "x"
	 * becomes GeneApiException(3, "x"). Both error paths log at debug level before throwing.
	 */
	private JSONObject parseExecuteResult(String repJsonStr)
			throws GeneApiException {
		try {
			JSONObject rst = JsonUtils.jsonParseObjct(repJsonStr);

			Long statusCode = JsonUtils.getLong(rst, "statusCode");
			String msg = (String) rst.get("message");
			if (statusCode == null) {
				return rst;
			}
			// Must come after the null check, since the Long is unboxed for this comparison.
			if (statusCode != 1) {
				throw new GeneApiException(statusCode.intValue(), msg);
			}
			return rst;
		} catch (GeneApiException e) {
			logger.debug(e, e);
			throw e;
		} catch (Exception e) {
			logger.debug(e, e);
			throw new GeneApiException(e.getMessage());
		}
	}

	/**
	 * A listing succeeds only as a JSON array; any JSON object, even one carrying statusCode 1, is
	 * thrown as an error with its statusCode and message, and any other JSON value fails the cast
	 * and is wrapped.
	 */
	private JSONArray parseExecuteArrayResult(String repJsonStr)
			throws GeneApiException {
		try {
			Object rst = JsonUtils.jsonParse(repJsonStr);
			if (rst instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) rst;
				long statusCode = JsonUtils.getAsLong(jsonObject, "statusCode");
				String msg = (String) jsonObject.get("message");
				throw new GeneApiException((int) statusCode, msg);
			} else {
				return (JSONArray) rst;
			}
		} catch (GeneApiException e) {
			logger.debug(e, e);
			throw e;
		} catch (Exception e) {
			logger.debug(e, e);
			throw new GeneApiException(e.getMessage());
		}
	}

}
