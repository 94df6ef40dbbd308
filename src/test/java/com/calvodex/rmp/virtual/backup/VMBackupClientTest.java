/*
 * Drives the VM backup web actions end to end. Each test registers a repository folder under a
 * JUnit temp directory and posts JSON requests to VMBackupClient as admin. Results are read back
 * both through getSchedules and straight from PostgreSQL tables. The scheduled test forces a run
 * by moving Task_Input's SCHEDULE_TIME into the past, then checks the failed run, a weekly edit
 * and that deletion clears four scheduler tables; other tests cover a Hyper-V quick backup,
 * refused names and the storage pickers.
 */
package com.calvodex.rmp.virtual.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VMBackupClientTest {

	/**
	 * One temp directory serves every test in the class, so each test gives its repository a
	 * different name and so a different subfolder.
	 */
	@TempDir
	static Path temp;

	/**
	 * Posts the JSON as form field "req" to /<action>.do?methodToCall=<method> on the admin
	 * session and parses the response body as a JSON object; a body that is not JSON throws.
	 */
	static JSONObject call(String action, String method, JSONObject req) throws Exception {
		return new JSONObject(ProgramUnderTest.admin().post("/" + action + ".do?methodToCall=" + method, "req", req.toString()).body());
	}

	/**
	 * Adds a repository of type 1 without authentication whose path is temp/<name>, and returns
	 * the repositoryId from the response.
	 */
	static long repository(String name) throws Exception {
		return call("RepositoryClient", "addRepository", new JSONObject().put("repositoryType", 1).put("name", name)
				.put("path", temp.resolve(name).toString()).put("authEnabled", false)).getLong("repositoryId");
	}

	/**
	 * Schedule details for machines 11 and 12 in virtual environment 1, daily at 01:00; day and
	 * date are filled in whatever the frequency, and callers override single keys.
	 */
	static JSONObject details(String name, long repositoryId) {
		return new JSONObject().put("schedulename", name).put("repositoryid", repositoryId).put("virtualenvironment", 1)
				.put("vmids", new JSONArray().put(11).put(12)).put("frequency", "Daily").put("hours", "1").put("minutes", "0").put("day", "1").put("date", "1");
	}

	/**
	 * Filters getSchedules to one backup id (limit 10, from 1) and returns the first entry, or
	 * null when the list is empty, which is how a deleted backup shows.
	 */
	static JSONObject schedule(long backupId) throws Exception {
		JSONArray schedules = call("VMBackupClient", "getSchedules", new JSONObject().put("scheduleids", new JSONArray().put(backupId))
				.put("limit", 10).put("rangestart", 1)).getJSONObject("scheduledetails").getJSONArray("schedules");
		return schedules.isEmpty() ? null : schedules.getJSONObject(0);
	}

	/**
	 * Connects to the local PostgreSQL database named by the rmp.test.db property, rmp_test when
	 * the property is unset.
	 */
	static Connection database() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + System.getProperty("rmp.test.db", "rmp_test"), "postgres", "");
	}

	/**
	 * Returns the first column of the first row, which fits count(*) queries because they always
	 * yield exactly one row.
	 */
	static int count(Connection connection, String sql) throws Exception {
		ResultSet rows = connection.createStatement().executeQuery(sql);
		rows.next();
		return rows.getInt(1);
	}

	/** Waits for the backup's run to end; the hypervisor's calls fail on this machine, so it ends failed (0). */
	static JSONObject afterRun(long backupId) throws Exception {
		JSONObject backup = schedule(backupId);
		// Polls every 500 ms at most 80 times, about 40 s; if status never reaches 0, the last
		// read is returned and the caller's assertion fails.
		for (int i = 0; i < 80 && backup.getInt("status") != 0; i++) {
			Thread.sleep(500);
			backup = schedule(backupId);
		}
		return backup;
	}

	@Test
	void aScheduleIsCreatedRunsWhenDueIsEditedAndIsDeleted() throws Exception {
		long repositoryId = repository("test-vm");
		JSONObject created = call("VMBackupClient", "createSchedule", new JSONObject().put("scheduledetails", details("test nightly", repositoryId)));
		assertEquals("success", created.getString("status"), created.toString());
		long backupId = created.getLong("backupid");
		long scheduleId = created.getLong("scheduleid");

		JSONObject listed = schedule(backupId);
		assertEquals("test nightly", listed.getString("schedulename"));
		assertEquals(repositoryId, listed.getLong("repositoryid"));
		assertEquals(2, listed.getInt("vmcount"));
		// Before any run, the listed status is -2.
		assertEquals(-2, listed.getInt("status"));

		try (Connection connection = database()) {
			// A next time one minute in the past makes the task engine run the schedule now
			// instead of at 01:00.
			connection.createStatement().executeUpdate("UPDATE Task_Input SET SCHEDULE_TIME = now() - interval '1 minute' WHERE SCHEDULE_ID = " + scheduleId);
			assertEquals(0, afterRun(backupId).getInt("status"));
			// VMware: the program has no native entry for its backup, so each machine's call fails as an unlinked one does
			assertEquals(1, count(connection, "SELECT count(*) FROM RMPVirtualBackupOperation WHERE STATUS = 0 AND BACKUP_ID = " + backupId
					+ " AND MESSAGE = 'java.lang.UnsatisfiedLinkError: RMPManagedNative.performvmwaresnapshotbackup'"));
			// Two failed steps, one for each of machines 11 and 12, each carrying the same message
			// as the operation.
			assertEquals(2, count(connection, "SELECT count(*) FROM RMPVirtualBackupSteps s JOIN RMPVirtualBackupOperation o ON o.OPERATION_ID = s.OPERATION_ID"
					+ " WHERE s.STATUS = 0 AND s.MESSAGE = o.MESSAGE AND o.BACKUP_ID = " + backupId));
			// After the run, exactly one Task_Input row again holds a future time for the
			// schedule.
			assertEquals(1, count(connection, "SELECT count(*) FROM Task_Input WHERE SCHEDULE_TIME > now() AND SCHEDULE_ID = " + scheduleId));

			JSONObject weekly = details("test weekly", repositoryId).put("backupid", backupId).put("frequency", "Weekly").put("day", "3").put("minutes", "15")
					.put("vmids", new JSONArray().put(11));
			assertEquals("success", call("VMBackupClient", "updateSchedule", new JSONObject().put("scheduledetails", weekly)).getString("status"));
			assertEquals("test weekly", schedule(backupId).getString("schedulename"));
			assertEquals(1, schedule(backupId).getInt("vmcount"));
			// TIME_OF_DAY is in minutes: hour 1 and minute 15 give 1 × 60 + 15 = 75.
			assertEquals(1, count(connection, "SELECT count(*) FROM Calendar WHERE REPEAT_FREQUENCY = 'Weekly' AND DAY_OF_WEEK = 3 AND TIME_OF_DAY = 75 AND SCHEDULE_ID = " + scheduleId));
			// Day "3" is stored as DAY_OF_WEEK 3, yet PostgreSQL's dow of the next run is 2
			// (Sunday is 0), so the stored day counts Sunday as 1 and day 3 is a Tuesday.
			assertEquals(1, count(connection, "SELECT count(*) FROM Task_Input WHERE extract(dow FROM SCHEDULE_TIME) = 2 AND SCHEDULE_ID = " + scheduleId));

			assertEquals("success", call("VMBackupClient", "deleteBackup", new JSONObject().put("backupid", backupId).put("deletefiles", false)).getString("status"));
			assertEquals(null, schedule(backupId));
			// Deleting the backup must leave no row of its schedule in any of these tables; the
			// table name is the failure message.
			for (String table : new String[] {"Schedule", "Calendar", "Scheduled_Task", "Task_Input"}) {
				assertEquals(0, count(connection, "SELECT count(*) FROM " + table + " WHERE SCHEDULE_ID = " + scheduleId), table);
			}
		}
	}

	@Test
	void aQuickBackupRunsAtOnceAndAsksTheHypervisorForEachMachine() throws Exception {
		// Same machines as the other tests, but environment 2 and marked as a quick backup, which
		// runs without a due time being set.
		JSONObject quick = details("test quick", repository("test-quick")).put("virtualenvironment", 2).put("isquickbackup", true);
		JSONObject created = call("VMBackupClient", "createSchedule", new JSONObject().put("scheduledetails", quick));
		assertFalse(created.has("errorCode"), created.toString());
		long backupId = created.getLong("backupid");
		try (Connection connection = database()) {
			// a Hyper-V backup is not among the schedules the VMware page lists: its run is read from its table
			for (int i = 0; i < 80 && count(connection, "SELECT count(*) FROM RMPVirtualBackupOperation WHERE STATUS = 0 AND BACKUP_ID = " + backupId) == 0; i++) {
				Thread.sleep(500);
			}
			// Even a failed run leaves the folder vmdata/<backupId> under the repository path.
			assertTrue(temp.resolve("test-quick").resolve("vmdata").resolve(String.valueOf(backupId)).toFile().isDirectory());
			ResultSet steps = connection.createStatement().executeQuery("SELECT s.VM_ID, s.STEP, s.STATUS, s.MESSAGE, o.MESSAGE FROM RMPVirtualBackupSteps s"
					+ " JOIN RMPVirtualBackupOperation o ON o.OPERATION_ID = s.OPERATION_ID WHERE o.STATUS = 0 AND o.BACKUP_ID = " + backupId + " ORDER BY s.VM_ID");
			for (long vmId : new long[] {11, 12}) {
				assertTrue(steps.next());
				assertEquals(vmId, steps.getLong(1));
				assertEquals("RMPManagedNative.performhvcheckpointbackup", steps.getString(2));
				assertEquals(0, steps.getInt(3));
				// the Hyper-V library of the Windows host does not load here
				assertTrue(steps.getString(4).matches("java\\.lang\\.(UnsatisfiedLinkError|NoClassDefFoundError): .+"), steps.getString(4));
				if (vmId == 11) { // the first failure is the run's
					assertEquals(steps.getString(4), steps.getString(5));
				}
			}
			// No further step rows: exactly one per machine.
			assertFalse(steps.next());
		}
	}

	@Test
	void aNameWithSpecialCharactersIsRefused() throws Exception {
		long repositoryId = repository("test-names");
		// The same error code comes back whether a disallowed name is used to create a schedule or
		// to rename one.
		JSONObject refused = call("VMBackupClient", "createSchedule", new JSONObject().put("scheduledetails", details("test<script>", repositoryId)));
		assertEquals(39, refused.getInt("errorCode"));

		long backupId = call("VMBackupClient", "createSchedule", new JSONObject().put("scheduledetails", details("test named", repositoryId))).getLong("backupid");
		JSONObject renamed = call("VMBackupClient", "updateSchedule", new JSONObject().put("scheduledetails", details("test/named", repositoryId).put("backupid", backupId)));
		assertEquals(39, renamed.getInt("errorCode"));
		// A refused rename leaves the stored name untouched.
		assertEquals("test named", schedule(backupId).getString("schedulename"));
	}

	@Test
	void theStoragePickersOfferTheRepositoriesABackupCanUse() throws Exception {
		long local = repository("test-picker");
		JSONObject all = new JSONObject().put("repositoryids", new JSONArray());
		// Each picker gets the same request with an empty repositoryids array; a repository counts
		// as offered when its "repositoryid":<id> pair appears in the serialised list.
		assertTrue(call("VMBackupClient", "populateStorageDropdown", all).getJSONArray("repository").toString().contains("\"repositoryid\":" + local));
		// a single Elasticsearch node: any storage that is not in Azure can be shared
		assertTrue(call("VMBackupClient", "populateSharedStorageDropdown", all).getJSONArray("repository").toString().contains("\"repositoryid\":" + local));
		// a backup proxy writes only to shared and on-premises folders
		assertFalse(call("VMBackupClient", "populateStorageDropdownForProxy", all).getJSONArray("repository").toString().contains("\"repositoryid\":" + local));
	}
}
