package com.calvodex.rmp.ad.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.settings.BackupSettings;

import java.util.Iterator;

/**
 * Applies changes of the backup selection to what the backup already keeps.
 */
public class BackupSetter {

	/**
	 * Disabled objects (IsDisabled in SYNC_STATUS) leave the backup set when disabled objects are
	 * no longer tracked, and come back when they are again.
	 */
	public static void disabledObjectUpdate(Long domainId, boolean trackDisabledObjects) {
		// Each domain has its own current info table.
		String table = "RMPObjCurrentInfo_" + domainId;
		try {
			// A domain without a backup has no table, so there is nothing to change.
			if (!DBUtil.isTableExists(table)) {
				return;
			}
			// Loads every row of the table, since disabled objects are found by bit and not by
			// query.
			DataObject dobj = CommonUtil.getPersistence().get(table, (Criteria) null);
			Iterator rows = dobj.getRows(table);
			boolean changed = false;
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				int syncStatus = row.get("SYNC_STATUS") == null ? 0 : ((Number) row.get("SYNC_STATUS")).intValue();
				if ((syncStatus & RMPCommonFlags.IsDisabled.maskValue) == 0) {
					continue;
				}
				int backupSet = row.get("IS_BACKUP_SET") == null ? 0 : ((Number) row.get("IS_BACKUP_SET")).intValue();
				// Only the IsBackupSet bit changes; other bits of IS_BACKUP_SET are kept.
				int updated = trackDisabledObjects ? (backupSet | RMPCommonFlags.IsBackupSet.maskValue) : (backupSet & ~RMPCommonFlags.IsBackupSet.maskValue);
				if (updated != backupSet) {
					row.set("IS_BACKUP_SET", updated);
					dobj.updateRow(row);
					changed = true;
				}
			}
			// Writes once, and only when some row changed.
			if (changed) {
				CommonUtil.getPersistence().update(dobj);
			}
		} catch (Exception e) {
			LogWriter.backup.severe(String.format("BackupSetter.disabledObjectUpdate %s %s", domainId, e));
		}
	}

	/**
	 * Keeps the object types the backups so far were taken with (PREVIOUS_OBJECT_TYPES) before the
	 * new selection is saved.
	 */
	public static void updatePreviousObjectSelection(Long domainId) {
		try {
			// Reads the stored settings. Called after the new selection is saved, it would copy
			// the new types instead of the previous ones.
			int objectTypes = BackupSettings.getBackupSettings(domainId).objectTypes;
			UpdateQuery uq = new UpdateQueryImpl("RMPBackupSettings");
			uq.setCriteria(new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			uq.setUpdateColumn("PREVIOUS_OBJECT_TYPES", objectTypes);
			CommonUtil.getPersistence().update(uq);
		} catch (Exception e) {
			LogWriter.backup.severe(String.format("BackupSetter.updatePreviousObjectSelection %s %s", domainId, e));
		}
	}
}
