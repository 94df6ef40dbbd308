package com.calvodex.rmp.ad.datamigration;

import com.adventnet.persistence.Row;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.bitlocker.BitLockerManager;
import com.calvodex.rmp.common.LogWriter;

import java.util.Properties;

/**
 * Data migration of a domain backed up before BitLocker recovery information was kept on its own:
 * reads the domain's recovery information and records it under the latest backup.
 */
public class MigrationRetreiver {
	private Properties domainDetails;
	private Long domainId;

	public MigrationRetreiver(Properties domainDetails, Long domainId) {
		this.domainDetails = domainDetails;
		this.domainId = domainId;
	}

	public void synchronize() {
		try {
			Row stat = BackupUtil.getBackupStat(domainId);
			if (stat == null || stat.get("LATEST_BACKUP_ID") == null) {
				LogWriter.general.info("MigrationRetreiver.synchronize no backup yet for domain " + domainId);
				return;
			}
			long backupId = ((Number) stat.get("LATEST_BACKUP_ID")).longValue();
			long fullBackupId = BackupUtil.getFullBackupId(domainId, backupId);
			// When getFullBackupId returns 0, the latest backup stands as its own full backup, so
			// keys go to bitlockerkey_<domainId>_<backupId>.
			int count = BitLockerManager.backupBitLockerKeys(domainDetails, domainId, backupId, fullBackupId == 0 ? backupId : fullBackupId);
			LogWriter.general.info(String.format("MigrationRetreiver.synchronize domain %s: %s BitLocker entries", domainId, count));
		} catch (Exception e) {
			// Failures are only logged; synchronize never throws.
			LogWriter.general.severe(String.format("MigrationRetreiver.synchronize %s %s", domainId, e));
		}
	}
}
