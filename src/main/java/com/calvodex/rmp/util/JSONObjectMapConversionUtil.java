/*
 * Converts a Map into an org.json JSONObject and an ArrayList into a JSONArray, recursing through
 * getValue so nested maps and ArrayLists become nested objects and arrays; any other value,
 * including other List types such as LinkedList, is stored unchanged.
 */
package com.calvodex.rmp.util;

import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONObjectMapConversionUtil {
    /**
     * Any exception while building the object is logged with its stack trace and makes the whole
     * result null.
     */
    public static <T> JSONObject convertMapToJSONObject(Map<String, T> map) {
        try {
            JSONObject jsonObject = new JSONObject();
            for (String key: map.keySet())
                jsonObject.put(key, getValue(map.get(key)));
            return jsonObject;
        }
        catch (Exception e) {
            LogWriter.general.severe(LogWriter.getStackTrace(e));
            return null;
        }
    }
    
    public static <T> JSONArray convertArrayListToJSONArray(ArrayList<T> value) {
        JSONArray jsonArray = new JSONArray();
        for (Object item : value) {
            jsonArray.put(getValue(item));
        }
        return jsonArray;
    }
    
    private static Object getValue(Object value)
    {
        if (value instanceof Map<?, ?>)
            return JSONObjectMapConversionUtil.convertMapToJSONObject((Map) value);
        if (value instanceof ArrayList<?>)
            return JSONObjectMapConversionUtil.convertArrayListToJSONArray((ArrayList) value);
        return value;
    }
}
