/*
 * Holds one domain's backup schedule and selection settings as public fields, filled from a
 * database row by set. set reads each column by name from a RowHelper and copies it into its
 * field, and callers then read the fields directly.
 */
package com.calvodex.rmp.settings.dataobjects;

import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.common.LogWriter;

public class BackupSettingsObject {
    
    public long domainId;
    public int backupFrequency;
    public int fullbackupFrequency;
    public int ous;
    public String attributes;
    public int objectTypes;
    public String fullbackuptimes;
    public String fullbackupMask;
    public String times;
    public String weeklyMask;
    public boolean isPaused;
    public boolean isReplicate;
    public boolean isOUSelectionChanged;
    public boolean trackDisabled;
    public boolean excludeChild;
    public boolean isPaExecEnabled;
    public long backupRepositoryId;
    public long archiveRepositoryId;

	/**
	 * Fields are assigned one at a time in the order below. If any read throws, the exception is
	 * logged as severe and swallowed. Fields assigned before the failing column then hold the new
	 * row's values, and the rest keep their previous contents. Callers get no signal of the
	 * failure except the log entry.
	 */
	public void set(RowHelper resultRow) {
	    try
        {
	        domainId                    = resultRow.getLong("DOMAIN_ID");
            backupFrequency             =resultRow.getInteger("BACKUP_FREQUENCY");
            fullbackupFrequency         =resultRow.getInteger("FULL_BACKUP_FREQUENCY");
            // ous receives SELECTED_OU_COUNT, which is a count and not the selected OUs
            // themselves.
            ous                         =resultRow.getInteger("SELECTED_OU_COUNT");
            attributes                  =resultRow.getString("ATTRIBUTES");
            objectTypes                 =resultRow.getInteger("OBJECT_TYPES");
            times                       =resultRow.getString("TIMES");
            fullbackuptimes             =resultRow.getString("FULL_TIMES");
            weeklyMask                  =resultRow.getString("WEEKLY_MASK");
            fullbackupMask              =resultRow.getString("FULL_MASK");
            isPaused                    =resultRow.getBoolean("IS_PAUSED");
            isReplicate                 =resultRow.getBoolean("REPLICATE");
            trackDisabled               =resultRow.getBoolean("TRACK_DISABLED");
            excludeChild                =resultRow.getBoolean("EXCLUDE_CHILD");
            isOUSelectionChanged        =resultRow.getBoolean("CHANGE_IN_OU_SELECTION");
            isPaExecEnabled             =resultRow.getBoolean("ENABLE_PAEXEC");
            backupRepositoryId          =resultRow.getLong("REPOSITORY_ID");
            archiveRepositoryId         =resultRow.getLong("ARCHIVE_REPOSITORY_ID");
        }
        catch(Exception ex)
        {
            LogWriter.general.severe(String.format("BackupSettings.set %s",ex));
        }
	    
	}

}
