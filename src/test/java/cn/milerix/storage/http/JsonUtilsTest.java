/*
 * Checks that JsonUtils parses text into json-smart objects and arrays and that its long readers
 * handle numbers, hex strings and missing keys.
 */
package cn.milerix.storage.http;

import static org.junit.Assert.*;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.Test;

public class JsonUtilsTest {

    @Test
    public void parsesObjectsAndArrays() {
        JSONObject obj = JsonUtils.jsonParseObjct("{\"name\":\"a\",\"list\":[1,2]}");
        assertEquals("a", obj.get("name"));
        assertEquals(2, ((JSONArray) obj.get("list")).size());
        JSONArray array = JsonUtils.jsonParseArray("[{\"id\":1},{\"id\":2}]");
        assertEquals(2, array.size());
        assertTrue(JsonUtils.jsonParse("[]") instanceof JSONArray);
    }

    /**
     * A string value is read as hex, so "ff" gives 255. getLong returns null for a missing key
     * while getAsLong returns 0, and a value past int range, such as ten billion, comes back
     * whole.
     */
    @Test
    public void readsLongsFromNumbersAndHexStrings() {
        JSONObject obj = JsonUtils.jsonParseObjct("{\"n\":42,\"hex\":\"ff\",\"big\":10000000000}");
        assertEquals(Long.valueOf(42), JsonUtils.getLong(obj, "n"));
        assertEquals(Long.valueOf(255), JsonUtils.getLong(obj, "hex"));
        assertEquals(10000000000L, JsonUtils.getAsLong(obj, "big"));
        assertNull(JsonUtils.getLong(obj, "missing"));
        assertEquals(0L, JsonUtils.getAsLong(obj, "missing"));
    }
}
