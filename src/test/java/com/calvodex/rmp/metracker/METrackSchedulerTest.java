/*
 * Tests the usage collector by running METrackScheduler.uploadData in the test process and reading
 * the JSON records it appends to metrack/records.log under server.home. Each reader first counts
 * the file's lines and looks only at lines added after them, so records of earlier runs are
 * ignored. The second test takes the VMware figures before and after a virtual machine backup
 * schedule that runs and fails for its two machines. It then checks the step each counter moved
 * by.
 */
package com.calvodex.rmp.metracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.calvodex.rmp.ProgramUnderTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class METrackSchedulerTest {

	/**
	 * A class-wide temporary folder that holds the backup repository the second test creates.
	 */
	@TempDir
	static Path temp;

	/**
	 * Posts the request as the req form field of the named action and method, and parses the reply
	 * as JSON.
	 */
	static JSONObject call(String action, String method, JSONObject req) throws Exception {
		return new JSONObject(ProgramUnderTest.admin().post("/" + action + ".do?methodToCall=" + method, "req", req.toString()).body());
	}

	/** Runs the usage collector as the usage tracker that the service starts does, and returns the VMware figures it kept. */
	static JSONObject upload() throws Exception {
		Path records = Path.of(System.getProperty("server.home"), "metrack", "records.log");
		// A missing file counts as 0 lines, so every line the collector writes is read.
		int before = Files.exists(records) ? Files.readAllLines(records).size() : 0;
		new METrackScheduler().uploadData();
		List<String> lines = Files.readAllLines(records);
		JSONObject vmware = null;
		// When several VMware records appear, the last one wins; with none, null is returned and
		// the caller's getInt fails.
		for (String line : lines.subList(before, lines.size())) {
			JSONObject record = new JSONObject(line);
			if (record.getString("form").equals(MeTrackFormName.virtualEnvironment) && record.getJSONObject("data").getString("virtual_environment").equals("VMware")) {
				vmware = record.getJSONObject("data");
			}
		}
		return vmware;
	}

	/** The Elasticsearch setup is reported with the count of failed starts of a fresh install, and the run's time is kept. */
	@Test
	void theElasticsearchSetupIsReportedAndTheRunTimeKept() throws Exception {
		ProgramUnderTest.admin();
		Path records = Path.of(System.getProperty("server.home"), "metrack", "records.log");
		int before = Files.exists(records) ? Files.readAllLines(records).size() : 0;
		new METrackScheduler().uploadData();
		JSONObject esConfig = null;
		// The same new-lines window is used here, and the last record carrying ES_CONFIG_DETAILS
		// wins.
		for (String line : Files.readAllLines(records).subList(before, Files.readAllLines(records).size())) {
			JSONObject data = new JSONObject(line).getJSONObject("data");
			if (data.has("ES_CONFIG_DETAILS")) {
				esConfig = new JSONObject(data.getString("ES_CONFIG_DETAILS"));
			}
		}
		assertEquals("0", esConfig.getString("ES_STARTUP_FAILURE_COUNT"));
		// The run must have stored a last-run time other than "0".
		assertNotEquals("0", ProgramUnderTest.value("SELECT param_value FROM systemparams WHERE param_name = 'METRACK_LAST_RUN_TIME'"));
	}

	@Test
	void theUsageOfVirtualMachineBackupsIsCounted() throws Exception {
		ProgramUnderTest.admin();
		JSONObject before = upload();

		long repositoryId = call("RepositoryClient", "addRepository", new JSONObject().put("repositoryType", 1).put("name", "test-usage")
				.put("path", temp.resolve("usage").toString()).put("authEnabled", false)).getLong("repositoryId");
		JSONObject details = new JSONObject().put("schedulename", "test usage").put("repositoryid", repositoryId).put("virtualenvironment", 1)
				.put("vmids", new JSONArray().put(901).put(902)).put("frequency", "Daily").put("hours", "3").put("minutes", "0").put("day", "1").put("date", "1")
				.put("isquickbackup", true);
		long backupId = call("VMBackupClient", "createSchedule", new JSONObject().put("scheduledetails", details)).getLong("backupid");
		JSONObject req = new JSONObject().put("scheduleids", new JSONArray().put(backupId)).put("limit", 1).put("rangestart", 1);
		// Polls at most 40 times, 500 ms apart (about 20 seconds), until the schedule's status
		// reads 0.
		for (int i = 0; i < 40 && call("VMBackupClient", "getSchedules", req).getJSONObject("scheduledetails").getJSONArray("schedules").getJSONObject(0).getInt("status") != 0; i++) {
			Thread.sleep(500);
		}

		// both machines' hypervisor calls failed, so neither is protected
		assertEquals(2L, ProgramUnderTest.value("SELECT count(*) FROM RMPVirtualBackupSteps s JOIN RMPVirtualBackupOperation o ON o.OPERATION_ID = s.OPERATION_ID"
				+ " WHERE s.STATUS = 0 AND o.STATUS = 0 AND o.BACKUP_ID = ?", backupId));

		JSONObject after = upload();
		// One new schedule with two machines: one more periodic full backup and one more
		// operation. The unsafe count rises by 2 while the safe count stays the same.
		assertEquals(before.getInt("periodic_fb") + 1, after.getInt("periodic_fb"));
		assertEquals(before.getInt("backupoperation") + 1, after.getInt("backupoperation"));
		assertEquals(before.getInt("unsafeVMs") + 2, after.getInt("unsafeVMs"));
		assertEquals(before.getInt("safeVMs"), after.getInt("safeVMs"));
	}
}
