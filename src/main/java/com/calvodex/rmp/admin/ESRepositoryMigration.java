package com.calvodex.rmp.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Records the moves of a module's backup data from one repository to another
 * (RMPESRepositoryMigration: MIGRATION_ID, MODULE_ID, OBJECT_ID, OLD_REPOSITORY_ID,
 * NEW_REPOSITORY_ID, STATUS, START_TIME, END_TIME), so that the settings pages can show how the
 * last one went.
 */
public class ESRepositoryMigration {

	public static final int RUNNING = 0;
	public static final int SUCCESS = 1;
	public static final int FAILED = 2;
	/**
	 * This is indexed by the status values above, so it must keep the RUNNING, SUCCESS, FAILED
	 * order.
	 */
	private static final String[] STATUS_NAMES = {"Running", "Success", "Failed"};

	/**
	 * Records a move that starts now of the data of the object (a domain, tenant or backup) of the
	 * module (RepositoryMapper.Modules moduleId); its id, or null when it cannot be recorded.
	 */
	public static Long addRepositoryMigration(int moduleId, Long objectId, Long oldRepositoryId, Long newRepositoryId) {
		try {
			Row row = new Row("RMPESRepositoryMigration");
			row.set("MODULE_ID", moduleId);
			row.set("OBJECT_ID", objectId);
			row.set("OLD_REPOSITORY_ID", oldRepositoryId);
			row.set("NEW_REPOSITORY_ID", newRepositoryId);
			row.set("STATUS", RUNNING);
			// START_TIME and END_TIME are epoch milliseconds.
			row.set("START_TIME", System.currentTimeMillis());
			DataObject dataObject = new WritableDataObject();
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			// MIGRATION_ID is not set here. It is read from the row after add has stored it.
			return (Long) row.get("MIGRATION_ID");
		} catch (Exception e) {
			LogWriter.elasticsearch.severe("ESRepositoryMigration.addRepositoryMigration " + LogWriter.getStackTrace(e));
		}
		// Null on failure. updateStatus ignores null, so callers can pass this id on unchecked.
		return null;
	}

	public static void updateSuccessStatus(Long migrationId) {
		updateStatus(migrationId, SUCCESS);
	}

	public static void updateFailedStatus(Long migrationId) {
		updateStatus(migrationId, FAILED);
	}

	/**
	 * The last move of the object's data: STATUS (Running, Success or Failed), OLD_REPOSITORY_ID,
	 * NEW_REPOSITORY_ID, START_TIME and END_TIME (millis); empty when there was none.
	 */
	public static JSONObject getLastRunStatus(int moduleId, Long objectId) {
		JSONObject lastRun = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPESRepositoryMigration", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPESRepositoryMigration", "OBJECT_ID"), objectId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("RMPESRepositoryMigration", criteria);
			Row last = null;
			if (!dataObject.isEmpty()) {
				Iterator rows = dataObject.getRows("RMPESRepositoryMigration");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					// The highest MIGRATION_ID counts as the last move, not the latest START_TIME.
					if (last == null || (Long) row.get("MIGRATION_ID") > (Long) last.get("MIGRATION_ID")) {
						last = row;
					}
				}
			}
			if (last != null) {
				int status = ((Number) last.get("STATUS")).intValue();
				// A status outside the names is shown as its number, e.g. 5 gives "5".
				lastRun.put("STATUS", status >= 0 && status < STATUS_NAMES.length ? STATUS_NAMES[status] : String.valueOf(status));
				lastRun.put("OLD_REPOSITORY_ID", last.get("OLD_REPOSITORY_ID"));
				lastRun.put("NEW_REPOSITORY_ID", last.get("NEW_REPOSITORY_ID"));
				lastRun.put("START_TIME", last.get("START_TIME"));
				// END_TIME is unset while the move runs. put with a null value leaves the key out.
				lastRun.put("END_TIME", last.get("END_TIME"));
			}
		} catch (Exception e) {
			LogWriter.elasticsearch.severe("ESRepositoryMigration.getLastRunStatus " + LogWriter.getStackTrace(e));
		}
		return lastRun;
	}

	/** Ends the move; a move that was not recorded (null) is left alone. */
	private static void updateStatus(Long migrationId, int status) {
		if (migrationId == null) {
			return;
		}
		try {
			UpdateQuery query = new UpdateQueryImpl("RMPESRepositoryMigration");
			query.setCriteria(new Criteria(Column.getColumn("RMPESRepositoryMigration", "MIGRATION_ID"), migrationId, QueryConstants.EQUAL));
			query.setUpdateColumn("STATUS", status);
			query.setUpdateColumn("END_TIME", System.currentTimeMillis());
			CommonUtil.getPersistence().update(query);
		} catch (Exception e) {
			LogWriter.elasticsearch.severe("ESRepositoryMigration.updateStatus " + LogWriter.getStackTrace(e));
		}
	}
}
