/* Stand-in for the maker's database adapter com.adventnet.db.adapter.postgres.PostgresDBAdapter (the adapter
 * class the program names for PostgreSQL): gives the database's backup handler, and runs Debian's PostgreSQL
 * client tools (pg_dump, pg_restore) against the database that the persistence settings name
 * (PersistenceInitializer.getDefaultDBProps(): url, username, password). */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class PostgresDBAdapter {

	public BackupHandler getBackupHandler() {
		return new PostgresBackupHandler();
	}

	/** Runs a PostgreSQL client tool with the given arguments, then the connection arguments of the database. */
	static void runTool(String tool, String... args) throws BackupRestoreException {
		Properties db = PersistenceInitializer.getDefaultDBProps();
		String url = db.getProperty("url");
		url = url.startsWith("jdbc:") ? url.substring(5) : url;
		url = (url.indexOf('?') < 0) ? url : url.substring(0, url.indexOf('?'));
		List<String> command = new ArrayList<String>();
		command.add(tool);
		command.addAll(Arrays.asList(args));
		command.add("--username=" + db.getProperty("username", "postgres"));
		command.add("--dbname=" + url);
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("PGPASSWORD", db.getProperty("password", ""));
		try {
			Process process = builder.start();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try (InputStream in = process.getInputStream()) {
				in.transferTo(output);
			}
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				throw new BackupRestoreException(tool + " failed (exit " + exitCode + "): " + output.toString(StandardCharsets.UTF_8));
			}
		} catch (BackupRestoreException e) {
			throw e;
		} catch (Exception e) {
			throw new BackupRestoreException(tool + " could not be run", e);
		}
	}
}
