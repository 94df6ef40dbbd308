/*
 * Names the kinds of backup run; the constants carry no fields.
 */
package com.calvodex.rmp.constants;

public enum BackupType{
	
	Sync, OuSync, InitBackup,FilterChange,OuRename,Fullbackup,DeletedGpoBackup,
	DCchangeFullBackup, DCFullBackup;
}
