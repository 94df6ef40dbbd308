/* Stand-in for the maker's product framework class com.calvodex.ads.fw.dbsync.DBSynchronizer: hands the queued
 * sync events to the subscribing products of the suite. The other products are not part of this install, so
 * there is no subscriber: the queued events are dropped, and this is logged. */
package com.calvodex.ads.fw.dbsync;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DBSynchronizer {
	static final Logger LOGGER = Logger.getLogger(DBSynchronizer.class.getName());
	private static final List<JSONObject> PENDING = new ArrayList<>();

	static synchronized void queue(JSONObject event) {
		PENDING.add(event);
	}

	public static synchronized void syncWithSubscribers() {
		if (!PENDING.isEmpty()) {
			LOGGER.info("DBSync: no subscribing product; " + PENDING.size() + " event(s) dropped");
			PENDING.clear();
		}
	}
}
