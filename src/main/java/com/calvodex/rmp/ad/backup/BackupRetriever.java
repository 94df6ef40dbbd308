package com.calvodex.rmp.ad.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.common.LogWriter;

import org.json.JSONObject;

/**
 * Reads what the last backup kept of an object (RMPObjCurrentInfo_<domainId>).
 */
public class BackupRetriever {

	/**
	 * The current info row of an object, by CURRENTINFO_ID, or by OBJECT_GUID when the id given is
	 * a GUID; null when the backup does not know it.
	 */
	public static RowHelper getCurrentEntity(Long domainId, String objectId) {
		String table = "RMPObjCurrentInfo_" + domainId;
		try {
			Criteria criteria;
			// An all-digit id is read as CURRENTINFO_ID and anything else as a GUID, both trimmed.
			// Digits too long for a long, or a null id, throw into the catch and give null.
			if (objectId.trim().matches("\\d+")) {
				criteria = new Criteria(Column.getColumn(table, "CURRENTINFO_ID"), Long.valueOf(objectId.trim()), QueryConstants.EQUAL);
			} else {
				criteria = new Criteria(Column.getColumn(table, "OBJECT_GUID"), objectId.trim(), QueryConstants.EQUAL);
			}
			DataObject dobj = CommonUtil.getPersistence().get(table, criteria);
			if (dobj.isEmpty()) {
				return null;
			}
			return new RowHelper(dobj.getFirstRow(table));
		} catch (Exception e) {
			LogWriter.backup.severe(String.format("BackupRetriever.getCurrentEntity %s %s %s", domainId, objectId, e));
		}
		return null;
	}

	/** The kept attribute values ("b" + mask index) with the linked-attribute values merged in. */
	public static JSONObject getCurrentData(Long domainId, String objectId) {
		RowHelper row = getCurrentEntity(domainId, objectId);
		if (row == null) {
			// An unknown object gives an empty object rather than null.
			return new JSONObject();
		}
		return JSONObjectUtil.merge(row.getJSONObject("CHANGE_DATA"), row.getJSONObject("LINKS_DATA"));
	}

	/**
	 * guid, dn, name, objectType (mask value) and currentInfoId of the object with this GUID; empty
	 * when the backup does not know it.
	 */
	public static JSONObject getCurrentDataFromGuid(Long domainId, String objectGuid) {
		JSONObject data = new JSONObject();
		RowHelper row = getCurrentEntity(domainId, objectGuid);
		if (row != null) {
			data.put("guid", row.getString("OBJECT_GUID"));
			data.put("dn", row.getString("OBJECT_DN"));
			data.put("name", row.getString("OBJECT_NAME"));
			data.put("objectType", row.getLong("OBJECT_TYPE"));
			data.put("currentInfoId", row.getLong("CURRENTINFO_ID"));
		}
		return data;
	}
}
