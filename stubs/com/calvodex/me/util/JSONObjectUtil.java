/* Stand-in for the maker's shared util class com.calvodex.me.util.JSONObjectUtil (not served by any
 * registry): conversions between org.json objects, maps and strings, only the members the program
 * calls. */
package com.calvodex.me.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.google.gson.Gson;

public class JSONObjectUtil {

    public static JSONObject parse(String text) {
        return new JSONObject(text);
    }

    /** A new object with the keys of the first, then those of the second (which win on a clash). */
    public static JSONObject merge(JSONObject first, JSONObject second) {
        JSONObject result = new JSONObject();
        for (JSONObject object : new JSONObject[]{first, second}) {
            if (object != null) {
                for (String key : object.keySet()) {
                    result.put(key, object.get(key));
                }
            }
        }
        return result;
    }

    /** The value under key, or false when the key is absent (the flags read through it default to
     *  unset). */
    public static Object getValue(JSONObject object, String key) {
        return object.has(key) ? object.get(key) : Boolean.FALSE;
    }

    /** The JSON text of a map, collection, array, bean or JSON value. */
    public static String toJsonString(Object value) {
        return String.valueOf(JSONObject.wrap(value));
    }

    /** A JSON object from a map (nested maps and lists become JSON too), JSON text, or a JSONObject. */
    public static JSONObject toJsonObject(Object value) {
        if (value == null || value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value);
        }
        return new JSONObject(value.toString());
    }

    /** The object as a map; nested objects and arrays become maps and lists. */
    public static HashMap<String, Object> toHashMap(JSONObject object) {
        return object == null ? null : new HashMap<>(object.toMap());
    }

    /** A flat object: a nested map's entries are put under "outer.inner" keys, at any depth. */
    public static JSONObject fromHashMapType1(Map<String, Object> map) {
        JSONObject result = new JSONObject();
        flatten("", map, result);
        return result;
    }

    private static void flatten(String prefix, Map<?, ?> map, JSONObject result) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = prefix + entry.getKey();
            if (entry.getValue() instanceof Map) {
                flatten(key + ".", (Map<?, ?>) entry.getValue(), result);
            } else {
                result.put(key, entry.getValue() == null ? JSONObject.NULL : JSONObject.wrap(entry.getValue()));
            }
        }
    }

    /** An object keeping the map's nesting: nested maps and lists become objects and arrays. */
    public static JSONObject fromHashMapType2(Map<String, Object> map) {
        return new JSONObject(map);
    }

    /** The JSON text read into an instance of the given class (through Gson). */
    public static <T> T getObjectFromJsonString(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }

    public static JSONObject loadJSONObjectFromFile(String path) throws IOException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }
}
