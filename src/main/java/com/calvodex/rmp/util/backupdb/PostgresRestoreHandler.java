/*
 * Restores a Postgres backup zip through the parent adventnet handler, ignoring the `password`
 * argument and passing `BackupPasswordProvider.getPassword()` instead.
 */
package com.calvodex.rmp.util.backupdb;

import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.RestoreResult;

public class PostgresRestoreHandler extends com.adventnet.db.adapter.postgres.PostgresRestoreHandler {

    @Override
    public RestoreResult restoreBackup(String backupZipFileName, String password) throws BackupRestoreException {
        return super.restoreBackup(backupZipFileName, BackupPasswordProvider.getPassword());
    }
}
