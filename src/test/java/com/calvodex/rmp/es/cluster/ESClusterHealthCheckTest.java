/*
 * Drives the node health check task by hand against the node RMP-NODE1, writing its state straight
 * into the database and reading back both the stored notified flags and the banners of two
 * notifiers. Each test sets a bad state, runs the task once and expects the flag set and a banner,
 * then sets a good state, runs it again and expects no banner. The database is reached over plain
 * JDBC, outside the program.
 */
package com.calvodex.rmp.es.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskengine.TaskContext;
import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.admin.productnotifier.ESNodeDownNotifier;
import com.calvodex.rmp.admin.productnotifier.ESNodeStorageNotifier;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class ESClusterHealthCheckTest {

	static Connection database() throws Exception {
		// Local PostgreSQL on port 5432 as postgres, with the database name taken from rmp.test.db
		// and rmp_test as the default.
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + System.getProperty("rmp.test.db", "rmp_test"), "postgres", "");
	}

	static boolean flag(Connection connection, String column) throws Exception {
		// column is put into the SQL as given, so only fixed column names are passed; next() is
		// called once, so the row for RMP-NODE1 must exist.
		ResultSet row = connection.createStatement().executeQuery("SELECT " + column + " FROM RMPESNodesDetails WHERE NODE_NAME = 'RMP-NODE1'");
		row.next();
		return row.getBoolean(1);
	}

	/** One run of the task, as the task engine starts it. */
	static void run() throws Exception {
		// No task variables are passed.
		new ESClusterHealthCheck().executeTask(new TaskContext(0, null, List.of()));
	}

	@Test
	void aNodeThatIsDownRaisesTheBannerUntilItIsBack() throws Exception {
		ProgramUnderTest.admin();
		ESNodeDownNotifier notifier = new ESNodeDownNotifier();
		try (Connection connection = database()) {
			// NOTIFIED_FOR_STATUS is reset so that the run has to notify again.
			connection.createStatement().executeUpdate("UPDATE RMPESNodesDetails SET STATUS = 0, STATUS_MSG = 'rmp.admin.dm.node_down', NOTIFIED_FOR_STATUS = false WHERE NODE_NAME = 'RMP-NODE1'");
			run();
			assertTrue(flag(connection, "NOTIFIED_FOR_STATUS"));
			JSONArray banners = notifier.getNotification(1L);
			assertEquals(1, banners.length());
			assertEquals("ads.notification_center.node_disconnected", banners.getJSONObject(0).getString("MESSAGE"));

			connection.createStatement().executeUpdate("UPDATE RMPESNodesDetails SET STATUS = 5, STATUS_MSG = 'rmp.admin.dm.node_successful' WHERE NODE_NAME = 'RMP-NODE1'");
			run();
			assertEquals(0, notifier.getNotification(1L).length());
		}
	}

	@Test
	void aNodeRunningOutOfStorageIsFlaggedUntilItHasRoomAgain() throws Exception {
		ProgramUnderTest.admin();
		ESNodeStorageNotifier notifier = new ESNodeStorageNotifier();
		try (Connection connection = database()) {
			// 95 % used, over the 90 % of the settings
			connection.createStatement().executeUpdate("UPDATE RMPStorageRepository SET REPOSITORY_CAPACITY = '100 GB', REPOSITORY_FREE_SPACE = '5 GB' WHERE REPOSITORY_NAME = 'RMP-NODE1'");
			run();
			assertTrue(flag(connection, "NOTIFIED_FOR_STORAGE"));
			assertEquals("ads.notification_center.node_running_out_of_space", notifier.getNotification(1L).getJSONObject(0).getString("MESSAGE"));

			// 50 GB free of 100 GB is 50 % used, under the 90 %, so the next run clears the flag.
			connection.createStatement().executeUpdate("UPDATE RMPStorageRepository SET REPOSITORY_FREE_SPACE = '50 GB' WHERE REPOSITORY_NAME = 'RMP-NODE1'");
			run();
			assertFalse(flag(connection, "NOTIFIED_FOR_STORAGE"));
			assertEquals(0, notifier.getNotification(1L).length());
		}
	}
}
