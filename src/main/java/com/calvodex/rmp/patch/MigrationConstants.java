/*
 * Lists each data migration as an enum constant carrying its version number, plus three status
 * markers, and maps a stored Long back to an int version by a linear search.
 */
package com.calvodex.rmp.patch;

public enum MigrationConstants {
	
	// Each migration is listed by name with its migration version as the number.
	// While adding a new migration, add it to this enum with its version number.
	DataMigration(0),
	exchangeBackupFormatChanges(54),
	reduceESShardCount(100),
	updateTenantName(101),
	/**
	 * Shares version 101 with updateTenantName, so versions are not unique.
	 */
	loadCustAttrForAllDomain(101),
	setDefaultDomain(102),
	updateDeletedObjRetention(103),
	updateESIndexTemplate(104),
	updateAutomationPolicy(105),
	updateStorageConfig(106),
	updateCloudESStatus(107),
	createRepoForDataPaths(108),
	removeSecurityGroupDuplicates(109),
	updateRMPESOldDataDetails(110),
	enableAutoSwitchDC(111),
	updateAdsRoleVsActions(112),
	removeDuplicatesFromGroupLinksTable(113),
	createSnapshotRepository(114),
	doArchiveDBChanges(115),
	migrateDataForBackupArchive(116),
	removeUnwantedPropertiesFromIndex(117),
	updateRmpRoleVsTabs(118),
	updatePSTExportLicenseCount(119),
	updateAADApplicationStatus(120),
	updateArchiveSnapshotPath(121),
    includeAzureADMailNotification(122),
	deleteRoboUpdateManagerEntryInDB(123),

	deleteListObjectTypeEntryInSPChangeTokens(124),
    addSPBackupIdsInSystemParams(125),
    modifyAzureADMailNotificationDataJSON(126),

	updateADSLayoutForAllUsers(127),
	disableUpdateLatestDN(128),
	includeWorkDriveMailNotification(129),
	createBitlockerInfoTable(130),
	deleteCurrentInfoBitlocker(131),

	removeTotalCountFieldFromTreeIndex(132),
	updateAADApplicationPermissions(133),
	updateAADApplicationRoles(134),
	addO365BackupIdsInSystemParams(135),
	removeDuplicateSystemParams(136),
	resetFreeEditionADBackupScheduler(137),

	//add new enum above this
	NotInserted(-1),
	/**
	 * Uses 0 like DataMigration, so a lookup of 0 gives the same int either way.
	 */
	Start(0),
	Finish(1);
	
	public int id;
	public Long value;
	
	MigrationConstants(int id) {
		this.id = id;
		// Keeps value equal to id widened to long, which getIntValue compares against.
		this.value = (long) id;                                           //do not change anything here
	}

	/**
	 * Returns the id of the first constant in declaration order whose value equals maskValue, e.g.
	 * 107 gives 107 and 999 gives -1; a null maskValue throws NullPointerException.
	 */
	public static int getIntValue(Long maskValue) {
		// Stays -1 when nothing matches, the same number NotInserted carries.
		int intValue = -1;
		for (int i=0; i < MigrationConstants.values().length; i++) {
			if (MigrationConstants.values()[i].value.longValue() == maskValue.longValue()) {
				intValue = MigrationConstants.values()[i].id;
				break;
			}
		}
		return intValue;
	}
	
}
