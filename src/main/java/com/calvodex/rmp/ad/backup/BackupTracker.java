/*
 * Counts the domain's current-info rows per object type into tracked and deleted totals, then
 * writes them to RMPADObjectsInfo for every ObjectType except Other. Existing rows are updated in
 * place; types without a row get one inserted through a second data object.
 */
package com.calvodex.rmp.ad.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.util.HashMap;
import java.util.Iterator;

/**
 * How many objects of each type the backup of a domain tracks and has seen deleted
 * (RMPADObjectsInfo.COUNT_TRACKED, COUNT_DELETED), from its current info.
 */
public class BackupTracker {

	public static void updateUsageDetails(Long domainId) {
		String table = "RMPObjCurrentInfo_" + domainId;
		try {
			// Keyed by the row's OBJECT_TYPE mask value; slot 0 counts tracked objects, slot 1
			// deleted ones.
			HashMap<Long, int[]> counts = new HashMap<>();
			// Without the table the map stays empty, so every type is written with zero counts.
			if (DBUtil.isTableExists(table)) {
				SelectQuery query = new SelectQueryImpl(Table.getTable(table));
				query.addSelectColumn(Column.getColumn(table, "CURRENTINFO_ID"));
				query.addSelectColumn(Column.getColumn(table, "OBJECT_TYPE"));
				query.addSelectColumn(Column.getColumn(table, "IS_BACKUP_SET"));
				query.addSelectColumn(Column.getColumn(table, "SYNC_STATUS"));
				DataObject dobj = CommonUtil.getPersistence().get(query);
				Iterator rows = dobj.getRows(table);
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					long type = ((Number) row.get("OBJECT_TYPE")).longValue();
					int[] count = counts.computeIfAbsent(type, k -> new int[2]);
					int syncStatus = row.get("SYNC_STATUS") == null ? 0 : ((Number) row.get("SYNC_STATUS")).intValue();
					int backupSet = row.get("IS_BACKUP_SET") == null ? 0 : ((Number) row.get("IS_BACKUP_SET")).intValue();
					// Deleted wins: a row with the IsDeleted bit counts only as deleted, even when
					// its IsBackupSet bit is also on.
					if ((syncStatus & RMPCommonFlags.IsDeleted.maskValue) != 0) {
						count[1]++;
					} else if ((backupSet & RMPCommonFlags.IsBackupSet.maskValue) != 0) {
						count[0]++;
					}
				}
			}
			Criteria domain = new Criteria(Column.getColumn("RMPADObjectsInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			DataObject info = CommonUtil.getPersistence().get("RMPADObjectsInfo", domain);
			DataObject added = new WritableDataObject();
			boolean hasNew = false;
			for (ObjectType type : ObjectType.values()) {
				if (type == ObjectType.Other) {
					continue;
				}
				// The counts are looked up by maskValue, but RMPADObjectsInfo rows are matched and
				// written by type.id.
				int[] count = counts.getOrDefault(type.maskValue, new int[2]);
				Row row = info.getRow("RMPADObjectsInfo", new Criteria(Column.getColumn("RMPADObjectsInfo", "OBJECT_TYPE"), type.id.intValue(), QueryConstants.EQUAL));
				if (row == null) {
					row = new Row("RMPADObjectsInfo");
					row.set("DOMAIN_ID", domainId);
					row.set("OBJECT_TYPE", type.id.intValue());
					// A newly inserted row gets the NoObjectCountinDB marker as its initial count.
					row.set("COUNT_INITIAL", RMPCommonFlags.NoObjectCountinDB.value);
					row.set("COUNT_TRACKED", count[0]);
					row.set("COUNT_DELETED", count[1]);
					added.addRow(row);
					hasNew = true;
				} else {
					row.set("COUNT_TRACKED", count[0]);
					row.set("COUNT_DELETED", count[1]);
					info.updateRow(row);
				}
			}
			// New rows are kept out of info, so update only touches rows that already existed and
			// add inserts the rest.
			if (!info.isEmpty()) {
				CommonUtil.getPersistence().update(info);
			}
			if (hasNew) {
				CommonUtil.getPersistence().add(added);
			}
		} catch (Exception e) {
			// Errors are logged and not thrown, so callers never see a failure here.
			LogWriter.backup.severe(String.format("BackupTracker.updateUsageDetails %s %s", domainId, e));
		}
	}
}
