/* Stand-in for the maker's PostgreSQL backup handler (com.adventnet.db.adapter.postgres): dumps the database
 * with pg_dump (custom format) into the backup folder and zips the dump into the backup's zip file, AES-256
 * encrypted with the archive password when there is one. The dump is left for doCleanup. */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupResult;

import java.io.File;
import java.util.Collections;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class PostgresBackupHandler extends BackupHandler {

	@Override
	public BackupResult doBackup(BackupDBParams params) throws BackupRestoreException {
		if (params.backupContentType != BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.DUMP) {
			throw new BackupRestoreException("PostgreSQL backups are dumps; " + params.backupContentType + " is not supported");
		}
		params.backupFolder.mkdirs();
		File dump = new File(params.backupFolder, params.zipFileName + ".dump");
		PostgresDBAdapter.runTool("pg_dump", "--format=custom", "--file=" + dump.getPath());

		File zip = new File(params.backupFolder, params.zipFileName);
		boolean encrypt = params.archivePassword != null && !params.archivePassword.isEmpty();
		ZipParameters zipParameters = new ZipParameters();
		if (encrypt) {
			zipParameters.setEncryptFiles(true);
			zipParameters.setEncryptionMethod(EncryptionMethod.AES);
			zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
		}
		try (ZipFile zipFile = new ZipFile(zip, encrypt ? params.archivePassword.toCharArray() : null)) {
			zipFile.addFile(dump, zipParameters);
		} catch (Exception e) {
			throw new BackupRestoreException("Could not write " + zip, e);
		}
		return new BackupResult(Collections.singletonList(dump.getPath()));
	}
}
