/*
 * Drives the database backup feature end to end through the running program's admin HTTP
 * endpoints, using a file repository inside a class-wide temporary folder. The main test
 * configures a daily schedule, runs a backup while polling its running flag, and opens the
 * encrypted archive with the stored password. It then restores the dump into a fresh database with
 * a separate JVM, edits and disables the schedule, and backs up into a deleted repository. Other
 * tests cover retention of older backups' files, validation of a schedule with no repository, and
 * the database description. The Elasticsearch settings file is read once before all tests and
 * written back once after them.
 */
package com.calvodex.rmp.util.backupdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.adapter.RestoreDB;
import com.calvodex.rmp.ProgramUnderTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBBackupClientTest {

	/**
	 * One static folder is shared by every test in the class, and each repository gets a subfolder
	 * named after itself, so repository names must differ between tests.
	 */
	@TempDir
	static Path temp;

	/**
	 * Resolved against the working directory, so the tests expect to start one level below the
	 * folder that holds ES.
	 */
	static final Path ES_CONFIG = Path.of("..", "ES", "config", "elasticsearch.yml");
	static byte[] esConfig;

	/** Configuring the backup writes the repository's folder into the node's settings (path.repo); they are put back. */
	@BeforeAll
	static void keepESConfig() throws Exception {
		esConfig = Files.readAllBytes(ES_CONFIG);
	}

	@AfterAll
	static void restoreESConfig() throws Exception {
		Files.write(ES_CONFIG, esConfig);
	}

	/**
	 * Posts the JSON as the form field "req" to "/<action>.do?methodToCall=<method>" as admin and
	 * returns the raw body. For example, call("DBBackupClient", "backupNow", {}) posts "{}" to
	 * "/DBBackupClient.do?methodToCall=backupNow".
	 */
	static String call(String action, String method, JSONObject req) throws Exception {
		return ProgramUnderTest.admin().post("/" + action + ".do?methodToCall=" + method, "req", req.toString()).body();
	}

	/**
	 * Registers a repositoryType 1 repository at temp/<name> with auth off and returns the id from
	 * the response; getLong throws if the answer has no repositoryId.
	 */
	static long repository(String name) throws Exception {
		JSONObject added = new JSONObject(call("RepositoryClient", "addRepository", new JSONObject().put("repositoryType", 1)
				.put("name", name).put("path", temp.resolve(name).toString()).put("authEnabled", false)));
		return added.getLong("repositoryId");
	}

	/**
	 * Builds a configureDBBackup request for a daily run at 02:30. The repository name is always
	 * "test-db" whatever id is given, and "day" and "date" are sent even though a daily run does
	 * not show them.
	 */
	static JSONObject schedule(long repositoryId, boolean enabled) {
		return new JSONObject().put("selectedRepositoryIdentifier", repositoryId).put("selectedRepositoryName", "test-db")
				.put("isEnabled", enabled).put("frequency", "Daily").put("hours", "02").put("mins", "30").put("day", "1").put("date", "1");
	}

	@Test
	void aConfiguredBackupDumpsTheDatabaseIntoTheRepository() throws Exception {
		long repositoryId = repository("test-db");
		JSONObject details = new JSONObject(call("DBBackupClient", "configureDBBackup", schedule(repositoryId, true)));
		assertTrue(details.getBoolean("isEnabled"), details.toString());
		assertEquals(repositoryId, details.getLong("selectedRepositoryIdentifier"));
		assertEquals("test-db", details.getString("selectedRepositoryName"));
		assertEquals("Daily", details.getString("frequency"));
		assertEquals("02", details.getString("hours"));
		assertEquals("30", details.getString("mins"));
		assertEquals("postgres", details.getString("dbname"));

		// the Elasticsearch snapshot half of a backup retries for minutes here: the node was not started with the
		// repository's folder in path.repo, so this backup ends with that failure after the database dump
		CompletableFuture<String> backup = CompletableFuture.supplyAsync(() -> {
			try {
				return call("DBBackupClient", "backupNow", new JSONObject());
			} catch (Exception e) {
				// A Supplier cannot throw checked exceptions, so the failure is wrapped;
				// backup.get() then rethrows it inside an ExecutionException.
				throw new IllegalStateException(e);
			}
		});
		boolean running = false;
		// Polls at most 50 times at 100 ms, about 5 seconds, and stops as soon as the flag is
		// seen; if the flag never appears, the assertion below fails.
		for (int i = 0; i < 50 && !running; i++) {
			Thread.sleep(100);
			running = new JSONObject(call("DBBackupClient", "isBackupRunning", new JSONObject())).getBoolean("RESULT");
		}
		assertTrue(running);
		// An empty JSON object is the answer even though the snapshot half failed; that failure
		// only shows in the row's STATUS below.
		assertEquals("{}", backup.get(5, TimeUnit.MINUTES));
		assertFalse(new JSONObject(call("DBBackupClient", "isBackupRunning", new JSONObject())).getBoolean("RESULT"));

		JSONArray backups = new JSONArray(call("DBBackupClient", "getDatabaseBackups", new JSONObject()));
		assertEquals(1, backups.length());
		JSONObject done = backups.getJSONObject(0);
		assertEquals("test-db", done.getString("REPOSITORY_NAME"));
		assertEquals("rmp.admin.db_backup.es_product_restart", done.getString("STATUS"));
		// BACKUP_FILENAME holds comma-separated names, the first being the database archive, which
		// lies under Backup/DBBackupTask in the repository folder.
		String zipName = done.getString("BACKUP_FILENAME").split(",")[0];
		File zip = temp.resolve("test-db").resolve("Backup").resolve("DBBackupTask").resolve(zipName).toFile();
		assertTrue(zip.isFile(), zip + " " + done);
		// without GDPR the archive's password is the secret kept in the home's settings, not one its name gives
		String password = BackupPasswordProvider.getPassword();
		assertNotEquals(new StringBuilder(zipName).reverse().toString(), password);
		try (ZipFile archive = new ZipFile(zip, password.toCharArray())) {
			assertTrue(archive.isEncrypted());
			archive.extractAll(temp.resolve("extracted").toString());
		}
		// The archive holds the dump under its own name with ".dump" appended.
		assertTrue(temp.resolve("extracted").resolve(zipName + ".dump").toFile().length() > 0);

		// the framework's restore tool, run as a console tool, puts the backup into an empty database
		String restored = System.getProperty("db.url") + "_restored";
		String name = restored.substring(restored.lastIndexOf('/') + 1);
		try (Connection server = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "")) {
			// Forcing the drop removes a copy left by an earlier run even if connections to it are
			// still open.
			server.createStatement().execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
			server.createStatement().execute("CREATE DATABASE " + name);
		}
		// The child JVM uses the same java binary, classpath and server.home, and db.url points it
		// at the empty database; stderr is merged so one stream carries all output.
		Process tool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-Ddb.url=" + restored, "-Dserver.home=" + System.getProperty("server.home"), RestoreDB.class.getName(), zip.getPath())
				.redirectErrorStream(true).start();
		// Reading the output to its end before waitFor keeps the child from blocking on a full
		// pipe, and the text is attached to the assertions below.
		String output = new String(tool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(tool.waitFor(2, TimeUnit.MINUTES));
		assertEquals(0, tool.exitValue(), output);
		try (Connection database = DriverManager.getConnection(restored, "postgres", "")) {
			// The repository row created at the start of this test must come back with the same
			// id, which shows the dump carried data from the time of the backup.
			ResultSet repository = database.createStatement().executeQuery("SELECT REPOSITORY_ID FROM RMPStorageRepository WHERE REPOSITORY_NAME = 'test-db'");
			assertTrue(repository.next(), output);
			assertEquals(repositoryId, repository.getLong(1));
		}

		JSONObject disabled = new JSONObject(call("DBBackupClient", "configureDBBackup", schedule(repositoryId, false)));
		assertFalse(disabled.getBoolean("isEnabled"));
		assertEquals(repositoryId, disabled.getLong("selectedRepositoryIdentifier"));

		// enabled again on another day: the schedule is edited in place, a whole hour kept in hours
		JSONObject weekly = schedule(repositoryId, true).put("frequency", "Weekly").put("day", "5").put("hours", "04").put("mins", "00");
		JSONObject resumed = new JSONObject(call("DBBackupClient", "configureDBBackup", weekly));
		assertTrue(resumed.getBoolean("isEnabled"));
		assertEquals("Weekly", resumed.getString("frequency"));
		assertEquals(5, resumed.getInt("day"));
		assertEquals("04", resumed.getString("hours"));
		assertEquals("00", resumed.getString("mins"));

		// a backup into a repository deleted since fails at once, and its row says why
		JSONObject deleted = new JSONObject(call("RepositoryClient", "deleteRepository", new JSONObject().put("repositoryType", 1)
				.put("repositoryId", repositoryId).put("name", "test-db").put("path", temp.resolve("test-db").toString())));
		assertTrue(deleted.getBoolean("status"), deleted.toString());
		assertEquals("{}", call("DBBackupClient", "backupNow", new JSONObject()));
		// The test takes the first listed row as this latest run.
		JSONObject failed = new JSONArray(call("DBBackupClient", "getDatabaseBackups", new JSONObject())).getJSONObject(0);
		assertEquals("Failed (Repository deleted)", failed.getString("STATUS"));
	}

	@Test
	void retentionRemovesTheOlderBackupsOwnFiles() throws Exception {
		long repositoryId = repository("test-retention");
		Path folder = temp.resolve("test-retention");
		// Only empty placeholder files are made, with no real backup, since retention acts on the
		// names stored in the rows.
		Path dumps = Files.createDirectories(folder.resolve("Backup").resolve("DBBackupTask"));
		for (String name : new String[] {"old", "new"}) {
			Files.createFile(dumps.resolve("RMP_" + name + ".ezip"));
			Files.createFile(folder.resolve("snapshot_" + name + ".zip"));
			// "old" is inserted before "new", and each row names its dump file and a snapshot file
			// that sits directly in the repository folder.
			ProgramUnderTest.update("INSERT INTO RMPDatabaseBackedupDetails (BACKUP_FILENAME, REPOSITORY_ID, STATUS) VALUES (?, ?, 'SUCCESS')",
					"RMP_" + name + ".ezip,snapshot_" + name + ".zip", repositoryId);
		}
		// Keeping one backup must delete both files named in the older row and leave the newer
		// row's files.
		DBBackupManager.doRetention(1);
		// The rows are removed so tests that count listed backups do not see them.
		ProgramUnderTest.update("DELETE FROM RMPDatabaseBackedupDetails WHERE REPOSITORY_ID = ?", repositoryId);
		assertFalse(Files.exists(dumps.resolve("RMP_old.ezip")));
		assertFalse(Files.exists(folder.resolve("snapshot_old.zip")));
		assertTrue(Files.exists(dumps.resolve("RMP_new.ezip")));
		assertTrue(Files.exists(folder.resolve("snapshot_new.zip")));
	}

	@Test
	void anEnabledBackupNeedsARepository() throws Exception {
		// Repository id -1 with the schedule enabled is refused with a message instead of details.
		JSONObject answer = new JSONObject(call("DBBackupClient", "configureDBBackup", schedule(-1, true)));
		assertEquals("Please select repository", answer.getString("ERROR_MSG"));
	}

	@Test
	void theDatabaseIsDescribed() throws Exception {
		JSONObject database = new JSONObject(call("DBBackupClient", "getDatabaseDetails", new JSONObject()));
		assertEquals("postgres", database.getString("DATABASE"));
		assertTrue(database.getString("DB_VERSION").startsWith("PostgreSQL"), database.toString());
	}
}
