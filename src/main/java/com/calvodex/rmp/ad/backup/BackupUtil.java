package com.calvodex.rmp.ad.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Shared helpers of the AD backup: reading attribute values as the native AD handler returns them
 * (each attribute a list of values, GUIDs as "{...}"), and the backup bookkeeping kept in
 * RMPBackupStat, RMPFullBackupInfo, RMPOperationInfo and RMPObjCurrentInfo_<domainId>.
 */
public class BackupUtil {

	/** The parent GUID of objects that hang under no OU (the domain root, BitLocker entries). */
	public static final UUID emptyGuid = new UUID(0L, 0L);

	/**
	 * A multi-valued attribute gives only its first value. An empty list, a missing attribute or
	 * null properties give null.
	 */
	private static Object firstValue(Properties prop, String attribute) {
		if (prop == null) {
			return null;
		}
		Object value = prop.get(attribute);
		if (value instanceof List) {
			List values = (List) value;
			return values.isEmpty() ? null : values.get(0);
		}
		return value;
	}

	public static String getString(Properties prop, String attribute) {
		Object value = firstValue(prop, attribute);
		if (value == null) {
			return null;
		}
		if (value instanceof byte[]) {
			// Binary values are decoded as UTF-8 text.
			return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
		}
		return value.toString();
	}

	public static Integer getInteger(Properties prop, String attribute) {
		String value = getString(prop, attribute);
		// Blank gives null; any other text that is not a number throws NumberFormatException to
		// the caller.
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		return Integer.valueOf(value.trim());
	}

	/** AD answers booleans as "TRUE"/"FALSE"; null when the attribute is not there. */
	public static Boolean getBoolean(Properties prop, String attribute) {
		String value = getString(prop, attribute);
		if (value == null) {
			return null;
		}
		// Boolean.valueOf ignores case and gives false for anything but "true".
		return Boolean.valueOf(value.trim());
	}

	/**
	 * A GUID given as "{xxxxxxxx-...}" or plain text, or as the 16 bytes of an objectGUID in AD's
	 * byte order.
	 */
	public static UUID getGuid(Properties prop, String attribute) {
		Object value = firstValue(prop, attribute);
		if (value == null) {
			return null;
		}
		// The first three groups are byte-reversed and the last eight bytes are kept in order.
		// Bytes 00 01 02 … 0f give "03020100-0504-0706-0809-0a0b0c0d0e0f".
		if (value instanceof byte[] && ((byte[]) value).length == 16) {
			byte[] b = (byte[]) value;
			String hex = String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
					b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
			return UUID.fromString(hex);
		}
		String guid = value.toString().trim();
		// Drops the first and last character. Text that is still not a UUID makes UUID.fromString
		// throw.
		if (guid.startsWith("{") || guid.startsWith("[")) {
			guid = guid.substring(1, guid.length() - 1);
		}
		return UUID.fromString(guid);
	}

	/**
	 * A binary attribute as the unsigned values of its bytes, comma separated ("12,0,255"); null when
	 * the attribute is not there.
	 */
	public static String converByteArrtoNumString(Properties prop, String attribute) {
		Object value = firstValue(prop, attribute);
		if (value == null) {
			return null;
		}
		if (!(value instanceof byte[])) {
			return value.toString();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : (byte[]) value) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			// & 0xff gives the unsigned value, so byte -1 is written as 255.
			sb.append(b & 0xff);
		}
		return sb.toString();
	}

	/** The domain's RMPBackupStat row, or null when no backup has been recorded for it. */
	public static Row getBackupStat(Long domainId) {
		return DashboardUtil.getBackupStat(domainId);
	}

	/**
	 * The oldest backup still kept for the domain (OLDEST_BACKUP_ID of RMPBackupStat, else the first
	 * backup operation); 0 when there is none.
	 */
	public static long getInitBackupId(Long domainId) {
		try {
			Row stat = getBackupStat(domainId);
			// Only a positive OLDEST_BACKUP_ID is used. Otherwise the lowest-id Backup operation
			// is taken, whatever its status.
			if (stat != null && stat.get("OLDEST_BACKUP_ID") != null && ((Number) stat.get("OLDEST_BACKUP_ID")).longValue() > 0) {
				return ((Number) stat.get("OLDEST_BACKUP_ID")).longValue();
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
			query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
			query.setCriteria(new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL)
					.and(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), OperationType.Backup.ordinal(), QueryConstants.EQUAL));
			query.addSortColumn(new SortColumn("RMPOperationInfo", "OPERATION_ID", true));
			DataObject dobj = CommonUtil.getPersistence().get(query);
			if (!dobj.isEmpty()) {
				return ((Number) dobj.getFirstRow("RMPOperationInfo").get("OPERATION_ID")).longValue();
			}
		} catch (Exception e) {
			LogWriter.backup.severe(String.format("BackupUtil.getInitBackupId %s %s", domainId, e));
		}
		return 0L;
	}

	/** The full backup that a backup builds on (its FULLBACKUP_ID); 0 when the backup is unknown. */
	public static long getFullBackupId(Long domainId, long backupId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPFullBackupInfo", "OPERATION_ID"), backupId, QueryConstants.EQUAL)
					.and(Column.getColumn("RMPFullBackupInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("RMPFullBackupInfo", criteria);
			if (!dobj.isEmpty()) {
				return ((Number) dobj.getFirstRow("RMPFullBackupInfo").get("FULLBACKUP_ID")).longValue();
			}
		} catch (Exception e) {
			LogWriter.backup.severe(String.format("BackupUtil.getFullBackupId %s %s %s", domainId, backupId, e));
		}
		return 0L;
	}

	/**
	 * Object types newly selected (bit masks of ObjectType.maskValue) get their known objects back
	 * in the backup set, deselected ones leave it.
	 */
	public static void updateBackupSettings(Long domainId, Integer objectTypesSelected, Integer objectTypesDeselected) {
		String table = "RMPObjCurrentInfo_" + domainId;
		try {
			if (!DBUtil.isTableExists(table)) {
				return;
			}
			// Selection is applied before deselection, so a type in both masks ends up outside the
			// backup set.
			setBackupSet(table, objectTypesSelected, true);
			setBackupSet(table, objectTypesDeselected, false);
		} catch (Exception e) {
			LogWriter.backup.severe(String.format("BackupUtil.updateBackupSettings %s %s", domainId, e));
		}
	}

	private static void setBackupSet(String table, Integer typeMask, boolean selected) throws Exception {
		// A null or 0 mask changes nothing.
		if (typeMask == null || typeMask == 0) {
			return;
		}
		ArrayList<Long> types = new ArrayList<>();
		for (ObjectType type : ObjectType.values()) {
			// Types with mask 0 are skipped, as no mask can select them.
			if (type.maskValue != 0 && (typeMask & type.maskValue) != 0) {
				types.add(type.maskValue);
			}
		}
		UpdateQuery uq = new UpdateQueryImpl(table);
		uq.setCriteria(new Criteria(Column.getColumn(table, "OBJECT_TYPE"), types.toArray(), QueryConstants.IN));
		// Overwrites the whole IS_BACKUP_SET value and ignores SYNC_STATUS, so disabled objects of
		// a selected type are put back too.
		uq.setUpdateColumn("IS_BACKUP_SET", selected ? RMPCommonFlags.IsBackupSet.maskValue : 0);
		CommonUtil.getPersistence().update(uq);
	}

	/**
	 * The OU selection changed after backups were taken: the next backup compares the whole
	 * selection again instead of only the changes AD reports.
	 */
	public static void updateOUCurrentInfoPreviousBackupSettings(Long domainId, String[] ouGuids) {
		try {
			UpdateQuery uq = new UpdateQueryImpl("RMPBackupSettings");
			uq.setCriteria(new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			// Only a flag is set; ouGuids serves just the count in the log.
			uq.setUpdateColumn("CHANGE_IN_OU_SELECTION", true);
			CommonUtil.getPersistence().update(uq);
			LogWriter.backup.info(String.format("BackupUtil.updateOUCurrentInfoPreviousBackupSettings %s: %s OUs changed", domainId, ouGuids == null ? 0 : ouGuids.length));
		} catch (Exception e) {
			LogWriter.backup.severe(String.format("BackupUtil.updateOUCurrentInfoPreviousBackupSettings %s %s", domainId, e));
		}
	}

	/**
	 * Records that an object was deleted in, or brought back to, the directory: the IsDeleted bit of
	 * its SYNC_STATUS and, when given, its DN now.
	 */
	public static void updateDeletedObjectStateByGuid(Long domainId, String objectGuid, boolean isDeleted, String distinguishedName) {
		String table = "RMPObjCurrentInfo_" + domainId;
		try {
			DataObject dobj = CommonUtil.getPersistence().get(table,
					new Criteria(Column.getColumn(table, "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL));
			Iterator rows = dobj.getRows(table);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				int status = row.get("SYNC_STATUS") == null ? 0 : ((Number) row.get("SYNC_STATUS")).intValue();
				// Only the IsDeleted bit changes. Every row with this GUID is updated.
				status = isDeleted ? (status | RMPCommonFlags.IsDeleted.maskValue) : (status & ~RMPCommonFlags.IsDeleted.maskValue);
				row.set("SYNC_STATUS", status);
				// A null or empty DN keeps the stored one.
				if (distinguishedName != null && !distinguishedName.isEmpty()) {
					row.set("OBJECT_DN", distinguishedName);
				}
				dobj.updateRow(row);
			}
			if (!dobj.isEmpty()) {
				CommonUtil.getPersistence().update(dobj);
			}
			// Runs even when no current info row matched, so an OU's IS_DELETED follows on its
			// own.
			UpdateQuery ou = new UpdateQueryImpl("RMPOUInfo");
			ou.setCriteria(new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL)
					.and(Column.getColumn("RMPOUInfo", "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL));
			ou.setUpdateColumn("IS_DELETED", isDeleted);
			CommonUtil.getPersistence().update(ou);
		} catch (Exception e) {
			LogWriter.backup.severe(String.format("BackupUtil.updateDeletedObjectStateByGuid %s %s %s", domainId, objectGuid, e));
		}
	}
}
