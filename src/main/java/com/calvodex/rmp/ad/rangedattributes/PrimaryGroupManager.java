package com.calvodex.rmp.ad.rangedattributes;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;

import org.json.JSONObject;

/**
 * primaryGroupID holds only the RID of the group; the group is the one of the domain whose SID
 * ends with that RID.
 */
public class PrimaryGroupManager {

	/**
	 * OBJECT_GUID, OBJECT_DN, OBJECT_NAME and OBJECT_SID of the domain's group with this RID, from
	 * the backup's current info; null when the backup does not know it.
	 */
	public static JSONObject getObjectDetailByRid(String domainId, String rid) {
		try {
			String table = "RMPObjCurrentInfo_" + domainId;
			// The leading "-" keeps rid 513 from matching a SID ending in 1513; only a SID ending
			// in "-513" matches. A null rid throws here; this is logged and null is returned.
			Criteria criteria = new Criteria(Column.getColumn(table, "OBJECT_SID"), "-" + rid.trim(), QueryConstants.ENDS_WITH)
					.and(Column.getColumn(table, "OBJECT_TYPE"), ObjectType.Group.maskValue, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get(table, criteria);
			if (dobj.isEmpty()) {
				return null;
			}
			// If several groups match, only the first row is used.
			Row row = dobj.getFirstRow(table);
			JSONObject detail = new JSONObject();
			detail.put("OBJECT_GUID", row.get("OBJECT_GUID"));
			detail.put("OBJECT_DN", row.get("OBJECT_DN"));
			detail.put("OBJECT_NAME", row.get("OBJECT_NAME"));
			detail.put("OBJECT_SID", row.get("OBJECT_SID"));
			return detail;
		} catch (Exception e) {
			LogWriter.backup.severe(String.format("PrimaryGroupManager.getObjectDetailByRid %s %s %s", domainId, rid, e));
		}
		return null;
	}
}
