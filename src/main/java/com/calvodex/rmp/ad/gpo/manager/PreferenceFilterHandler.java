package com.calvodex.rmp.ad.gpo.manager;

import com.calvodex.rmp.common.LogWriter;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the item-level targeting block ("Filters") of a group policy preference item into a list
 * for display: one entry per filter with its kind, how it joins the previous one and whether it is
 * negated, plus the filter's own attributes.
 */
public class PreferenceFilterHandler {

	/**
	 * A key's value may be one filter, an array of filters of that kind, or a plain value. An
	 * error stops the walk and returns the entries built so far.
	 */
	public static JSONArray getItemTargetingValues(JSONObject filters) {
		JSONArray result = new JSONArray();
		try {
			Iterator keys = filters.keys();
			while (keys.hasNext()) {
				String key = keys.next().toString();
				Object value = filters.get(key);
				if (value instanceof JSONArray) {
					for (int i = 0; i < ((JSONArray) value).length(); i++) {
						result.put(getFilter(key, ((JSONArray) value).getJSONObject(i)));
					}
				} else if (value instanceof JSONObject) {
					result.put(getFilter(key, (JSONObject) value));
				} else {
					// A plain value is listed as it is, with no condition or negation.
					result.put(new JSONObject().put("filter", filterName(key)).put("value", value));
				}
			}
		} catch (Exception e) {
			LogWriter.gpo.severe("PreferenceFilterHandler.getItemTargetingValues " + e);
		}
		return result;
	}

	private static JSONObject getFilter(String key, JSONObject filter) throws Exception {
		JSONObject entry = new JSONObject();
		entry.put("filter", filterName(key));
		// "bool" joins the filter to the one before it; "not" = 1 negates it.
		entry.put("condition", filter.has("bool") ? filter.get("bool").toString() : "AND");
		// Any "not" value other than "1" leaves the filter not negated.
		entry.put("negate", filter.has("not") && "1".equals(filter.get("not").toString()));
		JSONObject details = new JSONObject();
		Iterator keys = filter.keys();
		while (keys.hasNext()) {
			String attr = keys.next().toString();
			if (attr.equals("bool") || attr.equals("not")) {
				continue;
			}
			Object value = filter.get(attr);
			// Recurses, so a nested "Filters" object appears under "children" rather than among
			// the details.
			if (value instanceof JSONObject && attr.equals("Filters")) {
				// a filter collection nests further filters
				entry.put("children", getItemTargetingValues((JSONObject) value));
			} else {
				details.put(attr, value);
			}
		}
		entry.put("details", details);
		return entry;
	}

	private static String filterName(String key) {
		// For example, "FilterComputer" is shown as "Computer".
		return key.startsWith("Filter") ? key.substring("Filter".length()) : key;
	}
}
