/* Stand-in for the maker's product framework class com.calvodex.ads.fw.util.JSONUtil: JSON helpers. Only the
 * members the program calls. */
package com.calvodex.ads.fw.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

	/** Each request parameter under its name, with its (first) value. */
	public static JSONObject convertRequestToJSON(HttpServletRequest request) {
		JSONObject json = new JSONObject();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			json.put(name, request.getParameter(name));
		}
		return json;
	}

	public static JSONArray getJSONArray(List<?> list) {
		return new JSONArray(list);
	}

	/** The first object of the array whose key holds the value, or null. */
	public static JSONObject getJSONObject(JSONArray array, String key, Object value) {
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			if (obj != null && obj.has(key) && String.valueOf(obj.get(key)).equals(String.valueOf(value))) {
				return obj;
			}
		}
		return null;
	}

	/** The columns of the table's first row, or an empty object when the table has no row. */
	public static JSONObject getTableFirstRowAsJSON(DataObject dataObject, String tableName) throws Exception {
		JSONObject json = new JSONObject();
		if (dataObject != null && !dataObject.isEmpty() && dataObject.containsTable(tableName)) {
			Row row = dataObject.getFirstRow(tableName);
			for (Object column : row.getColumns()) {
				json.put(column.toString(), row.get(column.toString()));
			}
		}
		return json;
	}

	/** The objects of the array sorted on the key's value, numbers as numbers, in ascending order. */
	public static JSONArray sortJSONArray(JSONArray array, String key) {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		list.sort((a, b) -> {
			Object x = a.opt(key);
			Object y = b.opt(key);
			if (x == null || y == null) {
				return x == null ? (y == null ? 0 : -1) : 1;
			}
			try {
				return Double.compare(Double.parseDouble(x.toString()), Double.parseDouble(y.toString()));
			} catch (NumberFormatException e) {
				return x.toString().compareToIgnoreCase(y.toString());
			}
		});
		return new JSONArray(list);
	}
}
