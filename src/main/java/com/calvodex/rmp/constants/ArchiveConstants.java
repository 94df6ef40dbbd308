/*
 * Shared names for archive handling: file-name prefixes for each module's archived data sets, plus
 * enums for the module, the archive status and the data-migration state.
 */
package com.calvodex.rmp.constants;

public class ArchiveConstants {
	
	public static final String RANGEDATTR_ARCHIVE_FILENAME = "ad_archive_rgt_";
	public static final String VERSIONINFO_ARCHIVE_FILENAME = "ad_archive_vi_";
	public static final String GPLINKATTR_ARCHIVE_FILENAME = "ad_archive_gpl_";
	public static final String BITLOCKERKEY_ARCHIVE_FILENAME = "ad_archive_bitlockerkey_";

	public static final String AZUREOBJBACKUPDATA_ARCHIVE_FILENAME = "azure_archive_obj_";
	public static final String AZURERELATIONBACKUPDATA_ARCHIVE_FILENAME = "azure_archive_rtn_";

	public enum ArchiveModule {
		ActiveDirectory, AzureAD
	}
	
	public enum Status {
		Success, Failed, ESSnapshotFailed, ExceptionCaught, NoSharedRepo, notAbleToDeleteSnapshotFolder
	}

	public enum DataMigrationStatus {
		NotStarted, Running, NoSharedRepo, Finished
	}

	/**
	 * The ids combine Live 1, Archived 2 and ReadOnly 4 as bit values, so each combined state is
	 * their sum; for example Live_And_ReadOnly is 1+4=5 and all three together give 7.
	 */
	public enum FullbackupStatus {

		Live(1), Archived(2), Live_And_Archived(3), ReadOnly(4),
		Live_And_ReadOnly(5), Archived_And_ReadOnly(6), Live_And_Archived_And_ReadOnly(7);

		final int statusId;
		FullbackupStatus (int statusId) {
			this.statusId = statusId;
		}
		public int getId(){
			return statusId;
		}
	}
}
