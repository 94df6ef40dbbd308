/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.util.JSONUtil: JSON helpers. Only
 * the members the program calls. */
package com.calvodex.ads.fw.common.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

	public static JSONObject getJSONObject(JSONArray array, String key, Object value) {
		return com.calvodex.ads.fw.util.JSONUtil.getJSONObject(array, key, value);
	}

	/** The array's elements as text. */
	public static String[] getStringArray(JSONArray array) {
		String[] values = new String[array.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = String.valueOf(array.get(i));
		}
		return values;
	}

	/** Whether the array holds the value. */
	public static boolean hasObject(JSONArray array, Object value) {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (String.valueOf(array.get(i)).equals(String.valueOf(value))) {
				return true;
			}
		}
		return false;
	}

	/** The elements sorted on their text, ignoring case. */
	public static JSONArray sortJSONArray(JSONArray array) {
		List<Object> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.get(i));
		}
		list.sort((a, b) -> String.valueOf(a).compareToIgnoreCase(String.valueOf(b)));
		return new JSONArray(list);
	}
}
