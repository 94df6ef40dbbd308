/*
 * Holds the shared string keys and integer codes used by the domain controller backup code. The
 * nested classes group the keys by record kind, and each key's value is spelled the same as its
 * constant name. The integer classes give codes for backup type, backup frequency and
 * configuration status. Any class can read these values without creating an object.
 */
package com.calvodex.rmp.domaincontroller;

public class DCConstants {
	
	/**
	 * The private constructor stops anyone from creating an instance, since the class only holds
	 * static constants.
	 */
	private DCConstants() { }
	
	public static final String BMR_AGENT_64BIT				=	"RMPAgent64";
	/**
	 * This is a relative path with escaped backslash separators and no leading separator, ending
	 * at the file winpe.wim.
	 */
	public static final String WIM_FILE_LOCATION_SUFFIX 	= 	"Windows Preinstallation Environment\\amd64\\en-us\\winpe.wim";
	public static final String DOMAIN_MAX_DC_LIMIT_FOR_BACKUP	= "DOMAIN_MAX_DC_LIMIT_FOR_BACKUP";
	
	/**
	 * These are keys for a domain controller's record. DC_ID has the same value in every group, so
	 * one key can match records across groups.
	 */
	public static final class RMPDomainControllers {
		public static final String DC_ID			= "DC_ID";
		public static final String DOMAIN_ID		= "DOMAIN_ID";
		public static final String DC_NAME			= "DC_NAME";
		public static final String DISTINGUISHED_NAME= "DISTINGUISHED_NAME";
		public static final String OBJECT_GUID		= "OBJECT_GUID";
		public static final String SERVER_TYPE		= "SERVER_TYPE";
		public static final String DNS_HOST_NAME	= "DNS_HOST_NAME";
		public static final String IS_DELETED		= "IS_DELETED";
		public static final String LICENSE_TYPE		= "LICENSE_TYPE";
		public static final String AGENT_GUID		= "AGENT_GUID";
		public static final String IP_ADDRESS		= "IP_ADDRESS";
		public static final String OS_ARCHITECTURE	= "OS_ARCHITECTURE";
		public static final String BACKUP_CONFIGURATION_STATUS	= "BACKUP_CONFIGURATION_STATUS";
	}
	
	/**
	 * These are keys for a controller's backup settings, with FB_-prefixed keys for frequency,
	 * frequency mask and time slots.
	 */
	public static final class RMPDCBackupSettings {
		public static final String DC_ID				= "DC_ID";
		public static final String REPOSITORY_ID		= "REPOSITORY_ID";
		public static final String FB_FREQUENCY			= "FB_FREQUENCY";
		public static final String FB_FREQUENCY_MASK	= "FB_FREQUENCY_MASK";
		public static final String FB_TIME_SLOTS		= "FB_TIME_SLOTS";
		public static final String BACKUP_MODE			= "BACKUP_MODE";
		public static final String RETENTION			= "RETENTION";
		public static final String IS_ENCRYPTION_ENABLED= "IS_ENCRYPTION_ENABLED";
		public static final String SECRET_KEY			= "SECRET_KEY";
	}
	
	public static final class RMPDCBackupInfo
	{
		public static final String OPERATION_ID			= "OPERATION_ID";
		public static final String DC_ID				= "DC_ID";
		public static final String FULLBACKUP_ID		= "FULLBACKUP_ID";
		public static final String OBJECT_GUID			= "OBJECT_GUID";
		public static final String BACKUP_TYPE			= "BACKUP_TYPE";
		public static final String BACKUP_MODE			= "BACKUP_MODE";
		public static final String REPOSITORY_ID		= "REPOSITORY_ID";
		public static final String BACKUP_FOLDER		= "BACKUP_FOLDER";
		public static final String SIZE					= "SIZE";
		public static final String STATUS_MESSAGE		= "STATUS_MESSAGE";
		public static final String PARTITIONS_INFO		= "PARTITIONS_INFO";
		public static final String IS_ENCRYPTED			= "IS_ENCRYPTED";
		public static final String SECRET_KEY			= "SECRET_KEY";
	}
	
	public static final class RMPDCBackupScheduler
	{
		public static final String DC_ID				= "DC_ID";
		public static final String SCHEDULER_ID			= "SCHEDULER_ID";
		public static final String BACKUP_TYPE			= "BACKUP_TYPE";
	}
	
	/**
	 * FULL_BACKUP is the only type here, and its value 0 is what DCFullBackupTaskImpl passes to
	 * initiateBackup.
	 */
	public static final class DCBackupType  {
		public static final int FULL_BACKUP				=	0;
	}
	
	/**
	 * The frequency codes run from 0 for daily to 2 for monthly.
	 */
	public static final class BackupFrequency {
		public static final int DAILY					=	0;
		public static final int WEEKLY					=	1;
		public static final int MONTHLY					=	2;
	}
	
	/**
	 * NOT_CONFIGURED is -1 rather than 0, so an int field left at its default of 0 reads as
	 * DISABLED, not NOT_CONFIGURED.
	 */
	public static final class BackupConfigurationStatus {
		public static final int NOT_CONFIGURED			=	-1;
		public static final int DISABLED				=	0;
		public static final int CONFIGURED				=	1;
	}

}
