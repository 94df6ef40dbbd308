package com.calvodex.rmp.ad.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * What the AD backup keeps of each object of a domain (RMPObjCurrentInfo_<domainId>), by
 * OBJECT_GUID. Each call reads the table again, so the map always reflects the last backup.
 */
public class BackedupObjectsCache {

	private static final BackedupObjectsCache INSTANCE = new BackedupObjectsCache();

	private BackedupObjectsCache() {
	}

	public static BackedupObjectsCache getInstance() {
		return INSTANCE;
	}

	/**
	 * OBJECT_GUID to CURRENTINFO_ID, OBJECT_GUID, OBJECT_DN, OBJECT_NAME, OBJECT_TYPE, PARENT_GUID,
	 * SYNC_STATUS, CHANGE_DATA, LINKS_DATA and PREFERENCE_DATA; empty when the domain has no backup yet.
	 */
	public HashMap<String, JSONObject> getCurrentInfoData(Long domainId) {
		// On an error the map holds the rows read before it, and the error is logged.
		HashMap<String, JSONObject> data = new HashMap<>();
		String table = "RMPObjCurrentInfo_" + domainId;
		try {
			// No table means no backup has run for the domain yet, so the map stays empty.
			if (!DBUtil.isTableExists(table)) {
				return data;
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(table));
			query.addSelectColumn(Column.getColumn(table, "*"));
			DataObject dobj = CommonUtil.getPersistence().get(query);
			Iterator rows = dobj.getRows(table);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				JSONObject object = new JSONObject();
				object.put("CURRENTINFO_ID", row.get("CURRENTINFO_ID"));
				object.put("OBJECT_GUID", row.get("OBJECT_GUID"));
				object.put("OBJECT_DN", row.get("OBJECT_DN"));
				object.put("OBJECT_NAME", row.get("OBJECT_NAME"));
				object.put("OBJECT_TYPE", row.get("OBJECT_TYPE"));
				object.put("PARENT_GUID", row.get("PARENT_GUID"));
				// Missing values get defaults, so callers can parse the data columns as JSON and
				// test SYNC_STATUS bits without null checks.
				object.put("SYNC_STATUS", row.get("SYNC_STATUS") == null ? 0 : row.get("SYNC_STATUS"));
				object.put("CHANGE_DATA", row.get("CHANGE_DATA") == null ? "{}" : row.get("CHANGE_DATA"));
				object.put("LINKS_DATA", row.get("LINKS_DATA") == null ? "{}" : row.get("LINKS_DATA"));
				object.put("PREFERENCE_DATA", row.get("PREFERENCE_DATA") == null ? "{}" : row.get("PREFERENCE_DATA"));
				// Keyed by the GUID string, the same form BackupImpl looks objects up by.
				data.put(row.get("OBJECT_GUID").toString(), object);
			}
		} catch (Exception e) {
			LogWriter.backup.severe(String.format("BackedupObjectsCache.getCurrentInfoData %s %s", domainId, e));
		}
		return data;
	}
}
