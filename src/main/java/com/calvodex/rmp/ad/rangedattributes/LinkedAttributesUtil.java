package com.calvodex.rmp.ad.rangedattributes;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ad.backup.BackupImpl;
import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * Resolves the DNs that linked attributes and parents refer to into the GUIDs the backup keeps
 * objects under: first from the running backup, then from the domain's current info
 * (RMPObjCurrentInfo_<domainId>), then from the OU list (RMPOUInfo).
 */
public class LinkedAttributesUtil {

	/**
	 * Null for a null DN, for a DN no source knows, or for a failed lookup, which is logged.
	 */
	public static UUID getGuidForDN(String distinguishedName, Long domainId, BackupImpl backupImpl) {
		if (distinguishedName == null) {
			return null;
		}
		try {
			if (backupImpl != null) {
				// The running backup is looked up by the lowercased DN. A miss falls through to
				// the tables.
				UUID guid = backupImpl.guidByDn.get(distinguishedName.toLowerCase());
				if (guid != null) {
					return guid;
				}
			}
			String table = "RMPObjCurrentInfo_" + domainId;
			DataObject dobj = CommonUtil.getPersistence().get(table,
					new Criteria(Column.getColumn(table, "OBJECT_DN"), distinguishedName, QueryConstants.EQUAL, false));
			if (!dobj.isEmpty()) {
				// If several rows share the DN, only the first is used.
				return UUID.fromString(dobj.getFirstRow(table).get("OBJECT_GUID").toString());
			}
			// RMPOUInfo is filtered by DOMAIN_ID as well as DN.
			dobj = CommonUtil.getPersistence().get("RMPOUInfo",
					new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL)
							.and(new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), distinguishedName, QueryConstants.EQUAL, false)));
			if (!dobj.isEmpty()) {
				return UUID.fromString(dobj.getFirstRow("RMPOUInfo").get("OBJECT_GUID").toString());
			}
		} catch (Exception e) {
			LogWriter.backup.severe(String.format("LinkedAttributesUtil.getGuidForDN %s %s", distinguishedName, e));
		}
		return null;
	}

	/** The GUIDs (as text) of those DNs that the domain's backup knows; unknown DNs are left out. */
	public static ArrayList<String> getGuidsForDNs(String[] distinguishedNames, Long domainId) {
		ArrayList<String> guids = new ArrayList<>();
		// Null or empty input returns an empty list without a query.
		if (distinguishedNames == null || distinguishedNames.length == 0) {
			return guids;
		}
		try {
			String table = "RMPObjCurrentInfo_" + domainId;
			DataObject dobj = CommonUtil.getPersistence().get(table,
					new Criteria(Column.getColumn(table, "OBJECT_DN"), distinguishedNames, QueryConstants.IN, false));
			Iterator rows = dobj.getRows(table);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				guids.add(row.get("OBJECT_GUID").toString());
			}
		} catch (Exception e) {
			// A failure during iteration returns the GUIDs gathered so far. A failed query returns
			// an empty list.
			LogWriter.backup.severe(String.format("LinkedAttributesUtil.getGuidsForDNs %s %s", domainId, e));
		}
		return guids;
	}
}
