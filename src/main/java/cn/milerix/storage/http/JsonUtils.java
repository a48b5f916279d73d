/*
 * Parses JSON text with json-path backed by json-smart in permissive mode and gives typed views of
 * the result. The parse helpers cast the root to an object or an array, and the long getters read
 * a field given as either a number or a hexadecimal string.
 */
package cn.milerix.storage.http;

import cn.milerix.storage.GeneApiException;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.json.JsonSmartJsonProvider;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import net.minidev.json.parser.JSONParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsonUtils {

    final static Log logger = LogFactory.getLog(JsonUtils.class);

	/**
	 * json-path's default provider reads objects into a LinkedHashMap; this one gives JSONObject.
	 */
	private static final Configuration JSON_SMART = Configuration.builder().jsonProvider(
			new JsonSmartJsonProvider(JSONParser.MODE_PERMISSIVE, JSONValue.defaultReader.DEFAULT)).build();

	public static Object jsonParse(String jsonStr) {
		return JsonPath.parse(jsonStr, JSON_SMART).json();
	}
	
	/**
	 * If the root is not an object, the cast throws ClassCastException rather than
	 * GeneApiException; the array variant behaves the same for arrays.
	 */
	public static JSONObject jsonParseObjct(String jsonStr) throws GeneApiException {
		return (JSONObject)jsonParse(jsonStr);
	}
	
	public static JSONArray jsonParseArray(String jsonStr) throws GeneApiException {
		return (JSONArray)jsonParse(jsonStr);
	}
	
	/**
	 * A missing key, or a value that is neither number nor string, gives 0.
	 */
	public static long getAsLong(JSONObject obj, String name) {
		Long ret = getLong(obj, name);
		if (ret == null) {
			ret = 0L;
		}
		return ret;
	}
	
	/**
	 * Numbers are truncated to long, and a string is read as hexadecimal, e.g. "ff" gives 255 and
	 * "10" gives 16. A missing key or any other type gives null, and a string that is not hex
	 * throws NumberFormatException.
	 */
	public static Long getLong(JSONObject obj, String name) {
		Object val = obj.get(name);
		Long ret = null;
		if (val != null) {
			if (val instanceof Number) {
				ret = ((Number) val).longValue();
			} else if (val instanceof String) {
				ret = Long.valueOf((String) val, 16);
			} 
		}
		return ret;
	}
}
