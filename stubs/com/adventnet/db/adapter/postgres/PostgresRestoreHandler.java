/* Stand-in for the maker's PostgreSQL restore handler com.adventnet.db.adapter.postgres.PostgresRestoreHandler:
 * unzips a backup made by PostgresBackupHandler (with its archive password) and restores its dump over the
 * program's database with pg_restore (existing objects are dropped first), in one transaction. */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.RestoreResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;

public class PostgresRestoreHandler {

	public RestoreResult restoreBackup(String backupZipFileName, String password) throws BackupRestoreException {
		Path workDir = null;
		try {
			workDir = Files.createTempDirectory("dbrestore");
			try (ZipFile zipFile = new ZipFile(backupZipFileName, (password == null || password.isEmpty()) ? null : password.toCharArray())) {
				zipFile.extractAll(workDir.toString());
			}
			File dump;
			try (Stream<Path> files = Files.list(workDir)) {
				dump = files.filter(file -> file.toString().endsWith(".dump")).findFirst()
						.orElseThrow(() -> new BackupRestoreException("No database dump in " + backupZipFileName)).toFile();
			}
			PostgresDBAdapter.runTool("pg_restore", "--clean", "--if-exists", "--no-owner", "--single-transaction", dump.getPath());
			return new RestoreResult(backupZipFileName);
		} catch (BackupRestoreException e) {
			throw e;
		} catch (Exception e) {
			throw new BackupRestoreException("Could not restore " + backupZipFileName, e);
		} finally {
			if (workDir != null) {
				try (Stream<Path> files = Files.walk(workDir)) {
					files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
				} catch (Exception e) {
					// the work folder is only left behind
				}
			}
		}
	}
}
